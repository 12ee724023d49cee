/*
 * Returns the PathUtils downloads path as it is, adding no label or other facts to the summary.
 */
package sysinfo;

import com.blankj.utilcode.util.PathUtils;

/**
 * Download facts for the test page's diagnostics log.
 */
public class DownloadInfo {
    /** The device's public downloads directory ("" when there is no external storage). */
    public static String summary() {
        return PathUtils.getExternalDownloadsPath();
    }
}
