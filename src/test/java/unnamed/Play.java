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

   /** The layer in front (index 0 of GamePanel.layers), or null. */
   public static GameLayer front() {
      java.util.Vector layers = (java.util.Vector) field(GamePanel.class, "layers");
      return layers == null || layers.isEmpty() ? null : (GameLayer) layers.elementAt(0);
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
