/*
 * Models one combat character. loadEnemy or loadActor fills its stats from a game database, and
 * update advances it each tick, dispatching on mode to approach, chargeAttack, knockBack,
 * moveAround, a skill-effect wait or a queued transition. draw paints its sprites, floating
 * numbers and glows. For enemies, death runs mode 5 into moveAround, which calls dropLoot and sets
 * state 1, then state 2, where the monster may respawn at home. enemyType 0, which loadActor
 * leaves unset, gets a paid-revive prompt or a menu or save reload instead. Counters such as
 * frameIndex and endTimer are reused by several modes.
 */
package unnamed;

import java.util.Vector;

public final class Monster extends Npc {
    /**
     * When set, knockBack plays the stun sequence with extra repeats instead of sliding; it is
     * cleared when that animation finishes its cycle.
     */
    public boolean stunned;
    /**
     * Turns a knock-back into a fall: knockBack sends the monster to mode 5, where moveAround
     * slides it 2 pixels on frames 0 and 1 while endTimer is below 2, and enemyType 0 then stays
     * down for 51 more ticks before standing.
     */
    public boolean knockedDown;
    /**
     * Target mode for the mode-8 transition: update plays sequence 21 when it is 0 and 20 when it
     * is 1, then switches mode to it on the last frame.
     */
    public byte queuedAction = 0;
    /**
     * Life state: 0 runs the full update, 1 counts endTimer after the death animation while draw
     * blinks the body, and 2 hides the body until a respawn.
     */
    public byte state = 0;
    public byte behavior;
    /**
     * Status effect: 1 deals 10 damage every tenth tick and 2 pins mode 1 back to 0. Both end when
     * specialTimer passes its limit, and both show statusSprite in draw.
     */
    public byte specialMode;
    public byte specialTimer;
    /**
     * Tick counter shared by the death states, the knocked-down hold in moveAround and the respawn
     * wait.
     */
    public short endTimer;
    /**
     * Respawns left. The default -1 never reaches 0, so the monster respawns without limit, and 0
     * never respawns. A positive count is decremented on each respawn check that passes.
     */
    public byte reviveCount = -1;
    /**
     * Ticks spent in state 2 before a respawn, shared by every monster.
     */
    public static short respawnDelay = 200;
    public boolean canMove = false;
    /**
     * While positive, update decrements it each tick and keeps vulnerable false, e.g. a cooldown
     * of 5 gives five ticks without vulnerability.
     */
    public int cooldown;
    /**
     * Layer sprite that setAnimation keeps on the body's sequence, except for enemyType 3.
     */
    public Sprite topSprite;
    public Sprite backSprite;
    public boolean vulnerable;
    /**
     * Behaviour class read from the enemy record. 0 is also what loadActor leaves, and that value
     * selects the revive and menu path in update and moveAround.
     */
    public byte enemyType = 0;
    public short survivalTime = 20;
    public static byte attackDelay = 30;
    /**
     * Together with beatDivisor, holds enemyType 1 and 2 attacks on frame 1 while beatCounter /
     * beatDivisor is 0, e.g. beatCounter 0 to 6 with the default divisor 7.
     */
    public byte beatCounter = 20;
    public boolean waiting = false;
    public boolean locked;
    /**
     * Stage counter reused by knockBack for stun repeats, approach for combo chaining and
     * chargeAttack for charge stages. knockBack and approach reset it to 0 when their cycle ends,
     * while chargeAttack advances it.
     */
    public byte frameIndex;
    /**
     * Current hit of enemyType 0's three-hit combo, 0 to 2, added to the per-direction base
     * sequence in approach.
     */
    public byte comboIndex;
    /**
     * Set by loadEnemy to the record value times 16, e.g. 5 gives 80, and overwritten by several
     * enemy types.
     */
    public short moveRange = 100;
    public short moveRangeY = 100;
    /**
     * Region sizes that loadEnemy sets per type and that update resets from facing for some types.
     */
    public short battleRegionX = 70;
    public short battleRegionY = 70;
    public byte variant = 0;
    public byte stage = 0;
    public byte beatDivisor = 7;
    public byte returnAction;
    public byte attackAction;
    public byte extraAction;
    /**
     * Replaced by the record's name in loadEnemy and in loadActor.
     */
    public String displayName = "\u7279\u6960\u79d1\u65af";
    public short level = 1;
    /**
     * For enemies, the reward paid out in dropLoot; for the actor, the progress toward
     * experienceToNextLevel.
     */
    public int experience;
    public short maxHealth;
    public short maxEnergy;
    public short health;
    public short energy;
    public short minHp;
    public short defense;
    public short agility;
    public short attackGrowth;
    public short defenseGrowth;
    public short healthGrowth;
    public short energyGrowth;
    public short attackBase;
    /**
     * Running total of agility points; its remainder modulo 3 decides when growAgility awards the
     * next point.
     */
    public short agilityPoints;
    /**
     * Parallel vectors: entry i of floatingTextData holds the motion state of text i.
     * drawFloatingTexts sets both to null when they are empty, and addFloatingText recreates them.
     */
    public Vector floatingTexts = new Vector<>();
    public Vector floatingTextData = new Vector<>();
    /**
     * Sprite height taken at load, used to place floating texts and the status sprite above the
     * body.
     */
    public short spriteHeight;
    public short goldDrop;
    /**
     * Candidate item ids; dropLoot rolls each one on its own against physicDropChance.
     */
    public byte[] physicDrops;
    public byte weaponDrop;
    public byte recoveryDrop;
    public short missionDrop;
    public short goldDropChance;
    public short physicDropChance;
    public short weaponDropChance;
    public short recoveryDropChance;
    public short missionDropChance;
    public short headDrop;
    public short headDropChance;
    public short shoesDrop;
    public short shoesDropChance;
    public short specialSkill;
    /**
     * Level ceiling shared by all monsters; gainExperience, tryLevelUp, levelUp and levelUpTo all
     * stop at it.
     */
    public static short maxLevel = 60;
    /**
     * Optional second ceiling checked by tryLevelUp; 0 means none.
     */
    public static short capLevel = 0;
    public short mark;
    /**
     * Non-null while the level-up animation plays. draw advances it and clears it when the
     * animation ends or the mode leaves 7.
     */
    public Sprite levelUpSprite;
    /**
     * Glow size for the level-up effect. It starts at -2, and draw paints the glow only once it
     * reaches 2.
     */
    public byte glowRadius;
    public Sprite markerSprite;
    /**
     * Item id that replaces normal loot; -1 means none, and setWarningType sets it.
     */
    public byte markedDrop = -1;
    public Sprite chargeSprite;
    public Sprite flySprite;
    public Sprite hitSprite;
    public Sprite statusSprite;
    /**
     * Enemy database cached for all monsters after the first loadEnemy call.
     */
    public static ResourceTable noteData;
    /**
     * True once the paid revive is accepted, so the revive restores only a third of maxHealth.
     */
    boolean paidRevive = false;
    /**
     * Price computed in moveAround and deducted in update when the revive is accepted.
     */
    static int revivePrice;
    /**
     * Multiplier applied to experience, drop chances and gold in dropLoot.
     */
    public static byte rewardMultiple = 1;
    /**
     * Per-frame slide distances for knockBack and for type 0 attacks, indexed by the sprite frame
     * clamped to 5. approach replaces slideSteps with zeros when an attack ends.
     */
    public short[] knockBackSteps = new short[6];
    public short[] slideSteps = new short[6];
    /**
     * Set by tryLevelUp. update starts the level-up animation when it sees the flag outside modes
     * 3 and 7, and draw clears it.
     */
    public boolean levelUpPending;
    /**
     * While true, update lowers flyOffset by 7 each tick down to 0, and draw paints the landing
     * glow.
     */
    public boolean landing;
    /**
     * Shared counter used by the flying bob in update and as the landing glow index in draw;
     * startFlying resets it.
     */
    public byte flyTick;
    public boolean flyHigh;
    /** Offset (0 or 7) that one boss adds to its animation sequences. */
    public byte facingOffset;
    public short defenseBonus;
    /**
     * Hides the body layers in draw while effects still show. playSkillEffect sets it, and mode 6
     * clears it after frame 6 of the skill sprite.
     */
    public boolean hidden;
    /**
     * When set, draw paints only this sprite after the floating texts and skips everything else.
     */
    public Sprite altSprite;
    public Sprite skillSprite;
    /**
     * Depth given to topSprite when alignBottom is set; draw sets it to y + 23 while flying high.
     */
    public short drawY;
    /**
     * Height above the feet at which the drop marker is drawn.
     */
    public short headHeight;
    public byte sizeA;
    public byte sizeB;
    /**
     * Set by startFlying so that topSprite sorts by drawY instead of y.
     */
    public boolean alignBottom;
    /**
     * Vertical offset added to topSprite and flySprite; startFlying sets it to 32.
     */
    public short flyOffset;
    /**
     * Set when a queued transition into mode 1 finishes.
     */
    public boolean waitFlag;
    public byte dieMode;
    /**
     * Counts how often the enemyType 0 charge swing reaches its last frame; knockBack resets it on
     * death.
     */
    public byte hitCount;
    public boolean spotted;
    public short statPoints;
    public short depth;
    public short luck;
    public short wisdom;
    public boolean attacking;
    public byte auxByte;
    public byte reserved;
    public byte burstCount;
    public boolean frozen;
    public Npc follower;
    public boolean hasTarget;
    public boolean hittable;
    public byte jumpCount;
    public boolean leaping;
    public Vector pendingHits;
    public byte nextAction;
    public Sprite overlaySprite;
    public byte phase;
    public byte phaseLength;
    public boolean reachable;
    public boolean removed;
    public boolean repeat;
    public boolean retreating;
    public boolean returning;
    public Actor rider;
    public Skill[] skills;
    public short spriteWidth;
    public byte stunTicks;
    public byte stunTime;
    public byte subState;
    public byte waitTime;
    public byte frameTick;
    public byte actionTicks;
    public byte frontOffsetX;
    public byte frontOffsetY;

    /**
     * Starts facing direction 1, the same facing a respawn restores.
     */
    public Monster(GameScene scene) {
        super(scene);
        direction = 1;
    }

    /**
     * Fills stats, drops, sprite and geometry from the enemy.db record for id, and sets kind 5
     * where loadActor sets 3. Where a column holds a comma list, one entry is chosen at random, so
     * two monsters of the same id can differ in their drops and even in enemyType.
     */
    public void loadEnemy(int id) {
        kind = 5;
        this.id = (short) id;
        sizeA = 4;
        sizeB = 4;
        hitSprite = Painter.loadSprite("djxs", "djxs");
        if (noteData == null) {
            noteData = TextUtil.loadDatabase("/gamedb/enemy.db");
        }
        // The record is looked up with the id as text, and its fields are read by position from
        // index 1 to 29.
        String[] record = TextUtil.findRecord(noteData, "" + id);
        level = (short) Integer.parseInt(record[1]);
        displayName = record[2];
        maxHealth = (short) Integer.parseInt(record[3]);
        health = maxHealth;
        attack = (short) Integer.parseInt(record[4]);
        defense = (short) Integer.parseInt(record[5]);
        hitBonus = (short) Integer.parseInt(record[6]);
        agility = (short) Integer.parseInt(record[7]);
        critChance = (short) Integer.parseInt(record[8]);
        // Column 9 is a comma list of physic item ids, and every entry is kept as a candidate.
        String[] buffer = TextUtil.split(record[9], ',');
        physicDrops = new byte[buffer.length];
        for (int i = 0; i < physicDrops.length; i++) {
            physicDrops[i] = (byte) Integer.parseInt(buffer[i]);
        }
        physicDropChance = (short) Integer.parseInt(record[10]);
        // item id and drop chance share one random index
        buffer = TextUtil.split(record[11], ',');
        int index = TextUtil.randomInt(buffer.length);
        weaponDrop = (byte) Integer.parseInt(buffer[index]);
        weaponDropChance = (short) Integer.parseInt(TextUtil.split(record[12], ',')[index]);
        buffer = TextUtil.split(record[13], ',');
        index = TextUtil.randomInt(buffer.length);
        recoveryDrop = (byte) Integer.parseInt(buffer[index]);
        recoveryDropChance = (short) Integer.parseInt(TextUtil.split(record[14], ',')[index]);
        // Only one mission item is chosen, and its chance is a single value.
        buffer = TextUtil.split(record[15], ',');
        missionDrop = (short) Integer.parseInt(buffer[TextUtil.randomInt(buffer.length)]);
        missionDropChance = (short) Integer.parseInt(record[16]);
        goldDrop = (short) Integer.parseInt(record[17]);
        goldDropChance = (short) Integer.parseInt(record[18]);
        experience = (short) Integer.parseInt(record[19]);
        buffer = TextUtil.split(record[20], ',');
        index = TextUtil.randomInt(buffer.length);
        headDrop = (short) Integer.parseInt(buffer[index]);
        headDropChance = (short) Integer.parseInt(TextUtil.split(record[21], ',')[index]);
        // The shoes item and the shoes chance are picked with two separate random indices, unlike
        // the weapon, recovery and head pairs.
        buffer = TextUtil.split(record[22], ',');
        shoesDrop = (short) Integer.parseInt(buffer[TextUtil.randomInt(buffer.length)]);
        buffer = TextUtil.split(record[23], ',');
        shoesDropChance = (short) Integer.parseInt(buffer[TextUtil.randomInt(buffer.length)]);
        // The type itself may be a random pick; a type 3 pick marks the scene as holding a boss.
        buffer = TextUtil.split(record[24], ',');
        enemyType = (byte) Integer.parseInt(buffer[TextUtil.randomInt(buffer.length)]);
        if (enemyType == 3) {
            GameScene.hasBoss = true;
        }
        // spriteHeight is read once here and later positions the floating texts.
        sprite = Painter.loadSprite(record[25], record[26]);
        spriteHeight = (short) sprite.getHeight();
        // The column packs two digits: the units digit becomes variant and the tens digit
        // becomes stage, e.g. 23 gives variant 3 and stage 2.
        variant = (byte) (Integer.parseInt(record[27]) % 10);
        stage = (byte) (Integer.parseInt(record[27]) / 10);
        // Both size fields come from the same column.
        sizeA = (byte) Integer.parseInt(record[28]);
        sizeB = (byte) Integer.parseInt(record[28]);
        // The column value is scaled by 16 for both axes, e.g. 5 gives 80.
        int value = Integer.parseInt(record[29]);
        moveRange = (short) (value * 16);
        moveRangeY = (short) (value * 16);
        // Per-type size and battle region. Type 3 reads variant to choose among its variants,
        // and a type missing from the switch keeps the field defaults.
        switch (enemyType) {
            case 1:
                width = 20;
                height = 10;
                battleRegionX = 50;
                battleRegionY = 30;
                break;
            case 2:
                width = 20;
                height = 10;
                battleRegionX = 70;
                battleRegionY = 70;
                break;
            case 3:
                // With reviveCount 0, the state-2 check never respawns type 3.
                reviveCount = 0;
                if (variant == 1) {
                    width = 40;
                    height = 40;
                    battleRegionX = 60;
                    battleRegionY = 60;
                    sizeA = 15;
                    sizeB = 15;
                } else if (variant == 2) {
                    width = 50;
                    height = 30;
                    battleRegionX = 140;
                    battleRegionY = 140;
                } else if (variant == 3) {
                    battleRegionX = 140;
                    battleRegionY = 140;
                } else if (variant == 4) {
                    battleRegionX = 140;
                    battleRegionY = 120;
                } else if (variant == 5) {
                    moveRange = 140;
                    moveRangeY = 140;
                    width = 32;
                    height = 16;
                    battleRegionX = 60;
                    battleRegionY = 50;
                } else if (variant == 6) {
                    width = 20;
                    height = 10;
                    battleRegionX = 60;
                    battleRegionY = 40;
                }
                break;
            case 4:
                width = 20;
                height = 10;
                // reviveCount 1 lets state 2 spend it once, but the respawn block skips type 4, so
                // it stays down.
                reviveCount = 1;
                break;
            case 5:
                moveRange = 100;
                moveRangeY = 100;
                width = 20;
                height = 10;
                battleRegionX = 30;
                battleRegionY = 20;
                usesTerrain = false;
                break;
            case 6:
                moveRange = 100;
                moveRangeY = 100;
                width = 20;
                height = 10;
                battleRegionX = 30;
                battleRegionY = 20;
                break;
            case 7:
                moveRange = 50;
                moveRangeY = 40;
                width = 20;
                height = 10;
                battleRegionX = 50;
                battleRegionY = 40;
                break;
            case 8:
                moveRange = 80;
                moveRangeY = 60;
                width = 48;
                height = 24;
                battleRegionX = 60;
                battleRegionY = 50;
                break;
            case 9:
                moveRange = 100;
                moveRangeY = 100;
                width = 35;
                height = 15;
                battleRegionX = 60;
                battleRegionY = 40;
                collides = false;
                sizeA = 8;
                sizeB = 8;
                break;
            default:
                break;
        }
    }

    /**
     * Returns without change when there is no sprite, or prints the id and the request when the
     * sequence number is out of range. Otherwise the base class switches the sequence, and the top
     * and back layers follow, except for enemyType 3, whose layers keep their own.
     */
    public void setAnimation(int action) {
        if (sprite == null) {
            return;
        }

        if (action >= sprite.getSequenceCount()) {
            System.out.println(id + " playeraction  " + action);
            return;
        }
        super.setAnimation(action);
        if (enemyType != 3) {
            if (topSprite != null) {
                topSprite.setSequence(action);
            }
            if (backSprite != null) {
                backSprite.setSequence(action);
            }
        }
    }

    /**
     * Runs one tick. States 1 and 2 are handled first and usually return. Otherwise it refreshes
     * the facing-dependent hitbox, ticks the status effect and cooldown, starts a pending
     * level-up, advances the sprites, applies the flying bob and finally dispatches the per-mode
     * routine, so a mode routine sees this tick's vulnerability and frame.
     */
    public void update() {
        if (state == 1) {
            // For enemyType 0, the death tick is frozen while the note panel is up. While the
            // revive prompt shows, a tick advances only when one of two key codes is consumed.
            if (enemyType == 0) {
                if (GamePanel.hasLayer(GamePanel.notePanel)) {
                    return;
                }
                if (GamePanel.confirmShown) {
                    // Accepting marks the revive through canSave, calls resetFacing and deducts
                    // revivePrice.
                    if (KeyState.consume(262144)) {
                        MenuScreen2.canSave = true;
                        GamePanel.hideConfirm(true);
                        resetFacing(true);
                        // A paid revive deducts the price that moveAround stored in revivePrice.
                        Actor.addGold(-revivePrice);
                        paidRevive = true;
                    } else {
                        if (!KeyState.consume(524288)) {
                            return;
                        }
                        // Declining only hides the prompt. canSave stays false, so once endTimer
                        // passes 20 the load, event-log or menu path below runs.
                        GamePanel.hideConfirm(true);
                    }
                }
            }
            endTimer++;

            // endTimer starts at 0 when state 1 begins, so this fires on the 21st counted tick.
            if (endTimer > 20) {
                if (enemyType == 0) {
                    // Without a revive, a pending temp save is reloaded once, a paused scene
                    // starts the event log, and otherwise the menu opens; menuPending forces the
                    // menu.
                    if (!MenuScreen2.canSave) {
                        if (!MenuScreen2.menuPending) {
                            if (GameScene.tempSaved) {
                                GameScene.tempSaved = false;
                                this.scene.loadGame(GameScene.tempSlot);
                            } else if (GameScene.paused) {
                                this.scene.beginEventLog();
                            } else {
                                GamePanel.getInstance().showMenu();
                            }
                        } else {
                            GamePanel.getInstance().showMenu();
                        }
                    }

                    // Either way the actor returns to state 0 with retreat allowed again.
                    GameScene.allowRetreat = true;
                    this.cooldown = 10;
                    state = 0;
                } else {
                    state = 2;
                    endTimer = 0;
                }
            }

            // Enemies and an unrevived actor stop here. A revived actor goes on into the normal
            // update for the rest of state 1.
            if (enemyType != 0 || !MenuScreen2.canSave) {
                return;
            }
            // endTimer is 1 on the tick the prompt is accepted, so health is restored only once,
            // e.g. maxHealth 300 with a paid revive gives 100. Otherwise health and energy are
            // refilled, and skill 10 is attached to this monster when no skill effect is active.
            if (endTimer <= 1) {
                if (paidRevive) {
                    health = (short) (maxHealth / 3);
                } else {
                    health = maxHealth;
                    energy = maxEnergy;
                    if (GameScene.activeAction == null) {
                        GameScene.activeAction = new SkillEffect(this.scene, this);
                        GameScene.activeAction.loadSkill(10);
                        this.scene.addAction(GameScene.activeAction);
                    }
                }
            }
            // Held at 20 through the revive period; on the tick state returns to 0, this also
            // overrides the 10 set above.
            this.cooldown = 20;
        } else if (state == 2) {
            // respawn once the delay has passed and revives remain
            if (endTimer > respawnDelay && reviveCount != 0) {
                if (reviveCount > 0) {
                    reviveCount--;
                }
                // Type 4 uses up its revive without being reset, so it stays in state 2.
                if (enemyType != 4) {
                    health = maxHealth;
                    this.x = homeX;
                    this.y = homeY;
                    direction = 1;
                    // Type 1 reappears in mode 6 behind the cxdh effect, which keeps it hidden
                    // until the effect passes frame 6.
                    if (enemyType == 1) {
                        mode = 6;
                        playSkillEffect(Painter.loadSprite("/cxdh.sprite",
                                "/cxdh.png"));
                    } else {
                        resetFacing(true);
                    }
                    state = 0;
                    endTimer = 0;
                }
            } else {
                endTimer++;
            }
            return;
        }

        // For type 3 variant 1 and for type 9, the hitbox is recomputed each tick from facing:
        // directions 0 and 1 get one shape, 2 and 3 the other.
        if (enemyType == 3) {
            if (variant == 1) {
                if (direction < 2) {
                    this.width = 40;
                    height = 50;
                    battleRegionX = 40;
                    battleRegionY = 60;
                } else {
                    this.width = 64;
                    height = 32;
                    battleRegionX = 60;
                    battleRegionY = 40;
                }
            }
        } else if (enemyType == 9) {
            if (direction < 2) {
                this.width = 20;
                height = 30;
            } else {
                this.width = 35;
                height = 15;
            }
        }

        // Status 1 deals 10 damage at specialTimer 10, 20, 30, 40 and 50, 50 in all, and each hit
        // resets cooldown to 5; at 51 the status ends. A kill switches to mode 5.
        switch (specialMode) {
            case 1:
                specialTimer++;
                if (specialTimer % 10 == 0) {
                    changeHealth(-10);
                    addFloatingText(-10, false, false);
                    this.cooldown = 5;
                    vulnerable = false;
                    if (health <= 0) {
                        mode = 5;
                    }
                }
                if (specialTimer > 50) {
                    specialMode = 0;
                    specialTimer = 0;
                }
                break;
            // Status 2 lasts 37 ticks and knocks mode 1 back to 0 on each of them.
            case 2:
                if (mode == 1) {
                    mode = 0;
                }
                specialTimer++;
                if (specialTimer > 36) {
                    specialMode = 0;
                    specialTimer = 0;
                }
                break;
            default:
                break;
        }

        // vulnerable turns true only once cooldown is 0 and the monster is not flying high. While
        // flying, the counter keeps falling below 0.
        if (this.cooldown <= 0 && !flyHigh) {
            vulnerable = true;
        } else {
            this.cooldown--;
            vulnerable = false;
        }
        // Mode 7 blocks a restart and mode 3 delays it. Input and enemy updates stay off until
        // draw finishes the animation.
        if (levelUpPending && mode != 3 && mode != 7) {
            mode = 7;
            levelUpSprite = Painter.loadSprite("/shengji.sprite", "/shengji.png");
            glowRadius = -2;
            if (!flyHigh) {
                setAnimation(28);
            }
            GameScene.inputEnabled = false;
            GameScene.enemiesRun = false;
        }
        // Type 8 skips the base update while waitTicks is positive but still runs its mode
        // routine. Type 9 counts down and returns from update entirely until the count reaches 0.
        // Other types also advance their layer sprites.
        if (enemyType == 8) {
            if (waitTicks <= 0) {
                super.update();
            } else {
                waitTicks--;
            }
        } else if (enemyType == 9) {
            if (waitTicks > 0) {
                waitTicks--;
                if (waitTicks > 0) {
                    return;
                }
            }
            super.update();
        } else {
            if (topSprite != null) {
                topSprite.update();
            }
            if (backSprite != null) {
                backSprite.update();
            }
            super.update();
        }
        // Landing from 32 takes five ticks: 25, 18, 11, 4, then clamped to 0. High flight bobs up
        // one pixel on the second tick and down on the fourth, netting zero per cycle.
        if (landing) {
            flyOffset -= 7;
            if (flyOffset <= 0) {
                flyOffset = 0;
                landing = false;
            }
        } else if (flyHigh) {
            flyTick++;
            if (flyTick == 2) {
                flyOffset++;
            } else if (flyTick >= 4) {
                flyOffset--;
                flyTick = 0;
            }
        }
        switch (mode) {
            case 2:
                approach();
                break;
            case 3:
                chargeAttack();
                break;
            case 4:
                knockBack();
                break;
            case 5:
                moveAround();
                break;
            case 6: {
                // The spawn waits while the player, unless flying high, overlaps the monster's box
                // placed at homeY; the early return also skips setting cooldown.
                if (!GameScene.player.flyHigh) {
                    int x1 = this.x - this.width / 2;
                    int y1 = homeY - height;
                    int x2 = GameScene.player.x - GameScene.player.width / 2;
                    int y2 = GameScene.player.y - GameScene.player.height;
                    if (TextUtil.intersects(x1, y1, this.width, height, x2, y2,
                            GameScene.player.width, GameScene.player.height)) {
                        return;
                    }
                }
                // A cooldown of 1 keeps the monster invulnerable during the effect.
                this.cooldown = 1;
                if (skillSprite != null) {
                    skillSprite.update();
                    // For type 3 variant 2, the effect is never ended here.
                    if (enemyType == 3 && variant == 2) {
                        break;
                    }
                    if (skillSprite.finishedCycle()) {
                        resetFacing(true);
                        skillSprite = null;
                        break;
                    }
                    // The body reappears once the effect passes frame 6, before the effect itself
                    // ends.
                    if (skillSprite.getFrame() > 6 && sprite != null) {
                        hidden = false;
                    }
                }
                break;
            }
            case 8:
                // Mode 8 plays a transition, 21 toward mode 0 and 20 toward mode 1, and switches
                // mode on its last frame.
                if (queuedAction == 0) {
                    setAnimation(21);
                } else if (queuedAction == 1) {
                    setAnimation(20);
                }
                if (sprite.isLastFrame()) {
                    if (queuedAction == 0) {
                        resetFacing(true);
                    } else if (queuedAction == 1) {
                        waitFlag = true;
                    }
                    mode = queuedAction;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Requests a mode change through the mode-8 transition. Asking for the current mode does
     * nothing, so a transition is not restarted.
     */
    public void queueAction(int action) {
        if (mode != action) {
            mode = 8;
            queuedAction = (byte) action;
        }
    }

    /**
     * Runs the death or fall slide in mode 5. Type 3 other than variant 5 does nothing here, type
     * 4 just plays its last sequence, and the rest slide along the facing axis by a per-frame
     * step. On the last frame it drops loot and enters state 1, finishes a knock-down, or offers
     * the actor a revive.
     */
    private void moveAround() {
        if (enemyType == 3 && variant != 5) {
            return;
        }
        if (enemyType == 4) {
            setAnimation(sprite.getSequenceCount() - 1);
        } else {
            // The default slide is 6, 4, 3 and 2 pixels on frames 0 to 3, 15 in all, and type 8
            // slides 0. A frame past the table uses entry 5.
            int[] steps = {6, 4, 3, 2, 0, 0};
            if (enemyType == 8) {
                steps = new int[6];
            }
            int frame = sprite.getFrame();
            if (frame >= steps.length) {
                frame = 5;
            }
            int i = 0;
            // A knock-down slides 2 pixels on frames 0 and 1 while endTimer is below 2, then
            // stops.
            if (knockedDown) {
                if (endTimer < 2) {
                    steps = new int[]{2, 2, 0, 0, 0, 0};
                } else {
                    steps = new int[6];
                }
            }
            // dieMode is 0 here, so type 9 moves 6 pixels on every frame, against the sign used by
            // the other types.
            if (enemyType == 9) {
                dieMode = (byte) i;
                if (dieMode == 0) {
                    steps = new int[]{-6, -6, -6, -6, -6, -6};
                }
            }
            // Directions 0 and 1 move on y, and 2 and 3 move on x. Type 0 uses sequences 24 to 27,
            // and others use 16 to 19.
            if (direction == 1) {
                setAnimation(enemyType == 0 ? 24 : 16 + i);
                scene.moveWithCollision(this, 0, -steps[frame], true);
            } else if (direction == 0) {
                setAnimation(enemyType == 0 ? 26 : 18 + i);
                scene.moveWithCollision(this, 0, steps[frame], true);
            } else if (direction == 2) {
                setAnimation(enemyType == 0 ? 25 : 17 + i);
                scene.moveWithCollision(this, steps[frame], 0, true);
            } else if (direction == 3) {
                setAnimation(enemyType == 0 ? 27 : 19 + i);
                scene.moveWithCollision(this, -steps[frame], 0, true);
            }
        }
        if (sprite.isLastFrame()) {
            // Entering state 1 keeps update from calling this routine again during the death
            // states.
            if (enemyType != 0) {
                endTimer = 0;
                state = 1;
                dropLoot();
            } else if (knockedDown) {
                // A knocked-down actor stays on the last frame for 51 more ticks before standing.
                endTimer++;
                if (endTimer > 50) {
                    endTimer = 0;
                    resetFacing(true);
                    knockedDown = false;
                }
            } else {
                endTimer = 0;
                MenuScreen2.canSave = false;
                paidRevive = false;
                if (GameScene.allowRetreat) {
                    // The revive price grows by 200 every ten levels: level 1 costs 500, level 25
                    // costs 900 and level 60 costs 1500.
                    revivePrice = 500 + (level - 1) / 10 * 200;
                    if (Actor.bagGold >= revivePrice) {
                        GamePanel.showConfirm("是否消费\u201C" + revivePrice + "游戏币\u201D复活主角");
                    } else if (MenuScreen2.canBuy) {
                        // Short of gold, the actor is shown note 10 instead, if buying is enabled.
                        GamePanel.showNoteMenu();
                        MenuScreen2.startNote(10, -1);
                    }
                }

                // State 1 hands control to update's prompt handling.
                state = 1;
            }
        }
    }

    /**
     * Grants experience to the player, then spawns item actors that scatter from the monster's
     * position. Each drop compares a draw from randomInt(1000) with its chance scaled by the
     * multipliers.
     */
    private void dropLoot() {
        if (GameScene.demoMode) {
            return;
        }
        if (experience != 0) {
            // A cleared scene gives 20% more, e.g. 50 becomes 60. A player above the monster's
            // level instead gets the base value cut by 5% per level, with a minimum of 1: 50 with
            // a gap of 4 gives 40, and a gap of 20 or more gives 1.
            int gained = GameScene.cleared ? experience * 120 / 100 : experience;
            if (GameScene.player.level > level) {
                gained = Math.max(experience * (100 - (GameScene.player.level - level) * 5) / 100, 1);
            }
            // Flying high leaves a tenth, with a minimum of 1.
            if (GameScene.player.flyHigh) {
                gained = gained / 10 == 0 ? 1 : gained / 10;
            }
            // The multipliers apply both to the experience granted and to the message, which is
            // shown only below maxLevel.
            GameScene.player.gainExperience(gained * Actor.expMultiple * rewardMultiple);
            if (GameScene.player.level < maxLevel) {
                GameScene.addMessage("获得经验:" + gained * Actor.expMultiple * rewardMultiple);
            }
        }
        // Type 3 gives experience but no items.
        if (enemyType == 3) {
            return;
        }
        // A set markedDrop replaces all normal loot with that single marked item.
        if (markedDrop != -1) {
            // Negative ids other than -1 drop nothing and still skip normal loot.
            if (markedDrop >= 0) {
                Actor actor = Actor.createItem(3, markedDrop, 0);
                actor.setPosition(x, y);
                actor.direction = 3;
                actor.targetX = (short) (x + TextUtil.randomRange(6, 12));
                actor.targetY = (short) (y + TextUtil.randomRange(6, 12));
                actor.marked = true;
                // If the scattered target fails isWalkable, the drop lands on the monster's own
                // position.
                if (!GameScene.isWalkable(actor.targetX, actor.targetY)) {
                    actor.targetX = x;
                    actor.targetY = y;
                }
                GameScene.addSprite(actor);
            }
            return;
        }
        new Actor();
        // This draw result is discarded, but it still advances the random sequence before roll is
        // drawn.
        TextUtil.randomInt(1000);
        // This roll is used only by the mission drop.
        int roll = TextUtil.randomInt(1000);
        int bonus = 0;
        int size = GameScene.tasks.size();
        // a quest that needs this item raises its drop chance
        for (int i = 0; i < size; i++) {
            GameSaveData quest = (GameSaveData) GameScene.tasks.elementAt(i);
            if (quest.itemCount > 0) {
                for (int j = 0; j < quest.itemCount; j++) {
                    if (quest.itemIds[j] == missionDrop) {
                        // The quest bonus makes the total chance ten times the base
                        // missionDropChance. For example, 20/1000 becomes 200/1000.
                        bonus = missionDropChance * 9;
                        break;
                    }
                }
            }
        }
        // Every roll compares a roll drawn from 0..999 against a chance in thousandths, so a value of
        // 1000 or more always drops.
        if (missionDrop != 0 && roll < missionDropChance + bonus) {
            // Each item starts at the monster and is sent to a target offset by a range that
            // differs per item kind, so drops spread out instead of stacking.
            Actor actor = Actor.createItem(3, missionDrop, 0);
            actor.setPosition(x, y);
            actor.direction = 3;
            actor.targetX = (short) (x + TextUtil.randomRange(6, 12));
            actor.targetY = (short) (y + TextUtil.randomRange(6, 12));
            if (!GameScene.isWalkable(actor.targetX, actor.targetY)) {
                actor.targetX = x;
                actor.targetY = y;
            }
            if (markedDrop != -1) {
                actor.marked = true;
            }
            GameScene.addSprite(actor);
        }
        // Another discarded draw sits between the mission roll and the physic rolls.
        TextUtil.randomInt(1000);
        if (physicDrops != null) {
            for (int index = 0; index < physicDrops.length; index++) {
                // Chances scale with dropMultiple and rewardMultiple, e.g. 100 at multiples 2 and
                // 1 becomes 200, one in five.
                if (TextUtil.randomInt(1000) < physicDropChance * Actor.dropMultiple * rewardMultiple) {
                    Actor actor = Actor.createItem(2, physicDrops[index], 0);
                    actor.setPosition(x, y);
                    actor.direction = 2;
                    actor.targetX = (short) (x - TextUtil.randomRange(-8, 8));
                    actor.targetY = (short) (y + TextUtil.randomRange(6, 10));
                    if (!GameScene.isWalkable(actor.targetX, actor.targetY)) {
                        actor.targetX = x;
                        actor.targetY = y;
                    }
                    GameScene.addSprite(actor);
                }
            }
        }
        if (TextUtil.randomInt(1000) < goldDropChance * Actor.dropMultiple * rewardMultiple) {
            // The gold value scales with moneyMultiple and rewardMultiple and is passed as the
            // third argument of item kind 4.
            Actor actor = Actor.createItem(4, 0, goldDrop * Actor.moneyMultiple
                    * rewardMultiple);
            actor.setPosition(x, y);
            actor.direction = 2;
            actor.targetX = (short) (x + TextUtil.randomRange(-8, 8));
            actor.targetY = (short) (y + TextUtil.randomRange(1, 5));
            if (!GameScene.isWalkable(actor.targetX, actor.targetY)) {
                actor.targetX = x;
                actor.targetY = y;
            }
            GameScene.addSprite(actor);
        }
        roll = TextUtil.randomInt(1000);
        // An id of 0 means no weapon drop, and the same holds for the mission, recovery, head and
        // shoes drops.
        if (weaponDrop != 0
                && roll < weaponDropChance * Actor.dropMultiple * rewardMultiple) {
            Actor actor = Actor.createItem(0, weaponDrop, 0);
            actor.setPosition(x, y);
            actor.direction = 3;
            actor.targetX = (short) (x - TextUtil.randomRange(4, 12));
            actor.targetY = (short) (y + TextUtil.randomRange(10, 14));
            if (!GameScene.isWalkable(actor.targetX, actor.targetY)) {
                actor.targetX = x;
                actor.targetY = y;
            }
            GameScene.addSprite(actor);
        }
        // One roll is shared by the recovery, head and shoes drops, so their chances overlap
        // instead of being independent.
        roll = TextUtil.randomInt(1000);
        if (recoveryDrop != 0
                && roll < recoveryDropChance * Actor.dropMultiple * rewardMultiple) {
            Actor actor = Actor.createItem(1, recoveryDrop, 0);
            actor.setPosition(x, y);
            actor.direction = 3;
            actor.targetX = (short) (x + TextUtil.randomRange(0, 6));
            actor.targetY = (short) (y + TextUtil.randomRange(2, 8));
            if (!GameScene.isWalkable(actor.targetX, actor.targetY)) {
                actor.targetX = x;
                actor.targetY = y;
            }
            GameScene.addSprite(actor);
        }
        if (headDrop != 0
                && roll < headDropChance * Actor.dropMultiple * rewardMultiple) {
            Actor actor = Actor.createItem(7, headDrop, 0);
            actor.setPosition(x, y);
            actor.direction = 3;
            actor.targetX = (short) (x + TextUtil.randomRange(5, 12));
            actor.targetY = (short) (y + TextUtil.randomRange(2, 8));
            if (!GameScene.isWalkable(actor.targetX, actor.targetY)) {
                actor.targetX = x;
                actor.targetY = y;
            }
            GameScene.addSprite(actor);
        }
        if (shoesDrop != 0
                && roll < shoesDropChance * Actor.dropMultiple * rewardMultiple) {
            Actor actor = Actor.createItem(8, shoesDrop, 0);
            actor.setPosition(x, y);
            actor.direction = 3;
            actor.targetX = (short) (x + TextUtil.randomRange(-12, 0));
            actor.targetY = (short) (y + TextUtil.randomRange(2, 8));
            if (!GameScene.isWalkable(actor.targetX, actor.targetY)) {
                actor.targetX = x;
                actor.targetY = y;
            }
            GameScene.addSprite(actor);
        }
    }

    /**
     * Paints one frame at screen position x, y. Floating texts come first, so they show even while
     * the body is dead or replaced. The body layers then sort by y, adjusted by depthShift, and
     * the status, flight, charge, marker, level-up and landing effects follow on top. draw also
     * advances and ends the level-up animation, so that logic depends on draw being called.
     */
    public void draw(int x, int y) {
        drawFloatingTexts(x, y);
        // State 1 blinks the body by skipping odd endTimer values, and state 2 draws nothing but
        // the texts.
        if (state == 1) {
            if (endTimer % 2 == 1) {
                return;
            }
        } else if (state == 2) {
            return;
        }
        if (altSprite != null) {
            altSprite.drawAt(x, y);
            return;
        }
        if (skillSprite != null) {
            skillSprite.draw(x, y, 0, null);
        }

        // A depth one less than y is passed for type 0 when not facing 0, and for any monster in
        // mode 5.
        int depthShift = 0;
        if (enemyType == 0 && direction != 0) {
            depthShift = -1;
        } else if (mode == 5) {
            depthShift = -1;
        }
        if (flyHigh) {
            drawY = (short) (y + 23);
        }
        if (!hidden) {
            super.draw(x, y);
            if (topSprite != null) {
                if (alignBottom && enemyType != 3) {
                    topSprite.draw(x, y + flyOffset, drawY + depthShift, null);
                } else {
                    topSprite.draw(x, y + flyOffset, y + depthShift, null);
                }
            }
            if (backSprite != null) {
                backSprite.draw(x, y, y + depthShift, null);
            }
        }

        // statusSprite is loaded on first use. A dead monster drops its status, which also keeps
        // the switch below from using the cleared sprite.
        if (specialMode != 0) {
            if (statusSprite == null) {
                statusSprite = Painter.loadSprite("/passivity.sprite", "passivity");
            }

            if (health <= 0) {
                specialMode = 0;
                specialTimer = 0;
                statusSprite = null;
            }
        }

        switch (specialMode) {
            case 1:
                // Status 1 shows above the head at spriteHeight, and status 2 at the feet.
                statusSprite.setSequence(0);
                statusSprite.update();
                statusSprite.draw(x, y - spriteHeight, y, null);
                break;
            case 2:
                statusSprite.setSequence(1);
                statusSprite.update();
                statusSprite.drawAt(x, y);
                break;
            default:
                break;
        }
        if (flyHigh && flySprite != null) {
            flySprite.update();
            flySprite.draw(x, y + flyOffset, y + 20, null);
        }
        if (chargeSprite != null) {
            chargeSprite.update();
            chargeSprite.drawAt(x, y);
        }
        // The drop marker shows only while the monster is in state 0.
        if (state == 0 && markerSprite != null) {
            markerSprite.update();
            markerSprite.draw(x, y - headHeight - 2, y, null);
        }
        if (levelUpSprite != null) {
            // Leaving mode 7 cancels the effect and returns before the landing glow is drawn.
            if (mode != 7) {
                levelUpSprite = null;
                return;
            }

            // Playing the animation clears the pending flag, so update does not restart it.
            levelUpPending = false;
            levelUpSprite.update();

            TextUtil.log("\u4eba\u7269\u5347\u7ea7\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");
            // When the cycle ends, control returns: input and enemies resume, and task triggers
            // are checked at the new level.
            if (levelUpSprite.finishedCycle()) {
                TextUtil.log("\u4eba\u7269\u5347\u7ea7\u52a8\u753b\u7ed3\u675f\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");
                resetFacing(true);
                levelUpSprite = null;
                GameScene.inputEnabled = true;
                GameScene.enemiesRun = true;
                GameScene.checkTaskTrigger(level);
                return;
            }
            // Frames 0 to 2 lift the effect one pixel. Frames 3 to 6 grow glowRadius by 4 per
            // draw, so from -2 the glow first appears at 2; later frames shrink it by 4.
            int lift = 0;
            if (levelUpSprite.getFrame() > 6) {
                glowRadius -= 4;
            } else if (levelUpSprite.getFrame() >= 3) {
                glowRadius += 4;
                if (!flyHigh && topSprite != null) {
                    topSprite.setSequence(28);
                }
            } else {
                lift = -1;
            }
            int spriteY = y;
            if (flyHigh) {
                spriteY = y + 2;
            }
            // Six nested glows are drawn, radius plus 10 down to plus 1; the innermost uses
            // 0xffffff and passes true.
            if (glowRadius >= 2) {
                int glowY = y - 4;
                Painter.drawGlow((byte) 1, x, glowY, glowRadius + 10,
                        GamePanel.screenHeight, false, 33,
                        3235839, spriteY - 1);

                Painter.drawGlow((byte) 1, x, glowY, glowRadius + 8,
                        GamePanel.screenHeight, false, 33,
                        3247871, spriteY - 1);

                Painter.drawGlow((byte) 1, x, glowY, glowRadius + 6,
                        GamePanel.screenHeight, false, 33,
                        4305919, spriteY - 1);

                Painter.drawGlow((byte) 1, x, glowY, glowRadius + 4,
                        GamePanel.screenHeight, false, 33,
                        5363967, spriteY - 1);

                Painter.drawGlow((byte) 1, x, glowY, glowRadius + 2,
                        GamePanel.screenHeight, false, 33,
                        9568255, spriteY - 1);
                Painter.drawGlow((byte) 1, x, glowY, glowRadius + 1,
                        GamePanel.screenHeight, true, 33, 0xffffff,
                        spriteY - 1);
            }
            levelUpSprite.drawAt(x, spriteY + lift);
        }

        if (landing) {
            // The landing glow grows, then shrinks: size 16 with height 40, then 32, 16, 8 and 2
            // at screen height, staying at 2.
            short[] glowSizes = {16, 32, 16, 8, 2};
            short[] glowHeights = {40, GamePanel.screenHeight, GamePanel.screenHeight, GamePanel.screenHeight, GamePanel.screenHeight};
            // flyTick walks the five-entry tables and stops at index 4. An index past 4 would
            // overflow the arrays.
            short glowSize = glowSizes[flyTick];
            short glowHeight = glowHeights[flyTick];
            if (flyTick < 4) {
                flyTick++;
            }

            Painter.drawGlow((byte) 1, x, y - 8, glowSize + 8, glowHeight, true, 33, 3235839, y);
            Painter.drawGlow((byte) 1, x, y - 8, glowSize + 4, glowHeight, true, 33, 5363967, y);
            Painter.drawGlow((byte) 1, x, y - 8, glowSize, glowHeight, true, 33, 0xffffff, y);
        }
    }

    /**
     * Draws and animates every floating text, iterating from the end so that removing an entry
     * does not skip the next one. An entry whose data[3] is 6 or more is removed from both
     * vectors.
     */
    private void drawFloatingTexts(int x, int y) {
        if (floatingTexts != null) {
            if (floatingTexts.size() == 0) {
                floatingTexts = null;
                floatingTextData = null;
                return;
            }
            for (int i = floatingTexts.size() - 1; i >= 0; i--) {
                short[] data = (short[]) floatingTextData.elementAt(i);
                if (data[3] < 6) {
                    String s = (String) floatingTexts.elementAt(i);
                    // A "0" text shows hitSprite sequence 0 instead of a number and ends when that
                    // animation reaches its last frame. hitSprite is shared by all entries.
                    if (s.equals("0")) {
                        hitSprite.setSequence(0);
                        hitSprite.update();
                        hitSprite.draw(data[0] - GameScene.camera.getScrollX(),
                                y - spriteHeight - 10, 2000, null);
                        if (hitSprite.isLastFrame()) {
                            data[3] = 6;
                        }
                    } else if (s.startsWith("+")) {
                        // A gain rises: speed starts at -14 and grows by 1 each tick, so the text
                        // climbs 14 + 13 + ... + 1 = 105 pixels and ends when the speed reaches 0.
                        TextUtil.drawFloatingText(3, s, data[0] - GameScene.camera.getScrollX() - 12, data[1] - GameScene.camera.getScrollY(), 12, 15, 2000);
                        data[1] += data[2];
                        data[2]++;
                        if (data[2] == 0) {
                            data[3] = 6;
                        }
                    } else {
                        // A large text uses style 4 and adds hitSprite sequence 1 at the monster's
                        // screen position, spriteHeight above the feet.
                        if (data[6] == 1) {
                            TextUtil.drawFloatingText(4, s, data[0] - GameScene.camera.getScrollX(), data[1] - GameScene.camera.getScrollY(), 19, 19, 2000);

                            hitSprite.setSequence(1);
                            hitSprite.update();
                            hitSprite.draw(x, y - spriteHeight, 2000, null);
                        } else {
                            TextUtil.drawFloatingText(3, s, data[0] - GameScene.camera.getScrollX(), data[1] - GameScene.camera.getScrollY(), 12, 15, 2000);
                        }
                        // Damage bounces: speed starts at -14 and grows by 2, and once it reaches
                        // rebound + 1 the text bounces. The rebound is cut to a quarter the first
                        // time and to a half afterwards, giving 3, 1 and 0. After the third
                        // bounce, data[3] counts 3, 4, 5, 6 with the text still, then the entry is
                        // removed. Each bouncing tick also drifts x by data[5].
                        if (data[3] < 3) {
                            data[0] += data[5];
                            data[1] += data[2];
                            data[2] += 2;
                            if (data[2] >= data[4] + 1) {
                                if (data[3] == 0) {
                                    data[4] /= 4;
                                } else {
                                    data[4] /= 2;
                                }
                                data[3]++;
                                data[2] = (short) -data[4];
                            }
                        } else {
                            data[3]++;
                        }
                    }
                    floatingTextData.setElementAt(data, i);
                } else {
                    floatingTexts.removeElementAt(i);
                    floatingTextData.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Runs mode 4. Types 3 and 4 are never pushed: they die or return to mode 0 at once. Others
     * play a stun or slide by knockBackSteps. When the cycle ends, they die, fall into a
     * knock-down through mode 5, or call resetFacing.
     */
    private void knockBack() {
        if (enemyType == 4 || enemyType == 3) {
            if (health <= 0) {
                mode = 5;
            } else {
                setMode(0);
            }
            return;
        }
        if (stunned) {
            // Type 8 sets its stun sequence on the sprite directly, bypassing setAnimation's layer
            // sync; other types keep their current sequence.
            if (enemyType == 8) {
                if (direction == 1) {
                    sprite.setSequence(12);
                } else if (direction == 0) {
                    sprite.setSequence(14);
                } else if (direction == 2) {
                    sprite.setSequence(13);
                } else if (direction == 3) {
                    sprite.setSequence(15);
                }
            }
            // Repeats are set only on the first tick of the stunned animation, and frameIndex
            // is capped at 5 so it stays small.
            if (frameIndex == 0) {
                sprite.repeatsLeft = 3;
            }

            if (frameIndex < 5) {
                frameIndex++;
            }
        } else {
            // The slide uses knockBackSteps by frame, clamped to 5. Type 0 uses sequences 20 to
            // 23, and others use 12 to 15.
            int frame = sprite.getFrame();
            if (frame > 5) {
                frame = 5;
            }
            if (direction == 1) {
                setAnimation(enemyType == 0 ? 20 : 12);
                scene.moveWithCollision(this, 0, -knockBackSteps[frame], true);
            } else if (direction == 0) {
                setAnimation(enemyType == 0 ? 22 : 14);
                scene.moveWithCollision(this, 0, knockBackSteps[frame], true);
            } else if (direction == 2) {
                setAnimation(enemyType == 0 ? 21 : 13);
                scene.moveWithCollision(this, knockBackSteps[frame], 0, true);
            } else if (direction == 3) {
                setAnimation(enemyType == 0 ? 23 : 15);
                scene.moveWithCollision(this, -knockBackSteps[frame], 0, true);
            }
        }
        if (sprite.finishedCycle()) {
            frameIndex = 0;
            stunned = false;
            if (health <= 0) {
                knockedDown = false;
                mode = 5;
                hitCount = 0;
            } else if (knockedDown) {
                // endTimer is cleared so that moveAround's knock-down branch slides and holds from
                // the start.
                endTimer = 0;
                setMode(5);
            } else {
                resetFacing(true);
            }
        }
    }

    /**
     * Runs mode 2, the attack. Type 3 runs it only for variants 1 and 5, type 8 keeps its current
     * animation, and type 4 plays attackAction. Other types pick a per-direction attack sequence,
     * and type 0 also moves by slideSteps. At the end of the cycle, a type 0 combo may chain to
     * the next hit; otherwise the attack ends.
     */
    private void approach() {
        if (enemyType == 3 && variant != 1 && variant != 5) {
            return;
        }
        if (enemyType != 8) {
            if (enemyType == 4) {
                setAnimation(attackAction);
            } else {
                int frame = sprite.getFrame();
                if (frame > 5) {
                    frame = 5;
                }
                if (direction == 1) {
                    // Type 0's sequence is the direction's base (8, 14, 11 or 17) plus comboIndex,
                    // and other types use 8, 10, 9 or 11.
                    setAnimation(enemyType == 0 ? 8 + comboIndex : 8);
                    // The third hit shifts the body 6 pixels over frames 0 to 2 along the
                    // direction's axis, opposite to the slideSteps move.
                    if (comboIndex == 2) {
                        int[] push = {3, 2, 1, 0, 0, 0};
                        scene.moveWithCollision(this, 0, push[frame], false);
                    }
                    if (enemyType == 0) {
                        scene.moveWithCollision(this, 0, -slideSteps[frame], false);
                    }
                } else if (direction == 0) {
                    setAnimation(enemyType == 0 ? 14 + comboIndex : 10);
                    if (comboIndex == 2) {
                        int[] push = {-3, -2, -1, 0, 0, 0};
                        scene.moveWithCollision(this, 0, push[frame], false);
                    }
                    if (enemyType == 0) {
                        scene.moveWithCollision(this, 0, slideSteps[frame], false);
                    }
                } else if (direction == 2) {
                    setAnimation(enemyType == 0 ? 11 + comboIndex : 9);
                    if (comboIndex == 2) {
                        int[] push = {-3, -2, -1, 0, 0, 0};
                        scene.moveWithCollision(this, push[frame], 0, false);
                    }
                    if (enemyType == 0) {
                        scene.moveWithCollision(this, slideSteps[frame], 0, false);
                    }
                } else if (direction == 3) {
                    setAnimation(enemyType == 0 ? 17 + comboIndex : 11);
                    if (comboIndex == 2) {
                        int[] push = {3, 2, 1, 0, 0, 0};
                        scene.moveWithCollision(this, push[frame], 0, false);
                    }
                    if (enemyType == 0) {
                        scene.moveWithCollision(this, -slideSteps[frame], 0, false);
                    }
                }
            }
        }
        // The hold is applied after the sequence is set, so the body and its layers stay on frame
        // 1 during the hold.
        if ((enemyType == 1 || enemyType == 2) && beatCounter / beatDivisor == 0) {
            sprite.setFrame(1);
            if (topSprite != null) {
                topSprite.setFrame(1);
            }
            if (backSprite != null) {
                backSprite.setFrame(1);
            }
        }
        // Type 0 chains three attack stages. When the combo wraps it resets the stage through
        // comboIndex % 3, and other types end the action.
        if (sprite.finishedCycle()
                || comboIndex == 0
                && frameIndex >= sprite.getFrameCount() - 2) {
            // Reached at the cycle end or, because && binds before ||, early when comboIndex is 0
            // and frameIndex is within the last two frames. slideSteps is zeroed, so the next
            // attack slides only if new steps are assigned.
            slideSteps = new short[6];
            if (enemyType == 0 && frameIndex >= sprite.getFrameCount() - 2) {
                frameIndex = 0;
                // comboIndex steps 0, 1, 2, then back to 0.
                comboIndex = (byte) ((comboIndex + 1) % 3);
                if (direction == 1) {
                    setAnimation(8 + comboIndex);
                } else if (direction == 0) {
                    setAnimation(14 + comboIndex);
                } else if (direction == 2) {
                    setAnimation(11 + comboIndex);
                } else if (direction == 3) {
                    setAnimation(17 + comboIndex);
                }
            } else {
                if (enemyType != 4) {
                    resetFacing(true);
                } else {
                    // Type 4 returns to returnAction and mode 0 instead of calling resetFacing.
                    setAnimation(returnAction);
                    setMode(0);
                }
                comboIndex = 0;
                frameIndex = 0;
            }
        }
    }

    /**
     * Runs mode 3, a charged attack staged by frameIndex, which type 3 skips. At stage 0, type 0
     * holds its first frame until the charge effect ends, then adds GameScene.activeAction; at
     * stage 4 it plays sequences 28 to 31. Other types play sequences 20 to 23. The monster stays
     * invulnerable throughout.
     */
    private void chargeAttack() {
        if (enemyType == 3) {
            return;
        }
        if (enemyType == 0) {
            if (frameIndex == 0) {
                if (direction == 1) {
                    setAnimation(8);
                } else if (direction == 0) {
                    setAnimation(14);
                } else if (direction == 2) {
                    setAnimation(11);
                } else if (direction == 3) {
                    setAnimation(17);
                }

                // The charge effect loads once, while the body is on frame 0.
                if (sprite.getFrame() == 0 && chargeSprite == null) {
                    chargeSprite = Painter.loadSprite("/xgg.sprite", "xgg");
                    chargeSprite.setSequence(5);
                }
                if (chargeSprite != null) {
                    // Until the effect reaches its last frame, the body and layers are pinned to
                    // frame 0, so the swing starts only after the charge.
                    if (!chargeSprite.isLastFrame()) {
                        sprite.setFrame(0);
                        if (topSprite != null) {
                            topSprite.setFrame(0);
                        }
                        if (backSprite != null) {
                            backSprite.setFrame(0);
                        }
                    } else {
                        if (GameScene.activeAction != null) {
                            this.scene.addAction(GameScene.activeAction);
                        }
                        chargeSprite = null;
                    }
                }
                // hitCount grows each time the swing's last frame is reached.
                if (sprite.isLastFrame()) {
                    hitCount++;
                }
            } else if (frameIndex == 4) {
                if (direction == 1) {
                    setAnimation(28);
                } else if (direction == 0) {
                    setAnimation(30);
                } else if (direction == 2) {
                    setAnimation(29);
                } else if (direction == 3) {
                    setAnimation(31);
                }
            }
        } else if (direction == 1) {
            setAnimation(20);
        } else if (direction == 0) {
            setAnimation(22);
        } else if (direction == 2) {
            setAnimation(21);
        } else if (direction == 3) {
            setAnimation(23);
        }
        // Setting cooldown to 1 each tick keeps vulnerable false for the whole charge.
        cooldown = 1;
        vulnerable = false;
        // At each cycle end, stages 0 and 1 call resetFacing, stage 4 adds the active action
        // again, and the stage advances.
        if (sprite.finishedCycle()) {
            chargeSprite = null;
            if (frameIndex == 0) {
                resetFacing(true);
            } else if (frameIndex == 1) {
                resetFacing(true);
            } else if (frameIndex == 4) {
                this.scene.addAction(GameScene.activeAction);
            }
            // frameIndex is capped at 100 so the byte cannot wrap around to the stages 0 and 4
            // again.
            if (frameIndex < 100) {
                frameIndex++;
            }
        }
    }

    /**
     * topSprite is drawn with flyOffset and follows the body's sequence in setAnimation.
     */
    public void setFrontSprite(Sprite topSprite) {
        this.topSprite = topSprite;
    }

    public void setBackSprite(Sprite backSprite) {
        this.backSprite = backSprite;
    }

    /**
     * Checks alignment across the facing axis. Facing 0 or 1 compares x and passes when the
     * positions are at most half of both widths apart, e.g. widths 20 and 20 allow 20. Facing 2 or
     * 3 compares the vertical centers, taken as y minus half the height, against half of both
     * heights.
     */
    public boolean isInRange(GameMap actor) {
        if (direction < 2) {
            return Math.abs(actor.x - x) <= width / 2 + actor.width / 2;
        } else {
            return Math.abs((actor.y - actor.height / 2) - (y - height / 2)) <= height / 2
                    + actor.height / 2;
        }
    }

    /**
     * True when px is more than xRange from x, or py is more than yRange from the body's vertical
     * center; a distance equal to the range is still in range.
     */
    public boolean isOutOfRange(int px, int py, int xRange, int yRange) {
        return Math.abs(px - x) > xRange
                || Math.abs(py - (y - height / 2)) > yRange;
    }

    /**
     * Clamps hp to 0..maxHealth first, then raises it to minHp. A positive minHp therefore
     * keeps the actor from dropping to 0.
     */
    public void changeHealth(int amount) {
        health += amount;
        if (health < 0) {
            health = 0;
        } else if (health > maxHealth) {
            health = maxHealth;
        }
        health = (short) Math.max(minHp, health);
    }

    /**
     * Clamps energy to 0..maxEnergy; unlike changeHealth, there is no floor.
     */
    public void changeEnergy(int amount) {
        energy += amount;
        if (energy < 0) {
            energy = 0;
        } else if (energy > maxEnergy) {
            energy = maxEnergy;
        }
    }

    /**
     * Sets up the controllable actor from actor.db record 1: kind 3, level 1 and growth counters
     * reset, then stats read by column. The table is released and the cache cleared at once,
     * unlike the enemy table kept in noteData. A special skill is loaded only when column 12 is
     * not "0".
     */
    public void loadActor() {
        kind = 3;
        id = 1;
        level = 1;
        sizeA = 6;
        sizeB = 6;
        experience = 0;
        defense = 0;
        attackGrowth = 0;
        healthGrowth = 0;
        energyGrowth = 0;
        hitSprite = Painter.loadSprite("djxs", "djxs");
        ResourceTable table = TextUtil.loadDatabase("/gamedb/actor.db");
        String record[] = TextUtil.findRecord(table, "" + id);
        table.release();
        TextUtil.clearCache();
        maxHealth = (short) Integer.parseInt(record[1]);

        health = maxHealth;

        maxEnergy = (short) Integer.parseInt(record[2]);
        energy = maxEnergy;

        attack = (short) Integer.parseInt(record[3]);

        agility = (short) Integer.parseInt(record[4]);

        hitBonus = (short) Integer.parseInt(record[5]);

        critChance = (short) Integer.parseInt(record[6]);

        attackBase = (short) Integer.parseInt(record[7]);

        agilityPoints = (short) Integer.parseInt(record[8]);

        healthGrowth = (short) Integer.parseInt(record[9]);

        energyGrowth = (short) Integer.parseInt(record[10]);

        displayName = record[11];
        if (!record[12].equals("0")) {
            specialSkill = Painter.loadSpecial(record[12].trim());
        }
    }

    /**
     * At maxLevel the amount is discarded; tryLevelUp is still called and returns at once.
     */
    public void gainExperience(int amount) {
        if (level < maxLevel) {
            experience += amount;
        }
        tryLevelUp();
    }

    /**
     * Experience must exceed the requirement, not just reach it. E.g. level 1 with 200: 200 > 66
     * leaves 134 at level 2, 134 > 108 leaves 26 at level 3, and 26 < 162 stops.
     */
    public void tryLevelUp() {
        if (level >= maxLevel) {
            return;
        }
        // A capLevel of 0 disables this second limit.
        if (level >= capLevel && capLevel != 0) {
            return;
        }
        int needed = experienceToNextLevel();
        // The surplus is carried over before recursing, so one large gain can raise several
        // levels. levelUpPending is set afterwards so update plays the level-up animation once.
        if (experience > needed) {
            experience -= needed;
            levelUp();
            tryLevelUp();
            levelUpPending = true;
        }
    }

    /**
     * Adds one point each to health, attack, agility and energy through the grow methods, raises
     * attackGrowth by 3 and defenseGrowth by 2, and refills health and energy. The grow methods
     * run before level++, so their level-based bonuses use the old level.
     */
    public void levelUp() {
        if (level >= maxLevel) {
            return;
        }
        growHealth(1);
        growAttack(1);
        growAgility(1);
        growEnergy(1);
        attackGrowth += 3;
        defenseGrowth += 2;
        level++;
        health = maxHealth;
        energy = maxEnergy;
    }

    /**
     * Raises maxEnergy by 5 per point and keeps energy at the same ratio, since the two factors of
     * 100 cancel, e.g. 50 of 100 becomes 105 * 50 / 100 = 52.
     */
    public void growEnergy(int points) {
        energyGrowth += points;
        short previousMax = maxEnergy;
        maxEnergy += points * 5;
        energy = (short) (maxEnergy * energy * 100 / (previousMax * 100));
    }

    public void growAgility(int points) {
        // Every third point spent raises hitBonus and agility by one. The remainder is taken
        // before the add, e.g. agilityPoints 5 plus 1 gives (2+1)/3 = 1.
        int gain = (agilityPoints % 3 + points) / 3;
        agilityPoints += points;
        hitBonus += gain;
        agility += gain;
    }

    /**
     * The attack gain per point rises every ten levels: at level 25, each point adds 3.
     */
    public void growAttack(int points) {
        attackBase += points;
        attack += points * (level / 10 + 1);
    }

    /**
     * Adds 4 per point plus level / 10 once per call, e.g. 1 point at level 25 adds 6, and
     * rescales health to the same ratio.
     */
    public void growHealth(int points) {
        healthGrowth += points;
        short previousMax = maxHealth;
        maxHealth += 4 * points + level / 10;
        health = (short) (maxHealth * health * 100 / (previousMax * 100));
    }

    /**
     * Cubic requirement: level 10 needs 1000 + 350 + 30 = 1380.
     */
    public int experienceToNextLevel() {
        return level * level * level + 35 * level + 30;
    }

    /**
     * Calls levelUp once for each level between the current and the target level, stopping at
     * maxLevel; experience and the level-up animation are untouched.
     */
    public void levelUpTo(int targetLevel) {
        for (int j = level; j < targetLevel; j++) {
            if (level < maxLevel) {
                levelUp();
            }
        }
    }

    /**
     * Queues a number for drawFloatingTexts: positive amounts become "+n" and rise, 0 becomes "0"
     * and shows the hit sprite, and negatives show their magnitude and bounce. Large texts and 0
     * start spriteHeight above the feet, others 20. The initial speed of -14 and rebound of 14
     * drive the bounce traced in drawFloatingTexts.
     */
    public void addFloatingText(int amount, boolean large, boolean driftRight) {
        if (floatingTexts == null) {
            floatingTexts = new Vector<>();
            floatingTextData = new Vector<>();
        }
        if (amount > 0) {
            floatingTexts.addElement("+" + amount);
        } else {
            floatingTexts.addElement("" + Math.abs(amount));
        }
        short offset = 20;
        if (large || amount == 0) {
            offset = spriteHeight;
        }
        // Layout of data: x, y, vertical speed, bounce count, rebound height, horizontal drift, and
        // a flag for the large style.
        short data[] = new short[7];
        data[0] = x;
        data[1] = (short) (y - offset);
        data[2] = -14;
        data[3] = 0;
        data[4] = 14;
        data[5] = (short) (driftRight ? 2 : -2);
        data[6] = (short) (large ? 1 : 0);
        floatingTextData.addElement(data);
    }

    /**
     * Acts only for type 4: stores the return, attack and extra sequences, shows the return
     * sequence and sets mode 0. approach then plays attackAction and goes back to returnAction.
     */
    public void setMoveTarget(int returnSeq, int attackSeq, int extraSeq) {
        if (enemyType == 4) {
            returnAction = (byte) returnSeq;
            attackAction = (byte) attackSeq;
            extraAction = (byte) extraSeq;
            sprite.setSequence(returnAction);
            mode = 0;
        }
    }

    /**
     * Hides the body behind the given effect; update's mode 6 reveals it after frame 6 and clears
     * the effect when its cycle ends.
     */
    public void playSkillEffect(Sprite sprite) {
        skillSprite = sprite;
        hidden = true;
    }

    /**
     * -1 leaves the monster unmarked; any other id becomes markedDrop and loads the marker drawn
     * above the head.
     */
    public void setWarningType(int itemId) {
        if (itemId != -1) {
            markedDrop = (byte) itemId;
            markerSprite = Painter.loadSprite("/djts.sprite", "/djts.png");
        }
    }

    /**
     * Starts a flight with flyOffset 32. With landing true, update brings it down by 7 per tick
     * and draw shows the landing glow, and flyTick is reset for both. flyHigh is left unchanged.
     */
    public void startFlying(boolean withLanding) {
        landing = withLanding;
        flyTick = 0;
        flyOffset = 32;
        alignBottom = true;
        flySprite = Painter.loadSprite("/fly.sprite", "fly");
    }
}
