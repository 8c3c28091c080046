import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Stage 0's speech bubble script (DialogScript id 2) and its cutscene (EventTrigger id 11). */
public class DialogTest {
	private GameWorld world;
	private Graphics screen;

	@Before
	public void newGame() throws Exception {
		world = GameHarness.boot();
		MenuScreen.dialogActive = false;
		GameHarness.newGame();
		screen = Image.createImage(240, 320).getGraphics();
	}

	/** One tick and one frame: the bubble's paging is worked out while it is drawn. */
	private void frame() {
		GameHarness.tick(1);
		world.paint(screen);
	}

	/** Pages of two 114 px lines that text 0 takes in the bubble's font; it breaks before character 12. */
	private static int pagesOfText0() {
		String text = GameWorld.getText(0);
		int lines = 0, x = 114;
		for (int i = 0; i < text.length(); i++) {
			int width = Layout.font.charWidth(text.charAt(i));
			if (i == 12 || x + width > 114) {
				lines++;
				x = 0;
			}
			x += width;
		}
		return (lines + 1) / 2;
	}

	@Test
	public void scriptShowsItsStepsAppliesItsEventAndEnds() {
		DialogScript script = (DialogScript) GameWorld.findActor(2);
		GameWorld.hero.setPosition((short) 230, (short) 200);
		frame();
		assertEquals(1, script.attrs[3]);
		assertEquals(2, script.speakerIndex);
		assertSame(GameWorld.findActor(1), GameWorld.npcs[2]);
		assertEquals(0, script.textId);
		// each page shows for 11 ticks and turns on the 12th; after the last one the bubble hides
		for (int i = 1; i < 12 * pagesOfText0(); i++) {
			frame();
		}
		assertTrue(script.active);
		frame();
		assertFalse(script.active);
		assertEquals(0, script.textId);
		assertEquals(0, GameWorld.variables[0]);

		for (int i = 0; i < 40 && script.speakerIndex == 2; i++) {
			frame();
		}
		assertEquals(1, script.speakerIndex);
		assertEquals(1, script.textId);
		assertEquals(1, GameWorld.variables[0]);
		for (int i = 0; i < 40 && script.attrs[3] == 1; i++) {
			frame();
		}
		assertEquals(0, script.attrs[3]);
		assertEquals(1, GameWorld.variables[0]);
	}

	@Test
	public void scriptWaitsForTheHeroInsideItsBox() {
		DialogScript script = (DialogScript) GameWorld.findActor(2);
		GameWorld.hero.setPosition((short) 120, (short) 200);
		for (int i = 0; i < 5; i++) {
			frame();
		}
		assertEquals(0, script.attrs[3]);
		GameWorld.hero.setPosition((short) 272, (short) 244);
		frame();
		assertEquals(1, script.attrs[3]);
	}

	@Test
	public void cutsceneMovesPathsAtTheirStepTimesThenHandsBackControl() {
		Hero hero = GameWorld.hero;
		Actor watcher = GameWorld.findActor(12);
		hero.setPosition((short) 240, (short) 344);
		GameHarness.tick(1);
		assertSame(GameWorld.findActor(11), GameWorld.activeTrigger);
		// the first cutscene tick plays step 0: the records at time 0
		GameHarness.tick(1);
		assertTrue(GameWorld.inputLocked);
		assertEquals(300, watcher.attrs[8]);
		assertEquals(340, watcher.attrs[9]);
		// step 18 is record time 6, halfway from record 0 (time 0) to record 1 (time 12); neither
		// the keys nor the soft keys (game menu, save screen) act meanwhile
		GameHarness.hold(GameHarness.LEFT, 7);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.hold(GameHarness.LEFT, 5);
		assertEquals(-1, MenuScreen.getScreenId());
		assertEquals(240, hero.attrs[8]);
		assertEquals(280, watcher.attrs[8]);
		assertEquals(370, watcher.attrs[9]);
		GameHarness.tick(18);
		assertEquals(260, watcher.attrs[8]);
		assertEquals(400, watcher.attrs[9]);

		for (int i = 0; i < 100 && GameWorld.inputLocked; i++) {
			GameHarness.tick(1);
		}
		assertFalse(GameWorld.inputLocked);
		int steps = GameWorld.stepCount;
		GameHarness.tick(10);
		assertEquals(steps, GameWorld.stepCount);
		assertFalse(GameWorld.inputLocked);
		GameHarness.hold(GameHarness.LEFT, 6);
		assertTrue(hero.attrs[8] < 240);
	}
}
