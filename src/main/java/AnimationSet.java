/*
 * Loads one animation resource from a binary stream and draws its frames on an MIDP Graphics.
 * read() fills packed tables in a fixed order. To draw a frame of a set, its packedFrameInfo entry
 * gives a list of parts, and each part names a cell that picks a tile by id and one of its frames,
 * placed at a signed offset with a transform code. drawWithStates first records in currentFrames
 * which tile each base id stands for, and resolveTile reads that while parts are drawn. The Tile
 * table is static, shared by every instance and filled by setTileSets; callers keep their own
 * {frame, tick} pair and step it with advanceFrame.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class AnimationSet {
    private short[] yFrames;
    private short frameByteCount;
    /**
     * Static scratch buffers returned by getFrameData; each call overwrites their four shorts, so
     * a caller must copy the values before the next call for the same buffer id on any instance.
     */
    private static short[] xFrameBuffer = new short[4];
    private static short[] yFrameBuffer = new short[4];
    /**
     * Tile table shared by every AnimationSet and indexed by tile id; it must be set before any
     * draw, since drawWithStates and resolveTile index it directly.
     */
    private static Tile[] tileSets;
    private byte[] frameBytes;
    public short setCount;
    /**
     * Two shorts per frame of a set: the first holds the part-list index in bits 0-9 and the
     * duration in ticks in bits 10-14, the second holds four 4-bit fields read by getPriority and
     * the group getters.
     */
    public short[] packedFrameInfo;
    /**
     * Per state, the tile id that the state's base id resolves to; written by drawWithStates and
     * read by resolveTile in the same draw.
     */
    private short[] currentFrames;
    /**
     * All zeros after read, so every state shows its base tile with variant 0.
     */
    private short[] defaultStates;
    private short[][] altIds;
    private short[][] altIdsByState;
    private short cellDataCount;
    /**
     * Per cell: base tile id in the high 16 bits and the tile's frame id in the low 16.
     */
    private int[] cellData;
    private byte[] frameIndices;
    private byte[] partCounts;
    private short[] partOffsets;
    /**
     * Per part: transform code in bits 28-30, cell index in bits 18-27, x offset in bits 9-17 and
     * y offset in bits 0-8, both offsets 9-bit two's complement.
     */
    private int[] partData;
    private byte[] frameByteIndices;
    private short packedCount;
    private short xFrameCount;
    private short yFrameCount;
    private short[] xFrames;
    public short stateCount;
    private short[] baseIds;
    private short frameTotal;
    private short partTotal;
    public byte[] frameCounts;
    /**
     * Start of each set's entries in packedFrameInfo, counted in array slots, so frame f of set s
     * starts at frameOffsets[s] + 2f.
     */
    public short[] frameOffsets;

    /**
     * Finds the first state whose base id equals the cell's tile id and returns the tile that
     * state maps to now, so cell data names base ids and alternates take effect only through
     * currentFrames.
     */
    private Tile resolveTile(int id) {
        int idx = 0;
        for (idx = 0; idx < stateCount && baseIds[idx] != id; ++idx)
            ;
        return tileSets[currentFrames[idx]];
    }

    public final void draw(Graphics graphics, int frameSetId, int frameIndex, int x, int y, boolean mirrored) {
        drawWithStates(graphics, frameSetId, frameIndex, x, y, mirrored, defaultStates);
    }

    public final void drawWithStates(Graphics graphics, int frameSetId, int frameIndex, int x, int y, boolean mirrored, short[] states) {
        if (states == null) states = defaultStates;
        int i = 0;
        while (i < stateCount) {
            // The high byte picks the tile (0 keeps the base id, n uses altIdsByState[i][n - 1])
            // and the low byte is the variant; 0x0203 selects altIdsByState[i][1] with variant 3.
            int altIndex = states[i] >> 8 & 0xFF;
            int variant = states[i] & 0xFF;
            currentFrames[i] = altIndex == 0 ? baseIds[i] : altIdsByState[i][altIndex - 1];
            // Tiles are updated before any part is drawn, so drawFrames sees the chosen tiles and
            // variants.
            tileSets[currentFrames[i]].applyVariant(tileSets[baseIds[i]], variant);
            ++i;
        }
        drawFrames(graphics, frameSetId, frameIndex, x, y, mirrored);
    }

    /**
     * Same part loop as drawFrames, but frameIndex indexes partCounts and partOffsets directly
     * rather than going through a set's packedFrameInfo entry.
     */
    public final void drawFrame(Graphics graphics, int frameIndex, int x, int y, boolean mirrored) {
        int part = 0;
        while (part < partCounts[frameIndex]) {
            int partIndex = partOffsets[frameIndex] + part;
            int cellIndex = partData[partIndex] >> 18 & 0x3FF;
            int cellX = partData[partIndex] >> 9 & 0x1FF;
            int cellY = partData[partIndex] & 0x1FF;
            int flip = partData[partIndex] >> 28 & 0x7;
            // Sign-extend the 9-bit offsets
            if ((cellX & 0x100) != 0) {
                cellX |= 0xFFFFFE00;
            }
            if ((cellY & 0x100) != 0) {
                cellY |= 0xFFFFFE00;
            }
            int tileId = cellData[cellIndex] >> 16 & 0xFFFF;
            int animId = 0xFFFF & cellData[cellIndex];
            Tile tile = resolveTile(tileId);
            if (mirrored) {
                if (flip == 0) {
                    flip = 4;
                } else if (flip == 4) {
                    flip = 0;
                } else if (flip == 2) {
                    flip = 5;
                } else if (flip == 5) {
                    flip = 2;
                } else if (flip == 1) {
                    flip = 6;
                } else if (flip == 3) {
                    flip = 7;
                }
                cellX = flip != 6 && flip != 7 ? -cellX - tile.getFrameWidth(animId) : -cellX - tile.getFrameHeight(animId);
            }
            tile.paintFrame(graphics, animId, x + cellX, y + cellY, Graphics.TOP | Graphics.LEFT, flip);
            ++part;
        }
    }

    /**
     * frameState is a {frame, tick} pair owned by the caller; this draws frame frameState[0] with
     * the default states, then ticks it once.
     */
    public final void drawSequence(Graphics graphics, int setIndex, short[] frameState, int x, int y, boolean mirrored) {
        drawFrames(graphics, setIndex, frameState[0], x, y, mirrored);
        advanceFrame((short)setIndex, frameState);
    }

    /**
     * Draws frameState[0] with the given state overrides (null means defaults) and leaves
     * frameState unchanged.
     */
    public final void drawSequenceWith(Graphics graphics, int setIndex, short[] frameState, int x, int y, boolean mirrored, short[] stateOverrides) {
        drawWithStates(graphics, setIndex, frameState[0], x, y, mirrored, stateOverrides);
    }

    /**
     * Advance animation frame counter and state
     */
    public final void advanceFrame(short setIndex, short[] animState) {
        // The tick counts up before it is compared with the current frame's duration, so a
        // duration of 3 moves on at every third call and 0 or 1 at every call; the frame wraps to
        // 0 at frameCounts[setIndex].
        ++animState[1];
        int entryOffset = frameOffsets[setIndex] + (animState[0] << 1);
        int duration = packedFrameInfo[entryOffset] >> 10 & 0x1F;
        if (animState[1] >= duration) {
            animState[1] = 0;
            ++animState[0];
            if (animState[0] >= frameCounts[setIndex]) {
                animState[0] = 0;
            }
        }
    }
    /**
     * Sets one bit for each tile id this set can draw, base ids and altIdsByState alternates, in a
     * bitset of 64-bit words: id 70 sets bit 6 of bits[1].
     */
    public final void markBits(long[] bits) {
        for (int i = 0; i < this.baseIds.length; ++i) {
            bits[this.baseIds[i] >> 6] |= 1L << this.baseIds[i] % 64;
            for (int j = 0; j < this.altIdsByState[i].length; ++j) {
                bits[this.altIdsByState[i][j] >> 6] |= 1L << this.altIdsByState[i][j] % 64;
            }
        }
    }
    /**
     * True when any of the four 4-bit fields in the frame's second short is nonzero.
     */
    public final boolean isFlagSet(int setIndex, int frameIndex) {
        int idx = frameOffsets[setIndex] + ((frameIndex << 1) + 1);
        return packedFrameInfo[idx] != 0;
    }

    public final byte[] readFrameBytes(int setIndex) {
        byte[] source = frameBytes;
        // Records are five bytes long; the returned new array holds the first four bytes of the
        // set's record.
        int offset = frameByteIndices[setIndex] * 5;
        byte[] result = new byte[4];
        System.arraycopy(source, offset, result, 0, result.length);
        return result;
    }
    public static final Tile[] getTileSets() {
        return tileSets;
    }
    public final short[] getFrameData(byte bufferId, int animSet, int animIndex) {
        // The frame's part-list index selects a pair in frameIndices (slot 2i for x, 2i + 1 for
        // y); that byte, masked to 0-255, names a four-short record to copy. Any bufferId other
        // than 1 or 2 returns null.
        int frameInfoIdx = packedFrameInfo[frameOffsets[animSet] + (animIndex << 1)] >> 0 & 0x3FF;
        short[] selectedBuffer = null;
        switch (bufferId) {
            case 1: {
                int offset = (0xFF & frameIndices[frameInfoIdx << 1]) << 2;
                System.arraycopy(xFrames, offset, xFrameBuffer, 0, 4);
                selectedBuffer = xFrameBuffer;
                break;
            }
            case 2: {
                int offset = (0xFF & frameIndices[(frameInfoIdx << 1) + 1]) << 2;
                System.arraycopy(yFrames, offset, yFrameBuffer, 0, 4);
                selectedBuffer = yFrameBuffer;
                break;
            }
        }
        return selectedBuffer;
    }

    public final int getFrameCount(int setIndex) {
        return frameCounts[setIndex];
    }

    public final int getPriority(int setIndex, int animIndex) {
        int idx = frameOffsets[setIndex] + ((animIndex << 1) + 1);
        // Lowest four bits of the frame's second short.
        return packedFrameInfo[idx] & 0xF;
    }

    public final void drawFrames(Graphics g, int setIndex, int frameIndex, int x, int y, boolean mirror) {
        // frameIndex is a frame within the set, and its frame-info index selects the part list.
        int frameInfo = packedFrameInfo[frameOffsets[setIndex] + (frameIndex << 1)] >> 0 & 0x3FF;
        int i = 0;
        while (i < partCounts[frameInfo]) {
            int partIndex = partOffsets[frameInfo] + i;
            int partId = partData[partIndex] >> 18 & 0x3FF;
            int dx = partData[partIndex] >> 9 & 0x1FF;
            int dy = partData[partIndex] & 0x1FF;
            int rotation = partData[partIndex] >> 28 & 0x7;
            // Sign-extend the 9-bit offsets
            if ((dx & 0x100) != 0) {
                // A stored 0x1F0 (496) has bit 8 set, so OR-ing in the upper bits gives -16.
                dx |= 0xFFFFFE00;
            }
            if ((dy & 0x100) != 0) {
                dy |= 0xFFFFFE00;
            }
            int spriteId = cellData[partId] >> 16 & 0xFFFF;
            int frameId = 0xFFFF & cellData[partId];
            Tile tile = resolveTile(spriteId);
            if (mirror) {
                // Mirroring swaps transform codes 0 and 4, and 2 and 5, turns 1 into 6 and 3 into
                // 7, and leaves 6 and 7 as they are.
                if (rotation == 0) {
                    rotation = 4;
                } else if (rotation == 4) {
                    rotation = 0;
                } else if (rotation == 2) {
                    rotation = 5;
                } else if (rotation == 5) {
                    rotation = 2;
                } else if (rotation == 1) {
                    rotation = 6;
                } else if (rotation == 3) {
                    rotation = 7;
                }
                // The x offset is reflected about x: dx 5 with a 16-wide frame becomes -21, so the
                // part spans -21..-5 instead of 5..21. Codes 6 and 7 use the frame's height as its
                // width on screen.
                dx = rotation != 6 && rotation != 7 ? -dx - tile.getFrameWidth(frameId) : -dx - tile.getFrameHeight(frameId);
            }
            tile.paintFrame(g, frameId, x + dx, y + dy, Graphics.TOP | Graphics.LEFT, rotation);
            ++i;
        }
    }
    /**
     * Allocates defaultStates on first use, then returns a new copy that callers can edit and pass
     * to drawWithStates without changing the defaults.
     */
    public final short[] copyStates() {
        if (defaultStates == null) {
            defaultStates = new short[stateCount];
        }
        short[] copy = new short[stateCount];
        System.arraycopy(defaultStates, 0, copy, 0, stateCount);
        return copy;
    }
    public final int getSecondaryGroup(int setIndex, int frameIndex) {
        // Although the short is sign-extended, the mask keeps only bits 4-7, so the result is
        // 0-15; the two getters below do the same for bits 8-11 and 12-15.
        return (packedFrameInfo[frameOffsets[setIndex] + ((frameIndex << 1) + 1)] & 0xF0) >> 4;
    }

    /**
     * After this, drawing and every query that reads packedFrameInfo or partData fail; baseIds,
     * the offset tables and the states stay.
     */
    public final void clear() {
        cellData = null;
        frameIndices = null;
        partCounts = null;
        partData = null;
        frameByteIndices = null;
        frameCounts = null;
        packedFrameInfo = null;
        xFrames = null;
        yFrames = null;
        frameBytes = null;
    }
    public final int getTertiaryGroup(int setIndex, int frameIndex) {
        return (packedFrameInfo[frameOffsets[setIndex] + ((frameIndex << 1) + 1)] & 0xF00) >> 8;
    }
    public final int getQuaternaryGroup(int setIndex, int frameIndex) {
        return (packedFrameInfo[frameOffsets[setIndex] + ((frameIndex << 1) + 1)] & 0xF000) >> 12;
    }

    public final int getDuration(int setIndex, int animIndex) {
        int idx = frameOffsets[setIndex] + (animIndex << 1);
        return packedFrameInfo[idx] >> 10 & 0x1F;
    }

    public static final void setTileSets(Tile[] tileSetArray) {
        tileSets = tileSetArray;
    }

    public static final AnimationSet read(DataInputStream reader) throws Exception {
        AnimationSet animSet = new AnimationSet();
        // Fields are read in this fixed order; every count is a short except the per-state
        // altIdsByState counts, which are single signed bytes.
        animSet.stateCount = reader.readShort();
        animSet.baseIds = new short[animSet.stateCount];
        animSet.currentFrames = new short[animSet.stateCount];
        animSet.altIds = new short[animSet.stateCount][];
        animSet.altIdsByState = new short[animSet.stateCount][];
        for (int i = 0; i < animSet.stateCount; ++i) {
            animSet.baseIds[i] = reader.readShort();
            // Each state starts out resolving to its own base id.
            animSet.currentFrames[i] = animSet.baseIds[i];
        }
        for (int i = 0; i < animSet.stateCount; ++i) {
            int count = reader.readShort();
            animSet.altIds[i] = new short[count];
            for (int j = 0; j < count; ++j) {
                animSet.altIds[i][j] = reader.readShort();
            }
        }
        for (int i = 0; i < animSet.stateCount; ++i) {
            int count = reader.readByte();
            animSet.altIdsByState[i] = new short[count];
            for (int j = 0; j < count; ++j) {
                animSet.altIdsByState[i][j] = reader.readShort();
            }
        }
        animSet.cellDataCount = reader.readShort();
        animSet.cellData = new int[animSet.cellDataCount];
        for (int i = 0; i < animSet.cellDataCount; ++i) {
            animSet.cellData[i] = reader.readInt();
        }
        animSet.frameTotal = reader.readShort();
        // Two record numbers per frame, x then y, used by getFrameData.
        animSet.frameIndices = new byte[animSet.frameTotal << 1];
        reader.readFully(animSet.frameIndices);
        animSet.partCounts = new byte[animSet.frameTotal];
        reader.readFully(animSet.partCounts);
        // Offset tables have one more entry than the items they index.
        animSet.partOffsets = new short[animSet.frameTotal + 1];
        for (int i = 0; i < animSet.partOffsets.length; ++i) {
            animSet.partOffsets[i] = reader.readShort();
        }
        animSet.partTotal = reader.readShort();
        animSet.partData = new int[animSet.partTotal];
        for (int i = 0; i < animSet.partTotal; ++i) {
            animSet.partData[i] = reader.readInt();
        }
        animSet.setCount = reader.readShort();
        animSet.frameByteIndices = new byte[animSet.setCount];
        reader.readFully(animSet.frameByteIndices);
        animSet.frameCounts = new byte[animSet.setCount];
        reader.readFully(animSet.frameCounts);
        animSet.frameOffsets = new short[animSet.setCount + 1];
        for (int i = 0; i < animSet.frameOffsets.length; ++i) {
            animSet.frameOffsets[i] = reader.readShort();
        }
        animSet.packedCount = reader.readShort();
        // packedCount counts entries, each two shorts.
        animSet.packedFrameInfo = new short[animSet.packedCount << 1];
        for (int i = 0; i < animSet.packedFrameInfo.length; ++i) {
            animSet.packedFrameInfo[i] = reader.readShort();
        }
        animSet.xFrameCount = reader.readShort();
        animSet.yFrameCount = reader.readShort();
        animSet.xFrames = new short[animSet.xFrameCount << 2];
        animSet.yFrames = new short[animSet.yFrameCount << 2];
        for (int i = 0; i < animSet.xFrames.length; ++i) {
            animSet.xFrames[i] = reader.readShort();
        }
        for (int i = 0; i < animSet.yFrames.length; ++i) {
            animSet.yFrames[i] = reader.readShort();
        }
        animSet.frameByteCount = reader.readShort();
        animSet.frameBytes = new byte[animSet.frameByteCount * 5];
        reader.readFully(animSet.frameBytes);
        // Allocates defaultStates so draw works right after loading.
        animSet.copyStates();
        return animSet;
    }
}
