import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * The options' sound switch and the tracks. MicroEmulator makes its MIDI Player with or without
 * an audio line, and its state follows the game's start and stop calls.
 */
public class SoundTest {
	private GameWorld world;

	@Before
	public void soundOn() throws Exception {
		world = GameHarness.boot();
		MenuScreen.dialogActive = false;
		GameWorld.soundOn = true;
	}

	/** New game, then left soft (screen 14), entry 3 (UP wraps to it) and FIRE: screen 9. */
	private void openOptions() throws Exception {
		GameHarness.newGame();
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertEquals(14, MenuScreen.getScreenId());
		MenuScreen.menuCursor[0] = 0; // the menu keeps the entry it was left on
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(9, MenuScreen.getScreenId());
	}

	private static void assertPlaying(boolean playing) {
		assertEquals(playing, GameWorld.player.getState() == Player.STARTED);
	}

	@Test
	public void soundRowKeysSwitchSoundOffAndOn() throws Exception {
		openOptions();
		GameHarness.press(GameHarness.RIGHT);
		assertFalse(GameWorld.soundOn);
		assertPlaying(false);
		GameHarness.press(GameHarness.LEFT);
		assertTrue(GameWorld.soundOn);
		assertEquals(9, MenuScreen.getScreenId());
	}

	@Test
	public void soundRowTouchesSwitchByHalf() throws Exception {
		openOptions();
		short[] row = IconDrawer.getRect(0, 9);
		int y = row[1] + row[3] / 2;
		world.pointerPressed(row[0] + row[2] - 5, y);
		GameHarness.tick(1);
		assertFalse(GameWorld.soundOn);
		assertPlaying(false);
		world.pointerPressed(row[0] + 5, y);
		GameHarness.tick(1);
		assertTrue(GameWorld.soundOn);
		assertPlaying(true);
		assertEquals(1, GameWorld.playerIndex);
	}

	@Test
	public void titleAndPlayHaveTheirOwnTracks() throws Exception {
		GameHarness.toTitle();
		assertEquals(0, GameWorld.playerIndex);
		assertPlaying(true);
		GameHarness.newGame();
		assertEquals(1, GameWorld.playerIndex);
		assertPlaying(true);
		GameHarness.tick(20);
		assertEquals(GameWorld.STATE_PLAY, GameWorld.screenState);
		GameHarness.toTitle();
		assertEquals(0, GameWorld.playerIndex);
		// with sound off the play track is still chosen, but not started
		GameWorld.soundOn = false;
		GameHarness.newGame();
		assertEquals(1, GameWorld.playerIndex);
		assertPlaying(false);
	}
}
