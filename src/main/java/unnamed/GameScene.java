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

import basic.BeginMidlet;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene extends GameLayer implements Updatable, Drawable {
    public static final String saveSuffix = "a";
   /**
    * Read by setToView, whose tile columns and rows give the upper bound when the scroll is
    * clamped.
    */
    // ==================== Fields ====================
      /**
       * Its scroll values turn map coordinates into screen coordinates in the player hit test of
       * updateActions, and give the starting y of a type 3 skill bullet.
       */
	/** 摄像机 */
    /**
     * Scrolling, the on-screen test, tile lookups and map-object collision all read this viewport,
     * so it must be set before updateCamera, isRectOffScreen, isTileFree or checkCollision run.
     */
	public static Camera camera;
	/**
	 * Most methods dereference the player without a null check, so it must be set before
	 * handleKeys, moveWithCollision, updateActive or saveGame run.
	 */
    /**
     * Every handler reads this monster's x, y and height; vertical comparisons use y minus half
     * the height as the midpoint.
     */
	/** 玩家 */
	public static Monster player;
	    /**
	     * Searched by findById for NPCs named in commands, for example the task NPC whose bubble
	     * is cleared when a task is removed or reassigned.
	     */
   /**
    * Holds Npc objects. Commands look them up by script id through findById and cast the result to
    * Npc.
    */
	/** NPC对象列表 */
	public static Vector npcs = new Vector();
   /**
    * Holds Monster objects. Some commands find one by id through findById. Others scan for every
    * monster whose mark field equals a script value, so those commands can change several
    * monsters at once.
    */
      /**
       * Scanned in order by updateActions for every player-owned effect sprite, so an enemy
       * earlier in the Vector is hit first when two overlap one sprite.
       */
	/** 敌人对象列表 */
	public static Vector enemies = new Vector();
      /**
       * Receives every GameMap built by addBullets and addSkillBullet; nothing in these methods
       * removes them.
       */
	private static Vector bullets = new Vector();
      /**
       * Holds the SkillEffects registered by addAction; updateActions drops each one on the first
       * tick it reports inactive.
       */
	/** 特效列表 */
	private static Vector emitters = new Vector();
	private static Vector traps = new Vector();
	/**
	 * GameMap entries whose sprite.imageId is shifted by toningOffset once the tilesets are loaded.
	 */
    /**
     * Holds projectiles added by addProjectile, all marked kind 6; checkCollision tests them for
     * every mover type except 1.
     */
	private static Vector projectiles = new Vector();
	/**
	 * Actors drawn by drawSprites; addSprite and removeSprite set entitiesChanged so the list is
	 * rebuilt at the end of the frame.
	 */
	public static Vector sprites = new Vector();
	/**
	 * checkTriggerAt scans trigger cells only while this is non-zero, and updateActive polls
	 * handleKeys under autoMove only when it is 1.
	 */
	public static byte gameState;
	public static Panel cellScript;
	private static Panel mapScript;
	public static Panel popupPanel;
	private static String pendingEntry;
   /**
    * Returned to the script as-is by getBoxId.
    */
	private static short boxId;
   /**
    * Several commands copy the old value into savedAutoMove before they change it, so the previous
    * control mode can be seen afterwards.
    */
	public static boolean autoMove;
	public static boolean canAttack = true;
	// 每 4 个元素为一组：脚本文件、格子 X、格子 Y、入口名
	/**
	 * A flat list in groups of four: String, Integer, Integer, String. saveTriggerCells and
	 * addTrigger's arguments follow that layout.
	 */
    // 每个触发点占4项: 名称, 格子x, 格子y, 标签
	private static Vector triggerCells = new Vector();
	/**
	 * Offset added to tileset and projectiles sprite ids during the last loading step;
	 * applyLocalState resets it to 0.
	 */
	private static byte toningOffset;
	/**
	 * Starts null and is only read here, so a failed collision, walkability or bounds check must
	 * have filled it before moveWithCollision snaps to it; horizontal moves use entries 2 and 3,
	 * vertical moves entries 0 and 1.
	 */
    // 最近一次碰撞的阻挡边界: 上, 下, 左, 右
	private static short[] blockedBounds = null;
	/**
	 * saveGame writes these four as shorts in this order, ahead of the player position.
	 */
	/**
	 * limitLeft and limitTop are the lowest horizontal and vertical scroll in centerCamera,
	 * and limitRight and limitBottom are the map extents from which the screen size is subtracted
	 * for the highest scroll.
	 */
	/**
	 * Written by saveState in left, top, right, bottom order.
	 */
    /**
     * These four values bound the map in pixels: limitLeft and limitRight limit the horizontal
     * range and limitTop and limitBottom the vertical range, as updateCamera, isOutsideMap and
     * isWalkable use them.
     */
	static short limitLeft;
	/**
	 * Written by saveState in left, top, right, bottom order.
	 */
	static short limitTop;
	/**
	 * Written by saveState in left, top, right, bottom order.
	 */
	static short limitRight;
	/**
	 * Written by saveState in left, top, right, bottom order.
	 */
	static short limitBottom;
	/**
	 * When set, handleKeys skips the slot and menu keys and sends an attack or any other key to
	 * startAttack.
	 */
	public static boolean demoMode;
	public static boolean keyOneEnabled = true;
   /**
    * Set by the mapCanFly command. canFly is set by isCanFly, and tempCanFly by the command of that
    * name.
    */
	public static boolean mapCanFly = true;
	public static boolean canFly = false;
	/** Flight allowed for now (tempCanFly). */
	public static boolean tempCanFly = false;
	/**
	 * Integer key masks; while non-null, handleKeys waits for one of them before any normal input
	 * is accepted.
	 */
	    /**
	     * Holds no value until something assigns it; nothing in this class does.
	     */
   /**
    * Created lazily by setTeachKey. It collects one Integer mask per recognised key name and is
    * never cleared here.
    */
	static Vector awaitedKeys;
	/**
	 * Panel kept hidden while keys are awaited and shown again once the wait ends.
	 */
   /**
    * Reader stored by setTeachKey after setWaiting(false) is called on it.
    */
	Panel keyWaiter;
	/**
	 * Copied into autoMove when a waited key closes the wait outside dialog mode.
	 */
   /**
    * Receives the value autoMove had before setTeachKey, setBlackScreen or setPlayerRoute changed
    * it.
    */
      // boolean variables last
	public boolean savedAutoMove;
	boolean requireAllKeys;
	/**
	 * Key label put into the reminder shown when a key other than the awaited one is pressed.
	 */
	public String caption;
	/**
	 * Pickup and warning texts; collectItems looks only at the last entry to decide whether to try
	 * pickups at all.
	 */
	    /**
	     * Filled elsewhere; handle does not read or change it.
	     */
	/** 对话消息 */
	public static Vector messages = new Vector();
	/**
	 * Grows by one byte per addMessage, so it keeps the length of messages; the n-th entry holds
	 * n, cast to a byte.
	 */
	/** 每条消息的显示计时 */
	public static byte[] messageTimers = new byte[0];
	/**
	 * Object touched by the latest move; handleSceneChange consumes it and leaves it null on every
	 * path.
	 */
	public static GameMap lastHitTarget;
	/**
	 * Non-null while an NPC touch event runs, and handleKeys ignores all input in that time.
	 */
	public static Npc activeEvent;
   /**
    * Returned by the getNpcId command.
    */
	/** Id of the NPC touched last. */
	public static short touchedNpcId;
	/**
	 * One-shot flag: the next checkTriggerAt opens cellScript at pendingEntry instead of scanning
	 * cells, then clears it.
	 */
	static boolean eventPending;
	/**
	 * Script file of the last cell trigger; a repeat of the same file reuses cellScript instead
	 * of creating a panel again.
	 */
    /**
     * Name of the last map-object script loaded into cellScript; checkCollision reloads only when
     * a touched object's name differs or cellScript is null.
     */
	static String cellScriptName = "";
   /**
    * hideEnemy sets this false and showEnemy sets it true. minusEnemyHp 100 passes it to
    * rebuildSprites.
    */
	public static boolean aiEnabled = true;
	public static boolean enemiesEnabled = true;
	public static boolean collisionEnabled = true;
	/** 暂停 */
	public static boolean paused;
	public static boolean hasExtraLayer;
	/**
	 * Holds short[4] rectangles, written by saveGame only when hasExtraLayer is set, preceded by
	 * their count.
	 */
   /**
    * Each element is a short[4] of pixel x, y, width and height, made from an inclusive tile
    * rectangle by setContinuance.
    */
    /**
     * Holds short[4] rectangles read as x, y, width, height; they are only consulted while
     * hasExtraLayer is true.
     */
	/** 子地图引导区域 */
	public static Vector continuanceRects;
	boolean dirtyFlag;
	public static ResourceTable objectDb;
	    /**
	     * Holds the active tasks as GameSaveData, matched by their id field; removeMission
	     * and setMissionNpc change this list directly.
	     */
   /**
    * repetitionTask appends a GameSaveData here. The list is created in the static block, so it is
    * never null when that command runs.
    */
    /**
     * Task list of GameSaveData records, keyed by their id field.
     */
	/** Task list. */
	public static Vector tasks = new Vector();
	/**
	 * updateActive raises shakeTimer each update; once it passes shakeDelay * 12 it resets, one
	 * shakeRepeats is spent and the view is offset by repeatShakeLength.
	 */
	public static short repeatShakeLength;
   /**
    * Also read as the remaining shake ticks: updateShake counts it down and clears shakeMode when
    * it reaches zero.
    */
	public static short shakeTimer;
	/** Repeated shakes still to come. */
	public static short shakeRepeats;
	public static byte shakeDelay;
	public static int shakeTicks = 0;
	/** Enemies are updated only while this is set (isEnemyRun). */
	public static boolean enemiesRun = true;
	/**
	 * While countdownRunning is set, countdownTicks rises once per update until it passes
	 * countdownMax * 12.
	 */
	    /**
	     * countdownTicks, countdownMax and countdownRunning are set together by setWantTime.
	     */
	public static short countdownTicks;
	public static short countdownMax;
	/** The death countdown is running. */
	public static boolean countdownRunning;
	/** 允许撤退 */
	public static boolean allowRetreat = true;
	public static short groupIndex;
    /**
     * Chooses the loading step that paintIdle runs: 1 calls applyLocalState and 2 calls
     * readSavedState.
     */
	public byte phase;
	public static Sprite annotationSprite;
	/**
	 * Source stream for readSavedState; its reads must follow the exact order in which the
	 * record was written.
	 */
	public static DataStream packetReader = null;
	public static String mapName;
	public static String mapTitle = "地图";
   /**
    * Starts at 10. Only setCameraSpeed changes it here, and it keeps just the low byte of the
    * script value.
    */
	/** 帧延迟 */
	    public static byte frameDelay = 10;
      // object variables
	    private static GameMap currentMap;
	    public static Panel cameraWaiter;
    /**
     * resetScene nulls every slot except those whose kind is 3; exitScene drops the whole array
     * first, so after an exit nothing survives.
     */
    /**
     * Rebuilt from scratch by rebuildSprites; slot 0 is always the player's and stays null when no
     * player is set.
     */
	    public static GameMap[] entities;
   /**
    * The reader is stored here by setBlackScreen when its final flag is true, and by npcVanish
    * when its first flag is false. In both cases setWaiting(false) is called on it first.
    */
	/** 活动任务 */
	    public static Panel activeTask;
   /**
    * setBldgTarget sets this to its reader when its flag is false and clears it when the flag is
    * true. It is left unchanged when the building id is not found.
    */
	    public static Panel arrivalScript;
      /**
       * Set whenever an emitter or bullet is added or removed, or an effect sprite slot is
       * emptied, so the drawing side knows the lists changed.
       */
	/**
	 * Asks flushPendingRemovals to call rebuildSprites even when no removal is queued.
	 */
	    public static boolean entitiesChanged;
	    public static Panel dialog;
	    /**
	     * Holds Integer task ids added by setOnlyMission; setMissionNpc will not create a new task
	     * for an id listed here.
	     */
	    public static Vector onlyMissionIds = new Vector();
	    public static boolean tempSaved;
	    /**
	     * The save slot used by saveTemp and delectTemp.
	     */
	    public static byte tempSlot = 3;
	    /**
	     * One byte per two-character cell of the addFire data string; fireStage and fireTimer are
	     * reset whenever it is rebuilt.
	     */
	    public static byte[] fireData;
   /**
    * Ticks until the next fireData entry is fired; it is set to 10 when a delayed hazard finishes
    * its last cycle.
    */
	    public static int fireTimer;
	    public static byte fireStage;
	    public static short currentLevelId = 0;
	    public static byte fireY = 0;
    /**
     * When false, dispatchState returns at once for every monster; resetState turns it back on.
     */
	/** 支持AI */
	    public static boolean behaviorEnabled = true;
    /**
     * Selects which row of attackPatterns updateRanged reads its attack stages from.
     */
	    public static byte attackPattern;
    /**
     * Starts true and is cleared by the first death seen in updateBehavior, so that death handling
     * runs only once.
     */
	    public static boolean cameraFollow = true;
	    /**
	     * setBossAiLevel sets this to null whenever it changes attackPattern.
	     */
      /**
       * The last monster the player hit, set by monsterAttack and applyActionHit.
       */
	/**
	 * Unit whose name and health bar are shown at the bottom; attackTimer counts the frames it has
	 * been shown.
	 */
	    static Monster bannerUnit;
	    /**
	     * hintY and hintX are pixel centres of a tile, set by setHintSite together with hasHint
	     * and hintBlink.
	     */
	    public short hintX;
	    public short hintY;
	    public short hintBlink;
	    public boolean hasHint;
	/** 摄像机行为 */
    /**
     * Chooses the target in updateCamera: 2 centres on currentMap and 1 centres on the cursor
     * tile. Any other value leaves the target at -1, which the clamp then raises to the lower map
     * edges.
     */
   private static byte cameraMode;
   /**
    * Tile column of the view target. setMapView, setToView and setViewToGrid set it, always
    * reading the row value first.
    */
      // short variables
   private static short cursorTileX;
   private static short cursorTileY;
   /**
    * Holds SpriteEntity objects such as buildings and boxes, which setBldg*, openBox, removeBldg
    * and dropProp look up by id.
    */
   private static Vector buildings = new Vector();
   /**
    * Trigger name that addTouchScript uses for every tile it registers. setTouchName must run
    * first; otherwise the name is the empty string set in the static block.
    */
	/**
	 * Written ahead of the script var groups and read back into this same field by loadTriggerCells.
	 */
    static String touchScriptName = "";
	/** 战斗连招数 */
	public static byte comboStep = 0;
	/** 连招动作 */
    /**
     * Skill ids that startAttack loads in turn, one per combo step, wrapping after the fourth.
     */
	public static short[] attackFrames = new short[] {13, 10, 3, 9};
   /**
    * Holds the most recent SkillEffect from playSkill, enemyPlaySkill or npcPlaySkill. Each new
    * skill replaces it. setSkillLayout edits whichever effect it holds.
    */
      /**
       * A single effect followed apart from the emitters list; it is cleared when inactive, when
       * its timecount runs out, or when updateActions removes the same object from emitters.
       */
   public static SkillEffect activeAction;
   public static boolean enemyAiRun = true;
   /**
    * Percentage threshold read by judgeEnemyHp. judgeEnemyCount and judgePlayerHpPercent below
    * hold the thresholds of judgeEnemyNum and judgePlayerHp, and both start at -1.
    */
   public static short judgeEnemyHpPercent;
   /**
    * Enemy-count threshold for the stage trigger; -1 means disarmed.
    */
    public static short judgeEnemyCount = -1;
   /**
    * Player HP percentage that enters the judgeScript panel; -1 means disarmed.
    */
    public static short judgePlayerHpPercent = -1;
   /**
    * Enemy chosen by judgeEnemyHp. It is null when the id matched nothing.
    */
   public static Monster targetUnit;
	/** 已通关 */
   public static boolean cleared;
   public static short difficultyScale;
   /**
    * Filled by setRepetitionId with its values in reverse order. setRepetitionSite draws random
    * ids from it and then sets it to null, so a new setRepetitionId is needed before the next draw
    * from it.
    */
   private static byte[] repetitionIds;
   /**
    * Per-instance memory of the first two non-zero ids drawn by setRepetitionSite. Once index 1 is
    * non-zero, later draws choose only between these two.
    */
   private short[] repetitionSlots = new short[2];
   /**
    * Set from addBossMoney. The three array pairs below are parallel: index i of a chance array
    * goes with index i of the matching item id array. Each add command replaces both arrays of
    * its pair.
    */
   /**
    * The boss loot fields below are read in parallel: each ItemIds[j] is dropped with chance
    * Chances[j] out of 1000, so each Chances array must be at least as long as its ItemIds array.
    */
   public short bossMoney;
   public byte[] bossPhysicItemIds;
   public byte[] bossWeaponItemIds;
   public byte[] bossRecoveryItemIds;
   public short[] bossPhysicChances;
   public short[] bossWeaponChances;
   public short[] bossRecoveryChances;
   /**
    * Script loaded by the judge* commands. Each load replaces the previous one.
    */
   private static Panel judgeScript;
    /**
     * updateBehavior clears it when a monster's health reaches zero and sets it when the mode 5
     * follow-up runs, which keeps that follow-up from repeating.
     */
    /**
     * Latch for the death handoff: it is set true when the handoff runs, so the handoff happens
     * once. updateAi and updateRanged clear it on every mode-0 tick, and all three methods clear
     * it on death.
     */
   public static boolean bossAlive;
   public static boolean hasBoss;
   public static boolean fadeIn;
   private boolean haveStar;
   /**
    * Black-screen settings written by setBlackScreen. The fade-out value is kept in screen-scaled
    * units.
    */
   public static boolean blackScreenOn;
   public static boolean blackScreenReady;
   public static short blackScreenTimer;
	/** 渐入渐出速度 */
	public static short blackScreenFadeIn = 3;
	/** 渐入渐出 */
	public static short blackScreenFadeOut = 50;
    public static boolean drawHud = true;
   /**
    * isHaveRMS appends a slot number to this prefix to build the record name it checks for.
    */
	/**
	 * Each save slot's record name is this prefix followed by the slot number, so slot 2 is stored
	 * under recordPrefix + 2.
	 */
   public static final String recordPrefix = new StringBuffer().append("record").append(GameScene.saveSuffix).toString();
    /**
     * Holds decimal strings of ids; resetScene parses each back to an int and releases the image
     * with that id.
     */
    static Vector imagesToRelease = new Vector();
	/** Ticks counted by updateShake. */
    public static int tickCount = 0;
   /**
    * Camera shake mode read by updateShake: 0 none, 1 vertical, 2 horizontal, 3 four-step circle,
    * 4 one-pixel diagonal jitter.
    */
    private static byte shakeMode = 0;
   /**
    * Shake amplitude in pixels, used only by shake modes 1 and 2.
    */
    public static byte shakeAmplitude;
    public static short shakeLength;
      /**
       * Created lazily by the first addEffect call that has a real sequence, so it stays null
       * until an effect is shown.
       */
    static Vector effectSprites = null;
    /**
     * Four x/y points around the player, rebuilt every frame by update.
     */
   /**
    * Four x,y points handed out in order to chasing monsters during one updateGameplay pass.
    */
    public static short[][] chasePoints = new short[4][2];
	/**
	 * Snapshot of the scene used while fadeIn is set; created on the first fade frame and dropped
	 * when the fade ends.
	 */
    public static Image backBuffer;
    /**
     * References to bag items; autoUseItems clears a slot when the item it points to is used
     * up.
     */
	/**
	 * Cached bag item for slots of type 1, so activation need not look the item up again.
	 */
    public static Actor[] slotItems = new Actor[4];
    Sprite djtsSprite;
    public static boolean flashOn;
    public static int flashEnd;
    public static int flashColor = 0;
	/**
	 * Entries queued for removal from enemies; flushPendingRemovals takes at most one per frame.
	 */
   private Vector removalQueue = new Vector();
   public int alertTick = 0;
      /**
       * Set to true when the player lands a critical hit in monsterAttack or is struck by a skill
       * effect in applyActionHit.
       */
      private boolean flashing;
      /**
       * Reset to 0 whenever the player takes a hit, from monsterAttack when the attacker is not
       * the player and from applyActionHit.
       */
      private byte attackCooldown;
      /**
       * Side of the square centred on a monster's home that monsterIdle treats as home; with 80,
       * the monster must stay within about 40 of homeX and homeY.
       */
      public static byte cellSize = (byte) 80;
      /**
       * Counts hits the player deals to enemyType 5 targets, so only every fifth one shows
       * floating damage text.
       */
      private byte hitCounter;
    /**
     * Cooldown threshold for monster.frameTick: an action may start only once frameTick reaches
     * this value. It starts at 30, and updateRanged sets it to 40 on every mode-0 tick.
     */
      public byte moveSpeed = (byte) 30;
      /**
       * Incremented instead of calling setMode(4) when the target is of a type that does not
       * flinch: enemyType 3 in monsterAttack, types 3 and 8 in applyActionHit.
       */
    /**
     * When this exceeds 10 (or 5 in updateMelee), it is zeroed and the boss skips straight to its
     * next action.
     */
      public static byte actionTimer;
      /**
       * Restarted at 0 every time the player hits something, together with bannerUnit.
       */
      static byte attackTimer;
    public String sayText;
    /**
     * Holds at most one SkillEffect at a time for updateBehavior; it is built when a cast starts,
     * cleared once it is no longer active, and cleared by resetState.
     */
    /**
     * The skill updateAi is currently casting; it stays non-null until the skill reports itself
     * inactive.
     */
    public static SkillEffect currentTask = null;
    /**
     * Column index into the active row of attackPatterns. updateAi and updateRanged wrap it with a
     * modulo after each read, while updateMelee only increments it.
     */
    public static byte patternIndex;
    /**
     * Lazily set to {4, 20} and indexed by monster.stage, so stage 0 loads skill 4 and stage 1
     * loads skill 20.
     */
    /**
     * Skill ids indexed by monster.stage, built on the first mode-3 tick for kind 3 or kind 4.
     * Because the field is static, whichever kind builds it first fixes the contents.
     */
    public static byte[] stageSkillIds;
    /**
     * Attack-stage patterns, built lazily by whichever of updateAi or updateRanged runs first.
     * Each row is a cyclic sequence of stage numbers.
     */
    static byte[][] attackPatterns;
    /**
     * Flat queue holding four entries per effect: the Sprite, then x, y and type as decimal
     * strings. Anything reading it must consume entries in groups of four.
     */
	// Groups of four entries: sprite, x, y, type
    public static Vector dropList = new Vector();
    /**
     * The values are read as x,y pairs: entries 2i and 2i+1 give reappear spot
     * i, which makes 8 spots.
     */
    public static short[] reappearSpots;
    private static short resetTimer;
    /**
     * Ticks left before the hidden updateAi boss picks a reappear spot, seeded from
     * TextUtil.randomRange(30, 50).
     */
    public short rageTimer;
    /**
     * In updateAi subState 1, false means the vanish animation is playing and true means the
     * return animation is playing.
     */
    public boolean retreating;
    static String[] tips;
    static byte tipIndex;
    public static String tipPrefix = "\u63091\u952e";
	/**
	 * While set, drawMapTitle shows the map-name banner; it clears itself after the banner has
	 * been fully open for more than 20 frames.
	 */
    public static boolean mapLoaded;
	public static int fadeStep;
	/**
	 * Binding type of each quick slot: 0 empty, 1 bag item, 2 skill. The matching slotIndexes
	 * entry holds the bag index or the MenuScreen2.skills index.
	 */
	/**
	 * Four entries each; saveState writes them interleaved, one press byte then one release byte
	 * per index.
	 */
	public static byte[] slotTypes = new byte[4];
	public static byte[] slotIndexes = new byte[4];
	public static boolean isCastleMap;
	public static short bannerWidth;
	public static short bannerHeight;
	public static byte bannerFrames;
	/**
	 * Particle positions, one {x, y} pair per slot. While a particle falls they are view-relative;
	 * after it lands they hold view position plus camera scroll.
	 */
	public static short[][] starPositions;
	/**
	 * In the particle code, one entry per slot holding the pixels that particle moves each frame,
	 * from minStarSpeed to minStarSpeed + 9.
	 */
	public static byte[] starSpeeds;
	/**
	 * Per-slot particle counter: zero or more is the distance fallen so far; -1 and -2 are the two
	 * splash frames; below -2 the slot is reset.
	 */
	public static short[] starCounters;
	/** 菜单按钮 */
	public static short[][] menuButtons = { { 0, (short) (GamePanel.screenHeight - 15) },
			{ 32, (short) (GamePanel.screenHeight - 2) },
			{ (short) (GamePanel.screenWidth - 30 - 32), (short) (GamePanel.screenHeight - 2) },
			{ (short) (GamePanel.screenWidth - 30), (short) (GamePanel.screenHeight - 15) } };
	public Sprite arrowSprite;
	/**
	 * One summary per save slot, so slot indices must stay in 0 to 3.
	 */
	public static String[] saveSummaries = new String[] { "", "", "", "" };
	public static Random random = new Random();
	/**
	 * Name of the record store that saveGame2 replaces and loadGame reads.
	 */
	public static final String recordStoreName = "rmsN" + saveSuffix;
	public static byte minStarSpeed = 10;
	public static byte windDirection = -1;
    public boolean ready;
    public String title;
    boolean dirty;
    public static int frameCounter = 0;
    public static boolean inputEnabled = true;
    public static byte lives = 3;
    private short[] pointBuffer = new short[2];
    private Vector localList = new Vector();
    public short counter;
    public static byte stage;
    public static byte difficulty;
    public byte delay = 30;
    public static boolean loading;
    public static SkillEffect pendingAction;
    public short timer;
    public boolean finished;
    public byte direction;
    private boolean waiting;
    private boolean skipped;
    Panel panel;
    public static int experience = 0;
    public static boolean mapOpen;
    public static short[][] routes;


	public void handleKeys() {
		// Input is taken only while the player has health left, is not in mode 3, 4 or 7, is not
		// held by landing, no NPC event is running and, when repeat is set, endTimer has reached 3.
		if (player.health > 0
				&& player.mode != 3
				&& player.mode != 7
				&& player.mode != 4
				&& !player.landing && activeEvent == null
				&& (!player.repeat || player.endTimer >= 3)) {
			// 等待列表中的按键来关闭对话
			if (awaitedKeys != null) {
				// Scans from the end so that removeElementAt does not shift entries still to be
				// visited; the break makes only the first matching key count per frame.
				for (int kx = awaitedKeys.size() - 1; kx >= 0; kx--) {
					int k = ((Integer) awaitedKeys.elementAt(kx)).intValue();
					if ((KeyState.keyState & k) != 0) {
						// In dialog mode each pressed key is crossed off the list; otherwise a
						// single match ends the wait at once, shows the dialog, releases image 44
						// and restores autoMove.
						if (requireAllKeys) {
							awaitedKeys.removeElementAt(kx);
						} else {
							if (keyWaiter != null) {
								keyWaiter.setVisible(true);
								keyWaiter = null;
							}
							awaitedKeys = null;
							annotationSprite = null;
							Painter.releaseImage(44);
							autoMove = savedAutoMove;
						}
						break;
					}
				}
				// In dialog mode the wait ends only once every awaited key has been removed.
				if (requireAllKeys) {
					if (awaitedKeys.size() == 0) {
						if (keyWaiter != null) {
							keyWaiter.setVisible(true);
							keyWaiter = null;
						}
						awaitedKeys = null;
					}
				} else {
					// A waiting dialog blocks all other input; a wrong key posts the reminder
					// unless it is already the newest text line, so holding a key does not stack
					// copies.
					if (keyWaiter != null) {
						if (KeyState.hasInput()) {
							int lineCount = GamePanel.textLines.size();
							if (lineCount > 0) {
								if (!((String) GamePanel.textLines
										.elementAt(lineCount - 1))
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
				// With neither canFly nor tempCanFly this key opens the note menu when
				// MenuScreen2.canBuy allows it; otherwise it toggles flight if mapCanFly is set,
				// else reports that the map forbids flying.
				if (KeyState.consume(4)) {
					if (keyOneEnabled) {
						if (!canFly && !tempCanFly) {
							if (MenuScreen2.canBuy) {
								GamePanel.showNoteMenu();
								MenuScreen2.startNote(9, -1);
							}
						} else if (mapCanFly) {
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
				if (player.mode == 2) {
					player.frameIndex = (byte) player.sprite.getFrame();
				} else {
					player.slideSteps = new short[6];
					player.frameIndex = 0;
					player.comboIndex = 0;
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
			player.landing = false;
			player.pendingHits = null;
			player.resetFacing(true);
		}

	}
	
	/**
	 * Picks up sprites that overlaps accepts, walking from the end so that removeSprite does not
	 * skip entries. Gold (type 4) is always eligible; a type 3 item becomes eligible when its
	 * itemId appears in an alert's item objectives, and when fromAttack holds, eligibility rests on
	 * overlaps alone. The first pickup of an item made eligible so, by a task or by fromAttack,
	 * ends the pass and returns true, so each such pickup reaches the tasks in a pass of its own.
	 */
	private boolean collectItems(boolean fromAttack) {
		// If the newest message is already a full-bag or gold-cap warning, nothing is tried and
		// false is returned.
		int count = messages.size();
		if (count > 0) {
			String hint = (String) messages.elementAt(count - 1);
			if (hint.equals("物品栏已满") || hint.equals("金钱已上限")) {
				return false;
			}
		}

		int spriteCount = sprites.size();

		for (int k = spriteCount - 1; k >= 0; k--) {
			Actor item = (Actor) sprites.elementAt(k);
			boolean wanted = fromAttack;

			if (item.type == 3 && !fromAttack) {
				count = tasks.size();
				for (int i = 0; i < count; i++) {
					GameSaveData data = (GameSaveData) tasks
							.elementAt(i);
					for (int j = 0; j < data.itemCount; j++) {
						if (data.itemIds[j] == item.itemId) {
							wanted = true;
							break;
						}
					}
				}
			}

			if ((item.type == 4 || wanted)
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
					if (wanted) {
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
	 * Appends msg and grows messageTimers by one, copying the old bytes; with two messages already
	 * present, messageTimers becomes length 3 and ends in 3.
	 */
	public static void addMessage(String msg) {
		messages.addElement(msg);
		byte buff[] = messageTimers;
		messageTimers = new byte[messages.size()];
		System.arraycopy(buff, 0, messageTimers, 0, buff.length);
		messageTimers[messageTimers.length - 1] = (byte) messages.size();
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
				if (s.state != SpriteEntity.STATE_ATTACK) {
					if (s.state == SpriteEntity.STATE_IDLE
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
					// touchedNpcId takes the NPC's id even when its touch event runs nothing.
					touchedNpcId = npc.id;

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
		// collisionDirection as its count of pixels moved. It starts with moved set again, so a
		// blocked horizontal step does not stop it; moved ends false if either pass was blocked.
		if (dy != 0) {
			boolean movedX = obj.moved;
			obj.moved = true;
			collisionDirection = 0;
			while (collisionDirection < Math.abs(dy)) {
				int stepY = Math.min(Math.abs(dy) - collisionDirection, 4);
				int directionY = dy > 0 ? 0 : 1;
				int blockedIndex = directionY == 0 ? 1 : 0;
				if (obj.collides
						&& !checkCollision(x - halfWidth,
								(y - height)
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
			obj.moved &= movedX;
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
		if (eventPending && cellScript != null) {
			eventPending = false;
			resetState2();
			cellScript.open(pendingEntry);
			return true;
		}
		int elemCount;
		int k;
		if (gameState != 0) {
			elemCount = triggerCells.size();

			int bestX = -1;
			int bestY = -1;
			// Entries give 16-pixel grid cells: cell (3, 5) covers pixels 48 to 63 by 80 to 95 and
			// is tested against a player-sized box whose feet are at (x, y); the first overlapping
			// entry wins.
			for (k = 0; k < elemCount; k += 4) {
				int px = ((Integer) triggerCells.elementAt(k + 1))
								.intValue() * 16;
				int py = ((Integer) triggerCells.elementAt(k + 2))
								.intValue() * 16;

				if (TextUtil.intersects(
						x - player.width / 2,
						y - player.height, player.width,
						player.height, px, py,
						16,
						16)) {
					String s = (String) triggerCells
							.elementAt(k);
					if (!cellScriptName.equals(s)
							|| cellScript == null) {
						cellScript = Painter
								.loadScript(s, this);

						cellScriptName = s;
					}

					if (cellScript != null) {
						resetState2();

						cellScript.open((String) triggerCells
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
			if (shakeRepeats > 0) {
				shakeTimer++;

				// With shakeDelay 2 a shake fires every 25 updates, because the timer has to
				// exceed 24.
				if (shakeTimer > shakeDelay * 12) {
					shakeTimer = 0;
					shakeRepeats--;

					setViewOffset(1, 2, repeatShakeLength);
				}
			}
			// 倒计时结束时玩家死亡
			if (countdownRunning) {
				countdownTicks++;

				// With countdownMax 10 the label shows 10 minus whole 12-tick units passed,
				// reaching 0 at tick 120; tick 121 kills the player.
				if (countdownTicks > countdownMax * 12) {
					countdownRunning = false;

					// Health drops by its full maximum, the mode becomes 5 and retreat is
					// disabled.
					player.changeHealth(-player.maxHealth);
					player.mode = 5;
					allowRetreat = false;
					player.vulnerable = false;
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
	 * format, so a change here must be matched by the reader. One boolean is savedEnemiesRun or
	 * enemiesRun depending on GamePanel.mapStateSaved, and the rectangle list follows only when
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

			ds.writeShort(limitLeft);
			ds.writeShort(limitTop);
			ds.writeShort(limitRight);
			ds.writeShort(limitBottom);
			ds.writeShort(player.x);
			ds.writeShort(player.y);
			ds.writeByte(player.direction);
			ds.writeBoolean(player.flyHigh);

			saveAllObjects(ds);

			ds.writeBoolean(tempCanFly);
			ds.writeBoolean(mapCanFly);
			ds.writeBoolean(aiEnabled);
			ds.writeBoolean(canAttack);
			ds.writeBoolean(MenuScreen2.canSave);
			ds.writeUTF(Settings.value);

			if (GamePanel.mapStateSaved) {
				ds.writeBoolean(GamePanel.savedEnemiesRun);
			} else {
				ds.writeBoolean(enemiesRun);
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

			ds.writeByte(toningOffset);

			ds.writeUTF(GamePanel.musicPath);

			ds.writeBoolean(countdownRunning);
			ds.writeShort(shakeRepeats);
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

			int pick = TextUtil.randomInt(args.length);

			System.out.println("loadEnemyid   "+args[pick]);
			enemy.loadEnemy(Integer.parseInt(args[pick]));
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
					enemy2.loadEnemy(Integer.parseInt(args[pick]));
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


/*
 * Runs named script commands against game state that is shared through static fields: camera
 * limits, the player, the NPC and enemy lists, the task list, the fire pattern and the
 * countdown. For each name, handle reads its arguments from the command object in a fixed
 * order, so the order of the readInt, readString and readBoolean calls in each branch sets the
 * argument layout a script must use. Query commands push their answer back onto the same command.
 * Names not handled here go to runCommand. Most grid arguments are tiles 16 pixels wide.
 */
// Runs one script command by its name; its arguments are read from the command, last one first.
public void handle(Panel command, String name){
        if (name.equals("addArrow")) {
                // Converts tile arguments to pixels in the same way as saveEvent: the second
                // argument becomes (n + 1) * 16 and the third n * 16 + 8, so 2 and 5 give 48 and
                // 88. addArrowXY passes pixel values unchanged.
                addDoor(command.readInt(), (command.readInt() + 1) * 16, command.readInt() * 16 + 8);
        } else if (name.equals("addArrowXY")) {
                addDoor(command.readInt(), command.readInt(), command.readInt());
        } else if (name.equals("setNowCamera")) {
                // Takes the limits from the camera's current scroll position plus the screen size;
                // setOldCamera resets them to the camera's full pixel size from origin 0.
                limitBottom = (short) (camera.getScrollY() + GamePanel.screenHeight);
                limitRight = (short) (camera.getScrollX() + GamePanel.screenWidth);
                limitTop = (short) camera.getScrollY();
                limitLeft = (short) camera.getScrollX();
        } else if (name.equals("setOldCamera")) {
                limitBottom = camera.pixelHeight;
                limitRight = camera.pixelWidth;
                limitTop = 0;
                limitLeft = 0;
        } else if (name.equals("addNpcSprite")) {
                String imagePath = command.readString();
                String spritePath = command.readString();
                Npc npc = (Npc) findById(command.readInt(), npcs);
                if (npc != null) {
                        npc.shadowSprite = Painter.loadSprite(spritePath, imagePath);
                }
        } else if (name.equals("bossCartoon")) {
                // Reads the mode value before the enemy id; an unknown id makes the whole
                // command do nothing.
                int mode = command.readInt();
                Monster enemy = (Monster) findById(command.readInt(), enemies);
                if (enemy != null) {
                        enemy.mode = (byte) mode;
                        enemy.phase = 0;
                        // Keeps the command in arrivalScript and calls setWaiting(false) on it, then
                        // turns enemy updates and boss behaviour back on.
                        arrivalScript = command;
                        command.setWaiting(false);
                        enemiesRun = true;
                        behaviorEnabled = true;
                }
        } else if (name.equals("getPlayerLevel")) {
                command.pushInt(player.level);
        } else if (name.equals("setPlayerLevel")) {
                player.levelUpTo(command.readInt());
                player.levelUpPending = true;
        } else if (name.equals("saveEvent")) {
                // Moves the player to the given tile only while saveGame runs, then puts the old
                // position back, so the save records that spot. The first argument is the row (row
                // 4 gives y = 80) and the second the column (column 3 gives x = 56).
                short savedX = player.x;
                short savedY = player.y;
                player.y = (short) ((command.readInt() + 1) * 16);
                player.x = (short) (command.readInt() * 16 + 8);
                saveGame();
                player.x = savedX;
                player.y = savedY;
        } else if (name.equals("removeEvent")) {
                paused = false;
                // Clears paused and drops the "event" snapshot that is kept in memory through
                // DataStream.
                DataStream.discard("event");
        } else if (name.equals("loadEvent")) {
                // The command is kept in dialog before beginEventLog runs, and setWaiting(false) is
                // called on it afterwards.
                dialog = command;
                beginEventLog();
                command.setWaiting(false);
        } else if (name.equals("clearEnemy")) {
                // -1 removes every enemy; any other value removes only enemies of that
                // enemyType.
                int enemyType = command.readInt();
                if (enemyType == -1) {
                        enemies.removeAllElements();
                } else {
                        // Walks backwards so that removing an element does not move the elements
                        // that are still to be checked.
                        for (int index = enemies.size() - 1; index >= 0; index--) {
                                if (((Monster) enemies.elementAt(index)).enemyType == enemyType) {
                                        enemies.removeElementAt(index);
                                }
                        }
                        // Type 2 also removes all bullets.
                        if (enemyType == 2) {
                                bullets.removeAllElements();
                        }
                }
                entitiesChanged = true;
        } else if (name.equals("setWantTime")) {
                setWantTime(command.readInt());
        } else if (name.equals("setBossAiLevel")) {
                attackPattern = (byte) command.readInt();
                bannerUnit = null;
        } else if (name.equals("setEnemyState")) {
                int mode = command.readInt();
                int phase = command.readInt();
                Monster enemy = (Monster) findById(command.readInt(), enemies);
                if (enemy != null) {
                        enemy.phase = (byte) phase;
                        enemy.mode = (byte) mode;
                } else {
                        // The message says that no enemy has this id.
                        System.out.println("没有此ID敌人");
                }
        } else if (name.equals("setRunBoss")) {
                // The boolean turns boss behaviour on or off; bossCartoon turns it back on.
                behaviorEnabled = command.readBoolean();
        } else if (name.equals("addMission")) {
                String hint = command.readString();
                String title = command.readString();
                // The strings are read in reverse of the order addTaskEntry takes them, and the
                // task id is read last.
                addTaskEntry(command.readInt(), title, hint);
        } else if (name.equals("setHintSite")) {
                hintY = (short) (command.readInt() * 16 + 8);
                hintX = (short) (command.readInt() * 16 + 8);
                hasHint = true;
                // Sets hintBlink to 20 every time a hint position is set.
                hintBlink = 20;
        } else if (name.equals("removeMission")) {
                // Removes only the first task whose id matches, then returns, so the loop
                // never runs on over the shortened list.
                int taskId = command.readInt();
                int count = tasks.size();
                for (int index = 0; index < count; index++) {
                        GameSaveData task = (GameSaveData) tasks.elementAt(index);
                        if (task.id == taskId) {
                                // A task npcId of 0 means no NPC is linked, so no bubble is
                                // cleared.
                                if (task.npcId != 0) {
                                        Npc npc = (Npc) findById(task.npcId, npcs);
                                        if (npc != null) {
                                                npc.setBubble(null);
                                        }
                                }
                                tasks.removeElementAt(index);
                                return;
                        }
                }
        } else if (name.equals("missionIsOver")) {
                // Pushes the result of isTaskComplete for the task that findTask returns.
                command.pushBoolean(isTaskComplete(findTask(command.readInt())));
        } else if (name.equals("setMissionFinish")) {
                boolean done = command.readBoolean();
                int taskId = command.readInt();
                GameSaveData task = findTask(taskId);
                if (task != null) {
                        task.finished = done;
                } else {
                        // Logs that the task has already been deleted, followed by its id; nothing
                        // else changes.
                        System.out.println(new StringBuffer().append("任务已删除  ").append(taskId).toString());
                }
        } else if (name.equals("setMissionLabel")) {
                String label = command.readString();
                int taskId = command.readInt();
                GameSaveData task = findTask(taskId);
                if (task != null) {
                        task.finished = false;
                        // The label is split on '|': one part sets hint; two set hint and url;
                        // three set title, playerName and hint; four or more also set url, and
                        // parts after the fourth are ignored. A playerName of "无" is stored as an
                        // empty string.
                        String[] parts = TextUtil.split(label, '|');
                        if (parts.length == 1) {
                                task.hint = label;
                        } else if (parts.length == 2) {
                                task.hint = parts[0];
                                task.url = parts[1];
                        } else if (parts.length == 3) {
                                task.title = parts[0];
                                if (parts[1].equals("无")) {
                                        task.playerName = "";
                                } else {
                                        task.playerName = parts[1];
                                }
                                task.hint = parts[2];
                        } else {
                                task.title = parts[0];
                                if (parts[1].equals("无")) {
                                        task.playerName = "";
                                } else {
                                        task.playerName = parts[1];
                                }
                                task.hint = parts[2];
                                task.url = parts[3];
                        }
                        // Resets the task's counters and record arrays before the markers in the
                        // new hint rebuild them, so earlier records never survive a relabel.
                        task.eventCount = 0;
                        task.itemCount = 0;
                        task.eventCodes = (byte[][]) null;
                        task.eventProgress = null;
                        task.eventTargets = null;
                        task.itemIds = null;
                        task.itemProgress = null;
                        task.itemTargets = null;
                        // Markers in the hint text ('#', '@', '*') carry the task's record data as two-digit numbers.
                        String hintText = task.hint;
                        int length = hintText.length();
                        // Markers in the last four characters are never scanned. A non-digit where
                        // a number is expected makes Integer.parseInt throw NumberFormatException.
                        for (int index = 0; index < length - 4; index++) {
                                if (hintText.charAt(index) == '#') {
                                        // A '#' marker is a one-digit count, that many two-digit
                                        // bytes, one separator character and a two-digit value.
                                        // For example "#20510,07" gives bytes {5, 10} and value 7,
                                        // and the index moves past the whole marker.
                                        int count = Integer.parseInt(hintText.substring(index + 1, index + 2));
                                        byte[] bytes = new byte[count];
                                        for (int bitIndex = 0; bitIndex < count; bitIndex++) {
                                                bytes[bitIndex] = (byte) Integer.parseInt(hintText.substring(index + 2 + bitIndex * 2, index + 4 + bitIndex * 2));
                                        }
                                        addTaskDataRecord(task, bytes, Integer.parseInt(hintText.substring(index + 3 + count * 2, index + 5 + count * 2)));
                                        index += 5 + count * 2;
                                } else if (hintText.charAt(index) == '@') {
                                        // An '@' marker is two digits, one separator and two more
                                        // digits, for example "@03,12" gives 3 and 12. The first
                                        // number goes to addTaskByteRecord's first parameter.
                                        addTaskByteRecord(task, Integer.parseInt(hintText.substring(index + 1, index + 3)), Integer.parseInt(hintText.substring(index + 4, index + 6)));
                                        index += 6;
                                } else if (hintText.charAt(index) == '*') {
                                        // A '*' marker is two digits, for example "*04", and adds
                                        // a data record holding the single byte 0 with that
                                        // number.
                                        int count = Integer.parseInt(hintText.substring(index + 1, index + 3));
                                        addTaskDataRecord(task, new byte[]{0}, count);
                                        index += 3;
                                }
                        }
                } else {
                        System.out.println(new StringBuffer().append("任务已删除  ").append(taskId).toString());
                }
        } else if (name.equals("setOnlyMission")) {
                // Only ids listed here are kept from being created as new tasks by setMissionNpc.
                onlyMissionIds.addElement(new Integer(command.readInt()));
        } else if (name.equals("addMissionEnemy")) {
                int count = command.readInt();
                int enemyId = command.readInt();
                GameSaveData task = findTask(command.readInt());
                if (task != null) {
                        // The enemy value is stored as a one-byte array, and the task id comes
                        // last in the arguments.
                        addTaskDataRecord(task, new byte[]{(byte) enemyId}, count);
                }
        } else if (name.equals("addMissionProp")) {
                int count = command.readInt();
                int itemId = command.readInt();
                GameSaveData task = findTask(command.readInt());
                if (task != null) {
                        addTaskByteRecord(task, itemId, count);
                }
        } else if (name.equals("setMissionNpc")) {
                int npcId = command.readInt();
                int taskId = command.readInt();
                // If the task already exists, the bubble of its old NPC is cleared and the task
                // moves to the new NPC id.
                GameSaveData task = findTask(taskId);
                if (task != null) {
                        Npc npc = (Npc) findById(task.npcId, npcs);
                        if (npc != null) {
                                npc.setBubble(null);
                        }
                        task.npcId = (byte) npcId;
                } else {
                        // If there is no such task, a new one is appended to tasks with id
                        // set to the task id and npcId set to the NPC id, unless that id was
                        // listed by setOnlyMission.
                        int count = onlyMissionIds.size();
                        for (int index = 0; index < count; index++) {
                                if (((Integer) onlyMissionIds.elementAt(index)).intValue() == taskId) {
                                        return;
                                }
                        }
                        GameSaveData newTask = new GameSaveData();
                        newTask.id = (byte) taskId;
                        newTask.npcId = (byte) npcId;
                        tasks.addElement(newTask);
                }
        } else if (name.equals("setMissionPlayerLevel")) {
                int level = command.readInt();
                GameSaveData task = findTask(command.readInt());
                if (task != null) {
                        task.triggerLevel = (byte) level;
                        // Besides the task's triggerLevel, the value also sets GamePanel.stage.
                        GamePanel.stage = (byte) level;
                }
        } else if (name.equals("setMissionScript")) {
                String script = command.readString();
                GameSaveData task = findTask(command.readInt());
                if (task != null) {
                        task.finishScript = script;
                }
        } else if (name.equals("addFire")) {
                String data = command.readString();
                fireY = (byte) command.readInt();
                currentLevelId = (short) command.readInt();
                int length = data.length();
                // The data is read in two-character cells: a cell starting with '+' gets a random
                // value built as tens plus units (for example 3 and 2 give 32), and any other cell
                // is parsed as a two-digit number.
                fireData = new byte[length / 2];
                for (int index = 0; index < length; index += 2) {
                        if (data.substring(index, index + 1).equals("+")) {
                                fireData[index / 2] = (byte) (TextUtil.randomRange(2, 4) * 10 + TextUtil.randomRange(1, 5));
                        } else {
                                fireData[index / 2] = (byte) Integer.parseInt(data.substring(index, index + 2));
                        }
                }
                fireStage = 0;
                // Restarts the fire sequence at stage 0 with a timer of 10.
                fireTimer = 10;
        } else if (name.equals("setIsSave")) {
                MenuScreen2.canSave = command.readBoolean();
        } else if (name.equals("getIsSave")) {
                command.pushBoolean(MenuScreen2.canSave);
        } else if (name.equals("saveTemp")) {
                // Works like saveEvent but saves into tempSlot and sets tempSaved, which
                // delectTemp clears after clearing that slot.
                short savedX = player.x;
                short savedY = player.y;
                player.y = (short) ((command.readInt() + 1) * 16);
                player.x = (short) (command.readInt() * 16 + 8);
                saveGame(tempSlot);
                player.x = savedX;
                player.y = savedY;
                tempSaved = true;
        } else if (name.equals("delectTemp")) {
                clearSave(tempSlot);
                tempSaved = false;
        } else if (name.equals("setCamera")) {
                // All four arguments are tiles and are scaled by 16 to pixels, in the order
                // limitBottom, limitRight, limitTop, limitLeft.
                limitBottom = (short) (command.readInt() * 16);
                limitRight = (short) (command.readInt() * 16);
                limitTop = (short) (command.readInt() * 16);
                limitLeft = (short) (command.readInt() * 16);
        } else if (name.equals("setCanAttack")) {
                canAttack = command.readBoolean();
        } else if (name.equals("setMachinery")) {
                int extraAction = command.readInt();
                int attackAction = command.readInt();
                int returnAction = command.readInt();
                int spareId = command.readInt();
                Monster target = null;
                // Searches from the end, so among enemies with the same mark value the last one
                // added is used.
                for(int index = enemies.size() - 1; index >= 0; --index) {
                    Monster candidate = (Monster)enemies.elementAt(index);
                    if (candidate.mark == spareId) {
                        target = candidate;
                        break;
                    }
                }
                if (target == null) {
                    // Shows a message with the id that was not found and makes no move.
                    GamePanel.showMessage("setEnemyCartoon wrong:" + spareId);
                    return;
                }
                // The arguments are passed to setMoveTarget in reverse order of reading.
                target.setMoveTarget(returnAction, attackAction, extraAction);
        } else if (name.equals("searchWay")) {
                int y = command.readInt();
                int x = command.readInt();
                player.chasing = true;
                // The two arguments are passed in swapped order; the command is kept in activeTask
                // after setWaiting(false) is called on it.
                player.setTargetPos(x, y);
                player.setMode(40);
                command.setWaiting(false);
                activeTask = command;
        } else if (name.equals("setNpcLayout")) {
                int layer = command.readInt();
                Npc npc = (Npc) findById(command.readInt(), npcs);
                if (npc != null) {
                        npc.hasLayout = true;
                        npc.layoutIndex = (short) layer;
                }
        } else if (name.equals("setPlayerLayout")) {
                int layer = command.readInt();
                if (layer == -1) {
                        // -1 turns the player's layout off, but -1 is still stored as layoutIndex.
                        player.hasLayout = false;
                } else {
                        player.hasLayout = true;
                }
                player.layoutIndex = (short) layer;
        } else if (name.equals("setNpcCollision")) {
                int height = command.readInt();
                int width = command.readInt();
                Npc npc = (Npc) findById(command.readInt(), npcs);
                if (npc != null) {
                        // The first argument becomes the collision height and the second the
                        // width; the NPC id is read last.
                        npc.width = (short) width;
                        npc.height = (short) height;
                }
        } else if (name.equals("setMultiple")) {
                // Sets the static rewardMultiple shared by all Monster objects.
                Monster.rewardMultiple = (byte) command.readInt();
        } else if (name.equals("isDemo")) {
                demoMode = command.readBoolean();
        } else if (name.equals("runMissionScript")) {
                checkTaskTrigger(command.readInt());
        } else {
                runCommand(command, name);
        }
}
/**
 * A time of 0 clears the countdown: the limit becomes 0 and countdownRunning false. Any other value
 * becomes the limit, cut to a short so it wraps above 32767, and sets countdownRunning true. Both
 * paths restart the tick count at 0.
 */
private void setWantTime(int time) {
        if(time == 0) {
            countdownMax = 0;
            countdownRunning = false;
            countdownTicks = 0;
        } else {
            countdownMax = (short)time;
            countdownRunning = true;
            countdownTicks = 0;
        }


    }

/*
 * Runs map-scene script commands: runCommand matches a command name, reads that command's
 * arguments from a Panel reader in a fixed order, and then changes the shared static scene state
 * (player, the npc, enemy and building vectors, camera, control and black-screen flags) or calls
 * scene helpers of this class. Query commands answer through reader.writeResult or
 * reader.writeBoolean. Some commands call setWaiting(false) on the reader and keep it in
 * arrivalScript, activeTask or keyWaiter for later use. Tile arguments become pixels at 16
 * pixels per tile: x = col*16+8 (tile centre) and y = (row+1)*16 (tile bottom). A static
 * initializer sets the defaults that commands later overwrite.
 */

   // Executes one script command; its arguments are read from the reader, last one first.
   private void runCommand(Panel reader, String cmd) {
      // An unknown command name matches no branch, reads no arguments and changes nothing. For
      // addBldg the script gives values in the reverse order of addEntity's parameters, so they
      // are read into locals and passed backwards, with the last value read going first.
      if(cmd.equals("addBldg")) {
         int solidDelay = reader.readInt();
         int startState = reader.readInt();
         int y = reader.readInt();
         int x = reader.readInt();
         String script = reader.readString();
         String imagePath = reader.readString();
         String spritePath = reader.readString();
         int id = reader.readInt();
         this.addEntity(SpriteEntity.STATE_HURT, id, spritePath, imagePath, script, x, y, startState, solidDelay);
      } else if(cmd.equals("addGoods")) {
         // The first value is the tile row and the second is the column. Row 2, column 3 gives a
         // position of (56, 56): y=(2+1)*16 and x=3*16+8. The fourth value is passed as
         // createItem's first argument and the third as its second.
         int py = (reader.readInt() + 1) * 16;
         int px = reader.readInt() * 16 + 8;
         int itemId = reader.readInt();
         Actor item = Actor.createItem(reader.readInt(), itemId, 0);
         // The position is set through setPosition and also copied into x/y, so both hold
         // the same pixel point.
         item.setPosition(px, py);
         item.x = (short)px;
         item.y = (short)py;
         this.addSprite(item);
      } else if(cmd.equals("isMinusMp")) {
         TextUtil.minusEnabled = reader.readBoolean();
      } else if(cmd.equals("setBldgTarget")) {
         // The id is read last, so all arguments are used up even when no building matches. A
         // match gets x as targetX, y as targetY, and speed as both velX and velY.
         boolean noWait = reader.readBoolean();
         int speed = reader.readInt();
         int y = reader.readInt();
         int x = reader.readInt();
         SpriteEntity entity = (SpriteEntity)findById(reader.readInt(), buildings);
         if(entity != null) {
            entity.state = SpriteEntity.STATE_JUMP;
            entity.targetX = (short)x;
            entity.targetY = (short)y;
            entity.velX = (byte)speed;
            entity.velY = (byte)speed;
            if(!noWait) {
               reader.setWaiting(false);
               arrivalScript = reader;
            } else {
               arrivalScript = null;
            }
         }
      } else if(cmd.equals("menuIsBack")) {
         MenuScreen2.inputEnabled = reader.readBoolean();
      } else if(cmd.equals("setHaveStar")) {
         this.haveStar = reader.readBoolean();
      } else if(cmd.equals("removeEnemy")) {
         removeSprite(findById(reader.readInt(), enemies));
      } else if(cmd.equals("addFireArea")) {
         // Columns colFrom..colTo and rows rowFrom..rowTo form an inclusive tile rectangle. For
         // example, colFrom=2 and colTo=4 give width 3, so there is one entity per tile. If an end
         // is below its start, width or height is zero or less and nothing is added.
         int solidDelay = reader.readInt();
         int startState = reader.readInt();
         int rowTo = reader.readInt();
         int colTo = reader.readInt();
         int rowFrom = reader.readInt();
         int colFrom = reader.readInt();
         String imagePath = reader.readString();
         String spritePath = reader.readString();
         int id = reader.readInt();
         int width = colTo + 1 - colFrom;
         int height = rowTo + 1 - rowFrom;
         for(int row = 0; row < height; ++row) {
            for(int col = 0; col < width; ++col) {
               int px = (colFrom + col) * 16 + 8;
               int py = (rowFrom + row + 1) * 16;
               // A solidDelay of -1 means each entity uses its own tile's pixel y as the last
               // addEntity argument. Any other value is passed unchanged to every tile.
               int tileSolidDelay = solidDelay;
               if(solidDelay == -1) {
                  tileSolidDelay = py;
               }
               this.addEntity(SpriteEntity.STATE_HURT, id, spritePath, imagePath, "", px, py, startState, tileSolidDelay);
            }
         }
      } else if(cmd.equals("setRepetitionSite")) {
         // For each entry the three values are stored in slots from the end backwards. addSprite
         // therefore gets the third value read first. With a count of 0, nothing is spawned, but
         // cleared is still set and repetitionIds is still cleared.
         cleared = true;
         int[] slots = new int[3];
         int count = reader.readInt();
         for(int k = 0; k < count; ++k) {
            slots[2] = reader.readInt();
            slots[1] = reader.readInt();
            slots[0] = reader.readInt();
            short id;
            // For example, with repetitionIds {5,7}: the first draw of 7 fills slot 0, and the
            // next draw of 5 fills slot 1. From then on only 7 or 5 can be drawn. A drawn id of 0
            // is never recorded, because 0 marks an empty slot.
            if(this.repetitionSlots[1] != 0) {
               id = this.repetitionSlots[TextUtil.randomInt(this.repetitionSlots.length)];
            } else {
               // While slot 1 is still empty, repetitionIds must already be set by
               // setRepetitionId, because this line reads it.
               id = repetitionIds[TextUtil.randomInt(repetitionIds.length)];
            }
            if(this.repetitionSlots[0] == 0) {
               this.repetitionSlots[0] = (short)id;
            } else if(this.repetitionSlots[1] == 0) {
               this.repetitionSlots[1] = (short)id;
            }
            this.addSprite(id, 0, slots[0], slots[1], slots[2], true);
         }
         repetitionIds = null;
      } else if(cmd.equals("setRepetitionId")) {
         int count = reader.readInt();
         // Filling from the last index means the first value read ends up last. The inputs a, b, c
         // are stored as {c, b, a}.
         repetitionIds = new byte[count];
         for(int i = count - 1; i >= 0; --i) {
            repetitionIds[i] = (byte)reader.readInt();
         }
      } else if(cmd.equals("setRepetition")) {
         difficultyScale = (short)reader.readInt();
      } else if(cmd.equals("repetitionTask")) {
         GameSaveData record = new GameSaveData();
         record.hint = reader.readString();
         String data = record.hint;
         // The scan stops four characters before the end, so an entry marker in the last four
         // characters is never read. A non-numeric field in an entry makes Integer.parseInt throw
         // NumberFormatException, which leaves runCommand.
         int length = data.length();
         // '#', '@' and '*' start the task entries embedded in the hint text
         for(int idx = 0; idx < length - 4; ++idx) {
            if(data.charAt(idx) == 35) {
               // A '#' entry is: the count n, then n two-digit bytes, then one separator
               // character, then a two-digit number. Example "#21234x56": n=2, bytes 12 and 34,
               // number 56. The index jump plus the loop's ++ resumes the scan at index 10, one
               // character past the entry.
               int n = Integer.parseInt(data.substring(idx + 1, idx + 2));
               byte[] bytes = new byte[n];
               for(int k = 0; k < n; ++k) {
                  bytes[k] = (byte)Integer.parseInt(data.substring(idx + 2 + k * 2, idx + 4 + k * 2));
               }
               addTaskDataRecord(record, bytes, Integer.parseInt(data.substring(idx + 3 + n * 2, idx + 5 + n * 2)));
               idx += 5 + n * 2;
            } else if(data.charAt(idx) == 64) {
               // An '@' entry is two two-digit numbers separated by one character. The jump of 6
               // plus the loop's ++ skips one more character after the entry.
               addTaskByteRecord(record, Integer.parseInt(data.substring(idx + 1, idx + 3)), Integer.parseInt(data.substring(idx + 4, idx + 6)));
               idx += 6;
            } else if(data.charAt(idx) == 42) {
               // A '*' entry is a three-digit number, recorded with a single zero byte. The scan
               // then resumes two characters past the marker's last digit.
               int n = Integer.parseInt(data.substring(idx + 1, idx + 4));
               addTaskDataRecord(record, new byte[]{0}, n);
               idx += 4;
            }
         }
         // The finish script comes after the hint in the argument order. id is set to -1
         // before the record is queued in tasks.
         record.finishScript = reader.readString();
         record.id = -1;
         tasks.addElement(record);
      } else if(cmd.equals("mapToning")) {
         toningOffset = (byte)reader.readInt();
      } else if(cmd.equals("setContinuance")) {
         int rowTo = reader.readInt();
         int colTo = reader.readInt();
         int rowFrom = reader.readInt();
         int colFrom = reader.readInt();
         // The tile rectangle is inclusive, like addFireArea. For colFrom=2, rowFrom=1, colTo=5 and
         // rowTo=3 the stored pixel rectangle is {32, 16, 64, 48}.
         int width = colTo + 1 - colFrom;
         int height = rowTo + 1 - rowFrom;
         hasExtraLayer = true;
         short[] coords = new short[4];
         coords[0] = (short)(colFrom * 16);
         coords[1] = (short)(rowFrom * 16);
         coords[2] = (short)(width * 16);
         coords[3] = (short)(height * 16);
         if(continuanceRects == null) {
            continuanceRects = new Vector();
         }
         continuanceRects.addElement(coords);
      } else if(cmd.equals("addBossBox")) {
         // Unlike addBox, the position is used as raw pixels with no tile conversion. The
         // collision size is taken from entries 2 and 3 of the loaded sprite's hitbox.
         int y = reader.readInt();
         int x = reader.readInt();
         String imagePath = reader.readString();
         String spritePath = reader.readString();
         int id = reader.readInt();
         SpriteEntity entity = new SpriteEntity(this, id);
         entity.setPosition(x, y);
         entity.state = SpriteEntity.STATE_DEAD;
         entity.sprite = Painter.loadSprite(spritePath, imagePath);
         short[] coords = entity.sprite.getHitbox();
         entity.width = coords[2];
         entity.height = coords[3];
         entity.priority = 1;
         this.addGadget(entity);
      } else if(cmd.equals("addBossMoney")) {
         this.bossMoney = (short)reader.readInt();
      } else if(cmd.equals("addBossPhysic")) {
         // The count comes first, then count pairs of (chance, item id). A count of 0 leaves empty
         // arrays, and a negative count makes the array allocation throw.
         int count = reader.readInt();
         this.bossPhysicChances = new short[count];
         this.bossPhysicItemIds = new byte[count];
         for(int idx = 0; idx < count; ++idx) {
            this.bossPhysicChances[idx] = (short)reader.readInt();
            this.bossPhysicItemIds[idx] = (byte)reader.readInt();
         }
      } else if(cmd.equals("addBossWeapon")) {
         int count = reader.readInt();
         this.bossWeaponItemIds = new byte[count];
         this.bossWeaponChances = new short[count];
         for(int idx = 0; idx < count; ++idx) {
            this.bossWeaponChances[idx] = (short)reader.readInt();
            this.bossWeaponItemIds[idx] = (byte)reader.readInt();
         }
      } else if(cmd.equals("addBossRecovery")) {
         int count = reader.readInt();
         this.bossRecoveryItemIds = new byte[count];
         this.bossRecoveryChances = new short[count];
         for(int idx = 0; idx < count; ++idx) {
            this.bossRecoveryChances[idx] = (short)reader.readInt();
            this.bossRecoveryItemIds[idx] = (byte)reader.readInt();
         }
      } else if(cmd.equals("setBldgAction")) {
         // The first value becomes the priority and the second the animation. The id is read last, so
         // a missing building still uses up both values.
         int priority = reader.readInt();
         int animation = reader.readInt();
         SpriteEntity entity = (SpriteEntity)findById(reader.readInt(), buildings);
         if(entity != null) {
            entity.setAnimation(animation);
            entity.priority = (byte)priority;
         }
      } else if(cmd.equals("setBldgAlive")) {
         boolean alive = reader.readBoolean();
         SpriteEntity entity = (SpriteEntity)findById(reader.readInt(), buildings);
         if(entity != null) {
            entity.alive = alive;
         }
      } else if(cmd.equals("setNpcNextAction")) {
         int action = reader.readInt();
         Npc npc = (Npc)findById(reader.readInt(), npcs);
         if(npc != null) {
            npc.pendingAction = (byte)action;
         }
      } else if(cmd.equals("setMissionEnemy")) {
         // The monster is chosen by its mark field, not by findById, so every enemy with that
         // value gets the warning type.
         int dropItemId = reader.readInt();
         int spareId = reader.readInt();
         for(int idx = enemies.size() - 1; idx >= 0; --idx) {
            Monster monster = (Monster)enemies.elementAt(idx);
            if(monster.mark == spareId) {
               monster.setWarningType(dropItemId);
            }
         }
      } else if(cmd.equals("setRevivalEnemy")) {
         // Same mark-field match as setMissionEnemy. setRevival below sets the count on every
         // enemy without any match.
         int count = reader.readInt();
         int spareId = reader.readInt();
         for(int idx = enemies.size() - 1; idx >= 0; --idx) {
            Monster monster = (Monster)enemies.elementAt(idx);
            if(monster.mark == spareId) {
               monster.burstCount = (byte)count;
            }
         }
      } else if(cmd.equals("setRevival")) {
         int count = reader.readInt();
         for(int idx = enemies.size() - 1; idx >= 0; --idx) {
            ((Monster)enemies.elementAt(idx)).burstCount = (byte)count;
         }
      } else if(cmd.equals("setNpcCartoonTime")) {
         int repeats = reader.readInt();
         Npc npc = (Npc)findById(reader.readInt(), npcs);
         if(npc != null) {
            npc.waitRepeats = (byte)repeats;
         }
      } else {
         // Shared index for the scans in the branches below. Some branches test it after a loop to
         // tell a match from an exhausted search.
         int idx;
         if(cmd.equals("removeBldg")) {
            // Every building with the id is passed to removeEffect, not just the first. Walking
            // from the end keeps the remaining indices valid if removeEffect takes entries out of
            // buildings.
            int id = reader.readInt();
            for(idx = buildings.size() - 1; idx >= 0; --idx) {
               SpriteEntity entity = (SpriteEntity)buildings.elementAt(idx);
               if(entity.id == id) {
                  removeEffect(entity);
               }
            }
         } else if(cmd.equals("addNpcEffect")) {
            // An owner id of 0 means the player. Any other id is looked up among npcs, and a
            // missing NPC adds no effect.
            int repeats = reader.readInt();
            int ownerId = reader.readInt();
            Npc owner;
            if(ownerId == 0) {
               owner = player;
            } else {
               owner = (Npc)findById(ownerId, npcs);
            }
            if(owner != null) {
               addEffect(0, 4, owner, repeats);
            }
         } else if(cmd.equals("setNpcCue")) {
            // A true flag removes the cue sprite. A false flag loads it and sets the action. The
            // action is read either way so the id that follows stays in position.
            boolean remove = reader.readBoolean();
            int action = reader.readInt();
            Npc npc = (Npc)findById(reader.readInt(), npcs);
            if(npc != null) {
               if(remove) {
                  npc.setBubble(null);
               } else {
                  npc.setBubble(Painter.loadSprite("/tanhao.sprite", "/tanhao.png"));
                  npc.setAnimation(action);
               }
            }
         } else if(cmd.equals("toMapCue")) {
            addMessage(reader.readString());
         } else if(cmd.equals("toPropMenu")) {
            // Opens the note panel straight into the inventory and sets the static bagOnly flag,
            // unlike toGameMenu, which only opens the panel.
            GamePanel.showNotePanel();
            GamePanel.notePanel.enterInventory();
            MenuScreen2.bagOnly = true;
         } else if(cmd.equals("toGameMenu")) {
            GamePanel.showNotePanel();
         } else if(cmd.equals("removeMenu")) {
            GamePanel.removeLayer(GamePanel.notePanel);
            GamePanel.notePanel.reset();
         } else if(cmd.equals("setMenuKey")) {
            // Simulates one key press on the menu. It forces key mode 1 and enables input, feeds
            // KeyState.keys[keySlot] through keyPressed, zeroes the repeat counter and runs
            // handleInput once. A keySlot outside the keys array throws.
            int keySlot = reader.readInt();
            KeyState.keyMode = 1;
            MenuScreen2.inputEnabled = true;
            GamePanel.getInstance().keyPressed(KeyState.keys[keySlot]);
            GamePanel.notePanel.inputDelay = 0;
            GamePanel.notePanel.handleInput();
         } else if(cmd.equals("setSelectKey")) {
            int delay = reader.readInt();
            // The two values are passed in swapped order: the second read is the first argument.
            DialogBox.queueKey(reader.readInt(), delay);
         } else if(cmd.equals("setTeachKey")) {
            if(awaitedKeys == null) {
               awaitedKeys = new Vector();
            }
            // Saves the old control mode, turns on autoMove, sets phase 1 and focuses on
            // the player without a reader. This happens before any key names are read.
            this.savedAutoMove = autoMove;
            autoMove = true;
            this.setGameState(1);
            this.focusCamera(player, null, false);
            this.requireAllKeys = reader.readBoolean();
            this.caption = "";
            int count = reader.readInt();
            // Each key name is stored as the key mask it stands for
            for(int i = 0; i < count; ++i) {
               String arg = reader.readString();
               // caption ends up as the last key name read, or stays "" when the count is 0.
               this.caption = arg;
               if(arg.equals("2")) {
                  awaitedKeys.addElement(new Integer(8200));
               } else if(arg.equals("4")) {
                  awaitedKeys.addElement(new Integer(32800));
               } else if(arg.equals("6")) {
                  awaitedKeys.addElement(new Integer(65664));
               } else if(arg.equals("8")) {
                  awaitedKeys.addElement(new Integer(16896));
               } else if(arg.equals("5")) {
                  awaitedKeys.addElement(new Integer(131136));
               } else if(!arg.equals("*") && !arg.equals("B")) {
                  if(!arg.equals("#") && !arg.equals("C")) {
                     if(!arg.equals("7") && !arg.equals("A")) {
                        if(!arg.equals("9") && !arg.equals("D")) {
                           if(arg.equals("0")) {
                              awaitedKeys.addElement(new Integer(2));
                           }
                        } else {
                           awaitedKeys.addElement(new Integer(1024));
                        }
                     } else {
                        awaitedKeys.addElement(new Integer(256));
                     }
                  } else {
                     awaitedKeys.addElement(new Integer(4096));
                  }
               } else {
                  awaitedKeys.addElement(new Integer(2048));
               }
            }
            this.keyWaiter = reader;
            reader.setWaiting(false);
         } else if(cmd.equals("setBlackScreen")) {
            blackScreenFadeIn = (short)reader.readInt();
            blackScreenFadeOut = (short)reader.readInt();
            // The fade-out value is scaled to screen height against a base of 320. Reading 50 on a
            // 640-pixel-high screen stores 100. The multiplication happens before the division, so
            // rounding is toward zero.
            blackScreenFadeOut = (short)(GamePanel.screenHeight * blackScreenFadeOut / 320);
            blackScreenOn = reader.readBoolean();
            // Only turning the screen on resets the timer and hands control away from autoMove.
            // blackScreenReady is set in both cases.
            if(blackScreenOn) {
               this.savedAutoMove = autoMove;
               autoMove = false;
               blackScreenTimer = 0;
            }
            blackScreenReady = true;
            if(reader.readBoolean()) {
               activeTask = reader;
               reader.setWaiting(false);
            }
         } else if(cmd.equals("playFlash")) {
            // The second argument is parsed as hexadecimal, so "FF" becomes 255. A string that is
            // not hexadecimal throws NumberFormatException.
            this.scheduleTimer(reader.readInt(), Integer.parseInt(reader.readString(), 16));
         } else if(cmd.equals("playSkill")) {
            int skillId = reader.readInt();
            // The player is put in mode 3 before the skill loads. The starting frame is 0 when the
            // loaded effect's duration is 0, and 4 otherwise.
            player.setMode(3);
            activeAction = new SkillEffect(this, player);
            activeAction.loadSkill(skillId);
            if(activeAction.duration == 0) {
               player.frameIndex = 0;
            } else {
               player.frameIndex = 4;
            }
            this.addAction(activeAction);
         } else if(cmd.equals("enemyPlaySkill")) {
            int skillId = reader.readInt();
            int enemyId = reader.readInt();
            Monster monster = (Monster)findById(enemyId, enemies);
            // A missing enemy id only shows a message. No action is created and activeAction keeps
            // its old value.
            if(monster == null) {
               GamePanel.showMessage(new StringBuffer().append("enemyVector id null:").append(enemyId).toString());
            } else {
               activeAction = new SkillEffect(this, monster);
               activeAction.loadSkill(skillId);
               this.addAction(activeAction);
            }
         } else if(cmd.equals("setEnemyAi")) {
            int variant = reader.readInt();
            // Every enemy gets the same variant. There is no id filter here.
            int idx2 = enemies.size() - 1;
            while(idx2 >= 0) {
               Monster monster = (Monster)enemies.elementAt(idx2);
               monster.variant = (byte)variant;
               --idx2;
            }
         } else if(cmd.equals("npcPlaySkill")) {
            int skillId = reader.readInt();
            int npcId = reader.readInt();
            Npc npc = (Npc)findById(npcId, npcs);
            if(npc == null) {
               GamePanel.showMessage(new StringBuffer().append("normalNpcVector id null:").append(npcId).toString());
            } else {
               activeAction = new SkillEffect(this, npc);
               activeAction.loadSkill(skillId);
               this.addAction(activeAction);
            }
         } else if(cmd.equals("setSkillLayout")) {
            int layout = reader.readInt();
            if(activeAction != null) {
               // Marks each non-empty sprite slot of the current skill as ended and gives it the
               // layout. The value is still read when no action exists.
               for(idx = 0; idx < activeAction.mapList.length; ++idx) {
                  if(activeAction.mapList[idx] != null) {
                     activeAction.mapList[idx].cycleEnded = true;
                     activeAction.mapList[idx].layout = (short)layout;
                  }
               }
            }
         } else if(cmd.equals("drawPlaerState")) {
            drawHud = reader.readBoolean();
         } else if(cmd.equals("addBox")) {
            int row = reader.readInt();
            int col = reader.readInt();
            String script = reader.readString();
            // This value is read and thrown away only to keep the following arguments in position.
            reader.readInt();
            int id = reader.readInt();
            // Kind 2 returns with no box added, after all arguments are read. Kinds 0 and 1 set
            // the matching state, and any other kind keeps the entity's default state.
            int kind = EventQueue.getKind(id);
            if(kind == 2) {
               return;
            }
            SpriteEntity entity = new SpriteEntity(this, id);
            entity.setPosition(col * 16 + 8, (row + 1) * 16);
            entity.sprite = Painter.loadSprite("box", "box");
            entity.name = script;
            short[] coords = entity.sprite.getHitbox();
            entity.width = coords[2];
            entity.height = coords[3];
            if(kind == 0) {
               entity.setAnimation(0);
            } else if(kind == 1) {
               entity.setAnimation(1);
            }
            this.addGadget(entity);
         } else if(cmd.equals("openBox")) {
            int kind = reader.readInt();
            int id = reader.readInt();
            // The opening is recorded in EventQueue before the lookup, so it stays recorded even
            // when the building id is not found.
            EventQueue.markOpened(id, kind);
            SpriteEntity entity = (SpriteEntity)findById(id, buildings);
            if(entity != null) {
               entity.visible = true;
               // Values 1 and 2 both set state 1. setWaiting(false) is called on the reader only
               // when the box exists.
               if(kind == 1) {
                  entity.setAnimation(1);
               } else if(kind == 2) {
                  entity.setAnimation(1);
               }
               reader.setWaiting(false);
            } else {
               GamePanel.showMessage(new StringBuffer().append("openBox :").append(id).append("没有找到").toString());
            }
         } else if(cmd.equals("setMapView")) {
            int row = reader.readInt();
            cursorTileX = (short)reader.readInt();
            cursorTileY = (short)row;
            this.setCameraMode(1);
            this.setCameraWaiter(reader, true);
         } else if(cmd.equals("setToView")) {
            int row = reader.readInt();
            cursorTileX = (short)reader.readInt();
            cursorTileY = (short)row;
            // Centres the view on the tile, then clamps it to [0, map size − screen size]. Tile 3
            // on a 240-wide screen gives 56−120 = −64, clamped to 0. Tile 20 on a 30-column map
            // gives 208, within the 240 limit. On a map narrower than the screen the upper bound
            // is negative and the min wins, so the scroll goes negative.
            int minX = 16 * cursorTileX + 8 - GamePanel.screenWidth / 2;
            int minY = 16 * cursorTileY + 8 - GamePanel.screenHeight / 2;
            int clampedX = Math.max(minX, 0);
            int clampedY = Math.max(minY, 0);
            int scrollX = Math.min(clampedX, camera.getTileCols() * 16 - GamePanel.screenWidth);
            int scrollY = Math.min(clampedY, camera.getTileRows() * 16 - GamePanel.screenHeight);
            camera.setScroll(scrollX, scrollY);
            this.setCameraMode(1);
            this.setCameraWaiter(reader, false);
         } else if(cmd.equals("addNpc")) {
            // The arguments are direction, row, column, script name, two sprite paths and the id.
            // Every NPC gets a fixed 20×10 collision box.
            int direction = reader.readInt();
            int row = reader.readInt();
            int col = reader.readInt();
            String script = reader.readString();
            String imagePath = reader.readString();
            String spritePath = reader.readString();
            int id = reader.readInt();
            Npc npc = new Npc(this);
            npc.id = (short)id;
            npc.homeX = (short)(col * 16 + 8);
            npc.homeY = (short)((row + 1) * 16);
            npc.setPosition(npc.homeX, npc.homeY);
            npc.setScriptName(script);
            npc.sprite = Painter.loadSprite(spritePath, imagePath);
            npc.direction = (byte)direction;
            npc.width = 20;
            npc.height = 10;
            npc.resetFacing(true);
            this.addItem(npc);
         } else if(cmd.equals("addEnemy")) {
            boolean grow = reader.readBoolean();
            int direction = reader.readInt();
            int row = reader.readInt();
            int col = reader.readInt();
            int spareId = reader.readInt();
            // The arguments are passed to addSprite in reverse order: the final value read goes
            // first and the leading flag goes last.
            this.addSprite(reader.readInt(), spareId, col, row, direction, grow);
         } else if(cmd.equals("getBoxId")) {
            reader.writeResult(boxId);
         } else if(cmd.equals("getNpcId")) {
            reader.writeResult(touchedNpcId);
         } else if(cmd.equals("setViewToEnemy")) {
            // Targets are found by id. A missing id shows a message and leaves the view unchanged.
            boolean wait = reader.readBoolean();
            int enemyId = reader.readInt();
            GameMap target = findById(enemyId, enemies);
            if(target == null) {
               GamePanel.showMessage(new StringBuffer().append("setViewToNpc id 错误：").append(enemyId).toString());
               return;
            }
            this.focusCamera(target, reader, wait);
         } else if(cmd.equals("setViewToNpc")) {
            boolean wait = reader.readBoolean();
            int npcId = reader.readInt();
            GameMap target = findById(npcId, npcs);
            if(target == null) {
               GamePanel.showMessage(new StringBuffer().append("setViewToNpc id 错误：").append(npcId).toString());
               return;
            }
            this.focusCamera(target, reader, wait);
         } else if(cmd.equals("setViewToPlayer")) {
            // The boolean is read while the arguments are evaluated, after player and reader are
            // resolved.
            this.focusCamera(player, reader, reader.readBoolean());
         } else if(cmd.equals("setViewToGrid")) {
            int row = reader.readInt();
            cursorTileX = (short)reader.readInt();
            cursorTileY = (short)row;
            this.setCameraMode(1);
            this.setCameraWaiter(reader, true);
         } else if(cmd.equals("setCameraSpeed")) {
            frameDelay = (byte)reader.readInt();
         } else if(cmd.equals("setNpcAction")) {
            // Only the id is read here. If it matches, npc.handle receives the same reader for the
            // "setAction" arguments, then the NPC returns to mode 0.
            int npcId = reader.readInt();
            Npc npc = (Npc)findById(npcId, npcs);
            if(npc == null) {
               GamePanel.showMessage(new StringBuffer().append("setNpcAction wrong:").append(npcId).toString());
               return;
            }
            npc.handle(reader, "setAction");
            npc.setMode(0);
         } else if(cmd.equals("setNpcCartoon")) {
            int npcId = reader.readInt();
            Npc npc = (Npc)findById(npcId, npcs);
            if(npc == null) {
               GamePanel.showMessage(new StringBuffer().append("setNpcCartoon wrong:").append(npcId).toString());
               return;
            }
            // Java evaluates arguments left to right, so the three values reach startWait in
            // the order they appear in the script.
            npc.startWait(reader.readInt(), reader.readInt(), reader.readInt());
         } else if(cmd.equals("setEnemyCartoon")) {
            int spareId = reader.readInt();
            // Enemies here are found through findEnemyByMark, not findById as in setEnemyAction.
            Monster monster = findEnemyByMark(spareId);
            if(monster == null) {
               GamePanel.showMessage(new StringBuffer().append("setEnemyCartoon wrong:").append(spareId).toString());
               return;
            }
            monster.startWait(reader.readInt(), reader.readInt(), reader.readInt());
         } else if(cmd.equals("setEnemyDir")) {
            int direction = reader.readInt();
            int spareId = reader.readInt();
            Monster monster = findEnemyByMark(spareId);
            if(monster == null) {
               GamePanel.showMessage(new StringBuffer().append("setNpcDir wrong:").append(spareId).toString());
               return;
            }
            monster.direction = (byte)direction;
            monster.resetFacing(true);
         } else if(cmd.equals("setNpcFlash")) {
            int npcId = reader.readInt();
            Npc npc = (Npc)findById(npcId, npcs);
            if(npc == null) {
               GamePanel.showMessage(new StringBuffer().append("setNpcAction wrong:").append(npcId).toString());
               return;
            }
            // Resets slowTicks so the new slow interval starts counting from zero. Any shadow
            // sprite, such as the cue mark from setNpcCue, is also removed.
            npc.paused = reader.readBoolean();
            npc.slowInterval = (byte)reader.readInt();
            npc.slowTicks = 0;
            npc.slowed = reader.readBoolean();
            npc.shadowSprite = null;
         } else if(cmd.equals("setPlayerCartoon")) {
            player.startWait(reader.readInt(), reader.readInt(), reader.readInt());
         } else if(cmd.equals("setNpcRoute")) {
            int npcId = reader.readInt();
            Npc npc = (Npc)findById(npcId, npcs);
            if(npc == null) {
               GamePanel.showMessage(new StringBuffer().append("setNpcRoute wrong:").append(npcId).toString());
               return;
            }
            npc.handle(reader, "setRoute");
         } else if(cmd.equals("addNpcSaunter")) {
            // The route bytes, a value and a name all come before the NPC id. All of them are read
            // before the lookup, even if the id fails.
            int count = reader.readInt();
            byte[] bytes = new byte[count];
            for(int i = 0; i < count; ++i) {
               bytes[i] = (byte)reader.readInt();
            }
            int delay = reader.readInt();
            String route = reader.readString();
            int npcId = reader.readInt();
            Npc npc = (Npc)findById(npcId, npcs);
            if(npc == null) {
               GamePanel.showMessage(new StringBuffer().append("setNpcSaunter wrong:").append(npcId).toString());
               return;
            }
            npc.appendRoute(route, delay, bytes);
         } else if(cmd.equals("setEnemyAction")) {
            int enemyId = reader.readInt();
            Monster monster = (Monster)findById(enemyId, enemies);
            if(monster == null) {
               GamePanel.showMessage(new StringBuffer().append("setEnemyAction wrong:").append(enemyId).toString());
               return;
            }
            monster.handle(reader, "setAction");
            monster.setMode(0);
         } else if(cmd.equals("setEnemyRoute")) {
            int spareId = reader.readInt();
            int endDirection = reader.readInt();
            boolean repeat = reader.readBoolean();
            boolean wait = reader.readBoolean();
            String route = reader.readString();
            // Every enemy with the matching mark value gets setRoute with the same reader.
            idx = enemies.size() - 1;
            while(idx >= 0) {
               Monster monster = (Monster)enemies.elementAt(idx);
               if(monster != null && monster.mark == spareId) {
                  monster.setRoute(route, endDirection, repeat, wait, reader);
               }
               --idx;
            }
         } else if(cmd.equals("setEnemySpeed")) {
            int stepY = reader.readInt();
            int stepX = reader.readInt();
            int spareId = reader.readInt();
            idx = enemies.size() - 1;
            while(idx >= 0) {
               Monster monster = (Monster)enemies.elementAt(idx);
               if(monster.mark == spareId) {
                  // The speed values are passed in reverse: the second read goes first.
                  monster.setSpeed(stepX, stepY);
               }
               --idx;
            }
         } else if(cmd.equals("addEnemyEffect")) {
            int repeats = reader.readInt();
            Monster monster = findEnemyByMark(reader.readInt());
            if(monster != null) {
               addEffect(0, 4, monster, repeats);
            }
         } else if(cmd.equals("setEnemyFlash")) {
            Monster monster = findEnemyByMark(reader.readInt());
            if(monster != null) {
               monster.paused = reader.readBoolean();
               monster.slowInterval = (byte)reader.readInt();
               monster.slowTicks = 0;
               monster.slowed = reader.readBoolean();
            }
         } else if(cmd.equals("setControl")) {
            // false hands control back: autoMove is turned off and the player's facing is reset
            // with false. true takes control and focuses on the player with this reader.
            if(!reader.readBoolean()) {
               autoMove = false;
               player.resetFacing(false);
            } else {
               autoMove = true;
               this.setGameState(1);
               this.focusCamera(player, reader, false);
            }
         } else if(cmd.equals("loadMap")) {
            enterScene(reader.readString(), reader);
         } else if(cmd.equals("setPlayerTo")) {
            boolean keepCamera = reader.readBoolean();
            // The row is read first. A true flag moves the player without recentering the camera.
            int row = reader.readInt();
            this.focusOnTile(reader.readInt(), row);
            if(!keepCamera) {
               this.centerCamera();
            }
         } else if(cmd.equals("setPlayerSite")) {
            int y = reader.readInt();
            int x = reader.readInt();
            // The values are raw pixel coordinates, and the camera is always recentred.
            player.setPosition(x, y);
            this.centerCamera();
         } else if(cmd.equals("setNpcSite")) {
            int row = reader.readInt();
            int col = reader.readInt();
            Npc npc = (Npc)findById(reader.readInt(), npcs);
            if(npc != null) {
               npc.setPosition(col * 16 + 8, (row + 1) * 16);
            }
         } else {
            if(cmd.equals("setEnemySite")) {
               int row = reader.readInt();
               int col = reader.readInt();
               int spareId = reader.readInt();
               Monster monster = null;
               // The scan stops at the first match from the end. If it runs out, idx is −1 and
               // monster still holds element 0, so it is reset to null to report no match.
               for(idx = enemies.size() - 1; idx >= 0; --idx) {
                  monster = (Monster)enemies.elementAt(idx);
                  if(monster.mark == spareId) {
                     break;
                  }
               }
               if(idx < 0) {
                  monster = null;
               }
               if(monster == null) {
                  GamePanel.showMessage(new StringBuffer().append("setEnemyCartoon wrong:").append(spareId).toString());
                  return;
               }
               monster.setPosition(col * 16 + 8, (row + 1) * 16);
               return;
            }
            if(cmd.equals("setNpcAlive")) {
               boolean alive = reader.readBoolean();
               Npc npc = (Npc)findById(reader.readInt(), npcs);
               if(npc != null) {
                  npc.alive = alive;
               }
            } else if(cmd.equals("getPlayerMapX")) {
               // These answers are the player's tile column and row (x = col*16+8, y = (row+1)*16).
               reader.writeResult(player.x / 16);
            } else if(cmd.equals("getPlayerMapY")) {
               reader.writeResult((player.y - 1) / 16);
            } else if(cmd.equals("setPlayerAction")) {
               int action = reader.readInt();
               player.setAnimation(action);
               player.setMode(0);
            } else if(cmd.equals("setPlayerAlive")) {
               player.alive = reader.readBoolean();
            } else if(cmd.equals("setPlayerRoute")) {
               // Control is taken from autoMove before the player's route arguments are handed to
               // player.handle.
               this.savedAutoMove = autoMove;
               autoMove = false;
               player.handle(reader, "setRoute");
            } else if(cmd.equals("setNpcLook")) {
               int animation = reader.readInt();
               // The NPC id is read second but passed first. setPlayerLook below uses 0 in the id
               // position.
               this.setItemLook(reader.readInt(), animation);
            } else if(cmd.equals("closeNpcLook")) {
               int npcId = reader.readInt();
               Npc npc = (Npc)findById(npcId, npcs);
               if(npc == null) {
                  GamePanel.showMessage(new StringBuffer().append("closeNpcLook id wrong:").append(npcId).toString());
                  return;
               }
               npc.setLookSprite(null);
            } else if(cmd.equals("setEnemyLook")) {
               int animation = reader.readInt();
               this.setSpriteLook(reader.readInt(), animation);
            } else if(cmd.equals("closeEnemyLook")) {
               int spareId = reader.readInt();
               Monster monster = null;
               // Uses the same first-match scan as setEnemySite, but a missing enemy is skipped
               // without a message.
               for(idx = enemies.size() - 1; idx >= 0; --idx) {
                  monster = (Monster)enemies.elementAt(idx);
                  if(monster.mark == spareId) {
                     break;
                  }
               }
               if(idx < 0) {
                  monster = null;
               }
               if(monster != null) {
                  monster.setLookSprite(null);
               }
               return;
            } else if(cmd.equals("isHaveEnemy")) {
               int spareId = reader.readInt();
               // Writes true at the first enemy whose mark value matches and returns. false is
               // written only after a full scan finds none.
               for(int idx3 = enemies.size() - 1; idx3 >= 0; --idx3) {
                  if(((Monster)enemies.elementAt(idx3)).mark == spareId) {
                     reader.writeBoolean(true);
                     return;
                  }
               }
               reader.writeBoolean(false);
            } else if(cmd.equals("setPlayerLook")) {
               this.setItemLook(0, reader.readInt());
            } else if(cmd.equals("closePlayerLook")) {
               if(player != null) {
                  player.setLookSprite(null);
               }
            } else if(cmd.equals("addScriptTile")) {
               int row = reader.readInt();
               int col = reader.readInt();
               // Registers one trigger tile under tag "main" at that column and row.
               this.addTrigger(reader.readString(), col, row, "main");
            } else if(cmd.equals("addMoreScript")) {
               int rowTo = reader.readInt();
               int colTo = reader.readInt();
               int rowFrom = reader.readInt();
               int colFrom = reader.readInt();
               String script = reader.readString();
               // Uses an inclusive tile rectangle as in addFireArea, with one "main" trigger per
               // tile under the given name.
               int width = colTo + 1 - colFrom;
               int height = rowTo + 1 - rowFrom;
               for(int row = 0; row < height; ++row) {
                  for(int col = 0; col < width; ++col) {
                     this.addTrigger(script, colFrom + col, rowFrom + row, "main");
                  }
               }
            } else if(cmd.equals("delectScriptTile")) {
               this.removeTriggersByName(reader.readString());
            } else if(cmd.equals("addTouchScript")) {
               int rowTo = reader.readInt();
               int colTo = reader.readInt();
               int rowFrom = reader.readInt();
               int colFrom = reader.readInt();
               String entry = reader.readString();
               // Each tile's trigger takes its name from touchScriptName and its tag from the read
               // string. delectTouchScript later removes by tag, and delectScriptTile removes by
               // name.
               int width = colTo + 1 - colFrom;
               int height = rowTo + 1 - rowFrom;
               for(int row = 0; row < height; ++row) {
                  for(int col = 0; col < width; ++col) {
                     this.addTrigger(touchScriptName, colFrom + col, rowFrom + row, entry);
                  }
               }
            } else if(cmd.equals("setTouchName")) {
               touchScriptName = reader.readString();
            } else if(cmd.equals("delectTouchScript")) {
               this.removeTriggersByTag(reader.readString());
            } else if(cmd.equals("hideEnemy")) {
               // Both hideEnemy and showEnemy set entitiesChanged so the change can be acted on.
               aiEnabled = false;
               this.entitiesChanged = true;
            } else if(cmd.equals("showEnemy")) {
               aiEnabled = true;
               this.entitiesChanged = true;
            } else if(cmd.equals("setLoadEnemy")) {
               enemiesEnabled = reader.readBoolean();
            } else if(cmd.equals("moveNpcTo")) {
               int npcId = reader.readInt();
               Npc npc = (Npc)findById(npcId, npcs);
               if(npc == null) {
                  GamePanel.showMessage(new StringBuffer().append("moveNpcTo id wrong:").append(npcId).toString());
                  return;
               }
               npc.handle(reader, "moveTo");
            } else if(cmd.equals("movePlayerTo")) {
               player.handle(reader, "moveTo");
            } else if(cmd.equals("setNpcSpeed")) {
               int npcId = reader.readInt();
               Npc npc = (Npc)findById(npcId, npcs);
               if(npc == null) {
                  GamePanel.showMessage(new StringBuffer().append("setNpcSpeed id wrong:").append(npcId).toString());
                  return;
               }
               npc.handle(reader, "setSpeed");
            } else if(cmd.equals("setPlayerSpeed")) {
               int stepY = reader.readInt();
               int stepX = reader.readInt();
               player.setSpeed(stepX, stepY);
            } else if(cmd.equals("clearMemory")) {
               // TextUtil.loadInto gets the reader before the scene is left. loadRMS below does
               // the same before loading the slot.
               TextUtil.loadInto(reader);
               this.exitScene();
            } else if(cmd.equals("saveRMS")) {
               this.saveGame(reader.readInt());
            } else if(cmd.equals("loadRMS")) {
               int slot = reader.readInt();
               TextUtil.loadInto(reader);
               this.loadGame(slot);
            } else if(cmd.equals("isHaveRMS")) {
               int slot = reader.readInt();
               // For slot 2 the record name is recordPrefix followed by "2". A new DataStream
               // checks whether that record exists.
               DataStream record = new DataStream();
               boolean exists = record.open(new StringBuffer().append(recordPrefix).append(slot).toString(), 1);
               record.close();
               reader.writeBoolean(exists);
            } else if(cmd.equals("removeNpc")) {
               GameMap target = findById(reader.readInt(), npcs);
               if(target != null) {
                  removeEntity(target);
               }
            } else if(cmd.equals("wearEquip")) {
               int grade = reader.readInt();
               int itemId = reader.readInt();
               int type = reader.readInt();
               Actor item = Actor.createItem(type, itemId, grade);
               int slot = 0;
               // Maps the item type to an equipment slot: 0→3, 1→1, 7→0, 8→2, and any other
               // type→slot 0. equip replaces the item already in that slot and undoes its stats.
               if(type == 0) {
                  slot = 3;
               } else if(type == 1) {
                  slot = 1;
               } else if(type == 7) {
                  slot = 0;
               } else if(type == 8) {
                  slot = 2;
               }
               Actor.equip(player, slot, item);
            } else if(cmd.equals("doffEquip")) {
               int type = reader.readInt();
               // Uses the same type-to-slot map as wearEquip, then equips null to empty the slot.
               int slot = 0;
               if(type == 0) {
                  slot = 3;
               } else if(type == 1) {
                  slot = 1;
               } else if(type == 7) {
                  slot = 0;
               } else if(type == 8) {
                  slot = 2;
               }
               Actor.equip(player, slot, null);
            } else if(cmd.equals("showMapName")) {
               this.setMapName(reader.readString());
            } else if(cmd.equals("getEnemyHp")) {
               // getEnemyHp, getEnemyNum and getPlayerHp are recognised but do nothing. They read
               // no arguments and write no result.
               ;
            } else if(cmd.equals("getNowEnemyHp")) {
               short id = (short)reader.readInt();
               Monster monster = (Monster)findById(id, enemies);
               if(monster == null) {
                  GamePanel.showMessage(new StringBuffer().append("enemyVector id null:").append(id).toString());
               } else {
                  // The result is a whole-number percentage. 37 of 150 health gives 3700/150 = 24.
                  // A missing enemy shows a message and writes nothing.
                  reader.writeResult(monster.health * 100 / monster.maxHealth);
               }
            } else if(cmd.equals("getNowEnemyNum")) {
               reader.writeResult(enemies.size());
            } else if(cmd.equals("getEnemyNum")) {
               ;
            } else if(cmd.equals("addExp")) {
               player.gainExperience(reader.readInt());
            } else if(cmd.equals("upgrade")) {
               int levels = reader.readInt();
               // Calls levelUp once per level. levelUpPending is set even when the count is 0 or
               // negative.
               for(int level = 0; level < levels; ++level) {
                  player.levelUp();
               }
               player.levelUpPending = true;
            } else if(cmd.equals("revertHp")) {
               int percent = reader.readInt();
               // Restores a percentage of the maximum. 30 with maxHealth 250 gives 75. revertMp
               // does the same with energy.
               player.changeHealth(player.maxHealth * percent / 100);
            } else if(cmd.equals("revertMp")) {
               int percent = reader.readInt();
               player.changeEnergy(player.maxEnergy * percent / 100);
            } else if(cmd.equals("hpIsFull")) {
               reader.writeBoolean(player.health == player.maxHealth);
            } else if(cmd.equals("mpIsFull")) {
               reader.writeBoolean(player.energy == player.maxEnergy);
            } else if(cmd.equals("minusEnemyHp")) {
               int percent = reader.readInt();
               // 100 clears every enemy at once and rebuilds sprites with the current aiEnabled
               // value. Any other value takes that percentage of each enemy's own maximum, so 40
               // of 300 removes 120, skipping enemies for which isOffScreen is true.
               if(percent == 100) {
                  enemies.removeAllElements();
                  this.rebuildSprites(aiEnabled);
               } else {
                  int size = enemies.size();
                  for(int i = 0; i < size; ++i) {
                     Monster monster = (Monster)enemies.elementAt(i);
                     if(monster != null && !this.isOffScreen(monster)) {
                        monster.changeHealth(-monster.maxHealth * percent / 100);
                     }
                  }
               }
            } else if(cmd.equals("setInvincibility")) {
               player.cooldown = (short)reader.readInt();
            } else if(cmd.equals("addAttribute")) {
               // One value raises health, attack, agility and energy growth together. The three
               // commands below raise one each.
               int amount = reader.readInt();
               player.growHealth(amount);
               player.growAttack(amount);
               player.growAgility(amount);
               player.growEnergy(amount);
            } else if(cmd.equals("addForce")) {
               int amount = reader.readInt();
               player.growAttack(amount);
            } else if(cmd.equals("addCelerity")) {
               int amount = reader.readInt();
               player.growAgility(amount);
            } else if(cmd.equals("addStamina")) {
               int amount = reader.readInt();
               player.growHealth(amount);
            } else if(cmd.equals("addPlayerAttribute")) {
               // The value is cast to short before it is added, and the sum is cast to short
               // again, so large values wrap.
               player.attackGrowth = (short)(player.attackGrowth + (short)reader.readInt());
            } else if(cmd.equals("addSkillNum")) {
               player.defenseGrowth = (short)(player.defenseGrowth + (short)reader.readInt());
            } else if(cmd.equals("tremorScreen")) {
               this.setViewOffset(1, 2, reader.readInt());
            } else if(cmd.equals("cycleTremor")) {
               this.startShakeCycle(reader.readInt(), reader.readInt(), reader.readInt());
            } else if(cmd.equals("getPlayerHp")) {
               ;
            } else if(cmd.equals("addEnemyHp")) {
               int percent = reader.readInt();
               int enemyId = reader.readInt();
               Monster monster = (Monster)findById(enemyId, enemies);
               if(monster == null) {
                  GamePanel.showMessage(new StringBuffer().append("enemyVector id null:").append(enemyId).toString());
               } else {
                  // A positive percentage heals and a negative one damages. 20 with maxHealth 500
                  // adds 100.
                  monster.changeHealth(monster.maxHealth * percent / 100);
               }
            } else if(cmd.equals("addEnemyAttack")) {
               int percent = reader.readInt();
               int enemyId = reader.readInt();
               Monster monster = (Monster)findById(enemyId, enemies);
               if(monster == null) {
                  GamePanel.showMessage(new StringBuffer().append("enemyVector id null:").append(enemyId).toString());
               } else {
                  // Attack grows by a whole-number percentage of itself. 45 with 10 gives 45+4 =
                  // 49.
                  monster.attack += monster.attack * percent / 100;
               }
            } else if(cmd.equals("initPlayer")) {
               this.createHero();
            } else if(cmd.equals("isEnemyRun")) {
               enemiesRun = reader.readBoolean();
            } else if(cmd.equals("enemyAIRun")) {
               enemyAiRun = reader.readBoolean();
            } else if(cmd.equals("setNpcDir")) {
               int direction = reader.readInt();
               int npcId = reader.readInt();
               Npc npc = (Npc)findById(npcId, npcs);
               if(npc == null) {
                  GamePanel.showMessage(new StringBuffer().append("setNpcDir wrong:").append(npcId).toString());
                  return;
               }
               npc.direction = (byte)direction;
               npc.resetFacing(true);
            } else if(cmd.equals("setPlayerDir")) {
               player.direction = (byte)reader.readInt();
               player.resetFacing(true);
            } else if(cmd.equals("setPlayerInv")) {
               player.frozen = reader.readBoolean();
            } else if(cmd.equals("setEnemyInv")) {
               // A missing id shows a message, and the flag argument is then left unread.
               int enemyId = reader.readInt();
               Monster monster = (Monster)findById(enemyId, enemies);
               if(monster == null) {
                  GamePanel.showMessage(new StringBuffer().append("enemyVector id null:").append(enemyId).toString());
               } else {
                  System.out.println(new StringBuffer().append("enemy.mostHp    ").append(monster.maxHealth).toString());
                  monster.frozen = reader.readBoolean();
               }
            } else if(cmd.equals("toFly")) {
               this.setFlyMode(true, false);
            } else if(cmd.equals("toLand")) {
               this.setFlyMode(false, false);
            } else if(cmd.equals("isCanFly")) {
               // The new value is saved through saveGame2 straight away, unlike the other flag
               // commands nearby.
               canFly = reader.readBoolean();
               this.saveGame2();
            } else if(cmd.equals("getIsCanFly")) {
               reader.writeBoolean(canFly);
            } else if(cmd.equals("tempCanFly")) {
               tempCanFly = reader.readBoolean();
            } else if(cmd.equals("mapCanFly")) {
               mapCanFly = reader.readBoolean();
            } else if(cmd.equals("canKeyNum1")) {
               keyOneEnabled = reader.readBoolean();
            } else if(cmd.equals("revivalTime")) {
               Monster.respawnDelay = (short)reader.readInt();
            } else if(cmd.equals("addDbNpc")) {
               int direction = reader.readInt();
               int row = reader.readInt();
               int col = reader.readInt();
               String script = reader.readString();
               int objectKey = reader.readInt();
               // Looks up the object-database row keyed by objectKey's decimal text. Fields 1 and 2
               // of that row are passed to addNpc, so the row needs at least three fields.
               // The id read last goes first.
               String[] parts = TextUtil.findRecord(this.getObjectDb(), new StringBuffer().append("").append(objectKey).toString());
               this.addNpc(reader.readInt(), parts[1], parts[2], script, col, row, direction);
            } else if(cmd.equals("judgeEnemyHp")) {
               String script = reader.readString();
               judgeEnemyHpPercent = (short)reader.readInt();
               targetUnit = (Monster)findById((short)reader.readInt(), enemies);
               if(targetUnit != null) {
                  // minHp becomes judgeEnemyHpPercent percent of the target's maximum, so 30 with
                  // maxHealth 800 gives 240. The script is loaded only when the target exists.
                  targetUnit.minHp = (short)(targetUnit.maxHealth * judgeEnemyHpPercent / 100);
                  judgeScript = Painter.loadScript(script, this);
               }
            } else if(cmd.equals("judgeEnemyNum")) {
               String script = reader.readString();
               judgeEnemyCount = (short)reader.readInt();
               judgeScript = Painter.loadScript(script, this);
            } else if(cmd.equals("judgePlayerHp")) {
               String script = reader.readString();
               judgePlayerHpPercent = (short)reader.readInt();
               judgeScript = Painter.loadScript(script, this);
            } else if(cmd.equals("setPlayerFollow")) {
               Npc npc = (Npc)findById(reader.readInt(), npcs);
               if(npc != null) {
                  player.follower = npc;
               }
            } else if(cmd.equals("clearPlayerFollow")) {
               player.follower = null;
            } else if(cmd.equals("addBreachObj")) {
               int startState = reader.readInt();
               int y = reader.readInt();
               int x = reader.readInt();
               String script = reader.readString();
               String imagePath = reader.readString();
               String spritePath = reader.readString();
               int id = reader.readInt();
               // y fills two parameter positions, the one after x and the last, so the object is
               // not solid.
               this.addEntity(SpriteEntity.STATE_ATTACK, id, spritePath, imagePath, script, x, y, startState, y);
            } else if(cmd.equals("npcVanish")) {
               boolean noWait = reader.readBoolean();
               int sequence = reader.readInt();
               boolean keepState = reader.readBoolean();
               int npcId = reader.readInt();
               // When the first flag is false, setWaiting(false) is called on the reader and it is
               // kept in activeTask. The overlay's last argument is the inverse of that flag. An
               // id of 0 targets the player.
               if(!noWait) {
                  reader.setWaiting(noWait);
                  activeTask = reader;
               }
               Npc npc = (Npc)findById(npcId, npcs);
               if(npcId == 0) {
                  player.loadOverlay(keepState, sequence, !noWait);
               } else if(npc != null) {
                  npc.loadOverlay(keepState, sequence, !noWait);
               } else if(!noWait) {
                  // No NPC with that id: no overlay will end the wait, so the script goes on.
                  reader.setWaiting(true);
                  activeTask = null;
               }
            } else if(cmd.equals("mapEmsImage")) {
               fadeIn = reader.readBoolean();
            } else if(cmd.equals("dropProp")) {
               int itemId = reader.readInt();
               // The item type is cut to a byte. The building id is read last, and a missing
               // building shows a message with the item id.
               byte itemType = (byte)reader.readInt();
               SpriteEntity entity = (SpriteEntity)findById(reader.readInt(), buildings);
               if(entity != null) {
                  this.spawnEffectAtObject(itemType, itemId, 0, entity);
               } else {
                  GamePanel.showMessage(new StringBuffer().append("openBox :").append(itemId).append("没有找到").toString());
               }
            } else if(cmd.equals("addCloud")) {
               int level = reader.readInt();
               int layer = reader.readInt();
               int y = reader.readInt();
               int x = reader.readInt();
               // A cloud uses raw pixel coordinates. layer sets both its layer and its state, and
               // level sets its level. It is solid and has a lifetime of 2000.
               SpriteEntity entity = new SpriteEntity(this, 0);
               entity.state = SpriteEntity.STATE_FALL;
               entity.setPosition(x, y);
               entity.layer = (byte)layer;
               entity.level = (byte)level;
               entity.sprite = Painter.loadSprite("/map/yun.sprite", "map/yun");
               entity.setAnimation(layer);
               entity.solid = true;
               entity.lifetime = 2000;
               this.addGadget(entity);
            }
         }
      }

   }

   static {
      // Runs once when the class loads and gives the static fields their starting values. The
      // fade-out default of 50 is stored unscaled, while setBlackScreen scales its value to screen
      // height. messages and tasks are created here, so commands can append to them without null
      // checks.
      touchScriptName = "";
      comboStep = 0;
      attackFrames = new short[]{13, 10, 3, 9};
      keyOneEnabled = true;
      mapCanFly = true;
      canFly = false;
      messages = new Vector();
      aiEnabled = true;
      enemiesEnabled = true;
      tasks = new Vector();
      enemiesRun = true;
      enemyAiRun = true;
      judgeEnemyCount = -1;
      judgePlayerHpPercent = -1;
      allowRetreat = true;
      behaviorEnabled = true;
      cameraFollow = true;
      blackScreenFadeIn = 3;
      blackScreenFadeOut = 50;
      drawHud = true;
   }

/*
 * Runs the in-map game scene. Static collections hold the current map's characters, enemies,
 * decorations and traps, and the tasks list tracks quests. Spawn helpers turn tile
 * coordinates into pixel anchors. Task helpers store each objective as parallel byte arrays on a
 * GameSaveData record. The hooks progressTasks, onItemCountChanged and checkTaskTrigger advance
 * those objectives and call runTaskFinish to run a finish script. update drives each frame,
 * while enterScene and exitScene bracket a map, with exitScene ending in resetScene, which wipes
 * the shared static state.
 */
/**
 * Nearly all state is static, so every instance and every caller of the static hooks shares one
 * scene; resetScene is what returns it to a blank map.
 */

    /**
     * flashEnd is an absolute tick, not a length: with tickCount 100 and delayTicks 20 it
     * becomes 120. resetScene clears flashOn again.
     */
    public static void scheduleTimer(int delayTicks, int color) {
        flashOn = true;
        flashEnd = GameScene.tickCount + delayTicks;
        flashColor = color;
    }

    private void addNpc(int id, String spriteFile, String imageFile,
            String scriptName, int tileX, int tileY, int facing) {
        Npc npc = new Npc(this);
        npc.id = (short) id;
        // Converts the tile to a pixel anchor at the tile's horizontal centre and bottom edge,
        // e.g. tile (3, 5) gives (56, 96).
        npc.homeX = (short) (tileX * 16 + 8);
        npc.homeY = (short) ((tileY + 1) * 16);
        npc.setPosition(npc.homeX, npc.homeY);
        npc.setScriptName(scriptName);
        npc.sprite = Painter.loadSprite(spriteFile, imageFile);
        npc.direction = (byte) facing;
        npc.width = 20;
        npc.height = 10;
        npc.resetFacing(true);
        addItem(npc);
    }

    private void startShakeCycle(int length, int repeats, int interval) {
        shakeTimer = 0;
        // Stores 1 and 2 as mode and amplitude and copies length into shakeTicks and shakeLength;
        // repeats then lands in both shakeRepeats and repeatShakeLength, and interval is truncated
        // to a byte.
        setViewOffset(1, 2, length);
        shakeRepeats = (short) repeats;
        repeatShakeLength = shakeRepeats;
        shakeDelay = (byte) interval;
    }

    private void addEntity(byte state, int id, String spriteFile, String imageFile,
            String scriptName, int x, int y, int startState, int solidDelay) {
        SpriteEntity entity = new SpriteEntity(this, id);
        entity.state = state;
        // Unlike the other spawn helpers, x and y are pixels and go to setPosition unconverted.
        entity.setPosition(x, y);
        entity.name = scriptName;
        entity.sprite = Painter.loadSprite(spriteFile, imageFile);
        entity.setAnimation(startState);
        // A solidDelay equal to y leaves the entity non-solid; any other value makes it solid and
        // uses solidDelay as its delay.
        if (solidDelay != y) {
            entity.solid = true;
            entity.delay = (short) solidDelay;
        }
        addGadget(entity);
    }

    private void addSprite(int enemyId, int mark, int tileX, int tileY, int direction, boolean grow) {
        Monster unit = new Monster(this);
        unit.loadEnemy(enemyId);
        // mark keeps the spare id so that findEnemyByMark and setSpriteLook can find this unit.
        unit.mark = (short) mark;
        unit.homeX = (short) (tileX * 16 + 8);
        unit.homeY = (short) ((tileY + 1) * 16);
        unit.setPosition(unit.homeX, unit.homeY);
        unit.direction = (byte) direction;
        // A growing unit gets mode 6 and plays a spawn effect; otherwise it is only reset to
        // standing.
        if (grow) {
            unit.mode = 6;
            unit.playSkillEffect(Painter.loadSprite("/cxdh.sprite", "/cxdh.png"));
        } else {
            unit.resetFacing(true);
        }
        // Raise the stats by difficultyScale percent
        if (cleared) {
            // Integer arithmetic truncates: with difficultyScale 50, maxHealth 200 becomes
            // 200*50/100+200 = 300, and results past 32767 keep only the low 16 bits of the short
            // cast.
            unit.maxHealth = (short) (unit.maxHealth * difficultyScale / 100 + unit.maxHealth);
            unit.attack = (short) (unit.attack * difficultyScale / 100 + unit.attack);
            unit.defense = (short) (unit.defense * difficultyScale / 100 + unit.defense);
            unit.experience = (short) (unit.experience * difficultyScale / 100 + unit.experience);
            // Refills health to the scaled maximum so the unit starts at full strength.
            unit.health = unit.maxHealth;
        }
        addPlayer(unit);
        // A type 5 unit brings randomRange(4, 7) extra copies scattered up to 20 px around it;
        // the copies get neither the grow/flip handling nor the difficulty scaling.
        if (unit.enemyType == 5) {
            int extra = TextUtil.randomRange(4, 7);
            for (int idx = 0; idx < extra; idx++) {
                Monster clone = new Monster(this);
                clone.loadEnemy(enemyId);
                clone.mark = (short) mark;
                clone.homeX = (short) (unit.homeX + TextUtil.randomRange(-20, 20));
                clone.homeY = (short) (unit.homeY + TextUtil.randomRange(-20, 20));
                clone.setPosition(clone.homeX, clone.homeY);
                clone.direction = (byte) direction;
                addPlayer(clone);
            }
        }
    }

    private Monster findEnemyByMark(int mark) {
        // Scans from the end, so the most recently added enemy with that mark value wins; returns
        // null when none matches.
        for (int idx = enemies.size() - 1; idx >= 0; idx--) {
            Monster enemy = (Monster) enemies.elementAt(idx);
            if (enemy.mark == mark) {
                return enemy;
            }
        }
        return null;
    }

    private void addTaskEntry(int taskId, String title, String hint) {
        // Works as an upsert by task id: an existing entry keeps its objective arrays and only its
        // title and hint are replaced.
        GameSaveData task = findTask(taskId);
        if (task == null) {
            GameSaveData entry = new GameSaveData();
            entry.id = (byte) taskId;
            entry.title = title;
            entry.hint = hint;
            tasks.addElement(entry);
            System.out.println(new StringBuffer().append("添加任务---id")
                    .append(taskId).toString());
        } else {
            task.id = (byte) taskId;
            task.title = title;
            task.hint = hint;
        }
    }

    private void addDoor(int kind, int y, int x) {
        GameMap trap = new GameMap(this);
        // The pixel position comes y first in the parameters and goes to setPosition x first.
        trap.setPosition(x, y);
        if (kind == 1) {
            trap.sprite = Painter.loadSprite("/dtcs.sprite", "/dtcs_p0");
        } else if (kind == 2) {
            trap.sprite = Painter.loadSprite("/dtcs.sprite", "/dtcs_p1");
        } else {
            trap.sprite = Painter.loadSprite("/dtcs.sprite", "/dtcs");
        }
        // trapType equals kind, and it selects the branch updateTraps applies to this object.
        trap.trapType = (short) kind;
        trap.solid = true;
        trap.delay = 0;
        addDecoration(trap);
    }

    private void addTaskByteRecord(GameSaveData task, int itemId, int count) {
        // itemCount counts item objectives and is the length all three arrays share; each call grows
        // them by one through a copy.
        task.itemCount++;
        // All three arrays are created together, so they always stay the same length as itemCount.
        if (task.itemIds == null) {
            task.itemIds = new byte[0];
            task.itemProgress = new byte[0];
            task.itemTargets = new byte[0];
        }
        byte[] oldIds = task.itemIds;
        byte[] oldProgress = task.itemProgress;
        byte[] oldTargets = task.itemTargets;
        task.itemIds = new byte[task.itemCount];
        task.itemProgress = new byte[task.itemCount];
        task.itemTargets = new byte[task.itemCount];
        System.arraycopy(oldIds, 0, task.itemIds, 0, oldIds.length);
        System.arraycopy(oldProgress, 0, task.itemProgress, 0, oldProgress.length);
        System.arraycopy(oldTargets, 0, task.itemTargets, 0, oldTargets.length);
        task.itemIds[task.itemCount - 1] = (byte) itemId;
        // Progress starts from the number of matching items already held, so an objective can be
        // met as soon as it is added; counts and targets above 127 wrap when cast to byte.
        task.itemProgress[task.itemCount - 1] = (byte) Actor.countItems(3, itemId);
        task.itemTargets[task.itemCount - 1] = (byte) count;
    }

    private void addTaskDataRecord(GameSaveData task, byte[] data, int count) {
        // Event objectives mirror the item ones: eventCodes[i] lists the event codes that count,
        // eventProgress[i] is progress from 0 and eventTargets[i] is the target.
        task.eventCount++;
        if (task.eventCodes == null) {
            task.eventCodes = new byte[0][0];
            task.eventProgress = new byte[0];
            task.eventTargets = new byte[0];
        }
        byte[][] oldCodes = task.eventCodes;
        byte[] oldProgress = task.eventProgress;
        byte[] oldTargets = task.eventTargets;
        task.eventCodes = new byte[task.eventCount][];
        task.eventProgress = new byte[task.eventCount];
        task.eventTargets = new byte[task.eventCount];
        System.arraycopy(oldCodes, 0, task.eventCodes, 0, oldCodes.length);
        System.arraycopy(oldProgress, 0, task.eventProgress, 0, oldProgress.length);
        System.arraycopy(oldTargets, 0, task.eventTargets, 0, oldTargets.length);
        task.eventCodes[task.eventCount - 1] = data;
        task.eventProgress[task.eventCount - 1] = 0;
        task.eventTargets[task.eventCount - 1] = (byte) count;
    }

    private boolean isTaskComplete(GameSaveData task) {
        if (task == null) {
            return false;
        }
        int completed;
        // Event objectives take precedence over item objectives, and the finished flag is used only
        // when neither exists; e.g. eventProgress {3,1} against eventTargets {3,2} counts 1 of 2 and returns
        // false.
        if (task.eventCount != 0) {
            completed = 0;
            for (int idx = 0; idx < task.eventCount; idx++) {
                if (task.eventProgress[idx] >= task.eventTargets[idx]) {
                    completed++;
                }
            }
            return completed == task.eventCount;
        }
        if (task.itemCount != 0) {
            completed = 0;
            for (int idx = 0; idx < task.itemCount; idx++) {
                if (task.itemProgress[idx] >= task.itemTargets[idx]) {
                    completed++;
                }
            }
            return completed == task.itemCount;
        }
        return task.finished;
    }

    public static GameSaveData findTask(int taskId) {
        // Returns the first entry with that id; ids stay unique as long as entries are added
        // through addTaskEntry.
        int size = tasks.size();
        for (int idx = 0; idx < size; idx++) {
            GameSaveData entry = (GameSaveData) tasks.elementAt(idx);
            if (entry.id == taskId) {
                return entry;
            }
        }
        return null;
    }

    public static void progressTasks(int event) {
        int size = tasks.size();
        for (int idx = 0; idx < size; idx++) {
            GameSaveData task = (GameSaveData) tasks.elementAt(idx);
            if (task.eventCount <= 0) {
                continue;
            }
            int completed = 0;
            for (int idx2 = 0; idx2 < task.eventCount; idx2++) {
                // Every matching code in the list adds one, so an event listed twice counts twice,
                // and a code of 0 matches any event.
                for (int idx3 = 0; idx3 < task.eventCodes[idx2].length; idx3++) {
                    if (task.eventCodes[idx2][idx3] == event || task.eventCodes[idx2][idx3] == 0) {
                        task.eventProgress[idx2]++;
                    }
                }
                if (task.eventProgress[idx2] >= task.eventTargets[idx2]) {
                    completed++;
                }
            }
            // Processing stops at the first task this event completes, so tasks later in the list
            // are not advanced by the same event.
            if (completed == task.eventCount) {
                // The event objectives are dropped only if a finish script ran; otherwise the task
                // stays complete and finishes again on the next event.
                if (runTaskFinish(task)) {
                    task.eventCount = 0;
                    task.eventCodes = (byte[][]) null;
                    task.eventProgress = null;
                    task.eventTargets = null;
                }
                // Untitled tasks are removed once finished; the immediate return keeps the removal
                // from disturbing the loop's index and size.
                if (task.title.equals("")) {
                    tasks.removeElementAt(idx);
                }
                return;
            }
        }
    }

    public static void onItemCountChanged(Actor actor, boolean added) {
        // Only type 3 actors are counted toward item objectives.
        if (actor.type != 3) {
            return;
        }
        int size = tasks.size();
        for (int idx = 0; idx < size; idx++) {
            GameSaveData task = (GameSaveData) tasks.elementAt(idx);
            if (task.itemCount <= 0) {
                continue;
            }
            int completed = 0;
            for (int idx2 = 0; idx2 < task.itemCount; idx2++) {
                if (task.itemIds[idx2] == actor.itemId) {
                    if (added) {
                        task.itemProgress[idx2]++;
                    } else {
                        task.itemProgress[idx2]--;
                    }
                }
                if (task.itemProgress[idx2] >= task.itemTargets[idx2]) {
                    completed++;
                }
            }
            // The item arrays are never cleared here, so a task that stays complete runs its
            // finish again on each later item change, and the return value of runTaskFinish is
            // ignored.
            if (completed >= task.itemCount) {
                runTaskFinish(task);
                if (task.title.equals("")) {
                    tasks.removeElementAt(idx);
                }
                return;
            }
        }
    }

    public static void checkTaskTrigger(int key) {
        int size = tasks.size();
        for (int idx = 0; idx < size; idx++) {
            GameSaveData task = (GameSaveData) tasks.elementAt(idx);
            // triggerLevel acts as a threshold; zeroing it makes the trigger fire once, and only the
            // first qualifying task is handled per call.
            if (task.triggerLevel > 0 && key >= task.triggerLevel) {
                task.triggerLevel = 0;
                runTaskFinish(task);
                return;
            }
        }
    }

    public static boolean runTaskFinish(GameSaveData task) {
        System.out.println(new StringBuffer().append("完成任务------   ")
                .append(task.title).toString());
        Panel script = null;
        // An empty finishScript finishes nothing and returns false. A name ending in .s is loaded as
        // its own script and runs main. Any other name is run as a function in the shared finish
        // script. The result is true only when a script loaded.
        if (!task.finishScript.equals("")) {
            if (task.finishScript.endsWith(".s")) {
                script = Painter.loadScript(task.finishScript, GamePanel.mapView);
                if (script != null) {
                    script.runScript("main");
                    return true;
                }
            } else {
                script = Painter.loadScript("/npc/npc_finish.s", GamePanel.mapView);
                if (script != null) {
                    script.runScript(task.finishScript);
                    return true;
                }
            }
        }
        return false;
    }

    public void enterScene(String mapFileName, Panel restoreTo) {
        mapName = mapFileName;
        setState(0);
        this.phase = 1;
        TransitionEffect.started = true;
        // The note panel is dismissed before all layers are cleared, and then this scene is
        // brought to the front.
        if (GamePanel.hasLayer(GamePanel.notePanel)) {
            GamePanel.notePanel.dismiss();
        }
        GamePanel.clearLayers();
        GamePanel.bringLayerToFront(this);
        // The panel passed in is hidden and kept in activeTask.
        activeTask = restoreTo;
        if (activeTask != null) {
            activeTask.setShown(false);
        }
    }

    public void setItemLook(int npcId, int animId) {
        Npc target = null;
        // Id 0 means the player; any other value is looked up by id among npcs.
        if (npcId == 0) {
            target = player;
        } else {
            target = (Npc) findById(npcId,
                    npcs);
        }
        if (target != null) {
            target.setLookSprite(Painter.loadSprite("/look.sprite", "/look.png"));
            target.setLookAction(animId);
        }
    }

    public void setSpriteLook(int mark, int animId) {
        Monster target = null;
        // Searches newest enemies first by their mark, as set in addSprite.
        for (int idx = enemies.size() - 1; idx >= 0; idx--) {
            target = (Monster) enemies.elementAt(idx);
            if (target.mark == mark) {
                break;
            }
            target = null;
        }
        if (target != null) {
            target.setLookSprite(Painter.loadSprite("/look.sprite", "/look.png"));
            target.setLookAction(animId);
        }
    }

    public static void removeEntity(GameMap entity) {
        npcs.removeElement(entity);
        // Each removal raises entitiesChanged.
        entitiesChanged = true;
    }

    public static void removeEffect(SpriteEntity effect) {
        buildings.removeElement(effect);
        entitiesChanged = true;
    }

    public static void removeSprite(GameMap sprite) {
        if (sprite != null) {
            Monster enemy = (Monster) sprite;
            // Type 3 enemies release their sprite image on removal; the argument is cast to
            // Monster, so it must be one.
            if (enemy.enemyType == 3) {
                Painter.releaseImage(sprite.sprite.imageId);
                switch (enemy.variant) {
                default:
                    break;
                }
            }
            enemies.removeElement(sprite);
            entitiesChanged = true;
        }
    }

    public static void saveFlag(int key) {
        // Stores the key as a decimal string and skips duplicates, e.g. key 12 is kept once as
        // "12".
        for (int idx = imagesToRelease.size() - 1; idx >= 0; idx--) {
            if (((String) imagesToRelease.elementAt(idx)).equals(
                    new StringBuffer().append("").append(key).toString())) {
                return;
            }
        }
        imagesToRelease.addElement(new StringBuffer().append("").append(key).toString());
    }

    public static void resetScene() {
        Monster.rewardMultiple = 1;
        demoMode = false;
        mapCanFly = true;
        npcs.removeAllElements();
        buildings.removeAllElements();
        enemies.removeAllElements();
        traps.removeAllElements();
        triggerCells.removeAllElements();
        projectiles.removeAllElements();
        sprites.removeAllElements();
        emitters.removeAllElements();
        bullets.removeAllElements();
        // Queued images are released before the queue is emptied; the entries must be numeric
        // strings or parseInt throws.
        if (imagesToRelease != null) {
            int size = imagesToRelease.size();
            for (int idx = 0; idx < size; idx++) {
                int imgId = Integer.parseInt((String) imagesToRelease.elementAt(idx));
                Painter.releaseImage(imgId);
            }
            imagesToRelease.removeAllElements();
        }
        if (entities != null) {
            for (int idx = 0; idx < entities.length; idx++) {
                if (entities[idx] != null
                        && entities[idx].kind != 3) {
                    entities[idx] = null;
                }
            }
        }
        mapScript = null;
        cellScript = null;
        eventPending = false;
        lastHitTarget = null;
        judgeEnemyCount = -1;
        targetUnit = null;
        judgePlayerHpPercent = -1;
        // messages and messageTimers get new objects rather than being cleared, so references held
        // elsewhere keep the old contents.
        messages = new Vector();
        messageTimers = new byte[0];
        blackScreenReady = false;
        GameScene.flashOn = false;
        bannerUnit = null;
        drawHud = true;
        fireData = null;
        fireTimer = 0;
        effectSprites = null;
        activeEvent = null;
        Painter.clearCaches();
        IndexedArchive.cache.clear();
        Painter.releaseAll();
        hasExtraLayer = false;
        continuanceRects = null;
        judgeScript = null;
        arrivalScript = null;
        cleared = false;
        // Caches are cleared before resetState and before the subtitle is removed.
        resetState();
        activeAction = null;
        GamePanel.clearSubtitle();
    }

    public void exitScene() {
        setState(2);
        this.phase = 1;
        gameState = 0;
        // The camera is disposed and entities dropped before resetScene, so its kind 3 pass has
        // nothing to keep.
        if (camera != null) {
            camera.dispose();
            camera = null;
        }
        entities = null;
        resetScene();
        currentMap = null;
    }

    public static void setViewOffset(int mode, int amplitude, int length) {
        shakeMode = (byte) mode;
        shakeAmplitude = (byte) amplitude;
        shakeTicks = length;
        // shakeLength is a short copy of shakeTicks and keeps only its low 16 bits.
        shakeLength = (short) shakeTicks;
    }

    public void update() {
        if (state != 1) return;
        // The whole frame update is skipped while backBuffer is set.
        if (backBuffer != null) {
            return;
        }
        updateCamera();
        // Four points around the player: above, below, left and right
        for (int idx = 0; idx < chasePoints.length; idx++) {
            // For player (100, 50) this gives (100, 31), (100, 69), (71, 50) and (129, 50):
            // vertical offsets are 19 and horizontal ones 29.
            chasePoints[idx][0] = (short) (player.x + (idx >= 2 ? 1 : 0)
                    * (idx == 2 ? -1 : 1) * 29);
            chasePoints[idx][1] = (short) (player.y + (idx < 2 ? 1 : 0)
                    * (idx == 0 ? -1 : 1) * 19);
        }
        // The auto-use check runs before the camera moves.
        autoUseItems();
        if (camera != null) {
            camera.update();
            updateShake();
        }
        int margin1 = 100;
        int margin2 = 100;
        if (entities != null) {
            // Ordinary monsters are only updated near the visible area
            for (int idx = 0; idx < entities.length; idx++) {
                // Null, kind 7 and inactive entries are skipped. Kind 5 entities update only while
                // enemiesRun is set, and then only if their enemyType is 3, their mode is 30, or
                // their anchor lies within 100 px of the screen.
                if (entities[idx] != null
                        && entities[idx].kind != 7 && entities[idx].active
                        && (entities[idx].kind != 5 || enemiesRun)
                        && (entities[idx].kind != 5
                        || ((Monster) entities[idx]).enemyType == 3
                        || entities[idx].mode == 30
                        || TextUtil.intersects(
                        entities[idx].x, entities[idx].y, 1, 1,
                        camera.getScrollX() - margin1,
                        camera.getScrollY() - margin2,
                        GamePanel.screenWidth + margin1 * 2,
                        GamePanel.screenHeight + margin2 * 2))) {
                    entities[idx].update();
                }
            }
        }
        if (hasExtraLayer) {
            int size = continuanceRects.size();
            for (int idx = 0; idx < size; idx++) {
                short[] rect = (short[]) continuanceRects.elementAt(idx);
                // A hit clears player.vulnerable, so at most one rectangle deals damage per frame, 1
                // point with a cooldown of 5.
                if (player.vulnerable && TextUtil.intersects(player.x, player.y, 1, 1,
                        rect[0], rect[1], rect[2], rect[3])) {
                    player.changeHealth(-1);
                    player.addFloatingText(-1, false, false);
                    player.cooldown = 5;
                    player.vulnerable = false;
                    if (player.health <= 0) {
                        player.mode = 5;
                    }
                }
            }
        }
        updateStageTransitions();
        updateGameplay();
        updateActions();
        updateSprites();
        updateTaskMarkers();
        updateBuildings();
        updateTraps();
    }

    private void updateTraps() {
        // Walks the list backwards and skips null slots.
        for (int idx = traps.size() - 1; idx >= 0; idx--) {
            GameMap trap = (GameMap) traps.elementAt(idx);
            if (trap == null) {
                continue;
            }
            if (trap.trapType == 1) {
                if (autoMove) {
                    short[] box = trap.sprite.getHitboxAt(0);
                    // The player's box is width wide, centred on x, and extends height above y,
                    // matching the feet anchor used when spawning.
                    if (TextUtil.intersects(trap.x + box[0],
                            trap.y + box[1], box[2], box[3],
                            player.x - player.width / 2,
                            player.y - player.height, player.width,
                            player.height)) {
                        // Type 1 deals 30 damage only on sequence 1 while the player is vulnerable. The
                        // trap switches to animation 1 while overlapped and back to 0 once its
                        // animation reaches the last frame out of contact.
                        if (trap.sprite.getSequence() == 1 && player.vulnerable) {
                            player.changeHealth(-30);
                            player.addFloatingText(-30, false, false);
                            player.cooldown = 12;
                            if (player.health <= 0) {
                                player.mode = 5;
                            }
                        }
                        trap.setAnimation(1);
                    } else if (trap.sprite.isLastFrame()) {
                        trap.setAnimation(0);
                    }
                }
            } else if (trap.trapType == 2) {
                // Type 2 counts waitTimer down once per frame and activates when it reaches zero.
                if (trap.waitTimer > 0) {
                    trap.waitTimer--;
                    if (trap.waitTimer <= 0) {
                        trap.active = true;
                    }
                }
            } else if (trap.trapType == 3 && autoMove) {
                short[] box = trap.sprite.getHitboxAt(0);
                if (TextUtil.intersects(trap.x + box[0],
                        trap.y + box[1], box[2], box[3],
                        player.x - player.width / 2, player.y - player.height, player.width,
                        player.height) && player.vulnerable) {
                    // Type 3 deals 20 damage, sets knockback distances, turns the direction to
                    // its opposite with XOR and starts the knock-back (mode 4).
                    player.changeHealth(-20);
                    player.addFloatingText(-20, false, false);
                    player.cooldown = 8;
                    player.vulnerable = false;
                    player.repeat = false;
                    player.knockBackSteps =
                            new short[]{
                                4, 3, 2, 0, 0, 0
                            };
                    player.direction = (byte) (player.direction ^ 1);
                    player.setMode(4);
                }
            }
        }
    }

    private void autoUseItems() {
        // Use a restoring item from the bag when health or energy drops to a fifth
        boolean triggered = false;
        int subType = -1;
        // Health is checked first: with maxHealth 250 it triggers at 50 or less, and only when
        // Actor.autoHealth is set. The energy check needs Actor.autoEnergy.
        if (player.health <= player.maxHealth / 5) {
            if (Actor.autoHealth) {
                triggered = true;
                subType = 9;
            }
        } else if (player.energy <= player.maxEnergy / 5 && Actor.autoEnergy) {
            triggered = true;
            subType = 8;
        }
        if (!triggered) {
            return;
        }
        // The first bag item matching the wanted subType, or subType 10, is used; only one item is
        // consumed per frame.
        for (int idx = 0; idx < Actor.bag.length; idx++) {
            if (Actor.bag[idx] != null
                    && (Actor.bag[idx].effect == subType
                    || Actor.bag[idx].effect == 10)) {
                Actor.use(player, Actor.bag[idx]);
                int jdx = 0;
                while (jdx < slotItems.length) {
                    if (slotItems[jdx] != Actor.bag[idx]) {
                        jdx++;
                        continue;
                    }
                    // The skill slot reference is cleared only when the item's count reads 1,
                    // before the bag slot is removed.
                    if (slotItems[jdx].count == 1) {
                        slotItems[jdx] = null;
                    }
                    break;
                }
                Actor.removeBagSlot(idx);
                return;
            }
        }
    }



/*
 * Runs the per-tick world logic for a scene. Map objects in the buildings list each advance by a
 * state code: triggered scripts with item drops, loot bursts, gliding to a target, one-shot
 * animations and wrapping scrollers. Enemies run per-type AI and contact checks against the
 * player, bullets and hazards move and expire, and dropped items hop toward their landing spots.
 * The lists, the player, the camera and the Panel fields judgeScript, arrivalScript and mapScript
 * are static and shared; each Panel is entered or closed once its condition holds and then nulled, so it
 * fires only once, and entitiesChanged is raised whenever a list changes.
 */

   private void updateBuildings() {
      // Iterating from the end keeps the remaining indices valid if an entry is removed during the
      // pass.
      for(int i = buildings.size() - 1; i >= 0; --i) {
         SpriteEntity b = (SpriteEntity)buildings.elementAt(i);
         if (b != null) {
            // A triggered object becomes visible and drops items on contact. It is removed once it
            // is done showing, and the panel named by b.name is then created and entered at
            // "main".
            if (b.state == SpriteEntity.STATE_ATTACK) {
               if (b.visible) {
                  // Multi-frame objects wait for a full animation cycle; single-frame objects wait
                  // until blinkFrames is zero or below.
                  if (b.sprite.getFrameCount() > 1) {
                     if (b.sprite.finishedCycle()) {
                        removeEffect(b);
                        if (b.name != null && !b.name.equals("")) {
                           Panel p = Painter.loadScript(b.name, this);
                           if (p != null) {
                              resetState2();
                              p.enter("main");
                           }
                        }
                     }
                  } else if (b.blinkFrames <= 0) {
                     removeEffect(b);
                     if (b.name != null && !b.name.equals("")) {
                        Panel p = Painter.loadScript(b.name, this);
                        if (p != null) {
                           resetState2();
                           p.enter("main");
                        }
                     }
                  }
               } else if (!isOffScreen(b) && TextUtil.spritesOverlap(player.backSprite, b.sprite, 0, 1)) {
                  b.blinkFrames = 10;
                  b.visible = true;
                  if (b.frames != null) {
                     Actor item = null;
                     // k is the vertical offset above y for the next drop. It starts at two
                     // thirds of the height and grows by four fifths of the height after each
                     // drop, so drops stack upward; with height 30 they land at y-20, y-44,
                     // y-68.
                     int k = b.height * 2 / 3;

                     // Every entry except the last gets its own roll, and a roll below 15 out of
                     // randomInt(100) drops it.
                     for(int j = 0; j < b.frames.length - 1; ++j) {
                        int roll = TextUtil.randomInt(100);
                        if (roll < 15) {
                           item = Actor.createItem(2, b.frames[j], 0);
                           // The drop is placed 10 px beyond the right half-width. If that point
                           // is not walkable, it is mirrored to the same distance on the left, and
                           // that side is used without a further check.
                           int x = b.x + b.width / 2 + 10;
                           int y = b.y - k;
                           if (!isWalkable(x, y)) {
                              x = b.x - b.width / 2 - 10;
                           }

                           k += b.height * 4 / 5;
                           item.setPosition(x, y);
                           addSprite(item);
                        }
                     }

                     // the last entry is dropped below the object
                     item = Actor.createItem(4, 0, b.frames[b.frames.length - 1]);
                     item.setPosition(b.x, b.y + 20);
                     addSprite(item);
                  }

                  // The effect and setAnimation(1) happen whether or not frames exist, so even
                  // objects without drops give feedback.
                  addEffect(0, 0, b, 1);
                  b.setAnimation(1);
               }
            } else if (b.state == SpriteEntity.STATE_DEAD) {
               // The loot burst happens once: delay must be -1, and setting visible right after
               // acts as the done flag.
               if (b.delay == -1 && !b.visible) {
                  b.visible = true;
                  int count = 4;

                  for(int j = 0; j < count; ++j) {
                     // Four type-4 drops are spawned at the object's position; each call is passed
                     // a quarter of bossMoney with integer division, so 203 becomes 50.
                     this.spawnEffectAtObject((byte)4, 0, this.bossMoney / 4, b);
                  }

                  for(int j = 0; j < this.bossPhysicItemIds.length; ++j) {
                     // With a chance of 250, a roll below 250 out of 1000 drops that item, about
                     // one time in four; the three loops use item types 2, 0 and 1.
                     if (TextUtil.randomInt(1000) < this.bossPhysicChances[j]) {
                        this.spawnEffectAtObject((byte)2, this.bossPhysicItemIds[j], 0, b);
                     }
                  }

                  for(int j = 0; j < this.bossWeaponItemIds.length; ++j) {
                     if (TextUtil.randomInt(1000) < this.bossWeaponChances[j]) {
                        this.spawnEffectAtObject((byte)0, this.bossWeaponItemIds[j], 0, b);
                     }
                  }

                  for(int j = 0; j < this.bossRecoveryItemIds.length; ++j) {
                     if (TextUtil.randomInt(1000) < this.bossRecoveryChances[j]) {
                        this.spawnEffectAtObject((byte)1, this.bossRecoveryItemIds[j], 0, b);
                     }
                  }
               }
            } else if (b.state == SpriteEntity.STATE_JUMP) {
               // The step on each axis is capped by the remaining distance, so the object lands
               // exactly on target. With x 100, targetX 107 and velX 5 it moves 5 and then 2.
               int dx = Math.min(b.velX, Math.abs(b.x - b.targetX));
               int dy = Math.min(b.velY, Math.abs(b.y - b.targetY));
               if (b.x < b.targetX) {
                  b.x += dx;
               } else if (b.x > b.targetX) {
                  b.x -= dx;
               }

               if (b.y < b.targetY) {
                  b.y += dy;
               } else if (b.y > b.targetY) {
                  b.y -= dy;
               }

               // On arrival the arrivalScript panel, if any, is closed and released, and the object
               // switches to the one-shot animation state.
               if (b.x == b.targetX && b.y == b.targetY) {
                  if (arrivalScript != null) {
                     arrivalScript.setClosed(true);
                     arrivalScript = null;
                  }

                  b.state = SpriteEntity.STATE_IDLE;
               }
            } else if (b.state == SpriteEntity.STATE_IDLE) {
               if (b.visible) {
                  // The mapScript panel, if any, is closed when the animation reaches frame 2,
                  // before the object is removed on its last frame.
                  if (b.sprite.getFrame() == 2 && mapScript != null) {
                     mapScript.setClosed(true);
                     mapScript = null;
                  }

                  if (b.sprite.isLastFrame()) {
                     removeEffect(b);
                  }
               }
            } else if (b.state == SpriteEntity.STATE_FALL) {
               // scrolls across the screen and wraps around at a random distance
               int width = b.sprite.getWidth();
               // Direction 0 moves right and respawns between 100 and 500 px left of the screen.
               // Direction 1 moves left and respawns that far past the right edge, so the
               // scroller's gaps vary.
               if (b.direction == 0) {
                  b.x += b.velX;
                  if (b.x > camera.pixelWidth + width) {
                     b.x = (short)TextUtil.randomRange(-500, -100);
                  }
               } else if (b.direction == 1) {
                  b.x -= b.velX;
                  if (b.x < -width) {
                     b.x = (short)(camera.pixelWidth + TextUtil.randomRange(100, 500));
                  }
               }
            }
         }
      }

   }

   private void spawnEffectAtObject(byte type, int itemId, int amount, GameMap target) {
      // Places the item at the target's x and y.
      this.spawnEffect(type, itemId, amount, target.x, target.y);
   }

   private void spawnEffect(byte type, int itemId, int amount, int x, int y) {
      // Each item starts 12 px above the point and gets a landing spot within 20 px sideways and
      // 16 to 32 px lower. It flies with a bounce limit of 2, and updateSprites moves it there.
      Actor item = Actor.createItem(type, itemId, amount);
      item.setPosition(x, y - 12);
      item.targetX = (short)(x + TextUtil.randomRange(-20, 20));
      item.targetY = (short)(y + TextUtil.randomRange(16, 32));
      item.flying = true;
      item.bounceLimit = 2;
      addSprite(item);
   }

   private void updateStageTransitions() {
      // While a counter is armed, the current enemy count is logged every tick. Once the count
      // falls to judgeEnemyCount or below, the judgeScript panel is entered and the counter is
      // disarmed.
      if (judgeEnemyCount != -1) {
         System.out.println("enemy  " + enemies.size());
         if (enemies.size() <= judgeEnemyCount) {
            if (judgeScript != null) {
               judgeScript.enter("main");
               judgeScript = null;
            }

            judgeEnemyCount = -1;
         }
      }

      if (targetUnit != null) {
         // A judgeEnemyHpPercent of 0 means waiting for death: health 0, plus the bossAlive flag
         // for type 3 or state 2 for other types. Clearing targetUnit stops the watch.
         if (judgeEnemyHpPercent == 0) {
            if (targetUnit.health == 0) {
               if (targetUnit.enemyType == 3) {
                  if (bossAlive) {
                     if (judgeScript != null) {
                        judgeScript.enter("main");
                        judgeScript = null;
                     }

                     targetUnit = null;
                  }
               } else if (targetUnit.state == 2) {
                  if (judgeScript != null) {
                     judgeScript.enter("main");
                     judgeScript = null;
                  }

                  targetUnit = null;
               }
            }
         } else if (targetUnit.health <= targetUnit.maxHealth * judgeEnemyHpPercent / 100) {
            if (judgeScript != null) {
               judgeScript.enter("main");
               judgeScript = null;
            }

            targetUnit.setMode(0);
            targetUnit.cooldown = 20;
            targetUnit = null;
         }
      }

      // With maxHealth 120 and judgePlayerHpPercent 50, this fires at 60 health or less. The
      // trigger is disarmed even when judgeScript has already been used.
      if (judgePlayerHpPercent != -1 && player != null && player.health <= player.maxHealth * judgePlayerHpPercent / 100) {
         if (judgeScript != null) {
            judgeScript.enter("main");
            judgeScript = null;
         }

         judgePlayerHpPercent = -1;
      }

   }

   private void updateShake() {
      // tickCount rises every tick, and its parity chooses the shake direction.
      ++tickCount;
      switch(shakeMode) {
      case 1:
         // Mode 1 alternates +shakeAmplitude and -shakeAmplitude each tick, so the camera swings
         // between two positions.
         if (tickCount % 2 == 0) {
            camera.scrollY += shakeAmplitude;
         } else {
            camera.scrollY -= shakeAmplitude;
         }
         break;
      case 2:
         if (tickCount % 2 == 0) {
            camera.scrollX += shakeAmplitude;
         } else {
            camera.scrollX -= shakeAmplitude;
         }
         break;
      case 3:
         // Mode 3 moves right, up, left and down by 4 px over four ticks and is back where it
         // started after each full cycle.
         if (tickCount % 4 == 0) {
            camera.scrollX += 4;
         } else if (tickCount % 4 == 2) {
            camera.scrollX -= 4;
         }

         if (tickCount % 4 == 1) {
            camera.scrollY -= 4;
         } else if (tickCount % 4 == 3) {
            camera.scrollY += 4;
         }
         break;
      case 4:
         if (tickCount % 2 == 0) {
            ++camera.scrollX;
         } else {
            --camera.scrollX;
         }

         if (tickCount % 2 == 0) {
            ++camera.scrollY;
         } else {
            --camera.scrollY;
         }
      }

      // The shake lasts while shakeTicks counts down. When it reaches zero, shakeMode is cleared and
      // the camera stops moving, although tickCount keeps rising.
      if (shakeTicks > 0) {
         --shakeTicks;
         if (shakeTicks == 0) {
            shakeMode = 0;
         }
      }

   }

   private void updateTaskMarkers() {
      int size = npcs.size();
      // alertTick rises every call, but markers are refreshed only on every tenth tick. On other
      // ticks the inner loop does nothing.
      ++this.alertTick;

      for(int i = size - 1; i >= 0; --i) {
         Npc npc = (Npc)npcs.elementAt(i);
         if (npc != null && !isOffScreen(npc)) {
            int alertCount = tasks.size();

            for(int k = 0; k < alertCount; ++k) {
               if (this.alertTick % 10 == 0) {
                  GameSaveData alert = (GameSaveData)tasks.elementAt(k);
                  // An alert matches an NPC when its npcId equals id. Only the first match is
                  // applied, because of the break.
                  if (npc.id == alert.npcId) {
                     // marker sprite over NPCs that have a matching alert
                     if (npc.bubble == null) {
                        npc.setBubble(Painter.loadSprite("/tanhao.sprite", "/tanhao.png"));
                     }

                     // An empty alert title selects bubble sequence 1; any other title selects
                     // sequence 0.
                     if (alert.title.equals("")) {
                        npc.bubble.setSequence(1);
                     } else {
                        npc.bubble.setSequence(0);
                     }
                     break;
                  }
               }
            }

            // NPCs that can stop and whose slowTicks have passed slowInterval are dropped from the
            // list. Walking it backwards keeps the loop valid after removal.
            if (npc.canStop && npc.slowTicks > npc.slowInterval) {
               npcs.removeElementAt(i);
            }
         }
      }

   }

   private void updateSprites() {
      for(int i = sprites.size() - 1; i >= 0; --i) {
         Actor actor = (Actor)sprites.elementAt(i);
         // A target of 0 on either axis counts as no target, so such actors are never moved here.
         if (actor.targetX != 0 && actor.targetY != 0) {
            // vertical offsets of the hop while the item flies to its target
            byte[] bounce = new byte[]{-3, -5, -7, -8, -6, -3, -1};
            // swayStep advances through the seven hop offsets once. After that swayOffset stays 0
            // until swayStep is reset.
            if (actor.swayStep >= 0 && actor.swayStep < bounce.length) {
               actor.swayOffset = bounce[actor.swayStep++];
            } else {
               actor.swayOffset = 0;
            }

            if (actor.x != actor.targetX || actor.y != actor.targetY) {
               // Each tick covers half of the remaining distance, and the full remainder once half
               // is under 2 px either way. From 0 toward 40 the positions are 20, 30, 35, 37, 40.
               int pixelsTraveled = (actor.targetX - actor.x) / 2;
               int dy = (actor.targetY - actor.y) / 2;
               if (Math.abs(pixelsTraveled) < 2) {
                  pixelsTraveled = actor.targetX - actor.x;
               }

               if (Math.abs(dy) < 2) {
                  dy = actor.targetY - actor.y;
               }

               // The next point must be walkable and pass an 8x8 collision probe. Otherwise the
               // target collapses to the current position, which ends the flight.
               if (isWalkable(actor.x + pixelsTraveled, actor.y + dy) && checkCollision(actor.x + pixelsTraveled, actor.y + dy, 8, 8, 4)) {
                  actor.setPosition(actor.x + pixelsTraveled, actor.y + dy);
               } else {
                  actor.targetX = actor.x;
                  actor.targetY = actor.y;
               }
            }
         }
      }

   }

   private void updateGameplay() {
      // Nothing moves unless aiEnabled, enemiesRun and enemyAiRun are all set and gameState is not
      // 0.
      if (aiEnabled && enemiesRun && gameState != 0 && enemyAiRun) {
         // Counts the monsters that have taken a spawn point in this pass; it is clamped at 3, so
         // the fifth and later monsters share the last point.
         int spawnIndex = 0;
         if (player != null) {
            for(int i = enemies.size() - 1; i >= 0; --i) {
               Monster monster = (Monster)enemies.elementAt(i);
               if (monster != null) {
                  if (monster.state == 2) {
                     // Tasks for the monster's id are progressed on the tick its endTimer is 0.
                     if (monster.endTimer == 0) {
                        progressTasks(monster.id);
                     }

                     // Monsters in state 2 with no burst left, and every type 3 monster in state
                     // 2, are queued in removalQueue and a redraw is requested.
                     if (monster.burstCount == 0 || monster.enemyType == 3) {
                        this.removalQueue.addElement(monster);
                        entitiesChanged = true;
                     }
                  } else {
                     int j;
                     Npc npc;
                     if (monster.enemyType == 3) {
                        dispatchState(monster, monster.variant);
                     }

                     // Only idle-state, living monsters that are not in mode 5 or 6 and not
                     // excluded by isOffScreen take part in contact and AI.
                     if (monster.state == 0 && monster.mode != 5 && monster.mode != 6 && monster.alive && !isOffScreen(monster)) {
                        // Player hits monster: when the monster is vulnerable and the player's back
                        // sprite touches it, the player attacks. Variant 10 first switches to 2
                        // and resets the facing of the NPC whose id is monster.mark.
                        if (monster.vulnerable && player.backSprite.collidesWith(monster.sprite)) {
                           if (monster.variant == 10) {
                              monster.variant = (byte)2;
                              npc = (Npc)findById(monster.mark, npcs);
                              if (npc != null) {
                                 npc.resetFacing(true);
                              }
                           }

                           monsterAttack(player, monster);
                           addEffect(0, TextUtil.randomInt(4), monster, 1);
                        }

                        if (monster.health > 0) {
                           // In mode 2 the monster damages the player only while the player is
                           // vulnerable.
                           if (monster.mode == 2) {
                              if (player.vulnerable) {
                                 if (monster.enemyType == 4) {
                                    j = 1;

                                    short[] box;
                                    // Hitboxes are scanned from index 1 until getHitboxAt returns
                                    // null. The player's box is anchored at bottom-centre, and the
                                    // scan stops at the first hit, so there is at most one hit per
                                    // tick.
                                    while((box = monster.sprite.getHitboxAt(j)) != null) {
                                       if (TextUtil.intersects(monster.x + box[0], monster.y + box[1], box[2], box[3], player.x - player.width / 2, player.y - player.height, player.width, player.height)) {
                                          monsterAttack(monster, player);
                                          addEffect(0, 4, player, 1);
                                          break;
                                       }

                                       ++j;
                                    }
                                 } else if (monster.enemyType == 3 || monster.isInRange(player)) {
                                    if (monster.topSprite != null) {
                                       if (monster.topSprite.collidesWith(player.sprite)) {
                                          monsterAttack(monster, player);
                                          addEffect(0, 4, player, 1);
                                       }
                                    } else if (TextUtil.spritesOverlap(monster.sprite, player.sprite, 1, 0)) {
                                       monsterAttack(monster, player);
                                       addEffect(0, 4, player, 1);
                                       if (monster.enemyType == 9) {
                                          addEffect(0, "langya", "langya", player.x, player.y, 0, 1);
                                       }
                                    }
                                 }
                              }
                           } else if (monster.enemyType == 6 && player.vulnerable && monster.isInRange(player) && TextUtil.spritesOverlap(monster.sprite, player.sprite, 1, 0)) {
                              monsterAttack(monster, player);
                              addEffect(0, 4, player, 1);
                           }

                           // Types 1 and 7 head for the next spawn point. The listed types get
                           // their own movement, and other types get none here.
                           if (monster.enemyType != 1 && monster.enemyType != 7) {
                              if (monster.enemyType == 6) {
                                 updateAttack(monster, monster.variant, player.x, player.y);
                              } else if (monster.enemyType == 2) {
                                 updateMonsterAttack(monster, monster.variant);
                              } else if (monster.enemyType == 4) {
                                 addBullets(monster, monster.variant);
                              } else if (monster.enemyType == 5) {
                                 updateChase(monster, monster.variant, chasePoints[spawnIndex][0], chasePoints[spawnIndex][1]);
                              } else if (monster.enemyType == 8) {
                                 updateAttack(monster, monster.variant, player.x, player.y);
                              } else if (monster.enemyType == 9) {
                                 updateEnemyAi(monster, monster.variant, player.x, player.y);
                              }
                           } else {
                              updateAttack(monster, monster.variant, chasePoints[spawnIndex][0], chasePoints[spawnIndex][1]);
                           }

                           // The index rises only for monsters that reached this branch with
                           // health above 0.
                           ++spawnIndex;
                           spawnIndex = Math.min(3, spawnIndex);
                        }
                     }
                  }
               } else {
                  enemies.removeElementAt(i);
               }
            }
         }

         // When the timer runs down, one null-owner bullet burst is fired from the current
         // fireData entry, and fireStage wraps to 0 at the end. With three entries the stages go
         // 0, 1, 2, 0.
         if (fireTimer > 0) {
            --fireTimer;
            if (fireTimer == 0) {
               addBullets(null, fireData[fireStage]);
               ++fireStage;
               if (fireStage >= fireData.length) {
                  fireStage = 0;
               }
            }
         }

         for(int i = bullets.size() - 1; i >= 0; --i) {
            GameMap entity = (GameMap)bullets.elementAt(i);
            switch(entity.type) {
            case 1:
            case 5:
               entity.x += entity.velX;
               entity.y += entity.velY;
               break;
            case 2:
               // Type 2 holds on its last two frames by stepping back whenever it reaches the
               // final frame.
               if (entity.sprite.isLastFrame()) {
                  entity.sprite.setFrame(entity.sprite.getFrameCount() - 2);
               }
               break;
            case 3:
               entity.y += entity.velY;
               if (entity.getMode() == 2) {
                  if (entity.sprite.isLastFrame()) {
                     bullets.removeElementAt(i);
                     entitiesChanged = true;
                  }
               } else {
                  // Type 3 falls with speed growing by 1 per tick until it reaches targetY. There
                  // it snaps, switches to mode 2, and is removed after its last frame.
                  ++entity.velY;
                  if (entity.y >= entity.targetY) {
                     entity.velY = 0;
                     entity.y = entity.targetY;
                     entity.setMode(2);
                     entitiesChanged = true;
                  }
               }
               break;
            case 4:
               if (entity.sprite.finishedCycle()) {
                  entity.sprite = null;
                  bullets.removeElementAt(i);
                  entitiesChanged = true;
               }
            }

            // Types 50 and up, except 59, live for lifetime ticks. They are then flagged expired
            // and removed when the current animation cycle ends.
            if (entity.type >= 50 && entity.type != 59) {
               if (entity.lifetime > 0) {
                  --entity.lifetime;
               } else {
                  entity.expired = true;
                  if (entity.sprite.finishedCycle()) {
                     entity.sprite = null;
                     bullets.removeElementAt(i);
                     entitiesChanged = true;
                  }
               }
            } else if (entity.type >= 10) {
               // waitTicks drops only on ticks when the sprite shows its last frame, so it counts
               // plays rather than ticks.
               if (entity.waitTicks > 0 && entity.sprite.isLastFrame()) {
                  --entity.waitTicks;
               }

               if (entity.waitTicks == 0) {
                  // A negative countdown means the hazard is in its final animation; when that
                  // cycle ends it is removed and fireTimer is armed for the next burst.
                  if (entity.countdown < 0) {
                     if (entity.sprite.finishedCycle()) {
                        entity.sprite = null;
                        bullets.removeElementAt(i);
                        entitiesChanged = true;
                        fireTimer = 10;
                        // Skipping the rest avoids the player-hit test on an entity whose sprite
                        // was just cleared.
                        continue;
                     }
                  } else {
                     // At countdown 0 the sprite is swapped for skill effect 12 and mode 22 is
                     // set; the decrement then makes the countdown negative. Starting from 2, the
                     // swap happens on the third tick.
                     if (entity.countdown == 0) {
                        entity.sprite = Painter.loadSprite(SkillEffect.ANIM_PATH[12] + ".sprite", SkillEffect.ANIM_PATH[12]);
                        entity.setMode(22);
                     }

                     --entity.countdown;
                  }
               }
            }

            // Any entity that still has a sprite hurts the vulnerable player on contact, whatever its
            // type.
            if (player.vulnerable && entity.sprite != null && entity.sprite.collidesWith(player.sprite)) {
               monsterAttack(entity, player);
               addEffect(0, 4, player, 1);
               entitiesChanged = true;
            }
         }
      }

   }

   private void updateEnemyAi(Monster monster, int variant, int targetX, int targetY) {
      // Stunned monsters skip all AI for this tick.
      if (monster.stunTicks <= 0) {
         if (monster.mode == 0 || monster.mode == 1) {
            if (monster.phase == 0) {
               boolean needChase = false;
               // Engages only when the player's canMove is false and the player is inside the
               // monster's move and sight ranges; otherwise the monster patrols.
               if (!player.canMove && !monster.isOutOfRange(player.x, player.y, monster.moveRange, monster.moveRangeY)) {
                  // Direction codes follow the mode 2 moves: 0 up, 1 down, 2 left, 3 right.
                  // Horizontal alignment needs the player within battleRegionX along x and within
                  // half the height plus 2 along y.
                  if (Math.abs(player.x - monster.x) < monster.battleRegionX && Math.abs(player.y - monster.y) < monster.height / 2 + 2) {
                     if (monster.x - player.x <= 0) {
                        monster.direction = 3;
                     } else if (monster.x - player.x > 0) {
                        monster.direction = 2;
                     }

                     // The monster charges only after frameTick reaches Monster.attackDelay while
                     // aligned, and it resets both counters when it does.
                     if (monster.frameTick >= Monster.attackDelay) {
                        needChase = true;
                     }
                  } else if (Math.abs(player.y - monster.y) < monster.battleRegionY && Math.abs(player.x - monster.x) < monster.width / 2 + 2) {
                     if (monster.y - player.y <= 0) {
                        monster.direction = 1;
                     } else if (monster.y - player.y > 0) {
                        monster.direction = 0;
                     }

                     if (monster.frameTick >= Monster.attackDelay) {
                        needChase = true;
                     }
                  }

                  if (needChase) {
                     monster.setMode(2);
                     monster.frameTick = 0;
                     monster.frameIndex = (byte)0;
                  } else if (monster.frameIndex >= monster.phaseLength + 2) {
                     moveMonsterTowards(monster, targetX, targetY);
                  } else {
                     byte previousFacing = monster.direction;
                     if (monster.mode != 1) {
                        monster.frameIndex = (byte)0;
                        monster.phase = 1;
                        monster.actionTicks = 10;

                        // pick a new direction that is neither the old one nor its opposite
                        do {
                           monster.direction = (byte)TextUtil.randomRange(0, 3);
                        } while((monster.direction ^ 1) == previousFacing || monster.direction == previousFacing);

                        // The new wander phase lasts 5 to 10 counts, and it is not entered in
                        // mode 1.
                        monster.phaseLength = (byte)TextUtil.randomRange(5, 10);
                        monster.setMode(1);
                     }
                  }

                  ++monster.frameTick;
               } else {
                  monsterIdle(monster, 2);
               }
            } else if (monster.phase == 1) {
               ++monster.frameIndex;
               // The phase holds while under its length and the last move succeeded. A blocked move
               // or running out ends it early.
               if (monster.frameIndex < monster.phaseLength && monster.moved) {
                  return;
               }

               monster.resetFacing(false);
               monster.frameIndex = (byte)(monster.phaseLength + 2);
               monster.phase = 0;
            }
         } else if (monster.mode == 2) {
            ++monster.frameIndex;
            // After frameIndex passes 5, the monster lunges 20 px every tick in its facing
            // direction. It moves only if both its current point and the point 11 px ahead are
            // walkable.
            if (monster.frameIndex > 5) {
               int distance = 20;
               int pathClear = 1;
               switch(monster.direction) {
               case 0:
                  for(int step = 0; step < 2; ++step) {
                     if (!isWalkable(monster.x, monster.y - step * 11)) {
                        pathClear = 0;
                     }
                  }

                  if (pathClear != 0) {
                     moveWithCollision(monster, 0, -distance, false);
                  }
                  break;
               case 1:
                  for(int step = 0; step < 2; ++step) {
                     if (!isWalkable(monster.x, monster.y + step * 11)) {
                        pathClear = 0;
                     }
                  }

                  if (pathClear != 0) {
                     moveWithCollision(monster, 0, distance, false);
                  }
                  break;
               case 2:
                  for(int step = 0; step < 2; ++step) {
                     if (!isWalkable(monster.x - step * 11, monster.y)) {
                        pathClear = 0;
                     }
                  }

                  if (pathClear != 0) {
                     moveWithCollision(monster, -distance, 0, false);
                  }
                  break;
               case 3:
                  for(int step = 0; step < 2; ++step) {
                     if (!isWalkable(monster.x + step * 11, monster.y)) {
                        pathClear = 0;
                     }
                  }

                  if (pathClear != 0) {
                     moveWithCollision(monster, distance, 0, false);
                  }
               }
            }
         } else if (monster.mode == 4 || monster.mode == 5) {
            ;
         }

      }
   }

/*
 * Runs the combat side of a scene each tick: updateActions walks the registered SkillEffect
 * emitters, tests their sprites against the enemies Vector or the player, and sends each overlap
 * to applyActionHit or monsterAttack, which roll dodge and critical hits, compute damage from
 * attack and defense, and set knockback arrays and states on the target. addAction, addBullets and
 * addSkillBullet only append to the shared static Vectors and raise entitiesChanged. updateMonsterAi
 * and updateMonsterAttack drive one monster per call through monsterIdle and moveMonsterTowards.
 * They use the Monster counters frameTick, actionTicks and frameIndex as timers that these methods
 * reset and advance between calls. Most state is static, so every instance shares the same player,
 * camera, enemy list and activeAction.
 */
/**
 * 游戏主场景类，处理战斗流程、技能效果与怪物AI等功能
 */

      /**
       * 更新动作和效果
       */
private void updateActions() {
        // First settles the tracked activeAction. Once its duration is at or below 0, timecount
        // falls by one per tick and the action is dropped only after it goes negative. For
        // example, a timecount of 2 lasts three more ticks: 2 to 1 to 0 to -1, cleared at -1.
        if (
          activeAction != null
        ) {
          if (! activeAction.active) {
            // For an owner whose kind is not 1, the cast assumes the owner is an Npc, otherwise
            // Java throws ClassCastException; an Npc in mode 3 is put back to idle as its
            // action ends.
            if (
              activeAction.target.kind !=
              1 &&
              (
                (Npc) activeAction.target
              ).mode ==
              3
            ) {
              activeAction.target.
                resetFacing(
                  true
                );
            }
            activeAction = null;
          } else if (
            activeAction.duration <= 0
          ) {
            activeAction.timecount--;
            if (
              activeAction.timecount <
              0
            ) {
              activeAction = null;
            }
          }
        }
        // Walks from the end so that removeElementAt(i) does not shift an unvisited element into
        // the current index and skip it.
        for (
          int i = emitters.size() -
          1;
          i >= 0;
          i--
        ) {
          SkillEffect action =
            (
              (SkillEffect) emitters.elementAt(
                i
              )
            );
          if (
            ! action.active
          ) {
            // Removal alters the list, so the redraw flag is raised before the element goes.
            entitiesChanged =
              true;
            emitters.removeElementAt(
              i
            );
            // Removing the tracked action here releases it exactly as the check at the top does,
            // including the idle reset for a mode 3 Npc.
            if (
              action ==
              activeAction
            ) {
              if (
                activeAction.target.kind !=
                1 &&
                (
                  (Npc) activeAction.target
                ).mode ==
                3
              ) {
                activeAction.target.
                  resetFacing(
                    true
                  );
              }
              activeAction =
                null;
            }
          } else if (
            action.target !=
            null
          ) {
            // Only two owners collide: effects owned by the player test enemies, and effects whose
            // owner has kind 5 test the player. Any other owner's effect is only updated.
            if (
              action.target.equals(
                player
              )
            ) {
              for (
                int j = 0;
                j <
                action.mapList.length;
                j++
              ) {
                GameMap effectDot =
                  action.
                    mapList[
                      j
                    ];
                if (
                  effectDot !=
                  null
                ) {
                  // A sprite that isOffScreen accepts is skipped for this tick but stays in its slot
                  // for later ticks.
                  if (
                    isOffScreen(
                      effectDot
                    )
                  ) {
                    ;
                  } else {
                    for (
                      int k =
                      0;
                      k <
                      enemies.size();
                      k++
                    ) {
                      Monster enemy =
                        (
                          (Monster) enemies.elementAt(
                            k
                          )
                        );
                      // An enemy takes part only if its state is 0, its mode is neither 5 nor 6,
                      // it is alive, and isOffScreen rejects it.
                      if (
                        enemy.state ==
                        0 &&
                        enemy.mode !=
                        5 &&
                        enemy.mode !=
                        6 &&
                        enemy.
                          alive &&
                        ! isOffScreen(
                          enemy
                        )
                      ) {
                        // Vulnerable enemies are tested against the effect sprite itself. Enemies that
                        // are not vulnerable are tested against the player's backSprite instead and take
                        // an ordinary melee hit through monsterAttack.
                        if (
                          enemy.
                            vulnerable
                        ) {
                          if (
                            effectDot.sprite.
                              
                              collidesWith(
                                enemy.
                                  sprite
                              )
                          ) {
                            // Effect types 2, 5 and 11 spend the sprite on its first hit by
                            // nulling its slot. Every other type keeps the sprite, so it can hit
                            // again on later ticks while it still overlaps.
                            if (
                              action.kind ==
                              2 ||
                              action.kind ==
                              5 ||
                              action.kind ==
                              11
                            ) {
                              action.
                                mapList[
                                  j
                                ] =
                                  null;
                              entitiesChanged =
                                true;
                            }
                            applyActionHit(
                              action,
                              enemy
                            );
                            addEffect(
                              0,
                              4,
                              enemy,
                              1
                            );
                            // One sprite hits at most one vulnerable enemy per tick; the outer loop
                            // still goes on to the next sprite.
                            break;
                          }
                        } else {
                          // This branch has no break, so one sprite pass can strike several
                          // non-vulnerable enemies that touch the backSprite, each with its own effect
                          // sequence from TextUtil.randomInt(4).
                          if (
                            player.
                              
                              backSprite.
                              
                              collidesWith(
                                enemy.
                                  sprite
                              )
                          ) {
                            monsterAttack(
                              player,
                              enemy
                            );
                            addEffect(
                              0,
                              TextUtil.randomInt(
                                4
                              ),
                              enemy,
                              1
                            );
                          }
                        }
                      }
                    }
                  }
                }
              }
            } else if (
              action.target.kind ==
              5
            ) {
              for (
                int j = 0;
                j <
                action.mapList.length;
                j++
              ) {
                GameMap effectDot =
                  action.
                    mapList[
                      j
                    ];
                if (
                  effectDot !=
                  null
                ) {
                  // The player is only hit while vulnerable, so a player who is not vulnerable takes no damage
                  // from these sprites.
                  if (
                    isOffScreen(
                      effectDot
                    ) ||
                    ! player.
                      vulnerable
                  ) {
                    ;
                  } else {
                    // Builds the player's box in screen space. Left is x minus half the width, top
                    // is y minus the height, and both are shifted by the camera scroll. For
                    // example x 100, y 200, width 20, height 40 and scroll (0, 0) give the box
                    // (90, 160, 20, 40).
                    if (
                      effectDot.sprite.
                        
                        collidesWithPart(
                          0,
                          player.
                            x -
                          player.width /
                          2 -
                          camera.getScrollX(),
                          player.y -
                          player.height -
                          camera.getScrollY(),
                          player.
                            width,
                          player.
                            height
                        )
                    ) {
                      // The sprite is not removed here, so it damages the player again on every
                      // tick it keeps overlapping while the player is vulnerable.
                      applyActionHit(
                        action,
                        player
                      );
                      addEffect(
                        0,
                        4,
                        player,
                        1
                      );
                    }
                  }
                }
              }
            }
          }
          // Runs for every emitter visited, including one just removed above, so an effect gets
          // its final update on the tick it leaves the list.
          action.update();
        }
      }

      /**
       * 添加效果
       * @param offsetMode 位置偏移方式
       * @param sequence 动画序列，-1 表示不添加
       * @param target 效果所在的对象
       * @param repeats 播放次数
       */
public void addEffect(
        int offsetMode,
        int sequence,
        GameMap target,
        int repeats
      ) {
        // A sequence of -1 makes the whole call do nothing.
        if (
          sequence !=
          -1
        ) {
          if (
            effectSprites ==
            null
          ) {
            effectSprites =
              new Vector();
          }
          // Each call loads its own sprite, so overlapping hits each get an independent animation.
          Sprite sprite =
            Painter.
              loadSprite(
                "/xgg.sprite",
                "xgg"
              );
          sprite.setSequence(
            sequence
          );
          // Cast to byte, so a repeats value above 127 wraps to a negative number.
          sprite.repeatsLeft =
            (byte) repeats;
          // Mode 0 centres the sprite at the target's x, half the target sprite's height above its
          // y. Any other mode moves it 5 along x and 10 further along y. With y 100 and height 40
          // that gives 80 for mode 0 and 90 otherwise.
          if (
            offsetMode ==
            0
          ) {
            sprite.setPosition(
              target.x,
              target.y -
              target.sprite.
                getHeight() *
              1 /
              2
            );
          } else {
            sprite.setPosition(
              target.x +
              5,
              target.y -
              target.sprite.
                getHeight() *
              1 /
              2 +
              10
            );
          }
          effectSprites.addElement(
            sprite
          );
        }
      }

      /**
       * 怪物攻击
       * @param attacker 攻击者
       * @param target 被攻击者
       */
private void monsterAttack(
        GameMap attacker,
        Monster target
      ) {
        int byPlayer = 0; // player attack
        // byPlayer becomes 1 only when the player is the attacker. Hits from anyone else need
        // TextUtil.deadEnabled and are otherwise dropped before any roll.
        if (
          attacker.equals(
            player
          )
        ) {
          byPlayer =
            1;
          bannerUnit =
            target;
          attackTimer =
            (byte) 0;
        } else {
          if (
            ! TextUtil.deadEnabled
          ) {
            return;
          }
        }
        // A frozen target ignores the hit completely: no dodge text, no state change, no damage.
        if (
          target.frozen
        ) {
          return;
        }
        // dodge check
        if (
          TextUtil.randomInt(
            1000
          ) <
          target.agility &&
          TextUtil.
            randomInt(
              1000
            ) >=
          attacker.hitBonus
        ) {
          // A dodge needs two randomInt(1000) rolls: the first below target.agility, the second at
          // or above attacker.hitBonus. With agility 100 and hitBonus 200, rolls 50 and 600 dodge,
          // while rolls 50 and 150 let the hit land. A dodge shows a zero-value text and sets
          // cooldown 8.
          target.cooldown =
            (byte) 8;
          target.
            addFloatingText(
              0,
              false,
              false
            );
          return;
        }
        if (
          byPlayer !=
          0
        ) {
          // Hits the player deals give the target a cooldown of 3; hits on anything else give 8.
          target.cooldown =
            (byte) 3;
          if (
            target.enemyType ==
            3
          ) {
            // enemyType 3 keeps its mode and direction; the hit only raises actionTimer.
            actionTimer++;
          } else if (
            target.enemyType ==
            8
          ) {
            // XOR with 1 turns the target to face the attacker within the pairs 0/1 and 2/3; an
            // attacker with direction 3 gives 2.
            target.direction =
              (byte) (
                attacker.direction ^
                1
              );
            // With probability set by variant out of 10, a type 8 target starts attacking. Nothing
            // here clears attacking, and while it is set the attacker is pushed back by
            // slideSteps instead of the target taking damage further down.
            if (
              TextUtil.
                randomInt(
                  10
                ) <
              target.variant
            ) {
              target.
                attacking =
                true;
            }
            if (
              target.attacking
            ) {
              ((Monster) attacker).
                slideSteps =
                new short[] {
                  15,
                  10,
                  8,
                  0,
                  0,
                  0
                };
              target.setMode(
                4
              );
            } else {
              target.waitLimit =
                (byte) 3;
            }
          } else if (
            target.enemyType ==
            9
          ) {
            // Type 9 only lengthens its waitLimit and turns to face the player when in mode 0; it
            // never enters mode 4 from a player hit here.
            target.waitLimit =
              (byte) 3;
            if (
              target.mode ==
              0
            ) {
              target.direction =
                (byte) (
                  attacker.direction ^
                  1
                );
            }
          } else {
            // Other types flinch: they turn, enter mode 4, and get a knockBackSteps table that
            // depends on whether they are already attacking.
            target.direction =
              (byte) (
                attacker.direction ^
                1
              );
            target.setMode(
              4
            );
            if (
              !target.
                attacking
            ) {
              // comboIndex 0, 1 and 2 all give the table {8, 6, 4, 0, 0, 0, 0}; any other
              // comboIndex keeps the target's previous table.
              if (
                player.
                  comboIndex ==
                0
              ) {
                target.
                  knockBackSteps =
                  new short[] {
                    8,
                    6,
                    4,
                    0,
                    0,
                    0,
                    0
                  };
              } else if (
                player.
                  comboIndex ==
                1
              ) {
                target.
                  knockBackSteps =
                  new short[] {
                    8,
                    6,
                    4,
                    0,
                    0,
                    0,
                    0
                  };
              } else if (
                player.
                  comboIndex ==
                2
              ) {
                target.
                  knockBackSteps =
                  new short[] {
                    8,
                    6,
                    4,
                    0,
                    0,
                    0,
                    0
                  };
              }
            } else {
              // A target that is already attacking gets the shorter push {2, 2, 2, 0, 0, 0}.
              target.
                knockBackSteps =
                new short[] {
                  2,
                  2,
                  2,
                  0,
                  0,
                  0
                };
            }
          }
        } else {
          // A hit from anyone but the player: long cooldown, repeat cleared, and a push length
          // chosen by the attacker's kind and enemyType.
          target.cooldown =
            (byte) 8;
          target.repeat =
            false;
          if (
            attacker.kind ==
            5
          ) {
            if (
              ((Monster) attacker).
                enemyType ==
              7
            ) {
              // For an attacker of kind 5 the cast to Monster is assumed to hold; enemyType 7, 9
              // and 8 each get their own table.
              target.
                knockBackSteps =
                new short[] {
                  5,
                  4,
                  3,
                  2,
                  0,
                  0
                };
            } else if (
              ((Monster) attacker).
                enemyType ==
              9
            ) {
              target.
                knockBackSteps =
                new short[] {
                  8,
                  6,
                  4,
                  2,
                  0,
                  0
                };
              // Only an enemyType 9 attacker sets repeat on the target.
              target.repeat =
                true;
            } else if (
              ((Monster) attacker).
                enemyType ==
              8
            ) {
              target.
                knockBackSteps =
                new short[] {
                  15,
                  10,
                  6,
                  0,
                  0,
                  0
                };
            } else if (
              ((Monster) attacker).
                enemyType !=
              5
            ) {
              // An enemyType 5 attacker matches none of these branches and leaves the target's
              // previous knockBackSteps in place.
              target.
                knockBackSteps =
                new short[] {
                  8,
                  6,
                  4,
                  0,
                  0,
                  0
                };
            }
          } else {
            // Attackers whose kind is not 5 give the mildest push, {4, 3, 2, 0, 0, 0}.
            target.
              knockBackSteps =
              new short[] {
                4,
                3,
                2,
                0,
                0,
                0
              };
          }
          attackCooldown =
            (byte) 0;
          // Every hit from a non-player turns the target to face the attacker and puts it in mode
          // 4, whatever the attacker's type.
          target.direction =
            (byte) (
              attacker.direction ^
              1
            );
          target.setMode(
            4
          );
        }
        // Cleared on every landed hit, so on the following ticks updateActions tests this monster
        // against the player's backSprite rather than effect sprites.
        target.vulnerable =
          false;
        // Damage is the negative of attack plus a random bonus minus defense. With attack 30,
        // bonusAttack 10, a bonus roll of 4 and defense 20, it is -(30 + 4 - 20) = -14.
        int damage =
          (short) -
          (
            attacker.attack +
            TextUtil.
              randomInt(
                attacker.bonusAttack +
                1
              ) -
            target.defense
          );
        // When defense meets or exceeds the attack total, damage is forced to -1, so a landed hit
        // always costs at least one point.
        if (
          damage >=
          0
        ) {
          damage =
            -1;
        }
        TextUtil.log(
          (
            (Object) (
              "玩家攻击力：_____________________" +
              attacker.attack
            )
          )
        );
        TextUtil.log(
          (
            (Object) (
              "附加攻击：_____________________" +
              attacker.bonusAttack
            )
          )
        );
        // critical hit check
        int roll =
          TextUtil.
            randomInt(
              1000
            );
        // A randomInt(1000) roll below critChance doubles the damage, so -14 becomes -28. Only the
        // player's criticals set flashing and call setViewOffset(1, 4, 2).
        boolean critical =
          false;
        if (
          roll <
          attacker.critChance
        ) {
          damage *=
            2;
          critical =
            true;
          if (
            byPlayer !=
            0
          ) {
            flashing =
              true;
            setViewOffset(
              1,
              4,
              2
            );
          }
        }
        // A target that is attacking loses no health and shows no text, though the cooldown,
        // direction and state changes above still apply.
        if (
          !target.attacking
        ) {
          target.
            changeHealth(
              damage
            );
          int aux =
            0;
          // Only the player's hits can set a special mode, only on a target whose specialMode is
          // 0, with chance player.auxByte out of 1000; the value copied is player.reserved.
          if (
            byPlayer !=
            0 &&
            target.
              specialMode ==
            0
          ) {
            if (
              TextUtil.
                randomInt(
                  1000
                ) <
              player.auxByte
            ) {
              target.
                specialMode =
                player.reserved;
            }
          }
          // For enemyType 5 the health still drops on every hit, but text appears only when
          // hitCounter reaches a multiple of 5.
          if (
            target.enemyType ==
            5
          ) {
            hitCounter++;
            if (
              hitCounter %
              5 ==
              0
            ) {
              target.
                addFloatingText(
                  damage +
                  aux,
                  critical,
                  attacker.direction ==
                  3
                );
            }
          } else {
            target.
              addFloatingText(
                damage +
                aux,
                critical,
                attacker.direction ==
                3
              );
          }
        }
        // Death follows only for types 8 and 9. Type 9 first picks nextAction from its mode: 0 for
        // modes 1 and 2, 4 for mode 0, and no change for any other mode. Other types are not moved
        // to mode 5 here even at zero health.
        if (
          target.enemyType ==
          8
        ) {
          if (
            target.health <=
            0
          ) {
            target.setMode(
              5
            );
          }
        } else if (
          target.enemyType ==
          9
        ) {
          if (
            target.health <=
            0
          ) {
            if (
              target.mode ==
              1 ||
              target.mode ==
              2
            ) {
              target.nextAction =
                (byte) 0;
            } else if (
              target.mode ==
              0
            ) {
              target.nextAction =
                (byte) 4;
            }
            target.setMode(
              5
            );
          }
        }
      }

      /**
       * 应用动作命中
       * @param action 动作
       * @param target 命中目标
       */
private void applyActionHit(
        SkillEffect action,
        Monster target
      ) {
        // When the player is hit, TextUtil.deadEnabled must be on or nothing happens. A hit on any
        // other target records it as bannerUnit.
        if (
          target.equals(
            player
          )
        ) {
          if (
            ! TextUtil.deadEnabled
          ) {
            return;
          }
          flashing =
            true;
          attackCooldown =
            (byte) 0;
        } else {
          bannerUnit =
            target;
          attackTimer =
            (byte) 0;
        }
        // Frozen targets are skipped after the bookkeeping above, so bannerUnit still points at
        // them.
        if (
          target.frozen
        ) {
          return;
        }
        // Types 3 and 8 do not flinch into mode 4; they raise actionTimer instead.
        if (
          target.enemyType !=
          3 &&
          target.enemyType !=
          8
        ) {
          target.setMode(
              4
            );
        } else {
          actionTimer++;
        }
        target.cooldown =
          (byte) 3;
        target.vulnerable =
          false;
        // Skill damage scales the owner's attack by damagePercent as a percentage with integer
        // division. Attack 50, damagePercent 150 and defense 20 give 50 * 150 / 100 = 75, then
        // -(75 - 20) = -55. The cast assumes the effect's owner is a Monster.
        short damage =
          (short) -
          (
            (
              (Monster) action.target
            ).attack *
            action.damagePercent /
            100 -
            target.defense
          );
        // The same minimum as melee: a hit never deals less than one point.
        if (
          damage >=
          0
        ) {
          damage =
            -1;
        }
        // Unlike monsterAttack, there is no dodge or critical roll here, and the special mode is
        // rolled even when the target already has one, replacing it.
        if (
          TextUtil.
            randomInt(
              1000
            ) <
          ((Monster) action.target).auxByte
        ) {
          target.
            specialMode =
            ((Monster) action.target).reserved;
        }
        target.
          changeHealth(
            damage
          );
        target.
          addFloatingText(
            damage,
            false,
            false
          );
        // Only type 8 is moved to mode 5 on death by a skill hit.
        if (
          target.health <=
          0 &&
          target.enemyType ==
          8
        ) {
          target.setMode(
            5
          );
        }
      }

      /**
       * 添加技能子弹
       * @param caster 施放者
       * @param type 技能类型
       * @param x x坐标
       * @param y y坐标
       */
public void addSkillBullet(
        Monster caster,
        int type,
        int x,
        int y
      ) {
        // Type 2 stays still where it is created. Type 3 starts at x and the camera's scroll y,
        // and keeps the requested point in targetX and targetY. Any other type adds nothing but
        // still raises entitiesChanged.
        switch (
          type
        ) {
          case 2:
            GameMap stillBullet =
              new GameMap(
                this
              );
            stillBullet.
              setPosition(
                x,
                y
              );
            stillBullet.sprite =
              Painter.
                loadSprite(
                  "ysdl.sprite",
                  "skill6"
                );
            stillBullet.type =
              (short) type;
            stillBullet.velX =
              (byte) 0;
            stillBullet.velY =
              (byte) 0;
            bullets.
              addElement(
                stillBullet
              );
            break;
          case 3:
            GameMap fallingBullet =
              new GameMap(
                this
              );
            fallingBullet.
              setPosition(
                x,
                camera.getScrollY()
              );
            fallingBullet.targetX =
              (short) x;
            fallingBullet.targetY =
              (short) y;
            fallingBullet.sprite =
              Painter.
                loadSprite(
                  "ysdl.sprite",
                  "skill6"
                );
            fallingBullet.sprite.
              setSequence(
                1
              );
            fallingBullet.type =
              (short) type;
            fallingBullet.velX =
              (byte) 0;
            fallingBullet.velY =
              (byte) 1;
            // Type 3 carries twice the caster's attack, cast to short; an attack of 40 gives 80.
            fallingBullet.
              attack =
              (short) (
                caster.attack +
                caster.attack
              );
            bullets.
              addElement(
                fallingBullet
              );
            break;
        }
        entitiesChanged =
          true;
      }

      /**
       * 添加子弹
       * @param caster 发射者
       * @param type 子弹类型
       */
public void addBullets(
        Monster caster,
        int type
      ) {
        // Type 1 is aimed at the player from the caster, 2 and 3 appear at a random spot near the
        // player, 54 at the player, and 55 as four pieces around the player.
        switch (
          type
        ) {
          case 1:
            GameMap missile =
              new GameMap(
                this
              );
            // initMissile must run first, because the step values below are derived from the
            // position it copies from the caster.
            this.initMissile(
              missile,
              caster,
              type
            );
            // The step values are one tenth of the offset to the player, truncated and cast to
            // byte. If either is above 5, both are halved so the aim keeps its ratio. From x 0 to
            // x 120 and y 0 to y 30, velX is 12 and velY is 3. Because 12 is above 5, velX becomes
            // 6 and velY becomes 3 * 5 / 10 = 1.
            missile.targetX =
              player.x;
            missile.targetY =
              player.y;
            missile.
              velX =
              (byte) (
                (
                  missile.targetX -
                  missile.x
                ) /
                10
              );
            missile.
              velY =
              (byte) (
                (
                  missile.targetY -
                  missile.y
                ) /
                10
              );
            if (
              missile.velX >
              5
            ) {
              missile.
                velX =
                (byte) (
                  missile.velX *
                  5 /
                  10
                );
              missile.
                velY =
                (byte) (
                  missile.velY *
                  5 /
                  10
                );
            } else if (
              missile.velY >
              5
            ) {
              missile.
                velX =
                (byte) (
                  missile.velX *
                  5 /
                  10
                );
              missile.
                velY =
                (byte) (
                  missile.velY *
                  5 /
                  10
                );
            }
            bullets.
              addElement(
                missile
              );
            break;
          case 2:
          case 3:
            GameMap scatterBullet =
              new GameMap(
                this
              );
            // Spread is drawn separately on each axis from randomRange(-20, 20) around the player.
            scatterBullet.
              setPosition(
                player.x +
                TextUtil.
                  randomRange(
                    -20,
                    20
                  ),
                player.y +
                TextUtil.
                  randomRange(
                    -20,
                    20
                  )
              );
            scatterBullet.
              sprite =
              Painter.
                loadSprite(
                  "ysdl.sprite",
                  "skill6"
                );
            scatterBullet.sprite.
              setSequence(
                0
              );
            scatterBullet.type =
              (short) type;
            scatterBullet.velX =
              (byte) 0;
            scatterBullet.velY =
              (byte) 0;
            bullets.
              addElement(
                scatterBullet
              );
            break;
          // initBullet loads a sprite only when the caster's variant is 3, so for other casters
          // this code sets no sprite on the bullet.
          case 54:
            GameMap bullet =
              new GameMap(
                this
              );
            bullet.
              setPosition(
                player.x,
                player.y
              );
            this.initBullet(
              bullet,
              caster,
              type
            );
            bullets.
              addElement(
                bullet
              );
            break;
          case 55:
            // Pieces go out in a fixed order, each 35 from the player on one axis: index 0 at y -
            // 35, 1 at x - 35, 2 at y + 35, 3 at x + 35.
            for (
              int directionIndex =
              0;
              directionIndex <
              4;
              directionIndex++
            ) {
              int pieceX =
                player.x;
              int pieceY =
                player.y -
                35;
              if (
                directionIndex ==
                1
              ) {
                pieceX =
                  player.x -
                  35;
                pieceY =
                  player.y;
              } else if (
                directionIndex ==
                2
              ) {
                pieceY =
                  player.y +
                  35;
              } else if (
                directionIndex ==
                3
              ) {
                pieceX =
                  player.x +
                  35;
                pieceY =
                  player.y;
              }
              GameMap piece =
                new GameMap(
                  this
                );
              piece.
                setPosition(
                  pieceX,
                  pieceY
                );
              this.initBullet(
                piece,
                caster,
                type
              );
              bullets.
                addElement(
                  piece
                );
            }
            break;
        }
        // Raised even when the type matches no case and nothing was added.
        entitiesChanged =
          true;
      }

      /**
       * 初始化子弹
       * @param bullet 子弹
       * @param owner 怪物
       * @param type 子弹类型
       */
private void initBullet(
        GameMap bullet,
        Monster owner,
        int type
      ) {
        // Only variant 3 owners give the bullet the sprite at ANIM_PATH[12] with sequence 22.
        if (
          owner.variant ==
          0x03
        ) {
          bullet.sprite =
            Painter.
              loadSprite(
                (
                  SkillEffect.
                    ANIM_PATH[
                    0x0c
                  ] +
                  ".sprite"
                ), SkillEffect.ANIM_PATH[0x0c]);
          bullet.sprite.
            setSequence(
              22
            );
        }
        bullet.type =
          (short) type;
        // Attack, critChance and hitBonus take the owner's values at the time of the call, so
        // later changes to the owner do not reach a bullet already fired.
        bullet.attack =
          owner.attack;
        bullet.critChance =
          owner.critChance;
        bullet.hitBonus =
          owner.hitBonus;
        bullet.alive =
          false;
      }

      /**
       * 初始化子弹
       * @param bullet 子弹
       * @param owner 怪物
       * @param type 子弹类型
       */
private void initMissile(
        GameMap bullet,
        Monster owner,
        int type
      ) {
        // Starts on the owner and takes its direction, a 10 by 10 size, the ANIM_PATH[11] sprite
        // at sequence 1, and the owner's combat values. Unlike initBullet, it does not touch
        // alive.
        bullet.setPosition(
          owner.x,
          owner.y
        );
        bullet.sprite =
          Painter.
            loadSprite(
              (
                SkillEffect.
                  ANIM_PATH[
                  0x0b
                ] +
                ".sprite"
              ), SkillEffect.ANIM_PATH[0x0b]);
        bullet.sprite.
          setSequence(
            1
          );
        bullet.direction =
          owner.
            direction;
        bullet.type =
          (short) type;
        bullet.width =
          10;
        bullet.height =
          10;
        bullet.attack =
          owner.attack;
        bullet.critChance =
          owner.critChance;
        bullet.hitBonus =
          owner.hitBonus;
      }

      /**
       * 添加动作
       * @param action 动作
       */
public void addAction(
        SkillEffect action
      ) {
        // The action is only queued; whether it hits is decided each tick by updateActions, which
        // also drops it once inactive. This does not make it the activeAction.
        emitters.
          addElement(
            action
          );
        entitiesChanged =
          true;
      }

      /**
       * 更新怪物AI
       * @param monster 怪物
       * @param level 等级参数
       * @param targetX 目标x坐标
       * @param targetY 目标y坐标
       */
public void updateMonsterAi(
        Monster monster,
        int level,
        int targetX,
        int targetY
      ) {
        // In mode 4, level 1 clears both counters. Higher levels raise frameTick to a random value
        // in [level*4+2, level*5+5] only when it is below the lower bound. At level 2 the bound is
        // 10, so a frameTick of 3 becomes 10 to 15 and a frameTick of 12 is left alone.
        if (
          monster.mode ==
          4
        ) {
          if (
            level ==
            1
          ) {
            monster.actionTicks =
              (byte) 0;
            monster.frameTick =
              (byte) 0;
          } else {
            if (
              monster.frameTick <
              level *
              4 +
              2
            ) {
              monster.frameTick =
                (byte) TextUtil.
                  randomRange(
                    level *
                    4 +
                    2,
                    level *
                    5 +
                    5
                  );
            }
          }
        } else if (
          monster.mode ==
          5
        ) {
          ;
        } else if (
          monster.mode ==
          0 ||
          monster.mode ==
          1
        ) {
          // In modes 0 and 1, a paused player or one outside moveRange and moveRangeY sends the
          // monster to monsterIdle. Type 7 waits 100 extra ticks and all others wait 20.
          if (
            player.paused ||
            monster.isOutOfRange(
              player.x,
              player.y,
              monster.moveRange,
              monster.moveRangeY
            )
          ) {
            if (
              monster.
                enemyType ==
              7
            ) {
              monsterIdle(
                monster,
                100
              );
            } else {
              monsterIdle(
                monster,
                20
              );
            }
          } else {
            if (
              monster.
                enemyType ==
              7
            ) {
              // Type 7 is held at attackDelay, so it may attack on any tick it lines up. Other
              // types must count up to it.
              monster.frameTick =
                Monster.
                  attackDelay;
            } else {
              monster.frameTick++;
            }
            boolean shouldAttack =
              false;
            // Lined up on x: x distance under battleRegionX, and the two values y - height/2 within
            // half the monster's height plus 2. For a monster 30 high that tolerance is 17.
            if (
              Math.abs(
                player.x -
                monster.x
              ) <
              monster.battleRegionX &&
              Math.abs(
                player.y -
                player.
                  height /
                2 -
                (
                  monster.y -
                  monster.height /
                  2
                )
              ) <
              monster.height /
              2 +
              2
            ) {
              // Faces 3 when monster.x is at or below player.x, and 2 otherwise.
              if (
                monster.x -
                player.
                  x <=
                0
              ) {
                monster.direction =
                  (byte) 3;
              } else if (
                monster.x -
                player.
                  x >
                0
              ) {
                monster.direction =
                  (byte) 2;
              }
              if (
                monster.frameTick >=
                Monster.
                  attackDelay
              ) {
                shouldAttack =
                  true;
              }
            } else if (
              Math.abs(
                player.y -
                player.
                  height /
                2 -
                (
                  monster.y -
                  monster.height /
                  2
                )
              ) <
              monster.battleRegionY &&
              Math.abs(
                player.x -
                monster.x
              ) <
              monster.width /
              2 +
              2
            ) {
              // Lined up on y: that y expression is under battleRegionY and the x distance is under
              // half the monster's width plus 2. The monster faces 1 when its y is at or below the
              // player's, and 0 otherwise.
              if (
                monster.y -
                player.y <=
                0
              ) {
                monster.direction =
                  (byte) 1;
              } else if (
                monster.y -
                player.y >
                0
              ) {
                monster.direction =
                  (byte) 0;
              }
              if (
                monster.frameTick >=
                Monster.
                  attackDelay
              ) {
                shouldAttack =
                  true;
              }
            }
            if (
              shouldAttack
            ) {
              // Starting an attack resets frameTick and the chase counter, so the next attack
              // needs frameTick to climb back to attackDelay.
              monster.setMode(
                2
              );
              monster.frameTick =
                (byte) 0;
              monster.actionTicks =
                (byte) 0;
            } else {
              // Non-type-7 monsters that cannot attack yet chase only after more than 20 in-range
              // ticks. Type 7 never chases from here.
              if (
                monster.
                  enemyType !=
                7
              ) {
                if (
                  monster.actionTicks >
                  20
                ) {
                  moveMonsterTowards(
                    monster,
                    targetX,
                    targetY
                  );
                }
              }
            }
            // Runs on every in-range tick, including the one that just attacked, so after an
            // attack the counter starts again from 1.
            monster.actionTicks++;
          }
        } else if (
          monster.mode ==
          2
        ) {
          // Mode 2 only advances frameTick.
          monster.frameTick++;
        }
      }

      /**
       * 移动怪物到目标
       * @param monster 怪物
       * @param targetX 目标x坐标
       * @param targetY 目标y坐标
       */
private void moveMonsterTowards(
        Monster monster,
        int targetX,
        int targetY
      ) {
        // A chase gives up once the counter passes 100: it resets and the monster is set not idle.
        if (
          monster.actionTicks >
          100
        ) {
          monster.actionTicks =
            (byte) 0;
          monster.resetFacing(
            false
          );
          return;
        } else {
          // Held at attackDelay so the monster can attack as soon as updateMonsterAi finds it
          // lined up.
          monster.frameTick =
            Monster.
              attackDelay;
          byte dir;
          // Outside mode 1 the monster is switched to mode 1. Already in mode 1, a monster that
          // is not reachable stops instead of turning.
          if (
            monster.mode !=
            1
          ) {
            monster.setMode(
              1
            );
          } else {
            if (
              ! monster.
                reachable
            ) {
              monster.resetFacing(
                false
              );
              return;
            }
          }
          // The old direction is kept to detect a reversal below.
          dir =
            monster.direction;
          // When the y gap to the target is the larger one, the monster first moves on x if it is
          // more than about half its width off target and more than its own height from the player
          // on y. Otherwise it moves on y. Inside both tolerances it stops by resetFacing(false).
          // With width 20, being 30 short of the target's x gives -30 <= -8, so it faces 3.
          if (
            Math.abs(
              monster.x - targetX
            ) <
            Math.abs(
              monster.y - targetY
            )
          ) {
            if (
              monster.x -
              targetX <=
              -monster.width /
              2 +
              2 &&
              Math.abs(
                monster.y -
                player.y
              ) >
              monster.height
            ) {
              monster.direction =
                (byte) 3;
            } else if (
              monster.x -
              targetX >
              monster.width /
              2 -
              2 &&
              Math.abs(
                monster.y -
                player.y
              ) >
              monster.height
            ) {
              monster.direction =
                (byte) 2;
            } else if (
              monster.y -
              targetY <=
              -monster.height /
              2 +
              2
            ) {
              monster.direction =
                (byte) 1;
            } else if (
              monster.y -
              targetY >
              monster.height /
              2 -
              2
            ) {
              monster.direction =
                (byte) 0;
            } else {
              monster.resetFacing(
                false
              );
            }
          } else {
            // The mirror case when the x gap is at least as large: y moves first if the monster is
            // more than its width from the player on x, then x. Inside both tolerances it stops.
            if (
              monster.y -
              targetY <=
              -monster.height /
              2 +
              2 &&
              Math.abs(
                monster.x -
                player.x
              ) >
              monster.width
            ) {
              monster.direction =
                (byte) 1;
            } else if (
              monster.y -
              targetY >
              monster.height /
              2 -
              2 &&
              Math.abs(
                monster.x -
                player.x
              ) >
              monster.width
            ) {
              monster.direction =
                (byte) 0;
            } else if (
              monster.x -
              targetX <=
              -monster.width /
              2 +
              2
            ) {
              monster.direction =
                (byte) 3;
            } else if (
              monster.x -
              targetX >
              monster.width /
              2 -
              2
            ) {
              monster.direction =
                (byte) 2;
            } else {
              monster.resetFacing(
                false
              );
            }
          }
          // a reversed direction restarts the chase counter
          if (
            (
              dir ^
              monster.direction
            ) ==
            1
          ) {
            // Old 2 and new 3 give 2 ^ 3 = 1 and reset the counter; a turn from 1 to 2 gives 3 and
            // keeps it.
            monster.actionTicks =
              (byte) 0;
          }
        }
      }

      /**
       * 怪物闲置
       * @param monster 怪物
       * @param extraWait 额外等待帧数
       */
public void monsterIdle(
        Monster monster,
        int extraWait
      ) {
        // Idling holds frameTick at attackDelay, so a monster that sees the player again may
        // attack on the first tick it lines up.
        monster.frameTick =
          Monster.
            attackDelay;
        // While frameIndex is at or below waitTotal plus extraWait the monster only counts. Past
        // that it picks a new wander or goes home.
        if (
          monster.frameIndex >
          monster.
            waitTotal +
          extraWait
        ) {
          if (
            monster.
              enemyType ==
            7
          ) {
            monster.actionTicks++;
            if (
              monster.
                actionTicks <
              300
            ) {
              return;
            }
          }
          // The chase counter restarts with each new decision.
          monster.actionTicks =
            (byte) 0;
          // Home means a 1 by 1 box at the monster touches a cellSize square centred on homeX and
          // homeY. With cellSize 80 and homeX 200, the square spans x 160 to 240.
          if (
            TextUtil.
              intersects(
                monster.x,
                monster.y,
                1,
                1,
                monster.
                  homeX -
                cellSize /
                2,
                monster.
                  homeY -
                cellSize /
                2,
                cellSize,
                cellSize
              )
          ) {
            // At home and not in mode 1, the monster restarts its count and picks a random
            // direction 0 to 3 and a waitTotal of 10 to 18. It then walks, using queueAction for
            // type 7 and mode 1 for others.
            if (
              monster.mode !=
              1
            ) {
              monster.frameIndex =
                (byte) 0;
              monster.direction =
                (byte) TextUtil.
                  randomRange(
                    0,
                    3
                  );
              monster.
                waitTotal =
                (byte) TextUtil.
                  randomRange(
                    10,
                    18
                  );
              if (
                monster.
                  enemyType ==
                7
              ) {
                monster.
                  queueAction(
                    1
                  );
              } else {
                monster.setMode(
                  1
                );
              }
            }
          } else {
            // Away from home, the monster is aimed back at homeX and homeY with a fixed waitTotal
            // of 10 and the returning flag set.
            monster.frameIndex =
              (byte) 0;
            monster.waitTotal =
              (byte) 10;
            monster.
              returning =
              true;
            monster.setTargetPos(
              monster.homeX,
              monster.homeY
            );
            if (
              monster.
                enemyType ==
              7
            ) {
              monster.
                queueAction(
                  1
                );
            } else {
              monster.setMode(
                1
              );
            }
          }
        } else {
          // The monster walks until frameIndex reaches waitTotal or it is no longer reachable,
          // then stops. With waitTotal 12 and extraWait 20 it walks 12 ticks and stands until
          // frameIndex passes 32.
          monster.frameIndex++;
          if (
            monster.
              frameIndex >=
            monster.waitTotal ||
            ! monster.
              reachable
          ) {
            if (
              monster.
                enemyType ==
              7
            ) {
              monster.
                queueAction(
                  0
                );
            } else {
              monster.resetFacing(
                false
              );
            }
          }
        }
      }

      /**
       * 更新怪物攻击
       * @param monster 怪物
       * @param level 等级参数
       */
public void updateMonsterAttack(
        Monster monster,
        int level
      ) {
        // Mode 4 always rerolls frameTick into [level*3+2, level*4+5], unlike updateMonsterAi,
        // which only raises it. At level 2 the result is 8 to 13.
        if (
          monster.mode ==
          4
        ) {
          if (
            level ==
            1
          ) {
            monster.actionTicks =
              (byte) 0;
            monster.frameTick =
              (byte) 0;
          } else {
            monster.frameTick =
              (byte) TextUtil.
                randomRange(
                  level *
                  3 +
                  2,
                  level *
                  4 +
                  5
                );
          }
        } else if (
          monster.mode ==
          3
        ) {
          // Mode 3 fires one aimed type 1 missile on every call made while the sprite shows frame
          // 7.
          if (
            monster.sprite.getFrame() ==
            7
          ) {
            addBullets(
              monster,
              1
            );
          }
        } else if (
          monster.mode ==
          2
        ) {
          monster.frameTick++;
        } else if (
          monster.mode ==
          5
        ) {
          ;
        } else if (
          monster.mode ==
          0
        ) {
          // Level 0 makes a mode 0 monster stand still here.
          if (
            level ==
            0
          ) {
            return;
          }
          if (
            player.paused ||
            monster.isOutOfRange(
              player.x,
              player.y,
              monster.moveRange,
              monster.moveRangeY
            )
          ) {
            // Losing the player clears spotted, so the next sighting goes back through the
            // approach branch.
            monster.
              spotted =
              false;
            monsterIdle(
              monster,
              20
            );
          } else {
            // Outside the guard box and not spotted, the monster waits more than 10 ticks before
            // it starts to close in.
            if (
              monster.
                isOutOfRange(
                  player.x,
                  player.y,
                  monster.battleRegionX,
                  monster.battleRegionY
                ) &&
              ! monster.
                spotted
            ) {
              if (
                monster.actionTicks >
                10
              ) {
                moveMonsterTowards(
                  monster,
                  player.x,
                  player.y
                );
              } else {
                monster.
                  actionTicks++;
              }
            } else {
              // Inside the guard box, or once spotted, the monster waits for frameTick to reach
              // attackDelay before acting.
              if (
                monster.frameTick <
                Monster.
                  attackDelay
              ) {
                monster.
                  frameTick++;
                return;
              }
              int attackNow =
                1;
              byte dir =
                (byte) 1;
              int offsetX =
                monster.x -
                player.x;
              int offsetY =
                monster.y -
                player.y;
              // Faces along the larger offset, with ties going to x. An x offset of -40 and a y
              // offset of 10 give direction 3.
              if (
                Math.abs(
                  offsetX
                ) >=
                Math.abs(
                  offsetY
                )
              ) {
                if (
                  offsetX >
                  0
                ) {
                  dir =
                    (byte) 2;
                } else {
                  dir =
                    (byte) 3;
                }
              } else {
                if (
                  offsetY >
                  0
                ) {
                  dir =
                    (byte) 0;
                } else {
                  dir =
                    (byte) 1;
                }
              }
              // too close: sometimes back away instead of attacking
              if (
                ! monster.
                  isOutOfRange(
                    player.x,
                    player.y,
                    50,
                    50
                  ) &&
                TextUtil.
                  randomInt(
                    100
                  ) <
                30 * level
              ) {
                // Within 50 of the player the monster retreats with chance 30 * level out of 100.
                // At level 2 it retreats on rolls below 60, and from level 4 on it always
                // retreats. It turns away from the player, walks in mode 1 and starts with
                // frameTick 20.
                monster.
                  frameTick =
                  (byte) 20;
                monster.setMode(
                  1
                );
                monster.
                  direction =
                  (byte) (
                    dir ^
                    1
                  );
                attackNow =
                  0;
                monster.
                  retreating =
                  true;
              }
              if (
                attackNow !=
                0
              ) {
                // Attacking resets both counters and faces the player. Above level 2 it also sets
                // spotted, so later ticks skip the approach branch.
                monster.
                  frameTick =
                  (byte) 0;
                monster.
                  actionTicks =
                  (byte) 0;
                monster.
                  direction =
                  (byte) dir;
                if (
                  level >
                  2
                ) {
                  monster.
                    spotted =
                    true;
                }
                // Stage 0 enters mode 3 with frameIndex 1, the mode in which the missile comes at
                // sprite frame 7. Other stages call addBullets with type 4 and enter mode 2.
                if (
                  monster.stage ==
                  0
                ) {
                  monster.
                    frameIndex =
                    1;
                  monster.setMode(
                    3
                  );
                } else {
                  addBullets(
                    monster,
                    4
                  );
                  monster.setMode(
                    2
                  );
                }
              }
            }
          }
        }
      }


/*
 * Runs the per-frame decisions of monsters against the shared static player, with each handler
 * branching first on monster.mode and then on monster.phase as a small state machine. frameTick,
 * frameIndex and actionTicks serve as frame counters that pick when a phase ends or an attack
 * starts. One alignment test recurs throughout: the player counts as in a horizontal lane when
 * within battleRegionX in x and with close vertical midpoints, or in a vertical lane when within
 * battleRegionY and about half a sprite width in x. Static fields such as currentTask,
 * stageSkillIds, bossAlive, autoMove and cameraFollow carry state between calls and between
 * monsters.
 */
// Per-state behaviour of monsters: waiting, chasing, attacking and dispatching by state.

    /**
     * Counts frameTick up to extraAction, then zeroes it and calls setMode(2). For example, with
     * extraAction 3 and frameTick 0, three calls raise it to 3 and the fourth resets it. The count
     * stays frozen while mode is already 2, and mode 5 is ignored entirely.
     */
    private void updateWait(Monster monster, byte delta) {
        if (monster.mode == 5) {
            return;
        }
        if (monster.frameTick < monster.extraAction) {
            if (monster.mode != 2) {
                monster.frameTick++;
            }
        } else {
            monster.frameTick = 0;
            monster.setMode(2);
        }
    }

    /**
     * In mode 0, phase 0 idles or decides, phase 1 wanders toward a new home, and phase 2 walks
     * toward (targetX, targetY). In mode 4, the home point is moved to wherever the monster now
     * stands.
     */
    private void updateChase(Monster monster, byte variant, int targetX, int targetY) {
        if (monster.mode == 5) {
            return;
        }
        if (monster.mode == 0) {
            if (monster.phase == 0) {
                monster.frameTick++;
                // If the player is hidden or out of range, the monster jitters within two units of
                // home. After more than 50 such frames it picks a new home and switches to phase
                // 1.
                if (player.hidden || monster.isOutOfRange(player.x, player.y, monster.moveRange, monster.moveRangeY)) {
                    monster.setPosition(monster.homeX + TextUtil.randomRange(-2, 2), monster.homeY + TextUtil.randomRange(-2, 2));
                    monster.frameIndex++;
                    if (monster.frameIndex > 50) {
                        // Each axis gets one offset that is 20 plus up to 50 more in the negative
                        // direction and one that is 20 plus up to 50 more in the positive
                        // direction. One of the two is then picked at random.
                        int[] offsetsX = new int[]{-20 + TextUtil.randomRange(-50, 0), 20 + TextUtil.randomRange(0, 50)};
                        int[] offsetsY = new int[]{-20 + TextUtil.randomRange(-50, 0), 20 + TextUtil.randomRange(0, 50)};
                        monster.homeX += offsetsX[TextUtil.randomInt(offsetsX.length)];
                        monster.homeY += offsetsY[TextUtil.randomInt(offsetsY.length)];
                        // Further random offsets are added to the home that was already shifted,
                        // not to the original one, until isOutsideMap rejects the point no more.
                        while (isOutsideMap(monster.homeX, monster.homeY)) {
                            int[] nextOffsetsX = new int[]{-20 + TextUtil.randomRange(-50, 0), 20 + TextUtil.randomRange(0, 50)};
                            int[] nextOffsetsY = new int[]{-20 + TextUtil.randomRange(-50, 0), 20 + TextUtil.randomRange(0, 50)};
                            monster.homeX += nextOffsetsX[TextUtil.randomInt(nextOffsetsX.length)];
                            monster.homeY += nextOffsetsY[TextUtil.randomInt(nextOffsetsY.length)];
                        }
                        // Integer division truncates toward zero. For example, a home 64 units to
                        // the right gives stepX 10, and phase 1 applies it five times, so the
                        // monster covers 50 of the 64 units.
                        monster.stepX = (byte) ((monster.homeX - monster.x) / 6);
                        monster.stepY = (byte) ((monster.homeY - monster.y) / 6);
                        // The facing is taken from the horizontal offset: 3 when the new home lies
                        // at or right of x, 2 when it lies to the left.
                        if (monster.x - monster.homeX <= 0) {
                            monster.direction = 3;
                        } else if (monster.x - monster.homeX > 0) {
                            monster.direction = 2;
                        } else if (monster.y - monster.homeY <= 0) {
                            monster.direction = 1;
                        } else if (monster.y - monster.homeY > 0) {
                            monster.direction = 0;
                        }
                        monster.frameIndex = 0;
                        monster.phase = 1;
                        monster.resetFacing(true);
                    }
                } else {
                  boolean hit = false;
                    // Horizontal lane: within battleRegionX in x, and vertical midpoints within
                    // half the monster height plus 2. The monster then faces 3 toward a player at
                    // or right of it, or 2 toward one on its left.
                    if (Math.abs(player.x - monster.x) < monster.battleRegionX && Math.abs(player.y - player.height / 2 - (monster.y - monster.height / 2)) < monster.height / 2 + 2) {
                        if (monster.x - player.x <= 0) {
                            monster.direction = 3;
                        } else if (monster.x - player.x > 0) {
                            monster.direction = 2;
                        }
                        hit = true;
                    } else if (Math.abs(player.y - player.height / 2 - (monster.y - monster.height / 2)) < monster.battleRegionY && Math.abs(player.x - monster.x) < monster.spriteWidth / 2 + 2) {
                        if (monster.y - player.y <= 0) {
                            monster.direction = 1;
                        } else if (monster.y - player.y > 0) {
                            monster.direction = 0;
                        }
                        hit = true;
                    }
                    // After more than 30 ticks in phase 0, an aligned monster attacks through
                    // setMode(2); otherwise it starts a phase 2 walk toward the target. Both
                    // counters are zeroed either way.
                    if (monster.frameTick > 30) {
                        if (!hit) {
                            monster.phase = 2;
                            // The monster faces horizontally only when the target is at least a
                            // sprite width away in x. For example, with spriteWidth 16, x 100 and
                            // targetX 90, the difference of 10 falls through to the y test.
                            if (monster.x - targetX <= -monster.spriteWidth) {
                                monster.direction = 3;
                            } else if (monster.x - targetX > monster.spriteWidth) {
                                monster.direction = 2;
                            } else if (monster.y - targetY <= 0) {
                                monster.direction = 1;
                            } else if (monster.y - targetY > 0) {
                                monster.direction = 0;
                            }
                            // Phase 2 applies this sixth of the distance for up to 10 frames. A
                            // target 60 units away gives step 10 and at most 100 units of travel.
                            monster.stepX = (byte) ((targetX - monster.x) / 6);
                            monster.stepY = (byte) ((targetY - monster.y) / 6);
                            monster.resetFacing(true);
                        } else {
                            monster.setMode(2);
                        }
                        monster.frameIndex = 0;
                        monster.frameTick = 0;
                    }
                }
            } else if (monster.phase == 1) {
                // Five frames of fixed steps carry the monster toward the home chosen in phase 0,
                // after which it returns to idling there.
                monster.x += monster.stepX;
                monster.y += monster.stepY;
                monster.frameIndex++;
                if (monster.frameIndex >= 5) {
                    monster.stepX = 0;
                    monster.stepY = 0;
                    monster.phase = 0;
                    monster.frameIndex = 0;
                }
            } else if (monster.phase == 2) {
                // A blocked step leaves the monster in place, but frameIndex still advances, so
                // the walk ends after 10 frames regardless.
                if (!isOutsideMap(monster.x + monster.stepX, monster.y + monster.stepY)) {
                    monster.x += monster.stepX;
                    monster.y += monster.stepY;
                }
                boolean hit = false;
                if (Math.abs(player.x - monster.x) < monster.battleRegionX && Math.abs(player.y - player.height / 2 - (monster.y - monster.height / 2)) < monster.height / 2 + 2) {
                    if (monster.x - player.x <= 0) {
                        monster.direction = 3;
                    } else if (monster.x - player.x > 0) {
                        monster.direction = 2;
                    }
                    hit = true;
                } else if (Math.abs(player.y - player.height / 2 - (monster.y - monster.height / 2)) < monster.battleRegionY && Math.abs(player.x - monster.x) < monster.spriteWidth / 2 + 2) {
                    if (monster.y - player.y <= 0) {
                        monster.direction = 1;
                    } else if (monster.y - player.y > 0) {
                        monster.direction = 0;
                    }
                    hit = true;
                }
                monster.frameIndex++;
                // The walk ends on alignment or after 10 frames. frameTick 20 means phase 0
                // decides again after 11 more ticks (it must exceed 30), and the stopping point
                // becomes the new home for wandering.
                if (monster.frameIndex >= 10 || hit) {
                    monster.stepX = 0;
                    monster.stepY = 0;
                    monster.frameIndex = 0;
                    monster.frameTick = 20;
                    monster.phase = 0;
                    monster.homeX = monster.x;
                    monster.homeY = monster.y;
                }
            }
        } else if (monster.mode != 1 && monster.mode != 2 && monster.mode == 4) {
            monster.homeX = monster.x;
            monster.homeY = monster.y;
        }
    }

    /**
     * Phase 0 waits for a visible, in-range player. Phase 1 plays a wind-up animation until it
     * finishes. Phase 2 holds a facing pose and counts frameTick up to cooldown, then chooses an
     * attack stage and switches to mode 2, where the attack animation and stage 2 projectiles
     * are handled.
     */
    private void updateAttack(Monster monster, int variant, int targetX, int targetY) {
        if (monster.mode == 5) {
            return;
        }
        if (monster.mode == 0) {
            if (monster.phase == 0) {
                if (player.hidden || monster.isOutOfRange(player.x, player.y, monster.moveRange, monster.moveRangeY)) {
                    return;
                }
                monster.phase = 1;
            } else if (monster.phase == 1) {
                // The wind-up animation ids by direction 0, 1, 2, 3 are 6, 4, 5 and 7.
                switch (monster.direction) {
                    case 0:
                        monster.setAnimation(6);
                        break;
                    case 1:
                        monster.setAnimation(4);
                        break;
                    case 2:
                        monster.setAnimation(5);
                        break;
                    case 3:
                        monster.setAnimation(7);
                        break;
                }
                if (monster.sprite.finishedCycle()) {
                    monster.phase = 2;
                }
            } else if (monster.phase == 2) {
                switch (monster.direction) {
                    case 0:
                        monster.setAnimation(18);
                        break;
                    case 1:
                        monster.setAnimation(16);
                        break;
                    case 2:
                        monster.setAnimation(17);
                        break;
                    case 3:
                        monster.setAnimation(19);
                        break;
                }
                monster.frameTick++;
                boolean hit = false;
                if (Math.abs(player.x - monster.x) < monster.battleRegionX && Math.abs(player.y - player.height / 2 - monster.y + monster.height / 2) < monster.height / 2 + 2) {
                    if (monster.x - player.x <= 0) {
                        monster.direction = 3;
                    } else if (monster.x - player.x > 0) {
                        monster.direction = 2;
                    }
                    hit = true;
                } else if (Math.abs(player.y - player.height / 2 - monster.y + monster.height / 2) < monster.battleRegionY && Math.abs(player.x - monster.x) < monster.spriteWidth / 2 + 2) {
                    if (monster.y - player.y <= 0) {
                        monster.direction = 1;
                    } else if (monster.y - player.y > 0) {
                        monster.direction = 0;
                    }
                    hit = true;
                }
                // An aligned player is attacked only once frameTick passes the monster's own
                // cooldown, which the chosen stage then resets.
                if (hit) {
                    if (monster.frameTick > monster.cooldown) {
                        monster.setMode(2);
                        monster.frameIndex = 0;
                        monster.frameTick = 0;
                        // The threshold uses integer math: maxHealth 100 gives 30, so health 29
                        // qualifies and 30 does not. Below it, the stage is 1 with two chances in
                        // three and 2 with one chance in three, and the next cooldown drops from
                        // 20 to 5.
                        if (monster.health < monster.maxHealth * 3 / 10) {
                            byte[] stages = new byte[]{1, 1, 2};
                            monster.stage = stages[TextUtil.randomInt(stages.length)];
                            monster.cooldown = 5;
                        } else {
                            monster.stage = 0;
                            monster.cooldown = 20;
                        }
                        monster.sprite.defaultRepeats = 1;
                    }
                } else if (monster.frameTick > monster.cooldown) {
                    monster.setMode(2);
                    monster.frameIndex = 0;
                    monster.frameTick = 0;
                    // The monster faces vertically only when the midpoints differ by more than
                    // both heights combined. For example, heights 20 and 30 give a threshold of
                    // 50, so a difference of 60 makes direction 1; otherwise it faces
                    // horizontally.
                    if (player.y - player.height / 2 - (monster.y - monster.height / 2) > monster.height + player.height) {
                        monster.direction = 1;
                    } else if (player.y - player.height / 2 - (monster.y - monster.height / 2) < -monster.height - player.height) {
                        monster.direction = 0;
                    } else if (monster.x - player.x <= 0) {
                        monster.direction = 3;
                    } else if (monster.x - player.x > 0) {
                        monster.direction = 2;
                    }
                    monster.stage = 2;
                    monster.sprite.defaultRepeats = 4;
                    monster.stunTime = 10;
                    monster.cooldown = 30;
                }
            }
        } else if (monster.mode != 1) {
            if (monster.mode == 2) {
                // This local value is only set and used for stage 2. It maps monster direction 0,
                // 1, 2, 3 to 2, 0, 1, 3 for the addEffect call.
                int direction = 0;
                // The attack animation for directions 0 to 3 is 10, 8, 9, 11 for stage 0, then 22,
                // 20, 21, 23 for stage 1, and 26, 24, 25, 27 for stage 2.
                switch (monster.direction) {
                    case 0:
                        if (monster.stage == 0) {
                            monster.setAnimation(10);
                            break;
                        } else if (monster.stage == 1) {
                            monster.setAnimation(22);
                            break;
                        } else if (monster.stage == 2) {
                            monster.setAnimation(26);
                            direction = 2;
                        }
                        break;
                    case 1:
                        if (monster.stage == 0) {
                            monster.setAnimation(8);
                            break;
                        } else if (monster.stage == 1) {
                            monster.setAnimation(20);
                            break;
                        } else if (monster.stage == 2) {
                            monster.setAnimation(24);
                            direction = 0;
                        }
                        break;
                    case 2:
                        if (monster.stage == 0) {
                            monster.setAnimation(9);
                            break;
                        } else if (monster.stage == 1) {
                            monster.setAnimation(21);
                            break;
                        } else if (monster.stage == 2) {
                            monster.setAnimation(25);
                            direction = 1;
                        }
                        break;
                    case 3:
                        if (monster.stage == 0) {
                            monster.setAnimation(11);
                            break;
                        } else if (monster.stage == 1) {
                            monster.setAnimation(23);
                            break;
                        } else if (monster.stage == 2) {
                            monster.setAnimation(27);
                            direction = 3;
                        }
                        break;
                }
                // Stage 2 spawns its visuals and projectiles only while the sprite shows frame
                // 5. The effect is jittered by up to 10 units around the monster.
                if (monster.stage == 2 && monster.sprite.getFrame() == 5) {
                    addEffect(2, "ysgj", "ysgj", monster.x + TextUtil.randomRange(-10, 10), monster.y + TextUtil.randomRange(-10, 10), direction, 6);
                    setViewOffset(1, 4, 1);
                    // Both bullets share one aim point within 20 units of the player, so they
                    // converge on the same spot.
                    int skillX = player.x + TextUtil.randomRange(-20, 20);
                    int skillY = player.y + TextUtil.randomRange(-20, 20);
                    addSkillBullet(monster, 3, skillX, skillY);
                    addSkillBullet(monster, 2, skillX, skillY);
                }
            } else if (monster.mode == 4) {
                monster.homeX = monster.x;
                monster.homeY = monster.y;
            }
        }
    }

    /**
     * State codes 1 to 5 select a handler, with 3 and 4 both going to updateAi carrying that code.
     * Any other value does nothing, as does any call made while behaviorEnabled is false.
     */
    public void dispatchState(Monster monster, int variant) {
        if (!behaviorEnabled) {
            return;
        }
        switch (variant) {
            case 1:
                updateMelee(monster);
                break;
            case 2:
                updateRanged(monster);
                break;
            case 3:
                updateAi(monster, 3);
                break;
            case 4:
                updateAi(monster, 4);
                break;
            case 5:
                updateBehavior(monster);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the fight-wide statics so that the next fight rebuilds stageSkillIds and creates a
     * fresh SkillEffect. dropList is emptied in place rather than replaced.
     */
    private static void resetState() {
        stageSkillIds = null;
        reappearSpots = null;
        currentTask = null;
        patternIndex = 0;
        behaviorEnabled = true;
        attackPatterns = null;
        dropList.removeAllElements();
        actionTimer = 0;
        attackPattern = 0;
    }

    /**
     * actionTicks serves here as a count of calls since the last attack: it is
     * incremented every call, zeroed when an attack starts, and set to 70 after a skill. Modes
     * 0 and 1 approach and decide, mode 3 casts a skill, and mode 5 runs the death follow-up.
     * Mode 2 gets only the health check at the end.
     */
    private void updateBehavior(Monster monster) {
        if (monster.mode == 0 || monster.mode == 1) {
            if (!player.hidden && !monster.isOutOfRange(player.x, player.y, monster.moveRange, monster.moveRangeY)) {
                monster.frameTick++;
                boolean attacking = false;
                if (Math.abs(player.x - monster.x) < monster.battleRegionX && Math.abs(player.y - player.height / 2 - (monster.y - monster.height / 2)) < monster.height / 2 + 2) {
                    if (monster.x - player.x <= 0) {
                        monster.direction = 3;
                    } else if (monster.x - player.x > 0) {
                        monster.direction = 2;
                    }
                    // Alignment only triggers an attack once frameTick has reached
                    // Monster.attackDelay.
                    if (monster.frameTick >= Monster.attackDelay) {
                        attacking = true;
                    }
                } else if (Math.abs(player.y - player.height / 2 - (monster.y - monster.height / 2)) < monster.battleRegionY && Math.abs(player.x - monster.x) < monster.spriteWidth / 2 + 2) {
                    if (monster.y - player.y <= 0) {
                        monster.direction = 1;
                    } else if (monster.y - player.y > 0) {
                        monster.direction = 0;
                    }
                    if (monster.frameTick >= Monster.attackDelay) {
                        attacking = true;
                    }
                }
                if (attacking) {
                    // randomInt(10) below 2 gives a 20% chance of a skill cast (mode 3, stage
                    // 0 or 1); otherwise setMode(2). If the monster overlaps the player on both
                    // axes, none of the facing tests match and the direction stays as it was.
                    if (TextUtil.randomInt(10) < 2) {
                        if (monster.y < player.y - player.height) {
                            monster.direction = 1;
                        } else if (monster.y - monster.height > player.y) {
                            monster.direction = 0;
                        } else if (monster.x - monster.spriteWidth / 2 > player.x) {
                            monster.direction = 2;
                        } else if (monster.x + monster.spriteWidth / 2 < player.x) {
                            monster.direction = 3;
                        }
                        monster.stage = (byte) TextUtil.randomInt(2);
                        monster.mode = 3;
                        monster.phase = 0;
                    } else {
                        monster.setMode(2);
                    }
                    monster.frameTick = 0;
                    monster.actionTicks = 0;
                } else if (monster.actionTicks > 20) {
                    moveMonsterTowards(monster, player.x, player.y);
                    if (monster.actionTicks > 30 && (Math.abs(player.y - player.height / 2 - (monster.y - monster.height / 2)) < monster.height / 2 + 2 || Math.abs(player.x - monster.x) < monster.spriteWidth / 2 + 2) && monster.actionTicks % 5 == 0 && TextUtil.randomInt(10) < 4) {
                        if (monster.y < player.y - player.height) {
                            monster.direction = 1;
                        } else if (monster.y - monster.height > player.y) {
                            monster.direction = 0;
                        } else if (monster.x - monster.spriteWidth / 2 > player.x) {
                            monster.direction = 2;
                        } else if (monster.x + monster.spriteWidth / 2 < player.x) {
                            monster.direction = 3;
                        }
                        monster.stage = 0;
                        monster.mode = 3;
                        monster.phase = 0;
                        monster.actionTicks = 0;
                    }
                }
            } else if (monster.actionTicks < 30) {
                monsterIdle(monster, 0);
            } else {
                if (monster.y < player.y - player.height) {
                    monster.direction = 1;
                } else if (monster.y - monster.height > player.y) {
                    monster.direction = 0;
                } else if (monster.x - monster.spriteWidth / 2 > player.x) {
                    monster.direction = 2;
                } else if (monster.x + monster.spriteWidth / 2 < player.x) {
                    monster.direction = 3;
                }
                monster.stage = 0;
                monster.mode = 3;
                monster.phase = 0;
                monster.actionTicks = 0;
            }
            // This runs after any zeroing above, so the count reads 1 on the call after an attack
            // starts.
            monster.actionTicks++;
        } else if (monster.mode != 2) {
            if (monster.mode == 3) {
                if (stageSkillIds == null) {
                    stageSkillIds = new byte[]{4, 20};
                }
                if (monster.phase == 0) {
                    // The shared effect is created on the first wind-up frame and loaded with the
                    // skill picked by stage. Later frames reuse it, since it is no longer null.
                    if (currentTask == null) {
                        currentTask = new SkillEffect(this, monster);
                        currentTask.loadSkill(stageSkillIds[monster.stage]);
                    }
                    if (monster.direction == 1) {
                        monster.setAnimation(8);
                    } else if (monster.direction == 0) {
                        monster.setAnimation(10);
                    } else if (monster.direction == 2) {
                        monster.setAnimation(9);
                    } else if (monster.direction == 3) {
                        monster.setAnimation(11);
                    }
                    // Only when the wind-up animation ends is the effect handed to addAction and
                    // phase 1 entered.
                    if (monster.sprite.finishedCycle()) {
                        monster.phase = 1;
                        addAction(currentTask);
                        monster.resetFacing(true);
                    }
                } else if (monster.phase == 1 && !currentTask.active) {
                    currentTask = null;
                    monster.phase = 0;
                    monster.mode = 0;
                    monster.actionTicks = 70;
                    monster.frameTick = 0;
                }
            } else if (monster.mode == 5 && !GamePanel.playerControllable && !bossAlive) {
                autoMove = true;
                System.out.println("敌人死亡------------------44444444");
                bossAlive = true;
                resetState();
                monster.state = 1;
            }
        }
        // This check runs whatever the mode. The cursor target is the monster's screen position
        // (world minus camera scroll) raised by half its sprite height. Mode 5 sends the next
        // call into the follow-up branch above.
        if (monster.health <= 0 && cameraFollow) {
            cameraFollow = false;
            GamePanel.setCursorTarget(monster.x - camera.getScrollX(), monster.y - camera.getScrollY() - monster.sprite.getHeight() / 2);
            monster.mode = 5;
            effectSprites = null;
            bossAlive = false;
            autoMove = false;
        }
    }


/*
 * Runs the per-tick behaviour of three kinds of boss monster and draws a loading screen. updateAi,
 * updateRanged and updateMelee are state machines keyed on monster.mode and monster.subState. They
 * share the static fields patternIndex, attackPatterns, actionTimer, bossAlive and currentTask, so
 * they coordinate through that shared state rather than through return values. Every variant
 * handles death the same way: health at or below zero sets mode 5, clears effectSprites and pauses
 * the player. A later tick then runs the handoff once, when GamePanel.playerControllable is false
 * and bossAlive is still false. Attack effects are queued through addEffect onto dropList, and
 * paintIdle steps the loading phase while showing a tip and a progress bar.
 */

    /**
     * kind selects the animation ids (3 or 4) and the skill table. Mode 0 cycles through subState
     * 0 (patrol and charge), 1 (vanish or return animation) and 2 (hidden countdown). Mode 3 casts
     * a skill, and mode 5 waits for the death handoff.
     */
    private void updateAi(Monster monster, int kind) {
        if (monster.mode == 0) {
            bossAlive = false;
            // Built on first use, because the subState 2 branch below indexes it.
            if (reappearSpots == null) {
                reappearSpots = new short[]{120, 95, 230, 110, 300, 150, 65, 170, 60, 300, 120, 210, 140, 300, 250, 300};
            }

            // Death is checked before any other mode-0 logic, so a dead boss never starts another
            // action.
            if (monster.health <= 0) {
                GamePanel.setCursorTarget(monster.x - camera.getScrollX(), monster.y - camera.getScrollY() - monster.sprite.getHeight() / 2);
                monster.mode = 5;
                effectSprites = null;
                bossAlive = false;
                autoMove = false;
                player.paused = true;
                monster.setAnimation(0);
                return;
            }

            if (actionTimer > 10) {
                actionTimer = 0;
                monster.subState = 1;
            }

            // actionTicks counts ticks spent in subState 0. From 0 it passes 100 after 101 ticks,
            // which forces the vanish.
            if (monster.subState == 0) {
                monster.setAnimation(0);
                ++monster.actionTicks;
                if (monster.actionTicks > 100) {
                    monster.subState = 1;
                    monster.actionTicks = 0;
                    return;
                }

                boolean moving = false;
                // When the player is inside the guard box, the boss faces the player, checking the
                // vertical axis first and then the horizontal. It also takes its next skill stage
                // from the pattern.
                if (!monster.isOutOfRange(player.x, player.y - player.height / 2, monster.battleRegionX, monster.battleRegionY)) {
                    if (attackPatterns == null) {
                        attackPatterns = new byte[][]{{1, 2, 2, 0, 3, 0}};
                    }

                    if (monster.y < player.y - player.height) {
                        monster.direction = 1;
                    } else if (monster.y - monster.height > player.y) {
                        monster.direction = 0;
                    } else if (monster.x - monster.width / 2 > player.x) {
                        monster.direction = 2;
                    } else if (monster.x + monster.width / 2 < player.x) {
                        monster.direction = 3;
                    }

                    // Example: with patternIndex 3, stage becomes attackPatterns[0][3] = 0 and
                    // patternIndex becomes 4. At index 5 it wraps back to 0.
                    monster.stage = attackPatterns[0][patternIndex];
                    patternIndex = (byte) ((patternIndex + 1) % attackPatterns[0].length);
                } else {
                    // Out of range, it wanders. Every 20 ticks a coin flip either returns early,
                    // leaving frameIndex at 20 or more so the flip is retried next tick, or picks
                    // a random direction and sets waitTime.
                    ++monster.frameIndex;
                    if (monster.frameIndex >= 20) {
                        if (TextUtil.randomRange(0, 100) > 50) {
                            return;
                        }

                        monster.frameIndex = 0;
                        monster.direction = (byte) TextUtil.randomRange(0, 3);
                        monster.waitTime = (byte) TextUtil.randomRange(6, 10);
                        moving = true;
                    } else if (monster.frameIndex >= monster.waitTime || !monster.hasTarget) {
                        moving = false;
                    }

                    monster.stage = 0;
                }

                // Directions 0 and 1 move vertically by moveRange, while 2 and 3 move horizontally
                // by stepX. Up is negative y.
                if (moving) {
                    switch (monster.direction) {
                        case 0:
                            moveWithCollision(monster, 0, -monster.moveRange, false);
                            break;
                        case 1:
                            moveWithCollision(monster, 0, monster.moveRange, false);
                            break;
                        case 2:
                            moveWithCollision(monster, -monster.stepX, 0, false);
                            break;
                        case 3:
                            moveWithCollision(monster, monster.stepX, 0, false);
                    }
                }

                // Once frameTick reaches moveSpeed (30 by default), the boss switches to mode 3
                // and casts a skill.
                if (monster.frameTick < moveSpeed) {
                    ++monster.frameTick;
                } else {
                    monster.frameTick = 0;
                    monster.mode = 3;
                    monster.subState = 0;
                }
            } else if (monster.subState == 1) {
                // Animation ids differ by kind: kind 3 uses 4 to vanish and 5 to return, and kind
                // 4 uses 3 and 4. The boss can be hit only while returning or after it has
                // returned.
                if (retreating) {
                    monster.hittable = true;
                    if (kind == 3) {
                        monster.setAnimation(5);
                    } else if (kind == 4) {
                        monster.setAnimation(4);
                    }

                    if (monster.sprite.finishedCycle()) {
                        retreating = false;
                        monster.subState = 0;
                        monster.frameTick = 0;
                    }
                } else {
                    if (kind == 3) {
                        monster.setAnimation(4);
                    } else if (kind == 4) {
                        monster.setAnimation(3);
                    }

                    if (monster.sprite.finishedCycle()) {
                        retreating = true;
                        rageTimer = (short) TextUtil.randomRange(30, 50);
                        monster.hittable = false;
                        monster.subState = 2;
                        // Floating texts are dropped as the boss disappears so that none stay on
                        // screen while it is hidden.
                        monster.floatingTexts = null;
                        monster.floatingTextData = null;
                    }
                }
            } else {
                --rageTimer;
                if (rageTimer < 0) {
                    monster.subState = 1;
                    // pick a spawn point that is on screen and away from the player
                    int spotIndex = TextUtil.randomInt(reappearSpots.length / 2);
                    // Example: spotIndex 2 gives targetX = reappearSpots[4] = 230 plus or minus 10,
                    // and targetY = reappearSpots[5] = 110 plus or minus 20.
                    int targetX = reappearSpots[spotIndex * 2] + TextUtil.randomRange(-10, 10);
                    int targetY = reappearSpots[spotIndex * 2 + 1] + TextUtil.randomRange(-20, 20);
                    monster.setTargetPos(targetX, targetY);
                    int tries = 0;

                    // A spot is accepted if it lies inside the screen padded by 20 on every side
                    // and the boss does not overlap the player. The loop tests at most 9 spots;
                    // the 10th is set without a test and is kept if the loop ends.
                    do {
                        if (TextUtil.intersects(targetX, targetY, 1, 1, camera.getScrollX() - 20, camera.getScrollY() - 20, GamePanel.screenWidth + 40, GamePanel.screenHeight + 40) && !overlaps((GameMap) monster, (GameMap) player)) {
                            return;
                        }

                        spotIndex = (spotIndex + 1) % (reappearSpots.length / 2);
                        targetX = reappearSpots[spotIndex * 2] + TextUtil.randomRange(-10, 10);
                        targetY = reappearSpots[spotIndex * 2 + 1] + TextUtil.randomRange(-20, 20);
                        monster.setTargetPos(targetX, targetY);
                    } while (++tries <= reappearSpots.length / 2);
                }
            }
        } else if (monster.mode != 2) {
            if (monster.mode == 3) {
                // Stage values in the updateAi pattern run from 0 to 3, which matches the four
                // entries here.
                if (stageSkillIds == null) {
                    if (kind == 3) {
                        stageSkillIds = new byte[]{15, 24, 26, 28};
                    } else if (kind == 4) {
                        stageSkillIds = new byte[]{50, 51, 15, 5};
                    }
                }

                if (monster.subState == 0) {
                    // The skill is created once per cast. Example: kind 3 with stage 1 loads skill
                    // 24.
                    if (currentTask == null) {
                        currentTask = new SkillEffect(this, monster);
                        currentTask.loadSkill(stageSkillIds[monster.stage]);
                    }

                    // duration 0 plays animation 2 and any other value plays 1, so the wind-up
                    // animation depends on the skill.
                    if (currentTask.duration == 0) {
                        monster.setAnimation(2);
                    } else {
                        monster.setAnimation(1);
                    }

                    // The skill is handed to addAction only after the wind-up animation finishes,
                    // so its effect starts at the end of the gesture.
                    if (monster.sprite.finishedCycle()) {
                        monster.subState = 1;
                        addAction(currentTask);
                    }
                } else if (monster.subState == 1) {
                    if (monster.sprite.getSequence() == 2) {
                        monster.setAnimation(0);
                    }

                    // actionTicks is set to 70 rather than 0, so the next forced vanish in
                    // subState 0 comes after about 31 ticks instead of 101.
                    if (!currentTask.active) {
                        currentTask = null;
                        monster.subState = 0;
                        monster.mode = 0;
                        monster.actionTicks = 70;
                        monster.frameTick = 0;
                    }
                }
            } else if (monster.mode == 5 && !GamePanel.playerControllable && !bossAlive) {
                autoMove = true;
                bossAlive = true;
                resetState();
                monster.state = 1;
            }
        }
    }

    // Queues an effect sprite followed by its x, y and type as strings.
    private void addEffect(int type, String name, String file, int x, int y, int sequence, int repeats) {
        // Nothing is queued while dropList is null.
        if (dropList != null) {
            Sprite effect = Painter.loadSprite(name, file);
            // repeats is cast to a byte, so values above 127 wrap around.
            effect.defaultRepeats = (byte) repeats;
            effect.setSequence(sequence);
            dropList.addElement(effect);
            dropList.addElement((new StringBuffer()).append("").append(x).toString());
            dropList.addElement((new StringBuffer()).append("").append(y).toString());
            dropList.addElement((new StringBuffer()).append("").append(type).toString());
        }

    }

    /**
     * monster.facingOffset is 0 or 7 and is added to every animation id, so each animation has a
     * left-facing variant and a right-facing variant seven ids apart. Mode 0 uses subState 0 (face
     * and decide), 1 (vanish) and 2 (hidden), and mode 2 performs an attack or a reappearance.
     */
    private void updateRanged(Monster monster) {
        if (monster.mode == 0) {
            bossAlive = false;
            if (monster.health <= 0) {
                GamePanel.setCursorTarget(monster.x - camera.getScrollX(), monster.y - camera.getScrollY() - monster.sprite.getHeight() / 2);
                monster.mode = 5;
                effectSprites = null;
                monster.topSprite = null;
                autoMove = false;
                player.paused = true;
                monster.setAnimation(0 + monster.facingOffset);
                return;
            }

            if (currentTask != null && !currentTask.active) {
                currentTask = null;
            }

            // Two rows of stages, chosen by attackPattern.
            if (attackPatterns == null) {
                attackPatterns = new byte[][]{{1, 1, 1, 2, 1, 1, 2}, {1, 1, 2, 0, 1, 2, 1, 0, 1}};
            }

            moveSpeed = 40;
            if (monster.subState == 0) {
                if (actionTimer > 10) {
                    actionTimer = 0;
                    monster.subState = 1;
                    return;
                }

                // The boss turns only when the player is fully past its half-width on one side;
                // otherwise it faces left.
                if (monster.x - monster.width / 2 >= player.x) {
                    monster.facingOffset = 0;
                    monster.setAnimation(0);
                    monster.direction = 2;
                } else if (monster.x + monster.width / 2 <= player.x) {
                    monster.facingOffset = 7;
                    monster.setAnimation(7);
                    monster.direction = 3;
                } else {
                    monster.facingOffset = 0;
                    monster.setAnimation(0);
                }

                if (monster.frameTick < moveSpeed) {
                    ++monster.frameTick;
                }

                ++monster.actionTicks;
                // The player is close: once the cooldown is done, the boss attacks with the next
                // stage from the pattern.
                if (Math.abs(player.x - monster.x) < monster.battleRegionX && Math.abs(player.y - monster.y) < monster.height) {
                    if (monster.frameTick >= moveSpeed) {
                        monster.setMode(2);
                        monster.stage = attackPatterns[attackPattern][patternIndex];
                        patternIndex = (byte) ((patternIndex + 1) % attackPatterns[attackPattern].length);
                    }
                } else if (monster.actionTicks > 20) {
                    if (monster.actionTicks > TextUtil.randomRange(50, 70)) {
                        monster.actionTicks = 0;
                    }

                    if (monster.isOutOfRange(player.x, player.y - player.height / 2, monster.battleRegionX, monster.battleRegionY) && monster.frameTick >= moveSpeed) {
                        // When TextUtil.randomInt(10) returns below 7 the boss vanishes;
                        // otherwise it fires the stage-2 attack from where it stands.
                        if (TextUtil.randomInt(10) < 7) {
                            monster.subState = 1;
                        } else {
                            monster.setMode(2);
                            monster.stage = 2;
                        }

                        monster.frameTick = 0;
                    }

                    if (monster.frameTick >= moveSpeed) {
                        monster.subState = 1;
                    }
                }
            } else if (monster.subState == 1) {
                // The animation is set only when it differs, so the vanish animation is not
                // restarted every tick.
                if (monster.sprite.getSequence() != 4 + monster.facingOffset) {
                    monster.setAnimation(4 + monster.facingOffset);
                }

                // The boss becomes unhittable on the last frame of the vanish. stage 0 marks the
                // next mode-2 entry as a reappearance.
                if (monster.sprite.isLastFrame()) {
                    monster.hittable = false;
                    monster.subState = 2;
                    monster.frameTick = 0;
                    monster.stage = 0;
                }
            } else {
                // Hidden for moveSpeed ticks (40). It then reappears in mode 2 with stage 0, next
                // to the player.
                ++monster.frameTick;
                if (monster.frameTick > moveSpeed) {
                    monster.subState = 0;
                    monster.frameIndex = 0;
                    monster.setAnimation(3 + monster.facingOffset);
                    monster.setMode(2);
                    // reappear beside the player, on the other side if that spot is blocked
                    int targetX = player.x + (monster.facingOffset == 0 ? monster.width + player.width + 2 : -monster.width - player.width - 2);
                    short targetY = player.y;
                    if (isWalkable(targetX, targetY)) {
                        monster.setTargetPos(targetX, targetY);
                    } else {
                        monster.facingOffset = (byte) (monster.facingOffset == 0 ? 7 : 0);
                        monster.setTargetPos(player.x + (monster.facingOffset == 0 ? monster.width + player.width + 2 : -monster.width - player.width - 2), targetY);
                    }
                }
            }
        } else if (monster.mode != 3) {
            // In mode 2, frameIndex counts ticks within the attack.
            if (monster.mode == 2) {
                ++monster.frameIndex;
                // On a reappearance the boss becomes hittable after 2 ticks. frameTick is held at
                // moveSpeed minus 15, so the next cooldown lasts only 15 ticks.
                if (monster.stage == 0) {
                    if (monster.frameIndex > 2) {
                        monster.hittable = true;
                    }

                    monster.frameTick = (byte) (moveSpeed - 15);
                } else {
                    monster.setAnimation(monster.stage + monster.facingOffset);
                    monster.frameTick = 0;
                    // From frame 11 of the attack, every third tick spawns an effect at the centre
                    // of hit box 1, jittered by up to 10 px horizontally and 5 px vertically.
                    if (monster.sprite.getFrame() > 10 && monster.frameIndex % 3 == 0) {
                        short[] box = monster.sprite.getHitboxAt(1);
                        if (box != null) {
                            addEffect(3, "sheAttack", "sheAttack", monster.x + box[0] + box[2] / 2 + TextUtil.randomRange(-10, 10), monster.y + box[1] + box[3] / 2 + TextUtil.randomRange(-5, 5), 0, 1);
                        }
                    }
                }

                if (monster.sprite.finishedCycle()) {
                    monster.setMode(0);
                    if (monster.stage > 0) {
                    }
                }
            } else if (monster.mode == 5 && !GamePanel.playerControllable && !bossAlive) {
                autoMove = true;
                monster.setAnimation(5 + monster.facingOffset);
                monster.state = 1;
                bossAlive = true;
                monster.backSprite = null;
                removeSprite((GameMap) monster);
                resetState();
            }
        }

    }

    /**
     * Mode 5 is handled first and returns. The health check at the end then runs for modes 0 to 3,
     * so a boss killed mid-attack still enters mode 5.
     */
    private void updateMelee(Monster monster) {
        if (monster.mode == 5) {
            if (!GamePanel.playerControllable && !bossAlive) {
                monster.state = 1;
                autoMove = true;
                bossAlive = true;
                resetState();
            }
            return;
        }
        if (monster.mode != 3) {
            if (monster.mode == 2) {
                if (monster.frameTick != 0) {
                    setViewOffset(1, 4, 1);
                }
            } else if (monster.mode == 0 || monster.mode == 1) {
                // Above 5, actionTimer fills frameTick, which skips the remaining cooldown.
                if (actionTimer > 5) {
                    actionTimer = 0;
                    monster.frameTick = moveSpeed;
                }

                if (monster.frameTick < moveSpeed) {
                    ++monster.frameTick;
                    return;
                }

                int hasTarget = 0;
                // Horizontal line-up test: the player is within battleRegionX on x, and the vertical
                // centres are closer than the half-heights plus 2. Example: with heights 40 and
                // 30, the centres must be less than 37 apart.
                if (Math.abs(player.x - monster.x) < monster.battleRegionX && Math.abs(player.y - player.height / 2 - (monster.y - monster.height / 2)) < monster.height / 2 + player.height / 2 + 2) {
                    if (monster.x - player.x <= 0) {
                        monster.direction = 3;
                    } else if (monster.x - player.x > 0) {
                        monster.direction = 2;
                    }

                    hasTarget = 1;
                }

                // Vertical line-up test, mirrored: within battleRegionY on y, and horizontally
                // overlapping by width. If both tests pass, the vertical direction wins.
                if (Math.abs(player.y - monster.y) < monster.battleRegionY && Math.abs(player.x - monster.x) < monster.width / 2 + player.width / 2) {
                    if (monster.y - player.y <= 0) {
                        monster.direction = 1;
                    } else if (monster.y - player.y > 0) {
                        monster.direction = 0;
                    }

                    hasTarget = 1;
                }

                if (hasTarget != 0) {
                    monster.setMode(2);
                    monster.frameTick = 0;
                    monster.actionTicks = 0;
                    ++patternIndex;
                } else {
                    // A value of -1 means no walkable step exists on that axis.
                    byte dirX = -1;
                    byte dirY = -1;
                    // actionTicks counts idle ticks here: the boss plans a move only after 10
                    // ticks without a target.
                    if (monster.actionTicks > 10) {
                        monster.frameTick = moveSpeed;
                        // Walkability is probed one step plus half the body width ahead, so the
                        // body's leading edge stays on walkable tiles.
                        if (monster.x - player.x <= -monster.width / 2) {
                            if (isWalkable(monster.x + (monster.stepX + monster.width / 2), monster.y)) {
                                dirX = 3;
                            }
                        } else if (monster.x - player.x > monster.width / 2 && isWalkable(monster.x - (monster.stepX + monster.width / 2), monster.y)) {
                            dirX = 2;
                        }

                        if (monster.y - player.y <= -monster.height / 2) {
                            if (isWalkable(monster.x, monster.y + monster.moveRange + monster.height / 2)) {
                                dirY = 1;
                            }
                        } else if (monster.y - player.y > monster.height / 4 && isWalkable(monster.x, monster.y - monster.height / 4 - monster.moveRange)) {
                            dirY = 0;
                        }

                        int distX = Math.abs(monster.x - player.x);
                        int distY = Math.abs(monster.y - player.y);
                        // When both axes are open it moves along the axis with the smaller gap,
                        // since closing that gap first brings the player into one of the line-up
                        // tests above.
                        if (dirX != -1 && dirY != -1) {
                            if (distX < distY) {
                                monster.direction = dirX;
                            } else {
                                monster.direction = dirY;
                            }

                            monster.setMode(1);
                        } else if (dirX != -1) {
                            monster.direction = dirX;
                            monster.setMode(1);
                        } else if (dirY != -1) {
                            monster.direction = dirY;
                            monster.setMode(1);
                        } else {
                            monster.paused = false;
                        }

                        // Steps default to 15 and shrink to a fifth of the gap once the gap is
                        // under 70. Example: distX 40 gives stepX 8.
                        if (monster.mode == 1) {
                            monster.actionTicks = 0;
                            monster.stepX = 15;
                            monster.moveRange = 15;
                            if (monster.direction == dirX) {
                                if (distX < 70) {
                                    monster.stepX = (byte) (distX / 5);
                                }
                            } else if (dirY != -1 && distY < 70) {
                                monster.moveRange = (byte) (distY / 5);
                            }
                        }
                    } else {
                        ++monster.actionTicks;
                    }

                    // On the last frame of each move, an effect is dropped 10 px beyond the boss's
                    // edge in the direction of travel.
                    if (monster.mode == 1 && monster.sprite.isLastFrame()) {
                        monster.paused = false;
                        switch (monster.direction) {
                            case 0:
                                addEffect(1, "bqlc", "bqlc", monster.x, monster.y - monster.height - 10, 0, 1);
                                break;
                            case 1:
                                addEffect(1, "bqlc", "bqlc", monster.x, monster.y + 10, 0, 1);
                                break;
                            case 2:
                                addEffect(1, "bqlc", "bqlc", monster.x - monster.width / 2 - 10, monster.y, 0, 1);
                                break;
                            case 3:
                                addEffect(1, "bqlc", "bqlc", monster.x + monster.width / 2 + 10, monster.y, 0, 1);
                        }
                    }
                }
            }
        }

        // Checked after the mode logic, so the death setup is applied on the same tick the boss's
        // health falls to zero or below.
        if (monster.health <= 0) {
            GamePanel.setCursorTarget(monster.x - camera.getScrollX(), monster.y - camera.getScrollY() - monster.sprite.getHeight() / 2);
            monster.mode = 5;
            effectSprites = null;
            bossAlive = false;
            autoMove = false;
            player.paused = true;
        }

    }

    // Loading screen: runs the current loading step, shows a tip and the progress bar.
    public void paintIdle(Graphics graphics) {
        if (!BeginMidlet.paused) {
            // Phase 1 advances stateTime on every frame except when stateTime is exactly 9. Phase
            // 2 advances it on every frame.
            switch (phase) {
                case 1:
                    applyLocalState();
                    if (stateTime < 9 || stateTime >= 10) {
                        ++stateTime;
                    }
                    break;
                case 2:
                    readSavedState();
                    ++stateTime;
                    break;
            }
        }

        // Built once, starting at a random tip.
        if (tips == null) {
            tips = new String[]{"更换武器打怪才能更轻松", "适当的进行技能升级能使你所向睥睨", "全新的换装系统给你更炫的不同武器体验", "合理的属性分配才能使你攻防俱佳", tipPrefix + "驾驭法宝，给你腾云驾雾的爽快体验", "选择一套好的防具可以使你免去很多灭顶之灾", "不同类型的怪物需要采取不同的对策才能战胜", "密境中的怪物经验很高，持续的挑战怪物头目有更大的几率获得装备", "杀死低于自己级别的怪获得经验将减少", "勤奋提高自己的级别才是挑战怪物头目的必要条件"};
            tipIndex = (byte) TextUtil.randomInt(tips.length);
        }

        TextUtil.drawText(tips[tipIndex], 20, GamePanel.screenHeight / 2 - 30, GamePanel.screenWidth - 40, 20, 16777215);
        // When stateTime reaches 12, loading finishes: the tip advances, Monster.noteData and
        // the TextUtil table cache are reset, stateTime is clamped to 11, state becomes 1 and any
        // open dialog is closed.
        if (stateTime >= 12) {
            if (tips != null) {
                tipIndex = (byte) ((tipIndex + 1) % tips.length);
            }

            Monster.noteData = null;
            TextUtil.clearCache();
            stateTime = 11;
            state = 1;
            if (dialog != null) {
                dialog.close(true);
                dialog = null;
            }

        }

        Painter.drawIcon(157, GamePanel.screenWidth / 2, GamePanel.screenHeight - 10, 33);
        // The bar width is stateTime times 10, starting 55 px left of centre. At stateTime 11 it
        // spans 110 px, centred on the screen.
        Painter.drawGlow((byte) 1, GamePanel.screenWidth / 2 - 55, GamePanel.screenHeight - 18, stateTime * 10, 2, true, 20, 5497087, 2000);
        Painter.drawLine(GamePanel.screenWidth / 2 - 55, GamePanel.screenHeight - 18, GamePanel.screenWidth / 2 - 55 + stateTime * 10, GamePanel.screenHeight - 18, 20, 1934065, 2000);
        // The label is stateTime * 9 + 1 percent: 0 shows 1% and 11 shows 100%.
        TextUtil.drawText(0, (new StringBuffer()).append("").append(stateTime * 9 + 1).append("%").toString(), GamePanel.screenWidth / 2 + 10, GamePanel.screenHeight - 30, 2000);
    }


/*
 * Runs the main play scene: loads a map in numbered steps, draws the map, units, drops, HUD and
 * transitions each frame, and maps the four quick-slot buttons to bag items or skills. A map is
 * set up either by readSavedState, which reads a saved state from packetReader field by field,
 * or by applyLocalState, which applies default values; both are driven by stateTime, one step per
 * call, and steps without a case do nothing. The scene's state lives almost entirely in static
 * fields shared with other classes, such as the Camera, the player Monster, and the enemy and
 * sprite Vectors. paintActive is the per-frame drawing entry, and it ends with flushPendingRemovals,
 * which applies queued enemy removals and rebuilds the sprite list.
 */

	// Loading steps that restore the scene from packetReader, one step per stateTime
	private void readSavedState() {
		try {
			// Each case reads only its own part of the record, so the steps must run in rising
			// order with the same stream; reordering a read shifts every field after it.
			switch(stateTime) {
				case 1 :
					Painter.reset();
					if(dialog == null)
						TextUtil.reset();
					else
						TextUtil.loadInto(dialog);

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
					starSpeeds = null;
					starCounters = null;
					resetScene();
					GamePanel.stopMusic(true);
					if(camera != null) {
						camera.dispose();
						camera = null;
					}

					// The three values read here are the first fields of the record: the enemy
					// flag, the map name used in step 3, and the display name.
					setViewOffset(0, 2, 0);
					shakeRepeats = 0;
					enemiesEnabled = packetReader.readBoolean();
					mapName = packetReader.readUTF();
					setMapName(packetReader.readUTF());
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
					limitLeft = packetReader.readShort();
					limitTop = packetReader.readShort();
					limitRight = packetReader.readShort();
					limitBottom = packetReader.readShort();
					break;
				// Creates the hero only if none exists, then places it at the stored coordinates;
				// setFlyMode applies the restored flying flag.
				case 7 :
					if(player == null)
						createHero();
					player.rider = null;
					player.setPosition(packetReader.readShort(), packetReader.readShort());
					player.direction = packetReader.readByte();
					player.flyHigh = packetReader.readBoolean();
					player.setMode(4);
					if(!paused) {
						loadHeroStats(packetReader);
						loadMapData(packetReader);
					}

					setFlyMode(player.flyHigh, false);
					player.visible = true;
					break;
				case 9 :
					loadAll(packetReader);
					break;
				case 10 :
					autoMove = true;
					setGameState(1);
					centerCamera();
					tempCanFly = packetReader.readBoolean();
					mapCanFly = packetReader.readBoolean();
					aiEnabled = packetReader.readBoolean();
					canAttack = packetReader.readBoolean();
					MenuScreen2.canSave = packetReader.readBoolean();
					rebuildSprites(aiEnabled);
					if(!paused) {
						// Each slot stores a type byte and an id byte. A type-1 slot caches the
						// bag item only when that bag entry exists and has type 2.
						for(int slot = 0; slot < slotTypes.length; ++slot) {
							slotTypes[slot] = packetReader.readByte();
							slotIndexes[slot] = packetReader.readByte();
							if(slotTypes[slot] == 1 && Actor.bag[slotIndexes[slot]] != null && Actor.bag[slotIndexes[slot]].type == 2)
								slotItems[slot] = Actor.bag[slotIndexes[slot]];
						}

						judgeEnemyHpPercent = packetReader.readShort();
						judgeEnemyCount = packetReader.readShort();
						judgePlayerHpPercent = packetReader.readShort();
						if(packetReader.readBoolean()) {
							// With judgeEnemyHpPercent as a percentage, a target with maxHealth 400 and
							// judgeEnemyHpPercent 25 gets minHp 400 * 25 / 100 = 100.
							targetUnit = (Monster)findById(packetReader.readShort(), enemies);
							if(targetUnit != null)
								targetUnit.minHp = (short)(targetUnit.maxHealth * judgeEnemyHpPercent / 100);
						}

						if(packetReader.readBoolean())
							judgeScript = Painter.loadScript(packetReader.readUTF(), this);

						readState(packetReader);
					}

					// collisionEnabled takes the enemy flag read in step 1, and enemiesEnabled is
					// then forced back to true.
					collisionEnabled = enemiesEnabled;
					enemiesEnabled = true;
					Settings.value = packetReader.readUTF();
					enemiesRun = packetReader.readBoolean();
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
					// With toningOffset 2, an entry with imageId 20 has image 20 released and image
					// 22 loaded, and the entry keeps 22.
					toningOffset = packetReader.readByte();
					camera.offsetTilesets(toningOffset);
					int spriteCount = projectiles.size();
					for (int i = 0; i < spriteCount; ++i) {
						GameMap map = (GameMap)projectiles.elementAt(i);
						Painter.releaseImage(map.sprite.imageId);
						map.sprite.imageId += toningOffset;
						Painter.loadSprite(map.sprite.imageId);
					}
					GamePanel.playMusic(packetReader.readUTF(), -1);
					// Only the flag is read; the countdown restarts from countdownMax or is set to
					// 0.
					if(packetReader.readBoolean())
						setWantTime(countdownMax);
					else
						setWantTime(0);

					// The stored short only decides whether a shake starts; the shake uses the
					// current shakeLength, repeatShakeLength and shakeDelay.
					if(packetReader.readShort() > 0)
						startShakeCycle(shakeLength, repeatShakeLength, shakeDelay);

					// A paused restore clears the flag and skips the rest of the record instead of
					// reading the skill list.
					if(paused) {
						paused = false;
						packetReader.close();
					} else {
						paused = packetReader.readBoolean();
						keyOneEnabled = packetReader.readBoolean();
						MenuScreen2.skills = new Skill[packetReader.readShort()];

						// Each skill entry starts with a presence flag; when it is false, the
						// array slot stays null.
						for(int i = 0; i < MenuScreen2.skills.length; i++) {
							if(packetReader.readBoolean()) {
								MenuScreen2.skills[i] = new Skill();
								MenuScreen2.skills[i].skillId = packetReader.readByte();
								MenuScreen2.skills[i].skillLevel = packetReader.readByte();
								MenuScreen2.skills[i].skillName = packetReader.readUTF();
								MenuScreen2.skills[i].skillDesc = packetReader.readUTF();
								MenuScreen2.skills[i].cost = packetReader.readByte();
								MenuScreen2.skills[i].range = packetReader.readByte();
								MenuScreen2.skills[i].multiplier = packetReader.readByte();
							}
						}

						MenuScreen2.initSkills();
						// canFly forces keyOneEnabled on, whatever value was just read.
						if(canFly)
							keyOneEnabled = true;
						packetReader.close();

					}

					// Sprites 147 to 194 are loaded except 161, and the same list is loaded by
					// applyLocalState step 10.
					for(int i = 147; i <= 194; i++)
						if(i != 161)
							Painter.loadSprite(i);

					for(int i = 0; i < Painter.spriteIds.length; i++)
						Painter.loadSprite(Painter.spriteIds[i]);

					Painter.loadSprite("/xgg.sprite", "xgg");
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
						DataStream.discard("event");
					}
					dirtyFlag = false;
				}

				starPositions = (short[][])null;
				starSpeeds = null;
				starCounters = null;
				setViewOffset(0, 2, 0);
				shakeRepeats = 0;
				countdownRunning = false;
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
				toningOffset = 0;
				Painter.loadSprite(35);
				Painter.loadSprite(102);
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
				enemiesRun = true;
				limitLeft = 0;
				limitTop = 0;
				// limitRight takes camera.pixelWidth and limitBottom takes camera.pixelHeight.
				limitRight = camera.pixelWidth;
				limitBottom = camera.pixelHeight;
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
					camera.offsetTilesets(toningOffset);

				int size = projectiles.size();
				for(int index = 0; index < size; ++index) {
					GameMap map = (GameMap)projectiles.elementAt(index);
					Painter.releaseImage(map.sprite.imageId);
					map.sprite.imageId += toningOffset;
					Painter.loadSprite(map.sprite.imageId);
				}

				for(int i = 147; i <= 194; i++)
					if(i != 161)
						Painter.loadSprite(i);

				for(int i = 0; i < Painter.spriteIds.length; i++)
					Painter.loadSprite(Painter.spriteIds[i]);

				Painter.loadSprite("/xgg.sprite", "xgg");
				Painter.loadSprite(Painter.getLoadedCount());
				// A rider is moved to the hero's position and added back to the sprite list before
				// the list is rebuilt.
				if(player.rider != null) {
					player.rider.draw(player.x, player.y);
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
		entitiesChanged = true;
	}

	public void removeSprite(Actor item) {
		item.attachedSprite = null;
		sprites.removeElement(item);
		entitiesChanged = true;
	}

	public static void updateSkillSlot(int quickSlot, int type, int id) {
		// Clears any other slot already bound to the same type and id, so a binding is held by at
		// most one slot before quickSlot takes it.
		for(int slot = 0; slot < 4; slot++)
			if(slotTypes[slot] == type && slotIndexes[slot] == id) {
				slotTypes[slot] = 0;
				slotItems[slot] = null;
				break;
			}

		slotTypes[quickSlot] = (byte)type;
		slotIndexes[quickSlot] = (byte)id;
		switch(slotTypes[quickSlot]) {
			case 1 :
				slotItems[quickSlot] = Actor.bag[id];
		}
	}

	public void drawSlotIcon(int quickSlot, int x, int y) {
		// Draws the icon for quickSlot: a bound bag item is drawn 2 pixels higher, and a skill is
		// drawn with the skill icon sprite using skillLevel as its sequence.
		switch(slotTypes[quickSlot]) {
			case 1 :
				if(slotItems[quickSlot] != null)
					slotItems[quickSlot].draw(x, y - 2, 2000);
				break;
			case 2 :
				if(MenuScreen2.skills[slotIndexes[quickSlot]] != null) {
					SkillEffect.skillIcon.imageId = 130;
					SkillEffect.skillIcon.setSequence(MenuScreen2.skills[slotIndexes[quickSlot]].skillLevel);
					SkillEffect.skillIcon.draw(x, y, 2000, null);
				}
				break;
			default :
				break;
		}
	}

	public void activateSlot(int quickSlot) {
		// In demo mode every slot starts a plain attack, whatever it is bound to.
		if(demoMode) {
			startAttack();
		} else {
			switch(slotTypes[quickSlot]) {
				case 1 :
					if(slotItems[quickSlot] != null && Actor.use(player, slotItems[quickSlot])) {
						// The used item is removed from the bag, then the first bag item with the
						// same type and itemId takes the slot. count stops at 1 because of the
						// break, so it only tells whether a refill was found.
						for(int slot = 0; slot < Actor.bag.length; ++slot)
							if(Actor.bag[slot] != null && Actor.bag[slot] == slotItems[quickSlot]) {
								Actor.removeBagSlot(slot);
								break;
							}

						int count = 0;
						Actor next = null;

						for(int slot = 0; slot < Actor.bag.length; ++slot) {
							if(Actor.bag[slot] != null && Actor.bag[slot].type == slotItems[quickSlot].type && Actor.bag[slot].itemId == slotItems[quickSlot].itemId) {
								++count;
								next = Actor.bag[slot];
								break;
							}
						}

						if(count <= 0) {
							slotItems[quickSlot] = null;
							slotTypes[quickSlot] = 0;
						} else {
							slotItems[quickSlot] = next;
						}
					}
					break;
				case 2 :
					// A skill is refused while attacks are off, while flying, in player mode 3, or
					// while another SkillEffect is still active.
					if(!canAttack || player.flyHigh)
						return;

					Skill skill = MenuScreen2.skills[slotIndexes[quickSlot]];
					if(skill == null || player.mode == 3 || activeAction != null)
						return;

					SkillEffect effect = new SkillEffect(this, player);
					effect.loadSkill(skill.skillId);
					// Each multiplier step above 1 adds 5 damage and 10 mana cost; multiplier 3
					// adds 10 and 20.
					effect.damagePercent += (skill.multiplier - 1) * 5;
					effect.cost += (skill.multiplier - 1) * 10;
					// Both the energy check and the deduction below use effect.cost, and neither
					// happens when the isMinus config flag is off.
					if(player.energy < effect.cost && TextUtil.minusEnabled) {
						if(GamePanel.textLines.size() == 0)
							GamePanel.startTextScroll("魔法值不够", 2000, 500);
						return;
					}

					activeAction = effect;
					player.setMode(3);
					// An instant effect starts the action animation at frame 0, and one with a
					// duration starts it at frame 4.
					if(activeAction.duration == 0) {
						player.frameIndex = 0;
					} else {
						player.frameIndex = 4;
					}

					player.cooldown = 5;
					player.vulnerable = false;
					if(TextUtil.minusEnabled)
						player.changeEnergy(-activeAction.cost);
					break;
				default :
					break;
			}

		}
	}

	public void paintActive(Graphics g) {
		if(fadeIn) {
			// On the first fade frame, the scene is drawn once into backBuffer with fadeIn turned
			// off so the recursive call takes the normal branch, then fadeIn is turned back on.
			if(backBuffer == null) {
				backBuffer = Image.createImage(GamePanel.screenWidth, GamePanel.screenHeight);
				Graphics bufferGraphics = backBuffer.getGraphics();
				bufferGraphics.setColor(16711680);
				bufferGraphics.fillRect(0, 0, GamePanel.screenWidth, GamePanel.screenHeight);
				fadeIn = false;
				paintActive(bufferGraphics);
				Painter.paint(bufferGraphics);
				fadeIn = true;
			}

			// The step grows by 75 per frame: draws use 0, 75, ..., 1950, and at 2025 the fade
			// ends, so the fade lasts 27 frames.
			int duration = 2000;
			int step = Math.min(duration, fadeStep);
			Painter.drawImage(g, backBuffer, 0, 0, 0, 0, viewWidth, viewHeight, step);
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
					// Types 1 and 3 hurt a vulnerable player they touch, by 50 and 10 health, and give
					// a cooldown of 15; health at or below 0 puts the player in mode 5.
					if((type == 1 || type == 3) && sprite.collidesWith(player.sprite) && player.vulnerable) {
						if(type == 1) {
							player.changeHealth(-50);
							player.addFloatingText(-50, false, false);
						} else if(type == 3) {
							player.changeHealth(-10);
							player.addFloatingText(-10, false, false);
						}
						player.cooldown = 15;
						if(player.health <= 0)
							player.mode = 5;
					}

					if(sprite.finishedCycle()) {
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
			if(shakeRepeats > 0) {
			}
			if(haveStar)
				renderStars(g);

			if(drawHud) {
				drawHeroPanel(g, 6, -10);
				if(!DialogBox.active) {
					drawMenuButtons(g);
				}
			}

			// The banner is removed after 21 frames, or at once when the unit's health reaches 0.
			if(bannerUnit != null) {
				drawLabelBox((GamePanel.screenWidth - 75) / 2, GamePanel.screenHeight - 5, bannerUnit.displayName, bannerUnit.health, bannerUnit.maxHealth, 75, 16776960);
				attackTimer = (byte)(attackTimer + 1);
				if(attackTimer > 20 || bannerUnit.health <= 0) {
					attackTimer = 0;
					bannerUnit = null;
				}
			}

			drawTaskCounters();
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

	private void drawTaskCounters() {
		int count = tasks.size();
		for(int i = 0; i < count; i++) {
			GameSaveData task = (GameSaveData)tasks.elementAt(i);
			// Only tasks with an empty title and event progress show an eventProgress[0]/eventTargets[0] counter;
			// it is drawn twice, one pixel apart, in two colours.
			if(task.title.equals("") && task.eventProgress != null) {
				Painter.drawText(task.eventProgress[0] + "/" + task.eventTargets[0], GamePanel.screenWidth - 6, 51, 24, 3551178, 2000);
				Painter.drawText(task.eventProgress[0] + "/" + task.eventTargets[0], GamePanel.screenWidth - 7, 50, 24, 16777215, 2000);
			}
		}
	}

	private synchronized void flushPendingRemovals() {
		int s = removalQueue.size();
		if(entitiesChanged || s > 0) {
			int index = 0;
			// Uses if rather than a loop, so one queued entry is taken per call and the rest wait
			// for later frames.
			if(index < s) {
				enemies.removeElement(removalQueue.elementAt(index));
				removalQueue.removeElementAt(index);
			}

			rebuildSprites(aiEnabled);
			entitiesChanged = false;
		}
	}

	private void drawSprites(Graphics g) {
		for(int i = sprites.size() - 1; i >= 0; i--) {
			Actor item = (Actor)sprites.elementAt(i);
			// Marked actors show the djts sprite 20 pixels above them; the sprite file is loaded the
			// first time it is needed.
			if(item.marked) {
				if(djtsSprite == null)
					djtsSprite = Painter.loadSprite("/djts.sprite", "/djts.png");

				djtsSprite.update();
				djtsSprite.draw(item.x - camera.getScrollX(), item.y - 20 - camera.getScrollY(), item.y - camera.getScrollY(), null);
			}

			Painter.drawBox(0, item.x - item.width / 2 - camera.getScrollX(), item.y - item.height / 2 - camera.getScrollY(), item.width, item.height / 2, 6, 6, true, 20, 5263440, 1);
			// sparkleDelay counts frames from 0 to 50 before the actor's item animation plays. Resetting
			// it on the last frame gives a 50-frame pause between plays.
			if(item.sparkleDelay < 50) {
				item.sparkleDelay++;
			} else {
				if(item.attachedSprite == null)
					item.attachedSprite = Painter.loadSprite("/xinxin.sprite", "/goods.png");

				item.attachedSprite.update();
				item.attachedSprite.draw(item.x - camera.getScrollX(), item.y - 8 - camera.getScrollY(), item.y - camera.getScrollY(), null);
				if(item.attachedSprite.isLastFrame()) {
					item.sparkleDelay = 0;
				}
			}
		}

	}

	private void drawMapTitle(int x, int y) {
		if(mapLoaded && TransitionEffect.finished) {
			boolean grown = true;
			if(bannerWidth < GamePanel.screenWidth + 8) {
				bannerWidth = (short)(bannerWidth + 28);
				grown = false;
			}
			bannerWidth = (short)Math.min(bannerWidth, GamePanel.screenWidth + 8);
			// The height grows by a quarter of fontHeight + 2 per frame; with fontHeight 14 it
			// grows by 4 per frame and is full after 4 frames.
			if(bannerHeight < GamePanel.fontHeight + 2) {
				bannerHeight = (short)(bannerHeight + (GamePanel.fontHeight + 2) / 4);
				grown = false;
			}
			// One filled panel and three outlines, each one pixel larger on every side, form the
			// banner's frame.
			Painter.drawGlow((byte) 1, x - bannerWidth / 2, y - bannerHeight / 2, bannerWidth, bannerHeight, true, 20, 6107451, 2000);
			Painter.drawGlow((byte) 1, x - bannerWidth / 2 - 1, y - bannerHeight / 2 - 1, bannerWidth + 1, bannerHeight + 1, false, 20, 4194304, 2000);
			Painter.drawGlow((byte) 1, x - bannerWidth / 2 - 2, y - bannerHeight / 2 - 2, bannerWidth + 3, bannerHeight + 3, false, 20, 16312424, 2000);
			Painter.drawGlow((byte) 1, x - bannerWidth / 2 - 3, y - bannerHeight / 2 - 3, bannerWidth + 5, bannerHeight + 5, false, 20, 7346184, 2000);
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

	/**
	 * 目标不在屏幕内时，在屏幕边缘绘制指向目标的箭头
	 */
	private void updateArrow() {
		// hintX and hintY hold the target's world position; subtracting the scroll gives screen
		// space, and a 1x1 box overlapping the screen means the target is visible and the hint is
		// dropped.
		if (this.hasHint) {
			if (TextUtil.intersects(this.hintX - camera.getScrollX(), this.hintY
					- camera.getScrollY(), 1, 1, 0, 0, GamePanel.screenWidth,
					GamePanel.screenHeight)) {
				System.out.println("目标在屏幕内...");
				this.hasHint = false;
				return;
			}
			if (this.arrowSprite == null)
				this.arrowSprite = Painter.loadSprite("/arrow.sprite", "arrow");
			// hintBlink serves as a blink counter: the arrow is drawn while the decremented value is 1
			// to 19, hidden from 0 down to -50, and at -51 it resets to 20, so about 19 frames on,
			// 52 off.
			this.hintBlink -= 1;
			if (this.hintBlink <= 0) {
				if (this.hintBlink < -50)
					this.hintBlink = 20;
				return;
			}
			int mode = 0;
			int dx = player.x - this.hintX;
			int dy = player.y - this.hintY;
			// The larger of the horizontal and vertical distances picks the arrow direction; for
			// example, player 300 px right and 50 px below the target gives dx 300 > dy 50, so
			// mode 2.
			if (Math.abs(player.x - this.hintX) >= Math
					.abs(player.y - this.hintY)) {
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

			// Each arrow is placed 70 px in from the screen edge in its direction and centred on
			// the other axis.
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
			Painter.drawGlow((byte) 1, x - 4 + 1, y - height + i * (height / shades),
					width + 8 - 2, height / shades, true, 20, 1260898 + i * 135202, 2000);
		}
		Painter.drawBox(0, x - 4, y - height, width + 8, height, 6, 6, false, 20,
				795706, 2000);
		Painter.drawBox(0, x - 3, y - height + 1, width + 6, height - 2, 6, 6,
				false, 20, 13037303, 2000);
		Painter
				.drawText(label, x + width / 2, y - height + 2, 17, 12903646, 2000);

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
		Painter.drawGlow((byte) 1, x + 1, y - barHeight - 5, width - 1, barHeight,
				true, 20, 4407841, 2000);

		byte[] shadeSteps = { 2, 3, 2, 1, 0 };
		// Each of the five 1 px rows subtracts the shadow colour 2, 3, 2, 1 or 0 times, giving a
		// rounded shading; with width 61, current 30 and max 60 each row is 60 * 30 / 60 = 30 px
		// wide.
		for (int i = 0; i < barHeight; i++) {
			Painter.drawGlow((byte) 1, x + 1, y - 6 - i, (width - 1) * healthWidth / max,
					1, true, 20, baseColor - shadowColor * shadeSteps[i], 2000);
		}

		Painter.drawBox(0, x, y - 11, width, 6, 6, 6, false, 20, 929853, 2000);
	}

	private void drawAnnotations(int screenX, int screenY) {
		if (awaitedKeys != null) {
			// Each Integer code in awaitedKeys selects one fixed marker; codes not listed draw
			// nothing, and the annotation sprite is loaded once on first need and shared by two
			// codes with different sequences.
			for (int index = awaitedKeys.size() - 1; index >= 0; index--) {
				switch (((Integer) awaitedKeys.elementAt(index)).intValue()) {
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
					Painter.draw(44, screenX, screenY - 40, 0, 0, 22, 22, 33, 0, 2000);
					break;
				case 16896:
					Painter.draw(44, screenX, screenY + 10, 44, 0, 22, 22, 17, 0, 2000);
					break;
				case 32800:
					Painter.draw(44, screenX - 35, screenY - 22, 22, 0, 22, 22, 17, 0, 2000);
					break;
				case 65664:
					Painter.draw(44, screenX + 35, screenY - 22, 66, 0, 22, 22, 17, 0, 2000);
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
		if (flashOn) {
			// Filling only on even tickCount values makes the overlay blink every other tick.
			if (tickCount % 2 == 0)
				Painter.drawGlow((byte) 1, 0, 0, GamePanel.screenWidth, GamePanel.screenHeight, true, 20,
						flashColor, 2000);
			// A flashEnd of 0 means this method never ends the flash; otherwise it ends once
			// tickCount passes that value.
			if (flashEnd != 0 && tickCount > flashEnd) {
				flashOn = false;
				flashEnd = 0;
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
					this.autoMove = this.savedAutoMove;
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
			Painter.drawGlow((byte) 1, 0, 0, GamePanel.screenWidth, blackScreenTimer, true, 20,
					0, 2000);
			Painter.drawGlow((byte) 1, 0, GamePanel.screenHeight - blackScreenTimer,
					GamePanel.screenWidth, blackScreenTimer, true, 20, 0, 2000);
		}
	}

	private void drawMenuButtons(Graphics g) {
		int index = 0;
		for (int idx = 0; idx < 4; idx++) {
			Painter.drawIcon(165, menuButtons[index][0],
					menuButtons[index][1], 36);
			// drawSlotIcon receives a point 15 px right of the button's x and 4 px above its y.
			drawSlotIcon(index, 15 + menuButtons[index][0],
					menuButtons[index][1] - 4);
			int state;
			state = index;
			// Each button draws an 11x11 cell taken from image 166 at x = button index * 11,
			// placed at the button's top-right area.
			Painter.drawImageRegion(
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
			messageTimers[index] = (byte) (messageTimers[index] - 1);
			if (messageTimers[index] <= 0) {
				String text = (String) messages.elementAt(index);
				// Drawn twice, one pixel apart in two colours, to give a shadowed label; each
				// older index sits fontHeight + 2 px higher.
				Painter.drawText(text, x, y + 1 - (GamePanel.fontHeight + 2) * index, 24,
						3551178, 2000);
				Painter.drawText(text, x - 1, y - (GamePanel.fontHeight + 2) * index, 24,
						16777215, 2000);
				if (messageTimers[index] < -20) {
					// Removing from messages and from the counter array at the same index keeps
					// both aligned; the backward loop means the shift only affects entries already
					// handled.
					messages.removeElementAt(index);
					byte[] oldTimers = messageTimers;
					messageTimers = new byte[messageTimers.length - 1];
					System.arraycopy(oldTimers, 0, messageTimers, 0, index);
					System.arraycopy(oldTimers, index + 1, messageTimers, index, messageTimers.length - index);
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
		// Traps are updated in the draw pass itself, so their state advances only when this runs.
		for (int idx = traps.size() - 1; idx >= 0; idx--) {
			GameMap trap = (GameMap) traps.elementAt(idx);
			trap.update();
			trap.draw(trap.x - camera.getScrollX(), trap.y - camera.getScrollY());
		}
	}

	/**
	 * 绘制面板
	 */
	private void drawHeroPanel(Graphics g, int offX, int offY) {
		Painter.drawEffect(34, offX, offY, 20, 0, 2000);
		// Experience bar is skipped at 0; otherwise it is 52 px scaled by experience over
		// experienceToNextLevel, which must be non-zero.
		if (player.experience != 0)
			Painter.draw(26, offX + 44, offY + 44, 0, 0, player.experience
					* 52 / player.experienceToNextLevel(), 2, 20, 0, 2000);
		// Health and energy bars are 51 px at full; for example health 30 of 60 gives 30 * 51 / 60
		// = 25 px. maxHealth and maxEnergy must be non-zero.
		Painter.draw(35, offX + 53 + 1, offY + 20 + 1, 0, 0, player.health
				* 51 / player.maxHealth, 4, 20, 0, 2000);
		Painter.draw(102, offX + 49 + 1, offY + 33 + 1, 0, 0, player.energy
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
		// minus the screen size; with a 240 px wide screen, player.x 100 and limitLeft 0, the
		// raw scroll -20 becomes 0.
		int x = player.x - GamePanel.screenWidth / 2;
		int y = player.y - GamePanel.screenHeight / 2;
		int clampedX = Math.max(x, limitLeft);
		int clampedY = Math.max(y, limitTop);
		int scrollX = Math.min(clampedX, limitRight - GamePanel.screenWidth);
		int scrollY = Math.min(clampedY, limitBottom - GamePanel.screenHeight);
		camera.setScroll(scrollX, scrollY);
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
		DataStream.delete(recordPrefix + idx);
		packetReader.open(recordPrefix + idx, 6);
		// saveState writes first and writeState next; everything below follows, and a reader must
		// consume the fields in this same order.
		saveState(packetReader);
		writeState(packetReader);

		try {
			packetReader.writeUTF(Settings.value);
			// The single flag written here is savedEnemiesRun when GamePanel.mapStateSaved is set,
			// otherwise enemiesRun.
			if (GamePanel.mapStateSaved)
				packetReader.writeBoolean(GamePanel.savedEnemiesRun);
			else
				packetReader.writeBoolean(enemiesRun);
			packetReader.writeBoolean(hasExtraLayer);
			// Rectangles are written only when hasExtraLayer is true, as a byte count and then
			// four shorts each; the reader takes a signed byte, so at most 127 fit.
			if (hasExtraLayer) {
				int n = continuanceRects.size();
				packetReader.writeByte(n);
				for (int i = 0; i < n; i++) {
					short[] rect = (short[]) continuanceRects.elementAt(i);
					packetReader.writeShort(rect[0]);
					packetReader.writeShort(rect[1]);
					packetReader.writeShort(rect[2]);
					packetReader.writeShort(rect[3]);
				}
			}

			packetReader.writeByte(toningOffset);
			packetReader.writeUTF(GamePanel.musicPath);

			packetReader.writeBoolean(countdownRunning);
			packetReader.writeShort(shakeRepeats);
			packetReader.writeBoolean(paused);
			packetReader.writeBoolean(keyOneEnabled);
			// Skills are written as a count followed, per slot, by a presence flag and, if
			// present, seven fields.
			packetReader.writeShort(MenuScreen2.skills.length);
			for (int i = 0; i < MenuScreen2.skills.length; i++) {
				if (MenuScreen2.skills[i] == null)
					packetReader.writeBoolean(false);
				else {
					packetReader.writeBoolean(true);
					packetReader.writeByte(MenuScreen2.skills[i].skillId);
					packetReader.writeByte(MenuScreen2.skills[i].skillLevel);
					packetReader.writeUTF(MenuScreen2.skills[i].skillName);
					packetReader.writeUTF(MenuScreen2.skills[i].skillDesc);
					packetReader.writeByte(MenuScreen2.skills[i].cost);
					packetReader.writeByte(MenuScreen2.skills[i].range);
					packetReader.writeByte(MenuScreen2.skills[i].multiplier);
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
		DataStream.delete(recordPrefix + idx);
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
		DataStream.discard("event");
		GamePanel.clearLayers();
		MenuScreen2.canSave = true;
		// State is reset and phase set to 2 before setState(0) so the map entry sees a fresh
		// load.
		phase = 2;
		setState(0);
		GamePanel.bringLayerToFront(this);
		return true;
	}

	private static void writeState(DataStream rs) {
		try {
			// Each equipment slot is a presence byte; present items add type, itemId, initValue,
			// then per-type stats: attack values for type 0, defense for type 1.
			for (int i = 0; i < Actor.equipped.length; i++) {
				if (Actor.equipped[i] == null)
					rs.writeByte(0);
				else {
					rs.writeByte(1);
					rs.writeByte(Actor.equipped[i].type);
					rs.writeShort(Actor.equipped[i].itemId);
					rs.writeByte(Actor.equipped[i].initValue);
					if (Actor.equipped[i].type == 0) {
						for (int k = 0; k < Actor.equipped[i].attack.length; k++)
							rs.writeShort(Actor.equipped[i].attack[k]);
					} else if (Actor.equipped[i].type == 1)
						rs.writeShort(Actor.equipped[i].defense);
				}
			}
			// bagExpansion is stored so loading can add it to the base bag capacity.
			rs.writeByte(Actor.bagExpansion);
			int length = Actor.bag.length;
			rs.writeShort(length);
			for (int i = 0; i < length; i++) {
				if (Actor.bag[i] == null)
					rs.writeByte(0);
				else {
					rs.writeByte(1);
					rs.writeByte(Actor.bag[i].type);
					rs.writeShort(Actor.bag[i].itemId);
					// Type 4 stores value in the int field, every other type stores initValue there.
					if (Actor.bag[i].type == 4)
						rs.writeInt(Actor.bag[i].value);
					else
						rs.writeInt(Actor.bag[i].initValue);
					if (Actor.bag[i].type == 0) {
						for (int k = 0; k < Actor.bag[i].attack.length; k++)
							rs.writeShort(Actor.bag[i].attack[k]);
					} else if (Actor.bag[i].type == 1)
						rs.writeShort(Actor.bag[i].defense);
					rs.writeByte(Actor.bag[i].count);
				}
			}
			rs.writeInt(Actor.bagGold);
			rs.writeInt(Actor.bagPartialGold);
			length = Actor.storage.length;
			rs.writeShort(length);
			for (int i = 0; i < length; i++) {
				if (Actor.storage[i] == null)
					rs.writeByte(0);
				else {
					rs.writeByte(1);
					rs.writeByte(Actor.storage[i].type);
					rs.writeShort(Actor.storage[i].itemId);
					if (Actor.storage[i].type == 4)
						rs.writeInt(Actor.storage[i].value);
					else
						rs.writeInt(Actor.storage[i].initValue);
					if (Actor.storage[i].type == 0) {
						for (int k = 0; k < Actor.storage[i].attack.length; k++)
							rs.writeShort(Actor.storage[i].attack[k]);
					} else if (Actor.storage[i].type == 1)
						rs.writeShort(Actor.storage[i].defense);
					rs.writeByte(Actor.storage[i].count);
				}
			}
			rs.writeInt(Actor.storageGold);
			rs.writeInt(Actor.storagePartialGold);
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
					if (Actor.equipped[i].type == 0) {
						for (int k = 0; k < Actor.equipped[i].attack.length; k++)
							Actor.equipped[i].attack[k] = rs.readShort();
					} else if (Actor.equipped[i].type == 1)
						Actor.equipped[i].defense = rs.readShort();
				}
			}
			Actor.bagExpansion = rs.readByte();
			System.out.println("Prop.gameNum     " + Actor.bagExpansion);
			// The saved expansion is added to the current bagSize, so the result depends on
			// what bagSize holds before this call.
			Actor.bagSize += Actor.bagExpansion;
			Actor.bag = new Actor[Actor.bagSize];
			short count = rs.readShort();
			System.out.println("读取物品的数量     " + count);
			System.out.println("Prop.gridNum     " + Actor.bagSize);
			// The stored entry count drives the loop; if it exceeds bagSize the array index
			// fails and the catch below ends reading.
			for (int i = 0; i < count; i++) {
				if (rs.readByte() == 1) {
					Actor.bag[i] = Actor.createItem(rs.readByte(), rs
							.readShort(), rs.readInt());
					if (Actor.bag[i].type == 0) {
						for (int k = 0; k < Actor.bag[i].attack.length; k++)
							Actor.bag[i].attack[k] = rs.readShort();
					} else if (Actor.bag[i].type == 1)
						Actor.bag[i].defense = rs.readShort();
					Actor.bag[i].count = rs.readByte();
				}
			}
			Actor.bagGold = rs.readInt();
			Actor.bagPartialGold = rs.readInt();
			Actor.storage = new Actor[Actor.storageSize];
			count = rs.readShort();
			for (int i = 0; i < count; i++) {
				if (rs.readByte() == 1) {
					// Storage entries use the same layout as bag entries: type, itemId, an int
					// of value or initValue, type-specific stats, then count.
					Actor.storage[i] = Actor.createItem(rs.readByte(), rs
							.readShort(), rs.readInt());
					if (Actor.storage[i].type == 0) {
						for (int k = 0; k < Actor.storage[i].attack.length; k++)
							Actor.storage[i].attack[k] = rs.readShort();
					} else if (Actor.storage[i].type == 1)
						Actor.storage[i].defense = rs.readShort();
					Actor.storage[i].count = rs.readByte();
				}
			}
			Actor.storageGold = rs.readInt();
			Actor.storagePartialGold = rs.readInt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


/*
 * Keeps the scene's shared state in static fields: the player, lists of NPCs, enemies, props and
 * items, plus movement and combat switches. It serialises that state to a DataStream and rebuilds
 * it from one. Every save method writes fields in a fixed order and types, and its matching load
 * method must read them back in exactly that order, or every later value in the stream shifts.
 * saveGame2 and loadGame keep a separate record of global counters in their own record store. A
 * rain-like particle effect uses three parallel 150-slot arrays: position, per-frame step, and a
 * counter that tracks the fall and then the splash.
 */
/**
 * Most state is static, so it is shared by every instance; the instance is only needed as the
 * owner passed to new Monster, Npc and SpriteEntity objects.
 */


	/**
	 * Record layout: flags and map names, camera values, player position and state, then hero
	 * stats, map data and all objects, then switches, button bytes and base stats. It ends with an
	 * optional target monster id and an optional judgeScript id, each behind a presence boolean. An
	 * exception stops writing at that point and is only printed, so the record can be cut short.
	 */
	private static void saveState(DataStream dataStream) {
		try {
			dataStream.writeBoolean(collisionEnabled);
			dataStream.writeUTF(mapName);
			dataStream.writeUTF(mapTitle);
			dataStream.writeShort(limitLeft);
			dataStream.writeShort(limitTop);
			dataStream.writeShort(limitRight);
			dataStream.writeShort(limitBottom);
			dataStream.writeShort(player.x);
			dataStream.writeShort(player.y);
			dataStream.writeByte(player.direction);
			dataStream.writeBoolean(player.flyHigh);
			saveHeroStats(dataStream);
			saveMapData(dataStream);
			saveAllObjects(dataStream);
			dataStream.writeBoolean(tempCanFly);
			dataStream.writeBoolean(mapCanFly);
			dataStream.writeBoolean(aiEnabled);
			dataStream.writeBoolean(canAttack);
			dataStream.writeBoolean(MenuScreen2.canSave);
			for (int i = 0; i < slotTypes.length; i++) {
				dataStream.writeByte(slotTypes[i]);
				dataStream.writeByte(slotIndexes[i]);
			}
			dataStream.writeShort(judgeEnemyHpPercent);
			dataStream.writeShort(judgeEnemyCount);
			dataStream.writeShort(judgePlayerHpPercent);
			if (targetUnit == null) {
				dataStream.writeBoolean(false);
			} else {
				dataStream.writeBoolean(true);
				dataStream.writeShort(targetUnit.id);
			}
			if (judgeScript == null) {
				dataStream.writeBoolean(false);
			} else {
				dataStream.writeBoolean(true);
				dataStream.writeUTF(judgeScript.id);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void saveHeroStats(DataStream dataStream) {
		try {
			dataStream.writeUTF(player.displayName);
			dataStream.writeShort(player.level);
			dataStream.writeInt(player.experience);
			dataStream.writeShort(player.maxHealth);
			dataStream.writeShort(player.health);
			dataStream.writeShort(player.maxEnergy);
			dataStream.writeShort(player.energy);
			// The cast is redundant because player is already declared as Monster.
			dataStream.writeShort(player.statPoints);
			dataStream.writeShort(player.depth);
			dataStream.writeShort(player.defense);
			dataStream.writeShort(player.agility);
			dataStream.writeShort(player.luck);
			dataStream.writeShort(player.wisdom);
			dataStream.writeShort(player.healthGrowth);
			dataStream.writeShort(player.energyGrowth);
			dataStream.writeShort(player.attackBase);
			dataStream.writeShort(player.agilityPoints);
			dataStream.writeShort(player.attackGrowth);
			dataStream.writeShort(player.defenseGrowth);
			// Stores the weapon by its image name so loadHeroStats can compare it with the weapon
			// now equipped.
			dataStream.writeUTF(player.topSprite.pngName);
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
		unit.height = 10;
		unit.width = 20;
		unit.sprite = Painter.loadSprite("/actor1.sprite", "/actor1.png");
		unit.setFrontSprite(Painter.loadSprite("/sword.sprite", "sword0_0"));
		unit.setBackSprite(Painter.loadSprite("/effect.sprite", "effect"));
		unit.loadActor();
		setPlayer(unit);
	}

	/**
	 * Reads hero stats in the same order saveHeroStats writes them. A failed read is printed and
	 * leaves the remaining stats and canBuy with their old values.
	 */
	private void loadHeroStats(DataStream dataStream) {
		try {
			player.displayName = dataStream.readUTF();
			player.level = dataStream.readShort();
			player.experience = dataStream.readInt();
			player.maxHealth = dataStream.readShort();
			player.health = dataStream.readShort();
			player.maxEnergy = dataStream.readShort();
			player.energy = dataStream.readShort();
			player.statPoints = dataStream.readShort();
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
			String weaponName = dataStream.readUTF();
			// Swap the weapon images only when the saved weapon differs from the current one
			if (Painter.getImageId(weaponName) != player.topSprite.imageId) {
				// Both old images are released before the new weapon sprite is created.
				Painter.releaseImage(player.topSprite.imageId);
				Painter.releaseImage(player.backSprite.imageId);
				Painter.releaseImage(player.topSprite.imageId);
				Painter.releaseImage(player.backSprite.imageId);
				player.setFrontSprite(Painter.loadSprite("/sword.sprite", weaponName));
				if (weaponName.equals("sword")) {
					player.backSprite.imageId = 20;
				} else {
					// Any other weapon takes 20 plus its final digit, so "sword3" gives back image
					// 23. The last character must be a digit, or the id falls outside that
					// pattern.
					player.backSprite.imageId = (short) (20 + (weaponName.charAt(weaponName.length() - 1) - '0'));
				}
				Painter.loadSprite(player.backSprite.imageId);
				// Sets animation 4, then reapplies the body sprite's current sequence, so the
				// player keeps its pose after the sprite swap.
				player.setAnimation(4);
				player.setAnimation(player.sprite.getSequence());
			}
			MenuScreen2.canBuy = dataStream.readBoolean();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The category order here must match loadAll: actors, monsters, props, trigger cells, then
	 * traps.
	 */
	private static void saveAllObjects(DataStream dataStream) {
		saveActors(dataStream);
		saveMonsters(dataStream);
		saveProps(dataStream);
		saveTriggerCells(dataStream);
		saveTraps(dataStream);
	}

	private static void saveTraps(DataStream dataStream) {
		try {
			int size = traps.size();
			dataStream.writeShort(size);
			for (int i = 0; i < size; i++) {
				// Each entry is cast to GameMap and contributes its x, y and trap type, in the
				// order loadTraps hands them to addDoor.
				GameMap actor = (GameMap) traps.elementAt(i);
				dataStream.writeShort(actor.x);
				dataStream.writeShort(actor.y);
				dataStream.writeByte(actor.trapType);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void saveMonsters(DataStream dataStream) {
		try {
			int size = enemies.size();
			dataStream.writeShort(size);
			for (int i = 0; i < size; i++) {
				Monster enemy = (Monster) enemies.elementAt(i);
				// Removed enemies write only this flag, so the loader reads the flag and skips
				// them without reading further fields.
				dataStream.writeBoolean(enemy.removed);
				if (!enemy.removed) {
					dataStream.writeShort(enemy.id);
					dataStream.writeByte(enemy.direction);
					dataStream.writeShort(enemy.homeX);
					dataStream.writeShort(enemy.homeY);
					dataStream.writeByte(enemy.sprite.getSequence());
					dataStream.writeByte(enemy.returnAction);
					dataStream.writeByte(enemy.attackAction);
					dataStream.writeByte(enemy.extraAction);
					// Order after the sequence byte: return, attack, extra action, drop, burst count.
					// loadMonsters consumes it in that order.
					dataStream.writeByte(enemy.markedDrop);
					dataStream.writeByte(enemy.burstCount);
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public static void saveTriggerCells(DataStream dataStream) {
		try {
			dataStream.writeUTF(touchScriptName);
			int size = triggerCells.size();
			// The count is the number of groups; for example, 8 elements give a count of 2.
			dataStream.writeShort(size / 4);
			for (int i = 0; i < size; i += 4) {
				dataStream.writeUTF((String) triggerCells.elementAt(i));
				dataStream.writeShort(((Integer) triggerCells.elementAt(i + 1)).intValue());
				dataStream.writeShort(((Integer) triggerCells.elementAt(i + 2)).intValue());
				dataStream.writeUTF((String) triggerCells.elementAt(i + 3));
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void saveActors(DataStream dataStream) {
		try {
			int size = npcs.size();
			dataStream.writeShort(size);
			for (int i = 0; i < size; i++) {
				Npc npc = (Npc) npcs.elementAt(i);
				dataStream.writeShort(npc.id);
				dataStream.writeUTF(npc.scriptName);
				dataStream.writeUTF(npc.sprite.spritePath);
				dataStream.writeUTF(npc.sprite.pngName);
				dataStream.writeByte(npc.sprite.getSequence());
				dataStream.writeByte(npc.direction);
				// Animated NPCs store their home point and static ones their current position.
				// The same two slots are used either way.
				if (npc.roaming) {
					dataStream.writeShort(npc.homeX);
					dataStream.writeShort(npc.homeY);
				} else {
					dataStream.writeShort(npc.x);
					dataStream.writeShort(npc.y);
				}
				dataStream.writeByte(npc.look);
				dataStream.writeByte(npc.speed);
				dataStream.writeBoolean(npc.roaming);
				if (npc.roaming) {
					// The number of route entries comes from segmentDelays. routeData holds each
					// entry as a pair: a String at index 2*i, then its waypoint byte array at
					// 2*i+1.
					int size2 = npc.segmentDelays.length;
					dataStream.writeByte(size2);
					for (int i2 = 0; i2 < size2; i2++) {
						dataStream.writeUTF((String) npc.routeData.elementAt(i2 * 2));
						dataStream.writeByte(npc.segmentDelays[i2]);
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
				dataStream.writeShort(npc.routeIndex);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void saveProps(DataStream dataStream) {
		try {
			int size = buildings.size();
			dataStream.writeShort(size);
			for (int i = 0; i < size; i++) {
				SpriteEntity prop = (SpriteEntity) buildings.elementAt(i);
				// As with enemies, a removed prop writes only its flag.
				dataStream.writeBoolean(prop.removed);
				if (!prop.removed) {
					dataStream.writeShort(prop.id);
					dataStream.writeByte(prop.state);
					dataStream.writeUTF(prop.name);
					dataStream.writeShort(prop.x);
					dataStream.writeShort(prop.y);
					dataStream.writeUTF(prop.sprite.spritePath);
					dataStream.writeUTF(prop.sprite.pngName);
					// The value from getAnimation is what loadProps later passes to setAnimation.
					dataStream.writeShort(prop.getAnimation());
					dataStream.writeShort(prop.routeIndex);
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
		loadTriggerCells(dataStream);
		loadTraps(dataStream);
	}

	/**
	 * Reads a count, then for each entry a pair of shorts and a byte that go to addDoor.
	 */
	private void loadTraps(DataStream dataStream) {
		try {
			short count = dataStream.readShort();
			for (int i = 0; i < count; i++) {
				short x = dataStream.readShort();
				short y = dataStream.readShort();
				addDoor(dataStream.readByte(), y, x);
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
					actor.homeX = dataStream.readShort();
					actor.homeY = dataStream.readShort();
					actor.setPosition(actor.homeX, actor.homeY);
					// Always read, even for monster types 1 and 2 that ignore it, so the following
					// fields stay aligned.
					byte pos = dataStream.readByte();
					if (actor.enemyType == 1 || actor.enemyType == 2) {
						actor.resetFacing(true);
					} else {
						actor.setAnimation(pos);
					}

					// Java evaluates arguments left to right, so the three bytes arrive in the
					// saved return, attack, extra order.
					actor.setMoveTarget(dataStream.readByte(), dataStream.readByte(), dataStream.readByte());
					actor.setWarningType(dataStream.readByte());
					actor.burstCount = dataStream.readByte();
					addPlayer(actor);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadTriggerCells(DataStream dataStream) {
		try {
			touchScriptName = dataStream.readUTF();
			short count = dataStream.readShort();
			for (int i = 0; i < count; i++) {
				// Arguments are evaluated left to right, matching the String, int, int, String
				// order that saveTriggerCells writes.
				addTrigger(dataStream.readUTF(), dataStream.readShort(), dataStream.readShort(), dataStream.readUTF());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadActors(DataStream dataStream) {
		try {
			short count = dataStream.readShort();
			for (int i = 0; i < count; i++) {
				Npc npc = new Npc(this);
				npc.id = dataStream.readShort();
				npc.scriptName = dataStream.readUTF();
				npc.sprite = Painter.loadSprite(dataStream.readUTF(), dataStream.readUTF());
				npc.sprite.setSequence(dataStream.readByte());
				npc.direction = dataStream.readByte();
				npc.width = 20;
				npc.height = 10;
				short x = dataStream.readShort();
				short y = dataStream.readShort();
				npc.homeX = x;
				npc.homeY = y;
				// Both saved values are passed to setPosition, whether the saver wrote the home
				// point or the current position.
				npc.setPosition(x, y);
				npc.look = dataStream.readByte();
				npc.speed = dataStream.readByte();
				if (dataStream.readBoolean()) {
					// resetFacing(true) runs only for animated NPCs, before their routes are
					// appended.
					npc.resetFacing(true);
					byte size = dataStream.readByte();
					for (int index = 0; index < size; index++) {
						String route = dataStream.readUTF();
						byte delay = dataStream.readByte();
						byte[] nextSegments = new byte[dataStream.readByte()];
						for (int j = 0; j < nextSegments.length; j++) {
							nextSegments[j] = dataStream.readByte();
						}
						npc.appendRoute(route, delay, nextSegments);
					}
				}
				npc.blocking = dataStream.readBoolean();
				npc.routeIndex = dataStream.readShort();
				// hasRoute is set only here; -1 leaves its default.
				if (npc.routeIndex != -1) {
					npc.hasRoute = true;
				}
				addItem(npc);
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
					prop.state = dataStream.readByte();
					prop.name = dataStream.readUTF();
					prop.setPosition(dataStream.readShort(), dataStream.readShort());
					prop.sprite = Painter.loadSprite(dataStream.readUTF(), dataStream.readUTF());
					// Hitbox width and height come from indices 2 and 3 of the new sprite's
					// hitbox, not from the stream.
					short[] box = prop.sprite.getHitbox();
					prop.width = box[2];
					prop.height = box[3];
					prop.setAnimation(dataStream.readShort());
					prop.routeIndex = dataStream.readShort();
					if (prop.routeIndex != -1) {
						prop.hasRoute = true;
					}
					addGadget(prop);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Event ids are written as a count followed by shorts, and event flags as a count followed by
	 * bytes. The tasks and map events after them have their counts stored in one byte each.
	 */
	private static void saveMapData(DataStream dataStream) {
		try {
			int flagCount = EventQueue.eventIds.length;
			dataStream.writeShort(flagCount);
			for (int i = 0; i < flagCount; i++) {
				dataStream.writeShort(EventQueue.eventIds[i]);
			}
			flagCount = EventQueue.eventFlags.length;
			dataStream.writeShort(flagCount);
			for (int i = 0; i < flagCount; i++) {
				dataStream.writeByte(EventQueue.eventFlags[i]);
			}
			int size = tasks.size();
			dataStream.writeByte(size);
			for (int i = 0; i < size; i++) {
				GameSaveData data = (GameSaveData) tasks.elementAt(i);
				dataStream.writeByte(data.id);
				dataStream.writeUTF(data.title);
				dataStream.writeUTF(data.hint);
				dataStream.writeUTF(data.url);
				dataStream.writeByte(data.eventCount);
				dataStream.writeByte(data.itemCount);
				dataStream.writeByte(data.npcId);
				dataStream.writeUTF(data.playerName);
				dataStream.writeBoolean(data.finished);
				dataStream.writeUTF(data.finishScript);
				// The number of eventCodes arrays equals eventCount. Each array is written as a length byte
				// and its contents, followed by one progress byte and one target byte.
				if (data.eventCount > 0) {
					for (int i2 = 0; i2 < data.eventCount; i2++) {
						dataStream.writeByte(data.eventCodes[i2].length);
						for (int i3 = 0; i3 < data.eventCodes[i2].length; i3++) {
							dataStream.writeByte(data.eventCodes[i2][i3]);
						}
						dataStream.writeByte(data.eventProgress[i2]);
						dataStream.writeByte(data.eventTargets[i2]);
					}
				}
				// itemCount gives the number of triplets: one byte each from itemIds, itemProgress and
				// itemTargets.
				if (data.itemCount > 0) {
					for (int i2 = 0; i2 < data.itemCount; i2++) {
						dataStream.writeByte(data.itemIds[i2]);
						dataStream.writeByte(data.itemProgress[i2]);
						dataStream.writeByte(data.itemTargets[i2]);
					}
				}
				dataStream.writeByte(data.triggerLevel);
			}
			size = onlyMissionIds.size();
			dataStream.writeByte(size);
			for (int i = 0; i < size; i++) {
				dataStream.writeByte(((Integer) onlyMissionIds.elementAt(i)).intValue());
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Replaces the EventQueue arrays and clears tasks and onlyMissionIds before refilling them, so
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
			tasks.removeAllElements();
			flagCount = dataStream.readByte();
			for (int i = 0; i < flagCount; i++) {
				GameSaveData data = new GameSaveData();
				data.id = dataStream.readByte();
				System.out.println("--------    " + data.id);
				data.title = dataStream.readUTF();
				data.hint = dataStream.readUTF();
				data.url = dataStream.readUTF();
				data.eventCount = dataStream.readByte();
				data.itemCount = dataStream.readByte();
				data.npcId = dataStream.readByte();
				data.playerName = dataStream.readUTF();
				data.finished = dataStream.readBoolean();
				data.finishScript = dataStream.readUTF();
				if (data.eventCount > 0) {
					data.eventCodes = new byte[data.eventCount][];
					data.eventProgress = new byte[data.eventCount];
					data.eventTargets = new byte[data.eventCount];
					for (int i2 = 0; i2 < data.eventCount; i2++) {
						// Array sizes come straight from the stream, so reads depend on the
						// saver's counts matching these allocations.
						data.eventCodes[i2] = new byte[dataStream.readByte()];
						for (int i3 = 0; i3 < data.eventCodes[i2].length; i3++) {
							data.eventCodes[i2][i3] = dataStream.readByte();
						}
						data.eventProgress[i2] = dataStream.readByte();
						data.eventTargets[i2] = dataStream.readByte();
					}
				}
				if (data.itemCount > 0) {
					data.itemIds = new byte[data.itemCount];
					data.itemProgress = new byte[data.itemCount];
					data.itemTargets = new byte[data.itemCount];
					for (int i2 = 0; i2 < data.itemCount; i2++) {
						data.itemIds[i2] = dataStream.readByte();
						data.itemProgress[i2] = dataStream.readByte();
						data.itemTargets[i2] = dataStream.readByte();
					}
				}
				data.triggerLevel = dataStream.readByte();
				tasks.addElement(data);
			}
			onlyMissionIds.removeAllElements();
			flagCount = dataStream.readByte();
			for (int i = 0; i < flagCount; i++) {
				onlyMissionIds.addElement(new Integer(dataStream.readByte()));
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Deletes the old store first, so every save starts from an empty record. An exception is
	 * printed, and the store is closed either way.
	 */
	public static void saveGame2() {
		DataStream dataStream = new DataStream();
		DataStream.delete(recordStoreName);
		dataStream.open(recordStoreName, 6);
		try {
			// eventCounts is written with no length prefix; loadGame relies on its own array
			// already having the same length.
			int size = EventQueue.eventCounts.length;
			for (int i = 0; i < size; i++) {
				dataStream.writeShort(EventQueue.eventCounts[i]);
			}
			for (int i = 0; i < saveSummaries.length; i++) {
				dataStream.writeUTF(saveSummaries[i]);
			}
			// Stores capacity minus expansion. loadGame reads it straight into bagSize, so the
			// expansion is not part of the saved value.
			dataStream.writeShort(Actor.bagSize - Actor.bagExpansion);
			dataStream.writeShort(Actor.storageSize);
			dataStream.writeInt(Actor.maxGoldStack);
			dataStream.writeByte(Actor.moneyMultiple);
			dataStream.writeByte(Actor.expMultiple);
			dataStream.writeByte(Actor.dropMultiple);
			dataStream.writeBoolean(Actor.autoHealth);
			dataStream.writeBoolean(Actor.autoEnergy);
			dataStream.writeBoolean(canFly);
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			dataStream.close();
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
					saveSummaries[i] = dataStream.readUTF();
				}
				Actor.bagSize = dataStream.readShort();
				Actor.storageSize = dataStream.readShort();
				Actor.maxGoldStack = dataStream.readInt();
				Actor.moneyMultiple = dataStream.readByte();
				Actor.expMultiple = dataStream.readByte();
				Actor.dropMultiple = dataStream.readByte();
				Actor.autoHealth = dataStream.readBoolean();
				Actor.autoEnergy = dataStream.readBoolean();
				canFly = dataStream.readBoolean();
			} catch (Exception exception) {
			} finally {
				dataStream.close();
			}
		}
	}

	// Places a particle at a random spot above the view with a random fall speed
	private static void resetStar(int slot) {
		// x spans from -viewWidth up to just under 2*viewWidth; with a width of 240 that is -240
		// to 479, so wind drift can still carry particles into view.
		starPositions[slot][0] = (short) (Math.abs(random.nextInt()) % (viewWidth * 3) - viewWidth);
		// y lands between 1 - viewHeight and 0, so particles start at or above the top edge.
		starPositions[slot][1] = (short) (-Math.abs(random.nextInt()) % viewHeight);
		starSpeeds[slot] = (byte) (Math.abs(random.nextInt()) % 10 + minStarSpeed);
		// Zero marks the slot as a fresh particle that has not fallen yet.
		starCounters[slot] = 0;
	}

	public static void initStars() {
		starPositions = new short[150][2];
		starSpeeds = new byte[150];
		starCounters = new short[150];
		for (int i = 0; i < 150; i++) {
			resetStar(i);
		}
	}

	/**
	 * Advances every particle by one frame; renderStars calls it after drawing.
	 */
	public static void updateStars() {
		for (int i = 0; i < 150; i++) {
			if (starCounters[i] >= 0) {
				starPositions[i][1] += starSpeeds[i];
				if (windDirection != 0) {
					// Drift is half the step in the wind's sign; a step of 14 with windDirection
					// -1 moves 7 pixels left.
					starPositions[i][0] += windDirection * starSpeeds[i] / 2;
				}
				starCounters[i] += starSpeeds[i];
				// Once the fall passes viewHeight the particle lands and switches to the splash
				// counter.
				if (starCounters[i] > viewHeight) {
					starCounters[i] = -1;
					// Adding the current scroll fixes the splash to a map position, which
					// renderStars converts back by subtracting the scroll.
					starPositions[i][1] += camera.getScrollY();
					starPositions[i][0] += camera.getScrollX();
				}
			} else {
				starCounters[i]--;
				// The counter goes -1, then -2, and is reset on reaching -3, so each splash is
				// drawn for two frames.
				if (starCounters[i] < -2) {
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
			if (starCounters[i] >= 0) {
				// A streak is drawn only where isRectOffScreen reports the 10-by-10 area at the
				// particle's map position as not free.
				if (!isRectOffScreen(starPositions[i][0] + camera.getScrollX(), starPositions[i][1] + camera.getScrollY(), 10, 10)) {
					for (int i2 = 0; i2 < 3; i2++) {
						// Each of the three segments steps down the colour value by the same
						// amount, and each moves 2 pixels down and windDirection pixels sideways.
						g.setColor(13421772 - i2 * 2236962);
						g.drawLine(starPositions[i][0] + i2 * windDirection, starPositions[i][1] + 2 * i2, starPositions[i][0] + (i2 + 1) * windDirection,
								starPositions[i][1] + 2 * (i2 + 1));
					}
				}
			} else if (!isRectOffScreen(starPositions[i][0], starPositions[i][1], 10, 10)) {
				byte size = (byte) starCounters[i];
				g.setColor(8947848);
				// For counter -1 the ellipse is 2 by 1 pixels, and for -2 it is 4 by 2. Offsetting
				// by the counter keeps it centred on the landing point.
				g.drawArc(starPositions[i][0] + size - camera.getScrollX(), starPositions[i][1] + 5 + size - camera.getScrollY(), -size * 2, -size, 0, 360);
			}
		}

		updateStars();
	}



/*
 * Holds the running game world's shared state in static fields, along with the collision, camera
 * and entity-list logic built on that state. Entities are kept in separate Vectors by kind, and
 * rebuildSprites flattens them into the entities array with slot 0 reserved for the player.
 * Movement code asks checkCollision, isWalkable, isOutsideMap or isTileFree whether a space is
 * free. Each returns false when blocked and leaves the obstacle's top, bottom, left and right
 * edges in blockedBounds. updateCamera eases the viewport toward a target chosen by cameraMode and
 * reactivates a waiting menu on arrival. startAttack cycles the player through a four-step attack
 * combo.
 */
/**
 * Nearly all state is static, so every instance and static method works on the same world; only
 * fields such as pointBuffer, localList and the panel fields belong to one instance.
 */

    /**
     * Creates the world area through the GameLayer constructor and allocates the shared
     * blockedBounds array.
     */
    public GameScene(int w, int h) {
        super(w, h);
        // The static collision checks write into this array, so an instance must be constructed
        // before any of them runs, or they would write to a null array.
        blockedBounds = new short[4];
    }

    /**
     * Appends one record of four entries in a fixed order. The removal loops and the trigger scan
     * in checkCollision step by four, so entries must never be added singly.
     */
    public void addTrigger(String text, int tx, int ty, String target) {
        triggerCells.addElement(text);
        triggerCells.addElement(new Integer(tx));
        triggerCells.addElement(new Integer(ty));
        triggerCells.addElement(target);
    }

    public void removeTriggersByName(String text) {
        // Walks backward from the start of the last record so removals never shift a record still
        // to be visited. Removing at index i four times deletes the whole record, because each
        // removal pulls the next entry down into i.
        for (int i = triggerCells.size() - 4; i >= 0; i -= 4) {
            if (((String) triggerCells.elementAt(i)).equals(text)) {
                triggerCells.removeElementAt(i);
                triggerCells.removeElementAt(i);
                triggerCells.removeElementAt(i);
                triggerCells.removeElementAt(i);
            }
        }
    }

    public void removeTriggersByTag(String target) {
        for (int i = triggerCells.size() - 4; i >= 0; i -= 4) {
            // Same backward walk as removeTriggersByName, but matches the tag stored at offset 3
            // of each record.
            if (((String) triggerCells.elementAt(i + 3)).equals(target)) {
                triggerCells.removeElementAt(i);
                triggerCells.removeElementAt(i);
                triggerCells.removeElementAt(i);
                triggerCells.removeElementAt(i);
            }
        }
    }

    /**
     * Points the camera at target through mode 2. When wait is true, the given waiter stays
     * inactive until updateCamera reaches the target.
     */
    public void focusCamera(GameMap target, Panel waiter, boolean wait) {
        currentMap = target;
        setCameraMode(2);
        setCameraWaiter(waiter, wait);
    }

    /**
     * With wait false, any menu already waiting is dropped without ever being reactivated.
     */
    private void setCameraWaiter(Panel waiter, boolean wait) {
        if (wait) {
            cameraWaiter = waiter;
            cameraWaiter.setActive(false);
        } else cameraWaiter = null;
    }

    /**
     * Sets gameState to 1 and, if an event is running, releases its callback and clears both the
     * callback and activeEvent.
     */
    public void dispose() {
        gameState = 1;
        if (activeEvent != null) {
            TextUtil.release(activeEvent.callback, false);
            activeEvent.callback = null;
            activeEvent = null;
        }
    }

    public static void resetState2() {
        gameState = 0;
    }

    public static void setGameState(int value) {
        gameState = (byte) value;
    }

    public static void setCameraMode(int mode) {
        cameraMode = (byte) mode;
    }

    /**
     * Like the other add methods below, passes the sprite's imageId to saveFlag before storing the
     * entity; all except addDecoration also raise entitiesChanged.
     */
    public static void addItem(Npc c) {
        saveFlag(c.sprite.imageId);
        npcs.addElement(c);
        entitiesChanged = true;
    }

    public static void addProjectile(GameMap c) {
        c.kind = 6;
        saveFlag(c.sprite.imageId);
        projectiles.addElement(c);
        entitiesChanged = true;
    }

    /**
     * Scans from the end, so with duplicate ids the most recently added match is returned; null
     * when none matches.
     */
    public static GameMap findById(int value, Vector v) {
        for (int i = v.size() - 1; i >= 0; i--) {
            GameMap r = (GameMap) v.elementAt(i);
            if (r.id == value) return r;
        }
        return null;
    }

    public static void addGadget(SpriteEntity c) {
        saveFlag(c.sprite.imageId);
        buildings.addElement(c);
        entitiesChanged = true;
    }

    /**
     * topSprite and backSprite are optional and are only passed to saveFlag when present.
     * Monster type 3 clears the item table cache, noteData and the TextUtil table cache before
     * being added.
     */
    public static void addPlayer(Monster c) {
        saveFlag(c.sprite.imageId);
        if (c.topSprite != null) {
            saveFlag(c.topSprite.imageId);
        }
        if (c.backSprite != null) {
            saveFlag(c.backSprite.imageId);
        }
        if (c.enemyType == 3) {
            Actor.clearTableCache();
            Monster.noteData = null;
            TextUtil.clearCache();
        }
        enemies.addElement(c);
        entitiesChanged = true;
    }

    public static void addDecoration(GameMap c) {
        saveFlag(c.sprite.imageId);
        traps.addElement(c);
    }

    public static void setPlayer(Monster protagonist) {
        player = protagonist;
    }

    public static void focusOnTile(int tx, int ty) {// 传送人物到格子上, 底部对齐
        // Tiles are 16 pixels: x is the tile's centre and y its bottom edge, so tile (3, 5) gives
        // (56, 96).
        player.setPosition(tx * 16 + 16 / 2, (ty + 1) * 16);
    }

    /**
     * With includeEnemies false, enemies and bullets are left out; the static enemies Vector is
     * reached as GameScene.enemies below.
     */
    public static void rebuildSprites(boolean includeEnemies) {
        int playerSlots = 0;
        // playerSlots ends as 1, the single slot reserved for the player at index 0.
        playerSlots++;
        int npcCount = npcs.size();
        int buildingCount = buildings.size();
        int enemyCount = GameScene.enemies.size();
        int bulletCount = bullets.size();
        // When false, enemies and bullets are left out of both the array size and the copy.
        if (!includeEnemies) enemyCount = bulletCount = 0;
        int dotCount = 0;
        int emitterCount = emitters.size();
        // Only visible emitters count, each contributing count sprites.
        for (int i = 0; i < emitterCount; i++) {
            if (((SkillEffect) emitters.elementAt(i)).depthSorted) dotCount += ((SkillEffect) emitters.elementAt(i)).count;
        }
        int projectileCount = projectiles.size();
        int spriteCount = sprites.size();

        // Example: 2 npcs, 1 building, 3 enemies, 0 bullets and one visible emitter of count 4
        // give a length of 1+2+1+3+0+4 = 11. In that case the emitter sprites fill indices 7 to
        // 10.
        entities = new GameMap[playerSlots + npcCount + buildingCount + enemyCount + bulletCount + dotCount + projectileCount + spriteCount];

        if (player != null) entities[0] = player;

        for (int i = 0; i < npcCount; i++) {
            entities[i + playerSlots] = ((GameMap) npcs.elementAt(i));
        }

        for (int i = 0; i < buildingCount; i++) {
            entities[i + playerSlots + npcCount] = (GameMap) buildings.elementAt(i);
        }

        for (int i = 0; i < enemyCount; i++) {
            entities[i + playerSlots + npcCount + buildingCount] = (GameMap) GameScene.enemies.elementAt(i);
        }
        for (int i = 0; i < bulletCount; i++) {
            entities[i + playerSlots + npcCount + buildingCount + enemyCount] = (GameMap) bullets.elementAt(i);
        }

        // dotIndex runs across all visible emitters, so their sprites are packed back to back after the
        // bullets.
        int dotIndex = 0;
        for (int i = 0; i < emitterCount; i++) {
            SkillEffect e = (SkillEffect) emitters.elementAt(i);
            if (e.depthSorted) {
                byte emitterDots = e.count;
                for (int j = 0; j < emitterDots; j++) {
                    entities[playerSlots + npcCount + buildingCount + enemyCount + bulletCount + dotIndex] = ((SkillEffect) emitters.elementAt(i)).mapList[j];
                    dotIndex += 1;
                }
            }
        }
        for (int i = 0; i < projectileCount; i++) {
            entities[i + playerSlots + npcCount + buildingCount + enemyCount + bulletCount + dotCount] = (GameMap) projectiles.elementAt(i);
        }

        for (int i = 0; i < spriteCount; i++) {
            entities[i + playerSlots + npcCount + buildingCount + enemyCount + bulletCount + dotCount + projectileCount] = (GameMap) sprites.elementAt(i);
        }
    }

    /**
     * A missing entity or sprite counts as clear.
     */
    public static boolean isOffScreen(GameMap c) {
        if (c == null || c.sprite == null) return true;
        short x, y;
        int w, h;
        x = c.x;
        y = c.y;
        w = c.sprite.getWidth();
        h = c.sprite.getHeight();
        // The entity's x is its horizontal centre and y its bottom, so the sprite box starts half
        // a width left and a full height up.
        return isRectOffScreen(x - (w >> 1), y - h, w, h);
    }

    /**
     * True only when the rectangle does not overlap the screen-sized area at the camera's current
     * scroll position, that is, when it is entirely off screen.
     */
    public static boolean isRectOffScreen(int x, int y, int width, int height) {
        short sw = GamePanel.screenWidth;
        short sh = GamePanel.screenHeight;
        return !TextUtil.intersects(x, y, width, height, camera.getScrollX(), camera.getScrollY(), sw, sh);
    }

    /**
     * Moves the camera one step per call toward its target, so it must be called every tick for
     * the camera to arrive.
     */
    public void updateCamera() {
        // 1. 计算目标位置
        int targetDestX = -1;
        int targetDestY = -1;

        if (cameraMode == 2) {
            // With no currentMap in mode 2 the camera does not move, and a waiting menu stays
            // inactive.
            if (currentMap == null) return;
            targetDestX = currentMap.x - GamePanel.screenWidth / 2;
            targetDestY = currentMap.y - GamePanel.screenHeight / 2;
        } else if (cameraMode == 1) {
            targetDestX = cursorTileX * 16 + 16 / 2 - GamePanel.screenWidth / 2;
            targetDestY = cursorTileY * 16 + 16 / 2 - GamePanel.screenHeight / 2;
        }

        // 2. 边界夹断
        int boundedDestX = Math.max(targetDestX, limitLeft);
        int boundedDestY = Math.max(targetDestY, limitTop);

        boundedDestX = Math.min(boundedDestX, limitRight - GamePanel.screenWidth);
        boundedDestY = Math.min(boundedDestY, limitBottom - GamePanel.screenHeight);

        // 3. 每帧走剩余距离的一半, 最多 frameDelay
        int stepX = Math.min(frameDelay, Math.abs(boundedDestX - camera.getScrollX()) / 2);
        int stepY = Math.min(frameDelay, Math.abs(boundedDestY - camera.getScrollY()) / 2);

        int moveX = 0;
        int moveY = 0;

        // 垂直移动
        if (camera.getScrollY() < boundedDestY) {
            // Once the step is 2 or less the camera jumps the whole remainder. With frameDelay 10,
            // a gap of 40 gives step min(10, 20) = 10, while a gap of 5 gives step 2 and moves all
            // 5 at once.
            moveY = stepY <= 2 ? boundedDestY - camera.getScrollY() : stepY;
        } else if (camera.getScrollY() > boundedDestY) {
            moveY = stepY <= 2 ? boundedDestY - camera.getScrollY() : -stepY;
        }

        // 水平移动
        if (camera.getScrollX() < boundedDestX) {
            moveX = stepX <= 2 ? boundedDestX - camera.getScrollX() : stepX;
        } else if (camera.getScrollX() > boundedDestX) {
            moveX = stepX <= 2 ? boundedDestX - camera.getScrollX() : -stepX;
        }

        // windDirection takes the opposite sign of the horizontal move; moves of 3 pixels or less
        // either way set it to 0.
        if (moveX > 3) {
            windDirection = -1;
        } else if (moveX < -3) {
            windDirection = 1;
        } else {
            windDirection = 0;
        }

        camera.scrollBy(moveX, moveY);

        // 4. 到达后解除菜单状态
        if (camera.getScrollX() == boundedDestX && camera.getScrollY() == boundedDestY) {
            // Arrival needs exact equality with the clamped target; until then a menu set by
            // focusCamera stays inactive.
            if (cameraWaiter != null) {
                cameraWaiter.setActive(true);
                cameraWaiter = null;
            }
        }
    }

    public static void stopPlayerMovement() {
        player.resetFacing(false);
    }

    /**
     * Returns true when the box at (targetX, targetY, width, height) is free and false at the
     * first blocker found. Blockers are checked in order, so blockedBounds describes the first one
     * hit. Type 3 is treated as the player and type 1 is never blocked.
     */
    public static boolean checkCollision(int targetX, int targetY, int width, int height, int currentType) {
        boolean isPlayer = false;
        if (currentType == 3) {
            isPlayer = true;
            // Enemies block a type 3 mover only while aiEnabled is set.
            if (aiEnabled && !collidesWithList(true, targetX, targetY, width, height, enemies, true)) {
                return false;
            }
        } else if (currentType == 5) {
            // Type 5 movers are blocked by the living player's box, which is centred on x with its
            // bottom at y.
            if (player.state == 0 && TextUtil.intersects(targetX, targetY, width, height, player.x - player.width / 2, player.y - player.height, player.width, player.height)) {
                blockedBounds[0] = (short) (player.y - player.height - 1);
                blockedBounds[1] = (short) (player.y + 1);
                blockedBounds[2] = (short) (player.x - player.width / 2);
                blockedBounds[3] = (short) (player.x + player.width / 2);
                return false;
            }
        } else if (currentType == 1) {
            return true;
        }
        if (!collidesWithList(isPlayer, targetX, targetY, width, height, projectiles, false)) {
            return false;
        }

        // Buildings are only checked for types 3 and 5; other types pass through them.
        if (currentType != 3 && currentType != 5) {
        } else {
            if (!collidesWithList(isPlayer, targetX, targetY, width, height, buildings, false)) {
                return false;
            }
        }

        if (!collidesWithList(isPlayer, targetX, targetY, width, height, npcs, false)) {
            return false;
        }
        // 与地图物件碰撞
        if (camera.getObjects() != null) {
            ResourceEntry[] mapObjects = camera.getObjects();
            for (int j = 0; j < mapObjects.length; j++) {
                // Each map object fills one 16-pixel tile at its tile coordinates.
                int cellX = mapObjects[j].getX() * 16;
                int cellY = mapObjects[j].getY() * 16;
                if (TextUtil.intersects(targetX, targetY, width, height, cellX, cellY, 16, 16)) {
                    blockedBounds[0] = (short) (cellY - 2);
                    blockedBounds[1] = (short) (cellY + 16 + 1);
                    blockedBounds[2] = (short) (cellX - 1);
                    blockedBounds[3] = (short) (cellX + 16 + 2);
                    // Only a player touching a map object loads its script into cellScript, sets
                    // pendingEntry to "main" and sets eventPending.
                    if (isPlayer) {
                        String script = mapObjects[j].getName();
                        if ((!cellScriptName.equals(script)) || cellScript == null) {
                            cellScript = Painter.loadScript(script, GamePanel.mapView);
                            cellScriptName = script;
                        }
                        System.out.println("touch .....................");
                        pendingEntry = "main";
                        eventPending = true;
                    }
                    return false;
                }
            }
        }
        // 与触发点碰撞
        int len = triggerCells.size();
        // Triggers use the same four-entry records as addTrigger, with tile coordinates at offsets
        // 1 and 2.
        for (int i = 0; i < len; i += 4) {
            int cellX = ((Integer) triggerCells.elementAt(i + 1)).intValue() * 16;
            int cellY = ((Integer) triggerCells.elementAt(i + 2)).intValue() * 16;
            if (TextUtil.intersects(targetX, targetY, width, height, cellX, cellY, 16, 16)) {
                blockedBounds[0] = (short) (cellY - 2);
                blockedBounds[1] = (short) (cellY + 16 + 1);
                blockedBounds[2] = (short) (cellX - 1);
                blockedBounds[3] = (short) (cellX + 16 + 2);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when no entry in list overlaps the box and false at the first overlap, filling
     * blockedBounds. For the player, the entity hit is also stored in lastHitTarget. The four int
     * parameters carry x, y, width and height.
     */
    public static boolean collidesWithList(boolean isPlayer, int x, int y, int width, int height, Vector list, boolean isMonster) {
        // A dead player is never blocked by monsters.
        if (isPlayer && isMonster && player.state != 0) return true;
        int len = list.size();
        int entryX;
        int entryY;
        for (int i = len - 1; i >= 0; i--) {
            GameMap entry = (GameMap) list.elementAt(i);
            // Inactive entries never block, and the player is not blocked by its own rider.
            if (!entry.active || (isPlayer && player.rider == entry)) continue;
            entryX = entry.x;
            entryY = entry.y;
            if (isMonster) {
                Monster enemy = (Monster) list.elementAt(i);
                // Monster entries are skipped unless their state is 0, their mode is not 5 or 6,
                // and their enemyType is not 5 or 9.
                if (enemy.state != 0 || enemy.mode == 5 || enemy.mode == 6
                        || enemy.enemyType == 5 || enemy.enemyType == 9) {
                    continue;
                }

            }
            if (entry.solid && entry.solidMode == 0) continue;

            // Kind 6 entries test each hitbox from getHitboxAt in turn until it returns null, each
            // as offset x, offset y, width and height relative to the entity. Kind 6 entries with
            // a positive id never block.
            if (entry.kind == 6) {
                if (entry.id <= 0) {
                    int hitboxIndex = 0;
                    short[] hitbox;
                    while (true) {
                        hitbox = entry.sprite.getHitboxAt(hitboxIndex);
                        if (hitbox == null) break;
                        if (TextUtil.intersects(entry.x + hitbox[0], entry.y + hitbox[1], hitbox[2], hitbox[3], x, y, width, height)) {
                            blockedBounds[0] = (short) (entry.y + hitbox[1] - 1);
                            blockedBounds[1] = (short) (entry.y + hitbox[1] + hitbox[3] + 1);
                            blockedBounds[2] = (short) (entry.x + hitbox[0] - 1);
                            blockedBounds[3] = (short) (entry.x + hitbox[0] + hitbox[2] + 1);
                            return false;
                        }
                        ++hitboxIndex;
                    }
                }
            } else if (entry.kind == 2 && (((SpriteEntity) entry).state == SpriteEntity.STATE_HURT || ((SpriteEntity) entry).state == SpriteEntity.STATE_ATTACK)) {
                int hitboxIndex = 0;
                short[] hitbox;
                while (true) {
                    hitbox = entry.sprite.getHitboxAt(hitboxIndex);
                    if (hitbox == null) break;
                    if (TextUtil.intersects(entry.x + hitbox[0], entry.y + hitbox[1], hitbox[2], hitbox[3], x, y, width, height)) {
                        if (isPlayer) lastHitTarget = entry;
                        blockedBounds[0] = (short) (entry.y + hitbox[1] - 1);
                        blockedBounds[1] = (short) (entry.y + hitbox[1] + hitbox[3] + 1);
                        blockedBounds[2] = (short) (entry.x + hitbox[0] - 1);
                        blockedBounds[3] = (short) (entry.x + hitbox[0] + hitbox[2] + 1);
                        return false;
                    }
                    ++hitboxIndex;
                }
            } else {
                if (TextUtil.intersects(x, y, width, height, entryX - entry.width / 2, entryY - entry.height, entry.width, entry.height)) {
                    if (isPlayer) lastHitTarget = entry;
                    // The reported edges add margins of 3 above, 2 below, 1 left and 2 right
                    // around the entity's box.
                    blockedBounds[0] = (short) (entry.y - entry.height - 3);
                    blockedBounds[1] = (short) (entry.y + 2);
                    blockedBounds[2] = (short) (entry.x - entry.width / 2 - 1);
                    blockedBounds[3] = (short) (entry.x + entry.width / 2 + 2);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Takes pixel coordinates; any point off the map stores the map edges in blockedBounds and
     * returns true.
     */
    public static boolean isOutsideMap(int startX, int startY) {
        if (startX < limitLeft || startX >= limitRight || startY < limitTop || startY >= limitBottom) {
            blockedBounds[0] = (short) (limitBottom - 1);
            blockedBounds[1] = limitTop;
            blockedBounds[2] = limitRight;
            blockedBounds[3] = limitLeft;
            return true;
        }
        return false;
    }

    /**
     * Takes pixel coordinates and converts them to tiles by dividing by 16, so (40, 70) checks
     * tile (2, 4).
     */
    public static boolean isWalkable(int x, int y) {
        if (x >= limitLeft && x < limitRight && y >= limitTop && y < limitBottom) {
            if (!isTileFree(x / 16, y / 16)) return false;
            return true;
        }
        blockedBounds[0] = (short) (limitBottom - 1);
        blockedBounds[1] = limitTop;
        blockedBounds[2] = limitRight;
        blockedBounds[3] = limitLeft;
        return false;
    }

    public static boolean overlaps(GameMap aim1, GameMap aim2) {
        if (TextUtil.intersects(aim1.x - aim1.width / 2, aim1.y - aim1.height, aim1.width, aim1.height, aim2.x - aim2.width / 2, aim2.y - aim2.height, aim2.width, aim2.height))
            return true;
        return false;
    }

    public static boolean isTileFree(int col, int row) {
        // Tile coordinates outside the map return false without updating blockedBounds.
        if ((col < 0) || (row < 0) || (col >= camera.getTileCols()) || row >= camera.getTileRows())
            return false;
        int layerCount = camera.getLayerCount();
        for (int layer = 0; layer < layerCount; layer++) {
            FrameData tile = camera.getTile(layer, col, row);
            if (tile == null) continue;
            // Every layer is checked; any non-null tile whose isSolid() returns false ends the
            // check as blocked.
            if (!tile.isSolid()) {
                blockedBounds[0] = (short) (row * 16 - 1);
                blockedBounds[1] = (short) ((row + 1) * 16);
                blockedBounds[2] = (short) (col * 16);
                blockedBounds[3] = (short) ((col + 1) * 16);
                return false;
            }
            // With Camera.useBuffer set, a tile with flags above 0 also blocks; without it, only
            // the isSolid() test applies.
            if (Camera.useBuffer) {
                if (tile.getFlags() > 0) {
                    blockedBounds[0] = (short) (row * 16 - 1);
                    blockedBounds[1] = (short) ((row + 1) * 16);
                    blockedBounds[2] = (short) (col * 16);
                    blockedBounds[3] = (short) ((col + 1) * 16);
                    return false;
                }
                continue;
            }
        }
        return true;
    }

    public void startAttack() {
        // Ignored while the player is in mode 3 or another attack action is still held in
        // activeAction.
        if (player.mode == 3 || activeAction != null) return;
        activeAction = new SkillEffect(this, player);
        activeAction.loadSkill(attackFrames[comboStep]);
        // The step advances after loading, so steps 0 to 3 load 13, 10, 3 and 9, and the step then
        // wraps back to 0.
        comboStep = (byte) (++comboStep % attackFrames.length);
        player.setMode(3);
        // An action with zero duration starts the player at frame 0; any other starts it at frame
        // 4.
        if (activeAction.duration == 0) {
            player.frameIndex = 0;
        } else {
            player.frameIndex = 4;
        }
        player.cooldown = 5;
        player.vulnerable = false;
    }
}
