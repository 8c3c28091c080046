/*
 * Static input state updated by each poll: the next raw key mask comes from a six-slot ring
 * buffer, or from rawKeys when the buffer is empty. poll turns it into held, newly pressed and
 * double-tapped masks, which the query methods test. keyCodeToMask gives each key its own bit, so
 * masks can be combined with OR.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyState {
    /**
     * Six-slot ring of raw masks; bufferIndex is the next slot to read, and reading stops when it
     * reaches bufferHead.
     */
    private static int[] keyBuffer;
    private static int pollsSincePress;
    private static int bufferHead;
    private static int pressedKeys;
    private static int doubleTapKeys;
    private static int bufferIndex;
    public static int rawKeys;
    private static int heldKeys;
    private static int pendingKeys;

    public static final void reset() {
        KeyState.heldKeys = 0;
        KeyState.pressedKeys = 0;
        KeyState.doubleTapKeys = 0;
        KeyState.pendingKeys = 0;
        KeyState.pollsSincePress = 0;
        KeyState.rawKeys = 0;
        // Clears all six slots and both positions, dropping any queued masks.
        for (int i = 0; i < 6; ++i) {
            KeyState.keyBuffer[i] = 0;
        }
        KeyState.bufferIndex = 0;
        KeyState.bufferHead = 0;
    }

    public static final boolean isHeld(int mask) {
        return (KeyState.heldKeys & mask) != 0;
    }

    /**
     * pressedKeys holds only keys that went down since the last poll. doubleTapKeys is set when the
     * same new press repeats within four polls of the first one. It lasts one poll, and the
     * pending press is cleared so a third tap starts over. Example: a press on poll 0 and another
     * on poll 3 set it on poll 3.
     */
    public static final void poll() {
        int rawState = readRawKeys();
        // A bit counts as pressed only when it is down now and was up at the previous poll: held
        // 0101 and raw 0110 give pressed 0010.
        KeyState.pressedKeys = ~KeyState.heldKeys & rawState;
        KeyState.heldKeys = rawState;
        ++KeyState.pollsSincePress;
        if (KeyState.pressedKeys != 0) {
            if (KeyState.pendingKeys != 0 && KeyState.pollsSincePress < 5 && KeyState.pendingKeys == KeyState.pressedKeys) {
                KeyState.doubleTapKeys = KeyState.pressedKeys;
                KeyState.pendingKeys = 0;
            } else {
                KeyState.pollsSincePress = 0;
                KeyState.doubleTapKeys = 0;
                KeyState.pendingKeys = KeyState.pressedKeys;
            }
        } else if (KeyState.doubleTapKeys != 0) {
            KeyState.doubleTapKeys = 0;
        }
    }

    public static final boolean isDoubleTapped(int mask) {
        return (KeyState.doubleTapKeys & mask) != 0;
    }

    public static final boolean hasPressed() {
        return KeyState.pressedKeys != 0;
    }

    public static final boolean isPressedOrNone(int mask) {
        // With mask 0 this is true only when no key was newly pressed; otherwise it is true when
        // any bit of mask was newly pressed.
        return mask == 0 && KeyState.pressedKeys == 0 ? true : (KeyState.pressedKeys & mask) != 0;
    }

    private static int readRawKeys() {
        if (KeyState.bufferHead == KeyState.bufferIndex) {
            return KeyState.rawKeys;
        }
        int mask = KeyState.keyBuffer[KeyState.bufferIndex];
        // The read position wraps from slot 5 back to 0.
        KeyState.bufferIndex = (KeyState.bufferIndex + 1) % 6;
        return mask;
    }

    public static final int keyCodeToMask(int keyCode) {
        // Codes 1-5 share bits with keys 2, 8, 4, 6 and 5, and codes 6, 7 and -1 have bits of
        // their own; any other code returns 0.
        switch (keyCode) {
            case 1:
            case Canvas.KEY_NUM2: { // '2'
                return 1;
            }
            case 2:
            case Canvas.KEY_NUM8: { // '8'
                return 2;
            }
            case 3:
            case Canvas.KEY_NUM4: { // '4'
                return 4;
            }
            case 4:
            case Canvas.KEY_NUM6: { // '6'
                return 8;
            }
            case Canvas.KEY_NUM0: { // '0'
                return 16;
            }
            case Canvas.KEY_NUM1: { // '1'
                return 32;
            }
            case Canvas.KEY_NUM3: { // '3'
                return 64;
            }
            case Canvas.KEY_STAR: { // '*'
                return 1024;
            }
            case Canvas.KEY_NUM7: { // '7'
                return 256;
            }
            case Canvas.KEY_NUM9: { // '9'
                return 512;
            }
            case Canvas.KEY_POUND: { // '#'
                return 2048;
            }
            case -1: {
                return 32768;
            }
            case 5:
            case Canvas.KEY_NUM5: { // '5'
                return 16384;
            }
            case 6: {
                return 4096;
            }
            case 7: {
                return 8192;
            }
        }
        return 0;
    }

    static {
        KeyState.pressedKeys = 0;
        KeyState.doubleTapKeys = 0;
        KeyState.heldKeys = 0;
        KeyState.pendingKeys = 0;
        KeyState.rawKeys = 0;
        KeyState.keyBuffer = new int[6];
        KeyState.bufferIndex = 0;
        KeyState.bufferHead = 0;
        KeyState.pollsSincePress = 0;
    }
}
