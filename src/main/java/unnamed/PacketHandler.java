/*
 * Dispatches each server message by its numeric type code, reading its fields from InputMessage in
 * the order the message lays them out and writing them into shared static state (GameState,
 * Settings, ItemPanel statics, WorldScreen) or pushing panels onto the GameCanvas stack. Every
 * read advances the stream, so each branch has to consume the fields its message carries in
 * sequence, even those it drops. Two instance flags link message pairs: the map header 1001 with
 * the scene data 1002, and the login result 3000 with the role data 3003. Many result messages
 * edit whichever ItemPanel sits on top of the stack or directly beneath it, then show a trailing
 * text through PetScreen.showMessage. Static helpers at the end parse map objects, sprite
 * resources, pet and effect records, relation entries and a path-stripped name.
 */
package unnamed;

import java.io.IOException;

import start.StartGame;

/**
 * Dispatches incoming server packets by their type code.
 */
public final class PacketHandler {
  /**
   * Raised by a successful 3000 and consumed by the next 3003, which then calls
   * ShortcutPanel.assignDefaults(). 3003 always clears it, so that update runs at most once per 3000.
   */
  private boolean pendingRefresh;
  /**
   * Set by 1001 when the map header carries a scroll target. While it is set, the switch to state
   * 2 waits for the scene data of 1002, which clears it. Without a scroll target, 1001 switches at
   * once and 1002 only loads the scene.
   */
  private boolean mapPending;

  /**
   * Cached GameCanvas used as the panel stack; most branches push, pop, peek and index panels
   * through it, while some call GameCanvas.getInstance() directly.
   */
  private GameCanvas screens;

  /**
   * Both flags start false, so the first 1001 switches to state 2 at once unless its header
   * carries a scroll target.
   */
  public PacketHandler() {
    this.screens = GameCanvas.getInstance();
  }

  /**
   * Clears per-session state. It is called only from the status-1 branch of 3002, before the new
   * player id and stats are read, so party, task, pet, chat and shortcut data from the earlier
   * session do not carry over.
   */
  private void resetState() {
    // partyList is null-checked, while extraList and taskList are cleared directly, so those two
    // must already exist when a login arrives.
    if (GameState.partyList != null) {
      GameState.partyList.clear();
    }
    GameState.getInstance().clearAll();
    GameState.getInstance().extraList.clear();
    GameState.taskList.clear();
    // Drops the busy flag that 1018 raises, in case no 1001 followed it before this login.
    GameState.cursor.busy = false;
    // GameState's own pendingRefresh, separate from this handler's field of the same name;
    // readEntityUpdate checks it before marking teammates as following.
    GameState.getInstance().pendingRefresh = false;
    GameState.getInstance().trading = false;
    GameState.isPaused = false;
    WorldScreen.scriptRunning = false;
    WorldScreen.cutscene = false;
    GameState.getInstance();
    GameState.petLoaded = false;
    GameState.petInfo = null;
    // 3018 and 9014 use petInfo without a null check, so it is replaced by an empty record
    // rather than left null.
    GameState.petInfo = new SaveRecord();
    // Both counters restart from zero for the new session.
    GameState.counter = 0;
    WorldScreen.frameCount = 0;
    GameState.cursor.resetState();
    WorldScreen.getInstance().attackTarget = null;
    // Chat, canvas bar messages and the ShortcutPanel instance are cleared after every GameState
    // field, so 3003 later rebuilds the shortcut layout from scratch.
    ChatScreen.getInstance().clearOnLeave();
    this.screens.clearBarMessages();
    ShortcutPanel.clearInstance();
  }

  /**
   * Handles one message whose body the reader is positioned at. The switch is the last statement,
   * so a return inside a branch ends handling just as break does. Any exception thrown while
   * reading or applying a message is caught and discarded, so a message cut short stops at that
   * point and the writes made before it stay in place.
   */
  public final void handlePacket(InputMessage reader, int type) {
    try {
      switch (type) {
        case 1001: {
          // Old objects are removed before loadMap reads the new header; the cursor and, when
          // present, the pet are added back below.
          WorldScreen.getInstance().clearObjects();
          WorldScreen.tileMap.loadMap(reader);
          // triggerMap holds one byte per tile, sized from the header just read, so loadMap must
          // run first. For example, a 40×30 map gives 1200 cells. 1007 writes into it and 1018
          // drops it.
          GameState.cursor.triggerMap = new byte[WorldScreen.tileMap.cols * WorldScreen.tileMap.rows];
          // Spawn point of the local player; the pet, if loaded, is placed on the same point.
          int x = reader.readInt();
          int y = reader.readInt();
          GameState.getInstance();
          GameState.cursor.teleport(x, y);
          WorldScreen.getInstance().addObject(GameState.cursor);
          GameState.getInstance();
          // The pet is added only when petLoaded is set and its object exists; 9003 and resetState
          // clear petLoaded.
          if (GameState.petLoaded) {
            GameState.getInstance();
            if (GameState.pet != null) {
              GameState.getInstance();
              GameState.pet.setPosition(x, y);
              WorldScreen bootstrap = WorldScreen.getInstance();
              GameState.getInstance();
              bootstrap.addObject(GameState.pet);
            }
          }
          // Two ints follow only when this flag is true. Java evaluates arguments left to right,
          // so the first int read becomes the first argument of moveTo.
          if (reader.readBoolean()) {
            this.mapPending = true;
            WorldScreen.getInstance().moveTo(reader.readInt(), reader.readInt());
          }
          GameState.getInstance();
          // effectState is the last header field and is read whether or not a scroll target was
          // sent.
          GameState.cursor.effectState = reader.readByte();
          if (!this.mapPending) {
            WorldScreen.switchState((byte)2);
          }
          // Paired with 1018, which sets busy to true when a map change starts.
          GameState.cursor.busy = false;
          break;
        }
        case 1002: {
          // loadState runs on every 1002; only the state switch depends on mapPending.
          WorldScreen.tileMap.loadState(reader);
          if (this.mapPending) {
            this.mapPending = false;
            WorldScreen.switchState((byte)2);
          }
          break;
        }
        case 1007: {
          // Inverted flag: true in the message stores 0 and false stores 1, and that one value
          // goes into every listed cell.
          byte walkable = (byte)(reader.readBoolean() ? 0 : 1);
          short index;
          // the list of cells ends with a negative index
          while ((index = reader.readShort()) >= 0) {
            // Indices past the end of triggerMap are skipped but still consumed, so the loop stays in
            // step with the stream. triggerMap must already have been allocated by 1001.
            if (index < GameState.cursor.triggerMap.length) {
              GameState.cursor.triggerMap[index] = walkable;
            }
          }
          break;
        }
        case 1014: {
          // Every 1014 starts with object type, id and action; the remaining fields depend on the
          // action and on whether the object is known, and are read only inside the branch that
          // uses them.
          byte objectType = reader.readByte();
          long objectId = reader.readLong();
          byte action = reader.readByte();
          // The lookup runs once before the action switch, so each action sees the map as it stood
          // before this message.
          Widget object = WorldScreen.getInstance().findObject(objectType, objectId);
          switch (action) {
            case 1: {
              // Action 1 moves players (object type 0) only; for other types, or in observer mode,
              // the movement fields stay unread.
              if (objectType == 0 && !GameState.observerMode) {
                if (object == null) {
                  // The new actor is never added to the map here; it only carries the id into the
                  // data request that follows.
                  MapActor player = new MapActor();
                  player.id = objectId;
                  player.setPosition(reader.readInt(), reader.readInt());
                  player.colorIndex = reader.readByte();
                  // unknown player: ask the server for its full data
                  GameLauncher request = new GameLauncher(1026);
                  // Request body: true, the object type, the id, then false; the NPC branch of
                  // action 4 sends the same layout with type 4.
                  request.writeBoolean(true);
                  request.writeByte((byte)0);
                  request.writeLong(player.id);
                  request.writeBoolean(false);
                  request.send();
                  return;
                }
                // Players flagged following (by 1036, or as teammates in readEntityUpdate) keep their
                // position, and their movement data is left unread.
                if (object instanceof MapActor && !((MapActor)object).following) {
                  MapActor player = (MapActor)object;
                  player.setTarget(reader.readInt(), reader.readInt());
                  player.colorIndex = reader.readByte();
                }
              }
              break;
            }
            case 2: {
              // Removal needs nothing beyond the header; an unknown id is ignored.
              if (object != null) {
                WorldScreen.getInstance().removeObject(object);
              }
              break;
            }
            // Action 3 is accepted with no effect.
            case 3:
              break;
            case 4: {
              // Action 4 positions NPCs (object type 4) through placeAt; an unknown NPC triggers
              // the same data request as an unknown player.
              if (objectType == 4) {
                if (object == null) {
                  PlayerPositionSync npc = new PlayerPositionSync();
                  npc.id = objectId;
                  npc.setPosition(reader.readInt(), reader.readInt());
                  GameLauncher request = new GameLauncher(1026);
                  request.writeBoolean(true);
                  request.writeByte((byte)4);
                  request.writeLong(npc.id);
                  request.writeBoolean(false);
                  request.send();
                  return;
                }
                if (object instanceof PlayerPositionSync) {
                  ((PlayerPositionSync)object).placeAt(reader.readInt(), reader.readInt());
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
              // found is treated as a MapActor.
              if (object != GameState.cursor) {
                ((MapActor)object).level = reader.readShort();
              }
              break;
            }
            case 6: {
              if (object != null && object != GameState.cursor) {
                ((MapActor)object).showBadge = reader.readBoolean();
              }
              break;
            }
            case 7: {
              if (object != null && object != GameState.cursor) {
                ((MapActor)object).kind = reader.readByte();
              }
              break;
            }
            case 9: {
              if (object != null && object != GameState.cursor) {
                ((MapActor)object).vipLevel = reader.readByte();
              }
              break;
            }
            default:
              break;
          }
          break;
        }
        case 1018: {
          // Start of a map change: triggerMap stays null and busy stays true until the next
          // 1001.
          GameState.cursor.triggerMap = null;
          GameState.cursor.busy = true;
          // Clears the canvas wait indicator before the loading screen takes over.
          this.screens.setWaiting(false);
          // The loading text is split at '\n' and to a width of screenWidth - 10; on a 240-wide
          // screen that width is 230.
          WorldScreen.loadingLines = UiDrawUtil.wrapText(Settings.smallFont, reader.readString(), '\n', Settings.screenWidth - 10);
          // All panels are removed, WorldScreen is put in state 1 and pushed as the only panel,
          // then its menu is reset. 3000 and 3002 repeat this reset pattern.
          this.screens.removeFrom(0, true);
          WorldScreen.switchState((byte)1);
          this.screens.pushPanel(WorldScreen.getInstance());
          WorldScreen.getInstance().resetMenu();
          break;
        }
        case 1026: {
          // Each entity is preceded by a true flag and a false flag ends the list, so an empty
          // batch is one false byte.
          while (reader.readBoolean()) {
            readEntityUpdate(reader);
          }
          // After the batch, the keys queued in Settings.pendingKeys are sent once as one command
          // list and requestsPending is cleared; the key list itself is copied, not emptied.
          if (Settings.requestsPending && Settings.pendingKeys.size() > 0) {
            StringPair[] requests = new StringPair[Settings.pendingKeys.size()];
            Settings.pendingKeys.copyInto(requests);
            StartGame.getScreen().sendCommandList((byte)0, (byte)3, 1, 1, 3, requests);
            Settings.requestsPending = false;
          }
          break;
        }
        case 1029: {
          // Updates the icon of listed buildings, looked up as object type 2 by id.
          byte count = reader.readByte();
          for (int i = 0; i < count; i++) {
            long id = reader.readLong();
            Widget obj = WorldScreen.getInstance().findObject((byte)2, id);
            if (obj != null) {
              ((BuildingObject)obj).icon = reader.readByte();
            }
          }
          break;
        }
        case 1036: {
          long id = reader.readLong();
          GameState.getInstance();
          // setServerTime in 3002 stores the same value that is saved as playerId, so this compare
          // skips messages about the local player.
          if (id != GameState.getServerTime()) {
            // The found object is cast to MapActor, so only player ids are expected here.
            MapActor player = (MapActor)WorldScreen.getInstance().findObject((byte)0, id);
            if (player != null) {
              player.following = reader.readBoolean();
            }
          }
          break;
        }
        case 1037: {
          MailScreen aboutDialog = new MailScreen();
          // The dialog title is fixed; only the body comes from the message.
          aboutDialog.showText("Quem Somos", reader.readString());
          this.screens.pushPanel(aboutDialog);
          break;
        }
        case 1042: {
          // The sprite is reloaded from the message, then setValue is called with the cursor's
          // current sequenceId.
          GameState.cursor.sprite.readFrom(reader);
          GameState.cursor.sprite.setValue(GameState.cursor.sequenceId);
          break;
        }
        case 1044: {
          // WaitScreen takes the reader and parses the rest of the message itself.
          this.screens.pushPanel(new WaitScreen(reader, "visualiza\u00e7\u00e3o"));
          break;
        }
        case 1045: {
          // Confirmation dialog: the text comes first, then an int id that the confirm option
          // carries with kind -6; cancel carries kind -100. 1101, 3607, 5033, 5035, 5037, 9015 and
          // 9022 build the same two options with other kind codes; only this one sets visible to
          // false on the confirm option.
          MessageBox dialog = new MessageBox(null, reader.readString());
          ItemData2 confirmAction = new ItemData2();
          ItemData2 cancelAction = new ItemData2();
          confirmAction.name = "";
          confirmAction.kind = -6;
          confirmAction.id = reader.readInt();
          confirmAction.visible = false;
          cancelAction.name = "";
          cancelAction.kind = -100;
          dialog.setSoftKeyOptions(confirmAction, cancelAction);
          dialog.setSoftKeyMode((byte)5);
          GameCanvas.getInstance().pushPanel(dialog);
          break;
        }
        case 1101: {
          // A non-negative target id means a confirm request with its text; a negative id is
          // followed by a text only, shown as a plain message.
          long targetId = reader.readLong();
          if (targetId >= 0L) {
            String msg = reader.readString();
            MessageBox dialog = new MessageBox(null, msg);
            ItemData2 confirmAction = new ItemData2();
            ItemData2 cancelAction = new ItemData2();
            confirmAction.name = "";
            // Kind -38 carries the long target id, unlike 1045, which carries an int id.
            confirmAction.kind = -38;
            confirmAction.id = targetId;
            cancelAction.name = "";
            cancelAction.kind = -100;
            dialog.setSoftKeyOptions(confirmAction, cancelAction);
            dialog.setSoftKeyMode((byte)5);
            GameCanvas.getInstance().pushPanel(dialog);
            break;
          }
          PetScreen.showMessage(null, reader.readString(), (byte)-1);
          break;
        }
        case 1102: {
          // On success, filterPets is searched from the end for ItemPanel.pendingRemoveId. If
          // nothing matches, the message is shown and handling ends there. If an entry matches, it
          // is removed and the pending id is reset to -1. Either way the trailing message is read
          // exactly once.
          if (reader.readBoolean()) {
            // When the top panel is not an ItemPanel, a success goes straight to the trailing
            // message without touching any list.
            if (this.screens.peekTop() instanceof ItemPanel) {
              ItemPanel panel = (ItemPanel)this.screens.peekTop();
              int index = panel.filterPets.size();
              do {
                if (--index < 0) {
                  PetScreen.showMessage("", reader.readString(), (byte)-1);
                  return;
                }
              } while (((ItemData2)panel.filterPets.get(index)).id != ItemPanel.pendingRemoveId);
              panel.filterPets.remove(index);
              ItemPanel.pendingRemoveId = -1L;
            }
          }
          PetScreen.showMessage("", reader.readString(), (byte)-1);
          break;
        }
        case 1105: {
          byte value = reader.readByte();
          GameState.getInstance();
          // setMoveStep is static, so the value applies to PlayerSprite as a whole rather than to
          // the cursor alone.
          PlayerSprite.setMoveStep(value);
          break;
        }
        case 1106: {
          GameState.getInstance();
          // Two flags in order: the cursor's flagged state, then the monster marker switch.
          GameState.cursor.flagged = reader.readBoolean();
          // MonsterActor.showMarker is static, so it applies to every MonsterActor at once.
          MonsterActor.showMarker = reader.readBoolean();
          break;
        }
        case 2101: {
          // On success the item id follows the result flag; on failure only the trailing text
          // remains.
          if (reader.readBoolean()) {
            long itemId = reader.readLong();
            // The confirmed item is looked for in the ItemPanel on top or, when another panel is
            // above it, in the one second from the top; stackSize() > 1 guards that second lookup.
            if (this.screens.peekTop() instanceof ItemPanel) {
              ItemPanel panel = (ItemPanel)this.screens.peekTop();
              // If the confirmed item is the selected one, it moves into stashList and leaves
              // equipList; otherwise moveById moves the entry with that id over.
              if (GameState.getInstance().selectedItem != null && GameState.getInstance().selectedItem.id == itemId) {
                ItemPanel.addItemTo(GameState.getInstance().selectedItem, panel.stashList);
                ItemPanel.removeSelected(panel.equipList);
              } else {
                ItemPanel.moveById(itemId, panel.stashList, panel.equipList);
              }
              // selectedItem is cleared whenever an ItemPanel was found, whether or not the id
              // matched.
              GameState.getInstance().selectedItem = null;
            } else if (this.screens.stackSize() > 1 && this.screens.getItem(this.screens.stackSize() - 2) instanceof ItemPanel) {
              ItemPanel panel = (ItemPanel)this.screens.getItem(this.screens.stackSize() - 2);
              if (GameState.getInstance().selectedItem != null && GameState.getInstance().selectedItem.id == itemId) {
                ItemPanel.addItemTo(GameState.getInstance().selectedItem, panel.stashList);
                ItemPanel.removeSelected(panel.equipList);
              } else {
                ItemPanel.moveById(itemId, panel.stashList, panel.equipList);
              }
              GameState.getInstance().selectedItem = null;
            }
          }
          // The result text ends every 2101 and is read on both outcomes.
          PetScreen.showMessage(null, reader.readString(), (byte)20);
          break;
        }
        case 2102: {
          // Result 1 carries a full entry: it is added to stashList, its id leaves equipList,
          // and then the top panel is closed. Any other result carries only a text, shown in an
          // InputForm ticker if one is on top.
          if (reader.readByte() == 1) {
            ItemData2 item = new ItemData2();
            item.id = reader.readLong();
            item.name = reader.readString();
            // male is true only for the byte 1; any other value gives false.
            if (reader.readByte() == 1) {
              item.male = true;
            } else {
              item.male = false;
            }
            item.level = reader.readInt();
            item.shape = reader.readByte();
            item.online = reader.readBoolean();
            if (this.screens.peekTop() instanceof ItemPanel) {
              ItemPanel panel = (ItemPanel)this.screens.peekTop();
              ItemPanel.addItemTo(item, panel.stashList);
              ItemPanel.removeById(item.id, panel.equipList);
            } else if (this.screens.getItem(this.screens.stackSize() - 2) instanceof ItemPanel) {
              ItemPanel panel = (ItemPanel)this.screens.getItem(this.screens.stackSize() - 2);
              ItemPanel.addItemTo(item, panel.stashList);
              ItemPanel.removeById(item.id, panel.equipList);
            }
            // The top panel is popped whether or not an ItemPanel was found in either position.
            this.screens.popPanel();
            PetScreen.showMessage(null, reader.readString(), (byte)20);
            break;
          }
          if (this.screens.peekTop() instanceof InputForm) {
            ((InputForm)this.screens.peekTop()).showTicker(reader.readString());
          }
          break;
        }
        case 2103:
        // 2103 and 3025 are accepted and ignored.
        case 3025:
          break;
        case 2104: {
          // Result 1 removes the selected entry from stashList of the ItemPanel on top or second
          // from top; the text is shown on every result.
          if (reader.readByte() == 1) {
            if (this.screens.peekTop() instanceof ItemPanel) {
              ItemPanel panel = (ItemPanel)this.screens.peekTop();
              ItemPanel.removeSelected(panel.stashList);
            } else if (this.screens.getItem(this.screens.stackSize() - 2) instanceof ItemPanel) {
              ItemPanel panel = (ItemPanel)this.screens.getItem(this.screens.stackSize() - 2);
              ItemPanel.removeSelected(panel.stashList);
            }
          }
          PetScreen.showMessage(null, reader.readString(), (byte)20);
          break;
        }
        case 2121: {
          // Panels from index 1 up are removed, leaving the base panel, before the enemy list is
          // pushed over it.
          this.screens.removeFrom(1, true);
          ObjectList enemyList = new ObjectList();
          // Two sections with the same entry layout follow: online enemies, then offline ones;
          // online is set from the section, not read from the stream, while locked is read per
          // entry.
          byte count = reader.readByte();
          for (int i = 0; i < count; i++) {
            ItemData2 enemyAction = new ItemData2();
            enemyAction.id = reader.readLong();
            enemyAction.name = reader.readString();
            if (reader.readByte() == 1) {
              enemyAction.male = true;
            } else {
              enemyAction.male = false;
            }
            enemyAction.level = reader.readInt();
            enemyAction.shape = reader.readByte();
            enemyAction.online = true;
            enemyAction.locked = reader.readBoolean();
            enemyList.add(enemyAction);
          }
          byte offlineCount = reader.readByte();
          for (int i = 0; i < offlineCount; i++) {
            ItemData2 enemyAction = new ItemData2();
            enemyAction.id = reader.readLong();
            enemyAction.name = reader.readString();
            if (reader.readByte() == 1) {
              enemyAction.male = true;
            } else {
              enemyAction.male = false;
            }
            enemyAction.level = reader.readInt();
            enemyAction.shape = reader.readByte();
            enemyAction.online = false;
            enemyAction.locked = reader.readBoolean();
            enemyList.add(enemyAction);
          }
          ItemList enemyMenu = new ItemList("lista de inimigos");
          enemyMenu.setProvider(enemyList);
          MailScreen enemyListScreen = new MailScreen();
          // Mode 16 marks the MailScreen as the enemy list.
          enemyListScreen.setMode((byte)16);
          enemyListScreen.open("lista de inimigos", enemyMenu);
          this.screens.pushPanel(enemyListScreen);
          break;
        }
        case 2122: {
          if (reader.readBoolean()) {
            // The flag is read before the id and becomes the matching item's locked state.
            boolean enabled = reader.readBoolean();
            long itemId = reader.readLong();
            // selectedItem is updated only when the item id matches. When no ItemPanel is on top
            // or second from top, a MailScreen in either position is accepted instead.
            if (!(this.screens.peekTop() instanceof ItemPanel)
                && (this.screens.stackSize() < 2 || !(this.screens.getItem(this.screens.stackSize() - 2) instanceof ItemPanel))) {
              if ((this.screens.peekTop() instanceof MailScreen
                  || this.screens.stackSize() >= 2
                      && this.screens.getItem(this.screens.stackSize() - 2) instanceof MailScreen)
                  && GameState.getInstance().selectedItem != null
                  && GameState.getInstance().selectedItem.id == itemId) {
                GameState.getInstance().selectedItem.locked = enabled;
                GameState.getInstance().selectedItem = null;
              }
            } else if (GameState.getInstance().selectedItem != null
                && GameState.getInstance().selectedItem.id == itemId) {
              GameState.getInstance().selectedItem.locked = enabled;
              GameState.getInstance().selectedItem = null;
            }
          }
          PetScreen.showMessage(null, reader.readString(), (byte)20);
          break;
        }
        case 2152: {
          // Reverse of 2101: the selected item goes into equipList and leaves stashList, and
          // selectedItem is cleared only when its id matches.
          if (reader.readBoolean()) {
            long itemId = reader.readLong();
            if (this.screens.peekTop() instanceof ItemPanel) {
              ItemPanel panel = (ItemPanel)this.screens.peekTop();
              if (GameState.getInstance().selectedItem != null && GameState.getInstance().selectedItem.id == itemId) {
                ItemPanel.addItemTo(GameState.getInstance().selectedItem, panel.equipList);
                ItemPanel.removeSelected(panel.stashList);
                GameState.getInstance().selectedItem = null;
              }
            } else if (this.screens.getItem(this.screens.stackSize() - 2) instanceof ItemPanel) {
              ItemPanel panel = (ItemPanel)this.screens.getItem(this.screens.stackSize() - 2);
              if (GameState.getInstance().selectedItem != null && GameState.getInstance().selectedItem.id == itemId) {
                ItemPanel.addItemTo(GameState.getInstance().selectedItem, panel.equipList);
                ItemPanel.removeSelected(panel.stashList);
                GameState.getInstance().selectedItem = null;
              }
            }
          }
          PetScreen.showMessage(null, reader.readString(), (byte)20);
          break;
        }
        case 2153: {
          // Success removes the selected item from equipList without adding it anywhere;
          // selectedItem is cleared only on a match.
          if (reader.readBoolean()) {
            long itemId = reader.readLong();
            if (this.screens.peekTop() instanceof ItemPanel) {
              ItemPanel panel = (ItemPanel)this.screens.peekTop();
              if (GameState.getInstance().selectedItem != null && GameState.getInstance().selectedItem.id == itemId) {
                ItemPanel.removeSelected(panel.equipList);
                GameState.getInstance().selectedItem = null;
              }
            } else if (this.screens.getItem(this.screens.stackSize() - 2) instanceof ItemPanel) {
              ItemPanel panel = (ItemPanel)this.screens.getItem(this.screens.stackSize() - 2);
              if (GameState.getInstance().selectedItem != null && GameState.getInstance().selectedItem.id == itemId) {
                ItemPanel.removeSelected(panel.equipList);
                GameState.getInstance().selectedItem = null;
              }
            }
          }
          PetScreen.showMessage(null, reader.readString(), (byte)20);
          break;
        }
        case 2191: {
          // The panel is new, so the null-or-clear checks below matter only if the constructor
          // already creates these lists.
          ItemPanel relationPanel = new ItemPanel(37);
          ItemList[] tabs = new ItemList[3];
          if (relationPanel.stashList == null) {
            relationPanel.stashList = new ObjectList();
          } else {
            relationPanel.stashList.clear();
          }
          if (relationPanel.equipList == null) {
            relationPanel.equipList = new ObjectList();
          } else {
            relationPanel.equipList.clear();
          }
          if (relationPanel.bagList == null) {
            relationPanel.bagList = new ObjectList();
          } else {
            relationPanel.bagList.clear();
          }
          // Six sections in fixed order: online then offline friends into stashList, online then
          // offline blacklist into equipList, online then offline enemies into bagList. Only the
          // enemy sections (type 3) carry a locked flag per entry.
          readEntries(reader, relationPanel.stashList, true, 1);
          readEntries(reader, relationPanel.stashList, false, 1);
          readEntries(reader, relationPanel.equipList, true, 2);
          readEntries(reader, relationPanel.equipList, false, 2);
          readEntries(reader, relationPanel.bagList, true, 3);
          readEntries(reader, relationPanel.bagList, false, 3);
          // Tab labels match the three lists: friends, blacklist and enemies.
          tabs[0] = new ItemList("amigos");
          tabs[0].setProvider(relationPanel.stashList);
          tabs[1] = new ItemList("lista negra");
          tabs[1].setProvider(relationPanel.equipList);
          tabs[2] = new ItemList("inimigo");
          tabs[2].setProvider(relationPanel.bagList);
          relationPanel.setCaption("lista de Rela\u00e7\u00f5es");
          relationPanel.setTabs(tabs);
          this.screens.pushPanel(relationPanel);
          break;
        }
        case 3000: {
          // Result 1 resets the UI to WorldScreen and arms pendingRefresh for the following 3003;
          // any other result carries a message.
          if (reader.readByte() == 1) {
            this.screens.removeFrom(0, true);
            WorldScreen.switchState((byte)1);
            this.screens.pushPanel(WorldScreen.getInstance());
            this.pendingRefresh = true;
            // The saved nickname is dropped once the login result succeeds.
            PaperCreator.savedNickname = null;
            break;
          }
          MessageBox dialog = new MessageBox(null, reader.readString());
          this.screens.pushPanel(dialog);
          break;
        }
        case 3002: {
          // Status 0 returns to the connect screen with a message, status 1 is a full login, and
          // any other status reads nothing more.
          byte status = reader.readByte();
          if (status == 0) {
            this.screens.removeFrom(0, true);
            this.screens.pushPanel(ConnectScreen.getInstance());
            MessageBox dialog = new MessageBox(null, reader.readString());
            GameCanvas.getInstance().pushPanel(dialog);
            break;
          }
          if (status == 1) {
            // resetState runs before any field of the new session is read, so the values read
            // below are not wiped by it.
            Settings.hasPendingInput = false;
            Settings.isPaused = false;
            resetState();
            GameCanvas.getInstance().setWaiting(false);
            WorldScreen bootstrap = WorldScreen.getInstance();
            WorldScreen.switchState((byte)1);
            this.screens.removeFrom(0, true);
            this.screens.pushPanel(bootstrap);
            // The first long is the player id: it is stored through setServerTime, copied to
            // lastTickTime and saved as the playerId record.
            GameState.getInstance().setServerTime(reader.readLong());
            GameState.getInstance();
            Settings.lastTickTime = GameState.getServerTime();
            // store the id big-endian
            byte[] idBytes = new byte[8];
            // Byte k holds the bits from 56 - 8k down; for the id 0x0102030405060708 the record is
            // 01 02 03 04 05 06 07 08.
            idBytes[0] = (byte)(int)(Settings.lastTickTime >>> 56 & 255L);
            idBytes[1] = (byte)(int)(Settings.lastTickTime >>> 48 & 255L);
            idBytes[2] = (byte)(int)(Settings.lastTickTime >>> 40 & 255L);
            idBytes[3] = (byte)(int)(Settings.lastTickTime >>> 32 & 255L);
            idBytes[4] = (byte)(int)(Settings.lastTickTime >>> 24 & 255L);
            idBytes[5] = (byte)(int)(Settings.lastTickTime >>> 16 & 255L);
            idBytes[6] = (byte)(int)(Settings.lastTickTime >>> 8 & 255L);
            idBytes[7] = (byte)(int)(Settings.lastTickTime & 255L);
            RecordStoreUtil.saveRecord("playerId", idBytes);
            GameState.statusMessage = reader.readString();
            GameState.faction = reader.readByte();
            // The job byte selects the first altItems entry whose shape equals it; if none
            // matches, activeItem keeps its earlier value.
            byte job = reader.readByte();
            for (int i = 0; i < GameState.altItems.length; i++) {
              if (job == GameState.altItems[i].shape) {
                GameState.getInstance().activeItem = GameState.altItems[i];
                break;
              }
            }
            // The guild name is present only when the flag byte is non-zero; otherwise statusText
            // keeps its old value.
            if ((GameState.guildFlag = reader.readByte()) != 0) {
              GameState.statusText = reader.readString();
            }
            // Stats follow in fixed order: hp, maxHp, mp, maxMp, level, exp, maxExp, then the
            // colour index and the sprite data. The level is sent as an int and narrowed to short,
            // so 70000 would be stored as 4464.
            GameState.hp = reader.readInt();
            GameState.maxHp = reader.readInt();
            GameState.mp = reader.readInt();
            GameState.maxMp = reader.readInt();
            GameState.level = (short)reader.readInt();
            GameState.exp = reader.readInt();
            GameState.maxExp = reader.readInt();
            GameState.cursor.colorIndex = reader.readByte();
            GameState.cursor.sprite.readFrom(reader);
          }
          break;
        }
        case 3003: {
          // All 13 slots are rebuilt from defaults (id -1, category 26, flag 0, count 1): 12
          // equipment slots are read in the order of Settings.slotOrderB, then index 12 holds a
          // separate item of category 38.
          GameState.equipment = new ItemData2[13];
          for (int i = 0; i < 13; i++) {
            GameState.equipment[i] = new ItemData2();
            GameState.equipment[i].id = -1L;
            GameState.equipment[i].category = 26;
            GameState.equipment[i].flag = 0;
            GameState.equipment[i].count = 1;
          }
          for (int i = 0; i < 12; i++) {
            // slotOrderB maps the i-th item sent to its array index, and slotOrderA maps that
            // index to the slot value stored in the item; slotOrderB values have to lie within
            // 0..12.
            byte slot = Settings.slotOrderB[i];
            GameState.equipment[slot].id = reader.readLong();
            // A negative id marks an empty slot, and no further fields follow it in the stream.
            if (GameState.equipment[slot].id >= 0L) {
              GameState.equipment[slot].name = reader.readString();
              GameState.equipment[slot].category = 26;
              GameState.equipment[slot].slot = Settings.slotOrderA[slot];
              GameState.equipment[slot].stat = reader.readInt();
              GameState.equipment[slot].quality = reader.readByte();
              GameState.equipment[slot].flag = 1;
              GameState.equipment[slot].subType = reader.readByte();
              GameState.equipment[slot].kind = reader.readInt();
              GameState.equipment[slot].count = 1;
              // The sent icon name is turned into a path by ServerMessageHandler.toImagePath.
              GameState.equipment[slot].iconPath = ServerMessageHandler.toImagePath(reader.readString());
              GameState.equipment[slot].shape = reader.readByte();
            } else {
              GameState.equipment[slot].id = -1L;
              GameState.equipment[slot].slot = Settings.slotOrderA[slot];
              GameState.equipment[slot].category = 26;
              GameState.equipment[slot].flag = 0;
              GameState.equipment[slot].count = 1;
            }
          }
          GameState.equipment[12].id = reader.readLong();
          if (GameState.equipment[12].id >= 0L) {
            GameState.equipment[12].name = reader.readString();
            GameState.equipment[12].category = 38;
            // Index 12 always gets slot -2 and category 38, filled or empty.
            GameState.equipment[12].slot = -2;
            GameState.equipment[12].stat = reader.readInt();
            GameState.equipment[12].quality = reader.readByte();
            GameState.equipment[12].flag = 1;
            GameState.equipment[12].subType = reader.readByte();
            GameState.equipment[12].kind = reader.readInt();
            GameState.equipment[12].count = 1;
            GameState.equipment[12].iconPath = ServerMessageHandler.toImagePath(reader.readString());
            GameState.equipment[12].shape = reader.readByte();
          } else {
            GameState.equipment[12].id = -1L;
            GameState.equipment[12].slot = -2;
            GameState.equipment[12].category = 38;
            GameState.equipment[12].flag = 0;
            GameState.equipment[12].count = 1;
          }
          // Player skills and then monster skills follow, each as a count byte and that many state
          // and name pairs; 3042 uses the same layout.
          ItemData2[] playerSkills = new ItemData2[reader.readByte()];
          for (int i = 0; i < playerSkills.length; i++) {
            playerSkills[i] = new ItemData2();
            playerSkills[i].state = reader.readByte();
            playerSkills[i].name = reader.readString();
          }
          GameState.getInstance();
          GameState.playerSkills = playerSkills;
          ItemData2[] monsterSkills = new ItemData2[reader.readByte()];
          for (int i = 0; i < monsterSkills.length; i++) {
            monsterSkills[i] = new ItemData2();
            monsterSkills[i].state = reader.readByte();
            monsterSkills[i].name = reader.readString();
          }
          GameState.getInstance();
          GameState.monsterSkills = monsterSkills;
          // Tasks go through GameState.addToPending without any list being cleared here;
          // resetState is what empties taskList. 4000 and 4002 later look tasks up by their int
          // id.
          byte taskCount = reader.readByte();
          for (int i = 0; i < taskCount; i++) {
            ItemData2 task = new ItemData2();
            task.id = reader.readInt();
            task.name = reader.readString();
            task.iconPath = reader.readString();
            task.level = reader.readShort();
            task.status = reader.readByte();
            task.category = reader.readByte();
            task.kind = reader.readByte();
            task.grade = reader.readByte();
            task.minValue = reader.readInt();
            task.maxValue = reader.readInt();
            task.phase = reader.readByte();
            task.extra = reader.readString();
            GameState.getInstance();
            GameState.addToPending(task);
          }
          // The info screen is reset before loadBindings fills it.
          ShortcutPanel.getInstance().buildLayout();
          ShortcutPanel.getInstance();
          ShortcutPanel.loadBindings(reader);
          // Three session settings close the role data before the one-time shortcut defaults.
          Settings.mode = reader.readByte();
          Settings.phase = reader.readByte();
          Settings.statusText = reader.readString();
          // ShortcutPanel.assignDefaults runs only for the first 3003 after a successful 3000.
          if (this.pendingRefresh) {
            ShortcutPanel.getInstance().assignDefaults();
          }
          this.pendingRefresh = false;
          // Unless a menu is open, a command pair is sent once the role data is applied.
          if (!Settings.inMenu) {
            StartGame.getScreen().sendCommandPair((byte)0, (byte)3, 1, 1);
          }
          break;
        }
        case 3005:
          // GameState parses the role skill data itself.
          GameState.readRoleSkills(reader);
          break;
        case 3006: {
          GameState.getInstance();
          // Level-up: here the level arrives as a short, while 3002 and 3013 read it as an int and
          // narrow it.
          GameState.level = reader.readShort();
          GameState.getInstance();
          GameState.exp = reader.readInt();
          GameState.getInstance();
          GameState.maxExp = reader.readInt();
          GameState.getInstance();
          GameState.hp = reader.readInt();
          GameState.getInstance();
          GameState.maxHp = reader.readInt();
          GameState.getInstance();
          GameState.mp = reader.readInt();
          GameState.getInstance();
          GameState.maxMp = reader.readInt();
          GameState.cursor.showLevelUp = true;
          // The text is split at '\n' with a width of 10000000, far wider than any screen, and
          // shown with the level-up flag set.
          GameState.cursor.messages = UiDrawUtil.wrapText(Settings.smallFont, reader.readString(), '\n', 10000000);
          break;
        }
        case 3007:
          // 3007 to 3013 each carry one value and overwrite only that field.
          GameState.hp = reader.readInt();
          break;
        case 3008:
          GameState.maxHp = reader.readInt();
          break;
        case 3009:
          GameState.mp = reader.readInt();
          break;
        case 3010:
          GameState.maxMp = reader.readInt();
          break;
        case 3011:
          GameState.exp = reader.readInt();
          break;
        case 3012:
          GameState.maxExp = reader.readInt();
          break;
        case 3013:
          GameState.level = (short)reader.readInt();
          break;
        case 3014:
          PetScreen.showMessage(null, reader.readString(), (byte)0);
          break;
        case 3015: {
          // Result 1 carries another player's profile; any other result carries a text only.
          if (reader.readByte() == 1) {
            long playerId = reader.readLong();
            byte viewType = reader.readByte();
            byte job = reader.readByte();
            String playerName = reader.readString();
            byte rank = reader.readByte();
            String guild = reader.readString();
            // Equipment uses 13 slots: the first 12 are placed through slotOrderB and the 13th
            // goes to index 12, and a slot with a negative id has no name in the stream.
            ItemData2[] equipment = new ItemData2[13];
            for (int i = 0; i < equipment.length; i++) {
              equipment[i] = new ItemData2();
            }
            for (int i = 0; i < 13; i++) {
              byte slot;
              if (i < 12) {
                slot = Settings.slotOrderB[i];
              } else {
                slot = (byte)i;
              }
              equipment[slot].id = reader.readLong();
              if (equipment[slot].id >= 0L) {
                equipment[slot].name = reader.readString();
              }
            }
            String extra = reader.readString();
            PetScreen profile = new PetScreen();
            // The profile reads its own section before it is opened.
            profile.readFrom(reader);
            // setTitleRole is called with viewType before openPet and with rank after it.
            profile.setTitleRole(viewType);
            profile.openPet(playerId, job, playerName, guild, equipment, extra);
            profile.setTitleRole(rank);
            this.screens.pushPanel(profile);
            break;
          }
          PetScreen.showMessage(null, reader.readString(), (byte)20);
          break;
        }
        case 3018: {
          // Pet fields arrive as a count of tagged values: tag 0 maxHp, 1 hp, 2 level (short), 3
          // name, 4 a string that is read and dropped; other tags read nothing.
          byte fieldCount = reader.readByte();
          // The key is taken from activePetEntry only while it is still negative.
          if (GameState.petInfo.key < 0L) {
            GameState.petInfo.key = GameState.activePetEntry.id;
          }
          for (int i = 0; i < fieldCount; i++) {
            switch (reader.readByte()) {
              case 0:
                GameState.petInfo.maxHp = reader.readInt();
                break;
              case 1:
                GameState.petInfo.hp = reader.readInt();
                break;
              case 2:
                GameState.petInfo.level = reader.readShort();
                break;
              case 3:
                GameState.petInfo.name = reader.readString();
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
          GameState.cursor.colorIndex = reader.readByte();
          break;
        case 3032:
          // The combat mode is set before loadGameState reads the data; 3509 follows the same
          // order with loadPlayerState.
          SettingsMenu.getInstance().setMode(SettingsMenu.MODE_COMBAT);
          SettingsMenu.getInstance().loadGameState(reader);
          break;
        case 3035:
          // Four pool values in order: hp, maxHp, mp, maxMp.
          GameState.hp = reader.readInt();
          GameState.maxHp = reader.readInt();
          GameState.mp = reader.readInt();
          GameState.maxMp = reader.readInt();
          break;
        case 3041:
          // Colour index followed by the two maximum pools, with current values left as they are.
          GameState.cursor.colorIndex = reader.readByte();
          GameState.maxHp = reader.readInt();
          GameState.maxMp = reader.readInt();
          break;
        case 3042: {
          // Same layout as the skill lists in 3003; when an alertBox is open, each list is also
          // passed to it right after being stored.
          ItemData2[] playerSkills = new ItemData2[reader.readByte()];
          for (int i = 0; i < playerSkills.length; i++) {
            playerSkills[i] = new ItemData2();
            playerSkills[i].state = reader.readByte();
            playerSkills[i].name = reader.readString();
          }
          GameState.getInstance();
          GameState.playerSkills = playerSkills;
          if (WorldScreen.alertBox != null) {
            WorldScreen.alertBox.updateItems(playerSkills);
          }
          ItemData2[] monsterSkills = new ItemData2[reader.readByte()];
          for (int i = 0; i < monsterSkills.length; i++) {
            monsterSkills[i] = new ItemData2();
            monsterSkills[i].state = reader.readByte();
            monsterSkills[i].name = reader.readString();
          }
          GameState.getInstance();
          GameState.monsterSkills = monsterSkills;
          if (WorldScreen.alertBox != null) {
            WorldScreen.alertBox.updateMenuItems(monsterSkills);
          }
          break;
        }
        case 3506:
          PetScreen.showMessage(null, reader.readString(), (byte)-1);
          break;
        case 3507: {
          // All four lists are replaced by new ObjectLists, so anything still holding the old
          // lists keeps the old contents.
          ItemPanel.skillInfo = reader.readString();
          GameState.combatSkills = new ObjectList();
          GameState.guardSkills = new ObjectList();
          GameState.auxSkills = new ObjectList();
          GameState.rewardSkills = new ObjectList();
          int combatCount = reader.readInt();
          for (int i = 0; i < combatCount; i++) {
            ItemData2 specialtyItem = new ItemData2();
            specialtyItem.entryId = reader.readInt();
            specialtyItem.name = reader.readString();
            specialtyItem.cost = reader.readInt();
            specialtyItem.unlocked = reader.readBoolean();
            GameState.combatSkills.add(specialtyItem);
          }
          int guardCount = reader.readInt();
          for (int i = 0; i < guardCount; i++) {
            ItemData2 specialtyItem = new ItemData2();
            specialtyItem.entryId = reader.readInt();
            specialtyItem.name = reader.readString();
            specialtyItem.cost = reader.readInt();
            specialtyItem.unlocked = reader.readBoolean();
            GameState.guardSkills.add(specialtyItem);
          }
          int auxCount = reader.readInt();
          for (int i = 0; i < auxCount; i++) {
            ItemData2 specialtyItem = new ItemData2();
            specialtyItem.entryId = reader.readInt();
            specialtyItem.name = reader.readString();
            specialtyItem.cost = reader.readInt();
            specialtyItem.unlocked = reader.readBoolean();
            GameState.auxSkills.add(specialtyItem);
          }
          int rewardCount = reader.readInt();
          // Reward entries carry only an id and a name, without cost or unlocked flag.
          for (int i = 0; i < rewardCount; i++) {
            ItemData2 specialtyItem = new ItemData2();
            specialtyItem.entryId = reader.readInt();
            specialtyItem.name = reader.readString();
            GameState.rewardSkills.add(specialtyItem);
          }
          // skillPoints ends the message.
          GameState.skillPoints = reader.readInt();
          break;
        }
        case 3508: {
          byte listType = reader.readByte();
          int entryId = reader.readInt();
          // List types 1 to 3 select the combat, guard or aux list; any other type changes
          // nothing, and the rest of the message is still read.
          if (listType == 1) {
            int index = GameState.combatSkills.size();
            while (--index >= 0) {
              ItemData2 entry = (ItemData2)GameState.combatSkills.get(index);
              // Every entry with this entryId is unlocked, not only the first one found.
              if (entry.entryId == entryId) {
                entry.unlocked = true;
              }
            }
          } else if (listType == 2) {
            int index = GameState.guardSkills.size();
            while (--index >= 0) {
              ItemData2 entry = (ItemData2)GameState.guardSkills.get(index);
              if (entry.entryId == entryId) {
                entry.unlocked = true;
              }
            }
          } else if (listType == 3) {
            int index = GameState.auxSkills.size();
            while (--index >= 0) {
              ItemData2 entry = (ItemData2)GameState.auxSkills.get(index);
              if (entry.entryId == entryId) {
                entry.unlocked = true;
              }
            }
          }
          ItemPanel.skillInfo = reader.readString();
          // An optional reward follows the info text and is appended to rewardSkills, which 3507
          // creates.
          if (reader.readBoolean()) {
            ItemData2 reward = new ItemData2();
            reward.entryId = reader.readInt();
            reward.name = reader.readString();
            GameState.rewardSkills.add(reward);
          }
          break;
        }
        case 3509:
          SettingsMenu.getInstance().setMode(SettingsMenu.MODE_COMBAT);
          SettingsMenu.getInstance().loadPlayerState(reader);
          break;
        case 3510: {
          // Success carries the new skill point total; failure carries a text.
          if (reader.readBoolean()) {
            GameState.skillPoints = reader.readInt();
            break;
          }
          PetScreen.showMessage(null, reader.readString(), (byte)-1);
          break;
        }
        case 3511: {
          ItemData2[] entries = new ItemData2[32];
          String title = reader.readString();
          byte count = reader.readByte();
          for (int i = 0; i < count; i++) {
            // two bytes combine into the slot index: high * 4 + low
            byte index = (byte)((reader.readByte() << 2) + reader.readByte());
            ItemData2 entry;
            // Worked example: the bytes 3 and 2 give index 14. An index outside 0..31 is still
            // parsed into a throwaway entry, so the stream stays aligned. A repeated index
            // overwrites the same entry. Indices never sent stay null in the array handed to
            // TalentMenu.
            if (index >= 0 && index < entries.length) {
              if (entries[index] == null) {
                entries[index] = new ItemData2();
              }
              entry = entries[index];
            } else {
              entry = new ItemData2();
            }
            entry.mark = index;
            entry.color = reader.readByte();
            entry.sizeX = reader.readInt();
            entry.name = reader.readString();
            entry.sizeY = reader.readInt();
            entry.dur = reader.readInt();
            boolean completed = reader.readBoolean();
            entry.atk = reader.readInt();
            entry.def = reader.readInt();
            entry.spd = reader.readInt();
            // An entry not completed is locked only when atk + def equals sizeY: atk 3, def 4 and
            // sizeY 7 locks it, sizeY 8 does not. A completed entry is always locked.
            if (!completed) {
              if (entry.atk + entry.def == entry.sizeY) {
                entry.locked = true;
              } else {
                entry.locked = false;
              }
            } else {
              entry.locked = completed;
            }
          }
          // The panel gets the array with its null gaps.
          GameCanvas.getInstance().pushPanel(new TalentMenu(entries, title));
          break;
        }
        case 3600:
          // Order: the map script is released and objects are hidden, WorldScreen is pushed in state
          // 1, the sub-screen is loaded from this message, and only then is state 3 entered.
          WorldScreen.tileMap.releaseScript();
          WorldScreen.tileMap.setShowObjects(false);
          WorldScreen.switchState((byte)1);
          this.screens.pushPanel(WorldScreen.getInstance());
          WorldScreen.getInstance().subScreen = BattleScreen.load(reader);
          WorldScreen.switchState((byte)3);
          break;
        case 3602:
          // 3602, 3603 and 3620 are ignored while no subScreen exists, and their fields stay
          // unread.
          if (WorldScreen.getInstance().subScreen != null) {
            WorldScreen.getInstance().subScreen.clearUnitFlag(reader.readByte(), reader.readLong());
          }
          break;
        case 3603:
          if (WorldScreen.getInstance().subScreen != null) {
            WorldScreen.getInstance().subScreen.readState(reader);
            // State 5 is set only after readState has parsed the new battle state.
            WorldScreen.getInstance().subScreen.setState(5);
          }
          break;
        case 3605:
        case 3606:
          PetScreen.showMessage(null, reader.readString(), (byte)20);
          break;
        case 3607: {
          // While a TimingBarScreen is on top the prompt is skipped and its text stays unread;
          // otherwise it is shown through pushDialog rather than pushPanel.
          if (!(this.screens.peekTop() instanceof TimingBarScreen)) {
            MessageBox dialog = new MessageBox(null, reader.readString());
            ItemData2 confirmAction = new ItemData2();
            ItemData2 cancelAction = new ItemData2();
            confirmAction.name = "";
            confirmAction.kind = -4;
            cancelAction.name = "";
            cancelAction.kind = -5;
            dialog.setSoftKeyOptions(confirmAction, cancelAction);
            dialog.setSoftKeyMode((byte)5);
            GameCanvas.getInstance().pushDialog(dialog, (short)150);
          }
          break;
        }
        case 3609:
          WorldScreen.getInstance().subScreen.handleKey(reader.readByte());
          PetScreen.showMessage(null, reader.readString(), (byte)0);
          break;
        case 3615:
          // Type-3 objects are created as WanderingSprite by readEntityUpdate, hence the cast; an
          // id not on the map leaves pendingReward null.
          BattleScreen.pendingReward = (WanderingSprite)WorldScreen.getInstance().findObject((byte)3, reader.readLong());
          break;
        case 3620:
          if (WorldScreen.getInstance().subScreen != null) {
            WorldScreen.getInstance().subScreen.clearUnitFlag(reader.readByte(), reader.readLong());
            // Two unit flags cleared in one message, each sent as a byte and a long.
            WorldScreen.getInstance().subScreen.clearUnitFlag(reader.readByte(), reader.readLong());
          }
          break;
        case 4000: {
          // Both ids arrive as ints and widen to long. An unknown old id creates a new task
          // through addToPending, which then takes the new id.
          long oldId = reader.readInt();
          long newId = reader.readInt();
          ItemData2 task = null;
          for (int i = 0; i < GameState.getInstance().taskList.size(); i++) {
            ItemData2 candidate = (ItemData2)GameState.getInstance().taskList.get(i);
            if (candidate.id == oldId) {
              task = candidate;
              break;
            }
          }
          if (task == null) {
            task = new ItemData2();
            GameState.getInstance();
            GameState.addToPending(task);
          }
          task.id = newId;
          // Field order differs from 3003: the level comes last here, and status is reset to 0
          // rather than read.
          task.name = reader.readString();
          task.iconPath = reader.readString();
          task.category = reader.readByte();
          task.kind = reader.readByte();
          task.grade = reader.readByte();
          task.minValue = reader.readInt();
          task.maxValue = reader.readInt();
          task.phase = reader.readByte();
          task.extra = reader.readString();
          task.level = reader.readShort();
          task.status = 0;
          // The shortcut layout is rebuilt and saved after every 4000.
          ShortcutPanel.getInstance().buildLayout();
          ShortcutPanel.getInstance();
          ShortcutPanel.saveBindings();
          break;
        }
        case 4002: {
          long taskId = reader.readInt();
          byte newPhase = reader.readByte();
          String text = reader.readString();
          // Only the first task with the id is updated; a change from phase 1 to phase 2 also puts
          // it on the shortcut bar, so 1→2 adds it while 2→2 or 0→2 do not.
          for (int i = 0; i < GameState.taskList.size(); i++) {
            ItemData2 task = (ItemData2)GameState.taskList.get(i);
            if (task.id == taskId) {
              byte oldPhase = task.phase;
              task.phase = newPhase;
              task.extra = text;
              if (oldPhase == 1 && newPhase == 2) {
                ShortcutPanel.getInstance().buildLayout();
                ShortcutPanel.getInstance().addToBar(task);
                ShortcutPanel.getInstance();
                ShortcutPanel.saveBindings();
              }
              return;
            }
          }
          break;
        }
        case 5004: {
          byte storeType = reader.readByte();
          short count = reader.readShort();
          short capacity = reader.readShort();
          // Type 0 applies the records without a panel and stores only the capacity; types 1 (mode
          // 2, bag counters) and 4 (mode 23, warehouse counters) build a three-tab panel; any
          // other type ends handling after the header.
          if (storeType == 0) {
            for (int i = 0; i < count; i++) {
              ServerMessageHandler.applyRecordUpdate(reader, storeType, null);
            }
            ItemPanel.storageCapacity = capacity;
            break;
          }
          if (storeType != 1 && storeType != 4) {
            break;
          }
          ItemPanel panel = null;
          if (storeType == 1) {
            panel = new ItemPanel(2);
            ItemPanel.bagUsed = count;
            ItemPanel.bagCapacity = capacity;
          } else if (storeType == 4) {
            panel = new ItemPanel(23);
            ItemPanel.warehouseUsed = count;
            ItemPanel.warehouseCapacity = capacity;
          }
          ItemList[] tabs = new ItemList[3];
          if (panel.bagItems != null) {
            panel.bagItems.clear();
          } else {
            panel.bagItems = new ObjectList();
          }
          if (panel.warehouseItems != null) {
            panel.warehouseItems.clear();
          } else {
            panel.warehouseItems = new ObjectList();
          }
          if (panel.allItems != null) {
            panel.allItems.clear();
          } else {
            panel.allItems = new ObjectList();
          }
          // applyRecordUpdate sorts each record into the panel lists. As 5007 and 5022 show,
          // category-26 entries live in warehouseItems, others in allItems, and bagItems holds all
          // of them.
          for (int i = 0; i < count; i++) {
            ServerMessageHandler.applyRecordUpdate(reader, storeType, panel);
          }
          // Tabs in order: whole list, supplies, equipment.
          tabs[0] = new ItemList("inteiro");
          tabs[0].setProvider(panel.bagItems);
          tabs[1] = new ItemList("suportes");
          tabs[1].setProvider(panel.allItems);
          tabs[2] = new ItemList("equipamento");
          tabs[2].setProvider(panel.warehouseItems);
          panel.setTabs(tabs);
          this.screens.pushPanel(panel);
          break;
        }
        case 5006:
          PetScreen.showMessage(null, reader.readString(), (byte)0);
          break;
        case 5007: {
          byte result = reader.readByte();
          String message = reader.readString();
          byte kind = reader.readByte();
          if (result == 1) {
            // On a successful use of kind 1, the used entry takes the pending count. At 0 or less,
            // the bag count drops by one. If an ItemPanel is on top, the entry also leaves its
            // type-26 or other list and bagItems.
            if (kind == 1 && ItemPanel.lastUsed != null) {
              // Example: pendingCount 0 with bagUsed 12 leaves the entry's count at 0 and bagUsed
              // at 11.
              ItemPanel.lastUsed.count = ItemPanel.pendingCount;
              if (ItemPanel.pendingCount <= 0) {
                ItemPanel.bagUsed--;
                if (this.screens.peekTop() instanceof ItemPanel) {
                  ItemPanel panel = (ItemPanel)this.screens.peekTop();
                  if (ItemPanel.lastUsed.category == 26) {
                    panel.warehouseItems.remove(ItemPanel.lastUsed);
                  } else {
                    panel.allItems.remove(ItemPanel.lastUsed);
                  }
                  panel.bagItems.remove(ItemPanel.lastUsed);
                }
              }
            }
            // lastUsed and pendingCount go back to null and -1 after every 5007, whatever the
            // result.
            ItemPanel.lastUsed = null;
            ItemPanel.pendingCount = -1;
          } else {
            ItemPanel.lastUsed = null;
            ItemPanel.pendingCount = -1;
          }
          PetScreen.showMessage(null, message, (byte)20);
          break;
        }
        case 5009: {
          // The leading byte is read and dropped before the text.
          reader.readByte();
          PetScreen.showMessage(null, reader.readString(), (byte)20);
          break;
        }
        case 5010: {
          byte storeType = reader.readByte();
          // Type 0 skips the used count and keeps only the capacity; types 1 and 4 set used and
          // capacity as 5004 does; other types read nothing more.
          if (storeType == 0) {
            reader.readShort();
            ItemPanel.storageCapacity = reader.readShort();
          } else if (storeType == 1) {
            ItemPanel.bagUsed = reader.readShort();
            ItemPanel.bagCapacity = reader.readShort();
          } else if (storeType == 4) {
            ItemPanel.warehouseUsed = reader.readShort();
            ItemPanel.warehouseCapacity = reader.readShort();
          }
          break;
        }
        case 5011:
          // A single byte is read and dropped.
          reader.readByte();
          break;
        case 5012: {
          byte result = reader.readByte();
          // Result 0 shows a text, result 1 applies the pending equipment swap, and any other
          // result reads nothing more.
          if (result == 0) {
            PetScreen.showMessage(null, reader.readString(), (byte)20);
            break;
          }
          if (result == 1) {
            Settings.soundEnabled = true;
            Settings.vibrationEnabled = true;
            long newEquipId = reader.readLong();
            long oldEquipId = reader.readLong();
            // With a negative pendingEquip id, every equipment slot whose slot value matches takes
            // pendingEquip, and pendingItem goes back to the inventory under oldEquipId.
            if (GameState.pendingEquip.id < 0L) {
              for (int i = 0; i < GameState.equipment.length; i++) {
                if (GameState.pendingEquip.slot == GameState.equipment[i].slot) {
                  GameState.equipment[i] = GameState.pendingEquip;
                }
              }
              GameState.pendingItem.id = oldEquipId;
              GameState.getInstance().addItem(GameState.pendingItem);
            } else if (GameState.pendingEquip.id >= 0L) {
              for (int i = 0; i < GameState.equipment.length; i++) {
                if (GameState.pendingEquip.slot == GameState.equipment[i].slot) {
                  GameState.equipment[i] = GameState.pendingEquip;
                  break;
                }
              }
              if (GameState.pendingItem.id >= 0L) {
                GameState.pendingItem.id = oldEquipId;
                GameState.getInstance().addItem(GameState.pendingItem);
              }
              GameState.getInstance().removeItemById(GameState.pendingEquip.id);
              GameState.pendingEquip.id = newEquipId;
            }
            // When the alertBox exists, panels from index 2 up are removed and its equipment view
            // is refreshed.
            if (WorldScreen.alertBox != null) {
              GameCanvas.getInstance().removeFrom(2, true);
              WorldScreen.alertBox.refreshEquipment();
            }
          }
          break;
        }
        case 5018: {
          // Tagged fields: tag 0 attack mode, tag 1 pickup mode; other tags carry no value.
          byte fieldCount = reader.readByte();
          for (int i = 0; i < fieldCount; i++) {
            switch (reader.readByte()) {
              case 0:
                GameState.cursor.attackMode = reader.readByte();
                break;
              case 1:
                GameState.cursor.pickupMode = reader.readByte();
                break;
              default:
                break;
            }
          }
          break;
        }
        case 5019: {
          long itemId = reader.readLong();
          // The first equipped slot holding this id is emptied (id -1, blank name, zero stat)
          // while its slot and category stay; handling then ends.
          for (int i = 0; i < GameState.equipment.length; i++) {
            if (GameState.equipment[i].id == itemId) {
              GameState.equipment[i].id = -1L;
              GameState.equipment[i].name = "";
              GameState.equipment[i].stat = 0;
              GameState.equipment[i].quality = 0;
              GameState.equipment[i].quality = 0;
              GameState.equipment[i].count = 1;
              if (WorldScreen.alertBox != null) {
                WorldScreen.alertBox.refreshEquipment();
              }
              return;
            }
          }
          break;
        }
        case 5020: {
          byte target = reader.readByte();
          // Target 1 is the local player and target 2 the pet; a slot outside any of the three
          // arrays is read but ignored. Example: slot 2 with 300 sets popupShown[2] true,
          // popupValues[2] to 300 and popupTimers[2] to 0.
          if (target == 1) {
            byte buffSlot = reader.readByte();
            int buffDuration = reader.readInt();
            if (buffSlot >= 0 && buffSlot < GameState.cursor.popupShown.length
                && buffSlot < GameState.cursor.popupValues.length
                && buffSlot < GameState.cursor.popupTimers.length) {
              GameState.cursor.popupIndex = buffSlot;
              GameState.cursor.popupShown[GameState.cursor.popupIndex] = true;
              GameState.cursor.popupValues[GameState.cursor.popupIndex] = buffDuration;
              GameState.cursor.popupTimers[GameState.cursor.popupIndex] = 0;
            }
            break;
          }
          // When no pet is loaded, the slot and duration of a target-2 message stay unread.
          if (target == 2 && GameState.petLoaded && GameState.pet != null) {
            byte effectSlot = reader.readByte();
            int effectDuration = reader.readInt();
            if (effectSlot >= 0 && effectSlot < GameState.pet.popupActive.length
                && effectSlot < GameState.pet.popupValues.length
                && effectSlot < GameState.pet.popupTimers.length) {
              GameState.pet.pendingIndex = effectSlot;
              GameState.pet.popupActive[GameState.pet.pendingIndex] = true;
              GameState.pet.popupValues[GameState.pet.pendingIndex] = effectDuration;
              GameState.pet.popupTimers[GameState.pet.pendingIndex] = 0;
            }
          }
          break;
        }
        case 5022: {
          byte result = reader.readByte();
          long itemId = reader.readLong();
          String message = reader.readString();
          byte kind = reader.readByte();
          // Same flow as 5007 for warehouse use (kind 4). When lastUsed is not the item named by
          // the message, the entry with that id is looked up in bagItems and removed instead.
          if (result == 1) {
            if (kind == 4 && ItemPanel.lastUsed != null) {
              ItemPanel.lastUsed.count = ItemPanel.pendingCount;
              if (ItemPanel.pendingCount <= 0) {
                ItemPanel.warehouseUsed--;
                if (this.screens.peekTop() instanceof ItemPanel) {
                  ItemPanel panel = (ItemPanel)this.screens.peekTop();
                  if (ItemPanel.lastUsed.id != itemId) {
                    for (int i = 0; i < panel.bagItems.size(); i++) {
                      ItemData2 target = (ItemData2)panel.bagItems.get(i);
                      if (itemId == target.id) {
                        if (target.category == 26) {
                          panel.warehouseItems.remove(target);
                        } else {
                          panel.allItems.remove(target);
                        }
                        panel.bagItems.remove(target);
                        break;
                      }
                    }
                  } else {
                    if (ItemPanel.lastUsed.category == 26) {
                      panel.warehouseItems.remove(ItemPanel.lastUsed);
                    } else {
                      panel.allItems.remove(ItemPanel.lastUsed);
                    }
                    panel.bagItems.remove(ItemPanel.lastUsed);
                  }
                }
              }
            }
            // As in 5007, lastUsed and pendingCount are reset on every outcome.
            ItemPanel.lastUsed = null;
            ItemPanel.pendingCount = -1;
          } else {
            ItemPanel.lastUsed = null;
            ItemPanel.pendingCount = -1;
          }
          PetScreen.showMessage(null, message, (byte)20);
          break;
        }
        case 5024: {
          ItemPanel panel = new ItemPanel(33);
          this.screens.pushPanel(panel);
          break;
        }
        case 5025: {
          // Same swap as 5012 but limited to slot 12: with a negative pendingEquip id, slot 12 is
          // replaced only for category 38. Only the sound flag is set here.
          if (reader.readByte() == 0) {
            PetScreen.showMessage(null, reader.readString(), (byte)20);
            break;
          }
          Settings.soundEnabled = true;
          long newEquipId = reader.readLong();
          long oldEquipId = reader.readLong();
          if (GameState.pendingEquip.id < 0L) {
            if (GameState.pendingEquip.category == 38) {
              GameState.equipment[12] = GameState.pendingEquip;
            }
            GameState.pendingItem.id = oldEquipId;
            GameState.getInstance().addItem(GameState.pendingItem);
          } else if (GameState.pendingEquip.id >= 0L) {
            GameState.equipment[12] = GameState.pendingEquip;
            if (GameState.pendingItem.id >= 0L) {
              GameState.pendingItem.id = oldEquipId;
              GameState.getInstance().addItem(GameState.pendingItem);
            }
            GameState.getInstance().removeItemById(GameState.pendingEquip.id);
            GameState.pendingEquip.id = newEquipId;
          }
          if (WorldScreen.alertBox != null) {
            GameCanvas.getInstance().removeFrom(2, true);
            WorldScreen.alertBox.refreshEquipment();
          }
          break;
        }
        case 5026: {
          ItemPanel petPanel = new ItemPanel(34);
          ItemList[] tabs = new ItemList[1];
          // The name passes through stripPathSegments before it is stored.
          ItemPanel.petName = stripPathSegments(reader.readString());
          ItemPanel.exchangeCost = reader.readInt();
          byte count = reader.readByte();
          tabs[0] = new ItemList("Por favor seleccione as ocupa\u00e7\u00f5es equipamentos de troca");
          ItemData2[] petItems = new ItemData2[count];
          // Each entry is a name and a shape byte; the panel shows text only.
          for (int i = 0; i < petItems.length; i++) {
            petItems[i] = new ItemData2();
            petItems[i].name = reader.readString();
            petItems[i].shape = reader.readByte();
          }
          tabs[0].setItems(petItems);
          petPanel.setTabs(tabs);
          petPanel.setTextOnly(true);
          this.screens.pushPanel(petPanel);
          break;
        }
        case 5027: {
          ItemPanel equipPanel = new ItemPanel(35);
          ItemPanel.petName = stripPathSegments(reader.readString());
          ItemPanel.exchangeCost = reader.readInt();
          ItemList[] tabs = new ItemList[1];
          byte count = reader.readByte();
          tabs[0] = new ItemList("Por favor, selecione os itens de trocar");
          ItemData2[] equipItems = new ItemData2[count];
          // Each entry carries a name, count, int id and icon path turned into an image path.
          for (int i = 0; i < equipItems.length; i++) {
            equipItems[i] = new ItemData2();
            equipItems[i].name = reader.readString();
            equipItems[i].count = reader.readInt();
            equipItems[i].id = reader.readInt();
            equipItems[i].iconPath = ServerMessageHandler.toImagePath(reader.readString());
          }
          tabs[0].setItems(equipItems);
          equipPanel.setTabs(tabs);
          this.screens.pushPanel(equipPanel);
          break;
        }
        case 5028:
          // The top ItemPanel parses the rest itself; with any other panel on top the message is
          // dropped.
          if (this.screens.peekTop() instanceof ItemPanel) {
            ((ItemPanel)this.screens.peekTop()).readFrom(reader);
          }
          break;
        case 5029:
          // The text comes first, then a flag; 1 means a new exchange cost follows.
          PetScreen.showMessage(null, reader.readString(), (byte)20);
          if (reader.readByte() == 1) {
            ItemPanel.exchangeCost = reader.readInt();
          }
          break;
        case 5030:
          // The leading byte is ignored, and panels from index 2 up are removed before the text is
          // shown.
          reader.readByte();
          this.screens.removeFrom(2, true);
          PetScreen.showMessage("", reader.readString(), (byte)0);
          break;
        case 5032: {
          GameState.soulEntries = null;
          // Soul entries and then emotes are read as separate counted lists; updateSoulItems
          // receives the emote list, not soulEntries.
          GameState.soulEntries = new ItemData2[reader.readByte()];
          for (int i = 0; i < GameState.soulEntries.length; i++) {
            GameState.soulEntries[i] = new ItemData2();
            GameState.soulEntries[i].id = reader.readByte();
            GameState.soulEntries[i].name = reader.readString();
            GameState.soulEntries[i].level = reader.readByte();
            GameState.soulEntries[i].grade = reader.readByte();
          }
          GameState.emotes = null;
          GameState.emotes = new ItemData2[reader.readByte()];
          for (int i = 0; i < GameState.emotes.length; i++) {
            GameState.emotes[i] = new ItemData2();
            GameState.emotes[i].state = reader.readByte();
            GameState.emotes[i].name = reader.readString();
          }
          if (WorldScreen.alertBox != null) {
            WorldScreen.alertBox.updateSoulItems(GameState.emotes);
          }
          String notice = reader.readString();
          // The notice is shown only over a PetScreen, and only when it is not empty.
          if (GameCanvas.getInstance().peekTop() instanceof PetScreen && !notice.equals("")) {
            PetScreen.showMessage(null, notice, (byte)-1);
          }
          break;
        }
        case 5033: {
          if (reader.readBoolean()) {
            String msg = reader.readString();
            MessageBox dialog = new MessageBox(null, msg);
            ItemData2 confirmAction = new ItemData2();
            ItemData2 cancelAction = new ItemData2();
            confirmAction.name = "";
            confirmAction.kind = -43;
            cancelAction.name = "";
            cancelAction.kind = -100;
            dialog.setSoftKeyOptions(confirmAction, cancelAction);
            dialog.setSoftKeyMode((byte)5);
            GameCanvas.getInstance().pushPanel(dialog);
            break;
          }
          PetScreen.showMessage(null, reader.readString(), (byte)-1);
          break;
        }
        case 5035: {
          if (reader.readBoolean()) {
            String msg = reader.readString();
            MessageBox dialog = new MessageBox(null, msg);
            ItemData2 confirmAction = new ItemData2();
            ItemData2 cancelAction = new ItemData2();
            confirmAction.name = "";
            confirmAction.kind = -44;
            cancelAction.name = "";
            cancelAction.kind = -100;
            dialog.setSoftKeyOptions(confirmAction, cancelAction);
            dialog.setSoftKeyMode((byte)5);
            GameCanvas.getInstance().pushPanel(dialog);
            break;
          }
          PetScreen.showMessage(null, reader.readString(), (byte)-1);
          break;
        }
        case 5037: {
          if (reader.readBoolean()) {
            String msg = reader.readString();
            MessageBox dialog = new MessageBox(null, msg);
            ItemData2 confirmAction = new ItemData2();
            ItemData2 cancelAction = new ItemData2();
            confirmAction.name = "";
            confirmAction.kind = -45;
            cancelAction.name = "";
            cancelAction.kind = -100;
            dialog.setSoftKeyOptions(confirmAction, cancelAction);
            dialog.setSoftKeyMode((byte)5);
            GameCanvas.getInstance().pushPanel(dialog);
            break;
          }
          PetScreen.showMessage(null, reader.readString(), (byte)-1);
          break;
        }
        case 5039: {
          // Each help entry is a flags byte and a text.
          GameState.soulHelp = new ItemData2[reader.readByte()];
          for (int i = 0; i < GameState.soulHelp.length; i++) {
            GameState.soulHelp[i] = new ItemData2();
            GameState.soulHelp[i].flags = reader.readByte();
            GameState.soulHelp[i].extra = reader.readString();
          }
          break;
        }
        case 6004: {
          // The dialog is built from the text before the result is checked, so it is shown on both
          // outcomes, with 15 passed to pushDialog.
          byte result = reader.readByte();
          String msg = reader.readString();
          MessageBox dialog = new MessageBox(null, msg);
          if (result == 1) {
            GameScreen top = (GameScreen)this.screens.peekTop();
            // stallUsed rises on every success, whether or not an ItemPanel is on top.
            ItemPanel.stallUsed++;
            if (top instanceof ItemPanel) {
              ItemPanel panel = (ItemPanel)top;
              // drop entries that ran out
              int k = panel.filterAll.size();
              while (--k >= 0) {
                ItemData2 entry = (ItemData2)panel.filterAll.get(k);
                if (entry.count < 1) {
                  panel.filterAll.remove(entry);
                }
              }
              k = panel.filterTools.size();
              while (--k >= 0) {
                ItemData2 entry = (ItemData2)panel.filterTools.get(k);
                if (entry.count < 1) {
                  panel.filterTools.remove(entry);
                }
              }
              k = panel.filterEquip.size();
              while (--k >= 0) {
                ItemData2 entry = (ItemData2)panel.filterEquip.get(k);
                if (entry.count < 1) {
                  panel.filterEquip.remove(entry);
                }
              }
            }
          }
          this.screens.pushDialog(dialog, (short)15);
          break;
        }
        case 6005: {
          byte result = reader.readByte();
          PetScreen.showMessage(null, reader.readString(), (byte)15);
          if (result == 1) {
            ItemPanel.stallUsed--;
            // Success looks at the panel under the message box, which peekVisible skips. If that
            // panel is an ItemPanel, the pending trade item leaves its unused list.
            GameScreen top = (GameScreen)this.screens.peekVisible();
            if (top instanceof ItemPanel) {
              ItemPanel panel = (ItemPanel)top;
              if (panel.filterUnused != null && ItemPanel.pendingTradeItem != null) {
                panel.filterUnused.remove(ItemPanel.pendingTradeItem);
              }
            }
          }
          break;
        }
        case 6006: {
          // stallUsed and stallCapacity sit between the entry count and the entries; entries are
          // added to filterUnused directly, so the constructor has to create that list.
          ItemPanel tradePanel = new ItemPanel(18);
          ItemList[] tabs = new ItemList[1];
          tabs[0] = new ItemList(reader.readString());
          short count = reader.readShort();
          ItemPanel.stallUsed = reader.readByte();
          ItemPanel.stallCapacity = reader.readByte();
          for (int i = 0; i < count; i++) {
            ItemData2 tradeItem = new ItemData2();
            tradeItem.id = reader.readLong();
            tradeItem.name = reader.readString();
            tradeItem.count = reader.readShort();
            tradeItem.cost = reader.readInt();
            tradeItem.category = reader.readByte();
            tradeItem.iconPath = ServerMessageHandler.toImagePath(reader.readString());
            tradePanel.filterUnused.add(tradeItem);
          }
          tabs[0].setProvider(tradePanel.filterUnused);
          tradePanel.setTabs(tabs);
          this.screens.pushPanel(tradePanel);
          break;
        }
        case 6007: {
          // A mode-20 ItemPanel already visible is refilled in place; otherwise a new one is made.
          // Only a new panel is pushed, so a refresh does not stack a second copy.
          GameScreen top = (GameScreen)this.screens.peekVisible();
          ItemPanel panel;
          boolean created;
          if (top instanceof ItemPanel && ((ItemPanel)top).mode == 20) {
            panel = (ItemPanel)top;
            created = false;
          } else {
            panel = new ItemPanel(20);
            created = true;
          }
          panel.petSlot = reader.readByte();
          byte count = reader.readByte();
          ItemList[] tabs = new ItemList[1];
          tabs[0] = new ItemList(reader.readString());
          panel.petId = reader.readInt();
          panel.petBalance = reader.readInt();
          ItemData2[] items = new ItemData2[count];
          for (int i = 0; i < items.length; i++) {
            items[i] = new ItemData2();
            items[i].id = reader.readLong();
            items[i].name = reader.readString();
            items[i].count = reader.readShort();
            items[i].price = reader.readInt();
            items[i].iconPath = ServerMessageHandler.toImagePath(reader.readString());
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
          // Each entry is a name, an int id and a flag byte; the panel shows text only.
          ItemPanel panel = new ItemPanel(19);
          ItemList[] tabs = new ItemList[1];
          panel.petSlot = reader.readByte();
          tabs[0] = new ItemList(reader.readString());
          panel.targetAction = reader.readByte();
          ItemData2[] items = new ItemData2[reader.readByte()];
          for (int i = 0; i < items.length; i++) {
            items[i] = new ItemData2();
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
          ItemPanel panel = new ItemPanel(11);
          ItemList[] tabs = new ItemList[1];
          byte count = reader.readByte();
          // The shop type is stored statically before the category entries are read.
          ItemPanel.shopType = reader.readByte();
          tabs[0] = new ItemList("Uma lista de categorias de bens");
          ItemData2[] categories = new ItemData2[count];
          for (int i = 0; i < categories.length; i++) {
            categories[i] = new ItemData2();
            categories[i].kind = reader.readByte();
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
          // Capacity comes before used here, the reverse of the order in 6006.
          ItemPanel.stallCapacity = reader.readByte();
          ItemPanel.stallUsed = reader.readByte();
          ItemPanel panel = new ItemPanel(10);
          this.screens.pushPanel(panel);
          break;
        }
        case 6501: {
          byte walletType = reader.readByte();
          // Only the first wallet of this type gets the amount; an unknown type leaves the amount
          // unread.
          for (int i = 0; i < GameState.wallets.length; i++) {
            if (GameState.wallets[i].category == walletType) {
              GameState.wallets[i].count = reader.readInt();
              return;
            }
          }
          break;
        }
        case 6502: {
          // Wallets are indexed by type - 1, so type 1 goes to wallets[0] and type 3 to
          // wallets[2]. Types outside 1..count are read and dropped, and entries never filled keep
          // their default fields.
          GameState.wallets = new ItemData2[reader.readByte()];
          for (int i = 0; i < GameState.wallets.length; i++) {
            GameState.wallets[i] = new ItemData2();
          }
          for (int i = 0; i < GameState.wallets.length; i++) {
            byte walletType = reader.readByte();
            String walletName = reader.readString();
            String walletDescription = reader.readString();
            if (walletType >= 1 && walletType <= GameState.wallets.length) {
              GameState.wallets[walletType - 1].category = walletType;
              GameState.wallets[walletType - 1].name = walletName;
              GameState.wallets[walletType - 1].desc = walletDescription;
            }
          }
          break;
        }
        case 6503:
          // 6503 and 6505 push the same BankScreen in mode 1 or 2 and set its balance.
          this.screens.pushPanel(BankScreen.getInstance());
          BankScreen.getInstance().setMode((byte)1);
          BankScreen.getInstance().setBalance(reader.readInt());
          break;
        case 6504: {
          if (reader.readByte() == 1) {
            PetScreen.showMessage("", reader.readString(), (byte)20);
            GameState.getInstance();
            // Success updates wallets[1], which 6502 fills with type 2, and then the bank balance.
            GameState.wallets[1].count = reader.readInt();
            BankScreen.getInstance().setBalance(reader.readInt());
            break;
          }
          PetScreen.showMessage("", reader.readString(), (byte)20);
          break;
        }
        case 6505:
          this.screens.pushPanel(BankScreen.getInstance());
          BankScreen.getInstance().setMode((byte)2);
          BankScreen.getInstance().setBalance(reader.readInt());
          break;
        case 6507: {
          if (reader.readByte() == 1) {
            PetScreen.showMessage("", reader.readString(), (byte)20);
            GameState.getInstance();
            GameState.wallets[1].count = reader.readInt();
            BankScreen.getInstance().setBalance(reader.readInt());
            break;
          }
          PetScreen.showMessage("", reader.readString(), (byte)20);
          break;
        }
        case 7209: {
          if (reader.readByte() == 1) {
            // Result 1 opens a mail form addressed to GM; any other result shows the text.
            InputForm packet = InputForm.show((byte)0);
            packet.openMailForm("GM");
            GameCanvas.getInstance().showDisplayable(packet);
            break;
          }
          PetScreen.showMessage("", reader.readString(), (byte)20);
          break;
        }
        case 7301:
          PetScreen.showMessage(null, reader.readString(), (byte)0);
          break;
        case 7302: {
          // Only private chat (type 2) carries a target id and name, and an item quality byte
          // follows only when itemId is positive. 7312 reads this layout count times.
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
          ChatScreen.getInstance().addMessage(chatType, senderId, senderName, targetId, targetName, itemId, content, itemQuality);
          break;
        }
        case 7303:
          PetScreen.showMessage(null, reader.readString(), (byte)0);
          break;
        case 7311: {
          byte mode = reader.readByte();
          // Mode 0 builds a help list; mode 1 shows a title and body, then an optional list of
          // actions; other modes read nothing more.
          if (mode == 0) {
            String title = reader.readString();
            byte count = reader.readByte();
            ItemData2[] actions = new ItemData2[count];
            for (int i = 0; i < actions.length; i++) {
              actions[i] = new ItemData2();
              actions[i].count = reader.readInt();
              actions[i].name = reader.readString();
            }
            ItemList tab = new ItemList("Lista de ajuda");
            tab.setItems(actions);
            MailScreen guideDialog = new MailScreen();
            guideDialog.open(title, tab);
            guideDialog.setMode((byte)13);
            this.screens.pushPanel(guideDialog);
            break;
          }
          if (mode == 1) {
            MailScreen announcementDialog = new MailScreen();
            // Arguments are read left to right, so the first string is the title and the second
            // the body.
            announcementDialog.showText(reader.readString(), reader.readString());
            announcementDialog.setMode((byte)14);
            byte count = reader.readByte();
            if (count > 0) {
              ItemData2[] actions = new ItemData2[count];
              for (int i = 0; i < actions.length; i++) {
                actions[i] = new ItemData2();
                actions[i].id = reader.readLong();
                actions[i].cost = reader.readInt();
                actions[i].range = reader.readInt();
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
            ChatScreen.getInstance().addMessage(chatType, senderId, senderName, targetId, targetName, itemId, content, itemQuality);
          }
          break;
        }
        case 7317:
          // A single state code byte is stored.
          GameState.stateCode = reader.readByte();
          break;
        case 7350: {
          TimingBarScreen timingBarScreen = new TimingBarScreen();
          // The result level and score are stored on the new screen before it is pushed.
          timingBarScreen.resultLevel = reader.readByte();
          timingBarScreen.score = reader.readInt();
          this.screens.pushPanel(timingBarScreen);
          break;
        }
        case 9001: {
          // The effect item list is replaced in full: cleared, then capacity, then count records
          // read by readRecord. 9002 appends one record without clearing.
          GameState.getInstance().effectItems.clear();
          ItemPanel.petCapacity = reader.readShort();
          short count = reader.readShort();
          for (int i = 0; i < count; i++) {
            GameState.getInstance().addEffectItem(readRecord(reader));
          }
          break;
        }
        case 9002:
          GameState.getInstance().addEffectItem(readRecord(reader));
          break;
        case 9003: {
          byte result = reader.readByte();
          if (result == 1) {
            long activeId = reader.readLong();
            // A negative active id means no pet is out: the pet leaves the map and petInfo
            // becomes an empty record.
            if (activeId >= 0L) {
              byte activeSubType = reader.readByte();
              for (int i = 0; i < GameState.getInstance().effectItems.size(); i++) {
                ItemData2 item = (ItemData2)GameState.getInstance().effectItems.get(i);
                // Only a category-100 item (a pet) with the id is marked out; its name gains the
                // same "(Jogado em)" suffix that readRecord and 9026 use for state 1.
                if (item.id == activeId && item.category == 100) {
                  item.state = 1;
                  item.name = new StringBuffer().append(item.baseName).append("(Jogado em)").toString();
                  item.subType = activeSubType;
                  break;
                }
              }
            } else {
              GameState.getInstance();
              if (GameState.petLoaded) {
                GameState.getInstance();
                if (GameState.pet != null) {
                  WorldScreen bootstrap = WorldScreen.getInstance();
                  GameState.getInstance();
                  bootstrap.removeObject(GameState.pet);
                }
              }
              GameState.getInstance();
              GameState.petLoaded = false;
              GameState.petInfo = null;
              GameState.petInfo = new SaveRecord();
            }
            long restingId = reader.readLong();
            // The resting pet gets state 2 and its plain name, and the first match ends handling.
            if (restingId >= 0L) {
              byte restingSubType = reader.readByte();
              for (int i = 0; i < GameState.getInstance().effectItems.size(); i++) {
                ItemData2 item = (ItemData2)GameState.getInstance().effectItems.get(i);
                if (item.id == restingId && item.category == 100) {
                  item.state = 2;
                  item.name = item.baseName;
                  item.subType = restingSubType;
                  return;
                }
              }
            }
            break;
          }
          PetScreen.showMessage(null, reader.readString(), (byte)15);
          break;
        }
        case 9004: {
          long itemId = reader.readLong();
          byte itemType = reader.readByte();
          for (int i = 0; i < GameState.getInstance().effectItems.size(); i++) {
            ItemData2 item = (ItemData2)GameState.getInstance().effectItems.get(i);
            // The removed item also leaves a mode-10 ItemPanel on top or directly under a dialog,
            // and the first match ends handling.
            if (item.id == itemId && item.category == itemType) {
              GameState.getInstance().effectItems.remove(item);
              if (this.screens.peekTop() instanceof ItemPanel) {
                ItemPanel panel = (ItemPanel)this.screens.peekTop();
                if (panel.mode == 10) {
                  for (int k = 0; k < panel.filterPets.size(); k++) {
                    if (((ItemData2)panel.filterPets.get(k)).id == itemId) {
                      panel.filterPets.remove(k);
                      return;
                    }
                  }
                }
                return;
              }
              if (this.screens.getItem(this.screens.stackSize() - 2) instanceof ItemPanel) {
                ItemPanel panel = (ItemPanel)this.screens.getItem(this.screens.stackSize() - 2);
                if (panel.mode == 10) {
                  for (int k = 0; k < panel.filterPets.size(); k++) {
                    if (((ItemData2)panel.filterPets.get(k)).id == itemId) {
                      panel.filterPets.remove(k);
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
          // GameState parses the pet data itself.
          GameState.getInstance().loadPetData(reader);
          break;
        case 9006: {
          // Suffix updates for category-99 items: the name becomes baseName plus suffix, so
          // baseName "Orb" and suffix "+2" give "Orb+2". The search runs from the end and stops at
          // the first match.
          byte count = reader.readByte();
          for (int i = 0; i < count; i++) {
            long itemId = reader.readLong();
            String suffix = reader.readString();
            int m = GameState.getInstance().effectItems.size();
            while (--m >= 0) {
              ItemData2 item = (ItemData2)GameState.getInstance().effectItems.get(m);
              if (item.id == itemId && item.category == 99) {
                item.extra = suffix;
                item.name = new StringBuffer().append(item.baseName).append(item.extra).toString();
                break;
              }
            }
          }
          break;
        }
        case 9007: {
          // On success the rest of the message goes to whichever of ItemPanel, MailScreen or
          // PetScreen (with an alertBox) is on top; otherwise it is dropped.
          if (reader.readByte() == 1) {
            if (this.screens.peekTop() instanceof ItemPanel) {
              ((ItemPanel)this.screens.peekTop()).readFrom(reader);
            } else if (this.screens.peekTop() instanceof MailScreen) {
              ((MailScreen)this.screens.peekTop()).onMessage(reader);
            } else if (this.screens.peekTop() instanceof PetScreen && WorldScreen.alertBox != null) {
              WorldScreen.alertBox.readPetMenu(reader);
            }
            break;
          }
          PetScreen.showMessage(null, reader.readString(), (byte)20);
          break;
        }
        case 9008: {
          byte result = reader.readByte();
          // The text comes before the id and type, and removal happens only on result 1.
          PetScreen.showMessage(null, reader.readString(), (byte)15);
          if (result == 1) {
            ItemPanel.removeItem(reader.readLong(), reader.readByte());
          }
          break;
        }
        case 9009:
          reader.readByte();
          PetScreen.showMessage(null, reader.readString(), (byte)20);
          break;
        case 9010: {
          // Stats apply only to the pet whose key matches, in the order hp, maxHp, mp, maxMp,
          // attack, defense.
          if (GameState.petInfo != null && GameState.petInfo.key == reader.readLong()) {
            GameState.petInfo.hp = reader.readInt();
            GameState.petInfo.maxHp = reader.readInt();
            GameState.petInfo.mp = reader.readInt();
            GameState.petInfo.maxMp = reader.readInt();
            GameState.petInfo.attack = reader.readInt();
            GameState.petInfo.defense = reader.readInt();
          }
          break;
        }
        case 9011: {
          if (GameState.petInfo != null && GameState.petInfo.key == reader.readLong()) {
            // Level-up of the matching pet: the level comes first, then the same stats as 9010,
            // then a text shown with the pet's level-up flag.
            GameState.petInfo.level = reader.readShort();
            GameState.petInfo.hp = reader.readInt();
            GameState.petInfo.maxHp = reader.readInt();
            GameState.petInfo.mp = reader.readInt();
            GameState.petInfo.maxMp = reader.readInt();
            GameState.petInfo.attack = reader.readInt();
            GameState.petInfo.defense = reader.readInt();
            GameState.pet.levelUpActive = true;
            GameState.pet.messages = UiDrawUtil.wrapText(Settings.smallFont, reader.readString(), '\n', 10000000);
            // The category-100 effect item with the pet's key takes the new level as well.
            int i = GameState.getInstance().effectItems.size();
            while (--i >= 0) {
              ItemData2 item = (ItemData2)GameState.getInstance().effectItems.get(i);
              if (item.id == GameState.petInfo.key && item.category == 100) {
                item.level = GameState.petInfo.level;
                break;
              }
            }
          }
          break;
        }
        case 9012:
          // Removes the category-99 item with this id.
          ItemPanel.removeItem(reader.readLong(), (byte)99);
          break;
        case 9013: {
          // Like 9006 for one item, but it also sets status 1 and the sub type, and the first
          // match ends handling.
          if (reader.readByte() == 1) {
            long itemId = reader.readLong();
            String suffix = reader.readString();
            byte subType = reader.readByte();
            for (int i = 0; i < GameState.getInstance().effectItems.size(); i++) {
              ItemData2 item = (ItemData2)GameState.getInstance().effectItems.get(i);
              if (item.id == itemId && item.category == 99) {
                item.extra = suffix;
                item.status = 1;
                item.name = new StringBuffer().append(item.baseName).append(item.extra).toString();
                item.subType = subType;
                return;
              }
            }
            break;
          }
          PetScreen.showMessage(null, reader.readString(), (byte)15);
          break;
        }
        case 9014: {
          byte count = reader.readByte();
          // The pet's entry list is replaced, then passed to the alertBox tab when one is open.
          GameState.petInfo.entries = new ItemData2[count];
          for (int i = 0; i < count; i++) {
            GameState.petInfo.entries[i] = new ItemData2();
            GameState.petInfo.entries[i].state = reader.readByte();
            GameState.petInfo.entries[i].name = reader.readString();
          }
          if (WorldScreen.alertBox != null) {
            WorldScreen.alertBox.updateItemsTab(GameState.petInfo.entries);
          }
          break;
        }
        case 9015: {
          // Result 1 shows a confirm prompt with kind -36 through pushDialog with 450; any other
          // result shows a text.
          if (reader.readByte() == 1) {
            String msg = reader.readString();
            MessageBox dialog = new MessageBox(null, msg);
            ItemData2 confirmAction = new ItemData2();
            ItemData2 cancelAction = new ItemData2();
            confirmAction.name = "";
            confirmAction.kind = -36;
            cancelAction.name = "";
            cancelAction.kind = -100;
            dialog.setSoftKeyOptions(confirmAction, cancelAction);
            dialog.setSoftKeyMode((byte)5);
            GameCanvas.getInstance().pushDialog(dialog, (short)450);
            break;
          }
          PetScreen.showMessage(null, reader.readString(), (byte)15);
          break;
        }
        case 9017:
          // Result 1 removes panels from index 1 up before the text is shown.
          if (reader.readByte() == 1) {
            this.screens.removeFrom(1, true);
          }
          PetScreen.showMessage(null, reader.readString(), (byte)-1);
          break;
        case 9019: {
          GameState.getInstance();
          // Item data is read only while a pet is loaded and petInfo exists.
          if (GameState.petLoaded) {
            GameState.getInstance();
            if (GameState.petInfo != null) {
              GameState.getInstance();
              GameState.readItems(reader);
            }
          }
          break;
        }
        case 9020:
          PetScreen.showMessage(null, reader.readString(), (byte)0);
          break;
        case 9021: {
          // The search runs from the end over category-100 items. On a match only the level
          // changes and no message is shown; when nothing matches, the text is read and shown.
          if (reader.readByte() == 1) {
            long itemId = reader.readLong();
            short newLevel = reader.readShort();
            int i = GameState.getInstance().effectItems.size();
            ItemData2 item;
            do {
              if (--i < 0) {
                PetScreen.showMessage(null, reader.readString(), (byte)20);
                return;
              }
              item = (ItemData2)GameState.getInstance().effectItems.get(i);
            } while (item.id != itemId || item.category != 100);
            item.level = newLevel;
            break;
          }
          PetScreen.showMessage(null, reader.readString(), (byte)20);
          break;
        }
        case 9022: {
          // Confirm prompt with kind -37; the message has no result byte.
          String msg = reader.readString();
          MessageBox dialog = new MessageBox(null, msg);
          ItemData2 confirmAction = new ItemData2();
          ItemData2 cancelAction = new ItemData2();
          confirmAction.name = "";
          confirmAction.kind = -37;
          cancelAction.name = "";
          cancelAction.kind = -100;
          dialog.setSoftKeyOptions(confirmAction, cancelAction);
          dialog.setSoftKeyMode((byte)5);
          GameCanvas.getInstance().pushPanel(dialog);
          break;
        }
        case 9026: {
          // Whether an InputForm is on top is sampled before anything is popped: on success it is
          // popped, on failure its ticker shows the text.
          boolean hasMessageTicker = this.screens.peekTop() instanceof InputForm;
          if (reader.readBoolean()) {
            if (hasMessageTicker) {
              this.screens.popPanel();
            }
            long itemId = reader.readLong();
            PetScreen.showMessage(null, reader.readString(), (byte)-1);
            for (int i = 0; i < GameState.getInstance().effectItems.size(); i++) {
              ItemData2 item = (ItemData2)GameState.getInstance().effectItems.get(i);
              if (item.id == itemId && item.category == 100) {
                // The new name comes from ItemPanel.pendingName, and a pet that is out (state 1)
                // gets the "(Jogado em)" suffix. The record and alertBox title of the out pet
                // follow the new name.
                item.baseName = ItemPanel.pendingName;
                item.nickname = item.baseName;
                item.name = new StringBuffer().append(item.baseName).append(item.state == 1 ? "(Jogado em)" : "")
                    .toString();
                if (item.state == 1 && GameState.petLoaded && GameState.petInfo.key == item.id) {
                  GameState.petInfo.name = item.baseName;
                  if (WorldScreen.alertBox != null) {
                    WorldScreen.alertBox.updateTitle();
                  }
                }
                return;
              }
            }
            break;
          }
          if (hasMessageTicker) {
            ((InputForm)this.screens.peekTop()).showTicker(reader.readString());
            break;
          }
          PetScreen.showMessage(null, reader.readString(), (byte)-1);
          break;
        }
        // Unknown types are ignored and their bodies are not read.
        default:
          break;
      }
    } catch (Exception e) {
    }
  }

  // Reads one map object; a type of -100 carries no data.
  private static void readEntityUpdate(InputMessage reader) throws IOException {
    byte type = reader.readByte();
    if (type == -100) {
      return;
    }
    // findObject decides between update and creation: a known object is refilled in place, an
    // unknown one is created for its type and added at the end.
    long objectId = reader.readLong();
    Widget entity = WorldScreen.getInstance().findObject(type, objectId);
    // True when the object was already on the map; it stops a second addObject.
    boolean nexists = entity != null;
    switch (type) {
      case 0: {
        // Players are read fully on every update, including a new Outfit built for the id.
        if (entity == null) entity = new MapActor();
        MapActor player = (MapActor)entity;
        player.id = objectId;
        player.setPosition(reader.readInt(), reader.readInt());
        player.name = reader.readString();
        player.bodyType = reader.readByte();
        player.icon = reader.readByte();
        player.level = reader.readShort();
        player.kind = reader.readByte();
        player.showBadge = reader.readBoolean();
        player.colorIndex = reader.readByte();
        player.vipLevel = reader.readByte();
        boolean teammate = reader.readBoolean();
        player.state = reader.readByte();
        player.rank = reader.readByte();
        player.guildRole = reader.readByte();
        player.guildName = reader.readString();
        player.mount = reader.readByte();
        player.setSpeed(reader.readByte());
        player.model = new Outfit(objectId, true);
        player.model.readFrom(reader);
        // The following flag is set only for a teammate who is also listed in extraList while the
        // local player is in a team.
        if (teammate && GameState.getInstance().pendingRefresh && GameState.getInstance().extraList != null
            && GameState.getInstance().extraList.size() > 0) {
          for (int i = 0; i < GameState.getInstance().extraList.size(); i++) {
            ItemData2 teamMember = (ItemData2)GameState.getInstance().extraList.get(i);
            if (teamMember.id == player.id) {
              player.following = teammate;
            }
          }
        }
        // A ready player gets a MonsterActor companion with its own sprite and the player's speed;
        // any earlier companion is removed from the map first, so only one stays.
        player.ready = reader.readBoolean();
        if (player.ready) {
          if (player.controller != null) {
            WorldScreen.getInstance().removeObject(player.controller);
          }
          player.controller = new MonsterActor(player);
          player.controller.sprite = readResource(reader, 0L, true);
          player.controller.setSpeed(player.getSpeed());
          WorldScreen.getInstance().addObject(player.controller);
        }
        player.active = true;
        // In observer mode, and for the local player, the method returns before the add step, so
        // new players are not added in observer mode and the cursor is not added a second time.
        if (GameState.observerMode) {
          return;
        }
        if (entity == GameState.cursor) {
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
        building.description = UiDrawUtil.wrapText(Settings.smallFont, reader.readString(), '\n', Settings.screenWidth - 10);
        // An empty description, whose first wrapped line is "", is stored as null.
        if (building.description[0].equals("")) {
          building.description = null;
        }
        building.icon = reader.readByte();
        building.state = reader.readByte();
        building.sprite = readResource(reader, 0L, BuildingObject.hideNames);
        building.visible = true;
        // While Settings.memoryLow is set, objects are not marked and their sprites are not
        // registered.
        if (!Settings.memoryLow) {
          building.needsRedraw = true;
          building.sprite.register();
        }
        break;
      }
      case 3: {
        if (entity == null) entity = new WanderingSprite();
        WanderingSprite monster = (WanderingSprite)entity;
        monster.id = objectId;
        monster.name = reader.readString();
        monster.setPosition(reader.readInt(), reader.readInt());
        monster.wanderRadius = reader.readByte();
        monster.aggroRange = reader.readInt();
        monster.kind = reader.readByte();
        monster.direction = reader.readByte();
        monster.sprite = readResource(reader, 0L, WanderingSprite.debugMode);
        monster.visible = true;
        if (!Settings.memoryLow) {
          monster.needsRedraw = true;
          monster.sprite.register();
        }
        break;
      }
      case 4: {
        if (entity == null) entity = new PlayerPositionSync();
        PlayerPositionSync npc = (PlayerPositionSync)entity;
        npc.id = objectId;
        npc.name = reader.readString();
        npc.setPosition(reader.readInt(), reader.readInt());
        // Range arrives in tiles and delay in seconds: 3 tiles at tileSize 16 give 48, and a delay
        // byte of 5 gives 5000 ms.
        npc.range = reader.readByte() * WorldScreen.tileMap.tileSize;
        npc.kind = reader.readByte();
        npc.delayMs = reader.readByte() * 1000;
        npc.active = reader.readBoolean();
        npc.sprite = readResource(reader, 0L, true);
        npc.visible = true;
        if (!Settings.memoryLow) {
          npc.needsRedraw = true;
          npc.sprite.register();
        }
        break;
      }
      default: {
        // Any other type builds a StaticSprite carrying that type.
        if (entity == null) entity = new StaticSprite(type);
        StaticSprite str = (StaticSprite)entity;
        str.id = objectId;
        str.setPosition(reader.readInt(), reader.readInt());
        str.sprite = readResource(reader, 0L, true);
        str.visible = true;
        if (!Settings.memoryLow) {
          str.needsRedraw = true;
          str.sprite.register();
        }
        break;
      }
    }

    // Only objects that were not found are added; each case assigns an object when none was found.
    if (nexists != true && entity != null) {
      WorldScreen.getInstance().addObject(entity);
    }
  }

  /**
   * Creates a ServiceEntry for the owner and hide flag and lets it read its own fields; every call
   * in this class passes owner 0.
   */
  public static ServiceEntry readResource(InputMessage reader, long owner, boolean hideName) throws IOException {
    ServiceEntry effect = new ServiceEntry(owner, hideName);
    effect.readFrom(reader);
    return effect;
  }

  /**
   * Common header: id, base name, sub type, category. Category 99 adds status and a suffix,
   * category 100 adds level and state, and others carry nothing more. For category 100 with state
   * 1 and base name "Bolt", the name becomes "Bolt(Jogado em)".
   */
  private static ItemData2 readRecord(InputMessage reader) throws IOException {
    ItemData2 action = new ItemData2();
    action.id = reader.readLong();
    action.baseName = reader.readString();
    action.nickname = action.baseName;
    action.subType = reader.readByte();
    action.category = reader.readByte();
    // Every record gets the same icon path and a count of 1.
    action.iconPath = "/i/13.png";
    action.count = 1;
    switch (action.category) {
      case 99: {
        action.level = 1;
        action.status = reader.readByte();
        action.extra = reader.readString();
        action.name = new StringBuffer().append(action.baseName).toString() + action.extra;
        break;
      }
      case 100: {
        action.level = reader.readShort();
        action.state = reader.readByte();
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

  private static void readEntries(InputMessage reader, ObjectList list, boolean online, int type) throws IOException {
    // Reads a count byte and that many relation entries into list; online comes from the caller,
    // and only type 3 reads a locked flag.
    byte count = reader.readByte();

    for (int i = 0; i < count; i++) {
      ItemData2 action = new ItemData2();
      action.id = reader.readLong();
      action.name = reader.readString();
      byte val = reader.readByte();
      if (val == 1) {
        action.male = true;
      } else {
        action.male = false;
      }
      action.level = reader.readInt();
      action.shape = reader.readByte();
      action.online = online;
      if (type == 3) {
        action.locked = reader.readBoolean();
      }
      list.add(action);
    }
  }

  // Removes every '/' together with the three characters that follow it.
  private static String stripPathSegments(String p) {
    // 47 is the character code of '/'. Each pass searches again from the start, so "a/b/cdef"
    // loses "/b/c" in one step and becomes "adef", and a leading "/xyzrest" becomes "rest".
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
