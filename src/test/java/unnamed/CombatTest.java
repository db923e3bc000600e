package unnamed;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The field: melee, level up, a quick-slot skill, the boss, death and revival. One game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
   @Test
   public void a_melee() throws Throwable {
      Game.check(CombatTest.class, "melee");
   }

   @Test
   public void b_levelUp() throws Throwable {
      Game.check(CombatTest.class, "levelUp");
   }

   @Test
   public void c_lanes() throws Throwable {
      Game.check(CombatTest.class, "lanes");
   }

   @Test
   public void c_skill() throws Throwable {
      Game.check(CombatTest.class, "skill");
   }

   @Test
   public void d_boss() throws Throwable {
      Game.check(CombatTest.class, "boss");
   }

   @Test
   public void e_death() throws Throwable {
      Game.check(CombatTest.class, "death");
   }

   static final int KEY_7 = 55;
   static Monster p;

   /** A new game if none runs, then through the village's east door into the field. */
   static void field() {
      if (Play.front() != GamePanel.mapView) {
         Play.newGame();
      }
      p = GameScene.player;
      if (!GameScene.mapTitle.equals("Field")) {
         p.setPosition(21 * 16 + 8, 13 * 16);   // beside the door
         Play.holdUntil(Play.RIGHT, 5000, new Play.Condition() {
            public boolean holds() {
               return GameScene.mapTitle.equals("Field") && GamePanel.mapView.state == 1 && GameScene.autoMove;
            }
         });
         Play.sleep(1000);
         p = GameScene.player;
      }
      p.maxHealth = p.health = 30000;   // set-up: the hero outlasts the fights
   }

   /** The nearest living monster with that enemy.db id. */
   static Monster nearest(int id) {
      Monster best = null;
      for (int i = 0; i < GameScene.enemies.size(); i++) {
         Monster m = (Monster) GameScene.enemies.elementAt(i);
         if (m.id == id && m.state == 0 && m.health > 0 && (best == null || distance(m) < distance(best))) {
            best = m;
         }
      }
      return best;
   }

   /** Goes up to the nearest monster with that id and strikes it, until done holds (true) or ms pass. */
   static boolean fight(int id, int ms, Play.Condition done) {
      long end = System.currentTimeMillis() + ms;
      while (!done.holds()) {
         if (System.currentTimeMillis() > end) {
            return false;
         }
         Monster m = nearest(id);
         if (m == null) {
            Play.sleep(Play.FRAME);
         } else if (distance(m) > 60) {
            beside(m, 24);   // set-up: the walk there is not this test's business
         } else if (Math.abs(m.y - p.y) > 10) {
            Play.hold(m.y > p.y ? Play.DOWN : Play.UP, 120);
         } else {
            Play.hold(m.x > p.x ? Play.RIGHT : Play.LEFT, 40);
            Play.holdUntil(Play.FIRE, 400, done);
         }
      }
      return true;
   }

   /** Places the hero d px beside the monster, on the side away from the field's west wall, facing it. */
   static void beside(Monster m, int d) {
      int side = m.x < 100 ? 1 : -1;
      p.setPosition(m.x + side * d, m.y);
      p.direction = (byte) (side > 0 ? 2 : 3);
   }

   static Actor lying(int type) {
      for (int i = 0; i < GameScene.sprites.size(); i++) {
         Actor a = (Actor) GameScene.sprites.elementAt(i);
         if (a.type == type) {
            return a;
         }
      }
      return null;
   }

   static Monster hurt;
   static int hurtDistance, hurtFrames;

   static int distance(Monster m) {
      return Math.abs(m.x - p.x) + Math.abs(m.y - p.y);
   }

   public static void melee() {
      field();
      final int exp = p.experience + 1000 * p.level;
      final boolean[] seen = new boolean[6];   // combo steps 0-2, damage number, knock-back, kill and loot
      boolean done = fight(1, 30000, new Play.Condition() {
         public boolean holds() {
            if (p.mode == 2) {
               seen[p.comboIndex] = true;
            }
            for (int i = 0; i < GameScene.enemies.size(); i++) {
               Monster m = (Monster) GameScene.enemies.elementAt(i);
               seen[3] |= m.floatingTexts != null && m.floatingTexts.size() > 0;
               if (m.mode == 4 && m.health > 0 && hurt == null) {
                  hurt = m;
                  hurtDistance = distance(m);
                  hurtFrames = 0;
               }
            }
            // A knocked-back monster is at least 8 px farther away a few frames after the blow.
            if (hurt != null && ++hurtFrames > 4) {
               seen[4] |= distance(hurt) >= hurtDistance + 8;
               hurt = null;
            }
            seen[5] |= p.experience + 1000 * p.level > exp && lying(4) != null;
            return seen[0] && seen[1] && seen[2] && seen[3] && seen[4] && seen[5];
         }
      });
      Play.check(done, "combo steps, damage number, knock-back, kill and loot: " + seen[0] + seen[1] + seen[2] + seen[3] + seen[4] + seen[5]);
      // The wolf's gold is picked up by walking over it.
      Play.sleep(1000);   // the drop lands
      final int gold = Actor.bagGold;
      final Actor coin = lying(4);
      p.setPosition(coin.x - 30, coin.y);
      Play.holdUntil(Play.RIGHT, 4000, new Play.Condition() {
         public boolean holds() {
            return Actor.bagGold > gold;
         }
      });
      Play.check(Actor.bagGold >= gold + coin.value, "walking over the gold did not pick it up: " + gold + " -> " + Actor.bagGold);
      // A wolf 60 px away comes and bites the idle hero.
      beside(nearest(1), 60);
      final int health = p.health;
      Play.waitFor("a wolf to chase and bite", 15000, new Play.Condition() {
         public boolean holds() {
            return p.health < health;
         }
      });
   }

   public static void levelUp() {
      field();
      // Set-up as the hunter's "Training" gives it (hunter.s): finish on reaching the next level.
      GameSaveData task = new GameSaveData();
      task.id = 3;
      task.title = "Training";
      task.triggerLevel = (byte) (p.level + 1);
      task.finishScript = "train_done";
      GameScene.tasks.addElement(task);
      GameScene.canFly = false;
      final int level = p.level, maxHealth = p.maxHealth, attack = p.attack;
      p.experience = p.experienceToNextLevel() - 1;
      final boolean[] effect = new boolean[1];
      boolean done = fight(1, 30000, new Play.Condition() {
         public boolean holds() {
            effect[0] |= p.mode == 7 && p.levelUpSprite != null;
            return p.level > level && GameScene.canFly;
         }
      });
      Play.check(done && effect[0], "no level up, task or effect: level " + p.level + " canFly " + GameScene.canFly);
      Play.check(p.maxHealth > maxHealth && p.attack > attack, "stats did not grow: " + p.maxHealth + " " + p.attack);
      Play.check(GameScene.findTask(3) == null, "the level task did not finish");
   }

   /** A wolf turns to a hero straight above it whose middle is 15 px above its own (y - height / 2); its lane reaches 20. */
   public static void lanes() {
      field();
      Play.waitFor("the hero's swing to end", 3000, new Play.Condition() {
         public boolean holds() {
            return p.mode != 2;   // a blow still under way would strike the wolf that comes
         }
      });
      final Monster wolf = nearest(1);
      p.setPosition(wolf.x, wolf.y + (wolf.y > 160 ? -120 : 120));   // set-up: out of the wolf's reach, until it idles
      Play.Condition idle = new Play.Condition() {
         public boolean holds() {
            return wolf.mode == 0 && wolf.phase == 0 && wolf.frameIndex < 30;
         }
      };
      do {
         GameScene.enemyAiRun = true;
         Play.waitFor("the wolf to idle", 8000, idle);
         GameScene.enemyAiRun = false;   // set-up (as the scripts' enemyAIRun false): the wolf faces down and has just begun to count
         Play.sleep(Play.FRAME);   // a tick under way may still move it on
      } while (!idle.holds());
      wolf.direction = 1;
      wolf.frameTick = 0;
      p.setPosition(wolf.x, wolf.y - wolf.height / 2 - 15 + p.height / 2);
      Play.waitFor("the camera to show the wolf", 3000, new Play.Condition() {
         public boolean holds() {
            return !GameScene.isOffScreen(wolf);
         }
      });
      GameScene.enemyAiRun = true;
      Play.waitFor("the wolf to face the hero above it", 1000, new Play.Condition() {
         public boolean holds() {
            return wolf.direction == 0;
         }
      });
   }

   public static void skill() {
      field();
      // Menu, skills page, the first skill (Fire Blade, known from the start), quick slot 1.
      Play.holdUntil(Play.LSK, 3000, new Play.Condition() {
         public boolean holds() {
            return Play.front() instanceof MenuScreen2;
         }
      });
      Play.sleep(300);
      Play.press(Play.DOWN);
      Play.press(Play.DOWN);
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.check(MenuScreen2.currentState == 5 && MenuScreen2.skills.length > 0, "no skill page or no skill");
      Play.press(Play.FIRE);
      Play.press(Play.FIRE);
      Play.check(GameScene.slotTypes[0] == 2 && GameScene.slotIndexes[0] == 0, "quick slot 1 not bound");
      Play.press(Play.RSK);
      Play.press(Play.RSK);
      Play.sleep(300);
      Play.check(Play.front() == GamePanel.mapView, "the menu did not close");
      GameScene.enemyAiRun = false;   // set-up (as the scripts' enemyAIRun false): the monsters hold still, and the blade lands 40 px ahead
      beside(nearest(1), 40);
      for (int i = 0; i < GameScene.enemies.size(); i++) {
         Monster m = (Monster) GameScene.enemies.elementAt(i);
         if (m.state == 0 && m.health > 0) {
            m.health = m.maxHealth;   // set-up: no monster dies of the blade, so no level-up refills the MP
         }
      }
      final int mana = p.energy;
      final Monster[] struck = new Monster[1];   // one blade strikes one of the wolves it reaches a tick
      Play.press(KEY_7);
      Play.waitFor("the blade to hit", 2000, new Play.Condition() {
         public boolean holds() {
            for (int i = 0; i < GameScene.enemies.size(); i++) {
               Monster m = (Monster) GameScene.enemies.elementAt(i);
               if (m.state == 0 && m.health > 0 && m.health < m.maxHealth) {
                  struck[0] = m;
                  return true;
               }
            }
            return false;
         }
      });
      GameScene.enemyAiRun = true;
      Play.check(mana - p.energy == 20, "mana " + mana + " -> " + p.energy);
      Play.check(struck[0].floatingTexts.contains("" + (p.attack * 200 / 100 - struck[0].defense)), "no skill damage number: " + struck[0].floatingTexts);
      Play.sleep(1500);
      p.energy = 5;
      Play.holdUntil(KEY_7, 2000, new Play.Condition() {
         public boolean holds() {
            return GamePanel.textLines.contains("魔法值不够");
         }
      });
      Play.check(GamePanel.textLines.contains("魔法值不够") && p.energy == 5, "low mana: " + GamePanel.textLines + " " + p.energy);
   }

   public static void boss() {
      field();
      final Monster ogre = nearest(9);
      p.attack = 30;   // set-up: a short fight
      final boolean[] seen = new boolean[4];   // HP bar, AI attack, floor held until the judge script, script ran
      seen[2] = true;
      boolean done = fight(9, 40000, new Play.Condition() {
         public boolean holds() {
            seen[0] |= GameScene.bannerUnit == ogre;
            seen[1] |= ogre.mode == 2 || ogre.mode == 3;
            seen[3] |= GameScene.messages.contains("The ogre roars!");
            if (!seen[3] && ogre.health < ogre.maxHealth / 2) {
               seen[2] = false;
            }
            return GameScene.messages.contains("The ogre falls!");
         }
      });
      Play.check(done && seen[0] && seen[1] && seen[2] && seen[3], "HP bar, AI, judge floor, judge script: " + seen[0] + seen[1] + seen[2] + seen[3]);
      Play.waitFor("the ogre's club", 3000, new Play.Condition() {
         public boolean holds() {
            Actor a = lying(0);
            return a != null && a.itemId == 2;
         }
      });
   }

   static void die() {
      final int[] frames = {0};
      Play.waitFor("the revival offer", 20000, new Play.Condition() {
         public boolean holds() {
            if (GamePanel.confirmShown || MenuScreen2.currentState == 8) {
               return true;
            }
            if (p.health > 0 && frames[0]++ % 40 == 0) {
               // set-up, again every 3 s if no blow came: beside a wolf (or a boar), whose next blow kills
               Monster m = nearest(1);
               beside(m != null ? m : nearest(2), 20);
               p.health = 1;
            }
            return false;
         }
      });
      Play.sleep(500);
   }

   public static void death() {
      field();
      Actor.addGold(600);
      int gold = Actor.bagGold;
      die();
      Play.check(GamePanel.confirmShown && GamePanel.confirmText.indexOf("500") > 0, "no offer to revive for 500");
      Play.press(Play.LSK);
      Play.sleep(300);
      Play.check(p.health == p.maxHealth / 3 && Actor.bagGold == gold - 500, "paid revival: " + p.health + " " + Actor.bagGold);
      // Without the gold: the paid revive of the note list; the billing stand-in answers unpaid.
      Play.sleep(2500);
      Actor.addGold(-Actor.bagGold);
      die();
      Play.check(MenuScreen2.currentState == 8 && MenuScreen2.dialogOpen, "no paid revive offered");
      Play.press(Play.FIRE);
      Play.check(p.health == 0 && "支付未完成".equals(Play.field(MenuScreen2.class, "notice")), "unpaid revive granted");
      billing.Billing.paidForTest = true;
      Play.press(Play.DOWN);   // the note list's second item: 原地复活
      Play.press(Play.FIRE);
      Play.press(Play.FIRE);
      billing.Billing.paidForTest = false;
      Play.press(Play.RSK);
      Play.sleep(2500);
      Play.check(p.health > p.maxHealth / 2 && p.state == 0 && Play.front() == GamePanel.mapView, "paid note: not revived for good");
      // Unpaid and refused: back to the main menu.
      die();
      Play.press(Play.RSK);   // closes the offer, then the note list
      Play.press(Play.RSK);
      Play.waitFor("the main menu", 5000, new Play.Condition() {
         public boolean holds() {
            return Play.front() instanceof MenuScreen;
         }
      });
   }
}
