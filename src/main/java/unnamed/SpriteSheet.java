package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite frames cut from one indexed-colour PNG, and timed animations over them.
 * The .lqa format (big-endian, as DataInputStream reads it):
 * <pre>
 * u8  version
 * u8  nPalettes, u8 nColours; nPalettes x nColours x u24 RGB
 *     (palette 0 is the PNG's own; variant v &gt; 0 swaps the PNG's PLTE for palette v)
 * u16 nFrames; nFrames x { u16 srcX, u16 srcY, u8 w, u8 h, s8 hotX, s8 hotY }
 *     (a frame is drawn with its hot spot at the given point)
 * u16 nAnims;  nAnims x { u8 nKeys; nKeys x { u16 frame, u16 ms } }
 * u32 pngLength; the PNG bytes
 * </pre>
 */
public final class SpriteSheet {
    /**
     * Frames come as rows of srcX, srcY, w, h, hotX, hotY. Each animation is a list of frame, ms
     * pairs.
     */
    private Image image;
    private short[][] frames;
    private short[][] anims;

    public SpriteSheet(byte[] data) {
        this(data, 0);
    }

    public SpriteSheet(byte[] data, int variant) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.readUnsignedByte();
            int palettes = in.readUnsignedByte();
            int colours = in.readUnsignedByte();
            int[][] palette = new int[palettes][colours];
            for (int p = 0; p < palettes; p++) {
                for (int c = 0; c < colours; c++) {
                    // One byte shifted up by 16, plus a u16, rebuilds the u24. The bytes 12 34 56
                    // (hex) give 0x123456.
                    palette[p][c] = in.readUnsignedByte() << 16 | in.readUnsignedShort();
                }
            }
            frames = new short[in.readUnsignedShort()][6];
            for (int f = 0; f < frames.length; f++) {
                frames[f][0] = (short) in.readUnsignedShort();
                frames[f][1] = (short) in.readUnsignedShort();
                frames[f][2] = (short) in.readUnsignedByte();
                frames[f][3] = (short) in.readUnsignedByte();
                frames[f][4] = in.readByte();
                frames[f][5] = in.readByte();
            }
            // each animation: frame, ms, frame, ms ...
            anims = new short[in.readUnsignedShort()][];
            for (int a = 0; a < anims.length; a++) {
                anims[a] = new short[in.readUnsignedByte() * 2];
                for (int k = 0; k < anims[a].length; k++) {
                    anims[a][k] = (short) in.readUnsignedShort();
                }
            }
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            // Variant 0, a negative variant or one with no palette keeps the PNG's own colours.
            if (variant > 0 && variant < palettes) {
                ByteTransform.apply(png, palette[variant]);
            }
            image = Image.createImage(png, 0, png.length);
        } catch (IOException e) {
            System.out.println("Bad LQA data: " + e);
        }
    }

    public int frameWidth(int frame) {
        return frames[frame][2];
    }

    public int frameHeight(int frame) {
        return frames[frame][3];
    }

    /** Width of the first frame of an animation. */
    public int originX(int anim) {
        return frames[anims[anim][0]][2];
    }

    /** Height of the first frame of an animation. */
    public int originY(int anim) {
        return frames[anims[anim][0]][3];
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        short[] f = frames[frame];
        // Shifts by the hot spot so that it lands on (x, y). For example, hotX 8 at x 100 puts the
        // left edge at 92.
        x -= f[4];
        y -= f[5];
        // The clip shows only this frame's cell of the sheet. It replaces the caller's clip and is
        // not restored.
        g.setClip(x, y, f[2], f[3]);
        g.drawImage(image, x - f[0], y - f[1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the key frame of an animation at time ms since it started; a looping
     * animation wraps around, another one stays on its last key frame.
     */
    public void drawAnimated(Graphics g, int anim, long time, int x, int y, boolean loop) {
        short[] keys = anims[anim];
        long total = 0;
        for (int k = 1; k < keys.length; k += 2) {
            total += keys[k];
        }
        // The total > 0 test avoids a modulo by zero. With durations 100, 100, 200, a looping time
        // of 450 becomes 50, which is key 0.
        if (loop && total > 0) {
            time %= total;
        } else if (time >= total) {
            // A one-shot animation past its end is held at total - 1, inside its last key. With
            // total 0 this gives -1, and the first key shows.
            time = total - 1;
        }
        int k = 0;
        // This never steps past the last pair, however much time remains.
        while (k < keys.length - 2 && time >= keys[k + 1]) {
            time -= keys[k + 1];
            k += 2;
        }
        drawFrame(g, keys[k], x, y);
    }
}
