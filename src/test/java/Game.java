import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs a MIDlet in MicroEmulator's headless mode, in this JVM,
 * and drives the canvas as a player does.
 */
final class Game {
	static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, POUND = 35;

	static void launch(String midletClass, String... device) {
		System.setProperty("java.awt.headless", "true");
		String[] size = device.length > 0 ? device : new String[] { "240", "320" };
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", size[0], size[1], midletClass });
	}

	/** Starts the game behind the licence check and returns its canvas at once. */
	static ArcherCanvas launchCanvas(String... device) {
		launch("PlayableMidlet", device);
		waitFor(() -> current() != null);
		return (ArcherCanvas) current();
	}

	/** Starts the game behind the licence check and waits for the main menu. */
	static ArcherCanvas start() {
		ArcherCanvas canvas = launchCanvas();
		waitFor(() -> canvas.state == 0 && canvas.menuScreen.state == 1);
		return canvas;
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	static void waitFor(Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.holds() && System.currentTimeMillis() < end)
				Thread.sleep(10);
			if (condition.holds())
				return;
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
		throw new AssertionError("timed out");
	}

	/** Waits about n frames of the game loop (a frame is its work plus 50 ms). */
	static void frames(int n) {
		try {
			Thread.sleep(n * 60L + 60);
		} catch (InterruptedException ex) {
			throw new AssertionError(ex);
		}
	}

	/**
	 * Waits, at most 3 s, until the game loop has taken the pending command;
	 * a release before that would drop it.
	 */
	static void taken(ArcherCanvas canvas) {
		long end = System.currentTimeMillis() + 3000;
		try {
			while (canvas.keyCommand != 0 && System.currentTimeMillis() < end)
				Thread.sleep(5);
		} catch (InterruptedException ex) {
			throw new AssertionError(ex);
		}
	}

	/** A short press: down until the game has taken it, then up. */
	static void key(ArcherCanvas canvas, int key) {
		canvas.keyPressed(key);
		taken(canvas);
		canvas.keyReleased(key);
		frames(1);
	}

	static void tap(ArcherCanvas canvas, int x, int y) {
		canvas.pointerPressed(x, y);
		frames(1);
		taken(canvas);
		canvas.pointerReleased(x, y);
		frames(1);
	}

	/** Presses at (x, y), drags to (toX, toY) and lets go there. */
	static void drag(ArcherCanvas canvas, int x, int y, int toX, int toY) {
		canvas.pointerPressed(x, y);
		frames(1);
		canvas.pointerDragged(toX, toY);
		frames(1);
		taken(canvas);
		canvas.pointerReleased(toX, toY);
	}

	/** From the main menu: Play, then fire past the start overlay and back to the archer. */
	static void play(ArcherCanvas canvas) {
		for (int i = 0; i < 7 && canvas.menuScreen.selectedIndex != 1; i++)
			key(canvas, DOWN);
		key(canvas, FIRE);
		waitFor(() -> canvas.state == 5 && !canvas.loading);
		key(canvas, FIRE);
		key(canvas, FIRE);
		waitFor(() -> canvas.state == 1 && subState(canvas) == 0);
	}

	/**
	 * What a later launch finds: progress saved at the given level and score,
	 * read back by the menu's loading state, which a launch begins in.
	 */
	static void savedProgress(ArcherCanvas canvas, int level, int score) throws Exception {
		writeRecord("level", 1, level, score);
		canvas.menuScreen.setState(0);
		waitFor(() -> canvas.menuScreen.state == 1);
	}

	/** A drag so short that the shot gets the least power and lands by the archer. */
	static void weakShot(ArcherCanvas canvas) {
		drag(canvas, 100, 200, 95, 195);
	}

	/** Back (#) from play, or from a menu screen, to the menu. */
	static void toMenu(ArcherCanvas canvas) {
		key(canvas, POUND);
		waitFor(() -> canvas.state == 0);
	}

	static int subState(ArcherCanvas canvas) {
		return getInt(canvas, "subState");
	}

	static int shotsLeft(ArcherCanvas canvas) {
		return getInt(canvas, "shotsLeft");
	}

	/** Fire after a shot ends scrolls back; waits until the archer aims again. */
	static void backToArcher(ArcherCanvas canvas) {
		waitFor(() -> subState(canvas) == 4 || subState(canvas) == 5
				|| canvas.state != 1);
		// A last shot sets subState 4 just before it ends the level.
		frames(1);
		while (canvas.state == 1 && subState(canvas) != 0) {
			key(canvas, FIRE);
			frames(4);
		}
	}

	/** Draws the canvas as the screen shows it and returns the colour at (x, y). */
	static int pixel(ArcherCanvas canvas, int x, int y) {
		Image screen = Image.createImage(240, 320);
		canvas.paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/**
	 * A record to read field by field. The host shares one open store with the
	 * game, so the helpers never close it under the game's feet.
	 */
	static DataInputStream record(String store, int id) throws Exception {
		byte[] data = RecordStore.openRecordStore(store, true).getRecord(id);
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	static void writeRecord(String store, int id, int value, Object second) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(value);
		if (second instanceof String)
			out.writeUTF((String) second);
		else
			out.writeInt((Integer) second);
		byte[] data = bytes.toByteArray();
		RecordStore.openRecordStore(store, true).setRecord(id, data, 0, data.length);
	}

	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	static int getInt(Object target, String name) {
		return ((Number) get(target, name)).intValue();
	}

	static void set(Object target, String name, Object value) {
		try {
			Field f = field(target, name);
			if (f.getType() == byte.class)
				value = ((Number) value).byteValue();
			f.set(target instanceof Class ? null : target, value);
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	static Object call(Object target, String name, Object... args) {
		try {
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			for (Method m : type.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	private static Field field(Object target, String name) throws NoSuchFieldException {
		Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Collects what is printed on standard output while it runs. */
	static String printed(Runnable action) {
		java.io.PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(bytes, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	interface Condition {
		boolean holds() throws Exception;
	}
}
