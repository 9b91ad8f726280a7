package navi.strategy;

import android.view.View;

import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviType;

/**
 * Tabs 1 to 4. Motorcycle navigation toggles tabs one by one and stores them under its _MOTO
 * keys (the ones restoreStrategyTabs reads for it); every other type selects one tab at a time.
 */
final class StrategyTabClickListener implements View.OnClickListener {

    private final RouteStrategyPopup popup;

    StrategyTabClickListener(RouteStrategyPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        if (AmapNaviPage.getInstance().getNaviType() == AmapNaviType.MOTORCYCLE) {
            popup.onStrategyTabClicked(v.getId());
        } else {
            popup.selectStrategyTab(v.getId());
        }
    }
}
