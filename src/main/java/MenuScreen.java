/*
 * Runs the game's menu as a state machine on the shared ArcherCanvas. State 0 is the splash and
 * loading screen, 1 the main menu, 2 high scores, 3 sound and vibrate options, 4 scrolling help
 * and 5 about. setState does a state's setup before storing the number, while back and home set
 * the field straight to 1. Keys and pointer events move selectedIndex, focusRow or the help
 * scroll, and activateSelection acts on the chosen entry. Play or Continue frees the menu images
 * and hands over to the canvas game; initMenu frees the game's images when the menu is built
 * again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This screen is the main menu of the game
 */
public final class MenuScreen {

	ArcherCanvas gameView;

	int state;
	int screenWidth;
	int screenHeight;

	// Various different Images used in the menu
	Image loadingImage, logoImage, splashImage, backgroundImage, titleImage,
			aboutImage, nameImage, scoreImage;

	Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_LARGE);

	/**
	 * Set once a game has been started; it adds Continue as index 0, which changes the button
	 * layout and how selectedIndex wraps.
	 */
	boolean hasContinue;
	/**
	 * These two flags are read by ArcherMidlet.playSound and vibrate, and are changed only on the
	 * options screen.
	 */
	boolean soundOn = true;
	boolean vibrateOn = true;

	Button continueButton,
			playButton,
			highScoreButton,
			optionButton,
			helpButton,
			aboutButton,
			exitButton,
			soundOnButton,
			soundOffButton,
			vibrateOnButton,
			vibrateOffButton,
			helpPanel,
			homeButton;

	// Store the selected menu option
	int selectedIndex = 1;
	// Store the focused row on the options screen (sound or vibrate)
	byte focusRow;

	Image upArrowImage;
	Image downArrowImage;

	/**
	 * Computed once when the help panel is built; multiplied by lineHeight it gives the text
	 * height that sets the lowest scroll.
	 */
	int helpLineCount = 0;
	// y of the last point of a drag begun on the help panel, -1 when none is under way
	int dragY = -1;

	public MenuScreen(ArcherCanvas gameView, TextRenderer textRenderer) {
		this.gameView = gameView;
		this.screenWidth = gameView.screenWidth;
		this.screenHeight = gameView.screenHeight;
	}

	public final void loadImages() {
		// The first image that fails leaves itself and every later image null. Progress and scores
		// are loaded and state set to 0 regardless.
		try {
			this.loadingImage = Image.createImage("/res/menu/loading.png");
			this.logoImage = Image.createImage("/res/menu/logo.png");
			this.splashImage = Image.createImage("/res/menu/splash.png");
			this.upArrowImage = Image.createImage("/res/menu/up.png");
			this.downArrowImage = Image.createImage("/res/menu/down.png");
			this.nameImage = Image.createImage("/res/menu/name.png");
			this.scoreImage = Image.createImage("/res/menu/score.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.gameView.loadProgress();
		// A win is compared with the stored table and saved over its five records, so both must be
		// in place before the first game.
		this.gameView.loadScores();
		this.state = 0;
	}

	public final void initMenu() {
		// Non-null game frames mean the menu is coming back from a game, so the game's large
		// images are dropped and collected before the menu images load.
		if (this.gameView.archerFrames != null) {
			this.gameView.gameBackground = null;
			for (byte index = 0; index < this.gameView.archerFrames.length; index++) {
				this.gameView.archerFrames[index] = null;
			}
			this.gameView.archerFrames = null;
			this.gameView.blastSprite = null;
			System.gc();
		}
		// Play and Continue null the background, about and splash images, so they are loaded again
		// here on each return to the menu.
		if (this.backgroundImage == null) {
			try {
				this.backgroundImage = Image.createImage("/res/menu/bg1.png");
				this.titleImage = Image.createImage("/res/menu/title.png");
				this.aboutImage = Image.createImage("/res/menu/aboutLogo.png");
			} catch (Exception ex) {
			}
		}
		if (this.splashImage == null) {
			try {
				// The splash image is reloaded from a different file than the one loadImages uses.
				this.splashImage = Image.createImage("/res/menu/menu.png");
			} catch (Exception ex) {
			}
		}

		// All the buttons are made together on the first call, so a non-null continueButton means
		// every one exists.
		if (this.continueButton == null) {
			this.continueButton = new Button(0, 0, "/res/menu/continue0.png",
					"/res/menu/continue1.png");
			this.playButton = new Button(0, 0, "/res/menu/play0.png",
					"/res/menu/play1.png");
			this.highScoreButton = new Button(0, 0, "/res/menu/highscore0.png",
					"/res/menu/highscore1.png");
			this.optionButton = new Button(0, 0, "/res/menu/option0.png",
					"/res/menu/option1.png");
			this.helpButton = new Button(0, 0, "/res/menu/help0.png",
					"/res/menu/help1.png");
			this.aboutButton = new Button(0, 0, "/res/menu/about0.png",
					"/res/menu/about1.png");
			this.exitButton = new Button(0, 0, "/res/menu/exit0.png",
					"/res/menu/exit1.png");
			// (screenWidth - n) >> 1 centers a span of n pixels: with screenWidth 240 and n 109,
			// the button starts at x 65.
			this.soundOnButton = new Button((this.screenWidth - 109) >> 1, 150,
					"/res/menu/soundon0.png",
					"/res/menu/soundon1.png");
			this.soundOffButton = new Button((this.screenWidth - 109) >> 1, 150,
					"/res/menu/soundoff0.png",
					"/res/menu/soundoff1.png");
			this.vibrateOnButton = new Button((this.screenWidth - 150) >> 1, 190,
					"/res/menu/vibrateon0.png",
					"/res/menu/vibrateon1.png");
			this.vibrateOffButton = new Button((this.screenWidth - 168) >> 1, 190,
					"/res/menu/vibrateoff0.png",
					"/res/menu/vibrateoff1.png");
			this.homeButton = new Button(this.screenWidth - 64,
					this.screenHeight - 24, "/res/menu/homeIcon.png", null);
		}
		// With Continue, seven buttons stand 31 pixels apart from y 80 (80, 111, ... 266). Without
		// it, six stand 37 apart from y 92 (92, 129, ... 277), so the taller spacing fills the gap
		// that Continue would take.
		if (this.hasContinue) {
			this.continueButton
					.setPosition((this.screenWidth - 103) >> 1, 80);
			this.playButton.setPosition((this.screenWidth - 120) >> 1,
					this.continueButton.y + 31);
			this.highScoreButton.setPosition((this.screenWidth - 136) >> 1,
					this.playButton.y + 31);
			this.optionButton.setPosition((this.screenWidth - 99) >> 1,
					this.highScoreButton.y + 31);
			this.helpButton.setPosition((this.screenWidth - 59) >> 1,
					this.optionButton.y + 31);
			this.aboutButton.setPosition((this.screenWidth - 77) >> 1,
					this.helpButton.y + 31);
			this.exitButton.setPosition((this.screenWidth - 51) >> 1,
					this.aboutButton.y + 31);
		} else {
			this.playButton.setPosition((this.screenWidth - 120) >> 1, 92);
			this.highScoreButton.setPosition((this.screenWidth - 136) >> 1,
					this.playButton.y + 37);
			this.optionButton.setPosition((this.screenWidth - 99) >> 1,
					this.highScoreButton.y + 37);
			this.helpButton.setPosition((this.screenWidth - 59) >> 1,
					this.optionButton.y + 37);
			this.aboutButton.setPosition((this.screenWidth - 77) >> 1,
					this.helpButton.y + 37);
			this.exitButton.setPosition((this.screenWidth - 51) >> 1,
					this.aboutButton.y + 37);
		}
		this.state = 1;
	}

	public final void setState(int newState) {
		switch (newState) {
		case 0:
			loadImages();
			break;
		case 1:
			initMenu();
			break;
		// Scores are reloaded on each visit so the table shows any record saved since the last
		// load.
		case 2:
			this.gameView.loadScores();
			break;
		case 4:
			// The help panel and its wrapped line count are built once; every later entry only
			// resets scrollY to the panel top, so help always opens at its first line.
			if (this.helpPanel == null) {
				this.helpPanel = new Button(22, 52, this.screenWidth - 44, 232,
						-1, -1);
				this.helpPanel.originX = this.helpPanel.x;

				this.helpPanel.scrollY = this.helpPanel.y;
				this.helpPanel.text = "Hit the bullseye. Shoot your arrow and be on target, if you are lucky you might earn extra points by hitting the stars.\n\nInstructions: \n\n1. Swipe or use the left and right key to gauge the distance of the bullseye from the archer.\n\n2. The arrow icon on top indicates the number of chances per level.\n\n3. The number of time you need to hit the bullseye to win the level, is indicated in the apple & bulls eye icon on top.\n\n4. To position and pull the arrow, drag your finger across the bow or use Up/Down and Fire key.";

				this.helpLineCount = TextWrap.countLines(this.helpPanel.text,
						TextWrap.defaultFont, this.helpPanel.width);
			}
			this.helpPanel.scrollY = this.helpPanel.y;
			break;
		}

		this.state = newState;
	}

	protected final void pointerPressed(int x, int y) {
		boolean hit;
		switch (this.state) {
		case 0:
			return;
		case 1:
			// Exit does not act here; it sets the pending command to keyBack.
			if (hit = this.exitButton.contains(x, y)) {
				this.selectedIndex = 6;
				this.gameView.keyCommand = this.gameView.keyBack;
				return;
			}
			// If Continue is hidden, hit keeps false from the exit test, so the later buttons are
			// still tried.
			if ((this.hasContinue)
					&& (hit = this.continueButton.contains(x, y))) {
				this.selectedIndex = 0;
				activateSelection();
			}
			// A Continue hit leaves hit true, which skips the remaining button tests in this
			// press.
			if (!hit) {
				if (this.playButton.contains(x, y)) {
					this.selectedIndex = 1;
					activateSelection();
					return;
				}
				if (this.highScoreButton.contains(x, y)) {
					this.selectedIndex = 2;
					activateSelection();
					return;
				}
				if (this.optionButton.contains(x, y)) {
					this.selectedIndex = 3;
					activateSelection();
					return;
				}
				if (this.helpButton.contains(x, y)) {
					this.selectedIndex = 4;
					activateSelection();
					return;
				}
				if (this.aboutButton.contains(x, y)) {
					this.selectedIndex = 5;
					activateSelection();
					return;
				}
			}
			break;
		case 2:
			if (this.homeButton.contains(x, y)) {
				this.state = 1;
			}
			break;
		case 3:
			if (this.soundOn) {
				if (this.soundOnButton.contains(x, y)) {
					this.soundOn = false;
				}
			} else if (this.soundOffButton.contains(x, y)) {
				this.soundOn = true;
			}
			// only a vibrate button hit keeps the home button from reacting
			if (this.vibrateOn) {
				if (hit = this.vibrateOnButton.contains(x, y)) {
					this.vibrateOn = false;
				}
			} else if (hit = this.vibrateOffButton.contains(x, y)) {
				this.vibrateOn = true;
			}
			if ((!hit) && (this.homeButton.contains(x, y))) {
				this.state = 1;
			}
			break;
		case 4:
			if (this.homeButton.contains(x, y)) {
				this.state = 1;
			} else {
				// A press on the panel records y as the start of a drag; a press anywhere else
				// clears it so pointerDragged ignores the motion.
				this.dragY = this.helpPanel.contains(x, y) ? y : -1;
			}
			break;
		case 5:
			if (this.homeButton.contains(x, y)) {
				this.state = 1;
			}
			break;
		}
	}

	private void activateSelection() {
		// Continue frees the menu images and moves the canvas to its state 5 without starting a
		// new game.
		if (this.selectedIndex == 0) {
			this.backgroundImage = null;
			this.aboutImage = null;
			this.splashImage = null;
			System.gc();
			this.gameView.state = 5;
			this.gameView.setState(5);
			return;
		}
		if (this.selectedIndex == 1) {
			this.backgroundImage = null;
			this.aboutImage = null;
			this.splashImage = null;
			System.gc();
			// A new game starts with zero launch power, and setting hasContinue makes the next
			// menu show Continue.
			this.gameView.launchPower = 0;
			this.gameView.startGame();
			this.hasContinue = true;
			return;
		}
		if (this.selectedIndex == 2) {
			setState(2);
			return;
		}
		if (this.selectedIndex == 3) {
			setState(3);
			return;
		}
		if (this.selectedIndex == 4) {
			setState(4);
			return;
		}
		if (this.selectedIndex == 5) {
			setState(5);
			return;
		}
		if (this.selectedIndex == 6) {
			// Exit goes through the back-key path, which in state 1 saves progress before exiting.
			keyPressed(this.gameView.keyBack);
			return;
		}
	}

	public final void keyPressed(int keyCode) {
		// * acts as select, # as back, 2 and 8 move up and down, and 5 activates or toggles.
		if ((keyCode == this.gameView.keySelect) || (keyCode == Canvas.KEY_STAR)) {
			// Select only clears the pending command; items act on key 5 or a tap.
			this.gameView.keyCommand = 0;
		} else if ((keyCode == this.gameView.keyBack) || (keyCode == Canvas.KEY_POUND)) {
			switch (this.state) {
			case 1:
				// Back on the main menu saves progress and then exits; from any other menu state
				// it returns to the main menu.
				this.gameView.saveProgress();
				this.gameView.midlet.exit();
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				this.state = 1;
				break;
			}
		} else if (keyCode == Canvas.KEY_NUM2) {
			switch (this.state) {
			case 1:
				// With Continue the seven indices 0 to 6 wrap as a ring: up from 0 gives (0 + 6) %
				// 7 = 6. Without it only 1 to 6 are used, and a decrement from 1 to 0 wraps to 6.
				if (this.hasContinue)
					this.selectedIndex = ((this.selectedIndex + 6) % 7);
				else {
					this.selectedIndex--;
					if (this.selectedIndex == 0) {
						this.selectedIndex = 6;
					} else if (this.selectedIndex == 7)
						this.selectedIndex = 6;
				}
				break;
			// The options screen has two rows, so up and down both switch between sound (0) and
			// vibrate (1).
			case 3:
				if (this.focusRow == 0)
					this.focusRow = 1;
				else
					this.focusRow = 0;
				break;
			case 4:
				// Raising scrollY moves the text down to show earlier lines, capped at the panel
				// top where the first line shows.
				this.helpPanel.scrollY += TextWrap.lineHeight;
				if (this.helpPanel.scrollY > this.helpPanel.y) {
					this.helpPanel.scrollY = this.helpPanel.y;
				}
				break;
			}
			this.gameView.keyCommand = 0;
		} else if (keyCode == Canvas.KEY_NUM8) {
			switch (this.state) {
			case 1:
				if (this.hasContinue)
					this.selectedIndex = ((this.selectedIndex + 1) % 7);
				else {
					this.selectedIndex++;
					if (this.selectedIndex == 7)
						this.selectedIndex = 1;
				}
				break;
			case 3:
				if (this.focusRow == 0)
					this.focusRow = 1;
				else
					this.focusRow = 0;
				break;
			case 4:
				// Lowering scrollY shows later lines. With 20 lines of 16 pixels and a 232-pixel
				// panel at y 52, the floor is 52 - (320 - 232) = -36.
				this.helpPanel.scrollY -= TextWrap.lineHeight;
				if (this.helpPanel.scrollY - this.helpPanel.y < -(this.helpLineCount
						* TextWrap.lineHeight - this.helpPanel.height)) {
					this.helpPanel.scrollY = this.helpPanel.y
							- (this.helpLineCount * TextWrap.lineHeight - this.helpPanel.height);
				}
				break;
			}
		} else if (keyCode == Canvas.KEY_NUM5) {
			switch (this.state) {
			case 1:
				activateSelection();
				this.gameView.keyCommand = 0;
				break;
			case 3:
				// Key 5 toggles whichever row is focused, matching what a tap on that row's button
				// does.
				if (this.focusRow == 0)
					this.soundOn = (!this.soundOn);
				else
					this.vibrateOn = (!this.vibrateOn);
				break;
			}
		}
		// The pending command is cleared after every key, whatever branch ran.
		this.gameView.keyCommand = 0;
	}

	/**
	 * Draws the screen of the current state. The splash shows the logo for its
	 * first frames, then the splash image with the loading image.
	 */
	public final void paint(Graphics g) {
		// The anchors used below are MIDP Graphics constants: 3 centers on both axes, 20 is
		// top-left, 17 top-center, 24 top-right and 33 bottom-center.
		g.setFont(TextWrap.defaultFont);
		g.setColor(0);
		if (this.state == 0) {
			// The frame count comes from the canvas; updateMenu leaves the splash once it passes
			// 40, so the splash image shows for frames 15 to 40.
			if (this.gameView.frameCount < 15) {
				g.drawImage(this.logoImage, this.screenWidth >> 1,
						this.screenHeight >> 1, 3);
			} else {
				g.drawImage(this.splashImage, 0, 0, 20);
				g.drawImage(this.loadingImage, this.screenWidth >> 1,
						this.screenHeight - 40, 3);
			}
			return;
		}
		g.drawImage(this.backgroundImage, 0, 0, 20);
		switch (this.state) {
		case 1:
			g.drawImage(this.titleImage, this.screenWidth >> 1, 15, 17);
			Button[] buttons = { this.continueButton, this.playButton,
					this.highScoreButton, this.optionButton, this.helpButton,
					this.aboutButton, this.exitButton };
			// The loop starts at 1 without Continue so its button is not drawn, and the button at
			// selectedIndex gets the highlighted state 1.
			for (int i = this.hasContinue ? 0 : 1; i < buttons.length; i++) {
				buttons[i].state = (i == this.selectedIndex) ? 1 : 0;
				buttons[i].draw(g);
			}
			return;
		case 2:
			g.drawImage(this.nameImage, 30, 70, 20);
			g.drawImage(this.scoreImage, this.screenWidth - 30, 70, 24);
			// The table draws exactly five rows 30 pixels apart from y 110, names left-aligned at
			// x 30 and scores right-aligned 30 pixels from the right edge.
			for (int i = 0; i < 5; i++) {
				g.drawString(this.gameView.scoreNames[i], 30, 110 + i * 30, 20);
				g.drawString("" + this.gameView.scoreValues[i],
						this.screenWidth - 30, 110 + i * 30, 24);
			}
			break;
		case 3:
			g.drawImage(this.titleImage, this.screenWidth >> 1, 15, 17);
			Button sound = this.soundOn ? this.soundOnButton : this.soundOffButton;
			Button vibrate = this.vibrateOn ? this.vibrateOnButton
					: this.vibrateOffButton;
			// Only the focused row is highlighted; which image shows depends on the current on or
			// off value.
			sound.state = (this.focusRow == 0) ? 1 : 0;
			vibrate.state = (this.focusRow == 1) ? 1 : 0;
			sound.draw(g);
			vibrate.draw(g);
			break;
		case 4:
			this.helpPanel.draw(g);
			// The marks show where more text lies.
			if (this.helpPanel.scrollY < this.helpPanel.y) {
				g.drawImage(this.upArrowImage, this.screenWidth >> 1,
						this.helpPanel.y - 2, 33);
			}
			if (this.helpPanel.scrollY > lowestHelpScroll()) {
				g.drawImage(this.downArrowImage, this.screenWidth >> 1,
						this.helpPanel.y + this.helpPanel.height + 2, 17);
			}
			break;
		case 5:
			g.drawImage(this.aboutImage, this.screenWidth >> 1,
					this.screenHeight >> 1, 3);
			break;
		}
		// The home button is drawn on the score, options, help and about screens; the main menu
		// returns before this line.
		this.homeButton.draw(g);
	}

	/**
	 * Called every frame while the menu is up; only the splash moves on by
	 * itself.
	 */
	public final void updateMenu() {
		if ((this.state == 0) && (this.gameView.frameCount > 40)) {
			setState(1);
		}
	}

	/**
	 * The lowest scrollY that key 8 keeps: the last line at the panel bottom.
	 */
	private int lowestHelpScroll() {
		// The bottom of the text is helpLineCount * lineHeight below scrollY, so this value puts
		// the last line's bottom at the panel bottom.
		return this.helpPanel.y
				- (this.helpLineCount * TextWrap.lineHeight - this.helpPanel.height);
	}

	/**
	 * A drag that began on the help panel scrolls its text with the finger,
	 * within the bounds that keys 2 and 8 keep.
	 */
	protected final void pointerDragged(int x, int y) {
		if ((this.state == 4) && (this.dragY >= 0)) {
			// The text follows the finger by the change since the last point and is clamped
			// between lowestHelpScroll and the panel top. With dragY 200, y 180 and scrollY 52,
			// the text moves 20 pixels up to 32 if the floor allows.
			this.helpPanel.scrollY = Math.max(lowestHelpScroll(), Math.min(
					this.helpPanel.y, this.helpPanel.scrollY + y - this.dragY));
			// Storing the new point makes the next move relative, so each step adds only its own
			// distance.
			this.dragY = y;
		}
	}

	protected final void pointerReleased(int x, int y) {
		// Lifting the finger ends any drag, so a new drag must begin with a press on the panel.
		this.dragY = -1;
	}

}
