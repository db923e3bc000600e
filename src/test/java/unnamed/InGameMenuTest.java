package unnamed;

import org.junit.Test;

/** The in-game menu: its pages, the system dialog, back to the game and back to the main menu. */
public class InGameMenuTest {
   @Test
   public void menuPagesSystemDialogGameAndMainMenu() throws Throwable {
      Game.check(InGameMenuTest.class, "menu");
   }

   static void key(int key) {
      Play.press(key);
      Play.sleep(200);
   }

   /** Left soft key on the map, then root row {@code row}. */
   static void choose(int row) {
      key(Play.LSK);
      if (Play.front() != GamePanel.notePanel || MenuScreen2.currentState != 1) {
         throw new AssertionError("the left soft key did not open the menu");
      }
      for (int i = 0; i < row; i++) {
         key(Play.DOWN);
      }
      key(Play.FIRE);
   }

   static void onMap(String after) {
      if (Play.front() != GamePanel.mapView || !GameScene.enemiesRun) {
         throw new AssertionError(after + " did not give the map back: " + Play.front());
      }
   }

   public static void menu() {
      Play.newGame();
      // Rows 0-3: bag, tasks, map, skills; the back key returns to the root.
      for (int row = 0; row < 4; row++) {
         choose(row);
         if (MenuScreen2.currentState != row + 2) {
            throw new AssertionError("row " + row + " opened page " + MenuScreen2.currentState);
         }
         key(Play.RSK);
         key(Play.RSK);
         onMap("the back key");
      }
      choose(4);   // system: continue / help / main menu
      ConfirmDialogScreen system = GamePanel.systemDialog;
      if (Play.front() != system) {
         throw new AssertionError("system did not open the dialog: " + Play.front());
      }
      key(Play.RIGHT);
      key(Play.RIGHT);
      key(Play.LEFT);
      if (system.selectedIndex != 1) {
         throw new AssertionError("LEFT/RIGHT did not move to help: " + system.selectedIndex);
      }
      key(Play.LEFT);
      key(Play.LSK);   // continue
      onMap("continue");
      int x = GameScene.player.x;
      choose(6);   // back to the game
      onMap("back to the game");
      Play.hold(Play.RIGHT, 500);
      if (GameScene.player.x <= x) {
         throw new AssertionError("the hero does not walk after the menu");
      }
      choose(7);   // main menu, then yes
      key(Play.FIRE);
      Play.sleep(500);
      if (!(Play.front() instanceof MenuScreen)) {
         throw new AssertionError("main menu did not show the main menu: " + Play.front());
      }
      // A confirm text whose line break is followed by one last character takes two lines.
      GamePanel.showConfirm("Go on?/nY");
      if (!GamePanel.confirmShown || GamePanel.confirmHeight != 2 * (GamePanel.fontHeight + 1)) {
         throw new AssertionError("the confirm text was not two lines high: " + GamePanel.confirmHeight);
      }
      GamePanel.hideConfirm(true);
   }
}
