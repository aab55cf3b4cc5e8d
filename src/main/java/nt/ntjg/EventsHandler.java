/*
 * Collects key and mouse events in a concurrent queue as they arrive on the AWT event thread.
 * update then drains that queue on the loop thread, so the game's keyEvent and mouseEvent always
 * run on the loop thread, in arrival order. The queue and the volatile typed-events flag are the
 * only state the two threads share.
 */
package nt.ntjg;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * <p>
 * Queues the keyboard and mouse events received on the AWT thread, and hands them to the
 * game on the loop thread.
 * </p>
 **/
final class EventsHandler implements KeyListener, MouseListener, MouseWheelListener {
	/**<p> Events received and not yet handed on, oldest first. </p>*/
	private final Queue<InputEvent> queue = new ConcurrentLinkedQueue<>();
	/**<p> Key typed events are dropped while false. </p>*/
	private volatile boolean typedEvents;

	void setEnableTypedEvents(boolean flag) {
		typedEvents = flag;
	}

	/**
	 * Hands the queued events, in order, to the game.
	 * @param funcs NTJGFunctionalities object.
	 */
	void update(NTJGFunctionalities funcs) {
		InputEvent e;
		// poll returns null once the queue is empty. An event the AWT thread adds during the drain
		// is handed on in this call if it arrives in time, and otherwise in the next one.
		while((e = queue.poll()) != null) {
			// Only key and mouse events, wheel events included, are ever queued, so the cast in
			// the else branch always holds.
			if(e instanceof KeyEvent) funcs.keyEvent((KeyEvent)e);
			else funcs.mouseEvent((MouseEvent)e);
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
		// The flag is checked when the event arrives, not when it is handed on, so enabling typed
		// events affects only keys typed afterwards.
		if(typedEvents) queue.add(e);
	}

	@Override
	public void keyPressed(KeyEvent e) {queue.add(e);}

	@Override
	public void keyReleased(KeyEvent e) {queue.add(e);}

	@Override
	public void mouseClicked(MouseEvent e) {queue.add(e);}

	@Override
	public void mousePressed(MouseEvent e) {queue.add(e);}

	@Override
	public void mouseReleased(MouseEvent e) {queue.add(e);}

	/**
	 * Entering and leaving the panel are never queued, so the game does not see them.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {queue.add(e);}
}
