/*
 * Static helpers for the game: outlined text drawing with markup, wrapping and scrolling,
 * fixed-point trigonometry on a 256-step circle, point and rectangle tests, random rolls,
 * length-prefixed array serialization over data streams, and loading of images and audio players
 * from /bin. The text routines paint each glyph in an outline color at four one-pixel offsets
 * before the fill color, and set the clip to a fixed 240 by 320 area when done. drawScrollingText
 * and drawMarqueeText keep their scroll position in static fields, so they advance only when
 * called once per frame with the same text. computeAngle, isWithinArc, scaleBySine and
 * scaleByCosine share one angle unit, 64 steps per quarter turn.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;

public final class GameUtils
{
    /**
     * Four angles in degrees, filled by setRotation and allocated on its first call.
     */
    private static short[] angles;
    private static byte rotation;
    public static final Random random = new Random();
    /**
     * Scroll state for drawScrollingText: how many pixels the text has moved left, and which text
     * that offset belongs to.
     */
    private static int scrollOffset = 0;
    private static String scrollText = "";
    // tangent values in 4096 fixed point for angle steps 0..32 (a quarter circle is 64)
    private static final short[] tangentSteps = new short[]{
            0, 100, 201, 302, 403, 505, 607, 710, 814, 919, 1025,
            1133, 1242, 1353, 1465, 1580, 1696, 1815, 1937, 2061,
            2189, 2320, 2455, 2593, 2736, 2884, 3037, 3196, 3361,
            3533, 3712, 3899, 4095
    };
    /**
     * Sine in 4096 fixed point for angle steps 0..64, one quarter turn; scaleBySine folds every
     * other angle into this range.
     */
    private static final short[] sineTable = new short[]{
            0, 100, 200, 301, 401, 501, 601, 700, 799, 897, 995, 1092,
            1189, 1284, 1379, 1474, 1567, 1659, 1751, 1841, 1930, 2018,
            2105, 2191, 2275, 2358, 2439, 2519, 2598, 2675, 2750, 2824,
            2896, 2966, 3034, 3101, 3166, 3229, 3289, 3348, 3405, 3460,
            3513, 3563, 3612, 3658, 3702, 3744, 3784, 3821, 3856, 3889,
            3919, 3947, 3973, 3996, 4017, 4035, 4051, 4065, 4076, 4084,
            4091, 4094, 4096
    };
    /**
     * Cosine for the same 65 steps, the sine table reversed; index 32 holds 2896, about 0.707
     * times 4096.
     */
    private static final short[] cosineTable = new short[]{
            4096, 4094, 4091, 4084, 4076, 4065, 4051, 4035, 4017, 3996,
            3973, 3947, 3919, 3889, 3856, 3821, 3784, 3744, 3702, 3658,
            3612, 3563, 3513, 3460, 3405, 3348, 3289, 3229, 3166, 3101,
            3034, 2966, 2896, 2824, 2750, 2675, 2598, 2519, 2439, 2358,
            2275, 2191, 2105, 2018, 1930, 1841, 1751, 1659, 1567, 1474,
            1379, 1284, 1189, 1092, 995, 897, 799, 700, 601, 501, 401,
            301, 200, 100, 0
    };
    /**
     * Marquee state for drawMarqueeText: the vertical pixel offset applied to the text and a call
     * counter that delays scrolling. One pair is shared by every marquee drawn.
     */
    public static int marqueeOffset = 0;
    public static int marqueeCounter = -1;


    private GameUtils() {}


    // Draws outlined text; '&' starts a new line, "[/c=rgb]" sets the color and "[/x=grade]" draws a grade icon row
    public static final int drawMarkedText(Graphics g, String text, int offsetY, int x, int y, int width, int height, int anchor)
    {
        // The origin is inset one pixel so that the outline drawn one pixel left of and above the
        // first glyph stays inside the box.
        int left = x + 1;
        int top = y + 1;
        int areaWidth = width;
        int areaHeight = height - 2;
        g.setClip(left - 1, top - 1, areaWidth, areaHeight + 2);

        int textLength = text.length();
        // Measured over the raw string, markup included. It is used only to decide whether
        // wrapping may happen at all.
        int textWidth = g.getFont().stringWidth(text);
        boolean inTagType = false;
        int lineY = 0;

        char tagType = 32;
        int savedColor = 0;

        boolean inTagValue = false;
        // Holds 1 outside square brackets and 0 inside them. Characters read while it is 0, and
        // while no type or value is being collected, are neither drawn nor stored.
        int outsideTag = 1;
        StringBuffer tagValue = null;
        int lineX = 0;

        for (int pos = 0; pos < textLength; pos++)
        {
            char c = text.charAt(pos);

            switch (c)
            {
                case '&':
                    lineX = 0;
                    lineY += Layout.lineHeight;
                    break;
                // Inside a tag, '=' starts collecting the value; clearing inTagType makes the
                // following characters append to it instead of replacing the type. Outside a tag
                // the '=' is swallowed.
                case '=':
                    if (outsideTag == 0)

                    {
                        inTagValue = true;
                        tagValue = new StringBuffer();
                        inTagType = false;
                    }
                    break;
                case '[':
                    outsideTag = 0;
                    break;
                // A '/' inside brackets marks the next character as the tag type, as 'c' in
                // "[/c=255]".
                case '/':
                    if (outsideTag == 0)
                    {
                        inTagType = true;
                    }
                    break;
                case ']':
                    inTagValue = false;
                    outsideTag = 1;
                    // falls through so the collected tag value is applied
                default:
                    // Right after '/', the next character becomes tagType and is not drawn.
                    if (inTagType)
                    {
                        tagType = c;
                        continue;
                    }
                    if (inTagValue)
                    {
                        tagValue.append(c);
                        continue;
                    }

                    if (outsideTag != 0)
                    {
                        // tagValue is non-null only at the ']' that closes a tag. The value is applied
                        // once and the ']' itself is not drawn.
                        if (tagValue != null)
                        {
                            switch (tagType)
                            {
                                case 'x':
                                {
                                    short[] rowEnd = drawSymbolRow(g, tagValue.toString(), offsetY, left, top, areaWidth, areaHeight, lineX, lineY);
                                    // The row starts at the inset origin and drawSymbolRow returns
                                    // its width and an absolute y, turned back into an offset.
                                    lineX = rowEnd[0];
                                    lineY = rowEnd[1] - top;
                                    g.setClip(left, top, areaWidth, areaHeight);
                                    break;
                                }
                                case 'c':
                                {
                                    // The value is parsed as a decimal integer, so "[/c=16711680]"
                                    // sets 0xFF0000 for the following characters until the next
                                    // color tag. A non-numeric value throws NumberFormatException
                                    // out of this method.
                                    int color = Integer.parseInt(tagValue.toString());
                                    g.setColor(color);
                                }
                                default:
                                    break;
                            }
                            tagValue = null;
                            continue;
                        }
                        // Wrapping happens before a character that would cross the right edge, but
                        // only when the whole string is wider than the area. Wrapped lines advance
                        // by the font height, while '&' advances by Layout.lineHeight.
                        if (g.getFont().charWidth(c) + lineX > areaWidth)
                        {
                            if (textWidth > areaWidth)
                            {
                                lineY += g.getFont().getHeight();
                                lineX = 0;
                            }

                        }

                        // The current color, possibly set by a 'c' tag, is saved because the
                        // outline is drawn in black first.
                        savedColor = g.getColor();

                        g.setColor(0);
                        g.drawChar(c, left + lineX - 1, top + lineY + offsetY, anchor);
                        g.drawChar(c, left + lineX + 1, top + lineY + offsetY, anchor);
                        g.drawChar(c, left + lineX, top + lineY + offsetY - 1, anchor);
                        g.drawChar(c, left + lineX, top + lineY + offsetY + 1, anchor);

                        g.setColor(savedColor);
                        g.drawChar(c, left + lineX, top + lineY + offsetY, anchor);

                        lineX += g.getFont().charWidth(c);
                    }
                    break;
            }
        }
        // The clip becomes the full 240 by 320 screen, not the caller's earlier clip. The result
        // is the height used below the inset top, including the last line.
        g.setClip(0, 0, 240, 320);
        return g.getFont().getHeight() + lineY;
    }

    /**
     * Splits text into lines at '&' and wherever the running width would exceed width, and draws
     * each line with drawShadowedString, clipped to the box. Each line takes the font height plus
     * 2 pixels, and the total is returned: three lines in a 12-pixel font give 42.
     */
    public static final int drawParagraph(Graphics g, String text, int offsetY, int x, int y, int width, int height, int anchor, int color, int outlineColor)
    {
        int textLength = text.length();

        String lineText = null;
        int lineWidth = 0;
        int lineY = y;

        int lineStart = 0;

        int usedBottom = 0;
        int cx = x;


        for (int s = 0; s < textLength; s++)
        {
            // Width is summed before the break test, so the overflowing character is counted here
            // and measured again on the next pass.
            lineWidth += g.getFont().charWidth(text.charAt(s));

            if (text.charAt(s) == '&')
            {

                // The '&' itself is left out of the line, and the next line starts just after it.
                lineText = text.substring(lineStart, s - 1 + 1);
                lineStart = s + 1;
                lineWidth = 0;
            }
            else if (lineWidth > width)
            {
                // Stepping back one character ends the line before the overflowing character. The
                // loop increment returns to that character, so it starts the next line.
                s--;

                lineText = text.substring(lineStart, s + 1);
                lineStart = s + 1;
                lineWidth = 0;
            }
            else if (s == textLength - 1)
            {
                // The remainder is flushed at the last character, so a final line without '&' is
                // still drawn.
                lineText = text.substring(lineStart, s + 1);
                lineWidth = 0;
            }

            if (lineText != null)
            {
                g.setClip(x, y, width, height);

                // Only anchor 17 (TOP|HCENTER, centered in width) and 20 (TOP|LEFT) draw. Any
                // other anchor still advances lineY.
                switch (anchor)
                {
                    case Graphics.TOP | Graphics.HCENTER:
                        cx = x + (width >> 1);
                        drawShadowedString(g, lineText, cx, offsetY + lineY, anchor, color, outlineColor);
                        break;
                    case Graphics.TOP | Graphics.LEFT:
                        drawShadowedString(g, lineText, cx, offsetY + lineY, anchor, color, outlineColor);
                        break;
                }
                lineY += g.getFont().getHeight() + 2;
                g.setClip(0, 0, 240, 320);

                lineText = null;
                // usedBottom holds the bottom of the last line, so empty text returns 0.
                usedBottom = lineY;
            }
        }
        return usedBottom - y;
    }

    /**
     * rect is {x, y, width, height}, unpacked for drawParagraph; the height drawParagraph reports
     * is returned unchanged.
     */
    public static final int drawTextInRect(Graphics g, String text, int offsetY, short[] rect, int anchor, int color, int outlineColor)
    {
        return drawParagraph(g, text, offsetY, rect[0], rect[1], rect[2], rect[3], anchor, color, outlineColor);
    }

    // reads a big-endian value of 1, 2 or 4 bytes; 1 and 2 byte values are sign-extended
    public static final int readSignedInt(byte[] data, int offset, int length)
    {
        int value = 0;
        for (int i = length - 1; i >= 0; i--)
        {
            // The byte at offset is the highest. For length 2 it shifts left 8 and the following
            // byte shifts 0.
            value |= (data[offset + i] & 0xFF) << (length - i - 1 << 3);
        }
        // The narrowing casts sign-extend, so bytes FF FE with length 2 give -2. A length of 3 is
        // combined but not sign-extended.
        switch (length)
        {
            case 1:
                value = (byte) value;
                break;
            case 2:
                value = (short) value;
                break;
            case 4:
                break;
        }
        return value;
    }

    /**
     * Loads "/bin/<name>.png". Any failure, a missing file included, is swallowed and null is
     * returned, so callers must test the result.
     */
    public static final Image loadImage(String name)
    {
        Image img = null;
        try
        {
            img = Image.createImage("/bin/" + name + ".png");
        }
        catch (Exception e) {}
        return img;
    }

    /**
     * Fills angles with four successive quarter turns in degrees: -1 gives 0, 90, 180, 270 and 1
     * gives 90, 180, 270, 360. Any other value is stored in rotation but leaves angles as they
     * were.
     */
    public static final void setRotation(byte value)
    {
        if (angles == null)
        {
            angles = new short[4];
        }
        rotation = value;
        if (rotation == -1)
        {
            angles[0] = 0;
            angles[1] = 90;
            angles[2] = 180;
            angles[3] = 270;
        }
        else if (rotation == 1)
        {
            angles[0] = 90;
            angles[1] = 180;
            angles[2] = 270;
            angles[3] = 360;
        }
    }

    public static final void fillRectWithColor(Graphics g, int x, int y, int width, int height, int color)
    {
        int savedColor = g.getColor();
        g.setColor(color);

        g.fillRect(x, y, width, height);

        g.setColor(savedColor);
    }

    public static final void drawScrollingText(Graphics g, String text, int x, int y, int width, int height)
    {
        if ((text == null) || (text == ""))
        {
            return;
        }
        // Comparing content rather than identity keeps the offset when an equal string arrives as
        // a new object each frame.
        if (!scrollText.equals(text))
        {
            scrollOffset = 0;

            scrollText = text;
        }
        g.setClip(x, y, width - 3, height);
        g.drawString(text, x - scrollOffset, y, Graphics.TOP | Graphics.LEFT);
        // The text moves 6 pixels left per call. Once the offset passes the text width, measured
        // with Layout.font, it restarts at -width so the text enters again from the right: with
        // width 100 and a 200-pixel text, the offset goes from 204 to -100.
        scrollOffset += 6;
        if (scrollOffset > Layout.font.stringWidth(text))
        {
            scrollOffset = -width;
        }

        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws text in outlineColor at four one-pixel offsets, then in color on top, and leaves the
     * Graphics color as it found it. For BASELINE|HCENTER, y first moves down by
     * Layout.baselineOffset.
     */
    public static final void drawShadowedString(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor)
    {

        int savedColor = g.getColor();
        // BASELINE | HCENTER
        if (anchor == (Graphics.BASELINE | Graphics.HCENTER))
        {
            y += Layout.baselineOffset;
        }


        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);


        g.setColor(color);
        g.drawString(text, x, y, anchor);


        g.setColor(savedColor);
    }

    /**
     * Draws text in rect, shifted vertically by marqueeOffset. Text that fits the rect's height
     * stays still at offset 0. Taller text waits, then scrolls up one pixel per call.
     */
    public static final void drawMarqueeText(Graphics g, String text, short[] rect, int anchor, int color, int outlineColor)
    {
        int textHeight = drawTextInRect(g, text, marqueeOffset, rect, anchor, color, outlineColor);
        if (textHeight >= rect[3])
        {
            // The post-increment compares the old value. From the initial -1, the first step
            // happens on the 33rd call; from 0, on the 32nd. The counter keeps rising while the
            // text scrolls.
            if (marqueeCounter++ > 30)
            {
                marqueeOffset--;

                // Once the text has moved entirely above its start, it restarts from the rect's
                // bottom edge, at offset rect[3].
                if (marqueeOffset < -textHeight)
                {
                    marqueeOffset = rect[3];
                }
                // At 0 the text is back at its start position. Resetting the counter makes it
                // pause there for another 31 calls.
                if (marqueeOffset == 0)
                {
                    marqueeCounter = 0;
                }
            }
        }
        else
        {
            marqueeOffset = 0;
        }
    }

    // the image holds the glyphs 0-9 and '-' side by side
    public static final void drawImageNumbers(Graphics g, Image digits, String number, int[] position)
    {
        // Each glyph is one eleventh of the image width. position[1] and position[2] give the left
        // and top of the first character.
        int glyphWidth = digits.getWidth() / 11;
        int glyphHeight = digits.getHeight();
        int left = position[1];
        int top = position[2];

        int digitCount = number.length();
        for (int idx = 0; idx < digitCount; idx++)
        {
            int digit;

            switch (number.charAt(idx))
            {
                case '-':
                    digit = 10;
                    break;
                default:
                    digit = number.charAt(idx) - '0';
            }
            g.setClip(idx * glyphWidth + left, top, glyphWidth, glyphHeight);

            // The whole strip is drawn shifted left by digit * glyphWidth, so only the wanted
            // glyph falls inside the clip. With 8-pixel glyphs, digit 3 at index 0 and left 100,
            // the image is drawn at 76 and its pixels 24 to 31 show at 100 to 107.
            g.drawImage(digits, idx * glyphWidth + left - digit * glyphWidth, top, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, 240, 320);
    }

    public static final void fillRectArray(Graphics g, short[] rect, int color)
    {
        fillRectWithColor(g, rect[0], rect[1], rect[2], rect[3], color);
    }

    /**
     * Loops the player forever from the REALIZED or PREFETCHED state, prefetching first when
     * needed. In any other state, such as STARTED, nothing happens. Exceptions are printed and not
     * passed on.
     */
    public static final void startPlayer(Player player)
    {
        if (player != null)
        {
            try
            {
                switch (player.getState())
                {
                    case Player.REALIZED:
                        player.prefetch();
                        player.setLoopCount(-1);
                        player.start();
                        break;
                    case Player.PREFETCHED:
                        player.setLoopCount(-1);
                        player.start();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as startPlayer, but plays loopCount times; the Player API takes -1 for endless looping.
     */
    public static final void startPlayerLoop(Player player, int loopCount)
    {
        if (player != null)
        {
            try
            {
                switch (player.getState())
                {
                    case Player.REALIZED:
                        player.prefetch();
                        player.setLoopCount(loopCount);
                        player.start();
                        break;
                    case Player.PREFETCHED:
                        player.setLoopCount(loopCount);
                        player.start();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes an int length, then each byte; readByteArray reads this layout back.
     */
    public static final void writeByteArray(byte[] data, DataOutputStream out)
            throws Exception
    {
        int length = data.length;
        out.writeInt(length);
        for (int j = 0; j < length; j++)
        {
            out.writeByte(data[j]);
        }
    }

    /**
     * Writes a short length, then each int, matching readIntArray. The length must fit in a signed
     * 16-bit value to read back as written.
     */
    public static final void writeIntArray(int[] data, DataOutputStream out)
            throws Exception
    {
        int length = data.length;
        out.writeShort(length);
        for (int j = 0; j < length; j++)
        {
            out.writeInt(data[j]);
        }
    }

    /**
     * Moves a rectangle held as corners {left, top, right, bottom} by dx and dy in place. A null
     * rect is ignored.
     */
    public static final void offsetRect(short[] rect, int dx, int dy)
    {
        if (rect != null)
        {
            rect[0] += dx;
            rect[1] += dy;
            rect[2] += dx;
            rect[3] += dy;
        }
    }

    /**
     * Writes a short length, then each short, read back by readShortArray.
     */
    public static final void writeShortArray(short[] data, DataOutputStream out)
            throws Exception
    {
        int length = data.length;
        out.writeShort(length);
        for (int j = 0; j < length; j++)
        {
            out.writeShort(data[j]);
        }
    }

    /**
     * Writes the row count, then each row's length and values, all as shorts. Rows may differ in
     * length, and readShortArray2D reads the same layout.
     */
    public static final void writeShortArray2D(short[][] data, DataOutputStream out)
            throws Exception
    {
        int length = data.length;
        out.writeShort(length);
        for (int j = 0; j < length; j++)
        {
            out.writeShort(data[j].length);
            for (int k = 0; k < data[j].length; k++)
            {
                out.writeShort(data[j][k]);
            }
        }
    }

    public static final boolean rollPercent(int chance)
    {
        return rollChance(chance, 100);
    }

    /**
     * True with probability chance/range. Chance 0 or less never succeeds, and chance at or above
     * range always does. Otherwise a value in 0..range-1 is drawn from random and compared, so
     * rollPercent(25) succeeds for 25 of the 100 values.
     */
    public static final boolean rollChance(int chance, int range)
    {
        return chance <= 0 ? false : chance >= range ? true : Math.abs(random.nextInt()) % range < chance;
    }

    /**
     * Inclusive test of a point against the box spanned by two corners, given in either order on
     * each axis: (5, 5) is inside both (0, 0, 10, 10) and (10, 10, 0, 0).
     */
    public static final boolean isInBounds(int px, int py, int x1, int y1, int x2, int y2)
    {
        return ((x1 > x2) ? ((px <= x1) && (px >= x2)) :
                (px >= x1) && (px <= x2)) && ((y1 > y2) ?
                (py <= y1) && (py >= y2) : (py >= y1) && (py <= y2));
    }

    // angles use 256 steps per full circle
    public static final boolean isWithinArc(int direction, int originX, int originY, int arcWidth, int radius, int targetX, int targetY)
    {
        int dx = targetX - originX;
        int dy = targetY - originY;
        // A target farther than radius, measured as the integer square root of the squared
        // distance, is outside.
        int distance = integerSqrt(Math.abs(dx * dx) + Math.abs(dy * dy));
        if (distance > radius)
        {
            return false;
        }
        int angleDiff = direction - computeAngle(dx, dy);
        if (angleDiff < 0)
        {
            angleDiff = -angleDiff;
        }
        // The difference is folded onto the shorter way round the circle, then compared with half
        // the arc. Direction 250 and a target at angle 6 differ by 244, which folds to 12, so the
        // target is inside any arc of 24 or more.
        int diff = angleDiff > 128 ? 256 - angleDiff : angleDiff;
        return diff <= arcWidth >> 1;
    }

    /**
     * Here rect is {x, y, width, height}, turned into two corners for isInBounds.
     */
    public static final boolean isPointInRect(int px, int py, short[] rect)
    {
        return isInBounds(px, py, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);
    }

    /**
     * Overlap test for rectangles held as corners {left, top, right, bottom}. Edges that only
     * touch count as overlapping, and a null rect never overlaps.
     */
    public static final boolean rectsIntersect(short[] first, short[] second)
    {
        return (first == null) || (second == null) ? false : (first[0] <= second[2]) && (second[0] <= first[2]) && (first[1] <= second[3]) && (second[1] <= first[3]);
    }

    /**
     * Reads an int count, then that many bytes, the layout writeByteArray writes.
     */
    public static final byte[] readByteArray(DataInputStream in)
            throws Exception
    {
        byte[] data = new byte[in.readInt()];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = in.readByte();
        }
        return data;
    }

    // draws one icon per grade step (S=6 down to E=1) and returns the row width and the new line y
    public static final short[] drawSymbolRow(Graphics g, String grade, int offsetY, int x, int y, int width, int height, int cursorX, int cursorY)
    {
        short[] result = new short[2];
        int iconCount = 0;
        // Any other letter, or a string of another length, matches no case and draws no icons,
        // though the result still carries a y.
        switch (grade.length() == 1 ? grade.charAt(0) : 90)
        {
            case 83:
                iconCount = 6;
                break;
            case 65:
                iconCount = 5;
                break;
            case 66:
                iconCount = 4;
                break;
            case 67:
                iconCount = 3;
                break;
            case 68:
                iconCount = 2;
                break;
            case 69:
                iconCount = 1;
        }
        int iconFrame = 0;
        // The icon frame follows GameWorld.frameCounter: frame 1 for the first five of every ten
        // frames, frame 0 for the other five.
        if (GameWorld.frameCounter % 10 < 5)
        {
            iconFrame++;
        }
        // Icons sit 5 pixels below the current line. cursorY is relative to y, so iconY is
        // absolute.
        int iconY = cursorY + y + 5;
        for (int m = 0; m < iconCount; m++)
        {
            int iconX = m * 9 + x;
            if (iconX >= x + width)
            {
                iconY += g.getFont().getHeight() >> 1;
                iconX = x;
            }
            // An icon is drawn only when it lies strictly inside the area vertically after the
            // scroll offset. Icons scrolled out of view are skipped but still counted in the row
            // width.
            if ((iconY + offsetY < y + height) && (iconY + offsetY > y))
            {
                IconDrawer.drawIcon(g, iconFrame, iconX + (m + 1) * 9, iconY + offsetY);
            }
        }
        // Each icon takes 9 pixels, so grade B reports a row 36 wide.
        result[0] = (short) (iconCount * 9);
        result[1] = (short) iconY;
        return result;
    }

    /**
     * Returns a value in 0..bound-1, or 0 when bound is 0 so that no division by zero happens.
     */
    public static final int randomInt(int bound)
    {
        return bound == 0 ? 0 : Math.abs(random.nextInt()) % bound;
    }


    // direction of the vector (dx, dy) in 256 steps per full circle
    public static final int computeAngle(int dx, int dy)
    {
        // The zero vector has no direction and is given 0.
        if ((dx == 0) && (dy == 0))
        {
            return 0;
        }
        int absX;
        int absY;
        int angle = absX = absY = 0;
        if (dx >= 0)
        {
            absX = dx | absX;
        }
        else
        {
            absX = -dx | absX;
        }
        if (dy >= 0)
        {
            absY = dy | absY;
        }
        else
        {
            absY = -dy | absY;
        }
        // Dividing the smaller component by the larger, in 4096 fixed point, keeps the ratio
        // within 0..4096 for inverseTangent. When |dy| is larger, the angle is measured back from
        // the quarter turn, 64.
        if (absX >= absY)
        {
            angle = inverseTangent((absY << 12) / absX);
        }
        else
        {
            angle = 256 >> 2;
            angle -= inverseTangent((absX << 12) / absY);
        }
        // The first-quadrant angle is mirrored by the signs. dx 10, dy 10 gives ratio 4096 and
        // step 32. dx -10, dy 10 gives 128 - 32 = 96. dx 10, dy -10 gives 256 - 32 = 224. Both
        // negative give 160.
        if (dx >= 0)
        {
            if (dy < 0)
            {
                angle = 256 - angle;
            }
        }
        else if (dy >= 0)
        {
            angle = (256 >> 1) - angle;
        }
        else
        {
            angle += (256 >> 1);
        }
        return angle;
    }

    /**
     * Reads "/bin/<name>" fully into memory, sizing the buffer from available(), and creates a
     * Player whose MIME type is chosen by extension. The player is realized and prefetched so
     * startPlayer can start it at once. On any exception the trace is printed and whatever player
     * exists so far, possibly null, is returned.
     */
    public static final Player loadPlayer(String name)
    {
        Player player = null;
        try
        {
            InputStream in = MIDletBridge.getResourceAsStream("this".getClass(), "/bin/" + name);

            byte[] data = new byte[in.available()];
            new DataInputStream(in).readFully(data);
            in.close();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            player = Manager.createPlayer(byteStream, getMimeType(name));

            byteStream.close();
            player.realize();
            player.prefetch();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return player;
    }

    /**
     * Fills the rectangle as a four-point polygon through Nokia DirectGraphics, which takes an
     * ARGB color so the alpha byte applies.
     */
    public static final void fillRectDirect(Graphics g, int x, int y, int width, int height, int argb)
    {
        int[] xPoints = new int[]{x,
                x + width,
                x + width,
                x
        };
        int[] yPoints = new int[]{y,
                y,
                y + height,
                y + height
        };
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);

        directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, argb);
    }

    /**
     * rect is {x, y, width, height}.
     */
    public static final void fillRectDirectArray(Graphics g, short[] rect, int argb)
    {
        fillRectDirect(g, rect[0], rect[1], rect[2], rect[3], argb);
    }

    /**
     * Stops the player if one is given; exceptions from stop are printed and swallowed.
     */
    public static final void stopPlayer(Player player)
    {
        if (player != null)
        {
            try
            {
                player.stop();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public static final void swapShorts(short[] values, int first, int second)
    {
        short s = values[first];
        values[first] = values[second];
        values[second] = s;
    }

    /**
     * Unlike isPointInRect, rect here holds two corners {x1, y1, x2, y2}.
     */
    public static final boolean isPointInRectCorners(int px, int py, short[] rect)
    {
        return isInBounds(px, py, rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Reads a short count, then that many shorts, the layout writeShortArray writes.
     */
    public static final short[] readShortArray(DataInputStream in)
            throws Exception
    {
        short length = in.readShort();

        short[] values = new short[length];
        for (short j = 0; j < length; j = (short) (j + 1))
        {
            values[j] = in.readShort();
        }

        return values;
    }

    // rects are given as corners {left, top, right, bottom}
    public static final short[] intersectRects(short[] first, short[] second)
    {
        if (!rectsIntersect(first, second))
        {
            return null;
        }
        short left1 = first[0];
        short top1 = first[1];
        short right1 = first[2];
        short bottom1 = first[3];

        short left2 = second[0];
        short top2 = second[1];
        short right2 = second[2];
        short bottom2 = second[3];

        // Takes the larger left and top and the smaller right and bottom: {0, 0, 10, 10} and {5,
        // 5, 20, 20} give {5, 5, 10, 10}.
        return new short[]{
                left1 < left2 ? left2 : left1, top1 < top2 ? top2 : top1, right1 > right2 ? right2 : right1, bottom1 > bottom2 ? bottom2 : bottom1
        };
    }

    /**
     * Newton's method on integers, starting from value itself and stopping when the next estimate
     * no longer drops. For 10 the estimates go 10, 5, 3, and 3, the floor of the root, is
     * returned. Zero and negative input return 0.
     */
    public static final int integerSqrt(int value)
    {
        if (value > 0)
        {
            int estimate = value;
            do
            {
                int sum = value / estimate;
                sum += estimate;
                int next = sum >> 1;
                if (next < estimate)
                {
                    if (next > 0)
                    {
                        estimate = next;
                    }
                    else
                    {
                        return next;
                    }
                }
                else
                {
                    return next;
                }
            }
            while (true);
        }
        return 0;
    }

    /**
     * Returns length times the cosine of angle on the 256-step circle. The angle is folded into
     * 0..64 by symmetry, and the result is negated for the second and third quarters: 96 folds to
     * 32 and gives -(length * 2896 >> 12), about -0.707 times length. angle must lie within 0..256
     * for the folded index to fall in the table.
     */
    public static final int scaleByCosine(int length, int angle)
    {
        int c = angle >= 128 ? 256 - angle : angle;
        int s = c > 64 ? 128 - c : c;
        s = length * cosineTable[s] >> 12;

        return (angle > 64) && (angle < 192) ? -s : s;
    }

    /**
     * Chooses the Player MIME type from the name's ending: amr, mid, wav or aac.
     */
    private static String getMimeType(String name)
    {
        return name.endsWith("amr") ? "audio/amr" : name.endsWith("mid") ? "audio/midi" : name.endsWith("wav") ? "audio/x-wav" : name.endsWith("aac") ? "audio/3gp" : "";
    }

    /**
     * Reads a short count, then that many ints, as writeIntArray wrote them.
     */
    public static final int[] readIntArray(DataInputStream in)
            throws Exception
    {
        int[] values = new int[in.readShort()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = in.readInt();
        }
        return values;
    }

    // binary search in the tangent table for the nearest angle step
    private static final int inverseTangent(int ratio)
    {
        int low = 0;
        int step = 16;
        int mid = 16;
        int high = 32;
        // Halving step from 16 down to 0 narrows low and high around ratio in five probes. high
        // starts at 32 and drops only when a probe exceeds ratio.
        while (step > 0)
        {
            step >>= 1;
            if (tangentSteps[mid] > ratio)
            {
                high = mid;
                mid -= step;
            }
            else
            {
                low = mid;
                mid += step;
            }
        }
        // Returns the closer of the two neighbours, or low on a tie. Ratio 4096 ends with low 31
        // and high 32, and 4095 is nearer, so the result is 32.
        return tangentSteps[high] - ratio < ratio - tangentSteps[low] ? high : low;
    }

    /**
     * Returns length times the sine of angle on the 256-step circle. Angle 160 folds to 96, then
     * to 32, giving length * 2896 >> 12, negated because 160 is above 128. angle must lie within
     * 0..256 to stay inside the table.
     */
    public static final int scaleBySine(int length, int angle)
    {
        int s = angle >= 128 ? 256 - angle : angle;
        s = s > 64 ? 128 - s : s;
        s = length * sineTable[s] >> 12;

        return angle > 128 ? -s : s;
    }

    /**
     * Reads the layout of writeShortArray2D: a short row count, then for each row a short length
     * and its values.
     */
    public static final short[][] readShortArray2D(DataInputStream in)
            throws Exception
    {
        short count = in.readShort();

        short[][] rows = new short[count][];
        for (short j = 0; j < count; j = (short) (j + 1))
        {
            rows[j] = new short[in.readShort()];
            for (int k = 0; k < rows[j].length; k++)
            {
                rows[j][k] = in.readShort();
            }
        }
        return rows;
    }

    /**
     * Estimates sqrt(dx*dx + dy*dy) without a root, as the sum of both components minus about 5/8
     * of the smaller, built from shifts. dx 30 and dy 40 give 70 - 15 - 7 + 3 = 51, against a true
     * 50.
     */
    public static final int approximateDistance(int dx, int dy)
    {
        if (dx < 0)
        {
            dx = -dx;
        }
        if (dy < 0)
        {
            dy = -dy;
        }
        int smaller = dx > dy ? dy : dx;
        return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    /**
     * A second generator, used in this class by randomRange only; the other helpers draw from
     * random.
     */
    public static Random randomSource = new Random();

    /**
     * Returns a value from min to max, both included: randomRange(3, 5) yields 3, 4 or 5.
     */
    public static final int randomRange(int min, int max)
    {
        return Math.abs(randomSource.nextInt()) % (max - min + 1) + min;
    }
}
