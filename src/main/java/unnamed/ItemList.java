package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scrollable, selectable list of items for menu screens.
 * Supports two item sources: a static array or a dynamic ObjectList provider.
 * Items are rendered as a series of lines with optional spacing between them.
 */
public final class ItemList {
    /** Pixel y-offset of the list viewport. */
    private int viewY;

    /** Number of visible item rows within the viewport. */
    private int visibleCount;

    /** Cached item count used for dynamic provider change detection. */
    private int itemCount;

    /** Source of items for this list. */
    private ObjectList provider;

    /** Current items. */
    private ItemData2[] items;

    /** Callback interface for rendering items and handling selection. */
    private ItemListener listener;

    /** Pixel gap between item rows. */
    private int itemSpacing;

    /** Pixel x-offset of the list viewport. */
    private int viewX;

    /** Whether arrow key navigation is enabled. */
    private boolean keysEnabled;

    /** Touch hit areas for each visible row. */
    private HitArea[] slots;

    /** Display name of this list. */
    public String name;

    /** When true, number keys choose items directly; otherwise 2 and 8 also move the cursor. */
    private boolean wrapAround;

    /** When true, the 5 key chooses the current item. */
    private boolean active;

    /** Index of the currently highlighted item. */
    private int cursor;

    /** Pixel height of the viewport. */
    private int viewHeight;

    /** The currently selected item data. */
    private ItemData2 selectedItem;

    /** Index of the first visible item. */
    private int scrollOffset = 0;

    /** Pixel width of the viewport. */
    private int viewWidth;

    /**
     * Constructs an item list with the given display name.
     * @param name the display name
     */
    public ItemList(String name) {
        keysEnabled = true;
        this.name = name;
    }

    /**
     * Sets the pixel spacing between item rows.
     * @param spacing the pixel gap between rows
     */
    public final void setItemSpacing(int spacing) {
        itemSpacing = spacing;
    }

    /**
     * Activates the list so that pressing 5 triggers selection.
     */
    public final void activate() {
        active = true;
    }

    /**
     * Sets a static array of items directly.
     * @param items the item data array
     */
    public final void setItems(ItemData2[] items) {
        provider = null;
        this.items = items;
        if (items == null || items.length <= 0) {
            selectedItem = null;
        } else {
            selectedItem = items[0];
        }
    }

    /**
     * Sets a dynamic item provider and loads initial items.
     * @param provider the item list provider
     */
    public final void setProvider(ObjectList provider) {
        this.provider = provider;
        itemCount = provider.size();
        items = new ItemData2[itemCount];
        provider.copyInto(items);
        if (items == null || items.length <= 0) {
            selectedItem = null;
        } else {
            selectedItem = items[0];
        }
    }

    /**
     * Disables arrow key navigation; the argument is ignored.
     * @param enabled ignored
     */
    public final void setKeysEnabled(boolean enabled) {
        keysEnabled = false;
    }

    /**
     * Configures the visible viewport region of the list.
     * Calculates how many items fit and sets up touch hit areas.
     * @param x the x-coordinate of the viewport
     * @param y the y-coordinate of the viewport
     * @param width the pixel width of the viewport
     * @param height the pixel height of the viewport
     * @param wrapAround true to let number keys choose items directly
     * @param itemSpacing alignment value passed to UiDrawUtil.alignRect
     */
    public final void setViewport(int x, int y, int width, int height, boolean wrapAround, int itemSpacing) {
        int[] rect = UiDrawUtil.alignRect(x, y, width, height, itemSpacing);
        int alignX;
        this.viewX = alignX = rect[0];
        int alignY;
        this.viewY = alignY = rect[1];
        viewWidth = width;
        viewHeight = height;
        this.wrapAround = wrapAround;
        // This uses the field set by setItemSpacing, not the parameter, so setItemSpacing must be
        // called first. Adding one spacing lets the last row fit without a trailing gap. For
        // example, height 100, spacing 4 and font height 12 give 104 / 16 = 6 rows.
        visibleCount = (height + this.itemSpacing) / (Settings.fontHeight + this.itemSpacing);
        slots = new HitArea[visibleCount];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new HitArea();
            slots[i].x = alignX;
            // Each slot is shifted up by twice the spacing. With font height 12 and spacing 4, row
            // 1 starts at alignY + 16 - 8.
            slots[i].y = alignY + (Settings.fontHeight + this.itemSpacing) * i - (this.itemSpacing << 1);
            slots[i].width = width;
            slots[i].height = Settings.fontHeight + this.itemSpacing;
            slots[i].index = i;
        }
    }

    /**
     * Scrolls to the previous page and returns the current cursor position.
     * Delegates to setScrollOffset with a negative page delta.
     * @return the cursor index
     */
    public final int getCursor() {
        setScrollOffset(scrollOffset - visibleCount);
        return cursor;
    }

    /**
     * Scrolls to the next page and returns the current cursor position.
     * @return the cursor index
     */
    public final int scrollForward() {
        setScrollOffset(scrollOffset + visibleCount);
        return cursor;
    }

    /**
     * Sets the scroll offset, clamping it to valid bounds.
     * Moves the cursor by the same amount, keeping it non-negative.
     * @param offset the desired scroll offset (index of first visible item)
     */
    public final void setScrollOffset(int offset) {
        if (items == null || items.length == 0) {
            offset = 0;
        } else if (offset < 0) {
            offset = 0;
        } else if (offset > items.length - visibleCount) {
            offset = Math.max(0, items.length - visibleCount);
        }
        // The cursor moves by the same amount as the page, so it stays on the same screen row.
        // Only the lower bound is enforced here. paint pulls the cursor back when it is past the
        // end.
        cursor += offset - scrollOffset;
        if (cursor < 0) {
            cursor = 0;
        }
        scrollOffset = offset;
    }

    /**
     * Checks if the list can scroll backward.
     * @return true if there are items before the current scroll offset
     */
    public final boolean hasPrevious() {
        if (scrollOffset > 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the list can scroll forward.
     * @return true if there are items after the last visible item
     */
    public final boolean hasNext() {
        if (items == null || items.length <= 0) {
            return false;
        }
        // This compares the last visible index with the last item index. With offset 3, 5 visible
        // rows and 10 items, 7 < 9 is true.
        if (scrollOffset + visibleCount - 1 < items.length - 1) {
            return true;
        }
        return false;
    }

    /**
     * Handles navigation key input for cursor movement and selection.
     * Supports arrow keys, number keys and soft buttons.
     * @param key the key code
     * @return the current cursor index, or -1 if the list is empty
     */
    public final int handleKey(int key) {
        if (provider != null) {
            this.refreshItems();
        }
        if (items == null || items.length == 0) {
            selectedItem = null;
            // && binds tighter than ||, so -6 and -5 choose even when the list is not active. The
            // listener must be set and must accept null here.
            if (active && key == 53 || key == -6 || key == -5) {
                listener.onItemChosen(null);
            }
            return -1;
        }
        // The provider refresh above runs first, so a list that has shrunk is bounded by its
        // current length.
        int newCursor = UiDrawUtil.cycleIndex(cursor, key, -1, -2, 0, items.length - 1, keysEnabled);
        if (!wrapAround) {
            newCursor = UiDrawUtil.cycleIndex(newCursor, key, 50, 56, 0, items.length - 1, keysEnabled);
        }
        this.setCursor(newCursor);
        if (wrapAround) {
            // 49 to 57 are the key codes for 1 to 9, which map to indexes 0 to 8. Only the first
            // nine items can be chosen this way.
            if (key >= 49 && key <= 57) {
                int digitIndex = key - 49;
                if (digitIndex >= 0 && digitIndex < items.length) {
                    this.setCursor(digitIndex);
                    listener.onItemChosen(items[cursor]);
                }
            }
        } else if (active && key == 53) {
            listener.onItemChosen(items[cursor]);
        }
        // These keys choose the current item in both modes.
        if (key == -6 || key == -5) {
            listener.onItemChosen(items[cursor]);
        }
        return cursor;
    }

    /**
     * Sets the cursor to an absolute index, adjusting scroll if needed.
     * @param index the new cursor position
     */
    public final void setCursor(int index) {
        // Out-of-range indexes are ignored. items must be set before calling.
        if (index < 0 || index >= items.length) {
            return;
        }
        cursor = index;
        // Scrolling is the least needed to show the index. With 5 visible rows, offset 0 and index
        // 7, the offset becomes 3.
        if (index < scrollOffset) {
            scrollOffset = index;
        } else if (index >= scrollOffset + visibleCount) {
            scrollOffset = index - visibleCount + 1;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    /**
     * Returns the current cursor index.
     * @return the cursor index
     */
    public final int getCursorIndex() {
        return cursor;
    }

    /**
     * Returns the currently selected item data.
     * @return the selected ItemData2, or null if none
     */
    public final ItemData2 getSelectedItem() {
        if (items == null || cursor >= items.length) {
            selectedItem = null;
        } else {
            selectedItem = items[cursor];
        }
        return selectedItem;
    }

    /**
     * Returns the underlying items array.
     * @return the item data array
     */
    public final ItemData2[] getItems() {
        return items;
    }

    /**
     * Refreshes the items array from the provider.
     * Reallocates the array if the provider's count has changed.
     */
    private void refreshItems() {
        if (itemCount != provider.size()) {
            itemCount = provider.size();
            items = new ItemData2[itemCount];
        }
        // When the count is unchanged, the old array is reused, so copyInto must overwrite every slot.
        provider.copyInto(items);
    }

    /**
     * Renders the item list with clipping to the viewport and highlights the selected item.
     * @param graphics the Graphics context
     */
    public final void paint(Graphics graphics) {
        if (provider != null) {
            this.refreshItems();
        }
        if (listener == null || items == null || items.length <= 0) {
            return;
        }
        // The provider may have shrunk below the cursor, so the cursor is pulled back to the last
        // item first.
        if (cursor >= items.length) {
            this.setScrollOffset(items.length - visibleCount);
            this.setCursor(items.length - 1);
        }
        graphics.setClip(viewX, viewY, viewWidth, viewHeight);
        for (int i = 0; i < visibleCount && i + scrollOffset < items.length; i++) {
            // The cursor row is skipped here and drawn last with the full-screen clip, so its
            // highlight sits on top and may extend past the viewport.
            if (i + scrollOffset == cursor) continue;
            listener.drawItem(graphics, items[i + scrollOffset], viewX, viewY + (Settings.fontHeight + itemSpacing) * i);
        }
        graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        if (items.length > 0) {
            listener.drawItemHighlighted(graphics, items[cursor], viewX, viewY + (Settings.fontHeight + itemSpacing) * (cursor - scrollOffset), viewWidth);
        }
    }

    /**
     * Draws a scroll indicator bar when the list has more than one item.
     * @param graphics the Graphics context
     * @param y the first position argument for the scroll bar
     */
    public final void paintScrollBar(Graphics graphics, int y) {
        if (items == null || items.length <= 1) {
            return;
        }
        UiDrawUtil.drawScrollBar(graphics, y, this.viewY - 3, this.viewHeight, this.items.length, cursor);
    }

    /**
     * Processes a touch event at the given coordinates.
     * Finds the item slot at that position and selects it via the listener.
     * @param x the touch x-coordinate
     * @param y the touch y-coordinate
     */
    public final void selectAt(int x, int y) {
        if (slots == null || items == null) {
            return;
        }
        // Slots are searched from the last one down, and edges count as inside. Where two rows
        // share a boundary pixel, the lower row wins.
        int i = slots.length;
        do {
            if (--i < 0) {
                return;
            }
        } while (slots[i].x > x || slots[i].x + slots[i].width < x || slots[i].y > y || slots[i].y + slots[i].height < y);
        // A touch on a slot past the end of the list is ignored.
        if (scrollOffset + slots[i].index < items.length) {
            cursor = scrollOffset + slots[i].index;
            listener.onItemChosen(items[cursor]);
            selectedItem = items[cursor];
        }
    }

    /**
     * Sets the item list listener for rendering and selection callbacks.
     * @param listener the ItemListener implementation
     */
    public final void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the total number of items.
     * @return the item count, or 0 if no items are set
     */
    public final int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.length;
    }

    /**
     * Returns the number of visible item rows in the viewport.
     * @return the visible item count
     */
    public final int getVisibleCount() {
        return visibleCount;
    }
}
