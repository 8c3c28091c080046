import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One tileset image cut into equal frames laid out left to right. Rows below the first hold
 * colour variants of the same frames, picked by applyVariant.
 */
public final class Tile {
	/**
	 * AnimationSet's transform codes 0..7 (0 none, 1 rot90, 2 rot180, 3 rot270, 4 mirror, 5 mirror
	 * of rot180, 6 and 7 mirrors of 1 and 3) as MIDP Sprite transforms.
	 */
	private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
			Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270 };
	private Image image;
	private short frameWidth;
	private short frameHeight;
	private int variantRow;

	public Tile(Image image, int frameWidth, int frameHeight) {
		this.image = image;
		this.frameWidth = (short) frameWidth;
		this.frameHeight = (short) frameHeight;
	}

	/**
	 * Takes the base tile's image when this one has none, and the variant row to draw from.
	 */
	public final void applyVariant(Tile base, int variant) {
		if (image == null && base != null) {
			image = base.image;
		}
		variantRow = variant;
	}

	public final int getFrameWidth(int frame) {
		return frameWidth;
	}

	public final int getFrameHeight(int frame) {
		return frameHeight;
	}

	public final void paintFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
		int columns = image.getWidth() / frameWidth;
		int rows = image.getHeight() / frameHeight;
		int sx = frame % columns * frameWidth;
		int sy = variantRow % rows * frameHeight;
		g.drawRegion(image, sx, sy, frameWidth, frameHeight, TRANSFORMS[transform & 7], x, y, anchor);
	}
}
