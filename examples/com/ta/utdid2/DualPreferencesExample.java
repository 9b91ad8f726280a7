/*
 * Shows DualPreferences keeping one value in the app's "device_ids" preferences and in an XML file
 * under external storage. With external storage marked mounted, the test puts and commits a device
 * id and reads it back. It then clears the app's preferences directly, builds a new
 * DualPreferences with the same arguments, reads the value through it, and prints the app's
 * preferences once more.
 */
package com.ta.utdid2;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.ta.utdid2.storage.prefs.DualPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A value kept both in the app's preferences and in a file on external storage: written, read
 * back, and restored from the external copy after the app's own preferences are cleared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DualPreferencesExample {

    @Test
    public void writeClearRestore() {
        Context context = RuntimeEnvironment.getApplication();
        // Set first, so both DualPreferences instances see external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        DualPreferences prefs = new DualPreferences(context, "SpeakerConfig/Global", "device_ids", false, true);
        prefs.putString("device_id", "a1b2c3");
        prefs.commit();
        System.out.println("written and read back: " + prefs.getString("device_id"));
        System.out.println("external copy: " + Environment.getExternalStorageDirectory()
                + "/SpeakerConfig/Global/device_ids.xml");

        // Clears only the app's own preferences file, through the platform API, so the external
        // file is the only copy of device_id left.
        context.getSharedPreferences("device_ids", Context.MODE_PRIVATE).edit().clear().commit();
        System.out.println("app preferences cleared: '"
                + context.getSharedPreferences("device_ids", Context.MODE_PRIVATE).getString("device_id", "") + "'");

        // Uses the same directory, name and flags as the first instance, so it addresses the same
        // two stores.
        DualPreferences restored = new DualPreferences(context, "SpeakerConfig/Global", "device_ids", false, true);
        System.out.println("after restart, restored from the external copy: " + restored.getString("device_id"));
        System.out.println("app preferences again: "
                + context.getSharedPreferences("device_ids", Context.MODE_PRIVATE).getString("device_id", ""));
    }
}
