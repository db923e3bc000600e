/*
 * Runs the per-frame decisions of monsters against the shared static player, with each handler
 * branching first on monster.mode and then on monster.phase as a small state machine. frameTick,
 * frameIndex and attackRange serve as frame counters that pick when a phase ends or an attack
 * starts. One alignment test recurs throughout: the player counts as in a horizontal lane when
 * within battleRegionX in x and with close vertical midpoints, or in a vertical lane when within
 * battleRegionY and about half a sprite width in x. Static fields such as currentTask, animFrames,
 * bossAlive, autoMove and cameraFollow carry state between calls and between monsters.
 */
package unnamed;
import java.util.Vector;

// Per-state behaviour of monsters: waiting, chasing, attacking and dispatching by state.
public class GameScene extends GameLayer implements Updatable, Drawable {

    public static Camera camera;
    public static byte frameDelay = 10;
    public static Panel activeMenu;
    /**
     * Every handler reads this monster's x, y and height; vertical comparisons use y minus half
     * the height as the midpoint.
     */
    public static Monster player;

    public String sayText;
    public static boolean cleared;
    public static boolean paused;
    /**
     * Starts true and is cleared by the first death seen in updateBehavior, so that death handling
     * runs only once.
     */
    public static boolean cameraFollow = true;
    /**
     * updateBehavior clears it when a monster's health reaches zero and sets it when the mode 5
     * follow-up runs, which keeps that follow-up from repeating.
     */
    public static boolean bossAlive;
    public static boolean autoMove;
    public static boolean canMove = true;

    static short cameraX;
    static Vector effectSprites = null;
    static Vector effectQueue = new Vector();
    /**
     * Holds at most one SkillEffect at a time for updateBehavior; it is built when a cast starts,
     * cleared once it is no longer active, and cleared by resetState.
     */
    public static SkillEffect currentTask;

    private static String mapName;

    private static GameMap currentMap;
    public static Vector sprites = new Vector();
    public static Vector enemies = new Vector();
    private static Vector bullets = new Vector();
    private static Vector blockedList = new Vector();

    private static byte selectedIndex;
    public static byte patternIndex;
    public static byte attackPattern;
    public static byte actionTimer;
    /**
     * Lazily set to {4, 20} and indexed by monster.stage, so stage 0 loads skill 4 and stage 1
     * loads skill 20.
     */
    public static byte[] animFrames;
    /**
     * When false, dispatchState returns at once for every monster; resetState turns it back on.
     */
    public static boolean behaviorEnabled = true;
    public static boolean aiEnabled = true;
    static byte[][] mapGrid;
    public static Vector dropList = new Vector();

    public static short[] hitPoints;
    public short maxHp;
    public short hintY;

    private Vector blockedTiles = new Vector();
    private byte attackCooldown;

    private static short cursorTileX;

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
    private void updateChase(Monster monster, byte delta, int targetX, int targetY) {
        if (monster.mode == 5) {
            return;
        }
        if (monster.mode == 0) {
            if (monster.phase == 0) {
                monster.frameTick++;
                // If the player is hidden or out of range, the monster jitters within two units of
                // home. After more than 50 such frames it picks a new home and switches to phase
                // 1.
                if (player.hidden || monster.isOutOfRange(player.x, player.y, monster.moveRange, monster.stoneCount)) {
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
                    } else if (Math.abs(player.y - player.height / 2 - monster.y - monster.height / 2) < monster.battleRegionY && Math.abs(player.x - monster.x) < monster.spriteWidth / 2 + 2) {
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
                } else if (Math.abs(player.y - player.height / 2 - monster.y - monster.height / 2) < monster.battleRegionY && Math.abs(player.x - monster.x) < monster.spriteWidth / 2 + 2) {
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
    private void updateAttack(Monster monster, int delta, int targetX, int targetY) {
        if (monster.mode == 5) {
            return;
        }
        if (monster.mode == 0) {
            if (monster.phase == 0) {
                if (player.hidden || monster.isOutOfRange(player.x, player.y, monster.moveRange, monster.stoneCount)) {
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
    public void dispatchState(Monster monster, int state) {
        if (!behaviorEnabled) {
            return;
        }
        switch (state) {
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
     * Clears the fight-wide statics so that the next fight rebuilds animFrames and creates a fresh
     * SkillEffect. dropList is emptied in place rather than replaced.
     */
    private static void resetState() {
        animFrames = null;
        hitPoints = null;
        currentTask = null;
        patternIndex = 0;
        behaviorEnabled = true;
        mapGrid = null;
        dropList.removeAllElements();
        actionTimer = 0;
        attackPattern = 0;
    }

    /**
     * Despite its name, attackRange serves here as a count of calls since the last attack: it is
     * incremented every call, zeroed when an attack starts, and set to 70 after a skill. Modes
     * 0 and 1 approach and decide, mode 3 casts a skill, and mode 5 runs the death follow-up.
     * Mode 2 gets only the health check at the end.
     */
    private void updateBehavior(Monster monster) {
        if (monster.mode == 0 || monster.mode == 1) {
            if (!player.hidden && !monster.isOutOfRange(player.x, player.y, monster.moveRange, monster.stoneCount)) {
                monster.frameTick++;
                boolean attacking = false;
                if (Math.abs(player.x - monster.x) < monster.battleRegionX && Math.abs(player.y - player.height / 2 - (monster.y - monster.height / 2)) < monster.height / 2 + 2) {
                    if (monster.x - player.x <= 0) {
                        monster.direction = 3;
                    } else if (monster.x - player.x > 0) {
                        monster.direction = 2;
                    }
                    // Alignment only triggers an attack once frameTick has reached
                    // Monster.defaultSpeed.
                    if (monster.frameTick >= Monster.defaultSpeed) {
                        attacking = true;
                    }
                } else if (Math.abs(player.y - player.height / 2 - monster.y - monster.height / 2) < monster.battleRegionY && Math.abs(player.x - monster.x) < monster.spriteWidth / 2 + 2) {
                    if (monster.y - player.y <= 0) {
                        monster.direction = 1;
                    } else if (monster.y - player.y > 0) {
                        monster.direction = 0;
                    }
                    if (monster.frameTick >= Monster.defaultSpeed) {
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
                    monster.attackRange = 0;
                } else if (monster.attackRange > 20) {
                    moveMonsterTowards(monster, player.x, player.y);
                    if (monster.attackRange > 30 && (Math.abs(player.y - player.height / 2 - (monster.y - monster.height / 2)) < monster.height / 2 + 2 || Math.abs(player.x - monster.x) < monster.spriteWidth / 2 + 2) && monster.attackRange % 5 == 0 && TextUtil.randomInt(10) < 4) {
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
                        monster.attackRange = 0;
                    }
                }
            } else if (monster.attackRange < 30) {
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
                monster.attackRange = 0;
            }
            // This runs after any zeroing above, so the count reads 1 on the call after an attack
            // starts.
            monster.attackRange++;
        } else if (monster.mode != 2) {
            if (monster.mode == 3) {
                if (animFrames == null) {
                    animFrames = new byte[]{4, 20};
                }
                if (monster.phase == 0) {
                    // The shared effect is created on the first wind-up frame and loaded with the
                    // skill picked by stage. Later frames reuse it, since it is no longer null.
                    if (currentTask == null) {
                        currentTask = new SkillEffect(this, monster);
                        currentTask.loadSkill(animFrames[monster.stage]);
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
                    monster.attackRange = 70;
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

}
