/*
 * Builds views from a resource package carried inside the jar instead of from the app's own
 * resources. getResources copies that package to the cache directory, opens it through a new
 * AssetManager and caches the result. inflate wraps the context so layouts resolve their ids,
 * drawables and styles in that package.
 */
package navi.strategy;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The navigation SDK's views and drawables live in the resource package it ships inside its jar
 * (assets/autonavi_Resource1_1_0.png, package com.amap.api.navi), not in the app's resources:
 * com.amap.api.navi.R ids point into that package. getResources opens it once; inflate builds
 * views from it. theme is the SDK theme the host picked (0: the default one).
 */
final class NaviViewUtils {

    private static final String RESOURCE_APK = "assets/autonavi_Resource1_1_0.png";

    static int theme;

    private static Resources resources;

    private NaviViewUtils() {
    }

    /**
     * synchronized so two first calls never copy the file at the same time. On any exception the
     * error is logged and the app's own Resources are returned; the cache stays null, so the next
     * call tries again.
     */
    static synchronized Resources getResources(Context context) {
        if (resources == null) {
            try {
                // addAssetPath needs a file path, while the jar entry is reachable only as a
                // class-loader stream, so it is copied out first.
                File apk = new File(context.getCacheDir(), "amap_navi_res.apk");
                try (InputStream in = NaviViewUtils.class.getClassLoader().getResourceAsStream(RESOURCE_APK);
                     OutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                // The no-argument constructor and addAssetPath are not public API, hence the
                // reflection.
                AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
                AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getAbsolutePath());
                Resources base = context.getResources();
                resources = new Resources(assets, base.getDisplayMetrics(), base.getConfiguration());
            } catch (Exception e) {
                ErrorLogger.log(e, "NaviViewUtils", "getResources");
                return context.getResources();
            }
        }
        return resources;
    }

    static View inflate(Context context, int layout, ViewGroup parent) {
        final Resources res = getResources(context);
        final Resources.Theme resTheme = res.newTheme();
        if (theme != 0) {
            resTheme.applyStyle(theme, true);
        }
        Context wrapper = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return res;
            }

            @Override
            public AssetManager getAssets() {
                return res.getAssets();
            }

            @Override
            public Resources.Theme getTheme() {
                return resTheme;
            }
        };
        // Cloning the inflater binds it to the wrapper, so each created view gets the wrapper as
        // its context. With a non-null parent the view is attached to it and the parent is
        // returned.
        return LayoutInflater.from(context).cloneInContext(wrapper).inflate(layout, parent);
    }
}
