import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest {
	@Test
	public void startsOnTheGameCanvasAtFullScreenSize() throws Exception {
		GameWorld world = GameHarness.boot();
		assertTrue(GameHarness.isCurrent());
		assertEquals(240, world.getWidth());
		assertEquals(320, world.getHeight());
	}
}
