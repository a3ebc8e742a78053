import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {

	/** Continue straight after a launch reopens the saved level from its score. */
	@Test
	public void continueAtLaunchReopensTheSavedLevel() throws Exception {
		ArcherCanvas canvas = Game.start();
		Game.savedProgress(canvas, 3, 700);
		assertTrue(canvas.menuScreen.hasContinue);
		Game.key(canvas, Game.UP);
		Game.key(canvas, Game.UP);
		assertEquals(6, canvas.menuScreen.selectedIndex); // wraps past Continue to Exit
		Game.key(canvas, Game.DOWN);
		assertEquals(0, canvas.menuScreen.selectedIndex);
		Game.key(canvas, Game.FIRE);
		Game.waitFor(() -> canvas.state == 5 && !canvas.loading);
		assertEquals(3, canvas.level);
		assertEquals(700, Game.getInt(canvas, "score"));
		assertEquals(8, Game.shotsLeft(canvas));
		assertEquals(0x283593, Game.pixel(canvas, 120, 160)); // the overlay shown on Continue
	}

}
