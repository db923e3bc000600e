/*
 * Runs the game on one full-screen canvas. Its thread loops at a target frame time, starting any
 * queued MIDI track, updating the screen layers and repainting. Scripts drive it through handle():
 * each command reads its arguments from the Panel, and any command that must wait calls
 * setHold(false). The matching setHold(true) comes later, from handleEvent (keyed by the ids given
 * to child screens), from paint when a transition ends, from drawSubtitle, or from advanceText.
 * Overlays share static state: saveMapState/restoreMapState freeze and restore enemy movement
 * while dialogs, menus, effects and confirms are up. paint draws the layers from back to front,
 * then the text panel, confirm box, subtitles, Painter queue, aim circle, dialog, transition and
 * pause screen.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GamePanel extends Canvas implements EventListener, Drawable, Runnable {
   /**
    * handleEvent matches these ids against the id of the screen that raised the event. Scripts can
    * give the logo screen another id through the addSpriteLogo, addImageLogo and addMusicLogo
    * commands.
    */
   private final int logoEventId = 1001;
   private final int logoClearEventId = 1002;
   private final int menuEventId = 1101;
   private final int mapEventId = 1201;
   private final int sayEventId = 1301;
   private final int effectEventId = 1501;
   private final int miscEventId = 1560;
   private final int noteEventId = 1701;
   public final int systemEventId = 2010;
   /**
    * Target milliseconds per frame in run(). drawAimCircle switches it between 80 and 200, and
    * showMap sets it back to 80, so it sets the speed of the whole loop, not just one screen.
    */
   public static short frameDelay = 80;
   private static long frameElapsed;
   private static long sleepMillis;
   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static final byte fontHeight = (byte)font.getHeight();
   /**
    * setTextPanel uses this width for every character to estimate how many lines a text panel
    * string needs.
    */
   public static final byte wideCharWidth = (byte)font.stringWidth("宽");
   private static Thread gameThread;
   public static short screenWidth;
   public static short screenHeight;
   private static GamePanel instance;
   /**
    * Index 0 is the front layer. paint walks from the last index to 0, so the front layer is drawn
    * last, and updateGame calls tick() on index 0 only.
    */
   private static Vector layers;
   private static LogoScreen logoScreen;
   private static MenuScreen menuScreen;
   private static DialogBox textBox;
   private static TransitionEffect transition;
   public static GameScene mapView;
   public static MenuScreen2 notePanel;
   public static ConfirmDialogScreen systemDialog;
   private static SceneRegistry sceneRegistry;
   public static Panel sayScript;
   private static Panel effectScript;
   private static Panel logoScript;
   public static Panel buyScript;
   private static Settings tempStore;
   private static EventQueue eventQueue;
   /**
    * Holds the value of the last selection, set from a say-dialog event whose result is not 1 and
    * returned by the getSelect command.
    */
   public static short selectResult;
   public static boolean active = true;
   public static int pendingCount = 0;
   /**
    * showMessage wraps its text into this shared list.
    */
   public static Vector extraList = new Vector();
   public static byte stage;
   /**
    * One cache for a single image at a time, shared by fadeImageStep and drawImageFaded. It is not
    * keyed by image id, so clearPixelCache must run before a different image or mode is used.
    */
   static int[] bgPixels;
   static int[] fadePixels;
   public static boolean playerControllable = false;
   /**
    * Radius in pixels of the aim circle. setCursorTarget restarts it at 200, and drawAimCircle
    * shrinks it each frame until its absolute value passes 250.
    */
   static int circleScale = 200;
   static short targetX;
   static short targetY;
   /**
    * The subtitle state below is set by the setStart, subtitles and setOver commands and used by
    * drawSubtitle every paint.
    */
   private static boolean subtitleActive;
   private static boolean showSkip = true;
   private static boolean skipDisabled;
   private static Panel subtitleScript;
   private static Sprite subtitleScroller;
   private static Vector subtitleLines;
   private static String[] subtitleTexts;
   /**
    * Y of the first subtitle line. It decreases by subtitleSpeed on each paint, so the block
    * scrolls up.
    */
   private short subtitleY;
   private short subtitleHeight;
   private static boolean subtitleAutoEnd;
   private byte subtitleSpeed = 2;
   private int subtitleColor = 16777215;
   /**
    * Top of the clip area for subtitle text, and the line the scroll-off test and the white fade
    * both measure against.
    */
   private short subtitleTop;
   /**
    * Which entry of subtitleTexts is showing. Index 0 is the plain scrolling mode of the subtitles
    * command, and 1 and up use the sprite scroller.
    */
   private byte subtitleIndex;
   private byte subtitleLastIndex;
   private static Player musicPlayer;
   public static String musicPath = "";
   /**
    * A request flag. playMusic and setMusicVolume set it, and run() builds the player on the game
    * thread and clears it.
    */
   private static boolean musicPending = false;
   public static byte musicVolume;
   private static VolumeControl musicVolumeControl;
   private static byte musicLoopCount;
   public Sprite[] buttons = null;
   public byte selectionIndex = -1;
   /**
    * Enemy-run flag saved by saveMapState and put back by restoreMapState.
    */
   public static boolean savedEnemiesRun;
   public static boolean hasSpeaker;
   public static short currentSpeakerId;
   /**
    * Inventory held aside by the saveProp command and put back by revertProp.
    */
   Actor[] savedBagItems;
   Actor[] savedEquipItems;
   Actor[] savedStoreItems;
   byte[] savedBytes;
   int savedBagGold;
   int savedStorageGold;
   int savedBagPartialGold;
   int savedStoragePartialGold;
   public static Panel cueScript;
   public static NinePatch frameSkin;
   // pairs of entries: the text, then its pixel height as a string
   public static Vector textLines = new Vector();
   /**
    * Index of the pair in textLines being shown. The text is at textIndex*2 and its height at
    * textIndex*2+1.
    */
   public static byte textIndex;
   public static boolean textVisible;
   /**
    * Both the text panel and the confirm box use this width. Their text is wrapped at 170.
    */
   private static short textPanelWidth = 176;
   static short textPanelY = 0;
   static short textPanelX = 0;
   int textColor = 16777215;
   /**
    * autoTimer has two uses: in updateAutoAdvance it is the minimum milliseconds before a key may
    * advance the text, and while paused updateGame counts it down once per frame.
    */
   static long lastAutoTime;
   static int autoIntervalMillis;
   static int autoTimer;
   public static boolean confirmShown;
   /**
    * True between saveMapState and restoreMapState, and keeps saves to one level.
    */
   public static boolean mapStateSaved = false;
   static String confirmText;
   static short confirmHeight;

   /**
    * The screen size is fixed at 240x320 rather than read from the canvas. Subsystems are
    * registered by name in the scene registry before the start script runs.
    */
   public GamePanel() {
      this.setFullScreenMode(true);
      screenWidth = 240;
      screenHeight = 320;
      // The key map has to be loaded before any input arrives, because keyPressed and keyReleased
      // index KeyState.keys.
      this.loadConfig();
      sceneRegistry = SceneRegistry.get();
      sceneRegistry.register(this, "main");
      tempStore = new Settings();
      sceneRegistry.register(tempStore, "temp");
      mapView = new GameScene(screenWidth, screenHeight);
      sceneRegistry.register(mapView, "map");
      mapView.setId(mapEventId);
      mapView.setParent(this);
      eventQueue = new EventQueue();
      sceneRegistry.register(eventQueue, "event");
      notePanel = new MenuScreen2(screenWidth, screenHeight, this);
      systemDialog = new ConfirmDialogScreen(screenWidth, screenHeight, this);
      notePanel.resize(176, 208);
      systemDialog.layoutButtons(176, 220);
      notePanel.setId(noteEventId);
      notePanel.setParent(this);
      sceneRegistry.register(notePanel, "note");
      textBox = new DialogBox(screenWidth, screenHeight);
      textBox.setId(sayEventId);
      textBox.setParent(this);
      layers = new Vector();
      // layers and instance must exist before the start script runs, since its commands push
      // layers via bringLayerToFront.
      instance = this;
      this.initUiSkin();
      // Runs the "main" entry of the start script synchronously, then loads saved game data.
      Painter.loadScript("/gamess/begin.s", this).run("main");
      GameScene.loadGame();
   }

   public void loadConfig() {
      MapProperties config = Painter.openConfig("/config.ini");
      // The key count is read under key "0". A missing or zero value gives 20. Slot 0 of the map
      // then holds that same value, and the key loops never test slot 0 because they stop above
      // index 0.
      int keyCount = config.readInt("0", 20);
      if (keyCount == 0) {
         keyCount = 20;
      }

      KeyState.keys = new int[keyCount];

      for(int keyIndex = keyCount - 1; keyIndex > -1; --keyIndex) {
         KeyState.keys[keyIndex] = config.readInt("" + keyIndex, 0);
      }

      // Each flag is on unless the config stores a value other than 1.
      TextUtil.sayEnabled = config.readInt("isSay", 1) == 1;
      TextUtil.deadEnabled = config.readInt("isDead", 1) == 1;
      TextUtil.minusEnabled = config.readInt("isMinus", 1) == 1;
      TextUtil.ready = true;
   }

   private void initUiSkin() {
      frameSkin = new NinePatch();
      frameSkin.load("/ui/k3.ini");
      frameSkin.grounded = 3;

      // Glyph slots 0–2 get ids 169–171, and each later slot i gets 37 + (i - 3): slot 3 gets 37,
      // slot 4 gets 38, and so on.
      for(int index = 0; index < 3; ++index) {
         TextUtil.glyphIds[index] = 169 + index;
      }

      for(int index = 3; index < TextUtil.glyphIds.length; ++index) {
         TextUtil.glyphIds[index] = 37 + (index - 3);
      }

   }

   public static void refreshScene() {
      sceneRegistry.reload();
   }

   public static GamePanel getInstance() {
      return instance;
   }

   public void startGameThread() {
      if (gameThread == null) {
         gameThread = new Thread(this);
         gameThread.start();
      }

   }

   /**
    * Wraps to the screen width and appends the lines to extraList.
    */
   public static void showMessage(String message) {
      TextUtil.wrapText(message, font, screenWidth, screenWidth, extraList);
   }

   public void drawPauseScreen(Graphics g) {
      if (BeginMidlet.paused) {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setColor(-1);
         // Anchor 17 is Graphics.HCENTER|Graphics.TOP. Subtracting half the font height centres
         // the single line vertically.
         g.drawString("暂停", screenWidth / 2, screenHeight / 2 - fontHeight / 2, 17);
      }

   }

   protected void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setFont(font);

      // Back to front: the last element is painted first and layers[0] ends on top. Hidden layers
      // are skipped, but updateGame still updates them.
      for(int index = layers.size() - 1; index >= 0; --index) {
         GameLayer layer = (GameLayer)layers.elementAt(index);
         if (layer.visible) {
            layer.draw(g);
         }
      }

      this.drawTextPanel(g);
      drawConfirm(g);
      this.drawSubtitle(g);
      Painter.paint(g);
      this.drawAimCircle(g, targetX, targetY);
      if (DialogBox.active) {
         textBox.draw(g);
      }

      // Transitions only run while the map is in state 1. On finish, the waiting effect script is
      // released once and the enemies run again.
      if (transition != null && !TransitionEffect.started && mapView.state == 1) {
         transition.step();
         transition.paint(g);
         if (TransitionEffect.finished) {
            if (effectScript != null) {
               // setHold(true) lets the script waiting on toEffect continue. Clearing effectScript
               // ensures it is released only once.
               effectScript.setHold(true);
               effectScript = null;
               restoreMapState();
            }

            // A finished effect that is not a fade-in stays in place and is stepped and painted
            // every frame. showEffect reuses this same object for the next effect.
            if (transition.fadeIn) {
               transition = null;
            }
         }
      }

      this.drawPauseScreen(g);
   }

   /**
    * Call this before fading or drawing a different image, since both fade helpers build the cache
    * only when it is null.
    */
   public static void clearPixelCache() {
      bgPixels = null;
      fadePixels = null;
   }

   /**
    * Builds the cache only when empty. bgPixels keeps the source ARGB as the fade target, and
    * fadePixels is a copy that starts fully transparent.
    */
   public static void loadFadeImage(int imageId) {
      if (bgPixels == null) {
         Image image = Painter.getImage(imageId);
         int width = image.getWidth();
         int height = image.getHeight();
         bgPixels = new int[width * height];
         image.getRGB(bgPixels, 0, width, 0, 0, width, height);
         fadePixels = new int[bgPixels.length];
         System.arraycopy(bgPixels, 0, fadePixels, 0, bgPixels.length);

         // start fully transparent
         for(int index = 0; index < bgPixels.length; ++index) {
            // Masking with 0xFFFFFF keeps the RGB and sets alpha to 0.
            fadePixels[index] &= 16777215;
         }
      }

   }

   // raises the alpha of the cached image by one step; returns true while still fading in
   public static boolean fadeImageStep(Graphics g, int imageId, int x, int y, int alphaStep, int scanOffset) {
      // The first call for an image builds the cache, so frames need no separate setup call.
      if (bgPixels == null) {
         loadFadeImage(imageId);
      }

      boolean changed = false;
      int width = Painter.imageWidth(imageId);
      int height = Painter.imageHeight(imageId);

      for(int index = 0; index < bgPixels.length; ++index) {
         // The unsigned shift puts the top byte in 0–255; for example 0xFF000000 gives 255. With
         // step 10 and a source alpha of 255, a pixel goes 0, 10, …, 250, 255, so it takes 26
         // calls.
         int alpha = (fadePixels[index] & -16777216) >>> 24;
         int sourceAlpha = (bgPixels[index] & -16777216) >>> 24;
         if (alpha < sourceAlpha) {
            // The step stops at the source alpha, so a step that does not divide it (250 with
            // step 10) cannot overshoot past 255 and carry out of the alpha byte.
            fadePixels[index] = Math.min(alpha + alphaStep, sourceAlpha) << 24 | fadePixels[index] & 16777215;
            changed = true;
         }
      }

      if (fadePixels != null) {
         // The scan length is width - scanOffset, so with scanOffset 0 the rows are read straight.
         // The last argument true makes drawRGB honour the alpha channel.
         g.drawRGB(fadePixels, 0, width - scanOffset, x, y, width, height, true);
      }

      // Stays true while any pixel is below its source alpha, and false once every pixel has
      // arrived. Callers can loop on it.
      return changed;
   }

   /**
    * Draws the image with one fixed alpha. That alpha replaces each pixel's own alpha when the
    * cache is built, so later calls with a different alpha still draw the first one until
    * clearPixelCache runs.
    */
   public static void drawImageFaded(Graphics g, int imageId, int x, int y, int alpha) {
      int width = Painter.imageWidth(imageId);
      int height = Painter.imageHeight(imageId);
      if (bgPixels == null) {
         Image image = Painter.getImage(imageId);
         bgPixels = new int[width * height];
         image.getRGB(bgPixels, 0, width, 0, 0, width, height);

         for(int index = 0; index < bgPixels.length; ++index) {
            bgPixels[index] = alpha << 24 | bgPixels[index] & 16777215;
         }
      }

      if (bgPixels != null) {
         g.drawRGB(bgPixels, 0, width, x, y, width, height, true);
      }

   }

   private void drawSubtitle(Graphics g) {
      if (subtitleActive) {
         boolean finished = false;
         // Skipping ends the block at once. Bits 2 and 524288 (1<<19) are checked only when
         // skipDisabled is false.
         if (!skipDisabled && (KeyState.consume(2) || KeyState.consume(524288))) {
            finished = true;
         }

         this.subtitleY = (short)(this.subtitleY - this.subtitleSpeed);
         int lineCount = subtitleLines.size();
         // The block is finished when its bottom, subtitleY + lines × fontHeight, rises above one
         // line below the top. Example: top 20, fontHeight 16 and 10 lines end once subtitleY < 36
         // - 160 = -124.
         if (this.subtitleY + lineCount * fontHeight < this.subtitleTop + fontHeight) {
            // Plain subtitles end right there. In sprite modes the run ends when the scroller
            // sequence equals subtitleLastIndex, and otherwise moves on to the next text.
            if (subtitleAutoEnd) {
               finished = true;
            } else if (subtitleScroller.getSequence() == this.subtitleLastIndex) {
               finished = true;
            } else {
               // Setting -1000 keeps the scroll-off test false until setSubtitle sets a new top.
               // That happens when the scroller's odd sequence finishes below.
               this.subtitleTop = -1000;
               ++this.subtitleIndex;
               if (this.subtitleIndex != 1) {
                  subtitleScroller.setSequence(subtitleScroller.getSequence() + 1);
               } else {
                  this.setSubtitle(this.subtitleIndex, subtitleTexts[this.subtitleIndex]);
               }
            }
         }

         // Releases the waiting script once, then clears all shared subtitle state before
         // returning, so nothing is drawn this frame.
         if (finished) {
            if (subtitleScript != null) {
               subtitleScript.setHold(true);
               subtitleScript = null;
            }

            clearSubtitle();
            return;
         }

         // Set by the last flag of the subtitles command. When true, a full-screen
         // Painter.drawGlow pass is queued behind the text.
         if (showSkip) {
            Painter.drawGlow((byte)1, 0, 0, screenWidth, screenHeight, true, 20, 0, 2000);
         }

         if (this.subtitleIndex > 0 && subtitleScroller != null) {
            int scrollerOffset = 15;
            Painter.drawGlow((byte)1, screenWidth / 2, screenHeight / 2 - 95, 160, 95, true, 17, 14007390, 2001);
            subtitleScroller.update();
            subtitleScroller.draw(screenWidth / 2, screenHeight / 2 + scrollerOffset, 2001, null);
            // An odd sequence plays once. On its last frame the scroller moves to the next even
            // sequence and the text for the current index is loaded.
            if (subtitleScroller.getSequence() % 2 == 1 && subtitleScroller.isLastFrame()) {
               subtitleScroller.setSequence(subtitleScroller.getSequence() + 1);
               this.setSubtitle(this.subtitleIndex, subtitleTexts[this.subtitleIndex]);
            }
         }

         int visibleCount = subtitleLines.size();
         // white lines darken as they scroll up towards the top of the area
         int fadeLimit = this.subtitleTop + (fontHeight + 1) * 3;

         for(int line = visibleCount - 1; line >= 0; --line) {
            String text = (String)subtitleLines.elementAt(line);
            int lineY = this.subtitleY + (fontHeight + 1) * line;
            // Only pure white text fades. Any other colour from the subtitles command is drawn
            // flat with a different last argument, 1999.
            if (this.subtitleColor == 16777215) {
               int color;
               if (lineY <= fadeLimit) {
                  // 1118481 is 0x111111, so each step lowers every channel by 0x11, and the cap of
                  // 15 steps reaches black. Example: 9 px inside the limit gives 3 steps, 0xFFFFFF
                  // - 0x333333 = 0xCCCCCC.
                  color = this.subtitleColor - 1118481 * Math.min((fadeLimit - lineY) / 3, 15);
               } else {
                  color = this.subtitleColor;
               }

               Painter.drawText(text, screenWidth / 2, lineY, 0, this.subtitleTop, screenWidth, this.subtitleHeight, 17, color, 2001);
            } else {
               Painter.drawText(text, screenWidth / 2, lineY, 0, this.subtitleTop, screenWidth, this.subtitleHeight, 17, this.subtitleColor, 1999);
            }
         }

         if (!skipDisabled) {
            // Anchor 40 is RIGHT|BOTTOM, so the hint sits 2 px in from the bottom-right corner. It
            // shows only when skipping is allowed.
            Painter.drawText("0键跳过", screenWidth - 2, screenHeight - 2, 40, 16777215, 2001);
         }

      }
   }

   /**
    * Only the static state is reset. subtitleColor, subtitleSpeed and the other instance fields
    * carry over, so setStart text fades only while the colour left by the last subtitles command
    * is still white.
    */
   public static void clearSubtitle() {
      subtitleScript = null;
      subtitleActive = false;
      subtitleAutoEnd = false;
      subtitleScroller = null;
      if (subtitleLines != null) {
         subtitleLines.removeAllElements();
      }

   }

   private void drawTextPanel(Graphics g) {
      if (textVisible) {
         if (textLines.size() <= 0) {
            return;
         }

         if (frameSkin != null) {
            // The height stored by setTextPanel is a decimal string, parsed back here. The frame
            // adds 10 px for the 5 px padding above and below the text.
            int textHeight = Integer.parseInt((String)textLines.elementAt(textIndex * 2 + 1));
            frameSkin.drawAt(textPanelX, textPanelY, textPanelWidth, textHeight + 10, 2000);
         } else {
            g.setColor(0);
            g.fillRect(textPanelX, textPanelY, textPanelWidth, fontHeight + 10);
         }

         TextUtil.drawText((String)textLines.elementAt(textIndex * 2), screenWidth / 2, textPanelY + 5, 170, 17, this.textColor);
      }

   }

   /**
    * Restarts the aim circle at radius 200 around the given point and enables drawing it.
    */
   public static void setCursorTarget(int x, int y) {
      playerControllable = true;
      circleScale = 200;
      targetX = (short)x;
      targetY = (short)y;
   }

   private void drawAimCircle(Graphics g, int centerX, int centerY) {
      // Trace from 200: 200→170 at 80 ms frames; 170, 165, 160, 155 and 150 each drop by 5 at 200
      // ms; then −30 per frame down to −275, when the else branch turns drawing off. A negative
      // radius flips the rays across the centre.
      if (playerControllable && Math.abs(circleScale) <= 250) {
         TextUtil.log("playerControlAble:" + GameScene.autoMove);
         if (circleScale >= 150 && circleScale <= 170) {
            frameDelay = 200;
            circleScale -= 5;
         } else {
            frameDelay = 80;
            circleScale -= 30;
         }

         // Twelve rays 30° apart, skipping 0° and 180°. The angle is passed to sin and cos as
         // angle × 1000 / 360, so 30° gives 83, and the product with the radius is divided by
         // 1000.
         for(int ray = 0; ray < 12; ++ray) {
            if (ray != 0 && ray != 6) {
               int angle = ray * 30;
               int dx = TextUtil.sin(1000 * angle / 360) * circleScale / 1000;
               int dy = TextUtil.cos(1000 * angle / 360) * circleScale / 1000;
               // Rays with either offset under 5 px are skipped. That drops rays near an axis, and
               // all rays once the radius is small.
               if (Math.abs(dx) >= 5 && Math.abs(dy) >= 5) {
                  g.setColor(16764108);
                  // Each ray runs from half the radius out to the full radius. Several lines with
                  // 1–3 px offsets, two colours, give it thickness.
                  g.drawLine(centerX + dx / 2, centerY + dy / 2, dx + centerX, dy + centerY);
                  g.drawLine(centerX + dx / 2, centerY + dy / 2, dx + centerX + 2, dy + centerY + 3);
                  g.drawLine(centerX + dx / 2, centerY + dy / 2, dx + centerX + 1, dy + centerY + 3);
                  g.setColor(16777215);
                  g.drawLine(centerX + dx / 2, centerY + dy / 2, dx + centerX + 1, dy + centerY + 1);
                  g.drawLine(centerX + dx / 2, centerY + dy / 2, dx + centerX + 2, dy + centerY + 2);
               }
            }
         }
      } else {
         playerControllable = false;
      }

   }

   private void setSubtitle(int index, String text) {
      // Index 0 scrolls over almost the whole screen, from 20 down to screenHeight-20. Other
      // indices use the lower area: on 320 px that is top 190, height 110, with both modes
      // starting at Y 300.
      if (index == 0) {
         this.subtitleTop = 20;
         this.subtitleY = (short)(screenHeight - 20);
         this.subtitleHeight = (short)(screenHeight - 40);
      } else {
         this.subtitleTop = (short)(screenHeight / 2 + 30);
         this.subtitleY = (short)(screenHeight - 20);
         this.subtitleHeight = (short)(screenHeight / 2 - 50);
      }

      subtitleLines = new Vector();
      TextUtil.wrapText(text, screenWidth, subtitleLines);
   }

   /**
    * Only queues the request. run() creates the player on the game thread. A null or empty path is
    * ignored and the current track keeps playing.
    */
   public static void playMusic(String path, int loopCount) {
      if (path != null && !path.equals("")) {
         if (musicPlayer != null) {
            try {
               // The player is stopped and deallocated before close.
               if (musicPlayer.getState() == Player.STARTED) {
                  musicPlayer.stop();
               }

               if (musicPlayer.getState() == Player.PREFETCHED) {
                  musicPlayer.deallocate();
               }

               musicPlayer.close();
               musicPlayer = null;
            } catch (MediaException e) {
               e.printStackTrace();
            }
         }

         musicPath = path;
         // The loop count is cast to a byte. MMAPI treats −1 as looping indefinitely, which is
         // what loadMusic and showMenu pass.
         musicLoopCount = (byte)loopCount;
         musicPending = true;
      }
   }

   /**
    * After a stop without release the same player restarts. Any exception is swallowed.
    */
   public static void resumeMusic() {
      try {
         if (musicPlayer != null) {
            musicPlayer.start();
         } else {
            // The game thread released the player when the app was switched away: load the track again.
            playMusic(musicPath, musicLoopCount);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Zero stops and releases the player. Any other level goes straight to the volume control, or,
    * when no control exists yet, re-arms the request so run() builds a player at this volume.
    */
   public static void setMusicVolume(int volume) {
      musicVolume = (byte)volume;
      if (volume != 0) {
         if (musicVolumeControl != null) {
            musicVolumeControl.setLevel(volume);
         } else {
            musicPending = true;
         }
      } else {
         stopMusic(true);
      }

   }

   /**
    * With release false the player is only stopped, so resumeMusic can start it again. In both
    * cases a queued request is dropped.
    */
   public static void stopMusic(boolean release) {
      try {
         if (musicPlayer != null) {
            if (release) {
               if (musicPlayer.getState() == Player.STARTED) {
                  musicPlayer.stop();
               }

               if (musicPlayer.getState() == Player.PREFETCHED) {
                  musicPlayer.deallocate();
               }

               musicPlayer.close();
               musicPlayer = null;
               musicVolumeControl = null;
            } else {
               musicPlayer.stop();
            }
         }
      } catch (Exception e) {
      }

      musicPending = false;
   }

   public void run() {
      while(true) {
         long frameStart = System.currentTimeMillis();

         try {
            // Player setup only happens when a request is queued and the volume is nonzero. With
            // volume 0 the request stays queued until setMusicVolume raises it.
            if (musicPending && musicVolume != 0) {
               musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(musicPath), "audio/midi");
               // The player is realized and prefetched before start.
               if (musicPlayer.getState() == Player.UNREALIZED) {
                  musicPlayer.realize();
               }

               if (musicPlayer.getState() == Player.REALIZED) {
                  musicPlayer.prefetch();
               }

               musicPlayer.setLoopCount(musicLoopCount);
               musicPlayer.start();
               // MMAPI accepts the short control name. The stored volume is applied right after
               // start.
               musicVolumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
               musicVolumeControl.setLevel(musicVolume);
               musicPending = false;
            }
         } catch (MediaException e) {
            stopMusic(true);
         } catch (IOException e) {
            stopMusic(true);
         }

         this.updateGame();
         this.repaint();
         frameElapsed = System.currentTimeMillis() - frameStart;
         if (frameElapsed < frameDelay) {
            try {
               // Sleeps the rest of the frame minus 2 ms. Example: delay 80 and a 30 ms frame
               // gives 48 ms. Frames that run over do not sleep.
               sleepMillis = frameDelay - frameElapsed - 2L;
               if (sleepMillis < 0L) {
                  sleepMillis = 0L;
               }

               Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         } else if (frameElapsed > frameDelay) {
         }

         // Lifecycle handling after each frame. When the app is switching away, music is released
         // and the app paused; while running, the app's tick() runs first.
         if (BeginMidlet.running) {
            if (BeginMidlet.switching) {
               this.yieldThread();
            }

            BeginMidlet.getApp().tick();
            if (BeginMidlet.switching) {
               stopMusic(true);
               BeginMidlet.getApp().pause();
            }
         } else if (BeginMidlet.switching) {
            stopMusic(true);
            this.yieldThread();
            BeginMidlet.getApp().pause();
         }
      }
   }

   public void keyPressed(int keyCode) {
      // Bit 0 of keyState is cleared on any press and set on any release, whether or not the key
      // is mapped.
      KeyState.keyState &= -2;

      for(int keyIndex = KeyState.keys.length - 1; keyIndex > 0; --keyIndex) {
         if (KeyState.keys[keyIndex] == keyCode) {
            // Only the highest matching slot counts because of the break. Slot i sets bit i % 20,
            // so slot 19 gives 524288 and slot 21 would share bit 1.
            KeyState.keyState |= 1 << keyIndex % 20;
            break;
         }
      }

   }

   public void keyReleased(int keyCode) {
      KeyState.keyState |= 1;

      for(int keyIndex = KeyState.keys.length - 1; keyIndex > 0; --keyIndex) {
         if (KeyState.keys[keyIndex] == keyCode) {
            KeyState.keyState &= ~(1 << keyIndex % 20);
            break;
         }
      }

   }

   public void updateGame() {
      if (BeginMidlet.paused) {
         // The decrement runs every paused frame. pauseGame sets autoTimer to 5, so input is
         // ignored until the sixth frame; then any key unpauses, restarts music and clears the
         // pause text.
         if (--autoTimer < 0 && KeyState.hasInput()) {
            BeginMidlet.paused = false;
            resumeMusic();
            advanceText();
            KeyState.keyState = 0;
         }

      } else {
         // The scene registry reloads every frame before layers update.
         refreshScene();
         // Layers update only once the current transition has finished. Hidden layers are updated
         // too, and only the front layer ticks, and only while no dialog is open.
         if (TransitionEffect.finished) {
            for(int index = layers.size() - 1; index >= 0; --index) {
               GameLayer layer = (GameLayer)layers.elementAt(index);
               if (layer.updating) {
                  layer.update();
               }

               if (index == 0 && layer.ticking && !DialogBox.active) {
                  layer.tick();
               }
            }
         }

         if (textVisible) {
            updateAutoAdvance();
         }

         if (DialogBox.active) {
            textBox.load();
            textBox.update();
         }

      }
   }

   public static void updateAutoAdvance() {
      // Timed advance: with an interval of 3000 the text moves on every 3 s. An interval of 0
      // turns this path off.
      if (autoIntervalMillis != 0 && System.currentTimeMillis() - lastAutoTime >= autoIntervalMillis) {
         lastAutoTime = System.currentTimeMillis();
         advanceText();
      }

      // Key advance: bits of 131136 (bits 6 and 17) are consumed only after autoTimer milliseconds
      // have passed since the last advance.
      if (System.currentTimeMillis() - lastAutoTime >= autoTimer && KeyState.consume(131136)) {
         lastAutoTime = System.currentTimeMillis();
         advanceText();
      }

   }

   public static void removeLayer(GameLayer layer) {
      layers.removeElement(layer);
   }

   /**
    * Moves the layer to index 0, the front, without leaving a duplicate behind.
    */
   public static void bringLayerToFront(GameLayer layer) {
      if (layers.contains(layer)) {
         layers.removeElement(layer);
      }

      layers.insertElementAt(layer, 0);
   }

   public static boolean hasLayer(GameLayer layer) {
      return layers.contains(layer);
   }

   public void yieldThread() {
      Thread.yield();
   }

   /**
    * The effect object is reused across effects. Enemy movement freezes until paint sees the
    * effect finish, and that restore happens only when a toEffect script is waiting.
    */
   public void showEffect(int effectId) {
      if (transition == null) {
         transition = new TransitionEffect();
      }

      transition.init(effectId, 8000);
      saveMapState();
   }

   public static void showNotePanel() {
      notePanel.enter();
      // Sets the shared MenuScreen2 state to 1 before the panel becomes the front layer.
      MenuScreen2.currentState = 1;
      saveMapState();
      bringLayerToFront(notePanel);
   }

   public static void showNoteAt(int type, int firstId, int lastId) {
      notePanel.enter();
      // Opens the panel on a shop covering item ids firstId to lastId of the given type.
      notePanel.enterShop(type, firstId, lastId);
      saveMapState();
      bringLayerToFront(notePanel);
   }

   /**
    * Replaces the list outright, so every layer, the map included, stops drawing and updating.
    */
   public static void clearLayers() {
      layers = new Vector();
   }

   /**
    * Options are comma-separated. Width is the widest option plus 16, and row height is at least
    * 20. Example: 3 rows of 20 on 320 px start at y = (320 - 60) / 2 = 130.
    */
   public void showSelectMenu(String options) {
      DialogBox.reset();
      String[] items = TextUtil.split(options, ',');
      textBox.setOptionSize(TextUtil.maxWidth(items) + 16, Math.max(20, fontHeight + 2));
      textBox.setOptionPosition((screenWidth - textBox.optionWidth) / 2, (screenHeight - textBox.optionHeight * items.length) / 2);
      textBox.setOptions(items);
      // Both the select menu and the speech box set 8 pause ticks before the box responds.
      DialogBox.pauseTicks = 8;
      DialogBox.state = 2;
   }

   public void showSpeech(String text, int speakerId, int look, boolean atTop) {
      // A speaker id of −1 means no speaker. Otherwise the speaker's look is set on the map and
      // cleared again by handleEvent when the dialog closes with result 1.
      if (speakerId != -1) {
         hasSpeaker = true;
         currentSpeakerId = (short)speakerId;
         mapView.setItemLook(currentSpeakerId, look);
      } else {
         hasSpeaker = false;
      }

      textBox.clear();
      if (DialogBox.nextIcon == null) {
         DialogBox.nextIcon = Painter.loadSprite("/ui/next.sprite", "/ui/next.png");
      }

      int boxY;
      if (atTop) {
         boxY = 5;
      } else {
         // The box is three label lines plus 16 px tall, placed so its bottom sits 5 px above the
         // screen edge, or 5 px from the top when atTop is true.
         boxY = screenHeight - DialogBox.labelHeight * 3 - 5 - 16;
      }

      textBox.setBounds(4, boxY, screenWidth - 8, DialogBox.labelHeight * 3 + 16, 3);
      textBox.setText(text);
      DialogBox.pauseTicks = 8;
      DialogBox.state = 1;
      GameScene.stopPlayerMovement();
      saveMapState();
   }

   public void showLogo() {
      if (logoScreen == null) {
         logoScreen = new LogoScreen(screenWidth, screenHeight);
         logoScreen.setId(logoEventId);
         logoScreen.setParent(this);
      }

      bringLayerToFront(logoScreen);
   }

   /**
    * Resets frameDelay in case the aim circle left it at 200.
    */
   public static void showMap() {
      mapView.stateTime = 10;
      bringLayerToFront(mapView);
      frameDelay = 80;
   }

   /**
    * The menu is created and registered once and reused. clearLayers leaves it as the only layer,
    * so the map stops drawing.
    */
   public void showMenu() {
      if (menuScreen == null) {
         menuScreen = new MenuScreen(screenWidth, screenHeight);
         menuScreen.setId(menuEventId);
         menuScreen.setParent(this);
         sceneRegistry.register(menuScreen, "menu");
      }

      playMusic("/music/menu.mid", -1);
      menuScreen.initScene();
      clearLayers();
      bringLayerToFront(menuScreen);
   }

   public void handleEvent(int eventId, int result, int value, String arg) {
      // Only ids 1001 and 1002 match the logo branches. A logo screen given another id by a script
      // falls through them.
      if (eventId == logoEventId) {
         if (logoScript != null) {
            logoScript.setHold(true);
         }
      } else if (eventId == logoClearEventId) {
         if (logoScript != null) {
            logoScript.setHold(true);
            logoScript = null;
         }

         // Leaves the string as written.
         TextUtil.log("Logo\u6e05\u7a7a\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");
         removeLayer(logoScreen);
         logoScreen.finish();
         logoScreen = null;
      } else if (eventId == menuEventId) {
         notePanel.loadPanels();
         if (result == 0) {
            removeLayer(menuScreen);
         }
      } else if (eventId == sayEventId) {
         if (sayScript != null) {
            sayScript.setHold(true);
         }

         // Result 1 closes a speech: the speaker's look is cleared, with id 0 meaning the player.
         // Any other result is a selection, whose value is kept for getSelect.
         if (result == 1) {
            if (hasSpeaker) {
               if (currentSpeakerId == 0) {
                  GameScene.player.setLookSprite(null);
               } else {
                  Npc npc = (Npc)GameScene.findById(currentSpeakerId, GameScene.npcs);
                  if (npc != null) {
                     npc.setLookSprite(null);
                  }
               }

               hasSpeaker = false;
            }
         } else {
            selectResult = (short)value;
         }

         restoreMapState();
         DialogBox.reset();
      } else if (eventId == effectEventId) {
         if (effectScript != null) {
            effectScript.setHold(true);
         }
      } else if (eventId == noteEventId) {
         removeLayer(notePanel);
         notePanel.reset();
         // Result 1 returns to the main menu. Result 16 releases a script waiting on toBuyMenu.
         if (result == 1) {
            this.showMenu();
         } else if (result == 16 && buyScript != null) {
            buyScript.setHold(true);
            buyScript = null;
         }

         restoreMapState();
      } else if (eventId == systemEventId) {
         removeLayer(systemDialog);
         systemDialog.clearBackground();
         if (result == 1) {
            this.showMenu();
         }

         restoreMapState();
      }
   }

   public void initGameData() {
      mapView.createHero();
      // Resets hero, saved data, inventory, skills, tasks and queued events for a new game.
      GameScene.loadGame();
      Actor.resetInventory();
      MenuScreen2.skills = null;
      MenuScreen2.initSkills();
      MenuScreen2.talismanOpened = false;
      GameScene.tasks.removeAllElements();
      GameScene.onlyMissionIds.removeAllElements();
      EventQueue.clear();
   }

   public void handle(Panel script, String command) {
      if (command.equals("print")) {
         System.out.println(script.readString());
      } else if (command.equals("say")) {
         // With speech disabled the command returns without reading its arguments or holding the
         // script.
         if (!TextUtil.sayEnabled) {
            return;
         }

         sayScript = script;
         sayScript.setHold(false);
         // Reads here run opposite to the order the values are used: look then speaker then text
         // feed showSpeech(text, speaker, look). setLogoBgColor reads blue, green, red, and
         // setStart fills its array from the end.
         int look = script.readInt();
         int speakerId = script.readInt();
         this.showSpeech(script.readString(), speakerId, look, false);
      } else if (command.equals("sayUp")) {
         if (!TextUtil.sayEnabled) {
            return;
         }

         sayScript = script;
         sayScript.setHold(false);
         int look = script.readInt();
         int speakerId = script.readInt();
         this.showSpeech(script.readString(), speakerId, look, true);
      } else if (command.equals("sayHavePerson")) {
         DialogBox.hasPerson = script.readBoolean();
      } else if (command.equals("return")) {
         if (mapView != null) {
            mapView.dispose();
         }
      } else if (command.equals("showMap")) {
         showMap();
      } else if (command.equals("toSelect")) {
         sayScript = script;
         sayScript.setHold(false);
         this.showSelectMenu(script.readString());
         // showSpeech freezes the map on its own, but the bare select menu needs this call.
         saveMapState();
      } else if (command.equals("toSelectSay")) {
         sayScript = script;
         sayScript.setHold(false);
         String options = script.readString();
         String speech = script.readString();
         this.showSelectMenu(options);
         this.showSpeech(speech, -1, 0, false);
         // State 3 replaces the 2 from showSelectMenu and the 1 from showSpeech, so menu and
         // speech show together.
         DialogBox.state = 3;
      } else if (command.equals("getSelect")) {
         script.setReturnInt(selectResult);
      } else if (command.equals("toEffect")) {
         effectScript = script;
         effectScript.setHold(false);
         this.showEffect(script.readInt());
      } else if (command.equals("clearScript")) {
         TextUtil.loadInto(script);
      } else if (command.equals("initGame")) {
         this.initGameData();
      } else if (command.equals("addSpriteLogo")) {
         // The logo commands need the logo screen to exist already, so toLogo must run before
         // them.
         int logoId = script.readInt();
         logoScreen.setId(logoId);
         String imagePath = script.readString();
         String spritePath = script.readString();
         logoScreen.addSprite(Painter.loadSprite(spritePath, imagePath), screenWidth / 2, screenHeight / 2 + 25);
         script.setHold(false);
         logoScript = script;
      } else if (command.equals("addImageLogo")) {
         int logoId = script.readInt();
         logoScreen.setId(logoId);
         int duration = script.readInt();
         String imagePath = script.readString();
         logoScreen.addImage(Painter.loadImage(imagePath), screenWidth / 2, screenHeight / 2, duration);
         script.setHold(false);
         logoScript = script;
      } else if (command.equals("addMusicLogo")) {
         int logoId = script.readInt();
         logoScreen.setId(logoId);
         logoScreen.start();
         script.setHold(false);
         logoScript = script;
      } else if (command.equals("setLogoBgColor")) {
         int blue = script.readInt();
         int green = script.readInt();
         int red = script.readInt();
         logoScreen.setBgColor(red, green, blue);
      } else if (command.equals("toLogo")) {
         logoScript = script;
         this.showLogo();
      } else if (command.equals("toMenu")) {
         // Dropping the old menu forces showMenu to build and register a new one with the new
         // script path.
         menuScreen = null;
         MenuScreen.scriptPath = script.readString();
         this.showMenu();
      } else if (command.equals("loadMusic")) {
         playMusic(script.readString(), -1);
      } else if (command.equals("gameExit")) {
         BeginMidlet.exitApp();
      } else if (command.equals("toCue")) {
         // With noWait false the script waits, and every advanceText releases it, not only the
         // last one.
         boolean noWait = script.readBoolean();
         int autoTime = script.readInt();
         int interval = script.readInt();
         startTextScroll(script.readString(), interval, autoTime);
         if (!noWait) {
            script.setHold(false);
            cueScript = script;
         }
      } else if (command.equals("gainProp")) {
         int count = script.readInt();
         int amount = script.readInt();
         int itemId = script.readInt();
         // Gives count copies. Each copy goes into the bag or is handed to MenuScreen2.placeActor,
         // and the script gets back how many went into the bag.
         Actor item = Actor.createItem(script.readInt(), itemId, amount);
         int added = 0;

         for(int index = 0; index < count; ++index) {
            if (Actor.addCopyToBag(item)) {
               GameScene.onItemCountChanged(item, true);
               ++added;
            } else {
               MenuScreen2.placeActor(item);
            }
         }

         script.setReturnInt(added);
      } else if (command.equals("removeProp")) {
         int count = script.readInt();
         int itemId = script.readInt();
         int type = script.readInt();

         for(int index = 0; index < count; ++index) {
            Actor.removeFromBag(type, itemId);
         }
      } else if (command.equals("addEquip")) {
         // The first argument is read and discarded.
         script.readInt();
         int amount = script.readInt();
         int itemId = script.readInt();
         Actor item = Actor.createItem(script.readInt(), itemId, amount);
         if (!Actor.addToBag(item)) {
            MenuScreen2.placeActor(item);
         }
      } else if (command.equals("addMoney")) {
         // Money is an item of kind 4. A positive amount the bag refuses goes to placeActor.
         Actor money = Actor.createItem(4, 0, script.readInt());
         if (!Actor.addToBag(money) && money.value > 0)
            MenuScreen2.placeActor(money);
      } else if (command.equals("minusMoney")) {
         Actor.addGold(-script.readInt());
      } else if (command.equals("getMoney")) {
         script.setReturnInt(Actor.bagGold);
      } else if (command.equals("bagIsFull")) {
         script.setReturnBool(Actor.isBagFull());
      } else if (command.equals("getPropSurplus")) {
         script.setReturnInt(Actor.countEmptySlots());
      } else if (command.equals("getPropNum")) {
         int itemId = script.readInt();
         script.setReturnInt(Actor.countItems(script.readInt(), itemId));
      } else if (command.equals("randomNum")) {
         int upper = script.readInt();
         script.setReturnInt(TextUtil.randomRange(script.readInt(), upper));
      } else if (command.equals("toBuyMenu")) {
         boolean noWait = script.readBoolean();
         int lastId = script.readInt();
         int firstId = script.readInt();
         showNoteAt(script.readInt(), firstId, lastId);
         System.out.println("DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD");
         if (noWait) {
            buyScript = null;
         } else {
            buyScript = script;
            script.setHold(false);
         }
      } else if (!command.equals("toDepotMenu")) {
         if (command.equals("toNoteMenu")) {
            showNoteMenu();
         } else if (command.equals("addDepot")) {
            int amount = script.readInt();
            int itemId = script.readInt();
            Actor.addToStorage(Actor.createItem(script.readInt(), itemId, amount));
         } else if (command.equals("isHaveEquip")) {
            int grade = script.readInt();
            int itemId = script.readInt();
            boolean found = false;

            for(int index = 0; index < Actor.equipped.length; ++index) {
               if (Actor.equipped[index] != null && Actor.equipped[index].itemId == itemId && Actor.equipped[index].initValue == grade) {
                  found = true;
                  break;
               }
            }

            script.setReturnBool(found);
         } else if (command.equals("saveProp")) {
            // Must be paired with revertProp. A second saveProp first stores the empty arrays
            // created here. The new bag and storage have 18 slots each.
            Actor.propSaved = true;
            this.savedBagItems = Actor.bag;
            this.savedEquipItems = Actor.equipped;
            this.savedStoreItems = Actor.storage;
            this.savedBagGold = Actor.bagGold;
            this.savedBagPartialGold = Actor.bagPartialGold;
            this.savedStorageGold = Actor.storageGold;
            this.savedStoragePartialGold = Actor.storagePartialGold;
            Actor.bag = new Actor[18];
            Actor.equipped = new Actor[Actor.equipSlotCount];
            Actor.storage = new Actor[18];
            Actor.bagGold = 0;
            Actor.bagPartialGold = 0;
            Actor.storageGold = 0;
            Actor.storagePartialGold = 0;
         } else if (command.equals("revertProp")) {
            Actor.propSaved = false;
            Actor.bag = this.savedBagItems;
            Actor.equipped = this.savedEquipItems;
            Actor.storage = this.savedStoreItems;
            Actor.bagGold = this.savedBagGold;
            Actor.bagPartialGold = this.savedBagPartialGold;
            Actor.storageGold = this.savedStorageGold;
            Actor.storagePartialGold = this.savedStoragePartialGold;
            this.savedBagItems = null;
            this.savedEquipItems = null;
            this.savedStoreItems = null;
            this.savedBytes = null;
         } else if (command.equals("clearProp")) {
            Actor.storage = new Actor[Actor.storageSize];
            Actor.bag = new Actor[Actor.bagSize];
            Actor.equipped = new Actor[Actor.equipSlotCount];
            Actor.bagGold = 0;
            Actor.storageGold = 0;
            Actor.bagPartialGold = 0;
            Actor.storagePartialGold = 0;
         } else if (command.equals("enlargeProp")) {
            Actor.expandBag(script.readInt());
            GameScene.saveGame2();
         } else if (command.equals("addGameNum")) {
            int gameCount = script.readInt();
            // Bag growth is counted in units of 6 slots, which is why getGameNum and gridNum
            // divide by 6.
            Actor.bagExpansion += gameCount * 6;
            Actor.expandBag(gameCount);
            GameScene.saveGame2();
         } else if (command.equals("setMoneyLimit")) {
            Actor.maxGoldStack = script.readInt();

            // Items with id 4 are dropped from the bag, and money is re-added from 0 so addGold
            // applies the new limit.
            for(int index = 0; index < Actor.bagSize; ++index) {
               if (Actor.bag[index] != null && Actor.bag[index].itemId == 4) {
                  Actor.bag[index] = null;
               }
            }

            int money = Actor.bagGold;
            Actor.bagGold = 0;
            Actor.bagPartialGold = 0;
            Actor.addGold(money);
            GameScene.saveGame2();
         } else if (command.equals("getMoneyLimit")) {
            script.setReturnInt(Actor.maxGoldStack);
         } else if (command.equals("setStart")) {
            int textCount = script.readInt();
            subtitleTexts = new String[textCount];

            for(int index = textCount - 1; index >= 0; --index) {
               subtitleTexts[index] = script.readString();
            }

            String imagePath = script.readString();
            subtitleScroller = Painter.loadSprite(script.readString(), imagePath);
            // setStart shows texts from index 1 and ends when the scroller reaches sequence 4.
            this.subtitleLastIndex = 4;
            this.subtitleIndex = 1;
            this.setSubtitle(this.subtitleIndex, subtitleTexts[this.subtitleIndex]);
            subtitleActive = true;
            skipDisabled = false;
            subtitleScript = script;
            subtitleScript.setHold(false);
         } else if (command.equals("subtitles")) {
            subtitleTexts = new String[1];
            subtitleTexts[0] = script.readString();
            // The colour is a hex string, so "FFFFFF" parses to 16777215, and only that value
            // enables the fade.
            this.subtitleColor = Integer.parseInt(script.readString(), 16);
            if (!script.readBoolean()) {
               subtitleScript = script;
               subtitleScript.setHold(false);
            }

            this.subtitleSpeed = (byte)script.readInt();
            skipDisabled = script.readBoolean();
            showSkip = script.readBoolean();
            this.subtitleIndex = 0;
            this.setSubtitle(0, subtitleTexts[0]);
            subtitleActive = true;
            subtitleAutoEnd = true;
         } else if (command.equals("setOver")) {
            int textCount = script.readInt();
            subtitleTexts = new String[textCount];

            for(int index = textCount - 1; index >= 0; --index) {
               subtitleTexts[index] = script.readString();
            }

            String imagePath = script.readString();
            subtitleScroller = Painter.loadSprite(script.readString(), imagePath);
            // setOver starts the scroller at sequence 6, ends at its last sequence, and cannot be
            // skipped.
            subtitleScroller.setSequence(6);
            this.subtitleLastIndex = (byte)(subtitleScroller.getSequenceCount() - 1);
            skipDisabled = true;
            this.subtitleIndex = 1;
            this.setSubtitle(this.subtitleIndex, subtitleTexts[this.subtitleIndex]);
            subtitleActive = true;
            subtitleScript = script;
            subtitleScript.setHold(false);
         } else if (command.equals("gridNum")) {
            script.setReturnInt(Actor.bagSize / 6);
         } else if (command.equals("getGameNum")) {
            script.setReturnInt(Actor.bagExpansion / 6);
         } else if (command.equals("setMoneyMultiple")) {
            Actor.moneyMultiple = (byte)script.readInt();
            GameScene.saveGame2();
         } else if (command.equals("setExpMultiple")) {
            Actor.expMultiple = (byte)script.readInt();
            GameScene.saveGame2();
         } else if (command.equals("getMoneyMultiple")) {
            script.setReturnInt(Actor.moneyMultiple);
         } else if (command.equals("getExpMultiple")) {
            script.setReturnInt(Actor.expMultiple);
         } else if (command.equals("setDropMultiple")) {
            Actor.dropMultiple = (byte)script.readInt();
            GameScene.saveGame2();
         } else if (command.equals("getDropMultiple")) {
            script.setReturnInt(Actor.dropMultiple);
         } else if (command.equals("getMoneyMax")) {
            script.setReturnInt(Actor.maxGold);
         } else if (command.equals("getMinMoney")) {
            script.setReturnInt(Actor.bagPartialGold);
         } else if (command.equals("getNum")) {
            // These queries return fixed values.
            script.setReturnInt(99999);
         } else if (command.equals("initSkillButton")) {
            if (MenuScreen2.skills != null) {
               MenuScreen2.clearQuickSlots();
            }
         } else if (!command.equals("getModel")) {
            if (command.equals("isChuMo")) {
               script.setReturnBool(false);
            } else if (command.equals("getChannel")) {
               script.setReturnInt(0);
            }
         }
      }

   }

   public static void showNoteMenu() {
      // Does nothing when the panel is already a layer, so repeated calls do not save the map
      // state twice.
      if (!layers.contains(notePanel)) {
         notePanel.enter();
         notePanel.enterNoteList();
         bringLayerToFront(notePanel);
         saveMapState();
      }

   }

   public static void startTextScroll(String text, int interval, int autoTime) {
      // Ignores a text equal to the last queued one. Otherwise it is appended, and an open panel
      // keeps its current line.
      if (textLines.size() > 1 && ((String)textLines.elementAt(textLines.size() - 2)).equals(text)) {
         return;
      }

      textVisible = true;
      setTextPanel(text);
      lastAutoTime = System.currentTimeMillis();
      autoIntervalMillis = interval;
      autoTimer = autoTime;
   }

   public static void advanceText() {
      // Past the last pair the panel hides and the queue empties. The cue script is released on
      // every call but never cleared.
      ++textIndex;
      if (textIndex >= textLines.size() / 2) {
         textVisible = false;
         textIndex = 0;
         textLines.removeAllElements();
      }

      if (cueScript != null) {
         cueScript.setHold(true);
      }

   }

   public static void setTextPanel(String text) {
      // The panel sits 24 px above centre and is centred horizontally: (240 - 176) / 2 = 32.
      textPanelY = (short)(screenHeight / 2 - 24);
      textPanelX = (short)((screenWidth - textPanelWidth) / 2);
      if (frameSkin == null) {
         frameSkin = new NinePatch();
         frameSkin.load("/ui/k3.ini");
         frameSkin.grounded = 3;
      }

      textLines.addElement(text);
      int textWidth = wideCharWidth * text.length();
      // Estimates the height as if every character were wide. Example: 20 characters 12 px wide
      // make 240 px, which needs 2 lines of 170, so the stored height is 2 × (fontHeight + 1).
      textLines.addElement("" + (textWidth / 170 + (textWidth % 170 == 0 ? 0 : 1)) * (fontHeight + 1));
   }

   /**
    * Counts lines, treating "/n" and "/m" as line breaks and wrapping when the running width
    * reaches maxWidth. The final line is counted at the last character, so empty text gives 0 and
    * one character gives 1.
    */
   public static int countLines(String text, int maxWidth) {
      int lineWidth = 0;
      int lines = 0;
      int length = text.length();

      for(int pos = 0; pos < length; ++pos) {
         if (pos < length - 2) {
            if (text.substring(pos, pos + 2).equals("/n")) {
               pos += 2;
               if (pos < length - 3) {
                  lineWidth = font.stringWidth(text.substring(pos + 2, pos + 3));
               }

               ++lines;
            }

            if (pos < length - 2 && text.substring(pos, pos + 2).equals("/m")) {
               pos += 2;
               if (pos < length - 3) {
                  lineWidth = font.stringWidth(text.substring(pos + 2, pos + 3));
               }

               ++lines;
            }
         }

         if (pos < length - 1) {
            lineWidth += font.stringWidth(text.substring(pos, pos + 1));
         }

         if (lineWidth >= maxWidth) {
            if (pos < length - 1) {
               lineWidth = font.stringWidth(text.substring(pos, pos + 1));
            }

            ++lines;
         }

         if (pos == length - 1) {
            ++lines;
            break;
         }
      }

      return lines;
   }

   /**
    * Saving is one-level: a second save before a restore keeps the first stored enemy flag, and
    * the enemies stand still while any overlay is up.
    */
   public static void saveMapState() {
      if (!mapStateSaved) {
         savedEnemiesRun = GameScene.enemiesRun;
         GameScene.enemiesRun = false;
         mapStateSaved = true;
      }

   }

   /**
    * Does nothing unless a save is in effect, so extra restores are harmless.
    */
   public static void restoreMapState() {
      if (mapStateSaved) {
         GameScene.enemiesRun = savedEnemiesRun;
         mapStateSaved = false;
      }

   }

   public static void showConfirm(String text) {
      textPanelY = (short)(screenHeight / 2 - 24);
      textPanelX = (short)((screenWidth - textPanelWidth) / 2);
      if (frameSkin == null) {
         frameSkin = new NinePatch();
         frameSkin.load("/ui/k3.ini");
         frameSkin.grounded = 3;
      }

      confirmText = text;
      // The confirm box uses the same position as the text panel, with its height from countLines
      // at width 170.
      confirmHeight = (short)(countLines(text, 170) * (fontHeight + 1));
      confirmShown = true;
      saveMapState();
   }

   /**
    * Pass false to keep the map frozen, for example when another overlay follows at once.
    */
   public static void hideConfirm(boolean restore) {
      confirmShown = false;
      confirmText = null;
      if (restore) {
         restoreMapState();
      }

   }

   public static void drawConfirm(Graphics g) {
      if (confirmShown) {
         // The height is the text plus 10 px of padding plus one line and 4 px for the button row.
         int panelHeight = confirmHeight + 10 + fontHeight + 4;
         if (frameSkin != null) {
            frameSkin.draw(textPanelX, textPanelY, textPanelWidth, panelHeight);
         }

         TextUtil.drawText(confirmText, screenWidth / 2, textPanelY + 5, 170, 17, 16777215);
         // Anchors 36 (LEFT|BOTTOM) and 40 (RIGHT|BOTTOM) put the two labels in the bottom
         // corners, 5 px in.
         Painter.drawText("确定", textPanelX + 5, textPanelY + panelHeight - 3, 36, 16777215, 2000);
         Painter.drawText("取消", textPanelX + textPanelWidth - 5, textPanelY + panelHeight - 3, 40, 16777215, 2000);
      }
   }

   public void resumeGame() {
   }

   public void pauseGame() {
      // Skipped while already paused or while MenuScreen2.smsActive is set. The text queue is
      // cleared so the pause text shows alone, with autoTimer 5 as the frame countdown updateGame
      // uses.
      if (!MenuScreen2.smsActive && !BeginMidlet.paused) {
         BeginMidlet.paused = true;
         textIndex = 0;
         textLines.removeAllElements();
         KeyState.keyState = 0;
         startTextScroll("暂停", 0, 5);
         // Stops without release so resumeMusic can restart the same player.
         stopMusic(false);
      }

   }

   public void showNotify() {
      this.resumeGame();
   }

   /**
    * The platform calls this when the canvas is hidden, and it pauses the game.
    */
   public void hideNotify() {
      this.pauseGame();
   }
}
