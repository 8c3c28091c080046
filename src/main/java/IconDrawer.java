import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Screen layouts as rect tables {x, y, width, height} per panel and row, with plain frame, text
 * and icon drawing into them. Art is missing, so frames are drawn with Graphics over the two
 * placeholder images ("icon", "mark").
 */
public final class IconDrawer {
	private static final short[] Z = { 0, 0, 0, 0 };
	/** Steps of the growing and shrinking panel 5 animations. */
	private static final byte STEPS = 4;

	private static final short[][][] RECTS = {
			// 0 options: 0 bg, 1 sound row, 2 return row, 9 sound on/off, 10 minimap row,
			// 11 auto touch row, 12 minimap on/off, 15/16 soft key corners
			{ { 0, 0, 240, 320 }, { 20, 56, 200, 24 }, { 20, 176, 200, 24 }, Z, Z, Z, Z, Z, Z,
					{ 90, 56, 130, 24 }, { 20, 96, 200, 24 }, { 90, 136, 130, 24 }, { 90, 96, 130, 24 }, Z, Z,
					{ 11, 293, 35, 26 }, { 193, 293, 35, 26 } },
			// 1 load: 0 bg, 1 title, 2/3 slot boxes, 4/5 slot text, 6/7 soft key corners
			{ { 34, 58, 172, 204 }, { 44, 66, 152, 24 }, { 44, 100, 152, 74 }, { 44, 182, 152, 74 },
					{ 50, 106, 146, 66 }, { 50, 188, 146, 66 }, { 11, 293, 35, 26 }, { 193, 293, 35, 26 } },
			// 2 number popups: 0/4/8 backs, 2/10/12 strips
			{ { 20, 60, 200, 200 }, Z, { 40, 140, 160, 40 }, Z, { 30, 100, 180, 120 }, Z, Z, Z,
					{ 34, 58, 172, 204 }, Z, { 40, 120, 160, 24 }, Z, { 40, 176, 160, 24 } },
			// 3 HUD: 1 bottom bar, 2 top-left frame, 3 minimap, 4 HP, 5 MP, 6..9 skill slots, 10 gold,
			// 11 rage, 12 exp, 13 level, 15 level frame, 16 combo slot
			{ Z, { 0, 280, 240, 40 }, { 0, 0, 132, 40 }, { 178, 2, 60, 44 }, { 32, 3, 96, 14 },
					{ 32, 18, 96, 10 }, { 36, 283, 28, 28 }, { 68, 283, 28, 28 }, { 100, 283, 28, 28 },
					{ 132, 283, 28, 28 }, { 166, 283, 70, 28 }, { 32, 30, 96, 6 }, { 2, 313, 236, 6 },
					{ 2, 2, 28, 36 }, Z, { 2, 2, 28, 36 }, { 4, 283, 28, 28 } },
			{},
			// 5 play menu: 3 panel (open animation, icon), 4 panel (close animation, touch area),
			// 5..8 entries
			{ Z, Z, Z, { 60, 80, 120, 140 }, { 60, 80, 120, 140 }, { 68, 90, 104, 26 }, { 68, 122, 104, 26 },
					{ 68, 154, 104, 26 }, { 68, 186, 104, 26 }, Z, Z },
			{},
			// 7 save: 0 bg, 2 title, 3/4 slot boxes, 5/6 slot text, 7/8 soft key corners
			{ { 0, 0, 240, 320 }, Z, { 44, 66, 152, 24 }, { 44, 100, 152, 74 }, { 44, 182, 152, 74 },
					{ 48, 104, 144, 66 }, { 48, 186, 144, 66 }, { 11, 293, 35, 26 }, { 193, 293, 35, 26 } },
			// 8 status: 0 bg, 1 portrait, 2 name frame, 3..10 captions, 11..18 value frames, 19 header,
			// 20 soft key corner, 21..28 values, 29 name
			{ { 0, 0, 240, 320 }, { 12, 36, 88, 110 }, { 12, 152, 88, 22 },
					{ 108, 36, 36, 22 }, { 108, 64, 36, 22 }, { 108, 92, 36, 22 }, { 108, 120, 36, 22 },
					{ 108, 148, 36, 22 }, { 108, 176, 36, 22 }, { 108, 204, 36, 22 }, { 108, 232, 36, 22 },
					{ 148, 36, 80, 22 }, { 148, 64, 80, 22 }, { 148, 92, 80, 22 }, { 148, 120, 80, 22 },
					{ 148, 148, 80, 22 }, { 148, 176, 80, 22 }, { 148, 204, 80, 22 }, { 148, 232, 80, 22 },
					{ 0, 0, 240, 28 }, { 11, 293, 35, 26 },
					{ 148, 36, 80, 22 }, { 148, 64, 80, 22 }, { 148, 92, 80, 22 }, { 148, 120, 80, 22 },
					{ 148, 148, 80, 22 }, { 148, 176, 80, 22 }, { 148, 204, 80, 22 }, { 148, 232, 80, 22 },
					{ 12, 152, 88, 22 } },
			// 9 skills: 0 bg, 1 header, 2 medal area, 3 list area, 4 text area, 5/8 medal images,
			// 6/7 count frames, 9..12 markers, 13..16 rows, 17..20 icons, 21..24 level frames,
			// 25..28 name frames, 29 soft key corner, 30 text frame, 31..34 levels, 35 text, 36/37 counts
			{ { 0, 0, 240, 320 }, { 0, 0, 240, 28 }, { 8, 32, 224, 48 }, { 8, 84, 224, 146 },
					{ 8, 234, 224, 52 }, { 16, 36, 40, 40 }, { 60, 46, 52, 20 }, { 168, 46, 52, 20 },
					{ 116, 36, 40, 40 },
					{ 10, 86, 220, 34 }, { 10, 122, 220, 34 }, { 10, 158, 220, 34 }, { 10, 194, 220, 34 },
					{ 12, 88, 216, 30 }, { 12, 124, 216, 30 }, { 12, 160, 216, 30 }, { 12, 196, 216, 30 },
					{ 16, 91, 24, 24 }, { 16, 127, 24, 24 }, { 16, 163, 24, 24 }, { 16, 199, 24, 24 },
					{ 170, 93, 52, 20 }, { 170, 129, 52, 20 }, { 170, 165, 52, 20 }, { 170, 201, 52, 20 },
					{ 44, 93, 120, 20 }, { 44, 129, 120, 20 }, { 44, 165, 120, 20 }, { 44, 201, 120, 20 },
					{ 11, 293, 35, 26 }, { 12, 238, 216, 44 },
					{ 170, 93, 52, 20 }, { 170, 129, 52, 20 }, { 170, 165, 52, 20 }, { 170, 201, 52, 20 },
					{ 12, 238, 216, 44 }, { 60, 46, 52, 20 }, { 168, 46, 52, 20 } },
			// 10 upgrade: 0 bg, 1 header, 2..7 markers, 8..13 rows, 14..19 icons, 20..25 level frames,
			// 26..31 progress frames, 32..37 bar frames, 38..43 arrow boxes, 44 gold frame,
			// 45 gold caption, 46 gold, 47..52 levels, 53..58 progress, 59..64 bars
			{ { 0, 0, 240, 320 }, { 0, 0, 240, 28 },
					{ 4, 32, 232, 42 }, { 4, 74, 232, 42 }, { 4, 116, 232, 42 }, { 4, 158, 232, 42 },
					{ 4, 200, 232, 42 }, { 4, 242, 232, 42 },
					{ 6, 34, 228, 38 }, { 6, 76, 228, 38 }, { 6, 118, 228, 38 }, { 6, 160, 228, 38 },
					{ 6, 202, 228, 38 }, { 6, 244, 228, 38 },
					{ 10, 39, 28, 28 }, { 10, 81, 28, 28 }, { 10, 123, 28, 28 }, { 10, 165, 28, 28 },
					{ 10, 207, 28, 28 }, { 10, 249, 28, 28 },
					{ 42, 37, 36, 18 }, { 42, 79, 36, 18 }, { 42, 121, 36, 18 }, { 42, 163, 36, 18 },
					{ 42, 205, 36, 18 }, { 42, 247, 36, 18 },
					{ 82, 37, 126, 18 }, { 82, 79, 126, 18 }, { 82, 121, 126, 18 }, { 82, 163, 126, 18 },
					{ 82, 205, 126, 18 }, { 82, 247, 126, 18 },
					{ 81, 59, 128, 8 }, { 81, 101, 128, 8 }, { 81, 143, 128, 8 }, { 81, 185, 128, 8 },
					{ 81, 227, 128, 8 }, { 81, 269, 128, 8 },
					{ 212, 39, 18, 28 }, { 212, 81, 18, 28 }, { 212, 123, 18, 28 }, { 212, 165, 18, 28 },
					{ 212, 207, 18, 28 }, { 212, 249, 18, 28 },
					{ 150, 4, 84, 20 }, { 108, 4, 40, 20 }, { 150, 4, 84, 20 },
					{ 42, 37, 36, 18 }, { 42, 79, 36, 18 }, { 42, 121, 36, 18 }, { 42, 163, 36, 18 },
					{ 42, 205, 36, 18 }, { 42, 247, 36, 18 },
					{ 82, 37, 126, 18 }, { 82, 79, 126, 18 }, { 82, 121, 126, 18 }, { 82, 163, 126, 18 },
					{ 82, 205, 126, 18 }, { 82, 247, 126, 18 },
					{ 82, 60, 126, 6 }, { 82, 102, 126, 6 }, { 82, 144, 126, 6 }, { 82, 186, 126, 6 },
					{ 82, 228, 126, 6 }, { 82, 270, 126, 6 } } };

	/** Frame counters of the panel 5 animations, by row. */
	private static final byte[] ticks = new byte[RECTS[5].length];
	private static final Image icon = GameUtils.loadImage("icon"), mark = GameUtils.loadImage("mark");

	/** The row itself, not a copy. */
	public static final short[] getRect(int panel, int index) {
		return RECTS[panel][index];
	}

	/**
	 * Row 0 of a panel is a filled background, other rows are outlines. Panel 5 rows 3 and 4 grow
	 * and shrink over STEPS calls.
	 */
	public static final void drawPanelFrame(Graphics g, int panel, int index) {
		short[] r = RECTS[panel][index];
		if (panel == 5) {
			if (ticks[index] < STEPS)
				ticks[index]++;
			int n = index == 3 ? ticks[index] : STEPS - ticks[index];
			int w = r[2] * n / STEPS;
			int h = r[3] * n / STEPS;
			drawBox(g, r[0] + (r[2] - w >> 1), r[1] + (r[3] - h >> 1), w, h, true);
		} else {
			drawBox(g, r[0], r[1], r[2], r[3], index == 0);
		}
	}

	public static final boolean isComplete(int panel, int index) {
		return panel != 5 || ticks[index] >= STEPS;
	}

	/** Restarts the animations, so each opening replays. */
	public static final void restartAnimations() {
		for (int i = 0; i < ticks.length; i++)
			ticks[i] = 0;
	}

	/**
	 * One line centred in rect. Style 1 is gold, 2 white on brown, others white on black.
	 */
	public static final void drawTextBox(Graphics g, String text, short[] rect, int style) {
		g.setFont(Layout.font);
		g.setClip(rect[0], rect[1], rect[2], rect[3]);
		GameUtils.drawShadowedString(g, text, rect[0] + (rect[2] >> 1), rect[1] + (rect[3] - Layout.lineHeight >> 1),
				Graphics.HCENTER | Graphics.TOP, style == 1 ? 0xf3c54d : 0xffffff, style == 2 ? 0x6a3900 : 0);
		g.setClip(0, 0, 240, 320);
	}

	/** Wrapped text centred in the row; a single line is also centred vertically. */
	public static final void drawLabel(Graphics g, String text, int panel, int index, int color, int outline) {
		short[] r = RECTS[panel][index];
		g.setFont(Layout.font);
		int y = r[1];
		if (text.indexOf('&') < 0 && Layout.font.stringWidth(text) <= r[2])
			y += Math.max(0, r[3] - Layout.lineHeight >> 1);
		GameUtils.drawParagraph(g, text, 0, r[0], y, r[2], r[3] - (y - r[1]), Graphics.HCENTER | Graphics.TOP,
				color, outline);
	}

	/** The cursor: a double light frame around the row. */
	public static final void drawMarker(Graphics g, int panel, int index) {
		short[] r = RECTS[panel][index];
		int c = g.getColor();
		g.setColor(0xffdd86);
		g.drawRect(r[0], r[1], r[2] - 1, r[3] - 1);
		g.drawRect(r[0] + 1, r[1] + 1, r[2] - 3, r[3] - 3);
		g.setColor(c);
	}

	/** The "mark" image centred on x, y (any id). */
	public static final void drawImageAt(Graphics g, int id, int x, int y) {
		g.drawImage(mark, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Ids from 3500 draw the play menu in rect with entry id - 3500 lit; others draw the "icon"
	 * image centred in rect.
	 */
	public static final void drawIconAt(Graphics g, int id, short[] rect) {
		if (id >= 3500) {
			drawBox(g, rect[0], rect[1], rect[2], rect[3], true);
			for (int i = 0; i < MenuScreen.menuTabNames.length; i++) {
				short[] r = RECTS[5][i + 5];
				if (i == id - 3500)
					GameUtils.fillRectWithColor(g, r[0], r[1], r[2], r[3], 0x3a4e8b);
				drawBox(g, r[0], r[1], r[2], r[3], false);
				drawTextBox(g, MenuScreen.menuTabNames[i], r, 2);
			}
			return;
		}
		g.drawImage(icon, rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1), Graphics.HCENTER | Graphics.VCENTER);
	}

	/** An 8x8 grade icon: frame 0 or 1 cut from the top row of "icon". */
	public static final void drawIcon(Graphics g, int frame, int x, int y) {
		g.drawRegion(icon, frame * 8, 0, 8, 8, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/** Two-tone frame covering exactly w x h, filled dark first when asked. */
	private static void drawBox(Graphics g, int x, int y, int w, int h, boolean filled) {
		int c = g.getColor();
		if (filled) {
			g.setColor(0x090908);
			g.fillRect(x, y, w, h);
		}
		g.setColor(0xb15214);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0x3d190a);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		g.setColor(c);
	}
}
