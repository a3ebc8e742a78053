import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the licence server client, which can't be had here. It never
 * grants a licence: every check is refused, so a MIDlet that asks it is
 * destroyed, as on a handset without a licence.
 */
public final class LicenseChecker {

	/**
	 * Always refuses with -1; no key, setting or date changes that.
	 */
	public static byte checkLicense(MIDlet midlet) {
		return -1;
	}

	/**
	 * Nothing is held, so there is nothing to release.
	 */
	public static void release() {
	}

}
