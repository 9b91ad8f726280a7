package lib.util.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * The app's own files directory: on the external storage when preferExternal and it is
     * mounted, otherwise the internal one.
     */
    public static File getStorageDir(Context context, boolean preferExternal) {
        if (preferExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File external = context.getExternalFilesDir(null);
            if (external != null) {
                return external;
            }
        }
        return context.getFilesDir();
    }

    /** Creates the directory and its parents; true when it exists afterwards. */
    public static boolean makeDirs(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Makes sure the directory is there before a session writes to it. */
    public static void prepareDir(String path) {
        makeDirs(path);
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** The file's bytes; null when it cannot be read. */
    public static byte[] readFile(String path) {
        if (path == null) {
            return null;
        }
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            lib.util.log.AppLogger.error("FileUtils", "readFile()| " + path, e);
            return null;
        }
    }
}
