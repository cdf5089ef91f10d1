/*
 * Turns byte counts into a numeric score and a unit label for display. convertRamSize first calls
 * the framework's Formatter.formatBytes through reflection and parses the value string it returns
 * with the default locale. If any step throws, it falls back to its own scaling by 1024, with unit
 * strings looked up in the system resources. normalizeRamSize builds on it so that sizes under
 * 1024 bytes come out as a fraction in kilobyte-scale units. formatSizeValue picks the number of
 * decimals by magnitude.
 */
package com.htc.pitroad.boost.process;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.Formatter;

import com.htc.pitroad.boost.model.ProcessWeight;
import com.htc.pitroad.util.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.ParseException;

public class RamSizeUtil {

    public static String formatFileSize(Context context, long sizeBytes) {
        return Formatter.formatFileSize(context, sizeBytes);
    }

    /**
     * Returns null only for a null context; otherwise one of the two paths fills the result.
     */
    public static ProcessWeight convertRamSize(Context context, long numBytes) {
        if (context == null) {
            LogUtil.logError("RamSizeUtil", "Null context in convertRamSize");
            return null;
        }
        ProcessWeight memory = new ProcessWeight();

        try {
            // Use private:
            // android.text.format.Formatter::formatBytes(R,long,int)
            String clsName = "android.text.format.Formatter$BytesResult";
            Class clazz = Class.forName(clsName);
            Method mth = android.text.format.Formatter.class.getMethod("formatBytes", new Class[] { Resources.class, long.class,
                    int.class });
            Field f1 = clazz.getField("units"); // bytesResult.units
            Field f2 = clazz.getField("value"); // bytesResult.value

            Resources res = context.getResources();
            // formatBytes is static, so the receiver passed to invoke is null; the int argument is
            // passed as 0.
            Object bytesResult = mth.invoke(null, res, numBytes, 0);
            Object units = f1.get(bytesResult);
            Object value = f2.get(bytesResult);
            LogUtil.logDebug("RamSizeUtil", "Value " + value + " Unit " + units);

            // Parsing uses the default locale, so in locales with a decimal comma a value string
            // such as "1,5" reads back as 1.5.
            float score = NumberFormat.getInstance().parse((String) value).floatValue();
            memory.score = score;
            memory.name = (String) units;
        } catch (Exception e) {
            // Backup solution:
            // use private resource ids
            memory = convertRamSizeFallback(context, numBytes, false);
            return memory;
        }

        return memory;
    }

    public static ProcessWeight normalizeRamSize(Context context, long numBytes) {
        ProcessWeight memory = convertRamSize(context, numBytes);
        long withMinimum = numBytes;
        // Zero is raised to 1 so the small-size branch still runs. For example, 0 becomes 1024
        // bytes, which the fallback gives as 1.00 kilobyte, and dividing by 1024 yields a score of
        // about 0.00098.
        if (withMinimum == 0) {
            withMinimum = 1;
        }
        // Below 1024 bytes, the size is scaled up by 1024 and the score is scaled back down. For
        // example, 500 bytes becomes 512000 bytes, which the fallback gives as 500 with the
        // kilobyte unit, so the score becomes about 0.49.
        if (withMinimum < 1024) {
            memory = convertRamSize(context, withMinimum * 1024);
            memory.score = memory.score / 1024;
        }
        return memory;
    }

    public static String formatSizeValue(float value) {
        String strValue;
        // Examples: 123.4 prints "123", 45.67 prints "45.7" and 3.14159 prints "3.14".
        if (value >= 100) {
            strValue = String.format("%.0f", (float) Math.round(value));
        } else if (value >= 10) {
            strValue = String.format("%.1f", value);
        } else {
            strValue = String.format("%.2f", value);
        }
        return strValue;
    }

    // Looks up a string resource id of the android core package.
    private static int getStringResId(String resName) {
        // getIdentifier returns 0 when no string with that name exists.
        return Resources.getSystem().getIdentifier(resName, "string", "android");
    }

    private static ProcessWeight convertRamSizeFallback(Context context, long numBytes, boolean hasOne) {
        if (context == null) {
            return null;
        }

        ProcessWeight memory = new ProcessWeight();

        float value = numBytes;
        int resIndex = getStringResId("byteShort");
        // Each step divides by 1024 only while the value exceeds 900, so the unit changes before
        // the value reaches 1024. For example, 950 bytes becomes about 0.93 kilobytes, and
        // 2,000,000 bytes becomes about 1953 kilobytes and then about 1.91 megabytes.
        if (value > 900) {
            resIndex = getStringResId("kilobyteShort");
            value = value / 1024;
        }
        if (value > 900) {
            resIndex = getStringResId("megabyteShort");
            value = value / 1024;
        }
        if (value > 900) {
            resIndex = getStringResId("gigabyteShort");
            value = value / 1024;
        }
        if (value > 900) {
            resIndex = getStringResId("terabyteShort");
            value = value / 1024;
        }
        if (value > 900) {
            resIndex = getStringResId("petabyteShort");
            value = value / 1024;
        }

        String strValue;
        // With hasOne false, as convertRamSize passes it, every value under 100 keeps two
        // decimals, e.g. 1.907 becomes "1.91". Values of 100 and above are rounded to whole
        // numbers.
        if (value < 1) {
            strValue = String.format("%.2f", value);
        } else if (value < 10) {
            strValue = hasOne ? String.format("%.1f", value) : String.format("%.2f", value);
        } else if (value < 100) {
            strValue = hasOne ? String.format("%.0f", value) : String.format("%.2f", value);
        } else {
            strValue = String.format("%.0f", value);
        }

        try {
            // Parsing the text just produced rounds the score to the shown decimals. A parse
            // failure is logged, and this method then does not set the score.
            memory.score = NumberFormat.getInstance().parse(strValue).floatValue();
        } catch (ParseException e) {
            LogUtil.logException("RamSizeUtil", e.getMessage(), e);
        }
        memory.name = context.getString(resIndex);

        return memory;
    }
}
