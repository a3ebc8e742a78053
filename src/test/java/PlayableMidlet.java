import java.lang.reflect.Field;

/**
 * Test-only MIDlet: it shows the canvas without asking the licence check, so
 * tests and tries begin behind that check, which still refuses.
 */
public class PlayableMidlet extends ArcherMidlet {

	public void startApp() {
		try {
			Field gameView = ArcherMidlet.class.getDeclaredField("gameView");
			gameView.setAccessible(true);
			display.setCurrent((ArcherCanvas) gameView.get(this));
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

}
