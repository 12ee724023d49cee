package util;

import com.blankj.utilcode.util.FileUtils;

import java.io.File;

/**
 * File helpers (despite the name) forwarding to blankj FileUtils.
 */
public class AppLogger {
    public static File getFileByPath(String path) {
        return FileUtils.getFileByPath(path);
    }

    public static boolean isFileExists(File file) {
        return FileUtils.isFileExists(file);
    }

    public static boolean exists(String path) {
        return FileUtils.isFileExists(path);
    }

    /**
     * Copies a file, creating the target's folder; an existing target is replaced.
     */
    public static boolean copyFile(String srcPath, String destPath) {
        return FileUtils.copy(srcPath, destPath);
    }

    public static boolean deleteFile(String path) {
        return FileUtils.delete(path);
    }
}
