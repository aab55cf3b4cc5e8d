package nt.ntjg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferStrategy;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * <p>
 * Screen management.<br>
 * This class creates and manages the window (or the embedded canvas) the game draws into.
 * The window can be switched between windowed and FullScreen mode, and its display mode
 * can be changed. It also runs the main loop, which draws the frames at a fixed rate and
 * performs the physical updates at their own, adjustable rate.
 * </p>
 **/
final class Screen {
	/**<p> Frame representation object. </p>*/
	private final JFrame frame;
	/**<p> If embebed, the canvas' movie will be drawn into. </p>*/
	private final Canvas canvas;
	/**<p> Local graphics device screen. </p>*/
	private final GraphicsDevice gdevice;
	/**<p> Default local display mode. Null on embebed environments. </p>*/
	private final DisplayMode defaultDisplayMode;
	/**<p> Keyboard and mouse events listener. </p>*/
	private final EventsHandler events;
	/**<p> Displays the results of FPS and state of managed assets. </p>*/
	private DebugInfo debug_info;
	/**<p> Current NTJGDisplayMode. Null on embebed environments. </p>*/
	private NTJGDisplayMode mode;
	/**<p> Interval between two drawn frames, measured in nanoseconds. </p>*/
	private final double sleepTime;
	/**<p> Frames per second set to process. </p>*/
	private final double fps;
	/**<p> Last time measured before the update cycle. </p>*/
	private double lastTime;
	/**<p> Current update measured time. </p>*/
	private double currentTime;
	/**<p> Temporary storage of deltaTime. </p>*/
	private double fpsTime;
	/**<p> Current process FPS (measured in the last second). </p>*/
	private double fpsPerSecond;
	/**<p> Last delta time, in seconds. </p>*/
	private double delta;
	/**<p> Physical update interval time, measured in nanoseconds. </p>*/
	private double pSleepTime;
	/**<p> Last time update measured before the processed frame. </p>*/
	private double pLastTime;
	/**<p> Last physical update delta time. </p>*/
	private double pdelta;
	/**<p> Temporary storage of  physical updates deltaTime. </p>*/
	private double pFpsTime;
	/**<p> Current update framerate measured in the last second. </p>*/
	private double pFpsPerSecond;
	/**<p> Temporary storage for the current fps. </p>*/
	private int tempFPS;
	/**<p> The width of the current display mode, taking into account possible menus.
	 *  If the object is in windowed mode. </p>*/
	private int width;
	/**<p> The height of the current display mode, taking into account possible menus.
	 *  If the object is in windowed mode. </p>*/
	private int height;
	/**<p> Temporary storage of physical updates. </p>*/
	private int pTempFps;
	/**<p> True when the application is FULLSCREEN. </p>*/
	private boolean fullscreen;
	/**<p> When a fullscreen or display mode change occurs, this flag becomes true.
	 * This makes the loop reset its timers on the next iteration. </p> */
	private boolean flipfs;
	/**<p> Working/updating? </p>*/
	private volatile boolean work;
	/**<p> True when the class is running embebed (its drawing into a canvas). </p>*/
	private final boolean embebed;

	/**
	 * <p>
	 * <b>Window creation mode:</b><br>
	 * Creates a new screen management object with a window of the size given by the
	 * display mode, drawn at 60 frames per second.
	 * </p>
	 * @param TITLE Title of the window.<br><br>
	 * @param mode NTJGDisplayMode generator.<br>
	 **/
	Screen(String TITLE, NTJGDisplayMode mode) {
		gdevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		defaultDisplayMode = gdevice.getDisplayMode();
		events = new EventsHandler();
		this.mode = mode;
		canvas = null;

		frame = new JFrame(TITLE);
		frame.setContentPane(new JPanel());
		frame.addKeyListener(events);
		frame.addMouseListener(events);
		frame.addMouseWheelListener(events);
		frame.setResizable(false);
		frame.setIgnoreRepaint(true);
		frame.getContentPane().setPreferredSize(new Dimension(mode.getWidth(), mode.getHeight()));
		frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		frame.pack();
		// Closing is handled by the window listener, which ends the loop. abort() then disposes
		// the frame.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.setSize(mode.getWidth(), mode.getHeight());
		fps = 60;
		// 1e9 / 60 is about 16,666,667 ns between frames.
		sleepTime = 1e9/fps;
		// Physics runs at the frame rate until setUpdateFramerate is called.
		pSleepTime = sleepTime;
		flipfs = false;
		fullscreen = false;
		work = false;
		debug_info = null;
		width = mode.getWidth();
		height = mode.getHeight();

		embebed = false;
		init();
	}

	/**
	 * Embebed mode. Only draws into a Canvas.
	 * @param fps Frames per second of the display. Equals to frames per seconds of the physiscal updates made.
	 */
	Screen(int fps) {
		embebed = true;
		gdevice = null;
		defaultDisplayMode = null;
		events = new EventsHandler();
		mode = null;
		frame = null;
		canvas = new Canvas();
		canvas.addKeyListener(events);
		canvas.addMouseListener(events);
		canvas.addMouseWheelListener(events);
		this.fps = fps;
		this.sleepTime = 1e9/this.fps;
		debug_info = null;
		width = canvas.getWidth();
		height = canvas.getHeight();
	}

	private void init() {
		frame.addWindowListener(new WindowListener() {
			@Override
			public void windowOpened(WindowEvent e) {

			}

			@Override
			public void windowClosing(WindowEvent e) {
				// The loop finishes its current iteration, then __start_window calls abort().
				work = false;
			}

			@Override
			public void windowClosed(WindowEvent e) {

			}

			@Override
			public void windowIconified(WindowEvent e) {

			}

			@Override
			public void windowDeiconified(WindowEvent e) {

			}

			@Override
			public void windowActivated(WindowEvent e) {

			}

			@Override
			public void windowDeactivated(WindowEvent e) {

			}
		});
	}

	private void adjustFrameSize() {
		Dimension dim = frame.getContentPane().getSize();
		// Grows the frame by what the insets take from the content pane. For example, with a width
		// of 800 and content 780 wide, the frame becomes 820 wide.
		int w = mode.getWidth() - dim.width + mode.getWidth();
		int h = mode.getHeight() - dim.height + mode.getHeight();
		frame.setSize(w, h);
	}

  private void createBufferStrategy(int buffers) {
		// Retries without limit until the window can take a buffer strategy. IllegalStateException
		// is thrown while it has no native peer.
		for(;;) {
			try {
				frame.createBufferStrategy(buffers);
				break;
			} catch(IllegalStateException ex) {
				System.err.println("[WARNING] Strategy Buffers are not created. Trying again");
			}
		}
	}

	final public void addKeyboardListener(KeyListener listener) {
		if(embebed) canvas.addKeyListener(listener);
		else frame.addKeyListener(listener);
	}

	final public void addMouseListener(MouseListener listener) {
		if(embebed) canvas.addMouseListener(listener);
		else frame.addMouseListener(listener);
	}

	final public void setEnableTypedEvents(boolean flag) {
		events.setEnableTypedEvents(flag);
	}

	final public JPanel getCanvas() {return canvas;}

	/**
	 * <p>
	 * Call to get the viewport width in pixels.
	 * </p>
	 **/
	final public int getWidth() {return width;}

	/**
	 * <p>
	 * Call to get the viewport height in pixels.
	 * </p>
	 **/
	final public int getHeight() {return height;}

	/**
	 * <p>
	 * Obtain the latest frame delta time, the time in decimal seconds elapsed between
	 * 2 consecutive frames. It can be used to animate objects independently of the framerate,
	 * for example to move an object 10 pixels per second.
	 * </p>
	 * @return The time elapsed between a processed frame and the latest processed.
	 **/
	final public double getLastDeltaTime() {return delta;}

	/**
	 * Sets the specified display mode.
	 * @param dm Display Mode to set.
	 */
	final public void setDisplayMode(NTJGDisplayMode dm) {
		if(embebed) throw new IllegalStateException("Invalid operation in emebed mode");
		try {
			// Before start() only the values are stored. The window is built when the loop starts.
			if(!work) {
				mode = dm;
				width = mode.getWidth();
				height = mode.getHeight();
				// As below, the size is set on a disposed frame: on the frame that the constructor
				// packed, a late size report from the window system could undo it.
				frame.dispose();
				frame.getContentPane().setPreferredSize(new Dimension(width, height));
				frame.setSize(width, height);
			} else {
				// Set even when the mode is unchanged, so the loop still restarts its timers.
				flipfs = true;
				if(mode.equals(dm)) return;
				// Fullscreen is left before the new size is applied and entered again afterwards,
				// so the new display mode takes effect on the fullscreen window.
				if(fullscreen) {
					setFullscreen(false);
					mode = dm;
					frame.dispose();
					width = mode.getWidth();
					height = mode.getHeight();
					frame.getContentPane().setPreferredSize(new Dimension(width, height));
					frame.setSize(width, height);
					setFullscreen(true);
				} else {
					mode = dm;
					frame.dispose();
					width = mode.getWidth();
					height = mode.getHeight();
					frame.getContentPane().setPreferredSize(new Dimension(width, height));
					frame.setSize(width, height);
					frame.setVisible(true);
					if (gdevice.isDisplayChangeSupported()) {
						gdevice.setDisplayMode(mode.dm);
					}
					createBufferStrategy(2);
					frame.requestFocus();
				}
			}
		} catch(Throwable th) {
			th.printStackTrace(System.err);
			System.exit(1);
		}
	}

	/**
	 * Switches between FullScreen and windowed mode.
	 * @param flag True for FullScreen, false for windowed mode.
	 */
	final public void setFullscreen(boolean flag) {
		if(embebed) throw new IllegalStateException("Invalid operation in emebed mode");
		try {
			// Before start() only the flag is recorded. __start_window applies it.
			if(!work) fullscreen = flag;
			else {
				flipfs = true;
				if(flag) {
					if(fullscreen) return;
					// The frame must not be displayable when its decoration changes, so it is
					// disposed first and shown again afterwards.
					frame.dispose();
					frame.setUndecorated(true);
					gdevice.setFullScreenWindow(frame);
					frame.setVisible(true);
					if (gdevice.isDisplayChangeSupported()) {
						gdevice.setDisplayMode(mode.dm);
					}
					createBufferStrategy(2);
					frame.requestFocus();
					fullscreen = true;
				} else {
					if(!fullscreen) return;
					frame.dispose();
					frame.setUndecorated(false);
					gdevice.setFullScreenWindow(null);
					frame.setVisible(true);
					if (gdevice.isDisplayChangeSupported()) {
						gdevice.setDisplayMode(mode.dm);
					}
					createBufferStrategy(2);
					frame.requestFocus();
					fullscreen = false;
				}
			}
		} catch(Throwable th) {
			th.printStackTrace(System.err);
			System.exit(1);
		}
	}

	/**
	 * Sets the number of physical updates per second.
	 *
	 * @param fps Physical updates per second. Its sign is ignored.
	 *
	 * By default is 60
	 **/
	final public void setUpdateFramerate(int fps) {
		// A value of 0 gives an infinite interval, so no physics updates happen.
		pSleepTime = 1e9/Math.abs(fps);
	}

	/**
	 * Enable the information on performance, memory and physics updates performed.
	 * @param color Text color.
	 * @param size Size of text in points.
	 * @param exactFPS Displays the exact value accurate FPS counted in this period.
	 * @param showMem Specifies if it should be displayed memory information.
	 * Memory values are shortened to at most 5 characters, the information is listed as:
	 * <ul>
	 *  <li>
	 *      <code>Memory usage</code>: Memory used by the process.
	 *  </li>
	 *  <li>
	 *      <code>Total reserved memory</code>: Total memory reserved by the process.
	 *  </li>
	 * </ul>
	 * @param showUpFPS Displays the physical updates per second processed in the engine.<br>
	 * <font color="red"><b>Important: </b>By default is 60 FPS. To modify these set use the method
	 * <code>setUpdateFramerate(int)</code></font>.
	 **/
	final public void showDebugInfo(Color color, int size, boolean exactFPS, boolean showMem, boolean showUpFPS) {
		debug_info = new DebugInfo(color, size, exactFPS, showMem, showUpFPS);
	}

	/**
	 * If <code>showDebugInfo(Color, int, boolean, boolean, boolean)</code> was called before, remove the display FPS.
	 **/
	final public void disableShowFPS() {
		debug_info = null;
	}

	/**
	 * Returns the current FPS processed.
	 * @return The frames processed in the last second, rounded.
	 */
	final public int getCurrentFpsPerSecond() {
		// Rounds to the nearest integer. The rate is never negative, so adding 0.5 and truncating
		// is enough.
		return (int)(fpsPerSecond + 0.5);
	}

	/**
	 * Present the exact number of the frames processed in the current second.<br>
	 * <p/><font color="red"><b>Warning:</b> Caution is recommended because it is rarely exact the result. </font>
	 * <p/>
	 * @return A double with the precise number of processed frames, without rounding.
	 **/
	final public double getExactCurrentFpsPerSecond() {
		return fpsPerSecond;
	}

	/**
	 * <p>
	 * Gets the current number of physical updates per second.
	 * </p>
	 * @return Total of updates per second of the game.
	 */
	final public int getCurrentUpdateFramerate() {
		return (int)(pFpsPerSecond + 0.5);
	}

	/**
	 * <p>
	 * It is the same that <code>getCurrentUpdateFramerate()</code>, but it returns
	 * a <code>double</code>.
	 * </p>
	 * @return Physical updates per second, without rounding.
	 **/
	final public double getExactCurrentUpdateFramerate() {
		return pFpsPerSecond;
	}

	/**
	 * Stops the engine loop.
	 **/
	final public void stop() {
		work = false;
	}

	/**
	 * Definitively abort de operation of this Screen.
	 */
	final public void abort() {
		// A running window loop is only stopped here: it calls abort() again once it has ended,
		// so the window is not disposed while a frame is drawn into it.
		if(work && !embebed) {
			stop();
			return;
		}
		stop();
		if(!embebed) frame.dispose();
		// Releases the fullscreen window so the device leaves fullscreen mode.
		if(fullscreen) gdevice.setFullScreenWindow(null);
		NTJG.__STOP();
	}

	/**
	 * Starts the engine loop. When you call this method, the engine starts to process the frames
	 * at once. Any other settings related to the initialization of the engine must be done before that.
	 * @param funcs NTJGFunctionalities object.
	 **/
	final public void start(NTJGFunctionalities funcs) {
		if(embebed) __start_embebed(funcs);
		else __start_window(funcs);
	}

	private void __start_embebed(NTJGFunctionalities funcs) {
		// Does nothing while already running. Otherwise this blocks the calling thread until work
		// becomes false.
		if(work) return;
		work = true;
		funcs.init();
		lastTime = System.nanoTime();
		// The canvas size is read again here because the sizes taken in the constructor came
		// before the canvas was in use.
		width = canvas.getWidth();
		height = canvas.getHeight();

		canvas.setDrawFunction(g -> {
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, width, height);
			funcs.draw((Graphics2D)g);
		});

		while(work) {
			currentTime = System.nanoTime();
			if(currentTime - lastTime >= sleepTime) {
				double elapsed = (currentTime - lastTime)/1e9;
				// Embedded mode passes a fixed delta of 1/fps whatever time really passed. Only
				// the FPS counter uses the measured time.
				delta = 1.0 / fps;
				lastTime = currentTime;

				tempFPS++;
				fpsTime += elapsed;
				if (fpsTime >= 1) {
					fpsPerSecond = 1.0 / (fpsTime / tempFPS);
					tempFPS = 0;
					fpsTime = 0;
				}

				funcs.update(delta);
				events.update(funcs);

				canvas.draw(0, 0, width, height, debug_info);
				// The canvas size is read again after every frame, so a resize applies to the next
				// frame.
				width = canvas.getWidth();
				height = canvas.getHeight();
			}
		}
	}

	/**
	 * <p>
	 * Runs the window loop: draws the frames at the set framerate, performs the physical
	 * updates at the update framerate, and disposes the window when the loop ends.
	 * </p>
	 * @param funcs Functionalities object.
	 **/
	private void __start_window(NTJGFunctionalities funcs) {
		// Calling start again while running does nothing. Otherwise this blocks the calling thread
		// until work becomes false.
		if(work) return;
		work = true;

		funcs.init();
		lastTime =System.nanoTime();
		pLastTime = lastTime;
		// The assignment flips the flag and the call passes its old value, so setFullscreen never
		// returns early and always builds the window and its buffers. For example, with fullscreen
		// false the field becomes true, setFullscreen(false) takes the windowed branch, and the
		// field ends false again.
		setFullscreen(!(fullscreen = !fullscreen));
		width = mode.getWidth();
		height = mode.getHeight();

		while (work) {
			if(flipfs) {
				lastTime = System.nanoTime();
				pLastTime = lastTime;
				// After a mode change the timers restart from now, so the time spent switching is
				// not counted as one huge delta. The difference stays far below sleepTime, so this
				// iteration draws nothing.
				currentTime = lastTime+1e-9;
				flipfs = false;
			} else currentTime = System.nanoTime();

			if(currentTime - lastTime >= sleepTime) {
				delta = (currentTime - lastTime)/1e9;
				lastTime = currentTime;

				tempFPS ++;
				fpsTime += delta;
				if (fpsTime >= 1) {
					// Frames divided by the seconds they took, for example 61 frames in 1.01 s
					// gives about 60.4.
					fpsPerSecond = 1.0 / (fpsTime / tempFPS);
					tempFPS = 0;
					fpsTime = 0;
				}

				// Physics updates are checked only inside a drawn frame, so they never run more
				// often than the frame rate, even when pSleepTime is smaller than sleepTime.
				if(currentTime - pLastTime >= pSleepTime) {
					pdelta = (currentTime - pLastTime)/1e9;
					pLastTime = currentTime;

					pTempFps++;
					pFpsTime += pdelta;
					if(pFpsTime >= 1.0) {
						pFpsPerSecond = 1.0 / (pFpsTime / pTempFps);
						pTempFps = 0;
						pFpsTime = 0;
					}

					funcs.update(pdelta);
					events.update(funcs);
				}

				BufferStrategy buffer = frame.getBufferStrategy();
				// Redraw the whole frame while the buffer contents were restored or lost during
				// drawing. The loop leaves only after a show() whose contents stayed intact.
				do {
					Graphics2D g;
					if (fullscreen) {
						g = (Graphics2D) buffer.getDrawGraphics();
						width = mode.getWidth();
						height = mode.getHeight();
					} else {
						Insets insets = frame.getInsets();
						Graphics gfx = buffer.getDrawGraphics();
						width = mode.getWidth()-insets.left-insets.right;
						height = mode.getHeight()-insets.top-insets.bottom;
						// In windowed mode the graphics are moved by the insets so that (0,0) lies
						// below the title bar and inside the border.
						g = (Graphics2D)gfx.create(insets.left, insets.top, width, height);
						gfx.dispose();
					}
					g.setColor(Color.BLACK);
					// Clears the full frame size. In windowed mode the offset graphics clip this
					// to the content area.
					g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
					funcs.draw(g);
					if(debug_info != null) debug_info.draw(g);
					g.dispose();
					if (!buffer.contentsRestored()) {
						buffer.show();
						if (!buffer.contentsLost()) break;
					}
				} while (true);
			}
			long nanos = System.nanoTime();
			// Sleep until the next frame is due, minus a 1 ms margin. At 60 fps, 5 ms after
			// lastTime this gives about 16,666,667 - 5,000,000 - 1,000,000 = 10,666,667 ns. A zero
			// or negative value does not wait.
			nanos = (long)(sleepTime - (nanos - lastTime))-(1000000);
			try {
				TimeUnit.NANOSECONDS.sleep(nanos);
			} catch(InterruptedException ex) {
				ex.printStackTrace(System.err);
			}
		}
		abort();
	}

	final class DebugInfo {
		/**<p> Font to be used for drawing the FPS on the screen. </p>*/
		private final Font font;
		/**<p> Color Paint the font should be. </p>*/
		private final Color color;
		/**<p> If exactFPS displays the counted number of FPS, or a int value results from round them. </p>*/
		private final boolean exact;
		private final boolean showMem;
		private final boolean showUpFPS;

		private DebugInfo(Color color, int size, boolean exact,
											boolean showMem, boolean showUpFPS) {
			font = new Font("arial", Font.BOLD, size);
			this.color = color;
			this.exact = exact;
			this.showMem = showMem;
			this.showUpFPS = showUpFPS;
		}

		void draw(Graphics2D g) {
			String text;
			if(exact) text = getExactCurrentFpsPerSecond()+" fps";
			else text = getCurrentFpsPerSecond()+" fps";
			Dimension dim = NTJG.INTERN_ntjgStringDimensions(text, g, font);
			int x = 5;
			// drawString places text by its baseline, so the first line starts one text height
			// down.
			int y = dim.height;
			g.setColor(color);
			g.setFont(font);
			g.drawString(text, x, y);

			if(showMem) {
				//MemUsage
				text = Float.toString(NTJG.ntjgGetMemoryUsageInMB());
				// Limits the number to 5 characters, for example "123.456" becomes "123.4".
				if(text.length() > 5) text = text.substring(0, 5);
				text = "Memory usage = " + text + "MB";
				//TotalReservedMemory
				String totalText = Float.toString(NTJG.ntjgGetTotalMemoryInMB());
				if(totalText.length() > 5) totalText = totalText.substring(0, 5);
				totalText = "Total reserved memory = " + totalText + "MB";
				text += "   |   "+totalText;
				//Render
				dim = NTJG.INTERN_ntjgStringDimensions(text, g, font);
				// Each extra line sits 3 pixels below the previous one.
				y += 3+dim.height;
				g.drawString(text, x, y);
			}

			if(showUpFPS) {
				if(exact) text = Double.toString(getExactCurrentUpdateFramerate());
				else text = Integer.toString(getCurrentUpdateFramerate());
				text = "Physics Framerate = "+text;
				dim = NTJG.INTERN_ntjgStringDimensions(text, g, font);
				y += 3+dim.height;
				g.drawString(text, x, y);
			}
		}
	}

	/**
	 * Draws only the FPS line, like the first part of DebugInfo.draw.
	 */
	private final class FPSShow {
		/**<p> Font to be used for drawing the FPS on the screen. </p>*/
		private final Font font;
		/**<p> Color Paint the font should be. </p>*/
		private final Color color;
		/**<p> If exactFPS displays the counted number of FPS, or a int value results from round them. </p>*/
		private final boolean exact;

		private FPSShow(Color color, int size, boolean exact) {
			font = new Font("arial", Font.BOLD, size);
			this.color = color;
			this.exact = exact;
		}

		private void draw(Graphics2D g) {
			String text;
			if(exact) text = getExactCurrentFpsPerSecond()+" fps";
			else text = getCurrentFpsPerSecond()+" fps";
			Dimension dim = NTJG.INTERN_ntjgStringDimensions(text, g, font);
			int x = 5;
			int y = dim.height;
			g.setColor(color);
			g.setFont(font);
			g.drawString(text, x, y);
		}
	}

}
