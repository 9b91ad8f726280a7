package navi.strategy;

import android.view.View;

/** The scale auto-change check box: tells the host its new state. */
final class ScaleAutoChangeListener implements View.OnClickListener {

    private final RouteStrategyPopup popup;

    ScaleAutoChangeListener(RouteStrategyPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        if (popup.listener != null) {
            popup.listener.onScaleAutoChangeChanged(popup.scaleAutoChangeCheck.isChecked());
        }
    }
}
