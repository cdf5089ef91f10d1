/*
 * Formats sizes for display: getUnitPosition reports whether the current locale puts the percent
 * sign before the number, and formatWithTemplate puts a size formatted by RamSizeUtil into a
 * template.
 */
package com.htc.pitroad.landingpage.helper;

import android.content.Context;

import com.htc.pitroad.boost.process.RamSizeUtil;

import java.text.NumberFormat;

public class SizeFormatter {

    public enum UnitPosition {
        Prefix,
        Postfix
    }

    public static UnitPosition getUnitPosition() {
        UnitPosition ret = UnitPosition.Postfix;

        NumberFormat nf = NumberFormat.getPercentInstance();
        String percentPattern = nf.format(0.1f);
        // A percent sign at index 0, as in "%10", means Prefix; "10%" stays Postfix.
        if (0 == percentPattern.indexOf("%")) {
            ret = UnitPosition.Prefix;
        }

        return ret;
    }

    public static String formatWithTemplate(Context context, String template, long size) {
        if (null == template || true == template.isEmpty()) {
            return "";
        }

        if (template.contains("%1$s")) {
            return String.format(template, RamSizeUtil.formatFileSize(context, size));
        } else {
            return template + " " + RamSizeUtil.formatFileSize(context, size);
        }
    }
}
