/*
 * Steps the game from the logo screens to the main menu, checking that music starts silent and
 * that pressing the left soft key at the sound step turns it on.
 */
package unnamed;

import org.junit.Test;

/** Logos, the sound step (left soft key: music on), then the main menu. */
public class StartTest {
   @Test
   public void logosSoundStepThenMainMenu() throws Throwable {
      Game.check(StartTest.class, "start0");
   }

   public static void start0() {
      Play.waitFor("the sound step", 20000, new Play.Condition() {
         public boolean holds() {
            // The step field is compared as text, so it matches whatever numeric type it holds;
            // step 3 is the sound step.
            return Play.front() instanceof LogoScreen && "3".equals(String.valueOf(Play.field(Play.front(), "step")));
         }
      });
      if (GamePanel.musicVolume != 0) {
         throw new AssertionError("music must start silent");
      }
      Play.press(Play.LSK);
      Play.waitFor("the main menu", 5000, new Play.Condition() {
         public boolean holds() {
            return Play.front() instanceof MenuScreen;
         }
      });
      // Checked only once the menu is in front, after the key has taken effect.
      if (GamePanel.musicVolume <= 0) {
         throw new AssertionError("the sound step did not turn the music on");
      }
   }
}
