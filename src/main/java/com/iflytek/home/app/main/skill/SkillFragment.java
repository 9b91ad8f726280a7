/*
 * Shows the "skills" web page for the selected device and opens the page again through openWebPage
 * only when the device ID differs from currentDeviceId. The page can reload from three triggers: a
 * device list update, the fragment becoming visible, and an explicit device selection. The first
 * two read the selection from DevicesStorage, and the third uses the device passed in. Nothing
 * happens until getWebViewTag() returns non-null.
 */
package com.iflytek.home.app.main.skill;

import android.content.Context;

import com.iflytek.home.app.model.UserDeviceV1;
import com.iflytek.home.app.utils.DevicesStorage;
import com.iflytek.home.app.webview.SDKWebViewFragment;
import com.iflytek.home.sdk.IFlyHome;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

import java.util.ArrayList;

public final class SkillFragment extends SDKWebViewFragment {
    /**
     * Holds the device ID the page was last opened with. It starts as null, so the first selected
     * device with a non-null ID opens the page.
     */
    private String currentDeviceId;

    public void onDevicesUpdate(ArrayList<UserDeviceV1> devices) {
        Context context;
        super.onDevicesUpdate(devices);
        String webViewTag = getWebViewTag();
        if (webViewTag != null && (context = getContext()) != null) {
            UserDeviceV1 currentDevice = DevicesStorage.Companion.get(context).getCurrentSelectedDevice();
            // Does nothing when no device is selected or when its ID matches the one already
            // shown, so repeated updates do not reload the page.
            if (currentDevice != null && !Intrinsics.areEqual(this.currentDeviceId, currentDevice.getDeviceId())) {
                this.currentDeviceId = currentDevice.getDeviceId();
                // Sends a null device ID as an empty string, because the map needs a non-null
                // value.
                IFlyHome.INSTANCE.openWebPage(webViewTag, "skills", MapsKt.mapOf(new Pair<>("deviceId", this.currentDeviceId == null ? "" : this.currentDeviceId)));
            }
        }
    }

    public void onSupportVisible() {
        Context context;
        super.onSupportVisible();
        String webViewTag = getWebViewTag();
        if (webViewTag != null && (context = getContext()) != null) {
            UserDeviceV1 currentDevice = DevicesStorage.Companion.get(context).getCurrentSelectedDevice();
            if (currentDevice != null && !Intrinsics.areEqual(this.currentDeviceId, currentDevice.getDeviceId())) {
                this.currentDeviceId = currentDevice.getDeviceId();
                IFlyHome.INSTANCE.openWebPage(webViewTag, "skills", MapsKt.mapOf(new Pair<>("deviceId", this.currentDeviceId == null ? "" : this.currentDeviceId)));
            }
        }
    }

    /**
     * Uses the device that was passed in instead of reading the stored selection, so the page
     * follows the new choice right away.
     */
    public void onDeviceSelected(UserDeviceV1 device) {
        super.onDeviceSelected(device);
        String webViewTag = getWebViewTag();
        if (webViewTag != null && device != null && !Intrinsics.areEqual(this.currentDeviceId, device.getDeviceId())) {
            this.currentDeviceId = device.getDeviceId();
            IFlyHome.INSTANCE.openWebPage(webViewTag, "skills", MapsKt.mapOf(new Pair<>("deviceId", this.currentDeviceId == null ? "" : this.currentDeviceId)));
        }
    }
}
