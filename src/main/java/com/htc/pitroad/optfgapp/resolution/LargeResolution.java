/*
 * Preset 1440 by 1080 class that matches any width of 1440 or more, with no upper limit.
 */
package com.htc.pitroad.optfgapp.resolution;

public class LargeResolution implements Resolution {

	@Override
	public int getWidth() {
		return 1440;
	}

	@Override
	public int getHeight() {
		return 1080;
	}
	
	@Override
	public boolean matches(int width) {
		return (width >= getWidth());
	}

}
