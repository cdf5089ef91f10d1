/*
 * Converts dp to pixels by display density. The added 0.5 lets callers that truncate get a rounded
 * value, so 10dp at density 1.5 gives 15.5.
 */
package com.htc.pitroad.widget.amazingui.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DensityUtil 
{
	public static float dpToPx(Resources resources, float dp) 
	{
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    return dp * metrics.density + 0.5f;
	}
}
