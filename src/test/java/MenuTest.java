import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The HUD over play and the in-game menu (screen 14) with its upgrade page (24) and options (9),
 * in a freshly started stage 0.
 */
public class MenuTest {
	private static final int DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE, SOFT_LEFT = GameHarness.SOFT_LEFT, SOFT_RIGHT = GameHarness.SOFT_RIGHT;
	private Hero hero;

	@Before
	public void startStage() throws Exception {
		GameHarness.newGame();
		assertEquals(GameWorld.STATE_PLAY, GameWorld.screenState);
		hero = GameWorld.hero;
	}

	private static void press(int key) {
		GameHarness.press(key);
	}

	/** Left soft opens the game menu; entry 0..3 (status, skills, upgrade, options) is chosen with FIRE. */
	private static void openMenuEntry(int entry) {
		press(SOFT_LEFT);
		assertEquals(14, MenuScreen.getScreenId());
		MenuScreen.menuCursor[0] = 0; // the menu keeps its cursor between visits
		for (int i = 0; i < entry; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	private static void openOptionsRow(int row) {
		openMenuEntry(3);
		assertEquals(9, MenuScreen.getScreenId());
		for (int i = 0; i < row; i++) {
			press(DOWN);
		}
	}

	/** Ticks until the open dialog has grown to full size and takes keys. */
	private static void dialogGrown() {
		assertTrue(MenuScreen.dialogActive);
		GameHarness.tick(8);
	}

	private static String dialogTitle() throws Exception {
		Field title = MenuScreen.class.getDeclaredField("dialogTitle");
		title.setAccessible(true);
		return (String) title.get(null);
	}

	/** Pixels of the HP bar image's colour in a row through the bar (HUD rect 3,4; the bar is 5 px down). */
	private static int litHpPixels() {
		short[] rect = IconDrawer.getRect(3, 4);
		Image screen = Image.createImage(240, 320);
		GameHarness.world.paint(screen.getGraphics());
		int[] row = new int[rect[2]];
		screen.getRGB(row, 0, rect[2], rect[0], rect[1] + 7, rect[2], 1);
		int lit = 0;
		for (int i = 0; i < row.length; i++) {
			if ((row[i] & 0xffffff) == 0xd02020) {
				lit++;
			}
		}
		return lit;
	}

	@Test
	public void hudHpBarShowsTheHerosHp() {
		int full = litHpPixels();
		// the bar is as long as max HP against 1000, lit in proportion to HP
		assertEquals(MenuScreen.hpImage.getWidth() * 300 / 1000, full);
		hero.changeHp(-150);
		assertEquals(full * 150 / 300, litHpPixels());
	}

	/** A dialog's marked text: what follows a grade's icon row is drawn after the row. */
	@Test
	public void textAfterAGradeIconRowFollowsTheRow() {
		Image image = Image.createImage(240, 40);
		GameUtils.drawMarkedText(image.getGraphics(), "[/x=E]W", 0, 100, 0, 140, 40, Graphics.TOP | Graphics.LEFT);
		int[] belowIcon = new int[240 * 26]; // grade E: one 8 px icon on rows 6..13
		image.getRGB(belowIcon, 0, 240, 0, 14, 240, 26);
		int leftmost = 240;
		for (int i = 0; i < belowIcon.length; i++) {
			if ((belowIcon[i] & 0xffffff) != 0xffffff) {
				leftmost = Math.min(leftmost, i % 240);
			}
		}
		// the text starts at 101 and the row is 9 px wide; the letter's outline is 1 px left of it
		assertTrue("leftmost " + leftmost, leftmost >= 101 + 9 - 1 && leftmost < 240);
	}

	@Test
	public void upgradeWithoutGoldShowsTheNoticeAndWaitsForIt() throws Exception {
		openMenuEntry(2);
		press(FIRE);
		assertTrue(MenuScreen.dialogActive);
		assertEquals("没有足够的技能点", dialogTitle());
		assertEquals(0, hero.stats[52]);
		dialogGrown();
		press(FIRE);
		assertFalse(MenuScreen.dialogActive);
		assertEquals(3, MenuScreen.dialogResult);
		// once the notice has its result the page takes keys again
		hero.addGold(100);
		press(FIRE);
		assertTrue(hero.stats[52] > 0);
		assertEquals(24, MenuScreen.getScreenId());
	}

	@Test
	public void optionsSwitchTheMinimap() {
		openOptionsRow(1);
		press(RIGHT);
		assertFalse(GameWorld.panelOpen);
		press(LEFT);
		assertTrue(GameWorld.panelOpen);
		assertEquals(9, MenuScreen.getScreenId());
	}

	@Test
	public void returnToMainMenuIsConfirmedFirstAndANewGameStartsWithTheStartingSkills() throws Exception {
		// upgrade page row 2 is skill 1, whose level 1 costs 50: held, FIRE pays 1, 2, 3... a tick
		hero.addGold(100);
		openMenuEntry(2);
		press(DOWN);
		press(DOWN);
		GameHarness.hold(FIRE, 12);
		assertEquals(1, AnimTable.getLevel(1));
		dialogGrown();
		press(FIRE);
		press(SOFT_RIGHT);
		MenuScreen.menuCursor[0] = 3; // the options
		press(FIRE);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		dialogGrown();
		press(SOFT_RIGHT);
		assertEquals(2, MenuScreen.dialogResult);
		assertFalse(MenuScreen.dialogActive);
		assertEquals(9, MenuScreen.getScreenId());
		assertEquals(GameWorld.STATE_PLAY, GameWorld.screenState);

		press(FIRE);
		dialogGrown();
		press(FIRE);
		assertEquals(GameWorld.STATE_TITLE, GameWorld.screenState);
		assertEquals(-1, MenuScreen.getScreenId());
		assertNull(GameWorld.hero);
		press(FIRE);
		GameHarness.finishLoading();
		for (int skill = 0; skill < 4; skill++) {
			assertEquals(0, AnimTable.getLevel(skill));
		}
	}
}
