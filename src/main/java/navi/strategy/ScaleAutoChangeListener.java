package navi.strategy;

import android.content.Context;
import android.view.View;

/** The scale auto-change check box: stores its state as SCALE_AUTO_CHANGE and tells the host. */
final class ScaleAutoChangeListener implements View.OnClickListener {

    private final RouteStrategyPopup popup;
    private final Context context;

    ScaleAutoChangeListener(RouteStrategyPopup popup, Context context) {
        this.popup = popup;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        NaviPrefs.setBoolean(context, "SCALE_AUTO_CHANGE", popup.scaleAutoChangeCheck.isChecked());
        if (popup.listener != null) {
            popup.listener.onScaleAutoChangeChanged(popup.scaleAutoChangeCheck.isChecked());
        }
    }
}
