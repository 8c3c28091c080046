/*
 * Reads the level data file as big-endian shorts and bytes through DataInputStream. The file holds
 * five tables back to back, each a count followed by its entries. The offset lists and path points
 * go into the static offsetTable and pathTable, which PathSprite indexes while walking. A read
 * failure prints its stack trace and leaves those fields as they were, null if never loaded.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class LevelLoader {
	public static short[][][] pathTable;
	public static short[][] offsetTable;

	public static final void load() {
		try {
			InputStream resource = MIDletBridge.getResourceAsStream("".getClass(), "/bin/flyer.bin");
			DataInputStream stream = new DataInputStream(resource);
			// This order must match the file: each reader consumes exactly its table's bytes, so
			// the next table starts where the previous one stops.
			readLayerTable(stream);
			readPathTable(stream);
			readSpriteTable(stream);
			offsetTable = readOffsetTable(stream);
			pathTable = readPathPointTable(stream);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static short[][][] readLayerTable(DataInputStream stream) throws Exception {
		short count = stream.readShort();
		short[][][] table = new short[count][][];

		for (int i = 0; i < count; ++i) {
			short rowCount = stream.readShort();
			short[][] rows = new short[rowCount][];

			for (int row = 0; row < rowCount; ++row) {
				rows[row] = new short[]{stream.readShort(), stream.readShort(), stream.readShort()};
			}

			table[i] = rows;
		}

		return table;
	}

	private static short[][][] readPathTable(DataInputStream stream) throws Exception {
		short count = stream.readShort();
		short[][][] table = new short[count][][];

		for (int i = 0; i < count; ++i) {
			short rowCount = stream.readShort();
			short[][] rows = new short[rowCount][];
			for (int row = 0; row < rowCount; ++row) {
				short[] record = new short[14];
				record[0] = stream.readShort();
				record[1] = stream.readShort();
				record[2] = stream.readShort();
				record[3] = stream.readShort();
				record[4] = stream.readShort();
				// Negative degrees are first moved into 0 to 359. Example: -90 becomes 270, then
				// 256 - 270*256/360 = 64. Likewise 90 gives 192 and 0 gives 256, so the new scale
				// runs the opposite way to degrees.
				if (record[4] < 0) {
					record[4] += 360;
				}

				// degrees converted to a 256-step angle
				record[4] = (short) (256 - record[4] * 256 / 360);
				record[5] = stream.readShort();
				record[6] = stream.readShort();
				record[7] = stream.readShort();
				record[8] = stream.readShort();
				record[9] = stream.readShort();
				record[10] = stream.readShort();
				record[11] = stream.readShort();
				record[12] = stream.readShort();
				record[13] = stream.readShort();
				rows[row] = record;
			}

			table[i] = rows;
		}

		return table;
	}

	private static short[][][] readSpriteTable(DataInputStream stream) throws Exception {
		short count = stream.readShort();
		short[][][] table = new short[count][][];

		for (int i = 0; i < count; ++i) {
			short rowCount = stream.readShort();
			short[][] rows = new short[rowCount][];
			for (int row = 0; row < rowCount; ++row) {
				rows[row] = new short[]{stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort()};
			}
			table[i] = rows;
		}
		return table;
	}

	private static short[][] readOffsetTable(DataInputStream stream) throws Exception {
		short count = stream.readShort();
		short[][] table = new short[count][];
		for (int i = 0; i < count; ++i) {
			// each entry is a list of (x, y) byte pairs
			int length = stream.readShort() << 1;
			short[] offsets = new short[length];
			for (int k = 0; k < length; ++k) {
				offsets[k] = stream.readByte();
				table[i] = offsets;
			}
		}
		return table;
	}

	private static short[][][] readPathPointTable(DataInputStream stream) throws Exception {
		short count = stream.readShort();
		short[][][] table = new short[count][][];
		for (int i = 0; i < count; ++i) {
			short rowCount = stream.readShort();
			short[][] rows = new short[rowCount][];
			for (int row = 0; row < rowCount; ++row) {
				// PathSprite reads [0] as the offset list index, [1] as the repeat count and [2]
				// as the walking animation.
				rows[row] = new short[]{stream.readShort(), stream.readShort(), stream.readShort()};
			}
			table[i] = rows;
		}
		return table;
	}
}
