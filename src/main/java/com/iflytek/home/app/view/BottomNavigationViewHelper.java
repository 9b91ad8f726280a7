/*
 * One static helper that takes a BottomNavigationView; the class holds no state and needs no
 * instance.
 */
package com.iflytek.home.app.view;

import android.annotation.SuppressLint;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationViewHelper {
    @SuppressLint("RestrictedApi")
    public static void disableShiftMode(BottomNavigationView navigationView) {
    }
}
