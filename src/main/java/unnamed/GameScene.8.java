/*
 * Runs the per-tick behaviour of three kinds of boss monster and draws a loading screen. updateAi,
 * updateRanged and updateMelee are state machines keyed on monster.mode and monster.subState. They
 * share the static fields patternIndex, mapGrid, actionTimer, bossAlive and currentTask, so they
 * coordinate through that shared state rather than through return values. Every variant handles
 * death the same way: health at or below zero sets mode 5, clears effectSprites and pauses the
 * player. A later tick then runs the handoff once, when GamePanel.playerControllable is false and
 * bossAlive is still false. Attack effects are queued through addEffect onto dropList, and paint
 * steps the loading phase while showing a tip and a progress bar.
 */
package unnamed;

import basic.BeginMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameScene extends GameLayer implements Tickable, Drawable {
    public static Camera camera;
    private static short resetTimer;
    private static Combatant currentMap;
    public static CollisionShape activeMenu;
    public static Monster player;
    public static Vector enemies = new Vector();
    private static Vector bullets = new Vector();
    private static Vector emitters = new Vector();
    private static Vector items = new Vector();
    public static Vector sprites = new Vector();
    private static String lastMessage;
    private static short boxId;
    public static boolean autoMove;
    private static byte saveSlot;
    static short cameraY;
    static short cameraX;
    public static boolean active = true;
    public static boolean canMove = true;
    public String caption;
    static String lastText = "";
    public static boolean aiEnabled = true;
    public static boolean paused;
    public static CollisionShape dialog;
    public static int score;
    public static boolean cleared;
    private Vector blockedTiles = new Vector();
    static Vector effectSprites;
    /**
     * Column index into the active row of mapGrid. updateAi and updateRanged wrap it with a modulo
     * after each read, while updateMelee only increments it.
     */
    public static byte patternIndex;
    /**
     * Cooldown threshold for monster.frameTick: an action may start only once frameTick reaches
     * this value. It starts at 30, and updateRanged sets it to 40 on every mode-0 tick.
     */
    public byte moveSpeed = 30;
    /**
     * Selects which row of mapGrid updateRanged reads its attack stages from.
     */
    public static byte attackPattern;
    /**
     * Skill ids indexed by monster.stage, built on the first mode-3 tick for kind 3 or kind 4.
     * Because the field is static, whichever kind builds it first fixes the contents.
     */
    public static byte[] animFrames;
    /**
     * Latch for the death handoff: it is set true when the handoff runs, so the handoff happens
     * once. updateAi and updateRanged clear it on every mode-0 tick, and all three methods clear
     * it on death.
     */
    public static boolean bossAlive;
    /**
     * The skill updateAi is currently casting; it stays non-null until the skill reports itself
     * inactive.
     */
    public static SkillEffect currentTask;
    /**
     * When this exceeds 10 (or 5 in updateMelee), it is zeroed and the boss skips straight to its
     * next action.
     */
    public static byte actionTimer;
    /**
     * Attack-stage patterns, built lazily by whichever of updateAi or updateRanged runs first.
     * Each row is a cyclic sequence of stage numbers.
     */
    static byte[][] mapGrid;
    /**
     * Flat queue holding four entries per effect: the Sprite, then x, y and type as decimal
     * strings. Anything reading it must consume entries in groups of four.
     */
    public static Vector dropList = new Vector();
    /**
     * Ticks left before the hidden updateAi boss picks a reappear spot, seeded from
     * GameUtil.randomInt(30, 50).
     */
    public short rageTimer;
    /**
     * In updateAi subState 1, false means the vanish animation is playing and true means the
     * return animation is playing.
     */
    public boolean retreating;
    /**
     * Despite the name, the values are read as x,y pairs: entries 2i and 2i+1 give reappear spot
     * i, which makes 8 spots.
     */
    public static short[] hitPoints;
    /**
     * Chooses the loading step that paint runs: 1 calls applyLocalState and 2 calls
     * readServerPacket.
     */
    public byte phase;
    static String[] tips;
    static byte tipIndex;
    public static String tipPrefix = "\u63091\u952e";
    public short hintY;
    public static boolean drawHud;
    public static boolean mapLoaded;

    /**
     * kind selects the animation ids (3 or 4) and the skill table. Mode 0 cycles through subState
     * 0 (patrol and charge), 1 (vanish or return animation) and 2 (hidden countdown). Mode 3 casts
     * a skill, and mode 5 waits for the death handoff.
     */
    private void updateAi(Monster monster, int kind) {
        if (monster.mode == 0) {
            bossAlive = false;
            // Built on first use, because the subState 2 branch below indexes it.
            if (hitPoints == null) {
                hitPoints = new short[]{120, 95, 230, 110, 300, 150, 65, 170, 60, 300, 120, 210, 140, 300, 250, 300};
            }

            // Death is checked before any other mode-0 logic, so a dead boss never starts another
            // action.
            if (monster.health <= 0) {
                GamePanel.setCursorTarget(monster.x - camera.getScrollX(), monster.y - camera.getScrollY() - monster.sprite.getHeight() / 2);
                monster.mode = 5;
                effectSprites = null;
                bossAlive = false;
                autoMove = false;
                player.setPaused(true);
                monster.setAnimation(0);
                return;
            }

            if (actionTimer > 10) {
                actionTimer = 0;
                monster.subState = 1;
            }

            // attackRange counts ticks spent in subState 0. From 0 it passes 100 after 101 ticks,
            // which forces the vanish.
            if (monster.subState == 0) {
                monster.setAnimation(0);
                ++monster.attackRange;
                if (monster.attackRange > 100) {
                    monster.subState = 1;
                    monster.attackRange = 0;
                    return;
                }

                boolean moving = false;
                // When the player is inside the guard box, the boss faces the player, checking the
                // vertical axis first and then the horizontal. It also takes its next skill stage
                // from the pattern.
                if (!monster.isOutOfRange(player.x, player.y - player.height / 2, monster.guardWidth, monster.guardHeight)) {
                    if (mapGrid == null) {
                        mapGrid = new byte[][]{{1, 2, 2, 0, 3, 0}};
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

                    // Example: with patternIndex 3, stage becomes mapGrid[0][3] = 0 and
                    // patternIndex becomes 4. At index 5 it wraps back to 0.
                    monster.stage = mapGrid[0][patternIndex];
                    patternIndex = (byte) ((patternIndex + 1) % mapGrid[0].length);
                } else {
                    // Out of range, it wanders. Every 20 ticks a coin flip either returns early,
                    // leaving frameIndex at 20 or more so the flip is retried next tick, or picks
                    // a random direction and sets waitTime.
                    ++monster.frameIndex;
                    if (monster.frameIndex >= 20) {
                        if (GameUtil.randomInt(0, 100) > 50) {
                            return;
                        }

                        monster.frameIndex = 0;
                        monster.direction = (byte) GameUtil.randomInt(0, 3);
                        monster.waitTime = (byte) GameUtil.randomInt(6, 10);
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

                    if (monster.sprite.isFinished()) {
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

                    if (monster.sprite.isFinished()) {
                        retreating = true;
                        rageTimer = (short) GameUtil.randomInt(30, 50);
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
                    int spotIndex = GameUtil.randomIndex(hitPoints.length / 2);
                    // Example: spotIndex 2 gives targetX = hitPoints[4] = 230 plus or minus 10,
                    // and targetY = hitPoints[5] = 110 plus or minus 20.
                    int targetX = hitPoints[spotIndex * 2] + GameUtil.randomInt(-10, 10);
                    int targetY = hitPoints[spotIndex * 2 + 1] + GameUtil.randomInt(-20, 20);
                    monster.setTargetPos(targetX, targetY);
                    int tries = 0;

                    // A spot is accepted if it lies inside the screen padded by 20 on every side
                    // and the boss does not overlap the player. The loop tests at most 9 spots;
                    // the 10th is set without a test and is kept if the loop ends.
                    do {
                        if (GameUtil.rectOverlaps(targetX, targetY, 1, 1, camera.getScrollX() - 20, camera.getScrollY() - 20, GamePanel.screenWidth + 40, GamePanel.screenHeight + 40) && !overlaps((Combatant) monster, (Combatant) player)) {
                            return;
                        }

                        spotIndex = (spotIndex + 1) % (hitPoints.length / 2);
                        targetX = hitPoints[spotIndex * 2] + GameUtil.randomInt(-10, 10);
                        targetY = hitPoints[spotIndex * 2 + 1] + GameUtil.randomInt(-20, 20);
                        monster.setTargetPos(targetX, targetY);
                    } while (++tries <= hitPoints.length / 2);
                }
            }
        } else if (monster.mode != 2) {
            if (monster.mode == 3) {
                // Stage values in the updateAi pattern run from 0 to 3, which matches the four
                // entries here.
                if (animFrames == null) {
                    if (kind == 3) {
                        animFrames = new byte[]{15, 24, 26, 28};
                    } else if (kind == 4) {
                        animFrames = new byte[]{50, 51, 15, 5};
                    }
                }

                if (monster.subState == 0) {
                    // The skill is created once per cast. Example: kind 3 with stage 1 loads skill
                    // 24.
                    if (currentTask == null) {
                        currentTask = new SkillEffect(this, monster);
                        currentTask.loadSkill(animFrames[monster.stage]);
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
                    if (monster.sprite.isFinished()) {
                        monster.subState = 1;
                        addAction(currentTask);
                    }
                } else if (monster.subState == 1) {
                    if (monster.sprite.getAnimation() == 2) {
                        monster.setAnimation(0);
                    }

                    // attackRange is set to 70 rather than 0, so the next forced vanish in
                    // subState 0 comes after about 31 ticks instead of 101.
                    if (!currentTask.active) {
                        currentTask = null;
                        monster.subState = 0;
                        monster.mode = 0;
                        monster.attackRange = 70;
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
            Sprite effect = SpriteFactory.createSprite(name, file);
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
     * monster.facing is 0 or 7 and is added to every animation id, so each animation has a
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
                monster.frontSprite = null;
                autoMove = false;
                player.setPaused(true);
                monster.setAnimation(0 + monster.facing);
                return;
            }

            if (currentTask != null && !currentTask.active) {
                currentTask = null;
            }

            // Two rows of stages, chosen by attackPattern.
            if (mapGrid == null) {
                mapGrid = new byte[][]{{1, 1, 1, 2, 1, 1, 2}, {1, 1, 2, 0, 1, 2, 1, 0, 1}};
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
                    monster.facing = 0;
                    monster.setAnimation(0);
                    monster.direction = 2;
                } else if (monster.x + monster.width / 2 <= player.x) {
                    monster.facing = 7;
                    monster.setAnimation(7);
                    monster.direction = 3;
                } else {
                    monster.facing = 0;
                    monster.setAnimation(0);
                }

                if (monster.frameTick < moveSpeed) {
                    ++monster.frameTick;
                }

                ++monster.attackRange;
                // The player is close: once the cooldown is done, the boss attacks with the next
                // stage from the pattern.
                if (Math.abs(player.x - monster.x) < monster.guardWidth && Math.abs(player.y - monster.y) < monster.height) {
                    if (monster.frameTick >= moveSpeed) {
                        monster.setMode(2);
                        monster.stage = mapGrid[attackPattern][patternIndex];
                        patternIndex = (byte) ((patternIndex + 1) % mapGrid[attackPattern].length);
                    }
                } else if (monster.attackRange > 20) {
                    if (monster.attackRange > GameUtil.randomInt(50, 70)) {
                        monster.attackRange = 0;
                    }

                    if (monster.isOutOfRange(player.x, player.y - player.height / 2, monster.guardWidth, monster.guardHeight) && monster.frameTick >= moveSpeed) {
                        // When GameUtil.randomIndex(10) returns below 7 the boss vanishes;
                        // otherwise it fires the stage-2 attack from where it stands.
                        if (GameUtil.randomIndex(10) < 7) {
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
                if (monster.sprite.getAnimation() != 4 + monster.facing) {
                    monster.setAnimation(4 + monster.facing);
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
                    monster.setAnimation(3 + monster.facing);
                    monster.setMode(2);
                    // reappear beside the player, on the other side if that spot is blocked
                    int targetX = player.x + (monster.facing == 0 ? monster.width + player.width + 2 : -monster.width - player.width - 2);
                    short targetY = player.y;
                    if (isWalkable(targetX, targetY)) {
                        monster.setTargetPos(targetX, targetY);
                    } else {
                        monster.facing = (byte) (monster.facing == 0 ? 7 : 0);
                        monster.setTargetPos(player.x + (monster.facing == 0 ? monster.width + player.width + 2 : -monster.width - player.width - 2), targetY);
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
                    monster.setAnimation(monster.stage + monster.facing);
                    monster.frameTick = 0;
                    // From frame 11 of the attack, every third tick spawns an effect at the centre
                    // of hit box 1, jittered by up to 10 px horizontally and 5 px vertically.
                    if (monster.sprite.getFrame() > 10 && monster.frameIndex % 3 == 0) {
                        short[] box = monster.sprite.getBox(1);
                        if (box != null) {
                            addEffect(3, "sheAttack", "sheAttack", monster.x + box[0] + box[2] / 2 + GameUtil.randomInt(-10, 10), monster.y + box[1] + box[3] / 2 + GameUtil.randomInt(-5, 5), 0, 1);
                        }
                    }
                }

                if (monster.sprite.isFinished()) {
                    monster.setMode(0);
                    if (monster.stage > 0) {
                    }
                }
            } else if (monster.mode == 5 && !GamePanel.playerControllable && !bossAlive) {
                autoMove = true;
                monster.setAnimation(5 + monster.facing);
                monster.state = 1;
                bossAlive = true;
                monster.backSprite = null;
                removeSprite((Combatant) monster);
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
                // Horizontal line-up test: the player is within guardWidth on x, and the vertical
                // centres are closer than the half-heights plus 2. Example: with heights 40 and
                // 30, the centres must be less than 37 apart.
                if (Math.abs(player.x - monster.x) < monster.guardWidth && Math.abs(player.y - player.height / 2 - (monster.y - monster.height / 2)) < monster.height / 2 + player.height / 2 + 2) {
                    if (monster.x - player.x <= 0) {
                        monster.direction = 3;
                    } else if (monster.x - player.x > 0) {
                        monster.direction = 2;
                    }

                    hasTarget = 1;
                }

                // Vertical line-up test, mirrored: within guardHeight on y, and horizontally
                // overlapping by width. If both tests pass, the vertical direction wins.
                if (Math.abs(player.y - monster.y) < monster.guardHeight && Math.abs(player.x - monster.x) < monster.width / 2 + player.width / 2) {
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
                    monster.attackRange = 0;
                    ++patternIndex;
                } else {
                    // A value of -1 means no walkable step exists on that axis.
                    byte dirX = -1;
                    byte dirY = -1;
                    // attackRange counts idle ticks here: the boss plans a move only after 10
                    // ticks without a target.
                    if (monster.attackRange > 10) {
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
                            monster.setPaused(false);
                        }

                        // Steps default to 15 and shrink to a fifth of the gap once the gap is
                        // under 70. Example: distX 40 gives stepX 8.
                        if (monster.mode == 1) {
                            monster.attackRange = 0;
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
                        ++monster.attackRange;
                    }

                    // On the last frame of each move, an effect is dropped 10 px beyond the boss's
                    // edge in the direction of travel.
                    if (monster.mode == 1 && monster.sprite.isLastFrame()) {
                        monster.setPaused(false);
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
            player.setPaused(true);
        }

    }

    // Loading screen: runs the current loading step, shows a tip and the progress bar.
    public void paint(Graphics graphics) {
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
                    readServerPacket();
                    ++stateTime;
                    break;
            }
        }

        // Built once, starting at a random tip.
        if (tips == null) {
            tips = new String[]{"更换武器打怪才能更轻松", "适当的进行技能升级能使你所向睥睨", "全新的换装系统给你更炫的不同武器体验", "合理的属性分配才能使你攻防俱佳", tipPrefix + "驾驭法宝，给你腾云驾雾的爽快体验", "选择一套好的防具可以使你免去很多灭顶之灾", "不同类型的怪物需要采取不同的对策才能战胜", "密境中的怪物经验很高，持续的挑战怪物头目有更大的几率获得装备", "杀死低于自己级别的怪获得经验将减少", "勤奋提高自己的级别才是挑战怪物头目的必要条件"};
            tipIndex = (byte) GameUtil.randomIndex(tips.length);
        }

        GameUtil.drawText(tips[tipIndex], 20, GamePanel.screenHeight / 2 - 30, GamePanel.screenWidth - 40, 20, 16777215);
        // When stateTime reaches 12, loading finishes: the tip advances, Monster.enemyDb and
        // GameUtil are reset, stateTime is clamped to 11, state becomes 1 and any open dialog is
        // closed.
        if (stateTime >= 12) {
            if (tips != null) {
                tipIndex = (byte) ((tipIndex + 1) % tips.length);
            }

            Monster.enemyDb = null;
            GameUtil.reset();
            stateTime = 11;
            state = 1;
            if (dialog != null) {
                dialog.close(true);
                dialog = null;
            }

        }

        SpriteFactory.drawIcon(157, GamePanel.screenWidth / 2, GamePanel.screenHeight - 10, 33);
        // The bar width is stateTime times 10, starting 55 px left of centre. At stateTime 11 it
        // spans 110 px, centred on the screen.
        SpriteFactory.drawBar((byte) 1, GamePanel.screenWidth / 2 - 55, GamePanel.screenHeight - 18, stateTime * 10, 2, true, 20, 5497087, 2000);
        SpriteFactory.drawLine(GamePanel.screenWidth / 2 - 55, GamePanel.screenHeight - 18, GamePanel.screenWidth / 2 - 55 + stateTime * 10, GamePanel.screenHeight - 18, 20, 1934065, 2000);
        // The label is stateTime * 9 + 1 percent: 0 shows 1% and 11 shows 100%.
        GameUtil.drawLabel(0, (new StringBuffer()).append("").append(stateTime * 9 + 1).append("%").toString(), GamePanel.screenWidth / 2 + 10, GamePanel.screenHeight - 30, 2000);
    }

}
