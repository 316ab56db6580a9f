/*
 * Loads a bitmap font from a stream holding glyph metrics, a character table and an image atlas,
 * then measures, wraps and draws text by clipping single glyph rectangles out of the atlas image.
 * Each character maps through a sorted character table to one or more glyph metric rows, and every
 * draw path ends in drawChar and drawGlyph. wrapText splits text into [start, end, width] entries,
 * which the line drawers lay out by anchor. setFrame chooses which of the atlas images later draws
 * use.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Image 0 is the raw atlas; image s is built from the buffer after s calls to
     * ByteTransform.apply.
     */
    private Image[] frames;
    /**
     * One row per glyph: atlas x, atlas y, width, height, then two signed draw offsets.
     */
    private short[][] glyphMetrics;
    /**
     * Must be sorted ascending and non-empty, because findCharIndex binary searches it and reads
     * index 0 even when nothing matches.
     */
    private char[] chars;
    /**
     * Per character, the glyph rows drawn on top of each other at the same position; the first
     * also gives the character's width.
     */
    private short[][] charGlyphs;
    private int glyphCount;
    private int charCount;
    private int frame;
    public int lineHeight;
    /**
     * Extra vertical space between wrapped lines, added to lineHeight for each line step.
     */
    public int gap;
    private int spaceWidth;
    /**
     * Signed, so it can pull characters closer as well as push them apart.
     */
    private int letterSpacing;

    public BitmapFont(DataInputStream data, int[][] shifts) {
        try {
            // The first byte is read and discarded.
            data.readByte();

            glyphCount = data.readUnsignedByte();
            glyphMetrics = new short[glyphCount][6];
            for (int i = 0; i < glyphCount; i++) {
                glyphMetrics[i][0] = (short) data.readUnsignedByte();
                glyphMetrics[i][1] = (short) data.readUnsignedByte();
                glyphMetrics[i][2] = (short) data.readUnsignedByte();
                glyphMetrics[i][3] = (short) data.readUnsignedByte();
                // The two offsets are read as signed bytes, unlike the four unsigned values before
                // them.
                glyphMetrics[i][4] = (short) data.readByte();
                glyphMetrics[i][5] = (short) data.readByte();
            }
            lineHeight = data.readUnsignedByte();
            letterSpacing = data.readByte();
            gap = data.readUnsignedByte();
            spaceWidth = data.readUnsignedByte();
            charCount = data.readUnsignedByte();
            chars = new char[charCount];
            charGlyphs = new short[charCount][];
            for (int i = 0; i < charCount; i++) {
                // Two bytes per character, as DataInputStream.readChar reads them.
                chars[i] = data.readChar();
                int len = data.readUnsignedByte();
                charGlyphs[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    charGlyphs[i][j] = (short) data.readUnsignedByte();
                }
            }
            // Everything after the character table is treated as the encoded atlas image and read
            // to the end of the stream.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte portion[] = new byte[128];
            int read = data.read(portion);
            while (read != -1) {
                baos.write(portion, 0, read);
                read = data.read(portion);
            }
            portion = baos.toByteArray();

            frames = new Image[shifts == null ? 1 : (shifts.length + 1)];

            // apply is called on this same buffer, not on a fresh copy, before each later image is
            // created.
            frames[0] = Image.createImage(portion, 0, portion.length);
            for (int s = 1; s < frames.length; s++) {
                ByteTransform.apply(portion, shifts[s - 1]);
                frames[s] = Image.createImage(portion, 0, portion.length);
            }
            frame = 0;
            baos.close();
        } catch (Exception e) {
            // Any read or image failure ends up here, so callers see a single unchecked exception
            // type.
            throw new RuntimeException("Can't read the font: " + e);
        } finally {
            try {
                // Runs on success and on failure, so the stream is always closed here.
                data.close();
            } catch (Exception e) {
            }
        }
    }

    public final void setFrame(int index) {
        // Indexes at or above the number of images are ignored and the current image is kept.
        if (index < frames.length) {
            frame = index;
        }
    }

    /**
     * Returns one {start, end, width} entry per line, where width leaves out the trailing
     * letterSpacing; an entry with no visible character stays all zeros, and the drawers skip
     * lines of width 0. With widths 5 and 4 and spacing 1, the line "ab" reaches lineWidth 11 and
     * gets endWidth 10.
     */
    private short[][] wrapText(char[] text, int maxWidth) {
        Vector lines = new Vector();
        int lineStart = 0;
        int lineEnd = 0;
        int endWidth = 0;
        int nextLineStart = 0;
        int lineWidth = 0;
        // States of the scan: inside a word, after a newline, after a space, and the initial
        // state.
        final int CONTINUE = 67;
        final int BREAK = 78;
        final int SPACE = 83;
        final int EOT = 48;

        int state = EOT;
        boolean firstTimeOnly = true;
        for (int i = 0; i < text.length; i++) {

            char ch = text[i];
            switch (ch) {
                case '\n':
                    lineEnd = i - 1;
                    endWidth = lineWidth - letterSpacing;
                    state = BREAK;
                    break;
                case ' ':
                    // Only the first space after a word closes a break candidate; more spaces just
                    // add width.
                    if (state == CONTINUE) {
                        lineEnd = i - 1;
                        endWidth = lineWidth - letterSpacing;
                    }
                    lineWidth += spaceWidth + letterSpacing;
                    state = SPACE;
                    break;
                default:
                    // Marks where the first line starts, skipping leading spaces and newlines.
                    if (firstTimeOnly) {
                        lineStart = i;
                        firstTimeOnly = false;
                    }
                    if (state == SPACE) {
                        nextLineStart = i;
                    } else if (state == BREAK) {
                        nextLineStart = i;
                    }
                    lineWidth += charWidth(ch) + letterSpacing;
                    state = CONTINUE;
                    break;
            }
            // The last character always forces a break, so the final line is emitted.
            if (i == text.length - 1) {
                lineEnd = i;
                endWidth = lineWidth - letterSpacing;
                state = BREAK;
            }

            // A line is emitted on an explicit break or once the running width reaches maxWidth.
            if (lineWidth >= maxWidth || state == BREAK) {
                short[] entry = new short[3];
                if (!firstTimeOnly) {
                    entry[0] = (short) lineStart;
                    entry[1] = (short) lineEnd;
                    entry[2] = (short) endWidth;
                }
                lines.addElement(entry);

                if (nextLineStart <= lineEnd) {
                    // no word started after the line end: the next line begins fresh
                    firstTimeOnly = true;
                } else {
                    lineStart = nextLineStart;
                    lineWidth -= (nextLineStart - lineEnd) * spaceWidth - 2;
                }
                // Removes the emitted line's width so the count carries only the text moved to the
                // next line.
                lineWidth -= (endWidth + letterSpacing);
            }

        }
        short[][] slines = new short[lines.size()][];
        Enumeration e = lines.elements();
        for (int i = 0; i < slines.length; i++) {
            slines[i] = (short[]) e.nextElement();
        }
        return slines;

    }

    /**
     * Measures from the character's first glyph; a space missing from the table falls back to
     * spaceWidth, and any other missing character counts as 0.
     */
    public final int charWidth(char ch) {
        short[] g = getGlyph(ch, 0);
        if (g == null) {
            if (ch == ' ') {
                return spaceWidth;
            }
            System.out.println("Character " + ch + " not found");
            return 0;
        }
        return g[2];
    }

    private short[] getGlyph(char ch, int index) {
        int i = findCharIndex(ch, 0, chars.length - 1);
        if (i == -1) {
            return null;
        }
        return glyphMetrics[charGlyphs[i][index]];
    }

    /**
     * Binary search over the inclusive range [start, end]; for example 'c' in {'a','b','c'}
     * narrows to index 2.
     */
    private int findCharIndex(char ch, int start, int end) {
        while (start < end) {
            int mid = (start + end) / 2;
            if (chars[mid] < ch) {
                start = mid + 1;
            } else {
                end = mid;
            }
        }

        if (chars[start] == ch) {
            return start;
        } else {
            return -1;
        }
    }

    /**
     * @return width of the widest glyph drawn for the character
     */
    private int drawChar(Graphics graphics, char c, int x, int y) {

        // A space draws nothing and only advances the pen.
        if (c == ' ') {
            return spaceWidth;
        }
        int i = findCharIndex(c, 0, chars.length - 1);
        if (i == -1) {
            return 0;
        }
        short[] glyphs = charGlyphs[i];
        int maxx = drawGlyph(graphics, glyphMetrics[glyphs[0]], x, y);

        for (i = 1; i < glyphs.length; i++) {
            maxx = Math.max(maxx, drawGlyph(graphics, glyphMetrics[glyphs[i]], x, y));
        }
        return maxx;
    }

    /**
     * Spacing is added only between characters: widths 5, 4, 6 with spacing 1 give 5 + 5 + 7 = 17.
     */
    public final int textWidth(char[] text) {
        int w = 0;
        if (text.length < 1) {
            return 0;
        }
        w = charWidth(text[0]);
        for (int i = 1; i < text.length; i++) {
            w += charWidth(text[i]) + letterSpacing;
        }
        return w;
    }

    private int drawGlyph(Graphics g, short[] glyph, int x, int y) {
        final short[] m = glyph;
        // The signed offsets move the glyph against the pen; the clip then exposes only its
        // rectangle of the whole atlas, which is drawn shifted by the glyph's atlas position.
        x -= m[4];
        y -= m[5];
        g.setClip(x, y, m[2], m[3]);
        g.drawImage(frames[frame], x - m[0], y - m[1], Graphics.TOP | Graphics.LEFT);
        return m[2];
    }

    /**
     * @param maxWidth maximum width for trimming
     * @return drawn text width
     */
    public final int drawTruncated(Graphics g, char[] text, int x, int y,
            int anchor, int maxWidth) {
        // Only glyph widths are subtracted from the budget, with no letterSpacing.
        if (textWidth(text) > maxWidth) {
            StringBuffer sb = new StringBuffer(text.length);
            for (int i = 0; i < text.length; i++) {
                //trim until a '.' still fits
                if ((maxWidth - charWidth(text[i])) <= charWidth('.')) {
                    sb.append('.');
                    break;
                } else {
                    maxWidth -= charWidth(text[i]);
                    sb.append(text[i]);
                }

            }
            return drawString(g, sb.toString().toCharArray(), x, y, anchor);

        } else {
            return drawString(g, text, x, y, anchor);
        }
    }

    public final int drawString(Graphics g, char[] text, int x, int y, int anchor) {
        // y is moved to the line's drawing baseline: TOP adds a full lineHeight, BOTTOM lifts it
        // by gap, and VCENTER adds half a lineHeight.
        if ((anchor & Graphics.TOP) != 0) {
            y += lineHeight;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= gap;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y += (lineHeight / 2);
        }
        int shift = 0;
        if ((anchor & Graphics.RIGHT) != 0) {
            shift = textWidth(text);
            x -= shift;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            shift = textWidth(text);
            x -= shift / 2;
        }
        // A shift of 0 means the width was not measured, so the draw loop adds up the width
        // itself; that sum includes one letterSpacing after the last character.
        if (shift == 0) {
            for (int i = 0; i < text.length; i++) {
                shift += drawChar(g, text[i], x + shift, y) + letterSpacing;
            }
        } else {
            for (int i = 0; i < text.length; i++) {
                x += drawChar(g, text[i], x, y) + letterSpacing;
            }
        }
        return shift;
    }

    /**
     * @param shift scroll shift
     * @param bw scroll bar width. can be 0
     * @param bp scroll bar color. unused if bw == 0
     * @return shift clamped to the number of wrapped lines
     */
    public final int drawScrollableText(Graphics g, char[] text, int x, int y, int w, int h, int anchor, int shift, int bw, int bp) {
        // The bar's width is taken from the text area before wrapping.
        w -= bw;
        int space = 3;
        short[][] lines = wrapText(text, w);
        int num = Math.min(h / (lineHeight + gap), lines.length);

        // Clamps so the last page is full: 20 lines with 5 visible gives at most 15.
        shift = Math.min(shift, lines.length - num);
        drawPagedLines(g, text, x, y, w, h, anchor,
                shift, num);
        w += space;
        y += 2;

        if (bw > 0 && num < lines.length) {
            // Thumb length and position scale with the track: h = 100, 20 lines, 5 visible and
            // shift 3 give length 25 at y + 15.
            int len = num * h / lines.length;
            int offset = y + shift * h / lines.length;

            g.setClip(x + w + 1, y, bw + 1, h + 1);
            g.setColor(bp);
            g.fillRect(x + w + 3, offset, bw - 3,
                    len);
            g.drawRect(x + w + 1, y, bw, h);
        }
        return shift;
    }

    public final short[][] drawWrappedLines(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
        short[][] slines = wrapText(text, w);
        return drawLineBlock(g, text, x, y, w, h, anchor, slines);
    }

    private short[][] drawLineBlock(Graphics g, char[] text, int x, int y,
            int w, int h, int anchor, final short[][] slines) {

        // At least one line is drawn even when h is smaller than one line step, unless there are
        // no lines at all.
        int num = h / (lineHeight + gap);
        if (num < 1) {
            num = 1;
        }
        if (slines.length < num) {
            num = slines.length;
        }


        // A single line takes only lineHeight; more lines take a full line step each, gap
        // included.
        final int total_h = ((num == 1) ? 1 * (lineHeight)
                : num * (gap + lineHeight));

        if ((anchor & Graphics.BOTTOM) != 0) {
            y = y - total_h;
        } else if ((anchor & (Graphics.VCENTER)) != 0) {
            y += (lineHeight + (((h - total_h)) >> 1));
        } else {
            y += lineHeight;
        }
        // x becomes the anchor point; drawLine then moves each line left by its full or half
        // width.
        if ((anchor & Graphics.RIGHT) != 0) {
            x += w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x += w / 2;
        }

        for (int i = 0; i < num; i++) {
            final short[] line = slines[i];
            if (line[2] != 0) {
                drawLine(g, text, x, y, anchor, line);
            }
            y += gap + (lineHeight);
        }


        return slines;
    }

    /**
     * @param shift first line number to be drawn
     * @param count lines to be drawn
     * @return wrapped lines
     */
    public final short[][] drawPagedLines(Graphics g, char[] text, int x,
            int y, int w, int h, int anchor, int shift, int count) {

        short[][] slines = wrapText(text, w);

        // The visible count is the smaller of what fits in h and the requested count.
        int num = h / (lineHeight + gap);
        if (count < num) {
            num = count;
        }
        final int total_h = ((num == 1) ? 1 * (lineHeight)
                : num * (gap + lineHeight));
        if ((anchor & Graphics.BOTTOM) != 0) {
            y = y - total_h;
        } else if ((anchor & (Graphics.VCENTER)) != 0) {
            y += (((h - total_h)) >> 1);
        } else {
            y += lineHeight;
        }
        drawLineRange(g, text, slines, x, y, w, anchor, shift, num);
        return slines;
    }

    private void drawLineRange(Graphics g, char[] text, short[][] slines,
            int x, int y, int w, int alignment, int shift, int num) {
        // Turns the count into an exclusive end index, capped at the number of lines.
        num += shift;
        if (num > slines.length) {
            num = slines.length;
        }
        // Adds a lineHeight on top of the offset drawPagedLines has already applied.
        y += (lineHeight);
        if ((alignment & Graphics.RIGHT) != 0) {
            x += w;
        } else if ((alignment & Graphics.HCENTER) != 0) {
            x += w / 2;
        }
        for (int i = shift; i < num; i++) {
            final short[] line = slines[i];
            if (line[2] != 0) {
                drawLine(g, text, x, y, alignment, line);
            }
            y += gap + (lineHeight);
        }
    }

    private void drawLine(Graphics g, char[] text, int x, int y, int alignment, short[] line) {
        if ((alignment & Graphics.RIGHT) != 0) {
            x -= line[2];
        } else if ((alignment & Graphics.HCENTER) != 0) {
            x -= (line[2] / 2);
        }
        // The end index is inclusive, so the loop runs through line[1].
        for (int ch = line[0]; ch < (line[1] + 1); ch++) {
            x += drawChar(g, text[ch], x, y) + letterSpacing;
        }
    }
}
