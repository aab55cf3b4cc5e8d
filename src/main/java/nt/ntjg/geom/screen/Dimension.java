/*
 * Integer screen width and height, keeping java.awt.Dimension's fields and behaviour under this
 * package's type.
 */
package nt.ntjg.geom.screen;

public final class Dimension extends java.awt.Dimension {
	public Dimension() {}
	public Dimension(final int width, final int height) {
		super(width, height);
	}
}
