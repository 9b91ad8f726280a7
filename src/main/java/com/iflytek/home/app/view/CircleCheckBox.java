/*
 * Builds a checkbox from two Lottie animations and a label stacked in a FrameLayout, with the
 * label to the right of the icons. The "on" animation shows while checked and the "off" one while
 * unchecked. A click toggles the state through setChecked, which swaps the visible animation,
 * stores the flag and then calls the listener. The initial state, label text, text size and margin
 * come from the CircleCheckBox styled attributes.
 */
package com.iflytek.home.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.iflytek.home.app.R;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

/**
 * 自定义复选框
 */
public final class CircleCheckBox extends FrameLayout {
    private final AppCompatTextView textView;
    /**
     * Shown while checked; it plays when the box becomes checked while attached to a window.
     */
    private final LottieAnimationView checkBoxViewOn;
    /**
     * Shown while unchecked; it starts GONE and appears only when setChecked(false) actually
     * changes the state.
     */
    private final LottieAnimationView checkBoxViewOff;
    /**
     * Called after each real state change with this view and the new value; null until
     * setOnCheckedChangeListener runs.
     */
    private Function2<? super CircleCheckBox, ? super Boolean, Unit> listener;
    private boolean isChecked;
    /**
     * Set only by setText(String); getText reads the label view, so the resource-id setter leaves
     * this field as it was.
     */
    private String text = "";
    public CircleCheckBox(@NonNull Context context) {
        this(context, null);
    }

    public CircleCheckBox(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleCheckBox(@NonNull final Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        checkBoxViewOn = new LottieAnimationView(context);
        checkBoxViewOff = new LottieAnimationView(context);
        textView = new AppCompatTextView(context);
        int size = getResources().getDimensionPixelSize(R.dimen.circle_checkbox_size);
        int textMaginEnd = getResources().getDimensionPixelSize(R.dimen.circle_checkbox_text_margin);
        // Toggles on every click; the state change and the listener call both go through
        // setChecked.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!isChecked());
            }
        });

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CircleCheckBox);
        // Styleable indices: 0 is checked, 1 text, 3 text size and 2 text margin; -1 marks a
        // dimension that was not given.
        boolean checked = arr.getBoolean(0, false);
        String text = arr.getString(1);
        int textSize = arr.getDimensionPixelSize(3, -1);
        int textMargin = arr.getDimensionPixelSize(2, -1);
        arr.recycle();

        LayoutParams checkBoxOnLp = new LayoutParams(size, size);
        checkBoxOnLp.gravity = Gravity.CENTER_VERTICAL;
        checkBoxViewOn.setAnimation(R.raw.animation_checkbox_on);
        addView(checkBoxViewOn, checkBoxOnLp);

        LayoutParams checkBoxOffLp = new LayoutParams(size, size);
        checkBoxOffLp.gravity = Gravity.CENTER_VERTICAL;
        checkBoxViewOff.setAnimation(R.raw.animation_checkbox_off);
        checkBoxViewOff.setVisibility(GONE);
        addView(checkBoxViewOff, checkBoxOffLp);

        LayoutParams textViewLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        );
        // The text starts past the icon: for example, size 24px with no margin attribute and an
        // 8px default margin gives leftMargin 32px.
        textViewLp.leftMargin = size + (textMargin != -1 ? textMargin : textMaginEnd);
        textViewLp.gravity = Gravity.CENTER_VERTICAL;

        // Without the attribute the TextView keeps its default size; the attribute value is in
        // pixels, hence COMPLEX_UNIT_PX.
        if (textSize != -1) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        textView.setText(text);
        textView.setTextColor(ContextCompat.getColor(context, R.color.semi_black));

        addView(textView, textViewLp);

        // Applies the styled state; since the field starts false, a false attribute makes
        // setChecked return at once, and no listener is set yet anyway.
        setChecked(checked);
    }

    /**
     * Rewinds the opposite animation to frame 0 and hides it, then shows the target one; with
     * animate it plays, otherwise it jumps to the last frame (progress 1).
     */
    private void setCheckedVisible(boolean checked, boolean animate) {
        if (checked) {
            checkBoxViewOff.setProgress(0f);
            checkBoxViewOff.setVisibility(GONE);
            checkBoxViewOn
                    .setVisibility(VISIBLE);
        } else {
            checkBoxViewOn.setProgress(0f);
            checkBoxViewOn.setVisibility(GONE);
            checkBoxViewOff
                    .setVisibility(VISIBLE);
        }
        if (animate) {
            if (checked) {
                checkBoxViewOn.playAnimation();
            } else {
                checkBoxViewOff.playAnimation();
            }
        } else {
            if (checked) {
                checkBoxViewOn.setProgress(1f);
            } else {
                checkBoxViewOff.setProgress(1f);
            }
        }
    }

    public final String getText() {
        return textView.getText().toString();
    }

    public final boolean isChecked() {
        return isChecked;
    }

    public final void setChecked(boolean checked) {
        // A repeated value is ignored, so the listener fires only on real changes and the
        // animation is not replayed.
        if (isChecked == checked) {
            return;
        }
        // Animates only when attached to a window; before that, for example during construction,
        // the final frame is set directly.
        setCheckedVisible(checked, isAttachedToWindow());
        // Stored before the callback so that a listener calling isChecked() sees the new value.
        isChecked = checked;
        Function2<? super CircleCheckBox, ? super Boolean, Unit> listener = this.listener;
        if (listener != null) {
            listener.invoke(CircleCheckBox.this, isChecked);
        }
    }

    /**
     * The Kotlin intrinsic check throws on null, so the listener can be replaced but not cleared
     * here.
     */
    public final void setOnCheckedChangeListener(Function2<? super CircleCheckBox, ? super Boolean, Unit> listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
    }

    public final void setText(int resId) {
        textView.setText(resId);
    }

    /**
     * Also rejects null; unlike the resource-id overload, it updates the text field as well.
     */
    public final void setText(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        textView.setText(value);
        text = value;
    }
}
