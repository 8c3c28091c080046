import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files: stage 0 (s0.bin), the PathSprite paths (flyer.bin), blank
 * one-colour placeholder images and silent MIDI tracks. Run from the repository root:
 * java tools/DataGen.java [output folder, default src/main/resources/bin]
 */
public final class DataGen {
	/** Sprite tiles: name, width, height, colour. Id is the index. */
	static final Object[][] TILES = { { "t0", 114, 46, 0xfff4d0 }, { "t1", 114, 23, 0xfff4d0 }, { "t2", 12, 12, 0xffd700 },
			{ "t3", 24, 24, 0xff8c00 }, { "t4", 24, 32, 0x2050d0 }, { "t5", 24, 28, 0xc02020 }, { "t6", 32, 40, 0x801010 },
			{ "t7", 16, 16, 0x707070 }, { "t8", 48, 16, 0x8b5a2b }, { "t9", 20, 28, 0x20a040 }, { "t10", 32, 40, 0x8030a0 },
			{ "t11", 20, 24, 0xd040c0 }, { "t12", 24, 32, 0x20c0c0 }, { "t13", 20, 30, 0xe0e0e0 }, { "t14", 8, 8, 0xffff40 },
			{ "t15", 24, 8, 0x303030 } };
	/** Other images: name, width, height, colour. */
	static final Object[][] IMAGES = { { "m0", 16, 16, 0x3c5a28 }, { "m3", 16, 16, 0x5a4632 }, { "hp", 96, 6, 0xd02020 },
			{ "hpbg", 96, 14, 0x401010 }, { "mp", 96, 6, 0x2040d0 }, { "mpbg", 96, 10, 0x101040 }, { "range", 96, 6, 0xe0a020 },
			{ "brange", 96, 6, 0xfff080 }, { "exp", 236, 6, 0x40c040 }, { "damage", 77, 11, 0xff4040 }, { "miss", 99, 13, 0xffffff },
			{ "icon", 24, 24, 0x806040 }, { "mark", 12, 12, 0xffdd86 } };
	static final int COLS = 30, ROWS = 40, ATTRS = 62;

	public static void main(String[] args) throws IOException {
		File out = new File(args.length > 0 ? args[0] : "src/main/resources/bin");
		out.mkdirs();
		for (Object[] t : TILES) {
			image(out, t);
		}
		for (Object[] t : IMAGES) {
			image(out, t);
		}
		for (String name : new String[] { "title.mid", "play.mid", "s4.mid" }) {
			write(out, name, silentMidi());
		}
		write(out, "flyer.bin", flyer());
		write(out, "s0.bin", stage());
	}

	static void image(File dir, Object[] t) throws IOException {
		BufferedImage img = new BufferedImage((Integer) t[1], (Integer) t[2], BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				img.setRGB(x, y, (Integer) t[3]);
			}
		}
		ImageIO.write(img, "png", new File(dir, t[0] + ".png"));
	}

	static void write(File dir, String name, byte[] data) throws IOException {
		try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
			f.write(data);
		}
	}

	/** One track of one quarter note's silence. */
	static byte[] silentMidi() {
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0 };
	}

	/** LevelLoader's order: layer, path and sprite tables (empty), offset lists, path points. */
	static byte[] flyer() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		int[] square = { 0, 0, 48, 0, 48, 48, 0, 48, 0, 0 };
		d.writeShort(1);
		d.writeShort(square.length / 2);
		for (int v : square) {
			d.writeByte(v);
		}
		// path 0: one point walking offset list 0 once with walk animation 3
		d.writeShort(1);
		d.writeShort(1);
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(3);
		return bytes.toByteArray();
	}

	static byte[] stage() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		// sprite tiles
		d.writeShort(TILES.length);
		d.writeShort(TILES.length);
		for (int i = 0; i < TILES.length; i++) {
			d.writeShort(i);
			d.writeUTF((String) TILES[i][0]);
			d.writeShort((Integer) TILES[i][1]);
			d.writeShort((Integer) TILES[i][2]);
		}
		// map tiles: index 0 floor, 3 wall (bits 1 and 2: a grid step stops before it)
		d.writeShort(4);
		d.writeShort(2);
		for (int i : new int[] { 0, 3 }) {
			d.writeShort(i);
			d.writeUTF("m" + i);
			d.writeShort(16);
			d.writeShort(16);
		}
		map(d);
		// class tables by attrs[0]: hero, monster, tower, projectile, trap 0, trap 1, platform,
		// companion, camera, trigger, event trigger, dialog, chaser, character, hero sprite,
		// watcher, anchor
		writeBytes(d, new int[] { 32, 3, 5, 0, 0, 1, 0, 3, 0, 0, 0, 0, 3, 3, 3, 0, 0 });
		writeBytes(d, new int[] { 0, 0, 0, 1, 0, 0, 33, 0, 0, 98, 0, 0, 0, 0, 0, 1, 0 });
		animations(d);
		texts(d);
		paths(d);
		actors(d);
		d.writeShort(3);
		d.writeShort(-1);
		d.writeShort(-1);
		d.writeShort(1);
		return bytes.toByteArray();
	}

	static void writeBytes(DataOutputStream d, int[] values) throws IOException {
		d.writeInt(values.length);
		for (int v : values) {
			d.writeByte(v);
		}
	}

	/** Walls round the edge and across row 19 with a gap at columns 13..16. */
	static void map(DataOutputStream d) throws IOException {
		d.writeShort(16);
		d.writeShort(16);
		d.writeShort(COLS);
		d.writeShort(ROWS);
		byte[] index = new byte[COLS * ROWS];
		byte[] kind = new byte[COLS * ROWS];
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < COLS; c++) {
				boolean wall = r == 0 || c == 0 || r == ROWS - 1 || c == COLS - 1 || r == 19 && (c < 13 || c > 16);
				index[r * COLS + c] = (byte) (wall ? 3 : 0);
				kind[r * COLS + c] = (byte) (wall ? 1 : 0);
			}
		}
		d.write(index);
		d.write(kind);
	}

	static void texts(DataOutputStream d) throws IOException {
		d.writeShort(2);
		// a line break before character 12, character 13 in sign colour 1, back to the text colour at 14
		d.writeUTF("\u52c7\u58eb\uff0c\u524d\u65b9\u6709\u654c\u4eba\uff0c\u5c0f\u5fc3\uff01\u63095\u952e\u653b\u51fb\u3002");
		short[] signs = { 12, 0, 0, 13, 2, 1, 14, 3, 0 };
		d.writeShort(signs.length);
		for (short s : signs) {
			d.writeShort(s);
		}
		d.writeUTF("\u660e\u767d\u4e86\uff01");
		d.writeShort(0);
	}

	/** Cutscene paths: 9-byte records of time, animation, x, y and flags (8 ends the path). */
	static void paths(DataOutputStream d) throws IOException {
		int[][][] paths = { { { 0, 0, 240, 344, 0 }, { 12, 0, 360, 480, 0 }, { 24, 0, 360, 480, 8 } },
				{ { 0, 3, 300, 340, 1 }, { 12, 4, 260, 400, 0 }, { 24, 4, 260, 400, 8 } } };
		d.writeShort(paths.length);
		for (int[][] path : paths) {
			d.writeInt(path.length * 9);
			for (int[] r : path) {
				d.writeShort(r[0]);
				d.writeByte(r[1]);
				d.writeByte(0);
				d.writeShort(r[2]);
				d.writeShort(r[3]);
				d.writeByte(r[4]);
			}
		}
	}

	static short[] attrs(int cls, int id, int flags, int set, int anim, int x, int y, int[] box, int... pairs) {
		short[] a = new short[ATTRS];
		a[0] = (short) cls;
		a[1] = (short) id;
		a[2] = (short) flags;
		a[4] = 50;
		a[5] = -1;
		a[6] = (short) set;
		a[7] = (short) anim;
		a[8] = (short) x;
		a[9] = (short) y;
		if (box == null) {
			box = new int[] { x - 12, y - 24, x + 12, y };
		}
		for (int i = 0; i < 4; i++) {
			a[10 + i] = (short) box[i];
		}
		a[14] = -1;
		for (int i = 0; i < pairs.length; i += 2) {
			a[pairs[i]] = (short) pairs[i + 1];
		}
		return a;
	}

	static void actors(DataOutputStream d) throws IOException {
		int shown = 8 | 16;
		// PathSprite waiting: [15] wait type, [17] wait target, [20] path, [21] facing
		int[] waitSeen = { 15, 2, 16, 0, 17, -1, 18, -1, 19, 0, 20, -1, 21, 0 };
		List<short[]> list = new ArrayList<>();
		list.add(attrs(0, 0, 2 | shown, 1, 0, 120, 200, null, 15, 3, 16, 4, 19, 4));
		// both bubbles (101 px over the speaker's feet) clear the HUD while the hero is in the box
		list.add(attrs(15, 1, shown, 36, 3, 240, 232, null));
		list.add(attrs(11, 2, 0, -1, 0, 240, 232, new int[] { 208, 176, 272, 244 }));
		list.add(attrs(1, 3, shown, 2, 0, 400, 120, null, 15, 0, 16, 0, 17, -1, 18, -1, 19, 0, 20, -1, 21, 0, 27, 120, 28, 64, 29, 25, 30, 5,
				31, 30, 34, 80, 35, 10));
		list.add(join(attrs(2, 4, 0, 3, 0, 360, 500, new int[] { 280, 420, 440, 580 }, waitSeen), 20, 0, 22, 2, 25, 160, 26, 256, 27, 36, 28, 256,
				33, 30, 34, 8, 35, 20, 36, 10, 37, 30, 39, 20, 40, 10, 41, 100, 42, 0, 43, 2, 44, 1, 57, 200, 58, 50, 59, 1, 60, -1, 61, -1));
		list.add(attrs(4, 5, shown, 4, 0, 64, 264, new int[] { 48, 248, 80, 280 }, 19, 100, 20, 3, 21, -1, 22, 0, 23, 0));
		list.add(attrs(5, 6, shown, 4, 0, 160, 264, null, 19, 100, 20, -1, 21, 5, 22, 0, 24, 1));
		list.add(attrs(6, 7, shown, 5, 0, 240, 600, null, 15, 1, 16, 2));
		list.add(attrs(7, 8, shown, 6, 0, 56, 120, null, 19, 5, 20, 60, 21, 30, 22, 100, 23, 5));
		list.add(attrs(8, 9, 0, -1, 0, 360, 500, new int[] { 256, 400, 464, 608 }, 15, 1, 16, 1, 17, 1, 18, 1, 19, -1, 20, -1));
		list.add(attrs(9, 10, 0, -1, 0, 360, 500, new int[] { 256, 400, 464, 608 }, 15, 1, 16, 3, 17, 5, 18, -1, 19, -1, 20, -1, 21, 0, 22, 1, 23, 1,
				24, 1, 25, 1, 26, -1));
		list.add(attrs(10, 11, 0, -1, 0, 240, 344, new int[] { 208, 328, 272, 360 }, 14, 0));
		list.add(attrs(15, 12, shown, 36, 3, 300, 340, null, 14, 1));
		list.add(join(attrs(12, 13, 0, 7, 0, 100, 470, new int[] { 40, 410, 160, 530 }, waitSeen), 22, 80, 23, 80, 24, 20, 25, 8, 27, 20, 32, 150,
				33, 40, 34, 14, 35, 15));
		list.add(attrs(12, 14, shown, 7, 15, 100, 470, null, 15, 6, 20, -1, 34, -1, 35, -1));
		list.add(attrs(13, 15, shown, 8, 0, 60, 430, null, 15, 13, 16, 5, 17, 8));
		list.add(join(attrs(14, 16, 0, 9, 0, 120, 580, new int[] { 60, 540, 180, 620 }, waitSeen), 22, 20, 23, 5, 25, 100, 26, 0, 27, 3, 28, 1,
				29, 120, 30, 30, 31, 17, 32, 18, 33, 19, 34, 20, 35, 40, 38, 21));
		int[][] anchors = { { 80, 560 }, { 160, 560 }, { 80, 600 }, { 160, 600 }, { 120, 580 } };
		for (int i = 0; i < anchors.length; i++) {
			list.add(attrs(16, 17 + i, 0, -1, 0, anchors[i][0], anchors[i][1], null));
		}
		d.writeShort(list.size());
		for (short[] a : list) {
			d.writeShort(a.length);
			for (short v : a) {
				d.writeShort(v);
			}
			if (a[0] == 11) {
				// one row: while the hero stands in the box, the NPC (speaker 2) speaks text 0,
				// variable 0 is raised by 1, then the hero (speaker 1) answers with text 1
				d.writeByte(1);
				writeByteArray(d, new byte[] { 0 });
				writeByteArray(d, new byte[] { 7, 10, 0, 2, 0, 0, 0, 26, 3, (byte) 0x84, 26, 1, (byte) 0x90, 16, 0, 0, 1, 10, 0, 1, 0, 0, 1, 26, 3,
						(byte) 0x84, 26, 1, 0x2c });
			}
		}
	}

	static short[] join(short[] a, int... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			a[pairs[i]] = (short) pairs[i + 1];
		}
		return a;
	}

	static void writeByteArray(DataOutputStream d, byte[] b) throws IOException {
		d.writeInt(b.length);
		d.write(b);
	}

	// ------------------------------------------------------------------ animation sets

	/**
	 * Sequence specs: a kind letter, then for attacks the side (L, R, U, D), then '@' and a tile
	 * id when not the set's first tile. Kinds: i idle, w walk, s grid step, a attack, A skill
	 * attack, c cast, h hurt, d death, b bullet, x bullet hit, e effect, p item, u bubble opening,
	 * v bubble, k falling strike, n nothing, o one still tick (played through after one tick, as
	 * the chest's opening and the companion's hurt are taken).
	 */
	static void animations(DataOutputStream d) throws IOException {
		List<Object[]> sets = new ArrayList<>();
		sets.add(new Object[] { 0, 2, "n,u@0,v@0,u@1,v@1,n,n," + rep("p", 16) + rep("e@3", 8) });
		sets.add(new Object[] { 1, 4, "i,iU,iD,w,wU,wD,s,sU,sD," + rep("aL,aU,aD,", 4) + rep("AL,AU,AD,", 3) + "n," + rep("h", 6)
				+ "i,iU,iD,d,dU,dD,n,n,n,n,e@3,AL,AU,AD,e@3" });
		sets.add(new Object[] { 2, 5, "i,iU,iD,aL,aU,aD,h,h,h,d,d,d,x@3," + rep("b@14", 16) });
		sets.add(new Object[] { 3, 6, "i,iU,iD,w,wU,wD," + rep("aL,aU,aD,", 3) + "h,h,h," + rep("h", 12) + "i,i,i,d,d,d,i,i,i,s,s,s,n,n,n,n,"
				+ rep("b@14", 16) + "x@3,i,i,i" });
		sets.add(new Object[] { 4, 7, "i,e,d,o" });
		sets.add(new Object[] { 5, 8, "i" });
		sets.add(new Object[] { 6, 9, "i,i,i,d,n,o" });
		sets.add(new Object[] { 7, 10, "i,aL,aR,i,i,n,aD,n,i,i,i,i,d,h,n," + rep("e@3", 4) });
		sets.add(new Object[] { 8, 11, "i,k,i,i,h,w" });
		sets.add(new Object[] { 9, 12, "i,i,i,c,c,i,h,d,b@14,b@14,x@3,i" });
		sets.add(new Object[] { 18, 3, rep("n", 13) + "e" });
		sets.add(new Object[] { 19, 15, rep("n", 6) + "i" });
		sets.add(new Object[] { 36, 13, "n,n,n,i,i" });
		d.writeShort(37);
		d.writeShort(sets.size());
		for (Object[] s : sets) {
			d.writeShort((Integer) s[0]);
			Anim a = new Anim((Integer) s[1]);
			String spec = (String) s[2];
			for (String seq : (spec.endsWith(",") ? spec.substring(0, spec.length() - 1) : spec).split(",")) {
				a.sequence(seq);
			}
			if ((Integer) s[0] == 8) {
				// the strike falls onto its target with sequence 1 and rises again with 5
				a.frameBytes(1, new byte[] { 0, 6, 0, 1, 0 });
				a.frameBytes(5, new byte[] { 0, -6, 0, -1, 0 });
			}
			a.write(d);
		}
	}

	static String rep(String s, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append(s).append(s.endsWith(",") ? "" : ",");
		}
		return b.toString();
	}

	/** One AnimationSet in AnimationSet.read's layout. */
	static final class Anim {
		final int mainTile;
		final List<Integer> tiles = new ArrayList<>();
		final List<int[]> infos = new ArrayList<>(); // tile (or -1), dx, dy, body box, attack box
		final List<int[]> bodyBoxes = new ArrayList<>();
		final List<int[]> attackBoxes = new ArrayList<>();
		final List<List<int[]>> sequences = new ArrayList<>(); // frames: info, duration, nibbles
		final List<byte[]> records = new ArrayList<>();
		final List<Integer> recordOf = new ArrayList<>();

		Anim(int mainTile) {
			this.mainTile = mainTile;
			bodyBoxes.add(new int[4]);
			attackBoxes.add(new int[4]);
			records.add(new byte[5]);
		}

		void frameBytes(int sequence, byte[] record) {
			records.add(record);
			recordOf.set(sequence, records.size() - 1);
		}

		/** Index of an equal entry, added when there is none. */
		int box(List<int[]> list, int[] entry) {
			for (int i = 0; i < list.size(); i++) {
				if (java.util.Arrays.equals(list.get(i), entry)) {
					return i;
				}
			}
			list.add(entry);
			return list.size() - 1;
		}

		int info(int tile, boolean centred, int[] body, int[] attack) {
			int w = (Integer) TILES[tile][1], h = (Integer) TILES[tile][2];
			int dx = -w / 2, dy = centred ? -h / 2 : -h;
			if (w > 100) {
				dy = h > 30 ? -101 : -78;
			}
			if (!tiles.contains(tile)) {
				tiles.add(tile);
			}
			return box(infos, new int[] { tile, dx, dy, body == null ? 0 : box(bodyBoxes, body), attack == null ? 0 : box(attackBoxes, attack) });
		}

		void sequence(String spec) {
			int at = spec.indexOf('@');
			int tile = at < 0 ? mainTile : Integer.parseInt(spec.substring(at + 1));
			char kind = spec.charAt(0);
			char side = spec.length() > 1 && at != 1 ? spec.charAt(1) : 'L';
			int w = (Integer) TILES[tile][1], h = (Integer) TILES[tile][2];
			int[] body = { -w / 2 + 2, -h + 4, w / 2 - 2, 0 };
			int[] reach = side == 'U' ? new int[] { -12, -40, 12, -16 } : side == 'D' ? new int[] { -12, -8, 12, 16 }
					: side == 'R' ? new int[] { 4, -24, 30, 0 } : new int[] { -30, -24, -4, 0 };
			List<int[]> frames = new ArrayList<>();
			int still = info(tile, false, body, null);
			switch (kind) {
			case 'w':
				frames.add(new int[] { still, 2, 0 });
				frames.add(new int[] { still, 2, 0 });
				break;
			case 's': // a still tick (frame 0 is met again as the step ends), then four one-tick
				// frames moving 4 each: one 16-pixel grid step
				frames.add(new int[] { still, 1, 0 });
				for (int i = 0; i < 4; i++) {
					frames.add(new int[] { still, 1, 4 << 8 });
				}
				break;
			case 'a':
			case 'A': // step forward twice, then the hit (flag A, sound flag B, hit type 1)
				frames.add(new int[] { still, 2, 2 << 8 | (kind == 'A' ? 4 << 12 : 0) });
				frames.add(new int[] { still, 2, 2 << 8 });
				frames.add(new int[] { info(tile, false, body, reach), 2, 3 << 12 | 1 });
				frames.add(new int[] { still, 2, 0 });
				break;
			case 'c':
				frames.add(new int[] { still, 3, 0 });
				frames.add(new int[] { still, 3, 1 << 12 });
				frames.add(new int[] { still, 3, 0 });
				break;
			case 'h': // knocked back 3 on the first two frames
				frames.add(new int[] { still, 2, 3 << 8 });
				frames.add(new int[] { still, 2, 3 << 8 });
				frames.add(new int[] { still, 2, 0 });
				break;
			case 'd':
				for (int i = 0; i < 4; i++) {
					frames.add(new int[] { still, 3, i == 3 ? 1 : 0 });
				}
				break;
			case 'b':
				frames.add(new int[] { info(tile, true, null, new int[] { -4, -4, 4, 4 }), 1, 0 });
				frames.add(new int[] { info(tile, true, null, new int[] { -4, -4, 4, 4 }), 1, 0 });
				break;
			case 'x':
			case 'e':
				for (int i = 0; i < (kind == 'x' ? 3 : 4); i++) {
					frames.add(new int[] { info(tile, true, null, null), 1, 0 });
				}
				break;
			case 'p':
			case 'v':
				frames.add(new int[] { info(tile, kind == 'p', null, null), 4, 0 });
				break;
			case 'u':
				for (int i = 0; i < 3; i++) {
					frames.add(new int[] { info(tile, false, null, null), 1, 0 });
				}
				break;
			case 'k':
				frames.add(new int[] { info(tile, false, body, new int[] { -10, -10, 10, 4 }), 2, 0 });
				frames.add(new int[] { info(tile, false, body, new int[] { -10, -10, 10, 4 }), 2, 0 });
				break;
			case 'n':
				frames.add(new int[] { box(infos, new int[] { -1, 0, 0, 0, 0 }), 1, 0 });
				break;
			case 'o': // one still tick: back at its start after each advance
				frames.add(new int[] { still, 1, 0 });
				break;
			default: // idle
				frames.add(new int[] { still, 4, 0 });
				frames.add(new int[] { still, 4, 0 });
			}
			sequences.add(frames);
			recordOf.add(0);
		}

		void write(DataOutputStream d) throws IOException {
			d.writeShort(tiles.size());
			for (int t : tiles) {
				d.writeShort(t);
			}
			for (int i = 0; i < tiles.size(); i++) {
				d.writeShort(0);
			}
			for (int i = 0; i < tiles.size(); i++) {
				d.writeByte(0);
			}
			// one cell per tile: frame 0 of it
			d.writeShort(tiles.size());
			for (int t : tiles) {
				d.writeInt(t << 16);
			}
			d.writeShort(infos.size());
			for (int[] info : infos) {
				d.writeByte(info[3]);
				d.writeByte(info[4]);
			}
			for (int[] info : infos) {
				d.writeByte(info[0] < 0 ? 0 : 1);
			}
			int parts = 0;
			for (int[] info : infos) {
				d.writeShort(parts);
				parts += info[0] < 0 ? 0 : 1;
			}
			d.writeShort(parts);
			d.writeShort(parts);
			for (int[] info : infos) {
				if (info[0] >= 0) {
					d.writeInt(tiles.indexOf(info[0]) << 18 | (info[1] & 0x1FF) << 9 | info[2] & 0x1FF);
				}
			}
			d.writeShort(sequences.size());
			for (int r : recordOf) {
				d.writeByte(r);
			}
			for (List<int[]> frames : sequences) {
				d.writeByte(frames.size());
			}
			int total = 0;
			for (List<int[]> frames : sequences) {
				d.writeShort(total * 2);
				total += frames.size();
			}
			d.writeShort(total * 2);
			d.writeShort(total);
			for (List<int[]> frames : sequences) {
				for (int[] f : frames) {
					d.writeShort(f[0] | f[1] << 10);
					d.writeShort(f[2]);
				}
			}
			d.writeShort(bodyBoxes.size());
			d.writeShort(attackBoxes.size());
			for (int[] b : bodyBoxes) {
				for (int v : b) {
					d.writeShort(v);
				}
			}
			for (int[] b : attackBoxes) {
				for (int v : b) {
					d.writeShort(v);
				}
			}
			d.writeShort(records.size());
			for (byte[] r : records) {
				d.write(r);
			}
		}
	}
}
