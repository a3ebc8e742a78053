/**
 * Shuts the midlet down off the caller's thread: destroyApp, license release, then
 * notifyDestroyed.
 */
final class ExitThread extends Thread {
	private final ArcherMidlet midlet;

	ExitThread(ArcherMidlet midlet) {
		this.midlet = midlet;
	}

	public final void run() {
		try {
			this.midlet.destroyApp(true);
			LicenseChecker.release();
			this.midlet.notifyDestroyed();
		} catch (Exception ex) {}
	}

}
