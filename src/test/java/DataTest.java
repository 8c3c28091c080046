import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The generated data files, the placeholder art and what stage 0 holds. */
public class DataTest {
	private static final File BIN = new File("src/main/resources/bin");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generatorRewritesTheCommittedFilesByteForByte() throws Exception {
		File out = tmp.getRoot();
		DataGen.main(new String[] { out.getPath() });
		String[] written = out.list();
		Arrays.sort(written);
		String[] committed = BIN.list();
		Arrays.sort(committed);
		assertArrayEquals("the same file names", committed, written);
		for (String name : written) {
			assertArrayEquals(name, Files.readAllBytes(new File(BIN, name).toPath()), Files.readAllBytes(new File(out, name).toPath()));
		}
	}

	@Test
	public void everyPlaceholderImageLoads() throws Exception {
		GameHarness.boot();
		for (String name : BIN.list()) {
			if (name.endsWith(".png")) {
				assertNotNull(name, GameUtils.loadImage(name.substring(0, name.length() - 4)));
			}
		}
	}

	@Test
	public void levelLoaderReadsTheFlyerPaths() throws Exception {
		GameHarness.boot();
		assertNotNull(LevelLoader.offsetTable);
		assertNotNull(LevelLoader.pathTable);
		// flyer.bin: one square of five (x, y) points, one path walking it once with animation 3
		assertArrayEquals(new short[] { 0, 0, 48, 0, 48, 48, 0, 48, 0, 0 }, LevelLoader.offsetTable[0]);
		assertArrayEquals(new short[] { 0, 1, 3 }, LevelLoader.pathTable[0][0]);
	}

	@Test
	public void stageZeroHoldsEveryActorClass() throws Exception {
		GameHarness.newGame();
		Set<Class<?>> classes = new HashSet<Class<?>>();
		Set<Integer> trapModes = new HashSet<Integer>();
		for (Actor actor : GameWorld.actors) {
			if (actor != null) {
				classes.add(actor.getClass());
				if (actor instanceof Trap) {
					trapModes.add((int) actor.attrs[0]); // class ids 4 and 5 make Trap(0) and Trap(1)
				}
			}
		}
		Class<?>[] design = { Hero.class, Monster.class, Tower.class, Trap.class, Platform.class, Companion.class, Camera.class,
				Trigger.class, EventTrigger.class, DialogScript.class, ChaserSprite.class, Character.class, HeroSprite.class,
				WatcherSprite.class };
		for (Class<?> c : design) {
			assertTrue(c.getName(), classes.contains(c));
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(4, 5)), trapModes);
	}
}
