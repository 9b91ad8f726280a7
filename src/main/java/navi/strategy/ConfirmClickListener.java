package navi.strategy;

import android.view.View;

/** The complete button closes the popup; every choice has already been stored. */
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
