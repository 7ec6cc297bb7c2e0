/*
 * Runs one turn-based battle. load parses the server's opening message into Fighter units keyed by
 * side and id, places them on two 2x3 grids and builds the command slots. advanceTurn then moves
 * the screen between input states 1 (player) and 2 (pet), waiting state 3, target picking 4 and
 * the menus 6 and 7. Commands leave as GameLauncher packets tagged with battleId, and readState
 * turns each round's result into a queue of BattleAction frames. In state 5 each render steps the
 * current frame and advanceActions pulls the next one, until the round closes or end state 8 tears
 * the screen down. The static currentAction, stepCounter, subStep, awaitingAction and
 * pendingEffects hold the playback state that render, markAwaiting and consumePending share.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen implements GameScreen
{
    /**
     * Effect specs, parallel by index with skillTable (53 entries each). The text before ';' names
     * the .aef animation and the comma-separated text after it names one or more .pwd resources,
     * both placed under /j/ by buildEffectFromSpec.
     */
    private static String[] skillNames =
    {
        "1;1", "1f;1f", "2;2", "2f;2f", "3;3", "3f;3f", "4;014tx", "5;5", "5f;5f", "6;6", "6f;6f", "7;7", "7f;7f", "8;8", "8f;8f", "9;9", "10;10", "11;11", "11f;11f",
        "12;12", "12f;12f", "14;14", "15;15", "16;16", "16f;16f", "17;17", "17f;17f", "18;18", "19;19", "20;20", "21;21", "21f;21f", "22;22", "22f;22", "23;23", "23f;23",
        "24;18", "002tx;011", "002txf;011_f", "003tx;05", "007tx;06", "4;014tx", "024tx;010", "025tx;02", "31;24", "32;32_2,32_1", "32f;32_2,32_3", "001tx;07", "25tx;25",
        "222;22", "222f;22", "223;23", "223f;23"
    };
    /**
     * Rows of {effect id, target flag, timing step, grade}. A target flag of 0 plays the effect on
     * the acting unit and any other value on each target. The timing step is the subStep at which
     * render starts it. A grade of 0 matches any caller, while 1 or 2 must equal the style derived
     * from slotNo. Several ids appear twice, once per grade.
     */
    private static byte[][] skillTable =
    {
        {
            1,1,3,1
        }, {
            1,1,3,2
        }, {
            2,1,3,1
        }, {
            2,1,3,2
        }, {
            3,1,1,1
        }, {
            3,1,1,2
        }, {
            4,0,1,0
        }, {
            5,1,3,1
        }, {
            5,1,3,2
        }, {
            6,0,1,1
        }, {
            6,0,1,2
        }, {
            7,0,1,1
        }, {
            7,0,1,2
        }, {
            8,0,1,1
        }, {
            8,0,1,2
        }, {
            9,0,1,0
        }, {
            10,0,1,0
        }, {
            11,0,1,1
        }, {
            11,0,1,2
        }, {
            12,1,2,1
        }, {
            12,1,2,2
        }, {
            14,1,2,0
        }, {
            15,0,1,0
        }, {
            16,1,3,1
        }, {
            16,1,3,2
        }, {
            17,1,3,1
        }, {
            17,1,3,2
        }, {
            18,1,3,0
        }, {
            19,1,3,0
        }, {
            20,1,3,0
        }, {
            21,0,3,1
        }, {
            21,0,3,2
        }, {
            22,0,1,1
        }, {
            22,0,1,2
        }, {
            23,0,1,1
        }, {
            23,0,1,2
        }, {
            24,0,6,0
        }, {
            25,0,1,1
        }, {
            25,0,1,2
        }, {
            26,1,3,0
        }, {
            27,1,3,0
        }, {
            28,1,3,0
        }, {
            29,1,3,0
        }, {
            30,1,3,0
        }, {
            31,1,3,0
        }, {
            32,0,1,1
        }, {
            32,0,1,2
        }, {
            33,1,1,0
        }, {
            34,1,10,0
        }, {
            35,0,1,1
        }, {
            35,0,1,2
        }, {
            36,0,1,1
        }, {
            36,0,1,2
        }
    };
    /**
     * Specs for buildEffect, parallel by index with effectTable and in the same ';' and ',' format
     * as skillNames.
     */
    private static String[] effectNames =
    {
        "004tx;01", "006tx;012", "009tx;015", "011TX;013", "0252;02", "13;13", "13;13f", "010TX;014", "142;14"
    };
    /**
     * Rows of {effect id, priority, grade}. buildEffect copies the priority onto the built entry,
     * and as in skillTable a grade of 0 matches any requested grade.
     */
    private static byte[][] effectTable =
    {
        {
            1,1,0
        }, {
            2,1,0
        }, {
            3,0,0
        }, {
            4,0,0
        }, {
            5,1,0
        }, {
            6,1,0
        }, {
            6,1,0
        }, {
            7,0,0
        }, {
            8,1,0
        }
    };
    /**
     * Animation state pairs per attacker kind. entry[0] holds the wind-up state and entry[1] the
     * strike state, each as {value for grid side 2, value for grid side 1}. readState picks the
     * entry from the owner's variant plus an offset: +0 for side-2 units, +2 for side-3 units and
     * +4 for other units casting a skill. Entry 6 is reserved for side-2 units whose spareByte1 is
     * 1 casting with direction 2.
     */
    private static byte[][][] slotTable =
    {
        {
            {
                1, 8
            }, {
                2, 9
            }
        }, {
            {
                1, 8
            }, {
                2, 9
            }
        }, {
            {
                1, 8
            }, {
                2, 9
            }
        }, {
            {
                5, 12
            }, {
                6, 13
            }
        }, {
            {
                5, 8
            }, {
                6, 9
            }
        }, {
            {
                5, 8
            }, {
                6, 9
            }
        }, {
            {
                1, 8
            }, {
                1, 8
            }
        }
    };
    /**
     * Every live Fighter, keyed as "side:tickTime". findUnit, removeUnit and most per-unit loops
     * go through this map rather than the grids.
     */
    private ObjectMap unitMap;
    /**
     * Grid for the group that contains the player or the pet, indexed [orientation /
     * 3][orientation % 3]. Its units get slotNo 1.
     */
    private Fighter[][] frontGrid;
    /**
     * Grid for the other group, indexed [1 - orientation / 3][orientation % 3], so its rows are
     * flipped. Its units get slotNo 2, and advanceRowSelection reads its inner columns 0 and 2.
     */
    private Fighter[][] backGrid;
    /**
     * BattleAction frames in playback order. readState appends to the end, advanceActions removes
     * from the front, and render peeks at the head to decide how the current frame ends.
     */
    private ObjectList actionQueue;
    private boolean itemsAllowed;
    private boolean skillsAllowed;
    private boolean fleeAllowed;
    private boolean captureAllowed;
    /**
     * Screen state: -1 closed, 1 player input, 2 pet input, 3 waiting with the wait bar, 4 target
     * picking, 5 playback, 6 item menu, 7 skill menu, 8 end of battle.
     */
    private int state;
    /**
     * State before the last real setState change. The cancel key in state 4 uses it to reopen the
     * menu the target pick came from.
     */
    private int previousState;
    /**
     * Vertical distance between unit rows, recomputed by onPointer.
     */
    private static int rowSpacing;
    private static GameCanvas renderer;
    /**
     * Command slots for the player and for the pet. activeSlots points at one of them and is what
     * getLayers hands out.
     */
    private ItemData2[] playerSlots;
    private ItemData2[] petSlots;
    private ItemData2[] activeSlots;
    /**
     * Kinds of the player's five command slots, matched by addLayer: 0 skill menu (gated by
     * skillsAllowed), 4 opcode 4 (fleeAllowed), 3 item menu (itemsAllowed), 1 targeted opcode 1, 5
     * targeted opcode 8 (captureAllowed). slotIcons holds each slot's image at the same index.
     */
    private static int[] slotKinds =
    {
        0, 4, 3, 1, 5
    };
    private static String[] slotIcons =
    {
        "/ui/f/1.png", "/ui/f/2.png", "/ui/f/3.png", "/ui/f/4.png", "/ui/f/5.png"
    };
    /**
     * Pet slot kinds. The last is -1, which addLayer ignores and which has no icon.
     */
    private static int[] petSlotKinds =
    {
        0, 4, 3, 1, -1
    };
    private static String[] petSlotIcons =
    {
        "/ui/f/1.png", "/ui/f/2.png", "/ui/f/3.png", "/ui/f/4.png", null
    };
    /**
     * Absolute deadline in milliseconds for the current input round. A value of 0 means no round
     * is running, which setState(1) or (2) treat as the cue to start one.
     */
    private long timeoutMillis;
    /**
     * Number of targets the pending command needs. Every shown path sets it to 1.
     */
    private int targetCount;
    /**
     * Playback phase or frame counter of currentAction, depending on the frame kind. It is static
     * so the static hooks can read it.
     */
    private static int stepCounter;
    /**
     * Tick inside a phase of an attack or skill frame, compared against the timing bytes held in
     * FrameData.
     */
    private static int subStep;
    /**
     * Command packet being built. It is kept in a field because target picking in state 4 finishes
     * it in handleKey after the menu code started it.
     */
    private GameLauncher packet;
    /**
     * Frame being played in state 5, or null when the next one should be taken from actionQueue.
     */
    private static BattleAction currentAction;
    /**
     * Set by readState when the server reports the battle over. advanceActions then enters state 8
     * instead of starting a new input round.
     */
    private boolean battleEnded;
    private ItemMenuView menuView;
    /**
     * Seconds per input round, from the opening message.
     */
    private byte timeoutSeconds;
    /**
     * Auto battle toggle, kept equal to GameState.isPaused and the player Fighter's flag. While it
     * is set, the input states immediately send the auto packet.
     */
    public static boolean autoMode;
    private ItemData2[] itemChoices;
    private String statusText;
    /**
     * Touch regions rebuilt by onPointer; see there for the index layout.
     */
    private HitArea[] hitAreas;
    private MessageBox itemMenu = null;
    private MessageBox skillMenu = null;
    /**
     * Whether the -1 (hp) and -2 (mp) potion shortcuts may be used. Refreshed every round.
     */
    private boolean slotOneEnabled;
    private boolean slotTwoEnabled;
    /**
     * Outcome read in readState, used by refreshUnit and the end banner.
     */
    private boolean victory;
    private int battleId;
    /**
     * The side-2 Fighter whose tickTime equals the server time. partnerUnit is the side-3 pet
     * Fighter, when present.
     */
    private Fighter playerUnit;
    private Fighter partnerUnit;
    /**
     * Whether the player or pet has already committed a command this round. advanceTurn asks for
     * input from the first one that is not ready.
     */
    private boolean playerReady;
    private boolean partnerReady;
    /**
     * Set in each render while an input-like state is active and cleared after drawing, so the
     * countdown shows only in those states.
     */
    private boolean showTimer;
    /**
     * World object tied to the battle. It is removed from the world at the end when the player did
     * not escape and is alive.
     */
    public static WanderingSprite pendingReward;
    /**
     * Cursor in moveCursor's 2x6 view, stored as row = r * 2 + c % 2 and col = c / 2.
     */
    private int cursorRow;
    private int cursorCol;
    /**
     * Grid side (slotNo) a pick may choose, with 3 accepting either side. targetType is the
     * targetMode rule passed to isValidTarget.
     */
    private byte targetSide;
    /**
     * Whose command is being entered: 1 player, 2 pet. It selects the packet code in newPacket and
     * the cooldown pair used in several checks.
     */
    private byte side;
    private byte targetType;
    /**
     * Seven shortcut slots shown during pet input. Slots 5 and 6 hold the -1 and -2 potion
     * shortcuts.
     */
    private ItemData2[] summonSlots;
    public TileMap mapView;
    /**
     * Rounds left before the player's and pet's hp and mp potions can be used again.
     * advanceActions lowers each by one when a round's playback ends.
     */
    private byte playerHpCooldown;
    private byte playerMpCooldown;
    private byte petHpCooldown;
    private byte petMpCooldown;
    /**
     * Set once the first render has resolved every unit's animations.
     */
    private boolean spritesLoaded;
    /**
     * Set through markAwaiting. Together with pendingEffects reaching 0, it lets an attack or
     * skill frame leave its current phase.
     */
    private static boolean awaitingAction;
    /**
     * Count of started effects and timed events not yet finished in the current phase. render adds
     * one per effect, and consumePending or the timing checks take them off.
     */
    private static byte pendingEffects;
    /**
     * Set when the current frame's playback is over. render then clears currentAction.
     */
    private boolean turnDone = false;
    /**
     * Animation counter from 0 to 39 that drives the dots in the wait overlay.
     */
    private int dotCounter;
    /**
     * Set when the player's own side escaped. It shortens the end sequence and suppresses the
     * result banner and the reward removal.
     */
    private boolean fled;
    /**
     * Frames spent in state 8; see advanceActions.
     */
    private int endTicks;
    /**
     * Row group for targetMode 4: 1 picks backGrid's inner indexes 0 and 1 (drawn as the top
     * rows), 2 picks 1 and 2 (the bottom rows).
     */
    private byte nextRow;
    /**
     * Unit chosen in target picking. handleKey writes it into the packet on confirm.
     */
    private Fighter selectedUnit;

    /**
     * Sets the shared renderer and creates the empty map and grids. It also zeroes every player
     * and pet skill cooldown so that load can apply the server's values on a clean slate.
     */
    private BattleScreen()
    {
        renderer = GameCanvas.getInstance();
        unitMap = new ObjectMap();
        frontGrid = new Fighter[2][3];
        backGrid = new Fighter[2][3];
        for (int i = 0; i < GameState.skills.size(); i++)
        {
            ItemData2 item = (ItemData2)GameState.skills.get(i);
            item.cooldown = 0;
        }
        for (int i = 0; i < GameState.petInfo.buffer.size(); i++)
        {
            ItemData2 item = (ItemData2)GameState.petInfo.buffer.get(i);
            item.cooldown = 0;
        }
    }

    /**
     * Key release while a round's timer runs: code 2 withdraws the player's ready mark and code 3
     * the pet's. Outside the input states, advanceTurn then returns to that unit's input; for
     * example, in state 3 with a living player, releasing 2 leads back to state 1. Inside an input
     * state only the flag is cleared.
     */
    public final void onKeyRelease(byte b_1)
    {
        if (timeoutMillis <= 0L)
        {
            return;
        }
        if (b_1 == 2)
        {
            playerReady = false;
            if (state != 1 && state != 2)
            {
                advanceTurn();
                return;
            }
        }
        else if (b_1 == 3)
        {
            partnerReady = false;
            if (state != 1 && state != 2)
            {
                advanceTurn();
            }
        }
    }

    /**
     * Enters state s and runs its entry steps. Asking for the current state does nothing; every
     * real change records previousState.
     */
    public final void setState(int s)
    {
        if (state == s)
        {
            return;
        }
        switch (s)
        {
            // Player input: shows the player's slots, resets the menu and starts the countdown
            // only when none is running, so the pet turn that follows shares the same deadline.
            case 1:
                side = 1;
                playerReady = true;
                if (activeSlots != playerSlots)
                {
                    activeSlots = playerSlots;
                    if (menuView != null)
                    {
                        menuView.refreshItems();
                        menuView.resetBounce();
                    }
                }
                clearTargets();
                if (timeoutMillis <= 0L)
                {
                    setUnitsAttackable(true);
                    // timeoutSeconds * 1000 is computed in int; for example, 30 seconds gives a
                    // deadline 30000 ms from now.
                    timeoutMillis = System.currentTimeMillis() + timeoutSeconds * 1000;
                }
                // Coming back from a menu state into input closes that menu's panel.
                if (state == 6 && itemMenu != null)
                {
                    renderer.removePanel(itemMenu);
                }
                if (state == 7 && skillMenu != null)
                {
                    renderer.removePanel(skillMenu);
                }
                // In auto mode, beginAuto sets both ready flags and sends the auto packet. state
                // is assigned before advanceTurn so that the nested setState(3) records 1 or 2 as
                // its previous state.
                if (autoMode)
                {
                    beginAuto();
                    previousState = state;
                    state = s;
                    advanceTurn();
                    return;
                }
                break;

            // Pet input mirrors the player case, using petSlots and its own ready flag.
            case 2:
                side = 2;
                partnerReady = true;
                if (activeSlots != petSlots)
                {
                    activeSlots = petSlots;
                    if (menuView != null)
                    {
                        menuView.refreshItems();
                        menuView.resetBounce();
                    }
                }
                clearTargets();
                if (timeoutMillis <= 0L)
                {
                    setUnitsAttackable(true);
                    timeoutMillis = System.currentTimeMillis() + timeoutSeconds * 1000;
                }
                if (state == 6 && itemMenu != null)
                {
                    renderer.removePanel(itemMenu);
                }
                if (state == 7 && skillMenu != null)
                {
                    renderer.removePanel(skillMenu);
                }
                if (autoMode)
                {
                    beginAuto();
                    previousState = state;
                    state = s;
                    advanceTurn();
                    return;
                }
                break;

            // Waiting is refused during playback (5) and at the end (8), so a timer expiry or key
            // release cannot interrupt them.
            case 3:
                if (state == 5)
                {
                    return;
                }
                if (state == 8)
                {
                    return;
                }
                clearTargets();
                // Any open menu panel is closed before waiting.
                if (itemMenu != null)
                {
                    renderer.removePanel(itemMenu);
                }
                if (skillMenu != null)
                {
                    renderer.removePanel(skillMenu);
                }
                break;

            // Playback hides the badges of units whose side is not 1, drops the target highlights
            // and closes the menus.
            case 5:
                setUnitsAttackable(false);
                clearTargets();
                if (itemMenu != null)
                {
                    renderer.removePanel(itemMenu);
                }
                if (skillMenu != null)
                {
                    renderer.removePanel(skillMenu);
                }
                break;

            default:
                break;
        }
        previousState = state;
        state = s;
    }

    /**
     * Shows or hides showBadge on every unit except side-1 units.
     */
    private void setUnitsAttackable(boolean a)
    {
        Object[] o = unitMap.values();
        for (int i = 0; i < o.length; i++)
        {
            Fighter u = (Fighter)o[i];
            if (u.side != 1)
            {
                u.showBadge = a;
            }
        }
    }

    /**
     * Lets every unit sync to its layout position. render calls it after a strike, unless the next
     * frame is kind 6 or continues with the same attacker.
     */
    private void updateUnits()
    {
        Object[] o = unitMap.values();
        for (int i = 0; i < o.length; i++)
        {
            Fighter u = (Fighter)o[i];
            u.syncPosition();
        }
    }

    /**
     * Hides the badge of one unit. Unknown side and id pairs are ignored.
     */
    public final void clearUnitFlag(byte side, long tickTime)
    {
        Fighter u = findUnit(side, tickTime);
        if (u != null)
        {
            u.showBadge = false;
        }
    }

    /**
     * Builds a battle from the opening message, reading fields strictly in stream order. Any
     * exception, including a message that ends early, aborts the load and returns null. The
     * GameState cursor is set to ready, not moving and with no move requested before parsing.
     */
    public static final BattleScreen load(InputMessage is)
    {
        try
        {
            GameState.cursor.ready = true;
            GameState.cursor.moving = false;
            GameState.cursor.moveRequested = false;
            BattleScreen bs = new BattleScreen();
            // The countdown digits image is loaded only when combat effects are on.
            if (SettingsMenu.combatEffects)
            {
                MediaCache.getInstance().loadImage("/ui/n/14.png", true, false);
            }
            // Header fields follow in this order: battle id, round seconds, then the four allow
            // flags for skills, items, fleeing and capture.
            bs.battleId = is.readInt();
            bs.actionQueue = new ObjectList();
            bs.timeoutSeconds = is.readByte();
            bs.itemsAllowed = is.readBoolean();
            bs.skillsAllowed = is.readBoolean();
            bs.fleeAllowed = is.readBoolean();
            bs.captureAllowed = is.readBoolean();
            // With map flag 4, the status text may carry two lines, which become the world's blue
            // and red labels instead of the status line. A single line is used as the status text.
            if (WorldScreen.tileMap.flags == 4)
            {
                String[] lines = UiDrawUtil.wrapText(Settings.smallFont, is.readString(), '\n', 10000);
                if (lines.length < 2)
                {
                    bs.statusText = lines[0];
                }
                else
                {
                    WorldScreen.getInstance().blueLabel = lines[0];
                    WorldScreen.getInstance().redLabel = lines[1];
                }
            }
            else
            {
                bs.statusText = is.readString();
            }
            // The second string is wrapped to the screen width minus 10 and stored in
            // WorldScreen.loadingLines.
            WorldScreen.loadingLines = UiDrawUtil.wrapText(Settings.smallFont, is.readString(), '\n', Settings.screenWidth - 10);
            bs.slotOneEnabled = is.readBoolean();
            bs.slotTwoEnabled = is.readBoolean();
            // Optional cooldown block: a count of skill id and cooldown pairs applied to the
            // matching player skills by id, skipping unmatched ids. The hp and mp potion cooldowns
            // follow, then an optional pet block of the same shape.
            if (is.readBoolean())
            {
                byte skillCount = is.readByte();
                for (int j = 0; j < skillCount; j++)
                {
                    // The id is read as an int and widened to compare with the long skill ids.
                    long id = is.readInt();
                    byte cooldown = is.readByte();
                    for (int l = 0; l < GameState.getInstance().skills.size(); ++l)
                    {
                        ItemData2 skill = (ItemData2)GameState.getInstance().skills.get(l);
                        if (skill.id == id)
                        {
                            skill.cooldown = cooldown;
                            break;
                        }
                    }
                }
                bs.playerHpCooldown = is.readByte();
                bs.playerMpCooldown = is.readByte();
                if (is.readBoolean())
                {
                    byte petSkillCount = is.readByte();
                    for (int j = 0; j < petSkillCount; j++)
                    {
                        long id = is.readInt();
                        byte cooldown = is.readByte();
                        for (int l = 0; l < GameState.petInfo.buffer.size(); ++l)
                        {
                            ItemData2 skill = (ItemData2)GameState.petInfo.buffer.get(l);
                            if (skill.id == id)
                            {
                                skill.cooldown = cooldown;
                                break;
                            }
                        }
                    }
                    bs.petHpCooldown = is.readByte();
                    bs.petMpCooldown = is.readByte();
                }
            }
            // Exactly two groups follow, each a count byte and that many units.
            for (int i = 0; i < 2; i++)
            {
                Fighter[] group = new Fighter[is.readByte()];
                boolean flag = false;
                for (int j = 0; j < group.length; j++)
                {
                    Fighter u = new Fighter();
                    group[j] = u;
                    u.side = is.readByte();
                    u.tickTime = is.readLong();
                    u.title = is.readString();
                    // orientation is the grid cell 0-5 (row = /3, column = %3). level ranks cells
                    // for alignToNeighbor: cell 1 gets 4, cell 4 gets 3, cells 0 and 2 get 2,
                    // cells 3 and 5 get 1. Other values keep whatever level the new Fighter has.
                    u.orientation = is.readByte();
                    switch (u.orientation)
                    {
                        case 0:
                        case 2:
                            u.level = 2;
                            break;

                        case 1:
                            u.level = 4;
                            break;

                        case 3:
                        case 5:
                            u.level = 1;
                            break;

                        case 4:
                            u.level = 3;
                            break;

                        default:
                            break;
                    }
                    u.maxHp = is.readInt();
                    u.hp = is.readInt();
                    u.maxMp = is.readInt();
                    u.mp = is.readInt();
                    u.variant = is.readByte();
                    // Side-2 units carry three extra bytes and an Outfit appearance; the first two
                    // bytes choose their effect hint in readState. Other units carry a
                    // ServiceEntry, and side-1 units also a labelOffset.
                    if (u.side == 2)
                    {
                        u.spareByte1 = is.readByte();
                        u.spareByte2 = is.readByte();
                        u.rank = is.readByte();
                        u.mainAnim = new Outfit(u.tickTime, true).readFrom(is);
                    }
                    else
                    {
                        u.mainAnim = new ServiceEntry(u.tickTime, u.side == 1 ? Fighter.sharedFlag : true).readFrom(is);
                        if (u.side == 1)
                        {
                            u.labelOffset = is.readByte();
                        }
                    }
                    // An optional command batch is run at once on the new unit, before it is
                    // placed.
                    ActionBatch firstAction = readAction(is);
                    if (firstAction != null)
                    {
                        firstAction.target = u;
                        firstAction.execute();
                    }
                    // The player is the side-2 unit whose id equals the server time, and the pet
                    // is the side-3 unit matching petInfo.key. Either one marks this group as the
                    // own group.
                    if (u.side == 2 && u.tickTime == GameState.getInstance().getServerTime())
                    {
                        bs.playerUnit = u;
                        flag = true;
                    }
                    else if (u.side == 3 && GameState.petInfo != null && u.tickTime == GameState.petInfo.key)
                    {
                        bs.partnerUnit = u;
                        flag = true;
                    }
                    bs.unitMap.put(u.side + ":" + u.tickTime, u);
                }
                // the group holding the player or the pet is placed on the own side
                if (flag)
                {
                    for (int j = 0; j < group.length; j++)
                    {
                        // Example: orientation 4 puts the unit at frontGrid[1][1], while in the
                        // other group the same orientation goes to backGrid[0][1]. An orientation
                        // above 5 indexes past the grid, and the exception makes load return null.
                        int row = group[j].orientation / 3;
                        group[j].slotNo = 1;
                        int col = group[j].orientation % 3;
                        bs.frontGrid[row][col] = group[j];
                        // slotNo is set before refreshUnit because the idle pose it picks depends
                        // on it.
                        bs.refreshUnit(group[j]);
                    }
                }
                else
                {
                    for (int j = 0; j < group.length; j++)
                    {
                        int row = 1 - group[j].orientation / 3;
                        group[j].slotNo = 2;
                        int col = group[j].orientation % 3;
                        bs.backGrid[row][col] = group[j];
                        bs.refreshUnit(group[j]);
                    }
                }
            }
            // Player slots: locked is set to true exactly when the battle allows the slot's kind.
            // For example, with fleeAllowed false the kind-4 slot is not set, while the kind-1
            // attack slot always is.
            bs.playerSlots = new ItemData2[slotKinds.length];
            for (int l = 0; l < slotKinds.length; l++)
            {
                ItemData2 slot = new ItemData2();
                slot.kind = slotKinds[l];
                slot.iconPath = slotIcons[l];
                bs.playerSlots[l] = slot;
                if ((bs.skillsAllowed || slotKinds[l] != 0)
                        && (bs.itemsAllowed || slotKinds[l] != 3)
                        && (bs.fleeAllowed || slotKinds[l] != 4)
                        && (bs.captureAllowed || slotKinds[l] != 5))
                {
                    slot.locked = true;
                }
            }
            // Pet slots follow the same rule. The -1 kind passes every test and is set too.
            bs.petSlots = new ItemData2[petSlotKinds.length];
            for (int j = 0; j < petSlotKinds.length; j++)
            {
                ItemData2 slot = new ItemData2();
                slot.kind = petSlotKinds[j];
                slot.iconPath = petSlotIcons[j];
                bs.petSlots[j] = slot;
                if ((bs.skillsAllowed || petSlotKinds[j] != 0)
                        && (bs.itemsAllowed || petSlotKinds[j] != 3)
                        && (bs.fleeAllowed || petSlotKinds[j] != 4)
                        && (bs.captureAllowed || petSlotKinds[j] != 5))
                {
                    slot.locked = true;
                }
            }
            // First input state. playerUnit must exist here, or the exception ends load with null.
            // menuView does not exist yet, which is why setState checks it for null.
            bs.advanceTurn();
            // If advanceTurn went straight to waiting, no input state chose slots yet, so the
            // player's are shown by default.
            if (bs.activeSlots == null)
            {
                bs.activeSlots = bs.playerSlots;
            }
            bs.menuView = new ItemMenuView(bs);
            bs.playerUnit.autoMode = GameState.isPaused;
            GameCanvas.getInstance().setWaiting(false);
            if (bs.partnerUnit != null)
            {
                // Pet shortcut bar: each category-1 pet skill takes its position in petInfo.buffer
                // as its slot. Slots 5 and 6 then become the hp (-1) and mp (-2) potion shortcuts.
                bs.summonSlots = new ItemData2[7];
                for (int j = 0; j < GameState.petInfo.buffer.size(); ++j)
                {
                    ItemData2 skill = (ItemData2)GameState.petInfo.buffer.get(j);
                    if (skill.category == 1)
                    {
                        bs.summonSlots[j] = skill;
                    }
                }
                ItemData2 switchSlot = new ItemData2();
                switchSlot.id = -1L;
                switchSlot.iconPath = "/ui/5.png";
                bs.summonSlots[5] = switchSlot;
                ItemData2 summonSlot = new ItemData2();
                summonSlot.id = -2L;
                summonSlot.iconPath = "/ui/6.png";
                bs.summonSlots[6] = summonSlot;
            }
            // The map id selects /fb/<id>.mapg. When TileMap.load gives null, onPointer uses its
            // layout without a map.
            byte mapid = is.readByte();
            bs.mapView = TileMap.load("/fb/", mapid + ".mapg", Settings.screenWidth, Settings.screenHeight, false);
            if (bs.mapView != null)
            {
                bs.mapView.centerCamera(Settings.scrollOffset, 0, true);
            }
            return bs;
        }
        catch (Exception e)
        {
            // Any failure in the message leaves no partial battle: the caller gets null.
            return null;
        }
    }

    /**
     * Looks up a unit by the same "side:tickTime" key that load used. Returns null for unknown or
     * removed units.
     */
    private Fighter findUnit(byte side, long tickTime)
    {
        Object o = unitMap.get(side + ":" + tickTime);
        if (o != null)
        {
            return (Fighter)o;
        }
        return null;
    }

    /**
     * Returns a new entry for the first effectTable row with this id whose grade is 0 or equal to
     * grade, carrying that row's priority; null when no row matches. Example: id 1 builds from
     * effectNames[0] with priority 1.
     */
    public static ServiceEntry buildEffect(int id, byte grade)
    {
        for (int i = 0; i < effectTable.length; i++)
        {
            if (effectTable[i][0] == id && (effectTable[i][2] == 0 || (effectTable[i][2] == grade)))
            {
                ServiceEntry e = buildEffectFromSpec(effectNames[i]);
                e.priority = effectTable[i][1];
                return e;
            }
        }
        return null;
    }

    /**
     * Same first-match rule over skillTable, without a priority. Example: id 1 with grade 2 skips
     * row 0 (grade 1) and builds from skillNames[1]; id 9 with any grade matches row 15, whose
     * grade is 0. Returns null for ids not in the table.
     */
    private static ServiceEntry buildEffectByIndex(int id, byte grade)
    {
        for (int i = 0; i < skillTable.length; i++)
        {
            short skill_id = (short)skillTable[i][0];
            if (skill_id == id && (skillTable[i][3] == 0 || (skillTable[i][3] == grade)))
            {
                return buildEffectFromSpec(skillNames[i]);
            }
        }
        return null;
    }

    /**
     * Splits spec at ';' into an animation and a ','-separated resource list, adding the /j/
     * prefix and the .aef or .pwd suffix. Example: "32;32_2,32_1" gives name /j/32.aef and items
     * /j/32_2.pwd and /j/32_1.pwd.
     */
    private static ServiceEntry buildEffectFromSpec(String spec)
    {
        ServiceEntry e = new ServiceEntry(0L, true);
        e.kind = 1;
        String[] tokens = UiDrawUtil.wrapText(Settings.smallFont, spec, ';', 10000);
        e.name = "/j/" + tokens[0] + ".aef";
        e.items = UiDrawUtil.wrapText(Settings.smallFont, tokens[1], ',', 10000);
        for (int i = 0; i < e.items.length; i++)
        {
            String s = e.items[i];
            e.items[i] = "/j/" + s + ".pwd";
        }
        return e;
    }

    /**
     * Fills fd for one attack or skill. The wind-up and strike states come from the table column
     * for the owner's grid side, and type takes the direction. i1 sets the main effect id, with
     * its target flag and timing from the first skillTable row for that id, and i2 and i3 add up
     * to two extra effect ids. The return value is always -1, and callers ignore it.
     */
    private byte configureFrame(Fighter owner, byte direction, FrameData fd, byte[][] table, int i1, int i2, int i3)
    {
        if (owner.slotNo == 1)
        {
            fd.frameIndex = table[0][1];
            fd.layer = table[1][1];
        }
        else
        {
            fd.frameIndex = table[0][0];
            fd.layer = table[1][0];
        }
        fd.type = direction;
        // Only the id is matched here, not the grade; the grade is applied later when
        // buildEffectByIndex builds the effect. Example: i1 = 3 finds {3,1,1,1}, so originX is 1
        // (play on targets) and originY is 1 (timing).
        if (i1 > 0)
        {
            fd.size = i1;
            for (int i = 0; i < skillTable.length; i++)
            {
                short skill_id = (short)skillTable[i][0];
                if (skill_id == i1)
                {
                    fd.originX = skillTable[i][1];
                    fd.originY = skillTable[i][2];
                    break;
                }
            }
        }
        int[] info = null;
        // Extra ids go into pixels in order, skipping zero values: i2 = 21 and i3 = 0 give [21].
        if (i2 > 0 && i3 > 0)
        {
            info = new int[2];
            info[0] = i2;
            info[1] = i3;
        }
        else if (i2 > 0)
        {
            info = new int[1];
            info[0] = i2;
        }
        else if (i3 > 0)
        {
            info = new int[1];
            info[0] = i3;
        }
        // For each extra id, paletteIndex gets its target flag and alphaData its timing. With id
        // 21 from row {21,0,3,1}, the effect plays on the caster at subStep 3.
        if (info != null && info.length > 0)
        {
            fd.paletteIndex = new byte[info.length];
            fd.alphaData = new byte[info.length];
            fd.pixels = info;
            for (int i = 0; i < info.length; i++)
            {
                for (int j = 0; j < skillTable.length; j++)
                {
                    short skill_id = (short)skillTable[j][0];
                    if (skill_id == info[i])
                    {
                        fd.paletteIndex[i] = skillTable[j][1];
                        if (skillTable[j][2] == 0)
                        {
                            skillTable[j][2] = 1;
                        }
                        fd.alphaData[i] = skillTable[j][2];
                        break;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Reads one command batch: opcodes until a -1 byte, each followed by an operand whose shape
     * depends on the opcode. A leading -1 means there is no batch and returns null. Opcodes
     * without a case carry no operand and store null.
     */
    private static ActionBatch readAction(InputMessage is) throws IOException
    {
        byte action_id = is.readByte();
        if (action_id != -1)
        {
            ActionBatch a = new ActionBatch();
            int count = 0;
            // The buffers hold at most 30 opcodes; a longer batch overflows them, and the
            // exception propagates to the caller.
            byte[] commands = new byte[30];
            Object[] data = new Object[30];
            do
            {
                commands[count] = action_id;
                switch (action_id)
                {
                    case 2:
                    {
                        ItemData2 wrapper = new ItemData2();
                        wrapper.iconPath = is.readString();
                        wrapper.repeatFlag = is.readByte();
                        data[count] = wrapper;
                        break;
                    }

                    case 3:
                    case 4:
                    case 5:
                        data[count] = is.readString();
                        break;

                    case 6:
                    case 7:
                        data[count] = new Integer(is.readInt());
                        break;

                    // Opcodes 8 and 9 read their byte as unsigned, so 0xFF becomes 255.
                    case 8:
                    case 9:
                        data[count] = new Integer(is.readByte() & 0xFF);
                        break;

                    default:
                        break;
                }
                count++;
                action_id = is.readByte();
            }
            while (action_id != -1);
            // The arrays are trimmed to the opcodes actually read. The do-while always reads at
            // least one.
            if (count > 0)
            {
                a.opCodes = new byte[count];
                a.operands = new Object[count];
                System.arraycopy(commands, 0, a.opCodes, 0, count);
                System.arraycopy(data, 0, a.operands, 0, count);
            }
            return a;
        }
        return null;
    }

    /**
     * Reads a count of batches, each preceded by the side and id of the unit it applies to; a
     * batch for an unknown unit is kept without a target. With a null owner, the batches become a
     * new kind -1 frame queued right away. Otherwise they are attached to owner's commands and the
     * caller queues owner. A zero count reads nothing more and changes nothing.
     */
    private void readActions(InputMessage is, BattleAction owner) throws IOException
    {
        byte count = is.readByte();
        if (count > 0)
        {
            ActionBatch[] actions = new ActionBatch[count];
            for (int i = 0; i < actions.length; i++)
            {
                Fighter u = findUnit(is.readByte(), is.readLong());
                actions[i] = readAction(is);
                if (actions[i] != null)
                {
                    actions[i].target = u;
                }
            }
            if (owner == null)
            {
                owner = new BattleAction();
                owner.kind = -1;
                actionQueue.add(owner);
            }
            owner.commands = actions;
        }
    }

    /**
     * Reads one round of results. Clearing both ready flags and the timer means the next
     * setState(1) starts a fresh deadline. Frames are queued in stream order for render and
     * advanceActions.
     */
    public final void readState(InputMessage is) throws IOException
    {
        playerReady = false;
        partnerReady = false;
        timeoutMillis = 0L;
        // The round's battleId replaces the old one and tags every later command packet.
        battleId = is.readInt();
        byte action_id;
        // Frames follow until a -1 byte. Each starts with its kind and, except for kind 0, the
        // acting unit's side and id.
        while ((action_id = is.readByte()) != -1)
        {
            // Kind 0 is a standalone command batch, which readActions queues as a kind -1 frame.
            if (action_id == 0)
            {
                readActions(is, null);
                continue;
            }
            BattleAction f = new BattleAction();
            f.kind = action_id;
            f.owner = findUnit(is.readByte(), is.readLong());
            switch (action_id)
            {
                // Kind 6 is played like a basic attack (kind 1) with a fixed name. Both have
                // exactly one target.
                case 6:
                    f.name = "??";
                // fall through

                case 1:
                    f.callback = new FrameData();
                    f.allocate(1);
                    f.targets[0] = findUnit(is.readByte(), is.readLong());
                    f.typeIds[0] = is.readByte();
                    // Result selector: 1 brings an hp value in pathsA, 2 an mp value in pathsB, 3
                    // both in that order, and anything else neither. applyDamage later applies the
                    // ones present.
                    switch (is.readByte())
                    {
                        case 1:
                            f.pathsA[0] = new int[1];
                            f.pathsA[0][0] = is.readInt();
                            break;

                        case 2:
                            f.pathsB[0] = new int[1];
                            f.pathsB[0][0] = is.readInt();
                            break;

                        case 3:
                            f.pathsA[0] = new int[1];
                            f.pathsA[0][0] = is.readInt();
                            f.pathsB[0] = new int[1];
                            f.pathsB[0][0] = is.readInt();
                            break;

                        default:
                            break;
                    }
                    // A basic hit lands at subStep 3 of the strike phase.
                    f.callback.flags = 3;
                    // Pets use the slotTable entry two after their variant; other units use the
                    // entry of their variant.
                    if (f.owner.side == 3)
                    {
                        configureFrame(f.owner, f.owner.variant, f.callback, slotTable[f.owner.variant - 1 + 2], 0, 0, 0);
                    }
                    else if (f.owner.side == 2)
                    {
                        // Side-2 attackers add an extra effect id chosen from spareByte1, and from
                        // spareByte2 when spareByte1 is 3 or 4. Value 1 gives 21, 2 gives 32, 3
                        // gives 23 or 36, 4 gives 22 or 35, and anything else gives none.
                        int effect_hint = 0;
                        if (f.owner.spareByte1 == 1)
                        {
                            effect_hint = 21;
                        }
                        else if (f.owner.spareByte1 == 3)
                        {
                            if (f.owner.spareByte2 == 1)
                            {
                                effect_hint = 23;
                            }
                            else
                            {
                                effect_hint = 36;
                            }
                        }
                        else if (f.owner.spareByte1 == 2)
                        {
                            effect_hint = 32;
                        }
                        else if (f.owner.spareByte1 == 4)
                        {
                            if (f.owner.spareByte2 == 1)
                            {
                                effect_hint = 22;
                            }
                            else
                            {
                                effect_hint = 35;
                            }
                        }
                        configureFrame(f.owner, f.owner.variant, f.callback, slotTable[f.owner.variant - 1], 0, effect_hint, 0);
                    }
                    else
                    {
                        configureFrame(f.owner, f.owner.variant, f.callback, slotTable[f.owner.variant - 1], 0, 0, 0);
                    }
                    break;

                case 2:
                {
                    f.callback = new FrameData();
                    // A skill frame reads, in order: an int that is skipped, the skill name shown
                    // as popup, the subStep at which its hit lands, three unsigned bytes for the
                    // main and two extra effect ids, and a direction. Direction 1 makes the caster
                    // move next to its targets.
                    is.readInt();
                    f.name = is.readString();
                    f.callback.flags = is.readByte();
                    // castMode 1 lets render apply the caster's own hp and mp change during the
                    // wind-up.
                    f.castMode = 1;
                    short skill_id = (short)(is.readByte() & 255);
                    short hi_bound = (short)(is.readByte() & 255);
                    short grade_value = (short)(is.readByte() & 255);
                    byte direction = is.readByte();
                    if (f.owner.side == 3)
                    {
                        configureFrame(f.owner, direction, f.callback, slotTable[f.owner.variant - 1 + 2], skill_id, hi_bound, grade_value);
                    }
                    else if (f.owner.side == 2)
                    {
                        // Side-2 units with spareByte1 1 casting in direction 2 use the dedicated
                        // entry 6.
                        if (f.owner.spareByte1 == 1 && direction == 2)
                        {
                            configureFrame(f.owner, direction, f.callback, slotTable[6], skill_id, hi_bound, grade_value);
                        }
                        else
                        {
                            configureFrame(f.owner, direction, f.callback, slotTable[f.owner.variant - 1], skill_id, hi_bound, grade_value);
                        }
                    }
                    else
                    {
                        configureFrame(f.owner, direction, f.callback, slotTable[f.owner.variant - 1 + 4], skill_id, hi_bound, grade_value);
                    }
                    f.selfHpChange = is.readInt();
                    f.selfMpChange = is.readInt();
                    // allocate prepares the per-target arrays at the given length, read back
                    // through targets.length. Each target then carries its unit key, a type id and
                    // the same result selector as a basic attack.
                    f.allocate(is.readByte());
                    for (int j = 0; j < f.targets.length; j++)
                    {
                        f.targets[j] = findUnit(is.readByte(), is.readLong());
                        f.typeIds[j] = is.readByte();
                        switch (is.readByte())
                        {
                            case 1:
                                f.pathsA[j] = new int[1];
                                f.pathsA[j][0] = is.readInt();
                                break;

                            case 2:
                                f.pathsB[j] = new int[1];
                                f.pathsB[j][0] = is.readInt();
                                break;

                            case 3:
                                f.pathsA[j] = new int[1];
                                f.pathsA[j][0] = is.readInt();
                                f.pathsB[j] = new int[1];
                                f.pathsB[j][0] = is.readInt();
                                break;

                            default:
                                break;
                        }
                    }
                    break;
                }

                case 3:
                {
                    // Item use reads an id that is skipped, the hp and mp gains, and a turn count.
                    // The count becomes the hp potion cooldown when hp is gained, else the mp one
                    // when mp is gained, for whichever of player or pet used the item. Example:
                    // hpGain 50, mpGain 20 and turns 3 by the player set only playerHpCooldown to
                    // 3.
                    is.readLong();
                    f.hpGain = is.readInt();
                    f.mpGain = is.readInt();
                    byte turns = is.readByte();
                    if (f.owner == playerUnit)
                    {
                        if (f.hpGain > 0)
                        {
                            playerHpCooldown = turns;
                        }
                        else if (f.mpGain > 0)
                        {
                            playerMpCooldown = turns;
                        }
                    }
                    else if (f.owner == partnerUnit)
                    {
                        if (f.hpGain > 0)
                        {
                            petHpCooldown = turns;
                        }
                        else if (f.mpGain > 0)
                        {
                            petMpCooldown = turns;
                        }
                    }
                    break;
                }

                case 4:
                    // Escape attempt. On success, targets holds the owner and, when the slot byte
                    // is not negative, a second unit read by its key.
                    f.succeeded = is.readBoolean();
                    if (f.succeeded)
                    {
                        byte slot2 = is.readByte();
                        f.targets = new Fighter[2];
                        f.targets[0] = f.owner;
                        if (slot2 >= 0)
                        {
                            f.targets[1] = findUnit(slot2, is.readLong());
                        }
                    }
                    break;

                // Kind 7 moves the owner onto one target's position in render.
                case 7:
                    f.targets = new Fighter[1];
                    f.targets[0] = findUnit(is.readByte(), is.readLong());
                    break;

                // Kind 8 reads one target, whether to remove it after the effect, and the popup
                // text.
                case 8:
                    f.targets = new Fighter[1];
                    f.targets[0] = findUnit(is.readByte(), is.readLong());
                    f.removeTarget = is.readBoolean();
                    f.name = is.readString();
                    break;

                default:
                    break;
            }
            // Follow-up batches attach to this frame and are released in render when its strike
            // lands or when its playback ends.
            readActions(is, f);
            actionQueue.add(f);
        }
        battleEnded = is.readBoolean();
        // While the battle continues: slot flags, refreshed cooldowns for player and pet skills,
        // then the closing frame.
        if (!battleEnded)
        {
            slotOneEnabled = is.readBoolean();
            slotTwoEnabled = is.readBoolean();
            byte skillCount = is.readByte();
            for (int j = 0; j < skillCount; j++)
            {
                long id = is.readInt();
                byte cooldown = is.readByte();
                for (int k = 0; k < GameState.getInstance().skills.size(); ++k)
                {
                    ItemData2 skill = (ItemData2)GameState.getInstance().skills.get(k);
                    if (skill.id == id)
                    {
                        skill.cooldown = cooldown;
                        break;
                    }
                }
            }
            byte petSkillCount = is.readByte();
            for (int j = 0; j < petSkillCount; j++)
            {
                long id = is.readInt();
                byte cooldown = is.readByte();
                for (int l = 0; l < GameState.petInfo.buffer.size(); ++l)
                {
                    ItemData2 skill = (ItemData2)GameState.petInfo.buffer.get(l);
                    if (skill.id == id)
                    {
                        skill.cooldown = cooldown;
                        break;
                    }
                }
            }
            // closes the round and carries the server's final hp/mp values
            BattleAction finish = new BattleAction();
            finish.kind = -2;
            actionQueue.add(finish);
            // Each entry is the unit key followed by the server's hp and mp. pathsA and pathsB
            // hold them for advanceActions to compare.
            byte count = is.readByte();
            finish.allocate(count);
            for (int j = 0; j < count; j++)
            {
                finish.pathsA[j] = new int[1];
                finish.pathsB[j] = new int[1];
                Fighter u = findUnit(is.readByte(), is.readLong());
                int hp = is.readInt();
                int mp = is.readInt();
                // Unknown units leave their entry null, and advanceActions skips them.
                if (u != null)
                {
                    finish.targets[j] = u;
                    finish.pathsA[j][0] = hp;
                    finish.pathsB[j][0] = mp;
                }
            }
            return;
        }
        // Battle over: the outcome, then optional player hp, mp and skill mastery values, optional
        // pet hp and mp, the end text and, on victory, an optional reward object id looked up
        // among world objects of type 3.
        victory = is.readBoolean();
        if (is.readBoolean())
        {
            GameState.getInstance().hp = is.readInt();
            GameState.getInstance().mp = is.readInt();
            byte count = is.readByte();
            for (int j = 0; j < count; j++)
            {
                int id = is.readInt();
                byte value = is.readByte();
                for (int k = 0; k < GameState.skills.size(); ++k)
                {
                    ItemData2 item = (ItemData2)GameState.skills.get(k);
                    if (id == item.id)
                    {
                        item.mastery = value;
                        break;
                    }
                }
            }
        }
        if (is.readBoolean())
        {
            GameState.petInfo.hp = is.readInt();
            GameState.petInfo.mp = is.readInt();
        }
        WorldScreen.loadingLines = UiDrawUtil.wrapText(Settings.smallFont, is.readString(), '\n', Settings.screenWidth - 10);
        if (victory && is.readBoolean())
        {
            pendingReward = (WanderingSprite)WorldScreen.getInstance().findObject((byte)3, is.readLong());
        }
        // The world's attack target is cleared whenever the battle ends.
        WorldScreen.getInstance().attackTarget = null;
    }

    /**
     * Draws one frame and drives playback. In state 5 it advances currentAction by one tick, then
     * it draws effects, names and the HUD, checks the round timer and finally calls
     * advanceActions.
     */
    public final void render(Graphics g)
    {
        if (state == -1)
        {
            return;
        }
        Object[] units = unitMap.values();
        // Animations are resolved on the first frame rather than in load.
        if (!spritesLoaded)
        {
            buildFightEffect((byte)0).register();
            for (int i = 0; i < units.length; i++)
            {
                Fighter unit = (Fighter)units[i];
                unit.mainAnim.resolve();
                unit.loadBaseAnim();
            }
            spritesLoaded = true;
        }
        // These states show the countdown. State 5 plays the current frame instead.
        switch (state)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
                showTimer = true;
                break;

            case 5:
                if (currentAction != null)
                {
                    switch (currentAction.kind)
                    {
                        // A bare command batch: its commands are released, then the frame waits
                        // three renders and resets every pose.
                        case -1:
                            if (currentAction.commands != null)
                            {
                                currentAction.releaseCommands();
                            }
                            if (++stepCounter >= 3)
                            {
                                stepCounter = 0;
                                turnDone = true;
                                for (int i = 0; i < units.length; i++)
                                {
                                    refreshUnit((Fighter)units[i]);
                                }
                            }
                            break;

                        case 1:
                        case 2:
                        case 6:
                        {
                            // Attack, skill and kind 6 frames run in phases: 0 wind-up, 1 strike,
                            // and an optional 2 five-render pause. Phases 0 and 1 end only after
                            // markAwaiting has set awaitingAction and every effect counted in
                            // pendingEffects has reported back.
                            if (currentAction.owner == null)
                            {
                                turnDone = true;
                            }
                            BattleAction action = currentAction;
                            Fighter unit = action.owner;
                            Fighter[] targets = action.targets;
                            FrameData fd = action.callback;
                            switch (stepCounter)
                            {
                                case 0:
                                    // A dead acting unit is reported with a 1111 message on every
                                    // wind-up frame.
                                    if (unit.hp <= 0)
                                    {
                                        GameLauncher report = new GameLauncher(1111);
                                        report.writeString(unit.title + " id = " + unit.tickTime + "Surra se torna l\u00e1pide gostaria? ? ?");
                                        report.send();
                                    }
                                    subStep++;
                                    unit.popupText = action.name;
                                    // Frames without a name show "atacar" as popup text.
                                    if (unit.popupText == null || unit.popupText.equals(""))
                                    {
                                        unit.popupText = "atacar";
                                    }
                                    // First wind-up tick: play the wind-up pose, start a hit
                                    // effect on each type-2 target and an effect on the attacker
                                    // when any target has type 1 or 2, apply the caster's own hp
                                    // and mp change for skills, and count the main effect if there
                                    // is one.
                                    if (subStep == 1)
                                    {
                                        awaitingAction = false;
                                        unit.setState((int)fd.frameIndex, (byte)1);
                                        unit.lockedSlot = fd.frameIndex;
                                        boolean flag = false;
                                        for (int i = 0; i < targets.length; i++)
                                        {
                                            if (action.typeIds[i] == 1 || action.typeIds[i] == 2)
                                            {
                                                flag = true;
                                                if (action.typeIds[i] == 2)
                                                {
                                                    ServiceEntry e = buildFightEffect((byte)1);
                                                    e.status = 1;
                                                    pendingEffects++;
                                                    targets[i].startEffect(e, (byte)1);
                                                }
                                            }
                                        }
                                        if (flag)
                                        {
                                            ServiceEntry e = buildFightEffect((byte)2);
                                            e.status = 1;
                                            pendingEffects++;
                                            unit.startEffect(e, (byte)1);
                                        }
                                        if (action.castMode > 0)
                                        {
                                            if (action.selfHpChange != 0)
                                            {
                                                unit.changeHp((byte)4, action.selfHpChange);
                                            }
                                            if (action.selfMpChange != 0)
                                            {
                                                unit.mp += action.selfMpChange;
                                            }
                                        }
                                        // The main effect is counted now and released when subStep
                                        // reaches its timing, originY.
                                        if (fd.size != 0)
                                        {
                                            pendingEffects++;
                                        }
                                    }
                                    // At the main effect's timing the placeholder count is
                                    // dropped. If effects are enabled, the real effect is then
                                    // started and counted instead: on the caster when originX is
                                    // 0, otherwise on each target. The caster uses grade 1 on
                                    // slotNo 1 and 2 otherwise, and each target uses the opposite
                                    // of its own side's grade.
                                    if (fd.size != 0 && fd.originY == subStep)
                                    {
                                        pendingEffects--;
                                        if (SettingsMenu.combatEffects)
                                        {
                                            if (fd.originX == 0)
                                            {
                                                int style = unit.slotNo == 1 ? 1 : 2;
                                                ServiceEntry e = buildEffectByIndex(fd.size, (byte)style);
                                                if (e != null)
                                                {
                                                    e.status = 1;
                                                    unit.startEffect(e, (byte)1);
                                                    pendingEffects++;
                                                }
                                            }
                                            else
                                            {
                                                for (int i = 0; i < targets.length; i++)
                                                {
                                                    int other = targets[i].slotNo == 1 ? 2 : 1;
                                                    ServiceEntry e = buildEffectByIndex(fd.size, (byte)other);
                                                    if (e != null)
                                                    {
                                                        e.status = 1;
                                                        targets[i].startEffect(e, (byte)1);
                                                        pendingEffects++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // The wind-up ends here: move on to the strike phase with a
                                    // fresh subStep.
                                    if (awaitingAction && pendingEffects == 0)
                                    {
                                        awaitingAction = false;
                                        stepCounter++;
                                        subStep = 0;
                                    }
                                    break;

                                case 1:
                                    // First strike tick: one count holds the phase open until the
                                    // hit lands at subStep == fd.flags, the strike pose plays,
                                    // direction 1 moves the caster beside its targets, and each
                                    // extra effect is counted until its timing.
                                    if (++subStep == 1)
                                    {
                                        pendingEffects++;
                                        unit.setState((int)fd.layer, (byte)1);
                                        unit.lockedSlot = fd.layer;
                                        if (fd.type == 1)
                                        {
                                            alignToNeighbor(unit, targets);
                                        }
                                        if (fd.paletteIndex != null)
                                        {
                                            pendingEffects += fd.paletteIndex.length;
                                        }
                                    }
                                    // Hit moment: results are applied to every target whose type
                                    // is not 0. Opposing targets hit with type 1 or 2 shake the
                                    // screen and get the impact effect, and type 4 gets effect 0.
                                    // Follow-up commands are released at the same moment.
                                    if (subStep == fd.flags)
                                    {
                                        pendingEffects--;
                                        for (int i = 0; i < targets.length; i++)
                                        {
                                            if (action.typeIds[i] != 0)
                                            {
                                                Fighter t = targets[i];
                                                applyDamage(t, action.pathsA[i], action.pathsB[i], action.typeIds[i]);
                                                if (t.slotNo != unit.slotNo)
                                                {
                                                    if (action.typeIds[i] == 1 || action.typeIds[i] == 2)
                                                    {
                                                        WorldScreen.getInstance().shaking = true;
                                                    }
                                                    switch (action.typeIds[i])
                                                    {
                                                        case 1:
                                                        {
                                                            ServiceEntry e = buildFightEffect((byte)3);
                                                            e.status = 2;
                                                            pendingEffects++;
                                                            t.startEffect(e, (byte)1);
                                                            break;
                                                        }

                                                        case 2:
                                                        {
                                                            ServiceEntry e = buildFightEffect((byte)3);
                                                            e.status = 2;
                                                            pendingEffects++;
                                                            t.startEffect(e, (byte)1);
                                                            break;
                                                        }

                                                        case 4:
                                                        {
                                                            ServiceEntry e = buildFightEffect((byte)0);
                                                            e.status = 2;
                                                            pendingEffects++;
                                                            t.startEffect(e, (byte)1);
                                                            break;
                                                        }

                                                        default:
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                        if (action.commands != null && action.commands.length > 0)
                                        {
                                            action.releaseCommands();
                                        }
                                    }
                                    // Extra effects start at their own timings, on the caster when
                                    // paletteIndex is 0 and on the targets otherwise, with the
                                    // same grade rule as the main effect.
                                    if (fd.paletteIndex != null)
                                    {
                                        for (int i = 0; i < fd.paletteIndex.length; i++)
                                        {
                                            if (fd.alphaData[i] == subStep)
                                            {
                                                pendingEffects--;
                                                if (SettingsMenu.combatEffects)
                                                {
                                                    if (fd.paletteIndex[i] == 0)
                                                    {
                                                        int style = unit.slotNo == 1 ? 1 : 2;
                                                        ServiceEntry e = buildEffectByIndex(fd.pixels[i], (byte)style);
                                                        if (e != null)
                                                        {
                                                            e.status = 2;
                                                            unit.startEffect(e, (byte)1);
                                                            pendingEffects++;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        for (int j = 0; j < targets.length; j++)
                                                        {
                                                            int other = targets[j].slotNo == 1 ? 2 : 1;
                                                            ServiceEntry e = buildEffectByIndex(fd.pixels[i], (byte)other);
                                                            if (e != null)
                                                            {
                                                                e.status = 2;
                                                                targets[j].startEffect(e, (byte)1);
                                                                pendingEffects++;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // The strike ends here. If the next queued frame is a bare
                                    // command batch, phase 2 first adds a five-render pause;
                                    // otherwise the frame is done.
                                    if (awaitingAction && pendingEffects == 0)
                                    {
                                        awaitingAction = false;
                                        BattleAction next;
                                        if (actionQueue.size() <= 0)
                                        {
                                            next = null;
                                        }
                                        else
                                        {
                                            next = (BattleAction)actionQueue.get(0);
                                        }
                                        if (next != null && next.kind == -1)
                                        {
                                            stepCounter++;
                                        }
                                        else
                                        {
                                            turnDone = true;
                                            stepCounter = 0;
                                        }
                                        subStep = 0;
                                        if (next != null)
                                        {
                                            // a follow-up attack by the same unit skips straight to its strike
                                            if (action.kind != 6 && (next.kind == 1 || next.kind == 2) && next.owner == unit)
                                            {
                                                // stepCounter and subStep are static, and advanceActions
                                                // does not reset them when it takes the next frame,
                                                // so the follow-up starts at step 1 instead of step
                                                // 0.
                                                stepCounter = 1;
                                            }
                                            else if (next.kind != 6)
                                            {
                                                // Positions are reset unless the next frame is kind
                                                // 6.
                                                updateUnits();
                                            }
                                        }
                                        else
                                        {
                                            // With nothing queued, positions are reset too.
                                            updateUnits();
                                        }
                                        // Every pose returns to idle or low health after the
                                        // strike.
                                        for (int i = 0; i < units.length; i++)
                                        {
                                            refreshUnit((Fighter)units[i]);
                                        }
                                    }
                                    break;

                                case 2:
                                    // Pause phase: subStep cycles 1-4, and the frame ends when it
                                    // wraps to 0 on the fifth render.
                                    subStep++;
                                    subStep %= 5;
                                    if (subStep == 0)
                                    {
                                        turnDone = true;
                                        stepCounter = 0;
                                    }
                                    break;

                                default:
                                    break;
                            }
                            break;
                        }

                        case 3:
                            // Item use: the gains are applied once, on the first render, and hp or
                            // mp above the unit's maximum is set back to the maximum. The frame
                            // then lasts 20 renders.
                            if (stepCounter == 0)
                            {
                                if (currentAction.hpGain != 0)
                                {
                                    currentAction.owner.changeHp((byte)4, currentAction.hpGain);
                                    if (currentAction.owner.hp > currentAction.owner.maxHp)
                                    {
                                        currentAction.owner.hp = currentAction.owner.maxHp;
                                    }
                                }
                                if (currentAction.mpGain != 0)
                                {
                                    currentAction.owner.changeEnergy((byte)4, currentAction.mpGain);
                                    if (currentAction.owner.mp > currentAction.owner.maxMp)
                                    {
                                        currentAction.owner.mp = currentAction.owner.maxMp;
                                    }
                                }
                            }
                            if (++stepCounter >= 20)
                            {
                                turnDone = true;
                                stepCounter = 0;
                                for (int i = 0; i < units.length; i++)
                                {
                                    refreshUnit((Fighter)units[i]);
                                }
                            }
                            break;

                        case 4:
                            // Escape: the success or failure popup is redrawn on each of 10
                            // renders.
                            currentAction.owner.showPopup("fugir" + (currentAction.succeeded ? "sucesso" : "falha"),
                                    currentAction.succeeded ? 11072905 : 15697110, currentAction.succeeded ? 1596683 : 6882363);
                            if (++stepCounter >= 10)
                            {
                                stepCounter = 0;
                                // A successful escape by another unit removes the escaping units
                                // and stops any side-2 world actor from following. When the own
                                // player or pet escapes, the rest of the queue is dropped, fled is
                                // set, GameState is disabled, and every other party member's world
                                // actor stops following.
                                if (currentAction.succeeded)
                                {
                                    if (currentAction.owner != playerUnit && currentAction.owner != partnerUnit)
                                    {
                                        for (int i = 0; i < currentAction.targets.length; i++)
                                        {
                                            Fighter t = currentAction.targets[i];
                                            if (t != null)
                                            {
                                                MapActor pa;
                                                if (t.side == 2 && (pa = (MapActor)WorldScreen.getInstance().findObject((byte)0, t.tickTime)) != null)
                                                {
                                                    pa.following = false;
                                                }
                                                removeUnit(t);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        actionQueue.clear();
                                        fled = true;
                                        GameState.getInstance().isEnabled = false;
                                        if (GameState.getInstance().extraList != null && GameState.getInstance().extraList.size() > 1)
                                        {
                                            for (int i = 0; i < GameState.getInstance().extraList.size(); ++i)
                                            {
                                                long unitId = ((ItemData2)GameState.getInstance().extraList.get(i)).id;
                                                MapActor pa;
                                                if (unitId != GameState.getInstance().getServerTime()
                                                        && (pa = (MapActor)WorldScreen.getInstance().findObject((byte)0, unitId)) != null)
                                                {
                                                    pa.following = false;
                                                }
                                            }
                                        }
                                    }
                                }
                                turnDone = true;
                            }
                            break;

                        case 7:
                        {
                            // Kind 7: the owner takes the target's position and the target steps
                            // 20 pixels aside, to the right when the owner is on slotNo 1 and to
                            // the left otherwise. Done in one render.
                            Fighter owner = currentAction.owner;
                            owner.posX = currentAction.targets[0].posX;
                            owner.posY = currentAction.targets[0].posY;
                            if (owner.slotNo == 1)
                            {
                                currentAction.targets[0].posX += 20;
                            }
                            else
                            {
                                currentAction.targets[0].posX -= 20;
                            }
                            turnDone = true;
                            if (currentAction.commands != null)
                            {
                                currentAction.releaseCommands();
                            }
                            break;
                        }

                        case 8:
                            // Kind 8 lasts 11 renders: effect 31 starts on the target on the
                            // first, the popup text is set from the seventh, and the target is
                            // removed at the end when removeTarget is set.
                            if (stepCounter == 0)
                            {
                                ServiceEntry e = buildEffectByIndex(31, (byte)1);
                                if (SettingsMenu.combatEffects)
                                {
                                    currentAction.targets[0].startEffect(e, (byte)1);
                                }
                            }
                            if (stepCounter >= 6)
                            {
                                currentAction.targets[0].popupText = currentAction.name;
                            }
                            if (++stepCounter > 10)
                            {
                                if (currentAction.removeTarget)
                                {
                                    removeUnit(currentAction.targets[0]);
                                }
                                stepCounter = 0;
                                turnDone = true;
                            }
                            break;

                        default:
                            break;
                    }
                }
                break;

            default:
                break;
        }
        // Clearing currentAction lets advanceActions take the next queued frame in this same render.
        if (turnDone)
        {
            currentAction = null;
        }
        // Effects of all units are drawn before any names and overlays, so the labels stay on top.
        // The flag passed to the name and overlay calls is true outside playback.
        for (int i = 0; i < units.length; i++)
        {
            Fighter u = (Fighter)units[i];
            if (u != null)
            {
                u.drawEffects(g);
            }
        }
        for (int i = 0; i < units.length; i++)
        {
            Fighter u = (Fighter)units[i];
            if (u != null)
            {
                u.drawNameAndSkills(g, state != 5);
                u.drawOverlay(g, u.slotNo == 1, state != 5);
            }
        }
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        if (statusText != null && !statusText.equals(""))
        {
            UiDrawUtil.drawShadowText(g, statusText, Settings.drawX, 2, 16767798, 12730897, 17);
        }
        // Remaining seconds are rounded down and shown clamped at 0. When time is up outside the
        // waiting state, a 3619 packet with battleId is sent, both units are marked ready and
        // advanceTurn moves to waiting.
        if (timeoutMillis > 0L)
        {
            long seconds = (timeoutMillis - System.currentTimeMillis()) / 1000L;
            if (showTimer)
            {
                GameCanvas.drawNumber(g, "/ui/n/14.png", seconds > 0L ? seconds : 0L, 11, Settings.drawX, 30, 0, 2);
            }
            if (seconds <= 0L && state != 3)
            {
                packet = new GameLauncher(3619);
                packet.setInt(battleId);
                packet.send();
                playerReady = true;
                partnerReady = true;
                advanceTurn();
            }
        }
        showTimer = false;
        // Two round icons at the bottom: 20-pixel /tm icons on screens wider than 176 pixels,
        // 16-pixel /ts icons otherwise. onPointer's touch areas 22 and 23 match the wide layout.
        if (Settings.screenWidth > 176)
        {
            int x = Settings.screenWidth - 45 >> 1;
            int y = Settings.screenHeight - 20 - Settings.fontHeight;
            drawIconPair(g, "/tm/0.png", "/tm/1.png", x, y, 20, 15, 0);
            drawIconPair(g, "/tm/0.png", "/tm/1.png", x + 5 + 20, y, 20, 15, 5);
        }
        else
        {
            int x = Settings.screenWidth - 72 >> 1;
            int y = Settings.screenHeight - 16 - Settings.fontHeight;
            drawIconPair(g, "/ts/1.png", "/ts/0.png", x, y, 16, 12, 0);
            drawIconPair(g, "/ts/1.png", "/ts/0.png", x + 40 + 16, y, 16, 12, 5);
        }
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        // Bottom HUD per state: input states draw the acting unit's shortcut bar, the command
        // menu, the left corner image and the auto-mode image; waiting draws the wait bar.
        switch (state)
        {
            case 1:
            case 2:
                if (state == 1)
                {
                    drawSlots(g, playerUnit, ShortcutPanel.boundItems);
                }
                else if (state == 2)
                {
                    drawSlots(g, partnerUnit, summonSlots);
                }
                menuView.render(g);
                MediaCache.getInstance().drawImageTemp(g, "/ui/a/6.png", 1, Settings.screenHeight - 1, 36);
                MediaCache.getInstance().drawImageTemp(g, autoMode ? "/ui/26.png" : "/ui/27.png", Settings.screenWidth - 1, Settings.screenHeight - 1, 40);
                break;

            case 3:
                drawWaitOverlay(g);
                MediaCache.getInstance().drawImageTemp(g, autoMode ? "/ui/26.png" : "/ui/27.png", Settings.screenWidth - 1, Settings.screenHeight - 1, 40);
                break;

            case 4:
                MediaCache.getInstance().drawImageTemp(g, "/ui/a/6.png", 1, Settings.screenHeight - 1, 36);
                MediaCache.getInstance().drawImageTemp(g, "/ui/a/7.png", Settings.screenWidth - 1, Settings.screenHeight - 1, 40);
                break;

            case 6:
            case 7:
                break;

            case 8:
                // The end banner shows one of two 31x15 cells, the upper for victory and the lower
                // otherwise. It is skipped after an escape.
                if (!fled)
                {
                    GameCanvas.drawImageClipped(g, "/d/5.png", Settings.screenWidth - 31 >> 1, Settings.drawY - 30, 31, 15, 0, victory ? 0 : 15);
                    g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                }
            // fall through

            default:
                MediaCache.getInstance().drawImageTemp(g, "/ui/a/6.png", 1, Settings.screenHeight - 1, 36);
                MediaCache.getInstance().drawImageTemp(g, autoMode ? "/ui/26.png" : "/ui/27.png", Settings.screenWidth - 1, Settings.screenHeight - 1, 40);
                break;
        }
        // Queue handling and the end counter in advanceActions advance once per rendered frame.
        advanceActions();
    }

    /**
     * Moves unit next to the target with the highest level (the first one on ties), 45 pixels
     * toward unit's own side. Targets with level 0 are never chosen, so when no target is above 0
     * the unit stays put. Example: a target in cell 1 (level 4) wins over one in cell 4 (level 3).
     */
    private static void alignToNeighbor(Fighter unit, Fighter[] partners)
    {
        byte maxStage = 0;
        Fighter mostAdvanced = null;
        for (int i = 0; i < partners.length; i++)
        {
            Fighter m = partners[i];
            if (maxStage < m.level)
            {
                maxStage = m.level;
                mostAdvanced = m;
            }
        }
        if (mostAdvanced != null)
        {
            unit.posY = mostAdvanced.posY;
            if (unit.slotNo == 1)
            {
                unit.posX = mostAdvanced.posX + 45;
                return;
            }
            unit.posX = mostAdvanced.posX - 45;
        }
    }

    /**
     * Applies one target's result. Every non-zero mp value is passed to changeEnergy and zeroed,
     * and every hp value not yet applied is passed to changeHp and marked, so a repeated call
     * changes nothing. The first hp value of 0 or less that leaves the unit alive plays a hurt
     * pose.
     */
    private static void applyDamage(Fighter unit, int[] hpChanges, int[] mpChanges, byte change_code)
    {
        if (mpChanges != null)
        {
            for (int i = 0; i < mpChanges.length; i++)
            {
                int after_mp = mpChanges[i];
                if (after_mp != 0)
                {
                    unit.changeEnergy(change_code, after_mp);
                    mpChanges[i] = 0;
                }
            }
        }
        boolean synced = false;
        if (hpChanges != null)
        {
            for (int i = 0; i < hpChanges.length; i++)
            {
                int after_hp = hpChanges[i];
                // 32767 marks an already applied value
                if (after_hp != 32767)
                {
                    unit.changeHp(change_code, after_hp);
                    hpChanges[i] = 32767;
                    if (after_hp <= 0 && !synced)
                    {
                        // Hurt poses: side 2 and 3 units use 11 or 4 with a 15-pixel recoil for
                        // code 3, and 10 or 3 otherwise, the first value for slotNo 1. Side-1
                        // units use 4 with recoil -15, or 3. Example: a slotNo-1 side-2 unit hit
                        // with code 3 gets pose 11 and xOffset 15.
                        boolean player_side = unit.slotNo == 1;
                        if (unit.hp > 0)
                        {
                            if (unit.side == 2 || unit.side == 3)
                            {
                                if (change_code == 3)
                                {
                                    unit.setState(player_side ? 11 : 4, (byte)1);
                                    unit.xOffset = player_side ? 15 : -15;
                                }
                                else
                                {
                                    unit.setState(player_side ? 10 : 3, (byte)1);
                                }
                            }
                            else if (unit.side == 1)
                            {
                                if (change_code == 3)
                                {
                                    unit.setState(4, (byte)1);
                                    unit.xOffset = -15;
                                }
                                else
                                {
                                    unit.setState(3, (byte)1);
                                }
                            }
                        }
                        synced = true;
                    }
                }
            }
        }
    }

    /**
     * Sets the resting pose: idle 7 on slotNo 1 and 0 otherwise. In state 8, side-2 units on
     * slotNo 1 when victory is true, or on the other side when it is false, show 13 or 6. Before
     * that, side-2 units below a third of their hp show 12 or 5. Example: maxHp 300 and hp 99 give
     * 297 < 300 and the low pose; hp 100 does not.
     */
    private void refreshUnit(Fighter unit)
    {
        if (unit == null)
        {
            return;
        }
        boolean is_player = unit.slotNo == 1;
        int next_state = is_player ? 7 : 0;
        if (state == 8)
        {
            if (unit.side == 2 && victory == is_player)
            {
                next_state = is_player ? 13 : 6;
            }
        }
        else if (unit.side == 2 && unit.hp * 3 < unit.maxHp)
        {
            next_state = is_player ? 12 : 5;
        }
        unit.setState(next_state, (byte)0);
    }

    /**
     * Draws the seven-cell shortcut bar starting at (screenWidth - 124) / 2, with cells 18 pixels
     * apart; a 240-pixel screen starts it at 58. Each used cell shows its icon normally, with the
     * true flag, or with its bottom part redrawn with the true flag to show a cooldown. Every cell
     * shows its number 1-7.
     */
    private void drawSlots(Graphics g, Fighter unit, ItemData2[] items)
    {
        int x = Settings.screenWidth - 126 + 2 >> 1;
        for (int i = 0; i < 7; i++)
        {
            int x2 = x + i * 18;
            int y2 = Settings.screenHeight - 16;
            g.setColor(6116674);
            g.fillRect(x2, y2 + 1, 14, 12);
            g.fillRect(x2 + 1, y2, 12, 14);
            g.setColor(2170910);
            g.fillRect(x2 + 1, y2 + 1, 12, 12);
            g.setColor(16777215);
            if (items != null && items[i] != null)
            {
                // hp potion shortcut. With either hp cooldown running, the bottom 12 * cooldown /
                // Settings.mode pixels of the acting side's cooldown are redrawn, e.g. cooldown 2
                // with mode 4 gives 6 pixels. If only the other side is cooling down, the height
                // stays 12 and no overlay is drawn.
                if (items[i].id == -1L)
                {
                    if (slotOneEnabled)
                    {
                        if (playerHpCooldown == 0 && petHpCooldown == 0)
                        {
                            MediaCache.getInstance().drawImageTemp(g, items[i].iconPath, x2 + 1, y2 + 1, 20, false);
                        }
                        else
                        {
                            int j = 12;
                            if (side == 1 && playerHpCooldown > 0)
                            {
                                j = 12 * playerHpCooldown / Settings.mode;
                            }
                            else if (side == 2 && petHpCooldown > 0)
                            {
                                j = 12 * petHpCooldown / Settings.mode;
                            }
                            MediaCache.getInstance().drawImageTemp(g, items[i].iconPath, x2 + 1, y2 + 1, 20, false);
                            if (j != 12)
                            {
                                g.setClip(x2 + 1, y2 + 1 + (12 - j), 12, j);
                                MediaCache.getInstance().drawImageTemp(g, items[i].iconPath, x2 + 1, y2 + 1, 20, true);
                                g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                            }
                        }
                    }
                    else
                    {
                        MediaCache.getInstance().drawImageTemp(g, items[i].iconPath, x2 + 1, y2 + 1, 20, true);
                    }
                }
                else if (items[i].id == -2L)
                {
                    if (slotTwoEnabled)
                    {
                        if (playerMpCooldown == 0 && petMpCooldown == 0)
                        {
                            MediaCache.getInstance().drawImageTemp(g, items[i].iconPath, x2 + 1, y2 + 1, 20, false);
                        }
                        else
                        {
                            int j = 12;
                            if (side == 1 && playerMpCooldown > 0)
                            {
                                j = 12 * playerMpCooldown / Settings.phase;
                            }
                            else if (side == 2 && petMpCooldown > 0)
                            {
                                j = 12 * petMpCooldown / Settings.phase;
                            }
                            MediaCache.getInstance().drawImageTemp(g, items[i].iconPath, x2 + 1, y2 + 1, 20, false);
                            if (j != 12)
                            {
                                g.setClip(x2 + 1, y2 + 1 + (12 - j), 12, j);
                                MediaCache.getInstance().drawImageTemp(g, items[i].iconPath, x2 + 1, y2 + 1, 20, true);
                                g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                            }
                        }
                    }
                    else
                    {
                        MediaCache.getInstance().drawImageTemp(g, items[i].iconPath, x2 + 1, y2 + 1, 20, true);
                    }
                }
                else if (unit.mp >= items[i].mpCost && unit.hp >= items[i].hpCost)
                {
                    if (items[i].cooldown > 0)
                    {
                        int j = 12 * items[i].cooldown / items[i].lockFlag;
                        MediaCache.getInstance().drawImageTemp(g, items[i].iconPath, x2 + 1, y2 + 1, 20, false);
                        g.setClip(x2 + 1, y2 + 1 + (12 - j), 12, j);
                        MediaCache.getInstance().drawImageTemp(g, items[i].iconPath, x2 + 1, y2 + 1, 20, true);
                        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                    }
                    else
                    {
                        MediaCache.getInstance().drawImageTemp(g, items[i].iconPath, x2 + 1, y2 + 1, 20, false);
                    }
                }
                else
                {
                    MediaCache.getInstance().drawImageTemp(g, items[i].iconPath, x2 + 1, y2 + 1, 20, true);
                }
                GameCanvas.drawNumber(g, "/ui/n/8.png", (long)(i + 1), 5, x2 + 16, y2 + 10, 0, 1);
            }
            else
            {
                GameCanvas.drawNumber(g, "/ui/n/8.png", (long)(i + 1), 5, x2 + 16, y2 + 10, 0, 1);
            }
        }
    }

    /**
     * Draws a size x size frame image, then one box x box cell of a horizontal sprite strip
     * centred inside it. offsetSprite picks the cell: box 15 and offset 5 shift the strip 75
     * pixels left to show the sixth cell.
     */
    private static void drawIconPair(Graphics g, String src1, String src2, int x, int y, int size, int box, int offsetSprite)
    {
        g.setClip(x, y, size, size);
        MediaCache.getInstance().drawImageTemp(g, src1, x, y, 20);
        int x2 = x + ((size - box) >> 1);
        int y2 = y + ((size - box) >> 1);
        g.setClip(x2, y2, box, box);
        MediaCache.getInstance().drawImageTemp(g, src2, x2 - offsetSprite * box, y2, 20);
    }

    /**
     * Bottom bar during waiting: a filled band with two outlines and the message, followed by up
     * to three dots driven by dotCounter (0-39). One dot appears from 11, two from 21 and three
     * from 31. The x position is computed before the dots are added, so they grow to the right.
     */
    private void drawWaitOverlay(Graphics g)
    {
        int w = Settings.screenWidth;
        int h = Settings.fontHeight + 4;
        int y = Settings.screenHeight - h;
        g.setColor(15722436);
        g.fillRect(0, y, w, h);
        g.setColor(9004336);
        g.drawRect(1, y + 1, w - 2, h - 2);
        g.setColor(16050093);
        g.drawRect(0, y, w - 2, h - 2);
        g.setColor(5516827);
        dotCounter++;
        dotCounter %= 40;
        String str = "espere por favor[by Tavin]";
        int x2 = (Settings.screenWidth - Settings.smallFont.stringWidth(str)) >> 1;
        for (int i = 10; i < dotCounter; i += 10)
        {
            str = str + ".";
        }
        g.drawString(str, x2, y + ((h - Settings.fontHeight) >> 1), 20);
    }

    /**
     * Keys by state. In input states, key codes 49-55 pick shortcut slots 0-6 unless auto mode is
     * on, and every key goes to the menu; the code then falls into the default branch, where -7
     * toggles auto mode. Target picking moves the cursor, confirms or cancels, and the menus close
     * on -7. Keys 48 and 35 work in every state except -1.
     */
    public final void handleKey(int i)
    {
        if (state == -1)
        {
            return;
        }
        switch (state)
        {
            case 1:
            case 2:
                if (!autoMode && i >= 49 && i < 56)
                {
                    if (side == 1)
                    {
                        useSkill(ShortcutPanel.boundItems[i - 49]);
                    }
                    else
                    {
                        useSkill(summonSlots[i - 49]);
                    }
                }
                menuView.handleKey(i);
            // fall through

            default:
                if (i == -7)
                {
                    autoMode = !autoMode;
                    playerUnit.autoMode = autoMode;
                    GameState.isPaused = autoMode;
                    // Turning auto on during input sends the auto packet and moves on. Turning it
                    // off only changes the flags.
                    if (autoMode && (state == 1 || state == 2))
                    {
                        beginAuto();
                        advanceTurn();
                    }
                }
                break;

            case 4:
                // -1 or 50 and -2 or 56 step the cursor row by -1 and +1, or toggle the row group
                // for targetMode 4. -3 or 52 and -4 or 54 step the column.
                if (i == -1 || i == 50)
                {
                    if (targetType == 4)
                    {
                        advanceRowSelection();
                    }
                    else
                    {
                        moveCursor(0, -1, targetSide, targetType);
                    }
                }
                else if (i == -2 || i == 56)
                {
                    if (targetType == 4)
                    {
                        advanceRowSelection();
                    }
                    else
                    {
                        moveCursor(0, 1, targetSide, targetType);
                    }
                }
                else if (i == -3 || i == 52)
                {
                    if (targetType != 4)
                    {
                        moveCursor(-1, 0, targetSide, targetType);
                    }
                }
                else if (i == -4 || i == 54)
                {
                    if (targetType != 4)
                    {
                        moveCursor(1, 0, targetSide, targetType);
                    }
                }
                else if (i == -6 || i == -5 || i == 53)
                {
                    // Confirm: a row target writes -1 and nextRow; otherwise the packet gets
                    // targetCount copies of the selected unit's side and id. The packet already
                    // holds the command written when picking began.
                    if (targetType == 4)
                    {
                        packet.setByte((byte)-1);
                        packet.setByte(nextRow);
                    }
                    else
                    {
                        packet.setByte((byte)targetCount);
                        for (int j = 0; j < targetCount; j++)
                        {
                            packet.setByte(selectedUnit.side);
                            packet.setLong(selectedUnit.tickTime);
                        }
                    }
                    packet.send();
                    advanceTurn();
                }
                else if (i == -7)
                {
                    // Cancel returns to the menu the pick came from, or else to the acting unit's
                    // input state.
                    if (previousState == 7)
                    {
                        clearTargets();
                        openSkillMenu();
                    }
                    else if (previousState == 6)
                    {
                        clearTargets();
                        openItemMenu();
                    }
                    else
                    {
                        restoreState();
                    }
                }
                break;

            case 6:
            case 7:
                if (i == -7)
                {
                    renderer.popPanel();
                    restoreState();
                }
                break;
        }
        // Key 48 opens the input form. Key 35 opens the chat panel when the canvas state is 0, and
        // sets the state back to 0 when it is 1.
        if (i == 48)
        {
            GameCanvas.getInstance().showDisplayable(InputForm.show((byte)4));
            return;
        }
        if (i == 35)
        {
            if (renderer.getState() == 0)
            {
                GameCanvas.getInstance().pushPanel(ChatScreen.getInstance());
                ChatScreen.getInstance().clearOnLeave();
                return;
            }
            if (renderer.getState() == 1)
            {
                renderer.setState((byte)0);
            }
        }
    }

    /**
     * Called once per render. In state 5 with no current frame it takes the next one from the
     * queue; when the queue is empty or the next frame is the closing one, the round ends. In
     * state 8 it counts frames and finally tears the screen down, returning true only on that last
     * call.
     */
    public final boolean advanceActions()
    {
        switch (state)
        {
            case 5:
                if (currentAction == null)
                {
                    BattleAction next_action;
                    if (actionQueue.size() <= 0)
                    {
                        next_action = null;
                    }
                    else
                    {
                        next_action = (BattleAction)actionQueue.get(0);
                        actionQueue.remove(0);
                    }
                    currentAction = next_action;
                    turnDone = false;
                    if (currentAction == null || currentAction.kind == -2)
                    {
                        // Each potion cooldown drops by one per finished round and never goes
                        // below 0.
                        if (playerHpCooldown > 0)
                        {
                            playerHpCooldown--;
                        }
                        if (playerMpCooldown > 0)
                        {
                            playerMpCooldown--;
                        }
                        if (petHpCooldown > 0)
                        {
                            petHpCooldown--;
                        }
                        if (petMpCooldown > 0)
                        {
                            petMpCooldown--;
                        }
                        Object[] units = unitMap.values();
                        if (currentAction != null)
                        {
                            // The closing frame's hp and mp override the local values when they
                            // differ, and each mismatch is reported with a 1111 message. A
                            // negative value skips the check.
                            for (int j = 0; j < currentAction.targets.length; j++)
                            {
                                Fighter u = currentAction.targets[j];
                                Fighter t;
                                if (u != null && (t = findUnit(u.side, u.tickTime)) != null)
                                {
                                    int hp = currentAction.pathsA[j][0];
                                    int mp = currentAction.pathsB[j][0];
                                    if (hp >= 0 && t.hp != hp)
                                    {
                                        GameLauncher report = new GameLauncher(1111);
                                        report.writeString(t.title + '(' + t.tickTime + ')'
                                                + "Ocorreu HP n\u00e3o est\u00e1 sincronizada, atualmente a HP:" + t.hp + "Alvo HP:" + hp);
                                        report.send();
                                        t.hp = hp;
                                    }
                                    if (mp >= 0 && t.mp != mp)
                                    {
                                        GameLauncher report = new GameLauncher(1111);
                                        report.writeString(t.title + '(' + t.tickTime + ')'
                                                + "Ocorreu MP n\u00e3o est\u00e1 sincronizada, o MP:" + t.mp + "Alvo MP:" + mp);
                                        report.send();
                                        t.mp = mp;
                                    }
                                    t.tickSkills();
                                }
                            }
                        }
                        // An escaped battle starts the end count at 13, so the next call already
                        // reaches 14.
                        if (battleEnded)
                        {
                            if (fled)
                            {
                                endTicks = 13;
                            }
                            // After entering state 8, refreshUnit puts every unit in its end pose.
                            setState(8);
                            for (int i = 0; i < units.length; i++)
                            {
                                refreshUnit((Fighter)units[i]);
                            }
                        }
                        else
                        {
                            advanceTurn();
                        }
                        currentAction = null;
                    }
                }
                break;

            case 8:
                // Example without an escape: entering state 8 at 0, calls 1-13 return false; call
                // 14 removes pendingReward from the world if the player is alive and switches the
                // world state; call 15 tears down.
                endTicks++;
                if (endTicks < 14)
                {
                    return false;
                }
                if (endTicks == 14)
                {
                    if (!fled && pendingReward != null && playerUnit.hp > 0)
                    {
                        WorldScreen.getInstance().removeObject(pendingReward);
                    }
                    if (pendingReward != null)
                    {
                        pendingReward = null;
                    }
                    WorldScreen.switchState((byte)1);
                    return false;
                }
                // Final call: auto mode is switched off after an escape, the grids and map are
                // dropped, state -1 stops further rendering and input, the world panel is
                // restored, and a 3614 packet is sent.
                if (fled && autoMode)
                {
                    autoMode = !autoMode;
                    playerUnit.autoMode = autoMode;
                    GameState.isPaused = autoMode;
                }
                GameState.tickCount = 20;
                frontGrid = null;
                backGrid = null;
                setState(-1);
                renderer.removePanelFrom(WorldScreen.getInstance(), false);
                WorldScreen.queueAction((byte)2);
                GameLauncher nudge = new GameLauncher(3614);
                nudge.send();
                // Low-resource warnings are flagged when hp or mp is under a quarter of the
                // maximum, using integer division: maxHp 150 gives 37, so hp 36 warns.
                if (GameState.hp < GameState.maxHp / 4)
                {
                    GameState.cursor.lowWarnShown[0] = true;
                }
                if (GameState.mp < GameState.maxMp / 4)
                {
                    GameState.cursor.lowWarnShown[1] = true;
                }
                if (GameState.petLoaded && GameState.petInfo != null)
                {
                    if (GameState.petInfo.hp < GameState.petInfo.maxHp / 4)
                    {
                        GameState.pet.lowWarningActive[0] = true;
                    }
                    if (GameState.petInfo.mp < GameState.petInfo.maxMp / 4)
                    {
                        GameState.pet.lowWarningActive[1] = true;
                    }
                }
                mapView = null;
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * Pointer handler for a touched HitArea. In input states, kind 1 uses the shortcut slot at its
     * index, 2 and 3 act like keys -7 and -6, and 5 and 6 open the input form or chat. Any other
     * kind goes to the last menu touch area in array order that contains the point, edges
     * included. In state 4, kind 4 picks a unit or a row.
     */
    public final void drawSprite(HitArea ha, int x, int y)
    {
        switch (state)
        {
            case 1:
            case 2:
            {
                if (ha.kind == 1)
                {
                    if (side == 1)
                    {
                        useSkill(ShortcutPanel.boundItems[ha.index]);
                        return;
                    }
                    useSkill(summonSlots[ha.index]);
                    return;
                }
                if (ha.kind == 2)
                {
                    handleKey(-7);
                    return;
                }
                if (ha.kind == 3)
                {
                    handleKey(-6);
                    return;
                }
                if (ha.kind == 5)
                {
                    GameCanvas.getInstance().showDisplayable(InputForm.show((byte)4));
                    return;
                }
                if (ha.kind == 6)
                {
                    if (renderer.getState() == 0)
                    {
                        GameCanvas.getInstance().pushPanel(ChatScreen.getInstance());
                        ChatScreen.getInstance().clearOnLeave();
                        return;
                    }
                    if (renderer.getState() == 1)
                    {
                        renderer.setState((byte)0);
                        return;
                    }
                    break;
                }
                HitArea[] areas = menuView.getTouchAreas();
                if (areas != null && areas.length > 0)
                {
                    int j = areas.length;
                    do
                    {
                        if (--j < 0)
                        {
                            return;
                        }
                    }
                    while (areas[j] == null || areas[j].x > x || areas[j].x + areas[j].width < x
                            || areas[j].y > y || areas[j].y + areas[j].height < y);
                    menuView.handlePointer(areas[j]);
                }
                return;
            }

            case 4:
                if (ha.kind != 1)
                {
                    if (ha.kind == 2)
                    {
                        handleKey(-7);
                        return;
                    }
                    if (ha.kind == 3)
                    {
                        handleKey(-6);
                        return;
                    }
                    if (ha.kind == 4)
                    {
                        // Row targets: only taps on backGrid cells (bit 10 set) count. A cell at
                        // inner index 0 picks nextRow 1, index 2 picks 2, and the middle keeps the
                        // current choice; the pick is then confirmed.
                        if (targetType == 4)
                        {
                            if ((ha.index >> 10) != 0)
                            {
                                int slot = ha.index & 0xff;
                                if (slot % 10 == 0)
                                {
                                    nextRow = 1;
                                }
                                else if (slot % 10 == 2)
                                {
                                    nextRow = 2;
                                }
                                handleKey(-5);
                            }
                            return;
                        }
                        // Single target: the tapped cell is decoded, so index (1 << 10) | 12 means
                        // backGrid[1][2], and it is accepted only if it is among the valid
                        // targets.
                        if (targetCount == 1)
                        {
                            Fighter[][] grid = (ha.index >> 10) == 0 ? frontGrid : backGrid;
                            int slot = ha.index & 0xff;
                            Fighter targetUnit = grid[slot / 10][slot % 10];
                            Fighter[] validTargets = selectUnits(targetSide, targetType);
                            for (int i = 0; i < validTargets.length; i++)
                            {
                                if (targetUnit == validTargets[i])
                                {
                                    selectedUnit = targetUnit;
                                    handleKey(-5);
                                    return;
                                }
                            }
                            return;
                        }
                        handleKey(-5);
                        return;
                    }
                }
                break;

            default:
                if (ha.kind == 2)
                {
                    handleKey(-7);
                }
                break;
        }
    }

    public final HitArea[] getSprites()
    {
        return hitAreas;
    }

    public final boolean isActive()
    {
        return true;
    }

    public final void reset()
    {
        renderer.setLeftLabel((String)null);
        renderer.setRightLabel((String)null);
    }

    /**
     * The slots of whoever is entering a command.
     */
    public final ItemData2[] getLayers()
    {
        return activeSlots;
    }

    /**
     * Command packet for the acting unit: code 3602 for the player and 3617 for the pet, starting
     * with battleId. Null for any other side value.
     */
    private GameLauncher newPacket()
    {
        GameLauncher packet = null;
        if (side == 1)
        {
            packet = new GameLauncher(3602);
        }
        else if (side == 2)
        {
            packet = new GameLauncher(3617);
        }
        if (packet != null)
        {
            packet.setInt(battleId);
        }
        return packet;
    }

    /**
     * Handles a chosen slot or menu entry. In input states the slot kind decides the command. In
     * states 6 and 7, only the menu's focused entry is accepted, after the cooldown, mp and hp
     * checks.
     */
    public final void addLayer(ItemData2 slot)
    {
        switch (state)
        {
            case 1:
            case 2:
                switch (slot.kind)
                {
                    case 0:
                        openSkillMenu();
                        break;

                    // Attack: the packet gets command 1. With a single valid target on slotNo 2 it
                    // is completed and sent at once; with more, state 4 lets the user pick.
                    case 1:
                    {
                        targetCount = 1;
                        targetSide = 2;
                        targetType = 1;
                        moveCursor(0, 0, targetSide, targetType);
                        packet = newPacket();
                        packet.setByte((byte)1);
                        Fighter[] moveTargets = selectUnits(targetSide, targetType);
                        if (moveTargets.length <= targetCount)
                        {
                            packet.setByte((byte)1);
                            packet.setByte(moveTargets[0].side);
                            packet.setLong(moveTargets[0].tickTime);
                            packet.send();
                            advanceTurn();
                            break;
                        }
                        setState(4);
                        break;
                    }

                    case 3:
                        openItemMenu();
                        break;

                    // Kind 4 is a complete command with no target.
                    case 4:
                        packet = newPacket();
                        packet.setByte((byte)4);
                        packet.send();
                        advanceTurn();
                        break;

                    case 5:
                    {
                        targetCount = 1;
                        targetSide = 2;
                        targetType = 1;
                        moveCursor(0, 0, targetSide, targetType);
                        packet = newPacket();
                        packet.setByte((byte)8);
                        Fighter[] captureTargets = selectUnits(targetSide, targetType);
                        if (captureTargets.length <= targetCount)
                        {
                            packet.setByte((byte)1);
                            packet.setByte(captureTargets[0].side);
                            packet.setLong(captureTargets[0].tickTime);
                            packet.send();
                            advanceTurn();
                            break;
                        }
                        setState(4);
                        break;
                    }

                    case 6:
                        packet = newPacket();
                        packet.setByte((byte)7);
                        packet.send();
                        advanceTurn();
                        break;

                    default:
                        break;
                }
                return;

            case 6:
                if (itemMenu.getFocusedOption() == slot)
                {
                    // lockFlag 1 items wait on the acting side's hp potion cooldown and lockFlag 2
                    // items on its mp one. A blocked item shows Settings.statusText and leaves the
                    // menu open.
                    if (slot.lockFlag == 1 && (side == 1 && playerHpCooldown > 0 || side == 2 && petHpCooldown > 0))
                    {
                        MessageBox sub = new MessageBox(null, Settings.statusText);
                        renderer.pushDialog(sub);
                        return;
                    }
                    if (slot.lockFlag == 2 && (side == 1 && playerMpCooldown > 0 || side == 2 && petMpCooldown > 0))
                    {
                        MessageBox sub = new MessageBox(null, Settings.statusText);
                        renderer.pushDialog(sub);
                        return;
                    }
                    // The item menu is closed before command 3 is sent with the item id.
                    renderer.popPanel();
                    packet = newPacket();
                    packet.setByte((byte)3);
                    packet.setLong(slot.id);
                    packet.send();
                    advanceTurn();
                    return;
                }
                break;

            case 7:
                if (skillMenu.getFocusedOption() == slot)
                {
                    Fighter unit = playerUnit;
                    if (side == 2)
                    {
                        unit = partnerUnit;
                    }
                    if (unit.mp < slot.mpCost)
                    {
                        MessageBox sub = new MessageBox(null, "MP??!");
                        renderer.pushDialog(sub);
                        return;
                    }
                    if (unit.hp < slot.hpCost)
                    {
                        MessageBox sub = new MessageBox(null, "HP??!");
                        renderer.pushDialog(sub);
                        return;
                    }
                    if (slot.cooldown > 0)
                    {
                        MessageBox sub = new MessageBox(null, "Recarga em!");
                        renderer.pushDialog(sub);
                        return;
                    }
                    // The skill menu closes only when useSkill accepted the skill.
                    if (useSkill(slot))
                    {
                        renderer.removePanel(skillMenu);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Lists every inventory item with flag bit 2 as a new ItemData2 holding only its id, its
     * lockFlag and a label made of the name, X and the count. With no such item, a message box
     * opens and the state does not change.
     */
    private void openItemMenu()
    {
        ObjectList matches = new ObjectList();
        for (int i = 0; i < GameState.getInstance().allItems.size(); ++i)
        {
            ItemData2 item = (ItemData2)GameState.getInstance().allItems.get(i);
            if ((item.flags & 2) == 2)
            {
                matches.add(item);
            }
        }
        if (matches.size() <= 0)
        {
            itemMenu = new MessageBox(null, "N\u00e3o adere\u00e7os dispon\u00edveis!");
            renderer.pushDialog(itemMenu);
            return;
        }
        ItemData2[] rawOptions = new ItemData2[matches.size()];
        matches.toArray(rawOptions);
        itemChoices = new ItemData2[rawOptions.length];
        for (int j = itemChoices.length; --j >= 0;)
        {
            ItemData2 choice = new ItemData2();
            itemChoices[j] = choice;
            choice.id = rawOptions[j].id;
            choice.lockFlag = rawOptions[j].lockFlag;
            // items still cooling down are listed greyed out
            if (side == 1 && (choice.lockFlag == 1 && playerHpCooldown > 0 || choice.lockFlag == 2 && playerMpCooldown > 0)
                    || side == 2 && (choice.lockFlag == 1 && petHpCooldown > 0 || choice.lockFlag == 2 && petMpCooldown > 0))
            {
                choice.name = "/C10" + rawOptions[j].name + "X" + rawOptions[j].count;
                continue;
            }
            choice.name = rawOptions[j].name + "X" + rawOptions[j].count;
        }
        itemMenu = new MessageBox(null, null, itemChoices, false, false);
        itemMenu.setParent(this);
        renderer.pushDialog(itemMenu);
        // State 6 makes a later setState(1) or (2) remove this menu's panel.
        setState(6);
    }

    /**
     * Builds the skill menu from the player's category-1 skills with scope 2 or 3, or from all of
     * the pet's category-1 skills, as copies labelled with the name, LV and the level. Entries the
     * acting unit cannot afford or that are cooling down get the /C10 prefix. With no entry, a
     * message box opens instead and the state does not change.
     */
    private void openSkillMenu()
    {
        ObjectList source = null;
        if (side == 1)
        {
            source = GameState.skills;
        }
        else if (side == 2 && GameState.petInfo != null)
        {
            source = GameState.petInfo.buffer;
        }
        if (source != null && source.size() > 0)
        {
            ObjectList matches = new ObjectList();
            for (int j = 0; j < source.size(); j++)
            {
                ItemData2 used = (ItemData2)source.get(j);
                if (used.category == 1 && (side == 2 || used.scope == 2 || used.scope == 3))
                {
                    ItemData2 option = new ItemData2();
                    option.category = used.category;
                    option.mpCost = used.mpCost;
                    option.hpCost = used.hpCost;
                    option.cooldown = used.cooldown;
                    option.lockFlag = used.lockFlag;
                    option.name = used.name + "LV" + used.level;
                    if (side == 1)
                    {
                        if (playerUnit.mp < option.mpCost || playerUnit.hp <= option.hpCost || option.cooldown > 0)
                        {
                            option.name = "/C10" + option.name;
                        }
                    }
                    else if (partnerUnit.mp < option.mpCost || partnerUnit.hp <= option.hpCost || option.cooldown > 0)
                    {
                        option.name = "/C10" + option.name;
                    }
                    option.id = used.id;
                    option.targetMode = used.targetMode;
                    matches.add(option);
                }
            }
            if (matches.size() <= 0)
            {
                skillMenu = new MessageBox(null, "Sem habilidades dispon\u00edveis!");
                renderer.pushDialog(skillMenu);
                return;
            }
            ItemData2[] rs = new ItemData2[matches.size()];
            matches.toArray(rs);
            skillMenu = new MessageBox(null, null, rs, false, false);
            skillMenu.setParent(this);
            renderer.pushDialog(skillMenu);
            setState(7);
            return;
        }
        skillMenu = new MessageBox(null, "Sem habilidades dispon\u00edveis!");
        renderer.pushDialog(skillMenu);
    }

    /**
     * Drops a unit from the map and clears the first grid cell holding it, checking frontGrid
     * before backGrid.
     */
    private void removeUnit(Fighter u)
    {
        unitMap.remove(u.side + ":" + u.tickTime);
        for (int i = 0; i < frontGrid.length; i++)
        {
            for (int j = 0; j < frontGrid[i].length; j++)
            {
                if (frontGrid[i][j] == u)
                {
                    frontGrid[i][j] = null;
                    return;
                }
            }
        }
        for (int i = 0; i < backGrid.length; i++)
        {
            for (int j = 0; j < backGrid[i].length; j++)
            {
                if (backGrid[i][j] == u)
                {
                    backGrid[i][j] = null;
                    return;
                }
            }
        }
    }

    /**
     * Collects all units that pass isValidTarget. Returns an empty array rather than null.
     */
    private Fighter[] selectUnits(byte side, byte targetType)
    {
        ObjectList matches = new ObjectList();
        Object[] units = unitMap.values();
        for (int i = 0; i < units.length; i++)
        {
            if (isValidTarget((Fighter)units[i], side, targetType))
            {
                matches.add(units[i]);
            }
        }
        if (matches.size() > 0)
        {
            Fighter[] result = new Fighter[matches.size()];
            matches.toArray(result);
            return result;
        }
        return new Fighter[0];
    }

    /**
     * Starts a skill or potion command for the acting unit. Potions send command 5 with 1 or 2
     * only when their slot is enabled, but return true either way. Skills send command 2 with the
     * id, then targets according to targetMode. Returns false only for a null item, a cooling
     * skill or no valid target.
     */
    private boolean useSkill(ItemData2 item)
    {
        if (item == null)
        {
            return false;
        }
        // negative ids are the hp and mp potion shortcuts
        if (item.id < 0L)
        {
            packet = newPacket();
            packet.setByte((byte)5);
            if (item.id == -1L && slotOneEnabled)
            {
                packet.setByte((byte)1);
                packet.send();
                advanceTurn();
            }
            else if (item.id == -2L && slotTwoEnabled)
            {
                packet.setByte((byte)2);
                packet.send();
                advanceTurn();
            }
            return true;
        }
        if (item.cooldown > 0)
        {
            MessageBox sub = new MessageBox(null, "Recarga em!");
            renderer.pushDialog(sub);
            return false;
        }
        packet = newPacket();
        packet.setByte((byte)2);
        packet.setInt((int)item.id);
        Fighter[] validTargets = null;
        targetType = item.targetMode;
        // targetMode: 0 needs no target; 1 one living unit on slotNo 2; 2 one living unit on
        // slotNo 1; 3 one living unit on either side; 4 a row group of backGrid; 5 one fallen unit
        // on slotNo 1; 6 one living unit on slotNo 1 other than the acting unit.
        switch (item.targetMode)
        {
            case 0:
                packet.send();
                advanceTurn();
                return true;

            case 1:
                targetCount = 1;
                targetSide = 2;
                moveCursor(0, 0, targetSide, targetType);
                validTargets = selectUnits(targetSide, targetType);
                break;

            case 2:
                targetCount = 1;
                targetSide = 1;
                moveCursor(0, 0, targetSide, targetType);
                validTargets = selectUnits(targetSide, targetType);
                break;

            case 3:
                targetCount = 1;
                targetSide = 3;
                moveCursor(0, 0, targetSide, targetType);
                validTargets = selectUnits(targetSide, targetType);
                break;

            case 4:
                // When one outer column of backGrid holds nothing alive, the row group is fixed
                // and sent at once. Otherwise the user picks it in state 4.
                if (advanceRowSelection())
                {
                    packet.setByte((byte)-1);
                    packet.setByte(nextRow);
                    packet.send();
                    advanceTurn();
                }
                else
                {
                    setState(4);
                }
                return true;

            case 5:
                targetCount = 1;
                targetSide = 1;
                moveCursor(0, 0, targetSide, targetType);
                validTargets = selectUnits(targetSide, targetType);
                break;

            case 6:
                targetCount = 1;
                targetSide = 1;
                moveCursor(0, 0, targetSide, targetType);
                validTargets = selectUnits(targetSide, targetType);
                break;

            default:
                break;
        }
        // A single candidate is sent at once. More than one leaves the choice to state 4, with the
        // cursor already on a valid unit.
        if (validTargets != null && validTargets.length > 0)
        {
            if (validTargets.length <= targetCount)
            {
                packet.setByte((byte)targetCount);
                for (int i = 0; i < targetCount; i++)
                {
                    packet.setByte(validTargets[i].side);
                    packet.setLong(validTargets[i].tickTime);
                }
                packet.send();
                advanceTurn();
                return true;
            }
            setState(4);
            return true;
        }
        MessageBox sub = new MessageBox(null, "Nenhum alvo selecionado!");
        renderer.pushDialog(sub);
        return false;
    }

    /**
     * Sends a 3618 packet with battleId and marks both units ready, so the next advanceTurn goes
     * to waiting.
     */
    private void beginAuto()
    {
        packet = new GameLauncher(3618);
        packet.setInt(battleId);
        packet.send();
        playerReady = true;
        partnerReady = true;
    }

    /**
     * Chooses the row group for targetMode 4 on backGrid. If inner column 0 holds nothing alive in
     * either row, group 2 is fixed; if column 2 holds nothing alive, group 1 is fixed; both cases
     * return true. Otherwise each call flips between the groups, lighting the middle column plus
     * the chosen outer column and clearing the other, and returns false. Example: starting from
     * nextRow 1, column 2 is lit and nextRow becomes 2.
     */
    private boolean advanceRowSelection()
    {
        Fighter[][] line;
        if ((backGrid[0][0] == null || backGrid[0][0].hp <= 0) && (backGrid[1][0] == null || backGrid[1][0].hp <= 0))
        {
            nextRow = 2;
            return true;
        }
        if ((backGrid[0][2] == null || backGrid[0][2].hp <= 0) && (backGrid[1][2] == null || backGrid[1][2].hp <= 0))
        {
            nextRow = 1;
            return true;
        }
        else
        {
            line = backGrid;
        }
        byte accessibleTargets = 0;
        if (line[0][1] != null && line[0][1].hp > 0)
        {
            line[0][1].showEffect = true;
            accessibleTargets = 1;
        }
        if (line[1][1] != null && line[1][1].hp > 0)
        {
            line[1][1].showEffect = true;
            accessibleTargets++;
        }
        if (nextRow == 1)
        {
            if (line[0][2] != null && line[0][2].hp > 0)
            {
                line[0][2].showEffect = true;
                accessibleTargets++;
            }
            if (line[1][2] != null && line[1][2].hp > 0)
            {
                line[1][2].showEffect = true;
                accessibleTargets++;
            }
            nextRow = 2;
        }
        else
        {
            if (line[0][0] != null && line[0][0].hp > 0)
            {
                line[0][0].showEffect = true;
                accessibleTargets++;
            }
            if (line[1][0] != null && line[1][0].hp > 0)
            {
                line[1][0].showEffect = true;
                accessibleTargets++;
            }
            nextRow = 1;
        }
        if (accessibleTargets == 0)
        {
            advanceRowSelection();
            return false;
        }
        if (nextRow == 1)
        {
            if (line[0][2] != null)
            {
                line[0][2].showEffect = false;
            }
            if (line[1][2] != null)
            {
                line[1][2].showEffect = false;
            }
        }
        else
        {
            if (line[0][0] != null)
            {
                line[0][0].showEffect = false;
            }
            if (line[1][0] != null)
            {
                line[1][0].showEffect = false;
            }
        }
        return false;
    }

    /**
     * Moves the target cursor by (row, col) over a 2x6 view: row 0 interleaves frontGrid's two
     * rows and row 1 backGrid's, each cell index being inner index * 2 + grid row. A (0, 0) call
     * keeps the current unit if it is valid, or else jumps to the first valid unit in map order.
     * Steps wrap around and stop at the first valid cell or after five tries.
     */
    private void moveCursor(int row, int col, byte targetSide, byte targetType)
    {
        Fighter[][] grid = new Fighter[2][6];
        for (int i = 0; i < 3; i++)
        {
            grid[0][i << 1] = frontGrid[0][i];
            grid[0][(i << 1) + 1] = frontGrid[1][i];
            grid[1][i << 1] = backGrid[0][i];
            grid[1][(i << 1) + 1] = backGrid[1][i];
        }
        // Decoding example: cursorRow 3 and cursorCol 2 give r = 1 and c = 5, which is
        // backGrid[1][2].
        int r = cursorRow >> 1;
        int c = (cursorCol << 1) + (cursorRow % 2);
        int count = 0;
        boolean valid = false;
        if (row == 0 && col == 0)
        {
            valid |= isValidTarget(grid[r][c], targetSide, targetType);
            if (!valid)
            {
                Object[] units = unitMap.values();
                search:
                for (int i = 0; i < units.length; i++)
                {
                    Fighter u = (Fighter)units[i];
                    if (valid |= isValidTarget(u, targetSide, targetType))
                    {
                        for (int j = 0; j < grid.length; j++)
                        {
                            for (int k = 0; k < grid[j].length; k++)
                            {
                                if (grid[j][k] != null && grid[j][k] == u)
                                {
                                    r = j;
                                    c = k;
                                    break search;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Row step, also used to leave an empty cell. With two rows, each step switches between
        // the frontGrid and backGrid rows of the view.
        if (row != 0 || r < 0 || r > grid.length - 1 || grid[r][c] == null)
        {
            if (row == 0)
            {
                row = 1;
            }
            do
            {
                r += row;
                count++;
                if (r < 0)
                {
                    r = grid.length - 1;
                }
                else if (r > grid.length - 1)
                {
                    r = 0;
                }
                valid |= isValidTarget(grid[r][c], targetSide, targetType);
            }
            while (!valid && count < 5);
        }
        count = 0;
        // Column step over the six interleaved cells, also used to leave an empty cell.
        if (col != 0 || c < 0 || c > grid[r].length - 1 || grid[r][c] == null)
        {
            if (col == 0)
            {
                col = 1;
            }
            do
            {
                c += col;
                count++;
                if (c < 0)
                {
                    c = grid[r].length - 1;
                }
                else if (c > grid[r].length - 1)
                {
                    c = 0;
                }
                valid |= isValidTarget(grid[r][c], targetSide, targetType);
            }
            while (!valid && count < 5);
        }
        // The cursor is saved even when nothing valid was found. Highlighting and selectedUnit
        // change only for a valid cell.
        cursorRow = (r << 1) + (c % 2);
        cursorCol = c >> 1;
        if (valid)
        {
            for (int i = 0; i < grid.length; i++)
            {
                for (int j = 0; j < grid[i].length; j++)
                {
                    if (grid[i][j] != null)
                    {
                        grid[i][j].showEffect = false;
                        if (i == r && j == c)
                        {
                            grid[i][j].showEffect = true;
                            selectedUnit = grid[i][j];
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks one unit against a pick. The unit must be on grid side targetSide (3 accepts either)
     * and then pass the targetMode rule listed in useSkill. Type 6 excludes the unit whose command
     * is being entered. A null unit or an unknown type fails.
     */
    private boolean isValidTarget(Fighter unit, byte targetSide, byte targetType)
    {
        if (unit == null)
        {
            return false;
        }
        if (unit.slotNo == targetSide || targetSide == 3)
        {
            switch (targetType)
            {
                case 0:
                    return true;

                case 1:
                case 2:
                case 3:
                case 4:
                    if (unit.hp > 0)
                    {
                        return true;
                    }
                    return false;

                case 5:
                    if (unit.hp <= 0)
                    {
                        return true;
                    }
                    return false;

                case 6:
                    if (side == 1)
                    {
                        if (unit.hp > 0 && unit != playerUnit)
                        {
                            return true;
                        }
                    }
                    else if (side == 2 && unit.hp > 0 && unit != partnerUnit)
                    {
                        return true;
                    }
                    return false;

                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Removes the selection and every unit's target highlight.
     */
    private void clearTargets()
    {
        selectedUnit = null;
        Object[] units = unitMap.values();
        for (int i = 0; i < units.length; i++)
        {
            ((Fighter)units[i]).showEffect = false;
        }
    }

    public final void update()
    {
    }

    /**
     * Static hook that marks the current attack, skill or kind 6 frame as ready to leave phase 0
     * or 1 once its pending effects are done. Other kinds and other phases ignore it.
     */
    public static void markAwaiting()
    {
        if (currentAction != null)
        {
            switch (currentAction.kind)
            {
                case 1:
                case 2:
                case 6:
                    if (!awaitingAction)
                    {
                        if (stepCounter == 0)
                        {
                            awaitingAction = true;
                            return;
                        }
                        if (stepCounter == 1)
                        {
                            awaitingAction = true;
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Static hook that counts off one finished effect for the current attack, skill or kind 6
     * frame when its status matches the phase: status 1 in phase 0, status 2 in phase 1. The count
     * never goes below zero here.
     */
    public static void consumePending(ServiceEntry e)
    {
        if (currentAction != null)
        {
            switch (currentAction.kind)
            {
                case 1:
                case 2:
                case 6:
                    if (pendingEffects != 0)
                    {
                        if (stepCounter == 0 && e.status == 1)
                        {
                            pendingEffects--;
                            return;
                        }
                        if (stepCounter == 1 && e.status == 2)
                        {
                            pendingEffects--;
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Asks for the player's command first, then the pet's, skipping dead units and any already
     * marked ready. When neither needs input, the screen waits.
     */
    private void advanceTurn()
    {
        if (!playerReady && playerUnit.hp > 0)
        {
            setState(1);
            return;
        }
        if (!partnerReady && partnerUnit != null && partnerUnit.hp > 0)
        {
            setState(2);
            return;
        }
        setState(3);
    }

    /**
     * Returns to the acting unit's input state. Any other side value changes nothing.
     */
    private void restoreState()
    {
        if (side == 1)
        {
            setState(1);
            return;
        }
        if (side == 2)
        {
            setState(2);
        }
    }

    /**
     * Builds the generic fight effect with the given priority. render uses 0 for the preload and
     * type-4 hits, 1 on type-2 targets, 2 on the attacker and 3 on impact.
     */
    public static ServiceEntry buildFightEffect(byte priority)
    {
        ServiceEntry e = new ServiceEntry(0L, false);
        e.name = "/fightSpecific/0.aef";
        e.items = new String[1];
        e.items[0] = "/fightSpecific/0.pwd";
        e.priority = priority;
        return e;
    }

    /**
     * Lays out the units and rebuilds the hit areas. Without a map, the row spacing follows
     * Settings.frameCounter and the rows start above drawY. With a map, the spacing is
     * (screenHeight - 110) * 2 / 5 from y = 80, e.g. 84 pixels on a 320-pixel screen.
     */
    public final void onPointer(int mode, int arg)
    {
        int base_y = 80;
        if (mapView == null)
        {
            rowSpacing = 60 + (Settings.frameCounter >> 1);
            base_y = Settings.drawY - rowSpacing;
        }
        else
        {
            rowSpacing = (Settings.screenHeight - 80 - 30 << 1) / 5;
        }
        int base_x = 40;
        if (Settings.screenWidth == 176)
        {
            base_x = 30;
        }
        // frontGrid sits on the right at screenWidth - base_x - 30 (row 0) and screenWidth -
        // base_x (row 1), and backGrid on the left at base_x and base_x + 30. Row 0 of frontGrid
        // and row 1 of backGrid are shifted down by half a spacing.
        for (int i = 0; i < frontGrid.length; i++)
        {
            Fighter[] column = frontGrid[i];
            for (int j = 0; j < column.length; j++)
            {
                Fighter u = column[j];
                if (u != null)
                {
                    u.setPosition(Settings.screenWidth - (base_x + (1 - i) * 30), j * rowSpacing + base_y + ((1 - i) * rowSpacing >> 1));
                }
            }
        }
        for (int i = 0; i < backGrid.length; i++)
        {
            Fighter[] column = backGrid[i];
            for (int j = 0; j < column.length; j++)
            {
                Fighter u = column[j];
                if (u != null)
                {
                    u.setPosition(base_x + i * 30, j * rowSpacing + base_y + (i * rowSpacing >> 1));
                }
            }
        }
        // Layout of hitAreas: 0 the whole screen, 1-7 the shortcut cells matching drawSlots, 8 and
        // 9 the bottom right and left corners (keys -7 and -6), 10-21 the unit boxes, and 22 and
        // 23 the two round icons. Cells without a unit leave their entry null.
        hitAreas = new HitArea[24];
        hitAreas[0] = new HitArea();
        hitAreas[0].kind = 0;
        hitAreas[0].x = 0;
        hitAreas[0].y = 0;
        hitAreas[0].width = Settings.screenWidth;
        hitAreas[0].height = Settings.screenHeight;
        int x = Settings.screenWidth - 126 + 2 >> 1;
        for (int i = 0; i < 7; i++)
        {
            int x2 = x + i * 18;
            int y2 = Settings.screenHeight - 16;
            hitAreas[i + 1] = new HitArea();
            hitAreas[i + 1].kind = 1;
            hitAreas[i + 1].index = i;
            hitAreas[i + 1].x = x2;
            hitAreas[i + 1].y = y2;
            hitAreas[i + 1].width = 16;
            hitAreas[i + 1].height = 16;
        }
        hitAreas[8] = new HitArea();
        hitAreas[8].kind = 2;
        hitAreas[8].x = Settings.screenWidth - 30;
        hitAreas[8].y = Settings.screenHeight - 16;
        hitAreas[8].width = 30;
        hitAreas[8].height = 16;
        hitAreas[9] = new HitArea();
        hitAreas[9].kind = 3;
        hitAreas[9].x = 0;
        hitAreas[9].y = Settings.screenHeight - 16;
        hitAreas[9].width = 30;
        hitAreas[9].height = 16;
        for (int i = 0; i < 2; i++)
        {
            Fighter[][] line = i == 0 ? frontGrid : backGrid;
            for (int y = 0; y < line.length; y++)
            {
                for (int j = 0; j < line[y].length; j++)
                {
                    Fighter u = line[y][j];
                    if (u != null)
                    {
                        HitArea area = new HitArea();
                        // Unit box index = row * 3 + grid * 6 + cell + 10, so backGrid[1][2] lands
                        // at 3 + 6 + 2 + 10 = 21. Each box is 40x60, centred on the unit's target
                        // x and ending at its target y.
                        hitAreas[y * 3 + i * 6 + j + 7 + 3] = area;
                        area.kind = 4;
                        // grid slot in the low bits, side of the grid in bit 10
                        area.index = y * 10 + j | i << 10;
                        area.x = u.targetX - 20;
                        area.y = u.targetY - 60;
                        area.width = 40;
                        area.height = 60;
                    }
                }
            }
        }
        hitAreas[22] = new HitArea();
        hitAreas[22].kind = 5;
        int iconX = Settings.screenWidth - 45 >> 1;
        hitAreas[22].x = iconX;
        hitAreas[22].y = Settings.screenHeight - 20 - Settings.fontHeight;
        hitAreas[22].width = 20;
        hitAreas[22].height = 20;
        hitAreas[23] = new HitArea();
        hitAreas[23].kind = 6;
        hitAreas[23].x = iconX + 25;
        hitAreas[23].y = Settings.screenHeight - 20 - Settings.fontHeight;
        hitAreas[23].width = 20;
        hitAreas[23].height = 20;
    }
}
