/*
 * Closes the popup when a touch lands outside it and consumes that event. Any other touch returns
 * false, so the views handle it as usual.
 */
package navi.strategy;

import android.view.MotionEvent;
import android.view.View;

/** A touch outside the popup closes it. */
final class PopupTouchInterceptor implements View.OnTouchListener {

    private final RouteStrategyPopup popup;

    PopupTouchInterceptor(RouteStrategyPopup popup) {
        this.popup = popup;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            popup.dismiss();
            return true;
        }
        return false;
    }
}
