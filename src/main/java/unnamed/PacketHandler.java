package unnamed;

import java.io.IOException;

import start.StartGame;

/**
 * Dispatches incoming server packets by their type code.
 */
public final class PacketHandler {
  /**
   * Raised by a successful 3000 and consumed by the next 3003, which then calls
   * InfoScreen.update(). 3003 always clears it, so that update runs at most once per 3000.
   */
  private boolean pendingRefresh;
  /**
   * Set by 1001 when the map header carries a scroll target. While it is set, the switch to state
   * 2 waits for the tile data of 1002, which clears it. Without a scroll target, 1001 switches at
   * once and 1002 only loads tiles.
   */
  private boolean mapPending;

  private ImageRenderer screens;

  public PacketHandler() {
    this.screens = ImageRenderer.getInstance();
  }

  /**
   * Wipes per-character session state before a new login is applied (3002 status 1). It must run
   * before the login fields are read, or it would wipe them again. partyList is the only
   * collection allowed to be null here; the other lists are cleared without a check.
   */
  private void resetState() {
    if (GameSession.partyList != null) {
      GameSession.partyList.clear();
    }
    GameSession.getInstance().clearAll();
    GameSession.getInstance().teamMembers.clear();
    GameSession.taskList.clear();
    GameSession.getInstance().busy = false;
    GameSession.getInstance().inTeam = false;
    GameSession.getInstance().trading = false;
    GameSession.autoMode = false;
    Bootstrap.scriptRunning = false;
    Bootstrap.cutscene = false;
    GameSession.getInstance();
    GameSession.petOut = false;
    GameSession.petRecord = null;
    // 3018 and 9014 use petRecord without a null check, so it is replaced by an empty record
    // rather than left null.
    GameSession.petRecord = new SaveRecord();
    GameSession.counter = 0;
    Bootstrap.frameCount = 0;
    GameSession.player.resetState();
    Bootstrap.getInstance().focusTarget = null;
    ShopScreen.getInstance().reset2();
    this.screens.clearBarMessages();
    InfoScreen.clearInstance();
  }

  /**
   * Handles one server message, given its type code and a reader over its payload. Every case must
   * read fields in exactly the order and widths the server writes them, because one skipped or
   * extra read shifts every field after it. Any exception thrown while reading or applying (I/O,
   * cast, null or index) is caught at the end and dropped. Handling then stops at that point, and
   * whatever state was already changed stays changed. Type codes with no case are ignored and
   * their payload is left unread.
   */
  public final void handlePacket(MessageReader reader, int type) {
    try {
      switch (type) {
        case 1001: {
          // Objects are cleared first, so the player and pet are re-added to an empty object list.
          Bootstrap.getInstance().clearObjects();
          Bootstrap.currentMap.readHeader(reader);
          // walkMap holds one byte per tile, sized from the header just read, so readHeader must
          // run first. For example, a 40×30 map gives 1200 cells. 1007 writes into it and 1018
          // drops it.
          GameSession.player.walkMap = new byte[Bootstrap.currentMap.width * Bootstrap.currentMap.height];
          int x = reader.readInt();
          int y = reader.readInt();
          GameSession.getInstance();
          GameSession.player.placeAt(x, y);
          Bootstrap.getInstance().addObject(GameSession.player);
          GameSession.getInstance();
          // The pet is placed on the player's tile only while it is out.
          if (GameSession.petOut) {
            GameSession.getInstance();
            if (GameSession.pet != null) {
              GameSession.getInstance();
              GameSession.pet.setPosition(x, y);
              Bootstrap bootstrap = Bootstrap.getInstance();
              GameSession.getInstance();
              bootstrap.addObject(GameSession.pet);
            }
          }
          // Optional scroll target: two ints follow only when this flag is true. Java evaluates
          // arguments left to right, so the first int becomes the first argument.
          if (reader.readBoolean()) {
            this.mapPending = true;
            Bootstrap.getInstance().scrollTo(reader.readInt(), reader.readInt());
          }
          GameSession.getInstance();
          // The state byte follows the optional scroll pair, so it must be read after it.
          GameSession.player.state = reader.readByte();
          if (!this.mapPending) {
            Bootstrap.switchState((byte)2);
          }
          // Paired with 1018, which sets mapLoading to true when a map change starts.
          GameSession.player.mapLoading = false;
          break;
        }
        case 1002: {
          Bootstrap.currentMap.readTiles(reader);
          if (this.mapPending) {
            this.mapPending = false;
            Bootstrap.switchState((byte)2);
          }
          break;
        }
        case 1007: {
          // A true flag stores 0 in each listed cell; false stores 1.
          byte walkable = (byte)(reader.readBoolean() ? 0 : 1);
          short index;
          // the list of cells ends with a negative index
          while ((index = reader.readShort()) >= 0) {
            // Indices past the end of walkMap are skipped but still consumed, so the loop stays in
            // step with the stream. walkMap must already have been allocated by 1001.
            if (index < GameSession.player.walkMap.length) {
              GameSession.player.walkMap[index] = walkable;
            }
          }
          break;
        }
        case 1014: {
          byte objectType = reader.readByte();
          long objectId = reader.readLong();
          byte action = reader.readByte();
          MapObject object = Bootstrap.getInstance().findObject(objectType, objectId);
          switch (action) {
            case 1: {
              // In observer mode player movements are ignored and their coordinates left unread.
              if (objectType == 0 && !GameSession.observerMode) {
                if (object == null) {
                  // An unknown player is not added to the map here. The new object only carries
                  // the id into a 1026 request, and its position and direction are read but
                  // discarded with it. Incoming 1026 messages go through readEntityUpdate, which
                  // adds objects it does not find.
                  PlayerObject player = new PlayerObject();
                  player.id = objectId;
                  player.placeAt(reader.readInt(), reader.readInt());
                  player.direction = reader.readByte();
                  // unknown player: ask the server for its full data
                  OutgoingPacket request = new OutgoingPacket(1026);
                  request.writeBoolean(true);
                  request.writeByte((byte)0);
                  request.writeLong(player.id);
                  request.writeBoolean(false);
                  request.send();
                  return;
                }
                // Players flagged marked (by 1036, or as teammates in readEntityUpdate) keep their
                // position, and their movement data is left unread.
                if (object instanceof PlayerObject && !((PlayerObject)object).marked) {
                  PlayerObject player = (PlayerObject)object;
                  player.setPosition(reader.readInt(), reader.readInt());
                  player.direction = reader.readByte();
                }
              }
              break;
            }
            case 2: {
              if (object != null) {
                Bootstrap.getInstance().removeObject(object);
              }
              break;
            }
            case 3:
              break;
            case 4: {
              // Only NPC objects (type 4) react to action 4. An unknown NPC triggers the same
              // request as an unknown player, with type byte 4.
              if (objectType == 4) {
                if (object == null) {
                  NpcObject npc = new NpcObject();
                  npc.id = objectId;
                  npc.setPosition(reader.readInt(), reader.readInt());
                  OutgoingPacket request = new OutgoingPacket(1026);
                  request.writeBoolean(true);
                  request.writeByte((byte)4);
                  request.writeLong(npc.id);
                  request.writeBoolean(false);
                  request.send();
                  return;
                }
                if (object instanceof NpcObject) {
                  ((NpcObject)object).placeAt(reader.readInt(), reader.readInt());
                }
              }
              break;
            }
            case 5: {
              if (object == null) {
                break;
              }
              // The local player's own level, battle flag, kind and VIP level are never
              // overwritten by these broadcasts, and the value stays unread. Any other object
              // found is treated as a PlayerObject.
              if (object != GameSession.player) {
                ((PlayerObject)object).level = reader.readShort();
              }
              break;
            }
            case 6: {
              if (object != null && object != GameSession.player) {
                ((PlayerObject)object).inBattle = reader.readBoolean();
              }
              break;
            }
            case 7: {
              if (object != null && object != GameSession.player) {
                ((PlayerObject)object).kind = reader.readByte();
              }
              break;
            }
            case 9: {
              if (object != null && object != GameSession.player) {
                ((PlayerObject)object).vipLevel = reader.readByte();
              }
              break;
            }
            default:
              break;
          }
          break;
        }
        case 1018: {
          // Start of a map change: walkMap stays null and mapLoading stays true until the next
          // 1001.
          GameSession.player.walkMap = null;
          GameSession.player.mapLoading = true;
          this.screens.setWaiting(false);
          // The loading text breaks at '\n' and at 10 pixels less than the screen width; a
          // 240-wide screen gives 230.
          Bootstrap.loadingLines = TextRenderer.wrapText(Screen.smallFont, reader.readString(), '\n', Screen.screenWidth - 10);
          this.screens.removeFrom(0, true);
          Bootstrap.switchState((byte)1);
          this.screens.pushPanel(Bootstrap.getInstance());
          Bootstrap.getInstance().refresh();
          break;
        }
        case 1026: {
          // Each object entry is preceded by a true flag, and a false flag ends the list.
          while (reader.readBoolean()) {
            readEntityUpdate(reader);
          }
          // Queued requests are sent once, as a single command list, after the objects arrive. The
          // flag is cleared so that a later 1026 does not resend them.
          if (Screen.requestsPending && Screen.pendingRequests.size() > 0) {
            PendingRequest[] requests = new PendingRequest[Screen.pendingRequests.size()];
            Screen.pendingRequests.copyInto(requests);
            StartGame.getScreen().sendCommandList((byte)0, (byte)3, 1, 1, 3, requests);
            Screen.requestsPending = false;
          }
          break;
        }
        case 1029: {
          // Counts here and in most list messages are signed bytes, so at most 127 entries are
          // read. A count byte above 127 reads as negative and the loop does not run.
          byte count = reader.readByte();
          for (int i = 0; i < count; i++) {
            long id = reader.readLong();
            MapObject obj = Bootstrap.getInstance().findObject((byte)2, id);
            // The icon byte is read only for buildings found on the map.
            if (obj != null) {
              ((BuildingObject)obj).icon = reader.readByte();
            }
          }
          break;
        }
        case 1036: {
          long id = reader.readLong();
          GameSession.getInstance();
          // The local player's own entry is skipped, and its flag is left unread. The flag is also
          // read only when the player is found on the map.
          if (id != GameSession.getServerTime()) {
            PlayerObject player = (PlayerObject)Bootstrap.getInstance().findObject((byte)0, id);
            if (player != null) {
              player.marked = reader.readBoolean();
            }
          }
          break;
        }
        case 1037: {
          ItemSelectDialog aboutDialog = new ItemSelectDialog();
          aboutDialog.showText("Quem Somos", reader.readString());
          this.screens.pushPanel(aboutDialog);
          break;
        }
        case 1042: {
          GameSession.player.appearance.readFrom(reader);
          // The owner is set after readFrom, tagging the appearance with the local player's id.
          GameSession.player.appearance.setOwner(GameSession.player.id);
          break;
        }
        case 1044: {
          this.screens.pushPanel(new TextViewPanel(reader, "visualiza\u00e7\u00e3o"));
          break;
        }
        case 1045: {
          // The confirm action carries the int id from this message and starts disabled; the
          // cancel action carries no id.
          Dialog dialog = new Dialog(null, reader.readString());
          MenuAction confirmAction = new MenuAction();
          MenuAction cancelAction = new MenuAction();
          confirmAction.name = "";
          confirmAction.code = -6;
          confirmAction.id = reader.readInt();
          confirmAction.enabled = false;
          cancelAction.name = "";
          cancelAction.code = -100;
          dialog.setSoftKeyOptions(confirmAction, cancelAction);
          dialog.setSoftKeyMode((byte)5);
          ImageRenderer.getInstance().pushPanel(dialog);
          break;
        }
        case 1101: {
          long targetId = reader.readLong();
          // A negative target id means no confirmation is asked; only a message follows, shown as
          // an alert.
          if (targetId >= 0L) {
            String msg = reader.readString();
            Dialog dialog = new Dialog(null, msg);
            MenuAction confirmAction = new MenuAction();
            MenuAction cancelAction = new MenuAction();
            confirmAction.name = "";
            confirmAction.code = -38;
            confirmAction.id = targetId;
            cancelAction.name = "";
            cancelAction.code = -100;
            dialog.setSoftKeyOptions(confirmAction, cancelAction);
            dialog.setSoftKeyMode((byte)5);
            ImageRenderer.getInstance().pushPanel(dialog);
            break;
          }
          AlertBox.showMessage(null, reader.readString(), (byte)-1);
          break;
        }
        case 1102: {
          // On success, filterPets is searched from the end for MenuPanel.pendingRemoveId. If
          // nothing matches, the message is shown and handling ends there. If an entry matches, it
          // is removed and the pending id is reset to -1. Either way the trailing message is read
          // exactly once.
          if (reader.readBoolean()) {
            if (this.screens.peekTop() instanceof MenuPanel) {
              MenuPanel panel = (MenuPanel)this.screens.peekTop();
              int index = panel.filterPets.size();
              do {
                if (--index < 0) {
                  AlertBox.showMessage("", reader.readString(), (byte)-1);
                  return;
                }
              } while (((MenuAction)panel.filterPets.get(index)).id != MenuPanel.pendingRemoveId);
              panel.filterPets.removeAt(index);
              MenuPanel.pendingRemoveId = -1L;
            }
          }
          AlertBox.showMessage("", reader.readString(), (byte)-1);
          break;
        }
        case 1105: {
          byte value = reader.readByte();
          GameSession.getInstance();
          EventNotice.show(value);
          break;
        }
        case 1106: {
          GameSession.getInstance();
          GameSession.player.autoFight = reader.readBoolean();
          // MonsterActor.enabled is static, so it applies to every MonsterActor at once.
          MonsterActor.enabled = reader.readBoolean();
          break;
        }
        case 2101: {
          if (reader.readBoolean()) {
            long itemId = reader.readLong();
            // The list panel may be on top or directly under a dialog; both positions are checked,
            // in that order. selectedItem is cleared once it has been used.
            if (this.screens.peekTop() instanceof MenuPanel) {
              MenuPanel panel = (MenuPanel)this.screens.peekTop();
              // If the confirmed item is the selected one, it moves into stashList and equipList
              // is cleared; otherwise addItemById looks the item up by its id.
              if (GameSession.getInstance().selectedItem != null && GameSession.getInstance().selectedItem.id == itemId) {
                MenuPanel.addItemTo(GameSession.getInstance().selectedItem, panel.stashList);
                MenuPanel.clearList(panel.equipList);
              } else {
                MenuPanel.addItemById(itemId, panel.stashList, panel.equipList);
              }
              GameSession.getInstance().selectedItem = null;
            } else if (this.screens.stackSize() > 1 && this.screens.getItem(this.screens.stackSize() - 2) instanceof MenuPanel) {
              MenuPanel panel = (MenuPanel)this.screens.getItem(this.screens.stackSize() - 2);
              if (GameSession.getInstance().selectedItem != null && GameSession.getInstance().selectedItem.id == itemId) {
                MenuPanel.addItemTo(GameSession.getInstance().selectedItem, panel.stashList);
                MenuPanel.clearList(panel.equipList);
              } else {
                MenuPanel.addItemById(itemId, panel.stashList, panel.equipList);
              }
              GameSession.getInstance().selectedItem = null;
            }
          }
          // The message is read and shown for both results.
          AlertBox.showMessage(null, reader.readString(), (byte)20);
          break;
        }
        case 2102: {
          // Result 1 carries a full entry: it is added to stashList, its id is added to equipList,
          // and then the top panel is closed. Any other result carries only a text, shown in a
          // MessagePacket ticker if one is on top.
          if (reader.readByte() == 1) {
            MenuAction item = new MenuAction();
            item.id = reader.readLong();
            item.name = reader.readString();
            // The active flag is true only for a byte of exactly 1.
            if (reader.readByte() == 1) {
              item.active = true;
            } else {
              item.active = false;
            }
            item.level = reader.readInt();
            item.job = reader.readByte();
            item.online = reader.readBoolean();
            if (this.screens.peekTop() instanceof MenuPanel) {
              MenuPanel panel = (MenuPanel)this.screens.peekTop();
              MenuPanel.addItemTo(item, panel.stashList);
              MenuPanel.addItemIdTo(item.id, panel.equipList);
            } else if (this.screens.getItem(this.screens.stackSize() - 2) instanceof MenuPanel) {
              MenuPanel panel = (MenuPanel)this.screens.getItem(this.screens.stackSize() - 2);
              MenuPanel.addItemTo(item, panel.stashList);
              MenuPanel.addItemIdTo(item.id, panel.equipList);
            }
            this.screens.popPanel();
            AlertBox.showMessage(null, reader.readString(), (byte)20);
            break;
          }
          if (this.screens.peekTop() instanceof MessagePacket) {
            ((MessagePacket)this.screens.peekTop()).showTicker(reader.readString());
          }
          break;
        }
        case 2103:
        case 3025:
          break;
        case 2104: {
          if (reader.readByte() == 1) {
            if (this.screens.peekTop() instanceof MenuPanel) {
              MenuPanel panel = (MenuPanel)this.screens.peekTop();
              MenuPanel.clearList(panel.stashList);
            } else if (this.screens.getItem(this.screens.stackSize() - 2) instanceof MenuPanel) {
              MenuPanel panel = (MenuPanel)this.screens.getItem(this.screens.stackSize() - 2);
              MenuPanel.clearList(panel.stashList);
            }
          }
          AlertBox.showMessage(null, reader.readString(), (byte)20);
          break;
        }
        case 2121: {
          this.screens.removeFrom(1, true);
          ItemList enemyList = new ItemList();
          // The list arrives as two blocks of the same shape, online entries first and then
          // offline ones. The online flag comes from the block an entry was in, not from the
          // stream.
          byte count = reader.readByte();
          for (int i = 0; i < count; i++) {
            MenuAction enemyAction = new MenuAction();
            enemyAction.id = reader.readLong();
            enemyAction.name = reader.readString();
            if (reader.readByte() == 1) {
              enemyAction.active = true;
            } else {
              enemyAction.active = false;
            }
            enemyAction.level = reader.readInt();
            enemyAction.job = reader.readByte();
            enemyAction.online = true;
            enemyAction.enabled = reader.readBoolean();
            enemyList.add(enemyAction);
          }
          byte offlineCount = reader.readByte();
          for (int i = 0; i < offlineCount; i++) {
            MenuAction enemyAction = new MenuAction();
            enemyAction.id = reader.readLong();
            enemyAction.name = reader.readString();
            if (reader.readByte() == 1) {
              enemyAction.active = true;
            } else {
              enemyAction.active = false;
            }
            enemyAction.level = reader.readInt();
            enemyAction.job = reader.readByte();
            enemyAction.online = false;
            enemyAction.enabled = reader.readBoolean();
            enemyList.add(enemyAction);
          }
          MenuTab enemyMenu = new MenuTab("lista de inimigos");
          enemyMenu.setProvider(enemyList);
          ItemSelectDialog enemyListScreen = new ItemSelectDialog();
          enemyListScreen.setMode((byte)16);
          enemyListScreen.open("lista de inimigos", enemyMenu);
          this.screens.pushPanel(enemyListScreen);
          break;
        }
        case 2122: {
          if (reader.readBoolean()) {
            boolean enabled = reader.readBoolean();
            long itemId = reader.readLong();
            // selectedItem is updated only when the item id matches. When no MenuPanel is on top
            // or second from top, an ItemSelectDialog in either position is accepted instead.
            if (!(this.screens.peekTop() instanceof MenuPanel)
                && (this.screens.stackSize() < 2 || !(this.screens.getItem(this.screens.stackSize() - 2) instanceof MenuPanel))) {
              if ((this.screens.peekTop() instanceof ItemSelectDialog
                  || this.screens.stackSize() >= 2
                      && this.screens.getItem(this.screens.stackSize() - 2) instanceof ItemSelectDialog)
                  && GameSession.getInstance().selectedItem != null
                  && GameSession.getInstance().selectedItem.id == itemId) {
                GameSession.getInstance().selectedItem.enabled = enabled;
                GameSession.getInstance().selectedItem = null;
              }
            } else if (GameSession.getInstance().selectedItem != null
                && GameSession.getInstance().selectedItem.id == itemId) {
              GameSession.getInstance().selectedItem.enabled = enabled;
              GameSession.getInstance().selectedItem = null;
            }
          }
          AlertBox.showMessage(null, reader.readString(), (byte)20);
          break;
        }
        case 2152: {
          if (reader.readBoolean()) {
            long itemId = reader.readLong();
            if (this.screens.peekTop() instanceof MenuPanel) {
              MenuPanel panel = (MenuPanel)this.screens.peekTop();
              // The lists change only when the confirmed id is the selected item. Unlike 2101,
              // selectedItem survives a mismatch.
              if (GameSession.getInstance().selectedItem != null && GameSession.getInstance().selectedItem.id == itemId) {
                MenuPanel.addItemTo(GameSession.getInstance().selectedItem, panel.equipList);
                MenuPanel.clearList(panel.stashList);
                GameSession.getInstance().selectedItem = null;
              }
            } else if (this.screens.getItem(this.screens.stackSize() - 2) instanceof MenuPanel) {
              MenuPanel panel = (MenuPanel)this.screens.getItem(this.screens.stackSize() - 2);
              if (GameSession.getInstance().selectedItem != null && GameSession.getInstance().selectedItem.id == itemId) {
                MenuPanel.addItemTo(GameSession.getInstance().selectedItem, panel.equipList);
                MenuPanel.clearList(panel.stashList);
                GameSession.getInstance().selectedItem = null;
              }
            }
          }
          AlertBox.showMessage(null, reader.readString(), (byte)20);
          break;
        }
        case 2153: {
          if (reader.readBoolean()) {
            long itemId = reader.readLong();
            if (this.screens.peekTop() instanceof MenuPanel) {
              MenuPanel panel = (MenuPanel)this.screens.peekTop();
              if (GameSession.getInstance().selectedItem != null && GameSession.getInstance().selectedItem.id == itemId) {
                MenuPanel.clearList(panel.equipList);
                GameSession.getInstance().selectedItem = null;
              }
            } else if (this.screens.getItem(this.screens.stackSize() - 2) instanceof MenuPanel) {
              MenuPanel panel = (MenuPanel)this.screens.getItem(this.screens.stackSize() - 2);
              if (GameSession.getInstance().selectedItem != null && GameSession.getInstance().selectedItem.id == itemId) {
                MenuPanel.clearList(panel.equipList);
                GameSession.getInstance().selectedItem = null;
              }
            }
          }
          AlertBox.showMessage(null, reader.readString(), (byte)20);
          break;
        }
        case 2191: {
          MenuPanel relationPanel = new MenuPanel(37);
          MenuTab[] tabs = new MenuTab[3];
          // The lists are created if the new panel has none, or emptied if it has them.
          if (relationPanel.stashList == null) {
            relationPanel.stashList = new ItemList();
          } else {
            relationPanel.stashList.clear();
          }
          if (relationPanel.equipList == null) {
            relationPanel.equipList = new ItemList();
          } else {
            relationPanel.equipList.clear();
          }
          if (relationPanel.bagList == null) {
            relationPanel.bagList = new ItemList();
          } else {
            relationPanel.bagList.clear();
          }
          // Order matters: three lists, each sent as an online block followed by an offline block.
          // Only the type 3 entries carry the extra enabled flag (see readEntries).
          readEntries(reader, relationPanel.stashList, true, 1);
          readEntries(reader, relationPanel.stashList, false, 1);
          readEntries(reader, relationPanel.equipList, true, 2);
          readEntries(reader, relationPanel.equipList, false, 2);
          readEntries(reader, relationPanel.bagList, true, 3);
          readEntries(reader, relationPanel.bagList, false, 3);
          tabs[0] = new MenuTab("amigos");
          tabs[0].setProvider(relationPanel.stashList);
          tabs[1] = new MenuTab("lista negra");
          tabs[1].setProvider(relationPanel.equipList);
          tabs[2] = new MenuTab("inimigo");
          tabs[2].setProvider(relationPanel.bagList);
          relationPanel.setCaption("lista de Rela\u00e7\u00f5es");
          relationPanel.setTabs(tabs);
          this.screens.pushPanel(relationPanel);
          break;
        }
        case 3000: {
          // Result 1 resets the UI to Bootstrap and arms pendingRefresh for the following 3003;
          // any other result carries a message.
          if (reader.readByte() == 1) {
            this.screens.removeFrom(0, true);
            Bootstrap.switchState((byte)1);
            this.screens.pushPanel(Bootstrap.getInstance());
            this.pendingRefresh = true;
            PaperCreator.savedNickname = null;
            break;
          }
          Dialog dialog = new Dialog(null, reader.readString());
          this.screens.pushPanel(dialog);
          break;
        }
        case 3002: {
          byte status = reader.readByte();
          // Status 0 returns to ConnectScreen with a message, and status 1 carries the full
          // character login. Other statuses read nothing more.
          if (status == 0) {
            this.screens.removeFrom(0, true);
            this.screens.pushPanel(ConnectScreen.getInstance());
            Dialog dialog = new Dialog(null, reader.readString());
            ImageRenderer.getInstance().pushPanel(dialog);
            break;
          }
          if (status == 1) {
            Screen.hasPendingInput = false;
            Screen.isPaused = false;
            // resetState must come before every assignment below, since it clears session fields.
            resetState();
            ImageRenderer.getInstance().setWaiting(false);
            Bootstrap bootstrap = Bootstrap.getInstance();
            Bootstrap.switchState((byte)1);
            this.screens.removeFrom(0, true);
            this.screens.pushPanel(bootstrap);
            // This long is stored as the server time and also serves as the local player's id:
            // 1036 compares object ids against getServerTime(), and the same value is saved below
            // as "playerId".
            GameSession.getInstance().setServerTime(reader.readLong());
            GameSession.getInstance();
            Screen.lastTickTime = GameSession.getServerTime();
            // store the id big-endian
            byte[] idBytes = new byte[8];
            // Worked example: 0x0102030405060708 becomes the bytes 01 02 03 04 05 06 07 08. Each
            // shift moves one byte to the bottom and the mask with 255 keeps only that byte.
            idBytes[0] = (byte)(int)(Screen.lastTickTime >>> 56 & 255L);
            idBytes[1] = (byte)(int)(Screen.lastTickTime >>> 48 & 255L);
            idBytes[2] = (byte)(int)(Screen.lastTickTime >>> 40 & 255L);
            idBytes[3] = (byte)(int)(Screen.lastTickTime >>> 32 & 255L);
            idBytes[4] = (byte)(int)(Screen.lastTickTime >>> 24 & 255L);
            idBytes[5] = (byte)(int)(Screen.lastTickTime >>> 16 & 255L);
            idBytes[6] = (byte)(int)(Screen.lastTickTime >>> 8 & 255L);
            idBytes[7] = (byte)(int)(Screen.lastTickTime & 255L);
            RecordStoreUtil.saveRecord("playerId", idBytes);
            GameSession.statusMessage = reader.readString();
            GameSession.faction = reader.readByte();
            byte job = reader.readByte();
            // The first profession whose job matches is taken. If none matches, profession keeps
            // its old value, since resetState does not touch it.
            for (int i = 0; i < GameSession.professions.length; i++) {
              if (job == GameSession.professions[i].job) {
                GameSession.getInstance().profession = GameSession.professions[i];
                break;
              }
            }
            // The guild name is present only when the flag byte is non-zero; otherwise guildName
            // keeps its old value.
            if ((GameSession.guildFlag = reader.readByte()) != 0) {
              GameSession.guildName = reader.readString();
            }
            GameSession.hp = reader.readInt();
            GameSession.maxHp = reader.readInt();
            GameSession.mp = reader.readInt();
            GameSession.maxMp = reader.readInt();
            // Level travels as an int here and is narrowed to a short, so 70000 becomes 4464. 3006
            // sends the level as a short instead.
            GameSession.level = (short)reader.readInt();
            GameSession.exp = reader.readInt();
            GameSession.maxExp = reader.readInt();
            GameSession.player.playerLevel = reader.readByte();
            GameSession.player.appearance.readFrom(reader);
          }
          break;
        }
        case 3003: {
          // All 13 entries start empty (id -1), so any index the loop does not reach still holds a
          // usable entry.
          GameSession.equipment = new MenuAction[13];
          for (int i = 0; i < 13; i++) {
            GameSession.equipment[i] = new MenuAction();
            GameSession.equipment[i].id = -1L;
            GameSession.equipment[i].type = 26;
            GameSession.equipment[i].flag = 0;
            GameSession.equipment[i].count = 1;
          }
          // The first 12 equipment entries arrive in wire order, and slotOrderB maps each one to
          // its array index. slotOrderB must give distinct indices below 12, because index 12 is
          // filled separately after the loop. Each entry's slot value is taken from slotOrderA at
          // that index.
          for (int i = 0; i < 12; i++) {
            byte slot = Screen.slotOrderB[i];
            GameSession.equipment[slot].id = reader.readLong();
            // A negative id marks an empty slot with no further fields; that id is normalised to
            // -1.
            if (GameSession.equipment[slot].id >= 0L) {
              GameSession.equipment[slot].name = reader.readString();
              GameSession.equipment[slot].type = 26;
              GameSession.equipment[slot].slot = Screen.slotOrderA[slot];
              GameSession.equipment[slot].stat = reader.readInt();
              GameSession.equipment[slot].quality = reader.readByte();
              GameSession.equipment[slot].flag = 1;
              GameSession.equipment[slot].subType = reader.readByte();
              GameSession.equipment[slot].code = reader.readInt();
              GameSession.equipment[slot].count = 1;
              GameSession.equipment[slot].iconPath = ObjectHandler.toImagePath(reader.readString());
              GameSession.equipment[slot].job = reader.readByte();
            } else {
              GameSession.equipment[slot].id = -1L;
              GameSession.equipment[slot].slot = Screen.slotOrderA[slot];
              GameSession.equipment[slot].type = 26;
              GameSession.equipment[slot].flag = 0;
              GameSession.equipment[slot].count = 1;
            }
          }
          // Entry 12 is read last and always gets type 38 and slot -2 instead of a slotOrderA
          // value.
          GameSession.equipment[12].id = reader.readLong();
          if (GameSession.equipment[12].id >= 0L) {
            GameSession.equipment[12].name = reader.readString();
            GameSession.equipment[12].type = 38;
            GameSession.equipment[12].slot = -2;
            GameSession.equipment[12].stat = reader.readInt();
            GameSession.equipment[12].quality = reader.readByte();
            GameSession.equipment[12].flag = 1;
            GameSession.equipment[12].subType = reader.readByte();
            GameSession.equipment[12].code = reader.readInt();
            GameSession.equipment[12].count = 1;
            GameSession.equipment[12].iconPath = ObjectHandler.toImagePath(reader.readString());
            GameSession.equipment[12].job = reader.readByte();
          } else {
            GameSession.equipment[12].id = -1L;
            GameSession.equipment[12].slot = -2;
            GameSession.equipment[12].type = 38;
            GameSession.equipment[12].flag = 0;
            GameSession.equipment[12].count = 1;
          }
          MenuAction[] playerSkills = new MenuAction[reader.readByte()];
          for (int i = 0; i < playerSkills.length; i++) {
            playerSkills[i] = new MenuAction();
            playerSkills[i].state = reader.readByte();
            playerSkills[i].name = reader.readString();
          }
          GameSession.getInstance();
          GameSession.setPlayerSkills(playerSkills);
          MenuAction[] monsterSkills = new MenuAction[reader.readByte()];
          for (int i = 0; i < monsterSkills.length; i++) {
            monsterSkills[i] = new MenuAction();
            monsterSkills[i].state = reader.readByte();
            monsterSkills[i].name = reader.readString();
          }
          GameSession.getInstance();
          GameSession.setMonsterSkills(monsterSkills);
          // Task fields here come in a different order from 4000: level is third here and last
          // there.
          byte taskCount = reader.readByte();
          for (int i = 0; i < taskCount; i++) {
            MenuAction task = new MenuAction();
            task.id = reader.readInt();
            task.name = reader.readString();
            task.iconPath = reader.readString();
            task.level = reader.readShort();
            task.status = reader.readByte();
            task.category = reader.readByte();
            task.type = reader.readByte();
            task.grade = reader.readByte();
            task.minValue = reader.readInt();
            task.maxValue = reader.readInt();
            task.phase = reader.readByte();
            task.extraText = reader.readString();
            GameSession.getInstance();
            GameSession.addToPending(task);
          }
          // The info screen is reset before readRecord fills it.
          InfoScreen.getInstance().reset();
          InfoScreen.getInstance();
          InfoScreen.readRecord(reader);
          Screen.mapFlag = reader.readByte();
          Screen.phase = reader.readByte();
          Screen.statusText = reader.readString();
          // InfoScreen.update runs only for the first 3003 after a successful 3000.
          if (this.pendingRefresh) {
            InfoScreen.getInstance().update();
          }
          this.pendingRefresh = false;
          // Outside a menu, a command pair is sent as soon as the character data has been applied.
          if (!Screen.inMenu) {
            StartGame.getScreen().sendCommandPair((byte)0, (byte)3, 1, 1);
          }
          break;
        }
        case 3006: {
          GameSession.getInstance();
          // The level is a short here, not the int used by 3002 and 3013.
          GameSession.level = reader.readShort();
          GameSession.getInstance();
          GameSession.exp = reader.readInt();
          GameSession.getInstance();
          GameSession.maxExp = reader.readInt();
          GameSession.getInstance();
          GameSession.hp = reader.readInt();
          GameSession.getInstance();
          GameSession.maxHp = reader.readInt();
          GameSession.getInstance();
          GameSession.mp = reader.readInt();
          GameSession.getInstance();
          GameSession.maxMp = reader.readInt();
          GameSession.player.tooltipVisible = true;
          // A width of 10000000 leaves line breaks only at '\n'.
          GameSession.player.tooltipLines = TextRenderer.wrapText(Screen.smallFont, reader.readString(), '\n', 10000000);
          break;
        }
        case 3007:
          GameSession.hp = reader.readInt();
          break;
        case 3008:
          GameSession.maxHp = reader.readInt();
          break;
        case 3009:
          GameSession.mp = reader.readInt();
          break;
        case 3010:
          GameSession.maxMp = reader.readInt();
          break;
        case 3011:
          GameSession.exp = reader.readInt();
          break;
        case 3012:
          GameSession.maxExp = reader.readInt();
          break;
        case 3013:
          GameSession.level = (short)reader.readInt();
          break;
        case 3014:
          AlertBox.showMessage(null, reader.readString(), (byte)0);
          break;
        case 3015: {
          if (reader.readByte() == 1) {
            long playerId = reader.readLong();
            byte viewType = reader.readByte();
            byte job = reader.readByte();
            String playerName = reader.readString();
            byte rank = reader.readByte();
            String guild = reader.readString();
            // Another player's 13 equipment entries: the first 12 are mapped through slotOrderB
            // and the 13th stays at index 12. Only the id is sent, plus the name when the id is
            // non-negative.
            MenuAction[] equipment = new MenuAction[13];
            for (int i = 0; i < equipment.length; i++) {
              equipment[i] = new MenuAction();
            }
            for (int i = 0; i < 13; i++) {
              byte slot;
              if (i < 12) {
                slot = Screen.slotOrderB[i];
              } else {
                slot = (byte)i;
              }
              equipment[slot].id = reader.readLong();
              if (equipment[slot].id >= 0L) {
                equipment[slot].name = reader.readString();
              }
            }
            String extra = reader.readString();
            AlertBox profile = new AlertBox();
            // readProfile continues reading the same message after the extra string, so it must
            // come after the equipment block.
            profile.readProfile(reader);
            profile.setViewType(viewType);
            profile.setPlayerInfo(playerId, job, playerName, guild, equipment, extra);
            profile.setRank(rank);
            this.screens.pushPanel(profile);
            break;
          }
          AlertBox.showMessage(null, reader.readString(), (byte)20);
          break;
        }
        case 3018: {
          byte fieldCount = reader.readByte();
          // A record with a negative id takes the id of the active pet entry before any field is
          // applied.
          if (GameSession.petRecord.id < 0L) {
            GameSession.petRecord.id = GameSession.activePetEntry.id;
          }
          // Each field is a tag byte followed by its value, and tag 4 carries a string that is
          // read and dropped. An unknown tag reads no value, so only tags 0-4 keep the stream
          // aligned.
          for (int i = 0; i < fieldCount; i++) {
            switch (reader.readByte()) {
              case 0:
                GameSession.petRecord.maxHp = reader.readInt();
                break;
              case 1:
                GameSession.petRecord.hp = reader.readInt();
                break;
              case 2:
                GameSession.petRecord.level = reader.readShort();
                break;
              case 3:
                GameSession.petRecord.name = reader.readString();
                break;
              case 4:
                reader.readString();
                break;
              default:
                break;
            }
          }
          break;
        }
        case 3031:
          GameSession.player.playerLevel = reader.readByte();
          break;
        case 3032:
          // The mode is set before the game state is loaded.
          Config.getInstance().setMode(Config.MODE_COMBAT);
          Config.getInstance().loadGameState(reader);
          break;
        case 3035:
          GameSession.hp = reader.readInt();
          GameSession.maxHp = reader.readInt();
          GameSession.mp = reader.readInt();
          GameSession.maxMp = reader.readInt();
          break;
        case 3041:
          GameSession.player.playerLevel = reader.readByte();
          GameSession.maxHp = reader.readInt();
          GameSession.maxMp = reader.readInt();
          break;
        case 3042: {
          MenuAction[] playerSkills = new MenuAction[reader.readByte()];
          for (int i = 0; i < playerSkills.length; i++) {
            playerSkills[i] = new MenuAction();
            playerSkills[i].state = reader.readByte();
            playerSkills[i].name = reader.readString();
          }
          GameSession.getInstance();
          GameSession.setPlayerSkills(playerSkills);
          // An open alertBox is refreshed with each new skill list.
          if (Bootstrap.alertBox != null) {
            Bootstrap.alertBox.updateItems(playerSkills);
          }
          MenuAction[] monsterSkills = new MenuAction[reader.readByte()];
          for (int i = 0; i < monsterSkills.length; i++) {
            monsterSkills[i] = new MenuAction();
            monsterSkills[i].state = reader.readByte();
            monsterSkills[i].name = reader.readString();
          }
          GameSession.getInstance();
          GameSession.setMonsterSkills(monsterSkills);
          if (Bootstrap.alertBox != null) {
            Bootstrap.alertBox.updateMenuItems(monsterSkills);
          }
          break;
        }
        case 3506:
          AlertBox.showMessage(null, reader.readString(), (byte)-1);
          break;
        case 3507: {
          MenuPanel.skillInfo = reader.readString();
          // All four skill lists are replaced, not merged. Their counts are ints here, not bytes,
          // and reward entries carry only an id and a name.
          GameSession.combatSkills = new ItemList();
          GameSession.guardSkills = new ItemList();
          GameSession.auxSkills = new ItemList();
          GameSession.rewardSkills = new ItemList();
          int combatCount = reader.readInt();
          for (int i = 0; i < combatCount; i++) {
            MenuAction specialtyItem = new MenuAction();
            specialtyItem.entryId = reader.readInt();
            specialtyItem.name = reader.readString();
            specialtyItem.cost = reader.readInt();
            specialtyItem.unlocked = reader.readBoolean();
            GameSession.combatSkills.add(specialtyItem);
          }
          int guardCount = reader.readInt();
          for (int i = 0; i < guardCount; i++) {
            MenuAction specialtyItem = new MenuAction();
            specialtyItem.entryId = reader.readInt();
            specialtyItem.name = reader.readString();
            specialtyItem.cost = reader.readInt();
            specialtyItem.unlocked = reader.readBoolean();
            GameSession.guardSkills.add(specialtyItem);
          }
          int auxCount = reader.readInt();
          for (int i = 0; i < auxCount; i++) {
            MenuAction specialtyItem = new MenuAction();
            specialtyItem.entryId = reader.readInt();
            specialtyItem.name = reader.readString();
            specialtyItem.cost = reader.readInt();
            specialtyItem.unlocked = reader.readBoolean();
            GameSession.auxSkills.add(specialtyItem);
          }
          int rewardCount = reader.readInt();
          for (int i = 0; i < rewardCount; i++) {
            MenuAction specialtyItem = new MenuAction();
            specialtyItem.entryId = reader.readInt();
            specialtyItem.name = reader.readString();
            GameSession.rewardSkills.add(specialtyItem);
          }
          GameSession.skillPoints = reader.readInt();
          break;
        }
        case 3508: {
          byte listType = reader.readByte();
          int entryId = reader.readInt();
          // Every entry with a matching id in the chosen list is unlocked, not just the first.
          // List types other than 1-3 change nothing, and rewardSkills cannot be targeted this
          // way.
          if (listType == 1) {
            int index = GameSession.combatSkills.size();
            while (--index >= 0) {
              MenuAction entry = (MenuAction)GameSession.combatSkills.get(index);
              if (entry.entryId == entryId) {
                entry.unlocked = true;
              }
            }
          } else if (listType == 2) {
            int index = GameSession.guardSkills.size();
            while (--index >= 0) {
              MenuAction entry = (MenuAction)GameSession.guardSkills.get(index);
              if (entry.entryId == entryId) {
                entry.unlocked = true;
              }
            }
          } else if (listType == 3) {
            int index = GameSession.auxSkills.size();
            while (--index >= 0) {
              MenuAction entry = (MenuAction)GameSession.auxSkills.get(index);
              if (entry.entryId == entryId) {
                entry.unlocked = true;
              }
            }
          }
          MenuPanel.skillInfo = reader.readString();
          // An optional reward entry follows when this flag is true.
          if (reader.readBoolean()) {
            MenuAction reward = new MenuAction();
            reward.entryId = reader.readInt();
            reward.name = reader.readString();
            GameSession.rewardSkills.add(reward);
          }
          break;
        }
        case 3509:
          Config.getInstance().setMode(Config.MODE_COMBAT);
          Config.getInstance().loadPlayerState(reader);
          break;
        case 3510: {
          if (reader.readBoolean()) {
            GameSession.skillPoints = reader.readInt();
            break;
          }
          AlertBox.showMessage(null, reader.readString(), (byte)-1);
          break;
        }
        case 3511: {
          MenuAction[] entries = new MenuAction[32];
          String title = reader.readString();
          byte count = reader.readByte();
          for (int i = 0; i < count; i++) {
            // two bytes combine into the slot index: high * 4 + low
            byte index = (byte)((reader.readByte() << 2) + reader.readByte());
            MenuAction entry;
            // Worked example: the bytes 3 and 2 give index 14. An index outside 0..31 is still
            // parsed into a throwaway entry, so the stream stays aligned. A repeated index
            // overwrites the same entry. Indices never sent stay null in the array handed to
            // GuildScreen.
            if (index >= 0 && index < entries.length) {
              if (entries[index] == null) {
                entries[index] = new MenuAction();
              }
              entry = entries[index];
            } else {
              entry = new MenuAction();
            }
            entry.index = index;
            entry.rank = reader.readByte();
            entry.points = reader.readInt();
            entry.name = reader.readString();
            entry.target = reader.readInt();
            entry.total = reader.readInt();
            boolean completed = reader.readBoolean();
            entry.progress = reader.readInt();
            entry.bonus = reader.readInt();
            entry.extra = reader.readInt();
            // When the server reports the entry as not completed, completion is recomputed.
            // Progress 7 plus bonus 3 against target 10 counts as complete; 7 plus 2 does not.
            if (!completed) {
              if (entry.progress + entry.bonus == entry.target) {
                entry.complete = true;
              } else {
                entry.complete = false;
              }
            } else {
              entry.complete = completed;
            }
          }
          ImageRenderer.getInstance().pushPanel(new GuildScreen(entries, title));
          break;
        }
        case 3600:
          // Order: the map script is released and objects are hidden, Bootstrap is pushed in state
          // 1, the sub-screen is loaded from this message, and only then is state 3 entered.
          Bootstrap.currentMap.releaseScript();
          Bootstrap.currentMap.setShowObjects(false);
          Bootstrap.switchState((byte)1);
          this.screens.pushPanel(Bootstrap.getInstance());
          Bootstrap.getInstance().subScreen = EffectManager.load(reader);
          Bootstrap.switchState((byte)3);
          break;
        case 3602:
          // Without a sub-screen the payload is left unread.
          if (Bootstrap.getInstance().subScreen != null) {
            Bootstrap.getInstance().subScreen.clearUnitFlag(reader.readByte(), reader.readLong());
          }
          break;
        case 3603:
          if (Bootstrap.getInstance().subScreen != null) {
            Bootstrap.getInstance().subScreen.readState(reader);
            Bootstrap.getInstance().subScreen.setState(5);
          }
          break;
        case 3605:
        case 3606:
          AlertBox.showMessage(null, reader.readString(), (byte)20);
          break;
        case 3607: {
          // Skipped entirely while a TimingBarScreen is on top, leaving the text unread.
          if (!(this.screens.peekTop() instanceof TimingBarScreen)) {
            Dialog dialog = new Dialog(null, reader.readString());
            MenuAction confirmAction = new MenuAction();
            MenuAction cancelAction = new MenuAction();
            confirmAction.name = "";
            confirmAction.code = -4;
            cancelAction.name = "";
            cancelAction.code = -5;
            dialog.setSoftKeyOptions(confirmAction, cancelAction);
            dialog.setSoftKeyMode((byte)5);
            ImageRenderer.getInstance().pushPanel(dialog, (short)150);
          }
          break;
        }
        case 3609:
          Bootstrap.getInstance().subScreen.handleKey(reader.readByte());
          AlertBox.showMessage(null, reader.readString(), (byte)0);
          break;
        case 3615:
          // findObject returns null when no monster matches, and that null is stored in
          // pendingReward.
          EffectManager.pendingReward = (MonsterObject)Bootstrap.getInstance().findObject((byte)3, reader.readLong());
          break;
        case 3620:
          if (Bootstrap.getInstance().subScreen != null) {
            Bootstrap.getInstance().subScreen.clearUnitFlag(reader.readByte(), reader.readLong());
            Bootstrap.getInstance().subScreen.clearUnitFlag(reader.readByte(), reader.readLong());
          }
          break;
        case 4000: {
          // Task ids are sent as ints and widened to long.
          long oldId = reader.readInt();
          long newId = reader.readInt();
          MenuAction task = null;
          for (int i = 0; i < GameSession.getInstance().taskList.size(); i++) {
            MenuAction candidate = (MenuAction)GameSession.getInstance().taskList.get(i);
            if (candidate.id == oldId) {
              task = candidate;
              break;
            }
          }
          // An unknown old id creates a new task through addToPending. Either way the task is then
          // rewritten under the new id and its status reset to 0.
          if (task == null) {
            task = new MenuAction();
            GameSession.getInstance();
            GameSession.addToPending(task);
          }
          task.id = newId;
          task.name = reader.readString();
          task.iconPath = reader.readString();
          task.category = reader.readByte();
          task.type = reader.readByte();
          task.grade = reader.readByte();
          task.minValue = reader.readInt();
          task.maxValue = reader.readInt();
          task.phase = reader.readByte();
          task.extraText = reader.readString();
          task.level = reader.readShort();
          task.status = 0;
          InfoScreen.getInstance().reset();
          InfoScreen.getInstance();
          InfoScreen.refresh();
          break;
        }
        case 4002: {
          long taskId = reader.readInt();
          byte newPhase = reader.readByte();
          String text = reader.readString();
          for (int i = 0; i < GameSession.taskList.size(); i++) {
            MenuAction task = (MenuAction)GameSession.taskList.get(i);
            if (task.id == taskId) {
              byte oldPhase = task.phase;
              task.phase = newPhase;
              task.extraText = text;
              // Only the change from phase 1 to phase 2 refreshes the info screen, which then
              // shows just this task. The first task with the id ends the search.
              if (oldPhase == 1 && newPhase == 2) {
                InfoScreen.getInstance().reset();
                InfoScreen.getInstance().addItem(task);
                InfoScreen.getInstance();
                InfoScreen.refresh();
              }
              return;
            }
          }
          break;
        }
        case 5004: {
          byte storeType = reader.readByte();
          // Count and capacity are shorts here, unlike most counts in this handler.
          short count = reader.readShort();
          short capacity = reader.readShort();
          // Store type 0 applies the updates without a panel and stores only the capacity. Types 1
          // and 4 open a panel (modes 2 and 23) and store both used and capacity. Any other type
          // leaves the item records unread.
          if (storeType == 0) {
            for (int i = 0; i < count; i++) {
              ObjectHandler.applyRecordUpdate(reader, storeType, null);
            }
            MenuPanel.storageCapacity = capacity;
            break;
          }
          if (storeType != 1 && storeType != 4) {
            break;
          }
          MenuPanel panel = null;
          if (storeType == 1) {
            panel = new MenuPanel(2);
            MenuPanel.bagUsed = count;
            MenuPanel.bagCapacity = capacity;
          } else if (storeType == 4) {
            panel = new MenuPanel(23);
            MenuPanel.warehouseUsed = count;
            MenuPanel.warehouseCapacity = capacity;
          }
          // The three lists are emptied or created before applyRecordUpdate fills them. Tab 0
          // shows bagItems, tab 1 allItems and tab 2 warehouseItems.
          MenuTab[] tabs = new MenuTab[3];
          if (panel.bagItems != null) {
            panel.bagItems.clear();
          } else {
            panel.bagItems = new ItemList();
          }
          if (panel.warehouseItems != null) {
            panel.warehouseItems.clear();
          } else {
            panel.warehouseItems = new ItemList();
          }
          if (panel.allItems != null) {
            panel.allItems.clear();
          } else {
            panel.allItems = new ItemList();
          }
          for (int i = 0; i < count; i++) {
            ObjectHandler.applyRecordUpdate(reader, storeType, panel);
          }
          tabs[0] = new MenuTab("inteiro");
          tabs[0].setProvider(panel.bagItems);
          tabs[1] = new MenuTab("suportes");
          tabs[1].setProvider(panel.allItems);
          tabs[2] = new MenuTab("equipamento");
          tabs[2].setProvider(panel.warehouseItems);
          panel.setTabs(tabs);
          this.screens.pushPanel(panel);
          break;
        }
        case 5006:
          AlertBox.showMessage(null, reader.readString(), (byte)0);
          break;
        case 5007: {
          byte result = reader.readByte();
          String message = reader.readString();
          byte kind = reader.readByte();
          if (result == 1) {
            // On a successful use of kind 1, the used entry takes the pending count. At 0 or less,
            // the bag count drops by one. If a MenuPanel is on top, the entry also leaves its
            // type-26 or other list and bagItems.
            if (kind == 1 && MenuPanel.lastUsed != null) {
              MenuPanel.lastUsed.count = MenuPanel.pendingCount;
              if (MenuPanel.pendingCount <= 0) {
                MenuPanel.bagUsed--;
                if (this.screens.peekTop() instanceof MenuPanel) {
                  MenuPanel panel = (MenuPanel)this.screens.peekTop();
                  if (MenuPanel.lastUsed.type == 26) {
                    panel.warehouseItems.remove(MenuPanel.lastUsed);
                  } else {
                    panel.allItems.remove(MenuPanel.lastUsed);
                  }
                  panel.bagItems.remove(MenuPanel.lastUsed);
                }
              }
            }
            // lastUsed and pendingCount are reset whatever the result, so a later reply cannot
            // pick up stale values.
            MenuPanel.lastUsed = null;
            MenuPanel.pendingCount = -1;
          } else {
            MenuPanel.lastUsed = null;
            MenuPanel.pendingCount = -1;
          }
          AlertBox.showMessage(null, message, (byte)20);
          break;
        }
        case 5009: {
          reader.readByte();
          AlertBox.showMessage(null, reader.readString(), (byte)20);
          break;
        }
        case 5010: {
          byte storeType = reader.readByte();
          if (storeType == 0) {
            // For type 0 the used count is read and dropped; types other than 0, 1 and 4 carry
            // nothing more.
            reader.readShort();
            MenuPanel.storageCapacity = reader.readShort();
          } else if (storeType == 1) {
            MenuPanel.bagUsed = reader.readShort();
            MenuPanel.bagCapacity = reader.readShort();
          } else if (storeType == 4) {
            MenuPanel.warehouseUsed = reader.readShort();
            MenuPanel.warehouseCapacity = reader.readShort();
          }
          break;
        }
        case 5011:
          reader.readByte();
          break;
        case 5012: {
          byte result = reader.readByte();
          if (result == 0) {
            AlertBox.showMessage(null, reader.readString(), (byte)20);
            break;
          }
          if (result == 1) {
            Screen.soundEnabled = true;
            Screen.vibrationEnabled = true;
            long newEquipId = reader.readLong();
            long oldEquipId = reader.readLong();
            // If pendingEquip has a negative id, every equipment entry with the same slot is
            // replaced, and pendingItem goes back to the bag under oldEquipId. Otherwise only the
            // first matching slot is replaced, pendingItem goes back only if it has an id, and
            // pendingEquip leaves the bag and takes newEquipId.
            if (GameSession.pendingEquip.id < 0L) {
              for (int i = 0; i < GameSession.equipment.length; i++) {
                if (GameSession.pendingEquip.slot == GameSession.equipment[i].slot) {
                  GameSession.equipment[i] = GameSession.pendingEquip;
                }
              }
              GameSession.pendingItem.id = oldEquipId;
              GameSession.getInstance().addItem(GameSession.pendingItem);
            } else if (GameSession.pendingEquip.id >= 0L) {
              for (int i = 0; i < GameSession.equipment.length; i++) {
                if (GameSession.pendingEquip.slot == GameSession.equipment[i].slot) {
                  GameSession.equipment[i] = GameSession.pendingEquip;
                  break;
                }
              }
              if (GameSession.pendingItem.id >= 0L) {
                GameSession.pendingItem.id = oldEquipId;
                GameSession.getInstance().addItem(GameSession.pendingItem);
              }
              // The removal must use pendingEquip's id from before the reassignment on the next
              // line.
              GameSession.getInstance().removeItemById(GameSession.pendingEquip.id);
              GameSession.pendingEquip.id = newEquipId;
            }
            if (Bootstrap.alertBox != null) {
              ImageRenderer.getInstance().removeFrom(2, true);
              Bootstrap.alertBox.refreshItems();
            }
          }
          break;
        }
        case 5018: {
          byte fieldCount = reader.readByte();
          for (int i = 0; i < fieldCount; i++) {
            // Tagged fields as in 3018: an unknown tag reads no value.
            switch (reader.readByte()) {
              case 0:
                GameSession.player.attackMode = reader.readByte();
                break;
              case 1:
                GameSession.player.pickupMode = reader.readByte();
                break;
              default:
                break;
            }
          }
          break;
        }
        case 5019: {
          long itemId = reader.readLong();
          for (int i = 0; i < GameSession.equipment.length; i++) {
            // Only the first equipment entry holding this id is emptied, and the return skips the
            // rest of the array.
            if (GameSession.equipment[i].id == itemId) {
              GameSession.equipment[i].id = -1L;
              GameSession.equipment[i].name = "";
              GameSession.equipment[i].stat = 0;
              GameSession.equipment[i].quality = 0;
              GameSession.equipment[i].quality = 0;
              GameSession.equipment[i].count = 1;
              if (Bootstrap.alertBox != null) {
                Bootstrap.alertBox.refreshItems();
              }
              return;
            }
          }
          break;
        }
        case 5020: {
          byte target = reader.readByte();
          if (target == 1) {
            byte buffSlot = reader.readByte();
            int buffDuration = reader.readInt();
            // The slot must fit all three buff arrays; otherwise its values are read and dropped.
            if (buffSlot >= 0 && buffSlot < GameSession.player.buffActive.length
                && buffSlot < GameSession.player.buffDuration.length
                && buffSlot < GameSession.player.buffElapsed.length) {
              GameSession.player.buffIndex = buffSlot;
              GameSession.player.buffActive[GameSession.player.buffIndex] = true;
              GameSession.player.buffDuration[GameSession.player.buffIndex] = buffDuration;
              GameSession.player.buffElapsed[GameSession.player.buffIndex] = 0;
            }
            break;
          }
          // Pet effects apply only while a pet is out; otherwise the slot and duration stay
          // unread.
          if (target == 2 && GameSession.petOut && GameSession.pet != null) {
            byte effectSlot = reader.readByte();
            int effectDuration = reader.readInt();
            if (effectSlot >= 0 && effectSlot < GameSession.pet.effectActive.length
                && effectSlot < GameSession.pet.effectDuration.length
                && effectSlot < GameSession.pet.effectElapsed.length) {
              GameSession.pet.effectIndex = effectSlot;
              GameSession.pet.effectActive[GameSession.pet.effectIndex] = true;
              GameSession.pet.effectDuration[GameSession.pet.effectIndex] = effectDuration;
              GameSession.pet.effectElapsed[GameSession.pet.effectIndex] = 0;
            }
          }
          break;
        }
        case 5022: {
          byte result = reader.readByte();
          long itemId = reader.readLong();
          String message = reader.readString();
          byte kind = reader.readByte();
          if (result == 1) {
            if (kind == 4 && MenuPanel.lastUsed != null) {
              MenuPanel.lastUsed.count = MenuPanel.pendingCount;
              if (MenuPanel.pendingCount <= 0) {
                MenuPanel.warehouseUsed--;
                if (this.screens.peekTop() instanceof MenuPanel) {
                  MenuPanel panel = (MenuPanel)this.screens.peekTop();
                  // The server may confirm a different item than lastUsed. In that case the item
                  // is looked up in bagItems by id and also removed from its type list.
                  if (MenuPanel.lastUsed.id != itemId) {
                    for (int i = 0; i < panel.bagItems.size(); i++) {
                      MenuAction target = (MenuAction)panel.bagItems.get(i);
                      if (itemId == target.id) {
                        if (target.type == 26) {
                          panel.warehouseItems.remove(target);
                        } else {
                          panel.allItems.remove(target);
                        }
                        panel.bagItems.remove(target);
                        break;
                      }
                    }
                  } else {
                    if (MenuPanel.lastUsed.type == 26) {
                      panel.warehouseItems.remove(MenuPanel.lastUsed);
                    } else {
                      panel.allItems.remove(MenuPanel.lastUsed);
                    }
                    panel.bagItems.remove(MenuPanel.lastUsed);
                  }
                }
              }
            }
            MenuPanel.lastUsed = null;
            MenuPanel.pendingCount = -1;
          } else {
            MenuPanel.lastUsed = null;
            MenuPanel.pendingCount = -1;
          }
          AlertBox.showMessage(null, message, (byte)20);
          break;
        }
        case 5024: {
          MenuPanel panel = new MenuPanel(33);
          this.screens.pushPanel(panel);
          break;
        }
        case 5025: {
          if (reader.readByte() == 0) {
            AlertBox.showMessage(null, reader.readString(), (byte)20);
            break;
          }
          Screen.soundEnabled = true;
          long newEquipId = reader.readLong();
          long oldEquipId = reader.readLong();
          // Same rules as 5012, but for entry 12. With a negative id, entry 12 is replaced only
          // when pendingEquip has type 38.
          if (GameSession.pendingEquip.id < 0L) {
            if (GameSession.pendingEquip.type == 38) {
              GameSession.equipment[12] = GameSession.pendingEquip;
            }
            GameSession.pendingItem.id = oldEquipId;
            GameSession.getInstance().addItem(GameSession.pendingItem);
          } else if (GameSession.pendingEquip.id >= 0L) {
            GameSession.equipment[12] = GameSession.pendingEquip;
            if (GameSession.pendingItem.id >= 0L) {
              GameSession.pendingItem.id = oldEquipId;
              GameSession.getInstance().addItem(GameSession.pendingItem);
            }
            GameSession.getInstance().removeItemById(GameSession.pendingEquip.id);
            GameSession.pendingEquip.id = newEquipId;
          }
          if (Bootstrap.alertBox != null) {
            ImageRenderer.getInstance().removeFrom(2, true);
            Bootstrap.alertBox.refreshItems();
          }
          break;
        }
        case 5026: {
          MenuPanel petPanel = new MenuPanel(34);
          MenuTab[] tabs = new MenuTab[1];
          MenuPanel.petName = stripPathSegments(reader.readString());
          MenuPanel.exchangeCost = reader.readInt();
          byte count = reader.readByte();
          tabs[0] = new MenuTab("Por favor seleccione as ocupa\u00e7\u00f5es equipamentos de troca");
          MenuAction[] petItems = new MenuAction[count];
          for (int i = 0; i < petItems.length; i++) {
            petItems[i] = new MenuAction();
            petItems[i].name = reader.readString();
            petItems[i].job = reader.readByte();
          }
          tabs[0].setItems(petItems);
          petPanel.setTabs(tabs);
          petPanel.setTextOnly(true);
          this.screens.pushPanel(petPanel);
          break;
        }
        case 5027: {
          MenuPanel equipPanel = new MenuPanel(35);
          MenuPanel.petName = stripPathSegments(reader.readString());
          MenuPanel.exchangeCost = reader.readInt();
          MenuTab[] tabs = new MenuTab[1];
          byte count = reader.readByte();
          tabs[0] = new MenuTab("Por favor, selecione os itens de trocar");
          MenuAction[] equipItems = new MenuAction[count];
          for (int i = 0; i < equipItems.length; i++) {
            equipItems[i] = new MenuAction();
            equipItems[i].name = reader.readString();
            equipItems[i].count = reader.readInt();
            equipItems[i].id = reader.readInt();
            equipItems[i].iconPath = ObjectHandler.toImagePath(reader.readString());
          }
          tabs[0].setItems(equipItems);
          equipPanel.setTabs(tabs);
          this.screens.pushPanel(equipPanel);
          break;
        }
        case 5028:
          if (this.screens.peekTop() instanceof MenuPanel) {
            ((MenuPanel)this.screens.peekTop()).readUpdate(reader);
          }
          break;
        case 5029:
          AlertBox.showMessage(null, reader.readString(), (byte)20);
          // The message comes first, and a new exchange cost follows only for result 1.
          if (reader.readByte() == 1) {
            MenuPanel.exchangeCost = reader.readInt();
          }
          break;
        case 5030:
          reader.readByte();
          this.screens.removeFrom(2, true);
          AlertBox.showMessage("", reader.readString(), (byte)0);
          break;
        case 5032: {
          GameSession.titles = null;
          GameSession.titles = new MenuAction[reader.readByte()];
          for (int i = 0; i < GameSession.titles.length; i++) {
            GameSession.titles[i] = new MenuAction();
            GameSession.titles[i].id = reader.readByte();
            GameSession.titles[i].name = reader.readString();
            GameSession.titles[i].level = reader.readByte();
            GameSession.titles[i].grade = reader.readByte();
          }
          GameSession.emotes = null;
          GameSession.emotes = new MenuAction[reader.readByte()];
          for (int i = 0; i < GameSession.emotes.length; i++) {
            GameSession.emotes[i] = new MenuAction();
            GameSession.emotes[i].state = reader.readByte();
            GameSession.emotes[i].name = reader.readString();
          }
          if (Bootstrap.alertBox != null) {
            Bootstrap.alertBox.updateMenuItemsOnly(GameSession.emotes);
          }
          String notice = reader.readString();
          // The notice is shown only over an AlertBox, and only when it is not empty.
          if (ImageRenderer.getInstance().peekTop() instanceof AlertBox && !notice.equals("")) {
            AlertBox.showMessage(null, notice, (byte)-1);
          }
          break;
        }
        case 5033: {
          if (reader.readBoolean()) {
            String msg = reader.readString();
            Dialog dialog = new Dialog(null, msg);
            MenuAction confirmAction = new MenuAction();
            MenuAction cancelAction = new MenuAction();
            confirmAction.name = "";
            confirmAction.code = -43;
            cancelAction.name = "";
            cancelAction.code = -100;
            dialog.setSoftKeyOptions(confirmAction, cancelAction);
            dialog.setSoftKeyMode((byte)5);
            ImageRenderer.getInstance().pushPanel(dialog);
            break;
          }
          AlertBox.showMessage(null, reader.readString(), (byte)-1);
          break;
        }
        case 5035: {
          if (reader.readBoolean()) {
            String msg = reader.readString();
            Dialog dialog = new Dialog(null, msg);
            MenuAction confirmAction = new MenuAction();
            MenuAction cancelAction = new MenuAction();
            confirmAction.name = "";
            confirmAction.code = -44;
            cancelAction.name = "";
            cancelAction.code = -100;
            dialog.setSoftKeyOptions(confirmAction, cancelAction);
            dialog.setSoftKeyMode((byte)5);
            ImageRenderer.getInstance().pushPanel(dialog);
            break;
          }
          AlertBox.showMessage(null, reader.readString(), (byte)-1);
          break;
        }
        case 5037: {
          if (reader.readBoolean()) {
            String msg = reader.readString();
            Dialog dialog = new Dialog(null, msg);
            MenuAction confirmAction = new MenuAction();
            MenuAction cancelAction = new MenuAction();
            confirmAction.name = "";
            confirmAction.code = -45;
            cancelAction.name = "";
            cancelAction.code = -100;
            dialog.setSoftKeyOptions(confirmAction, cancelAction);
            dialog.setSoftKeyMode((byte)5);
            ImageRenderer.getInstance().pushPanel(dialog);
            break;
          }
          AlertBox.showMessage(null, reader.readString(), (byte)-1);
          break;
        }
        case 5039: {
          GameSession.tips = new MenuAction[reader.readByte()];
          for (int i = 0; i < GameSession.tips.length; i++) {
            GameSession.tips[i] = new MenuAction();
            GameSession.tips[i].state = reader.readByte();
            GameSession.tips[i].extraText = reader.readString();
          }
          break;
        }
        case 6004: {
          byte result = reader.readByte();
          String msg = reader.readString();
          Dialog dialog = new Dialog(null, msg);
          if (result == 1) {
            ScreenListener top = (ScreenListener)this.screens.peekTop();
            // stallUsed rises on every success, whether or not a MenuPanel is on top.
            MenuPanel.stallUsed++;
            if (top instanceof MenuPanel) {
              MenuPanel panel = (MenuPanel)top;
              // drop entries that ran out
              int k = panel.filterAll.size();
              // Walking from the end keeps the remaining indices valid while entries are removed.
              while (--k >= 0) {
                MenuAction entry = (MenuAction)panel.filterAll.get(k);
                if (entry.count < 1) {
                  panel.filterAll.remove(entry);
                }
              }
              k = panel.filterTools.size();
              while (--k >= 0) {
                MenuAction entry = (MenuAction)panel.filterTools.get(k);
                if (entry.count < 1) {
                  panel.filterTools.remove(entry);
                }
              }
              k = panel.filterEquip.size();
              while (--k >= 0) {
                MenuAction entry = (MenuAction)panel.filterEquip.get(k);
                if (entry.count < 1) {
                  panel.filterEquip.remove(entry);
                }
              }
            }
          }
          this.screens.pushPanel(dialog, (short)15);
          break;
        }
        case 6005: {
          byte result = reader.readByte();
          AlertBox.showMessage(null, reader.readString(), (byte)15);
          if (result == 1) {
            MenuPanel.stallUsed--;
            // Success closes the top panel. If that panel was a MenuPanel, the pending trade item
            // leaves its unused list.
            ScreenListener top = (ScreenListener)this.screens.popPanelValue();
            if (top instanceof MenuPanel) {
              MenuPanel panel = (MenuPanel)top;
              if (panel.filterUnused != null && MenuPanel.pendingTradeItem != null) {
                panel.filterUnused.remove(MenuPanel.pendingTradeItem);
              }
            }
          }
          break;
        }
        case 6006: {
          MenuPanel tradePanel = new MenuPanel(18);
          MenuTab[] tabs = new MenuTab[1];
          tabs[0] = new MenuTab(reader.readString());
          short count = reader.readShort();
          // The used and capacity bytes follow the count and come before the items.
          MenuPanel.stallUsed = reader.readByte();
          MenuPanel.stallCapacity = reader.readByte();
          for (int i = 0; i < count; i++) {
            MenuAction tradeItem = new MenuAction();
            tradeItem.id = reader.readLong();
            tradeItem.name = reader.readString();
            tradeItem.count = reader.readShort();
            tradeItem.cost = reader.readInt();
            tradeItem.type = reader.readByte();
            tradeItem.iconPath = ObjectHandler.toImagePath(reader.readString());
            tradePanel.filterUnused.add(tradeItem);
          }
          tabs[0].setProvider(tradePanel.filterUnused);
          tradePanel.setTabs(tabs);
          this.screens.pushPanel(tradePanel);
          break;
        }
        case 6007: {
          ScreenListener top = (ScreenListener)this.screens.popPanelValue();
          MenuPanel panel;
          boolean created;
          // An open mode-20 panel is refreshed in place; only a newly created panel is pushed.
          if (top instanceof MenuPanel && ((MenuPanel)top).mode == 20) {
            panel = (MenuPanel)top;
            created = false;
          } else {
            panel = new MenuPanel(20);
            created = true;
          }
          panel.petSlot = reader.readByte();
          byte count = reader.readByte();
          MenuTab[] tabs = new MenuTab[1];
          tabs[0] = new MenuTab(reader.readString());
          panel.petId = reader.readInt();
          panel.petBalance = reader.readInt();
          MenuAction[] items = new MenuAction[count];
          for (int i = 0; i < items.length; i++) {
            items[i] = new MenuAction();
            items[i].id = reader.readLong();
            items[i].name = reader.readString();
            items[i].count = reader.readShort();
            items[i].price = reader.readInt();
            items[i].iconPath = ObjectHandler.toImagePath(reader.readString());
          }
          panel.petLimitReached = reader.readBoolean();
          tabs[0].setItems(items);
          panel.setTabs(tabs);
          if (created) {
            this.screens.pushPanel(panel);
          }
          break;
        }
        case 6013: {
          MenuPanel panel = new MenuPanel(19);
          MenuTab[] tabs = new MenuTab[1];
          panel.petSlot = reader.readByte();
          tabs[0] = new MenuTab(reader.readString());
          panel.targetAction = reader.readByte();
          MenuAction[] items = new MenuAction[reader.readByte()];
          for (int i = 0; i < items.length; i++) {
            items[i] = new MenuAction();
            items[i].name = reader.readString();
            items[i].id = reader.readInt();
            items[i].flag = reader.readByte();
          }
          tabs[0].setItems(items);
          panel.setTabs(tabs);
          panel.setTextOnly(true);
          this.screens.pushPanel(panel);
          break;
        }
        case 6014: {
          MenuPanel panel = new MenuPanel(11);
          MenuTab[] tabs = new MenuTab[1];
          byte count = reader.readByte();
          MenuPanel.shopType = reader.readByte();
          tabs[0] = new MenuTab("Uma lista de categorias de bens");
          MenuAction[] categories = new MenuAction[count];
          for (int i = 0; i < categories.length; i++) {
            categories[i] = new MenuAction();
            categories[i].type = reader.readByte();
            categories[i].name = reader.readString();
            categories[i].category = reader.readByte();
          }
          tabs[0].setItems(categories);
          panel.setTabs(tabs);
          panel.setTextOnly(true);
          this.screens.pushPanel(panel);
          break;
        }
        case 6015: {
          MenuPanel.stallCapacity = reader.readByte();
          MenuPanel.stallUsed = reader.readByte();
          MenuPanel panel = new MenuPanel(10);
          this.screens.pushPanel(panel);
          break;
        }
        case 6501: {
          byte walletType = reader.readByte();
          for (int i = 0; i < GameSession.wallets.length; i++) {
            if (GameSession.wallets[i].type == walletType) {
              GameSession.wallets[i].count = reader.readInt();
              // Only the first wallet of the given type is updated; an unknown type leaves the
              // amount unread.
              return;
            }
          }
          break;
        }
        case 6502: {
          GameSession.wallets = new MenuAction[reader.readByte()];
          for (int i = 0; i < GameSession.wallets.length; i++) {
            GameSession.wallets[i] = new MenuAction();
          }
          for (int i = 0; i < GameSession.wallets.length; i++) {
            byte walletType = reader.readByte();
            String walletName = reader.readString();
            String walletDescription = reader.readString();
            // Wallets are indexed by type minus one, so with 3 wallets, type 3 goes to index 2. A
            // type outside 1..count is read and dropped, and that slot keeps empty defaults.
            if (walletType >= 1 && walletType <= GameSession.wallets.length) {
              GameSession.wallets[walletType - 1].type = walletType;
              GameSession.wallets[walletType - 1].name = walletName;
              GameSession.wallets[walletType - 1].description = walletDescription;
            }
          }
          break;
        }
        case 6503:
          this.screens.pushPanel(MerchantScreen.getInstance());
          MerchantScreen.getInstance().setMode((byte)1);
          MerchantScreen.getInstance().setBalance(reader.readInt());
          break;
        case 6504: {
          if (reader.readByte() == 1) {
            AlertBox.showMessage("", reader.readString(), (byte)20);
            GameSession.getInstance();
            GameSession.wallets[1].count = reader.readInt();
            MerchantScreen.getInstance().setBalance(reader.readInt());
            break;
          }
          AlertBox.showMessage("", reader.readString(), (byte)20);
          break;
        }
        case 6505:
          this.screens.pushPanel(MerchantScreen.getInstance());
          MerchantScreen.getInstance().setMode((byte)2);
          MerchantScreen.getInstance().setBalance(reader.readInt());
          break;
        case 6507: {
          if (reader.readByte() == 1) {
            AlertBox.showMessage("", reader.readString(), (byte)20);
            GameSession.getInstance();
            GameSession.wallets[1].count = reader.readInt();
            MerchantScreen.getInstance().setBalance(reader.readInt());
            break;
          }
          AlertBox.showMessage("", reader.readString(), (byte)20);
          break;
        }
        case 7209: {
          if (reader.readByte() == 1) {
            MessagePacket packet = MessagePacket.show((byte)0);
            packet.openMailForm("GM");
            ImageRenderer.getInstance().pushPanel(packet);
            break;
          }
          AlertBox.showMessage("", reader.readString(), (byte)20);
          break;
        }
        case 7301:
          AlertBox.showMessage(null, reader.readString(), (byte)0);
          break;
        case 7302: {
          byte chatType = reader.readByte();
          long senderId = reader.readLong();
          String senderName = reader.readString();
          long targetId = -1L;
          String targetName = "";
          // Only chat type 2 carries a target id and name; otherwise the target id stays -1.
          if (chatType == 2) {
            targetId = reader.readLong();
            targetName = reader.readString();
          }
          long itemId = reader.readLong();
          String content = reader.readString();
          byte itemQuality = -1;
          // The quality byte follows only when an item id greater than 0 is attached.
          if (itemId > 0L) {
            itemQuality = reader.readByte();
          }
          ShopScreen.getInstance().addMessage(chatType, senderId, senderName, targetId, targetName, itemId, content, itemQuality);
          break;
        }
        case 7303:
          AlertBox.showMessage(null, reader.readString(), (byte)0);
          break;
        case 7311: {
          byte mode = reader.readByte();
          // Mode 0 sends a help list, and mode 1 an announcement with optional located entries.
          // Other modes read nothing more.
          if (mode == 0) {
            String title = reader.readString();
            byte count = reader.readByte();
            MenuAction[] actions = new MenuAction[count];
            for (int i = 0; i < actions.length; i++) {
              actions[i] = new MenuAction();
              actions[i].entryId = reader.readInt();
              actions[i].name = reader.readString();
            }
            MenuTab tab = new MenuTab("Lista de ajuda");
            tab.setItems(actions);
            ItemSelectDialog guideDialog = new ItemSelectDialog();
            guideDialog.open(title, tab);
            guideDialog.setMode((byte)13);
            this.screens.pushPanel(guideDialog);
            break;
          }
          if (mode == 1) {
            ItemSelectDialog announcementDialog = new ItemSelectDialog();
            announcementDialog.showText(reader.readString(), reader.readString());
            announcementDialog.setMode((byte)14);
            byte count = reader.readByte();
            if (count > 0) {
              MenuAction[] actions = new MenuAction[count];
              for (int i = 0; i < actions.length; i++) {
                actions[i] = new MenuAction();
                actions[i].id = reader.readLong();
                actions[i].x = reader.readInt();
                actions[i].y = reader.readInt();
                actions[i].name = reader.readString();
              }
              announcementDialog.setMenuItems(actions);
            }
            this.screens.pushPanel(announcementDialog);
          }
          break;
        }
        case 7312: {
          byte count = reader.readByte();
          for (int i = 0; i < count; i++) {
            byte chatType = reader.readByte();
            long senderId = reader.readLong();
            String senderName = reader.readString();
            long targetId = -1L;
            String targetName = "";
            if (chatType == 2) {
              targetId = reader.readLong();
              targetName = reader.readString();
            }
            long itemId = reader.readLong();
            String content = reader.readString();
            byte itemQuality = -1;
            if (itemId > 0L) {
              itemQuality = reader.readByte();
            }
            ShopScreen.getInstance().addMessage(chatType, senderId, senderName, targetId, targetName, itemId, content, itemQuality);
          }
          break;
        }
        case 7317:
          GameSession.chatChannel = reader.readByte();
          break;
        case 7350: {
          TimingBarScreen timingBarScreen = new TimingBarScreen();
          timingBarScreen.resultLevel = reader.readByte();
          timingBarScreen.score = reader.readInt();
          this.screens.pushPanel(timingBarScreen);
          break;
        }
        case 9001: {
          // The list is rebuilt from scratch here, while 9002 appends a single record.
          GameSession.getInstance().effectItems.clear();
          MenuPanel.petCapacity = reader.readShort();
          short count = reader.readShort();
          for (int i = 0; i < count; i++) {
            GameSession.getInstance().addEffectItem(readRecord(reader));
          }
          break;
        }
        case 9002:
          GameSession.getInstance().addEffectItem(readRecord(reader));
          break;
        case 9003: {
          byte result = reader.readByte();
          if (result == 1) {
            long activeId = reader.readLong();
            // A negative active id means no pet is out: the pet leaves the map and petRecord
            // becomes an empty record.
            if (activeId >= 0L) {
              byte activeSubType = reader.readByte();
              for (int i = 0; i < GameSession.getInstance().effectItems.size(); i++) {
                MenuAction item = (MenuAction)GameSession.getInstance().effectItems.get(i);
                if (item.id == activeId && item.type == 100) {
                  item.state = 1;
                  item.name = new StringBuffer().append(item.baseName).append("(Jogado em)").toString();
                  item.subType = activeSubType;
                  break;
                }
              }
            } else {
              GameSession.getInstance();
              if (GameSession.petOut) {
                GameSession.getInstance();
                if (GameSession.pet != null) {
                  Bootstrap bootstrap = Bootstrap.getInstance();
                  GameSession.getInstance();
                  bootstrap.removeObject(GameSession.pet);
                }
              }
              GameSession.getInstance();
              GameSession.petOut = false;
              GameSession.petRecord = null;
              GameSession.petRecord = new SaveRecord();
            }
            // The resting entry is matched by id and type 100, and the first match ends handling.
            long restingId = reader.readLong();
            if (restingId >= 0L) {
              byte restingSubType = reader.readByte();
              for (int i = 0; i < GameSession.getInstance().effectItems.size(); i++) {
                MenuAction item = (MenuAction)GameSession.getInstance().effectItems.get(i);
                if (item.id == restingId && item.type == 100) {
                  item.state = 2;
                  item.name = item.baseName;
                  item.subType = restingSubType;
                  return;
                }
              }
            }
            break;
          }
          AlertBox.showMessage(null, reader.readString(), (byte)15);
          break;
        }
        case 9004: {
          long itemId = reader.readLong();
          byte itemType = reader.readByte();
          for (int i = 0; i < GameSession.getInstance().effectItems.size(); i++) {
            MenuAction item = (MenuAction)GameSession.getInstance().effectItems.get(i);
            // The removed item also leaves a mode-10 MenuPanel on top, and the first match ends
            // handling.
            if (item.id == itemId && item.type == itemType) {
              GameSession.getInstance().effectItems.remove(item);
              if (this.screens.peekTop() instanceof MenuPanel) {
                MenuPanel panel = (MenuPanel)this.screens.peekTop();
                if (panel.mode == 10) {
                  for (int k = 0; k < panel.filterPets.size(); k++) {
                    if (((MenuAction)panel.filterPets.get(k)).id == itemId) {
                      panel.filterPets.removeAt(k);
                      return;
                    }
                  }
                }
                return;
              }
              if (this.screens.getItem(this.screens.stackSize() - 1) instanceof MenuPanel) {
                MenuPanel panel = (MenuPanel)this.screens.getItem(this.screens.stackSize() - 1);
                if (panel.mode == 10) {
                  for (int k = 0; k < panel.filterPets.size(); k++) {
                    if (((MenuAction)panel.filterPets.get(k)).id == itemId) {
                      panel.filterPets.removeAt(k);
                      return;
                    }
                  }
                }
              }
              return;
            }
          }
          break;
        }
        case 9005:
          GameSession.getInstance().loadPetData(reader);
          break;
        case 9006: {
          byte count = reader.readByte();
          for (int i = 0; i < count; i++) {
            long itemId = reader.readLong();
            String suffix = reader.readString();
            int m = GameSession.getInstance().effectItems.size();
            while (--m >= 0) {
              MenuAction item = (MenuAction)GameSession.getInstance().effectItems.get(m);
              if (item.id == itemId && item.type == 99) {
                item.extraText = suffix;
                item.name = new StringBuffer().append(item.baseName).append(item.extraText).toString();
                break;
              }
            }
          }
          break;
        }
        case 9007: {
          if (reader.readByte() == 1) {
            // The update goes to whichever readable panel is on top; with none of them on top, the
            // payload stays unread.
            if (this.screens.peekTop() instanceof MenuPanel) {
              ((MenuPanel)this.screens.peekTop()).readUpdate(reader);
            } else if (this.screens.peekTop() instanceof ItemSelectDialog) {
              ((ItemSelectDialog)this.screens.peekTop()).readUpdate(reader);
            } else if (this.screens.peekTop() instanceof AlertBox && Bootstrap.alertBox != null) {
              Bootstrap.alertBox.readRequest(reader);
            }
            break;
          }
          AlertBox.showMessage(null, reader.readString(), (byte)20);
          break;
        }
        case 9008: {
          byte result = reader.readByte();
          AlertBox.showMessage(null, reader.readString(), (byte)15);
          if (result == 1) {
            MenuPanel.removeItem(reader.readLong(), reader.readByte());
          }
          break;
        }
        case 9009:
          reader.readByte();
          AlertBox.showMessage(null, reader.readString(), (byte)20);
          break;
        case 9010: {
          // The pet id is read only when a pet record exists, and a mismatch leaves the stats
          // unread.
          if (GameSession.petRecord != null && GameSession.petRecord.id == reader.readLong()) {
            GameSession.petRecord.hp = reader.readInt();
            GameSession.petRecord.maxHp = reader.readInt();
            GameSession.petRecord.mp = reader.readInt();
            GameSession.petRecord.maxMp = reader.readInt();
            GameSession.petRecord.attack = reader.readInt();
            GameSession.petRecord.defense = reader.readInt();
          }
          break;
        }
        case 9011: {
          if (GameSession.petRecord != null && GameSession.petRecord.id == reader.readLong()) {
            GameSession.petRecord.level = reader.readShort();
            GameSession.petRecord.hp = reader.readInt();
            GameSession.petRecord.maxHp = reader.readInt();
            GameSession.petRecord.mp = reader.readInt();
            GameSession.petRecord.maxMp = reader.readInt();
            GameSession.petRecord.attack = reader.readInt();
            GameSession.petRecord.defense = reader.readInt();
            GameSession.pet.infoVisible = true;
            GameSession.pet.infoLines = TextRenderer.wrapText(Screen.smallFont, reader.readString(), '\n', 10000000);
            // The matching type-100 effect item takes the new level, so lists show it.
            int i = GameSession.getInstance().effectItems.size();
            while (--i >= 0) {
              MenuAction item = (MenuAction)GameSession.getInstance().effectItems.get(i);
              if (item.id == GameSession.petRecord.id && item.type == 100) {
                item.level = GameSession.petRecord.level;
                break;
              }
            }
          }
          break;
        }
        case 9012:
          MenuPanel.removeItem(reader.readLong(), (byte)99);
          break;
        case 9013: {
          if (reader.readByte() == 1) {
            long itemId = reader.readLong();
            String suffix = reader.readString();
            byte subType = reader.readByte();
            for (int i = 0; i < GameSession.getInstance().effectItems.size(); i++) {
              MenuAction item = (MenuAction)GameSession.getInstance().effectItems.get(i);
              if (item.id == itemId && item.type == 99) {
                item.extraText = suffix;
                item.status = 1;
                item.name = new StringBuffer().append(item.baseName).append(item.extraText).toString();
                item.subType = subType;
                return;
              }
            }
            break;
          }
          AlertBox.showMessage(null, reader.readString(), (byte)15);
          break;
        }
        case 9014: {
          byte count = reader.readByte();
          // The pet's skill list is replaced whole, and an open alertBox shows the new one.
          GameSession.petRecord.skills = new MenuAction[count];
          for (int i = 0; i < count; i++) {
            GameSession.petRecord.skills[i] = new MenuAction();
            GameSession.petRecord.skills[i].state = reader.readByte();
            GameSession.petRecord.skills[i].name = reader.readString();
          }
          if (Bootstrap.alertBox != null) {
            Bootstrap.alertBox.updateItemsTab(GameSession.petRecord.skills);
          }
          break;
        }
        case 9015: {
          if (reader.readByte() == 1) {
            String msg = reader.readString();
            Dialog dialog = new Dialog(null, msg);
            MenuAction confirmAction = new MenuAction();
            MenuAction cancelAction = new MenuAction();
            confirmAction.name = "";
            confirmAction.code = -36;
            cancelAction.name = "";
            cancelAction.code = -100;
            dialog.setSoftKeyOptions(confirmAction, cancelAction);
            dialog.setSoftKeyMode((byte)5);
            ImageRenderer.getInstance().pushPanel(dialog, (short)450);
            break;
          }
          AlertBox.showMessage(null, reader.readString(), (byte)15);
          break;
        }
        case 9017:
          if (reader.readByte() == 1) {
            this.screens.removeFrom(1, true);
          }
          AlertBox.showMessage(null, reader.readString(), (byte)-1);
          break;
        case 9019: {
          GameSession.getInstance();
          // Items are read only while a pet is out and has a record; otherwise the payload stays
          // unread.
          if (GameSession.petOut) {
            GameSession.getInstance();
            if (GameSession.petRecord != null) {
              GameSession.getInstance();
              GameSession.readItems(reader);
            }
          }
          break;
        }
        case 9020:
          AlertBox.showMessage(null, reader.readString(), (byte)0);
          break;
        case 9021: {
          if (reader.readByte() == 1) {
            long itemId = reader.readLong();
            short newLevel = reader.readShort();
            int i = GameSession.getInstance().effectItems.size();
            MenuAction item;
            do {
              // The search runs from the end. If no type-100 item has the id, the trailing message
              // is shown instead of a level change; if one matches, the message is not read.
              if (--i < 0) {
                AlertBox.showMessage(null, reader.readString(), (byte)20);
                return;
              }
              item = (MenuAction)GameSession.getInstance().effectItems.get(i);
            } while (item.id != itemId || item.type != 100);
            item.level = newLevel;
            break;
          }
          AlertBox.showMessage(null, reader.readString(), (byte)20);
          break;
        }
        case 9022: {
          String msg = reader.readString();
          Dialog dialog = new Dialog(null, msg);
          MenuAction confirmAction = new MenuAction();
          MenuAction cancelAction = new MenuAction();
          confirmAction.name = "";
          confirmAction.code = -37;
          cancelAction.name = "";
          cancelAction.code = -100;
          dialog.setSoftKeyOptions(confirmAction, cancelAction);
          dialog.setSoftKeyMode((byte)5);
          ImageRenderer.getInstance().pushPanel(dialog);
          break;
        }
        case 9026: {
          // Checked before any read, because the success path pops the ticker panel first.
          boolean hasMessageTicker = this.screens.peekTop() instanceof MessagePacket;
          if (reader.readBoolean()) {
            if (hasMessageTicker) {
              this.screens.popPanel();
            }
            long itemId = reader.readLong();
            AlertBox.showMessage(null, reader.readString(), (byte)-1);
            for (int i = 0; i < GameSession.getInstance().effectItems.size(); i++) {
              MenuAction item = (MenuAction)GameSession.getInstance().effectItems.get(i);
              if (item.id == itemId && item.type == 100) {
                // The new name comes from MenuPanel.pendingName, and a pet that is out (state 1)
                // gets the "(Jogado em)" suffix. The record and alertBox title of the out pet
                // follow the new name.
                item.baseName = MenuPanel.pendingName;
                item.name = new StringBuffer().append(item.baseName).append(item.state == 1 ? "(Jogado em)" : "")
                    .toString();
                if (item.state == 1 && GameSession.petOut && GameSession.petRecord.id == item.id) {
                  GameSession.petRecord.name = item.baseName;
                  if (Bootstrap.alertBox != null) {
                    Bootstrap.alertBox.updateTitle();
                  }
                }
                return;
              }
            }
            break;
          }
          if (hasMessageTicker) {
            ((MessagePacket)this.screens.peekTop()).showTicker(reader.readString());
            break;
          }
          AlertBox.showMessage(null, reader.readString(), (byte)-1);
          break;
        }
        default:
          break;
      }
    } catch (Exception e) {
    }
  }

  // Reads one map object; a type of -100 carries no data.
  private static void readEntityUpdate(MessageReader reader) throws IOException {
    byte type = reader.readByte();
    if (type == -100) {
      return;
    }
    long objectId = reader.readLong();
    MapObject entity = Bootstrap.getInstance().findObject(type, objectId);
    // True when the object was already on the map. Known objects are updated in place, and only
    // objects that were not found are added at the end.
    boolean nexists = entity != null;
    switch (type) {
      case 0: {
        if (entity == null) entity = new PlayerObject();
        PlayerObject player = (PlayerObject)entity;
        player.id = objectId;
        player.placeAt(reader.readInt(), reader.readInt());
        player.name = reader.readString();
        player.bodyType = reader.readByte();
        player.icon = reader.readByte();
        player.level = reader.readShort();
        player.kind = reader.readByte();
        player.inBattle = reader.readBoolean();
        player.direction = reader.readByte();
        player.vipLevel = reader.readByte();
        boolean teammate = reader.readBoolean();
        player.state = reader.readByte();
        player.rank = reader.readByte();
        player.guildRole = reader.readByte();
        player.guildName = reader.readString();
        player.mount = reader.readByte();
        player.setSpeed(reader.readByte());
        player.outfit = new Outfit(objectId, true);
        player.outfit.readFrom(reader);
        // The marked flag is set only for a teammate who is also listed in teamMembers while the
        // local player is in a team.
        if (teammate && GameSession.getInstance().inTeam && GameSession.getInstance().teamMembers != null
            && GameSession.getInstance().teamMembers.size() > 0) {
          for (int i = 0; i < GameSession.getInstance().teamMembers.size(); i++) {
            MenuAction teamMember = (MenuAction)GameSession.getInstance().teamMembers.get(i);
            if (teamMember.id == player.id) {
              player.marked = teammate;
            }
          }
        }
        player.hasPet = reader.readBoolean();
        if (player.hasPet) {
          player.petActor = new MonsterActor(player);
          player.petActor.sprite = readResource(reader, 0L, true);
          // setSpeed ran above, so the pet actor copies the player's new speed. The actor is added
          // to the map as its own object.
          player.petActor.setSpeed(player.getSpeed());
          Bootstrap.getInstance().addObject(player.petActor);
        }
        player.loaded = true;
        // In observer mode, and for the local player, the method returns before the map add at the
        // end.
        if (GameSession.observerMode) {
          return;
        }
        if (entity == GameSession.player) {
          return;
        }
        break;
      }
      case 2: {
        if (entity == null) entity = new BuildingObject();
        BuildingObject building = (BuildingObject)entity;
        building.id = objectId;
        building.name = reader.readString();
        building.setPosition(reader.readInt(), reader.readInt());
        building.description = TextRenderer.wrapText(Screen.smallFont, reader.readString(), '\n', Screen.screenWidth - 10);
        // An empty wrapped description is stored as null.
        if (building.description.equals("")) {
          building.description = null;
        }
        building.icon = reader.readByte();
        building.state = reader.readByte();
        building.sprite = readResource(reader, 0L, BuildingObject.hideNames);
        building.visible = true;
        // While Screen.pendingRefresh is set, objects are not marked and their sprites are not
        // registered.
        if (!Screen.pendingRefresh) {
          building.marked = true;
          building.sprite.register();
        }
        break;
      }
      case 3: {
        if (entity == null) entity = new MonsterObject();
        MonsterObject monster = (MonsterObject)entity;
        monster.id = objectId;
        monster.name = reader.readString();
        monster.setPosition(reader.readInt(), reader.readInt());
        monster.level = reader.readByte();
        monster.hp = reader.readInt();
        monster.kind = reader.readByte();
        monster.direction = reader.readByte();
        monster.sprite = readResource(reader, 0L, MonsterObject.debugMode);
        monster.visible = true;
        if (!Screen.pendingRefresh) {
          monster.marked = true;
          monster.sprite.register();
        }
        break;
      }
      case 4: {
        if (entity == null) entity = new NpcObject();
        NpcObject npc = (NpcObject)entity;
        npc.id = objectId;
        npc.name = reader.readString();
        npc.setPosition(reader.readInt(), reader.readInt());
        // Range arrives in tiles and is scaled by the tile size; 3 tiles at tileSize 16 give 48.
        npc.range = reader.readByte() * Bootstrap.currentMap.tileSize;
        npc.kind = reader.readByte();
        // Interval arrives in seconds and is stored in milliseconds, so 5 becomes 5000.
        npc.interval = reader.readByte() * 1000;
        npc.interactive = reader.readBoolean();
        npc.sprite = readResource(reader, 0L, true);
        npc.visible = true;
        if (!Screen.pendingRefresh) {
          npc.marked = true;
          npc.sprite.register();
        }
        break;
      }
      default: {
        if (entity == null) entity = new StaticSprite(type);
        StaticSprite str = (StaticSprite)entity;
        str.id = objectId;
        str.setPosition(reader.readInt(), reader.readInt());
        str.sprite = readResource(reader, 0L, true);
        str.visible = true;
        if (!Screen.pendingRefresh) {
          str.marked = true;
          str.sprite.register();
        }
        break;
      }
    }

    if (nexists != true && entity != null) {
      Bootstrap.getInstance().addObject(entity);
    }
  }

  /**
   * Builds an effect for the given owner and fills it from the stream. Every map object's sprite
   * is read through here, with owner 0.
   */
  public static ActiveEffect readResource(MessageReader reader, long owner, boolean hideName) throws IOException {
    ActiveEffect effect = new ActiveEffect(owner, hideName);
    effect.readFrom(reader);
    return effect;
  }

  /**
   * Reads one effect-list record: id, base name, subtype and type, then type-specific fields.
   * Types 99 and 100 carry extra fields and build the display name. Other types carry nothing more
   * and keep the default icon and a count of 1.
   */
  private static MenuAction readRecord(MessageReader reader) throws IOException {
    MenuAction action = new MenuAction();
    action.id = reader.readLong();
    action.baseName = reader.readString();
    action.subType = reader.readByte();
    action.type = reader.readByte();
    action.iconPath = "/i/13.png";
    action.count = 1;
    switch (action.type) {
      case 99: {
        action.level = 1;
        action.status = reader.readByte();
        action.extraText = reader.readString();
        // A type 99 name is the base name plus the suffix, which 9006 and 9013 later replace.
        action.name = new StringBuffer().append(action.baseName).toString() + action.extraText;
        break;
      }
      case 100: {
        action.level = reader.readShort();
        action.state = reader.readByte();
        // State 1 adds the "(Jogado em)" suffix, the same rule 9003 and 9026 apply.
        if (action.state == 1) {
          action.name = new StringBuffer().append(action.baseName).append("(Jogado em)").toString();
        } else {
          action.name = action.baseName;
        }
        break;
      }
      default:
        break;
    }
    return action;
  }

  /**
   * Reads a signed-byte count of relation entries into the list. online comes from the caller, not
   * the stream, and only type 3 entries carry the trailing enabled flag.
   */
  private static void readEntries(MessageReader reader, ItemList list, boolean online, int type) throws IOException {
    byte count = reader.readByte();

    for (int i = 0; i < count; i++) {
      MenuAction action = new MenuAction();
      action.id = reader.readLong();
      action.name = reader.readString();
      byte val = reader.readByte();
      if (val == 1) {
        action.active = true;
      } else {
        action.active = false;
      }
      action.level = reader.readInt();
      action.job = reader.readByte();
      action.online = online;
      if (type == 3) {
        action.enabled = reader.readBoolean();
      }
      list.add(action);
    }
  }

  // Removes every '/' together with the three characters that follow it.
  private static String stripPathSegments(String p) {
    // 47 is '/'. Worked example: "ab/xyzcd" becomes "abcd", and "/xyzab" becomes "ab". Each '/'
    // must be followed by at least three characters, or substring throws.
    int begin = p.indexOf(47);
    for (;begin >= 0; begin = p.indexOf(47)) {
      if (begin > 0) {
        p = new StringBuffer().append(p.substring(0, begin)).toString() + p.substring(begin + 4, p.length());
      } else {
        p = p.substring(4, p.length());
      }
    }
    return p;
  }
}
