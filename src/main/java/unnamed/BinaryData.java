package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One .pwd cell sheet: an image cut into cells, found by an animation through its id.
 * Layout (big-endian): short id, short n, n x (short srcX, short srcY, short w, short h), then
 * the PNG bytes up to the end.
 */
public final class BinaryData {
    /** Compared with the image index of an .aef layer entry. */
    public short id;
    public Image image;
    /** Row i is {srcX, srcY, w, h} of cell i. */
    public short[][] table;

    private BinaryData() {
    }

    /**
     * Reads a sheet from a jar resource; null when there is no such resource.
     */
    public static BinaryData fromResource(String path) throws IOException {
        InputStream in = "".getClass().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return fromBytes(path, out.toByteArray());
    }

    /**
     * Reads a sheet from its bytes; null when they do not hold a sheet.
     */
    public static BinaryData fromBytes(String name, byte[] data) {
        if (data == null || data.length <= 0) {
            return null;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            BinaryData sheet = new BinaryData();
            sheet.id = dis.readShort();
            int count = dis.readShort();
            sheet.table = new short[count][4];
            for (int i = 0; i < count; ++i) {
                sheet.table[i][0] = dis.readShort();
                sheet.table[i][1] = dis.readShort();
                sheet.table[i][2] = dis.readShort();
                sheet.table[i][3] = dis.readShort();
            }
            int offset = 4 + count * 8;
            sheet.image = Image.createImage(data, offset, data.length - offset);
            return sheet;
        } catch (Exception e) {
            return null;
        }
    }
}
