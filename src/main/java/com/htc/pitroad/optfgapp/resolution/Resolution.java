/*
 * A screen size class: matches tests a short-side width, and the getters report the class's size.
 */
package com.htc.pitroad.optfgapp.resolution;

public interface Resolution {
	public boolean matches(int width);
	public int getWidth();
	public int getHeight();
}
