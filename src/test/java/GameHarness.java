import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Starts the MIDlet once in MicroEmulator's headless device (records in memory), stops the game
 * thread behind another screen and lets a test tick the real GameWorld and press its keys.
 */
public final class GameHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static GameWorld world;

	public static synchronized GameWorld boot() throws Exception {
		if (world == null) {
			org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "CMIDlet2010101216043993" });
			for (int i = 0; i < 400 && CMIDlet2010101216043993.gameScreen == null; i++) {
				Thread.sleep(25);
			}
			world = CMIDlet2010101216043993.gameScreen;
			for (int i = 0; i < 400 && GameWorld.screenState != GameWorld.STATE_TITLE; i++) {
				Thread.sleep(25);
			}
			if (GameWorld.screenState != GameWorld.STATE_TITLE) {
				throw new IllegalStateException("loading never reached the title");
			}
			hide();
		}
		return world;
	}

	/** Shows another screen, then checks that the game thread has stopped. */
	public static void hide() throws Exception {
		display().setCurrent(new Canvas() {
			@Override
			protected void paint(Graphics g) {
			}
		});
		settle();
		if (ticks()) {
			throw new IllegalStateException("the game still ticks behind another screen");
		}
	}

	public static Display display() {
		return Display.getDisplay(CMIDlet2010101216043993.midletInstance);
	}

	/** Waits for the display's queued events and those they queue (a hide after a show). */
	public static void settle() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		display().callSerially(new Runnable() {
			@Override
			public void run() {
				display().callSerially(new Runnable() {
					@Override
					public void run() {
						done.countDown();
					}
				});
			}
		});
		done.await(10, TimeUnit.SECONDS);
	}

	/** Whether the game thread moves the frame counter on within two seconds. */
	public static boolean ticks() throws Exception {
		Thread.sleep(GameWorld.frameRate * 3); // a tick that was under way when the thread stopped
		int frame = GameWorld.frameCounter;
		for (int i = 0; i < 25 && GameWorld.frameCounter == frame; i++) {
			Thread.sleep(GameWorld.frameRate);
		}
		return GameWorld.frameCounter != frame;
	}

	public static void tick(int n) {
		for (int i = 0; i < n; i++) {
			GameWorld.tick();
		}
	}

	/** Presses a key for one tick, then releases it for one. */
	public static void press(int keyCode) {
		hold(keyCode, 1);
	}

	public static void hold(int keyCode, int ticks) {
		world.keyPressed(keyCode);
		tick(ticks);
		world.keyReleased(keyCode);
		tick(1);
	}

	/** Ticks until a load started by the game has finished (RenderThread runs it). */
	public static void finishLoading() throws Exception {
		for (int i = 0; i < 400 && GameWorld.screenState == GameWorld.STATE_LOADING; i++) {
			Thread.sleep(5);
			tick(1);
		}
	}

	/** Back to the title with a fresh world, as the options' "return to main menu" does. */
	public static void toTitle() {
		while (MenuScreen.getScreenId() != -1) {
			MenuScreen.popScreen();
		}
		GameWorld.reset();
		GameWorld.setScreenState(GameWorld.STATE_TITLE);
		tick(1);
	}

	/** From the title: new game, then play once stage 0 is loaded. */
	public static void newGame() throws Exception {
		boot();
		toTitle();
		press(FIRE);
		finishLoading();
	}
}
