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
package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so every instance and static method works on the same world; only
 * fields such as pointBuffer, localList and the panel fields belong to one instance.
 */
public class GameWorld extends BattleBase implements Tickable, Drawable {

    /**
     * Scrolling, the on-screen test, tile lookups and map-object collision all read this viewport,
     * so it must be set before updateCamera, isRectFree, isTileFree or checkCollision run.
     */
    public static Viewport camera;
    public static byte frameDelay = 10;
    /**
     * Chooses the target in updateCamera: 2 centres on currentMap and 1 centres on the cursor
     * tile. Any other value leaves the target at -1, which the clamp then raises to the lower map
     * edges.
     */
    private static byte cameraMode;
    private static short cursorTileX;
    private static short cursorTileY;

    private static Combatant currentMap;
    public static CollisionShape activeMenu;
    /**
     * Rebuilt from scratch by rebuildSprites; slot 0 is always the player's and stays null when no
     * player is set.
     */
    public static Combatant[] entities;
    public static Actor player;
    public static Vector npcs = new Vector();
    private static Vector buildings = new Vector();
    public static Vector enemies = new Vector();
    private static Vector bullets = new Vector();
    private static Vector emitters = new Vector();
    private static Vector items = new Vector();
    /**
     * Holds projectiles added by addProjectile, all marked kind 6; checkCollision tests them for
     * every mover type except 1.
     */
    private static Vector blockedList = new Vector();
    public static Vector sprites = new Vector();
    public static byte gameState;
    private static CollisionShape focusSprite;
    private static CollisionShape mapScript;
    public static CollisionShape activeTask;
    public static CollisionShape bounds;
    private static String lastMessage;
    private static short boxId;
    public static boolean autoMove;
    public static boolean canAttack = true;
    // 每个触发点占4项: 名称, 格子x, 格子y, 标签
    private static Vector deadObjects = new Vector();
    private static byte saveSlot;
    // 最近一次碰撞的阻挡边界: 上, 下, 左, 右
    private static short[] blockedBounds = null;
    static String emptyText = "";

    /**
     * These four values bound the map in pixels: cameraBaseY and cameraY limit the horizontal
     * range and cameraBaseX and cameraX the vertical range, as updateCamera, isOutsideMap and
     * isWalkable use them.
     */
    static short cameraBaseY;
    static short cameraBaseX;
    static short cameraY;
    static short cameraX;
    public static boolean demoMode;
    public static byte comboStep = 0;
    /**
     * Skill ids that startAttack loads in turn, one per combo step, wrapping after the fourth.
     */
    public static short[] attackFrames = {13, 10, 3, 9};

    public static boolean active = true;
    public static boolean canMove = true;
    public static boolean canFly = false;
    public static boolean autoSave;
    static Vector ambientList;
    CollisionShape shape;
    public boolean ready;
    boolean locked;
    public String title;
    public static Vector pendingList = new Vector();
    public static byte[] dataBytes = new byte[0];
    public static ActionEvent activeAction;
    public static Combatant lastHitTarget;
    public static Character activeEvent;
    public static short eventTimer;
    static boolean bossFight;
    /**
     * Name of the last map-object script loaded into focusSprite; checkCollision reloads only when
     * a touched object's name differs or focusSprite is null.
     */
    static String lastText = "";
    public static boolean aiEnabled = true;
    public static boolean showHud = true;
    public static boolean showMiniMap = true;
    public static boolean needsRedraw2;
    public static boolean redrawPending;
    public static CollisionShape overlayShape;
    public static boolean overlayVisible;
    public static Vector overlayList;
    boolean dirty;
    public static Hud hud;
    public static Vector messageQueue = new Vector();
    public static Vector dropList = new Vector();
    static Vector spawnList = new Vector();
    public static int tickCount = 0;
    private static byte menuIndex = 0;
    public static byte dialogState;
    public static short dialogX;
    public static short dialogY;
    public static short dialogWidth;
    public static short dialogHeight;
    public static byte dialogType;
    public static int frameCounter = 0;
    public static boolean soundEnabled = true;
    public static boolean vibrateEnabled = true;
    public static short selectedIndex;
    public static short targetTileX = -1;
    public static short targetTileY = -1;
    public static Actor partner;
    public static short markerX;
    public static short markerY;
    public static boolean markerShown;
    public static boolean shaking;
    public static boolean inputEnabled = true;
    public static byte lives = 3;
    public static boolean gameOver;
    public static short shakeTimer;
    private static byte[] keyBuffer;
    private short[] pointBuffer = new short[2];
    private Vector localList = new Vector();
    public short counter;
    public byte[] typeTable;
    public byte[] levelTable;
    public byte[] flagTable;
    public short[] xTable;
    public short[] yTable;
    public short[] valueTable;
    public int elapsed = 0;
    public static byte[] stateBytes;
    public static int score;
    public static byte stage;
    private static CollisionShape cursorShape;
    static Vector cachedList = null;
    public static short waveCount = 0;
    public static byte waveIndex = 0;
    public static short[][] slotPositions = new short[4][2];
    public static byte alphaLevel = 80;
    private byte phase;
    public static boolean firstRun = true;
    public static byte difficulty;
    public byte delay = 30;
    public static byte chapter;
    public static byte[] chapterFlags;
    public static boolean loading;
    public static ActionEvent pendingAction;
    public static byte actionIndex;
    public static boolean showShadows = true;
    static byte[][] tileFlags;
    public static Vector effectList = new Vector();
    public short timer;
    public boolean finished;
    public static short[] spawnPoints;
    public byte direction;
    static String[] dialogLines;
    static byte dialogLine;
    public static Image backgroundImage;
    public static boolean backgroundShown;
    public static int backgroundColor;
    public static String pressKeyHint = "\u63091\u952e";
    private boolean waiting;
    private byte waitCount;
    private boolean skipped;
    public static byte[] slotTypes = new byte[4];
    public static byte[] slotCounts = new byte[4];
    public static Item[] slotItems = new Item[4];
    static Actor leader;
    static byte leaderIndex;
    int spacing = 40;
    /**
     * Evaluated once at class load from the screen size then, so a later change to Screen
     * dimensions does not move these anchors.
     */
    public static short[][] cornerAnchors = {{0, (short) (Screen.screenHeight - 15)}, {32, (short) (Screen.screenHeight - 2)},
            {(short) (Screen.screenWidth - 30 - 32), (short) (Screen.screenHeight - 2)}, {(short) (Screen.screenWidth - 30), (short) (Screen.screenHeight - 15)}};
    Panel panel;
    public short panelX;
    public short panelY;
    public short panelWidth;
    public boolean panelOpen;
    public Panel subPanel;
    public static Panel sharedPanel;
    public static boolean hintShown;
    public static boolean tipShown;
    public static short hintTimer;
    public static short hintCount = 3;
    public static short hintDelay = 50;
    public static boolean autoHint = true;
    public static boolean fastMode;
    public static int money;
    public static int experience = 0;
    public static Task currentTask = null;
    public static String recordSuffix = "a";
    /**
     * Built once at class initialisation from recordSuffix, so changing recordSuffix afterwards
     * does not change recordName or rmsName.
     */
    public static final String recordName = new StringBuffer().append("record").append(GameWorld.recordSuffix).toString();
    public static final String rmsName = new StringBuffer().append("rmsN").append(GameWorld.recordSuffix).toString();
    public static String saveName;
    public static String mapLabel = "\u5730\u56fe";
    public static boolean mapOpen;
    public static short mapX;
    public static short mapY;
    public static byte mapZoom;
    public static boolean mapLoaded;
    public static String[] slotNames = {"", "", "", ""};
    public static short[][] routes;
    public static byte[] routeFlags;
    public static short[] routeLengths;
    public static byte scrollSpeed = 10;
    public static byte windDirection = -1;
    public static Random random = new Random();

    /**
     * Creates the world area through the BattleBase constructor and allocates the shared
     * blockedBounds array.
     */
    public GameWorld(int w, int h) {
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
        deadObjects.addElement(text);
        deadObjects.addElement(new Integer(tx));
        deadObjects.addElement(new Integer(ty));
        deadObjects.addElement(target);
    }

    public void removeTriggersByName(String text) {
        // Walks backward from the start of the last record so removals never shift a record still
        // to be visited. Removing at index i four times deletes the whole record, because each
        // removal pulls the next entry down into i.
        for (int i = deadObjects.size() - 4; i >= 0; i -= 4) {
            if (((String) deadObjects.elementAt(i)).equals(text)) {
                deadObjects.removeElementAt(i);
                deadObjects.removeElementAt(i);
                deadObjects.removeElementAt(i);
                deadObjects.removeElementAt(i);
            }
        }
    }

    public void removeTriggersByTag(String target) {
        for (int i = deadObjects.size() - 4; i >= 0; i -= 4) {
            // Same backward walk as removeTriggersByName, but matches the tag stored at offset 3
            // of each record.
            if (((String) deadObjects.elementAt(i + 3)).equals(target)) {
                deadObjects.removeElementAt(i);
                deadObjects.removeElementAt(i);
                deadObjects.removeElementAt(i);
                deadObjects.removeElementAt(i);
            }
        }
    }

    /**
     * Points the camera at c through mode 2. When wait is true, the given menu stays inactive
     * until updateCamera reaches the target.
     */
    public void openScene(Combatant c, CollisionShape collide, boolean wait) {
        currentMap = c;
        setMode(2);
        setMenu(collide, wait);
    }

    /**
     * With wait false, any menu already waiting is dropped without ever being reactivated.
     */
    private void setMenu(CollisionShape c, boolean wait) {
        if (wait) {
            activeMenu = c;
            activeMenu.setActive(false);
        } else activeMenu = null;
    }

    /**
     * Sets gameState to 1 and, if an event is running, releases its callback and clears both the
     * callback and activeEvent.
     */
    public void dispose() {
        gameState = 1;
        if (activeEvent != null) {
            GameUtil.release(activeEvent.callback, false);
            activeEvent.callback = null;
            activeEvent = null;
        }
    }

    public static void resetState2() {
        gameState = 0;
    }

    public static void setState(int m) {
        gameState = (byte) m;
    }

    public static void setMode(int i) {
        cameraMode = (byte) i;
    }

    /**
     * Like the other add methods below, passes the sprite's imageId to saveFlag before storing the
     * entity; all except addDecoration also raise needsRedraw2.
     */
    public static void addItem(Character c) {
        saveFlag(c.sprite.imageId);
        npcs.addElement(c);
        needsRedraw2 = true;
    }

    public static void addProjectile(Combatant c) {
        c.kind = 6;
        saveFlag(c.sprite.imageId);
        blockedList.addElement(c);
        needsRedraw2 = true;
    }

    /**
     * Scans from the end, so with duplicate ids the most recently added match is returned; null
     * when none matches.
     */
    public static Combatant findById(int value, Vector v) {
        for (int i = v.size() - 1; i >= 0; i--) {
            Combatant r = (Combatant) v.elementAt(i);
            if (r.id == value) return r;
        }
        return null;
    }

    public static void addGadget(SpriteEntity c) {
        saveFlag(c.sprite.imageId);
        buildings.addElement(c);
        needsRedraw2 = true;
    }

    /**
     * frontSprite and backSprite are optional and are only passed to saveFlag when present.
     * Monster type 3 clears the item table cache, enemyDb and GameUtil state before being added.
     */
    public static void addPlayer(Actor c) {
        saveFlag(c.sprite.imageId);
        if (c.frontSprite != null) {
            saveFlag(c.frontSprite.imageId);
        }
        if (c.backSprite != null) {
            saveFlag(c.backSprite.imageId);
        }
        if (c.monsterType == 3) {
            Item.clearTableCache();
            Actor.enemyDb = null;
            GameUtil.reset();
        }
        enemies.addElement(c);
        needsRedraw2 = true;
    }

    public static void addDecoration(Combatant c) {
        saveFlag(c.sprite.imageId);
        items.addElement(c);
    }

    public static void setPlayer(Actor protagonist) {
        player = protagonist;
    }

    public static void focusOnTile(int tx, int ty) {// 传送人物到格子上, 底部对齐
        // Tiles are 16 pixels: x is the tile's centre and y its bottom edge, so tile (3, 5) gives
        // (56, 96).
        player.setPosition(tx * 16 + 16 / 2, (ty + 1) * 16);
    }

    /**
     * The parameter shadows the static enemies Vector, so the Vector is reached as
     * GameWorld.enemies below.
     */
    public static void rebuildSprites(boolean enemies) {
        int a = 0;
        // a ends as 1, the single slot reserved for the player at index 0.
        a++;
        int size1 = npcs.size();
        int size2 = buildings.size();
        int size3 = GameWorld.enemies.size();
        int size4 = bullets.size();
        // When false, enemies and bullets are left out of both the array size and the copy.
        if (!enemies) size3 = size4 = 0;
        int size5 = 0;
        int size6 = emitters.size();
        // Only visible emitters count, each contributing count sprites.
        for (int i = 0; i < size6; i++) {
            if (((ActionEvent) emitters.elementAt(i)).visible) size5 += ((ActionEvent) emitters.elementAt(i)).count;
        }
        int size7 = blockedList.size();
        int size8 = sprites.size();

        // Example: 2 npcs, 1 building, 3 enemies, 0 bullets and one visible emitter of count 4
        // give a length of 1+2+1+3+0+4 = 11. In that case the emitter sprites fill indices 7 to
        // 10.
        entities = new Combatant[a + size1 + size2 + size3 + size4 + size5 + size7 + size8];

        if (player != null) entities[0] = player;

        for (int i = 0; i < size1; i++) {
            entities[i + a] = ((Combatant) npcs.elementAt(i));
        }

        for (int i = 0; i < size2; i++) {
            entities[i + a + size1] = (Combatant) buildings.elementAt(i);
        }

        for (int i = 0; i < size3; i++) {
            entities[i + a + size1 + size2] = (Combatant) GameWorld.enemies.elementAt(i);
        }
        for (int i = 0; i < size4; i++) {
            entities[i + a + size1 + size2 + size3] = (Combatant) bullets.elementAt(i);
        }

        // co runs across all visible emitters, so their sprites are packed back to back after the
        // bullets.
        int co = 0;
        for (int i = 0; i < size6; i++) {
            ActionEvent e = (ActionEvent) emitters.elementAt(i);
            if (e.visible) {
                byte len = e.count;
                for (int j = 0; j < len; j++) {
                    entities[a + size1 + size2 + size3 + size4 + co] = ((ActionEvent) emitters.elementAt(i)).sprites[j];
                    co += 1;
                }
            }
        }
        for (int i = 0; i < size7; i++) {
            entities[i + a + size1 + size2 + size3 + size4 + size5] = (Combatant) blockedList.elementAt(i);
        }

        for (int i = 0; i < size8; i++) {
            entities[i + a + size1 + size2 + size3 + size4 + size5 + size7] = (Combatant) sprites.elementAt(i);
        }
    }

    /**
     * A missing entity or sprite counts as clear.
     */
    public static boolean isClearOf(Combatant c) {
        if (c == null || c.sprite == null) return true;
        short x, y;
        int w, h;
        x = c.x;
        y = c.y;
        w = c.sprite.getWidth();
        h = c.sprite.getHeight();
        // The entity's x is its horizontal centre and y its bottom, so the sprite box starts half
        // a width left and a full height up.
        return isRectFree(x - (w >> 1), y - h, w, h);
    }

    /**
     * True only when the rectangle does not overlap the screen-sized area at the camera's current
     * scroll position, that is, when it is entirely off screen.
     */
    public static boolean isRectFree(int x, int y, int width, int height) {
        short sw = Screen.screenWidth;
        short sh = Screen.screenHeight;
        return !GameUtil.intersects(x, y, width, height, camera.getScrollX(), camera.getScrollY(), sw, sh);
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
            targetDestX = currentMap.x - Screen.screenWidth / 2;
            targetDestY = currentMap.y - Screen.screenHeight / 2;
        } else if (cameraMode == 1) {
            targetDestX = cursorTileX * 16 + 16 / 2 - Screen.screenWidth / 2;
            targetDestY = cursorTileY * 16 + 16 / 2 - Screen.screenHeight / 2;
        }

        // 2. 边界夹断
        int boundedDestX = Math.max(targetDestX, cameraBaseY);
        int boundedDestY = Math.max(targetDestY, cameraBaseX);

        boundedDestX = Math.min(boundedDestX, cameraY - Screen.screenWidth);
        boundedDestY = Math.min(boundedDestY, cameraX - Screen.screenHeight);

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
            // openScene stays inactive.
            if (activeMenu != null) {
                activeMenu.setActive(true);
                activeMenu = null;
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
            if (!player.dead && GameUtil.intersects(targetX, targetY, width, height, player.x - player.width / 2, player.y - player.height, player.width, player.height)) {
                blockedBounds[0] = (short) (player.y - player.height - 1);
                blockedBounds[1] = (short) (player.y + 1);
                blockedBounds[2] = (short) (player.x - player.width / 2);
                blockedBounds[3] = (short) (player.x + player.width / 2);
                return false;
            }
        } else if (currentType == 1) {
            return true;
        }
        if (!collidesWithList(isPlayer, targetX, targetY, width, height, blockedList, false)) {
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
            ObjectGroup[] arrayOfMapObject = camera.getObjects();
            for (int j = 0; j < arrayOfMapObject.length; j++) {
                // Each map object fills one 16-pixel tile at its tile coordinates.
                int k = arrayOfMapObject[j].getX() * 16;
                int m = arrayOfMapObject[j].getY() * 16;
                if (GameUtil.intersects(targetX, targetY, width, height, k, m, 16, 16)) {
                    blockedBounds[0] = (short) (m - 2);
                    blockedBounds[1] = (short) (m + 16 + 1);
                    blockedBounds[2] = (short) (k - 1);
                    blockedBounds[3] = (short) (k + 16 + 2);
                    // Only a player touching a map object loads its script into focusSprite, sets
                    // lastMessage to "main" and sets bossFight.
                    if (isPlayer) {
                        String script = arrayOfMapObject[j].getName();
                        if ((!lastText.equals(script)) || focusSprite == null) {
                            focusSprite = SpriteFactory.load(script, Screen.mapView);
                            lastText = script;
                        }
                        System.out.println("touch .....................");
                        lastMessage = "main";
                        bossFight = true;
                    }
                    return false;
                }
            }
        }
        // 与触发点碰撞
        int len = deadObjects.size();
        // Triggers use the same four-entry records as addTrigger, with tile coordinates at offsets
        // 1 and 2.
        for (int i = 0; i < len; i += 4) {
            int k = ((Integer) deadObjects.elementAt(i + 1)).intValue() * 16;
            int m = ((Integer) deadObjects.elementAt(i + 2)).intValue() * 16;
            if (GameUtil.intersects(targetX, targetY, width, height, k, m, 16, 16)) {
                blockedBounds[0] = (short) (m - 2);
                blockedBounds[1] = (short) (m + 16 + 1);
                blockedBounds[2] = (short) (k - 1);
                blockedBounds[3] = (short) (k + 16 + 2);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when no entry in list overlaps the box and false at the first overlap, filling
     * blockedBounds. For the player, the entity hit is also stored in lastHitTarget. The four int
     * parameters carry x, y, width and height, whatever their names.
     */
    public static boolean collidesWithList(boolean isPlayer, int left, int top, int right, int bottom, Vector list, boolean isMonster) {
        // A dead player is never blocked by monsters.
        if (isPlayer && isMonster && player.dead) return true;
        int len = list.size();
        int m;
        int n;
        for (int i = len - 1; i >= 0; i--) {
            Combatant npc = (Combatant) list.elementAt(i);
            // Inactive entries never block, and the player is not blocked by its own aimTarget.
            if (!npc.active || (isPlayer && player.aimTarget == npc)) continue;
            m = npc.x;
            n = npc.y;
            if (isMonster) {
                Actor enemy = (Actor) list.elementAt(i);
                // Monster entries are skipped unless their state is 0, their mode is not 5 or 6,
                // and their monsterType is not 5 or 9.
                if (enemy.state != 0 || enemy.mode == 5 || enemy.mode == 6
                        || enemy.monsterType == 5 || enemy.monsterType == 9) {
                    continue;
                }

            }
            if (npc.solid && npc.solidMode == 0) continue;

            // Kind 6 entries test each hitbox from getHitboxAt in turn until it returns null, each
            // as offset x, offset y, width and height relative to the entity. Kind 6 entries with
            // a positive id never block.
            if (npc.kind == 6) {
                if (npc.id <= 0) {
                    int c = 0;
                    short[] ss;
                    while (true) {
                        ss = npc.sprite.getHitboxAt(c);
                        if (ss == null) break;
                        if (GameUtil.intersects(npc.x + ss[0], npc.y + ss[1], ss[2], ss[3], left, top, right, bottom)) {
                            blockedBounds[0] = (short) (npc.y + ss[1] - 1);
                            blockedBounds[1] = (short) (npc.y + ss[1] + ss[3] + 1);
                            blockedBounds[2] = (short) (npc.x + ss[0] - 1);
                            blockedBounds[3] = (short) (npc.x + ss[0] + ss[2] + 1);
                            return false;
                        }
                        ++c;
                    }
                }
            } else if (npc.kind == 2 && (((SpriteEntity) npc).hitPoints == SpriteEntity.STATE_HURT || ((SpriteEntity) npc).hitPoints == SpriteEntity.STATE_ATTACK)) {
                int c = 0;
                short[] ss;
                while (true) {
                    ss = npc.sprite.getHitboxAt(c);
                    if (ss == null) break;
                    if (GameUtil.intersects(npc.x + ss[0], npc.y + ss[1], ss[2], ss[3], left, top, right, bottom)) {
                        if (isPlayer) lastHitTarget = npc;
                        blockedBounds[0] = (short) (npc.y + ss[1] - 1);
                        blockedBounds[1] = (short) (npc.y + ss[1] + ss[3] + 1);
                        blockedBounds[2] = (short) (npc.x + ss[0] - 1);
                        blockedBounds[3] = (short) (npc.x + ss[0] + ss[2] + 1);
                        return false;
                    }
                    ++c;
                }
            } else {
                if (GameUtil.intersects(left, top, right, bottom, m - npc.width / 2, n - npc.height, npc.width, npc.height)) {
                    if (isPlayer) lastHitTarget = npc;
                    // The reported edges add margins of 3 above, 2 below, 1 left and 2 right
                    // around the entity's box.
                    blockedBounds[0] = (short) (npc.y - npc.height - 3);
                    blockedBounds[1] = (short) (npc.y + 2);
                    blockedBounds[2] = (short) (npc.x - npc.width / 2 - 1);
                    blockedBounds[3] = (short) (npc.x + npc.width / 2 + 2);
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
        if (startX < cameraBaseY || startX >= cameraY || startY < cameraBaseX || startY >= cameraX) {
            blockedBounds[0] = (short) (cameraX - 1);
            blockedBounds[1] = cameraBaseX;
            blockedBounds[2] = cameraY;
            blockedBounds[3] = cameraBaseY;
            return true;
        }
        return false;
    }

    /**
     * Takes pixel coordinates and converts them to tiles by dividing by 16, so (40, 70) checks
     * tile (2, 4).
     */
    public static boolean isWalkable(int i, int j) {
        if (i >= cameraBaseY && i < cameraY && j >= cameraBaseX && j < cameraX) {
            if (!isTileFree(i / 16, j / 16)) return false;
            return true;
        }
        blockedBounds[0] = (short) (cameraX - 1);
        blockedBounds[1] = cameraBaseX;
        blockedBounds[2] = cameraY;
        blockedBounds[3] = cameraBaseY;
        return false;
    }

    public static boolean overlaps(Combatant aim1, Combatant aim2) {
        if (GameUtil.intersects(aim1.x - aim1.width / 2, aim1.y - aim1.height, aim1.width, aim1.height, aim2.x - aim2.width / 2, aim2.y - aim2.height, aim2.width, aim2.height))
            return true;
        return false;
    }

    public static boolean isTileFree(int i, int j) {
        // Tile coordinates outside the map return false without updating blockedBounds.
        if ((i < 0) || (j < 0) || (i >= camera.getTileCols()) || j >= camera.getTileRows())
            return false;
        int layerCount = camera.getLayerCount();
        for (int n = 0; n < layerCount; n++) {
            Tile localTile1 = camera.getTile(n, i, j);
            if (localTile1 == null) continue;
            // Every layer is checked; any non-null tile whose isSolid() returns false ends the
            // check as blocked.
            if (!localTile1.isSolid()) {
                blockedBounds[0] = (short) (j * 16 - 1);
                blockedBounds[1] = (short) ((j + 1) * 16);
                blockedBounds[2] = (short) (i * 16);
                blockedBounds[3] = (short) ((i + 1) * 16);
                return false;
            }
            // With Viewport.useBuffer set, a tile with flags above 0 also blocks; without it, only
            // the isSolid() test applies.
            if (Viewport.useBuffer) {
                if (localTile1.getFlags() > 0) {
                    blockedBounds[0] = (short) (j * 16 - 1);
                    blockedBounds[1] = (short) ((j + 1) * 16);
                    blockedBounds[2] = (short) (i * 16);
                    blockedBounds[3] = (short) ((i + 1) * 16);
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
        activeAction = new ActionEvent(this, player);
        activeAction.loadSkill(attackFrames[comboStep]);
        // The step advances after loading, so steps 0 to 3 load 13, 10, 3 and 9, and the step then
        // wraps back to 0.
        comboStep = (byte) (++comboStep % attackFrames.length);
        player.setState(3);
        // An action with zero duration starts the player at frame 0; any other starts it at frame
        // 4.
        if (activeAction.duration == 0) {
            player.frameIndex = 0;
        } else {
            player.frameIndex = 4;
        }
        player.cooldown = 5;
        player.idle = false;
    }
}
