/*
 * Tests that RouteStrategyPopup stores each choice in NaviPrefs as it is made and shows the stored
 * choices again when a new popup is built with the same context. Clicks and RadioGroup.check fire
 * the same listeners a user would fire. The assertions read the stored values and the selected or
 * checked state of the views in a freshly built popup.
 */
package navi.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.amap.api.navi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RouteStrategyPopupTest {

    @Test
    public void choicesAreStoredAndRestored() {
        Context context = RuntimeEnvironment.getApplication();
        RouteStrategyPopup popup = new RouteStrategyPopup(context, true);
        View root = popup.getContentView();
        // Selecting tab 3 stores true under NAVI_STRATEGY_TAB3 and leaves NAVI_STRATEGY_TAB1
        // false.
        root.findViewById(R.id.navi_sdk_strategy_select_tab3).performClick();
        ((RadioGroup) root.findViewById(R.id.navi_sdk_rg_broadcast_model)).check(R.id.navi_sdk_rly_btn_center);

        assertTrue(NaviPrefs.getBoolean(context, "NAVI_STRATEGY_TAB3"));
        assertFalse(NaviPrefs.getBoolean(context, "NAVI_STRATEGY_TAB1"));
        // The center button is stored as 1; the default of 2 means a key that was never written
        // fails this check.
        assertEquals(1, NaviPrefs.getInt(context, "SCALE_BROADCAST_CHANGE", 2));

        // A new popup reads the stored values when it builds its content view.
        View restored = new RouteStrategyPopup(context, true).getContentView();
        assertTrue(restored.findViewById(R.id.navi_sdk_strategy_select_tab3).isSelected());
        assertFalse(restored.findViewById(R.id.navi_sdk_strategy_select_tab1).isSelected());
        assertEquals(R.id.navi_sdk_rly_btn_center,
                ((RadioGroup) restored.findViewById(R.id.navi_sdk_rg_broadcast_model)).getCheckedRadioButtonId());
    }

    @Test
    public void dayNightCarDirectionAndScaleAreKeptAfterReopen() {
        Context context = RuntimeEnvironment.getApplication();
        View root = new RouteStrategyPopup(context, true).getContentView();
        root.findViewById(R.id.navi_sdk_nightmode_select_night).performClick();
        root.findViewById(R.id.navigation_2d_north_radio_btn).performClick();
        // A single click toggles the box; since it is unchecked after reopening, it started out
        // checked.
        root.findViewById(R.id.chk_scale_auto_change).performClick();

        View restored = new RouteStrategyPopup(context, true).getContentView();
        // The choices in each group exclude one another: night clears auto, and north-up clears
        // the 3D heading-up button.
        assertTrue(restored.findViewById(R.id.navi_sdk_nightmode_select_night).isSelected());
        assertFalse(restored.findViewById(R.id.navi_sdk_nightmode_select_auto).isSelected());
        assertTrue(restored.findViewById(R.id.navigation_2d_north_radio_btn).isSelected());
        assertFalse(restored.findViewById(R.id.navigation_3d_up_radio_btn).isSelected());
        assertFalse(((CheckBox) restored.findViewById(R.id.chk_scale_auto_change)).isChecked());
    }
}
