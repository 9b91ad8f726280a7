/*
 * A pull-to-refresh header holding one LoadingView and forwarding the refresh lifecycle to it:
 * refresh begin starts it, refresh complete stops it, and reset resets it. Position changes and
 * the prepare step are ignored, so the header does not follow the pull distance.
 */
package com.iflytek.home.app.view.header;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.iflytek.home.app.view.LoadingView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

public final class HomeAppHeader extends FrameLayout implements PtrUIHandler {
    private LoadingView loadingView;

    public HomeAppHeader(Context context) {
        super(context);
        this.initView();
    }

    public HomeAppHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    public HomeAppHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initView();
    }

    /**
     * Called from every constructor, so loadingView is never null once the header exists.
     */
    private void initView() {
        Context context = this.getContext();
        this.loadingView = new LoadingView(context);
        this.addView(this.loadingView);
    }

    /**
     * Left empty, so the header does not respond to pull offset.
     */
    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        this.loadingView.start();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        this.loadingView.stop();
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
    }

    /**
     * Reset is forwarded separately from stop, so the view is returned to its initial state only
     * when the frame resets.
     */
    @Override
    public void onUIReset(PtrFrameLayout frame) {
        this.loadingView.reset();
    }

    /**
     * Colors the LoadingView child, not this frame, so any space the child does not cover keeps
     * the frame's own background.
     */
    public final void setBgColor(int bgColor) {
        this.loadingView.setBackgroundColor(bgColor);
    }
}
