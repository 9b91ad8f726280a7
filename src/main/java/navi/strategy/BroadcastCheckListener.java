package navi.strategy;

import android.content.Context;
import android.widget.RadioGroup;

import com.amap.api.navi.R;

/**
 * The broadcast mode: right button 3, left 2, centre 1 (as setBroadcastMode checks them). The
 * mode is stored under SCALE_BROADCAST_CHANGE and the host is told.
 */
final class BroadcastCheckListener implements RadioGroup.OnCheckedChangeListener {

    private final RouteStrategyPopup popup;
    private final Context context;

    BroadcastCheckListener(RouteStrategyPopup popup, Context context) {
        this.popup = popup;
        this.context = context;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int mode;
        if (checkedId == R.id.navi_sdk_rly_btn_right) {
            mode = 3;
        } else if (checkedId == R.id.navi_sdk_rly_btn_left) {
            mode = 2;
        } else if (checkedId == R.id.navi_sdk_rly_btn_center) {
            mode = 1;
        } else {
            return;
        }
        NaviPrefs.setInt(context, "SCALE_BROADCAST_CHANGE", mode);
        if (popup.listener != null) {
            popup.listener.onBroadcastModeChanged(mode);
        }
    }
}
