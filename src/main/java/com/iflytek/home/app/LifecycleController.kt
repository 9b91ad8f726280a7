package com.iflytek.home.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.iflytek.home.app.device.add.AddDeviceActivity
import com.iflytek.home.app.device.config.net.ble2.BleDeviceFilter
import com.iflytek.home.app.device.config.net.ble2.BleDevicesFloatingLayer

/**
 * Tracks the app's activities (registered by HomeApplication): the stack of created activities,
 * oldest first, and the one currently resumed.
 */
class LifecycleController private constructor() : Application.ActivityLifecycleCallbacks {

    private val stack = ArrayList<Activity>()

    /** The found-device layer over each screen that scans for BLE speakers. */
    private val bleLayers = HashMap<Activity, BleDevicesFloatingLayer>()

    /**
     * The activity most recently resumed; when it is destroyed, the top of the stack. Null once no
     * activity is left.
     */
    var currentActivity: Activity? = null
        private set

    /**
     * A copy of the stack, so callers may finish activities while iterating it.
     */
    val activityStack: List<Activity>
        get() = ArrayList(stack)

    /**
     * Finishes every tracked activity.
     */
    fun exitApp() {
        for (activity in ArrayList(stack)) {
            if (!activity.isFinishing) {
                activity.finish()
            }
        }
    }

    /**
     * Returns true when the back press was handled here: by the activity's found-device layer
     * while its panel is expanded.
     */
    fun resolveBackPressed(activity: Activity): Boolean {
        return bleLayers[activity]?.onBackPressed() ?: false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        stack.add(activity)
        if (activity is BleDeviceFilter || activity is AddDeviceActivity) {
            bleLayers[activity] = BleDevicesFloatingLayer(activity).also { it.attach(activity) }
        }
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
        bleLayers[activity]?.onResumed()
    }

    override fun onActivityPaused(activity: Activity) {
        bleLayers[activity]?.onPaused()
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        stack.remove(activity)
        bleLayers.remove(activity)?.detach(activity)
        if (currentActivity === activity) {
            currentActivity = stack.lastOrNull()
        }
    }

    companion object {
        private val instance by lazy { LifecycleController() }

        @JvmStatic
        fun get(): LifecycleController = instance
    }
}
