/*
 * Runs the title and main menu as a state machine kept in menuState: update reads keys for the
 * current state, while paintActive draws it and also advances the slide animation between states.
 * A script loaded from scriptPath drives the menu through handle, which answers commands such as
 * setState, getSelect and setMenuNum. Each setState call starts a slide in which the old and new
 * panels are drawn together. update returns at once while sliding is true, and only paintActive
 * clears it, so input waits for the slide to finish. returnToTitle drops the script and sprites
 * and hands control back to the owner.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

public class MenuScreen extends GameLayer implements Drawable
{
    /**
     * Current state of the menu, with the values listed in paintActive; update and paintActive
     * both switch on it.
     */
    private byte menuState;
    public static byte sceneCode = 0;

    /**
     * Counts painted frames on the title page; it loops from 10 up to 50, so it stays within byte
     * range.
     */
    byte frameCounter = 0;
    /**
     * Number of main menu items, set by the script's setMenuNum command; moving forward stops
     * selectedIndex at itemCount - 1.
     */
    short itemCount;
    /**
     * Selected main menu item.
     */
    private byte selectedIndex;
    /**
     * Save slot under the cursor, kept in 0..2 to match the three rows drawn in the save panel.
     */
    private byte slotIndex;
    /**
     * Created on demand by runScript and set to null by initScene and returnToTitle, so the next
     * runScript loads it again.
     */
    private Panel script;
    public static String scriptPath;
    private String helpText;
    /**
     * Horizontal shift used while sliding: 0 when the main menu is in place, -screenWidth once it
     * has slid fully out.
     */
    private short slideOffset;
    private boolean sliding;
    /**
     * Direction of the running slide: true moves slideOffset up toward 0, false moves it down
     * toward -screenWidth.
     */
    private boolean slideLeft;
    /**
     * State being left during a slide, so both panels are drawn until the slide ends and this is
     * reset to 0.
     */
    private byte previousState;
    /**
     * Step added to slideOffset each painted frame; it starts at 10 and grows by 10 per frame, so
     * slides speed up.
     */
    private byte slideSpeed;
    /**
     * Link opened from state 6, set by the setMore command.
     */
    private String targetUrl;
    /**
     * Link opened when confirming in state 7, set by the setExitUrl command.
     */
    private String exitUrl;
    private Sprite cursorSprite;
    private Sprite decorSprite;
    private NinePatch panel;
    /**
     * While true, the title page ignores the key that leaves it.
     */
    public static boolean transitioning;

    public MenuScreen(int width, int height)
    {
        super(width, height);
        runScript("init");
    }

    /**
     * Resets to the open menu with the first item selected and loads the menu sprites. decorSprite
     * stays on the last sequence of the sheet, while cursorSprite's sequence follows
     * selectedIndex.
     */
    public void initScene()
    {
        selectedIndex = 0;
        menuState = 2;
        script = null;
        slideOffset = 0;
        Painter.loadSprite(59);
        cursorSprite = Painter.loadSprite("/mainmenu.sprite", "/mainmenu.png");
        decorSprite = Painter.loadSprite("/mainmenu.sprite", "/mainmenu.png");
        decorSprite.setSequence(decorSprite.getSequenceCount() - 1);
        panel = new NinePatch();
        panel.load("/ui/k3.ini");
        frameCounter = 0;
    }

    /**
     * Handles one frame of input for the current state. It does nothing while a slide is running,
     * and menuState 0 or any value outside 1..8 matches no case.
     */
    public void update()
    {
        if (sliding)
        {
            return;
        }

        switch (menuState)
        {
            case 1:
                if (!transitioning)
                {
                    // Waiting until frameCounter passes 6 keeps an early key press from skipping
                    // the title. keyState is cleared so the same press is not read again on the
                    // menu.
                    if (frameCounter <= 6 || !KeyState.consume(131136))
                    {
                        break;
                    }

                    menuState = 2;
                    KeyState.keyState = 0;
                    GamePanel.clearPixelCache();
                    return;
                }
                break;
            case 2:
                // Key mask 16896 raises selectedIndex and 8200 lowers it, both clamped rather than
                // wrapping, and the cursor sprite shows the matching sequence; with itemCount 5
                // and selectedIndex 4, moving forward leaves it at 4.
                if (KeyState.consume(16896))
                {
                    if (selectedIndex < itemCount - 1)
                    {
                        selectedIndex++;
                    }
                    cursorSprite.setSequence(selectedIndex);
                }
                else if (KeyState.consume(8200))
                {
                    if (selectedIndex > 0)
                    {
                        selectedIndex--;
                    }
                    cursorSprite.setSequence(selectedIndex);
                }
                else if (KeyState.consume(393280))
                {
                    // Runs the script's main entry; the script can read the chosen item back
                    // through the getSelect command.
                    runScript("main");
                    if (selectedIndex == 0)
                    {
                    }
                }
                break;
            case 3:
                // While the dialog is open it takes all input for this state, so the slot keys
                // below are read only after it is gone.
                if (MenuScreen2.dialogOpen)
                {
                    MenuScreen2.handleDialogInput();
                    if (KeyState.consume(393280))
                    {
                        // In dialogMode 0, option 0 loads the chosen slot and leaves the menu, and
                        // option 1 starts a new game through the script; in both cases
                        // openDialog(null, 0) is called afterward.
                        if (MenuScreen2.dialogMode == 0)
                        {
                            if (MenuScreen2.dialogIndex == 0)
                            {
                                GamePanel.mapView.loadGame(slotIndex);
                                returnToTitle();
                            }
                            if (MenuScreen2.dialogIndex == 1)
                            {
                                runScript("newGame");
                            }

                            MenuScreen2.openDialog(null, 0);
                        }
                    } else if (KeyState.consume(524288))
                    {
                        MenuScreen2.openDialog(null, 0);
                    }
                }
                else if (KeyState.consume(16896))
                {
                    // Slot movement wraps: moving forward from 2 gives 0, and moving back from 0
                    // gives 2.
                    if (slotIndex < 2)
                    {
                        slotIndex++;
                    }
                    else
                    {
                        slotIndex = 0;
                    }
                }
                else if (KeyState.consume(8200))
                {
                    if (slotIndex > 0)
                    {
                        slotIndex--;
                    }
                    else
                    {
                        slotIndex = 2;
                    }
                }
                else if (KeyState.consume(393280))
                {
                    // An empty summary string marks an empty slot, which starts a new game at
                    // once; a used slot first opens a dialog with the options {12, 13, 1}.
                    if (GameScene.saveSummaries[slotIndex].equals(""))
                    {
                        runScript("newGame");
                    }
                    else
                    {
                        MenuScreen2.openDialog(new int[] {12, 13, 1}, 0);
                    }
                }
                else if (KeyState.consume(524288))
                {
                    // Returning passes slideLeft true, so slideOffset climbs back to 0 and the
                    // main menu slides into place.
                    setState(2, true);
                }
                break;
            case 4:
                if (KeyState.consume(524288))
                {
                    setState(2, true);
                }
                break;
            case 5:
                // Key 262144 exits the application, and 524288 slides back to the menu.
                if (KeyState.consume(262144))
                {
                    BeginMidlet.exitApp();
                }
                else if (KeyState.consume(524288))
                {
                    setState(2, true);
                }
                break;
            case 6:
                if (KeyState.consume(262144))
                {
                    BeginMidlet.openUrl(targetUrl, true);
                }
                else if (KeyState.consume(524288))
                {
                    setState(2, true);
                }
                break;
            case 7:
                // The more-games page: confirm opens the link set by setExitUrl, and the other key
                // leaves without it.
                if (KeyState.consume(262144))
                {
                    BeginMidlet.openUrl(exitUrl, true);
                    return;
                }
                if (KeyState.consume(524288))
                {
                    BeginMidlet.exitApp();
                }
                break;
            case 8:
                // Volume is read with isPressed rather than consume and moves in steps of 5,
                // clamped to 0..100; for example 98 plus 5 gives 103, which is stored as 100.
                if (KeyState.isPressed(8200))
                {
                    GamePanel.musicVolume += 5;
                    if (GamePanel.musicVolume > 100)
                    {
                        GamePanel.musicVolume = 100;
                    }
                    GamePanel.setMusicVolume(GamePanel.musicVolume);
                } else if (KeyState.isPressed(16896))
                {
                    GamePanel.musicVolume -= 5;
                    if (GamePanel.musicVolume < 0)
                    {
                        GamePanel.musicVolume = 0;
                    }
                    GamePanel.setMusicVolume(GamePanel.musicVolume);
                } else if (KeyState.consume(524288))
                {
                    setState(2, true);
                }
                break;
        }
    }

    public void runScript(String entry)
    {
        // The script is loaded on first use from scriptPath with this screen as handler. The
        // constructor already calls this, so scriptPath must be set before construction.
        if (script == null)
            script = Painter.loadScript(scriptPath, this);
        script.show(entry);
    }

    /**
     * Leaves the menu. It is called after a slot is loaded and by the clearMenu command, and it
     * notifies the owner with eventId.
     */
    public void returnToTitle()
    {
        // With cursorSprite null, paintActive skips the menu sprites. menuState 0 matches no case in
        // update, so input is ignored.
        script = null;
        cursorSprite = null;
        owner.handleEvent(eventId, 0, 0, "");
        menuState = 0;
        GamePanel.clearPixelCache();
        Painter.releaseImage(51);
        Painter.releaseImage(59);
        Painter.releaseImage(108);
    }

    public void updateActive()
    {
    }

    public void paintIdle(Graphics graphics)
    {
    }

    /**
     * Besides drawing, this advances frameCounter on the title page and the slide animation in
     * every other state, so both run at the paint rate.
     */
    public void paintActive(Graphics graphics)
    {
        // 0 = none, 1 = title page, 2 = menu open, 3 = save load, 4 = help,
        // 5 = confirm exit, 6 = open link, 7 = exit combo, 8 = volume settings
        if (menuState == 1)
        { //Title selection page
            // On the first title frame any slide still running is cancelled, so update stops
            // ignoring input.
            if (frameCounter == 0)
            {
                sliding = false;
                frameCounter = 1;
            }
            int imgWidth = Painter.imageWidth(108);
            // frameCounter advances only on frames where fadeImageStep returns false; at 50 it
            // drops back to 10, giving a loop from 10 to 50.
            if (GamePanel.fadeImageStep(graphics, 108, GamePanel.screenWidth / 2 - imgWidth / 2, 0, 15, 0) == false)
            {
                if (frameCounter < 50)
                {
                    frameCounter++;
                }
                else
                {
                    frameCounter -= 40;
                }
            }

            if (frameCounter > 2)
            {
                // Makes the prompt blink: it is hidden when frameCounter % 10 is 0 or 1, for
                // example at 20 and 21, and shown from 22 to 29.
                if (frameCounter % 10 > 1)
                {
                    // The prompt sits 10 pixels above the bottom edge; four black copies shifted
                    // one pixel left, up, right and down outline the white copy.
                    int bottomOffset = 10;
                    String text = "按确定键进入游戏";

                    // 文字阴影效果
                    Painter.drawText(text, GamePanel.screenWidth / 2 - 1, GamePanel.screenHeight - bottomOffset, Graphics.BOTTOM | Graphics.HCENTER, 0, 2000);
                    Painter.drawText(text, GamePanel.screenWidth / 2, GamePanel.screenHeight - bottomOffset - 1, Graphics.BOTTOM | Graphics.HCENTER, 0, 2000);
                    Painter.drawText(text, GamePanel.screenWidth / 2 + 1, GamePanel.screenHeight - bottomOffset, Graphics.BOTTOM | Graphics.HCENTER, 0, 2000);
                    Painter.drawText(text, GamePanel.screenWidth / 2, GamePanel.screenHeight - bottomOffset + 1, Graphics.BOTTOM | Graphics.HCENTER, 0, 2000);

                    // 文字本体
                    Painter.drawText(text, GamePanel.screenWidth / 2, GamePanel.screenHeight - bottomOffset, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 2000);
                }
            }
        }
        else
        { //Menu page
            int imgWidth = Painter.imageWidth(108);
            int x = GamePanel.screenWidth / 2;
            int y = 0;
            GamePanel.drawImageFaded(graphics, 108, x - imgWidth / 2, y, 90);

            if (sliding)
            {
                // Speed starts at 10 and grows by 10 after each step, so the offset moves 10, 30,
                // 60, 100, 150, 210 and then 280 pixels in total. On a 240-pixel screen a slide
                // therefore ends on its seventh frame and is clamped to its end value.
                slideOffset += slideLeft ? slideSpeed : -slideSpeed;
                slideSpeed += 10;
                if (slideLeft)
                {
                    // Sliding back ends at offset 0 with the menu in place, and sliding out ends
                    // at -screenWidth with the menu off screen. Clearing previousState then stops
                    // the old panel from being drawn.
                    if (slideOffset >= 0)
                    {
                        slideOffset = 0;
                        sliding = false;
                        previousState = 0;
                    }
                }
                else if (slideOffset < -GamePanel.screenWidth)
                {
                    slideOffset = (short) -GamePanel.screenWidth;
                    sliding = false;
                    previousState = 0;
                }
            }

            // Menu sprites are drawn only in state 2 or during a slide, shifted by slideOffset,
            // and they animate only when not sliding. After returnToTitle, cursorSprite is null,
            // so they are skipped.
            if ((menuState == 2 || sliding) && cursorSprite != null && decorSprite != null)
            {
                if (!sliding)
                {
                    cursorSprite.update();
                    decorSprite.update();
                }

                x = GamePanel.screenWidth / 2;
                y = GamePanel.screenHeight - 30;
                cursorSprite.draw(x + slideOffset, y, 2000, null);
                decorSprite.draw(x + slideOffset, y, 2000, null);
            }

            // Drawing save.load menu.
            if (menuState == 3 || previousState == 3)
            {
                // The panel is 176 by 208 pixels, centered horizontally and 56 pixels from the
                // top; a 240-pixel screen gives ax 32.
                int w = 176;
                int h = 208;
                int ax = (GamePanel.screenWidth - w) / 2;
                int ay = 56;

                int px = ax;
                int py = ay;

                // While sliding, the panel is drawn one screen width to the right of the menu; at
                // offset -screenWidth this adds 0, so the panel rests at ax.
                if (sliding)
                {
                    px += slideOffset + GamePanel.screenWidth;
                }

                // Only the background is drawn 3 pixels lower; py is restored afterward, so the
                // rows keep the original origin.
                py += 3;
                MenuScreen2.paintPanel(graphics, px, py, w, h);

                // 继续游戏加载界面
                py -= 3;

                for (int i = 0; i < 3; i++)
                {
                    int rowX = px + 11;
                    // Rows are 61 pixels apart starting at py + 14, so the three slots begin at py
                    // + 14, py + 75 and py + 136, and each is 59 pixels tall.
                    int rowY = py + 14 + i * 61;
                    int textColor = 0xd9c07f; 
                    // The selected slot is drawn with the nine-patch and white text; the other
                    // slots get a frame and text color 0xd9c07f.
                    if (slotIndex == i)
                    {
                        panel.draw(rowX - 2, rowY, 159, 59);
                        textColor = 0xffffff; 
                    }
                    else
                    {
                        MenuScreen2.drawFrame(161, 0xa3523d, rowX, rowY, 154, 59);
                    }

                    // Each label is drawn twice, first in black one pixel down and to the right
                    // and then in its own color, which gives it a shadow.
                    if (GameScene.saveSummaries[i].equals(""))
                    {
                        Painter.drawText("新游戏", rowX + 74, rowY + 21, Graphics.TOP | Graphics.HCENTER, 0, 2000);
                        Painter.drawText("新游戏", rowX + 73, rowY + 20, Graphics.TOP | Graphics.HCENTER, textColor, 2000);
                    }
                    else
                    {
                        TextUtil.drawText(GameScene.saveSummaries[i], rowX + 21, rowY + 9, 150, 20, 0);
                        TextUtil.drawText(GameScene.saveSummaries[i], rowX + 20, rowY + 8, 150, 20, textColor);
                    }
                }

                // The dialog is painted after the rows so it appears on top. Icons 172 and 173 use
                // anchors 36 and 40, which are BOTTOM|LEFT and BOTTOM|RIGHT in MIDP Graphics.
                MenuScreen2.paintDialog(graphics);
                Painter.drawIcon(172, 2, GamePanel.screenHeight - 2, 36);
                Painter.drawIcon(173, GamePanel.screenWidth - 2, GamePanel.screenHeight - 2, 40);
            }

            // Draw help menu
            if (menuState == 4 || previousState == 4)
            {
                int w = 176;
                int h = 208;
                int ax = (GamePanel.screenWidth - w) / 2;
                int ay = 56;
                int px = ax;
                int py = ay;

                if (sliding)
                {
                    px += slideOffset + GamePanel.screenWidth;
                }
                panel.draw(px, py, w, h);
                // Help text wraps inside a 10-pixel margin: a 156 by 188 area within the 176 by
                // 208 panel.
                TextUtil.drawWrapped(helpText, px + 10, py + 10, 156, 188, Graphics.TOP | Graphics.LEFT, 0xffffff);
                Painter.drawIcon(173, GamePanel.screenWidth - 2, GamePanel.screenHeight - 2, 40);
            }

            if (menuState == 6 || previousState == 6)
            {
                x = 0;
                if (sliding)
                {
                    x += slideOffset + GamePanel.screenWidth;
                }

                TextUtil.drawWrapped("是否连接网址/n退出游戏", GamePanel.screenWidth / 2 + x, GamePanel.screenHeight / 2, GamePanel.screenWidth, GamePanel.screenHeight,
                                         Graphics.BOTTOM | Graphics.HCENTER, 0xffffff);
                drawShadowText("确定", 5 + x, GamePanel.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT, 0xffffff, 2000, 0);
                drawShadowText("返回", GamePanel.screenWidth - 5 + x, GamePanel.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT, 0xffffff, 2000, 0);
            }
            if (menuState == 8 || previousState == 8)
            {
                int w = 176;
                int h = 208;
                int ax = (GamePanel.screenWidth - w) / 2;
                int ay = 56;

                int px = ax;
                int py = ay;
                if (sliding)
                {
                    px += slideOffset + GamePanel.screenWidth;
                }

                panel.draw(px, py, w, h);
                MenuScreen2.paintVolume(px + 77, GamePanel.screenHeight / 2 - 55);
                // Adding px - ax moves the back label along with the panel during a slide and
                // leaves it at the right edge otherwise.
                drawShadowText("返回", GamePanel.screenWidth - 5 + px - ax, GamePanel.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT, 0xffffff, 2000, 0);
            }
            if (menuState == 5 || previousState == 5)
            {
                int w = 176;
                int h = 208;
                int ax = (GamePanel.screenWidth - w) / 2;
                int ay = 56;

                int px = ax;
                int py = ay;
                if (sliding)
                {
                    px += slideOffset + GamePanel.screenWidth;
                }
                panel.draw(px, py, w, h);
                Painter.drawText("确定退出", GamePanel.screenWidth / 2 + px - ax, GamePanel.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 2000);
                // 绘制选择支持
                Painter.drawIcon(172, 2, GamePanel.screenHeight - 2, 36);
                Painter.drawIcon(173, GamePanel.screenWidth - 2, GamePanel.screenHeight - 2, 40);
            }

            // Unlike the other panels, this one checks only menuState, so it is not drawn while
            // sliding away from state 7.
            if (menuState == 7)
            {
                x = 0;
                if (sliding)
                {
                    x += slideOffset + GamePanel.screenWidth;
                }

                drawShadowText("更多劲爆免费游戏", GamePanel.screenWidth / 2 + x, GamePanel.screenHeight / 2 - GamePanel.fontHeight / 2, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 2000, 0);
                drawShadowText("应用请确认进入", GamePanel.screenWidth / 2 + x, GamePanel.screenHeight / 2 + GamePanel.fontHeight / 2 + 2, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 2000, 0);
                drawShadowText("确认", 5 + x, GamePanel.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT, 0xffffff, 2000, 0);
                drawShadowText("退出", GamePanel.screenWidth - 5 + x, GamePanel.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT, 0xffffff, 2000, 0);
            }
        }
    }

    /**
     * Answers commands from the menu script, reading arguments from the source panel and writing
     * results back to it; any other command does nothing.
     */
    public void handle(Panel source, String command)
    {
        if (command.equals("setMore"))
        {
            // setMore stores the link, then either asks first in state 6 or opens the link at
            // once.
            boolean needsConfirm = source.needsConfirm();
            targetUrl = source.getText();
            if (needsConfirm)
            {
                setState(6, false);
            }
            else
            {
                BeginMidlet.openUrl(targetUrl, true);
            }
            return;
        }
        if (command.equals("getSelect"))
        {
            source.setResult(selectedIndex);
            return;
        }
        if (command.equals("clearMenu"))
        {
            returnToTitle();
            return;
        }
        if (command.equals("setState"))
        {
            // Script-driven changes always pass slideLeft false; only update slides back to state
            // 2 with true.
            setState(source.getValue(), false);
            return;
        }
        if (command.equals("getState"))
        {
            source.setResult(menuState);
            return;
        }
        if (command.equals("setMenuNum"))
        {
            // The value is narrowed to short before it is stored.
            itemCount = (short) source.getValue();
            return;
        }
        if (command.equals("setText"))
        {
            // helpText is read only by paintActive, so setting it after setState still shows it on
            // the next painted frame.
            setState(4, false);
            helpText = source.getText();
            return;
        }
        if (command.equals("setHelp"))
        {
            helpText = source.getText();
            // setHelp also gives the text to ConfirmDialogScreen and leaves the state unchanged.
            ConfirmDialogScreen.dialogText = helpText;
            return;
        }
        if (command.equals("isChuMo"))
        {
            // isChuMo always answers false.
            source.setFlag(false);
            return;
        }
        if (command.equals("setExitUrl"))
        {
            exitUrl = source.getText();
	    }
    }

    /**
     * Starts a slide to the given state. slideOffset is not reset, so each slide continues from
     * where the last one ended: from 0 a forward slide runs to -screenWidth, and from -screenWidth
     * a slide back runs to 0. A forward slide started at -screenWidth clamps and ends on its first
     * frame.
     */
    private void setState(int state, boolean slideLeft)
    {
        previousState = menuState;
        menuState = (byte) state;
        this.slideLeft = slideLeft;
        sliding = true;
        slideSpeed = 10;
    }

    /**
     * Draws text with a one-pixel shadow to the right in shadowColor, passing align through to
     * Painter.drawText.
     */
    private void drawShadowText(String text, int x, int y, int anchor, int color, int align, int shadowColor)
    {
        Painter.drawText(text, x + 1, y, anchor, shadowColor, align);
        Painter.drawText(text, x, y, anchor, color, align);
    }
}
