/*
 * Tests Point arithmetic. plus, minus, multiply and divide return new componentwise points and
 * leave the receiver unchanged, while the local forms change the receiver and return it so calls
 * can chain.
 */
package nt.ntjg.geom.screen;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PointTest {
	@Test
	void arithmeticMakesNewPointsAndLocalFormsChangeThisOne() {
		Point a = new Point(7, -7), b = new Point(2, 2);
		assertEquals(new Point(9, -5), a.plus(b));
		assertEquals(new Point(5, -9), a.minus(b));
		assertEquals(new Point(14, -14), a.multiply(b));
		// 7/2 gives 3 and -7/2 gives -3, because Java integer division truncates.
		assertEquals(new Point(3, -3), a.divide(b), "truncates toward zero");
		assertEquals(new Point(7, -7), a);

		// Traced from (7,-7) with b = (2,2): plus gives (9,-5), multiply gives (18,-10), minus
		// gives (16,-12), and dividing by 3 truncates to (5,-4).
		assertSame(a, a.localPlus(b).localMultiply(b).localMinus(b).localDivide(new Point(3, 3)));
		assertEquals(new Point(5, -4), a);
	}

	@Test
	void divideByAZeroComponentThrows() {
		Point a = new Point(4, 4);
		assertThrows(ArithmeticException.class, () -> a.divide(new Point(1, 0)));
		assertThrows(ArithmeticException.class, () -> a.localDivide(new Point(0, 1)));
	}
}
