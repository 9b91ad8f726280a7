/*
 * Fills the area below the diagonal from the top-left to the bottom-right corner in one fixed
 * colour, with the bottom-left corner bevelled by 24dp. The path is rebuilt in each onDraw from
 * the current size.
 */
package com.iflytek.home.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.iflytek.home.app.utils.ScreenUtils;

/**
 * 遮罩
 */
public final class MaskView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public MaskView(Context context) {
        super(context);
        initView();
    }

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        paint.setColor(Color.parseColor("#364470"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: at 200x100px, with 24dp as 48px, the outline runs from 0,0 to 0,52 to 48,100 to
        // 200,100 and back.
        int size = ScreenUtils.dpToPx(24);
        // Reset first, so each draw starts a new outline instead of adding to the previous one.
        path.reset();
        path.moveTo(0f, 0f);
        path.lineTo(0f, getHeight() - size);
        path.lineTo(size, getHeight());
        path.lineTo(getWidth(), getHeight());
        path.close();
        if (canvas != null) {
            canvas.drawPath(path, paint);
        }
    }
}
