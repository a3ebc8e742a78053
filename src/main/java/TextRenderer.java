import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the HUD's text: level and score in TextWrap's default font, and the
 * small counters on the HUD icons in a small font.
 */
final class TextRenderer {

	private final Font labelFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);

	final void drawText(String text, Graphics g, int x, int y, int anchor) {
		g.setFont(TextWrap.defaultFont);
		g.setColor(0xffffff);
		g.drawString(text, x, y, anchor);
	}

	final void drawLabel(String text, Graphics g, int x, int y, int anchor) {
		g.setFont(this.labelFont);
		g.setColor(0);
		g.drawString(text, x, y, anchor);
	}

}
