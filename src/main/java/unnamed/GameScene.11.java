/*
 * Keeps the scene's shared state in static fields: the player, lists of NPCs, enemies, props and
 * items, plus movement and combat switches. It serialises that state to a DataStream and rebuilds
 * it from one. Every save method writes fields in a fixed order and types, and its matching load
 * method must read them back in exactly that order, or every later value in the stream shifts.
 * saveGame2 and loadGame keep a separate record of global counters in their own record store. A
 * rain-like particle effect uses three parallel 150-slot arrays: position, per-frame step, and a
 * counter that tracks the fall and then the splash.
 */
package unnamed;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Most state is static, so it is shared by every instance; the instance is only needed as the
 * owner passed to new Monster, Npc and SpriteEntity objects.
 */
public class GameScene extends GameLayer implements Updatable, Drawable {
	public static Camera camera;
	private static GameMap currentMap;
	public static Panel focusSprite;
	public static Monster player;
	public static Vector npcs = new Vector();
	private static Vector buildings = new Vector();
	public static Vector enemies = new Vector();
	private static Vector extraObjects = new Vector();
	private static Vector tempObjects = new Vector();
	private static Vector items = new Vector();
	private static Vector queuedObjects = new Vector();
	public static Vector sceneObjects = new Vector();
	private static Panel activePanel;
	private static String currentText;
	public static boolean canAttack = true;
	/**
	 * Written by saveState in base Y, base X, Y, X order, not X before Y.
	 */
	static short cameraBaseX, cameraBaseY, cameraX, cameraY;
	public static boolean canMove = true;
	public static boolean canFly = false;
	public static boolean autoSave = false;
	public boolean active;
	public static boolean aiEnabled = true;
	public static boolean collisionEnabled = true;
	public static Vector alerts = new Vector();
	public static Vector mapEvents = new Vector();

	public static boolean soundOn = true;
	public static boolean allowHeal = true;
	public static short baseHp;
	public static short baseMp = -1;
	public static short baseAtk = -1;
	public static Monster targetUnit;
	private static Panel armor;
	/**
	 * Four entries each; saveState writes them interleaved, one press byte then one release byte
	 * per index.
	 */
	public static byte[] buttonPresses = new byte[4];
	public static byte[] buttonReleases = new byte[4];

	public static DataStream packetReader = null;
	/**
	 * Name of the record store that saveGame2 replaces and loadGame reads.
	 */
	public static final String recordStoreName = "rmsN" + saveSuffix;
	public static String mapName;
	public static String mapTitle = "地图";
	public static String[] saveSummaries = { "", "", "", "" };
	/**
	 * Particle positions, one {x, y} pair per slot. While a particle falls they are view-relative;
	 * after it lands they hold view position plus camera scroll.
	 */
	public static short[][] starPositions;


	/**
	 * In the particle code, one entry per slot holding the pixels that particle moves each frame,
	 * from minStarSpeed to minStarSpeed + 9.
	 */
	public static byte[] mapData;
	/**
	 * Per-slot particle counter: zero or more is the distance fallen so far; -1 and -2 are the two
	 * splash frames; below -2 the slot is reset.
	 */
	public static short[] collisionData;

	public static byte minStarSpeed = 10;
	public static byte windDirection = -1;
	public static Random random = new Random();


	/**
	 * Record layout: flags and map names, camera values, player position and state, then hero
	 * stats, map data and all objects, then switches, button bytes and base stats. It ends with an
	 * optional target monster id and an optional armor id, each behind a presence boolean. An
	 * exception stops writing at that point and is only printed, so the record can be cut short.
	 */
	private static void saveState(DataStream dataStream) {
		try {
			dataStream.writeBoolean(collisionEnabled);
			dataStream.write(mapName);
			dataStream.write(mapTitle);
			dataStream.write(cameraBaseY);
			dataStream.write(cameraBaseX);
			dataStream.write(cameraY);
			dataStream.write(cameraX);
			dataStream.write(player.posX);
			dataStream.write(player.posY);
			dataStream.writeByte(player.direction);
			dataStream.writeBoolean(player.flying);
			saveHeroStats(dataStream);
			saveMapData(dataStream);
			saveAllObjects(dataStream);
			dataStream.writeBoolean(autoSave);
			dataStream.writeBoolean(canMove);
			dataStream.writeBoolean(aiEnabled);
			dataStream.writeBoolean(canAttack);
			dataStream.writeBoolean(MenuScreen2.canSave);
			for (int i = 0; i < buttonPresses.length; i++) {
				dataStream.writeByte(buttonPresses[i]);
				dataStream.writeByte(buttonReleases[i]);
			}
			dataStream.write(baseHp);
			dataStream.write(baseMp);
			dataStream.write(baseAtk);
			if (targetUnit == null) {
				dataStream.writeBoolean(false);
			} else {
				dataStream.writeBoolean(true);
				dataStream.write(targetUnit.monsterId);
			}
			if (armor == null) {
				dataStream.writeBoolean(false);
			} else {
				dataStream.writeBoolean(true);
				dataStream.write(armor.id);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void saveHeroStats(DataStream dataStream) {
		try {
			dataStream.write(player.displayName);
			dataStream.write(player.level);
			dataStream.writeInt(player.experience);
			dataStream.write(player.maxHealth);
			dataStream.write(player.health);
			dataStream.write(player.maxEnergy);
			dataStream.write(player.energy);
			// The cast is redundant because player is already declared as Monster.
			dataStream.write(((Monster) player).statPoints);
			dataStream.write(player.depth);
			dataStream.write(player.defense);
			dataStream.write(player.agility);
			dataStream.write(player.luck);
			dataStream.write(player.wisdom);
			dataStream.write(player.healthGrowth);
			dataStream.write(player.energyGrowth);
			dataStream.write(player.attackBase);
			dataStream.write(player.agilityPoints);
			dataStream.write(player.attackGrowth);
			dataStream.write(player.defenseGrowth);
			// Stores the weapon by its image name so loadHeroStats can compare it with the weapon
			// now equipped.
			dataStream.write(player.frontSprite.pngName);
			dataStream.writeBoolean(MenuScreen2.canBuy);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the player with a 20-by-10 hitbox, a body sprite, a weapon front sprite and an effect
	 * back sprite, calls loadActor, then installs it through setPlayer.
	 */
	public void createHero() {
		Monster unit = new Monster(this);
		unit.hitHeight = 10;
		unit.hitWidth = 20;
		unit.sprite = Painter.createSprite("/actor1.sprite", "/actor1.png");
		unit.setFrontSprite(Painter.createSprite("/sword.sprite", "sword0_0"));
		unit.setBackSprite(Painter.createSprite("/effect.sprite", "effect"));
		unit.loadActor();
		setPlayer(unit);
	}

	/**
	 * Reads hero stats in the same order saveHeroStats writes them. The catch is empty, so a
	 * failed read silently leaves the remaining stats and canBuy with their old values.
	 */
	private void loadHeroStats(DataStream dataStream) {
		try {
			player.displayName = dataStream.readString();
			player.level = dataStream.readShort();
			player.experience = dataStream.readInt();
			player.maxHealth = dataStream.readShort();
			player.health = dataStream.readShort();
			player.maxEnergy = dataStream.readShort();
			player.energy = dataStream.readShort();
			((Monster) player).statPoints = dataStream.readShort();
			player.depth = dataStream.readShort();
			player.defense = dataStream.readShort();
			player.agility = dataStream.readShort();
			player.luck = dataStream.readShort();
			player.wisdom = dataStream.readShort();
			player.healthGrowth = dataStream.readShort();
			player.energyGrowth = dataStream.readShort();
			player.attackBase = dataStream.readShort();
			player.agilityPoints = dataStream.readShort();
			player.attackGrowth = dataStream.readShort();
			player.defenseGrowth = dataStream.readShort();
			String weaponName = dataStream.readString();
			// Swap the weapon images only when the saved weapon differs from the current one
			if (Painter.imageIdOf(weaponName) != player.frontSprite.imageId) {
				// Both old images are released and unloaded before the new weapon sprite is
				// created.
				Painter.releaseImage(player.frontSprite.imageId);
				Painter.releaseImage(player.backSprite.imageId);
				Painter.unloadImage(player.frontSprite.imageId);
				Painter.unloadImage(player.backSprite.imageId);
				player.setFrontSprite(Painter.createSprite("/sword.sprite", weaponName));
				if (weaponName.equals("sword")) {
					player.backSprite.imageId = 20;
				} else {
					// Any other weapon takes 20 plus its final digit, so "sword3" gives back image
					// 23. The last character must be a digit, or the id falls outside that
					// pattern.
					player.backSprite.imageId = (short) (20 + (weaponName.charAt(weaponName.length() - 1) - '0'));
				}
				Painter.loadImage(player.backSprite.imageId);
				// Sets animation 4, then reapplies the body sprite's current sequence, so the
				// player keeps its pose after the sprite swap.
				player.setAnimation(4);
				player.setAnimation(player.sprite.getSequence());
			}
			MenuScreen2.canBuy = dataStream.readBoolean();
		} catch (Exception ex) {
		}
	}

	/**
	 * The category order here must match loadAll: actors, monsters, props, script vars, then
	 * items.
	 */
	private static void saveAllObjects(DataStream dataStream) {
		saveActors(dataStream);
		saveMonsters(dataStream);
		saveProps(dataStream);
		saveScriptVars(dataStream);
		saveItems(dataStream);
	}

	private static void saveItems(DataStream dataStream) {
		try {
			int size = items.size();
			dataStream.write(size);
			for (int i = 0; i < size; i++) {
				// Each entry is cast to GameMap and contributes its id, state and kind byte.
				GameMap actor = (GameMap) items.elementAt(i);
				dataStream.write(actor.id);
				dataStream.write(actor.state);
				dataStream.writeByte(actor.kind);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void saveMonsters(DataStream dataStream) {
		try {
			int size = enemies.size();
			dataStream.write(size);
			for (int i = 0; i < size; i++) {
				Monster enemy = (Monster) enemies.elementAt(i);
				// Removed enemies write only this flag, so the loader reads the flag and skips
				// them without reading further fields.
				dataStream.writeBoolean(enemy.removed);
				if (!enemy.removed) {
					dataStream.write(enemy.monsterId);
					dataStream.writeByte(enemy.direction);
					dataStream.write(enemy.tileX);
					dataStream.write(enemy.tileY);
					dataStream.writeByte(enemy.sprite.getSequence());
					dataStream.writeByte(enemy.targetX);
					dataStream.writeByte(enemy.targetY);
					dataStream.writeByte(enemy.targetZ);
					// Order after the sequence byte: target x, y, z, warning type, burst count.
					// loadMonsters consumes it in that order.
					dataStream.writeByte(enemy.warningType);
					dataStream.writeByte(enemy.burstCount);
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Written ahead of the script var groups and read back into this same field by loadScriptVars.
	 */
	static String emptyText = "";
	/**
	 * A flat list in groups of four: String, Integer, Integer, String. saveScriptVars and
	 * addTrigger's arguments follow that layout.
	 */
	private static Vector deadObjects = new Vector();

	public static void saveScriptVars(DataStream dataStream) {
		try {
			dataStream.write(emptyText);
			int size = deadObjects.size();
			// The count is the number of groups; for example, 8 elements give a count of 2.
			dataStream.write(size / 4);
			for (int i = 0; i < size; i += 4) {
				dataStream.write((String) deadObjects.elementAt(i));
				dataStream.write(((Integer) deadObjects.elementAt(i + 1)).intValue());
				dataStream.write(((Integer) deadObjects.elementAt(i + 2)).intValue());
				dataStream.write((String) deadObjects.elementAt(i + 3));
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void saveActors(DataStream dataStream) {
		try {
			int size = npcs.size();
			dataStream.write(size);
			for (int i = 0; i < size; i++) {
				Npc npc = (Npc) npcs.elementAt(i);
				dataStream.write(npc.id);
				dataStream.write(npc.scriptName);
				dataStream.write(npc.sprite.spritePath);
				dataStream.write(npc.sprite.pngName);
				dataStream.writeByte(npc.sprite.getSequence());
				dataStream.writeByte(npc.facing);
				// Animated NPCs store their tile coordinates and static ones their pixel position.
				// The same two slots are used either way.
				if (npc.animated) {
					dataStream.write(npc.tileX);
					dataStream.write(npc.tileY);
				} else {
					dataStream.write(npc.posX);
					dataStream.write(npc.posY);
				}
				dataStream.writeByte(npc.look);
				dataStream.writeByte(npc.speed);
				dataStream.writeBoolean(npc.animated);
				if (npc.animated) {
					// The number of route entries comes from frameDelays. routeData holds each
					// entry as a pair: a String at index 2*i, then its waypoint byte array at
					// 2*i+1.
					int size2 = npc.frameDelays.length;
					dataStream.writeByte(size2);
					for (int i2 = 0; i2 < size2; i2++) {
						dataStream.write((String) npc.routeData.elementAt(i2 * 2));
						dataStream.writeByte(npc.frameDelays[i2]);
						byte[] data = (byte[]) npc.routeData.elementAt(i2 * 2 + 1);
						// Each waypoint array is prefixed with its length as one byte, which
						// loadActors uses to size the array it rebuilds.
						dataStream.writeByte(data.length);
						for (int i3 = 0; i3 < data.length; i3++) {
							dataStream.writeByte(data[i3]);
						}

					}

				}
				dataStream.writeBoolean(npc.blocking);
				// A routeIndex of -1 is read back as having no route.
				dataStream.write(npc.routeIndex);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void saveProps(DataStream dataStream) {
		try {
			int size = buildings.size();
			dataStream.write(size);
			for (int i = 0; i < size; i++) {
				SpriteEntity prop = (SpriteEntity) buildings.elementAt(i);
				// As with enemies, a removed prop writes only its flag.
				dataStream.writeBoolean(prop.removed);
				if (!prop.removed) {
					dataStream.write(prop.entityType);
					dataStream.writeByte(prop.hitPoints);
					dataStream.write(prop.name);
					dataStream.write(prop.posX);
					dataStream.write(prop.posY);
					dataStream.write(prop.sprite.spritePath);
					dataStream.write(prop.sprite.pngName);
					// The value from getState is what loadProps later passes to setDirection.
					dataStream.write(prop.getState());
					dataStream.write(prop.routeIndex);
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Must read categories in saveAllObjects' order, because the stream carries no tags between
	 * sections.
	 */
	private void loadAll(DataStream dataStream) {
		loadActors(dataStream);
		loadMonsters(dataStream);
		loadProps(dataStream);
		loadScriptVars(dataStream);
		loadEffects(dataStream);
	}

	/**
	 * Reads a count, then for each entry a pair of shorts and a byte that go to addDoor. The read
	 * goes through the static packetReader, not the dataStream parameter.
	 */
	private void loadEffects(DataStream dataStream) {
		try {
			short count = packetReader.readShort();
			for (int i = 0; i < count; i++) {
				short y = packetReader.readShort();
				short x = packetReader.readShort();
				addDoor(packetReader.readByte(), x, y);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadMonsters(DataStream dataStream) {
		try {
			short count = dataStream.readShort();
			for (int i = 0; i < count; i++) {
				// A true flag means the enemy was removed and nothing else follows it.
				if (!dataStream.readBoolean()) {
					Monster actor = new Monster(this);
					actor.removed = false;
					actor.loadEnemy(dataStream.readShort());
					actor.direction = dataStream.readByte();
					actor.tileX = dataStream.readShort();
					actor.tileY = dataStream.readShort();
					actor.setTilePosition(actor.tileX, actor.tileY);
					// Always read, even for monster types 1 and 2 that ignore it, so the following
					// fields stay aligned.
					byte pos = dataStream.readByte();
					if (actor.monsterType == 1 || actor.monsterType == 2) {
						actor.setFrozen(true);
					} else {
						actor.setAnimation(pos);
					}

					// Java evaluates arguments left to right, so the three bytes arrive in the
					// saved x, y, z order.
					actor.setMoveTarget(dataStream.readByte(), dataStream.readByte(), dataStream.readByte());
					actor.setWarningType(dataStream.readByte());
					actor.burstCount = dataStream.readByte();
					addItem(actor);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadScriptVars(DataStream dataStream) {
		try {
			emptyText = dataStream.readString();
			short count = dataStream.readShort();
			for (int i = 0; i < count; i++) {
				// Arguments are evaluated left to right, matching the String, int, int, String
				// order that saveScriptVars writes.
				addTrigger(dataStream.readString(), dataStream.readShort(), dataStream.readShort(), dataStream.readString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadActors(DataStream dataStream) {
		try {
			short count = dataStream.readShort();
			for (int i = 0; i < count; i++) {
				Npc object = new Npc(this);
				object.id = dataStream.readShort();
				object.scriptName = dataStream.readString();
				object.sprite = Painter.createSprite(dataStream.readString(), dataStream.readString());
				object.sprite.setSequence(dataStream.readByte());
				object.facing = dataStream.readByte();
				object.hitWidth = 20;
				object.hitHeight = 10;
				short x = dataStream.readShort();
				short y = dataStream.readShort();
				object.tileX = x;
				object.tileY = y;
				// Both saved values are passed to setTilePosition, even when the saver wrote pixel
				// positions for a static NPC.
				object.setTilePosition(x, y);
				object.look = dataStream.readByte();
				object.speed = dataStream.readByte();
				if (dataStream.readBoolean()) {
					// resetFacing(true) runs only for animated NPCs, before their routes are
					// appended.
					object.resetFacing(true);
					byte size = dataStream.readByte();
					for (int index = 0; index < size; index++) {
						String folder = dataStream.readString();
						byte delay = dataStream.readByte();
						byte[] waypoints = new byte[dataStream.readByte()];
						for (int j = 0; j < waypoints.length; j++) {
							waypoints[j] = dataStream.readByte();
						}
						object.appendRoute(folder, delay, waypoints);
					}
				}
				object.blocking = dataStream.readBoolean();
				object.routeIndex = dataStream.readShort();
				// hasRoute is set only here; -1 leaves its default.
				if (object.routeIndex != -1) {
					object.hasRoute = true;
				}
				addItem(object);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadProps(DataStream dataStream) {
		try {
			short count = dataStream.readShort();
			for (int i = 0; i < count; i++) {
				if (!dataStream.readBoolean()) {
					SpriteEntity prop = new SpriteEntity(this, dataStream.readShort());
					prop.removed = false;
					prop.hitPoints = dataStream.readByte();
					prop.name = dataStream.readString();
					prop.setLocation(dataStream.readShort(), dataStream.readShort());
					prop.sprite = Painter.createSprite(dataStream.readString(), dataStream.readString());
					// Hitbox width and height come from indices 2 and 3 of the new sprite's
					// hitbox, not from the stream.
					short[] box = prop.sprite.getHitbox();
					prop.hitWidth = box[2];
					prop.hitHeight = box[3];
					prop.setDirection(dataStream.readShort());
					prop.routeIndex = dataStream.readShort();
					if (prop.routeIndex != -1) {
						prop.hasRoute = true;
					}
					addItem(prop);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Event ids are written as a count followed by shorts, and event flags as a count followed by
	 * bytes. The alerts and map events after them have their counts stored in one byte each.
	 */
	private static void saveMapData(DataStream dataStream) {
		try {
			int flagCount = EventQueue.eventIds.length;
			dataStream.write(flagCount);
			for (int i = 0; i < flagCount; i++) {
				dataStream.write(EventQueue.eventIds[i]);
			}
			flagCount = EventQueue.eventFlags.length;
			dataStream.write(flagCount);
			for (int i = 0; i < flagCount; i++) {
				dataStream.writeByte(EventQueue.eventFlags[i]);
			}
			int size = alerts.size();
			dataStream.writeByte(size);
			for (int i = 0; i < size; i++) {
				GameSaveData data = (GameSaveData) alerts.elementAt(i);
				dataStream.writeByte(data.direction);
				dataStream.write(data.title);
				dataStream.write(data.hint);
				dataStream.write(data.url);
				dataStream.writeByte(data.mode);
				dataStream.writeByte(data.lives);
				dataStream.writeByte(data.score);
				dataStream.write(data.playerName);
				dataStream.writeBoolean(data.enabled);
				dataStream.write(data.version);
				// The number of frame arrays equals mode. Each array is written as a length byte
				// and its contents, followed by one height byte and one width byte.
				if (data.mode > 0) {
					for (int i2 = 0; i2 < data.mode; i2++) {
						dataStream.writeByte(data.frames[i2].length);
						for (int i3 = 0; i3 < data.frames[i2].length; i3++) {
							dataStream.writeByte(data.frames[i2][i3]);
						}
						dataStream.writeByte(data.heights[i2]);
						dataStream.writeByte(data.widths[i2]);
					}
				}
				// lives gives the number of triplets: one byte each from extraData, bodyData and
				// pixelData.
				if (data.lives > 0) {
					for (int i2 = 0; i2 < data.lives; i2++) {
						dataStream.writeByte(data.extraData[i2]);
						dataStream.writeByte(data.bodyData[i2]);
						dataStream.writeByte(data.pixelData[i2]);
					}
				}
				dataStream.writeByte(data.speed);
			}
			size = mapEvents.size();
			dataStream.writeByte(size);
			for (int i = 0; i < size; i++) {
				dataStream.writeByte(((Integer) mapEvents.elementAt(i)).intValue());
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Replaces the EventQueue arrays and clears alerts and mapEvents before refilling them, so
	 * stale entries never survive a load. It reads counts back as signed values, so a byte count
	 * over 127 comes back negative and its loop does not run.
	 */
	private static void loadMapData(DataStream dataStream) {
		try {
			short flagCount = dataStream.readShort();
			EventQueue.eventIds = new short[flagCount];
			for (int i = 0; i < flagCount; i++) {
				EventQueue.eventIds[i] = dataStream.readShort();
			}
			flagCount = dataStream.readShort();
			EventQueue.eventFlags = new byte[flagCount];
			for (int i = 0; i < flagCount; i++) {
				EventQueue.eventFlags[i] = dataStream.readByte();
			}
			alerts.removeAllElements();
			flagCount = dataStream.readByte();
			for (int i = 0; i < flagCount; i++) {
				GameSaveData data = new GameSaveData();
				data.direction = dataStream.readByte();
				System.out.println("--------    " + data.direction);
				data.title = dataStream.readString();
				data.hint = dataStream.readString();
				data.url = dataStream.readString();
				data.mode = dataStream.readByte();
				data.lives = dataStream.readByte();
				data.score = dataStream.readByte();
				data.playerName = dataStream.readString();
				data.enabled = dataStream.readBoolean();
				data.version = dataStream.readString();
				if (data.mode > 0) {
					data.frames = new byte[data.mode][];
					data.heights = new byte[data.mode];
					data.widths = new byte[data.mode];
					for (int i2 = 0; i2 < data.mode; i2++) {
						// Array sizes come straight from the stream, so reads depend on the
						// saver's counts matching these allocations.
						data.frames[i2] = new byte[dataStream.readByte()];
						for (int i3 = 0; i3 < data.frames[i2].length; i3++) {
							data.frames[i2][i3] = dataStream.readByte();
						}
						data.heights[i2] = dataStream.readByte();
						data.widths[i2] = dataStream.readByte();
					}
				}
				if (data.lives > 0) {
					data.extraData = new byte[data.lives];
					data.bodyData = new byte[data.lives];
					data.pixelData = new byte[data.lives];
					for (int i2 = 0; i2 < data.lives; i2++) {
						data.extraData[i2] = dataStream.readByte();
						data.bodyData[i2] = dataStream.readByte();
						data.pixelData[i2] = dataStream.readByte();
					}
				}
				data.speed = dataStream.readByte();
				alerts.addElement(data);
			}
			mapEvents.removeAllElements();
			flagCount = dataStream.readByte();
			for (int i = 0; i < flagCount; i++) {
				mapEvents.addElement(new Integer(dataStream.readByte()));
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Deletes the old store first, so every save starts from an empty record. Any exception is
	 * swallowed and skips close.
	 */
	public static void saveGame2() {
		DataStream dataStream = new DataStream();
		DataStream.deleteStore(recordStoreName);
		dataStream.open(recordStoreName, 6);
		try {
			// eventCounts is written with no length prefix; loadGame relies on its own array
			// already having the same length.
			int size = EventQueue.eventCounts.length;
			for (int i = 0; i < size; i++) {
				dataStream.write(EventQueue.eventCounts[i]);
			}
			for (int i = 0; i < saveSummaries.length; i++) {
				dataStream.write(saveSummaries[i]);
			}
			// Stores capacity minus expansion. loadGame reads it straight into bagCapacity, so the
			// expansion is not part of the saved value.
			dataStream.write(Actor.bagCapacity - Actor.bagExpansion);
			dataStream.write(Actor.storageCapacity);
			dataStream.writeInt(Actor.stackLimit);
			dataStream.writeByte(Actor.initialCount);
			dataStream.writeByte(Actor.defaultLevel);
			dataStream.writeByte(Actor.initialFlag);
			dataStream.writeBoolean(Actor.dataLoaded);
			dataStream.writeBoolean(Actor.debugMode);
			dataStream.writeBoolean(canFly);
			dataStream.close();
		} catch (Exception exception) {
		}
	}

	public static void loadGame() {
		DataStream dataStream = new DataStream();
		// Only reads if the store opens; otherwise all globals keep their current values.
		if (dataStream.open(recordStoreName, 1)) {
			try {
				int size = EventQueue.eventCounts.length;
				// Reallocated at the existing length, because the record itself holds no count.
				EventQueue.eventCounts = new short[size];
				for (int i = 0; i < size; i++) {
					EventQueue.eventCounts[i] = dataStream.readShort();
				}
				for (int i = 0; i < saveSummaries.length; i++) {
					saveSummaries[i] = dataStream.readString();
				}
				Actor.bagCapacity = dataStream.readShort();
				Actor.storageCapacity = dataStream.readShort();
				Actor.stackLimit = dataStream.readInt();
				Actor.initialCount = dataStream.readByte();
				Actor.defaultLevel = dataStream.readByte();
				Actor.initialFlag = dataStream.readByte();
				Actor.dataLoaded = dataStream.readBoolean();
				Actor.debugMode = dataStream.readBoolean();
				canFly = dataStream.readBoolean();
				dataStream.close();
			} catch (Exception exception) {
			}
		}
	}

	// Places a particle at a random spot above the view with a random fall speed
	private static void resetStar(int slot) {
		// x spans from -actorWidth up to just under 2*actorWidth; with a width of 240 that is -240
		// to 479, so wind drift can still carry particles into view.
		starPositions[slot][0] = (short) (Math.abs(random.nextInt()) % (actorWidth * 3) - actorWidth);
		// y lands between 1 - actorHeight and 0, so particles start at or above the top edge.
		starPositions[slot][1] = (short) (-Math.abs(random.nextInt()) % actorHeight);
		mapData[slot] = (byte) (Math.abs(random.nextInt()) % 10 + minStarSpeed);
		// Zero marks the slot as a fresh particle that has not fallen yet.
		collisionData[slot] = 0;
	}

	public static void initStars() {
		starPositions = new short[150][2];
		mapData = new byte[150];
		collisionData = new short[150];
		for (int i = 0; i < 150; i++) {
			resetStar(i);
		}
	}

	/**
	 * Advances every particle by one frame; renderStars calls it after drawing.
	 */
	public static void updateStars() {
		for (int i = 0; i < 150; i++) {
			if (collisionData[i] >= 0) {
				starPositions[i][1] += mapData[i];
				if (windDirection != 0) {
					// Drift is half the step in the wind's sign; a step of 14 with windDirection
					// -1 moves 7 pixels left.
					starPositions[i][0] += windDirection * mapData[i] / 2;
				}
				collisionData[i] += mapData[i];
				// Once the fall passes actorHeight the particle lands and switches to the splash
				// counter.
				if (collisionData[i] > actorHeight) {
					collisionData[i] = -1;
					// Adding the current scroll fixes the splash to a map position, which
					// renderStars converts back by subtracting the scroll.
					starPositions[i][1] += camera.getScrollY();
					starPositions[i][0] += camera.getScrollX();
				}
			} else {
				collisionData[i]--;
				// The counter goes -1, then -2, and is reset on reaching -3, so each splash is
				// drawn for two frames.
				if (collisionData[i] < -2) {
					resetStar(i);
				}
			}
		}
	}

	/**
	 * Builds the arrays on first use, draws falling streaks and splashes, then advances the
	 * simulation. Each call is therefore both one render and one update.
	 */
	public static void renderStars(Graphics g) {
		if (starPositions == null) {
			initStars();
		}
		for (int i = 0; i < 150; i++) {
			if (collisionData[i] >= 0) {
				// A streak is drawn only where isRectFree reports the 10-by-10 area at the
				// particle's map position as not free.
				if (!isRectFree(starPositions[i][0] + camera.getScrollX(), starPositions[i][1] + camera.getScrollY(), 10, 10)) {
					for (int i2 = 0; i2 < 3; i2++) {
						// Each of the three segments steps down the colour value by the same
						// amount, and each moves 2 pixels down and windDirection pixels sideways.
						g.setColor(13421772 - i2 * 2236962);
						g.drawLine(starPositions[i][0] + i2 * windDirection, starPositions[i][1] + 2 * i2, starPositions[i][0] + (i2 + 1) * windDirection,
								starPositions[i][1] + 2 * (i2 + 1));
					}
				}
			} else if (!isRectFree(starPositions[i][0], starPositions[i][1], 10, 10)) {
				byte size = (byte) collisionData[i];
				g.setColor(8947848);
				// For counter -1 the ellipse is 2 by 1 pixels, and for -2 it is 4 by 2. Offsetting
				// by the counter keeps it centred on the landing point.
				g.drawArc(starPositions[i][0] + size - camera.getScrollX(), starPositions[i][1] + 5 + size - camera.getScrollY(), -size * 2, -size, 0, 360);
			}
		}

		updateStars();
	}


}
