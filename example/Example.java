/*
 * Runs a small game on a window screen. main sets the window, the overlay and a physics rate of 30
 * updates per second, then hands this object to the loop, which calls its update, draw and event
 * methods. The square's position and speed are fields shared by those callbacks.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import nt.ntjg.NTJG;
import nt.ntjg.NTJGDisplayMode;
import nt.ntjg.NTJGFunctionalities;

/**
 * A square crossing an 800x600 window under the overlay: a click moves it there, the wheel
 * changes its speed and Escape quits.
 */
public class Example implements NTJGFunctionalities {
	private double x = 0, y = 280, speed = 150;

	public static void main(String[] args) {
		NTJG.ntjgInit("NTJG example", new NTJGDisplayMode(800, 600));
		NTJG.ntjgShowDebugInfo(Color.GREEN, 14, false, true, true);
		NTJG.ntjgSetUpdateFramerate(30);
		NTJG.ntjgStart(new Example());
	}

	@Override
	public void init() {}

	@Override
	public void update(double delta) {
		// At speed 150 and a delta of 1/30 the square moves 5 pixels per update. Past the right
		// edge it restarts at -40, its own width, so it slides back in from the left.
		x += speed * delta;
		if(x > NTJG.ntjgGetWidth()) x = -40;
	}

	@Override
	public void draw(Graphics2D g) {
		g.setColor(Color.ORANGE);
		g.fillRect((int)x, (int)y, 40, 40);
	}

	@Override
	public void keyEvent(KeyEvent e) {
		if(e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ESCAPE) NTJG.ntjgStop();
	}

	@Override
	public void mouseEvent(MouseEvent e) {
		// Each wheel notch down (rotation +1) takes 20 off the speed and each notch up adds 20.
		// Math.max stops the speed at zero, so starting from 150 it reaches 0 on the eighth notch
		// down.
		if(e instanceof MouseWheelEvent) speed = Math.max(0, speed - 20 * ((MouseWheelEvent)e).getWheelRotation());
		else if(e.getID() == MouseEvent.MOUSE_PRESSED) {
			x = e.getX();
			y = e.getY();
		}
	}
}
