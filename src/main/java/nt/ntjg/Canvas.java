/*
 * A Swing panel that an embedded screen paints its frames into. The loop thread calls draw, which
 * blocks while the event thread repaints the region. paintComponent then runs the stored draw
 * function and paints the overlay on top.
 */
package nt.ntjg;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * <p>
 * Panel an embebed screen draws into. The caller places it in its own window.
 * </p>
 **/
final class Canvas extends JPanel {
	/**<p> Draws the background and the game's frame. </p>*/
	private Consumer<Graphics> drawFunction;
	/**<p> Overlay drawn over the frame, or null. </p>*/
	private Screen.DebugInfo debugInfo;

	void setDrawFunction(Consumer<Graphics> function) {
		drawFunction = function;
	}

	/**
	 * Paints the region at once on the event thread, and returns when it is drawn.
	 * @param debugInfo Overlay drawn over the frame, or null.
	 */
	void draw(int x, int y, int w, int h, Screen.DebugInfo debugInfo) {
		// The overlay is kept in a field because paintComponent takes no extra arguments. It is
		// stored before the paint is queued, so the paint sees it.
		this.debugInfo = debugInfo;
		try {
			// invokeAndWait holds the loop thread until the paint has finished, so frames never
			// overlap. An interruption or an exception thrown while painting is printed, and the
			// loop goes on.
			SwingUtilities.invokeAndWait(() -> paintImmediately(x, y, w, h));
		} catch(InterruptedException | InvocationTargetException ex) {
			ex.printStackTrace(System.err);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Lets the panel fill its background before the frame is drawn over it.
		super.paintComponent(g);
		if(drawFunction != null) drawFunction.accept(g);
		if(debugInfo != null) debugInfo.draw((Graphics2D)g);
	}
}
