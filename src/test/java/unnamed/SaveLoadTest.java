package unnamed;

import org.junit.Test;

/** Save to a slot, a new game in another slot, then continue from the first slot. */
public class SaveLoadTest {
   @Test
   public void continuingFromASlotRestoresTheGame() throws Throwable {
      Game.check(SaveLoadTest.class, "saveLoad");
   }

   /** Map, position, level, money, bag, tasks and the chest of the running game. */
   static String state() {
      StringBuffer s = new StringBuffer(GameScene.mapName).append(" at ").append(GameScene.player.x).append(',')
            .append(GameScene.player.y).append(" level ").append(GameScene.player.level).append(" gold ")
            .append(Actor.bagGold).append(" chest ").append(EventQueue.getKind(7)).append(" bag");
      for (int i = 0; i < Actor.bag.length; i++) {
         if (Actor.bag[i] != null) {
            s.append(' ').append(Actor.bag[i].type).append('/').append(Actor.bag[i].itemId).append('x').append(Actor.bag[i].count);
         }
      }
      for (int i = 0; i < GameScene.tasks.size(); i++) {
         s.append(" task ").append(((GameSaveData) GameScene.tasks.elementAt(i)).title);
      }
      return s.toString();
   }

   static void keys(int[] keys) {
      for (int i = 0; i < keys.length; i++) {
         Play.press(keys[i]);
         Play.sleep(200);
      }
   }

   static void toMainMenu() {
      keys(new int[] {Play.LSK, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE, Play.FIRE});
      Play.sleep(800);
   }

   /** Start: the save-slot page slides in. */
   static void slots() {
      Play.press(Play.FIRE);
      Play.sleep(1000);
   }

   static void toMap() {
      Play.waitFor("the map", 20000, new Play.Condition() {
         public boolean holds() {
            return Play.front() == GamePanel.mapView && GamePanel.mapView.state == 1;
         }
      });
      Play.sleep(1000);
   }

   public static void saveLoad() {
      Play.newGame();
      Play.script("@t\n main.gainProp 2 1 0 3\n addMission 9 \"Kept\" \"A task in the save.\"\n setPlayerLevel 3\nend\n",
            GamePanel.mapView);
      // The chest of the village (box 7 at column 19, row 9) opens at a touch and gives 50 gold.
      Play.holdUntil(Play.RIGHT, 6000, new Play.Condition() {
         public boolean holds() {
            return GameScene.player.x >= 19 * 16;
         }
      });
      Play.holdUntil(Play.DOWN, 2000, new Play.Condition() {
         public boolean holds() {
            return EventQueue.getKind(7) == 2;
         }
      });
      Play.sleep(1500);
      String saved = state();
      if (saved.indexOf("level 3 gold 50 chest 2") < 0 || saved.indexOf("2/1x3") < 0 || saved.indexOf("task Kept") < 0) {
         throw new AssertionError("the setup did not take: " + saved);
      }
      // Menu, save, slot 0; back, back.
      keys(new int[] {Play.LSK, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE, Play.FIRE, Play.RSK, Play.RSK});
      toMainMenu();
      slots();
      keys(new int[] {Play.DOWN, Play.FIRE});   // slot 1 is empty: a new game
      toMap();
      if (state().equals(saved)) {
         throw new AssertionError("the new game kept the saved game");
      }
      toMainMenu();
      slots();
      keys(new int[] {Play.UP, Play.FIRE, Play.FIRE});   // slot 0, load
      toMap();
      if (!state().equals(saved)) {
         throw new AssertionError("continue restored\n" + state() + "\ninstead of\n" + saved);
      }
   }
}
