/*
 * Preset 1080 by 720 class that matches widths from 1080 up to, but not including, Large's 1440.
 */
package com.htc.pitroad.optfgapp.resolution;

public class MediumResolution implements Resolution {

	@Override
	public int getWidth() {
		return 1080;
	}

	@Override
	public int getHeight() {
		return 720;
	}

	@Override
	public boolean matches(int width) {
		return (width >= getWidth() && width < (new LargeResolution()).getWidth());
	}

}
