/*
 * Runs the per-frame play logic of one map scene. handleKeys turns pressed and held keys into slot
 * use, menus, flight, attacks, walking and item pickups. moveWithCollision advances any map object
 * in steps of at most 4 pixels, testing other objects, map bounds or terrain on each step. A step
 * can hand a touched event or NPC to handleSceneChange, or fire a grid trigger through
 * checkTriggerAt. Nearly all state is static and shared: entity Vectors, the player, gating flags
 * and the message list that collectItems reads back. updateActive drives screen shake and the
 * death countdown, and saveGame writes scene state in a fixed field order.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class GameScene extends GameLayer implements Updatable, Drawable {

	public static Camera camera;
	private static GameMap currentObject;
	public static Panel mainPanel;
	public static GameMap[] mapObjects;

	/**
	 * Most methods dereference the player without a null check, so it must be set before
	 * handleKeys, moveWithCollision, updateActive or saveGame run.
	 */
	public static Monster player;

	public static Vector npcs = new Vector();
	private static Vector collision = new Vector();

	public static Vector enemies = new Vector();
	private static Vector bullets = new Vector();
	private static Vector emitters = new Vector();
	private static Vector items = new Vector();

	private static Vector blockedList = new Vector();

	public static Vector sprites = new Vector();

	/**
	 * checkTriggerAt scans trigger cells only while this is non-zero, and updateActive polls
	 * handleKeys under autoMove only when it is 1.
	 */
	public static byte gameState;

	private static Panel focusSprite;
	private static Panel mapScript;
	public static Panel popupPanel;
	private static String lastMessage;
	private static short boxId;

	public static boolean autoMove;
	public static boolean canAttack = true;

	// 每 4 个元素为一组：脚本文件、格子 X、格子 Y、入口名
	private static Vector deadObjects = new Vector();

	private static byte saveSlot;

	/**
	 * Starts null and is only read here, so a failed collision, walkability or bounds check must
	 * have filled it before moveWithCollision snaps to it; horizontal moves use entries 2 and 3,
	 * vertical moves entries 0 and 1.
	 */
	private static short[] blockedBounds = null;

	/**
	 * saveGame writes these four as shorts in this order, ahead of the player position.
	 */
	static short cameraBaseY;
	static short cameraBaseX;
	static short cameraY;
	static short cameraX;

	/**
	 * When set, handleKeys skips the slot and menu keys and sends an attack or any other key to
	 * startAttack.
	 */
	public static boolean demoMode;
	public static boolean active = true;
	public static boolean canMove = true;
	public static boolean canFly = false;
	public static boolean autoSave;

	/**
	 * Integer key masks; while non-null, handleKeys waits for one of them before any normal input
	 * is accepted.
	 */
	static Vector ambientList;
	/**
	 * Panel kept hidden while keys are awaited and shown again once the wait ends.
	 */
	Panel activeDialog;
	/**
	 * Copied into autoMove when a waited key closes the wait outside dialog mode.
	 */
	public boolean needsRedraw;
	boolean dialogOpen;
	/**
	 * Key label put into the reminder shown when a key other than the awaited one is pressed.
	 */
	public String caption;

	/**
	 * Pickup and warning texts; collectItems looks only at the last entry to decide whether to try
	 * pickups at all.
	 */
	public static Vector messages = new Vector();
	/**
	 * Grows by one byte per addMessage, so it keeps the length of messages; the n-th entry holds
	 * n, cast to a byte.
	 */
	public static byte[] saveData = new byte[0];

	/**
	 * Object touched by the latest move; handleSceneChange consumes it and leaves it null on every
	 * path.
	 */
	public static GameMap lastHitTarget;
	/**
	 * Non-null while an NPC touch event runs, and handleKeys ignores all input in that time.
	 */
	public static Npc activeEvent;
	public static short currentMapIndex;
	/**
	 * One-shot flag: the next checkTriggerAt opens focusSprite at lastMessage instead of scanning
	 * cells, then clears it.
	 */
	static boolean bossFight;
	/**
	 * Script file of the last cell trigger; a repeat of the same file reuses focusSprite instead
	 * of creating a panel again.
	 */
	static String lastText = "";

	public static boolean aiEnabled = true;
	public static boolean enemiesEnabled = true;
	public static boolean collisionEnabled = true;
	public static boolean paused;
	public static boolean hasExtraLayer;
	/**
	 * Holds short[4] rectangles, written by saveGame only when hasExtraLayer is set, preceded by
	 * their count.
	 */
	public static Vector continuanceRects;
	boolean dirtyFlag;

	public static ResourceTable objectDb;

	public static Vector alerts = new Vector();

	/**
	 * updateActive raises shakeTimer each update; once it passes shakeDelay * 12 it resets, one
	 * nextId is spent and the view is offset by skillY.
	 */
	public static short skillY;
	public static short shakeTimer;
	public static short nextId;
	public static byte shakeDelay;

	public static int score = 0;

	public static boolean soundOn = true;

	/**
	 * While isDead is set, countdownTicks rises once per update until it passes countdownMax * 12.
	 */
	public static short countdownTicks;
	public static short countdownMax;
	public static boolean isDead;
	public static boolean allowRetreat = true;

	public static short groupIndex;
	public byte phase;
	public static Sprite annotationSprite;
	public static DataStream packetReader = null;

	public static String mapName;
	public static String mapTitle = "地图";

	public void handleKeys() {
		// Input is taken only while the player has health left, is not in mode 3, 4 or 7, is not
		// held by notThrough, no NPC event is running and, when repeat is set, endTimer has reached 3.
		if (player.health > 0
				&& ((Monster) player).mode != 3
				&& ((Monster) player).mode != 7
				&& ((Monster) player).mode != 4
				&& !player.notThrough && activeEvent == null
				&& (!player.repeat || player.endTimer >= 3)) {
			// 等待列表中的按键来关闭对话
			if (ambientList != null) {
				// Scans from the end so that removeElementAt does not shift entries still to be
				// visited; the break makes only the first matching key count per frame.
				for (int kx = ambientList.size() - 1; kx >= 0; kx--) {
					int k = ((Integer) ambientList.elementAt(kx)).intValue();
					if ((KeyState.keyState & k) != 0) {
						// In dialog mode each pressed key is crossed off the list; otherwise a
						// single match ends the wait at once, shows the dialog, releases image 44
						// and restores autoMove.
						if (dialogOpen) {
							ambientList.removeElementAt(kx);
						} else {
							if (activeDialog != null) {
								activeDialog.setVisible(true);
								activeDialog = null;
							}
							ambientList = null;
							annotationSprite = null;
							Painter.releaseImage(44);
							autoMove = needsRedraw;
						}
						break;
					}
				}
				// In dialog mode the wait ends only once every awaited key has been removed.
				if (dialogOpen) {
					if (ambientList.size() == 0) {
						if (activeDialog != null) {
							activeDialog.setVisible(true);
							activeDialog = null;
						}
						ambientList = null;
					}
				} else {
					// A waiting dialog blocks all other input; a wrong key posts the reminder
					// unless it is already the newest text line, so holding a key does not stack
					// copies.
					if (activeDialog != null) {
						if (KeyState.hasInput()) {
							int netCode = GamePanel.textLines.size();
							if (netCode > 0) {
								if (!((String) GamePanel.textLines
										.elementAt(netCode - 1))
										.equals("请按数字" + caption + "键")) {
									GamePanel.startTextScroll("请按数字"
											+ caption + "键", 1000, 500);
								}
							} else {
								GamePanel.startTextScroll("请按数字" + caption
										+ "键", 1000, 500);
							}
						}
						return;
					}
				}
			}

			// Slot keys are tested first and return at once, so at most one slot fires per frame
			// and no movement follows it.
			if (!demoMode) {
				if (KeyState.consume(2048)) {
					activateSlot(1);
					return;
				} else if (KeyState.consume(4096)) {
					activateSlot(2);
					return;
				} else if (KeyState.consume(256)) {
					activateSlot(0);
					return;
				} else if (KeyState.consume(1024)) {
					activateSlot(3);
					return;
				} 
				// With neither canFly nor autoSave this key opens the note menu when
				// MenuScreen2.canBuy allows it; otherwise it toggles flight if canMove is set,
				// else reports that the map forbids flying.
				if (KeyState.consume(4)) {
					if (active) {
						if (!canFly && !autoSave) {
							if (MenuScreen2.canBuy) {
								GamePanel.showNoteMenu();
								MenuScreen2.startNote(9, -1);
							}
						} else if (canMove) {
							setFlyMode(!player.flyHigh, true);
						} else {
							GamePanel.startTextScroll("该地图不可飞行", 2000, 500);
						}
					}
				} else if (KeyState.consume(262144)) {
					GamePanel.showNotePanel();
					stopPlayerMovement();
				} else if (KeyState.consume(2)) {
					GamePanel.showNotePanel();
					GamePanel.notePanel.enterTasks();
					stopPlayerMovement();
				} else if (KeyState.consume(524288)) {
					stopPlayerMovement();
					MenuScreen2.sendScript("init");
				} else if (KeyState.consume(16)) {
					stopPlayerMovement();
					GamePanel.showNotePanel();
					GamePanel.notePanel.focusMap(mapTitle);
				}

			}

			// The attack mask beats movement, and the four move masks are exclusive in this order,
			// so a diagonal hold resolves to the first matching one.
			if (KeyState.isPressed(131136)) {
				if (demoMode) {
					startAttack();
					return;
				} else if (collectItems(true)) {
					return;
				} else if (!canAttack || player.flyHigh) {
					return;
				}

				// In mode 2 the next swing continues from the body sprite's current frame;
				// otherwise combo index, frame index and slide distances restart.
				if (((Monster) player).mode == 2) {
					player.frameIndex = (byte) player.sprite.getFrame();
				} else {
					player.saved = new short[6];
					player.frameIndex = 0;
					player.goodCount = 0;
				}
				player.setMode(2);
			} else if (KeyState.isPressed(32800)) {
				player.direction = 2;
				player.setMode(1);
				player.setAnimation(5);
				processPendingEvent();
				collectItems(false);
			} else if (KeyState.isPressed(65664)) {
				player.direction = 3;
				player.setMode(1);
				player.setAnimation(7);
				processPendingEvent();
				collectItems(false);
			} else if (KeyState.isPressed(8200)) {
				player.direction = 0;
				player.setMode(1);
				player.setAnimation(6);
				processPendingEvent();
				collectItems(false);
			} else if (KeyState.isPressed(16896)) {
				player.direction = 1;
				player.setMode(1);
				player.setAnimation(4);
				processPendingEvent();
				collectItems(false);
			} else if (demoMode) {
				if (KeyState.hasInput()) {
					startAttack();
				} else {
					stopPlayerMovement();
				}

				// Clearing keyState drops presses that no branch used, so they cannot fire on a
				// later frame.
				KeyState.keyState = 0;
			} else {
				KeyState.keyState = 0;
				stopPlayerMovement();
			}

			return;
		}
	}
	
	/**
	 * Swaps sprites and front offsets (10 in the air, 6 on the ground) between flight and ground
	 * form; with checkSpace, landing is refused when the spot is not walkable or collides.
	 */
	private void setFlyMode(boolean flying, boolean checkSpace) {
		player.flyHigh = flying;
		if (player.flyHigh) {
			player.frontOffsetX = 10;
			player.frontOffsetY = 10;
			player.sprite = Painter.loadSprite("/flya.sprite",
					"/actor1.png");
			player.topSprite = Painter.loadSprite("/flyb.sprite",
					player.topSprite.pngName);
			player.startFlying(checkSpace);
			player.resetFacing(true);
		} else {
			// 落地处不可站立时保持飞行
			if (checkSpace
					&& (!isWalkable(player.x, player.y)
							|| !checkCollision(player.x - player.width
									/ 2, player.y - player.height,
									player.width, player.height, 3))) {
				// Nothing else is changed, so the flight sprites and offsets stay in place.
				player.flyHigh = true;
				return;
			}
			player.sprite = Painter.loadSprite("/actor1.sprite",
					"/actor1.png");
			player.topSprite = Painter.loadSprite("/sword.sprite",
					player.topSprite.pngName);
			player.frontOffsetX = 6;
			player.frontOffsetY = 6;
			player.leaping = false;
			player.jumpCount = 0;
			player.notThrough = false;
			player.pendingHits = null;
			player.resetFacing(true);
		}

	}
	
	/**
	 * Picks up sprites that overlaps accepts, walking from the end so that removeSprite does not
	 * skip entries. Gold (type 4) is always eligible; a type 3 item becomes eligible when its
	 * itemId appears in an alert's frames lists, and when fromAttack holds, eligibility rests on
	 * overlaps alone. Returns true after the first pickup made while fromAttack holds.
	 */
	private boolean collectItems(boolean fromAttack) {
		// If the newest message is already a full-bag or gold-cap warning, nothing is tried and
		// false is returned.
		int itemState = messages.size();
		if (itemState > 0) {
			String hint = (String) messages.elementAt(itemState - 1);
			if (hint.equals("物品栏已满") || hint.equals("金钱已上限")) {
				return false;
			}
		}

		int netCode = sprites.size();

		for (int k = netCode - 1; k >= 0; k--) {
			Actor item = (Actor) sprites.elementAt(k);

			if (item.type == 3 && !fromAttack) {
				itemState = alerts.size();
				for (int i = 0; i < itemState; i++) {
					GameSaveData data = (GameSaveData) alerts
							.elementAt(i);
					if (data.mode > 0) {
						for (int j = 0; j < data.mode; j++) {
							for (int l = 0; l < data.frames[j].length; l++) {
								if (data.frames[j][l] == item.itemId) {
									fromAttack = true;
									break;
								}
							}

							if (fromAttack) {
								break;
							}
						}
					}
				}
			}

			if ((item.type == 4 || fromAttack)
					&& overlaps(player, item)) {
				// Gold that would pass the cap stays on the map; for example 950 held plus 100
				// picked up against a cap of 1000 is refused.
				if (item.type == 4
						&& Actor.bagGold + item.value > Actor.maxGold) {
					addMessage("金钱已上限");
					continue;
				}

				// When addToBag fails the item stays on the map and the full-bag warning is added.
				if (Actor.addToBag(item)) {
					onItemCountChanged(item, true);
					removeSprite(item);
					addMessage("获得:" + item.name);
					if (fromAttack) {
						return true;
					}
				} else {
					addMessage("物品栏已满");
				}
			}
		}

		return false;
	}
	
	/**
	 * Appends msg and grows saveData by one, copying the old bytes; with two messages already
	 * present, saveData becomes length 3 and ends in 3.
	 */
	public static void addMessage(String msg) {
		messages.addElement(msg);
		byte buff[] = saveData;
		saveData = new byte[messages.size()];
		System.arraycopy(buff, 0, saveData, 0, buff.length);
		saveData[saveData.length - 1] = (byte) messages.size();
	}
	
	/**
	 * Stops the player when handleSceneChange started an event, so walking does not carry on
	 * during the script.
	 */
	public void processPendingEvent() {
		if (handleSceneChange()) {
			stopPlayerMovement();
			return;
		} else {
			return;
		}
	}
	
	/** 玩家位置的前方 */
	public int[] getFrontPosition(Monster p) {
		// Shifts the point by frontOffsetY for directions 0 and 1 and by frontOffsetX for 2 and 3;
		// x 100 with offset 6 and direction 3 gives (106, y). Any other direction returns (0, 0).
		int pos[] = new int[2];
		switch (p.direction) {
		case 0:
			pos[0] = p.x;
			pos[1] = p.y - p.frontOffsetY;
			break;
		case 1:
			pos[0] = p.x;
			pos[1] = p.y + p.frontOffsetY;
			break;
		case 2:
			pos[0] = p.x - p.frontOffsetX;
			pos[1] = p.y;
			break;
		case 3:
			pos[0] = p.x + p.frontOffsetX;
			pos[1] = p.y;
			break;
		}
		return pos;
	}

	/**
	 * Kind 2 sprites run the main entry of a panel built from their name, and kind 1 NPCs
	 * run their touch event. Returns true when one started or when an idle, finished sprite was
	 * cleared.
	 */
	private boolean handleSceneChange() {
		if (lastHitTarget != null) {
			if (lastHitTarget.kind == 2) {
				SpriteEntity s = (SpriteEntity) lastHitTarget;
				// A sprite in STATE_ATTACK is dropped without running anything.
				if (s.hitPoints != SpriteEntity.STATE_ATTACK) {
					if (s.hitPoints == SpriteEntity.STATE_IDLE
							&& s.visible) {
						lastHitTarget = null;

						return true;
					} 
					
					// If no panel can be created, the event is dropped at the end like any other
					// untriggered one.
					if (s.name != null
							&& !s.name.equals("")) {
						mapScript = Painter.loadScript(
								s.name, this);
						
						if (mapScript != null) {
							resetState2();
							boxId = s.id;
							mapScript.open("main");
							lastHitTarget = null;
							return true;
						}
					}
				}
			} else  if (lastHitTarget.kind == 1) {
				Npc npc = (Npc) lastHitTarget;

				if (!npc.busy) {
					// currentMapIndex takes the NPC's id even when its touch event runs nothing.
					currentMapIndex = npc.id;

					if (npc.triggerScript("touch")) {
						resetState2();

						activeEvent = (Npc) lastHitTarget;
						lastHitTarget = null;
						return true;
					}
				}
			}

			lastHitTarget = null;
		}

		return false;
	}
	
	/** 不能进入的地方 -1 */
	public void moveWithCollision(GameMap obj, int dx, int dy,
			boolean fullCheck) {
		// Moves obj by (dx, dy), horizontal pass first, in steps of at most 4 pixels. Each step
		// tests object collisions when obj.collides, then map bounds or terrain depending on
		// usesTerrain. A blocked step snaps the object's edge to the bound in blockedBounds,
		// clears moved and sets lookDirection, which names the free corner or is -1 when none is
		// free.
		byte type = obj.kind;
		short x = obj.x;
		short y = obj.y;
		short width = obj.width;
		short height = obj.height;
		short halfWidth = (short) (width / 2);
		short topY = (short) (y - height);
		
		obj.moved = true;
		
		int moved = 0;
		int collisionDirection;
		int d;
		// 每次最多移动 4 像素
		if (dx != 0) {
			// For example dx = -10 is tried as leftward steps of 4, 4 and 2; a block on the second
			// step snaps x instead of moving further.
			for (; moved < Math.abs(dx); moved += Math.abs(d)) {
				d = Math.min(Math.abs(dx) - moved, 4);
				int direction = dx > 0 ? 0 : 1;
				collisionDirection = direction == 0 ? 3 : 2;
				int checkX = x
						+ (direction == 0 ? (d + halfWidth)
								: -(d + halfWidth));

				if (obj.collides
						&& !checkCollision(x - halfWidth
								+ (direction == 0 ? d : -d),
								topY, width, height, type)) {
					// The snap puts the leading edge on the bound: a rightward move sets x so that
					// x + halfWidth equals blockedBounds[2].
					x = (short) (blockedBounds[collisionDirection ^ 1] + (direction == 0
							? -halfWidth
							: halfWidth));
					obj.moved = false;
					obj.lookDirection = -1;
					break;
				}

				// Without terrain only the map edge is tested, at the top row and at the foot row
				// just ahead of the leading edge.
				if (!obj.usesTerrain) {
					if (isOutsideMap(checkX, topY)) {
						obj.moved = false;

					} else if (isOutsideMap(checkX, y)) {
						obj.moved = false;
					}

					if (!obj.moved) {
						obj.lookDirection = -1;
						x = (short) (blockedBounds[collisionDirection ^ 1] + (direction == 0
								? -halfWidth
								: halfWidth));

						break;
					}
				} else {
					// The terrain check probes the leading edge at the top and at the feet;
					// lookDirection 0 means only the foot probe failed and 1 means only the top
					// probe failed.
					boolean topBlocked = false;
					boolean bottomBlocked = false;

					if (!isWalkable(checkX, topY)) {
						x = (short) (blockedBounds[collisionDirection ^ 1] + (direction == 0
								? -halfWidth
								: halfWidth));

						obj.moved = false;
						topBlocked = true;
					}

					if (!isWalkable(checkX, y)) {
						x = (short) (blockedBounds[collisionDirection ^ 1] + (direction == 0
								? -halfWidth
								: halfWidth));

						obj.moved = false;
						bottomBlocked = true;
					}

					if (!obj.moved) {
						if (!topBlocked) {
							obj.lookDirection = 0;
						} else if (!bottomBlocked) {
							obj.lookDirection = 1;
						} else {
							obj.lookDirection = -1;
						}

						break;
					}
				}

				if (obj.moved) {
					x += (direction == 0 ? d : -d);
				}
			}
		}

		// The vertical pass starts from the x the horizontal pass ended at, and reuses
		// collisionDirection as its count of pixels moved.
		if (dy != 0) {
			collisionDirection = 0;
			while (collisionDirection < Math.abs(dy)) {
				int stepY = Math.min(Math.abs(dy) - collisionDirection, 4);
				int directionY = dy > 0 ? 0 : 1;
				int blockedIndex = directionY == 0 ? 1 : 0;
				if (obj.collides
						&& !checkCollision(x - halfWidth,
								topY
										+ (directionY == 0
												? stepY
												: -stepY),
								width, height, type)) {
					// Moving down puts the feet (y) on blockedBounds[0]; moving up puts the top on
					// blockedBounds[1], so y is that bound plus height.
					y = (short) (blockedBounds[blockedIndex ^ 1] + (directionY == 0
							? 0
							: height));

					obj.moved = false;
					obj.lookDirection = -1;
					break;
				}
				if (!obj.usesTerrain) {
					if (isOutsideMap(
							x - halfWidth,
							y + (directionY == 0 ? stepY
									: -stepY - height))) {
						obj.moved = false;

					} else if (isOutsideMap(x + halfWidth - 1, y
							+ (directionY == 0 ? stepY : -stepY - height))) {
						obj.moved = false;
					}

					if (!obj.moved) {
						obj.lookDirection = -1;

						y = (short) (blockedBounds[blockedIndex ^ 1] + (directionY == 0
								? 0
								: height));

						break;
					}
				} else {
					// Left, center and right-minus-one columns are probed at the next row;
					// lookDirection 2 means only the right probe failed and 3 means only the left
					// probe failed.
					boolean leftBlocked = false;
					boolean centerBlocked = false;
					boolean rightBlocked = false;

					if (!isWalkable(
							x - halfWidth,
							y + (directionY == 0 ? stepY
									: -stepY - height))) {
						y = (short) (blockedBounds[blockedIndex ^ 1] + (directionY == 0
								? 0
								: height));

						obj.moved = false;
						leftBlocked = true;
					}

					if (!isWalkable(x,
							y + (directionY == 0 ? stepY
									: -stepY - height))) {
						y = (short) (blockedBounds[blockedIndex ^ 1] + (directionY == 0
								? 0
								: height));

						obj.moved = false;
						centerBlocked = true;
					}

					if (!isWalkable(x + halfWidth - 1, y
							+ (directionY == 0 ? stepY : -stepY - height))) {
						y = (short) (blockedBounds[blockedIndex ^ 1] + (directionY == 0
								? 0
								: height));

						obj.moved = false;
						rightBlocked = true;
					}

					if (!obj.moved) {
						if (!leftBlocked && !centerBlocked) {
							obj.lookDirection = 2;
						} else if (!rightBlocked && !centerBlocked) {
							obj.lookDirection = 3;
						} else {
							obj.lookDirection = -1;
						}

						break;
					}
				}

				if (obj.moved) {
					y += (directionY == 0 ? stepY : -stepY);
					collisionDirection += Math.abs(stepY);
				}
			}
		}

		// The position is applied once, after both passes; for kind 3 the spot in front of the
		// player is then tested for triggers and a hit stops the player.
		obj.setPosition(x, y);
		if (obj.kind == 3) {
			int pos[] = getFrontPosition(player);
			if (checkTriggerAt(pos[0], pos[1])) {
				stopPlayerMovement();
			}
		}
	}
	
	/** 检查坐标处的脚本触发区，触发时返回 true */
	public boolean checkTriggerAt(int x, int y) {
		// A pending boss trigger takes priority over cell scanning.
		if (bossFight && focusSprite != null) {
			bossFight = false;
			resetState2();
			focusSprite.open(lastMessage);
			return true;
		}
		int elemCount;
		int k;
		if (gameState != 0) {
			elemCount = deadObjects.size();

			int bestX = -1;
			int bestY = -1;
			// Entries give 16-pixel grid cells: cell (3, 5) covers pixels 48 to 63 by 80 to 95 and
			// is tested against a player-sized box whose feet are at (x, y); the first overlapping
			// entry wins.
			for (k = 0; k < elemCount; k += 4) {
				int px = ((Integer) deadObjects.elementAt(k + 1))
								.intValue() * 16;
				int py = ((Integer) deadObjects.elementAt(k + 2))
								.intValue() * 16;

				if (TextUtil.intersects(
						x - player.width / 2,
						y - player.height, player.width,
						player.height, px, py,
						16,
						16)) {
					String s = (String) deadObjects
							.elementAt(k);
					if (!lastText.equals(s)
							|| focusSprite == null) {
						focusSprite = Painter
								.loadScript(s, this);

						lastText = s;
					}

					if (focusSprite != null) {
						resetState2();

						focusSprite.open((String) deadObjects
								.elementAt(k + 3));
					}

					// True is returned on any overlap even if no panel could be created, so the
					// caller still stops the player.
					return true;
				}
			}
		}

		return false;
	}
	
	public void updateActive() {
		// Everything here runs only while state is 1; in gameState 1 with autoMove set,
		// handleKeys is driven from here as well.
		if (state == 1) {
			switch (gameState) {
			case 1:
				if (autoMove) {
					handleKeys();
				}
				break;
			default:
				break;
			}
			if (nextId > 0) {
				shakeTimer++;

				// With shakeDelay 2 a shake fires every 25 updates, because the timer has to
				// exceed 24.
				if (shakeTimer > shakeDelay * 12) {
					shakeTimer = 0;
					nextId--;

					setViewOffset(1, 2, skillY);
				}
			}
			// 倒计时结束时玩家死亡
			if (isDead) {
				countdownTicks++;

				// With countdownMax 10 the label shows 10 minus whole 12-tick units passed,
				// reaching 0 at tick 120; tick 121 kills the player.
				if (countdownTicks > countdownMax * 12) {
					isDead = false;

					// Health drops by its full maximum, the mode becomes 5 and retreat is
					// disabled.
					player.changeHealth(-player.maxHealth);
					((Monster) player).mode = 5;
					allowRetreat = false;
					player.idle = false;
					player.cooldown = 3;
				} else {
					TextUtil.drawFloatingText(5, "" + (countdownMax - countdownTicks / 12),

					GamePanel.screenWidth - 25, 5, 20, 25, 2000);
				}
			}
		}
	}
	
	/**
	 * Serialises scene state into a DataStream with an event header; the write order is the
	 * format, so a change here must be matched by the reader. One boolean is savedMapFlag or
	 * soundOn depending on GamePanel.mapStateSaved, and the rectangle list follows only when
	 * hasExtraLayer is true. An IOException stops writing at that field, and the stream is closed
	 * either way.
	 */
	public void saveGame() {
		paused = true;
		dirtyFlag = true;
		DataStream ds = new DataStream();
		ds.openMemory("event");
		try {
			ds.writeBoolean(collisionEnabled);
			ds.writeUTF(mapName);
			ds.writeUTF(mapTitle);

			ds.writeShort(cameraBaseY);
			ds.writeShort(cameraBaseX);
			ds.writeShort(cameraY);
			ds.writeShort(cameraX);
			ds.writeShort(player.x);
			ds.writeShort(player.y);
			ds.writeByte(player.direction);
			ds.writeBoolean(player.flyHigh);

			saveAllObjects(ds);

			ds.writeBoolean(autoSave);
			ds.writeBoolean(canMove);
			ds.writeBoolean(aiEnabled);
			ds.writeBoolean(canAttack);
			ds.writeBoolean(MenuScreen2.canSave);
			ds.writeUTF(Settings.value);

			if (GamePanel.mapStateSaved) {
				ds.writeBoolean(GamePanel.savedMapFlag);
			} else {
				ds.writeBoolean(soundOn);
			}

			ds.writeBoolean(hasExtraLayer);

			if (hasExtraLayer) {
				int s = continuanceRects.size();
				ds.writeByte(s);

				for (int i = 0; i < s; i++) {
					short rect[] = (short[]) continuanceRects
							.elementAt(i);
					ds.writeShort(rect[0]);
					ds.writeShort(rect[1]);
					ds.writeShort(rect[2]);
					ds.writeShort(rect[3]);
				}
			}

			ds.writeByte(saveSlot);

			ds.writeUTF(GamePanel.musicPath);

			ds.writeBoolean(isDead);
			ds.writeShort(nextId);
		} catch (IOException err) {
			err.printStackTrace();
		}

		ds.close();

		ds = null;
	}
	
	/**
	 * Starts a new packetReader with the same header saveGame uses, enables saving, sets phase 2,
	 * sets state 0 (loading) and brings this scene to the front of a cleared layer stack.
	 */
	public void beginEventLog() {
		packetReader = new DataStream();
		packetReader.openMemory("event");
		MenuScreen2.canSave = true;
		phase = 2;
		setState(0);
		GamePanel.clearLayers();
		GamePanel.bringLayerToFront(this);
	}

	/**
	 * Spawns one entity from a map record and always returns true. abc is split on commas: for
	 * kind 2 one entry picked at random is an enemy id, and for kind 6 the whole string is a key
	 * in obj.db.
	 */
	public boolean handleObject(int kind, int direction, int px, int py, String abc, int extra) {
		String[] args = TextUtil.split(abc, ',');

		switch (kind) {
		case 2: {

			if (!enemiesEnabled) {
				return true;
			}
			// Enemies snap to the 16-pixel grid: px 37, py 50 gives cell (2, 3), centred at x 40
			// with the feet at y 64.
			int x = px / 16;
			int y = py / 16;

			Monster enemy = new Monster(this);

			int d1 = TextUtil.randomInt(args.length);

			System.out.println("loadEnemyid   "+args[d1]);
			enemy.loadEnemy(Integer.parseInt(args[d1]));
			enemy.homeX = (short) (x * 16 + 8);
			enemy.homeY = (short) ((y + 1) * 16);
			enemy.setPosition(enemy.homeX, enemy.homeY);
			enemy.direction = (byte) TextUtil.randomInt(4);
			// enemyType 1 starts in mode 6 facing direction 1 and plays the cxdh sprite effect;
			// other types get a zero move target.
			if (enemy.enemyType == 1) {
				enemy.direction = 1;
				enemy.mode = 6;
				enemy.playSkillEffect(Painter.loadSprite(
						"/cxdh.sprite", "/cxdh.png"));
			} else {
				enemy.setMoveTarget(0, 0, 0);
			}
			enemy.enabled = true;

			addPlayer(enemy);

			// 成群出现的怪物
			if (enemy.enemyType == 5) {
				// Type 5 adds randomRange(4, 7) extra copies of the same id, each placed within 20
				// pixels of the first and facing direction 1.
				int count = TextUtil.randomRange(4, 7);
				for (int i = 0; i < count; i++) {
					Monster enemy2 = new Monster(this);
					enemy2.loadEnemy(Integer.parseInt(args[d1]));
					enemy2.homeX = (short) (enemy.homeX + TextUtil
							.randomRange(-20,20));
					enemy2.homeY = (short) (enemy.homeY + TextUtil
							.randomRange(-20,20));
					enemy2.setPosition(enemy2.homeX, enemy2.homeY);

					enemy2.direction = 1;
					enemy2.enabled = true;
					addPlayer(enemy2);
				}
			}
		}
			break;
		case 4: {
			int state = direction;
			addDoor(0, py, px);
		}

			break;
		case 6:

			// Entries 1 and 2 of the obj.db record are the sprite and image paths; direction
			// selects the sprite sequence.
			if (!abc.equals("")) {
				System.out.println("obj   "+abc);
				System.out.println("direction   "+direction);
				String[] objModel = TextUtil.findRecord(
						getObjectDb(), abc);
				GameMap mapObj = new GameMap(this);

				mapObj.setPosition(px, py);
				mapObj.id = (short) extra;

				mapObj.sprite = Painter.loadSprite(objModel[1],
						objModel[2]);
				
				mapObj.sprite.setSequence(direction);
				// id 2 makes the object non-solid with a random rebirthDelay below 10, and
				// any positive id starts it awake with sideIndex 1.
				if (mapObj.id == 2) {
					mapObj.solid = false;
					mapObj.rebirthDelay = (byte) TextUtil
							.randomInt(10);
				}
				if (mapObj.id > 0) {
					mapObj.awake = true;
					mapObj.sideIndex = 1;
				}

				addProjectile(mapObj);
			} else {
				System.out.println("地图添加OBJ的ID错误");
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Loads obj.db on first use and caches it in objectDb, so later calls reuse the same table.
	 */
	public static ResourceTable getObjectDb() {
		if (objectDb == null) {
			objectDb = TextUtil.loadDatabase("/gamedb/obj.db");
		}

		return objectDb;
	}

}
