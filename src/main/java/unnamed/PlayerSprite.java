/*
 * Models the local player on the world map. It keeps the player's position in map pixels, turns
 * direction keys into fixed-size steps, walks toward a target or a queued path, and draws the
 * sprite with its name, icons, popups and level-up effect. reset() is the per-update movement
 * step: it applies a key step, steps toward the target through tryMove, and reports the position
 * in a 1013 GameLauncher request. tryMove resolves collisions and tile changes, and tile changes
 * feed the trigger check in updateTile. draw computes screenX and screenY, which renderOverlay
 * reads afterwards, so draw must run first each frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlayerSprite implements Widget {

	/**
	 * Pixels moved per step, shared by every PlayerSprite. It is also the largest step taken
	 * toward a target, and only setMoveStep changes it.
	 */
	private static byte moveStep = 6;

	/**
	 * Position in map pixels; draw derives screenX and screenY from it.
	 */
	private int mapX;

	private int mapY;

	/**
	 * Screen position written by draw and read by renderOverlay. It stays stale until the first
	 * draw whose animation resolves.
	 */
	public int screenX;

	public int screenY;

	/**
	 * Point reset() walks toward. It equals mapX/mapY when idle, and stopMovement and teleport
	 * restore that state.
	 */
	private int targetX;

	private int targetY;

	/**
	 * True while pendingMoves is being walked; while it is set, tryMove does not slide around
	 * obstacles.
	 */
	private boolean hasPendingPath;

	public boolean busy;

	/**
	 * Queue of int[]{x, y} points; reset() takes the front entry each time the current target is
	 * reached.
	 */
	private Vector pendingMoves;

	public long sequenceId;

	public Outfit sprite;

	/**
	 * Row-major tile number of the current position: row * cols + col.
	 */
	private int tileIndex;

	/**
	 * Focus flag, written by setFocused and reported by isActive.
	 */
	private boolean visible; // focused

	/**
	 * One-based index into GameState.nameColors used by renderOverlay. Unless the map flags are 4
	 * it must be at least 1 there, and it is 0 after construction and after resetState.
	 */
	public byte colorIndex;

	public byte effectState;

	public boolean idle;

	public byte team;

	public byte comboState;

	/**
	 * Slot 0 is the HP popup and slot 1 the MP popup, and the value and timer arrays use the same
	 * slots. The timer doubles as the popup's upward offset in pixels.
	 */
	public boolean[] popupShown;

	public int[] popupValues;

	public byte[] popupTimers;

	public byte lastDirection;

	/**
	 * Same slot order for the low-HP and low-MP warnings; each timer counts frames and also drifts
	 * the text sideways.
	 */
	public boolean[] lowWarnShown;

	private byte[] lowWarnTimers;

	public boolean flagged;

	/**
	 * Per-tile bytes indexed by tileIndex; a 1 makes updateTile send a 1028 request.
	 */
	public byte[] triggerMap;

	/**
	 * 0 after a leftward step and 1 after a rightward one; vertical steps leave it unchanged. draw
	 * picks frames 0/1 or 2/3 from it.
	 */
	public int facing;

	/**
	 * Tile last checked by updateTile; tryMove calls updateTile only when tileIndex differs from
	 * it.
	 */
	private int lastTileIndex;

	/**
	 * Set when recentKeys holds the pattern press, 16777215, same press. It decides whether a
	 * direction key also sets moving.
	 */
	private boolean repeatKey;

	/**
	 * While moving or moveRequested is set, reset() applies stepX/stepY on each update. The next
	 * key event that is not ignored clears moveRequested.
	 */
	public boolean moving;

	public boolean moveRequested;

	/**
	 * Set by every tryMove call, even a zero move, and cleared by draw once it has picked the
	 * stepping frame.
	 */
	private boolean facingChanged;

	/**
	 * Signed offsets of the last direction key: plus or minus moveStep on one axis and 0 on the
	 * other.
	 */
	private byte stepX;

	private byte stepY;

	/**
	 * Frame index of the level-up animation after the last advance; 0 means the animation wrapped
	 * and the effect ends.
	 */
	private int effectStage;

	public boolean showLevelUp;

	/**
	 * Counts updates modulo Settings.direction; the position is reported only when the count is 0.
	 */
	private int animTick;

	/**
	 * Frames left for renderMessages; draw sets it to 40 at level-up stages 5 and 6.
	 */
	private int messageTimer;

	public String[] messages;

	/**
	 * Slot of the latest HP/MP popup (5020).
	 */
	public byte popupIndex;

	/**
	 * Cleared when the player walks by key or gets a new target.
	 */
	public boolean active;

	/**
	 * Set when a battle starts and when WorldScreen's sub screen is done.
	 */
	public boolean ready;

	public boolean inMenu;

	public boolean moveMode;

	public byte attackMode;

	public byte pickupMode;

	/**
	 * 1 shows the repair button on the world HUD.
	 */
	public byte repairFlag;

	/**
	 * The last three key values, newest first.
	 */
	private int[] recentKeys;

	/**
	 * Position sent in the last 1013 request, so an unchanged position is not sent again.
	 */
	private int lastSentX;

	private int lastSentY;

	/**
	 * Both two-slot arrays start with their slots off and timers at 0, and lastDirection starts at
	 * -1.
	 */
	public PlayerSprite() {
		colorIndex = 0;
		effectState = 0;
		flagged = false;
		comboState = 0;
		popupShown = new boolean[] { false, false };
		lastDirection = -1;
		popupValues = new int[] { 0, 0 };
		popupTimers = new byte[] { 0, 0 };
		lowWarnShown = new boolean[] { false, false };
		lowWarnTimers = new byte[] { 0, 0 };
		recentKeys = new int[3];
		sprite = new Outfit(0L, true);
	}

	/**
	 * Makes the current position the target and drops the path, so reset() stops stepping. If
	 * GameState's isActive flag is set, it also sends a 1035 request and clears the flag.
	 */
	public final void stopMovement() {
		this.targetX = this.mapX;
		this.targetY = this.mapY;
		this.hasPendingPath = false;
		this.pendingMoves = null;
		if (GameState.getInstance().isActive) {
			GameLauncher request = new GameLauncher(1035);
			request.start();
			GameState.getInstance().isActive = false;
		}
	}

	/**
	 * Clears moving and arms the queue; reset() pulls the first entry once the current target is
	 * reached.
	 */
	public final void setPendingPath(Vector moves) {
		moving = false;
		hasPendingPath = true;
		this.pendingMoves = moves;
	}

	/**
	 * Records every key in the history before any other check, so repeat detection still works
	 * while GameState.isEnabled blocks movement. For example, 52, 16777215, 52 leaves recentKeys
	 * as {52, 16777215, 52}; repeatKey becomes true and the second 52 sets moving as well as
	 * moveRequested.
	 */
	public final void onKeyPressed(int key) {
		// A new key that differs from the previous one and is not 16777215 ends any repeat.
		if (key != 16777215 && key != recentKeys[0]) {
			repeatKey = false;
		}
		for (int i = recentKeys.length; --i >= 1;) {
			recentKeys[i] = recentKeys[i - 1];
		}
		recentKeys[0] = key;
		// the same key pressed twice with a release in between enables continuous movement
		if (recentKeys[1] == 16777215 && recentKeys[0] != 16777215
				&& recentKeys[2] != 16777215
				&& recentKeys[0] == recentKeys[2]) {
			repeatKey = true;
		}
		if (GameState.getInstance().isEnabled) {
			return;
		}
		// Any handled key event ends the last single-step request; the direction keys below set it
		// again.
		moveRequested = false;
		// 50 or -1 steps in negative y, 56 or -2 in positive y, 52 or -3 in negative x, and 54 or
		// -4 in positive x.
		if (key == 50 || key == -1) {
			moving = true;
			stepX = 0;
			stepY = (byte) -moveStep;
			if (!repeatKey) {
				moving = false;
			}
			moveRequested = true;
			return;
		}
		if (key == 56 || key == -2) {
			moving = true;
			stepX = 0;
			stepY = moveStep;
			if (!repeatKey) {
				moving = false;
			}
			moveRequested = true;
			return;
		}
		if (key == 52 || key == -3) {
			moving = true;
			stepX = (byte) -moveStep;
			stepY = 0;
			if (!repeatKey) {
				moving = false;
			}
			moveRequested = true;
			return;
		}
		if (key == 54 || key == -4) {
			moving = true;
			stepX = moveStep;
			stepY = 0;
			if (!repeatKey) {
				moving = false;
			}
			moveRequested = true;
			return;
		}
		// Any other key except 16777215 cancels continuous movement; 16777215 leaves moving as it
		// is.
		if (key != 16777215) {
			repeatKey = false;
			moving = false;
		}
	}

	/**
	 * Draws nothing and leaves screenX/screenY unchanged if the outfit animation does not resolve.
	 * Screen position is map position minus map offset plus the clip size; for example, mapX 300,
	 * offset 200 and clipWidth 40 give screenX 140.
	 */
	public final void draw(Graphics g, int clipWidth, int clipHeight,
			int mapOffsetX, int mapOffsetY) {
		AeffAnimation anim = this.sprite.resolve();
		if (anim == null) {
			return;
		}
		screenX = this.mapX - mapOffsetX + clipWidth;
		screenY = this.mapY - mapOffsetY + clipHeight;
		// Frames are 0 idle left, 1 stepping left, 2 idle right and 3 stepping right, plus 4 for a
		// large outfit. For example, facing 1 after a move with isLarge gives frame 7.
		int directionFrame = this.facing == 0 ? 0 : 2;
		int animationFrame = directionFrame;
		if (facingChanged) {
			if (this.facing == 0) {
				directionFrame = 1;
			} else {
				directionFrame = 3;
			}
			animationFrame = directionFrame;
			facingChanged = false;
		}
		if (this.sprite.isLarge) {
			animationFrame = directionFrame + 4;
		}
		RingBuffer frameIterator = anim
				.getFrame(animationFrame);
		anim
				.drawFrame(g, screenX, screenY,
						frameIterator);
		// Advancing after drawing moves the iterator on to the frame for the next call.
		frameIterator.advance();
		g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
		if (showLevelUp) {
			boolean effectComplete = false;
			// The effect runs, and can finish, only while WorldScreen is on top of the canvas
			// stack; otherwise showLevelUp stays set.
			if (GameCanvas.getInstance().peekTop() instanceof WorldScreen) {
				AeffAnimation indicatorAnim = MediaCache.getInstance()
						.loadSpriteCopy("/lvup/0.aef", this, false);
				if (indicatorAnim != null) {
					// The palette image is added only once, when the loaded copy has no images
					// yet.
					if (indicatorAnim.getImageCount() == 0) {
						indicatorAnim.addImage(
								MediaCache.getInstance().loadPalette(
										"/lvup/0.pwd", false));
					}
					// The column over the player narrows as the stage advances. Stages 2-4 draw
					// four nested bars and 5-6 draw two, 7-8 draw one 3 px wide, and 9-10 draw a
					// single pixel. The bars reach screenY at first and stop short of it later.
					if (effectStage >= 2 && effectStage <= 4) {
						g.setColor(16494367);
						g.fillRect(screenX - 11, 0, 22, screenY);
						g.setColor(16764992);
						g.fillRect(screenX - 8, 0, 16, screenY);
						g.setColor(16772745);
						g.fillRect(screenX - 6, 0, 12, screenY);
						g.setColor(16777185);
						g.fillRect(screenX - 3, 0, 6, screenY);
					} else if (effectStage == 5 || effectStage == 6) {
						messageTimer = 40;
						g.setColor(16494367);
						g.fillRect(screenX - 3, 0, 6, screenY - 10);
						g.setColor(16764992);
						g.fillRect(screenX - 1, 0, 2, screenY - 10);
					} else if (effectStage == 7 || effectStage == 8) {
						g.setColor(16494367);
						g.fillRect(screenX - 2, 0, 3, screenY - 35);
					} else if (effectStage == 9 || effectStage == 10) {
						g.setColor(16494367);
						g.fillRect(screenX, 0, 1, screenY - 35);
					}
					RingBuffer levelUpFrameIterator = indicatorAnim
							.getFrame(0);
					indicatorAnim.drawFrame(g, screenX, screenY,
							levelUpFrameIterator);
					levelUpFrameIterator.advance();
					// effectStage is the index after advancing, so it leads the drawn frame by one
					// step and returns to 0 when the animation wraps.
					effectStage = levelUpFrameIterator.getIndex();

					if (this.effectStage == 0) {
						effectComplete = true;
					} else {
						g.setClip(0, 0, Settings.screenWidth,
								Settings.screenHeight);
						// Past stage 5 the text rises 2 px per stage; stage 8 puts it at screenY -
						// 66.
						if (this.effectStage > 5)
							UiDrawUtil.drawShadowText(g, "melhorar", this.screenX,
									this.screenY - 50 - (this.effectStage << 1),
									16773533, 12089601, 17);
					}
				}
			}
			if (effectComplete)
				showLevelUp = false;
		}
	}

	/**
	 * Draws each line of messages while messageTimer is positive, one font height apart, starting
	 * at y 40 (60 when a pet is loaded). Each call uses up one frame, even when messages is null.
	 */
	public final void renderMessages(Graphics g) {
		if (messageTimer > 0) {
			g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
			if (messages != null) {
				for (int i = 0; i < messages.length; i++) {
					int textLineY = (GameState.petLoaded ? 60 : 40)
							+ (i * Settings.fontHeight);
					UiDrawUtil.drawShadowText(g, messages[i], 0, textLineY,
							9497928, 65793, 20);
				}
			}
			messageTimer--;
		}
	}

	/**
	 * Places the name 40 px above screenY (52 for a large outfit), an optional player-name line
	 * above it, and icons above that. HP/MP popups and low warnings follow. It reads
	 * screenX/screenY from the latest draw.
	 */
	public final void renderOverlay(Graphics g) {
		int elementOffsetY = this.screenY - 40;
		if (sprite.isLarge) {
			elementOffsetY -= 12;
		}
		// The badge sits left of the name, offset by half the statusMessage width. The second
		// badge shows only when extraList holds more than one entry.
		if (GameState.getInstance().hasChanged) {
			MediaCache.getInstance().drawImage(g,
					"/d1/2.png",
					this.screenX - (UiDrawUtil.measureWidth(
							Settings.smallFont, GameState
											.getInstance().statusMessage) >> 1),
					elementOffsetY - (Settings.fontHeight >> 1),
					10);
		} else if (GameState.getInstance().extraList != null
				&& GameState.getInstance().extraList.size() > 1) {
			MediaCache.getInstance().drawImage(g,
					"/d1/5.png",
					this.screenX - (UiDrawUtil.measureWidth(
							Settings.smallFont, GameState
											.getInstance().statusMessage) >> 1),
					elementOffsetY - (Settings.fontHeight >> 1),
					10);
		}
		// With map flags 4 the name color depends only on team; otherwise the colors come from
		// nameColors.
		if (WorldScreen.tileMap.flags == 4) {
			int textColor = 16711680;

			if (this.team == 1) {
				textColor = 255;
			}
			UiDrawUtil.drawShadowText(g, GameState.getInstance().statusMessage,
					this.screenX, elementOffsetY, 0, textColor, 33);
		} else {
			ItemData2 tt = GameState.nameColors[colorIndex - 1];
			UiDrawUtil.drawShadowText(g, GameState.getInstance().statusMessage,
					this.screenX, elementOffsetY, tt.power, tt.count, 33);
		}
		// When the player-name line is drawn, every icon moves up one more font height (fontHeight
		// << 1 instead of fontHeight).
		boolean hasPlrName = false;
		if (GameState.modeCode != 0
				&& GameState.playerName != null
				&& !GameState.playerName.equals("")) {
			hasPlrName = true;
			UiDrawUtil.drawShadowText(g, GameState.playerName,
					this.screenX, elementOffsetY - Settings.fontHeight,
					16777215, 4275774, 33);
		}
		// effectState 1 shows /d1/4.png; when flagged is also set, it and /d1/8.png sit 2 px
		// either side of screenX. With neither set, the /ui/7.png strip is cut at x 13 * (shape -
		// 1), so shape 3 reads x 26.
		if (this.effectState == 1) {
			if (!hasPlrName) {
				if (this.flagged) {
					MediaCache.getInstance().drawImage(g,
							"/d1/4.png",
							this.screenX - 2,
							elementOffsetY - Settings.fontHeight,
							40);
					MediaCache.getInstance().drawImage(g,
							"/d1/8.png",
							this.screenX + 2,
							elementOffsetY - Settings.fontHeight,
							36);
				} else {
					MediaCache.getInstance().drawImage(g,
							"/d1/4.png",
							this.screenX,
							elementOffsetY - Settings.fontHeight,
							33);
				}
			} else if (this.flagged) {
				MediaCache.getInstance().drawImage(g,
						"/d1/4.png",
						this.screenX - 2,
						elementOffsetY
								- (Settings.fontHeight << 1),
						40);
				MediaCache.getInstance().drawImage(g,
						"/d1/8.png", this.screenX + 2,
						elementOffsetY - (Settings.fontHeight << 1),
						36);
			} else {
				MediaCache.getInstance().drawImage(g,
						"/d1/4.png", this.screenX,
						elementOffsetY - (Settings.fontHeight << 1),
						33);
			}
		} else if (this.flagged) {
			if (!hasPlrName) {
				MediaCache.getInstance().drawImage(g,
						"/d1/8.png", this.screenX,
						elementOffsetY - Settings.fontHeight,
						33);
			} else {
				MediaCache.getInstance().drawImage(g,
						"/d1/8.png", this.screenX,
						elementOffsetY - (Settings.fontHeight << 1),
						33);
			}
		} else if (!hasPlrName) {
			GameCanvas.drawImageClipped(g, "/ui/7.png", this.screenX - 6,
					elementOffsetY - Settings.fontHeight - 13, 13, 13,
					(GameState.getInstance().activeItem.shape - 1) * 13, 0);
		} else {
			GameCanvas.drawImageClipped(g, "/ui/7.png", this.screenX - 6,
					elementOffsetY - (Settings.fontHeight << 1) - 13, 13, 13,
					(GameState.getInstance().activeItem.shape - 1) * 13, 0);
		}
		// Only one of the HP and MP popups is drawn per frame, HP first, so the MP popup waits
		// until the HP one ends. Each rises 1 px per frame and ends when its timer passes 20.
		if (GameCanvas.getInstance().peekTop() instanceof WorldScreen) {
			if (this.popupShown[0]) {
				g.setClip(0, 0, Settings.screenWidth,
						Settings.screenHeight);
				UiDrawUtil.drawShadowText(g, "+HP " + this.popupValues[0],
						this.screenX, elementOffsetY - this.popupTimers[0],
						8847194, 1985550, 33);
				if (++this.popupTimers[0] > 20) {
					this.popupTimers[0] = 0;
					this.popupShown[0] = false;
				}
			} else if (this.popupShown[1]) {
				g.setClip(0, 0, Settings.screenWidth,
						Settings.screenHeight);
				UiDrawUtil.drawShadowText(g, "+MP " + this.popupValues[1],
						this.screenX, elementOffsetY - this.popupTimers[1],
						3194361, 14210, 33);
				if (++this.popupTimers[1] > 20) {
					this.popupTimers[1] = 0;
					this.popupShown[1] = false;
				}
			}
			// A warning shows while the value is under a quarter of its maximum by integer
			// division: maxHp 100 gives 25, so hp 24 shows. It ends after 21 frames or as soon as
			// the value recovers. HP text drifts left, and MP text drifts right one line higher.
			if (this.lowWarnShown[0]) {
				if (GameState.hp < GameState.maxHp / 4) {
					g.setClip(0, 0, Settings.screenWidth,
							Settings.screenHeight);
					UiDrawUtil.drawShadowText(g, "HP est\u00e1 muito baixo",
							this.screenX - 5 - this.lowWarnTimers[0],
							this.screenY - 20, 16399672, 6161153, 24);
				}
				if (++this.lowWarnTimers[0] > 20
						|| GameState.hp >= GameState.maxHp / 4) {
					this.lowWarnTimers[0] = 0;
					this.lowWarnShown[0] = false;
				}
			}
			if (this.lowWarnShown[1]) {
				if (GameState.mp < GameState.maxMp / 4) {
					g.setClip(0, 0, Settings.screenWidth,
							Settings.screenHeight);
					UiDrawUtil.drawShadowText(g, "MP est\u00e1 muito baixo",
							this.screenX + 5 + this.lowWarnTimers[1],
							this.screenY - 20 - Settings.fontHeight, 16399672,
							6161153, 20);
				}
				if (++this.lowWarnTimers[1] > 20
						|| GameState.mp >= GameState.maxMp / 4) {
					this.lowWarnTimers[1] = 0;
					this.lowWarnShown[1] = false;
				}
			}
		}
		g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
	}

	/**
	 * Runs a pending key step, then a step toward the target, then a throttled position report. A
	 * key step ends in stopMovement, which makes the new position the target and drops any path,
	 * so keys override path walking.
	 */
	public final void reset() {
		if (this.moving || this.moveRequested) {
			int dx = stepX;
			int dy = stepY;
			tryMove(dx, dy, true);
			stopMovement();
			GameState.cursor.active = false;
		}
		int speedX = moveStep;
		int speedY = moveStep;
		stepping: {
			// On reaching the target, the next queued point becomes the target and is walked
			// toward in this same update. An empty queue ends the path and clears GameState's
			// isActive flag.
			if (targetX == this.mapX && this.targetY == this.mapY) {
				if (this.hasPendingPath && this.pendingMoves != null
						&& this.pendingMoves.size() > 0) {
					int[] nextMove = (int[]) this.pendingMoves.elementAt(0);
					setTarget(nextMove[0], nextMove[1]);
					this.pendingMoves.removeElementAt(0);
				} else {
					if (this.hasPendingPath) {
						this.hasPendingPath = false;
						GameState.getInstance().isActive = false;
					}
					// target reached and nothing queued: no step this tick
					break stepping;
				}
			}
			// Each axis moves by moveStep, or by the remaining distance when that is smaller. For
			// example, 10 px to the right with moveStep 6 takes a step of 6, then 4, and after
			// that the axis step is 0.
			int diffX = this.targetX - this.mapX;
			if (diffX < 0) {
				if (diffX > -speedX) {
					speedX = diffX;
				} else {
					speedX = -speedX;
				}
			} else if (diffX > 0) {
				if (diffX < speedX) {
					speedX = diffX;
				}
			} else {
				speedX = 0;
			}
			int diffY = this.targetY - this.mapY;
			if (diffY < 0) {
				if (diffY > -speedY) {
					speedY = diffY;
				} else {
					speedY = -speedY;
				}
			} else if (diffY > 0) {
				if (diffY < speedY) {
					speedY = diffY;
				}
			} else {
				speedY = 0;
			}
			tryMove(speedX, speedY, true);
		}
		// Sends 1013 with byte 1, x and y only when animTick is 0 and the position changed since
		// the last send. That limits reports to at most one per Settings.direction updates.
		if (this.animTick == 0
				&& (this.lastSentX != this.mapX || this.lastSentY != this.mapY)) {
			GameLauncher request2 = new GameLauncher(1013);
			request2.setByte((byte) 1);
			request2.setInt(this.mapX);
			request2.setInt(this.mapY);
			request2.start();
			lastSentX = this.mapX;
			lastSentY = this.mapY;
		}
		animTick++;
		animTick %= Settings.direction;
	}

	/**
	 * Leaves pendingMoves untouched; reset() walks toward the new point from the next update.
	 */
	public final void setTarget(int x, int y) {
		this.targetX = x;
		this.targetY = y;
		GameState.cursor.active = false;
	}

	/**
	 * Jumps without stepping, drops the path, sets the target to the new point and recenters the
	 * tile map camera on it. tileIndex is not recomputed here.
	 */
	public final void teleport(int x, int y) {
		this.pendingMoves = null;
		this.hasPendingPath = false;
		GameState.getInstance().isActive = false;
		this.mapX = x;
		this.mapY = y;
		this.targetY = y;
		this.targetX = x;
		WorldScreen.tileMap.resize(Settings.screenWidth,
				Settings.screenHeight);
		WorldScreen.tileMap.centerCamera(x, y, true);
	}

	/**
	 * Moves by dx, dy, clamping negative coordinates to 0, and returns true only when the position
	 * was updated. If the destination is occupied, the current point is free, collisionCheck is
	 * true, GameState.isEnabled is false and no path is being walked, it tries one slide instead.
	 * The slide recurses with collisionCheck false, so it is applied without a blocking check.
	 */
	private boolean tryMove(int dx, int dy, boolean collisionCheck) {
		this.facingChanged = true;
		if (dx == 0 && dy == 0) {
			return false;
		}
		// Direction codes: 0 negative y, 1 positive y, 2 negative x, 3 positive x, 4 both
		// negative, 5 x+ y-, 6 x- y+, 7 both positive.
		int direction = 0;
		if (dx > 0 && dy > 0) {
			direction = 7;
		} else if (dx > 0 && dy < 0) {
			direction = 5;
		} else if (dx < 0 && dy > 0) {
			direction = 6;
		} else if (dx < 0 && dy < 0) {
			direction = 4;
		} else if (dx > 0 && dy == 0) {
			direction = 3;
		} else if (dx < 0 && dy == 0) {
			direction = 2;
		} else if (dx == 0 && dy > 0) {
			direction = 1;
		} else if (dx == 0 && dy < 0) {
			direction = 0;
		}
		if (dx < 0) {
			this.facing = 0;
		} else if (dx > 0) {
			this.facing = 1;
		}
		int newX = this.mapX + dx;
		int newY = this.mapY + dy;
		if (newX < 0) {
			newX = 0;
		}
		if (newY < 0) {
			newY = 0;
		}
		Widget collisionItem = WorldScreen.tileMap
				.getObjectAt(newX, newY, true);
		// blocked: try to slide around the obstacle
		if (collisionCheck
				&& WorldScreen.tileMap.getObjectAt(this.mapX, this.mapY, false) == null
				&& collisionItem != null
				&& !GameState.getInstance().isEnabled
				&& !this.hasPendingPath) {
			int currentTileX = this.mapX / WorldScreen.tileMap.tileSize;
			int currentTileY = this.mapY / WorldScreen.tileMap.tileSize;
			int adjustX = 0;
			int adjustY = 0;
			boolean leftIsWalkable = true;
			boolean rightIsWalkable = true;
			int distance = 1;
			// For a straight move, it searches sideways along the current row or column,
			// alternating sides, up to 5 tiles for code 0 and 3 for the others. Each side stops at
			// its first blocked tile. The first side tile whose neighbour in the move direction is
			// also free decides a sideways step of moveStep; for example, moving in negative y
			// with tiles (x+1, y) and (x+1, y-1) free gives tryMove(moveStep, 0, false).
			switch (direction) {
				case 0:
					while (distance <= 5) {
						if (rightIsWalkable) {
							rightIsWalkable = isWalkable(
									currentTileX + distance, currentTileY);
							if (rightIsWalkable) {
								if (isWalkable(currentTileX + distance,
										currentTileY - 1)) {
									return tryMove(moveStep, 0, false);
								}
							}
						}
						if (leftIsWalkable) {
							leftIsWalkable = isWalkable(
									currentTileX - distance, currentTileY);
							if (leftIsWalkable) {
								if (isWalkable(currentTileX - distance,
										currentTileY - 1)) {
									return tryMove(-moveStep, 0, false);
								}
							}
						}
						distance++;
					}
					return false;
				case 1:
					while (distance <= 3) {
						if (leftIsWalkable) {
							leftIsWalkable = isWalkable(
									currentTileX - distance, currentTileY);
							if (leftIsWalkable) {
								if (isWalkable(currentTileX - distance,
										currentTileY + 1)) {
									return tryMove(-moveStep, 0, false);
								}
							}
						}
						if (rightIsWalkable) {
							rightIsWalkable = isWalkable(
									currentTileX + distance, currentTileY);
							if (rightIsWalkable) {
								if (isWalkable(currentTileX + distance,
										currentTileY + 1)) {
									return tryMove(moveStep, 0, false);
								}
							}
						}
						distance++;
					}
					return false;
				case 2:
					while (distance <= 3) {
						if (leftIsWalkable) {
							leftIsWalkable = isWalkable(currentTileX,
									currentTileY - distance);
							if (leftIsWalkable) {
								if (isWalkable(currentTileX - 1, currentTileY
										- distance)) {
									return tryMove(0, -moveStep, false);
								}
							}
						}
						if (rightIsWalkable) {
							rightIsWalkable = isWalkable(currentTileX,
									currentTileY + distance);
							if (rightIsWalkable) {
								if (isWalkable(currentTileX - 1, currentTileY
										+ distance)) {
									return tryMove(0, moveStep, false);
								}
							}
						}
						distance++;
					}
					return false;
				case 3:
					while (distance <= 3) {
						if (rightIsWalkable) {
							rightIsWalkable = isWalkable(currentTileX,
									currentTileY + distance);
							if (rightIsWalkable) {
								if (isWalkable(currentTileX + 1, currentTileY
										+ distance)) {
									return tryMove(0, moveStep, false);
								}
							}
						}
						if (leftIsWalkable) {
							leftIsWalkable = isWalkable(currentTileX,
									currentTileY - distance);
							if (leftIsWalkable) {
								if (isWalkable(currentTileX + 1, currentTileY
										- distance)) {
									return tryMove(0, -moveStep, false);
								}
							}
						}
						distance++;
					}
					return false;
				// For a diagonal, each axis is nudged by moveStep only if it stays within the
				// current tile. With tileSize 24 and mapX 50 (tile base 48), 50 - 6 = 44 < 48, so
				// adjustX stays 0; if both stay 0, the recursive call returns false.
				case 4:
					int playerBaseX = currentTileX * WorldScreen.tileMap.tileSize;
					int playerBaseY = currentTileY * WorldScreen.tileMap.tileSize;
					if (this.mapX - moveStep >= playerBaseX) {
						adjustX = -moveStep;
					}
					if (this.mapY - moveStep >= playerBaseY) {
						adjustY = -moveStep;
					}
					break;
				case 5:
					playerBaseX = (currentTileX + 1)
							* WorldScreen.tileMap.tileSize;
					playerBaseY = currentTileY * WorldScreen.tileMap.tileSize;
					if (this.mapX + moveStep < playerBaseX) {
						adjustX = moveStep;
					}
					if (this.mapY - moveStep >= playerBaseY) {
						adjustY = -moveStep;
					}
					break;
				case 6:
					playerBaseX = currentTileX * WorldScreen.tileMap.tileSize;
					playerBaseY = (currentTileY + 1)
							* WorldScreen.tileMap.tileSize;
					if (this.mapX - moveStep >= playerBaseX) {
						adjustX = -moveStep;
					}
					if (this.mapY + moveStep < playerBaseY) {
						adjustY = moveStep;
					}
					break;
				case 7:
					playerBaseX = (currentTileX + 1)
							* WorldScreen.tileMap.tileSize;
					playerBaseY = (currentTileY + 1)
							* WorldScreen.tileMap.tileSize;
					if (this.mapX + moveStep < playerBaseX) {
						adjustX = moveStep;
					}
					if (this.mapY + moveStep < playerBaseY) {
						adjustY = moveStep;
					}
					break;
				default:
					break;
			}
			return tryMove(adjustX, adjustY, false);
		}
		this.mapX = newX;
		this.mapY = newY;
		// Example: tileSize 24, cols 40, mapX 50 and mapY 30 give row 1, col 2, so tileIndex is
		// 42.
		this.tileIndex = (this.mapY / WorldScreen.tileMap.tileSize)
				* WorldScreen.tileMap.cols + (this.mapX / WorldScreen.tileMap.tileSize);
		if (lastTileIndex != this.tileIndex) {
			updateTile(false);
		}
		return true;
	}

	/**
	 * With changed true, tileIndex is recomputed from the position first. Nothing is checked while
	 * GameState.isEnabled or busy is set, and lastTileIndex is then not advanced, so the tile
	 * still counts as new on the next step. The 1028 request sends mapId, then the row, then the
	 * column.
	 */
	public final void updateTile(boolean changed) {
		if (changed) {
			this.tileIndex = (this.mapY / WorldScreen.tileMap.tileSize)
					* WorldScreen.tileMap.cols + (this.mapX / WorldScreen.tileMap.tileSize);
		}
		if (!GameState.getInstance().isEnabled && !this.busy) {
			if (this.triggerMap != null
					&& this.triggerMap.length > this.tileIndex
					&& this.triggerMap[this.tileIndex] == 1) {
				GameLauncher teleportRequest = new GameLauncher(1028, 1028);
				teleportRequest.setLong(WorldScreen.tileMap.mapId);
				teleportRequest.setInt(this.mapY / WorldScreen.tileMap.tileSize);
				teleportRequest.setInt(this.mapX / WorldScreen.tileMap.tileSize);
				teleportRequest.start();
			}
			lastTileIndex = this.tileIndex;
		}
	}

	/**
	 * Tests the tile's centre pixel; tile (2, 1) with tileSize 24 checks (36, 36) plus nothing
	 * else, i.e. x 60, y 36.
	 */
	private boolean isWalkable(int tileX, int tileY) {
		if (WorldScreen.tileMap.getObjectAt(tileX
				* WorldScreen.tileMap.tileSize
				+ (WorldScreen.tileMap.tileSize >> 1), tileY
				* WorldScreen.tileMap.tileSize
				+ (WorldScreen.tileMap.tileSize >> 1), false) == null) {
			return true;
		}
		return false;
	}

	public final int getX() {
		return this.mapX;
	}

	public final int getY() {
		return this.mapY;
	}

	public final int getKind() {
		return 0;
	}

	/**
	 * Depth is the map y.
	 */
	public final int getDepth() {
		return this.mapY;
	}

	public final boolean isVisible() {
		return true;
	}

	public final long getId() {
		return this.sequenceId;
	}

	/**
	 * Returns the focus flag set by setFocused.
	 */
	public final boolean isActive() {
		return this.visible;
	}

	public final void setFocused(boolean focused) {
		this.visible = focused;
	}

	public final short[] getFrameData() {
		return null;
	}

	/**
	 * Returns the name color, effect and combo fields to their constructed values of 0.
	 */
	public final void resetState() {
		this.colorIndex = 0;
		this.effectState = 0;
		this.comboState = 0;
	}

	/**
	 * Changes the step for every PlayerSprite and, when a pet is loaded, passes the same value to
	 * the pet; setting the current value again does nothing.
	 */
	public static void setMoveStep(byte speed) {
		if (PlayerSprite.moveStep != speed) {
			PlayerSprite.moveStep = speed;
			WorldScreen.getInstance();
			if (GameState.petLoaded && GameState.pet != null) {
				GameState.pet.setSpeed(PlayerSprite.moveStep);
			}
		}
	}

	public static byte getMoveStep() {
		return moveStep;
	}

}
