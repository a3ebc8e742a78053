/**
 * Saves the progress of the level being entered, so Continue resumes there.
 */
final class LevelAdvancer extends Thread {
	private final ArcherCanvas gameView;

	LevelAdvancer(ArcherCanvas gameView) {
		this.gameView = gameView;
	}

	/**
	 * The canvas sets the new level and its start score only after starting
	 * this thread; building the level takes it out of state 3, so the save
	 * waits for that. Any exception ends the thread silently.
	 */
	public final void run() {
		try {
			while (this.gameView.state == 3) {
				Thread.sleep(10);
			}
			this.gameView.saveProgress();
		} catch (Exception ex) {}
	}

}
