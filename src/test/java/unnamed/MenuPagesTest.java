/*
 * Walks the main menu's five items in turn and checks each opens its own page. The MenuScreen in
 * front is kept in a static field so `open`, `page` and `back` can read its private page number by
 * reflection. Every page but exit is left with the back key, which must return to page 2, the menu
 * list. Exit comes last because its yes ends the MIDlet.
 */
package unnamed;

import org.junit.Test;

/** Main menu pages: slots, sound volume, help, the link page, and exit, whose yes ends the MIDlet. */
public class MenuPagesTest {
   @Test
   public void everyPageOpensAndExitEndsTheMidlet() throws Throwable {
      Game.check(MenuPagesTest.class, "pages");
   }

   /**
    * Set once in `pages` before any `open`; `page` reads its private field, so it must not be
    * null.
    */
   static MenuScreen menu;

   /** Chooses menu item {@code item} from the top and returns the page shown. */
   static int open(int item) {
      // The cursor stays on the last item opened, so it goes up first and DOWN is counted from
      // item 0.
      for (int i = 0; i < 5; i++) {
         Play.press(Play.UP);
      }
      for (int i = 0; i < item; i++) {
         Play.press(Play.DOWN);
      }
      Play.press(Play.FIRE);
      // Waits for the page to finish its change before the page number is read.
      Play.sleep(800);
      return page();
   }

   static int page() {
      // menuState is a Byte, so it is unboxed before comparing, e.g. 3 for the slot page.
      return ((Byte) Play.field(menu, "menuState")).intValue();
   }

   static void back() {
      Play.press(Play.RSK);
      Play.sleep(800);
      if (page() != 2) {
         throw new AssertionError("the back key left page " + page() + " open");
      }
   }

   public static void pages() {
      Play.toMainMenu();
      menu = (MenuScreen) Play.front();
      Play.sleep(500);
      if (open(0) != 3) {
         throw new AssertionError("start did not open the save slots: page " + page());
      }
      back();
      if (open(1) != 8) {
         throw new AssertionError("sound did not open the volume page: page " + page());
      }
      // A long UP push raises the volume. The later short DOWN must leave it lower than the value
      // read here, which must be at least 20.
      Play.hold(Play.UP, 600);
      int loud = GamePanel.musicVolume;
      Play.hold(Play.DOWN, 200);
      if (loud < 20 || GamePanel.musicVolume >= loud) {
         throw new AssertionError("UP/DOWN did not change the volume: " + loud + " then " + GamePanel.musicVolume);
      }
      back();
      if (open(2) != 4 || ((String) Play.field(menu, "helpText")).indexOf("Walk") < 0) {
         throw new AssertionError("help did not show the help text: page " + page());
      }
      back();
      // The link page must carry the target URL loaded from menu.s.
      if (open(3) != 6 || !"http://localhost/".equals(Play.field(menu, "targetUrl"))) {
         throw new AssertionError("more did not open the link page of menu.s: page " + page());
      }
      back();
      if (open(4) != 5) {
         throw new AssertionError("exit did not ask first: page " + page());
      }
      Play.press(Play.LSK);
      Play.sleep(500);
      if (!Play.ended()) {
         throw new AssertionError("yes on the exit page did not end the MIDlet");
      }
   }
}
