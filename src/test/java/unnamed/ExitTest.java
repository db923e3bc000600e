package unnamed;

import org.junit.Test;

/** The script command gameExit ends the MIDlet (the menu's exit is in MenuPagesTest). */
public class ExitTest {
   @Test
   public void gameExitEndsTheMidlet() throws Throwable {
      Game.check(ExitTest.class, "gameExit");
   }

   public static void gameExit() {
      Play.toMainMenu();
      if (Play.ended()) {
         throw new AssertionError("the MIDlet ended before gameExit");
      }
      Play.script("@t\n    main.gameExit\nend\n", GamePanel.getInstance());
      Play.waitFor("the MIDlet to end", 3000, new Play.Condition() {
         public boolean holds() {
            return Play.ended();
         }
      });
   }
}
