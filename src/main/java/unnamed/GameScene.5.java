/*
 * Runs the per-tick world logic for a scene. Map objects in the buildings list each advance by a
 * state code: triggered scripts with item drops, loot bursts, gliding to a target, one-shot
 * animations and wrapping scrollers. Enemies run per-type AI and contact checks against the
 * player, bullets and hazards move and expire, and dropped items hop toward their landing spots.
 * The lists, the player, the camera and the Panel fields armor, bounds and mapScript are static
 * and shared; each Panel is entered or closed once its condition holds and then nulled, so it
 * fires only once, and needsRedraw2 is raised whenever a list changes.
 */
package unnamed;
import java.util.Vector;

public class GameScene extends GameLayer implements Updatable, Drawable {
   public static Camera camera;
   public static byte frameDelay = 10;
   private static byte cameraMode;
   private static GameMap currentMap;
   public static Panel activeMenu;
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
   public static Panel bounds;
   private static String lastMessage;
   private static Vector deadObjects = new Vector();
   private static byte saveSlot;
   static short cameraY;
   static short cameraX;
   public static boolean active = true;
   public static boolean canMove = true;
   public static boolean autoSave;
   public boolean needsRedraw;
   public String caption;
   static boolean bossFight;
   static String lastText = "";
   public static boolean aiEnabled = true;
   public static boolean collisionEnabled = true;
   public static boolean needsRedraw2;
   public static boolean paused;
   public static Vector alerts = new Vector();
   static Vector effectQueue = new Vector();
   public static int baseDelay = 0;
   /**
    * Camera shake mode read by updateShake: 0 none, 1 vertical, 2 horizontal, 3 four-step circle,
    * 4 one-pixel diagonal jitter.
    */
   private static byte lastKey = 0;
   /**
    * Shake amplitude in pixels, used only by shake modes 1 and 2.
    */
   public static byte lastAction;
   /**
    * Also read as the remaining shake ticks: updateShake counts it down and clears lastKey when it
    * reaches zero.
    */
   public static short shakeTimer;
   public static int score = 0;
   public static boolean soundOn = true;
   public static boolean allowHeal = true;
   public static short baseHp;
   /**
    * Enemy-count threshold for the stage trigger; -1 means disarmed.
    */
   public static short baseMp = -1;
   /**
    * Player HP percentage that enters the armor panel; -1 means disarmed.
    */
   public static short baseAtk = -1;
   public static Monster targetUnit;
   public static boolean cleared;
   private Vector blockedTiles = new Vector();
   /**
    * The boss loot fields below are read in parallel: each Levels[j] is dropped with chance
    * Values[j] out of 1000, so each Values array must be at least as long as its Levels array.
    */
   public short bossMoney;
   public byte[] bossPhysicLevels;
   public byte[] bossWeaponLevels;
   public byte[] bossRecoveryLevels;
   public short[] bossPhysicValues;
   public short[] bossWeaponValues;
   public short[] bossRecoveryValues;
   public int alertTick = 0;
   public static byte[] fireData;
   /**
    * Ticks until the next fireData entry is fired; it is set to 10 when a delayed hazard finishes
    * its last cycle.
    */
   public static int fireTimer;
   public static byte fireStage;
   private static Panel armor;
   public static short currentLevelId = 0;
   /**
    * Four x,y points handed out in order to chasing monsters during one updateGameplay pass.
    */
   public static short[][] spawnPoints = new short[4][2];
   public static boolean bossAlive;
   public static boolean cameraFollow = true;
   public short hintY;

   private void updateSpawners() {
      // Iterating from the end keeps the remaining indices valid if an entry is removed during the
      // pass.
      for(int i = buildings.size() - 1; i >= 0; --i) {
         SpriteEntity b = (SpriteEntity)buildings.elementAt(i);
         if (b != null) {
            // A triggered object becomes visible and drops items on contact. It is removed once it
            // is done showing, and the panel named by b.name is then created and entered at
            // "main".
            if (b.hitPoints == SpriteEntity.STATE_ATTACK) {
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
               } else if (!isClearOf(b) && TextUtil.spritesOverlap(player.backSprite, b.sprite, 0, 1)) {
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
            } else if (b.hitPoints == SpriteEntity.STATE_DEAD) {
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

                  for(int j = 0; j < this.bossPhysicLevels.length; ++j) {
                     // With a value of 250, a roll below 250 out of 1000 drops that level, about
                     // one time in four; the three loops use item types 2, 0 and 1.
                     if (TextUtil.randomInt(1000) < this.bossPhysicValues[j]) {
                        this.spawnEffectAtObject((byte)2, this.bossPhysicLevels[j], 0, b);
                     }
                  }

                  for(int j = 0; j < this.bossWeaponLevels.length; ++j) {
                     if (TextUtil.randomInt(1000) < this.bossWeaponValues[j]) {
                        this.spawnEffectAtObject((byte)0, this.bossWeaponLevels[j], 0, b);
                     }
                  }

                  for(int j = 0; j < this.bossRecoveryLevels.length; ++j) {
                     if (TextUtil.randomInt(1000) < this.bossRecoveryValues[j]) {
                        this.spawnEffectAtObject((byte)1, this.bossRecoveryLevels[j], 0, b);
                     }
                  }
               }
            } else if (b.hitPoints == SpriteEntity.STATE_JUMP) {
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

               // On arrival the bounds panel, if any, is closed and released, and the object
               // switches to the one-shot animation state.
               if (b.x == b.targetX && b.y == b.targetY) {
                  if (bounds != null) {
                     bounds.setClosed(true);
                     bounds = null;
                  }

                  b.hitPoints = SpriteEntity.STATE_IDLE;
               }
            } else if (b.hitPoints == SpriteEntity.STATE_IDLE) {
               if (b.visible) {
                  // The mapScript panel is closed when the animation reaches frame 2, before the
                  // object is removed on its last frame.
                  if (b.sprite.getFrame() == 2) {
                     mapScript.setClosed(true);
                     mapScript = null;
                  }

                  if (b.sprite.isLastFrame()) {
                     removeEffect(b);
                  }
               }
            } else if (b.hitPoints == SpriteEntity.STATE_FALL) {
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

   private void spawnEffectAtObject(byte type, int value, int amount, GameMap target) {
      // Places the item at the target's x and y.
      this.spawnEffect(type, value, target.x, target.y);
   }

   private void spawnEffect(byte type, int value, int x, int y) {
      // Each item starts 12 px above the point and gets a landing spot within 20 px sideways and
      // 16 to 32 px lower. It flies with a bounce limit of 2, and updateSprites moves it there.
      Actor item = Actor.createItem(type, value, 0);
      item.setPosition(x, y - 12);
      item.targetX = (short)(x + TextUtil.randomRange(-20, 20));
      item.targetY = (short)(y + TextUtil.randomRange(16, 32));
      item.flying = true;
      item.bounceLimit = 2;
      addSprite(item);
   }

   private void updateStageTransitions() {
      // While a counter is armed, the current enemy count is logged every tick. Once the count
      // falls to baseMp or below, the armor panel is entered and the counter is disarmed.
      if (baseMp != -1) {
         System.out.println("enemy  " + enemies.size());
         if (enemies.size() <= baseMp) {
            if (armor != null) {
               armor.enter("main");
               armor = null;
            }

            baseMp = -1;
         }
      }

      if (targetUnit != null) {
         // A baseHp of 0 means waiting for death: health 0, plus the bossAlive flag for
         // type 3 or state 2 for other types. Clearing targetUnit stops the watch.
         if (baseHp == 0) {
            if (targetUnit.health == 0) {
               if (targetUnit.enemyType == 3) {
                  if (bossAlive) {
                     if (armor != null) {
                        armor.enter("main");
                        armor = null;
                     }

                     targetUnit = null;
                  }
               } else if (targetUnit.state == 2) {
                  if (armor != null) {
                     armor.enter("main");
                     armor = null;
                  }

                  targetUnit = null;
               }
            }
         } else if (targetUnit.health <= targetUnit.maxHealth * baseHp / 100) {
            if (armor != null) {
               armor.enter("main");
               armor = null;
            }

            targetUnit.setMode(0);
            targetUnit.cooldown = 20;
            targetUnit = null;
         }
      }

      // With maxHealth 120 and baseAtk 50, this fires at 60 health or less. The trigger is
      // disarmed even when armor has already been used.
      if (baseAtk != -1 && player != null && player.health <= player.maxHealth * baseAtk / 100) {
         if (armor != null) {
            armor.enter("main");
            armor = null;
         }

         baseAtk = -1;
      }

   }

   private void updateShake() {
      // baseDelay rises every tick, and its parity chooses the shake direction.
      ++baseDelay;
      switch(lastKey) {
      case 1:
         // Mode 1 alternates +lastAction and -lastAction each tick, so the camera swings between
         // two positions.
         if (baseDelay % 2 == 0) {
            camera.scrollY += lastAction;
         } else {
            camera.scrollY -= lastAction;
         }
         break;
      case 2:
         if (baseDelay % 2 == 0) {
            camera.scrollX += lastAction;
         } else {
            camera.scrollX -= lastAction;
         }
         break;
      case 3:
         // Mode 3 moves right, up, left and down by 4 px over four ticks and is back where it
         // started after each full cycle.
         if (baseDelay % 4 == 0) {
            camera.scrollX += 4;
         } else if (baseDelay % 4 == 2) {
            camera.scrollX -= 4;
         }

         if (baseDelay % 4 == 1) {
            camera.scrollY -= 4;
         } else if (baseDelay % 4 == 3) {
            camera.scrollY += 4;
         }
         break;
      case 4:
         if (baseDelay % 2 == 0) {
            ++camera.scrollX;
         } else {
            --camera.scrollX;
         }

         if (baseDelay % 2 == 0) {
            ++camera.scrollY;
         } else {
            --camera.scrollY;
         }
      }

      // The shake lasts while score counts down. When it reaches zero, lastKey is cleared and the
      // camera stops moving, although baseDelay keeps rising.
      if (score > 0) {
         --score;
         if (score == 0) {
            lastKey = 0;
         }
      }

   }

   private void updateAlerts() {
      int size = npcs.size();
      // alertTick rises every call, but markers are refreshed only on every tenth tick. On other
      // ticks the inner loop does nothing.
      ++this.alertTick;

      for(int i = size - 1; i >= 0; --i) {
         Npc npc = (Npc)npcs.elementAt(i);
         if (npc != null && !isClearOf(npc)) {
            int alertCount = alerts.size();

            for(int k = 0; k < alertCount; ++k) {
               if (this.alertTick % 10 == 0) {
                  GameSaveData alert = (GameSaveData)alerts.elementAt(k);
                  // An alert matches an NPC when its score equals id. Only the first match is
                  // applied, because of the break.
                  if (npc.id == alert.score) {
                     // marker sprite over NPCs that have a matching alert
                     if (npc.bubble == null) {
                        npc.setShadow(Painter.loadSprite("/tanhao.sprite", "/tanhao.png"));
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
               // drops below 2. From 0 toward 40 the positions are 20, 30, 35, 37, 40.
               int pixelsTraveled = (actor.targetX - actor.x) / 2;
               int dy = (actor.targetY - actor.y) / 2;
               if (pixelsTraveled < 2) {
                  pixelsTraveled = actor.targetX - actor.x;
               }

               if (dy < 2) {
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
      // Nothing moves unless aiEnabled, soundOn and allowHeal are all set and gameState is not 0.
      if (aiEnabled && soundOn && gameState != 0 && allowHeal) {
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
                     // 2, are queued in blockedTiles and a redraw is requested.
                     if (monster.burstCount == 0 || monster.enemyType == 3) {
                        this.blockedTiles.addElement(monster);
                        needsRedraw2 = true;
                     }
                  } else {
                     int j;
                     Npc npc;
                     if (monster.enemyType == 3) {
                        dispatchState(monster, monster.variant);
                     }

                     // Only idle-state, living monsters that are not in mode 5 or 6 and not
                     // excluded by isClearOf take part in contact and AI.
                     if (monster.state == 0 && monster.mode != 5 && monster.mode != 6 && monster.alive && !isClearOf(monster)) {
                        // Player hits monster: when the monster is idle and the player's back
                        // sprite touches it, the player attacks. Variant 10 first switches to 2
                        // and resets the facing of the NPC whose id is monster.mark.
                        if (monster.idle && player.backSprite.collidesWith(monster.sprite)) {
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
                           // idle.
                           if (monster.mode == 2) {
                              if (player.idle) {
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
                           } else if (monster.enemyType == 6 && player.idle && monster.isInRange(player) && TextUtil.spritesOverlap(monster.sprite, player.sprite, 1, 0)) {
                              monsterAttack(monster, player);
                              addEffect(0, 4, player, 1);
                           }

                           // Types 1 and 7 head for the next spawn point. The listed types get
                           // their own movement, and other types get none here.
                           if (monster.enemyType != 1 && monster.enemyType != 7) {
                              if (monster.enemyType == 6) {
                                 updateAttack(monster, (int)monster.variant, (int)player.x, (int)player.y);
                              } else if (monster.enemyType == 2) {
                                 updateMonsterAttack(monster, monster.variant);
                              } else if (monster.enemyType == 4) {
                                 addBullets(monster, monster.variant);
                              } else if (monster.enemyType == 5) {
                                 updateChase(monster, monster.variant, spawnPoints[spawnIndex][0], spawnPoints[spawnIndex][1]);
                              } else if (monster.enemyType == 8) {
                                 updateAttack(monster, monster.variant, player.x, player.y);
                              } else if (monster.enemyType == 9) {
                                 updateEnemyAi(monster, monster.variant, player.x, player.y);
                              }
                           } else {
                              updateAttack(monster, (int)monster.variant, (int)spawnPoints[spawnIndex][0], (int)spawnPoints[spawnIndex][1]);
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
               addBullets((Monster)null, (int)fireData[fireStage]);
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
                     needsRedraw2 = true;
                  }
               } else {
                  // Type 3 falls with speed growing by 1 per tick until it reaches targetY. There
                  // it snaps, switches to mode 2, and is removed after its last frame.
                  ++entity.velY;
                  if (entity.y >= entity.targetY) {
                     entity.velY = 0;
                     entity.y = entity.targetY;
                     entity.setMode(2);
                     needsRedraw2 = true;
                  }
               }
               break;
            case 4:
               if (entity.sprite.finishedCycle()) {
                  entity.sprite = null;
                  bullets.removeElementAt(i);
                  needsRedraw2 = true;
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
                     needsRedraw2 = true;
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
                        needsRedraw2 = true;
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

            // Any entity that still has a sprite hurts the idle player on contact, whatever its
            // type.
            if (player.idle && entity.sprite != null && entity.sprite.collidesWith(player.sprite)) {
               monsterAttack(entity, player);
               addEffect(0, 4, player, 1);
               needsRedraw2 = true;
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
               if (!player.canMove && !monster.isOutOfRange(player.x, player.y, monster.moveRange, monster.stoneCount)) {
                  // Direction codes follow the mode 2 moves: 0 up, 1 down, 2 left, 3 right.
                  // Horizontal alignment needs the player within battleRegionX along x and within
                  // half the height plus 2 along y.
                  if (Math.abs(player.x - monster.x) < monster.battleRegionX && Math.abs(player.y - monster.y) < monster.height / 2 + 2) {
                     if (monster.x - player.x <= 0) {
                        monster.direction = 3;
                     } else if (monster.x - player.x > 0) {
                        monster.direction = 2;
                     }

                     // The monster charges only after frameTick reaches Monster.defaultSpeed while
                     // aligned, and it resets both counters when it does.
                     if (monster.frameTick >= Monster.defaultSpeed) {
                        needChase = true;
                     }
                  } else if (Math.abs(player.y - monster.y) < monster.battleRegionY && Math.abs(player.x - monster.x) < monster.width / 2 + 2) {
                     if (monster.y - player.y <= 0) {
                        monster.direction = 1;
                     } else if (monster.y - player.y > 0) {
                        monster.direction = 0;
                     }

                     if (monster.frameTick >= Monster.defaultSpeed) {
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
                        monster.attackRange = 10;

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
}
