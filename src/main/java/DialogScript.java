/*
 * Runs a short speech-bubble script above the hero or an NPC. checkFinished scans trigger rows,
 * and when a row's condition holds and GameWorld lets a dialog start, load parses that row's bytes
 * into per-step text ops, pause timings and variable events, then switches to state 1. onState1
 * then steps a tick timer through each step's pages and pauses, applies the step's events, and
 * returns to state 0 after the last step. drawBubble draws the sign animation at the speaker's
 * screen position and, once its opening plays out, the current page through drawText, whose return
 * value marks where the next page starts.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DialogScript extends Actor {
    public int kind;
    public int textId;
    private int stepIndex;
    private int stepTimer;
    private byte[] scriptBytes;
    /**
     * Five shorts per step, filled by command 10; prepareText reads slot 0 as kind, 1 as speaker
     * and 4 as text id.
     */
    private short[] ops;
    /**
     * Two tick counts per step: how long the text shows, then how long the bubble stays hidden
     * before the next step.
     */
    private int[] timings;
    private String text;
    /**
     * Triples of (character position, sign type, sign id) for the current text; signCount is the
     * number of triples.
     */
    private short[] charSigns;
    private short signAnimSetId;
    private short signSetIndex;
    private short[] signBox;
    private int signCount;
    public int speakerIndex;
    private Vector events;
    public int scriptPos;
    public int bytePos;
    public int scriptLength;
    public boolean drawPending;
    public boolean active;
    private int maxLines;
    /**
     * lineStart is the first character of the current page; lineEnd holds the text length until
     * drawText returns where the page stopped.
     */
    private int lineStart;
    private int lineEnd;
    public int textColor;
    public int savedColor;
    /**
     * {frame, tick} pairs for the bubble's opening and looping animations.
     */
    public short[] signState;
    public short[] signStateAlt;

    public DialogScript() {
        events = new Vector();
        scriptPos = 0;
        bytePos = 0;
        scriptLength = 0;
        drawPending = false;
        active = true;
        maxLines = 2;
        lineStart = 0;
        lineEnd = 0;
        textColor = 7755272;
        savedColor = 0;
        signState = new short[2];
        signStateAlt = new short[2];
    }

    private void parseScript() {
        // Non-event commands are grouped three to a step, with step (i - 1) / 3: commands 1-3 fill
        // step 0 and 4-6 step 1. Command 16 undoes its increment, so an event joins the step of
        // the command before it.
        int i = 0;
        int timingIndex = 0;
        while (scriptPos < scriptLength) {
            ++scriptPos;
            ++i;
            byte cmd = scriptBytes[bytePos++];
            switch (cmd) {
                case 10: {
                    ops[(i - 1) / 3 * 5 + 0] = (short)readArg(cmd, 0);
                    ops[(i - 1) / 3 * 5 + 1] = (short)readArg(cmd, 1);
                    ops[(i - 1) / 3 * 5 + 2] = (short)readArg(cmd, 2);
                    ops[(i - 1) / 3 * 5 + 3] = (short)readArg(cmd, 3);
                    ops[(i - 1) / 3 * 5 + 4] = (short)readArg(cmd, 4);
                    break;
                }
                case 16: {
                    --i;
                    int varIdx = readArg(cmd, 0);
                    int opType = readArg(cmd, 1);
                    int value = readArg(cmd, 2);
                    // A negative variable index records no event.
                    if (varIdx >= 0) {
                        events.addElement(String.valueOf((i - 1) / 3));
                        events.addElement(String.valueOf(varIdx));
                        events.addElement(String.valueOf(opType));
                        events.addElement(String.valueOf(value));
                        break;
                    }
                    break;
                }
                case 26: {
                    int pauseTime = readArg(cmd, 0);
                    System.out.println(">>执行延时：pauseTime=" + pauseTime);
                    // Pause commands alternate between a step's first and second timing, counted
                    // across the whole script, and are divided by 80: a pause of 400 gives 5
                    // ticks.
                    if ((timingIndex++) % 2 == 0) {
                        timings[(i - 1) / 3 * 2 + 0] = pauseTime / 80;
                        break;
                    }
                    timings[(i - 1) / 3 * 2 + 1] = pauseTime / 80;
                    break;
                }
                default: {
                    System.out.println("warning>>在头顶上的对话脚本中使用了不支持的脚本");
                    break;
                }
            }
        }
    }

    private void prepareText() {
        // kind 0 gives two lines in a 114x46 box with sign set 1, kind 1 one line in 114x23 with
        // set 3, and any other kind keeps the previous layout. drawPending makes the bubble replay
        // its opening animation before the text appears.
        active = true;
        drawPending = true;
        kind = ops[stepIndex * 5 + 0];
        speakerIndex = ops[stepIndex * 5 + 1];
        textId = ops[stepIndex * 5 + 4];
        text = GameWorld.getText(textId);
        charSigns = GameWorld.getCharSigns(textId);
        signCount = charSigns.length / 3;
        lineStart = 0;
        lineEnd = text.length();
        if (kind == 0) {
            signAnimSetId = 0;
            signSetIndex = 1;
            signBox = new short[]{0, 0, 114, 46};
            maxLines = 2;
        } else if (kind == 1) {
            signAnimSetId = 0;
            signSetIndex = 3;
            signBox = new short[]{0, 0, 114, 23};
            maxLines = 1;
        }
    }

    private boolean checkCondition() {
        return checkHeroBox(GameWorld.hero);
    }

    private void load(byte[] data) {
        scriptBytes = data;
        scriptPos = 0;
        bytePos = 0;
        scriptLength = 0;
        // The first byte is the command count; both arrays are sized per three commands to match
        // parseScript's grouping.
        scriptLength = scriptBytes[bytePos++];
        ops = new short[scriptLength / 3 * 5];
        timings = new int[scriptLength / 3 * 2];
        parseScript();
        prepareText();
        signCount = charSigns.length / 3;
        setState((short)1);
    }

    private boolean checkHeroBox(Hero hero) {
        short[] bounds = getHitBox();
        return GameUtils.isInBounds(hero.attrs[8], hero.attrs[9], bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    /**
     * Widths come from GameWorld.argSizes for each opcode and argument, so arguments must be read
     * in order: each call moves bytePos past the bytes it read.
     */
    private int readArg(int opcode, int argIdx) {
        byte byteSize = GameWorld.argSizes[opcode][argIdx];
        int value = GameUtils.readSignedInt(scriptBytes, bytePos, byteSize);
        bytePos = byteSize + bytePos;
        return value;
    }

    public final int drawText(Graphics graphics, String text, short[] signs, int startIdx, int endIdx, int maxLines, short[] box, int outlineColor) {
        // box is {x, y, width, height}, and the text starts 3 pixels below its top. The result is
        // the index of the first character not drawn, or text.length() once the last one is drawn.
        int y = box[1] + 3;
        graphics.setColor(textColor);
        int lines = 0;
        int x = box[0];
        int pos = startIdx;
        while (pos < endIdx) {
            boolean lineBreak = false;
            int signIdx = 0;
            // Only the first sign at this position is applied; signIdx moves three slots per
            // triple.
            for (int i = 0; i < signCount; ++i) {
                if (pos != signs[signIdx + 0]) {
                    signIdx += 3;
                    continue;
                }
                switch (signs[signIdx + 1]) {
                    case 0: {
                        lineBreak = true;
                        break;
                    }
                    case 1: {
                        // Type 1 is rewritten to -1 in the array itself, so later matches on it
                        // reach the default branch.
                        signs[signIdx + 1] = -1;
                        break;
                    }
                    case 2: {
                        short signId = signs[signIdx + 2];
                        graphics.setColor(GameWorld.getSignColor(signId));
                        graphics.setFont(GameWorld.getSignFont(signId));
                        GameWorld.applySign(graphics, graphics.getFont(), signId);
                        break;
                    }
                    case 3: {
                        graphics.setColor(GameWorld.getSignColor(0));
                        graphics.setFont(GameWorld.getSignFont(0));
                        GameWorld.applySign(graphics, graphics.getFont(), 0);
                        break;
                    }
                    default: {
                        System.out.println("matchDialogSign():no match the dialog text sign = " + signs[signIdx + 1]);
                        break;
                    }
                }
                break;
            }
            char ch = text.charAt(pos);
            // Lines count from 0, so with maxLines 2 the first wrap moves to the second line and
            // the second wrap ends the page.
            if (lineBreak || graphics.getFont().charWidth(ch) + x > box[0] + box[2]) {
                ++lines;
                x = box[0];
                y += Layout.lineHeight;
                if (lines >= maxLines) {
                    // Out of lines: stop before this character
                    endIdx = pos;
                    // endIdx now equals pos, so after this increment the loop exits and the page
                    // end is returned.
                    ++pos;
                    continue;
                }
            }
            savedColor = graphics.getColor();
            // A non-negative outlineColor first draws the character shifted one pixel in four
            // directions; drawBubble passes -1, which skips this.
            if (outlineColor >= 0) {
                graphics.setColor(outlineColor);
                graphics.drawChar(ch, x + 1, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawChar(ch, x - 1, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawChar(ch, x, y + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawChar(ch, x, y - 1, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setColor(savedColor);
            graphics.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
            x += graphics.getFont().charWidth(ch);
            if (pos == text.length() - 1) {
                endIdx = text.length();
            }
            ++pos;
        }
        return endIdx;
    }

    @Override
    public final void onReset() {
    }

    @Override
    public final void load(DataInputStream reader) throws Exception {
        attrs = GameUtils.readShortArray(reader);
    }

    @Override
    public final void save(DataOutputStream writer) throws Exception {
        // Puts the dialog back to idle before writing attrs, so a save never records a dialog in
        // the middle of a step.
        stepIndex = 0;
        finished = false;
        setState((short)0);
        stepTimer = 0;
        active = false;
        GameUtils.writeShortArray(attrs, writer);
    }

    public final void drawBubble(Graphics graphics) {
        // speakerIndex 1 is the hero; any other nonzero value indexes GameWorld.npcs.
        if (1 != attrs[3] || speakerIndex == 0) return;

        Actor speaker = null;
        if (speakerIndex == 1) {
            speaker = GameWorld.hero;
        } else {
            speaker = GameWorld.npcs[speakerIndex];
        }

        if (speaker == null) return;

        short rawX = speaker.attrs[8];
        short rawY = speaker.attrs[9];
        graphics.setColor(0);
        // The bubble is hidden while active is false, while the speaker has flag 256, or while its
        // attrs[3] is 3.
        if (active && text != null && !speaker.hasFlag(256) && speaker.attrs[3] != 3) {
            drawAnimated(graphics, rawX - Camera.getCamX(), rawY - Camera.getCamY());
            if (!drawPending) {
                // The box is centred on the speaker's screen x and its top sits its height plus 55
                // pixels above the speaker's y, so with height 46 it is 101 pixels above.
                lineEnd = drawText(graphics, text, charSigns, lineStart, lineEnd, maxLines,
                        new short[]{(short)(rawX - Camera.getCamX() - (signBox[2] >> 1)), (short)(rawY - Camera.getCamY() - 50 - signBox[3] - 5), signBox[2], signBox[3]},
                        -1);
            }
        }
    }

    @Override
    public final void paint(Graphics graphics, int x, int y) {
    }

    public final boolean drawSignSprite(Graphics graphics, int animSetId, short setIndex, short[] animState, int x, int y) {
        AnimationSet animSet = GameWorld.animSets[animSetId];
        // setIndex is used as the set index and animState[0] as the frame. Returns true once the
        // sequence wraps back to frame 0, tick 0.
        animSet.draw(graphics, setIndex, animState[0], x, y, false);
        animSet.advanceFrame(setIndex, animState);
        return animState[0] == 0 && animState[1] == 0;
    }

    @Override
    public final void onChanged() {
    }

    @Override
    public final boolean checkFinished() {
        // Rows are scanned from the saved index speed; each continue skips to the next row when
        // that row's condition fails.
        if (finished) {
            return false;
        }
        if (maskRows == null) {
            return true;
        }

        for (int i = speed; i < maskRows.length; i++) {
            buffer = maskRows[i];
            switch (buffer[0]) {
                case 0: {
                    // Type 0 needs the hero inside this actor's hit box and able to move; type 1
                    // also needs mask 16384 (key '5' or code 5) newly pressed; type 5 needs the
                    // hero outside the box; other types always pass.
                    if (!checkCondition() || !GameWorld.hero.canMove()) continue;
                    break;
                }
                case 1: {
                    if (!KeyState.isPressedOrNone(16384) || !checkCondition() || !GameWorld.hero.canMove()) continue;
                    break;
                }
                case 5: {
                    if (checkCondition()) continue;
                    break;
                }
                default: {
                    break;
                }
            }
            reserve = 1;
            if (GameWorld.canStartDialog(this)) {
                // The next row, wrapping to 0 after the last, is saved so the following scan
                // starts after this one.
                speed = (short)((i + 1) % maskRows.length);
                finished = true;
                load(maskCols[i]);
                return true;
            }
        }
        // No row started, so the next scan begins at row 0.
        speed = 0;
        return false;
    }
    public final void drawAnimated(Graphics graphics, int x, int y) {
        // The opening sequence in set signSetIndex plays once on signState; then set
        // signSetIndex + 1 loops on signStateAlt.
        if (drawPending) {
            if (drawSignSprite(graphics, signAnimSetId, signSetIndex, signState, x, y)) {
                drawPending = false;
            }
        } else {
            drawSignSprite(graphics, signAnimSetId, (short)(signSetIndex + 1), signStateAlt, x, y);
        }
    }

    @Override
    public final void onState1() {
        boolean stepChanged = false;
        // Past the first timing, a page still unshown is displayed and the timer restarts; once
        // the last page is shown, the bubble hides until the sum of both timings passes, then the
        // step's events run and the next step starts.
        if (++stepTimer > timings[stepIndex * 2 + 0]) {
            if (lineEnd < text.length()) {
                lineStart = lineEnd;
                lineEnd = text.length();
                stepTimer = 0;
            } else if (stepTimer > timings[stepIndex * 2] + timings[stepIndex * 2 + 1]) {
                // Events are stored as groups of four: step, variable, operation, value
                int size = events.size();
                int j = 0;
                while (j < size) {
                    // Only the first event group recorded for this step is applied, because the
                    // loop breaks after it.
                    if (Integer.parseInt((String) events.elementAt(j)) != stepIndex) {
                        j += 4;
                        continue;
                    }
                    int var = Integer.parseInt((String)events.elementAt(j + 1));
                    int op = Integer.parseInt((String)events.elementAt(j + 2));
                    int val = Integer.parseInt((String)events.elementAt(j + 3));
                    if (var >= 0) {
                        // Operation 1 sets the variable, 0 adds to it, and 2 stores
                        // GameUtils.randomInt(val).
                        if (op == 1) {
                            GameWorld.variables[var] = (short) val;
                        } else if (op == 0) {
                            GameWorld.variables[var] += (short) val;
                        } else if (op == 2) {
                            GameWorld.variables[var] = (short)GameUtils.randomInt(val);
                        }
                    }
                    break;
                }
                stepTimer = 0;
                ++stepIndex;
                stepChanged = true;
            } else {
                active = false;
            }
        }
        // After the last step the dialog returns to state 0 with finished cleared, so
        // checkFinished can start it again; prepareText still runs and loads step 0.
        if (stepIndex >= ops.length / 5) {
            stepIndex = 0;
            finished = false;
            setState((short)0);
            stepTimer = 0;
            active = false;
            stepChanged = true;
        }
        if (stepChanged) {
            prepareText();
        }
    }
}
