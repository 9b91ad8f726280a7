/*
 * A two-state toggle drawn as a track image with a thumb image that slides sideways inside a
 * frame. init inflates the layout and waits for the first layout pass to measure both images, then
 * builds one animator for each direction and attaches listeners to them. A tap goes through
 * doCheck, which swaps the images at once and starts the animator for the opposite side. The
 * animator's end callback then flips isCheck and notifies the listener, while setChecked sets
 * state and position directly with no animation and no callback.
 */
package com.iflytek.home.app.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.iflytek.home.app.R;

public final class SwitchButton extends FrameLayout {
    public interface OnCheckedChangeListener {
        void onCheckedChange(boolean b);
    }

    /**
     * Current state; during a tap-driven move it keeps the old value until the animation ends.
     */
    private boolean isCheck;
    /**
     * True between an animator's start and end callbacks; doCheck ignores taps while it is set, so
     * two moves cannot overlap.
     */
    private boolean isRunning;

    public boolean isChecked() {
        return isCheck;
    }

    /**
     * Built in the first global layout callback, so it stays null until the view has been laid
     * out.
     */
    private ObjectAnimator toLeft;

    /**
     * Snaps the thumb to the chosen end without animating and without calling the listener; the
     * right-hand position is translationWidth, which is 0 until the first layout.
     */
    public void setChecked(boolean b) {
        isCheck = b;
        if (isCheck) {
            trackView.setImageResource(R.drawable.switch_custom_track_on);
            thumbView.setBackgroundResource(R.mipmap.switch_on);
            thumbView.setTranslationX(translationWidth);
        } else {
            trackView.setImageResource(R.drawable.switch_custom_track_off);
            thumbView.setBackgroundResource(R.mipmap.switch_off);
            thumbView.setTranslationX(0);
        }
    }

    private ObjectAnimator toRight;

    private ImageView trackView;
    private ImageView thumbView;

    /**
     * Thumb offset in pixels when checked: track width minus half the thumb width, so a 100 px
     * track and a 40 px thumb give 80.
     */
    private int translationWidth;

    private OnCheckedChangeListener onCheckedChangeListener;

    public void setOnCheckedChangeListener(
            OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context) {
        this(context, null);
    }

    private void init(Context context) {
        final View view = LayoutInflater.from(context)
                .inflate(R.layout.switch_button, this, false);
        addView(view);

        trackView = view.findViewById(R.id.track_view);
        thumbView = view.findViewById(R.id.thumb_view);

        // The animators need the measured widths, so they are built after the first layout pass.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                translationWidth = trackView.getWidth() - (thumbView.getWidth()/2);
                // A checked state set before layout used offset 0, so the thumb is moved to its
                // measured position here.
                if (isCheck) {
                    thumbView.setTranslationX(translationWidth);
                }
                toRight = ObjectAnimator.ofFloat(thumbView, "translationX", 0f, translationWidth);
                toLeft = ObjectAnimator.ofFloat(thumbView, "translationX", translationWidth, 0f);
                addListener();
                // Removing the listener limits this to one run; otherwise each later layout pass
                // would rebuild the animators and stack more listeners on them.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        view.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                doCheck();
            }
        });
    }

    /**
     * Images change right away, but isCheck and the listener change only when the animator ends;
     * both animators must already exist from the first layout.
     */
    private void doCheck() {
        if (isRunning) {
            return;
        }

        ObjectAnimator objectAnimator;
        if (isCheck) {
            trackView.setImageResource(R.drawable.switch_custom_track_off);
            thumbView.setBackgroundResource(R.mipmap.switch_off);
            objectAnimator = toLeft;
        } else {
            trackView.setImageResource(R.drawable.switch_custom_track_on);
            thumbView.setBackgroundResource(R.mipmap.switch_on);
            objectAnimator = toRight;
        }

        objectAnimator.start();
    }

    /**
     * Each animator's listener sets isRunning on start. On end it clears the flag, stores the new
     * state (true after moving right, false after moving left) and reports it if a listener is
     * set.
     */
    private void addListener() {
        toRight.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                isRunning = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isRunning = false;
                isCheck = true;
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChange(isCheck);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }
        });

        toLeft.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                isRunning = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isRunning = false;
                isCheck = false;
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChange(isCheck);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }
        });
    }
}
