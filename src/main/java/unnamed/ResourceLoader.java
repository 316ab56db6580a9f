/*
 * Turns resource names into absolute classpath paths by adding "/", then opens them as images or
 * streams.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Loads the game's resources by name, without the leading "/". */
public final class ResourceLoader {

    public Image loadImage(String name) {
        try {
            // createImage throws IOException for a missing or undecodable image, so callers get
            // null and must check it.
            return Image.createImage("/" + name);
        } catch (IOException e) {
            System.out.println("Can't load image " + name);
            return null;
        }
    }

    public DataInputStream loadFontData(String name) {
        return new DataInputStream(openStream(name));
    }

    public InputStream openStream(String name) {
        return ByteTransform.openStream("/" + name);
    }
}
