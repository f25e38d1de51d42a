/*
 * Formats a byte count with a 1024-based unit chosen from its logarithm.
 */
package com.drarivik.android.common.unit;

public class BytesUnit {
    private static final String[] UNITS = new String[] {"Bytes", "KB", "MB", "GB", "TB"};
    private static final double LOG_BASE = Math.log(1024);

    public static String autoConvert(long bytes, int decimals) {
        if (bytes == 0) {
            return "0";
        }
        // For example, 1536 bytes gives log1024 ≈ 1.06, so type 1 and "1.50KB" with two decimals.
        int type = (int)Math.floor(log(bytes));
        if (type >= UNITS.length) {
            type = UNITS.length - 1;
        }
        return String.format("%." + decimals + "f%s", bytes / Math.pow(1024, type), UNITS[type]);
    }

    private static double log(double d) {
        return (Math.log(d) / LOG_BASE);
    }
}
