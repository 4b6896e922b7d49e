import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources by number: images (/img/N.png), the game data set (/data/N.bin:
 * animation templates, frame table, stage maps and layers) and the font and text set
 * (/text/N.bin: glyph table, character map, string tables). Also holds the small number helpers
 * that the readers and the world searches share.
 */
public final class DataReader {

    /**
     * A missing or unreadable image gives null, not an exception, so callers must allow for null.
     */
    public static final Image loadImage(int id) {
        try {
            return Image.createImage("/img/" + id + ".png");
        } catch (IOException ex) {
            return null;
        }
    }

    public static final byte[] loadResource(int id) {
        return load("/data/" + id + ".bin");
    }

    public static final byte[] readBlock(int id) {
        return load("/text/" + id + ".bin");
    }

    /**
     * A missing or unreadable resource gives no bytes, so its reader ends at once.
     */
    private static byte[] load(String name) {
        InputStream input = DataReader.class.getResourceAsStream(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (input == null) {
            return new byte[0];
        }
        try {
            byte[] buffer = new byte[512];
            int count;
            // On a read error the bytes read so far are still returned.
            while ((count = input.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            input.close();
        } catch (IOException ex) {
        }
        return bytes.toByteArray();
    }

    /**
     * Reads a little-endian short, the byte order of the game data.
     */
    public static final short readShort(DataInputStream input) throws IOException {
        int low = input.readUnsignedByte();
        // The first byte is the low one: bytes 0x34 then 0x12 give 0x1234, and 0xFF 0xFF give -1
        // through the cast.
        return (short) (low | input.readUnsignedByte() << 8);
    }

    /**
     * The squared distance between two points; it only serves to compare distances.
     */
    public static final int distance(int x1, int x2, int y1, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    /**
     * The start value of a search for the smallest distance: larger than any distance between
     * two points of the world, times the given factor.
     */
    public static final int initialBest(int factor) {
        // The +1 puts the start above the largest possible distance, so the first candidate always
        // wins: a 100 by 60 world gives 13601 times the factor.
        return factor * (distance(0, Level.worldWidth, 0, Level.worldHeight) + 1);
    }
}
