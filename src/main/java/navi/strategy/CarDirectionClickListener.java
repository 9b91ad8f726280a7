package navi.strategy;

import android.view.View;

/** 3D car-up (2) or 2D north-up (1): selects the clicked radio and tells the host. */
final class CarDirectionClickListener implements View.OnClickListener {

    private final RouteStrategyPopup popup;

    CarDirectionClickListener(RouteStrategyPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        boolean up3d = v == popup.up3dRadio;
        popup.up3dRadio.setSelected(up3d);
        popup.north2dRadio.setSelected(!up3d);
        if (popup.listener != null) {
            popup.listener.onCarDirectionChanged(up3d ? 2 : 1);
        }
    }
}
