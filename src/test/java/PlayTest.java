import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Level 1 played from the main menu: scrolling, shooting, scoring, leaving and sound. */
public class PlayTest {
	private static ArcherCanvas canvas;

	@BeforeClass
	public static void launch() {
		canvas = Game.start();
	}

	@After
	public void backToMenu() {
		Game.toMenu(canvas);
	}

	/** Continue, then fire past the start overlay and back to the archer. */
	private static void resume() {
		for (int i = 0; i < 7 && canvas.menuScreen.selectedIndex != 0; i++)
			Game.key(canvas, Game.UP);
		Game.key(canvas, Game.FIRE);
		Game.waitFor(() -> canvas.state == 5 && !canvas.loading);
		Game.key(canvas, Game.FIRE);
		Game.key(canvas, Game.FIRE);
		Game.waitFor(() -> Game.subState(canvas) == 0);
	}

	/** Play opens level 1 under the start overlay; fire, 4/6 and swipes scroll. */
	@Test
	public void playOpensLevelOneAndScrollsOverIt() {
		for (int i = 0; i < 7 && canvas.menuScreen.selectedIndex != 1; i++)
			Game.key(canvas, Game.DOWN);
		Game.key(canvas, Game.FIRE);
		Game.waitFor(() -> canvas.state == 5 && !canvas.loading);
		assertEquals(1, canvas.level);
		assertEquals(0x0D47A1, Game.pixel(canvas, 120, 160)); // the start overlay
		Game.key(canvas, Game.FIRE);
		assertEquals(1, canvas.state);
		Game.waitFor(() -> Game.getInt(ArcherCanvas.class, "cameraX") > 600);
		Game.key(canvas, Game.FIRE);
		assertEquals(0, Game.subState(canvas));
		Game.key(canvas, Game.RIGHT);
		assertEquals(1, Game.subState(canvas));
		Game.key(canvas, Game.LEFT);
		Game.waitFor(() -> Game.subState(canvas) == 0);
		Game.drag(canvas, 200, 150, 180, 150); // a swipe in the right strip
		Game.frames(1);
		assertEquals(1, Game.subState(canvas));
		Game.tap(canvas, 100, 150);
		Game.waitFor(() -> Game.subState(canvas) == 0 && Game.getInt(ArcherCanvas.class, "cameraX") == 0);
	}

	/** 8 lowers the aim, holding 5 pumps the power, letting go shoots. */
	@Test
	public void keysAimPumpTheBowAndShoot() {
		Game.play(canvas);
		for (int i = 0; i < 3; i++)
			Game.key(canvas, Game.DOWN);
		assertEquals(3, Game.getInt(canvas, "aimIndex"));
		canvas.keyPressed(Game.FIRE);
		Game.waitFor(() -> canvas.launchPower > 0);
		canvas.keyReleased(Game.FIRE);
		assertEquals(3, Game.subState(canvas));
		// Landing sets subState 4 a line before it counts the shot.
		Game.waitFor(() -> Game.shotsLeft(canvas) == 4);
		assertTrue(Game.getInt(canvas, "trailPower") >= 8); // the dotted path replays it
	}

	/** Jobs 6 and 7: a drag aims and shoots; the arrow sticks in the target for 200. */
	@Test
	public void touchDragShotScoresOnTheTarget() {
		Game.play(canvas);
		Game.drag(canvas, 110, 200, 41, 212);
		assertEquals(3, Game.subState(canvas));
		assertEquals(7, Game.getInt(canvas, "aimIndex"));
		Game.waitFor(() -> Game.subState(canvas) == 4 && Game.shotsLeft(canvas) == 4);
		assertEquals(200, Game.getInt(canvas, "score"));
		assertEquals(1, ((byte[]) Game.get(canvas, "targetHealth"))[0]);
		assertEquals(1, Game.getInt(canvas, "effectType")); // the 200 effect
		assertEquals(0x263238, Game.pixel(canvas, 100, 4));   // the HUD
	}

	/** #, the home button and losing the screen all go to the menu with Continue. */
	@Test
	public void backAndLosingTheScreenKeepTheLevelForContinue() {
		Game.play(canvas);
		Game.weakShot(canvas);
		Game.backToArcher(canvas);
		Game.key(canvas, Game.POUND);
		assertEquals(0, canvas.state);
		assertTrue(canvas.menuScreen.hasContinue);
		resume();
		assertEquals(4, Game.shotsLeft(canvas));
		Game.tap(canvas, 200, 305);
		Game.waitFor(() -> canvas.state == 0);
		resume();
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		display.setCurrent(new Form("A call"));
		Game.waitFor(() -> canvas.state == 0);
		display.setCurrent(canvas);
		assertEquals(4, Game.shotsLeft(canvas));
	}

	/** Shots play the arrow sound while sound is on, and nothing once it is off. */
	@Test
	public void soundsPlayOnlyWhileSoundIsOn() {
		Game.play(canvas);
		int started = SilentMixerProvider.started;
		Game.weakShot(canvas);
		Game.backToArcher(canvas);
		assertTrue(SilentMixerProvider.started > started);
		Game.key(canvas, Game.POUND);
		canvas.menuScreen.selectedIndex = 3;
		Game.key(canvas, Game.FIRE);  // Options, sound focused
		Game.key(canvas, Game.FIRE);
		Game.key(canvas, Game.POUND);
		resume();
		started = SilentMixerProvider.started;
		Game.weakShot(canvas);
		Game.backToArcher(canvas);
		assertEquals(started, SilentMixerProvider.started);
		assertEquals(3, Game.shotsLeft(canvas));
	}

}
