import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A rectangle on screen that is either an image button, drawn pressed while
 * state is 1, or a text panel that draws its wrapped text from originX and
 * scrollY, clipped to itself.
 */
final class Button {
	int x;
	int y;
	int width;
	int height;
	/**
	 * 1 draws the button pressed or selected.
	 */
	int state;
	int originX;
	int scrollY;
	String text;

	private Image image;
	private Image pressedImage;
	private int color;
	private int pressedColor;

	/**
	 * The button takes the size of its image. A missing image is reported and
	 * leaves the button empty, as callers don't expect a checked exception.
	 */
	Button(int x, int y, String imagePath, String pressedImagePath) {
		this.x = x;
		this.y = y;
		try {
			this.image = Image.createImage(imagePath);
			this.width = this.image.getWidth();
			this.height = this.image.getHeight();
			if (pressedImagePath != null)
				this.pressedImage = Image.createImage(pressedImagePath);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A button without images, filled with color (pressedColor while pressed);
	 * -1 leaves it unfilled.
	 */
	Button(int x, int y, int width, int height, int color, int pressedColor) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.color = color;
		this.pressedColor = pressedColor;
	}

	final boolean contains(int x, int y) {
		return (x >= this.x) && (x < this.x + this.width) && (y >= this.y)
				&& (y < this.y + this.height);
	}

	final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	final void draw(Graphics g) {
		if (this.image != null) {
			g.drawImage(((this.state == 1) && (this.pressedImage != null)) ? this.pressedImage
					: this.image, this.x, this.y, 20);
			return;
		}
		int fill = (this.state == 1) ? this.pressedColor : this.color;
		if (fill >= 0) {
			int oldColor = g.getColor();
			g.setColor(fill);
			g.fillRect(this.x, this.y, this.width, this.height);
			g.setColor(oldColor);
		}
		if (this.text != null) {
			// The panel's clip is intersected with the caller's and put back after.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			g.clipRect(this.x, this.y, this.width, this.height);
			TextWrap.drawWrapped(this.text, g, this.originX, this.scrollY,
					this.width, 20);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * Selects the button when (x, y) is on it, and says whether it was.
	 */
	final boolean press(int x, int y) {
		if (contains(x, y)) {
			this.state = 1;
			return true;
		}
		return false;
	}

	/**
	 * Ends any press, and says whether it was a press on this button released
	 * on it.
	 */
	final boolean release(int x, int y) {
		boolean released = (this.state == 1) && contains(x, y);
		this.state = 0;
		return released;
	}

}
