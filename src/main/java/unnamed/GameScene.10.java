/*
 * Runs the in-game scene: per-frame drawing helpers paint map entities and items, skill effects
 * and short-lived sprites, floating messages, the hero panel, the four corner menu buttons, an
 * arrow toward an off-screen target, a flash overlay and top and bottom black bars, all reading
 * shared static state such as camera, player and the message lists. centerCamera clamps the camera
 * scroll around the player inside stored bounds. saveGame writes a record named recordPrefix plus
 * slot index in a fixed order: saveState output, then equipment, bag and storage, then settings,
 * sub-map rectangles, flags and skills. readState rebuilds equipment, bag and storage in exactly
 * the order writeState wrote them, so the two must change together.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameScene extends GameLayer implements Updatable,
		Drawable
{
	/** 摄像机 */
	public static Camera camera;
	public boolean needsRedraw;
	/** 帧延迟 */
	public static byte frameDelay = 10;
	/** 摄像机行为 */
	private static byte cameraMode;
	private static GameMap currentMap;
	public static Panel activeMenu;
	public static GameMap[] entities;
	/** 玩家 */
	public static Monster player;
	/** NPC对象列表 */
	public static Vector npcs = new Vector();
	/** 敌人对象列表 */
	public static Vector enemies = new Vector();
	/** 特效列表 */
	private static Vector emitters = new Vector();
	private static Vector items = new Vector();
	private static Vector blockedList = new Vector();
	public static byte gameState;
	private static Panel focusSprite;
	/** 活动任务 */
	public static Panel activeTask;
	public static Panel bounds;
	private static String lastMessage;
	public static boolean autoMove;
	public static boolean canAttack = true;
	private static byte saveSlot;
	/**
	 * cameraBaseY and cameraBaseX are the lowest horizontal and vertical scroll in centerCamera,
	 * and cameraY and cameraX are the map extents from which the screen size is subtracted for the
	 * highest scroll.
	 */
	static short cameraBaseY;
	static short cameraBaseX;
	static short cameraY;
	static short cameraX;
	/** 战斗连招数 */
	public static byte comboStep = 0;
	/** 连招动作 */
	public static short[] attackFrames = { 13, 10, 3, 9 };

	public static boolean active = true;
	public static boolean canMove = true;

	/** 自动存档 */
	public static boolean autoSave;
	static Vector ambientList;

	/** 对话消息 */
	public static Vector messages = new Vector();
	/** 每条消息的显示计时 */
	public static byte[] saveData = new byte[0];
	/** 当前地图索引号 */
	public static short currentMapIndex;
	static String lastText = "";
	/** 暂停 */
	public static boolean paused;
	public static boolean hasExtraLayer;
	/** 子地图引导区域 */
	public static Vector continuanceRects;
	/** 警示 */
	public static Vector alerts = new Vector();
	/** 基本延迟 */
	public static int baseDelay = 0;
	/** ID */
	public static short nextId;
	/** 音效 */
	public static boolean soundOn = true;
	public static Monster targetUnit;
	/** 死亡 */
	public static boolean isDead;
	/** 允许撤退 */
	public static boolean allowRetreat = true;
	/** 已通关 */
	public static boolean cleared;
	static Vector effectSprites = null;
	/** 支持AI */
	public static boolean behaviorEnabled = true;
	public byte phase;
	/** 菜单按钮 */
	public static short[][] menuButtons = { { 0, (short) (GamePanel.screenHeight - 15) },
			{ 32, (short) (GamePanel.screenHeight - 2) },
			{ (short) (GamePanel.screenWidth - 30 - 32), (short) (GamePanel.screenHeight - 2) },
			{ (short) (GamePanel.screenWidth - 30), (short) (GamePanel.screenHeight - 15) } };
	Sprite djtsSprite;
	public short hintY;
	public short hintX;
	public short maxHp;
	public boolean hasHint;
	public Sprite arrowSprite;
	public static Sprite annotationSprite;
	public static boolean blackScreenOn;
	public static boolean blackScreenReady;
	public static short blackScreenTimer;
	/** 渐入渐出速度 */
	public static short blackScreenFadeIn = 3;
	/** 渐入渐出 */
	public static short blackScreenFadeOut = 50;
	public static boolean drawDebug;
	public static int flashDuration;
	public static int flashColor = 0;
	public static DataStream packetReader = null;

	/**
	 * Each save slot's record name is this prefix followed by the slot number, so slot 2 is stored
	 * under recordPrefix + 2.
	 */
	public static final String recordPrefix = "record" + saveSuffix;

	public static String mapTitle = "地图";
	public static boolean isCastleMap;
	public static short bannerWidth;
	public static short bannerHeight;
	public static byte bannerFrames;
	public static boolean mapLoaded;
	/**
	 * One summary per save slot, so slot indices must stay in 0 to 3.
	 */
	public static String[] saveSummaries = new String[] { "", "", "", "" };

	public static Random random = new Random();

	/**
	 * 目标不在屏幕内时，在屏幕边缘绘制指向目标的箭头
	 */
	private void updateArrow() {
		// hintY and hintX hold the target's world position; subtracting the scroll gives screen
		// space, and a 1x1 box overlapping the screen means the target is visible and the hint is
		// dropped.
		if (this.hasHint) {
			if (TextUtil.intersects(this.hintY - camera.getScrollX(), this.hintX
					- camera.getScrollY(), 1, 1, 0, 0, GamePanel.screenWidth,
					GamePanel.screenHeight)) {
				System.out.println("目标在屏幕内...");
				this.hasHint = false;
				return;
			}
			if (this.arrowSprite == null)
				this.arrowSprite = Painter.loadSprite("/arrow.sprite", "arrow");
			// maxHp serves as a blink counter: the arrow is drawn while the decremented value is 1
			// to 19, hidden from 0 down to -50, and at -51 it resets to 20, so about 19 frames on,
			// 52 off.
			this.maxHp -= 1;
			if (this.maxHp <= 0) {
				if (this.maxHp < -50)
					this.maxHp = 20;
				return;
			}
			int mode = 0;
			int dx = player.x - this.hintY;
			int dy = player.y - this.hintX;
			// The larger of the horizontal and vertical distances picks the arrow direction; for
			// example, player 300 px right and 50 px below the target gives dx 300 > dy 50, so
			// mode 2.
			if (Math.abs(player.x - this.hintY) >= Math
					.abs(player.y - this.hintX)) {
				if (dx > 0)
					mode = 2;
				else
					mode = 3;
			} else if (dy > 0)
				mode = 0;
			else
				mode = 1;
			this.arrowSprite.setSequence(mode);
			this.arrowSprite.update();

			// margin is unused; each arrow is placed 70 px in from the screen edge in its
			// direction and centred on the other axis.
			int margin = 64;
			int offset = 70;
			switch (mode) {
			case 0:
				this.arrowSprite.draw(GamePanel.screenWidth / 2, offset, 2000,
						null);
				break;
			case 1:
				this.arrowSprite.draw(GamePanel.screenWidth / 2,
						GamePanel.screenHeight - offset, 2000, null);
				break;
			case 2:
				this.arrowSprite.draw(offset, GamePanel.screenHeight / 2, 2000,
						null);
				break;
			case 3:
				this.arrowSprite.draw(GamePanel.screenWidth - offset,
						GamePanel.screenHeight / 2, 2000, null);
			}
		}
	}

	private void drawLabelBox(int x, int y, String label, int current, int max,
			int width, int baseColor) {
		// The 32 px tall box is filled in four horizontal strips, each a step lighter, to give a
		// vertical gradient behind the label.
		int height = 32;
		int shades = 4;
		for (int i = 0; i < shades; i++) {
			Painter.fillRect((byte) 1, x - 4 + 1, y - height + i * (height / shades),
					width + 8 - 2, height / shades, true, 20, 1260898 + i * 135202, 2000);
		}
		Painter.drawBox(0, x - 4, y - height, width + 8, height, 6, 6, false, 20,
				795706, 2000);
		Painter.drawBox(0, x - 3, y - height + 1, width + 6, height - 2, 6, 6,
				false, 20, 13037303, 2000);
		Painter
				.drawLabel(label, x + width / 2, y - height + 2, 17, 12903646, 2000);

		// 由基色得出的暗色，用于条形的渐变
		int r = baseColor >> 16 & 0xFF;
		int g = baseColor >> 8 & 0xFF;
		int b = baseColor & 0xFF;
		// Only bright channels are reduced: a base of red 255, green 0, blue 0 gives a shadow of
		// red 36, others 0, while channels under 205 keep their full value in the shadow.
		if (r >= 205)
			r /= 7;
		if (g >= 205)
			g /= 7;
		if (b >= 205)
			b /= 7;
		int shadowColor = ((r * 256 + g) * 256 + b);
		// max must be non-zero because it divides the bar width; current is capped at max so the
		// bar never overruns.
		int healthWidth = Math.min(current, max);

		int barHeight = 5;
		Painter.fillRect((byte) 1, x + 1, y - barHeight - 5, width - 1, barHeight,
				true, 20, 4407841, 2000);

		byte[] shadeSteps = { 2, 3, 2, 1, 0 };
		// Each of the five 1 px rows subtracts the shadow colour 2, 3, 2, 1 or 0 times, giving a
		// rounded shading; with width 61, current 30 and max 60 each row is 60 * 30 / 60 = 30 px
		// wide.
		for (int i = 0; i < barHeight; i++) {
			Painter.fillRect((byte) 1, x + 1, y - 6 - i, (width - 1) * healthWidth / max,
					1, true, 20, baseColor - shadowColor * shadeSteps[i], 2000);
		}

		Painter.drawBox(0, x, y - 11, width, 6, 6, 6, false, 20, 929853, 2000);
	}

	private void drawAnnotations(int screenX, int screenY) {
		if (ambientList != null) {
			// Each Integer code in ambientList selects one fixed marker; codes not listed draw
			// nothing, and the annotation sprite is loaded once on first need and shared by two
			// codes with different sequences.
			for (int index = ambientList.size() - 1; index >= 0; index--) {
				switch (((Integer) ambientList.elementAt(index)).intValue()) {
				case 2:
					if (annotationSprite == null)
						annotationSprite = Painter.loadSprite("/ann.sprite",
								"/ann.png");
					annotationSprite.setSequence(1);
					annotationSprite.update();
					annotationSprite.draw(screenX, screenY + 20, 2000,
							null);
					break;
				case 8200:
					Painter.drawImagePart(44, screenX, screenY - 40, 0, 0, 22, 22, 33, 0, 2000);
					break;
				case 16896:
					Painter.drawImagePart(44, screenX, screenY + 10, 44, 0, 22, 22, 17, 0, 2000);
					break;
				case 32800:
					Painter.drawImagePart(44, screenX - 35, screenY - 22, 22, 0, 22, 22, 17, 0, 2000);
					break;
				case 65664:
					Painter.drawImagePart(44, screenX + 35, screenY - 22, 66, 0, 22, 22, 17, 0, 2000);
					break;
				case 131136:
					if (annotationSprite == null)
						annotationSprite = Painter.loadSprite("/ann.sprite",
								"/ann.png");
					annotationSprite.setSequence(0);
					annotationSprite.update();
					annotationSprite.draw(screenX, screenY + 20, 2000,
							null);
				}
			}
		}
	}

	private void drawFlash() {
		if (drawDebug) {
			// Filling only on even baseDelay values makes the overlay blink every other tick.
			if (baseDelay % 2 == 0)
				Painter.fillRect((byte) 1, 0, 0, GamePanel.screenWidth, GamePanel.screenHeight, true, 20,
						flashColor, 2000);
			// A flashDuration of 0 means this method never ends the flash; otherwise it ends once
			// baseDelay passes that value.
			if (flashDuration != 0 && baseDelay > flashDuration) {
				drawDebug = false;
				flashDuration = 0;
			}
		}
	}

	private void drawCurtain(Graphics g) {
		if (blackScreenReady) {
			if (blackScreenOn) {
				// Opening: bars grow by blackScreenFadeIn per frame until they reach
				// blackScreenFadeOut; with 3 and 50 they go 0, 3, ..., 48, 51 and stop at 51 px.
				if (blackScreenTimer < blackScreenFadeOut)
					blackScreenTimer = (short) (blackScreenTimer + blackScreenFadeIn);
				else {
					// Once the bars are fully in, the pending task is marked complete and cleared
					// so it is completed only once.
					this.autoMove = this.needsRedraw;
					if (activeTask != null) {
						activeTask.setCompleted(true);
						activeTask = null;
					}
				}
			} else if (blackScreenFadeOut > 1) {
				// Closing shrinks both the limit and the bar height by the same step; from 50 and
				// 51 with step 3 it takes 17 frames to reach -1 and 0, after which the task
				// completes. The limit is changed in place, so it is smaller for any later
				// opening.
				blackScreenFadeOut = (short) (blackScreenFadeOut - blackScreenFadeIn);
				blackScreenTimer = (short) (blackScreenTimer - blackScreenFadeIn);
			} else if (activeTask != null) {
				activeTask.setCompleted(true);
				activeTask = null;
			}

			// The same height is used for a bar from the top edge and one ending at the bottom
			// edge.
			Painter.fillRect((byte) 1, 0, 0, GamePanel.screenWidth, blackScreenTimer, true, 20,
					0, 2000);
			Painter.fillRect((byte) 1, 0, GamePanel.screenHeight - blackScreenTimer,
					GamePanel.screenWidth, blackScreenTimer, true, 20, 0, 2000);
		}
	}

	private void drawMenuButtons(Graphics g) {
		int index = 0;
		for (int idx = 0; idx < 4; idx++) {
			Painter.drawIcon(165, menuButtons[index][0],
					menuButtons[index][1], 36);
			// useSkill receives a point 15 px right of the button's x and 4 px above its y.
			useSkill(index, 15 + menuButtons[index][0],
					menuButtons[index][1] - 4);
			int state;
			state = index;
			// Each button draws an 11x11 cell taken from image 166 at x = button index * 11,
			// placed at the button's top-right area.
			Painter.drawImagePart(
					166,
					menuButtons[index][0] + 29 - 11,
					menuButtons[index][1] - 11,
					state * 11,
					0,
					11,
					11, 20);
			index++;
		}
	}

	private void drawSprites2(Graphics g) {
		int n = emitters.size();
		for (int idx = 0; idx < n; idx++) {
			((SkillEffect) emitters.elementAt(idx)).render(g);
		}
		if (effectSprites != null) {
			// Walking backwards lets finished sprites be removed without skipping the next
			// element.
			for (int idx = effectSprites.size() - 1; idx >= 0; idx--) {
				Sprite sp = (Sprite) effectSprites.elementAt(idx);
				// The world position is saved before update and draw, which take screen
				// coordinates, and restored afterwards so the next frame starts again from world
				// coordinates.
				int x = sp.getX();
				int y = sp.getY();
				sp.update();
				if (sp.finishedCycle()) {
					effectSprites.removeElementAt(idx);
				} else {
					sp.draw(x - camera.getScrollX(), y - camera.getScrollY(), 2001,
							null);
					sp.setPosition(x, y);
				}
			}
		}
	}

	private void drawMessages(Graphics g, int x, int y) {
		for (int index = messages.size() - 1; index >= 0; index--) {
			// Each message's counter drops by one per frame; it is shown only once the counter is
			// at or below 0 and removed once it falls under -20, so a message is visible for about
			// 21 frames after any initial delay.
			saveData[index] = (byte) (saveData[index] - 1);
			if (saveData[index] <= 0) {
				String str = (String) messages.elementAt(index);
				// Drawn twice, one pixel apart in two colours, to give a shadowed label; each
				// older index sits fontHeight + 2 px higher.
				Painter.drawLabel(str, x, y + 1 - (GamePanel.fontHeight + 2) * index, 24,
						3551178, 2000);
				Painter.drawLabel(str, x - 1, y - (GamePanel.fontHeight + 2) * index, 24,
						16777215, 2000);
				if (saveData[index] < -20) {
					// Removing from messages and from the counter array at the same index keeps
					// both aligned; the backward loop means the shift only affects entries already
					// handled.
					messages.removeElementAt(index);
					byte[] tmp = saveData;
					saveData = new byte[saveData.length - 1];
					System.arraycopy(tmp, 0, saveData, 0, index);
					System.arraycopy(tmp, index + 1, saveData, index, saveData.length - index);
				}
			}
		}
	}

	private void drawUnits(Graphics g) {
		if (entities != null) {
			int n = entities.length;
			for (int idx = 0; idx < n; idx++) {
				// Null or invisible entities are skipped; world positions are turned into screen
				// positions by subtracting the camera scroll.
				if (entities[idx] != null && entities[idx].visible)
					entities[idx].draw(entities[idx].x - camera.getScrollX(),
							entities[idx].y - camera.getScrollY());
			}
		}
		// Items are updated in the draw pass itself, so their state advances only when this runs.
		for (int idx = items.size() - 1; idx >= 0; idx--) {
			GameMap go = (GameMap) items.elementAt(idx);
			go.update();
			go.draw(go.x - camera.getScrollX(), go.y - camera.getScrollY());
		}
	}

	/**
	 * 绘制面板
	 */
	private void drawHeroPanel(Graphics g, int offX, int offY) {
		Painter.drawIcon(34, offX, offY, 20, 0, 2000);
		// Experience bar is skipped at 0; otherwise it is 52 px scaled by experience over
		// experienceToNextLevel, which must be non-zero.
		if (player.experience != 0)
			Painter.drawImagePart(26, offX + 44, offY + 44, 0, 0, player.experience
					* 52 / player.experienceToNextLevel(), 2, 20, 0, 2000);
		// Health and energy bars are 51 px at full; for example health 30 of 60 gives 30 * 51 / 60
		// = 25 px. maxHealth and maxEnergy must be non-zero.
		Painter.drawImagePart(35, offX + 53 + 1, offY + 20 + 1, 0, 0, player.health
				* 51 / player.maxHealth, 4, 20, 0, 2000);
		Painter.drawImagePart(102, offX + 49 + 1, offY + 33 + 1, 0, 0, player.energy
				* 51 / player.maxEnergy, 4, 20, 0, 2000);
		TextUtil.drawText(0, "" + player.health + "/" + player.maxHealth,
				offX + 110 + 1, offY + 15 + 1, 2000);
		TextUtil.drawText(0, "" + player.energy + "/" + player.maxEnergy,
				offX + 110 - 3, offY + 28 + 1, 2000);
		TextUtil.drawText(0, "" + player.level, offX + 70,
				offY + 51 + 1, 2000);
	}

	/**
	 * 将主角居中到屏幕中央
	 */
	public static void centerCamera() {
		if (player == null)
			return;
		// The scroll that centres the player is clamped between the base values and the extents
		// minus the screen size; with a 240 px wide screen, player.x 100 and cameraBaseY 0, the
		// raw scroll -20 becomes 0.
		int x = player.x - GamePanel.screenWidth / 2;
		int y = player.y - GamePanel.screenHeight / 2;
		int dx1 = Math.max(x, cameraBaseY);
		int dx2 = Math.max(y, cameraBaseX);
		int dx3 = Math.min(dx1, cameraY - GamePanel.screenWidth);
		int dx4 = Math.min(dx2, cameraX - GamePanel.screenHeight);
		camera.setScroll(dx3, dx4);
		// Records mode 2 and stores the player in currentMap after placing the scroll.
		cameraMode = 2;
		currentMap = player;
	}

	/**
	 * 设置地图名字
	 */
	public static void setMapName(String name) {
		mapTitle = name;
		// Resets the banner size and frame counters so the new name's banner starts again.
		bannerWidth = 0;
		bannerHeight = 0;
		bannerFrames = 0;
		mapLoaded = true;
		if (name.equals("王城"))
			isCastleMap = true;
		else
			isCastleMap = false;
	}

	public static void saveGame(int idx) {
		packetReader = new DataStream();
		// The old record is deleted before opening so the new data replaces rather than extends
		// it.
		DataStream.deleteRecord(recordPrefix + idx);
		packetReader.open(recordPrefix + idx, 6);
		// saveState writes first and writeState next; everything below follows, and a reader must
		// consume the fields in this same order.
		saveState(packetReader);
		writeState(packetReader);

		try {
			packetReader.writeShort(Settings.soundVolume);
			// The single flag written here is savedMapFlag when GamePanel.mapStateSaved is set,
			// otherwise soundOn.
			if (GamePanel.mapStateSaved)
				packetReader.writeBool(GamePanel.savedMapFlag);
			else
				packetReader.writeBool(soundOn);
			packetReader.writeBool(hasExtraLayer);
			// Rectangles are written only when hasExtraLayer is true, as an unsigned byte count
			// and then four shorts each, so at most 255 fit.
			if (hasExtraLayer) {
				int n = continuanceRects.size();
				packetReader.writeUnsignedByte(n);
				for (int i = 0; i < n; i++) {
					short[] rect = (short[]) continuanceRects.elementAt(i);
					packetReader.writeShort(rect[0]);
					packetReader.writeShort(rect[1]);
					packetReader.writeShort(rect[2]);
					packetReader.writeShort(rect[3]);
				}
			}

			packetReader.writeByte(saveSlot);
			packetReader.writeShort(GamePanel.musicPath);

			packetReader.writeBool(isDead);
			packetReader.writeShort(nextId);
			packetReader.writeBool(paused);
			packetReader.writeBool(active);
			// Skills are written as a count followed, per slot, by a presence flag and, if
			// present, seven fields.
			packetReader.writeShort(MenuScreen2.skills.length);
			for (int i = 0; i < MenuScreen2.skills.length; i++) {
				if (MenuScreen2.skills[i] == null)
					packetReader.writeBool(false);
				else {
					packetReader.writeBool(true);
					packetReader.writeUnsignedByte(MenuScreen2.skills[i].slot);
					packetReader.writeUnsignedByte(MenuScreen2.skills[i].level);
					packetReader.writeShort(MenuScreen2.skills[i].exp);
					packetReader.writeShort(MenuScreen2.skills[i].points);
					packetReader.writeUnsignedByte(MenuScreen2.skills[i].rank);
					packetReader.writeUnsignedByte(MenuScreen2.skills[i].mastery);
					packetReader.writeUnsignedByte(MenuScreen2.skills[i].cost);
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		saveSummaries[idx] = "等级 " + player.level + "/n" + mapTitle;
		packetReader.close();
		saveGame2();
	}

	public static void clearSave(int idx) {
		packetReader = new DataStream();
		DataStream.deleteRecord(recordPrefix + idx);
		saveSummaries[idx] = "";
		// saveGame2 runs before close here, whereas saveGame closes first and then calls it.
		saveGame2();
		packetReader.close();
	}

	public boolean loadGame(int idx) {
		packetReader = new DataStream();
		// Mode 1 opening fails when the slot has no record, and the method then reports it and
		// returns false without touching any state.
		if (!packetReader.open(recordPrefix + idx, 1)) {
			GamePanel.showMessage("没有存档");
			return false;
		}
		paused = false;
		DataStream.resetStore("event");
		GamePanel.clearLayers();
		MenuScreen2.canSave = true;
		// State is reset and phase set to 2 before enterMapAt(0) so the map entry sees a fresh
		// load.
		phase = 2;
		enterMapAt(0);
		GamePanel.bringLayerToFront(this);
		return true;
	}

	private static void writeState(DataStream rs) {
		try {
			// Each equipment slot is a presence byte; present items add kind, quantity, extra,
			// then per-kind stats: attack values for kind 0, hit points for kind 1.
			for (int i = 0; i < Actor.equipped.length; i++) {
				if (Actor.equipped[i] == null)
					rs.writeUnsignedByte(0);
				else {
					rs.writeUnsignedByte(1);
					rs.writeUnsignedByte(Actor.equipped[i].kind);
					rs.writeShort(Actor.equipped[i].quantity);
					rs.writeUnsignedByte(Actor.equipped[i].extra);
					if (Actor.equipped[i].kind == 0) {
						for (int k = 0; k < Actor.equipped[i].attackValues.length; k++)
							rs.writeShort(Actor.equipped[i].attackValues[k]);
					} else if (Actor.equipped[i].kind == 1)
						rs.writeShort(Actor.equipped[i].hitPoints);
				}
			}
			// bagExpansion is stored so loading can add it to the base bag capacity.
			rs.writeUnsignedByte(Actor.bagExpansion);
			int m = Actor.bag.length;
			rs.writeShort(m);
			for (int i = 0; i < m; i++) {
				if (Actor.bag[i] == null)
					rs.writeUnsignedByte(0);
				else {
					rs.writeUnsignedByte(1);
					rs.writeUnsignedByte(Actor.bag[i].kind);
					rs.writeShort(Actor.bag[i].quantity);
					// Kind 4 stores amount in the int field, every other kind stores extra there.
					if (Actor.bag[i].kind == 4)
						rs.writeInt(Actor.bag[i].amount);
					else
						rs.writeInt(Actor.bag[i].extra);
					if (Actor.bag[i].kind == 0) {
						for (int k = 0; k < Actor.bag[i].attackValues.length; k++)
							rs.writeShort(Actor.bag[i].attackValues[k]);
					} else if (Actor.bag[i].kind == 1)
						rs.writeShort(Actor.bag[i].hitPoints);
					rs.writeUnsignedByte(Actor.bag[i].count);
				}
			}
			rs.writeInt(Actor.goldAmount);
			rs.writeInt(Actor.bagGoldRemainder);
			m = Actor.storage.length;
			rs.writeShort(m);
			for (int i = 0; i < m; i++) {
				if (Actor.storage[i] == null)
					rs.writeUnsignedByte(0);
				else {
					rs.writeUnsignedByte(1);
					rs.writeUnsignedByte(Actor.storage[i].kind);
					rs.writeShort(Actor.storage[i].quantity);
					if (Actor.storage[i].kind == 4)
						rs.writeInt(Actor.storage[i].amount);
					else
						rs.writeInt(Actor.storage[i].extra);
					if (Actor.storage[i].kind == 0) {
						for (int k = 0; k < Actor.storage[i].attackValues.length; k++)
							rs.writeShort(Actor.storage[i].attackValues[k]);
					} else if (Actor.storage[i].kind == 1)
						rs.writeShort(Actor.storage[i].hitPoints);
					rs.writeUnsignedByte(Actor.storage[i].count);
				}
			}
			rs.writeInt(Actor.storageGold);
			rs.writeInt(Actor.storageGoldRemainder);
		} catch (Exception localException) {
		}
	}

	private void readState(DataStream rs) {
		try {
			// The number of equipment slots comes from equipSlotCount, not the record, so it must
			// match the count used when saving.
			Actor.equipped = new Actor[Actor.equipSlotCount];
			for (int i = 0; i < Actor.equipped.length; i++) {
				if (rs.readByte() == 1) {
					Actor.equipped[i] = Actor.createItem(rs.readByte(),
							rs.readShort(), rs.readByte());
					if (Actor.equipped[i].kind == 0) {
						for (int k = 0; k < Actor.equipped[i].attackValues.length; k++)
							Actor.equipped[i].attackValues[k] = rs.readShort();
					} else if (Actor.equipped[i].kind == 1)
						Actor.equipped[i].hitPoints = rs.readShort();
				}
			}
			Actor.bagExpansion = rs.readByte();
			System.out.println("Prop.gameNum     " + Actor.bagExpansion);
			// The saved expansion is added to the current bagCapacity, so the result depends on
			// what bagCapacity holds before this call.
			Actor.bagCapacity += Actor.bagExpansion;
			Actor.bag = new Actor[Actor.bagCapacity];
			short cnt = rs.readShort();
			System.out.println("读取物品的数量     " + cnt);
			System.out.println("Prop.gridNum     " + Actor.bagCapacity);
			// The stored entry count drives the loop; if it exceeds bagCapacity the array index
			// fails and the catch below ends reading.
			for (int i = 0; i < cnt; i++) {
				if (rs.readByte() == 1) {
					Actor.bag[i] = Actor.createItem(rs.readByte(), rs
							.readShort(), rs.readInt());
					if (Actor.bag[i].kind == 0) {
						for (int k = 0; k < Actor.bag[i].attackValues.length; k++)
							Actor.bag[i].attackValues[k] = rs.readShort();
					} else if (Actor.bag[i].kind == 1)
						Actor.bag[i].hitPoints = rs.readShort();
					Actor.bag[i].count = rs.readByte();
				}
			}
			Actor.goldAmount = rs.readInt();
			Actor.bagGoldRemainder = rs.readInt();
			Actor.storage = new Actor[Actor.storageCapacity];
			cnt = rs.readShort();
			for (int i = 0; i < cnt; i++) {
				if (rs.readByte() == 1) {
					// Storage entries use the same layout as bag entries: kind, quantity, an int
					// of amount or extra, kind-specific stats, then count.
					Actor.storage[i] = Actor.createItem(rs.readByte(), rs
							.readShort(), rs.readInt());
					if (Actor.storage[i].kind == 0) {
						for (int k = 0; k < Actor.storage[i].attackValues.length; k++)
							Actor.storage[i].attackValues[k] = rs.readShort();
					} else if (Actor.storage[i].kind == 1)
						Actor.storage[i].hitPoints = rs.readShort();
					Actor.storage[i].count = rs.readByte();
				}
			}
			Actor.storageGold = rs.readInt();
			Actor.storageGoldRemainder = rs.readInt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
