import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static methods to wrap text into a given width and draw it on screen. Line
 * breaks in the text are retained.
 */
public final class TextWrap {

	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font largeFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_LARGE);
	// height of the default font
	public static int lineHeight;

	static {
		lineHeight = defaultFont.getHeight();
	}

	/**
	 * Draws text wrapped into the given width, stopping once a line falls
	 * below the clip area.
	 * 
	 * @param str
	 *            Text string to draw on the screen with wrapping
	 * @param graphics
	 *            Graphics object to draw the string using
	 * @param x
	 *            Offset in the horizontal axis
	 * @param y
	 *            Offset in the vertical axis
	 * @param wrapWidth
	 *            Maximum allowable width of the wrap region
	 * @param anchor
	 *            Anchor point; 1 or 3 centers each line in the wrap region
	 */
	public static void drawWrapped(String str, Graphics graphics,
			int x, int y, int wrapWidth, int anchor) {
		int clipY = graphics.getClipY();
		int clipHeight = graphics.getClipHeight();
		int start = 0;
		int end = 0;
		Font font = graphics.getFont();
		// Each outer pass draws one line from start to end. end is not reset, so after the last
		// line it equals the length and the inner loop is skipped. Null or empty text draws
		// nothing.
		while ((str != null) && (str.length() > 0) && (start < str.length())) {
			int searchFrom = start;
			// extend the line word by word while it still fits
			while (end < str.length()) {
				int lastEnd = end;
				if ((end = str.indexOf(' ', searchFrom)) == -1)
					end = str.length();

				// A newline inside the candidate ends the line there. If even that text overflows,
				// it breaks below like any other overflow: at the previous word, or inside a lone
				// word.
				int newLine = str.substring(start, end).indexOf('\n');
				int whiteSpace = str.substring(start, end).indexOf(' ');
				if (newLine != -1) {
					end = start + newLine;
					if (font.substringWidth(str, start, end - start) <= wrapWidth)
						break;
				}
				if (font.substringWidth(str, start, end - start) <= wrapWidth) {
					searchFrom = end + 1;
					continue;
				}
				// The candidate overflowed after more than one word, so its last word moves to the
				// next line.
				if (whiteSpace != -1) {
					end = lastEnd;
					break;
				}
				// a single word wider than the region is split by characters
				int lastPos = 1;
				while (font.substringWidth(str, start, lastPos) < wrapWidth) {
					lastPos++;
				}
				// lastPos stops at the first count whose width reaches wrapWidth, so one character
				// fewer is drawn. If 9 characters first reach wrapWidth, 8 are drawn.
				end = start + lastPos - 1;
				if ((anchor != 3) && (anchor != 1)) {
					graphics.drawSubstring(str, start, end - start, x,
							y, anchor);
				} else {
					// Centering draws from x plus half the spare width. With wrapWidth 200 and text
					// 120 wide, the line starts 40 pixels right of x.
					graphics.drawSubstring(str, start, end - start, x
							+ (wrapWidth - font.substringWidth(str, start, end - start) >> 1),
							y, 20);

					anchor = 3;
				}
				start = end;
				y += font.getHeight();
				searchFrom = start;
			}
			if ((anchor != 3) && (anchor != 1)) {
				graphics.drawSubstring(str, start, end - start, x,
						y, anchor);
			} else {
				graphics.drawSubstring(str, start, end - start, x
						+ (wrapWidth - font.substringWidth(str, start, end - start) >> 1),
						y, 20);

				anchor = 3;
			}
			// Moving one past end skips the space or newline that ended the line.
			start = end + 1;
			y += font.getHeight();
			// Drawing stops once the next line would start below the clip.
			if (y > clipY + clipHeight)
				return;
		}
	}

	/**
	 * This method counts the number of lines the string 'str' will occupy if
	 * drawn with given font and width 'w'.
	 * 
	 * @param str
	 *            String to be wrapped
	 * @param font
	 *            Font used to draw the string
	 * @param w
	 *            Maximum allowable width of the wrap region
	 * @return The number of lines the string 'str' will occupy if drawn with
	 *         given font and width 'w'.
	 */
	public static byte countLines(String str, Font font, int w) {
		// Uses the same breaking rules as drawWrapped, so the help scroll limit matches the drawn
		// text. Null or empty text gives 0, and the byte result holds at most 127.
		byte numLines = 0;
		int end = 0;
		for (int start = 0; (str != null) && (str.length() > 0)
				&& (start < str.length()); start = end + 1) {
			int searchFrom = start;
			while (end < str.length()) {
				int lastEnd = end;
				if ((end = str.indexOf(' ', searchFrom)) == -1)
					end = str.length();

				int newLine = str.substring(start, end).indexOf('\n');
				int whiteSpace = str.substring(start, end).indexOf(' ');
				if (newLine != -1) {
					end = start + newLine;
					if (font.substringWidth(str, start, end - start) <= w)
						break;
				}
				if (font.substringWidth(str, start, end - start) <= w) {
					searchFrom = end + 1;
					continue;
				}
				if (whiteSpace != -1) {
					end = lastEnd;
					break;
				}
				int count = 1;
				while (font.substringWidth(str, start, count) < w) {
					count++;
				}
				// A split line is counted here, and counting resumes at its cut.
				int lineEnd = start + count - 1;
				end = lineEnd;
				start = lineEnd;
				searchFrom = lineEnd;
				numLines++;
			}
			numLines++;
		}
		
		return numLines;
	}

}
