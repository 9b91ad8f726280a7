/*
 * Tests DualPreferences, which keeps the same values in the app's SharedPreferences and in an XML
 * file under external storage, and FilePreferences, the file-backed store that
 * PreferencesDirectory hands out. setUp marks external storage as mounted so that the external
 * copy can be written. Two tests write through one DualPreferences, clear the app copy and build a
 * new instance over the same directory and name, so the value must come back from the file at
 * construction. A third test round-trips every value type through a FilePreferences file and
 * checks how clear combines with puts in the same commit.
 */
package com.ta.utdid2.storage.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DualPreferencesTest {

    /**
     * Relative to the external storage root; NAME is both the app preferences name and the file
     * name before ".xml".
     */
    private static final String DIR = "SpeakerConfig/Global";
    private static final String NAME = "device_ids";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private File externalFile() {
        return new File(Environment.getExternalStorageDirectory(), DIR + "/" + NAME + ".xml");
    }

    private void clearAppPrefs() {
        // commit writes synchronously and returns true on success, so the clear is finished before
        // the next instance is built.
        assertTrue(context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().clear().commit());
    }

    @Test
    public void aValueIsRestoredFromTheExternalCopyAfterTheAppPrefsAreCleared() {
        DualPreferences prefs = new DualPreferences(context, DIR, NAME, false, true);
        prefs.putString("device_id", "device-id-1");
        assertTrue(prefs.commit());
        assertEquals("device-id-1", prefs.getString("device_id"));
        assertTrue(externalFile().exists());
        // Reading through a separate PreferencesDirectory shows that the value reached the file on
        // disk.
        assertEquals("device-id-1", new PreferencesDirectory(externalFile().getParent())
                .getPreferences(NAME, Context.MODE_PRIVATE).getString("device_id", null));

        clearAppPrefs();
        // A fresh instance over the same directory and name compares both copies while it is being
        // constructed.
        DualPreferences restored = new DualPreferences(context, DIR, NAME, false, true);

        assertEquals("device-id-1", restored.getString("device_id"));
        // Restoring also writes the value back into the app preferences.
        assertEquals("device-id-1",
                context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString("device_id", null));
    }

    /** Without t2 the newer "t" wins: the app copy reaches the external file on the next start. */
    @Test
    public void withoutT2TheNewerTimestampDecides() {
        DualPreferences prefs = new DualPreferences(context, DIR, NAME, false, false);
        prefs.putString("device_id", "device-id-2");
        prefs.putString("gone", "x");
        // A key put and removed in the same edit must not reach the file.
        prefs.remove("gone");
        assertTrue(prefs.commit());

        // Only the construction matters here: it is what brings the app copy, with its "t"
        // timestamp, into the external file.
        new DualPreferences(context, DIR, NAME, false, false);
        FilePreferences external = new PreferencesDirectory(externalFile().getParent())
                .getPreferences(NAME, Context.MODE_PRIVATE);
        assertTrue(external.getLong("t", 0) > 0);
        assertFalse(external.getAll().containsKey("gone"));

        clearAppPrefs();
        DualPreferences restored = new DualPreferences(context, DIR, NAME, false, false);
        assertEquals("device-id-2", restored.getString("device_id"));
    }

    @Test
    public void everyValueTypeSurvivesTheFile() {
        PreferencesDirectory dir = new PreferencesDirectory(context.getFilesDir().getPath());
        FilePreferences prefs = dir.getPreferences("types", Context.MODE_PRIVATE);
        // Not ready before the first commit has created the file.
        assertFalse(prefs.isReady());
        // The string holds <, & and quotes, so it only survives if the XML is escaped and
        // unescaped; 1L << 40 is 1099511627776, beyond the int range.
        assertTrue(prefs.edit().putString("s", "a<b&\"c\"").putInt("i", 3).putLong("l", 1L << 40)
                .putFloat("f", 1.5f).putBoolean("b", true).commit());
        assertTrue(prefs.isReady());

        FilePreferences reread = dir.getPreferences("types", Context.MODE_PRIVATE);
        assertEquals("a<b&\"c\"", reread.getString("s", null));
        // getAll returns boxed values, so 3 must come back as an Integer and 1.5f as a Float, not
        // as strings.
        assertEquals(3, reread.getAll().get("i"));
        assertEquals(1L << 40, reread.getLong("l", 0));
        assertEquals(1.5f, reread.getAll().get("f"));
        assertEquals(true, reread.getAll().get("b"));

        // clear applies before the puts of the same commit, whatever the call order
        assertTrue(reread.edit().putString("s2", "kept").clear().commit());
        // clear removes s, i, l, f and b while s2 is kept, which leaves one entry.
        assertEquals(1, dir.getPreferences("types", Context.MODE_PRIVATE).getAll().size());
    }
}
