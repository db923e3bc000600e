/*
 * Runs the in-map game scene. Static collections hold the current map's characters, enemies,
 * decorations and traps, and a task list in alerts tracks quests. Spawn helpers turn tile
 * coordinates into pixel anchors. Task helpers store each objective as parallel byte arrays on a
 * GameSaveData record. The hooks progressTasks, onItemCountChanged and checkTaskTrigger advance
 * those objectives and call runTaskFinish to run a finish script. update drives each frame,
 * while enterScene and exitScene bracket a map, with exitScene ending in resetScene, which wipes
 * the shared static state.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so every instance and every caller of the static hooks shares one
 * scene; resetScene is what returns it to a blank map.
 */
public class GameScene extends GameLayer implements Updatable, Drawable {

    // ==================== Fields ====================

    public static Camera camera;
    public static byte frameDelay = 10;

    private static short cursorTileX, cursorTileY;
    private static GameMap currentMap;
    public static Panel activeMenu;

    /**
     * resetScene nulls every slot except those whose kind is 3; exitScene drops the whole array
     * first, so after an exit nothing survives.
     */
    public static GameMap[] entities;
    public static Monster player;

    public static Vector npcs = new Vector();
    private static Vector buildings = new Vector();
    public static Vector enemies = new Vector();
    private static Vector bullets = new Vector();
    private static Vector emitters = new Vector();
    private static Vector items = new Vector();
    private static Vector blockedList = new Vector();
    public static Vector sprites = new Vector();

    public static byte gameState;

    private static Panel focusSprite;
    private static Panel mapScript;
    public static Panel activeTask;
    public static Panel bounds;
    private static String lastMessage;
    public static boolean autoMove;
    private static Vector deadObjects = new Vector();
    private static byte saveSlot;
    static String emptyText = "";
    static short cameraBaseY;
    static short cameraX;

    public static boolean demoMode;
    public static boolean active = true;
    public static boolean canMove = true;
    public static Vector messages = new Vector();
    public static byte[] saveData = new byte[0];
    public static SkillEffect activeAction;
    public static GameMap lastHitTarget;
    public static Npc activeEvent;
    static boolean bossFight;
    public static boolean aiEnabled = true;
    public static boolean enemiesEnabled = true;
    public static boolean needsRedraw2;
    public static boolean hasExtraLayer;
    /**
     * Holds short[4] rectangles read as x, y, width, height; they are only consulted while
     * hasExtraLayer is true.
     */
    public static Vector continuanceRects;
    /**
     * Task list of GameSaveData records, keyed by their direction field as the task id.
     */
    public static Vector alerts = new Vector();
    /**
     * Holds decimal strings of ids; resetScene parses each back to an int and releases the image
     * with that id.
     */
    static Vector effectQueue = new Vector();
    public static int baseDelay = 0;
    private static byte lastKey = 0;
    public static byte lastAction;
    public static short hitCount;
    public static short skillY;
    public static short shakeTimer;
    public static short nextId;
    public static byte shakeDelay;
    public static int score = 0;
    public static boolean soundOn = true;
    public static short baseMp = -1;
    public static short baseAtk = -1;
    public static Monster targetUnit;
    public static boolean cleared;
    public static short difficultyScale;
    public static byte[] fireData;
    public static int fireTimer;
    private static Panel armor;
    static Vector effectSprites = null;
    /**
     * Four x/y points around the player, rebuilt every frame by update.
     */
    public static short[][] spawnPoints = new short[4][2];
    public static boolean cameraFollow = true;
    public byte phase;
    public static Image backBuffer;
    /**
     * References to bag items; updateBossAttack clears a slot when the item it points to is used
     * up.
     */
    public static Actor[] skillSlots = new Actor[4];
    static Monster bannerTask;
    Sprite djtsSprite;
    public static boolean blackScreenReady;
    public static boolean drawHud = true;
    public static boolean drawDebug;
    public static int flashDuration;
    public static int flashColor = 0;
    public static String mapName;

    /**
     * flashDuration is an absolute tick, not a length: with baseDelay 100 and delayTicks 20 it
     * becomes 120. resetScene clears drawDebug again.
     */
    public static void scheduleTimer(int delayTicks, int color) {
        drawDebug = true;
        flashDuration = GameScene.baseDelay + delayTicks;
        flashColor = color;
    }

    private void addPlayerSprite(int slot, String spriteFile, String imageFile,
            String scriptName, int tileX, int tileY, int facing) {
        Npc sprite = new Npc(this);
        sprite.id = (short) slot;
        // Converts the tile to a pixel anchor at the tile's horizontal centre and bottom edge,
        // e.g. tile (3, 5) gives (56, 96).
        sprite.homeX = (short) (tileX * 16 + 8);
        sprite.homeY = (short) ((tileY + 1) * 16);
        sprite.setPosition(sprite.homeX, sprite.homeY);
        sprite.setScriptName(scriptName);
        sprite.sprite = Painter.loadSprite(spriteFile, imageFile);
        sprite.direction = (byte) facing;
        sprite.width = 20;
        sprite.height = 10;
        sprite.resetFacing(true);
        addItem(sprite);
    }

    private void spawnTrigger(int points, int triggerId, int color) {
        shakeTimer = 0;
        // Stores 1 and 2 as key and action and copies points into score and hitCount; triggerId
        // then lands in both nextId and skillY, and color is truncated to a byte.
        setViewOffset(1, 2, points);
        nextId = (short) triggerId;
        skillY = nextId;
        shakeDelay = (byte) color;
    }

    private void addEntity(byte hp, int type, String spriteFile, String imageFile,
            String label, int tileX, int tileY, int behavior, int y2) {
        SpriteEntity entity = new SpriteEntity(this, type);
        entity.hitPoints = hp;
        // Unlike the other spawn helpers, the tile values are passed to setPosition unconverted.
        entity.setPosition(tileX, tileY);
        entity.name = label;
        entity.sprite = Painter.loadSprite(spriteFile, imageFile);
        entity.setAnimation(behavior);
        // A y2 equal to tileY leaves the entity non-solid; any other value makes it solid and uses
        // y2 as its delay.
        if (y2 != tileY) {
            entity.solid = true;
            entity.delay = (short) y2;
        }
        addGadget(entity);
    }

    private void addSprite(int typeA, int typeB, int tileX, int tileY, int team, boolean grow) {
        Monster unit = new Monster(this);
        unit.loadEnemy(typeA);
        // mark keeps typeB so that findSpriteByType and setSpriteLook can find this unit later.
        unit.mark = (short) typeB;
        unit.homeX = (short) (tileX * 16 + 8);
        unit.homeY = (short) ((tileY + 1) * 16);
        unit.setPosition(unit.homeX, unit.homeY);
        unit.direction = (byte) team;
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
                clone.loadEnemy(typeA);
                clone.mark = (short) typeB;
                clone.homeX = (short) (unit.homeX + TextUtil.randomRange(-20, 20));
                clone.homeY = (short) (unit.homeY + TextUtil.randomRange(-20, 20));
                clone.setPosition(clone.homeX, clone.homeY);
                clone.direction = (byte) team;
                addPlayer(clone);
            }
        }
    }

    private Monster findSpriteByType(int type) {
        // Scans from the end, so the most recently added enemy with that mark value wins; returns
        // null when none matches.
        for (int idx = enemies.size() - 1; idx >= 0; idx--) {
            Monster enemy = (Monster) enemies.elementAt(idx);
            if (enemy.mark == type) {
                return enemy;
            }
        }
        return null;
    }

    private void addTaskEntry(int taskType, String text, String detail) {
        // Works as an upsert by task id: an existing entry keeps its objective arrays and only its
        // title and hint are replaced.
        GameSaveData mapTrigger = findTask(taskType);
        if (mapTrigger == null) {
            GameSaveData entry = new GameSaveData();
            entry.direction = (byte) taskType;
            entry.title = text;
            entry.hint = detail;
            alerts.addElement(entry);
            System.out.println(new StringBuffer().append("添加任务---id")
                    .append(taskType).toString());
        } else {
            mapTrigger.direction = (byte) taskType;
            mapTrigger.title = text;
            mapTrigger.hint = detail;
        }
    }

    private void addDoor(int kind, int tileX, int tileY) {
        GameMap trap = new GameMap(this);
        // The tile values are handed to setPosition with tileY first and tileX second.
        trap.setPosition(tileY, tileX);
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
        // lives counts item objectives and is the length all three arrays share; each call grows
        // them by one through a copy.
        task.lives++;
        // All three arrays are created together, so they always stay the same length as lives.
        if (task.extraData == null) {
            task.extraData = new byte[0];
            task.bodyData = new byte[0];
            task.pixelData = new byte[0];
        }
        byte[] oldExtra = task.extraData;
        byte[] oldBody = task.bodyData;
        byte[] oldPixel = task.pixelData;
        task.extraData = new byte[task.lives];
        task.bodyData = new byte[task.lives];
        task.pixelData = new byte[task.lives];
        System.arraycopy(oldExtra, 0, task.extraData, 0, oldExtra.length);
        System.arraycopy(oldBody, 0, task.bodyData, 0, oldBody.length);
        System.arraycopy(oldPixel, 0, task.pixelData, 0, oldPixel.length);
        task.extraData[task.lives - 1] = (byte) itemId;
        // Progress starts from the number of matching items already held, so an objective can be
        // met as soon as it is added; counts and targets above 127 wrap when cast to byte.
        task.bodyData[task.lives - 1] = (byte) Actor.countItems(3, itemId);
        task.pixelData[task.lives - 1] = (byte) count;
    }

    private void addTaskDataRecord(GameSaveData task, byte[] data, int count) {
        // Event objectives mirror the item ones: frames[i] lists the event codes that count,
        // heights[i] is progress from 0 and widths[i] is the target.
        task.mode++;
        if (task.frames == null) {
            task.frames = new byte[0][0];
            task.heights = new byte[0];
            task.widths = new byte[0];
        }
        byte[][] oldFrames = task.frames;
        byte[] oldHeights = task.heights;
        byte[] oldWidths = task.widths;
        task.frames = new byte[task.mode][];
        task.heights = new byte[task.mode];
        task.widths = new byte[task.mode];
        System.arraycopy(oldFrames, 0, task.frames, 0, oldFrames.length);
        System.arraycopy(oldHeights, 0, task.heights, 0, oldHeights.length);
        System.arraycopy(oldWidths, 0, task.widths, 0, oldWidths.length);
        task.frames[task.mode - 1] = data;
        task.heights[task.mode - 1] = 0;
        task.widths[task.mode - 1] = (byte) count;
    }

    private boolean isTaskComplete(GameSaveData task) {
        if (task == null) {
            return false;
        }
        int completed;
        // Event objectives take precedence over item objectives, and the enabled flag is used only
        // when neither exists; e.g. heights {3,1} against widths {3,2} counts 1 of 2 and returns
        // false.
        if (task.mode != 0) {
            completed = 0;
            for (int idx = 0; idx < task.mode; idx++) {
                if (task.heights[idx] >= task.widths[idx]) {
                    completed++;
                }
            }
            return completed == task.mode;
        }
        if (task.lives != 0) {
            completed = 0;
            for (int idx = 0; idx < task.lives; idx++) {
                if (task.bodyData[idx] >= task.pixelData[idx]) {
                    completed++;
                }
            }
            return completed == task.lives;
        }
        return task.enabled;
    }

    public static GameSaveData findTask(int taskId) {
        // Returns the first entry with that id; ids stay unique as long as entries are added
        // through addTaskEntry.
        int size = alerts.size();
        for (int idx = 0; idx < size; idx++) {
            GameSaveData entry = (GameSaveData) alerts.elementAt(idx);
            if (entry.direction == taskId) {
                return entry;
            }
        }
        return null;
    }

    public static void progressTasks(int event) {
        int size = alerts.size();
        for (int idx = 0; idx < size; idx++) {
            GameSaveData task = (GameSaveData) alerts.elementAt(idx);
            if (task.mode <= 0) {
                continue;
            }
            int completed = 0;
            for (int idx2 = 0; idx2 < task.mode; idx2++) {
                // Every matching code in the list adds one, so an event listed twice counts twice,
                // and a code of 0 matches any event.
                for (int idx3 = 0; idx3 < task.frames[idx2].length; idx3++) {
                    if (task.frames[idx2][idx3] == event || task.frames[idx2][idx3] == 0) {
                        task.heights[idx2]++;
                    }
                }
                if (task.heights[idx2] >= task.widths[idx2]) {
                    completed++;
                }
            }
            // Processing stops at the first task this event completes, so tasks later in the list
            // are not advanced by the same event.
            if (completed == task.mode) {
                // The event objectives are dropped only if a finish script ran; otherwise the task
                // stays complete and finishes again on the next event.
                if (runTaskFinish(task)) {
                    task.mode = 0;
                    task.frames = (byte[][]) null;
                    task.heights = null;
                    task.widths = null;
                }
                // Untitled tasks are removed once finished; the immediate return keeps the removal
                // from disturbing the loop's index and size.
                if (task.title.equals("")) {
                    alerts.removeElementAt(idx);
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
        int size = alerts.size();
        for (int idx = 0; idx < size; idx++) {
            GameSaveData task = (GameSaveData) alerts.elementAt(idx);
            if (task.lives <= 0) {
                continue;
            }
            int completed = 0;
            for (int idx2 = 0; idx2 < task.lives; idx2++) {
                if (task.extraData[idx2] == actor.itemId) {
                    if (added) {
                        task.bodyData[idx2]++;
                    } else {
                        task.bodyData[idx2]--;
                    }
                }
                if (task.bodyData[idx2] >= task.pixelData[idx2]) {
                    completed++;
                }
            }
            // The item arrays are never cleared here, so a task that stays complete runs its
            // finish again on each later item change, and the return value of runTaskFinish is
            // ignored.
            if (completed >= task.lives) {
                runTaskFinish(task);
                if (task.title.equals("")) {
                    alerts.removeElementAt(idx);
                }
                return;
            }
        }
    }

    public static void checkTaskTrigger(int key) {
        int size = alerts.size();
        for (int idx = 0; idx < size; idx++) {
            GameSaveData task = (GameSaveData) alerts.elementAt(idx);
            // speed acts as a threshold; zeroing it makes the trigger fire once, and only the
            // first qualifying task is handled per call.
            if (task.speed > 0 && key >= task.speed) {
                task.speed = 0;
                runTaskFinish(task);
                return;
            }
        }
    }

    public static boolean runTaskFinish(GameSaveData task) {
        System.out.println(new StringBuffer().append("完成任务------   ")
                .append(task.title).toString());
        Panel script = null;
        // An empty version finishes nothing and returns false. A name ending in .s is loaded as
        // its own script and runs main. Any other name is run as a function in the shared finish
        // script. The result is true only when a script loaded.
        if (!task.version.equals("")) {
            if (task.version.endsWith(".s")) {
                script = Painter.loadScript(task.version, GamePanel.mapView);
                if (script != null) {
                    script.runScript("main");
                    return true;
                }
            } else {
                script = Painter.loadScript("/npc/npc_finish.s", GamePanel.mapView);
                if (script != null) {
                    script.runScript(task.version);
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

    public void setItemLook(int cellIndex, int animId) {
        Npc target = null;
        // Index 0 means the player; any other value is looked up by id among npcs.
        if (cellIndex == 0) {
            target = player;
        } else {
            target = (Npc) findById(cellIndex,
                    npcs);
        }
        if (target != null) {
            target.setTarget(Painter.loadSprite("/look.sprite", "/look.png"));
            target.setLookAction(animId);
        }
    }

    public void setSpriteLook(int type, int animId) {
        Monster target = null;
        // Searches newest enemies first by their mark type, as set in addSprite.
        for (int idx = enemies.size() - 1; idx >= 0; idx--) {
            target = (Monster) enemies.elementAt(idx);
            if (target.mark == type) {
                break;
            }
        }
        if (target != null) {
            target.setTarget(Painter.loadSprite("/look.sprite", "/look.png"));
            target.setLookAction(animId);
        }
    }

    public static void removeEntity(GameMap entity) {
        npcs.removeElement(entity);
        // Each removal raises needsRedraw2.
        needsRedraw2 = true;
    }

    public static void removeEffect(SpriteEntity effect) {
        buildings.removeElement(effect);
        needsRedraw2 = true;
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
            needsRedraw2 = true;
        }
    }

    public static void saveFlag(int key) {
        // Stores the key as a decimal string and skips duplicates, e.g. key 12 is kept once as
        // "12".
        for (int idx = effectQueue.size() - 1; idx >= 0; idx--) {
            if (((String) effectQueue.elementAt(idx)).equals(
                    new StringBuffer().append("").append(key).toString())) {
                return;
            }
        }
        effectQueue.addElement(new StringBuffer().append("").append(key).toString());
    }

    public static void resetScene() {
        Monster.bossLevel = 1;
        demoMode = false;
        canMove = true;
        npcs.removeAllElements();
        buildings.removeAllElements();
        enemies.removeAllElements();
        items.removeAllElements();
        deadObjects.removeAllElements();
        blockedList.removeAllElements();
        sprites.removeAllElements();
        emitters.removeAllElements();
        bullets.removeAllElements();
        // Queued images are released before the queue is emptied; the entries must be numeric
        // strings or parseInt throws.
        if (effectQueue != null) {
            int size = effectQueue.size();
            for (int idx = 0; idx < size; idx++) {
                int imgId = Integer.parseInt((String) effectQueue.elementAt(idx));
                Painter.releaseImage(imgId);
            }
            effectQueue.removeAllElements();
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
        focusSprite = null;
        bossFight = false;
        lastHitTarget = null;
        baseMp = -1;
        targetUnit = null;
        baseAtk = -1;
        // messages and saveData get new objects rather than being cleared, so references held
        // elsewhere keep the old contents.
        messages = new Vector();
        saveData = new byte[0];
        blackScreenReady = false;
        GameScene.drawDebug = false;
        bannerTask = null;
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
        armor = null;
        bounds = null;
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

    public static void setViewOffset(int key, int action, int param) {
        lastKey = (byte) key;
        lastAction = (byte) action;
        score = param;
        // hitCount is a short copy of score and keeps only its low 16 bits.
        hitCount = (short) score;
    }

    public void update() {
        if (state != 1) return;
        // The whole frame update is skipped while backBuffer is set.
        if (backBuffer != null) {
            return;
        }
        updateCamera();
        // Four points around the player: above, below, left and right
        for (int idx = 0; idx < spawnPoints.length; idx++) {
            // For player (100, 50) this gives (100, 31), (100, 69), (71, 50) and (129, 50):
            // vertical offsets are 19 and horizontal ones 29.
            spawnPoints[idx][0] = (short) (player.x + (idx >= 2 ? 1 : 0)
                    * (idx == 2 ? -1 : 1) * 29);
            spawnPoints[idx][1] = (short) (player.y + (idx < 2 ? 1 : 0)
                    * (idx == 0 ? -1 : 1) * 19);
        }
        // The auto-use check runs before the camera moves.
        updateBossAttack();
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
                // soundOn is set, and then only if their enemyType is 3, their mode is 30, or
                // their anchor lies within 100 px of the screen.
                if (entities[idx] != null
                        && entities[idx].kind != 7 && entities[idx].active
                        && (entities[idx].kind != 5 || soundOn)
                        && (entities[idx].kind != 5
                        || ((Monster) entities[idx]).enemyType == 3
                        || ((GameMap) entities[idx]).mode == 30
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
                short[] rect = (short[]) (short[]) continuanceRects.elementAt(idx);
                // A hit clears player.idle, so at most one rectangle deals damage per frame, 1
                // point with a cooldown of 5.
                if (player.idle && TextUtil.intersects(player.x, player.y, 1, 1,
                        rect[0], rect[1], rect[2], rect[3])) {
                    player.changeHealth(-1);
                    player.addFloatingText(-1, false, false);
                    player.cooldown = 5;
                    player.idle = false;
                    if (player.health <= 0) {
                        ((Monster) player).mode = 5;
                    }
                }
            }
        }
        updateStageTransitions();
        updateGameplay();
        updateActions();
        updateSprites();
        updateAlerts();
        updateSpawners();
        updateTraps();
    }

    private void updateTraps() {
        // Walks the list backwards and skips null slots.
        for (int idx = items.size() - 1; idx >= 0; idx--) {
            GameMap trap = (GameMap) items.elementAt(idx);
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
                        // Type 1 deals 30 damage only on sequence 1 while the player is idle. The
                        // trap switches to animation 1 while overlapped and back to 0 once its
                        // animation reaches the last frame out of contact.
                        if (trap.sprite.getSequence() == 1 && player.idle) {
                            player.changeHealth(-30);
                            player.addFloatingText(-30, false, false);
                            player.cooldown = 12;
                            if (player.health <= 0) {
                                ((Monster) player).mode = 5;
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
                        player.height) && player.idle) {
                    // Type 3 deals 20 damage, sets knockback distances and animation 4, and
                    // turns the direction to its opposite with XOR.
                    player.changeHealth(-20);
                    player.addFloatingText(-20, false, false);
                    player.cooldown = 8;
                    player.idle = false;
                    player.repeat = false;
                    player.saved2 =
                            new short[]{
                                4, 3, 2, 0, 0, 0
                            };
                    player.direction = (byte) (player.direction ^ 1);
                    player.setAnimation(4);
                }
            }
        }
    }

    private void updateBossAttack() {
        // Use a restoring item from the bag when health or energy drops to a fifth
        boolean triggered = false;
        int subType = -1;
        // Health is checked first: with maxHealth 250 it triggers at 50 or less, and only when
        // Actor.dirty is set. The energy check needs Actor.busy.
        if (player.health <= player.maxHealth / 5) {
            if (Actor.dirty) {
                triggered = true;
                subType = 9;
            }
        } else if (player.energy <= player.maxEnergy / 5 && Actor.busy) {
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
                while (jdx < skillSlots.length) {
                    if (skillSlots[jdx] != Actor.bag[idx]) {
                        jdx++;
                        continue;
                    }
                    // The skill slot reference is cleared only when the item's count reads 1,
                    // before the bag slot is removed.
                    if (skillSlots[jdx].count == 1) {
                        skillSlots[jdx] = null;
                    }
                    break;
                }
                Actor.removeBagSlot(idx);
                int kdx = 0;
                return;
            }
        }
    }


}
