/*
 * Drives the game canvas through the Game helper from saved progress at level 15 to a won game,
 * then through the name box into the score table and the SCORE record store. It checks that an
 * empty name is refused and that the menu comes back with no continue option.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class WinTest {

	/** Clearing level 15 wins; the name box enters the score in the saved table. */
	@Test
	public void winAfterLevelFifteenEntersTheScoreTable() throws Exception {
		ArcherCanvas canvas = Game.start();
		Game.savedProgress(canvas, 15, 1000);
		canvas.menuScreen.selectedIndex = 0;
		Game.key(canvas, Game.FIRE);
		Game.waitFor(() -> canvas.state == 5 && !canvas.loading);
		Game.key(canvas, Game.FIRE);
		Game.key(canvas, Game.FIRE);
		Game.waitFor(() -> Game.subState(canvas) == 0);
		// Everything but the last shot's end is already done.
		Game.set(canvas, "targetHealth", new byte[5]);
		Game.set(canvas, "boxHealth", new byte[5]);
		// A weak shot is enough, as every target and box health entry is already zero.
		Game.weakShot(canvas);
		Game.waitFor(() -> canvas.state == 4);
		assertTrue((Boolean) Game.get(canvas, "levelWon"));
		Game.waitFor(() -> canvas.frameCount > 20); // the end screen takes input
		Game.key(canvas, Game.FIRE);
		Game.waitFor(() -> Game.current() instanceof TextBox);
		TextBox nameBox = (TextBox) Game.current();
		Command ok = (Command) Game.get(canvas, "okCommand");
		canvas.commandAction(ok, nameBox);
		assertSame(nameBox, Game.current()); // no name, no entry
		nameBox.setString("ROBIN");
		canvas.commandAction(ok, nameBox);
		Game.waitFor(() -> Game.current() == canvas);
		assertEquals("ROBIN", canvas.scoreNames[0]);
		assertEquals(1000, canvas.scoreValues[0]);
		// Record 1 must hold the score as an int followed by the name as UTF.
		DataInputStream saved = Game.record("SCORE", 1);
		assertEquals(1000, saved.readInt());
		assertEquals("ROBIN", saved.readUTF());
		// A finished game leaves no run to continue.
		assertFalse(canvas.menuScreen.hasContinue);
		Game.waitFor(() -> canvas.state == 0 && canvas.menuScreen.state == 1);
	}

}
