package unnamed;

/**
 * Runs inside the game (loaded by the MIDlet's class loader): presses keys through the running
 * GamePanel, one frame apart, and waits for the game to reach a state.
 */
public final class Play {
   /** Device key codes of /config.ini. */
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
   static final int FRAME = 80;

   private Play() {
   }

   public static void check(boolean ok, String what) {
      if (!ok) {
         throw new AssertionError(what);
      }
   }

   public static void sleep(int ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }

   /** One press and release, each held for two frames. */
   public static void press(int keyCode) {
      hold(keyCode, 2 * FRAME);
      sleep(2 * FRAME);
   }

   public static void hold(int keyCode, int ms) {
      GamePanel panel = GamePanel.getInstance();
      panel.keyPressed(keyCode);
      sleep(ms);
      panel.keyReleased(keyCode);
   }

   /** Holds the key until the condition holds (true) or {@code ms} pass (false). */
   public static boolean holdUntil(int keyCode, int ms, Condition c) {
      GamePanel panel = GamePanel.getInstance();
      long end = System.currentTimeMillis() + ms;
      panel.keyPressed(keyCode);
      try {
         while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
               return false;
            }
            sleep(FRAME / 2);
         }
         return true;
      } finally {
         panel.keyReleased(keyCode);
      }
   }

   /** Presses FIRE about twice a second until the condition holds; fails after {@code ms}. */
   public static void fireUntil(String what, int ms, Condition c) {
      pressUntil(FIRE, "FIRE", what, ms, c);
   }

   /** Presses the key about twice a second until the condition holds; fails after {@code ms}. */
   public static void pressUntil(int keyCode, String key, String what, int ms, Condition c) {
      long end = System.currentTimeMillis() + ms;
      while (!c.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError(key + " never led to " + what);
         }
         press(keyCode);
         sleep(2 * FRAME);
      }
   }

   /** The speaker label and the text of the text box, e.g. "Elder|Welcome ...". */
   public static String said() {
      char[] chars = (char[]) field(DialogBox.class, "chars");
      return field(DialogBox.class, "speaker") + "|" + (chars == null ? "" : new String(chars));
   }

   /** A static field of the game that the code keeps private. */
   public static Object field(Class owner, String name) {
      try {
         java.lang.reflect.Field f = owner.getDeclaredField(name);
         f.setAccessible(true);
         return f.get(null);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   /** A field of a game object that the code keeps private. */
   public static Object field(Object owner, String name) {
      try {
         java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
         f.setAccessible(true);
         return f.get(owner);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   /** True once the MIDlet has told the host that it is done (MIDlet.notifyDestroyed). */
   public static boolean ended() {
      try {
         java.lang.reflect.Field f = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
         f.setAccessible(true);
         return f.getBoolean(basic.BeginMidlet.getApp());
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   /** Compiles script text with the given default handler and starts its entry @t on the game thread. */
   public static void script(String text, Drawable handler) {
      Panel p = new Panel();
      p.id = "/test.s";
      p.handler = handler;
      try {
         java.lang.reflect.Method compile = Panel.class.getDeclaredMethod("compile", new Class[] {String.class});
         compile.setAccessible(true);
         if (!((Boolean) compile.invoke(p, new Object[] {text})).booleanValue()) {
            throw new AssertionError("script does not compile: " + text);
         }
      } catch (Exception e) {
         throw new AssertionError(e);
      }
      p.run("t");
   }

   /** The layer in front (index 0 of GamePanel.layers), or null. */
   public static GameLayer front() {
      java.util.Vector layers = (java.util.Vector) field(GamePanel.class, "layers");
      return layers == null || layers.isEmpty() ? null : (GameLayer) layers.elementAt(0);
   }

   /** Through the logos and the sound step (the music stays off) to the main menu. */
   public static void toMainMenu() {
      waitFor("the main menu", 20000, new Condition() {
         public boolean holds() {
            if (front() instanceof LogoScreen) {
               press(RSK);
            }
            return front() instanceof MenuScreen;
         }
      });
   }

   /** From the main menu through an empty slot to the village, running. */
   public static void newGame() {
      toMainMenu();
      sleep(500);
      press(FIRE);   // item 0: start -> the save-slot page
      sleep(800);
      press(FIRE);   // empty slot -> @newGame
      waitFor("the map in front and running", 20000, new Condition() {
         public boolean holds() {
            return front() == GamePanel.mapView && GamePanel.mapView.state == 1 && GameScene.player != null;
         }
      });
      sleep(1000);
   }

   public interface Condition {
      boolean holds();
   }

   /** Waits up to {@code ms} for the condition; fails with {@code what} if it never holds. */
   public static void waitFor(String what, int ms, Condition c) {
      long end = System.currentTimeMillis() + ms;
      while (!c.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         sleep(FRAME);
      }
   }
}
