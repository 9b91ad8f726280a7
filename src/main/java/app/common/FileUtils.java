/*
 * Deletes a file, or a directory with everything under it, by depth-first recursion.
 */
package app.common;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    /** Deletes the file or the directory with everything in it; false when something stayed. */
    public static boolean deleteFile(String path) {
        if (StringChecker.isEmpty(path)) {
            return false;
        }
        return delete(new File(path));
    }

    /**
     * A path that does not exist counts as deleted. Children go first, because a directory must be
     * empty before it can be deleted.
     */
    private static boolean delete(File file) {
        if (!file.exists()) {
            return true;
        }
        // listFiles may return null on an I/O error; then only the directory itself is tried.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        boolean deleted = true;
        if (children != null) {
            for (File child : children) {
                deleted &= delete(child);
            }
        }
        // The file's own delete runs before the child result is checked, so a failing child still
        // lets the others and the parent be tried, but the result is false.
        return file.delete() && deleted;
    }
}
