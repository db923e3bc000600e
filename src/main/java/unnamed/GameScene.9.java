/*
 * Runs the main play scene: loads a map in numbered steps, draws the map, units, drops, HUD and
 * transitions each frame, and maps the four quick-slot buttons to bag items or skills. A map is
 * set up either by readServerPacket, which reads a saved state from packetReader field by field,
 * or by applyLocalState, which applies default values; both are driven by stateTime, one step per
 * call, and steps without a case do nothing. The scene's state lives almost entirely in static
 * fields shared with other classes, such as the Camera, the player Monster, and the enemy and
 * sprite Vectors. paint2 is the per-frame drawing entry, and it ends with flushPendingRemovals,
 * which applies queued enemy removals and rebuilds the sprite list.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene extends GameLayer implements Updatable, Drawable {
	public static Camera camera;
	private static GameMap currentMap;
	public static Panel activeMenu;
	public static Monster player;
	private static Vector buildings = new Vector();
	public static Vector enemies = new Vector();
	private static Vector emitters = new Vector();
	/**
	 * GameMap entries whose entry.spriteId is shifted by saveSlot once the tilesets are loaded.
	 */
	private static Vector blockedList = new Vector();
	/**
	 * Actors drawn by drawSprites; addSprite and removeSprite set needsRedraw2 so the list is
	 * rebuilt at the end of the frame.
	 */
	public static Vector sprites = new Vector();
	public static byte gameState;
	private static Panel focusSprite;
	public static Panel activeTask;
	public static Panel bounds;
	private static String lastMessage;
	private static short boxId;
	public static boolean autoMove;
	public static boolean canAttack = true;
	/**
	 * Offset added to tileset and blockedList sprite ids during the last loading step;
	 * applyLocalState resets it to 0.
	 */
	private static byte saveSlot;
	static short cameraBaseY;
	static short cameraBaseX;
	static short cameraY;
	static short cameraX;
	public static boolean demoMode;
	public static short[] attackFrames = new short[] {13, 10, 3, 9};
	public static boolean active = true;
	public static boolean canMove = true;
	public static boolean canFly = false;
	public static boolean autoSave;
	public boolean needsRedraw;
	public static Vector messages = new Vector();
	public static byte[] saveData = new byte[0];
	public static SkillEffect activeAction;
	public static boolean aiEnabled = true;
	public static boolean enemiesEnabled = true;
	public static boolean collisionEnabled = true;
	/**
	 * Asks flushPendingRemovals to call rebuildSprites even when no removal is queued.
	 */
	public static boolean needsRedraw2;
	public static boolean paused;
	public static Panel dialog;
	public static boolean hasExtraLayer;
	public static Vector continuanceRects;
	boolean dirtyFlag;
	public static Vector alerts = new Vector();
	public static short hitCount;
	public static short skillY;
	public static short nextId;
	public static byte shakeDelay;
	public static boolean soundOn = true;
	public static boolean allowHeal = true;
	public static short baseHp;
	public static short baseMp = -1;
	public static short baseAtk = -1;
	public static Monster targetUnit;
	public static short countdownMax;
	public static boolean isDead;
	public static boolean allowRetreat = true;
	public static boolean cleared;
	/**
	 * Entries queued for removal from enemies; flushPendingRemovals takes at most one per frame.
	 */
	private Vector blockedTiles = new Vector();
	private static Panel armor;
	// Groups of four entries: sprite, x, y, type
	public static Vector dropList = new Vector();
	/**
	 * Snapshot of the scene used while fadeIn is set; created on the first fade frame and dropped
	 * when the fade ends.
	 */
	public static Image backBuffer;
	public static boolean fadeIn;
	public static int fadeStep;
	private boolean flashing;
	private byte attackCooldown;
	private boolean haveStar;
	/**
	 * Binding type of each quick slot: 0 empty, 1 bag item, 2 skill. The matching buttonReleases
	 * entry holds the bag index or the MenuScreen2.skills index.
	 */
	public static byte[] buttonPresses = new byte[4];
	public static byte[] buttonReleases = new byte[4];
	/**
	 * Cached bag item for slots of type 1, so activation need not look the item up again.
	 */
	public static Actor[] skillSlots = new Actor[4];
	/**
	 * Unit whose name and health bar are shown at the bottom; attackTimer counts the frames it has
	 * been shown.
	 */
	static Monster bannerTask;
	static byte attackTimer;
	Sprite djtsSprite;
	public short maxHp;
	public boolean hasHint;
	public static boolean drawHud = true;
	public static boolean drawDebug;
	/**
	 * Source stream for readServerPacket; its reads must follow the exact order in which the
	 * record was written.
	 */
	public static DataStream packetReader = null;
	public static String mapName;
	public static String mapTitle = "地图";
	public static boolean isCastleMap;
	public static short bannerWidth;
	public static short bannerHeight;
	public static byte bannerFrames;
	/**
	 * While set, drawMapTitle shows the map-name banner; it clears itself after the banner has
	 * been fully open for more than 20 frames.
	 */
	public static boolean mapLoaded;
	public static short[][] starPositions;
	public static byte[] mapData;
	public static short[] collisionData;

	// Loading steps that restore the scene from packetReader, one step per stateTime
	private void readServerPacket() {
		try {
			// Each case reads only its own part of the record, so the steps must run in rising
			// order with the same stream; reordering a read shifts every field after it.
			switch(stateTime) {
				case 1 :
					Painter.reset();
					if(dialog == null)
						TextUtil.reset();
					else
						TextUtil.setDialog(dialog);

					// A paused restore keeps the current game data and skips every block guarded
					// by !paused below.
					if(!paused)
						loadGame();
					MenuScreen2.talismanOpened = false;
					isCastleMap = false;
					flashing = false;
					haveStar = false;
					hasHint = false;
					starPositions = (short[][])null;
					mapData = null;
					collisionData = null;
					resetScene();
					GamePanel.stopMusic(true);
					if(camera != null) {
						camera.dispose();
						camera = null;
					}

					// The three values read here are the first fields of the record: the enemy
					// flag, the map name used in step 3, and the display name.
					setState(0, 2, 0);
					nextId = 0;
					enemiesEnabled = packetReader.readBoolean();
					mapName = packetReader.readString();
					setMapName(packetReader.readString());
					break;
				case 3 :
					camera = new Camera();
					camera.setEventListener(this);
					camera.loadMap(mapName);
					camera.loadSection(0);
					camera.loadSection(1);
					break;
				case 4 :
					camera.loadSection(2);
					break;
				case 5 :
					camera.loadSection(3);
					camera.loadSection(4);
					camera.setViewSize(GamePanel.screenWidth, GamePanel.screenHeight);
					// The four camera shorts are read in this order and assigned in this order;
					// swapping them would mix up the stored values.
					cameraBaseY = packetReader.readShort();
					cameraBaseX = packetReader.readShort();
					cameraY = packetReader.readShort();
					cameraX = packetReader.readShort();
					break;
				// Creates the hero only if none exists, then places it at the stored coordinates;
				// setFlyMode applies the restored flying flag.
				case 7 :
					if(player == null)
						createHero();
					player.rider = null;
					player.setPosition(packetReader.readShort(), packetReader.readShort());
					player.facing = packetReader.readByte();
					player.flying = packetReader.readBoolean();
					player.setMode(4);
					if(!paused) {
						loadHeroStats(packetReader);
						loadMapData(packetReader);
					}

					setFlyMode(player.flying, false);
					player.setVisible(true);
					break;
				case 9 :
					loadAll(packetReader);
					break;
				case 10 :
					autoMove = true;
					setPhase(1);
					centerCamera();
					autoSave = packetReader.readBoolean();
					canMove = packetReader.readBoolean();
					aiEnabled = packetReader.readBoolean();
					canAttack = packetReader.readBoolean();
					MenuScreen2.canSave = packetReader.readBoolean();
					rebuildSprites(aiEnabled);
					if(!paused) {
						// Each slot stores a type byte and an id byte. A type-1 slot caches the
						// bag item only when that bag entry exists and has kind 2.
						for(int slot = 0; slot < buttonPresses.length; ++slot) {
							buttonPresses[slot] = packetReader.readByte();
							buttonReleases[slot] = packetReader.readByte();
							if(buttonPresses[slot] == 1 && Actor.bag[buttonReleases[slot]] != null && Actor.bag[buttonReleases[slot]].kind == 2)
								skillSlots[slot] = Actor.bag[buttonReleases[slot]];
						}

						baseHp = packetReader.readShort();
						baseMp = packetReader.readShort();
						baseAtk = packetReader.readShort();
						if(packetReader.readBoolean()) {
							// With baseHp as a percentage, a target with maxHealth 400 and baseHp
							// 25 gets minHealth 400 * 25 / 100 = 100.
							targetUnit = (Monster)findById(packetReader.readShort(), enemies);
							if(targetUnit != null)
								targetUnit.minHealth = (short)(targetUnit.maxHealth * baseHp / 100);
						}

						if(packetReader.readBoolean())
							armor = Painter.loadPanel(packetReader.readString(), this);

						saveHeroStats(packetReader);
					}

					// collisionEnabled takes the enemy flag read in step 1, and enemiesEnabled is
					// then forced back to true.
					collisionEnabled = enemiesEnabled;
					enemiesEnabled = true;
					TextBox.playerName = packetReader.readString();
					soundOn = packetReader.readBoolean();
					hasExtraLayer = packetReader.readBoolean();
					if(hasExtraLayer) {
						// Each rectangle is stored as four shorts, in the order they appear in the
						// stream.
						continuanceRects = new Vector();
						byte rectCount = packetReader.readByte();

						for(int index = 0; index < rectCount; index++) {
							short[] rect = {packetReader.readShort(), packetReader.readShort(), packetReader.readShort(), packetReader.readShort()};
							continuanceRects.addElement(rect);
						}
					}
					// With saveSlot 2, an entry with spriteId 20 has sprite 20 unloaded and sprite
					// 22 loaded, and the entry keeps 22.
					saveSlot = packetReader.readByte();
					camera.offsetTilesets(saveSlot);
					int spriteCount = blockedList.size();
					for (int i = 0; i < spriteCount; ++i) {
						GameMap map = (GameMap)blockedList.elementAt(i);
						Painter.unloadSprite(map.entry.spriteId);
						map.entry.spriteId += saveSlot;
						Painter.loadSprite(map.entry.spriteId);
					}
					GamePanel.playMusic(packetReader.readString(), -1);
					// Only the flag is read; the countdown restarts from countdownMax or is set to
					// 0.
					if(packetReader.readBoolean())
						startCountdown(countdownMax);
					else
						startCountdown(0);

					// The stored short only decides whether a shake starts; the shake uses the
					// current hitCount, skillY and shakeDelay.
					if(packetReader.readShort() > 0)
						startShake(hitCount, skillY, shakeDelay);

					// A paused restore clears the flag and skips the rest of the record instead of
					// reading the skill list.
					if(paused) {
						paused = false;
						packetReader.skipRecord();
					} else {
						paused = packetReader.readBoolean();
						active = packetReader.readBoolean();
						MenuScreen2.skills = new Skill[packetReader.readShort()];

						// Each skill entry starts with a presence flag; when it is false, the
						// array slot stays null.
						for(int i = 0; i < MenuScreen2.skills.length; i++) {
							if(packetReader.readBoolean()) {
								MenuScreen2.skills[i] = new Skill();
								MenuScreen2.skills[i].skillId = packetReader.readByte();
								MenuScreen2.skills[i].skillLevel = packetReader.readByte();
								MenuScreen2.skills[i].skillName = packetReader.readString();
								MenuScreen2.skills[i].skillDesc = packetReader.readString();
								MenuScreen2.skills[i].cost = packetReader.readByte();
								MenuScreen2.skills[i].range = packetReader.readByte();
								MenuScreen2.skills[i].multiplier = packetReader.readByte();
							}
						}

						MenuScreen2.initEquipment();
						// canFly forces active on, whatever value was just read.
						if(canFly)
							active = true;
						packetReader.finish();

					}

					// Sprites 147 to 194 are loaded except 161, and the same list is loaded by
					// applyLocalState step 10.
					for(int i = 147; i <= 194; i++)
						if(i != 161)
							Painter.loadSprite(i);

					for(int i = 0; i < TextUtil.spriteIds.length; i++)
						Painter.loadSprite(TextUtil.spriteIds[i]);

					Painter.loadSpriteFile("/xgg.sprite", "xgg");
					Painter.loadSprite(Painter.getLoadedCount());

					break;
				default :
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Loading steps that set the scene up with default values, one step per stateTime
	private void applyLocalState() {
		switch(stateTime) {
			case 1 :
				Painter.reset();
				isCastleMap = false;
				flashing = false;
				haveStar = false;
				hasHint = false;
				// dirtyFlag saves the event store from one reset; it is cleared here, so the next
				// reset wipes the store unless the flag is set again. None of this happens while
				// the talisman menu is open.
				if(!MenuScreen2.talismanOpened) {
					if(!dirtyFlag) {
						paused = false;
						DataStream.clearStore("event");
					}
					dirtyFlag = false;
				}

				starPositions = (short[][])null;
				mapData = null;
				collisionData = null;
				setState(0, 2, 0);
				nextId = 0;
				isDead = false;
				aiEnabled = true;
				canAttack = true;
				MenuScreen2.canSave = true;
				allowRetreat = true;
				resetScene();
				if(camera != null) {
					camera.dispose();
					camera = null;
				}

				// Drops the hero's skills and overlay and asks for garbage collection before the
				// new map's sections are loaded.
				player.skills = null;
				player.overlaySprite = null;
				GamePanel.stopMusic(true);
				System.gc();
				break;
			case 2 :
				setFlyMode(false, false);
				saveSlot = 0;
				Painter.loadSound(35);
				Painter.loadSound(102);
				break;
			case 3 :
				camera = new Camera();
				camera.setEventListener(this);
				camera.loadMap(mapName);
				camera.loadSection(0);
				break;
			case 4 :
				camera.loadSection(1);
				camera.loadSection(2);
				break;
			case 5 :
				camera.loadSection(3);
				camera.loadSection(4);
				camera.setViewSize(GamePanel.screenWidth, GamePanel.screenHeight);
				soundOn = true;
				cameraBaseY = 0;
				cameraBaseX = 0;
				// cameraY takes camera.pixelWidth and cameraX takes camera.pixelHeight.
				cameraY = camera.pixelWidth;
				cameraX = camera.pixelHeight;
				if(activeTask != null) {
					activeTask.hide(true);
					activeTask = null;
				}

				// Same swap as the packet path: collisionEnabled gets the enemy flag and
				// enemiesEnabled is then forced true.
				collisionEnabled = enemiesEnabled;
				enemiesEnabled = true;
				break;
			case 10 :
				if(camera != null)
					camera.offsetTilesets(saveSlot);

				int size = blockedList.size();
				for(int index = 0; index < size; ++index) {
					GameMap map = (GameMap)blockedList.elementAt(index);
					Painter.unloadSprite(map.entry.spriteId);
					map.entry.spriteId += saveSlot;
					Painter.loadSprite(map.entry.spriteId);
				}

				for(int i = 147; i <= 194; i++)
					if(i != 161)
						Painter.loadSprite(i);

				for(int i = 0; i < TextUtil.spriteIds.length; i++)
					Painter.loadSprite(TextUtil.spriteIds[i]);

				Painter.loadSpriteFile("/xgg.sprite", "xgg");
				Painter.loadSprite(Painter.getLoadedCount());
				// A rider is moved to the hero's position and added back to the sprite list before
				// the list is rebuilt.
				if(player.rider != null) {
					player.rider.updatePosition(player.x, player.y);
					addSprite(player.rider);
				}
				rebuildSprites(aiEnabled);
				break;
			default :
				break;
		}
	}

	public static void addSprite(Actor elem) {
		// Every added actor gets the same 16 by 8 footprint, which drawSprites uses for the shadow
		// box under it.
		elem.width = 16;
		elem.height = 8;
		sprites.addElement(elem);
		needsRedraw2 = true;
	}

	public void removeSprite(Actor item) {
		item.drawable = null;
		sprites.removeElement(item);
		needsRedraw2 = true;
	}

	public static void updateSkillSlot(int i, int type, int id) {
		// Clears any other slot already bound to the same type and id, so a binding is held by at
		// most one slot before slot i takes it.
		for(int slot = 0; slot < 4; slot++)
			if(buttonPresses[slot] == type && buttonReleases[slot] == id) {
				buttonPresses[slot] = 0;
				skillSlots[slot] = null;
				break;
			}

		buttonPresses[i] = (byte)type;
		buttonReleases[i] = (byte)id;
		switch(buttonPresses[i]) {
			case 1 :
				skillSlots[i] = Actor.bag[id];
		}
	}

	public void useSkill(int i, int x, int y) {
		// Draws the icon for slot i: a bound bag item is drawn 2 pixels higher, and a skill is
		// drawn with the skill icon sprite using skillLevel as its sequence.
		switch(buttonPresses[i]) {
			case 1 :
				if(skillSlots[i] != null)
					skillSlots[i].draw(x, y - 2, 2000);
				break;
			case 2 :
				if(MenuScreen2.skills[buttonReleases[i]] != null) {
					SkillEffect.skillIconSprite.imageId = 130;
					SkillEffect.skillIconSprite.setSequence(MenuScreen2.skills[buttonReleases[i]].skillLevel);
					SkillEffect.skillIconSprite.draw(x, y, 2000, null);
				}
				break;
			default :
				break;
		}
	}

	public void activateSlot(int i) {
		// In demo mode every slot starts a plain attack, whatever it is bound to.
		if(demoMode) {
			startAttack();
		} else {
			switch(buttonPresses[i]) {
				case 1 :
					if(skillSlots[i] != null && Actor.use(player, skillSlots[i])) {
						// The used item is removed from the bag, then the first bag item with the
						// same kind and variant takes the slot. count stops at 1 because of the
						// break, so it only tells whether a refill was found.
						for(int slot = 0; slot < Actor.bag.length; ++slot)
							if(Actor.bag[slot] != null && Actor.bag[slot] == skillSlots[i]) {
								Actor.removeBagSlot(slot);
								break;
							}

						int count = 0;
						Actor next = null;

						for(int slot = 0; slot < Actor.bag.length; ++slot) {
							if(Actor.bag[slot] != null && Actor.bag[slot].kind == skillSlots[i].kind && Actor.bag[slot].variant == skillSlots[i].variant) {
								++count;
								next = Actor.bag[slot];
								break;
							}
						}

						if(count <= 0) {
							skillSlots[i] = null;
							buttonPresses[i] = 0;
						} else {
							skillSlots[i] = next;
						}
					}
					break;
				case 2 :
					// A skill is refused while attacks are off, while flying, in player mode 3, or
					// while another SkillEffect is still active.
					if(!canAttack || player.flying)
						return;

					Skill skill = MenuScreen2.skills[buttonReleases[i]];
					if(skill == null || ((Monster)player).mode == 3 || activeAction != null)
						return;

					SkillEffect effect = new SkillEffect(this, player);
					effect.loadSkill(skill.skillId);
					// Each multiplier step above 1 adds 5 mana cost and 10 damage; multiplier 3
					// adds 10 and 20.
					effect.manaCost += (skill.multiplier - 1) * 5;
					effect.damage += (skill.multiplier - 1) * 10;
					// Both the energy check and the deduction below use effect.damage, and neither
					// happens when hints are disabled.
					if(player.energy < effect.damage && TextUtil.hintsEnabled) {
						if(GamePanel.textLines.size() == 0)
							GamePanel.startTextScroll("魔法值不够", 2000, 500);
						return;
					}

					activeAction = effect;
					player.setAction(3);
					// An instant effect starts the action animation at frame 0, and one with a
					// duration starts it at frame 4.
					if(activeAction.duration == 0) {
						player.frameIndex = 0;
					} else {
						player.frameIndex = 4;
					}

					player.cooldown = 5;
					player.idle = false;
					if(TextUtil.hintsEnabled)
						player.changeEnergy(-activeAction.damage);
					break;
				default :
					break;
			}

		}
	}

	public void paint2(Graphics g) {
		if(fadeIn) {
			// On the first fade frame, the scene is drawn once into backBuffer with fadeIn turned
			// off so the recursive call takes the normal branch, then fadeIn is turned back on.
			if(backBuffer == null) {
				backBuffer = Image.createImage(GamePanel.screenWidth, GamePanel.screenHeight);
				Graphics bufferGraphics = backBuffer.getGraphics();
				bufferGraphics.setColor(16711680);
				bufferGraphics.fillRect(0, 0, GamePanel.screenWidth, GamePanel.screenHeight);
				fadeIn = false;
				paint2(bufferGraphics);
				Painter.paint(bufferGraphics);
				fadeIn = true;
			}

			// The step grows by 75 per frame: draws use 0, 75, ..., 1950, and at 2025 the fade
			// ends, so the fade lasts 27 frames.
			int duration = 2000;
			int step = Math.min(duration, fadeStep);
			Painter.drawImage(g, backBuffer, 0, 0, 0, 0, actorWidth, actorHeight, step);
			fadeStep += 75;
			if(fadeStep >= duration) {
				fadeIn = false;
				fadeStep = 0;
				Painter.transitionImage = null;
				backBuffer = null;
			}
		} else {
			if(camera != null) {
				camera.paintMap(g);
				drawMapTitle(GamePanel.screenWidth / 2, 80);
			}

			drawUnits(g);
			if(dropList != null) {
				// Walks the groups from the last one down, so removing the group at i does not
				// move the groups still to be visited; four removals at the same index delete
				// sprite, x, y and type.
				for(int i = dropList.size() - 4; i >= 0; i -= 4) {
					Sprite sprite = (Sprite)dropList.elementAt(i);
					int x = Integer.parseInt((String)dropList.elementAt(i + 1));
					int y = Integer.parseInt((String)dropList.elementAt(i + 2));
					int type = Integer.parseInt((String)dropList.elementAt(i + 3));
					sprite.update();
					boolean visible = true;
					// Types 1 and 3 hurt an idle player they touch, by 50 and 10 health, and give
					// a cooldown of 15; health at or below 0 puts the player in mode 5.
					if((type == 1 || type == 3) && sprite.collidesWith(player.bodySprite) && player.idle) {
						if(type == 1) {
							player.changeHealth(-50);
							player.showDamage(-50, false, false);
						} else if(type == 3) {
							player.changeHealth(-10);
							player.showDamage(-10, false, false);
						}
						player.cooldown = 15;
						if(player.health <= 0)
							((Monster)player).mode = 5;
					}

					if(sprite.isAnimationDone()) {
						// Other types are removed after one play. Types 1 and 3 step through their
						// sequences and are removed once the last one finishes; type 1 repeats
						// sequence 1 six times, and type 3 repeats each new sequence ten times.
						if(type != 1 && type != 3 || sprite.getSequence() >= sprite.getSequenceCount() - 1) {
							visible = false;
							dropList.removeElementAt(i);
							dropList.removeElementAt(i);
							dropList.removeElementAt(i);
							dropList.removeElementAt(i);
						} else {
							sprite.setSequence(sprite.getSequence() + 1);
							if(type == 1) {
								if(sprite.getSequence() == 1)
									sprite.repeatsLeft = 6;
							} else if(type == 3) {
								sprite.repeatsLeft = 10;
							}
						}
					}

					if(visible) {
						if(type == 2)
							sprite.draw(x - camera.getScrollX(), y - camera.getScrollY(), 0, null);
						else
							sprite.drawAt(x - camera.getScrollX(), y - camera.getScrollY());
					}
				}
			}

			drawSprites(g);
			drawSprites2(g);
			if(nextId > 0) {
			}
			if(haveStar)
				renderStars(g);

			if(drawHud) {
				drawHeroPanel(g, 6, -10);
				if(!DialogBox.visible) {
					drawMenuButtons(g);
				}
			}

			// The banner is removed after 21 frames, or at once when the unit's health reaches 0.
			if(bannerTask != null) {
				drawLabelBox((GamePanel.screenWidth - 75) / 2, GamePanel.screenHeight - 5, bannerTask.displayName, bannerTask.health, bannerTask.maxHealth, 75, 16776960);
				attackTimer = (byte)(attackTimer + 1);
				if(attackTimer > 20 || bannerTask.health <= 0) {
					attackTimer = 0;
					bannerTask = null;
				}
			}

			drawTeamTags();
			updateArrow();
			drawMessages(g, GamePanel.screenWidth - 1, GamePanel.screenHeight * 3 / 4);
			drawAnnotations(player.x - camera.getScrollX(), player.y - camera.getScrollY());
			// The four corner effects stay on only while attackCooldown is at most 1.
			if(flashing) {
				Painter.drawEffect(7, 0, 0, 20, 0, 2000);
				Painter.drawEffect(7, GamePanel.screenWidth, 0, 24, 2, 2000);
				Painter.drawEffect(7, 0, GamePanel.screenHeight, 36, 1, 2000);
				Painter.drawEffect(7, GamePanel.screenWidth, GamePanel.screenHeight, 40, 3, 2000);
				++attackCooldown;
				if(attackCooldown > 1) {
					flashing = false;
				}
			}

			if(GamePanel.hasLayer(GamePanel.notePanel)) {
				// The four effects tile the screen at (0,0), (120,0), (0,160) and (120,160).
				for(int i = 0; i < 4; i++) {
					Painter.drawEffect(11, i % 2 * 120, i / 2 * 160, 20, 0,  1999);
				}
			}

			drawCurtain(g);
			drawFlash();
			// Runs last, so enemies and sprites change only after the whole frame has been drawn.
			flushPendingRemovals();
		}
	}

	private void drawTeamTags() {
		int s = alerts.size();
		for(int i = 0; i < s; i++) {
			GameSaveData al = (GameSaveData)alerts.elementAt(i);
			// Only alerts with an empty title and height data show a heights[0]/widths[0] counter;
			// it is drawn twice, one pixel apart, in two colours.
			if(al.title.equals("") && al.heights != null) {
				Painter.drawText(al.heights[0] + "/" + al.widths[0], GamePanel.screenWidth - 6, 51, 24, 3551178, 2000);
				Painter.drawText(al.heights[0] + "/" + al.widths[0], GamePanel.screenWidth - 7, 50, 24, 16777215, 2000);
			}
		}
	}

	private synchronized void flushPendingRemovals() {
		int s = blockedTiles.size();
		if(needsRedraw2 || s > 0) {
			int index = 0;
			// Uses if rather than a loop, so one queued entry is taken per call and the rest wait
			// for later frames.
			if(index < s) {
				enemies.removeElement(blockedTiles.elementAt(index));
				blockedTiles.removeElementAt(index);
			}

			rebuildSprites(aiEnabled);
			needsRedraw2 = false;
		}
	}

	private void drawSprites(Graphics g) {
		for(int i = sprites.size() - 1; i >= 0; i--) {
			Actor item = (Actor)sprites.elementAt(i);
			// Used actors show the djts sprite 20 pixels above them; the sprite file is loaded the
			// first time it is needed.
			if(item.used) {
				if(djtsSprite == null)
					djtsSprite = Painter.loadSpriteFile("/djts.sprite", "/djts.png");

				djtsSprite.update();
				djtsSprite.draw(item.x - camera.getScrollX(), item.y - 20 - camera.getScrollY(), item.y - camera.getScrollY(), null);
			}

			Painter.drawBox(0, item.x - item.width / 2 - camera.getScrollX(), item.y - item.height / 2 - camera.getScrollY(), item.width, item.height / 2, 6, 6, true, 20, 5263440, 1);
			// slot counts frames from 0 to 50 before the actor's item animation plays. Resetting
			// it on the last frame gives a 50-frame pause between plays.
			if(item.slot < 50) {
				item.slot++;
			} else {
				if(item.drawable == null)
					item.drawable = Painter.loadSpriteFile("/xinxin.sprite", "/goods.png");

				item.drawable.update();
				item.drawable.draw(item.x - camera.getScrollX(), item.y - 8 - camera.getScrollY(), item.y - camera.getScrollY(), null);
				if(item.drawable.isLastFrame()) {
					item.slot = 0;
				}
			}
		}

	}

	private void drawMapTitle(int x, int y) {
		if(mapLoaded && TextTransition.finished) {
			boolean grown = true;
			if(bannerWidth < 172) {
				bannerWidth = (short)(bannerWidth + 28);
				grown = false;
			}
			bannerWidth = (short)(GamePanel.screenWidth + 8);
			// The height grows by a quarter of fontHeight + 2 per frame; with fontHeight 14 it
			// grows by 4 per frame and is full after 4 frames.
			if(bannerHeight < GamePanel.fontHeight + 2) {
				bannerHeight = (short)(bannerHeight + (GamePanel.fontHeight + 2) / 4);
				grown = false;
			}
			// One filled panel and three outlines, each one pixel larger on every side, form the
			// banner's frame.
			Painter.drawPanel((byte) 1, x - bannerWidth / 2, y - bannerHeight / 2, bannerWidth, bannerHeight, true, 20, 6107451, 2000);
			Painter.drawPanel((byte) 1, x - bannerWidth / 2 - 1, y - bannerHeight / 2 - 1, bannerWidth + 1, bannerHeight + 1, false, 20, 4194304, 2000);
			Painter.drawPanel((byte) 1, x - bannerWidth / 2 - 2, y - bannerHeight / 2 - 2, bannerWidth + 3, bannerHeight + 3, false, 20, 16312424, 2000);
			Painter.drawPanel((byte) 1, x - bannerWidth / 2 - 3, y - bannerHeight / 2 - 3, bannerWidth + 5, bannerHeight + 5, false, 20, 7346184, 2000);
			// The title text is drawn only once the banner has fully opened; after more than 20
			// such frames, mapLoaded is cleared and the banner stops.
			if(grown) {
				bannerFrames = (byte)(bannerFrames + 1);
				if(bannerFrames > 20)
					mapLoaded = false;

				Painter.drawText(mapTitle, x, y - GamePanel.fontHeight / 2, 17, 16777215, 2000);
			}
		}

	}
}
