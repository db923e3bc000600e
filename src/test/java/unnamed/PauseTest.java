package unnamed;

import org.junit.Test;

/** Hiding the MIDlet shows the pause page and freezes the game; a key resumes it, music too. */
public class PauseTest {
   @Test
   public void hidingPausesAndAKeyResumes() throws Throwable {
      Game.check(PauseTest.class, "pause");
   }

   static boolean music() {
      return Play.field(GamePanel.class, "musicPlayer") != null || Play.field(GamePanel.class, "musicPending") == Boolean.TRUE;
   }

   /** The AMS switches the MIDlet away and back (pauseApp, then startApp). */
   static void ams(String call) {
      try {
         java.lang.reflect.Method m = basic.BeginMidlet.class.getDeclaredMethod(call, new Class[0]);
         m.setAccessible(true);
         m.invoke(basic.BeginMidlet.getApp(), new Object[0]);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
      Play.sleep(500);
   }

   public static void pause() {
      Play.toMainMenu();
      Play.sleep(500);
      Play.press(Play.DOWN);   // sound: music on
      Play.press(Play.FIRE);
      Play.sleep(800);
      Play.hold(Play.UP, 500);
      // A new volume reopens the music player, which can hold the game thread past a short press,
      // so a key is pressed again until it has acted.
      final Object menu = Play.front();
      Play.pressUntil(Play.RSK, "RSK", "the main menu back", 5000, new Play.Condition() {
         public boolean holds() {
            return ((Byte) Play.field(menu, "menuState")).intValue() == 2;
         }
      });
      ams("pauseApp");
      ams("startApp");
      if (!basic.BeginMidlet.paused || !GamePanel.textLines.contains("暂停")) {
         throw new AssertionError("pauseApp did not show the pause page");
      }
      Play.press(Play.FIRE);
      Play.sleep(300);
      if (basic.BeginMidlet.paused || !music()) {
         throw new AssertionError("a key did not resume the game and its music");
      }
      Play.pressUntil(Play.UP, "UP", "the cursor back on start", 5000, new Play.Condition() {
         public boolean holds() {
            return ((Byte) Play.field(menu, "selectedIndex")).intValue() == 0;
         }
      });
      Play.newGame();
      GamePanel.getInstance().hideNotify();
      int x = GameScene.player.x;
      Play.hold(Play.RIGHT, 500);   // the first key only resumes
      Play.sleep(300);
      if (basic.BeginMidlet.paused || GameScene.player.x != x) {
         throw new AssertionError("hideNotify did not pause the map, or its key moved the hero");
      }
      Play.hold(Play.RIGHT, 500);
      if (GameScene.player.x <= x) {
         throw new AssertionError("the hero does not walk after the pause");
      }
   }
}
