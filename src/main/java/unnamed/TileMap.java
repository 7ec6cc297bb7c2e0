/*
 * Holds one tile map: a row-major byte grid of tile values, image frames cut from tile sheets, a
 * clamped camera offset and a vector of widgets drawn over the tiles. A map is filled by the
 * static load from a bundled resource, or by loadMap and loadState from an InputMessage. The
 * loading flag makes draw and getObjectAt bail out until tiles are in place. reset and loadMap set
 * loading, then wait while the drawing flag is up, so draw never sees data being swapped. Bounds
 * and camera math treat tiles as 16 pixels wide.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public long      mapId;
    public String    mapName;
    public byte      flags        = 0;
    private int      backColor    = 0;
    private int[]    ids          = null;
    /**
     * Camera top-left in map pixels, kept by centerCamera between 0 and the map pixel size minus
     * the map view size.
     */
    private int      offsetX      = 0;
    private int      offsetY      = 0;
    public  Vector   objects      = new Vector();
    /**
     * Row-major: the tile at row r, column c is at r*cols+c. A value v that is not 0 draws
     * tileFrames[|v|-1]; negative values and 127 count as blocked.
     */
    private byte[]   tiles        = null;
    /**
     * Maps an image name to its array of 16x16 slices. loadMap only clears it when reset is
     * called, so it can carry images over from one map to the next.
     */
    private ObjectMap imageCache   = null;
    /**
     * Running total of the slices held in imageCache; buildFrames uses it to size tileFrames.
     */
    private int      frameCount   = 0;
    /**
     * Flat frame list indexed by tile value minus one.
     */
    private SpriteFrame[] tileFrames  = null;
    public  int      tileSize;
    public  int      rows;
    public  int      cols;
    public  AeffAnimation script       = null;
    public  byte[]   sceneData   = null;
    public  String[] pwdNames    = null;
    public  byte[][] pwdData     = null;
    /**
     * Flat int triples, one per animated object.
     */
    private int[]    objectData  = null;
    private int      viewWidth   = 0;
    private int      viewHeight  = 0;
    /**
     * Area actually covered by the map: the view size, shrunk to the map's pixel size when the map
     * is smaller.
     */
    private int      mapViewWidth  = 0;
    private int      mapViewHeight = 0;
    private int      centerX     = 0;
    private int      centerY     = 0;
    /**
     * Space left on each side so that a map smaller than the view is centred in it.
     */
    private int      marginX;
    private int      marginY;
    /**
     * Starts true and is only cleared after a successful load or loadMap.
     */
    private boolean  loading  = true;
    private boolean  drawing;
    private boolean  showObjects = true;
    /**
     * Counts actors drawn at full treatment during the current frame; the second pass caps it at
     * 10.
     */
    private byte     activeCount;

    /**
     * Before rows and cols are known, the map view is the whole view and there is no margin.
     */
    public TileMap(int w, int h) {
        viewWidth   = w;
        viewHeight  = h;
        mapViewWidth  = w;
        mapViewHeight = h;
        centerX     = mapViewWidth  >> 1;
        centerY     = mapViewHeight >> 1;
        imageCache  = new ObjectMap();
    }

    public final void resize(int w, int h) {
        viewWidth  = w;
        viewHeight = h;
        // With no map dimensions yet, only the view size is stored; the map view, margins and
        // centre keep their previous values.
        if (rows == 0 || cols == 0)
            return;
        mapViewWidth  = viewWidth;
        mapViewHeight = viewHeight;
        // Example: with cols 10 (160 px) and a view width of 240, mapViewWidth becomes 160,
        // marginX 40 and centerX 80.
        if ((cols << 4) < mapViewWidth)
            mapViewWidth = cols << 4;
        if ((rows << 4) < mapViewHeight)
            mapViewHeight = rows << 4;
        marginX = (viewWidth  - mapViewWidth)  >> 1;
        marginY = (viewHeight - mapViewHeight) >> 1;
        centerX = mapViewWidth  >> 1;
        centerY = mapViewHeight >> 1;
    }

    public final void addObject(Widget w) {
        if (objects == null)
            return;
        objects.addElement(w);
    }

    /**
     * Marks each cell 1 if its tile is negative or 127, else 0. It needs tiles to hold at least
     * rows*cols entries.
     */
    public final byte[][] buildBlockGrid() {
        byte[][] grid = new byte[rows][cols];
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[0].length; c++) {
                byte t;
                if ((t = tiles[r * cols + c]) == 127 || t < 0)
                    grid[r][c] = 1;
                else
                    grid[r][c] = 0;
            }
        }
        return grid;
    }

    /**
     * Returns null for a walkable tile strictly inside the map, optionally recentring the camera
     * on (x, y). It returns Widget.EMPTY while loading, on or past the edges, or on a blocked
     * tile. Example: x 35, y 20 gives row 1, column 2.
     */
    public final Widget getObjectAt(int x, int y, boolean center) {
        if (loading)
            return Widget.EMPTY;
        if (x <= 0 || x >= (cols << 4)
         || y <= 0 || y >= (rows << 4))
            return Widget.EMPTY;
        int r = (y >> 4);
        int c = (x >> 4);
        int index = r * cols + c;
        if (r >= rows || c >= cols)
            return Widget.EMPTY;
        if (tiles[index] >= 0 && tiles[index] < 127) {
            if (center)
                centerCamera(x, y, true);
            return null;
        }
        return Widget.EMPTY;
    }

    /**
     * Example with cols 30 (480 px), mapViewWidth 240 and centerX 120: x 100 gives offset -20,
     * clamped to 0. x 470 gives 350, clamped to 240. When the map is no wider than the view, the
     * upper clamp also yields 0.
     */
    public final void centerCamera(int x, int y, boolean ignored) {
        offsetX = 0;
        offsetY = 0;
        if (x <= centerX) {
            if (x < ((cols << 4) - mapViewWidth))
                offsetX = x - centerX;
        } else
            offsetX = x - centerX;
        if (y <= centerY) {
            if (y < ((rows << 4) - mapViewHeight))
                offsetY = y - centerY;
        } else
            offsetY = y - centerY;
        if (offsetX < 0)
            offsetX = 0;
        if (offsetY < 0)
            offsetY = 0;
        if (offsetX > (cols << 4) - mapViewWidth)
            offsetX = (cols << 4) - mapViewWidth;
        if (offsetY > (rows << 4) - mapViewHeight)
            offsetY = (rows << 4) - mapViewHeight;
    }

    /**
     * Runs two passes over the objects under the vector's lock, with the tile pass between them.
     * The first pass flags each widget against the view rectangle widened by its frame extents,
     * then sorts by depth. The second pass draws the objects.
     */
    public final void draw(Graphics g, int clipX1, int clipY1, int clipX2, int clipY2) {
        int ox = 0 + marginX;
        int oy = 0 + marginY;
        drawing = true;

        if (loading || tiles == null) {
            drawing = false;
            return;
        }

        // getFrameData is read as x, y, width, height. With no frame data, the widget is tested as
        // a point.
        Vector vec = objects;
        if (showObjects && vec != null) {
            synchronized (vec) {
                activeCount = 0;
                Widget w;
                int cnt = vec.size();
                for (int i = 0; i < cnt; i++) {
                    w = (Widget)vec.elementAt(i);
                    short[] bb = w.getFrameData();
                    short x1 = 0, y1 = 0, x2 = 0, y2 = 0;
                    if (bb != null) {
                        x1 = bb[0];
                        y1 = (short)(0 - bb[1]);
                        x2 = (short)(bb[2] + bb[0]);
                        y2 = (short)(0 - (short)(bb[3] + bb[1]));
                    }
                    // Widgets within the widened view get setFocused(false) and MapActors already
                    // layered or hidden are counted. Widgets outside get setFocused(true) and have
                    // their hidden or dirty flag cleared.
                    if (!(w.getX()  < offsetX - ox + x1
                       || w.getX()  > offsetX - ox + clipX2 + x2
                       || w.getY() < offsetY - oy + y2
                       || w.getY() > offsetY - oy + clipY2 + y1)) {
                        if (w instanceof MapActor) {
                            MapActor pa = (MapActor)w;
                            if (pa.layer > 0)
                                activeCount++;
                            else if (pa.hidden)
                                activeCount++;
                        }
                        w.setFocused(false);
                    } else {
                        w.setFocused(true);
                        if (w instanceof MapActor) {
                            MapActor pa = (MapActor)w;
                            pa.hidden = false;
                        } else if (w instanceof MonsterActor)
                            ((MonsterActor)w).dirty = false;
                    }
                    w.reset();
                    // insertion sort by depth
                    int j = i;
                    // Each element is inserted among the already sorted earlier ones. The vector
                    // ends up in ascending getDepth order, and the strict comparison keeps equal
                    // depths in their previous order, so higher depths draw later.
                    while (j > 0
                        && ((Widget)vec.elementAt(j - 1)).getDepth() > w.getDepth()) {
                        vec.setElementAt(vec.elementAt(j - 1), j);
                        j--;
                    }
                    vec.setElementAt(w, j);
                }
            }
        }

        g.setColor(backColor);
        g.fillRect(0, 0, viewWidth, viewHeight);

        int tx;
        int deb1;
        int deb2;
        int fim1;
        int fim2;

        tx = 0;
        // Limits the tile loop to the columns and rows under the clip. Example: offsetX 40 and
        // clipX2 240 give columns 2 up to, but not including, (280>>4)+1 = 18, capped at cols.
        deb1 = offsetX >> 4;
        deb2 = offsetY >> 4;
        if (deb1 < 0) deb1 = 0;
        if (deb2 < 0) deb2 = 0;
        fim1 = ((clipX2 + offsetX) >> 4) + 1;
        fim2 = ((clipY2 + offsetY) >> 4) + 1;
        if (fim1 > cols) fim1 = cols;
        if (fim2 > rows) fim2 = rows;

        for (int tiy = deb2; tiy < fim2; tiy++) {
            for (int tix = deb1; tix < fim1; tix++) {
                // Math.abs lets blocked (negative) tiles still draw frame |v|-1. A value of 0
                // draws nothing, and indexes past tileFrames or empty slots are skipped.
                int idx = Math.abs(tiles[tiy * cols + tix]);
                if (idx > 0) {
                    idx--;
                    if (idx >= tileFrames.length || tileFrames[idx] == null)
                        continue;
                    int x = tx + ox + (tix << 4) - offsetX;
                    int y = 0 + oy + (tiy << 4) - offsetY;
                    SpriteFrame sf = tileFrames[idx];
                    // The clip is set to one tile and the sheet is shifted by the slice's pixel
                    // position, which is stored in frameIndex (x) and frameCount (y), so only that
                    // slice shows.
                    g.setClip(x, y, tileSize, tileSize);
                    g.drawImage(sf.image, x - sf.frameIndex, y - sf.frameCount, 0);
                }
            }
        }

        // The clip is restored so that objects can draw anywhere in the view.
        g.setClip(0, 0, viewWidth, viewHeight);

        // Widgets reporting isActive are skipped. A MapActor that is layered or already hidden is
        // drawn if visible. Other MapActors are drawn only while activeCount is below 10; they are
        // then marked hidden, so the first pass counts them on the next frame. A MonsterActor
        // draws only when dirty or when it is GameState.pet.
        if (showObjects && vec != null) {
            synchronized (vec) {
                int cnt = vec.size();
                for (int i = 0; i < cnt; i++) {
                    Widget w = (Widget)vec.elementAt(i);
                    if (w.isActive())
                        continue;
                    if (w instanceof MapActor) {
                        MapActor pa = (MapActor)w;
                        if (pa.layer > 0 || pa.hidden) {
                            if (pa.isVisible())
                                pa.draw(g, ox, oy, offsetX, offsetY);
                            if (pa.controller != null)
                                pa.controller.dirty = true;
                        } else {
                            if (activeCount < 10 && pa.isVisible()) {
                                pa.draw(g, ox, oy, offsetX, offsetY);
                                pa.hidden = true;
                                if (pa.controller != null)
                                    pa.controller.dirty = true;
                                activeCount++;
                                continue;
                            }
                        }
                    } else if (w instanceof MonsterActor) {
                        MonsterActor ma = (MonsterActor)w;
                        if ((ma.dirty || ma == GameState.pet) && ma.isVisible())
                            ma.draw(g, ox, oy, offsetX, offsetY);
                    } else if (w.isVisible()) {
                        w.draw(g, ox, oy, offsetX, offsetY);
                    }
                }
            }
        }

        drawing = false;
    }

    public final void releaseScript() {
        script = null;
        System.gc();
    }

    /**
     * Setting loading first makes any draw that starts next return at once. The loop then polls
     * every millisecond until a draw already running clears drawing. loading stays true
     * afterwards.
     */
    public final void reset() {
        do {
            loading = true;
            try { Thread.sleep(1L); } catch (InterruptedException e) {}
        } while (drawing);

        script        = null;
        sceneData     = null;
        objectData    = null;
        pwdData       = null;
        pwdNames      = null;
        tileFrames    = null;
        tiles         = null;
        ids           = null;
        imageCache.clear();
        objects.removeAllElements();
        frameCount    = 0;
    }

    /**
     * The stream holds a UTF name, an int colour and an int section count, then sections each
     * tagged by a byte. Tag 6 carries the script name ("-" for none), its image names and the
     * object triples. Tag 8 carries the tile geometry, the sheet names and the tile bytes. Any
     * exception yields null.
     */
    public static TileMap load(String basePath, String fileName, int w, int h, boolean dummy) {
        try {
            InputStream in = "".getClass().getResourceAsStream(basePath + fileName);
            if (in == null)
                return null;
            DataInputStream da = new DataInputStream(in);
            TileMap map = new TileMap(w, h);
            map.mapName  = da.readUTF();
            map.backColor = da.readInt();
            int secCount = da.readInt();
            String[] tileTex = null;
            String scriptName = null;
            String[] scriptImages = null;
            int totTiles = 0;

            for (int i = 0; i < secCount; i++) {
                int sec = da.readByte();
                switch (sec) {
                    case 6: {
                        String n = da.readUTF();
                        int paramLen = 0;
                        if (!n.equals("-")) {
                            scriptName = n;
                            paramLen = da.readByte();
                            if (paramLen != -1) {
                                scriptImages = new String[paramLen];
                                for (int j = 0; j < paramLen; j++)
                                    scriptImages[j] = da.readUTF();
                            }
                        }
                        int dataCount = da.readInt();
                        map.objectData = new int[dataCount];
                        // Reads three ints per step, so dataCount must be a multiple of 3, or the
                        // last step overruns the array and load returns null.
                        for (int j = 0; j < dataCount; j += 3) {
                            map.objectData[j]     = da.readInt();
                            map.objectData[j + 1] = da.readInt();
                            map.objectData[j + 2] = da.readInt();
                        }
                        break;
                    }
                    case 8: {
                        map.tileSize = da.readByte();
                        // One byte between tileSize and rows is read and discarded.
                        da.readByte();
                        map.rows = da.readByte();
                        map.cols = da.readByte();
                        int paramLen = da.readByte();
                        if (paramLen != -1) {
                            tileTex = new String[paramLen];
                            for (int j = 0; j < paramLen; j++) {
                                tileTex[j] = basePath + da.readUTF() + ".png";
                            }
                            // totTiles sizes tileFrames and must be at least the number of slices
                            // across all sheets.
                            totTiles = da.readInt();
                        }
                        int tileCount = da.readInt();
                        map.tiles = new byte[tileCount];
                        for (int j = 0; j < tileCount; j++)
                            map.tiles[j] = da.readByte();
                        break;
                    }
                }
            }

            da.close();
            System.gc();

            map.resize(w, h);

            if (tileTex != null && tileTex.length > 0) {
                map.tileFrames = new SpriteFrame[totTiles];
                int ti = 0;
                for (int i = 0; i < tileTex.length; i++) {
                    Image img     = Image.createImage(tileTex[i]);
                    // Sheets are cut by tileSize, row by row, and appended in order, so tile
                    // values continue from sheet to sheet. Example: with tileSize 16, a 64x32
                    // sheet gives 8 frames covering values 1 to 8.
                    int   imgRows = img.getHeight() / map.tileSize;
                    int   imgCols = img.getWidth()  / map.tileSize;

                    for (int r = 0; r < imgRows; r++) {
                        for (int c = 0; c < imgCols; c++) {
                            map.tileFrames[ti] = new SpriteFrame(map);
                            map.tileFrames[ti].image     = img;
                            map.tileFrames[ti].frameIndex = c * map.tileSize;
                            map.tileFrames[ti].frameCount = r * map.tileSize;
                            ti++;
                        }
                    }
                }
            }

            if (scriptName != null) {
                map.script = AeffAnimation.loadFromResource(basePath + scriptName + ".aef");
                if (map.script != null && scriptImages != null) {
                    for (int i = 0; i < scriptImages.length; i++)
                        map.script.addImage(BinaryData.fromResource(basePath + scriptImages[i] + ".pwd"));
                }
            }

            // objectData is only set by section 6, so a resource without it fails here and load
            // returns null. Each triple's third int is passed first, unlike in loadState.
            for (int i = 0; i < map.objectData.length; i += 3)
                map.addObject(new AnimatedObject(map.script,
                    map.objectData[i + 2],
                    map.objectData[i],
                    map.objectData[i + 1]));

            System.gc();
            map.loading = false;
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A false first flag drops the script and leaves the objects untouched. A changed scene stores
     * its bytes and images in sceneData, pwdNames and pwdData. An unchanged scene with no script,
     * as after releaseScript, is rebuilt from those stored arrays, which must have been filled by
     * an earlier call. New objects are appended to the existing ones.
     */
    public final void loadState(InputMessage net) throws IOException {
        boolean hasScript = net.readBoolean();
        if (!hasScript) {
            script = null;
            return;
        }

        boolean sceneChanged = net.readBoolean();
        if (sceneChanged) {
            sceneData = net.readBytes();
            script    = AeffAnimation.fromByteArray(sceneData);
            // If the scene bytes don't parse, the call returns before the image and object data is
            // read.
            if (script == null)
                return;
            byte cnt = net.readByte();
            pwdNames = new String[cnt];
            pwdData  = new byte[cnt][];
            for (int i = 0; i < cnt; i++) {
                pwdNames[i] = net.readString();
                pwdData[i]  = net.readBytes();
                script.addImage(BinaryData.fromBytes(pwdNames[i], pwdData[i]));
            }
        } else if (script == null) {
            script = AeffAnimation.fromByteArray(sceneData);
            for (int i = 0; i < pwdData.length; i++)
                script.addImage(BinaryData.fromBytes(pwdNames[i], pwdData[i]));
        }

        int cnt = net.readInt();
        objectData = new int[cnt];
        for (int i = 0; i < cnt; i++)
            objectData[i] = net.readInt();

        // Only whole triples are used; one or two trailing ints are ignored.
        for (int i = 0; i + 2 < objectData.length; i += 3)
            addObject(new AnimatedObject(script,
                objectData[i],
                objectData[i + 1],
                objectData[i + 2]));
    }

    /**
     * Uses the same wait as reset, then reads the header: name, id, a discarded int, colour, flags
     * and a discarded boolean. An id count of -1 keeps the previous ids.
     */
    public final void loadMap(InputMessage net) {
        do {
            loading = true;
            try { Thread.sleep(1L); } catch (InterruptedException e) {}
        } while (drawing);

        try {
            tiles      = null;
            tileFrames = null;
            if (objects != null)
                objects.removeAllElements();
            script = null;
            System.gc();

            mapName  = net.readString();
            mapId    = net.readLong();
            net.readInt();
            backColor = net.readInt();
            flags     = net.readByte();
            net.readBoolean();

            byte idCnt = net.readByte();
            if (idCnt != -1) {
                ids = new int[idCnt];
                for (int i = 0; i < ids.length; i++)
                    ids[i] = net.readInt();
            }

            tileSize = net.readByte();
            // rows and cols are signed bytes, so sizes above 127 read as negative and fail the
            // tile check below.
            rows     = net.readByte();
            cols     = net.readByte();

            resize(viewWidth, viewHeight);

            boolean shared = net.readBoolean();
            // The shared path first drops the named images from the cache and subtracts their
            // frame counts, then adds new images. A final name list sets the order in which cached
            // images fill tileFrames.
            if (shared) {
                byte rem = net.readByte();
                for (int i = 0; i < rem; i++) {
                    String name = net.readString();
                    SpriteFrame[] old = (SpriteFrame[])imageCache.remove(name);
                    // Each removed name must be cached; otherwise the exception is swallowed below
                    // and the map stays in the loading state.
                    frameCount -= old.length;
                }
                byte imgCnt = net.readByte();
                for (int i = 0; i < imgCnt; i++) {
                    String name = net.readString();
                    byte[] data = net.readBytes();
                    Image  img;
                    if ((img = Image.createImage(data, 0, data.length)) == null)
                        continue;
                    // Received images are always cut into 16x16 slices, whatever tileSize says.
                    int imgRows = img.getHeight() >> 4;
                    int imgCols = img.getWidth()  >> 4;
                    SpriteFrame[] fr = new SpriteFrame[imgRows * imgCols];
                    frameCount += fr.length;
                    int fi = 0;
                    for (int r = 0; r < imgRows; r++) {
                        for (int c = 0; c < imgCols; c++) {
                            fr[fi] = new SpriteFrame(this);
                            fr[fi].image     = img;
                            fr[fi].frameIndex = c << 4;
                            fr[fi].frameCount = r << 4;
                            fi++;
                        }
                    }
                    imageCache.put(name, fr);
                }
                byte imgNameCnt = net.readByte();
                String[] imageNames = new String[imgNameCnt];
                for (int i = 0; i < imgNameCnt; i++)
                    imageNames[i] = net.readString();
                buildFrames(imageNames);
            } else {
                // A count of -1 means no images are sent and only names of already cached images
                // follow.
                byte imgCnt = net.readByte();
                if (imgCnt != -1) {
                    String[] imageNames = new String[imgCnt];
                    for (int i = 0; i < imgCnt; i++) {
                        imageNames[i] = net.readString();
                        byte[] data = net.readBytes();
                        Image  img;
                        if ((img = Image.createImage(data, 0, data.length)) == null)
                            continue;
                        int r = img.getHeight() >> 4;
                        int c = img.getWidth()  >> 4;
                        SpriteFrame[] fr = new SpriteFrame[r * c];
                        frameCount += fr.length;
                        int iIdx = 0;
                        for (int ir = 0; ir < r; ir++) {
                            for (int ic = 0; ic < c; ic++) {
                                fr[iIdx] = new SpriteFrame(this);
                                fr[iIdx].image     = img;
                                fr[iIdx].frameIndex = ic << 4;
                                fr[iIdx].frameCount = ir << 4;
                                iIdx++;
                            }
                        }
                        imageCache.put(imageNames[i], fr);
                    }
                    buildFrames(imageNames);
                } else {
                    byte imgNameCnt = net.readByte();
                    String[] imageNames = new String[imgNameCnt];
                    for (int i = 0; i < imgNameCnt; i++)
                        imageNames[i] = net.readString();
                    buildFrames(imageNames);
                }
            }

            byte[] tileData = net.readBytes();
            // Tile data shorter than rows*cols throws; the exception is caught below, leaving
            // loading true and tiles null, so draw and getObjectAt stay blocked.
            if (tileData == null || rows < 0 || cols < 0 || tileData.length < rows * cols)
                throw new IOException("tile data does not match map size");
            tiles = tileData;
            System.gc();
            loading = false;
        } catch (Exception e) {
        }
    }

    /**
     * Concatenates cached slice arrays in the order the names are listed, skipping names not in
     * the cache. Example: with A holding 4 frames and B 6, the names [B, A] map values 1 to 6 to B
     * and 7 to 10 to A. The array is sized to all cached frames, so those of unlisted images leave
     * trailing nulls that draw skips.
     */
    private void buildFrames(String[] imageNames) {
        tileFrames = new SpriteFrame[frameCount];
        int fi = 0;
        for (int i = 0; i < imageNames.length; i++) {
            String key = imageNames[i];
            SpriteFrame[] fr;
            if ((fr = (SpriteFrame[])imageCache.get(key)) == null)
                continue;
            for (int j = 0; j < fr.length; j++) {
                tileFrames[fi] = fr[j];
                fi++;
            }
        }
    }

    /**
     * false makes draw skip both object passes, including the depth sort.
     */
    public final void setShowObjects(boolean show) {
        showObjects = show;
    }
}
