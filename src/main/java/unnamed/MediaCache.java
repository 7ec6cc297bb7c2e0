/*
 * Keeps one shared cache of images, sprites and palettes keyed by url. Each is loaded from a
 * bundled resource, then from RecordStoreCache, and otherwise requested from the server. queueLoad
 * adds requests to a single GameLauncher packet that processQueue sends; readEntries stores the
 * replies in pendingDraw, and processQueue turns them into cache entries one per call, saves their
 * bytes and clears them from missing. A url listed in missing is not loaded again until its reply
 * is stored or releaseAll forgets it. Every insert goes through ensureMemory, which checks free
 * heap first, and all lookups and queue changes synchronize on the static lock.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MediaCache {
    /**
     * Keys are a url, a url plus "huidu" for grayscale copies, or a url plus a key string for
     * sprites; values are Image, AeffAnimation or BinaryData.
     */
    private ObjectMap cache;
    /**
     * Cache keys that releaseUnused removes when memory runs short; entries not listed here stay
     * until releaseAll.
     */
    private ObjectList pinned;
    /**
     * Urls already requested; while a url is listed and not cached, the load methods try no source
     * and return null, and queueLoad adds no second request.
     */
    private ObjectList missing;
    /**
     * Downloaded ItemData2 replies waiting for processQueue, which converts at most one per call.
     */
    private ObjectList pendingDraw;
    /**
     * Heap size in KB taken at construction; releaseUnused evicts only when free memory is under
     * half of it.
     */
    private int heapKb;
    private static MediaCache instance;
    private static final Object lock = new boolean[0];
    /**
     * Set after ensureMemory has tried a GC, so that the next low-memory insert evicts entries
     * instead of collecting again.
     */
    private boolean gcPending;
    /**
     * Request packet being filled by queueLoad; null means no request is waiting to be sent.
     */
    private GameLauncher packet = null;

    private MediaCache() {
        this.cache = new ObjectMap();
        this.pinned = new ObjectList();
        this.missing = new ObjectList();
        this.pendingDraw = new ObjectList();
        // Shifting by 10 turns bytes into KB, e.g. 2097152 bytes gives 2048.
        this.heapKb = (int) (Runtime.getRuntime().totalMemory() >> 10);
    }

    public static MediaCache getInstance() {
        if (instance == null) {
            instance = new MediaCache();
        }
        return instance;
    }

    /**
     * Returns false when the image is not available yet, e.g. while its download is pending; a
     * newly loaded image is pinned.
     */
    public final boolean drawImage(Graphics g, String url, int x, int y, int anchor) {
        Image img = loadImage(url, true, false);
        if (img != null) {
            g.drawImage(img, x, y, anchor);
            return true;
        }
        return false;
    }

    public final boolean drawImage(Graphics g, String url, int x, int y, int anchor, boolean gray) {
        Image img = loadImage(url, true, gray);
        if (img != null) {
            g.drawImage(img, x, y, anchor);
            return true;
        }
        return false;
    }

    /**
     * Like drawImage, but a newly loaded image is not added to pinned, so releaseUnused never
     * evicts it.
     */
    public final boolean drawImageTemp(Graphics g, String url, int x, int y, int anchor) {
        Image img = loadImage(url, false, false);
        if (img != null) {
            g.drawImage(img, x, y, anchor);
            return true;
        }
        return false;
    }

    public final boolean drawImageTemp(Graphics g, String url, int x, int y, int anchor, boolean gray) {
        Image img = loadImage(url, false, gray);
        if (img != null) {
            g.drawImage(img, x, y, anchor);
            return true;
        }
        return false;
    }

    /**
     * Only absolute paths starting with "/" count; the stream is opened just to test that the
     * resource exists and is closed at once.
     */
    private static boolean resourceExists(String path) {
        if (path == null) {
            return false;
        }
        boolean result = false;
        if (!path.startsWith("/")) {
            return false;
        }
        try {
            InputStream is = path.getClass().getResourceAsStream(path);
            if (is == null) {
                return false;
            }
            is.close();
            result = true;
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Trace under 20 KB free: the first insert calls System.gc and sets gcPending; if the next
     * insert still sees under 20 KB, it evicts pinned entries through releaseUnused, or everything
     * through releaseAll when pinned is empty. The value is stored in every case.
     */
    private void ensureMemory(Object key, Object value) {
        // Below 20 KB free: first try a GC, on the next call drop cached entries
        if (Runtime.getRuntime().freeMemory() >> 10 < 20L) {
            // This method only sets the flag; it does not clear it.
            Settings.memoryLow = true;
            if (this.gcPending) {
                if (this.pinned.size() > 0) {
                    releaseUnused();
                } else {
                    releaseAll();
                }
                this.gcPending = false;
            } else {
                System.gc();
                this.gcPending = true;
            }
        } else {
            this.gcPending = false;
        }
        this.cache.put(key, value);
    }

    /**
     * Evicts only when, after a GC, free memory is under 500 KB and under half of heapKb; e.g.
     * with heapKb 2048 and 900 KB free the second test passes but the first fails, so nothing is
     * dropped.
     */
    public final void releaseUnused() {
        System.gc();
        int freeKb = (int) (Runtime.getRuntime().freeMemory() >> 10);
        if (freeKb < 500 && freeKb < this.heapKb >> 1) {
            synchronized (lock) {
                // Walks backward so that remove(i) never shifts an index still to be visited;
                // sprites have their images cleared before being dropped.
                for (int i = this.pinned.size(); --i >= 0;) {
                    String key = (String) this.pinned.get(i);
                    if (key != null) {
                        Object obj = this.cache.remove(key);
                        if (obj != null && obj instanceof AeffAnimation) {
                            ((AeffAnimation) obj).clearImages();
                        }
                        this.pinned.remove(i);
                    }
                }
            }
            // Also empties any null keys, which the loop skips.
            this.pinned.clear();
            System.gc();
        }
    }

    /**
     * Drops everything, including downloaded entries still waiting in pendingDraw. Their urls are
     * removed from missing, so the load methods request them again.
     */
    public final void releaseAll() {
        synchronized (lock) {
            // Sprites get clearImages before the map is emptied, releasing their image data as
            // well as the map references.
            Object[] values = this.cache.values();
            for (int i = 0; i < values.length; i++) {
                Object obj = values[i];
                if (obj != null && obj instanceof AeffAnimation) {
                    ((AeffAnimation) obj).clearImages();
                }
            }
            this.cache.clear();
            this.pinned.clear();
            for (int i = 0; i < this.pendingDraw.size(); i++) {
                this.missing.remove(((ItemData2) this.pendingDraw.get(i)).url);
            }
            this.pendingDraw.clear();
        }
        // The GC runs after the lock is released, once every reference has been dropped.
        System.gc();
    }

    /**
     * Returns the cached image or loads it; null means it is missing or its download is pending.
     * With gray set, only the key url plus "huidu" is looked up, and on a miss a grayscale copy is
     * built from the colour image and cached under that key.
     */
    public final Image loadImage(String url, boolean pin, boolean gray) {
        if (url == null) {
            return null;
        }
        Image result = null;
        synchronized (lock) {
            Object cached = gray ? this.cache.get(new StringBuffer().append(url).append("huidu").toString()) : this.cache.get(url);
            if (cached == null) {
                // A url already requested gets no load attempt, so result stays null until
                // processQueue stores the reply.
                if (!this.missing.contains(url)) {
                    if (url.startsWith("/")) {
                        try {
                            result = Image.createImage(url);
                        } catch (Exception e) {
                            result = null;
                        }
                    }
                    if (result == null) {
                        // RecordStoreCache holds bytes of earlier downloads, saved by
                        // processQueue.
                        byte[] data = RecordStoreCache.load(url);
                        if (data == null) {
                            queueLoad((byte) 1, url, pin);
                        } else {
                            result = Image.createImage(data, 0, data.length);
                        }
                    }
                }
                // Reached both when a download was just queued and when the url was already in
                // missing.
                if (result == null) {
                    return null;
                }
                if (gray) {
                    Object grayCached = this.cache.get(new StringBuffer().append(url).append("huidu").toString());
                    if (grayCached == null) {
                        // The colour image just loaded was never stored, so this lookup can miss;
                        // the unpinned recursive call then loads it again and stores it under the
                        // plain url.
                        Object orig = this.cache.get(url);
                        if (orig == null) {
                            orig = loadImage(url, false, false);
                        }
                        Image grayImg = toGrayscale((Image) orig);
                        if (grayImg != null) {
                            ensureMemory(new StringBuffer().append(url).append("huidu").toString(), grayImg);
                            if (pin) {
                                this.pinned.add(new StringBuffer().append(url).append("huidu").toString());
                            }
                        }
                        // The caller gets the grayscale copy; the colour image is reachable only
                        // through the cache under url.
                        result = grayImg;
                    } else {
                        result = (Image) grayCached;
                    }
                } else {
                    ensureMemory(url, result);
                    if (pin) {
                        this.pinned.add(url);
                    }
                }
            } else {
                result = (Image) cached;
            }
            return result;
        }
    }

    /**
     * Trace for pixel 0xFF64C80A: R 100, G 200, B 10 give (300 + 1200 + 10) / 10 = 151, so the
     * result keeps alpha FF and has 151 in each colour channel.
     */
    private static Image toGrayscale(Image src) {
        if (src == null) {
            return null;
        }
        int[] pixels = new int[src.getWidth() * src.getHeight()];
        src.getRGB(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // -16777216 is 0xFF000000, the alpha byte mask.
            int alpha = pixels[i] & -16777216;
            // weighted luminance 0.3 R + 0.6 G + 0.1 B
            int gray = ((pixels[i] >> 16) & 255) * 3;
            gray = gray + ((pixels[i] >> 8) & 255) * 6;
            gray = (gray + (pixels[i] & 255)) / 10;
            pixels[i] = (gray & 255) | alpha | ((gray & 255) << 8) | ((gray & 255) << 16);
        }
        // The true argument makes the new image keep the source alpha.
        return Image.createRGBImage(pixels, src.getWidth(), src.getHeight(), true);
    }

    /**
     * The cache key is url plus key.toString(), with an empty suffix for a null key, so each
     * distinct key string gets its own entry and its own loaded sprite. With load false, only
     * bundled resources are tried. New sprites are always pinned.
     */
    public final AeffAnimation loadSprite(String url, Object key, boolean load) {
        String k = key == null ? null : key.toString();
        if (k == null) {
            k = "";
        }
        AeffAnimation result = null;
        synchronized (lock) {
            Object cached = this.cache.get(new StringBuffer().append(url).append(k).toString());
            if (cached != null) {
                return (AeffAnimation) cached;
            }
            if (!this.missing.contains(url)) {
                if (url.startsWith("/")) {
                    try {
                        result = AeffAnimation.loadFromResource(url);
                    } catch (Exception e) {
                        result = null;
                    }
                }
                if (result == null) {
                    if (!load) {
                        return null;
                    }
                    byte[] data = RecordStoreCache.load(url);
                    if (data == null) {
                        queueLoad((byte) 2, url, true);
                    } else {
                        result = AeffAnimation.fromByteArray(data);
                    }
                }
            }
            if (result == null) {
                return null;
            }
            ensureMemory(new StringBuffer().append(url).append(k).toString(), result);
            this.pinned.add(new StringBuffer().append(url).append(k).toString());
            return result;
        }
    }

    /**
     * Like loadSprite, but a miss on the keyed name first looks for the plain url and caches
     * copy(true) of that entry under the keyed name instead of loading again.
     */
    public final AeffAnimation loadSpriteCopy(String url, Object key, boolean load) {
        String k = key == null ? null : key.toString();
        if (k == null) {
            k = "";
        }
        AeffAnimation result = null;
        synchronized (lock) {
            Object cached = this.cache.get(new StringBuffer().append(url).append(k).toString());
            if (cached != null) {
                return (AeffAnimation) cached;
            }
            if (!k.equals("")) {
                cached = this.cache.get(url);
                if (cached != null) {
                    AeffAnimation copy = ((AeffAnimation) cached).copy(true);
                    ensureMemory(new StringBuffer().append(url).append(k).toString(), copy);
                    this.pinned.add(new StringBuffer().append(url).append(k).toString());
                    return (AeffAnimation) copy;
                }
            }
            if (cached == null) {
                if (!this.missing.contains(url)) {
                    if (url.startsWith("/")) {
                        try {
                            result = AeffAnimation.loadFromResource(url);
                        } catch (Exception e) {
                            result = null;
                        }
                    }
                    if (result == null) {
                        if (!load) {
                            return null;
                        }
                        byte[] data = RecordStoreCache.load(url);
                        if (data == null) {
                            queueLoad((byte) 2, url, true);
                        } else {
                            result = AeffAnimation.fromByteArray(data);
                        }
                    }
                }
                if (result == null) {
                    return null;
                }
                if (!k.equals("")) {
                    // With a non-empty key, a copy is stored under the bare url so later keys can
                    // be served by copying; the caller keeps the loaded object under its keyed
                    // name.
                    ensureMemory(url, result.copy(true));
                    this.pinned.add(url);
                }
                ensureMemory(new StringBuffer().append(url).append(k).toString(), result);
                this.pinned.add(new StringBuffer().append(url).append(k).toString());
            } else {
                result = (AeffAnimation) cached;
            }
            return result;
        }
    }

    /**
     * Same source order as loadImage for BinaryData palettes; load false stops after the resource
     * attempt, and every new palette is pinned.
     */
    public final BinaryData loadPalette(String url, boolean load) {
        BinaryData d = null;
        synchronized (lock) {
            Object cached = this.cache.get(url);
            if (cached == null) {
                if (!this.missing.contains(url)) {
                    if (url.startsWith("/")) {
                        try {
                            d = BinaryData.fromResource(url);
                        } catch (Exception e) {
                            d = null;
                        }
                    }
                    if (d == null) {
                        if (!load) {
                            return null;
                        }
                        byte[] data = RecordStoreCache.load(url);
                        if (data == null) {
                            queueLoad((byte) 3, url, true);
                        } else {
                            d = BinaryData.fromBytes(url, data);
                        }
                    }
                }
                if (d == null) {
                    return null;
                }
                ensureMemory(url, d);
                this.pinned.add(url);
            } else {
                d = (BinaryData) cached;
            }
            return d;
        }
    }

    /**
     * Requests a url ahead of use only if it is not cached, not yet requested, not bundled and not
     * in the record store; processQueue stores no object for this kind 0, it only saves the bytes
     * and pins the url.
     */
    public final void preload(String url) {
        if (url == null) {
            return;
        }
        synchronized (lock) {
            Object cached = this.cache.get(url);
            if (cached == null && !this.missing.contains(url) && !resourceExists(url) && !RecordStoreCache.contains(url)) {
                queueLoad((byte) 0, url, true);
            }
        }
    }

    /**
     * Appends one request to the shared packet and lists the url in missing; urls already
     * requested or cached are skipped.
     */
    private void queueLoad(byte opcode, String url, boolean pin) {
        if (this.missing.contains(url)) {
            return;
        }
        if (this.cache.containsKey(url)) {
            return;
        }
        synchronized (lock) {
            if (this.packet == null) {
                this.packet = new GameLauncher(1005);
            }
            // Each request is led by a true flag; processQueue appends false before sending.
            this.packet.setFlag(true);
            // adding 10 marks the entry to be pinned once it arrives
            this.packet.setByte((byte) (opcode + (pin ? (byte) 10 : (byte) 0)));
            this.packet.setText(url);
            this.missing.add(url);
        }
    }

    /**
     * Each call sends the waiting request packet, if any, then converts at most one downloaded
     * entry, spreading many replies over several calls.
     */
    public final void processQueue() {
        if (this.packet != null) {
            synchronized (lock) {
                // Checked again under the lock, so a packet already sent and cleared by another
                // thread is not sent twice.
                if (this.packet != null) {
                    this.packet.setFlag(false);
                    this.packet.start();
                    this.packet = null;
                }
            }
        }
        if (this.pendingDraw.size() > 0) {
            synchronized (lock) {
                if (this.pendingDraw.size() > 0) {
                    ItemData2 entry = (ItemData2) this.pendingDraw.get(0);
                    this.pendingDraw.remove(0);
                    // E.g. kind 13 becomes a pinned palette: 13 >= 10 and 13 % 10 = 3.
                    boolean pin = entry.kind >= 10;
                    entry.kind %= 10;
                    switch (entry.kind) {
                        case 0:
                            break;
                        case 1:
                            ensureMemory(entry.url,
                                         Image.createImage(entry.data, 0, entry.data.length));
                            break;
                        case 2:
                            ensureMemory(entry.url,
                                         AeffAnimation.fromByteArray(entry.data));
                            break;
                        case 3:
                            ensureMemory(entry.url, BinaryData.fromBytes(entry.url, entry.data));
                            break;
                    }
                    if (pin) {
                        this.pinned.add(entry.url);
                    }
                    // Saved bytes let later loads find the entry in RecordStoreCache; removing the
                    // url from missing lets the load methods try it again.
                    RecordStoreCache.save(entry.url, entry.data);
                    this.missing.remove(entry.url);
                }
            }
        }
    }

    /**
     * Reads replies while the leading boolean is true, each as a kind byte, a url and a byte
     * array; nothing is decoded here.
     */
    public final void readEntries(InputMessage msg) throws IOException {
        synchronized (lock) {
            while (msg.readBoolean()) {
                ItemData2 entry = new ItemData2();
                entry.kind = msg.readByte();
                entry.url = msg.readString();
                entry.data = msg.readBytes();
                this.pendingDraw.add(entry);
            }
        }
    }
}
