import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** The MIDlet's start, a minimise and restore, and another screen in front of the game. */
public class BootTest {
	@Test
	public void startShowsTheRunningGameAgainAfterARestoreAndAnotherScreenStopsIt() throws Exception {
		GameWorld world = GameHarness.boot(); // the harness keeps another screen in front
		CMIDlet2010101216043993 midlet = CMIDlet2010101216043993.midletInstance;
		GameWorld.soundOn = true;
		midlet.startApp();
		GameHarness.settle();
		assertSame(world, GameHarness.display().getCurrent());
		assertEquals(240, world.getWidth());
		assertEquals(320, world.getHeight());
		assertTrue(GameHarness.ticks());
		assertEquals(Player.STARTED, GameWorld.player.getState());

		// the emulator's restore: pauseApp, then startApp shows the canvas that is already up
		midlet.pauseApp();
		midlet.startApp();
		GameHarness.settle();
		assertTrue("runs after a restore", GameHarness.ticks());
		assertEquals(Player.STARTED, GameWorld.player.getState());

		GameHarness.hide(); // fails while the game ticks
		assertNotEquals(Player.STARTED, GameWorld.player.getState());
	}
}
