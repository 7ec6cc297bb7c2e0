/*
 * Describes an outfit as a sprite url built from a kind id plus a list of palette urls read from a
 * message, and assembles them into an AeffAnimation through MediaCache. readFrom must run before
 * build, which returns null until then. build fetches a copy of the sprite keyed by this object,
 * attaches the palettes, can fall back to the kindTable list for the kind, and applies packed
 * layer bytes once every palette is present. With autoRefresh, an extra effect palette is added
 * after a successful build, and needsRefresh keeps the result of that addImage.
 */
package unnamed;

import java.io.IOException;

public final class Outfit extends ServiceEntry {
    /**
     * True only when the message flag is set and at least one palette url was sent; it chooses the
     * effect palette and the WaitScreen frame.
     */
    public boolean isLarge;
    private byte[] packedData;
    /**
     * True while packed layer bytes, or a palette set attached by the first build, still await the
     * packed branch of build.
     */
    private boolean hasPacked;
    private boolean needsRefresh;
    private boolean autoRefresh;
    /**
     * -1 until readFrom; compared against the first column of kindTable.
     */
    private short kindId = -1;
    /**
     * Each row is a kind id followed by palette numbers, each turned into "/r/<n>.pwd".
     */
    private static short[][] kindTable = {
        {142, 5018, 5147, 5134, 133, 5305, 5143, 5139, 5148, 5135},
        {242, 107, 106, 5305, 133, 108, 109, 116, 101},
        {141, 5134, 5305, 5139, 5135},
        {241, 106, 105, 5305, 108, 116, 101},
        {132, 5106, 5108, 5104, 12, 5779, 5077, 5080, 5079, 5078, 5081},
        {232, 16, 17, 5779, 12, 71, 75, 63, 67},
        {131, 5104, 5106, 5779, 5077, 5078},
        {231, 16, 15, 333, 5779, 71, 75, 63},
        {122, 5055, 5056, 5054, 5029, 5033, 5031, 5027, 5028, 5030},
        {222, 23, 39, 444, 33, 30, 39, 27, 24, 36},
        {121, 5054, 5055, 5029, 5027, 5028},
        {221, 23, 18, 444, 33, 30, 27, 24},
        {112, 5058, 5057, 2264, 5063, 5060, 5061},
        {212, 52, 62, 43, 56, 53, 59, 49, 40},
        {111, 5057, 2264, 5062, 5060, 5111},
        {211, 52, 43, 62, 56, 53, 49, 40, 48}
    };

    public Outfit(long id, boolean autoRefresh) {
        super(id, true);
        this.kind = 1;
        this.autoRefresh = autoRefresh;
    }

    /**
     * Reads a short kind id, a byte count, count shorts as palette urls, the large flag, the
     * packed flag and, if set, the packed bytes. Without packed bytes the sprite is requested at
     * once.
     */
    public final synchronized ServiceEntry readFrom(InputMessage msg) throws IOException {
        this.kindId = msg.readShort();
        this.name = new StringBuffer().append("/r/").append(this.kindId).append(".aef").toString();
        byte count = msg.readByte();
        this.items = new String[count];
        for (int i = 0; i < this.items.length; i++) {
            this.items[i] = new StringBuffer().append("/r/").append(msg.readShort()).append(".pwd").toString();
        }
        this.isLarge = msg.readBoolean() && count > 0;
        this.hasPacked = msg.readBoolean();
        if (this.hasPacked) {
            this.packedData = msg.readBytes();
        } else {
            MediaCache.getInstance().loadSprite(this.name, this, this.persistent);
        }
        // no palettes sent: fall back to the built-in list for this kind
        if (this.items.length == 0) {
            for (int i = 0; i < kindTable.length; i++) {
                if (this.kindId == kindTable[i][0]) {
                    // E.g. kindId 141 with no palettes sent gives four urls: "/r/5134.pwd",
                    // "/r/5305.pwd", "/r/5139.pwd" and "/r/5135.pwd".
                    this.items = new String[kindTable[i].length - 1];
                    for (int j = 1; j < kindTable[i].length; j++) {
                        this.items[j - 1] = new StringBuffer().append("/r/").append(kindTable[i][j]).append(".pwd").toString();
                    }
                    break;
                }
            }
        }
        this.needsRefresh = false;
        return this;
    }

    /**
     * Builds with the kindTable fallback enabled.
     */
    public final synchronized AeffAnimation resolve() {
        return build(true);
    }

    public final synchronized AeffAnimation build(boolean useFallback) {
        if (this.items == null || this.name == null) {
            return null;
        }
        AeffAnimation anim = MediaCache.getInstance().loadSpriteCopy(this.name, this, this.persistent);
        boolean hasAll = true;
        // A sprite without images gets the palettes attached at once; if any palette is missing
        // the whole animation is cleared and dropped, so no partial set is returned.
        if (anim == null || anim.getImageCount() == 0) {
            for (int i = 0; i < this.items.length; i++) {
                BinaryData img;
                if ((img = MediaCache.getInstance().loadPalette(this.items[i], this.persistent)) == null) {
                    hasAll = false;
                } else if (anim != null) {
                    anim.addImage(img);
                }
            }
            if (!hasAll && anim != null) {
                anim.clearImages();
                anim = null;
            }
            // Setting hasPacked lets a later build, which finds the sprite already holding images,
            // take the packed-layer branch.
            this.hasPacked = true;
            this.needsRefresh = false;
        }
        // Only when nothing usable was built: the sprite is fetched again and filled from the
        // kindTable row for kindId; a missing palette drops it, and if no row matches the sprite
        // is returned as fetched.
        if (useFallback && anim == null) {
            if ((anim = MediaCache.getInstance().loadSpriteCopy(this.name, this, this.persistent)) != null) {
                short[][] table = this.kindTable;
                for (int i = 0; i < table.length; i++) {
                    if (this.kindId == table[i][0]) {
                        for (int j = 1; j < table[i].length; j++) {
                            BinaryData img = MediaCache.getInstance().loadPalette(
                                    new StringBuffer().append("/r/").append(table[i][j]).append(".pwd").toString(),
                                    this.persistent);
                            if (img == null) {
                                anim.clearImages();
                                anim = null;
                                break;
                            }
                            anim.addImage(img);
                        }
                        this.needsRefresh = false;
                        break;
                    }
                }
            }
        } else if (this.hasPacked && anim != null) {
            // All palettes are loaded first; images are replaced only when each one is present,
            // and packed layers are applied once, after which hasPacked is cleared.
            BinaryData[] loaded = new BinaryData[this.items.length];
            hasAll = true;
            int i = 0;
            while (i < this.items.length) {
                loaded[i] = MediaCache.getInstance().loadPalette(this.items[i], this.persistent);
                if (loaded[i] == null) {
                    hasAll = false;
                    break;
                }
                i++;
            }
            if (hasAll) {
                anim.clearImages();
                this.needsRefresh = false;
                if (this.packedData != null) {
                    try {
                        // An exception from updateLayers still lets the palettes be attached and
                        // hasPacked be cleared.
                        anim.updateLayers(this.packedData);
                    } catch (Exception e) {
                    }
                    this.hasPacked = false;
                }
                for (i = 0; i < this.items.length; i++) {
                    anim.addImage(loaded[i]);
                }
            }
        }
        // The effect palette is requested with load true, so a missing one is downloaded;
        // needsRefresh then holds what addImage returned, and a true value skips this step on
        // later builds.
        if (this.autoRefresh && !this.needsRefresh && anim != null) {
            AeffAnimation target = anim;
            Outfit self = this;
            String effectUrl = "/r/120.pwd";
            if (self.isLarge) {
                effectUrl = "/r/121.pwd";
            }
            BinaryData effImg;
            effImg = MediaCache.getInstance().loadPalette(effectUrl, true);
            if (effImg != null) {
                self.needsRefresh = target.addImage(effImg);
            }
        } else if (anim == null) {
            this.needsRefresh = false;
        }
        return anim;
    }
}
