package navi.strategy;

import android.view.View;

/** The complete button closes the popup; each choice was stored by its own listener when made. */
final class ConfirmClickListener implements View.OnClickListener {

    private final RouteStrategyPopup popup;

    ConfirmClickListener(RouteStrategyPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        popup.dismiss();
    }
}
