/*
 * Starts a new game, walks the hero right and then down into the cutscene, and checks each stage
 * in the order it plays. Each stage is awaited by polling game fields through the Play helpers,
 * with some private GamePanel fields read by name. The static flags flashed and shaken pick up the
 * short effects frame by frame during the key loop. Game.check runs cutscene by its method name.
 */
package unnamed;

import org.junit.Test;

/**
 * The cutscene cell at tile (12, 18): cinema bars, a skipped subtitle, a pan to the elder, his walk
 * down and back, flash and shake, a wipe out and in, then control comes back.
 */
public class CutsceneTest {
   @Test
   public void cutscenePlaysAndGivesControlBack() throws Throwable {
      Game.check(CutsceneTest.class, "cutscene");
   }

   /**
    * The flash and shake last only a few frames, so each frame ORs them into these flags rather
    * than testing them once.
    */
   static boolean flashed, shaken;

   /**
    * Gives every stage awaited this way the same 8-second limit.
    */
   static void waitFor(String what, Play.Condition c) {
      Play.waitFor(what, 8000, c);
   }

   public static void cutscene() {
      Play.newGame();
      final Npc elder = (Npc) GameScene.findById(1, GameScene.npcs);
      Play.holdUntil(Play.RIGHT, 4000, new Play.Condition() {
         public boolean holds() {
            return GameScene.player.x >= 200;
         }
      });
      // gameState 0 here marks the cutscene as running; the last stage waits for 1, when control
      // is back.
      Play.holdUntil(Play.DOWN, 4000, new Play.Condition() {
         public boolean holds() {
            return GameScene.gameState == 0;
         }
      });
      waitFor("the bars in and the subtitle", new Play.Condition() {
         public boolean holds() {
            return GameScene.blackScreenTimer >= 40 && Play.field(GamePanel.class, "subtitleActive") == Boolean.TRUE;
         }
      });
      Play.press('0');   // skips the subtitle long before it has scrolled through
      Play.waitFor("the subtitle skipped", 1000, new Play.Condition() {
         public boolean holds() {
            return Play.field(GamePanel.class, "subtitleActive") == Boolean.FALSE;
         }
      });
      waitFor("the pan to the elder and his walk down", new Play.Condition() {
         public boolean holds() {
            // The pan is over once the scroll is back at (0, 0), the elder stands at y 144 and a
            // dialog shows (state 1).
            return GameScene.camera.getScrollX() == 0 && GameScene.camera.getScrollY() == 0 && elder.y == 144 && DialogBox.state == 1;
         }
      });
      if (!Play.said().startsWith("Elder|It was on a night")) {
         throw new AssertionError("the elder's first line: " + Play.said());
      }
      // FIRE through his first line, watching for the flash and the shake that follow it.
      GamePanel panel = GamePanel.getInstance();
      long end = System.currentTimeMillis() + 8000;
      // They run in the frame that shows his second line and last a few frames.
      for (int t = 0, after = 0; after < 20; t++) {
         if (Play.said().startsWith("Elder|The ogre still waits")) {
            after++;
         }
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the elder's second line never came: " + Play.said());
         }
         if (t % 20 == 0) {
            panel.keyPressed(Play.FIRE);
         } else if (t % 20 == 8) {
            panel.keyReleased(Play.FIRE);
         }
         flashed |= GameScene.flashOn && GameScene.flashColor == 0xFFFFFF;
         shaken |= GameScene.shakeTicks > 0;
         Play.sleep(20);
      }
      // The loop can stop between a press and its release, so FIRE is released here.
      panel.keyReleased(Play.FIRE);
      if (!flashed || !shaken) {
         throw new AssertionError("flash " + flashed + ", shake " + shaken);
      }
      Play.fireUntil("the wipe out", 8000, new Play.Condition() {
         public boolean holds() {
            TransitionEffect wipe = (TransitionEffect) Play.field(GamePanel.class, "transition");
            // A wipe out is a transition that is not fading in and has not finished.
            return wipe != null && !wipe.fadeIn && !TransitionEffect.finished;
         }
      });
      // He walked back up from y 144 to 112, and the camera scrolled away from (0, 0).
      if (elder.y != 112 || GameScene.camera.getScrollX() == 0) {
         throw new AssertionError("the elder did not walk back or the camera did not return: " + elder.y);
      }
      waitFor("the wipe in", new Play.Condition() {
         public boolean holds() {
            TransitionEffect wipe = (TransitionEffect) Play.field(GamePanel.class, "transition");
            return wipe != null && wipe.fadeIn;
         }
      });
      waitFor("the bars out and control back", new Play.Condition() {
         public boolean holds() {
            return Play.field(GamePanel.class, "transition") == null && GameScene.blackScreenTimer <= 0 && GameScene.gameState == 1;
         }
      });
      int y = GameScene.player.y;
      // Holding UP for 500 ms must lower y, which shows the hero moves again.
      Play.hold(Play.UP, 500);
      if (GameScene.player.y >= y) {
         throw new AssertionError("the hero does not walk after the cutscene");
      }
   }
}
