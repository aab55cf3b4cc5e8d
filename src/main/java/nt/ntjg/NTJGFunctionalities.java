package nt.ntjg;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * <p>
 * The game run by a screen. Except <code>draw</code> on an embebed screen, which is called on
 * Swing's event thread, every method is called on the thread that started the screen.
 * </p>
 **/
public interface NTJGFunctionalities {
	/**<p> Called once, when the loop starts. </p>*/
	void init();

	/**
	 * <p> Physical update. </p>
	 * @param delta Seconds elapsed since the previous update.
	 */
	void update(double delta);

	/**
	 * <p> Draws a frame over a black background. </p>
	 * @param g Graphics of the frame.
	 */
	void draw(Graphics2D g);

	/**<p> A key pressed, released or, when enabled, typed. Handed on after the update. </p>*/
	void keyEvent(KeyEvent e);

	/**<p> A mouse button or wheel (<code>MouseWheelEvent</code>) event. Handed on after the update. </p>*/
	void mouseEvent(MouseEvent e);
}
