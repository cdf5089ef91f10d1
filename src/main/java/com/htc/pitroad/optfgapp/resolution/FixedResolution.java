/*
 * Resolution for one exact width, used for a measured width that no preset matches; its height is
 * 0.
 */
package com.htc.pitroad.optfgapp.resolution;

public class FixedResolution implements Resolution {
	private int width;
	
	public FixedResolution(int width) {
		this.width = width;
	}
	
	@Override
	public boolean matches(int width) {
		return (width == this.width);
	}

	@Override
	public int getWidth() {
		return this.width;
	}

	@Override
	public int getHeight() {
		return 0;
	}

}
