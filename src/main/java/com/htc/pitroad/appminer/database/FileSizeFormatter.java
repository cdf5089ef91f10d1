/*
 * Formats a byte count in 1024-based units with one decimal, except KB and MB values above 100,
 * which are rounded to whole numbers.
 */
package com.htc.pitroad.appminer.database;

public class FileSizeFormatter
{
    public static String formatBytes(long value)
    {
        String result = "";
        long KB = 1024;
        long MB = KB * 1024;
        long GB = MB * 1024;
        
        if (value >= GB)
        {
            result = String.format("%.1f GB", (float) value / GB);
        }
        else if(value >= MB)
        {
            float f = (float) value / MB;
            // Example: 157286400 bytes gives f = 150.0, above 100, so "150 MB"; 1572864 bytes
            // gives "1.5 MB".
            result = String.format(f > 100 ? "%.0f MB" : "%.1f MB", f);
        }
        else if(value >= KB)
        {
            float f = (float) value / KB;
            result = String.format(f > 100 ? "%.0f KB" : "%.1f KB", f);
        }
        else
            result = String.format("%d B", value);
        
        return result;
    }
}
