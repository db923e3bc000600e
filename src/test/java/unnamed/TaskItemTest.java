package unnamed;

import org.junit.Test;

/**
 * Item objective counting: a quest item that a task needs is picked up by walking over it and counts,
 * while a potion on the way stays on the ground.
 */
public class TaskItemTest {
   @Test
   public void neededFangIsPickedUpByWalkingAndCounts() throws Throwable {
      Game.check(TaskItemTest.class, "fang");
   }

   public static void fang() {
      Play.newGame();
      Play.holdUntil(Play.RIGHT, 5000, new Play.Condition() {
         public boolean holds() {
            return GameScene.player.x >= 248;
         }
      });
      TaskTest.take(1, 2);   // Wolf fangs: bring two fangs (no kill objective)
      // An ether one tile below the hero: walking does not pick up potions, not even while a
      // needed fang lies further on.
      int ethers = Actor.countItems(2, 2);
      Actor ether = Actor.createItem(2, 2, 0);
      ether.setPosition(GameScene.player.x, GameScene.player.y + 16);
      GameScene.addSprite(ether);
      // A fang lying two tiles below the hero, as a wolf drops it.
      Actor fang = Actor.createItem(3, 1, 0);
      fang.setPosition(GameScene.player.x, GameScene.player.y + 32);
      GameScene.addSprite(fang);
      Play.holdUntil(Play.DOWN, 2000, new Play.Condition() {
         public boolean holds() {
            return Actor.countItems(3, 1) == 1;
         }
      });
      GameSaveData task = GameScene.findTask(2);
      if (Actor.countItems(3, 1) != 1 || task.itemProgress[0] != 1) {
         throw new AssertionError("walking over the fang: " + Actor.countItems(3, 1) + " held, task " + task.itemProgress[0] + "/2");
      }
      if (Actor.countItems(2, 2) != ethers || !GameScene.sprites.contains(ether)) {
         throw new AssertionError("walking over the ether picked it up: " + ethers + " -> " + Actor.countItems(2, 2));
      }
   }
}
