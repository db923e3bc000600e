package unnamed;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The bag's limits: stacks of up to 99, unstacked equipment, a full bag refusing, the last unit used, its size in a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BagRulesTest {
   @Test
   public void a_stacking() throws Throwable {
      Game.check(BagRulesTest.class, "stacking");
   }

   @Test
   public void b_fullBag() throws Throwable {
      Game.check(BagRulesTest.class, "fullBag");
   }

   @Test
   public void c_usingTheLast() throws Throwable {
      Game.check(BagRulesTest.class, "usingTheLast");
   }

   @Test
   public void d_secondNewGame() throws Throwable {
      Game.check(BagRulesTest.class, "secondNewGame");
   }

   /** Empties the bag, then runs the map commands. */
   static void fresh(String commands) {
      if (Play.front() != GamePanel.mapView) {
         Play.newGame();
      }
      SaveRecordsTest.map(" main.clearProp\n" + commands);
   }

   /** The bag's slots in order, e.g. "2/1x99 - 0/1x1" (type/id x count, "-" for an empty slot), without trailing empty slots. */
   static String bag() {
      StringBuffer s = new StringBuffer();
      int end = Actor.bag.length;
      while (end > 0 && Actor.bag[end - 1] == null) {
         end--;
      }
      for (int i = 0; i < end; i++) {
         Actor a = Actor.bag[i];
         s.append(i == 0 ? "" : " ").append(a == null ? "-" : a.type + "/" + a.itemId + "x" + a.count);
      }
      return s.toString();
   }

   static void expect(String bag, String what) {
      if (!bag().equals(bag)) {
         throw new AssertionError(what + ": bag " + bag() + ", expected " + bag);
      }
   }

   public static void stacking() {
      fresh(" main.gainProp 2 1 0 100");
      expect("2/1x99 2/1x1", "100 potions");
      fresh(" main.gainProp 0 1 0 2");
      expect("0/1x1 0/1x1", "two swords");
   }

   public static void fullBag() {
      fresh(" main.gainProp 2 1 0 1");
      SaveRecordsTest.map(" main.gainProp 0 1 0 " + (Actor.bag.length - 1));
      Play.check(Actor.isBagFull(), "the bag is not full: " + bag());
      // A full bag still takes a potion onto its stack, but no new kind.
      SaveRecordsTest.map(" main.gainProp 2 1 0 1\n main.gainProp 0 2 0 1");
      Play.check(Actor.bag[0].count == 2, "the potion did not stack in the full bag: " + bag());
      Play.check(Actor.countItems(0, 2) == 0 && Actor.storage[0] != null && Actor.storage[0].itemId == 2,
            "the club did not go to storage: " + bag());
      Play.check(GameScene.messages.contains("背包已满，物品已放入仓库"), "no full-bag message: " + GameScene.messages);
      // Money needs a slot for its stack too, so a reward goes to storage.
      SaveRecordsTest.map(" main.addMoney 50");
      Play.check(Actor.bagGold == 0 && Actor.storageGold == 50, "a full bag took money: bag " + Actor.bagGold + ", storage " + Actor.storageGold + ": " + bag());
      // An ether on the ground under the hero: the blow that picks it up is refused.
      Actor ether = Actor.createItem(2, 2, 0);
      ether.setPosition(GameScene.player.x, GameScene.player.y);
      GameScene.addSprite(ether);
      Play.press(Play.FIRE);
      Play.check(Actor.countItems(2, 2) == 0 && GameScene.sprites.contains(ether), "the ether was taken: " + bag());
      Play.check("物品栏已满".equals(GameScene.messages.lastElement()), "no full-bag warning: " + GameScene.messages);
   }

   public static void usingTheLast() {
      fresh(" main.gainProp 2 1 0 2");
      VillageTest.chooseInBag(2, 1);
      expect("2/1x1", "after using one of two potions");
      VillageTest.chooseInBag(2, 1);
      expect("", "after using the last potion");
   }

   /** Back to the main menu and a new game again: the bag keeps its 12 slots. */
   public static void secondNewGame() {
      fresh("");
      Play.check(Actor.bag.length == 12, "first game: " + Actor.bag.length + " slots");
      SaveLoadTest.toMainMenu();
      Play.newGame();
      Play.check(Actor.bag.length == 12, "second game: " + Actor.bag.length + " slots");
   }
}
