/*
 * Shows a grid map read from a server message and lets the player move a cursor between its
 * selectable cells with keys or touch, then sends requests back. Moving past an edge marker asks
 * for the neighbouring map, picking a menu entry asks for that map, and confirming the fire action
 * sends the player id with the id of the cell under the cursor. load must run before render,
 * handleKey or drawSprite, since it fills tiles, tile sizes and the cursor. cursorX/cursorY,
 * viewX/viewY and currentNode are kept in step by centerView, which each cursor change calls.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene implements GameScreen, ResponseListener {
    /**
     * Menu entries read by load; shown in the menu that handleKey opens and returned by getLayers.
     */
    private ItemData2[] nodes;
    /**
     * Row-major grid of tile values: zero draws nothing, a negative value is a selectable cell,
     * and the absolute value picks the tile column in the map image.
     */
    private byte[][] tiles;
    private String mapImage;
    private byte tileWidth;
    private byte tileHeight;
    private byte mapId;
    private String mapName;
    /**
     * Cell data keyed by the decimal string of row * columns + column, e.g. row 2, column 3 on a
     * 5-wide map gives "13".
     */
    private ObjectMap cells = new ObjectMap();
    private ItemData2 currentNode;
    /**
     * Top-left tile shown on screen; negative when the map is smaller than the view, so the map is
     * drawn centred.
     */
    private byte viewX;
    private byte viewY;
    private byte cursorX;
    private byte cursorY;
    private byte rows;
    private byte cols;
    private byte visibleCols;
    private byte visibleRows;
    private byte halfCols;
    private byte halfRows;
    private ItemData2 player;
    /**
     * Tile values that, when reached while scanning in that direction, trigger a request for the
     * adjacent map instead of moving the cursor.
     */
    private byte upBlock;
    private byte downBlock;
    private byte leftBlock;
    private byte rightBlock;
    private HitArea[] touchAreas;
    /**
     * Counts the dots of the loading text (0 to 3); reset to 0 whenever the cursor moves.
     */
    private byte loadingDots;

    public final void setPlayer(ItemData2 player) {
        this.player = player;
    }

    /**
     * Clears old cells first so entries from a previous map cannot be found by the new key scheme.
     * The header block is only read when the leading boolean is true; otherwise image, tile size,
     * nodes and block values from the previous load are kept.
     */
    public final void load(InputMessage input) throws IOException {
        this.cells.clear();
        if(input.readBoolean()) {
            this.mapImage = input.readString();
            this.tileWidth = input.readByte();
            this.tileHeight = input.readByte();
            int nodeCount = input.readInt();
            if(nodeCount < 0) {
                throw new IOException("Invalid node count: " + nodeCount);
            }

            Vector loaded = new Vector();
            for(int index = 0; index < nodeCount; ++index) {
                ItemData2 node = new ItemData2();
                node.name = input.readString();
                node.id = input.readByte();
                loaded.addElement(node);
            }

            this.nodes = new ItemData2[loaded.size()];
            loaded.copyInto(this.nodes);

            // Block values arrive in the order up, left, down, right, matching the direction bytes
            // 0 to 3 that moveCursor sends.
            this.upBlock = input.readByte();
            this.leftBlock = input.readByte();
            this.downBlock = input.readByte();
            this.rightBlock = input.readByte();
        }

        // -1 means the cursor starts on the map the player is currently on
        long selectedId = input.readLong();
        this.mapId = input.readByte();
        this.mapName = input.readString();
        this.rows = input.readByte();
        this.cols = input.readByte();
        if(this.rows < 0 || this.cols < 0) {
            throw new IOException("Invalid map size: " + this.rows + "x" + this.cols);
        }

        // A map of zero rows or columns is accepted and simply has no tiles.
        this.tiles = new byte[this.rows][this.cols];
        ItemData2 cell = null;
        boolean foundCurrent = false;

        for(int row = 0; row < this.tiles.length; ++row) {
            for(int column = 0; column < this.tiles[row].length; ++column) {
                this.tiles[row][column] = input.readByte();
                // negative tiles are selectable map cells
                if(this.tiles[row][column] < 0) {
                    // Each negative tile is followed in the stream by its name, extra text and id;
                    // cost and range are reused here to hold the cell's column and row for cursor
                    // placement.
                    cell = new ItemData2();
                    cell.name = input.readString();
                    cell.extra = input.readString();
                    cell.id = input.readLong();
                    cell.cost = column;
                    cell.range = row;
                    this.cells.put(String.valueOf(row * this.tiles[row].length + column), cell);
                    // With selectedId -1 the cursor goes to the cell whose id is the player's
                    // current map; otherwise to a cell whose id equals selectedId, the last such
                    // cell if several match.
                    if(selectedId == -1L && cell.id == (long)WorldScreen.tileMap.mapId) {
                        this.cursorX = (byte)column;
                        this.cursorY = (byte)row;
                        foundCurrent = true;
                    } else if(!foundCurrent && selectedId == cell.id) {
                        this.cursorX = (byte)column;
                        this.cursorY = (byte)row;
                    }
                }
            }
        }

        // When the current map is not on this grid, the cursor falls back to the last cell read,
        // which is still held in cell.
        if(selectedId == -1L && !foundCurrent) {
            this.cursorX = (byte)cell.cost;
            this.cursorY = (byte)cell.range;
        }

        // 60 pixels are kept for the 30-pixel header offset and the footer. Example: a 240x320
        // screen with 24x20 tiles gives 10 visible columns, 13 visible rows, and halves 5 and 6.
        this.visibleCols = (byte)(Settings.screenWidth / this.tileWidth);
        this.visibleRows = (byte)((Settings.screenHeight - 60) / this.tileHeight);
        this.halfCols = (byte)(this.visibleCols >> 1);
        this.halfRows = (byte)(this.visibleRows >> 1);
        this.centerView();
    }

    /**
     * Places the view so the cursor is near the middle, clamped to the map edges, and refreshes
     * currentNode. Example: cols 20, visibleCols 10, cursorX 18 gives 18 - 5 = 13, clamped to 20 -
     * 10 = 10.
     */
    private void centerView() {
        if(this.cols > this.visibleCols) {
            this.viewX = (byte)(this.cursorX - this.halfCols);
            if(this.viewX < 0) {
                this.viewX = 0;
            }
        } else {
            // Shift binds weaker than subtraction, so this is half the spare columns, negated.
            // Example: cols 6, visibleCols 10 gives -2, drawing column 0 at screen column 2.
            this.viewX = (byte)(-(this.visibleCols - this.cols >> 1));
        }

        if(this.rows > this.visibleRows) {
            this.viewY = (byte)(this.cursorY - this.halfRows);
            if(this.viewY < 0) {
                this.viewY = 0;
            }
        } else {
            this.viewY = (byte)(-(this.visibleRows - this.rows >> 1));
        }

        if(this.cols > this.visibleCols && this.viewX > this.cols - this.visibleCols) {
            this.viewX = (byte)(this.cols - this.visibleCols);
        }

        if(this.rows > this.visibleRows && this.viewY > this.rows - this.visibleRows) {
            this.viewY = (byte)(this.rows - this.visibleRows);
        }

        // currentNode becomes null when the cursor is not on a cell.
        this.currentNode = (ItemData2)this.cells.get(String.valueOf(this.cursorY * this.tiles[this.cursorY].length + this.cursorX));
    }

    /**
     * -6 opens the node menu with this scene as parent, -7 closes the top panel, -1/50 move up,
     * -2/56 down, -3/52 left, -4/54 right, and -5/53 starts the confirmation whose answer arrives
     * in onResult.
     */
    public final void handleKey(int keyCode) {
        if(keyCode == -6) {
            MessageBox menu = new MessageBox(null, null, this.nodes, false, false);
            menu.setCentered(false);
            menu.setParent(this);
            GameCanvas.getInstance().pushPanel(menu);
        } else if(keyCode == -7) {
            GameCanvas.getInstance().popPanel();
        } else if(keyCode != -1 && keyCode != 50) {
            if(keyCode != -2 && keyCode != 56) {
                if(keyCode != -3 && keyCode != 52) {
                    if(keyCode != -4 && keyCode != 54) {
                        if(keyCode != -5 && keyCode != 53) {
                            return;
                        }

                        // Fire needs a teleport scroll (player) with count above zero and then bit 0
                        // of flags set before the confirmation is shown.
                        if(this.player == null || this.player.count <= 0) {
                            PetScreen.showMessage(null, "Você não teleportar pergaminhos, por favor consulte as lojas de ouro para comprar!", (byte)0);
                            return;
                        }

                        if((this.player.flags & 1) != 1) {
                            PetScreen.showMessage(null, "Seu nível ou habilidade não é o suficiente, você não pode usar os adereços!", (byte)0);
                            return;
                        }

                        // This scene is the listener, so the user's answer comes back through
                        // onResult.
                        MessageBox confirm = new MessageBox(null, "Tem certeza de que deseja enviar adereços?");
                        confirm.setListener(this);
                        GameCanvas.getInstance().pushPanel(confirm);
                        return;
                    }

                    this.moveCursor(1, 0);
                    return;
                }

                this.moveCursor(-1, 0);
                return;
            }

            this.moveCursor(0, 1);
        } else {
            this.moveCursor(0, -1);
        }
    }

    /**
     * Scans from the cursor's neighbour towards the edge along one axis; callers pass only one
     * non-zero delta. Zero and positive non-block tiles are skipped, e.g. row [-1, 5, 3, -2]
     * moving right from column 0 lands on column 3. The block test comes first, so a block value
     * met before any cell sends the map request and leaves the cursor where it was.
     */
    private void moveCursor(int dx, int dy) {
        int position;
        if(dx < 0) {
            for(position = this.cursorX - 1; position >= 0; --position) {
                if(this.tiles[this.cursorY][position] == this.leftBlock) {
                    GameLauncher request = new GameLauncher(1020, 1019);
                    request.setFlag(false);
                    // Request carries the current map id and the direction byte (0 up, 1 left, 2
                    // down, 3 right).
                    request.setByte(this.mapId);
                    request.setByte((byte)1);
                    request.start();
                    break;
                }

                if(this.tiles[this.cursorY][position] < 0) {
                    this.cursorX = (byte)position;
                    this.loadingDots = 0;
                    break;
                }
            }
        } else if(dx > 0) {
            for(position = this.cursorX + 1; position < this.tiles[this.cursorY].length; ++position) {
                if(this.tiles[this.cursorY][position] == this.rightBlock) {
                    GameLauncher request = new GameLauncher(1020, 1019);
                    request.setFlag(false);
                    request.setByte(this.mapId);
                    request.setByte((byte)3);
                    request.start();
                    break;
                }

                if(this.tiles[this.cursorY][position] < 0) {
                    this.cursorX = (byte)position;
                    this.loadingDots = 0;
                    break;
                }
            }
        }

        if(dy < 0) {
            for(position = this.cursorY - 1; position >= 0; --position) {
                if(this.tiles[position][this.cursorX] == this.upBlock) {
                    GameLauncher request = new GameLauncher(1020, 1019);
                    request.setFlag(false);
                    request.setByte(this.mapId);
                    request.setByte((byte)0);
                    request.start();
                    break;
                }

                if(this.tiles[position][this.cursorX] < 0) {
                    this.cursorY = (byte)position;
                    this.loadingDots = 0;
                    break;
                }
            }
        } else if(dy > 0) {
            for(position = this.cursorY + 1; position < this.tiles.length; ++position) {
                if(this.tiles[position][this.cursorX] == this.downBlock) {
                    GameLauncher request = new GameLauncher(1020, 1019);
                    request.setFlag(false);
                    request.setByte(this.mapId);
                    request.setByte((byte)2);
                    request.start();
                    break;
                }

                if(this.tiles[position][this.cursorX] < 0) {
                    this.cursorY = (byte)position;
                    this.loadingDots = 0;
                    break;
                }
            }
        }

        // Runs even when nothing moved, so view and currentNode always match the cursor.
        this.centerView();
    }

    /**
     * Draws the map once its image is in the cache; until then it shows loading text whose dot
     * count cycles 0 to 3 on each call. Tiles are drawn 30 pixels down, below the header bar.
     */
    public final void render(Graphics g) {
        Image mapTiles = MediaCache.getInstance().loadImage(this.mapImage, true, false);
        g.setColor(16444320);
        g.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
        if(mapTiles == null) {
            String loadingText = "Carregar recursos em";

            for(int dot = 0; dot < this.loadingDots; ++dot) {
                loadingText = (new StringBuffer()).append(loadingText).append('.').toString();
            }

            UiDrawUtil.drawColoredText(g, loadingText, Settings.drawX, Settings.drawY, 0, 33, true);
            ++this.loadingDots;
            this.loadingDots = (byte)(this.loadingDots % 4);
        } else {
            for(int row = 0; row < this.tiles.length; ++row) {
                for(int column = 0; column < this.tiles[row].length; ++column) {
                    // Negative cell tiles use the same image column as their positive value.
                    byte tile = (byte)Math.abs(this.tiles[row][column]);
                    if(tile > 0) {
                        int screenColumn = column - this.viewX;
                        int screenRow = row - this.viewY;
                        g.setClip(screenColumn * this.tileWidth, screenRow * this.tileHeight + 30, this.tileWidth, this.tileHeight);
                        // The clip shows one tile; shifting the image left by (tile - 1) tile
                        // widths puts that tile in the clip. Example: tile 3, screen column 2,
                        // width 24 gives image x 0 and clip 48 to 72, the third tile. Anchor 20 is
                        // TOP|LEFT.
                        g.drawImage(mapTiles, (1 - tile + screenColumn) * this.tileWidth, screenRow * this.tileHeight + 30, 20);
                        ItemData2 cell;
                        AeffAnimation sprite;
                        RingBuffer frame;
                        if(column == this.cursorX && row == this.cursorY) {
                            sprite = loadCursorSprite();
                            if(sprite != null) {
                                frame = sprite.getFrame(0);
                                // Frame 0 of the cursor sprite sits centred near the bottom of the
                                // selected tile.
                                sprite.drawFrame(g, screenColumn * this.tileWidth + (this.tileWidth >> 1), (screenRow + 1) * this.tileHeight + 30 - 10, frame);
                                frame.advance();
                            }
                        }

                        // mark the map the player is currently on
                        cell = (ItemData2)this.cells.get(String.valueOf(row * this.tiles[row].length + column));
                        if(cell != null && cell.id == (long)WorldScreen.tileMap.mapId) {
                            sprite = loadCursorSprite();
                            if(sprite != null) {
                                frame = sprite.getFrame(1);
                                // Frame 1 is drawn near the top of the tile, so both markers can
                                // show on the same cell.
                                sprite.drawFrame(g, screenColumn * this.tileWidth + (this.tileWidth >> 1), screenRow * this.tileHeight + 30 - 2, frame);
                                frame.advance();
                            }
                        }
                    }
                }
            }

            // Clip is reset before the header and footer so their text is not cut to the last
            // tile.
            g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
            GameCanvas.drawBox(g, 0, 0, Settings.screenWidth, Settings.fontHeight + 4);
            UiDrawUtil.drawScrollingTextState(g, (new StringBuffer()).append('[').append(this.mapName).append("][").append(this.currentNode == null ? "" : this.currentNode.name).append("]").toString(), Settings.drawX, 2, Settings.screenWidth - 10, 16579836, UiDrawUtil.scrollState, 17);
            GameCanvas.drawBox(g, 30, Settings.screenHeight - Settings.fontHeight - 5, Settings.screenWidth - 30 - 30, Settings.fontHeight + 4);
            UiDrawUtil.drawScrollingTextState(g, "[Menu] Ver a área do mapa, cinco chaves para transferir rapidamente", Settings.drawX, Settings.screenHeight - Settings.fontHeight - 5 + 2, Settings.screenWidth - 70, 16579836, UiDrawUtil.scrollStateAlt, 17);
            g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        }
    }

    public final void update() {
    }

    /**
     * Converts a touch to a tile using the view offset; touches above y 30 are ignored. Example:
     * viewX 2, tile width 24, x 50 gives column 4. Tapping the selected cell acts as the fire key,
     * tapping another cell moves the cursor there.
     */
    public final void drawSprite(HitArea area, int x, int y) {
        byte column = (byte)(this.viewX + x / this.tileWidth);
        byte row = (byte)(this.viewY + (y - 30) / this.tileHeight);
        if(y >= 30 && column >= 0 && row >= 0 && row < this.rows && column < this.cols) {
            if(this.tiles[row][column] < 0) {
                if(this.cursorX == column && this.cursorY == row) {
                    this.handleKey(-5);
                } else {
                    this.cursorX = column;
                    this.cursorY = row;
                    this.centerView();
                }

                this.loadingDots = 0;
            }
        }
    }

    /**
     * Created once on first call with the screen size at that time; the whole screen is one touch
     * area.
     */
    public final HitArea[] getSprites() {
        if(this.touchAreas == null) {
            this.touchAreas = new HitArea[1];
            this.touchAreas[0] = new HitArea();
            this.touchAreas[0].x = 0;
            this.touchAreas[0].y = 0;
            this.touchAreas[0].width = Settings.screenWidth;
            this.touchAreas[0].height = Settings.screenHeight;
        }

        return this.touchAreas;
    }

    public final boolean isActive() {
        return true;
    }

    public final void reset() {
        GameCanvas.getInstance().setLeftLabel("MENU");
        GameCanvas.getInstance().setRightLabel("");
    }

    public final ItemData2[] getLayers() {
        return this.nodes;
    }

    /**
     * Receives the menu choice: closes the menu and requests the chosen node's map with direction
     * byte -1.
     */
    public final void addLayer(ItemData2 node) {
        GameCanvas.getInstance().popPanel();
        GameLauncher request = new GameLauncher(1020, 1019);
        request.setFlag(false);
        request.setByte((byte)((int)node.id));
        request.setByte((byte)-1);
        request.start();
    }

    /**
     * Only answer 1 sends the request; handleKey checked player before showing the confirmation.
     */
    public final void onResult(GameScreen screen, byte type, byte choice) {
        if(choice == 1 && this.currentNode != null) {
            GameLauncher request = new GameLauncher(5017, 2001);
            request.setLong(this.player.id);
            request.setLong(this.currentNode.id);
            request.start();
        }
    }

    /**
     * Loads the marker sprite and attaches its two palettes only while it has no images, so
     * repeated calls do not add them again; returns null while the sprite is not available and
     * render then skips the marker.
     */
    private static AeffAnimation loadCursorSprite() {
        AeffAnimation sprite = MediaCache.getInstance().loadSpriteCopy("/kuang/0.aef", (AeffAnimation)null, false);
        if(sprite != null && sprite.getImageCount() == 0) {
            sprite.addImage(MediaCache.getInstance().loadPalette("/kuang/0.pwd", false));
            sprite.addImage(MediaCache.getInstance().loadPalette("/kuang/1.pwd", false));
        }

        return sprite;
    }

    public final void onPointer(int x, int y) {
    }
}
