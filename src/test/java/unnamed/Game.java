package unnamed;

import java.lang.reflect.InvocationTargetException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real program once per test JVM in MicroEmulator's headless host and runs checks
 * inside it. A check is a static method of a test class; it is loaded through the MIDlet's own
 * class loader, so it sees the running game's statics (HOST.md).
 */
public final class Game {
   private static Object midlet;

   private Game() {
   }

   public static synchronized void start() {
      if (midlet == null) {
         System.setProperty("java.awt.headless", "true");
         Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "basic.BeginMidlet"});
         midlet = MIDletBridge.getCurrentMIDlet();
      }
   }

   /** Runs the static method {@code name} of {@code test} inside the running game. */
   public static void check(Class test, String name) throws Throwable {
      start();
      Class inGame = midlet.getClass().getClassLoader().loadClass(test.getName());
      try {
         inGame.getMethod(name).invoke(null);
      } catch (InvocationTargetException e) {
         throw e.getCause();
      }
   }
}
