package unnamed;

import org.junit.Test;

/** The elder: his touch script speaks with his name, offers a choice, branches on it and gives control back. */
public class TalkTest {
   @Test
   public void elderSpeaksOffersAChoiceAndBranches() throws Throwable {
      Game.check(TalkTest.class, "talk");
   }

   public static void talk() {
      Play.newGame();
      Play.holdUntil(Play.RIGHT, 3000, new Play.Condition() {
         public boolean holds() {
            return GameScene.player.x >= 128;
         }
      });
      // The elder stands at tile (7, 6), two rows up: walking into him runs his @touch.
      Play.holdUntil(Play.UP, 3000, new Play.Condition() {
         public boolean holds() {
            return DialogBox.state == 1;
         }
      });
      Npc elder = (Npc) GameScene.findById(1, GameScene.npcs);
      if (GameScene.activeEvent != elder || !Play.said().startsWith("Elder|Welcome to our village") || elder.lookSprite == null) {
         throw new AssertionError("the elder's speech did not show with his name and look: " + Play.said());
      }
      Play.fireUntil("the choice box", 5000, new Play.Condition() {
         public boolean holds() {
            return DialogBox.state == 2;
         }
      });
      Play.sleep(800);
      Play.press(Play.DOWN);   // "Ask about the ogre"
      Play.press(Play.FIRE);
      Play.waitFor("the ogre branch", 3000, new Play.Condition() {
         public boolean holds() {
            return DialogBox.state == 1 && Play.said().indexOf("ogre lives") >= 0;
         }
      });
      Play.fireUntil("the end of the talk", 5000, new Play.Condition() {
         public boolean holds() {
            return GameScene.activeEvent == null && !DialogBox.active;
         }
      });
      // His look is gone, and the branch pointed the arrow at the door, tile (22, 12).
      if (elder.lookSprite != null || !GamePanel.mapView.hasHint || GamePanel.mapView.hintX != 22 * 16 + 8 || GamePanel.mapView.hintY != 12 * 16 + 8) {
         throw new AssertionError("after the ogre branch: look " + elder.lookSprite + ", arrow " + GamePanel.mapView.hasHint);
      }
      int y = GameScene.player.y;
      Play.hold(Play.DOWN, 500);
      if (GameScene.gameState != 1 || GameScene.player.y <= y) {
         throw new AssertionError("control did not come back: gameState " + GameScene.gameState + ", y " + y + " -> " + GameScene.player.y);
      }
      // A line that ends in a colour code (backslash and digit) shows without the code.
      Play.script("@t\n    say \"Elder: Go east\\1\" -1 0\nend\n", GamePanel.getInstance());
      Play.waitFor("the line that ends in a colour code", 3000, new Play.Condition() {
         public boolean holds() {
            return DialogBox.state == 1 && Play.said().equals("Elder|Go east");
         }
      });
      Play.fireUntil("the end of that line", 5000, new Play.Condition() {
         public boolean holds() {
            return !DialogBox.active;
         }
      });
   }
}
