// Stand-in for com.warkiz.widget.IndicatorSeekBar (warkiz/IndicatorSeekBar, not served by Maven
// Central): only the members this app calls.
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal seek bar from 0 to max (100): a track, the part up to the progress in the accent
 * colour, and a round thumb. Touching or dragging moves the progress to the finger; every change
 * is reported to the OnSeekChangeListener.
 */
public class IndicatorSeekBar extends View {

    /**
     * Max and min are fixed here, while the library lets both be set, by setMax and setMin or by
     * isb_max and isb_min in XML.
     */
    private final float max = 100f;
    private final float min = 0f;
    private float progress;

    private OnSeekChangeListener onSeekChangeListener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The isb_ attributes that the library reads from XML, such as progress and colours, are
     * ignored here; only the standard View attributes reach super.
     */
    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(2 * density);
        progressPaint.setColor(0xFF1784E9);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(2 * density);
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.onSeekChangeListener = listener;
    }

    public int getProgress() {
        return Math.round(progress);
    }

    public float getMax() {
        return max;
    }

    public void setProgress(float progress) {
        setProgressInternal(progress, false);
    }

    private void setProgressInternal(float value, boolean fromUser) {
        float clamped = Math.max(min, Math.min(value, max));
        if (clamped == progress) {
            return;
        }
        progress = clamped;
        invalidate();
        if (onSeekChangeListener != null) {
            SeekParams params = new SeekParams(this);
            params.progress = getProgress();
            params.progressFloat = progress;
            params.fromUser = fromUser;
            onSeekChangeListener.onSeeking(params);
        }
    }

    private float thumbRadius() {
        return 8 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredHeight = (int) (thumbRadius() * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius();
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - thumbRadius();
    }

    /**
     * Only the track, the progress line and the thumb are drawn here; the library can also show an
     * indicator bubble, ticks and tick texts.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float start = trackStart();
        float end = trackEnd();
        float thumbX = start + (end - start) * (progress - min) / (max - min);
        canvas.drawLine(start, centerY, end, centerY, trackPaint);
        canvas.drawLine(start, centerY, thumbX, centerY, progressPaint);
        canvas.drawCircle(thumbX, centerY, thumbRadius(), progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (onSeekChangeListener != null) {
                    onSeekChangeListener.onStartTrackingTouch(this);
                }
                seekTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                seekTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (onSeekChangeListener != null) {
                    onSeekChangeListener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void seekTo(float x) {
        float start = trackStart();
        float end = trackEnd();
        if (end <= start) {
            return;
        }
        float fraction = Math.max(0f, Math.min(1f, (x - start) / (end - start)));
        setProgressInternal(min + fraction * (max - min), true);
    }
}
