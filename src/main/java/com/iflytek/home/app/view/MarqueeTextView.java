/*
 * Draws its own text with a separate TextPaint instead of TextView rendering, driven by a Handler
 * loop. setMarqueeText stores the text, stops any loop and works out widths and the start position
 * in layoutView. onSizeChanged and a one-shot global layout listener supply the view width, and
 * the latter calls startMove. moveRun then shifts posX one pixel per tick and invalidates, and
 * onDraw paints drawingText at posX, posY. exitFlag is the shared switch: stopMove sets it and
 * clears queued posts, while startMove clears it and reposts the loop only if it was set.
 */
package com.iflytek.home.app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.iflytek.home.app.R;

/**
 * <跑马灯，由于没有使用TextView的Marquee实现，完全自己绘制>
 * 文字宽度不超过控件宽度时居中显示。
 *
 * <p>
 * 需要滚动时，把两份文字用空格连起来绘制，并定时把绘制位置左移一步；
 * 移动距离超过文字宽度加空格宽度后，重新从起点开始。
 */
@SuppressLint("AppCompatCustomView")
public class MarqueeTextView extends TextView {
    /**
     * Delay in ms between one-pixel steps, about 67 pixels per second.
     */
    public static final int INVALIDATE_TIME = 15;
    /**
     * Delay in ms after the text returns to its start position; it equals the step delay here.
     */
    public static final int WAIT_TIME = 15;
    public static final int INVALIDATE_STEP = 1;
    /**
     * The gap drawn between the two copies; its measured width is part of the wrap distance.
     */
    private static final String SPACE = "        ";
    private String drawingText = "";
    /**
     * Left x of the drawn text; it is negative while scrolling.
     */
    private int posX = 0;
    private float posY;
    private float textWidth;
    /**
     * The last known positive view width; while it is 0, moveRun does nothing.
     */
    private int width;
    private RectF rf;
    private TextPaint paint;

    /**
     * Bound to the thread that built the view; every loop post goes through it and is cleared with
     * removeCallbacksAndMessages(null).
     */
    private Handler mHandler = new Handler();
    private String mText;
    private Runnable moveRun = new Runnable() {
        @Override
        public void run() {
            // Returns without reposting, which ends the loop while the width is unknown.
            if (width == 0) {
                return;
            }
            if (width >= textWidth) {
                //如果控件宽度大于文本宽度，则停止
                stopMove();
                return;
            }
            // Two copies joined by the gap, so the second copy slides into view as the first one
            // leaves.
            drawingText = mText + SPACE + mText;    //初始化
            posX--;
            // True only for posX == 0, reached on the tick after a wrap set posX to 1; the next
            // tick is then posted after WAIT_TIME.
            if (posX >= 0 && posX <= 0) { //回到起点位置时，等待后继续滚动
                mHandler.postDelayed(this, WAIT_TIME);
                invalidate();
                return;
            }
            // Wrap example: with textWidth 200 and a 40px gap, posX resets to 1 once it drops
            // below -240, where the second copy sits at about x 0.
            if (posX < (-1) * textWidth - paint.measureText(SPACE, 0, SPACE.length())) {//如果移动的距离大于textWidth+空格。则再初始化一次
                posX = 1;
            }
            invalidate();
            // Once stopMove has set exitFlag, the loop ends here and the text goes back to x 0.
            if (!exitFlag) {
                mHandler.postDelayed(this, INVALIDATE_TIME);
            } else {
                posX = 0;
            }
        }
    };
    /**
     * True when stopped; it starts false, so startMove posts nothing until stopMove or
     * setMarqueeText has run once.
     */
    public boolean exitFlag;

    public MarqueeTextView(Context context) {
        this(context, null);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        // Runs once: the first global layout with a positive width records that width and calls
        // startMove, and the listener removes itself either way.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getWidth() > 0) {
                    width = getWidth();
                    startMove();
                }
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void initView() {
        // Text size and colour come from fixed resources, not from the TextView's own attributes.
        int textSize = getResources().getDimensionPixelSize(R.dimen.music_title_text_size_expanded);
        paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));
        paint.setTextSize(textSize);
        rf = new RectF(0, 0, 0, 0);
    }

    /**
     * Does nothing while mText is null or empty.
     */
    private void layoutView() {
        if (TextUtils.isEmpty(mText)) {
            return;
        }
        //尝试获取控件宽度
        if (getWidth() > 0) {
            width = getWidth();
        }
        rf.right = width;
        rf.bottom = getHeight();
        textWidth = paint.measureText(mText, 0, mText.length());
        Rect rect = new Rect();
        paint.getTextBounds(mText, 0, mText.length(), rect);
        // If the text fits, for example width 300 and textWidth 200, posX becomes 50; if it is
        // wider, it starts flush left for scrolling.
        if (width >= textWidth) {
            posX = (int) (width / 2 - textWidth / 2);//文字居中显示
        } else {
            posX = 0;
        }
        // The baseline is half the height plus the bounds' bottom, which is the part of the glyphs
        // below the baseline.
        posY = getHeight() / 2f + rect.bottom;
    }

    /**
     * Cancels queued ticks, so the Handler holds no posts for a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopMove();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Paints nothing while hidden or before any text is set.
        if (getVisibility() == VISIBLE && !TextUtils.isEmpty(drawingText)) {
            canvas.drawText(drawingText, 0, drawingText.length(), posX, posY, paint);
        }
    }

    /**
     * Keeps the last positive width and reworks the position and width for the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0) {
            width = w;
        }
        layoutView();
    }

    public void setMarqueeText(String text) {
        // Ignored when text is the title already shown. A null text throws NullPointerException
        // from equals.
        if (!text.equals(mText)) {
            mText = text;
            drawingText = mText;
            stopMove();
            layoutView();
            invalidate();
        }
    }

    /**
     * Clearing pending posts before posting keeps only one chain of moveRun ticks queued.
     */
    public void startMove() {
        //首先停止
        if (exitFlag) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.post(moveRun);
        }
        exitFlag = false;
    }

    /**
     * Sets exitFlag even when already stopped; a tick that is already running sees the flag and
     * does not repost.
     */
    public void stopMove() {
        if (!exitFlag) {
            mHandler.removeCallbacksAndMessages(null);
        }
        exitFlag = true;
    }

}
