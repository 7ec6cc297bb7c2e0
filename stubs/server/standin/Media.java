/*
 * Stand-in (not part of the game): media download 1005 -> 1004. Each requested image is answered
 * with a blank (transparent) PNG made here; other kinds of file are not held and are left out.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

final class Media {
    private Media() {
    }

    /** Request: {bool true, byte op, string path}*, bool false. Reply: {bool true, byte op, string path, bytes}*, bool false. */
    static void answer(StandInServers.Session s, Wire.In in) throws IOException {
        Wire.Out out = new Wire.Out();
        while (in.available() > 8 && in.z()) {
            byte op = in.b();
            String path = in.str();
            if (path.endsWith(".png")) {
                out.z(true).b(op).str(path).bytes(blankPng(16, 16));
            }
        }
        out.z(false);
        s.send3(1004, out);
    }

    static byte[] blankPng(int w, int h) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", bo);
        return bo.toByteArray();
    }
}
