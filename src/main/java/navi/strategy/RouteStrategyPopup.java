/*
 * Builds a full-screen navigation settings popup. It covers route-preference tabs, a
 * broadcast-mode radio group, day/night selectors, car-direction radios and a scale auto-change
 * checkbox. The constructor loads theme drawables, inflates the layout and binds each section to
 * its click listener object, then restores every control from NaviPrefs before showing the
 * content. The four tab flags are kept in step with each tab's selected state and its stored
 * preference, under two rules: independent toggles (onStrategyTabClicked) and exclusive choice
 * (selectStrategyTab). In expanded mode the night-mode switch is passed down through the whole
 * view tree. A static counter sits apart from this and is only reset, decremented and read.
 */
package navi.strategy;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.AmapRouteActivity;
import com.amap.api.navi.R;
import com.amap.api.navi.enums.MapStyle;
import com.amap.api.navi.view.nightmode.NightMode;
import com.amap.api.navi.view.nightmode.NightModeCheckBox;
import com.amap.api.navi.view.nightmode.NightModeImageView;
import com.amap.api.navi.view.nightmode.NightModeLinearLayout;
import com.amap.api.navi.view.nightmode.NightModeRadioButton;
import com.amap.api.navi.view.nightmode.NightModeTextView;

import java.util.LinkedList;
import java.util.List;

public final class RouteStrategyPopup extends PopupWindow implements NightMode  {


    /**
     * Inflated layout root; it becomes the popup content, every view lookup starts from it, and it
     * heads the list walked by processNightMode.
     */
    private NightModeLinearLayout rootView;
    private NightModeLinearLayout strategyLayout;
    private NightModeLinearLayout broadcastLayout;
    private NightModeLinearLayout navigationModeLayout;

    private NightModeLinearLayout dayNightLayout;
    private RadioGroup broadcastGroup;
    private Context context;
    private Resources resources;
    /**
     * Each tab layout's selected state is set from the matching tabNOn flag after every change or
     * restore.
     */
    private NightModeLinearLayout tab1Layout;
    private NightModeLinearLayout tab2Layout;
    private NightModeLinearLayout tab3Layout;
    private NightModeLinearLayout tab4Layout;
    private NightModeImageView tab1Image;
    private NightModeImageView tab2Image;
    private NightModeImageView tab3Image;
    private NightModeImageView tab4Image;
    private NightModeTextView tab1Text;
    private NightModeTextView tab2Text;
    private NightModeTextView tab3Text;
    private NightModeTextView tab4Text;
    /**
     * Current on/off state of the four strategy tabs, read back from NaviPrefs by
     * restoreStrategyTabs.
     */
    private boolean tab1On;
    private boolean tab2On;
    private boolean tab3On;
    private boolean tab4On;
    NightModeTextView autoModeText;
    NightModeTextView dayModeText;
    NightModeTextView nightModeText;
    StrategyListener listener;
    NightModeRadioButton up3dRadio;
    NightModeRadioButton north2dRadio;
    /**
     * Theme colours and drawables, filled by applyThemeFromStyle; in expanded mode it returns
     * early, so these stay unset.
     */
    private int colorPrimary;
    private int colorSecondary;
    private Drawable tabBackground;
    private Drawable tabPressedBackground;
    private Drawable avoidJamIcon;
    private Drawable avoidJamPressedIcon;
    private Drawable avoidFeeIcon;
    private Drawable avoidFeePressedIcon;
    private Drawable avoidHighwayIcon;
    private Drawable avoidHighwayPressedIcon;
    private Drawable highwayPreferredIcon;
    private Drawable highwayPreferredPressedIcon;
    NightModeCheckBox scaleAutoChangeCheck;
    private Drawable motorSelectedDrawable;
    private Drawable motorDefaultDrawable;
    /**
     * Set once in the constructor. It shows or hides the broadcast, direction and day/night
     * sections, gates night-mode propagation and theme loading, and decides whether tabs are
     * forced through processNightMode(false).
     */
    private boolean expandedMode;
    /**
     * Static, so one value is shared by every popup instance; it starts at 10 and changes only
     * through resetCounter and decrementCounter.
     */
    private static int counter = 10;




    /**
     * Receiver for setting changes; setListener stores it in the package-visible listener field.
     */
    public interface StrategyListener {
        void onBroadcastModeChanged(int mode);

        void onDayNightModeChanged(MapStyle style);

        void onScaleAutoChangeChanged(boolean autoChangeScale);

        void onCarDirectionChanged(int direction);
    }

    public static void resetCounter() {
        counter = 10;
    }

    /**
     * Depth-first walk that adds every descendant implementing NightMode, parent before children;
     * a child that is both NightMode and ViewGroup is added and also descended into, while the
     * starting parent itself is not added.
     */
    private void collectNightModeViews(List<NightMode> list, ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof NightMode) {
                list.add((NightMode) child);
            }
            if (child instanceof ViewGroup) {
                collectNightModeViews(list, (ViewGroup) child);
            }
        }
    }

    public static int getCounter() {
        return counter;
    }

    @Override
    public final void processNightMode(boolean isDayMode) {
        // Outside expanded mode the call does nothing, so collapsed popups keep the appearance
        // that bindStrategyViews gave their tabs.
        if (expandedMode) {
            int theme = NaviViewUtils.theme;

            // The black and white themes keep their own fixed look and do not follow day/night
            // switching.
            if (theme == R.style.AMapNavTheme_Black || theme == R.style.AMapNavTheme_White) {
                return;
            }
            
            // The list is rebuilt on each call, so it reflects the view tree as it is at that
            // moment.
            for (NightMode nightMode : getNightModeViews()) {
                if (nightMode != null) {
                    nightMode.processNightMode(isDayMode);
                }
            }
        }
    }

    private void restoreScaleAutoChange(Context context) {
        // A missing stored value counts as enabled.
        boolean autoChange = NaviPrefs.getBoolean(context, "SCALE_AUTO_CHANGE", true);
        scaleAutoChangeCheck.setChecked(autoChange);
    }

    // Toggles one tab independently; tab 4 cannot stay on together with tab 2 or tab 3.
    boolean onStrategyTabClicked(int tabId) {
        if (tabId == R.id.navi_sdk_strategy_select_tab1) {
            this.tab1On = !this.tab1On;
            NaviPrefs.setTab1Moto(this.context, this.tab1On);
            this.tab1Layout.setSelected(this.tab1On);
        } else if (tabId == R.id.navi_sdk_strategy_select_tab2) {
            this.tab2On = !this.tab2On;
            NaviPrefs.setTab2Moto(this.context, this.tab2On);
            // performClick fires tab 4's registered click listener instead of editing tab4On here.
            // Tab 2 is already marked on at this point, so if that click reaches the tab 4 branch,
            // tab4On turns false there and nothing clicks back, and the calls do not loop.
            if (this.tab2On && this.tab4On) {
                this.tab4Layout.performClick();
            }
            this.tab2Layout.setSelected(this.tab2On);
        } else if (tabId == R.id.navi_sdk_strategy_select_tab3) {
            this.tab3On = !this.tab3On;
            NaviPrefs.setTab3Moto(this.context, this.tab3On);
            if (this.tab3On && this.tab4On) {
                this.tab4Layout.performClick();
            }
            this.tab3Layout.setSelected(this.tab3On);
        } else if (tabId == R.id.navi_sdk_strategy_select_tab4) {
            // Example: tab 3 on, tab 4 off; clicking tab 4 sets tab4On true and stores it, then
            // clicks tab 3 so that tab 3 is switched off through its own listener.
            this.tab4On = !this.tab4On;
            NaviPrefs.setTab4Moto(this.context, this.tab4On);
            if (this.tab4On && this.tab3On) {
                this.tab3Layout.performClick();
            }
            if (this.tab4On && this.tab2On) {
                this.tab2Layout.performClick();
            }
            this.tab4Layout.setSelected(this.tab4On);
        } else {
            // Unknown ids change nothing; every branch returns false.
            return false;
        }
        return false;
    }

    public static void decrementCounter() {
        counter--;
    }

    private void restoreCarDirection(Context context) {
        // Default 2 is the 3D heading-up mode; a stored value other than 1 or 2 leaves both radios
        // as they were.
        int direction = NaviPrefs.getInt(context, "CAR_DIRECTION_MODE", 2);
        if (direction == 2) {
            this.up3dRadio.setSelected(true);
            this.north2dRadio.setSelected(false);
        } else if (direction == 1) {
            this.up3dRadio.setSelected(false);
            this.north2dRadio.setSelected(true);
        }
    }

    // Exclusive selection: tab 1 is selected whenever no other tab is on.
    boolean selectStrategyTab(int tabId) {
        if (tabId == R.id.navi_sdk_strategy_select_tab1) {
            // Re-selecting tab 1 while it is on returns at once, without storing or refreshing the
            // views.
            if (this.tab1On) {
                return true;
            }
            this.tab1On = true;
            this.tab2On = false;
            this.tab3On = false;
            this.tab4On = false;
        } else if (tabId != R.id.navi_sdk_strategy_select_tab2) {
            if (tabId == R.id.navi_sdk_strategy_select_tab3) {
                // Example: tab 3 on, tab 1 off; clicking tab 3 turns it off and tab 1 back on, and
                // tabs 2 and 4 are cleared either way, so at most one tab is on.
                this.tab3On = !this.tab3On;
                if (!this.tab3On) {
                    this.tab1On = true;
                } else {
                    this.tab1On = false;
                }
                this.tab2On = false;
                this.tab4On = false;
            } else if (tabId == R.id.navi_sdk_strategy_select_tab4) {
                this.tab4On = !this.tab4On;
                if (!this.tab4On) {
                    this.tab1On = true;
                } else {
                    this.tab1On = false;
                }
                this.tab2On = false;
                this.tab3On = false;
            }
        } else {
            this.tab2On = !this.tab2On;
            if (!this.tab2On) {
                this.tab1On = true;
            } else {
                this.tab1On = false;
            }
            this.tab3On = false;
            this.tab4On = false;
        }
        // All four flags are stored and applied on each change, so preferences and views cannot
        // keep a tab that this rule has just cleared.
        NaviPrefs.setTab1(this.context, this.tab1On);
        NaviPrefs.setTab2(this.context, this.tab2On);
        NaviPrefs.setTab3(this.context, this.tab3On);
        NaviPrefs.setTab4(this.context, this.tab4On);
        this.tab1Layout.setSelected(this.tab1On);
        this.tab2Layout.setSelected(this.tab2On);
        this.tab3Layout.setSelected(this.tab3On);
        this.tab4Layout.setSelected(this.tab4On);
        return true;
    }

    private List<NightMode> getNightModeViews() {
        List<NightMode> list = new LinkedList<>();
        // The root is added by hand because collectNightModeViews adds only descendants.
        list.add(this.rootView);
        collectNightModeViews(list, this.rootView);
        return list;
    }

    private void restoreDayNightMode(Context context) {
        // Defaults to AUTO. Each text is selected only on an exact match, so a stored value
        // matching no MapStyle leaves all three unselected.
        int mode = NaviPrefs.getInt(context, "DAY_NIGHT_MODE", MapStyle.AUTO.getValue());
        this.autoModeText.setSelected(mode == MapStyle.AUTO.getValue());
        this.dayModeText.setSelected(mode == MapStyle.DAY.getValue());
        this.nightModeText.setSelected(mode == MapStyle.NIGHT.getValue());
    }

    private void bindScaleAutoChange() {
        this.scaleAutoChangeCheck = rootView.findViewById(R.id.chk_scale_auto_change);
        // The handler is given both the popup and its context.
        this.scaleAutoChangeCheck.setOnClickListener(new ScaleAutoChangeListener(this, this.context));
    }

    private void restoreStrategyTabs(Context context) {
        // Motorcycle navigation keeps its own _MOTO keys, with tab 1 on by default. Other
        // navigation types read the plain keys through the two-argument getBoolean.
        if (AmapNaviPage.getInstance().getNaviType() == AmapNaviType.MOTORCYCLE) {
            this.tab1On = NaviPrefs.getBoolean(context, "NAVI_STRATEGY_TAB1_MOTO", true);
            this.tab1Layout.setSelected(this.tab1On);
            this.tab2On = NaviPrefs.getBoolean(context, "NAVI_STRATEGY_TAB2_MOTO", false);
            this.tab2Layout.setSelected(this.tab2On);
            this.tab3On = NaviPrefs.getBoolean(context, "NAVI_STRATEGY_TAB3_MOTO", false);
            this.tab3Layout.setSelected(this.tab3On);
            this.tab4On = NaviPrefs.getBoolean(context, "NAVI_STRATEGY_TAB4_MOTO", false);
            this.tab4Layout.setSelected(this.tab4On);
            return;
        }

        this.tab1On = NaviPrefs.getBoolean(context, "NAVI_STRATEGY_TAB1");
        this.tab1Layout.setSelected(this.tab1On);
        this.tab2On = NaviPrefs.getBoolean(context, "NAVI_STRATEGY_TAB2");
        this.tab2Layout.setSelected(this.tab2On);
        this.tab3On = NaviPrefs.getBoolean(context, "NAVI_STRATEGY_TAB3");
        this.tab3Layout.setSelected(this.tab3On);
        this.tab4On = NaviPrefs.getBoolean(context, "NAVI_STRATEGY_TAB4");
        this.tab4Layout.setSelected(this.tab4On);
    }

    private void bindCarDirectionViews() {
        this.up3dRadio = rootView.findViewById(R.id.navigation_3d_up_radio_btn);
        this.north2dRadio = rootView.findViewById(R.id.navigation_2d_north_radio_btn);
        CarDirectionClickListener listener = new CarDirectionClickListener(this, this.context);
        this.up3dRadio.setOnClickListener(listener);
        this.north2dRadio.setOnClickListener(listener);
    }

    private void bindBroadcastGroup(Context context) {
        // Binding runs before restoreSettings, so the check call made during restore can reach
        // this listener too.
        this.broadcastGroup = rootView.findViewById(R.id.navi_sdk_rg_broadcast_model);
        this.broadcastGroup.setOnCheckedChangeListener(new BroadcastCheckListener(this, context));
    }

    private void bindDayNightViews() {
        // One listener instance serves all three day/night texts.
        DayNightClickListener listener = new DayNightClickListener(this, this.context);
        this.autoModeText = rootView.findViewById(R.id.navi_sdk_nightmode_select_auto);
        this.autoModeText.setOnClickListener(listener);
        this.dayModeText = rootView.findViewById(R.id.navi_sdk_nightmode_select_day);
        this.dayModeText.setOnClickListener(listener);
        this.nightModeText = rootView.findViewById(R.id.navi_sdk_nightmode_select_night);
        this.nightModeText.setOnClickListener(listener);
    }
    /**
     * Runs last in the constructor, after restoreSettings, so tab1On already holds the stored
     * value when the tab 1 image is chosen. It swaps in motorcycle day/night images and a fixed
     * label, and applies processNightMode(false) to the image just as collapsed tabs get.
     */
    private void applyMotorcycleStyle(Context context) {
        AmapNaviPage page = AmapNaviPage.getInstance();
        if (page.getNaviType() == AmapNaviType.MOTORCYCLE) {
            this.tab1Image.setDayModeImage(NaviViewUtils.getResources(context).getDrawable(R.drawable.ns_preference_default_moto_selector_day));
            this.tab1Image.setNightModeImage(NaviViewUtils.getResources(context).getDrawable(R.drawable.ns_preference_default_moto_selector_night));

            this.tab1Image.setImageDrawable(this.tab1On ? this.motorSelectedDrawable : this.motorDefaultDrawable);
            this.tab1Image.processNightMode(false);

            this.tab1Text.setText("\u9ad8\u5fb7\u63a8\u8350");

        }
    }

    private void bindStrategyViews() {
        this.tab1Layout = rootView.findViewById(R.id.navi_sdk_strategy_select_tab1);
        this.tab2Layout = rootView.findViewById(R.id.navi_sdk_strategy_select_tab2);
        this.tab3Layout = rootView.findViewById(R.id.navi_sdk_strategy_select_tab3);
        this.tab4Layout = rootView.findViewById(R.id.navi_sdk_strategy_select_tab4);
        this.tab1Image = rootView.findViewById(R.id.navi_sdk_strategy_select_tab1_image);
        this.tab2Image = rootView.findViewById(R.id.navi_sdk_strategy_select_tab2_image);
        this.tab3Image = rootView.findViewById(R.id.navi_sdk_strategy_select_tab3_image);
        this.tab4Image = rootView.findViewById(R.id.navi_sdk_strategy_select_tab4_image);
        this.tab1Text = rootView.findViewById(R.id.navi_sdk_strategy_select_tab1_text);
        this.tab2Text = rootView.findViewById(R.id.navi_sdk_strategy_select_tab2_text);
        this.tab3Text = rootView.findViewById(R.id.navi_sdk_strategy_select_tab3_text);
        this.tab4Text = rootView.findViewById(R.id.navi_sdk_strategy_select_tab4_text);
        StrategyTabClickListener tabListener = new StrategyTabClickListener(this);
        this.tab1Layout.setOnClickListener(tabListener);
        this.tab2Layout.setOnClickListener(tabListener);
        this.tab3Layout.setOnClickListener(tabListener);
        this.tab4Layout.setOnClickListener(tabListener);
        // When the strategy section is hidden, the broadcast section's top margin is zeroed so it
        // moves up into the freed space.
        if (!AmapNaviPage.getInstance().isShowRouteStrategyPreferenceView()) {
            this.strategyLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.broadcastLayout.getLayoutParams();
            layoutParams.topMargin = 0;
            this.broadcastLayout.setLayoutParams(layoutParams);
        }
        // In collapsed mode the popup's own processNightMode does nothing, so the twelve tab views
        // get their one processNightMode(false) call here instead.
        if (!expandedMode) {
            this.tab1Layout.processNightMode(false);
            this.tab1Image.processNightMode(false);
            this.tab1Text.processNightMode(false);
            this.tab2Layout.processNightMode(false);
            this.tab2Image.processNightMode(false);
            this.tab2Text.processNightMode(false);
            this.tab3Layout.processNightMode(false);
            this.tab3Image.processNightMode(false);
            this.tab3Text.processNightMode(false);
            this.tab4Layout.processNightMode(false);
            this.tab4Image.processNightMode(false);
            this.tab4Text.processNightMode(false);
        }
    }

    private void restoreBroadcastMode() {
        // Mute mode overrides the stored value and forces mode 3; otherwise the stored mode is
        // used, defaulting to 2.
        setBroadcastMode(AmapRouteActivity.isMuteMode ? 3 : NaviPrefs.getInt(this.context, "SCALE_BROADCAST_CHANGE", 2));
    }

    private void applyDefaultTheme() {
        // Default theme: black and white colours and the unsuffixed drawables.
        this.colorPrimary = Color.BLACK;
        this.colorSecondary = Color.WHITE;
        this.tabBackground = resources.getDrawable(R.drawable.amap_navi_route_select_tab_bg);
        this.tabPressedBackground = resources.getDrawable(R.drawable.amap_navi_strategy_select_tab_bg_pressed);
        this.avoidJamIcon = resources.getDrawable(R.drawable.amap_navi_preference_avoid_jam);
        this.avoidJamPressedIcon = resources.getDrawable(R.drawable.amap_navi_preference_avoid_jam_press);
        this.avoidFeeIcon = resources.getDrawable(R.drawable.amap_navi_preference_avoid_fee);
        this.avoidFeePressedIcon = resources.getDrawable(R.drawable.amap_navi_preference_avoid_fee_press);
        this.avoidHighwayIcon = resources.getDrawable(R.drawable.amap_navi_preference_avoid_highway);
        this.avoidHighwayPressedIcon = resources.getDrawable(R.drawable.amap_navi_preference_avoid_highway_press);
        this.highwayPreferredIcon = resources.getDrawable(R.drawable.amap_navi_preference_highway_preferred);
        this.highwayPreferredPressedIcon = resources.getDrawable(R.drawable.amap_navi_preference_highway_preferred_press);
    }

    private void applyWhiteTheme() {
        // White theme: translucent dark colours and the _white drawables.
        this.colorPrimary = Color.parseColor("#7F202022");
        this.colorSecondary = Color.parseColor("#CC202022");
        this.tabBackground = resources.getDrawable(R.drawable.amap_navi_route_select_tab_bg_white);
        this.tabPressedBackground = resources.getDrawable(R.drawable.amap_navi_strategy_select_tab_bg_pressed_white);
        this.avoidJamIcon = resources.getDrawable(R.drawable.amap_navi_preference_avoid_jam_white);
        this.avoidJamPressedIcon = resources.getDrawable(R.drawable.amap_navi_preference_avoid_jam_press_white);
        this.avoidFeeIcon = resources.getDrawable(R.drawable.amap_navi_preference_avoid_fee_white);
        this.avoidFeePressedIcon = resources.getDrawable(R.drawable.amap_navi_preference_avoid_fee_press_white);
        this.avoidHighwayIcon = resources.getDrawable(R.drawable.amap_navi_preference_avoid_highway_white);
        this.avoidHighwayPressedIcon = resources.getDrawable(R.drawable.amap_navi_preference_avoid_highway_press_white);
        this.highwayPreferredIcon = resources.getDrawable(R.drawable.amap_navi_preference_highway_preferred_white);
        this.highwayPreferredPressedIcon = resources.getDrawable(R.drawable.amap_navi_preference_highway_preferred_press_white);
    }

    private void applyBlackTheme() {
        // Black theme: the _black drawables and darker grey colours.
        this.tabBackground = resources.getDrawable(R.drawable.amap_navi_route_select_tab_bg_black);
        this.tabPressedBackground = resources.getDrawable(R.drawable.amap_navi_strategy_select_tab_bg_pressed_black);
        this.colorPrimary = Color.parseColor("#B4343437");
        this.colorSecondary = Color.parseColor("#FF343437");
        this.avoidJamIcon = resources.getDrawable(R.drawable.amap_navi_preference_avoid_jam_black);
        this.avoidJamPressedIcon = resources.getDrawable(R.drawable.amap_navi_preference_avoid_jam_press_black);
        this.avoidFeeIcon = resources.getDrawable(R.drawable.amap_navi_preference_avoid_fee_black);
        this.avoidFeePressedIcon = resources.getDrawable(R.drawable.amap_navi_preference_avoid_fee_press_black);
        this.avoidHighwayIcon = resources.getDrawable(R.drawable.amap_navi_preference_avoid_highway_black);
        this.avoidHighwayPressedIcon = resources.getDrawable(R.drawable.amap_navi_preference_avoid_highway_press_black);
        this.highwayPreferredIcon = resources.getDrawable(R.drawable.amap_navi_preference_highway_preferred_black);
        this.highwayPreferredPressedIcon = resources.getDrawable(R.drawable.amap_navi_preference_highway_preferred_press_black);
    }

    private void applyThemeFromStyle() {
        if (this.expandedMode) {
            return;
        }
        // Any theme other than black or white falls back to the default set.
        int theme = NaviViewUtils.theme;
        if (theme == R.style.AMapNavTheme_Black) {
            applyBlackTheme();
        } else if (theme == R.style.AMapNavTheme_White) {
            applyWhiteTheme();
        } else {
            applyDefaultTheme();
        }
    }

    public RouteStrategyPopup(Context ctx, boolean expanded) {
        this.context = ctx;
        this.resources = NaviViewUtils.getResources(this.context);
        this.expandedMode = expanded;
        // This only loads colours and drawables, so it can run before the layout exists.
        applyThemeFromStyle();
        setTouchInterceptor(new PopupTouchInterceptor(this));
        this.rootView = (NightModeLinearLayout) NaviViewUtils.inflate(this.context, R.layout.amap_navi_lbs_route_foot_layout_strategy, null);
        this.strategyLayout = rootView.findViewById(R.id.navi_sdk_layout_strategy);
        this.broadcastLayout = rootView.findViewById(R.id.navi_sdk_rly_broadcast);
        this.navigationModeLayout = rootView.findViewById(R.id.navigation_mode_view);
        this.dayNightLayout = rootView.findViewById(R.id.navigation_dayNight_mode);
        // The motorcycle drawables are loaded for every navigation type; applyMotorcycleStyle
        // reads them only for motorcycles.
        motorSelectedDrawable = resources.getDrawable(R.drawable.amap_default_navi_setting_motor_default_light_selected);
        motorDefaultDrawable =  resources.getDrawable(R.drawable.amap_default_navi_setting_motor_default_light_day);
        // Collapsed mode shows only the strategy section and its complete button.
        this.broadcastLayout.setVisibility(this.expandedMode ? View.VISIBLE : View.GONE);
        this.navigationModeLayout.setVisibility(this.expandedMode ? View.VISIBLE : View.GONE);
        this.dayNightLayout.setVisibility(this.expandedMode ? View.VISIBLE : View.GONE);
        Button completeButton = rootView.findViewById(R.id.navi_sdk_strategy_select_complete);
        completeButton.setOnClickListener(new ConfirmClickListener(this));
        // The bind calls must come before restoreSettings, which writes to the views they look up;
        // reversing the order leaves those fields null.
        bindBroadcastGroup(ctx);
        bindStrategyViews();
        bindDayNightViews();
        bindCarDirectionViews();
        bindScaleAutoChange();
        // The restored flags are in place before applyMotorcycleStyle reads tab1On below.
        restoreSettings(this.context);
        setContentView(this.rootView);
        // The popup fills the window in both directions.
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable lets the popup take key and touch focus; outside-touchable also passes it
        // touches that land outside its content.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(-1342177280));
        applyMotorcycleStyle(this.context);
    }

    /**
     * Mode 3 checks the right button, 2 the left and 1 the center; any other mode leaves the group
     * unchanged. Example: with AmapRouteActivity.isMuteMode set, restoreBroadcastMode passes 3 and
     * the right button is checked.
     */
    public final void setBroadcastMode(int mode) {
        RadioGroup broadcastGroup;
        int checkId;
        if (mode == 3) {
            broadcastGroup = this.broadcastGroup;
            checkId = R.id.navi_sdk_rly_btn_right;
        } else if (mode == 2) {
            broadcastGroup = this.broadcastGroup;
            checkId = R.id.navi_sdk_rly_btn_left;
        } else if (mode == 1) {
            this.broadcastGroup.check(R.id.navi_sdk_rly_btn_center);
            return;
        } else {
            return;
        }
        broadcastGroup.check(checkId);
    }

    public final void restoreSettings(Context context) {
        // Broadcast mode is restored first and the scale checkbox last; each step only reads its
        // own key, so the steps do not depend on one another.
        restoreBroadcastMode();
        restoreStrategyTabs(context);
        restoreDayNightMode(context);
        restoreCarDirection(context);
        restoreScaleAutoChange(context);
    }

    public final void setListener(StrategyListener strategyListener) {
        // Replaces any earlier listener; the value is stored as given, null included.
        this.listener = strategyListener;
    }
}
