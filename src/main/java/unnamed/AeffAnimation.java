/*
 * Loads a layered sprite animation from binary data and draws it from clipped cells of loaded
 * images. readFrom fills the layers, whose entries each name an image id, a cell index and an
 * offset. It then fills the frames, RingBuffers of layers resolved by code. Images are added
 * afterwards, and every add or clear recomputes each layer's bounding box. Drawing goes frame,
 * layer, entry, image cell, and updateLayers can swap in new entry lists and rebind the frames to
 * them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AeffAnimation {
    /**
     * findImage scans from the end, so of two images with the same id the one added last is used.
     */
    private Vector images = new Vector(10);
    private RecordData[] layers;
    /**
     * Cells point at objects in layers, so replacing layers needs the rebinding that updateLayers
     * does.
     */
    private RingBuffer[] frames;

    private AeffAnimation() {
    }

    public static AeffAnimation loadFromResource(String resourcePath) throws IOException {
        if (resourcePath == null || resourcePath.length() <= 0) {
            throw new IOException("@@AEObject.newAEObject(String aeffile),'aeffile' can't be null.");
        }
        AeffAnimation object = new AeffAnimation();
        // Resolved through String's class, so only a path starting with '/' is found from the
        // classpath root.
        InputStream is = "".getClass().getResourceAsStream(resourcePath);
        DataInputStream dis = new DataInputStream(is);
        try {
            object.readFrom(dis);
        } finally {
            // A failure while closing is only printed, so a completed parse is still returned.
            try {
                dis.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return object;
    }

    /**
     * Parses only the first length bytes; data that ends early stops readFrom with an
     * EOFException.
     */
    private static AeffAnimation fromByteRange(byte[] bytes, int offset, int length) throws IOException {
        if (bytes == null || bytes.length <= 0) {
            throw new IOException("@@AEObject.newAEObject(byte[] aefBytes),'aefBytes' can't be null.");
        }
        AeffAnimation object = new AeffAnimation();
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes, 0, length);
        DataInputStream dis = new DataInputStream(bais);
        try {
            object.readFrom(dis);
        } finally {
            try {
                dis.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return object;
    }

    /**
     * Declares no checked exception, yet an empty array or a parse failure still reaches the
     * caller as the original IOException or other Throwable, thrown through rethrowUnchecked.
     */
    public static AeffAnimation fromByteArray(byte[] bytes) {
        try {
            if (bytes != null && bytes.length > 0) {
                return AeffAnimation.fromByteRange(bytes, 0, bytes.length);
            }
            throw new IOException("@@AEObject.newAEObject(byte[] aefBytes),'aefBytes' can't be null.");
        } catch (Throwable thrown) {
            throw AeffAnimation.<RuntimeException>rethrowUnchecked(thrown);
        }
    }

    /**
     * Shares the layers array and the image objects but gets its own images Vector and its own
     * frame arrays. Those frame cells point at the same RecordData, so bounds written through one
     * copy show in both. Any exception, such as a null frame, yields null.
     */
    public final AeffAnimation copy(boolean shared) {
        AeffAnimation clone = null;
        try {
            int i;
            int tmpCount;
            int count;
            clone = new AeffAnimation();
            clone.layers = this.layers;
            count = this.images.size();
            for (i = 0; i < count; ++i) {
                clone.images.addElement(this.images.elementAt(i));
            }
            if (this.frames != null) {
                count = this.frames.length;
                clone.frames = new RingBuffer[count];
                for (i = 0; i < count; ++i) {
                    tmpCount = this.frames[i].capacity;
                    clone.frames[i] = new RingBuffer(tmpCount);
                    // Only the cells are copied, not head.
                    for (int j = 0; j < tmpCount; ++j) {
                        clone.frames[i].cells[j] = this.frames[i].cells[j];
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            clone = null;
        }
        return clone;
    }

    /**
     * Returns true whenever the image ends up present, whether newly added or already contained by
     * equals; only a real add recomputes bounds.
     */
    public final boolean addImage(BinaryData image) {
        if (image == null) {
            return false;
        }
        if (this.images == null) {
            return false;
        }
        if (!this.images.contains(image)) {
            this.images.addElement(image);
            this.updateBounds();
        }
        return true;
    }

    /**
     * With no images left, updateBounds2 sets each layer's right and bottom to their defaults of
     * 10 and 20.
     */
    public final boolean clearImages() {
        if (this.images == null) {
            return false;
        }
        this.images.removeAllElements();
        this.updateBounds();
        return true;
    }

    public final int getImageCount() {
        return this.images.size();
    }

    public final RingBuffer getFrame(int index) {
        if (this.frames != null && index >= 0 && index < this.frames.length) {
            return this.frames[index];
        }
        return null;
    }

    /**
     * Searches from the last layer, so with duplicate codes the later one wins; null slots, which
     * updateLayers can leave, are skipped.
     */
    public final RecordData getLayer(short layerCode) {
        if (this.layers != null) {
            int i = this.layers.length;
            while (--i >= 0) {
                if (this.layers[i] == null || this.layers[i].code != layerCode) continue;
                return this.layers[i];
            }
        }
        return null;
    }

    private BinaryData findImage(short imageId) {
        if (this.images != null) {
            int i = this.images.size();
            while (--i >= 0) {
                BinaryData image = null;
                image = (BinaryData)this.images.elementAt(i);
                if (image == null || image.id != imageId) continue;
                return image;
            }
        }
        return null;
    }

    public final void drawLayer(Graphics g, int posX, int posY, RecordData layer) {
        if (g != null && layer != null && layer.entries != null) {
            int i = layer.entries.length;
            for (int j = 0; j < i; ++j) {
                BinaryData image;
                // Here posX is the image id, posY the cell index and sizeX/sizeY the offset added
                // to the given position; entries whose image is not loaded are skipped.
                if (layer.entries[j] == null || (image = this.findImage(layer.entries[j].posX)) == null) continue;
                AeffAnimation.drawImage(g, image, posX + layer.entries[j].sizeX, posY + layer.entries[j].sizeY, layer.entries[j].posY);
            }
        }
    }

    public final void drawFrame(Graphics g, int posX, int posY, RingBuffer frame) {
        if (frame != null) {
            this.drawFrameIndex(g, posX, posY, frame, frame.head);
        }
    }

    public final void drawFrameIndex(Graphics g, int posX, int posY, RingBuffer frame, int index) {
        // Out-of-range indexes and null cells draw nothing.
        if (frame != null && g != null && index >= 0 && index < frame.capacity) {
            RecordData layer = frame.cells[index];
            this.drawLayer(g, posX, posY, layer);
        }
    }

    /**
     * Reads signed big-endian shorts in a fixed order: layer count, then per layer its code, its
     * rows of four shorts and its entries, then frame count and per frame its layer codes.
     */
    private void readFrom(DataInputStream dis) throws IOException {
        int dataLength = dis.readShort();
        this.layers = new RecordData[dataLength];
        for (int i = 0; i < dataLength; ++i) {
            this.layers[i] = new RecordData();
            this.layers[i].code = dis.readShort();
            int tableLength = dis.readShort();
            if (tableLength > 0) {
                this.layers[i].table = new short[tableLength][4];
                for (int j = 0; j < tableLength; ++j) {
                    this.layers[i].table[j][0] = dis.readShort();
                    this.layers[i].table[j][1] = dis.readShort();
                    this.layers[i].table[j][2] = dis.readShort();
                    this.layers[i].table[j][3] = dis.readShort();
                }
            }
            tableLength = dis.readShort();
            this.layers[i].entries = new Bounds[tableLength];
            for (int j = 0; j < tableLength; ++j) {
                this.layers[i].entries[j] = new Bounds();
                this.layers[i].entries[j].posX = dis.readShort();
                // Cell indexes are one-based in the data: a stored 1 becomes cell 0, and a stored
                // 0 becomes -1, which drawImage and updateBounds2 reject.
                this.layers[i].entries[j].posY = (short)(dis.readShort() - 1);
                this.layers[i].entries[j].sizeX = dis.readShort();
                this.layers[i].entries[j].sizeY = dis.readShort();
            }
        }
        dataLength = dis.readShort();
        this.frames = new RingBuffer[dataLength];
        for (int i = 0; i < dataLength; ++i) {
            int tableLength = dis.readShort();
            this.frames[i] = new RingBuffer(tableLength);
            for (int j = 0; j < tableLength; ++j) {
                // Values are layer codes looked up with getLayer, so layers must be read first; an
                // unknown code leaves a null cell.
                int layerIndex = dis.readShort();
                this.frames[i].setCell(j, this.getLayer((short)layerIndex));
            }
        }
    }

    private void updateBounds() {
        if (this.layers != null) {
            int i = this.layers.length;
            while (--i >= 0) {
                AeffAnimation.updateBounds2(this, this.layers[i]);
            }
        }
    }

    // Draws one cell of the image; each table row holds the cell's source x, source y, width and height.
    private static void drawImage(Graphics g, BinaryData entry, int x, int y, int frameIndex) {
        // Cells with a bad index, or lying wholly left of x 0 or above y 0, are skipped.
        if (g != null && entry != null && entry.table != null && frameIndex >= 0 && frameIndex < entry.table.length && x + entry.table[frameIndex][2] > 0 && y + entry.table[frameIndex][3] > 0) {
            // Clips to the cell and draws the whole image shifted back by the cell's source
            // corner: row {32, 0, 16, 16} at x 100 draws the image at 68 with the clip spanning
            // 100 to 116. The clip stays set afterwards.
            g.setClip(x, y, entry.table[frameIndex][2], entry.table[frameIndex][3]);
            g.clipRect(x, y, entry.table[frameIndex][2], entry.table[frameIndex][3]);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(entry.image, x - entry.table[frameIndex][0], y - entry.table[frameIndex][1], 20);
        }
    }

    /**
     * Takes the entry part of the readFrom layout (layer count, then per layer its entries) and
     * keeps codes and tables from the current layers by position. Layers and frames change only if
     * some count or entry differs, and bounds are not recomputed here.
     */
    public final void updateLayers(byte[] data) throws IOException {
        if (data == null || data.length <= 0) {
            throw new IOException("@@AEObject.updateLayers(byte[] aefBytes),'aefBytes' can't be null.");
        }
        int i = 0;
        int j = 0;
        int u = 0;
        // Builds a signed big-endian short the way readShort does: bytes 0xFF 0xFE give -2.
        int layerCount = (short)((data[i] & 0xFF) << 8 | data[i + 1] & 0xFF);
        i += 2;
        RecordData[] newLayers = new RecordData[this.layers.length];
        boolean updated = false;
        for (j = 0; j < layerCount; ++j) {
            Bounds[] oldEntries;
            int boundsCount;
            newLayers[j] = new RecordData();
            newLayers[j].code = this.layers[j].code;
            newLayers[j].table = this.layers[j].table;
            boundsCount = (short)((data[i] & 0xFF) << 8 | data[i + 1] & 0xFF);
            i += 2;
            oldEntries = this.layers[j].entries;
            Bounds[] newEntries = new Bounds[boundsCount];
            // Setting the flag before the loop also stops it from reading oldEntries past its end
            // when the new list is longer.
            if (boundsCount != oldEntries.length) {
                updated = true;
            }
            for (u = 0; u < boundsCount; ++u) {
                newEntries[u] = new Bounds();
                newEntries[u].posX = (short)((data[i] & 0xFF) << 8 | data[i + 1] & 0xFF);
                i += 2;
                newEntries[u].posY = (short)((short)((data[i] & 0xFF) << 8 | data[i + 1] & 0xFF) - 1);
                i += 2;
                newEntries[u].sizeX = (short)((data[i] & 0xFF) << 8 | data[i + 1] & 0xFF);
                i += 2;
                newEntries[u].sizeY = (short)((data[i] & 0xFF) << 8 | data[i + 1] & 0xFF);
                i += 2;
                if (updated || newEntries[u].posX == oldEntries[u].posX && newEntries[u].posY == oldEntries[u].posY && newEntries[u].sizeX == oldEntries[u].sizeX && newEntries[u].sizeY == oldEntries[u].sizeY) continue;
                updated = true;
            }
            newLayers[j].entries = newEntries;
        }
        if (updated) {
            int tmpCount;
            this.layers = newLayers;
            layerCount = this.frames.length;
            for (j = 0; j < layerCount; ++j) {
                tmpCount = this.frames[j].capacity;
                for (u = 0; u < tmpCount; ++u) {
                    // Frames still point at the old objects, so each cell is rebound to the new
                    // layer with the same code.
                    this.frames[j].setCell(u, this.getLayer(this.frames[j].cells[u].code));
                }
            }
        }
    }

    // Recomputes the layer's bounding box from the image cells of its entries.
    static void updateBounds2(AeffAnimation animation, RecordData layer) {
        // Left and top are the smallest offsets. Right and bottom are the largest offset plus cell
        // width or height, counted only for entries with a loaded image and a valid cell. Offsets
        // (0,0) with a 16x16 cell and (8,-4) with a 16x24 cell give buffer {0, -4, 24, 24}.
        if (layer != null && layer.entries != null && layer.entries.length > 0) {
            BinaryData entry;
            int sizeX;
            int sizeY;
            short boundLeft = Short.MAX_VALUE;
            short boundTop = Short.MAX_VALUE;
            short boundRight = Short.MIN_VALUE;
            short boundBottom = Short.MIN_VALUE;
            int i = layer.entries.length;
            while (--i >= 0) {
                if (layer.entries[i] == null) continue;
                if (layer.entries[i].sizeX < boundLeft) {
                    boundLeft = layer.entries[i].sizeX;
                }
                if (layer.entries[i].sizeY < boundTop) {
                    boundTop = layer.entries[i].sizeY;
                }
                if ((entry = animation.findImage(layer.entries[i].posX)) == null || layer.entries[i].posY < 0 || layer.entries[i].posY >= entry.table.length) continue;
                if ((sizeX = layer.entries[i].sizeX + entry.table[layer.entries[i].posY][2]) > boundRight) {
                    boundRight = (short)sizeX;
                }
                if ((sizeY = layer.entries[i].sizeY + entry.table[layer.entries[i].posY][3]) <= boundBottom) continue;
                boundBottom = (short)sizeY;
            }
            // Sides no entry reached take fixed values: a layer whose entries are all null gets
            // {-10, -20, 20, 40}.
            if (boundLeft == Short.MAX_VALUE) {
                boundLeft = -10;
            }
            if (boundTop == Short.MAX_VALUE) {
                boundTop = -20;
            }
            if (boundRight == Short.MIN_VALUE) {
                boundRight = 10;
            }
            if (boundBottom == Short.MIN_VALUE) {
                boundBottom = 20;
            }
            layer.buffer[0] = boundLeft;
            layer.buffer[1] = boundTop;
            layer.buffer[2] = (short)(boundRight - boundLeft);
            layer.buffer[3] = (short)(boundBottom - boundTop);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
