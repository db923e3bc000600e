package unnamed;

import org.junit.Test;

/** The door cells: the village's east door leads into the field, the field's west door back. */
public class MapChangeTest {
   @Test
   public void doorsLoadTheOtherMapAndPlaceTheHero() throws Throwable {
      Game.check(MapChangeTest.class, "doors");
   }

   static void arrive(final String title, int x, int y) {
      Play.waitFor(title, 10000, new Play.Condition() {
         public boolean holds() {
            return GameScene.mapTitle.equals(title) && GamePanel.mapView.state == 1 && GameScene.gameState == 1;
         }
      });
      if (GameScene.player.x != x || GameScene.player.y != y) {
         throw new AssertionError(title + ": the hero stands at " + GameScene.player.x + "," + GameScene.player.y);
      }
      // The name banner opens, shows the name for 20 frames and closes.
      Play.waitFor("the name banner of " + title, 5000, new Play.Condition() {
         public boolean holds() {
            return GameScene.bannerFrames > 20;
         }
      });
   }

   public static void doors() {
      Play.newGame();
      // The east door is tile (22, 12).
      Play.holdUntil(Play.DOWN, 3000, new Play.Condition() {
         public boolean holds() {
            return GameScene.player.y >= 200;
         }
      });
      Play.holdUntil(Play.RIGHT, 6000, new Play.Condition() {
         public boolean holds() {
            return GameScene.gameState == 0;
         }
      });
      arrive("Field", 3 * 16 + 8, 13 * 16);
      if (!GameScene.mapName.equals("/map/m2.map") || GameScene.findById(9, GameScene.enemies) == null) {
         throw new AssertionError("the field did not load with its ogre: " + GameScene.mapName);
      }
      // The west door is tile (1, 12), right beside the hero.
      Play.holdUntil(Play.LEFT, 3000, new Play.Condition() {
         public boolean holds() {
            return GameScene.gameState == 0;
         }
      });
      arrive("Village", 20 * 16 + 8, 13 * 16);
      if (!GameScene.mapName.equals("/map/m1.map") || GameScene.npcs.size() < 3) {
         throw new AssertionError("the village did not load with its people: " + GameScene.mapName);
      }
   }
}
