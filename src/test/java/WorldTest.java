import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/** Stage 0 in play: its actors, the hero's moves on the tile map, the camera and a platform. */
public class WorldTest {
	private static Hero hero() {
		return GameWorld.hero;
	}

	@Test
	public void everyStageActorIsRegisteredByIdWithItsClass() throws Exception {
		GameHarness.newGame();
		// ids 0..21 as DataGen.actors() lists them; 17..21 are HeroSprite's anchors
		Class<?>[] byId = { Hero.class, WatcherSprite.class, DialogScript.class, Monster.class, Tower.class, Trap.class, Trap.class,
				Platform.class, Companion.class, Camera.class, Trigger.class, EventTrigger.class, WatcherSprite.class, ChaserSprite.class,
				ChaserSprite.class, Character.class, HeroSprite.class, EventTrigger.class, EventTrigger.class, EventTrigger.class,
				EventTrigger.class, EventTrigger.class };
		for (int id = 0; id < byId.length; id++) {
			Actor actor = GameWorld.findActor(id);
			assertNotNull("actor " + id, actor);
			assertEquals("actor " + id, byId[id], actor.getClass());
		}
		assertEquals(byId.length, GameWorld.actorCount);
	}

	@Test
	public void holdingDownWalksFourPixelsATickAndTheCameraFollows() throws Exception {
		GameHarness.newGame();
		GameHarness.world.keyPressed(GameHarness.DOWN);
		GameHarness.tick(2);
		int y = hero().getY();
		GameHarness.tick(5);
		GameHarness.world.keyReleased(GameHarness.DOWN);
		assertEquals(120, hero().getX());
		assertEquals(y + 20, hero().getY());
		// facing down, the view centres the hero (x clamps at the map's left edge)
		assertEquals(0, Camera.getCamX());
		assertEquals(hero().getY() - 160, Camera.getCamY());
	}

	@Test
	public void doubleTapStepsExactlyOneTileButNotIntoAWall() throws Exception {
		GameHarness.newGame();
		GameHarness.press(GameHarness.RIGHT);
		int x = hero().getX();
		GameHarness.press(GameHarness.RIGHT);
		assertEquals("grid step", 9, hero().attrs[3]);
		GameHarness.tick(8);
		assertEquals(0, hero().attrs[3]);
		assertEquals("one tile on", x + 16, hero().getX());
		// row 18 lies above the wall row 19: the step stays in the hero's own tile
		hero().setPosition((short) 120, (short) 300);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.tick(8);
		assertEquals(0, hero().attrs[3]);
		assertEquals(18, hero().getY() / 16);
	}

	@Test
	public void walkingIntoTheBorderWallStopsBeforeIt() throws Exception {
		GameHarness.newGame();
		GameHarness.world.keyPressed(GameHarness.LEFT);
		GameHarness.tick(40); // 120 px at 4 a tick would pass x 0
		int x = hero().getX();
		GameHarness.tick(3);
		GameHarness.world.keyReleased(GameHarness.LEFT);
		assertEquals("stopped", x, hero().getX());
		assertTrue("outside the wall column 0..15: " + x, x >= 16);
	}

	@Test
	public void cameraRegionHoldsTheViewCentredOnItsBox() throws Exception {
		GameHarness.newGame();
		hero().setPosition((short) 300, (short) 440); // followed freely, the view would be at (180, 280)
		GameHarness.tick(40);
		// box (256,400)-(464,608): 208 wide < 240 and 208 high < 320, so the view is centred on it
		assertEquals(256 + 104 - 120, Camera.getCamX());
		assertEquals(400 + 104 - 160, Camera.getCamY());
	}

	@Test
	public void towerStartsItsPathOnceItSeesTheHero() throws Exception {
		GameHarness.newGame();
		Actor tower = GameWorld.findActor(4);
		GameHarness.tick(10);
		assertEquals("waits unseen", 360, tower.getX());
		hero().setPosition((short) 300, (short) 440); // inside the box it watches
		GameHarness.tick(40);
		// path 0 of flyer.bin walks a 48 px square, right first
		assertEquals(9, tower.attrs[3]);
		assertTrue(tower.getX() > 360 + 20);
		assertEquals(500, tower.getY());
	}

	/** Path 0's point walked over a there-and-back offset list, once and then three times. */
	@Test
	public void towerWalksItsPathPointAsOftenAsItRepeats() throws Exception {
		GameHarness.newGame();
		short[] square = LevelLoader.offsetTable[0];
		LevelLoader.offsetTable[0] = new short[] { 0, 0, 32, 0, -32, 0 };
		try {
			int once = ticksOnPath();
			LevelLoader.pathTable[0][0][1] = 3;
			int ticks = ticksOnPath();
			assertTrue(ticks + " ticks against " + once + " for one pass", ticks > 2 * once + once / 2);
		} finally {
			LevelLoader.offsetTable[0] = square;
			LevelLoader.pathTable[0][0][1] = 1;
		}
	}

	private static int ticksOnPath() throws Exception {
		GameHarness.newGame();
		Actor tower = GameWorld.findActor(4);
		hero().setPosition((short) 300, (short) 440);
		for (int i = 0; i < 100 && tower.attrs[3] != 9; i++) {
			GameHarness.tick(1);
		}
		int ticks = 0;
		for (; ticks < 1000 && tower.attrs[3] == 9; ticks++) {
			GameHarness.tick(1);
		}
		assertTrue(ticks > 0 && ticks < 1000);
		return ticks;
	}

	@Test
	public void arenaTriggerTimesEveryEntryAndOutlivesARemovedClaimedSprite() throws Exception {
		GameHarness.newGame();
		Trigger arena = (Trigger) GameWorld.findActor(10);
		arena.stats[26] = 0; // waits for the hero to leave, then may start again
		arena.stats[27] = 4;
		arena.stats[28] = 2; // 24 ticks
		for (int entry = 0; entry < 2; entry++) {
			hero().setPosition((short) 360, (short) 500);
			GameHarness.tick(20);
			assertSame("entry " + entry, arena, Trigger.current);
			GameHarness.tick(10);
			assertNull(Trigger.current);
			hero().setPosition((short) 120, (short) 200);
			GameHarness.tick(2);
		}

		arena.stats[27] = 2; // holds until the sprites it claimed end their paths
		hero().setPosition((short) 360, (short) 500);
		GameHarness.tick(2);
		assertSame(arena, Trigger.current);
		GameWorld.detachActor(GameWorld.findActor(4)); // the tower it claimed leaves the world
		GameHarness.tick(2);
		assertNull(Trigger.current);
	}

	/** The stage's tiles and map come from the file; the rest from a stream that gives one byte a read. */
	@Test
	public void stageLoadsFromAStreamThatDeliversOneByteARead() throws Exception {
		GameHarness.newGame();
		short[] frames = GameWorld.animSets[1].packedFrameInfo;
		Field field = GameWorld.class.getDeclaredField("stageIn");
		field.setAccessible(true);
		GameWorld.loadStage(0, 0);
		field.set(null, new DataInputStream(new FilterInputStream((InputStream) field.get(null)) {
			@Override
			public int read(byte[] b, int off, int len) throws java.io.IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		}));
		GameWorld.loadStageData(0);
		GameWorld.initStage(0);
		assertArrayEquals(frames, GameWorld.animSets[1].packedFrameInfo);
		assertTrue(GameWorld.findActor(4) instanceof Tower); // the actors, read after the sets
	}

	@Test
	public void platformMovesRightTwoPixelsATick() throws Exception {
		GameHarness.newGame();
		Actor platform = GameWorld.findActor(7);
		int x = platform.getX();
		GameHarness.tick(1);
		assertEquals(x + 2, platform.getX());
	}
}
