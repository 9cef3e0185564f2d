/*
 * Formats a download's progress as current and total byte counts in SI units, for notification
 * text.
 */
package core.sdk.utils;

import com.liulishuo.okdownload.core.Util;

public class ConvertValueUtil {

    /**
     * Reads like "1.2 MB / 3.4 MB".
     */
    public static String getProgressDisplayLine(long currentOffset, long total) {
        return Util.humanReadableBytes(currentOffset, true) + " / " + Util.humanReadableBytes(total, true);
    }
}
