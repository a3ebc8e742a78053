import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	/** Exit saves the progress and the MIDlet leaves the host. */
	@Test
	public void exitSavesProgressAndEnds() throws Exception {
		ArcherCanvas canvas = Game.start();
		Game.play(canvas);
		Game.toMenu(canvas);
		Game.writeRecord("level", 1, 0, 0);
		Game.tap(canvas, 120, 278); // Exit, below Continue's row
		Game.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof ArcherMidlet));
		DataInputStream saved = Game.record("level", 1);
		assertEquals(1, saved.readInt());
		assertEquals(0, saved.readInt());
	}

}
