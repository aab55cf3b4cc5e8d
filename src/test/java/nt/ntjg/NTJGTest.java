/*
 * Integration tests that drive the real engine on a display. Each test calls ntjgInit, gives the
 * recording Game a step and calls ntjgStart, which returns only after the loop ends. Every check
 * of the running loop is therefore made from inside an update and saved into an array that is
 * asserted afterwards. One test also starts the twm window manager to get window decorations.
 */
package nt.ntjg;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Runs NTJG as a game does: the test thread starts the loop, and the game's update drives each case. */
class NTJGTest {
	/** Counts the calls it gets; <code>step</code> runs inside each update with the update's number. */
	static class Game implements NTJGFunctionalities {
		int inits, updates, draws;
		double lastDelta;
		Color background;
		boolean drawnOnEventThread;
		final List<InputEvent> events = new ArrayList<>();
		final List<Thread> eventThreads = new ArrayList<>();
		/**
		 * Does nothing by default, so a test sets only the updates it cares about.
		 */
		IntConsumer step = n -> {};

		public void init() {inits++;}
		/**
		 * The counter is incremented before step runs, so the first update passes 1, and a step
		 * testing n == 30 runs during the thirtieth update.
		 */
		public void update(double delta) {lastDelta = delta; step.accept(++updates);}
		public void draw(Graphics2D g) {
			draws++;
			// The color current when draw is entered is the one the engine used for the
			// background, which the tests expect to be black.
			background = g.getColor();
			drawnOnEventThread = SwingUtilities.isEventDispatchThread();
		}
		public void keyEvent(KeyEvent e) {events.add(e); eventThreads.add(Thread.currentThread());}
		public void mouseEvent(MouseEvent e) {events.add(e); eventThreads.add(Thread.currentThread());}
	}

	static JFrame frame(String title) {
		// The tests look windows up again after the loop has closed them, relying on
		// Frame.getFrames still listing them. Because earlier windows stay listed, each test uses
		// a title of its own.
		for(Frame f : Frame.getFrames()) if(f.getTitle().equals(title)) return (JFrame)f;
		throw new AssertionError("no window " + title);
	}

	static GraphicsDevice device() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
	}

	@Test
	void windowRunsTheLoopAt60FpsUntilClosed() {
		NTJG.ntjgInit("loop", new NTJGDisplayMode(320, 240));
		Game game = new Game();
		// Posting WINDOW_CLOSING during update 30 ends the run the way a user closing the window
		// would, and ntjgStart must then return.
		game.step = n -> {
			if(n == 30) Toolkit.getDefaultToolkit().getSystemEventQueue()
					.postEvent(new WindowEvent(frame("loop"), WindowEvent.WINDOW_CLOSING));
		};
		long begin = System.nanoTime();
		NTJG.ntjgStart(game);
		double seconds = (System.nanoTime() - begin) / 1e9;

		assertEquals(1, game.inits);
		// The default update rate equals the frame rate, so draws are expected to at least match
		// updates.
		assertTrue(game.updates >= 30 && game.draws >= game.updates);
		assertEquals(Color.BLACK, game.background);
		// Thirty updates at 60 per second need at least 0.5 s. The bound of 0.45 leaves room for
		// timer granularity.
		assertTrue(seconds > 0.45, "30 frames at 60 fps take half a second, took " + seconds);
		assertFalse(frame("loop").isDisplayable());
		// After closing, NTJG holds no screen, so a forwarding call fails with
		// NullPointerException.
		assertThrows(NullPointerException.class, NTJG::ntjgGetWidth, "the engine is released");
	}

	@Test
	void fullscreenIsAppliedAtStartAndSwitchedWhileRunning() {
		DisplayMode own = device().getDisplayMode();
		// Uses the device's current size, so switching to fullscreen needs no change of the
		// device's mode.
		NTJG.ntjgInit("fullscreen", new NTJGDisplayMode(own.getWidth(), own.getHeight()));
		// Set before start, so the reading at update 5 shows that fullscreen was applied when the
		// loop began.
		NTJG.ntjgSetFullscreen(true);
		Frame[] seen = new Frame[3];
		Game game = new Game();
		game.step = n -> {
			if(n == 5) {
				// Reading getFullScreenWindow right after each switch checks that the switch takes
				// effect within the call itself.
				seen[0] = (Frame)device().getFullScreenWindow();
				NTJG.ntjgSetFullscreen(false);
				seen[1] = (Frame)device().getFullScreenWindow();
				NTJG.ntjgSetFullscreen(true);
				seen[2] = (Frame)device().getFullScreenWindow();
			}
			if(n == 10) NTJG.ntjgStop();
		};
		NTJG.ntjgStart(game);

		JFrame frame = frame("fullscreen");
		assertSame(frame, seen[0]);
		assertNull(seen[1]);
		assertSame(frame, seen[2]);
		assertTrue(game.draws >= 10, "frames go on after the switches");
		assertNull(device().getFullScreenWindow(), "the end of the loop leaves fullscreen");
	}

	@Test
	void displayModeIsStoredBeforeStartAndResizesTheWindowWhileRunning() {
		NTJG.ntjgInit("mode", new NTJGDisplayMode(320, 240));
		NTJG.ntjgSetDisplayMode(new NTJGDisplayMode(400, 300));
		// Before start the new mode is only stored, yet width and height already report it.
		assertEquals(400, NTJG.ntjgGetWidth());
		assertEquals(300, NTJG.ntjgGetHeight());
		Dimension[] seen = new Dimension[3];
		Game game = new Game();
		game.step = n -> {
			if(n == 3) {
				// Update 3 sees the 400x300 set before start and then asks for 500x350. Update 6
				// checks that the window has been resized by then.
				seen[0] = frame("mode").getSize();
				NTJG.ntjgSetDisplayMode(new NTJGDisplayMode(500, 350));
			}
			if(n == 6) {
				seen[1] = frame("mode").getSize();
				seen[2] = new Dimension(NTJG.ntjgGetWidth(), NTJG.ntjgGetHeight());
				NTJG.ntjgStop();
			}
		};
		NTJG.ntjgStart(game);

		// Frame sizes equal the mode here only because no window manager adds decorations. The twm
		// case below shows the difference.
		assertEquals(new Dimension(400, 300), seen[0]);
		assertEquals(new Dimension(500, 350), seen[1]);
		assertEquals(new Dimension(500, 350), seen[2]);
	}

	@Test
	void updateFramerateIsFollowedButNeverExceedsTheFrameRate() {
		NTJG.ntjgInit("physics", new NTJGDisplayMode(320, 240));
		// At 20 updates per second under 60 frames per second, about three frames are drawn per
		// update, which the ratio check allows within 0.3.
		NTJG.ntjgSetUpdateFramerate(20);
		double[] rate = new double[2];
		Game slow = new Game();
		slow.step = n -> {
			if(n == 30) {
				rate[0] = NTJG.ntjgGetCurrentUpdateFramerate();
				NTJG.ntjgStop();
			}
		};
		NTJG.ntjgStart(slow);
		assertEquals(20, rate[0], 2);
		assertEquals(3, slow.draws / (double)slow.updates, 0.3);

		NTJG.ntjgInit("physics fast", new NTJGDisplayMode(320, 240));
		// A negative rate is passed here, and the test expects the update rate to settle within 4
		// of 60, the frame rate, and never to exceed the draws.
		NTJG.ntjgSetUpdateFramerate(-240);
		Game fast = new Game();
		fast.step = n -> {
			if(n == 80) {
				rate[1] = NTJG.ntjgGetExactCurrentUpdateFramerate();
				NTJG.ntjgStop();
			}
		};
		NTJG.ntjgStart(fast);
		assertEquals(60, rate[1], 4);
		assertTrue(fast.updates <= fast.draws, fast.updates + " updates for " + fast.draws + " draws");
	}

	@Test
	void readingsReportTheRunningLoop() throws Exception {
		NTJG.ntjgInit("readings", new NTJGDisplayMode(320, 240));
		double[] seen = new double[5];
		Game game = new Game();
		game.step = n -> {
			// Update 80 falls more than a second into the run, so the per-second readings have a
			// full second behind them.
			if(n == 80) {
				seen[0] = NTJG.ntjgGetCurrentFpsPerSecond();
				seen[1] = NTJG.ntjgGetExactCurrentFpsPerSecond();
				seen[2] = NTJG.ntjgGetLastDeltaTime();
				seen[3] = NTJG.ntjgGetWidth();
				seen[4] = NTJG.ntjgGetHeight();
				NTJG.ntjgStop();
			}
		};
		NTJG.ntjgStart(game);

		assertEquals(60, seen[0], 4);
		assertEquals(seen[0], seen[1], 0.5);
		// At 60 fps each delta is about 1/60, or 0.0167 s. The tolerance of 0.005 allows for
		// jitter.
		assertEquals(1 / 60.0, seen[2], 0.005);
		assertEquals(320, seen[3]);
		assertEquals(240, seen[4]);

		// A window manager's title bar and border take their insets from the 320x240 window.
		Process wm = new ProcessBuilder("twm").inheritIO().start();
		try {
			NTJG.ntjgInit("framed", new NTJGDisplayMode(320, 240));
			Dimension[] size = new Dimension[2];
			int[] framedUpdates = new int[1];
			Game framed = new Game();
			framed.step = n -> {
				JFrame f = frame("framed");
				Insets in = f.getInsets();
				// The && short-circuits, so only updates with a nonzero top inset are counted, and
				// the fifth of them triggers the reading. Update 300 is the upper limit, so the
				// test cannot hang; if twm never decorated the window, the assertions fail
				// instead.
				if((in.top > 0 && ++framedUpdates[0] == 5) || n == 300) {
					// The content area is the frame minus its insets. For example, a 20 pixel
					// title bar on a frame 240 high would leave 220.
					size[0] = new Dimension(f.getWidth() - in.left - in.right, f.getHeight() - in.top - in.bottom);
					size[1] = new Dimension(NTJG.ntjgGetWidth(), NTJG.ntjgGetHeight());
					NTJG.ntjgStop();
				}
			};
			NTJG.ntjgStart(framed);
			assertTrue(size[0].height < 240, "twm gives the window a title bar");
			// Width and height are expected to report the content area left by the decorations,
			// not the requested mode.
			assertEquals(size[0], size[1]);
		} finally {
			wm.destroy();
			wm.waitFor();
		}
	}

	/** Counts the bands of rows that hold pixels of the color. */
	static int linesOf(Color color, BufferedImage image) {
		// A band starts wherever a row holding the color follows a row without it, so text lines
		// separated by a clean row count once each. The inner loop stops at the first match in a
		// row. Matching is exact on ARGB, so blended edge pixels are not counted.
		int lines = 0;
		boolean previous = false;
		for(int y = 0; y < image.getHeight(); y++) {
			boolean found = false;
			for(int x = 0; x < image.getWidth() && !found; x++) found = image.getRGB(x, y) == color.getRGB();
			if(found && !previous) lines++;
			previous = found;
		}
		return lines;
	}

	@Test
	void overlayDrawsItsThreeLinesOverEachFrameUntilDisabled() throws AWTException {
		NTJG.ntjgInit("overlay", new NTJGDisplayMode(500, 200));
		NTJG.ntjgShowDebugInfo(Color.GREEN, 16, true, true, true);
		Robot robot = new Robot();
		BufferedImage[] shots = new BufferedImage[2];
		Game game = new Game();
		game.step = n -> {
			// The capture area starts at the frame's on-screen origin and has the mode's size,
			// which covers the drawn area when the frame has no decorations.
			Rectangle area = new Rectangle(frame("overlay").getLocationOnScreen(), new Dimension(500, 200));
			if(n == 30) {
				shots[0] = robot.createScreenCapture(area);
				// Turned off right after the capture at update 30, so by update 40 no overlay
				// pixel should remain.
				NTJG.ntjgDisableShowFPS();
			}
			if(n == 40) {
				shots[1] = robot.createScreenCapture(area);
				NTJG.ntjgStop();
			}
		};
		NTJG.ntjgStart(game);

		// With exactFPS, memory and the update rate all shown, the overlay is expected to draw
		// three separate lines of text.
		assertEquals(3, linesOf(Color.GREEN, shots[0]));
		assertEquals(0, linesOf(Color.GREEN, shots[1]));
	}

	@Test
	void inputIsHandedToTheGameOnTheLoopThread() throws AWTException {
		NTJG.ntjgInit("input", new NTJGDisplayMode(320, 240));
		List<InputEvent> own = new ArrayList<>();
		// The caller's own listeners are added beside the engine's, to check that both receive the
		// same input.
		NTJG.ntjgAddKeyboardListener(new KeyAdapter() {
			@Override public void keyPressed(KeyEvent e) {own.add(e);}
		});
		NTJG.ntjgAddMouseListener(new MouseAdapter() {
			@Override public void mousePressed(MouseEvent e) {own.add(e);}
		});
		Robot robot = new Robot();
		List<Integer> typedOff = new ArrayList<>();
		Game game = new Game();
		game.step = n -> {
			if(n == 10) {
				java.awt.Point at = frame("input").getLocationOnScreen();
				// Robot produces real system input, so the pointer must be inside the window.
				// waitForIdle lets the events reach the AWT queue before this update returns, and
				// by update 12 they are expected to have been handed on.
				robot.mouseMove(at.x + 100, at.y + 100);
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
				robot.mouseWheel(1);
				robot.keyPress(KeyEvent.VK_A);
				robot.keyRelease(KeyEvent.VK_A);
				robot.waitForIdle();
			}
			if(n == 12) {
				// Snapshot of the events received while typed events were off. No KEY_TYPED is
				// expected, although pressing A produced one.
				for(InputEvent e : game.events) typedOff.add(e.getID());
				game.events.clear();
				NTJG.ntjgSetEnableTypedEvents(true);
				robot.keyPress(KeyEvent.VK_A);
				robot.keyRelease(KeyEvent.VK_A);
				robot.waitForIdle();
			}
			if(n == 14) NTJG.ntjgStop();
		};
		NTJG.ntjgStart(game);

		List<Integer> typedOn = new ArrayList<>();
		for(InputEvent e : game.events) typedOn.add(e.getID());
		assertEquals(java.util.Arrays.asList(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED,
				MouseEvent.MOUSE_WHEEL, KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED), typedOff);
		// Once typed events are enabled, KEY_TYPED is expected between the press and the release,
		// in AWT's own order.
		assertEquals(java.util.Arrays.asList(KeyEvent.KEY_PRESSED, KeyEvent.KEY_TYPED, KeyEvent.KEY_RELEASED), typedOn);
		// Every handler call is expected on the test thread, the one that called ntjgStart, and
		// never on the AWT thread.
		for(Thread t : game.eventThreads) assertSame(Thread.currentThread(), t);
		// Two key presses and one mouse press reach the caller's own listeners, whether typed
		// events are on or not: 3 in all.
		assertEquals(3, own.size(), "the caller's own listeners get each press");
	}

	/** Shows the embedded canvas in a window of the caller's own, sized 200x100. */
	static JFrame host(JPanel canvas) throws Exception {
		JFrame host = new JFrame("host");
		// pack sizes the window from the canvas's preferred size. Building it with invokeAndWait
		// on the event thread means it is showing before the loop starts.
		SwingUtilities.invokeAndWait(() -> {
			canvas.setPreferredSize(new Dimension(200, 100));
			host.add(canvas);
			host.pack();
			host.setVisible(true);
		});
		return host;
	}

	@Test
	void embeddedScreenPaintsEachFrameIntoTheCanvasUntilStopped() throws Exception {
		NTJG.ntjgInit(30);
		// An embedded screen has no window of its own, so fullscreen and display mode changes are
		// expected to throw IllegalStateException.
		assertThrows(IllegalStateException.class, () -> NTJG.ntjgSetFullscreen(true));
		assertThrows(IllegalStateException.class, () -> NTJG.ntjgSetDisplayMode(new NTJGDisplayMode(320, 240)));
		JFrame host = host(NTJG.ntjgGetCanvas());
		Dimension[] size = new Dimension[1];
		Game game = new Game();
		game.step = n -> {
			if(n == 15) {
				size[0] = new Dimension(NTJG.ntjgGetWidth(), NTJG.ntjgGetHeight());
				NTJG.ntjgStop();
			}
		};
		NTJG.ntjgStart(game);
		host.dispose();

		// Exact equality: at 30 fps the embedded screen is expected to pass a fixed step of 1/30,
		// not a measured time.
		assertEquals(1.0 / 30, game.lastDelta);
		// The size is expected to follow the host's 200x100 canvas, not a display mode.
		assertEquals(new Dimension(200, 100), size[0]);
		assertTrue(game.draws >= game.updates, game.draws + " draws for " + game.updates + " updates");
		assertTrue(game.drawnOnEventThread);
		assertEquals(Color.BLACK, game.background);
		// Stop, unlike abort, keeps the screen, so the canvas is still returned.
		assertNotNull(NTJG.ntjgGetCanvas(), "stop keeps the engine");
	}

	@Test
	void abortEndsTheLoopAndReleasesTheEngineInBothModes() throws Exception {
		NTJG.ntjgInit("abort", new NTJGDisplayMode(320, 240));
		Game window = new Game();
		// An abort from update 5 is expected to end the loop with no further update, so the count
		// stays at 5.
		window.step = n -> {if(n == 5) NTJG.ntjgAbort();};
		NTJG.ntjgStart(window);
		assertEquals(5, window.updates);
		assertFalse(frame("abort").isDisplayable());
		assertThrows(NullPointerException.class, NTJG::ntjgGetWidth);

		NTJG.ntjgInit(30);
		JFrame host = host(NTJG.ntjgGetCanvas());
		Game embedded = new Game();
		embedded.step = n -> {if(n == 5) NTJG.ntjgAbort();};
		NTJG.ntjgStart(embedded);
		host.dispose();
		assertEquals(5, embedded.updates);
		assertThrows(NullPointerException.class, NTJG::ntjgGetCanvas);
	}

	@Test
	void overlayHelpersMeasureMemoryAndText() {
		float used = NTJG.ntjgGetMemoryUsageInMB();
		// Used memory must be positive and can never exceed the reserved total.
		assertTrue(used > 0 && used <= NTJG.ntjgGetTotalMemoryInMB());
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		java.awt.Font font = new java.awt.Font("arial", java.awt.Font.BOLD, 20);
		Dimension one = NTJG.INTERN_ntjgStringDimensions("W", g, font);
		Dimension two = NTJG.INTERN_ntjgStringDimensions("WW", g, font);
		// "WW" is expected to be exactly twice as wide as "W". The height stays the font's line
		// height whatever the text.
		assertEquals(2 * one.width, two.width);
		assertEquals(g.getFontMetrics(font).getHeight(), two.height);
	}
}
