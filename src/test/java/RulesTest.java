/*
 * Runs one game, launched once for the whole class, and checks its rules by reaching into the
 * canvas's fields and methods through Game's reflection helpers. launch records what the first run
 * left in the record stores before any test writes to them, then starts level 1. level and
 * shootTipAt park the canvas in state 2, where it is only drawn, while they change its fields.
 * shootTipAt then hands it back to state 1 with subState 3, so the loop flies the prepared arrow.
 * The tests share one canvas and one set of stores, so each sets up the level or scores it needs
 * and does not rely on test order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on a running game. */
public class RulesTest {
	private static ArcherCanvas canvas;
	/**
	 * Snapshot of the first run, checked later by scoresAndProgressLoadOnFirstAndLaterRuns after
	 * other tests have overwritten these stores.
	 */
	private static int firstScoreRecords;
	private static String[] firstNames;
	private static int[] firstValues;
	private static int firstLevel, firstScore;
	private static boolean firstContinue;

	@BeforeClass
	public static void launch() throws Exception {
		canvas = Game.start();
		// What a first run leaves, read before any test writes.
		firstScoreRecords = RecordStore.openRecordStore("SCORE", true).getNumRecords();
		// Cloned because highScoresInsertInOrderWithTiesBelow and loadScores write into the
		// canvas's arrays in place.
		firstNames = canvas.scoreNames.clone();
		firstValues = canvas.scoreValues.clone();
		DataInputStream progress = Game.record("level", 1);
		firstLevel = progress.readInt();
		firstScore = progress.readInt();
		firstContinue = canvas.menuScreen.hasContinue;
		Game.play(canvas);
	}

	/**
	 * sinScaled is static, so the class itself is the call target; 90 degrees gives 16384 and 30
	 * gives 8192.
	 */
	private static int sin(int angle) {
		return (Integer) Game.call(ArcherCanvas.class, "sinScaled", angle);
	}

	private static int angle(int x1, int y1, int x2, int y2) {
		return (Integer) Game.call(ArcherCanvas.class, "angleBetween", x1, y1, x2, y2);
	}

	private static int score() {
		return Game.getInt(canvas, "score");
	}

	private static void level(int level) {
		// A cleared level in state 3 would count on to the next one. Switching to state 2 and
		// waiting a frame stops that before setupLevel rebuilds.
		if (canvas.state == 3) {
			canvas.state = 2; // drawn only: no count to the next level
			Game.frames(1);
		}
		canvas.setupLevel(level);
	}

	/**
	 * Freezes play, then sends a level arrow (frame 23, 40x3) whose tip is at
	 * (tipX, tipY) after its next tick, and waits until it has stopped and the
	 * shot is counted, with shotsLeft shots left: subState 4 comes a line
	 * before the count.
	 */
	private static void shootTipAt(int tipX, int tipY, int shotsLeft) {
		canvas.state = 2; // drawn only: the loop leaves play alone
		Game.frames(1);
		// Example: a 40-wide frame puts its centre 20 left of the tip, so tipX 300 gives centreX
		// 280. The arrow starts 16 px further back, at 264, and angle 0 with power 8 carries it 16
		// px in one tick, to centre 280 and tip 300.
		int centerX = tipX - 20, centerY = tipY - 2;
		Game.set(canvas, "arrowFrame", 23);
		Game.set(canvas, "launchAngle", 0);
		Game.set(canvas, "launchPower", 8); // 16 px a tick
		Game.set(canvas, "flightTicks", 0);
		Game.set(canvas, "launchX", centerX - 16);
		Game.set(canvas, "launchY", centerY);
		Game.set(canvas, "arrowX", centerX - 16);
		Game.set(canvas, "arrowY", centerY);
		Game.set(canvas, "arrowDeltaX", 0);
		Game.set(canvas, "arrowDeltaY", 0);
		Game.set(canvas, "arrowLanded", false);
		Game.set(canvas, "focusX", tipX);
		// Centres the 240-wide view on the tip, clamped at the world's left edge.
		Game.set(ArcherCanvas.class, "cameraX", Math.max(0, tipX - 120));
		Game.set(canvas, "subState", 3);
		canvas.state = 1;
		// Both are awaited because subState 4 appears one line before the shot is counted.
		Game.waitFor(() -> Game.subState(canvas) == 4 && Game.shotsLeft(canvas) == shotsLeft);
	}

	@Test
	public void sineAngleAndDistanceFollowTheirTables() {
		assertEquals(8192, sin(30));
		assertEquals(-8192, sin(210));
		assertEquals(-8192, sin(-30));
		assertEquals(8192, sin(390));
		assertEquals(0, sin(-360));
		assertEquals(16384, sin(90));
		assertEquals(27, angle(0, 0, 100, 50));
		assertEquals(207, angle(0, 0, -100, -50));
		assertEquals(0, angle(5, 5, 5, 5));
		assertEquals(45, angle(0, 0, 30, 30));
		assertEquals(90, angle(0, 0, 0, 40));
		assertEquals(180, angle(0, 0, -40, 0));
		assertEquals(270, angle(0, 0, 0, -40));
		assertEquals(112, Game.call(ArcherCanvas.class, "projectedDistance", 0, 0, 100, 50, 27));
		assertEquals(40, Game.call(ArcherCanvas.class, "projectedDistance", 0, 0, 0, -40, 270));
	}

	/** The tip's height picks the band of rings and its depth the ring. */
	@Test
	public void targetRingsScoreByTipPosition() {
		level(1);
		Point target = ((Point[]) Game.get(canvas, "targetPositions"))[0];
		byte[] health = (byte[]) Game.get(canvas, "targetHealth");
		// Each case is {dx, dy, points} from the target's top-left corner; 0 means a miss. Health
		// is reset to 9 and shots to 20, so every shot ends with 19 left and a hit takes exactly
		// one health.
		int[][] cases = { { 22, 50, 500 }, { 60, 50, 300 }, { 20, 30, 400 }, { 12, 18, 100 },
				{ 20, 12, 200 }, { 25, 5, 100 }, { 5, 50, 0 }, { 20, 120, 0 } };
		for (int[] c : cases) {
			health[0] = 9;
			Game.set(canvas, "shotsLeft", 20);
			int before = score();
			shootTipAt(target.x + c[0], target.y + c[1], 19);
			String at = "tip at +" + c[0] + ",+" + c[1];
			assertEquals(at, c[2], score() - before);
			assertEquals(at, c[2] > 0 ? 8 : 9, health[0]);
			if (c[2] == 500)
				assertEquals(4, Game.getInt(canvas, "effectType"));
		}
	}

	/** Gold packs pay, boards, toys and boxes stop, apples pay and clear, pickups add shots. */
	@Test
	public void objectsScoreStopOrAddShots() {
		level(1);
		Point pack = ((Point[]) Game.get(canvas, "goldPacks"))[0];
		// A pack pays 100, and its x set to -1 marks it as taken.
		shootTipAt(pack.x + 15, pack.y + 15, 4);
		assertEquals(100, score());
		assertEquals(-1, pack.x);

		level(4);
		Point board = (Point) Game.get(canvas, "boardPosition");
		shootTipAt(board.x + 10, board.y + 10, 4);
		// The board stops the arrow, so its tip never reaches the aimed point.
		assertTrue(Game.getInt(canvas, "arrowX") < board.x + 10);

		level(6);
		Point toy = (Point) Game.get(canvas, "toyPosition");
		shootTipAt(toy.x + 10, toy.y + 30, 4);
		assertTrue(Game.getInt(canvas, "arrowX") < toy.x + 10);

		level(7);
		Point box = ((Point[]) Game.get(canvas, "boxPositions"))[0];
		Point apple = ((Point[]) Game.get(canvas, "applePositions"))[0];
		int before = score();
		// The box pays nothing. The apple then pays 500 and zeroes boxHealth[0], which clears the
		// level and moves it to state 3.
		shootTipAt(box.x + 5, box.y + 20, 3);
		assertEquals(before, score());
		shootTipAt(apple.x + 5, apple.y + 20, 2);
		assertEquals(before + 500, score());
		assertEquals(0, ((byte[]) Game.get(canvas, "boxHealth"))[0]);
		Game.waitFor(() -> canvas.state == 3);

		level(15);
		Point pickup = ((Point[]) Game.get(canvas, "addArrowPositions"))[0];
		byte[] pickups = (byte[]) Game.get(canvas, "addArrowState");
		int kind = pickups[0];
		// Level 15 is taken to start with 10 shots. The shot costs one, and the pickup adds 3 when
		// its kind is 0 and 5 otherwise.
		shootTipAt(pickup.x + 10, pickup.y + 10, 10 + (kind == 0 ? 3 : 5) - 1);
		assertTrue(pickups[0] >= 10); // collected, floating away or gone
	}

	@Test
	public void levelIsClearedWhenNoTargetOrAppleHasHealthLeft() {
		level(1);
		// Level 1 has one target and no apples, so zeroing that target's health is enough to clear
		// it.
		assertFalse((Boolean) Game.call(canvas, "isLevelCleared"));
		((byte[]) Game.get(canvas, "targetHealth"))[0] = 0;
		assertTrue((Boolean) Game.call(canvas, "isLevelCleared"));
		// On level 9 every one of the three apples must be at 0. On level 13 a spent target alone
		// does not clear the level.
		level(9);
		byte[] apples = (byte[]) Game.get(canvas, "boxHealth");
		apples[0] = 0;
		apples[1] = 0;
		assertFalse((Boolean) Game.call(canvas, "isLevelCleared"));
		apples[2] = 0;
		assertTrue((Boolean) Game.call(canvas, "isLevelCleared"));
		level(13);
		((byte[]) Game.get(canvas, "targetHealth"))[0] = 0;
		assertFalse((Boolean) Game.call(canvas, "isLevelCleared"));
	}

	private static void enterHighScore(int score, String name) {
		// checkHighScore puts up a TextBox for the name. Firing the OK command on it stores the
		// entry and shows the canvas again.
		Game.call(canvas, "checkHighScore", score);
		Game.waitFor(() -> Game.current() instanceof TextBox);
		TextBox box = (TextBox) Game.current();
		box.setString(name);
		canvas.commandAction((Command) Game.get(canvas, "okCommand"), box);
		Game.waitFor(() -> Game.current() == canvas);
	}

	/** A new score bubbles up past lower ones, stays under an equal one, and is saved. */
	@Test
	public void highScoresInsertInOrderWithTiesBelow() throws Exception {
		canvas.state = 4;
		// Preloads the table. 600 lands between 700 and 500, pushing out E. 500 then ties C and
		// goes below it, pushing out D, so the fifth place ends as G with 500.
		System.arraycopy(new int[] { 900, 700, 500, 300, 100 }, 0, canvas.scoreValues, 0, 5);
		System.arraycopy(new String[] { "A", "B", "C", "D", "E" }, 0, canvas.scoreNames, 0, 5);
		enterHighScore(600, "F");
		enterHighScore(500, "G");
		assertArrayEquals(new int[] { 900, 700, 600, 500, 500 }, canvas.scoreValues);
		assertArrayEquals(new String[] { "A", "B", "F", "C", "G" }, canvas.scoreNames);
		// A further 500 only equals the fifth entry, so the name box never appears.
		Game.call(canvas, "checkHighScore", 500); // not above the fifth: no name box
		assertEquals(canvas, Game.current());
		DataInputStream fifth = Game.record("SCORE", 5);
		assertEquals(500, fifth.readInt());
		assertEquals("G", fifth.readUTF());
	}

	@Test
	public void scoresAndProgressLoadOnFirstAndLaterRuns() throws Exception {
		assertEquals(5, firstScoreRecords);
		assertArrayEquals(new String[] { "None", "None", "None", "None", "None" }, firstNames);
		assertArrayEquals(new int[5], firstValues);
		assertEquals(1, firstLevel);
		assertEquals(0, firstScore);
		assertFalse(firstContinue);

		// The later-run case: five known records that loadScores must read back in record order.
		for (int i = 1; i <= 5; i++)
			Game.writeRecord("SCORE", i, 50 - i, "N" + i);
		canvas.loadScores();
		assertArrayEquals(new int[] { 49, 48, 47, 46, 45 }, canvas.scoreValues);
		assertArrayEquals(new String[] { "N1", "N2", "N3", "N4", "N5" }, canvas.scoreNames);

		canvas.menuScreen.hasContinue = false;
		// A saved level of 0 leaves Continue off. Level 4 with 900 sets the level, the start score
		// and Continue.
		Game.writeRecord("level", 1, 0, 0);
		canvas.loadProgress();
		assertFalse(canvas.menuScreen.hasContinue);
		Game.writeRecord("level", 1, 4, 900);
		canvas.loadProgress();
		assertEquals(4, canvas.level);
		assertEquals(900, Game.getInt(canvas, "levelStartScore"));
		assertTrue(canvas.menuScreen.hasContinue);
	}

	/** Lines break at newlines, at the width and inside a too-long word, as counted. */
	@Test(timeout = 20000)
	public void textWrapDrawsTheLinesItCounts() {
		Font font = TextWrap.defaultFont;
		assertWraps("one\ntwo", 200, 2);
		assertWraps("aa bb cc dd", font.stringWidth("aa bb"), 2);
		assertWraps("mmmmmmmmmmmm", font.stringWidth("mmmmmm"), 3); // 5 + 5 + 2
		assertWraps("mm\nmmmmmmmmmmmm\nmm", font.stringWidth("mmmmmm"), 5); // 1 + 5 + 5 + 2 + 1
		assertWraps("", 200, 0);
		assertEquals(0, TextWrap.countLines(null, font, 200));
	}

	private static void assertWraps(String text, int width, int lines) {
		Font font = TextWrap.defaultFont;
		assertEquals(text, lines, TextWrap.countLines(text, font, width));
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0);
		g.setFont(font);
		TextWrap.drawWrapped(text, g, 0, 0, width, 20);
		// Counts the font-height bands that hold any non-white pixel. Each drawn line inks one
		// band, so the count must equal countLines.
		int[] row = new int[240 * font.getHeight()];
		int inked = 0;
		for (int band = 0; band < 320 / font.getHeight(); band++) {
			image.getRGB(row, 0, 240, 0, band * font.getHeight(), 240, font.getHeight());
			for (int pixel : row) {
				if ((pixel & 0xffffff) != 0xffffff) {
					inked++;
					break;
				}
			}
		}
		assertEquals(text, lines, inked);
	}

}
