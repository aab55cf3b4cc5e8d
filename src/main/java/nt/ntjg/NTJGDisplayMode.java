/*
 * Wraps an AWT DisplayMode that carries only a width and a height, and compares and hashes through
 * it.
 */
package nt.ntjg;

import java.awt.DisplayMode;

/**
 * <p>
 * Display mode of a screen: the size of the window, and of the screen while in FullScreen mode.
 * Any bit depth and refresh rate of the device are accepted.
 * </p>
 **/
public final class NTJGDisplayMode {
	/**<p> Display mode passed to the graphics device. </p>*/
	final DisplayMode dm;

	/**
	 * @param width Width in pixels.
	 * @param height Height in pixels.
	 */
	public NTJGDisplayMode(int width, int height) {
		// Every instance uses the same bit depth and refresh rate, so DisplayMode.equals
		// effectively compares width and height alone.
		dm = new DisplayMode(width, height, DisplayMode.BIT_DEPTH_MULTI, DisplayMode.REFRESH_RATE_UNKNOWN);
	}

	public int getWidth() {return dm.getWidth();}

	public int getHeight() {return dm.getHeight();}

	@Override
	public boolean equals(Object o) {
		return o instanceof NTJGDisplayMode && dm.equals(((NTJGDisplayMode)o).dm);
	}

	@Override
	public int hashCode() {return dm.hashCode();}
}
