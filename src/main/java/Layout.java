import javax.microedition.lcdui.Font;

/**
 * Text metrics shared by the menus and dialogs, taken once from the system font.
 */
public final class Layout {
	public static Font font;
	/** Font height; the step between text lines. */
	public static int lineHeight;
	/** Width of one CJK character. */
	public static int charWidth;
	/** Distance from the top of a line to its baseline. */
	public static int baselineOffset;

	static {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		lineHeight = font.getHeight();
		charWidth = font.charWidth('\u4E2D');
		baselineOffset = font.getBaselinePosition();
	}
}
