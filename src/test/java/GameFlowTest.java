/*
 * Runs the canvas from boot through the title menu into play, and checks the in-play game menu's
 * keys and pointer taps. Helpers either tick through GameHarness or call GameWorld.tick and paint
 * the world onto an off-screen 240 x 320 image. The pairing matters because menu animations
 * advance only while painting.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The canvas: loading, title menu, play's menu keys and taps. */
public class GameFlowTest {
	/** Ticks and paints, as the game thread does; menu animations advance in paint. */
	private static void frames(int n) {
		Graphics g = Image.createImage(240, 320).getGraphics();
		for (int i = 0; i < n; i++) {
			GameWorld.tick();
			GameHarness.world.paint(g);
		}
	}

	/** A tap's key bits last one poll. */
	private static void tap(short[] rect) {
		// Taps the rect's centre; the two ticks let the tap's one-poll key bits be read.
		GameHarness.world.pointerPressed(rect[0] + rect[2] / 2, rect[1] + rect[3] / 2);
		GameHarness.tick(2);
	}

	@Test
	public void newGameLoadsStageZeroIntoPlay() throws Exception {
		GameHarness.boot();
		GameHarness.toTitle();
		// On the title, with the cursor at its first entry, FIRE starts loading rather than play
		// directly.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(GameWorld.STATE_LOADING, GameWorld.screenState);
		GameHarness.finishLoading();
		assertEquals(GameWorld.STATE_PLAY, GameWorld.screenState);
		assertNotNull(GameWorld.hero);
		assertSame(GameWorld.hero, GameWorld.findActor(0));
	}

	@Test
	public void titleCursorWrapsBothWaysAndLoadScreenReturnsToTitle() throws Exception {
		GameHarness.boot();
		GameHarness.toTitle();
		for (int i = 0; i < 4; i++) {
			GameHarness.press(GameHarness.DOWN); // 1, 2, wraps to 0, 1
		}
		GameHarness.press(GameHarness.FIRE);
		assertEquals(13, MenuScreen.getScreenId());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(-1, MenuScreen.getScreenId());
		assertEquals(GameWorld.STATE_TITLE, GameWorld.screenState);
		GameHarness.press(GameHarness.UP); // wraps from 0 to 2
		GameHarness.press(GameHarness.UP); // 1
		GameHarness.press(GameHarness.FIRE);
		assertEquals(13, MenuScreen.getScreenId());
	}

	@Test
	public void gameMenuClosesAfterItsLeavingAnimation() throws Exception {
		GameHarness.newGame();
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertEquals(14, MenuScreen.getScreenId());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals("still up while the panel shrinks", 14, MenuScreen.getScreenId());
		// Closing waits for the leaving animation, which advances per painted frame, so frames
		// rather than bare ticks are used, capped at 20.
		for (int i = 0; i < 20 && MenuScreen.getScreenId() != -1; i++) {
			frames(1);
		}
		assertEquals(-1, MenuScreen.getScreenId());
		assertEquals(GameWorld.STATE_PLAY, GameWorld.screenState);
	}

	@Test
	public void tapMovesTheMenuCursorAndASecondTapSelects() throws Exception {
		GameHarness.newGame();
		GameHarness.press(GameHarness.SOFT_LEFT);
		MenuScreen.menuCursor[0] = 1;
		// Panel 5 row 5 is entry 0 at {68, 90, 104, 26}, so the tap lands at 120, 103. The first
		// tap only moves the cursor from 1 to 0, and the screen stays at 14.
		tap(IconDrawer.getRect(5, 5));
		assertEquals(14, MenuScreen.getScreenId());
		assertEquals(0, MenuScreen.menuCursor[0]);
		tap(IconDrawer.getRect(5, 5));
		assertEquals("entry 0 opens the status screen, as FIRE does", 3, MenuScreen.getScreenId());
	}
}
