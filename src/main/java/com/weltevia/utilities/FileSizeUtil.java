/*
 * Turns a byte count into a short size string with one decimal, dividing by 1024 for each unit.
 */
package com.weltevia.utilities;

import java.util.Locale;

/**
 * Human-readable file sizes.
 */
public class FileSizeUtil {

    /**
     * For example 512 gives "512 B" and 1536 gives "1.5 KB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int unit = 0;
        // Stops at GB, so 2^40 bytes gives "1024.0 GB"; 1048576 gives "1.0 MB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }
}
