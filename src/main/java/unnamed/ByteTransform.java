/*
 * Reads classpath resources into byte arrays, recolours the palette of a PNG held in memory, and
 * replaces substrings in text. apply walks the PNG chunks from offset 8, past the signature; each
 * chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC. readInt decodes
 * the length field, and crc recomputes the CRC-32 of the changed chunk from a lookup table shared
 * by all calls.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ByteTransform {
    /**
     * Built on the first crc call and reused afterwards, with one entry per byte value.
     */
    private static int[] crcTable;

    /** The whole resource at an absolute path ("/x.lqa"), or null when it is missing. */
    public static byte[] readResource(String path) {
        InputStream in = openStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            // read returns -1 at the end and may fill fewer than 512 bytes, so only n bytes are
            // copied each time.
            for (int n = in.read(chunk); n != -1; n = in.read(chunk)) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            System.out.println("Can't read " + path);
            return null;
        }
    }

    public static InputStream openStream(String path) {
        return ByteTransform.class.getResourceAsStream(path);
    }

    /**
     * Palette shift: replaces the first shift.length colours (0xRRGGBB) of the
     * PLTE chunk of the PNG held in png, in place, and updates the chunk's CRC.
     */
    public static void apply(byte[] png, int[] shift) {
        int pos = 8;
        // The length and type fields must both lie inside the array before they are read.
        while (pos + 8 <= png.length) {
            int length = readInt(png, pos);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                // The i * 3 < length test keeps writes inside the chunk data; a 12-byte PLTE holds
                // 4 colours, so at most 4 entries of shift are used.
                for (int i = 0; i < shift.length && i * 3 < length; i++) {
                    png[pos + 8 + i * 3] = (byte) (shift[i] >> 16);
                    png[pos + 9 + i * 3] = (byte) (shift[i] >> 8);
                    png[pos + 10 + i * 3] = (byte) shift[i];
                }
                // The CRC covers the type and the data, which is length + 4 bytes starting at the
                // type.
                int crc = crc(png, pos + 4, length + 4);
                int at = pos + 8 + length;
                png[at] = (byte) (crc >> 24);
                png[at + 1] = (byte) (crc >> 16);
                png[at + 2] = (byte) (crc >> 8);
                png[at + 3] = (byte) crc;
                return;
            }
            // Moves past 4 length + 4 type + data + 4 CRC bytes; for example, a 13-byte IHDR at 8
            // moves pos to 33.
            pos += length + 12;
        }
    }

    private static int readInt(byte[] b, int at) {
        // Masking with 0xFF undoes the sign extension of Java's signed bytes.
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }

    private static int crc(byte[] b, int from, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    // The reflected polynomial 0xEDB88320 is the CRC-32 used by PNG.
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        // Starting from all ones and inverting at the end follow the CRC-32 definition.
        int c = 0xFFFFFFFF;
        for (int i = from; i < from + length; i++) {
            c = crcTable[(c ^ b[i]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }

    /** text with every occurrence of token replaced by value. */
    public static String replaceToken(String text, String token, String value) {
        StringBuffer sb = new StringBuffer();
        int from = 0;
        // The search resumes after each replaced token, so text inserted from value is never
        // rescanned.
        for (int at = text.indexOf(token); at != -1; at = text.indexOf(token, from)) {
            sb.append(text.substring(from, at)).append(value);
            from = at + token.length();
        }
        // Appends the text after the last match, or the whole text when there is none.
        return sb.append(text.substring(from)).toString();
    }
}
