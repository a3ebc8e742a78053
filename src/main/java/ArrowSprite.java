import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The arrow, one Sprite per heading. x and y are the top-left of the frame in
 * use, which is also where that frame's Sprite stands for the hit tests.
 */
final class ArrowSprite {
	Sprite[] frames;
	int x;
	int y;

	ArrowSprite(int x, int y) {
		this.x = x;
		this.y = y;
	}

	final void setFrames(Sprite[] frames) {
		this.frames = frames;
	}

	/**
	 * Centres the given frame on (centerX, centerY) and moves its Sprite there.
	 */
	final void place(int centerX, int centerY, int frame) {
		this.x = centerX - (this.frames[frame].getWidth() >> 1);
		this.y = centerY - (this.frames[frame].getHeight() >> 1);
		this.frames[frame].setPosition(this.x, this.y);
	}

	final void draw(Graphics g, int frame) {
		this.frames[frame].setPosition(this.x, this.y);
		this.frames[frame].paint(g);
	}

}
