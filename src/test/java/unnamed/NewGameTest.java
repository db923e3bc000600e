package unnamed;

import org.junit.Test;

/** Main menu, start, an empty slot, and the hero walking the first map. */
public class NewGameTest {
   @Test
   public void newGameReachesTheMapAndTheHeroWalks() throws Throwable {
      Game.check(NewGameTest.class, "newGame0");
   }

   public static void newGame0() {
      Play.newGame();
      int x = GameScene.player.x;
      Play.hold(Play.RIGHT, 800);
      Play.sleep(300);
      if (GameScene.player.x <= x) {
         throw new AssertionError("RIGHT did not move the hero: x " + x + " -> " + GameScene.player.x);
      }
      int scroll = GameScene.camera.getScrollX();
      Play.hold(Play.RIGHT, 4000);
      Play.sleep(300);
      // The ring of wall tiles stops him before the last column.
      int wall = (GameScene.camera.getTileCols() - 1) * 16;
      if (GameScene.player.x >= wall || GameScene.player.x < wall - 32) {
         throw new AssertionError("the east wall did not stop the hero: x " + GameScene.player.x);
      }
      if (GameScene.camera.getScrollX() <= scroll) {
         throw new AssertionError("the camera did not follow the hero");
      }
   }
}
