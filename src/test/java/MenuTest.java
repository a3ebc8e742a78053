import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu screens, each reached by keys or by a tap from the main menu. */
public class MenuTest {
	private static final int MENU_BG = 0xF3E5C0, SELECTED = 0xFFC107, BUTTON = 0x8B4513, OFF = 0x757575;
	private static ArcherCanvas canvas;
	private static int firstMenuState;

	@BeforeClass
	public static void launch() throws Exception {
		canvas = Game.launchCanvas();
		firstMenuState = canvas.menuScreen.state;
		// The score table a later run finds, written before anyone looks at it.
		for (int i = 1; i <= 5; i++)
			Game.writeRecord("SCORE", i, 600 - i * 100, "P" + i);
		Game.waitFor(() -> canvas.menuScreen.state == 1);
	}

	@After
	public void backToMainMenu() {
		Game.key(canvas, Game.POUND);
		assertEquals(1, canvas.menuScreen.state);
	}

	/** Moves the selection down to the given button and fires. */
	private static void choose(int index) {
		for (int i = 0; i < 7 && canvas.menuScreen.selectedIndex != index; i++)
			Game.key(canvas, Game.DOWN);
		Game.key(canvas, Game.FIRE);
	}

	/** The game opens on the splash, which gives way to the main menu by itself. */
	@Test
	public void splashGivesWayToTheMainMenu() {
		assertEquals(0, firstMenuState);
		assertEquals(1, canvas.menuScreen.state);
		assertEquals(SELECTED, Game.pixel(canvas, 120, 104)); // Play, selected
		assertEquals(BUTTON, Game.pixel(canvas, 120, 141));   // High scores
	}

	/** 2 and 8 move and wrap, 5 opens the selection, and a tap opens a button. */
	@Test
	public void mainMenuMovesByKeysAndOpensByFireOrTap() {
		canvas.menuScreen.selectedIndex = 1;
		Game.key(canvas, Game.UP);
		assertEquals(6, canvas.menuScreen.selectedIndex); // past Play, no Continue: Exit
		Game.key(canvas, Game.DOWN);
		assertEquals(1, canvas.menuScreen.selectedIndex);
		Game.key(canvas, Game.UP);
		Game.key(canvas, Game.UP);
		Game.key(canvas, Game.FIRE);
		assertEquals(5, canvas.menuScreen.state);          // About
		Game.key(canvas, Game.POUND);
		Game.tap(canvas, 110, 215);                         // Help
		assertEquals(4, canvas.menuScreen.state);
	}

	/** The five entries saved in the record store, Home returns. */
	@Test
	public void highScoresListTheFiveSavedEntries() {
		choose(2);
		assertEquals(2, canvas.menuScreen.state);
		assertArrayEquals(new String[] { "P1", "P2", "P3", "P4", "P5" }, canvas.scoreNames);
		assertArrayEquals(new int[] { 500, 400, 300, 200, 100 }, canvas.scoreValues);
		assertNotEquals(MENU_BG, Game.pixel(canvas, 35, 75)); // the name heading
		Game.tap(canvas, 200, 305);
		assertEquals(1, canvas.menuScreen.state);
	}

	/** The settings in force are shown and toggled by 5 and by a tap. */
	@Test
	public void optionsToggleSoundAndVibrationByKeyAndTap() {
		choose(3);
		assertEquals(SELECTED, Game.pixel(canvas, 120, 160)); // sound on, focused
		Game.key(canvas, Game.FIRE);
		assertFalse(canvas.menuScreen.soundOn);
		Game.key(canvas, Game.DOWN);
		Game.key(canvas, Game.FIRE);
		assertFalse(canvas.menuScreen.vibrateOn);
		assertEquals(OFF, Game.pixel(canvas, 120, 160));      // sound off
		assertEquals("", Game.printed(() -> canvas.midlet.vibrate()));
		Game.tap(canvas, 120, 200);
		assertTrue(canvas.menuScreen.vibrateOn);
		assertTrue(Game.printed(() -> canvas.midlet.vibrate()).contains("startVibra"));
		Game.tap(canvas, 120, 160);
		assertTrue(canvas.menuScreen.soundOn);
	}

	/** The help text scrolls by 2/8 and by dragging, never past either end. */
	@Test
	public void helpScrollsByKeysAndDragsWithinItsText() {
		choose(4);
		Button panel = canvas.menuScreen.helpPanel;
		int top = panel.y;
		int bottom = panel.y - (canvas.menuScreen.helpLineCount * TextWrap.lineHeight - panel.height);
		assertTrue(bottom < top);
		assertEquals(MENU_BG, Game.pixel(canvas, 120, top - 4));          // no up mark
		assertNotEquals(MENU_BG, Game.pixel(canvas, 120, top + panel.height + 4)); // down mark
		for (int i = 0; i < 12; i++)
			Game.key(canvas, Game.DOWN);
		assertEquals(bottom, panel.scrollY);
		assertNotEquals(MENU_BG, Game.pixel(canvas, 120, top - 4));
		Game.drag(canvas, 120, 240, 120, 250);
		assertEquals(bottom + 10, panel.scrollY);
		Game.drag(canvas, 120, 80, 120, 280);
		assertEquals(top, panel.scrollY);
		Game.drag(canvas, 120, 280, 120, 60);
		assertEquals(bottom, panel.scrollY);
		Game.key(canvas, Game.UP);
		assertEquals(bottom + TextWrap.lineHeight, panel.scrollY);
	}

	/** The about screen, left by Home. */
	@Test
	public void aboutShowsAndHomeReturns() {
		choose(5);
		assertEquals(5, canvas.menuScreen.state);
		assertEquals(0x5D4037, Game.pixel(canvas, 120, 160)); // the about image
		Game.tap(canvas, 200, 305);
		assertEquals(1, canvas.menuScreen.state);
	}

}
