/*
 * Builds an Activity with Robolectric and shows a RouteStrategyPopup over its decor view, with a
 * listener that prints each change. It then clicks strategy tab 2, the centre broadcast button,
 * night mode, 2D north-up and the scale auto-change box. After restoreSettings it prints the
 * NaviPrefs values for the four tabs, broadcast mode, day/night mode, car direction and scale
 * auto-change, along with what the views show. It then clicks complete and reads the starting
 * choices of a second, freshly built popup.
 */
package navi.strategy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.amap.api.navi.R;
import com.amap.api.navi.enums.MapStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The route-strategy popup (AMap navigation SDK views and resources): it opens over an activity,
 * a strategy tab, the broadcast mode, night mode, a car direction and scale auto-change off are
 * chosen, and NaviPrefs holds them after restoreSettings; closed and opened again, the popup
 * still shows them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RouteStrategyPopupExample {

    @Test
    public void chooseTabAndBroadcastMode() {
        // setup takes the activity through create, start and resume, so its window has a decor
        // view to anchor the popup on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Context context = activity.getApplicationContext();
        // The popup gets the application context; the activity is used only as the anchor below.
        RouteStrategyPopup popup = new RouteStrategyPopup(context, true);
        popup.setListener(new RouteStrategyPopup.StrategyListener() {
            public void onBroadcastModeChanged(int mode) { System.out.println("listener: broadcast mode " + mode); }
            public void onDayNightModeChanged(MapStyle style) { System.out.println("listener: day/night " + style); }
            public void onScaleAutoChangeChanged(boolean autoChangeScale) { System.out.println("listener: scale auto " + autoChangeScale); }
            public void onCarDirectionChanged(int direction) { System.out.println("listener: car direction " + direction); }
        });
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        System.out.println("popup showing: " + popup.isShowing());

        View root = popup.getContentView();
        // performClick runs the view's click listener synchronously, so each choice has taken
        // effect before the next line runs.
        root.findViewById(R.id.navi_sdk_strategy_select_tab2).performClick();
        System.out.println("clicked strategy tab 2");
        root.findViewById(R.id.navi_sdk_rly_btn_center).performClick();
        System.out.println("clicked broadcast button 'center'");
        root.findViewById(R.id.navi_sdk_nightmode_select_night).performClick();
        System.out.println("clicked night mode");
        root.findViewById(R.id.navigation_2d_north_radio_btn).performClick();
        System.out.println("clicked car direction '2D north up'");
        // Clicking toggles the box. The line printed after it assumes the box started checked.
        root.findViewById(R.id.chk_scale_auto_change).performClick();
        System.out.println("clicked scale auto-change (now off)");

        // Called before NaviPrefs is read; the prints below show what is stored after it.
        popup.restoreSettings(context);
        // Reads the keys NAVI_STRATEGY_TAB1 through NAVI_STRATEGY_TAB4.
        for (int tab = 1; tab <= 4; tab++) {
            System.out.println("NaviPrefs NAVI_STRATEGY_TAB" + tab + " = "
                    + NaviPrefs.getBoolean(context, "NAVI_STRATEGY_TAB" + tab));
        }
        // Each read passes a default that applies when the key was never written: 2 for broadcast
        // mode and car direction, MapStyle.AUTO's value for day/night, and true for scale
        // auto-change.
        System.out.println("NaviPrefs SCALE_BROADCAST_CHANGE = " + NaviPrefs.getInt(context, "SCALE_BROADCAST_CHANGE", 2));
        System.out.println("NaviPrefs DAY_NIGHT_MODE = " + NaviPrefs.getInt(context, "DAY_NIGHT_MODE", MapStyle.AUTO.getValue())
                + ", CAR_DIRECTION_MODE = " + NaviPrefs.getInt(context, "CAR_DIRECTION_MODE", 2)
                + ", SCALE_AUTO_CHANGE = " + NaviPrefs.getBoolean(context, "SCALE_AUTO_CHANGE", true));
        // Reads the same content root to see whether tab 2 is still selected and the centre button
        // still checked in its RadioGroup after restoreSettings.
        System.out.println("after restoreSettings: tab 2 selected = "
                + root.findViewById(R.id.navi_sdk_strategy_select_tab2).isSelected()
                + ", broadcast centre checked = "
                + (((RadioGroup) root.findViewById(R.id.navi_sdk_rg_broadcast_model)).getCheckedRadioButtonId()
                        == R.id.navi_sdk_rly_btn_center));

        // The isShowing printed next tells whether the complete button dismissed the popup.
        root.findViewById(R.id.navi_sdk_strategy_select_complete).performClick();
        System.out.println("clicked complete; popup showing: " + popup.isShowing());

        // A new popup that is never shown; its content view is read right after construction to
        // see which choices it starts with.
        View reopened = new RouteStrategyPopup(context, true).getContentView();
        System.out.println("reopened: night selected = "
                + reopened.findViewById(R.id.navi_sdk_nightmode_select_night).isSelected()
                + ", 2D north up selected = "
                + reopened.findViewById(R.id.navigation_2d_north_radio_btn).isSelected()
                + ", scale auto-change checked = "
                + ((CheckBox) reopened.findViewById(R.id.chk_scale_auto_change)).isChecked());
    }
}
