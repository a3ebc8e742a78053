import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** How a level ends: cleared, lost, or won after the last. */
public class LevelTest {
	private static ArcherCanvas canvas;

	@BeforeClass
	public static void launch() {
		canvas = Game.start();
	}

	@After
	public void backToMenu() {
		Game.toMenu(canvas);
	}

	private static void loseLevel() {
		while (canvas.state == 1) {
			Game.weakShot(canvas);
			Game.backToArcher(canvas);
		}
		assertEquals(4, canvas.state);
		Game.waitFor(() -> canvas.frameCount > 25); // the buttons are up and input is taken
	}

	/** Two hits clear level 1; level 2 is built and Continue saved at it. */
	@Test
	public void clearedLevelLeadsToTheNextAndIsSaved() throws Exception {
		Game.play(canvas);
		Game.drag(canvas, 110, 200, 41, 212);
		Game.backToArcher(canvas);
		Game.drag(canvas, 110, 200, 41, 212);
		Game.waitFor(() -> canvas.state == 3);
		// setupLevel passes through subState 0; 1, scrolling over the new level, comes once it is built.
		Game.waitFor(() -> canvas.level == 2 && canvas.state == 1 && Game.subState(canvas) == 1);
		assertEquals(4, Game.shotsLeft(canvas));
		Game.waitFor(() -> Game.record("level", 1).readInt() == 2);
		DataInputStream saved = Game.record("level", 1);
		assertEquals(2, saved.readInt());
		assertEquals(400, saved.readInt());
	}

	/** Out of shots, the handset vibrates; Try again and Menu by tap or keys. */
	@Test
	public void lossOffersTryAgainAndMenu() {
		Game.play(canvas);
		String printed = Game.printed(LevelTest::loseLevel);
		assertTrue(printed.contains("startVibra"));
		assertFalse(Game.getInt(canvas, "score") != 0);
		Game.tap(canvas, 120, 206);            // Try again
		// setupLevel enters state 1 midway and restores the 240-wide view as its last step.
		Game.waitFor(() -> canvas.state == 1 && ArcherCanvas.viewWidth == 240);
		assertEquals(5, Game.shotsLeft(canvas));
		assertEquals(1, canvas.level);
		loseLevel();
		Game.key(canvas, Game.DOWN);
		Game.key(canvas, Game.FIRE);           // Menu
		Game.waitFor(() -> canvas.state == 0 && canvas.menuScreen.state == 1);
	}

}
