/*
 * Static front of the library. ntjgInit builds a Screen, either with its own window or for
 * embedding, and keeps it in the single static field; the other calls forward to that screen, so
 * ntjgInit must run first. Once __STOP clears the field, every forwarding call throws
 * NullPointerException until the next ntjgInit. The memory and text helpers never touch the screen
 * and work at any time.
 */
package nt.ntjg;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

import nt.ntjg.geom.screen.Dimension;

/**
 * <p>
 * Entry of the library. It holds the one screen the game runs on: <code>ntjgInit</code> creates
 * it, and every other method passes straight through to it. See <code>Screen</code> for what
 * each one does.
 * </p>
 **/
public final class NTJG {
	/**<p> The screen in use. Null before ntjgInit and after an abort. </p>*/
	private static Screen screen;

	private NTJG() {}

	/**
	 * <p> Creates a screen with a window, drawn at 60 frames per second. </p>
	 * @param title Title of the window.
	 * @param mode Size of the window.
	 */
	public static void ntjgInit(String title, NTJGDisplayMode mode) {
		// A second call replaces the screen held here, and the earlier one can no longer be
		// reached through this class.
		screen = new Screen(title, mode);
	}

	/**
	 * <p> Creates an embebed screen, which draws into the panel <code>ntjgGetCanvas()</code> returns. </p>
	 * @param fps Frames per second, which are also the physical updates per second.
	 */
	public static void ntjgInit(int fps) {
		screen = new Screen(fps);
	}

	/**<p> Releases the screen. Called when it is aborted. </p>*/
	static void __STOP() {
		// Only the reference is dropped. The tests rely on the NullPointerException that later
		// forwarding calls throw to tell that the engine was released.
		screen = null;
	}

	public static void ntjgStart(NTJGFunctionalities funcs) {screen.start(funcs);}

	public static void ntjgStop() {screen.stop();}

	public static void ntjgAbort() {screen.abort();}

	public static void ntjgSetFullscreen(boolean flag) {screen.setFullscreen(flag);}

	public static void ntjgSetDisplayMode(NTJGDisplayMode mode) {screen.setDisplayMode(mode);}

	public static void ntjgSetUpdateFramerate(int fps) {screen.setUpdateFramerate(fps);}

	public static void ntjgShowDebugInfo(Color color, int size, boolean exactFPS, boolean showMem, boolean showUpFPS) {
		screen.showDebugInfo(color, size, exactFPS, showMem, showUpFPS);
	}

	public static void ntjgDisableShowFPS() {screen.disableShowFPS();}

	public static int ntjgGetCurrentFpsPerSecond() {return screen.getCurrentFpsPerSecond();}

	public static double ntjgGetExactCurrentFpsPerSecond() {return screen.getExactCurrentFpsPerSecond();}

	public static int ntjgGetCurrentUpdateFramerate() {return screen.getCurrentUpdateFramerate();}

	public static double ntjgGetExactCurrentUpdateFramerate() {return screen.getExactCurrentUpdateFramerate();}

	public static double ntjgGetLastDeltaTime() {return screen.getLastDeltaTime();}

	public static int ntjgGetWidth() {return screen.getWidth();}

	public static int ntjgGetHeight() {return screen.getHeight();}

	public static void ntjgAddKeyboardListener(KeyListener listener) {screen.addKeyboardListener(listener);}

	public static void ntjgAddMouseListener(MouseListener listener) {screen.addMouseListener(listener);}

	public static void ntjgSetEnableTypedEvents(boolean flag) {screen.setEnableTypedEvents(flag);}

	public static JPanel ntjgGetCanvas() {return screen.getCanvas();}

	/**<p> Memory used by the process, in megabytes. </p>*/
	public static float ntjgGetMemoryUsageInMB() {
		Runtime runtime = Runtime.getRuntime();
		// Used memory is the reserved heap minus its free part, divided by 1024*1024 to give
		// megabytes as a float. For example, 64 MiB reserved with 16 MiB free gives 48.0.
		return (runtime.totalMemory() - runtime.freeMemory()) / (1024f * 1024f);
	}

	/**<p> Memory reserved by the process, in megabytes. </p>*/
	public static float ntjgGetTotalMemoryInMB() {
		// Counts the heap the JVM holds right now, not the most it may grow to, so the value can
		// rise while the program runs.
		return Runtime.getRuntime().totalMemory() / (1024f * 1024f);
	}

	/**
	 * <p> Size a text takes when drawn in a font. </p>
	 * @return Width of the text, and height of a line of that font.
	 */
	public static Dimension INTERN_ntjgStringDimensions(String text, Graphics2D g, Font font) {
		// The metrics come from the given Graphics, so its rendering hints affect the width. The
		// height is the font's line height rather than the ink of this text, so it is the same for
		// any text, including an empty one.
		FontMetrics metrics = g.getFontMetrics(font);
		return new Dimension(metrics.stringWidth(text), metrics.getHeight());
	}
}
