package navi.strategy;

import android.content.Context;
import android.view.View;

/**
 * 3D car-up (2) or 2D north-up (1): selects the clicked radio, stores it under CAR_DIRECTION_MODE
 * and tells the host.
 */
final class CarDirectionClickListener implements View.OnClickListener {

    private final RouteStrategyPopup popup;
    private final Context context;

    CarDirectionClickListener(RouteStrategyPopup popup, Context context) {
        this.popup = popup;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        boolean up3d = v == popup.up3dRadio;
        popup.up3dRadio.setSelected(up3d);
        popup.north2dRadio.setSelected(!up3d);
        NaviPrefs.setInt(context, "CAR_DIRECTION_MODE", up3d ? 2 : 1);
        if (popup.listener != null) {
            popup.listener.onCarDirectionChanged(up3d ? 2 : 1);
        }
    }
}
