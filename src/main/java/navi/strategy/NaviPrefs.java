/*
 * Typed access to one private SharedPreferences file. Every read and write opens it by the same
 * name, so the values the setters store are the ones the getters see. Each tab flag has its own
 * key, with a _MOTO twin for motorcycle navigation.
 */
package navi.strategy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The route-strategy popup's stored settings: one SharedPreferences file, read when the popup is
 * built and written when a choice is made.
 */
final class NaviPrefs {

    private static final String PREFS_NAME = "navi_strategy";

    private NaviPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns defValue when the key was never written. If a value of another type is stored under
     * the same key, the platform throws ClassCastException.
     */
    static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    /**
     * An unset flag reads as false, so a tab nobody has chosen starts off.
     */
    static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    /**
     * apply() updates the in-memory copy at once and writes the file in the background, so a read
     * right after this call already sees the new value.
     */
    static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    static void setTab1(Context context, boolean on) {
        setBoolean(context, "NAVI_STRATEGY_TAB1", on);
    }

    static void setTab2(Context context, boolean on) {
        setBoolean(context, "NAVI_STRATEGY_TAB2", on);
    }

    static void setTab3(Context context, boolean on) {
        setBoolean(context, "NAVI_STRATEGY_TAB3", on);
    }

    static void setTab4(Context context, boolean on) {
        setBoolean(context, "NAVI_STRATEGY_TAB4", on);
    }

    static void setTab1Moto(Context context, boolean on) {
        setBoolean(context, "NAVI_STRATEGY_TAB1_MOTO", on);
    }

    static void setTab2Moto(Context context, boolean on) {
        setBoolean(context, "NAVI_STRATEGY_TAB2_MOTO", on);
    }

    static void setTab3Moto(Context context, boolean on) {
        setBoolean(context, "NAVI_STRATEGY_TAB3_MOTO", on);
    }

    static void setTab4Moto(Context context, boolean on) {
        setBoolean(context, "NAVI_STRATEGY_TAB4_MOTO", on);
    }
}
