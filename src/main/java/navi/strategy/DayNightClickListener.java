/*
 * One instance handles all three mode texts of RouteStrategyPopup. It reads the popup's views and
 * listener fields directly, so they must be set before the first click.
 */
package navi.strategy;

import android.content.Context;
import android.view.View;

import com.amap.api.navi.enums.MapStyle;

/** Auto, day or night: selects the clicked text, stores it as DAY_NIGHT_MODE, tells the host. */
final class DayNightClickListener implements View.OnClickListener {

    private final RouteStrategyPopup popup;
    private final Context context;

    DayNightClickListener(RouteStrategyPopup popup, Context context) {
        this.popup = popup;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        MapStyle style;
        if (v == popup.dayModeText) {
            style = MapStyle.DAY;
        } else if (v == popup.nightModeText) {
            style = MapStyle.NIGHT;
        } else {
            // Any other view, including the auto text, counts as AUTO.
            style = MapStyle.AUTO;
        }
        // Keeps exactly one of the three texts selected.
        popup.autoModeText.setSelected(style == MapStyle.AUTO);
        popup.dayModeText.setSelected(style == MapStyle.DAY);
        popup.nightModeText.setSelected(style == MapStyle.NIGHT);
        NaviPrefs.setInt(context, "DAY_NIGHT_MODE", style.getValue());
        // With no listener, the choice is only stored.
        if (popup.listener != null) {
            popup.listener.onDayNightModeChanged(style);
        }
    }
}
