import javax.microedition.lcdui.Image;

/**
 * Loads the play screen's images on its own thread the first time a level is
 * entered, while the canvas shows its loading screen and drops input.
 */
final class AssetLoader implements Runnable {
	private final ArcherCanvas gameView;

	AssetLoader(ArcherCanvas gameView) {
		this.gameView = gameView;
	}

	/**
	 * pauseImage is set last, as setState(5) takes it as the sign that
	 * everything is loaded. A failed image leaves the loading screen up.
	 */
	public final void run() {
		try {
			this.gameView.menuBackground = Image.createImage("/res/menubg.png");
			this.gameView.hudFrame = Image.createImage("/res/hud.png");
			this.gameView.levelIcon = Image.createImage("/res/level.png");
			this.gameView.scoreIcon = Image.createImage("/res/score.png");
			this.gameView.movesIcon = Image.createImage("/res/moves.png");
			this.gameView.arrowIcon = Image.createImage("/res/arrowIcon.png");
			this.gameView.appleIcon = Image.createImage("/res/appleIcon.png");
			this.gameView.clearedBanner = Image.createImage("/res/cleared.png");
			this.gameView.retryBanner = Image.createImage("/res/retry.png");
			// One image per effectType, for 100 to 500 points.
			this.gameView.hitEffectImages = new Image[5];
			for (int i = 0; i < this.gameView.hitEffectImages.length; i++) {
				this.gameView.hitEffectImages[i] = Image
						.createImage("/res/effect" + i + ".png");
			}
			this.gameView.dotImage = Image.createImage("/res/dot.png");
			this.gameView.trailImage = Image.createImage("/res/trail.png");
			this.gameView.powerBarImage = Image.createImage("/res/power.png");
			this.gameView.powerBarFrame = Image.createImage("/res/powerframe.png");
			this.gameView.homeButton = new Button(this.gameView.screenWidth - 64,
					this.gameView.screenHeight - 24, "/res/menu/homeIcon.png", null);
			this.gameView.groundOffset = this.gameView.gameBackground.getHeight();
			this.gameView.pauseImage = Image.createImage("/res/pause.png");
			// The resume branch builds the saved level when Continue came first
			// after a launch, and ends loading.
			this.gameView.setState(5);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
