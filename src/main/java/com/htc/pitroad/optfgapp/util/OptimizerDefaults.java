/*
 * Holds global, non-final static defaults: an enabled flag, an integer threshold and two float
 * scale factors.
 */
package com.htc.pitroad.optfgapp.util;

public class OptimizerDefaults {
	

	public static class Settings2 {
		public static boolean enabled = true;
		public static int threshold = 500;
		public static float scaleHigh = (float)0.75;
		public static float scaleLow = (float) 0.5;
	}

}
