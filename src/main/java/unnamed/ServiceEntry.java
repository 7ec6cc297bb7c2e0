/*
 * Describes one media entry read from a message. Kind 0 carries a single text, and kind 1 carries
 * a name plus a list of item strings. register preloads those strings through MediaCache, and
 * resolve builds an animation from the name and items. toString returns the numeric value as text.
 */
package unnamed;

import java.io.IOException;

public class ServiceEntry
{
    public byte kind;
    public byte status;
    public byte priority;
    public String text;
    public String name;
    public String[] items;
    public byte flags;
    public boolean persistent;
    /**
     * Stays null unless a nonzero value has been given, so toString can return null.
     */
    private String valueText;
    
    private ServiceEntry() {
        super();
    }
    
    public ServiceEntry(final long n, final boolean persistent) {
        super();
        this.persistent = persistent;
        if (n != 0L) {
            this.valueText = String.valueOf(n);
        }
    }
    
    public final void setValue(final long n) {
        if (n != 0L) {
            this.valueText = String.valueOf(n);
        }
    }
    
    public String toString() {
        return this.valueText;
    }
    
    public final void register() {
        if (this.kind == 0) {
            MediaCache.getInstance().preload(this.text);
        }
        else if (this.kind == 1) {
            MediaCache.getInstance().preload(this.name);
            for (int i = 0; this.items != null && i < this.items.length; ++i) {
                final String s = this.items[i];
                MediaCache.getInstance().preload(s);
            }
        }
    }
    
    /**
     * Kinds other than 0 and 1 read nothing past the kind byte.
     */
    public synchronized ServiceEntry readFrom(final InputMessage inputMessage) throws IOException {
        this.kind = inputMessage.readByte();
        int n = 0;
        switch (this.kind) {
            case 0: {
                this.text = inputMessage.readString();
                break;
            }
            case 1: {
                this.name = inputMessage.readString();
                // A count of zero or less leaves items as they were.
                if ((n = inputMessage.readByte()) > 0) {
                    this.items = new String[n];
                    for (int i = 0; i < this.items.length; ++i) {
                        this.items[i] = inputMessage.readString();
                    }
                    break;
                }
                break;
            }
        }
        return this;
    }
    
    /**
     * Returns null when items or name is missing. If the cached copy is missing or has no images,
     * each item is loaded as a palette and added. If any item fails to load, the copy is cleared
     * and null is returned; for example, with 3 items and the second missing, the other two are
     * still added and then discarded.
     */
    public synchronized AeffAnimation resolve() {
        if (this.items == null || this.name == null) {
            return null;
        }
        AeffAnimation loadSpriteCopy = MediaCache.getInstance().loadSpriteCopy(this.name, this, this.persistent);
        if (loadSpriteCopy == null || loadSpriteCopy.getImageCount() == 0) {
            int n = 1;
            for (int i = 0; i < this.items.length; ++i) {
                final BinaryData loadPalette;
                if ((loadPalette = MediaCache.getInstance().loadPalette(this.items[i], this.persistent)) == null) {
                    n = 0;
                }
                else if (loadSpriteCopy != null) {
                    loadSpriteCopy.addImage(loadPalette);
                }
            }
            if (n == 0 && loadSpriteCopy != null) {
                loadSpriteCopy.clearImages();
                loadSpriteCopy = null;
            }
        }
        return loadSpriteCopy;
    }
}
