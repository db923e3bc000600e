/*
 * Builds and runs one skill's visual effect. loadSkill reads the skill's row from the
 * /gamedb/skill.db table and turns its action field into frames, plus altFrames for the two-group
 * kinds. setupEffect then parses the key=value parameter field, clones one sprite per instance
 * into mapList and lays the instances out according to kind. Each update call is one tick: it runs
 * the kind-specific motion or enemy interaction, then for each instance counts down its delay, or
 * advances its animation, moves it and chooses whether it loops, takes its next action or is
 * released. When all instances are done, a kind 13 effect restarts once at enemy positions;
 * otherwise the optional follow-up sprite plays a cycle and active turns false, while render draws
 * the follow-up sprite and, when depthSorted is false, the instances.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class SkillEffect {

    /** 各招式对应的动作资源 */
    public static String[] ANIM_PATH = {"/skill", "/skill2", "/skill3", "/skill4", "/skill5", "/skill6", "/skill7", "/skill8", "/skill9", "/skill10", "/skill11", "/skill12", "/skill13"};
    /** 各招式的图标 */
    public static Sprite skillIcon = Painter.loadSprite("/skill_icon.sprite", "/skill_icon.png");
    /**
     * Set by loadSkill. update clears it once the instances and any follow-up sprite have
     * finished, or when a kind 13 second stage finds no on-screen enemy. update returns at once
     * while it is false; render still redraws effectSprite but skips the instances.
     */
    public boolean active;
    public byte cost;
    public GameScene gameScene;
    public byte skillId;
    public String name;
    public byte plus;
    public byte harm;
    public short damagePercent;
    public short timecount;
    public String info;
    /**
     * Loaded on the first loadSkillRow call and kept for all later lookups by every instance.
     */
    public static ResourceTable skillTab;
    /**
     * Taken from field 8 of the skill row; it decides how field 9 is split, which layout
     * setupEffect applies and which per-tick branch update runs.
     */
    public byte kind;
    /**
     * One GameMap per instance. update sets an entry to null when its instance ends, and null
     * entries count as finished.
     */
    public GameMap[] mapList;
    /**
     * Action ids each instance plays in order, indexed per instance by actionIndex. A kind 13
     * effect swaps in altFrames for its second stage.
     */
    public byte[] frames;
    public byte[] actionIndex;
    /** 每个动画开始播放前的延迟帧数 */
    public byte[] delays;
    /**
     * Taken from num and multiplied by groupCount for kinds 17 to 19; being a byte, a product
     * above 127 wraps.
     */
    public byte count = 1;
    /**
     * Pixels per tick for the moving kinds, degrees per tick for the orbiting kinds 4, 12 and 22,
     * and the vertical step per restart for kinds 23 and 30.
     */
    public byte speed;
    /**
     * The d parameter, separate from target.direction: kinds 9, 25 and 31 use it as a sideways
     * drift sign, kinds 15 and 23 as a layout mode, and kind 32 as the sign of its horizontal
     * speed.
     */
    public byte direction;
    /**
     * The time parameter, compared with ticks. Kinds 9, 16 and 25 repeat their drops until ticks
     * passes it; most other kinds restart their actions while ticks is at most duration and
     * release instances afterwards, so 0 plays them once; kind 12 starts orbiting only after it.
     */
    public short duration;
    public byte ticks;
    public boolean depthSorted = true;
    /**
     * Supplies the start position and facing for most layouts. Facing 0 offsets toward smaller y,
     * 1 toward larger y, 2 toward smaller x and 3 toward larger x.
     */
    public Npc target;
    /**
     * Angle in degrees per instance for the ring and orbit kinds; kind 20 keeps one per chain, and
     * kind 21 ends up holding its outer ring's angles.
     */
    private short[] angles;
    /**
     * minRadius and maxRadius bound the random ring radius of kinds 14, 16 and 17; maxRadius alone
     * is the ring or pull radius of the other kinds, and kinds 12 and 22 change it every tick.
     */
    private short minRadius;
    private short maxRadius;
    /**
     * Optional follow-up animation from effspx. Only releaseSprite makes it loaded, for kinds 1
     * and 12, but whenever it exists the effect stays active until it finishes a cycle after all
     * instances have ended.
     */
    public Sprite effectSprite;
    public byte[] effectActions;
    /**
     * Second action group, filled only for kinds 13, 17, 18, 19 and 25.
     */
    private byte[] altFrames;
    /** Camera shake mode passed to GameScene.setViewOffset ("tre"), 0 for none. */
    private byte shakeMode = 0;
    /**
     * Grid columns for kinds 6 and 19, the ceiling square root of the laid-out instance count; the
     * grid reposition in update reuses it.
     */
    private byte columns;
    /**
     * Ring centre captured in setupEffect; kinds 12 and 14 keep using it in update, so their rings
     * do not follow target as it moves.
     */
    private short centreX;
    private short centreY;
    /**
     * Number of stacked layers for kinds 17 to 19, worked out from target.y; it stays 0 for the
     * other kinds.
     */
    private byte groupCount;
    /**
     * These three are static and written only by the kind 29 layout. The kind 30 layout reads
     * them, so it lines up with the most recent kind 29 effect, or with 0 values if none has been
     * set up.
     */
    private static byte dropDistance;
    private static short anchorX;
    private static short anchorY;
    public byte attanum;
    /**
     * Field 11 of the row doubled, e.g. 40 gives 80.
     */
    public short range;
    public byte maxDistance = 60;
    /** 招式参数，格式为 键=值 */
    Hashtable params;

    /**
     * Stores the scene and owner only. loadSkill must run before update or render, since mapList,
     * frames, actionIndex and delays stay null until it does.
     */
    public SkillEffect(GameScene gameScene, Npc target) {
        this.gameScene = gameScene;
        this.target = target;
    }

    /**
     * The id is turned into its decimal text, e.g. 7 becomes "7", and used as the record key in
     * the lazily loaded table.
     */
    public static String[] loadSkillRow(int id) {
        if (skillTab == null){
            skillTab =  TextUtil.loadDatabase("/gamedb/skill.db");
        }
        return TextUtil.findRecord(skillTab, new StringBuffer().append("").append(id).toString());
    }

    /**
     * Row layout as read here: 1 name, 2 cost, 3 harm, 4 plus, 5 damagePercent, 6 timecount, 7
     * info, 8 kind, 9 action groups, 10 key=value parameters, 11 range, 12 attanum; entry 0 is not
     * read.
     */
    public void loadSkill(int skillId) {
        System.out.println(new StringBuffer().append("skill    ").append(skillId).toString());
        this.active = true;
        this.skillId = (byte) skillId;
        String[] fields = loadSkillRow(skillId);
        name = fields[1];
        // Numeric fields are parsed as int and then narrowed, so values outside the byte or short
        // range wrap, and a non-numeric field throws NumberFormatException.
        cost = (byte) Integer.parseInt(fields[2]);
        harm = (byte) Integer.parseInt(fields[3]);
        plus = (byte) Integer.parseInt(fields[4]);
        damagePercent = (short) Integer.parseInt(fields[5]);
        timecount = (short) Integer.parseInt(fields[6]);
        info = fields[7];
        kind = (byte) Integer.parseInt(fields[8]);

        // The field after the name decides how this string is read. Kinds 13, 17, 18, 19 and 25
        // must hold two groups separated by '|', or reading groups[1] throws. Other kinds hold
        // one group per facing direction, or a single group shared by all directions.
        String[] groups = TextUtil.split(fields[9], '|');
        /** 这些类型有两组动作：groups[0] 和 groups[1] */
        if (kind == 13 || kind == 17 || kind == 18 || kind == 19 || kind == 25) {
            // Both groups are plain comma lists here. The "action*times" form is expanded only for
            // the other kinds, so such an entry throws NumberFormatException in these kinds.
            String[] raw = TextUtil.split(groups[0], ',');
            frames = new byte[raw.length];
            for (int i = 0; i < raw.length; i++) {
                frames[i] = (byte) Integer.parseInt(raw[i]);
            }

            raw = TextUtil.split(groups[1], ',');
            altFrames = new byte[raw.length];
            for (int i = 0; i < raw.length; i++) {
                altFrames[i] = (byte) Integer.parseInt(raw[i]);
            }
        } else {
            int group;
            if (groups.length == 1) // 如果数组中只有一个值，让group = 0，那么就取 groups[0]
            group = 0;
            else
            // 否则按朝向取
            group = target.direction;

            // The modulo maps a facing past the last group back into range, e.g. with two groups
            // facing 3 reads groups[1]; a single group gives index 0 for every facing.
            String[] raw = TextUtil.split(groups[group%groups.length], ',');
            // 分割动作集合，"动作*次数" 表示重复该动作，放在byte数组中
            frames = new byte[0];
            // Example: "3*2,5" gives frames {3, 3, 5}. The array is regrown by one slot per value,
            // and a count of 0 or less after '*' adds nothing.
            for (int i = 0; i < raw.length; i++) {
                int index = raw[i].indexOf("*");
                if (index != -1) {
                    int action = Integer.parseInt(raw[i].substring(0, index));
                    int count = Integer.parseInt(raw[i].substring(index + 1,
                            raw[i].length()));
                    for (int j = 0; j < count; j++) {
                        byte[] longer = new byte[frames.length + 1];
                        System.arraycopy(frames, 0, longer, 0, frames.length);
                        longer[longer.length - 1] = (byte) action;
                        frames = longer;
                    }

                } else {
                    byte[] longer = new byte[frames.length + 1];
                    System.arraycopy(frames, 0, longer, 0, frames.length);
                    longer[longer.length - 1] = (byte) Integer
                            .parseInt(raw[i]);
                    frames = longer;
                }

            }
        }
        range = (short) (Integer.parseInt(fields[11]) * 2);
        attanum = (byte) Integer.parseInt(fields[12]);
        // Must follow the frames parsing, because setupEffect starts each instance on frames[0] or
        // altFrames[0].
        setupEffect(kind, fields[10]);
    }

    /**
     * Parameters are comma-separated key=value pairs with integer values. Keys are trimmed but
     * values are not, so "num= 6" throws NumberFormatException; entries without '=' are ignored,
     * and a repeated key keeps its last value. type picks the layout while several branches test
     * this.kind, so the two are expected to match, as loadSkill passes them.
     */
    public void setupEffect(int type, String paramStr) {
        params = new Hashtable();
        String[] fields = TextUtil.split(paramStr, ',');
        for (int i = 0; i < fields.length; i++) {
            int idx = fields[i].indexOf("=");
            if (idx != -1) {
                String key = fields[i].substring(0, idx);
                Integer val = Integer.valueOf(fields[i].substring(idx + 1,
                        fields[i].length()));
                key = key.trim();
                params.put(key, val);
            }
        }
        // Selects the ANIM_PATH entry that every instance clones; 0 when absent.
        int spx = getParam("spx", 0);

        count = (byte) getParam("num", 1);
        if (type == 17 || type == 18 || type == 19) {
            // 根据target的y值，计算需要几组效果
            groupCount = (byte) ((target.y - 26 + 60) / 80 + 1);
            count *= groupCount;
        }
        // depthSorted defaults to true: the instances are drawn among the map entities. render
        // draws them on top only when it is false.
        this.depthSorted = getParam("t", 1) == 1;
        speed = (byte) getParam("s", 0);

        shakeMode = (byte) getParam("tre", 0);

        direction = (byte) getParam("d", 0);
        duration = (short) getParam("time", 0);
        // Defaults to 0 here; the kind 14, 16 and 17 layout reads r again with a default of 80.
        maxRadius = (short) getParam("r", 0);

        // Every instance gets its own clone of one loaded sprite. Each one stays hidden (loaded =
        // false) until update runs down its delay in delays.
        mapList = new GameMap[count];
        Sprite template = Painter.loadSprite(ANIM_PATH[spx] + ".sprite",
                ANIM_PATH[spx]);

        for (int i = 0; i < count; i++) {
            mapList[i] = new GameMap(gameScene);
            mapList[i].kind = 7;
            mapList[i].sprite = Painter.cloneSprite(template);
            // Kind 25 starts each instance on frames[0] or altFrames[0] according to a
            // TextUtil.randomInt(2) draw.
            if (this.kind == 25) {
                int r = TextUtil.randomInt(2);
                if (r < 1) {
                    mapList[i].setAnimation(frames[0]);
                } else {
                    mapList[i].setAnimation(altFrames[0]);
                }

            } else if (type == 17 || type == 18 || type == 19) {
                // Instances past the first count / groupCount are the stacked followers and play
                // altFrames, e.g. with 12 instances in 3 layers these are instances 4 to 11.
                if (i >= count / groupCount) {
                    mapList[i].setAnimation(altFrames[0]);
                } else {
                    mapList[i].setAnimation(frames[0]);
                }
            } else {
                mapList[i].setAnimation(frames[0]);
            }
            mapList[i].sprite.loaded = false;

            // Only the moving layouts below set velocities; once an instance's delay has run out,
            // update adds them to its position on every tick.
            mapList[i].velX = 0;
            mapList[i].velY = 0;

        }
        // actionIndex holds each instance's index into frames. delays holds its remaining delay in
        // frames. Both start at 0.
        actionIndex = new byte[count];
        delays = new byte[count];

        // effspx names a follow-up sprite by ANIM_PATH index, -1 for none; effact picks its
        // sequence, 5 by default.
        byte followUp = (byte) getParam("effspx", -1);

        effectActions = new byte[2];
        effectActions[0] = (byte) getParam("ea1", -1);
        effectActions[1] = (byte) getParam("ea2", -1);

        if (followUp != -1) {
            effectSprite = Painter.loadSprite(ANIM_PATH[followUp] + ".sprite",
                    ANIM_PATH[followUp]);
            effectSprite.setSequence(getParam("effact", 5));
            effectSprite.loaded = false;

        }

        // Each case sets start positions in world coordinates, adding the camera scroll back where
        // it lays out in screen space, plus velocities and delays. Kinds without a case keep the
        // GameMap defaults.
        switch (type) {
            case 1:
                // A single stationary instance 40 pixels ahead of target, or 36 when facing 1;
                // update pulls enemies toward it.
                if (target.direction < 2) {
                    mapList[0].setPosition(target.x,
                            target.y + ((target.direction == 0) ? -40 : 36));
                    break;
                }
                mapList[0].setPosition(target.x
                        + ((target.direction == 2) ? -40 : 40), target.y);
                break;
            case 2:
            case 7: {
                // Kinds 2 and 7 launch one instance at speed in the facing direction. Kind 7
                // starts 20 pixels farther out horizontally, and update drags enemies along with
                // it.
                if (target.direction == 1) {
                    mapList[0].velY = speed;
                } else if (target.direction == 0) {
                    mapList[0].velY = (byte) -speed;
                } else if (target.direction == 2) {
                    mapList[0].velX = (byte) -speed;
                } else if (target.direction == 3) {
                    mapList[0].velX = speed;
                }
                int extra = 0;
                if (type == 7) {
                    extra = 20;
                }
                if (target.direction < 2) {
                    mapList[0].setPosition(target.x,
                            target.y + ((target.direction == 0) ? -40 : 36));
                    break;
                }
                mapList[0].setPosition(target.x
                        + ((target.direction == 2) ? (-30 - extra)
                                : (30 + extra)), target.y);
                break;
            }
            case 3: {
                // Instances spread across the screen width, spacing screenWidth / count apart, and
                // rise from the bottom edge. The y term lifts the middle ones, e.g. count 5 gives
                // offsets 0, -16, -32, -16 and 0 pixels.
                int spacing = GamePanel.screenWidth / count;
                for (int i = 0; i < count; i++) {
                    int r = TextUtil.randomRange(-5, 5);
                    mapList[i].setPosition(20 + spacing * i + r + GameScene.camera.getScrollX(),
                            GamePanel.screenHeight + GameScene.camera.getScrollY()
                                    + ((i <= count / 2) ? -i : (i + 1) - count) * 16);
                    mapList[i].velY = (byte) -speed;
                }
                break;
            }
            case 4:
                // Only the angles are set here, evenly spread, e.g. count 6 gives 0, 60 and so on
                // up to 300. update places the instances on a circle of radius r around target and
                // turns them by speed each tick, so their positions are first set on the first
                // update.
                angles = new short[this.count];
                for (int i = 0; i < count; i++) {
                    angles[i] = (short) (i * (360 / count));
                }
                break;
            case 5: {
                byte veloX = 0;
                byte veloY = 0;
                // All instances start at one point just beyond target and fly off in its facing,
                // each waiting interval ticks more than the one before, e.g. i=10 gives delays 0,
                // 10 and 20. delays is a byte, so interval times index above 127 wraps.
                int interval = getParam("i", 10);
                if (target.direction == 1) {
                    veloY = speed;
                } else if (target.direction == 0) {
                    veloY = (byte) -speed;
                } else if (target.direction == 2) {
                    veloX = (byte) -speed;
                } else if (target.direction == 3) {
                    veloX = speed;
                }
                int x1 = 0, y1 = 0;
                if (target.direction == 1) {
                    x1 = target.x;
                    y1 = target.y + 10;
                } else if (target.direction == 0) {
                    x1 = target.x;
                    y1 = target.y - (target.height * 2);
                } else if (target.direction == 2) {
                    x1 = target.x - target.width;
                    y1 = target.y - 5;
                } else if (target.direction == 3) {
                    x1 = target.x + target.width;
                    y1 = target.y - 5;
                }
                for (int i = 0; i < count; i++) {
                    mapList[i].setPosition(x1, y1);
                    mapList[i].velX = veloX;
                    mapList[i].velY = veloY;
                    delays[i] += interval * i;
                }

                break;
            }
            case 6:
            case 19: {
                int num = this.count;
                if (kind == 19) {
                    num /= groupCount;
                }
                // Instances sit in a grid of columns by columns cells over the screen less a 60
                // pixel margin, or over a square of side 2r around target when r is set. That area
                // is taken in screen space and the camera scroll is added back. Example: 9
                // instances on a 240 wide screen give 3 columns of 60 pixels, so instance 4 lands
                // at x 120 plus jitter. Kind 19 lays out only its primary layer.
                columns = (byte) TextUtil.ceilSqrt(num);
                int areaX = 60;
                int areaY = 60;
                int areaWidth = GamePanel.screenWidth - 60;
                int areaHeight = GamePanel.screenHeight - 60;
                if (this.maxRadius != 0) {
                    areaX = target.x - this.maxRadius
                            - GameScene.camera.getScrollX();
                    areaY = target.y - this.maxRadius
                            - GameScene.camera.getScrollY();
                    areaWidth = this.maxRadius * 2;
                    areaHeight = this.maxRadius * 2;
                }
                for (int i = 0; i < num; i++) {
                    // One random value shifts both x and y, so the jitter runs along a diagonal;
                    // each instance also gets an extra delay of TextUtil.randomRange(0, 8).
                    int r = TextUtil.randomRange(-40, 40);
                    mapList[i].setPosition(areaX + areaWidth / columns * (i % columns) + r
                            + GameScene.camera.getScrollX(),
                            areaY + areaHeight / columns * (i / columns) + r
                                    + GameScene.camera.getScrollY());
                    delays[i] += TextUtil.randomRange(0, 8);
                }
                break;
            }
            case 8:
            case 18: {
                // A straight line of instances 30 pixels apart, starting just beyond target and
                // extending in its facing; each appears interval ticks after the one before, 5 by
                // default. Kind 18 lays out only its primary layer.
                int interval = getParam("i", 5);
                int gap = 30;
                int x1 = 0, y1 = 0;
                if (target.direction == 1) {
                    x1 = target.x;
                    y1 = target.y + 20;
                } else if (target.direction == 0) {
                    x1 = target.x;
                    y1 = target.y - 25;
                } else if (target.direction == 2) {
                    x1 = target.x - 32;
                    y1 = target.y - 5;
                } else if (target.direction == 3) {
                    x1 = target.x + 32;
                    y1 = target.y - 5;
                }
                int num = this.count;
                if (kind == 18) {
                    num /= groupCount;
                }
                for (int i = 0; i < num; i++) {
                    if (target.direction == 1) {
                        mapList[i].setPosition(x1, y1 + gap * i);
                    } else if (target.direction == 0) {
                        mapList[i].setPosition(x1, y1 - gap * i);
                    } else if (target.direction == 2) {
                        mapList[i].setPosition(x1 - gap * i, y1);
                    } else if (target.direction == 3) {
                        mapList[i].setPosition(x1 + gap * i, y1);
                    }
                    delays[i] += interval * i;
                }
                break;
            }
            case 9:
            case 25: {
                // Rain over a grid of amount by amount cells. Each instance's landing point goes
                // into targetX/targetY with random jitter inside its cell; it starts half a screen
                // above that point and falls at TextUtil.randomInt(15) + speed per tick. update
                // switches it to its impact action when it reaches targetY.
                int amount = TextUtil.ceilSqrt(this.count);
                // 横
                int ox = GamePanel.screenWidth / amount;
                // 纵
                int oy = GamePanel.screenHeight / amount;
                // A nonzero direction also drifts each drop sideways at direction * (randomInt(20)
                // + speed) / 2, and this offset shifts the grid a third of the screen width the
                // opposite way, e.g. direction 1 on a 240 wide screen shifts it by -80.
                int offset = -direction * GamePanel.screenWidth * 1 / 3;
                for (int i = 0; i < count; i++) {
                    int r = offset + ox / 2 + i % amount * ox
                            + TextUtil.randomRange(-ox / 2, ox / 2);
                    mapList[i].targetX = (short) (r + GameScene.camera.getScrollX());
                    int ry = oy / 2 + oy * (i / amount)
                            + TextUtil.randomRange(-oy / 3, oy / 3);
                    mapList[i].targetY = (short) (ry + GameScene.camera.getScrollY());

                    mapList[i].setPosition(mapList[i].targetX, mapList[i].targetY
                            - GamePanel.screenHeight / 2);
                    if (direction != 0) {
                        mapList[i].velX = (byte) (direction
                                * (TextUtil.randomInt(20) + speed) / 2);
                    }
                    mapList[i].velY = (byte) (TextUtil.randomInt(15) + speed);
                    // Staggered start: (i % 3 + 1) times TextUtil.randomRange(3, 10) ticks.
                    delays[i] += (i % 3 + 1) * TextUtil.randomRange(3, 10);
                }
                break;
            }
            case 10:
            case 31:
            case 33: {
                // Enemies are taken in list order until count aim points are filled; each point
                // lies one pixel below the enemy.
                int[] xp = new int[count];
                int[] yp = new int[count];
                boolean aimEnemy = false;
                int aimCount = 0;
                // Only live enemies that are not type 5, lie on the facing side and are not isOffScreen
                // are aimed at, at most count of them. Slots that are not filled keep their
                // initial 0.
                if (GameScene.aiEnabled) {
                    for (int i = 0; i < GameScene.enemies.size(); i++) {
                        Monster enemy = (Monster) GameScene.enemies.elementAt(i);
                        if (enemy != null && enemy.state == 0
                                && enemy.enemyType != 5
                                && !GameScene.isOffScreen(enemy)) {
                            if (target.direction == 1) {
                                if (enemy.y >= target.y) {
                                    aimEnemy = true;
                                }
                            } else if (target.direction == 0) {
                                if (enemy.y <= target.y) {
                                    aimEnemy = true;
                                }
                            } else if (target.direction == 2) {
                                if (enemy.x < target.x) {
                                    aimEnemy = true;
                                }
                            } else if (target.direction == 3 && enemy.x >= target.x) {
                                aimEnemy = true;
                            }
                            if (aimEnemy) {
                                xp[aimCount] = enemy.x;
                                yp[aimCount] = enemy.y + 1;
                                aimCount++;
                                if (aimCount >= count) {
                                    break;
                                }
                                aimEnemy = false;
                            }
                        }
                    }
                }
                // With no enemy aimed at, the first slot gets a point ahead of target: 30 pixels
                // away when facing 0 or 1, 40 when facing 2 or 3.
                if (aimCount == 0) {
                    if (target.direction == 1) {
                        xp[aimCount] = target.x;
                        yp[aimCount] = target.y + 30;
                    } else if (target.direction == 0) {
                        xp[aimCount] = target.x;
                        yp[aimCount] = target.y - 30;
                    } else if (target.direction == 2) {
                        xp[aimCount] = target.x - 40;
                        yp[aimCount] = target.y;
                    } else if (target.direction == 3) {
                        xp[aimCount] = target.x + 40;
                        yp[aimCount] = target.y;
                    }
                }
                // Kind 31 starts each instance 100 pixels above its aim point, shifted
                // horizontally by offset, with the same falling and drifting velocity and stagger
                // as kind 9; unlike kind 9, update does not stop it at targetY.
                if (type == 31) {
                    int offset = -direction * GamePanel.screenWidth * 1 / 3;

                    for (int i = 0; i < count; i++) {
                        mapList[i].targetX = (short) xp[i];
                        mapList[i].targetY = (short) yp[i];
                        mapList[i].setPosition(offset + mapList[i].targetX,
                                mapList[i].targetY - 100);
                        if (direction != 0) {
                            mapList[i].velX = (byte) ((direction
                                    * (TextUtil.randomInt(20) + speed) / 2));
                        }
                        mapList[i].velY = (byte) (TextUtil.randomInt(10) + speed);
                        delays[i] += (i % 3 + 1) * TextUtil.randomRange(3, 10);
                    }
                    break;
                }
                // Kind 33 places instances straight on the aim points with a fixed delay of 2
                // ticks, kind 10 with 3; both replace the delay instead of adding to it.
                if (type == 33) {
                    for (int i = 0; i < count; i++) {
                        mapList[i].setPosition(xp[i], yp[i]);
                        delays[i] = 2;
                    }
                    break;
                }
                for (int i = 0; i < count; i++) {
                    mapList[i].setPosition(xp[i], yp[i]);
                    delays[i] = 3;
                }
                break;
            }
            case 11: {
                byte veloX = 0;
                byte veloY = 0;
                if (target.direction == 1) {
                    veloY = speed;
                } else if (target.direction == 0) {
                    veloY = (byte) -speed;
                } else if (target.direction == 2) {
                    veloX = (byte) -speed;
                } else if (target.direction == 3) {
                    veloX = speed;
                }
                int startX = 0;
                int startY = 0;
                // A wall of count instances across a width w, 200 by default, 25 pixels beyond
                // target's edge, moving forward at speed. Example: w 200 and 5 instances give
                // spacing 40 and offsets of -80, -40, 0, 40 and 80 from target across the facing,
                // each with TextUtil.randomRange(-20, 20) added on both axes.
                int w = getParam("w", 200);
                if (target.direction == 1) {
                    startX = target.x - w / 2;
                    startY = target.y + 25;
                } else if (target.direction == 0) {
                    startX = target.x - w / 2;
                    startY = target.y - target.height - 25;
                } else if (target.direction == 2) {
                    startX = target.x - target.width - 25;
                    startY = target.y - w / 2;
                } else if (target.direction == 3) {
                    startX = target.x + target.width + 25;
                    startY = target.y - w / 2;
                }
                int spacing = w / this.count;
                for (int i = 0; i < count; i++) {
                    mapList[i].setPosition(startX
                            + ((target.direction > 1) ? 0 : (i * spacing + 20))
                            + TextUtil.randomRange(-20, 20),
                            startY
                            + ((target.direction < 2) ? 0 : (i * spacing + 20))
                            + TextUtil.randomRange(-20, 20));

                    mapList[i].velX = veloX;
                    mapList[i].velY = veloY;
                }
                break;
            }
            case 12:
            case 13:
                angles = new short[this.count];
                for (int i = 0; i < count; i++) {
                    // A ring of radius r around target starting at -180 degrees, e.g. 4 instances
                    // get -180, -90, 0 and 90, each appearing 3 ticks after the previous. Here and
                    // below, the angle is passed to TextUtil.sin and cos as angle * 1000 / 360,
                    // e.g. 90 becomes 250, and the product with the radius is divided by 1000.
                    angles[i] = (short) (i * (360 / count) - 180);
                    int xs = TextUtil.sin(angles[i] * 1000 / 360) * maxRadius
                            / 1000;
                    int ys = TextUtil.cos(angles[i] * 1000 / 360) * maxRadius
                            / 1000;
                    mapList[i].setPosition(target.x + xs, target.y + ys);
                    delays[i] = (byte) (i * 3);
                }
                // The ring's fixed centre.
                centreX = target.x;
                centreY = target.y;
                break;
            case 14:
            case 16:
            case 17: {
                int num = this.count;
                if (kind == 17) {
                    num /= groupCount;
                }
                angles = new short[num];
                // These kinds read r again with a default of 80. With isd set, the ring centre
                // moves ahead of target in its facing by the radius, plus target's size and a
                // margin when facing 0, 2 or 3, and the inner radius drops from 20 to 1.
                maxRadius = (short) getParam("r", 80);
                int isd = getParam("isd", 0);
                centreX = target.x;
                centreY = target.y;
                if (isd != 0) {
                    int margin = 10;

                    if (target.direction == 1) {
                        centreY += maxRadius;
                    } else if (target.direction == 0) {
                        centreY -= maxRadius + target.mapGraphic.getHeight()
                                + margin * 2;
                    } else if (target.direction == 2) {
                        centreX -= maxRadius + target.width + margin;
                        centreY -= 16;
                    } else if (target.direction == 3) {
                        centreX += maxRadius + target.width + margin;
                        centreY -= 16;
                    }
                    minRadius = 1;
                } else {
                    minRadius = 20;
                }
                for (int i = 0; i < num; i++) {
                    angles[i] = (short) (i * (360 / num));
                    // x and y use separate random radii between minRadius and maxRadius, so the
                    // points scatter around the ring instead of lying on a circle. Kind 16 starts
                    // each point 80 pixels higher and lets it fall to its ring position at
                    // TextUtil.randomInt(10) + speed.
                    int xs = TextUtil.sin(angles[i] * 1000 / 360)
                            * TextUtil.randomRange(minRadius, this.maxRadius) / 1000;
                    int ys = TextUtil.cos(angles[i] * 1000 / 360)
                            * TextUtil.randomRange(minRadius, this.maxRadius) / 1000;
                    mapList[i].setPosition(centreX + xs, centreY + ys);
                    if (kind == 16) {
                        mapList[i].setPosition(centreX + xs, centreY + ys - 80);
                        mapList[i].targetY = (short) (centreY + ys);
                        mapList[i].velY = (byte) (TextUtil.randomInt(10) + speed);
                    }

                }

                break;
            }
            case 15: {
                // Instances come from opposite edges: even indices start 30 pixels before the top
                // or left edge and move at +speed, odd ones 30 pixels past the far edge at -speed.
                // direction 1 lays them out along x and moves them vertically; any other value
                // lays them out along y and moves them horizontally. update then jitters their
                // sideways speed every tick.
                int pairs = count / 2;
                centreX = 0;
                centreY = 0;
                int spacing;
                if (direction == 1) {
                    spacing = GamePanel.screenWidth / pairs;
                } else {
                    spacing = GamePanel.screenHeight / pairs;
                }
                for (int i = 0; i < count; i++) {
                    int startX;
                    int startY;
                    if (i % 2 == 0) {
                        startX = -30;
                        startY = -30;
                        if (direction == 1) {
                            mapList[i].velY = speed;
                        } else {
                            mapList[i].velX = speed;
                        }
                    } else {
                        startX = GamePanel.screenWidth + 30;
                        startY = GamePanel.screenHeight + 30;
                        if (direction == 1) {
                            mapList[i].velY = (byte) -speed;
                        } else {
                            mapList[i].velX = (byte) -speed;
                        }
                    }

                    mapList[i].setPosition(
                            ((direction == 1) ? (30 + i * spacing) : startX)
                                    + GameScene.camera.getScrollX(),
                            ((direction == 1) ? startY : (30 + i * spacing))
                                    + GameScene.camera.getScrollY());
                    delays[i] = 2;
                }
                break;
            }
            case 20: {
                int x1 = 0;
                int y1 = 0;
                int centreAngle = 0;
                if (target.direction == 1) {
                    x1 = target.x;
                    y1 = target.y + 20;
                    centreAngle = 270;
                } else if (target.direction == 0) {
                    x1 = target.x;
                    y1 = target.y - (target.height * 2);
                    centreAngle = 90;
                } else if (target.direction == 2) {
                    x1 = target.x - target.width / 2 - 20;
                    y1 = target.y - 5;
                    centreAngle = 180;
                } else if (target.direction == 3) {
                    x1 = target.x + target.width / 2 + 20;
                    y1 = target.y - 5;
                    centreAngle = 0;
                }
                // Kind 20 builds count / frames.length chains of frames.length instances; in each
                // chain the last instance leads and the others trail it. Delays count down toward
                // the leader, e.g. count 6 with 3 frames gives 2, 1, 0, 2, 1, 0, so each leader
                // starts first and its followers one tick apart.
                for (int k = 0, remaining = count - 1; k < count; k++, remaining--) {
                    mapList[k].setAnimation(frames[k % frames.length]);
                    mapList[k].setPosition(x1, y1);
                    delays[k] = (byte) (remaining % frames.length * 1);
                }
                // 每组最后一个为领头，设定其飞行目标
                angles = new short[count / frames.length];
                for (int k = 0; k < count / frames.length; k++) {
                    // Each leader first heads 60 pixels out at an angle spread over the half turn
                    // from the facing's centre angle, e.g. 2 chains get centreAngle + 60 and +
                    // 120; angles of 360 or more are wrapped. update later retargets it to an
                    // enemy.
                    angles[k] = (short) (centreAngle + (k + 1)
                            * (180 / (count / frames.length + 1)));
                    if (angles[k] >= 360)
                        angles[k] -= 360;

                    int cx = TextUtil.sin(angles[k] * 1000 / 360) * 60 / 1000;
                    int cy = TextUtil.cos(angles[k] * 1000 / 360) * 60 / 1000;

                    mapList[k * frames.length + frames.length - 1].targetX = (short) (mapList[k * frames.length + frames.length - 1].x + cx);
                    mapList[k * frames.length + frames.length - 1].targetY = (short) (mapList[k * frames.length + frames.length - 1].y + cy);

                }
                break;
            }
            case 21: { // 三圈：第一圈数量,第二圈数量,圈间距

                // Three rings around target at r, r + i and r + 2i pixels, holding 1c instances,
                // 2c instances and the rest; a ring with no instances is skipped. Each outer ring
                // waits the sprite's frame count minus one more ticks than the ring inside it, so
                // they appear outward one after another. maxRadius stays raised by 2i afterwards.
                int ring1Count = getParam("1c", 6);

                int ring2Count = getParam("2c", 0);

                int ringGap = getParam("i", 12);
                angles = new short[ring1Count];
                for (int k = 0; k < ring1Count; k++) {
                    angles[k] = (short) (k * (360 / ring1Count));
                }
                for (int k = 0; k < ring1Count; k++) {
                    int xs = TextUtil.sin(angles[k] * 1000 / 360) * maxRadius
                            / 1000;
                    int ys = TextUtil.cos(angles[k] * 1000 / 360) * maxRadius
                            / 1000;
                    mapList[k].setPosition(target.x + xs, target.y + ys);
                }
                maxRadius += ringGap;
                angles = new short[ring2Count];
                for (int k = 0; k < ring2Count; k++) {
                    angles[k] = (short) (k * (360 / ring2Count));
                }
                for (int k = 0; k < ring2Count; k++) {
                    int xs = TextUtil.sin(angles[k] * 1000 / 360) * maxRadius
                            / 1000;
                    int ys = TextUtil.cos(angles[k] * 1000 / 360) * maxRadius
                            / 1000;

                    mapList[k + ring1Count].setPosition(target.x + xs, target.y + ys);
                    delays[k + ring1Count] = (byte) (mapList[k + ring1Count].sprite
                            .getFrameCount() - 1);
                }

                maxRadius += ringGap;
                int rest = count - ring1Count - ring2Count;
                angles = new short[rest];
                for (int k = 0; k < rest; k++) {
                    angles[k] = (short) (k * (360 / rest));
                }
                for (int k = 0; k < rest; k++) {
                    int xs = TextUtil.sin(angles[k] * 1000 / 360) * maxRadius
                            / 1000;
                    int ys = TextUtil.cos(angles[k] * 1000 / 360) * maxRadius
                            / 1000;
                    mapList[k + ring1Count + ring2Count].setPosition(target.x + xs, target.y + ys);
                    delays[k + ring1Count + ring2Count] = (byte) ((mapList[k
                            + ring1Count + ring2Count].sprite.getFrameCount() - 1) * 2);
                }

                break;
            }
            case 22: {
                // Two counter-rotating rings of count / 2 each. The first orbits at maxRadius,
                // which grows every tick; the second starts 15 ticks later from the setup radius,
                // grows by 3 per tick and turns at 5 - speed degrees per tick. Only angles and
                // delays are set here; update places the instances.
                minRadius = maxRadius;
                angles = new short[this.count];
                int half = count / 2;
                for (int k = 0; k < half; k++) {
                    angles[k] = (short) (k * (360 / half));
                }
                for (int k = half; k < count; k++) {
                    angles[k] = (short) ((k - half)
                            * (360 / half));
                    delays[k] = 15; // 后半部分晚点播放
                }
                break;
            }
            case 23: {
                // A row across the screen, spacing pixels apart starting at x = spacing, 10 pixels
                // above the top edge for direction 0 or above the bottom edge for direction 1.
                // direction 1 also negates speed, so update's step on each restart moves the row
                // up instead of down.
                int spacing = getParam("i", 30);
                if (direction == 1) {
                    speed = (byte) -speed;
                }
                int startY = GamePanel.screenHeight * direction;
                for (int k = 0; k < count; k++) {
                    mapList[k].setPosition(spacing + spacing * k + GameScene.camera.getScrollX(),
                            startY + GameScene.camera.getScrollY() - 10);
                }
                break;
            }
            case 26: {
                // Four arms grow from target: instance k sits on arm k % 4 at step k / 4, 20
                // pixels per step, each step delayed i ticks more. direction 1 gives axis-aligned
                // arms starting 30 pixels out, e.g. instance 5 at (x, y + 50); other values give
                // diagonal arms centred 5 pixels above target, e.g. instance 0 at (x + 25, y +
                // 20).
                short space = (short) (getParam("i", 1));
                for (int k = 0; k < count; k++) {
                    if (direction == 1) {
                        if (k % 4 < 2) {
                            mapList[k].setPosition(
                                    target.x
                                            + (k % 4 == 0 ? (30 + 20 * (k / 4))
                                                    : 0),
                                    target.y + (k % 4 == 0 ? 0
                                            : (30 + 20 * (k / 4))));
                        } else {
                            mapList[k].setPosition(
                                    target.x
                                            + (k % 4 == 2 ? (-30 - 20 * (k / 4))
                                                    : 0),
                                    target.y + (k % 4 == 2 ? 0
                                            : (-30 - 20 * (k / 4))));
                        }
                    } else {
                        if (k % 4 < 2) {
                            mapList[k].setPosition(
                                    target.x + 25 + 20 * (k / 4),
                                    target.y - 5 + (k % 4 == 0 ? 1
                                            : -1)
                                            * (25 + 20 * (k / 4)));
                        } else {
                            mapList[k].setPosition(
                                    target.x - 25 - 20 * (k / 4),
                                    target.y - 5 + (k % 4 == 2 ? -1
                                            : 1)
                                            * (25 + 20 * (k / 4)));
                        }
                    }
                    delays[k] = (byte) (k / 4 * space);
                }
                break;
            }

            case 27: { // 上下两排
                // Like kind 3 but in two rows: the first half rises from 60 pixels below the
                // bottom edge and the second half descends from 60 pixels above the top, and in
                // both the middle instances start 16 pixels per step closer to the screen.
                int half = count / 2;
                int spacing = GamePanel.screenWidth / half;
                for (int i = 0; i < half; i++) {
                    int r = TextUtil.randomRange(-5, 5);
                    mapList[i].setPosition(20 + spacing * i + r + GameScene.camera.getScrollX(),
                            GamePanel.screenHeight + GameScene.camera.getScrollY()
                                    + 60 + ((i <= half / 2) ? -i : (i + 1) - half) * 16);
                    mapList[i].velY = (byte) -speed;
                }
                for (int i = half; i < count; i++) {
                    int r = TextUtil.randomRange(-5, 5);
                    mapList[i].setPosition(20 + spacing * (i - half) + r + GameScene.camera.getScrollX(),
                            GameScene.camera.getScrollY() - 60
                                    + ((i - half) <= half / 2 ? (i - half)
                                            : -(i - 2 * half + 1)) * 16);
                    mapList[i].velY = speed;
                }
                break;
            }
            case 28: { // 随机方位，有目标时落在目标上
                // Instances first get grid points over cells by cells cells, with cellHeight =
                // screenHeight / (cells + 1) and rows starting one cell height down. Live
                // on-screen enemies that are not type 5 then take over the first points in list
                // order. Each instance appears 4 ticks after the previous.
                int cells = TextUtil.ceilSqrt(count);
                int cellWidth = GamePanel.screenWidth / cells;
                int cellHeight = GamePanel.screenHeight / (cells + 1);
                int[] xp = new int[count];
                int[] yp = new int[count];
                for (int i = 0; i < count; i++) {
                    int r = cellWidth / 2 + i % cells * cellWidth
                            + TextUtil.randomRange(-cellWidth / 3, cellWidth / 3);
                    xp[i] = r + GameScene.camera.getScrollX();
                    int ry = cellHeight + cellHeight * (i / cells)
                            + TextUtil.randomRange(-cellHeight / 3, cellHeight / 3);
                    yp[i] = ry + GameScene.camera.getScrollY();
                }
                int aimCount = 0;
                if (GameScene.aiEnabled) {
                    for (int i = 0; i < GameScene.enemies.size(); i++) {
                        Monster enemy = (Monster) GameScene.enemies.elementAt(i);
                        if (enemy != null && enemy.state == 0
                                && enemy.enemyType != 5
                                && !GameScene.isOffScreen(enemy)) {
                            xp[aimCount] = enemy.x;
                            yp[aimCount] = enemy.y + 1;
                            aimCount++;
                            if (aimCount >= count) {
                                break;
                            }
                        }
                    }
                }
                for (int i = 0; i < count; i++) {
                    mapList[i].setPosition(xp[i], yp[i]);
                    delays[i] += i * 4;
                }
                break;
            }
            case 29: {
                int gap = 40;
                // Stores the player's position and a drop height from TextUtil.randomRange(60,
                // 120) in the static fields, then lays out rows of 4 instances 40 pixels apart
                // starting 60 pixels left of the player; the first row sits dropDistance above it
                // and each further row 60 pixels lower.
                anchorX = GameScene.player.x;
                anchorY = GameScene.player.y;
                dropDistance = (byte) TextUtil.randomRange(60, 120);
                for (int k = 0; k < count; k++) {
                    mapList[k].setPosition(anchorX - 60 + gap
                            * (k % 4), anchorY - dropDistance
                            + (k / 4) * 60);
                }
                break;
            }
            case 30: { // 以29号效果的位置为基准
                int gap = 30;
                // Two rows of count / 2 on the same spots at the anchor height left by the last
                // kind 29 setup, 30 pixels apart, with the second half appearing 4 ticks later.
                // speed is forced to 60 and is added to y each time an instance restarts its
                // actions.
                speed = 60; // 往下压的速度
                for (int k = 0; k < count / 2; k++) {
                    mapList[k].setPosition(anchorX - 60 + gap
                            * k, anchorY - dropDistance);
                }
                for (int k = count / 2; k < count; k++) {
                    mapList[k].setPosition(anchorX - 60 + gap
                            * (k - count / 2), anchorY - dropDistance);
                    delays[k] = 4;
                }
                break;
            }
            case 32: {
                // A column of count instances spaced screenHeight / count apart starts a third of
                // the screen width past the left edge, or past the right edge when direction is
                // negative, and moves at speed * direction per tick.
                int gap = GamePanel.screenHeight / count;
                int startX;
                if (direction < 0) {
                    startX = GamePanel.screenWidth * 4 / 3;
                } else {
                    startX = -GamePanel.screenWidth * 1 / 3;
                }
                for (int k = 0; k < count; k++) {
                    mapList[k].setPosition(startX
                            + GameScene.camera.getScrollX()
                            + TextUtil.randomRange(-20, 20), gap + gap
                            * k
                            + GameScene.camera.getScrollY()
                            + TextUtil
                            .randomRange(-10, 10));
                    mapList[k].velX = (byte) (speed * direction);

                    delays[k] += (TextUtil.randomRange(0, 8));

                }
                break;
            }
            default:
                break;

        }
        // The parameters are dropped once the layout is built; update does not read them.
        params.clear();
        params = null;
    }

    /**
     * Within one call, the kind-specific branch runs first, then each instance's delay countdown
     * or animation step, movement and action sequencing, and finally the end-of-effect check.
     */
    public void update() {
        if (!active) {
            return;
        }
        // ticks is a byte, so it wraps after 127. Durations above 127 are never exceeded.
        ticks++;
        switch (kind) {
            case 1:
                // Takes the last enemy in the list inside a square of side 2r around the instance,
                // resets its action counters and pulls it 6 pixels per axis toward the instance,
                // then stops, so at most one enemy moves per tick. The 20 pixel terms cancel on
                // both sides, and with r 0 no enemy can match.
                if (mapList[0] != null) {
                    for (int i = GameScene.enemies.size() - 1; i >= 0; i--) {
                        Monster enemy = (Monster) GameScene.enemies.elementAt(i);
                        if ((enemy.x < mapList[0].x + maxRadius)
                                && (enemy.x > mapList[0].x - maxRadius)
                                && (enemy.y - 20 > mapList[0].y - 20 - maxRadius)
                                && enemy.y - 20 < mapList[0].y - 20 + maxRadius) {
                            enemy.actionTicks = 0;
                            enemy.frameTick = 0;
                            if (enemy.x > mapList[0].x + 10) {
                                enemy.x -= 6;
                            } else if (enemy.x < mapList[0].x - 10) {
                                enemy.x += 6;
                            }
                            if (enemy.y > mapList[0].y) {
                                enemy.y -= 6;
                                break;
                            }
                            if (enemy.y < mapList[0].y - 10) {
                                enemy.y += 6;
                            }
                            break;
                        }
                    }

                }
                break;
            case 4:
                // Orbits follow target's current position, and an instance stops moving once it is
                // on its last action. Example: angle 350 with speed 20 becomes 370 and wraps to
                // 10; with a negative speed the wrap happens at or below 0.
                for (int i = 0; i < count; i++) {
                    if (mapList[i] != null && actionIndex[i] != frames.length - 1) {
                        int xs = TextUtil.sin(angles[i] * 1000 / 360) * maxRadius
                                / 1000;
                        int ys = TextUtil.cos(angles[i] * 1000 / 360) * maxRadius
                                / 1000;
                        mapList[i].setPosition(target.x + xs, target.y + ys);

                        angles[i] += speed;
                        if (speed > 0) {
                            if (angles[i] >= 360)
                                angles[i] -= 360;
                        } else {
                            if (angles[i] <= 0)
                                angles[i] += 360;
                        }
                    }
                }
                break;
            case 7:
                if (mapList[0] != null) {
                    // Unlike kind 1, every enemy inside the square whose kind is not 4 is pulled
                    // each tick, in 6 pixel steps per axis through gameScene.moveWithCollision,
                    // after resetFacing(false) is called on it.
                    for (int i = 0; i < GameScene.enemies.size(); i++) {
                        Monster enemy = (Monster) GameScene.enemies.elementAt(i);
                        if ((enemy.kind != 4)
                                && (enemy.x < mapList[0].x + maxRadius)
                                && (enemy.x > mapList[0].x - maxRadius)
                                && (enemy.y - 20 > mapList[0].y - 20 - maxRadius)
                                && enemy.y - 20 < mapList[0].y - 20 + maxRadius) {
                            enemy.actionTicks = 0;
                            enemy.frameTick = 0;
                            enemy.resetFacing(false);
                            if (enemy.x > mapList[0].x + 10) {
                                gameScene.moveWithCollision(enemy, -6, 0,
                                        false);
                            } else if (enemy.x < mapList[0].x - 10) {
                                gameScene.moveWithCollision(enemy, 6, 0,
                                        false);
                            }
                            if (enemy.y > mapList[0].y + 10) {
                                gameScene.moveWithCollision(enemy, 0, -6,
                                        false);
                            } else if (enemy.y < mapList[0].y - 10) {
                                gameScene.moveWithCollision(enemy, 0, 6,
                                        false);
                            }
                        }
                    }
                }
                break;
            case 10:
                // Starts a scene flash on the first tick, ending one scene tick later.
                if (ticks == 1) {
                    GameScene.flashOn = true;
                    GameScene.flashEnd = GameScene.tickCount + 1;
                    GameScene.flashColor = 16777215;
                }
                break;
            case 12:
                // Until ticks reaches duration the instances stay on their ring, playing frames[0]
                // and then looping frames[1]. At duration the view offset is set once; after it
                // they orbit the fixed centre while maxRadius shrinks by 3 per tick, so they
                // spiral inward.
                if (ticks == duration) {
                    GameScene.setViewOffset(2, 1, 0);
                }
                if (ticks > duration) {
                    for (int i = 0; i < count; i++) {
                        if (mapList[i] != null
                                && actionIndex[i] != frames.length - 1) {
                            int xs = TextUtil.sin(angles[i] * 1000 / 360)
                                    * maxRadius / 1000;
                            int ys = TextUtil.cos(angles[i] * 1000 / 360)
                                    * maxRadius / 1000;
                            mapList[i].setPosition(centreX + xs, centreY + ys);

                            angles[i] += speed;
                            if (speed > 0) {
                                if (angles[i] >= 360)
                                    angles[i] -= 360;
                            } else {
                                if (angles[i] <= 0)
                                    angles[i] += 360;
                            }
                        }
                    }
                    maxRadius -= 3;
                }
                break;
            case 15:
                // Each tick gives every instance a new sideways speed of TextUtil.randomInt(6),
                // negated on odd ticks, so the lines wobble across their path.
                for (int i = 0; i < count; i++) {
                    if (mapList[i] != null) {
                        byte rand = (byte) TextUtil.randomInt(6);
                        if (direction == 1) {
                            if (ticks % 2 == 0) {
                                mapList[i].velX = rand;
                            } else {
                                mapList[i].velX = (byte) -rand;
                            }
                        } else {
                            if (ticks % 2 == 0) {
                                mapList[i].velY = rand;
                            } else {
                                mapList[i].velY = (byte) -rand;
                            }
                        }

                    }

                }
                break;
            case 17:
            case 18:
            case 19:
                // With n = count / groupCount, each follower copies the position and remaining
                // delay of the instance n slots before it: the second layer sits 26 pixels above
                // the primaries, and each later layer 80 pixels above the one before. Layers run
                // in order, so each reads the layer already updated this tick. Example: a primary
                // at y 200 gives followers at 174 and 94.
                for (int i = count / groupCount; i < count * 2 / groupCount; i++) {
                    if (mapList[i] != null) {
                        mapList[i]
                                .setPosition(
                                        mapList[i - count / groupCount].x,
                                        (mapList[i - count / groupCount].y - 26));
                        delays[i] = delays[i - count / groupCount];
                    }
                }
                for (int i = count * 2 / groupCount; i < count; i++) {
                    if (mapList[i] != null) {
                        mapList[i]
                                .setPosition(
                                        mapList[i - count / groupCount].x,
                                        (mapList[i - count / groupCount].y - 80));
                        delays[i] = delays[i - count / groupCount];
                    }
                }
                break;
            case 20:
                // Leaders are instances frames.length - 1, 2 * frames.length - 1 and so on.
                // Integer division truncates, so the velocity becomes 0 once a leader is within 4
                // pixels of its target on both axes, and the loop below then removes it; a
                // retarget here changes targetX/targetY but not the velocity already set this
                // tick.
                for (int i = 0; i < count / frames.length; i++) {
                    if (mapList[i * frames.length + frames.length - 1] != null) {
                        // A leader covers a fifth of the remaining distance each frame. Once both
                        // steps are at most 5, it retargets to the first enemy that isOffScreen
                        // rejects.
                        mapList[i * frames.length + frames.length - 1].velX = (byte) ((mapList[i * frames.length
                                + frames.length - 1].targetX - mapList[i * frames.length + frames.length - 1].x) / 5);
                        mapList[i * frames.length + frames.length - 1].velY = (byte) ((mapList[i * frames.length
                                + frames.length - 1].targetY - mapList[i * frames.length + frames.length - 1].y) / 5);
                        if (Math.abs(mapList[i * frames.length + frames.length - 1].velX) <= 5
                                && (Math.abs(mapList[i * frames.length + frames.length - 1].velY) <= 5)) {
                            // 到达后转向新目标
                            for (int k = 0; k < GameScene.enemies.size(); k++) {
                                Monster enemy = (Monster) GameScene.enemies
                                        .elementAt(k);
                                if (enemy != null && !GameScene.isOffScreen(enemy)) {
                                    mapList[i * frames.length + frames.length - 1].targetX = enemy.x;
                                    mapList[i * frames.length + frames.length - 1].targetY = enemy.y;
                                    break;
                                }

                            }
                        }
                    }

                }
                break;
            case 22:
                // The second ring's radius starts growing once the first of its instances has no
                // delay left. The break stops at the first second-ring instance still waiting; all
                // of them share the delay of 15, so the whole second ring starts together.
                if (delays[count / 2] == 0) {
                    minRadius += 3;
                }
                for (int i = 0; i < count; i++) {
                    if (mapList[i] != null && actionIndex[i] != frames.length - 1) {
                        short nowMax = maxRadius;
                        int nowSpeed = speed;
                        if (i >= count / 2) {
                            if (delays[i] != 0) { // 延迟时间没到
                                break;
                            }
                            nowMax = minRadius;
                            nowSpeed = -speed + 5;
                        }
                        int xs = TextUtil.sin(angles[i] * 1000 / 360) * nowMax
                                / 1000;
                        int ys = TextUtil.cos(angles[i] * 1000 / 360) * nowMax
                                / 1000;
                        mapList[i].setPosition(target.x + xs, target.y + ys);

                        angles[i] += nowSpeed;
                        if (nowSpeed > 0) {
                            if (angles[i] >= 360)
                                angles[i] -= 360;
                        } else {
                            if (angles[i] <= 0)
                                angles[i] += 360;
                        }

                    }
                }
                maxRadius += 3;
                break;
            case 26:
                // Sets the view offset once, on the first tick.
                if (ticks == 1) {
                    GameScene.setViewOffset(1, 3, 1);
                }
                break;
            default:
                break;

        }
        // finished counts the ended instances. When it equals count, the effect moves to its next
        // stage or ends.
        int finished = 0;
        // Delayed instances are counted down and kept hidden; the rest advance a frame, become
        // visible and move by their velocity before the kind-specific sequencing below.
        for (int i = 0; i < count; i++) {
            if (mapList[i] == null) {
                finished++;
            } else if (delays[i] != 0) {
                delays[i]--;
                mapList[i].sprite.loaded = false;
            } else {
                mapList[i].advanceFrame();
                mapList[i].sprite.loaded = true;
                mapList[i].x += mapList[i].velX;
                mapList[i].y += mapList[i].velY;
                if (kind == 20) {
                    // 跟随同组的下一个
                    if (i % frames.length != frames.length - 1) {
                        // A follower copies the next instance in its chain, which has not moved
                        // yet this tick, so it trails one step behind. When that instance is gone
                        // the follower is removed too, so a chain empties one instance per tick
                        // from the leader back.
                        if (mapList[i + 1] == null) {
                            mapList[i] = null;
                        } else {
                            mapList[i].setPosition(mapList[i + 1].x,
                                    mapList[i + 1].y);
                        }
                    } else if (mapList[i].velX == 0 && mapList[i].velY == 0) {
                        mapList[i] = null;
                    }
                } else if (kind == 16) {
                    // A kind 16 instance falls on its first action until it reaches targetY, then
                    // plays frames[1] in place. After each impact cycle it either ends, once ticks
                    // is past duration, or returns to half a screen above targetY at the same x
                    // and falls again.
                    if (actionIndex[i] == 0) {
                        // 落到目标高度
                        if (mapList[i].y >= mapList[i].targetY) {
                            actionIndex[i]++;
                            mapList[i].setAnimation(frames[actionIndex[i]]);
                            mapList[i].velY = 0;
                        }
                    } else if (mapList[i].sprite.finishedCycle()) {

                        if (ticks > duration) {
                            mapList[i].sprite = null;
                            mapList[i] = null;
                        } else {
                            actionIndex[i]--;
                            mapList[i].y = (short) (mapList[i].targetY - GamePanel.screenHeight / 2); // 重置到屏外
                            mapList[i].setAnimation(frames[actionIndex[i]]);
                            mapList[i].velY = (byte) (TextUtil
                                    .randomInt(10) + speed);
                        }
                    }
                } else if (kind != 9 && kind != 25) {
                    // All kinds except 9, 16, 20 and 25 come here. Kind 12 before duration only
                    // loops frames[1] and skips the rest. The following checks only set the view
                    // offset: kind 21 while its last instance is below frame 3, kind 10 while any
                    // instance is below frame 2, kind 28 during its second action, and kinds 23
                    // and 30 while below frame 3.
                    if (kind == 12) {
                        if (ticks < duration) {
                            if (mapList[i].sprite.finishedCycle()) {
                                actionIndex[i] = 1;
                                mapList[i].setAnimation(frames[actionIndex[i]]);
                            }
                            continue;
                        }
                    } else if (kind != 23 && kind != 30) {
                        if (kind == 21) {
                            if (i == count - 1 && mapList[i].sprite.getFrame() < 3) {
                                GameScene.setViewOffset(1, 2, 0);
                            }
                        } else if (kind == 10) {
                            if (mapList[i].sprite.getFrame() < 2) {
                                GameScene.setViewOffset(1, 2, 0);
                            }
                        } else if (kind == 28 && (actionIndex[i] == 1)
                                && (mapList[i].sprite.getFrame() < 2)) {
                            GameScene.setViewOffset(1, 4, 0);
                        }
                    } else if (mapList[i].sprite.getFrame() < 3) {
                        GameScene.setViewOffset(1, 2, 0);
                    }
                    // After a cycle the view offset is set with shakeMode, except for kinds 2 and
                    // 12 (kind 2 does so on reaching its last action), and the instance takes its
                    // next action. Past the last action, kind 13 parks it hidden with the largest
                    // byte delay and counts it finished for this tick; other kinds restart from
                    // frames[0] while duration is nonzero and not yet passed, and are released
                    // otherwise.
                    if (mapList[i].sprite.finishedCycle()) {
                        if (kind != 2 && kind != 12) {
                            GameScene.setViewOffset(shakeMode, 2, 0);
                        }
                        actionIndex[i]++;
                        if (actionIndex[i] < frames.length) {
                            if (kind == 2 && (actionIndex[i] == frames.length - 1)) {
                                GameScene.setViewOffset(shakeMode, 2, 0);
                            }
                            mapList[i].setAnimation(frames[actionIndex[i]]);
                        } else if (kind == 13) {
                            delays[i] = 127;
                            finished++;
                        } else if (duration != 0 && ticks <= duration) {
                            actionIndex[i] = 0;
                            mapList[i].setAnimation(frames[0]);
                            if (kind != 23 && kind != 30) {
                                // On restart, kind 14 draws new random radii around its fixed
                                // centre, kind 6 picks a new jittered spot in the same grid cell,
                                // and kind 19 reseats its primaries on the full-screen grid
                                // whatever r is, while its followers return to altFrames[0]; kinds
                                // 23 and 30 instead step y by speed.
                                if (kind == 14) {
                                    int xs = TextUtil.sin(angles[i]
                                            * 1000 / 360)
                                            * TextUtil.randomRange(minRadius,
                                            maxRadius) / 1000;
                                    int ys = TextUtil.cos(angles[i]
                                            * 1000 / 360)
                                            * TextUtil.randomRange(minRadius,
                                            maxRadius) / 1000;
                                    mapList[i].setPosition(centreX + xs,
                                            centreY + ys);
                                } else if (kind == 6) {
                                    int r = TextUtil.randomRange(-40, 40);
                                    int areaX = 60;
                                    int areaY = 60;
                                    int areaWidth = GamePanel.screenWidth - 60;
                                    int areaHeight = GamePanel.screenHeight - 60;
                                    // As in setup, the target area is converted to screen space
                                    // because the camera is added back below.
                                    if (maxRadius != 0) {
                                        areaX = target.x - maxRadius - GameScene.camera.getScrollX();
                                        areaY = target.y - maxRadius - GameScene.camera.getScrollY();
                                        areaWidth = maxRadius * 2;
                                        areaHeight = maxRadius * 2;
                                    }
                                    mapList[i].setPosition(
                                            areaX + areaWidth / columns * (i % columns) + r
                                                    + GameScene.camera.getScrollX(),
                                            areaY + areaHeight / columns * (i / columns) + r
                                                    + GameScene.camera.getScrollY());
                                } else if (kind == 19) {
                                    if (i >= count / groupCount) {
                                        mapList[i].setAnimation(altFrames[0]);
                                    } else {
                                        int r = TextUtil.randomRange(-40, 40);
                                        mapList[i].setPosition(
                                                60 + (GamePanel.screenWidth - 60) / columns
                                                        * (i % columns) + r
                                                        + GameScene.camera.getScrollX(),
                                                60 + (GamePanel.screenHeight - 60) / columns
                                                        * (i / columns) + r
                                                        + GameScene.camera.getScrollY());
                                    }
                                }
                            } else {
                                mapList[i].y += speed;
                            }
                        } else {
                            // 时间结束后不再显示
                            releaseSprite(i);
                        }
                    }
                } else if (actionIndex[i] == 0) {
                    // Kinds 9 and 25: while on action 0 the instance falls until it reaches its
                    // landing height; it then sets the view offset, switches to frames[1] (kind 25
                    // may take altFrames[1] instead) and stops. Both arrays therefore need at
                    // least two entries.
                    if (mapList[i].y >= mapList[i].targetY) {
                        GameScene.setViewOffset(shakeMode, 2, 0);
                        actionIndex[i]++;
                        mapList[i].setAnimation(frames[actionIndex[i]]);
                        if (this.kind == 25 && TextUtil.randomInt(2) < 1) {
                            mapList[i].setAnimation(altFrames[actionIndex[i]]);
                        }
                        mapList[i].velX = 0;
                        mapList[i].velY = 0;
                    }
                } else if (mapList[i].sprite.finishedCycle()) {
                    // After an impact cycle the drop ends once ticks is past duration. Otherwise
                    // its landing point moves by TextUtil.randomRange(-20, 20) on each axis, a
                    // change that builds up over repeats, and it restarts half a screen above with
                    // new velocities, using randomInt(10) instead of randomInt(20) in its sideways
                    // speed.
                    if (ticks > duration) {
                        mapList[i].sprite = null;
                        mapList[i] = null;
                    } else {
                        actionIndex[i]--;
                        mapList[i].targetX += TextUtil.randomRange(-20, 20);
                        mapList[i].targetY += TextUtil.randomRange(-20, 20);
                        mapList[i].setPosition(mapList[i].targetX,
                                mapList[i].targetY - GamePanel.screenHeight / 2);
                        mapList[i].setAnimation(frames[actionIndex[i]]);
                        if (this.kind == 25 && TextUtil.randomInt(2) < 1) {
                            mapList[i].setAnimation(altFrames[actionIndex[i]]);
                        }
                        if (direction != 0) {
                            mapList[i].velX = (byte) (direction
                                    * (TextUtil.randomInt(10) + speed) / 2);
                        }
                        mapList[i].velY = (byte) (TextUtil
                                .randomInt(15) + speed);
                    }
                }
            }
        }
        // finished counts only instances that are null or were parked by kind 13 during this tick.
        // The kind 13 branch runs once, because afterwards frames is altFrames.
        if (finished == count) {
            if (kind == 13 && frames != altFrames) {
                // 第一段结束后，在敌人位置播放第二组动作
                frames = altFrames;
                // The second stage reuses the first instances, one per on-screen enemy in list
                // order, at that enemy's position with action index and delay reset to 0. Leftover
                // instances are released, and with no enemy found the effect ends. Returning here
                // keeps the effect running for the new stage.
                int found = 0;
                for (int i = 0; i < GameScene.enemies.size() && found < count; i++) {
                    Monster enemy = (Monster) GameScene.enemies.elementAt(i);
                    if (enemy != null && !GameScene.isOffScreen(enemy)) {
                        actionIndex[found] = 0;
                        delays[found] = 0;
                        mapList[found].setPosition(enemy.x, enemy.y);
                        mapList[found].sprite.setSequence(frames[0]);
                        found++;
                    }
                }
                for (int i = found; i < count; i++) {
                    mapList[i].sprite = null;
                    mapList[i] = null;
                }
                if (found == 0) {
                    active = false;

                }
                return;
            }
            // With a follow-up sprite, it is advanced each tick and the effect ends when it
            // finishes a cycle; without one the effect ends at once. In both cases setViewOffset
            // is called with mode 0 when the effect ends.
            if (effectSprite != null) {
                effectSprite.update();
                if (effectSprite.finishedCycle()) {
                    GameScene.setViewOffset(0, 2, 0);
                    active = false;

                }
            } else {
                GameScene.setViewOffset(0, 2, 0);
                active = false;

            }
        }
    }

    /**
     * effectSprite is redrawn first, even while inactive, at the screen position releaseSprite
     * gave it. Instances are drawn here only when depthSorted is false, converted from world to
     * screen by subtracting the camera scroll.
     */
    public void render(Graphics g) {
        if (effectSprite != null) {
            effectSprite.redraw();
        }
        if (!active || depthSorted) {
            return;
        }
        for (int i = 0; i < count; i++) {
            if (mapList[i] != null) {
                mapList[i].drawAt(mapList[i].x
                        - GameScene.camera.getScrollX(), mapList[i].y
                        - GameScene.camera.getScrollY());
            }
        }
    }

    /**
     * Returns the stored Integer for name, or defaultVal when the key is absent or params is null,
     * which it is outside setupEffect.
     */
    public int getParam(String name, int defaultVal) {
        if (params != null) {
            Object val = params.get(name);
            if (val != null)
                return ((Integer) val).intValue();
        }
        return defaultVal;
    }

    /**
     * Ends instance i. For kind 1 it first makes the follow-up sprite loaded at the instance's
     * screen position; for kind 12 only instance 0 does so, 30 pixels lower and with a view offset
     * set from shakeMode. Calling it for an instance that has already ended does nothing.
     */
    public void releaseSprite(int i) {
        if (mapList[i] != null) {
            if (kind == 1) {
                if (effectSprite != null) {
                    effectSprite.setPosition(mapList[i].x - GameScene.camera.getScrollX(),
                            mapList[i].y - GameScene.camera.getScrollY());
                    effectSprite.loaded = true;
                }
            } else if (kind == 12 && i == 0 && effectSprite != null) {
                GameScene.setViewOffset(shakeMode, 4, 0);
                effectSprite.setPosition(mapList[i].x - GameScene.camera.getScrollX(),
                        mapList[i].y - GameScene.camera.getScrollY() + 30);
                effectSprite.loaded = true;
            }
            mapList[i].sprite = null;
            mapList[i] = null;
        }
    }

}
