import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LaunchTest {

	/**
	 * The licence stand-in refuses, so startApp destroys the MIDlet and
	 * the host is left with none running. The launch returns once startApp has.
	 */
	@Test
	public void refusedLicenceDestroysTheMidlet() {
		Game.launch("ArcherMidlet");
		assertNull(MIDletBridge.getCurrentMIDlet());
	}

}
