/*
 * Runs the combat side of a scene each tick: updateActions walks the registered SkillEffect
 * emitters, tests their sprites against the enemies Vector or the player, and sends each overlap
 * to applyActionHit or monsterAttack, which roll dodge and critical hits, compute damage from
 * attack and defense, and set knockback arrays and states on the target. addAction, addBullets and
 * addSkillBullet only append to the shared static Vectors and raise needsRedraw2. updateMonsterAi
 * and updateMonsterAttack drive one monster per call through monsterIdle and moveMonsterTowards.
 * They use the Monster counters frameTick, attackRange and frameIndex as timers that these methods
 * reset and advance between calls. Most state is static, so every instance shares the same player,
 * camera, enemy list and activeAction.
 */
package unnamed;
import java.util.Vector;

/**
 * 游戏主场景类，处理战斗流程、技能效果与怪物AI等功能
 */
public class GameScene extends GameLayer implements Updatable, Drawable {
      /**
       * Its scroll values turn map coordinates into screen coordinates in the player hit test of
       * updateActions, and give the starting y of a type 3 skill bullet.
       */
      public static Camera camera;

      public static byte frameDelay = (byte) 10;
      private static byte saveSlot;
      public static boolean canMove = true;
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
      public static boolean aiEnabled = true;
      public static boolean paused;
      public static short shakeTimer;
      public static short baseMp = (short) -1;
      public static short baseAtk = (short) -1;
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
      public byte moveSpeed = (byte) 30;
      /**
       * Incremented instead of calling setMode(4) when the target is of a type that does not
       * flinch: enemyType 3 in monsterAttack, types 3 and 8 in applyActionHit.
       */
      public static byte actionTimer;
      /**
       * Restarted at 0 every time the player hits something, together with bannerTask.
       */
      static byte attackTimer;

      // short variables
      private static short cursorTileX;
      static short cameraX;
      public static short currentLevelId = (short) 0;
      public short hintY;

      // object variables
      private static GameMap currentMap;
      public static Panel activeMenu;
      public static Monster player;
      /**
       * Scanned in order by updateActions for every player-owned effect sprite, so an enemy
       * earlier in the Vector is hit first when two overlap one sprite.
       */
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
      private static Vector emitters = new Vector();
      private static Vector items = new Vector();
      private static Vector blockedList = new Vector();
      public static Vector sprites = new Vector();
      private static Panel focusSprite;
      public static Panel bounds;
      private static String lastMessage;
      static Vector effectQueue = new Vector();
      private Vector blockedTiles = new Vector();
      /**
       * Created lazily by the first addEffect call that has a real sequence, so it stays null
       * until an effect is shown.
       */
      static Vector effectSprites = null;
      /**
       * The last monster the player hit, set by monsterAttack and applyActionHit.
       */
      static Monster bannerTask;
      /**
       * A single effect followed apart from the emitters list; it is cleared when inactive, when
       * its timecount runs out, or when updateActions removes the same object from emitters.
       */
      public static SkillEffect activeAction;

      // boolean variables last
      public boolean needsRedraw;
      /**
       * Set whenever an emitter or bullet is added or removed, or an effect sprite slot is
       * emptied, so the drawing side knows the lists changed.
       */
      public static boolean needsRedraw2;
      static boolean bossFight;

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
            needsRedraw2 =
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
                  // A sprite that isClearOf accepts is skipped for this tick but stays in its slot
                  // for later ticks.
                  if (
                    isClearOf(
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
                      // it is alive, and isClearOf rejects it.
                      if (
                        enemy.state ==
                        0 &&
                        enemy.mode !=
                        5 &&
                        enemy.mode !=
                        6 &&
                        enemy.
                          alive &&
                        ! isClearOf(
                          enemy
                        )
                      ) {
                        // Idle enemies are tested against the effect sprite itself. Enemies that
                        // are not idle are tested against the player's backSprite instead and take
                        // an ordinary melee hit through monsterAttack.
                        if (
                          enemy.
                            idle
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
                              needsRedraw2 =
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
                            // One sprite hits at most one idle enemy per tick; the outer loop
                            // still goes on to the next sprite.
                            break;
                          }
                        } else {
                          // This branch has no break, so one sprite pass can strike several
                          // non-idle enemies that touch the backSprite, each with its own effect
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
                  // The player is only hit while idle, so a player who is not idle takes no damage
                  // from these sprites.
                  if (
                    isClearOf(
                      effectDot
                    ) ||
                    ! player.
                      idle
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
                      // tick it keeps overlapping while the player is idle.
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
        int script = 0; // player attack
        // script becomes 1 only when the player is the attacker. Hits from anyone else need
        // TextUtil.deadEnabled and are otherwise dropped before any roll.
        if (
          attacker.equals(
            player
          )
        ) {
          script =
            1;
          bannerTask =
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
          script !=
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
            // saved instead of the target taking damage further down.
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
                saved =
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
            // Other types flinch: they turn, enter mode 4, and get a saved2 table that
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
              // goodCount 0, 1 and 2 all give the table {8, 6, 4, 0, 0, 0, 0}; any other
              // goodCount keeps the target's previous table.
              if (
                player.
                  goodCount ==
                0
              ) {
                target.
                  saved2 =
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
                  goodCount ==
                1
              ) {
                target.
                  saved2 =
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
                  goodCount ==
                2
              ) {
                target.
                  saved2 =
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
                saved2 =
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
                saved2 =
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
                saved2 =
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
                saved2 =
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
              // previous saved2 in place.
              target.
                saved2 =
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
              saved2 =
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
        target.idle =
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
            script !=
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
            script !=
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
        // other target records it as bannerTask.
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
          bannerTask =
            target;
          attackTimer =
            (byte) 0;
        }
        // Frozen targets are skipped after the bookkeeping above, so bannerTask still points at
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
        target.idle =
          false;
        // Skill damage scales the owner's attack by calculateDamage as a percentage with integer
        // division. Attack 50, calculateDamage 150 and defense 20 give 50 * 150 / 100 = 75, then
        // -(75 - 20) = -55. The cast assumes the effect's owner is a Monster.
        short damage =
          (short) -
          (
            (
              (Monster) action.target
            ).attack *
            action.calculateDamage /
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
        // still raises needsRedraw2.
        switch (
          type
        ) {
          case 2:
            GameMap movingObjA =
              new GameMap(
                this
              );
            movingObjA.
              setPosition(
                x,
                y
              );
            movingObjA.sprite =
              Painter.
                loadSprite(
                  "ysdl.sprite",
                  "skill6"
                );
            movingObjA.type =
              (short) type;
            movingObjA.velX =
              (byte) 0;
            movingObjA.velY =
              (byte) 0;
            bullets.
              addElement(
                movingObjA
              );
            break;
          case 3:
            GameMap movingObjB =
              new GameMap(
                this
              );
            movingObjB.
              setPosition(
                x,
                camera.getScrollY()
              );
            movingObjB.targetX =
              (short) x;
            movingObjB.targetY =
              (short) y;
            movingObjB.sprite =
              Painter.
                loadSprite(
                  "ysdl.sprite",
                  "skill6"
                );
            movingObjB.sprite.
              setSequence(
                1
              );
            movingObjB.type =
              (short) type;
            movingObjB.velX =
              (byte) 0;
            movingObjB.velY =
              (byte) 1;
            // Type 3 carries twice the caster's attack, cast to short; an attack of 40 gives 80.
            movingObjB.
              attack =
              (short) (
                caster.attack +
                caster.attack
              );
            bullets.
              addElement(
                movingObjB
              );
            break;
        }
        needsRedraw2 =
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
            GameMap bulletStage =
              new GameMap(
                this
              );
            // initMissile must run first, because the step values below are derived from the
            // position it copies from the caster.
            this.initMissile(
              bulletStage,
              caster,
              type
            );
            // The step values are one tenth of the offset to the player, truncated and cast to
            // byte. If either is above 5, both are halved so the aim keeps its ratio. From x 0 to
            // x 120 and y 0 to y 30, velX is 12 and velY is 3. Because 12 is above 5, velX becomes
            // 6 and velY becomes 3 * 5 / 10 = 1.
            bulletStage.targetX =
              player.x;
            bulletStage.targetY =
              player.y;
            bulletStage.
              velX =
              (byte) (
                (
                  bulletStage.targetX -
                  bulletStage.x
                ) /
                10
              );
            bulletStage.
              velY =
              (byte) (
                (
                  bulletStage.targetY -
                  bulletStage.y
                ) /
                10
              );
            if (
              bulletStage.velX >
              5
            ) {
              bulletStage.
                velX =
                (byte) (
                  bulletStage.velX *
                  5 /
                  10
                );
              bulletStage.
                velY =
                (byte) (
                  bulletStage.velY *
                  5 /
                  10
                );
            } else if (
              bulletStage.velY >
              5
            ) {
              bulletStage.
                velX =
                (byte) (
                  bulletStage.velX *
                  5 /
                  10
                );
              bulletStage.
                velY =
                (byte) (
                  bulletStage.velY *
                  5 /
                  10
                );
            }
            bullets.
              addElement(
                bulletStage
              );
            break;
          case 2:
          case 3:
            GameMap horizontalRay =
              new GameMap(
                this
              );
            // Spread is drawn separately on each axis from randomRange(-20, 20) around the player.
            horizontalRay.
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
            horizontalRay.
              sprite =
              Painter.
                loadSprite(
                  "ysdl.sprite",
                  "skill6"
                );
            horizontalRay.sprite.
              setSequence(
                0
              );
            horizontalRay.type =
              (short) type;
            horizontalRay.velX =
              (byte) 0;
            horizontalRay.velY =
              (byte) 0;
            bullets.
              addElement(
                horizontalRay
              );
            break;
          // initBullet loads a sprite only when the caster's variant is 3, so for other casters
          // this code sets no sprite on the bullet.
          case 54:
            GameMap arcShot =
              new GameMap(
                this
              );
            arcShot.
              setPosition(
                player.x,
                player.y
              );
            this.initBullet(
              arcShot,
              caster,
              type
            );
            bullets.
              addElement(
                arcShot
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
              int dirDx =
                player.x;
              int dirDy =
                player.y -
                35;
              if (
                directionIndex ==
                1
              ) {
                dirDx =
                  player.x -
                  35;
                dirDy =
                  player.y;
              } else if (
                directionIndex ==
                2
              ) {
                dirDy =
                  player.y +
                  35;
              } else if (
                directionIndex ==
                3
              ) {
                dirDx =
                  player.x +
                  35;
                dirDy =
                  player.y;
              }
              GameMap starPart =
                new GameMap(
                  this
                );
              starPart.
                setPosition(
                  dirDx,
                  dirDy
                );
              this.initBullet(
                starPart,
                caster,
                type
              );
              bullets.
                addElement(
                  starPart
                );
            }
            break;
        }
        // Raised even when the type matches no case and nothing was added.
        needsRedraw2 =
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
        needsRedraw2 =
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
            monster.attackRange =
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
          // In modes 0 and 1, a paused player or one outside moveRange and stoneCount sends the
          // monster to monsterIdle. Type 7 waits 100 extra ticks and all others wait 20.
          if (
            player.paused ||
            monster.isOutOfRange(
              player.x,
              player.y,
              monster.moveRange,
              monster.stoneCount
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
              // Type 7 is held at defaultSpeed, so it may attack on any tick it lines up. Other
              // types must count up to it.
              monster.frameTick =
                Monster.
                  defaultSpeed;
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
                  defaultSpeed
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
                monster.y -
                monster.height /
                2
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
                  defaultSpeed
              ) {
                shouldAttack =
                  true;
              }
            }
            if (
              shouldAttack
            ) {
              // Starting an attack resets frameTick and the chase counter, so the next attack
              // needs frameTick to climb back to defaultSpeed.
              monster.setMode(
                2
              );
              monster.frameTick =
                (byte) 0;
              monster.attackRange =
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
                  monster.attackRange >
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
            monster.attackRange++;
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
          monster.attackRange >
          100
        ) {
          monster.attackRange =
            (byte) 0;
          monster.resetFacing(
            false
          );
          return;
        } else {
          // Held at defaultSpeed so the monster can attack as soon as updateMonsterAi finds it
          // lined up.
          monster.frameTick =
            Monster.
              defaultSpeed;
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
            monster.attackRange =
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
        // Idling holds frameTick at defaultSpeed, so a monster that sees the player again may
        // attack on the first tick it lines up.
        monster.frameTick =
          Monster.
            defaultSpeed;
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
            monster.attackRange++;
            if (
              monster.
                attackRange <
              300
            ) {
              return;
            }
          }
          // The chase counter restarts with each new decision.
          monster.attackRange =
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
            monster.attackRange =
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
              monster.stoneCount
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
                monster.attackRange >
                10
              ) {
                moveMonsterTowards(
                  monster,
                  player.x,
                  player.y
                );
              } else {
                monster.
                  attackRange++;
              }
            } else {
              // Inside the guard box, or once spotted, the monster waits for frameTick to reach
              // defaultSpeed before acting.
              if (
                monster.frameTick <
                Monster.
                  defaultSpeed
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
                  attackRange =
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

}
