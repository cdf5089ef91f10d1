/*
 * Preset 720 by 450 class that matches widths from 720 up to, but not including, Medium's 1080.
 */
package com.htc.pitroad.optfgapp.resolution;

public class SmallResolution implements Resolution {

	@Override
	public int getWidth() {
		return 720;
	}

	@Override
	public int getHeight() {
		return 450;
	}

	@Override
	public boolean matches(int width) {
		return (width >= getWidth() && width < (new MediumResolution()).getWidth());
	}

}
