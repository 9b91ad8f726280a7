// Stand-in for com.github.nukc.stateview.StateView (nukc/StateView, not served by Maven Central):
// only the members this app calls.
package com.github.nukc.stateview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.iflytek.home.app.R;

/**
 * An invisible placeholder view. Showing the empty, retry or loading state inflates that state's
 * layout (app:emptyResource, app:retryResource, app:loadingResource) once, puts it in the
 * parent at the placeholder's place, shows it and hides the other states; showContent hides them
 * all. The listener hears of each layout once, when it is inflated.
 */
public class StateView extends View {

    public static final int EMPTY = 0;
    public static final int RETRY = 1;
    public static final int LOADING = 2;

    public interface OnInflateListener {
        void onInflate(int viewType, View view);
    }

    private final int[] layoutResources = new int[3];
    private final View[] stateViews = new View[3];
    private OnInflateListener inflateListener;

    public StateView(Context context) {
        this(context, null);
    }

    public StateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StateView);
        layoutResources[EMPTY] = a.getResourceId(R.styleable.StateView_emptyResource, 0);
        layoutResources[RETRY] = a.getResourceId(R.styleable.StateView_retryResource, 0);
        layoutResources[LOADING] = a.getResourceId(R.styleable.StateView_loadingResource, 0);
        a.recycle();
        setVisibility(GONE);
        setWillNotDraw(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    @Override
    public void draw(Canvas canvas) {
    }

    public void setOnInflateListener(OnInflateListener listener) {
        inflateListener = listener;
    }

    public void setEmptyResource(int layoutRes) {
        layoutResources[EMPTY] = layoutRes;
    }

    public void setRetryResource(int layoutRes) {
        layoutResources[RETRY] = layoutRes;
    }

    public void setLoadingResource(int layoutRes) {
        layoutResources[LOADING] = layoutRes;
    }

    public void showContent() {
        for (View view : stateViews) {
            if (view != null) {
                view.setVisibility(GONE);
            }
        }
    }

    public View showEmpty() {
        return show(EMPTY);
    }

    public View showRetry() {
        return show(RETRY);
    }

    /**
     * The error page is the retry layout.
     */
    public View showError() {
        return show(RETRY);
    }

    public View showLoading() {
        return show(LOADING);
    }

    private View show(int viewType) {
        View view = stateViews[viewType];
        if (view == null) {
            view = inflate(viewType);
        }
        for (int i = 0; i < stateViews.length; i++) {
            if (stateViews[i] != null && i != viewType) {
                stateViews[i].setVisibility(GONE);
            }
        }
        if (view != null) {
            view.setVisibility(VISIBLE);
        }
        return view;
    }

    private View inflate(int viewType) {
        int layoutRes = layoutResources[viewType];
        // A layout id of 0 or a parent that is not a ViewGroup makes this return null, so the
        // matching show method shows nothing and returns null; the nukc StateView library instead
        // falls back to its own built-in layouts when no resource is set.
        if (layoutRes == 0 || !(getParent() instanceof ViewGroup)) {
            return null;
        }
        ViewGroup parent = (ViewGroup) getParent();
        View view = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        ViewGroup.LayoutParams params = getLayoutParams();
        int index = parent.indexOfChild(this);
        if (params != null) {
            parent.addView(view, index, params);
        } else {
            parent.addView(view, index);
        }
        stateViews[viewType] = view;
        if (inflateListener != null) {
            inflateListener.onInflate(viewType, view);
        }
        return view;
    }
}
