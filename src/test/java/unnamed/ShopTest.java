/*
 * Plays a shop visit from a new game. The hero walks to the chest for 50 gold, then to the trader,
 * and talks until the shop page opens. Each buy is checked against gold and bag counts. A Potion
 * at 20 leaves 30 and an Ether at 30 leaves 0, so a second Ether must fail and show the refusal
 * notice. The back key then returns to the map, where the trader's goodbye must appear before the
 * talk is pressed through to its end.
 */
package unnamed;

import org.junit.Test;

/** The trader: the chest's gold buys a Potion and an Ether, then the shop refuses; leaving resumes his script. */
public class ShopTest {
   @Test
   public void traderSellsForGoldAndRefusesWithout() throws Throwable {
      Game.check(ShopTest.class, "shop");
   }

   public static void shop() {
      Play.newGame();
      // The chest at tile (19, 9) holds 50 gold.
      Play.holdUntil(Play.RIGHT, 5000, new Play.Condition() {
         public boolean holds() {
            // 312 is 19 * 16 + 8, the middle of the chest's column; DOWN then walks into the
            // chest.
            return GameScene.player.x >= 312;
         }
      });
      Play.holdUntil(Play.DOWN, 3000, new Play.Condition() {
         public boolean holds() {
            return Actor.bagGold == 50;
         }
      });
      // The trader stands at tile (11, 6).
      Play.holdUntil(Play.LEFT, 5000, new Play.Condition() {
         public boolean holds() {
            // Walks back west until the hero is near the trader's column, then UP walks into him
            // and opens his dialog.
            return GameScene.player.x <= 190;
         }
      });
      Play.holdUntil(Play.UP, 3000, new Play.Condition() {
         public boolean holds() {
            return DialogBox.state == 1;
         }
      });
      if (!Play.said().startsWith("Trader|")) {
         throw new AssertionError("the trader did not speak: " + Play.said());
      }
      // FIRE steps through the trader's lines until his script opens the shop, page 7 of the note
      // panel.
      Play.fireUntil("the shop", 5000, new Play.Condition() {
         public boolean holds() {
            return Play.front() == GamePanel.notePanel && MenuScreen2.currentState == 7;
         }
      });
      Play.sleep(500);
      Play.press(Play.FIRE);   // Potion, 20
      check("the Potion", 30, 1, 0);
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);   // Ether, 30
      check("the Ether", 0, 1, 1);
      Play.sleep(300);
      // With 0 gold the Ether costs 30 more than the bag holds, so all counts must stay as they
      // were.
      Play.press(Play.FIRE);   // another Ether with no gold left
      check("the refusal", 0, 1, 1);
      if (!"金钱不足".equals(Play.field(MenuScreen2.class, "notice"))) {
         throw new AssertionError("no refusal notice");
      }
      Play.press(Play.RSK);    // leave the shop: the trader's script goes on
      Play.waitFor("the trader's goodbye", 3000, new Play.Condition() {
         public boolean holds() {
            return Play.front() == GamePanel.mapView && DialogBox.state == 1 && Play.said().equals("Trader|Come again!");
         }
      });
      Play.fireUntil("the end of the talk", 5000, new Play.Condition() {
         public boolean holds() {
            // The talk is over only when no event is running and the map is back in its running
            // state.
            return GameScene.activeEvent == null && GameScene.gameState == 1;
         }
      });
   }

   /**
    * Waits first so the game thread can finish the purchase. Items are counted as type 2, id 1 for
    * Potions and id 2 for Ethers.
    */
   static void check(String what, int gold, int potions, int ethers) {
      Play.sleep(300);
      if (Actor.bagGold != gold || Actor.countItems(2, 1) != potions || Actor.countItems(2, 2) != ethers) {
         throw new AssertionError("after " + what + ": gold " + Actor.bagGold + ", potions " + Actor.countItems(2, 1) + ", ethers " + Actor.countItems(2, 2));
      }
   }
}
