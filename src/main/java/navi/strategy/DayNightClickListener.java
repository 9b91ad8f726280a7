package navi.strategy;

import android.view.View;

import com.amap.api.navi.enums.MapStyle;

/** Auto, day or night: selects the clicked text and tells the host. */
final class DayNightClickListener implements View.OnClickListener {

    private final RouteStrategyPopup popup;

    DayNightClickListener(RouteStrategyPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        MapStyle style;
        if (v == popup.dayModeText) {
            style = MapStyle.DAY;
        } else if (v == popup.nightModeText) {
            style = MapStyle.NIGHT;
        } else {
            style = MapStyle.AUTO;
        }
        popup.autoModeText.setSelected(style == MapStyle.AUTO);
        popup.dayModeText.setSelected(style == MapStyle.DAY);
        popup.nightModeText.setSelected(style == MapStyle.NIGHT);
        if (popup.listener != null) {
            popup.listener.onDayNightModeChanged(style);
        }
    }
}
