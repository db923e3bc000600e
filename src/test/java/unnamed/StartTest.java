package unnamed;

import org.junit.Test;

public class StartTest {
   @Test
   public void logoThenMainMenu() throws Throwable {
      Game.check(StartTest.class, "logoThenMainMenu0");
   }

   public static void logoThenMainMenu0() {
      Play.waitFor("the main menu", 20000, new Play.Condition() {
         public boolean holds() {
            return Play.front() instanceof MenuScreen;
         }
      });
   }
}
