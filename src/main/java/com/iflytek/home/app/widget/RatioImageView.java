/*
 * An ImageView whose measured size keeps the width-to-height ratio given to setOriginalSize. Until
 * both values are positive, it measures like a plain ImageView.
 */
package com.iflytek.home.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public final class RatioImageView extends ImageView {
    private int originalHeight;
    private int originalWidth;

    public RatioImageView(Context context) {
        super(context);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(originalWidth <= 0 || originalHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Keep the original aspect ratio, driven by the available width first
        float rate = (((float)originalWidth)) / (((float)originalHeight));
        // The spec sizes are used whatever the mode. For example, an original of 1920x1080 gives a
        // rate of about 1.778, so a width of 720 measures 720 x 405. If both sizes are 0, the view
        // measures 0x0. While the width is positive, the height spec is not consulted.
        int maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int w = 0;
        int h = 0;
        if(maxWidth > 0) {
            w = maxWidth;
            h = (((int)(((float)maxWidth) / rate)));
        }
        else if(maxHeight > 0) {
            h = maxHeight;
            w = (((int)(((float)maxHeight) * rate)));
        }

        this.setMeasuredDimension(w, h);
    }

    public final void setOriginalSize(int width, int height) {
        // Setting these does not request a layout, so the new ratio takes effect on the next
        // measure pass.
        this.originalWidth = width;
        this.originalHeight = height;
    }
}
