/*
 * Drives saving and loading through the game's own menus with key presses and taps, then checks
 * the record store and the restored world. Each test starts from a deleted "LW_RMS_GAME" store and
 * a new stage 0, so no slot state carries over from an earlier test. Saves go through screen 111,
 * opened with the right soft key during play. Loads go back to the title and through screen 13.
 * Record 1 is read and written directly as the first slot's save.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;

/** Saving on screen 111 and loading on screen 13, through the real record store. */
public class SaveTest {
	/**
	 * The label an unused slot shows; comparing against it tells a used slot from an empty one.
	 */
	private static final String EMPTY = "\u7a7a\u6863";

	@Before
	public void freshStoreAndGame() throws Exception {
		GameHarness.boot();
		// The world is booted only once and shared by all tests, so a dialog left open by an
		// earlier test is cleared here.
		MenuScreen.dialogActive = false;
		try {
			// Deleting the store before the new game leaves every slot empty; the catch covers a
			// run where no store exists yet.
			RecordStore.deleteRecordStore("LW_RMS_GAME");
		} catch (RecordStoreNotFoundException e) {
			// nothing saved yet
		}
		GameHarness.newGame();
		// one play tick brings saveFlags[60] up to date
		GameHarness.tick(1);
	}

	/** Lets a notice or question grow to full size, then answers it with the key. */
	private static void answer(int key) {
		assertTrue(MenuScreen.dialogActive);
		// A dialog takes no keys until it has grown, so it is ticked eight times before the answer
		// is pressed.
		GameHarness.tick(8);
		GameHarness.press(key);
	}

	/** Opens the save screen from play and presses FIRE on the first slot. */
	private static void saveFirstSlot() {
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(111, MenuScreen.getScreenId());
		GameHarness.press(GameHarness.FIRE);
	}

	private static byte[] record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("LW_RMS_GAME", false);
		try {
			return store.getRecord(id);
		} finally {
			// MIDP counts the opens of a store, so each open is paired with a close here, even
			// when getRecord throws.
			store.closeRecordStore();
		}
	}

	private static void putRecord(byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore("LW_RMS_GAME", true);
		try {
			// A fresh store's next id is 1, so the first write must add the record; after that,
			// record 1 is overwritten in place.
			if (store.getNextRecordID() == 1) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	/** From the title: "load", then FIRE on the slot the arrow picks. */
	private static void loadFromTitle(int arrow) throws Exception {
		GameHarness.toTitle();
		// DOWN moves the title cursor to load, and FIRE opens screen 13, where the arrow chooses
		// the slot.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(13, MenuScreen.getScreenId());
		GameHarness.press(arrow);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.finishLoading();
	}

	@Test
	public void savedGameResumesWithHeroAndDeadEnemyAsSaved() throws Exception {
		Hero hero = GameWorld.hero;
		short startX = hero.attrs[8];
		// Walking right for six ticks moves the saved position away from the start, so the load
		// has to restore it.
		GameHarness.hold(GameHarness.RIGHT, 6);
		assertTrue(hero.attrs[8] > startX);
		hero.setLevel((short) 3, false);
		hero.changeHp(-50);
		Actor companion = GameWorld.findActor(8);
		// Drains the companion's HP, sets state 8 and ticks up to 100 times until the actor
		// carries flag 256, so the save records that flag.
		companion.changeHp(-10000);
		companion.setState((short) 8);
		for (int i = 0; i < 100 && !companion.hasFlag(256); i++) {
			GameHarness.tick(1);
		}
		assertTrue(companion.hasFlag(256));
		int hp = hero.stats[4], x = hero.attrs[8], y = hero.attrs[9];

		saveFirstSlot();
		assertTrue(GameWorld.slotUsed[0]);
		assertNotEquals(EMPTY, GameWorld.getSlotLabels()[0]);
		assertTrue(GameWorld.getSlotLabels()[0].indexOf("\u7b49\u7ea73") >= 0);
		answer(GameHarness.FIRE);

		loadFromTitle(GameHarness.LEFT);
		assertEquals(GameWorld.STATE_PLAY, GameWorld.screenState);
		assertEquals(-1, MenuScreen.getScreenId());
		hero = GameWorld.hero;
		assertEquals(3, hero.stats[0]);
		assertEquals(hp, hero.stats[4]);
		assertEquals(x, hero.attrs[8]);
		assertEquals(y, hero.attrs[9]);
		assertTrue(GameWorld.findActor(8).hasFlag(256));
		assertEquals(8, GameWorld.findActor(8).attrs[3]);
		// Actor 3 was left alone, so its flag must stay clear after the load.
		assertFalse(GameWorld.findActor(3).hasFlag(256));
		GameHarness.tick(5);
		assertEquals(GameWorld.STATE_PLAY, GameWorld.screenState);
	}

	@Test
	public void loadingTheEmptySlotShowsNoSaveNotice() throws Exception {
		saveFirstSlot();
		answer(GameHarness.FIRE);
		loadFromTitle(GameHarness.RIGHT);
		assertTrue(MenuScreen.dialogActive);
		assertTrue(MenuScreen.noSaveShown);
		assertEquals(13, MenuScreen.getScreenId());
		assertEquals(GameWorld.STATE_TITLE, GameWorld.screenState);
		answer(GameHarness.FIRE);
		GameHarness.tick(1);
		assertFalse(MenuScreen.noSaveShown);
		assertEquals(13, MenuScreen.getScreenId());
	}

	@Test
	public void aTapOnTheSecondSlotSelectsItAndASecondTapLoadsIt() throws Exception {
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameWorld.slotUsed[1]);
		answer(GameHarness.FIRE);
		GameHarness.toTitle();
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(13, MenuScreen.getScreenId());
		short[] slot = IconDrawer.getRect(1, 3);
		for (int tap = 0; tap < 2; tap++) {
			assertEquals(GameWorld.STATE_TITLE, GameWorld.screenState);
			// Taps the centre of rect (1,3), found as left + width / 2 and top + height / 2.
			GameHarness.world.pointerPressed(slot[0] + slot[2] / 2, slot[1] + slot[3] / 2);
			GameHarness.tick(1);
		}
		GameHarness.finishLoading();
		assertFalse(MenuScreen.dialogActive);
		assertEquals(GameWorld.STATE_PLAY, GameWorld.screenState);
		assertEquals(2, GameWorld.saveSlot);
	}

	@Test
	public void savingOverAUsedSlotAsksAndCancelKeepsTheOldSave() throws Exception {
		saveFirstSlot();
		answer(GameHarness.FIRE);
		byte[] first = record(1);
		// Lowering HP makes the next save's bytes differ, which the final inequality relies on.
		GameWorld.hero.changeHp(-40);

		GameHarness.press(GameHarness.FIRE);
		// SOFT_RIGHT declines the overwrite question, and SOFT_LEFT confirms it further down.
		answer(GameHarness.SOFT_RIGHT);
		assertFalse(MenuScreen.dialogActive);
		assertArrayEquals(first, record(1));
		assertEquals(111, MenuScreen.getScreenId());

		GameHarness.press(GameHarness.FIRE);
		answer(GameHarness.SOFT_LEFT);
		assertTrue(MenuScreen.dialogActive); // the success notice
		assertFalse(java.util.Arrays.equals(first, record(1)));
	}

	@Test
	public void savingIsRefusedWhileATriggerHoldsTheHero() throws Exception {
		// Placing the hero at (360,500), inside the arena trigger's box, lets it claim him within
		// two ticks; saveFlags[60] then becomes 1, and the save is refused.
		GameWorld.hero.setPosition((short) 360, (short) 500);
		GameHarness.tick(2);
		assertNotNull(Trigger.current);
		assertEquals(1, GameWorld.saveFlags[60]);

		saveFirstSlot();
		assertTrue(MenuScreen.dialogActive);
		assertFalse(GameWorld.slotUsed[0]);
		assertEquals(EMPTY, GameWorld.getSlotLabels()[0]);
		answer(GameHarness.FIRE);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(-1, MenuScreen.getScreenId());
		assertEquals(GameWorld.STATE_PLAY, GameWorld.screenState);
	}

	@Test
	public void unreadableSaveShowsLoadErrorAndStaysOnTheLoadScreen() throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		new java.io.DataOutputStream(bytes).writeUTF("\u7b2c1\u5173"); // a label and nothing more
		// Stored as record 1, this truncated record is what the first slot loads.
		putRecord(bytes.toByteArray());
		loadFromTitle(GameHarness.LEFT);
		assertTrue(MenuScreen.dialogActive);
		assertTrue(MenuScreen.loadErrorShown);
		assertEquals(13, MenuScreen.getScreenId());
		assertEquals(GameWorld.STATE_TITLE, GameWorld.screenState);
	}
}
