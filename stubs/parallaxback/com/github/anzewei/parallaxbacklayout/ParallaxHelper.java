// Stand-in for ParallaxBackLayout's activity tracker
// (com.github.anzewei.parallaxbacklayout.ParallaxHelper, not served by Maven Central).
// Only what the app calls: getInstance() (registered as the application's activity lifecycle
// callbacks), getParallaxBackLayout(activity), enableParallaxBack(activity) and
// disableParallaxBack(activity).
// It tracks the live activities: each activity whose class carries @ParallaxBack gets a
// ParallaxBackLayout (enabled) when it is created, dropped when it is destroyed.
// Left out: the swipe-to-go-back gesture and the parallax drawing of the activity below. The
// layout is not put into the activity's window, so no slide ever starts, and enabling or disabling
// only changes the layout's enabled flag.
package com.github.anzewei.parallaxbacklayout;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.anzewei.parallaxbacklayout.widget.ParallaxBackLayout;

import java.util.ArrayList;
import java.util.List;

public class ParallaxHelper implements Application.ActivityLifecycleCallbacks {
    private static final ParallaxHelper INSTANCE = new ParallaxHelper();

    /** Live activities in creation order, each with its layout (null when not @ParallaxBack). */
    private final List<Entry> entries = new ArrayList<>();

    protected ParallaxHelper() {
    }

    public static ParallaxHelper getInstance() {
        return INSTANCE;
    }

    /** The layout of a tracked @ParallaxBack activity, or null. Safe to call from any thread. */
    @Nullable
    public static ParallaxBackLayout getParallaxBackLayout(Activity activity) {
        Entry entry = INSTANCE.find(activity);
        return entry != null ? entry.layout : null;
    }

    public static void enableParallaxBack(Activity activity) {
        ParallaxBackLayout layout = getParallaxBackLayout(activity);
        if (layout != null) {
            layout.setEnableGesture(true);
        }
    }

    public static void disableParallaxBack(Activity activity) {
        ParallaxBackLayout layout = getParallaxBackLayout(activity);
        if (layout != null) {
            layout.setEnableGesture(false);
        }
    }

    private synchronized Entry find(Activity activity) {
        for (Entry e : entries) {
            if (e.activity == activity) {
                return e;
            }
        }
        return null;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        ParallaxBackLayout layout = activity.getClass().isAnnotationPresent(ParallaxBack.class)
                ? new ParallaxBackLayout(activity)
                : null;
        synchronized (this) {
            entries.add(new Entry(activity, layout));
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        synchronized (this) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (entries.get(i).activity == activity) {
                    entries.remove(i);
                }
            }
        }
    }

    private static final class Entry {
        final Activity activity;
        @Nullable final ParallaxBackLayout layout;

        Entry(Activity activity, @Nullable ParallaxBackLayout layout) {
            this.activity = activity;
            this.layout = layout;
        }
    }
}
