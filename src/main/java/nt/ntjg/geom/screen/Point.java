/*
 * Integer screen coordinates with componentwise arithmetic: each operation returns either a new
 * Point or, in its local form, mutates and returns this so calls can chain.
 */
package nt.ntjg.geom.screen;

public class Point extends java.awt.Point {
	public Point() {}
	public Point(final int x, final int y) {
		super(x, y);
	}

	public final Point plus(final Point p) {
		return new Point(this.x + p.x, this.y + p.y);
	}

	public final Point localPlus(final Point p) {
		this.x += p.x;
		this.y += p.y;
		return this;
	}

	public final Point minus(final Point p) {
		return new Point(this.x - p.x, this.y - p.y);
	}

	public final Point localMinus(final Point p) {
		this.x -= p.x;
		this.y -= p.y;
		return this;
	}

	public final Point multiply(final Point p) {
		return new Point(this.x * p.x, this.y * p.y);
	}

	public final Point localMultiply(final Point p) {
		this.x *= p.x;
		this.y *= p.y;
		return this;
	}

	/**
	 * Integer division truncates toward zero, so (7,-7)/(2,2) gives (3,-3); a zero component in p
	 * throws ArithmeticException.
	 */
	public final Point divide(final Point p) {
		return new Point(this.x / p.x, this.y / p.y);
	}

	public final Point localDivide(final Point p) {
		this.x /= p.x;
		this.y /= p.y;
		return this;
	}
}
