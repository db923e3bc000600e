package basic;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GamePanel;

/**
 * The MIDlet the phone starts: it creates the one GamePanel, shows it and starts its game thread.
 */
public class BeginMidlet extends MIDlet {
   /** The pause page is up: no updates, loading waits. */
   public static boolean paused;
   public static boolean running;
   /** A switch away was requested; the game thread stops the music and calls pause(). */
   public static boolean switching;
   private static BeginMidlet app;
   private GamePanel panel;

   public BeginMidlet() {
      app = this;
   }

   public static BeginMidlet getApp() {
      return app;
   }

   protected void startApp() throws MIDletStateChangeException {
      if (this.panel == null) {
         this.panel = new GamePanel();
      }

      Display.getDisplay(this).setCurrent(this.panel);
      this.panel.startGameThread();
      running = true;
      switching = false;
   }

   protected void pauseApp() {
      running = false;
      switching = true;
      if (this.panel != null) {
         this.panel.pauseGame();
      }

   }

   protected void destroyApp(boolean unconditional) {
      GamePanel.stopMusic(true);
   }

   /** Called by the game thread once a frame. */
   public void tick() {
   }

   public void pause() {
      switching = false;
   }

   public static void exitApp() {
      app.destroyApp(true);
      app.notifyDestroyed();
   }

   public static void openUrl(String url, boolean exitAfter) {
      boolean mustExit = false;
      try {
         mustExit = app.platformRequest(url);
      } catch (Exception e) {
         e.printStackTrace();
      }

      if (mustExit || exitAfter) {
         exitApp();
      }

   }
}
