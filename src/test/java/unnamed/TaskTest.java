package unnamed;

import org.junit.Test;

/**
 * The hunter's tasks: the task page lists them, wolf kills and picked-up fangs count, and each
 * finish script runs and pays once its objectives are met.
 */
public class TaskTest {
   @Test
   public void huntAndFangsCountAndPay() throws Throwable {
      Game.check(TaskTest.class, "tasks");
   }

   /** Walks up into the hunter and picks the task of that row. */
   static void take(int row, final int task) {
      Play.holdUntil(Play.UP, 3000, new Play.Condition() {
         public boolean holds() {
            return DialogBox.state == 3;
         }
      });
      Play.fireUntil("the hunter's choices", 5000, new Play.Condition() {
         public boolean holds() {
            return DialogBox.waitDone;
         }
      });
      Play.sleep(800);
      for (int i = 0; i < row; i++) {
         Play.press(Play.DOWN);
      }
      Play.fireUntil("the end of the talk", 8000, new Play.Condition() {
         public boolean holds() {
            return GameScene.activeEvent == null && GameScene.findTask(task) != null;
         }
      });
      Play.hold(Play.DOWN, 200);
   }

   static String progress(int task) {
      try {
         java.lang.reflect.Method m = MenuScreen2.class.getDeclaredMethod("progress", new Class[] {GameSaveData.class});
         m.setAccessible(true);
         return (String) m.invoke(null, new Object[] {GameScene.findTask(task)});
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   /** The nearest wolf, or null. */
   static Monster wolf() {
      Monster best = null;
      int bestDistance = Integer.MAX_VALUE;
      Object[] enemies = GameScene.enemies.toArray();   // the game thread may remove one meanwhile
      for (int i = 0; i < enemies.length; i++) {
         Monster m = (Monster) enemies[i];
         int d = Math.abs(m.x - GameScene.player.x) + Math.abs(m.y - GameScene.player.y);
         if (m.id == 1 && m.state != 2 && m.health > 0 && d < bestDistance) {
            best = m;
            bestDistance = d;
         }
      }
      return best;
   }

   /** A wolf fang lying on the ground, or null. */
   static Actor fang() {
      Object[] sprites = GameScene.sprites.toArray();
      for (int i = 0; i < sprites.length; i++) {
         Actor a = (Actor) sprites[i];
         if (a.type == 3 && a.itemId == 1) {
            return a;
         }
      }
      return null;
   }

   /**
    * One short step that brings the fang inside the hero's box (its point just above his feet), then
    * FIRE, which picks up what he stands on.
    */
   static void stepOnto(Actor f) {
      int dx = f.x - GameScene.player.x, dy = f.y + 4 - GameScene.player.y;
      if (Math.abs(dx) > 4) {
         Play.hold(dx > 0 ? Play.RIGHT : Play.LEFT, 60);
      } else if (Math.abs(dy) > 3) {
         Play.hold(dy > 0 ? Play.DOWN : Play.UP, 60);
      } else {
         Play.press(Play.FIRE);
      }
   }

   /** One step towards (x, y); true when already there. */
   static boolean step(int x, int y) {
      int dx = x - GameScene.player.x, dy = y - GameScene.player.y;
      if (Math.abs(dx) > 16) {
         Play.hold(dx > 0 ? Play.RIGHT : Play.LEFT, 160);
      } else if (Math.abs(dy) > 10) {
         Play.hold(dy > 0 ? Play.DOWN : Play.UP, 160);
      } else {
         return true;
      }
      return false;
   }

   public static void tasks() {
      Play.newGame();
      Play.holdUntil(Play.RIGHT, 5000, new Play.Condition() {
         public boolean holds() {
            return GameScene.player.x >= 248;
         }
      });
      take(0, 1);   // Wolf hunt: kill three wolves
      take(1, 2);   // Wolf fangs: bring two fangs
      Play.press('0');   // the task page
      Play.waitFor("the task page", 2000, new Play.Condition() {
         public boolean holds() {
            return Play.front() == GamePanel.notePanel && MenuScreen2.currentState == 3;
         }
      });
      if (!"进度 0/3".equals(progress(1)) || !"进度 0/2".equals(progress(2))) {
         throw new AssertionError("the task page shows " + progress(1) + " and " + progress(2));
      }
      Play.press(Play.RSK);
      Play.press(Play.RSK);
      // Through the east door into the field.
      Play.holdUntil(Play.DOWN, 3000, new Play.Condition() {
         public boolean holds() {
            return GameScene.player.y >= 200;
         }
      });
      Play.holdUntil(Play.RIGHT, 6000, new Play.Condition() {
         public boolean holds() {
            return GameScene.mapTitle.equals("Field") && GameScene.gameState == 1;
         }
      });
      // Fight the wolves and walk over the fangs they drop until both tasks are done; once the fangs
      // are paid, fangs are no longer sought.
      long end = System.currentTimeMillis() + 120000;
      int gold = Actor.bagGold;
      boolean paid = false;
      while (GameScene.findTask(1) != null || GameScene.findTask(2) != null || !paid) {
         if (System.currentTimeMillis() > end || GameScene.player.health <= 0) {
            throw new AssertionError("tasks left: hunt " + (GameScene.findTask(1) != null) + ", fangs " + (GameScene.findTask(2) != null) + ", hp " + GameScene.player.health);
         }
         Actor f = fang();
         Monster m = wolf();
         if (f != null && GameScene.findTask(2) != null && (m == null || Math.abs(m.x - GameScene.player.x) + Math.abs(m.y - GameScene.player.y) > 40)) {
            stepOnto(f);
         } else if (m != null && step(m.x, m.y)) {
            Play.hold(m.x > GameScene.player.x ? Play.RIGHT : Play.LEFT, 40);
            Play.press(Play.FIRE);
         }
         if (GameScene.findTask(1) == null && !paid) {
            // The hunt's finish script removed it and pays 100 gold.
            paid = true;
            Play.sleep(200);
            if (Actor.bagGold - gold < 100) {
               throw new AssertionError("the hunt paid " + (Actor.bagGold - gold));
            }
         }
         gold = Actor.bagGold;
      }
      // The fangs' finish script takes the two fangs and gives the Cloth Armour.
      Play.sleep(500);
      if (Actor.countItems(1, 1) != 1 || Actor.countItems(3, 1) > 1) {
         throw new AssertionError("the fangs paid: armour " + Actor.countItems(1, 1) + ", fangs left " + Actor.countItems(3, 1));
      }
   }
}
