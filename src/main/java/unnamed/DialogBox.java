/*
 * Shows a framed dialog box that types out text one character per paint, pages through it and can
 * end in a list of choices. setText splits off an optional speaker before a full-width or ASCII
 * colon, strips backslash colour codes into a per-character palette index, and cuts the text into
 * fixed-width lines. The static state picks the mode: 1 shows text, 2 shows choices, 3 shows text
 * and then choices, and 4 ends the dialog, which paintActive reports once to the owner with the
 * ending mode and the chosen option. update turns KeyState presses into these steps while
 * paintActive draws and advances the reveal; most fields are static, so all instances share one
 * dialog's progress.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class DialogBox extends GameLayer
{
    /**
     * 用九宫图绘制人物名字的边框
     */
    public static NinePatch    framePatch;
    public static Sprite       nextIcon;
    /**
     * Horizontal step per character: one wide glyph plus one pixel.
     */
    public static final byte   charWidth                      = (byte) (GamePanel.wideCharWidth + 1);
    /**
     * Height of one text line, also used for the speaker label.
     */
    public static final byte   labelHeight                    = (byte) (GamePanel.fontHeight + 2);
    // 对话框的边框四个坐标
    private short              x;
    private short              y;
    private short              width;
    private short              height;
    /**
     * 内容最对显示的行数
     */
    private static byte        maxVisible;
    /**
     * 当前显示的行数
     */
    private static byte        visibleLines;
    /**
     * First line of the current page; it moves ahead by maxVisible per page.
     */
    private static byte        scrollIndex;
    /**
     * For each line, how many of its characters paintText has revealed so far, capped at
     * charsPerLine.
     */
    private static byte[]      lineReveal;
    /**
     * The dialog text with the speaker prefix and colour codes removed.
     */
    private static char[]      chars                          = new char[0];
    private static String      speaker;
    private static byte        charsPerLine                   = 8;
    private static byte        lineCount;

    private byte               margin                         = 8;

    /**
     * Ticks during which update ignores input and clears keyState.
     */
    public static byte         pauseTicks;

    /**
     * Palette indexed by the digit after a backslash in the text; index 0 is the default text and
     * speaker label colour.
     */
    public static final int[]  colors                         = { 0xFFFCCC,
            0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xC0C0C0,
            0x00FFFF, 0xFFFFFF, 0x000000                          };
    /**
     * 存放每个字的颜色
     */
    private byte[]             colorIndex;
    /**
     * Mode that was active when state became 4; passed to the owner when the dialog ends.
     */
    public static byte         prevState;
    public static byte         state;
    /**
     * Set on the first frame that shows the finished text in mode 3, so the pause before choices
     * starts only once.
     */
    public static boolean      waitDone;
    public static boolean      active;
    /**
     * 根据说话人物选择的头像编号
     */
    public static byte         portraitIndex;
    /**
     * When false, speakers are never matched to portraits and always keep their name label.
     */
    public static boolean      hasPerson                      = true;

    /**
     * True only once the last character of the whole text is drawn, not at each page break.
     */
    public boolean             pageDone;

    /**
     * A key queued by queueKey, replayed in mode 3 after keyDelay ticks once the choices show.
     */
    public static boolean      keyPending;
    public static byte         keyDelay;
    public static byte         keyIndex;
    /**
     * Once true, update and paintActive do nothing until setText or setOptions clears it.
     */
    public static boolean      closed;

    private static Vector      options                        = new Vector();
    // 用九宫图管理器绘制选择项的边框
    private static NinePatch   listPatch;
    // 选择菜单开始坐标位置为，左上角
    private short              optionX;
    private short              optionY;
    // 选择菜单的宽度和每项的高度
    public short               optionWidth;
    public short               optionHeight;
    // 当前选择项
    private static byte        selectedOption;

    /**
     * Run this before setText, which derives charsPerLine from width; maxVisible is static, so the
     * last call sets the page height for every instance.
     */
    public void setBounds(int _x, int _y, int _w, int _h, int _maxLine)
    {
        x = (short) _x;
        y = (short) _y;
        width = (short) _w;
        height = (short) _h;
        maxVisible = (byte) _maxLine;
    }

    /**
     * 设置对话的内容
     */
    public void setText(String s)
    {
        closed = false;
        active = true;
        pageDone = false;

        // Example: width 176 and charWidth 12 give (176 - 16) / 12 = 13 characters per line.
        charsPerLine = (byte) ((width - margin * 2) / charWidth);

        int colon = s.indexOf('：');
        if (colon == -1)
        {
            colon = s.indexOf(':');
        }
        if (colon != -1)
        {
            speaker = s.substring(0, colon);
            s = s.substring(colon + 1, s.length()).trim();
            if (hasPerson)
            {
                // Four groups of names pick portraits 1 to 4. portraitIndex keeps any earlier
                // value unless clear or reset ran, and any nonzero value drops the name label.
                if (speaker.equals("夜云飞") || speaker.equals("天尊"))
                {
                    portraitIndex = 1;
                }
                else if (speaker.equals("凌若雨") || speaker.equals("冰女"))
                {
                    portraitIndex = 2;
                }
                else if (speaker.equals("凌若雪") || speaker.equals("玄女"))
                {
                    portraitIndex = 3;
                }
                else if (speaker.equals("魔尊"))
                {
                    portraitIndex = 4;
                }
                if (portraitIndex != 0)
                {
                    speaker = null;
                }
            }
        }
        else
        {
            speaker = null;
        }
        StringBuffer text = new StringBuffer(s);
        int length = text.length();
        int[] colours = new int[length];
        // Walks backward, so deleting a code shifts only positions already visited and colours
        // stays indexed by the original text: -2 marks the removed backslash and digit, the
        // digit's value goes on the character after it, and -1 fills the rest. Example: the text
        // backslash, 1, a, b leaves "ab" with colours -2, -2, 1, -1.
        for (int i = length - 1; i >= 0; i--)
        {
            colours[i] = -1;

            if (text.charAt(i) == 92)
            {
                text.deleteCharAt(i);
                colours[i] = -2;

                if (i + 1 < length)
                {
                    colours[i + 1] = -2;
                    // A code that ends the text has no char after it to colour.
                    if (i + 2 < length)
                        colours[i + 2] = text.charAt(i) - '0';
                    text.deleteCharAt(i);
                }
            }
        }
        // Dropping the -2 entries lines the codes up with the stripped text.
        Vector keptColours = new Vector();
        for (int i = 0; i < length; ++i)
        {
            if (colours[i] != -2)
            {
                keptColours.addElement(new Integer(colours[i]));
            }
        }
        colorIndex = new byte[keptColours.size()];
        byte lastNonNegative = -1;
        int i = 0;
        // Each -1 takes the last code before it, so a colour runs on until the next code;
        // characters before the first code stay -1. In the example, [1, -1] becomes [1, 1].
        while (i < colorIndex.length)
        {
            colorIndex[i] = ((Integer) keptColours.elementAt(i)).byteValue();

            if (colorIndex[i] != -1)
                lastNonNegative = colorIndex[i];
            else
                colorIndex[i] = lastNonNegative;

            ++i;
        }
        chars = text.toString().toCharArray();
        // Ceiling division: 20 characters at 8 per line make 2 full lines and 1 partial, so 3.
        lineCount = (byte) (chars.length / charsPerLine);
        if (chars.length % charsPerLine != 0)
        {
            ++lineCount;
        }
        // One line opens with nothing revealed; paintText then reveals one character per call.
        visibleLines = 1;
        scrollIndex = 0;
        lineReveal = new byte[lineCount];
    }

    public DialogBox(int width, int height)
    {
        super(width, height);
    }

    public void load()
    {
        // The shared frames load once for all instances; a speaker label can't be drawn before
        // this, since it uses framePatch.
        if (framePatch == null)
        {
            framePatch = new NinePatch();
            framePatch.load("/ui/dhmzk.ini");
            loadOptionResources();
        }
    }

    public void clear()
    {
        // Clears portrait, speaker and completion flags but keeps the text, page position and
        // mode.
        portraitIndex = 0;
        waitDone = false;
        pageDone = false;
        speaker = null;
    }

    public void paintText(Graphics g)
    {
        // Redraws every revealed character of the current page, then reveals one more on the last
        // open line. When that line fills, the next line of the page opens, up to maxVisible.
        g.setClip(0, 0, GamePanel.screenWidth, GamePanel.screenHeight);

        int lastVisibleLine = Math.min(scrollIndex + visibleLines, lineCount);
        if (scrollIndex < lastVisibleLine && chars != null)
        {
            // Colour starts at the default each frame and carries from character to character; a
            // -1 or a character past colorIndex keeps the previous colour.
            int color = colors[0];
            for (int line = scrollIndex, yOffset = 0; line < lastVisibleLine; ++line, ++yOffset)
            {
                for (int i = 0; i < lineReveal[line]; ++i)
                {
                    if (line * charsPerLine + i < colorIndex.length)
                    {
                        if (colorIndex[line * charsPerLine + i] != -1)
                        {
                            color = colors[colorIndex[line
                                    * charsPerLine + i]];
                        }
                    }
                    g.setColor(color);
                    g.drawString(chars[line * charsPerLine
                            + i]
                            + "", this.x + margin + i
                            * charWidth, this.y + margin
                            + yOffset * labelHeight,
                            Graphics.TOP | Graphics.LEFT);

                    // Drawing the final character of the text sets pageDone and returns before any
                    // further reveal.
                    if (line
                            * charsPerLine + i >= chars.length - 1)
                    {
                        this.pageDone = true;
                        return;
                    }
                }
            }

            ++lineReveal[lastVisibleLine - 1];
            if (lineReveal[lastVisibleLine - 1] >= charsPerLine)
            {
                lineReveal[lastVisibleLine - 1] = charsPerLine;
                visibleLines = (byte) Math.min(
                        visibleLines + 1, maxVisible);
            }
        }
        else
        {
            this.pageDone = true;
        }
    }

    /**
     * keyIndex indexes KeyState.keys; the key is replayed in mode 3 after the choices appear.
     */
    public static void queueKey(int key, int delay)
    {
        keyPending = true;
        keyIndex = (byte) key;
        keyDelay = (byte) delay;
    }

    public void update()
    {

        if (pauseTicks > 0 || this.closed)
        {
            // Clearing keyState drops presses made during a pause or after closing, so none act
            // once it ends.
            pauseTicks = (byte) Math.max(pauseTicks - 1, 0);
            KeyState.keyState = 0;
            return;
        }

        switch (state)
        {
            case 1:
                handleAdvance();

                break;
            case 2:
                handleSelection();

                break;
            case 3:
                // Mode 3 advances text like mode 1 until the text is done, then waits for
                // paintActive to set waitDone before choices take input.
                if (!pageDone)
                {
                    handleAdvance();
                }
                else
                {
                    if (waitDone)
                    {
                        if (keyPending)
                        {
                            // Post-decrement: with keyDelay 2 the test sees 2, then 1, then 0, and
                            // fires on the third tick.
                            if (keyDelay-- <= 0)
                            {
                                // Injects the queued key through the panel as if pressed, then
                                // runs the selection step in the same tick.
                                GamePanel.getInstance()
                                        .keyPressed(
                                                KeyState.keys[keyIndex]);
                                handleSelection();
                                DialogBox.keyPending = false;
                            }
                        }
                        else
                        {
                            handleSelection();
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    private void handleAdvance()
    {

        // The || chain stops at the first mask that matches, so only that mask's bits are consumed
        // this tick.
        if (KeyState.consume(131136)
                || KeyState.consume(16896)
                || KeyState.consume(8200)
                || KeyState.consume(32800)
                || KeyState.consume(65664))
        {
            if (pageDone)
            {
                // Finished text in mode 3 pauses 8 ticks and stays for the choices; other modes
                // end the dialog.
                if (state == 3)
                {
                    pauseTicks = 8;
                }
                else
                {
                    DialogBox.prevState = state;
                    state = 4;
                }
                return;
            }
            try
            {
                int lastVisibleLine = DialogBox.scrollIndex + visibleLines - 1;
                if (lastVisibleLine >= 0 && lastVisibleLine < lineCount)
                {
                    // A full page with its last line revealed scrolls on. Example: with 5 lines
                    // and maxVisible 3, a press on the full first page sets scrollIndex to 3 and
                    // opens one line; there 3 + 3 < 5 fails, so no further scroll happens.
                    if (DialogBox.visibleLines == maxVisible
                            && DialogBox.lineReveal[lastVisibleLine] >= charsPerLine)
                    {

                        if (DialogBox.scrollIndex + maxVisible < lineCount)
                        {
                            DialogBox.scrollIndex += maxVisible;
                            DialogBox.visibleLines = 1;
                        }
                    }
                    else if (DialogBox.visibleLines != maxVisible)
                    {
                        // A partly typed page is completed at once: every line from scrollIndex up
                        // to the page end gets its full reveal.
                        DialogBox.visibleLines = maxVisible;
                        int endLine = Math.min(DialogBox.scrollIndex
                                + visibleLines, lineCount);
                        for (int line = DialogBox.scrollIndex; line < endLine; ++line)
                        {
                            DialogBox.lineReveal[line] = charsPerLine;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                GamePanel.showMessage(e.toString());
            }
        }
        else if (KeyState.consume(524288))
        {
            // A press matching 524288 ends the dialog at once, even mid-text.
            DialogBox.prevState = DialogBox.state;
            DialogBox.state = 4;
        }

    }

    public static void handleSelection()
    {
        // Moves down or up with wraparound and ends on confirm; with 3 options, down from 2 gives
        // 0 and up from 0 gives 2.
        if (KeyState.consume(16896))
        {
            ++selectedOption;
            if (selectedOption >= options.size())
                selectedOption = 0;
        }
        else if (KeyState.consume(8200))
        {
            --selectedOption;
            if (selectedOption < 0)
                selectedOption = (byte) (options.size() - 1);
        }
        else if (KeyState.consume(131136))
        {
            DialogBox.prevState = DialogBox.state;
            DialogBox.state = 4;
        }
    }

    public static void reset()
    {
        // Clears the shared text, choices and mode so the next dialog starts from state 0; closed
        // is left for setText or setOptions to clear.
        chars = null;
        options.removeAllElements();
        active = false;
        charsPerLine = 0;
        speaker = null;
        lineCount = 0;
        lineReveal = new byte[0];
        visibleLines = 0;
        scrollIndex = 0;
        waitDone = false;
        state = 0;
        portraitIndex = 0;
    }

    public void updateActive()
    {
        switch (state)
        {
            default:
                break;
        }

    }

    public void paintIdle(Graphics g)
    {
        // super.state is the GameLayer field, hidden here by this class's static state, so this
        // sets the layer's state, not the dialog mode.
        super.state = 1;

    }

    public void paintActive(Graphics g)
    {
        // After the end has been reported, closed stops all drawing and keeps handleEvent from
        // firing again.
        if (closed)
        {
            return;
        }
        switch (state)
        {
            case 1:

                try
                {
                    paintFrame(g);
                }
                catch (Exception e1)
                {
                    GamePanel.showMessage("dug:" + e1.toString());
                }
                break;
            case 2:
                paintOptions(g);
                break;
            case 3:
                paintFrame(g);

                if (pageDone)
                {
                    // Only the first frame with finished text starts the 8-tick pause, since
                    // waitDone blocks repeats; update takes no keys until it runs out.
                    if (!waitDone)
                    {
                        pauseTicks = 8;
                        waitDone = true;
                    }
                    paintOptions(g);
                }
                break;
            default:
                break;
        }

        // state 4 is set in update, so the end is reported on the next paint, with prevState
        // telling the owner which mode ended.
        if (state == 4)
        {
            keyPending = false;
            closed = true;

            // 以状态和选择项为参数,供事件处理器处理
            owner.handleEvent(eventId, prevState,
                    selectedOption, null);

            pageDone = false;
        }

    }

    // 用来画选择项
    private void paintOptions(Graphics g)
    {
        // Box height is 8 pixels of padding plus one optionHeight row per option.
        int length = options.size();
        if (listPatch != null)
        {
            listPatch.drawAt(optionX, optionY, optionWidth, 8
                    + (optionHeight * length),
                    2100);
        }
        for (int i = 0; i < length; i++)
        {
            String label = (String) options.elementAt(i);

            int color;
            if (i == selectedOption)
            {
                // The selected row gets a filled panel inset 4 pixels and dark text.
                int width = optionWidth - 8;
                int x = optionX + 4;
                int y = optionY + 4 + (optionHeight * i);
                int hei = GamePanel.fontHeight + 2;
                Painter.drawPanel(x, y, width, hei, new int[] { 0x4F3728 },
                        0xA3523D, 2100);

                color = 0x400000;
            }
            else
            {
                color = 0xF1F1B3;
                // Unselected labels are first drawn in colour 0 one pixel right and down, then
                // again in the light colour, which gives a shadow.
                Painter.drawText(label, optionX + optionWidth
                        / 2 + 1, optionY + (i) * optionHeight + 5,
                        Graphics.HCENTER | Graphics.TOP, 0, 2100);
            }

            Painter.drawText(label, optionX + optionWidth
                    / 2, optionY + (i) * optionHeight + 4,
                    Graphics.HCENTER | Graphics.TOP, color, 2100);

        }
    }

    /**
     * 画文本框
     */
    private void paintFrame(Graphics g)
    {
        int x = this.x;
        int y = this.y;
        // Portrait 1 is placed from the right screen edge, the others from the left.
        switch (portraitIndex)
        {
            case 1:
                Painter.drawEffect(110, GamePanel.screenWidth, y, 40, 0,
                        2100);
                break;
            case 2:
                Painter.drawEffect(111, 0, y, 36, 0, 2100);
                break;
            case 3:
                Painter.drawEffect(112, 0, y, 36, 0, 2100);
                break;
            case 4:
                Painter.drawEffect(113, 0, y, 36, 0, 2100);
                break;
            default:
                break;
        }
        // Background fill first, then edge tiles, corners, text and name label on top.
        Painter.drawGlow((byte) 1, x, y, this.width, this.height, true,
                20, 0x5D313B, 2100);
        // 两次画
        int segments = (this.height - 54) / 8 + 1;
        // Example: height 70 gives (70 - 54) / 8 + 1 = 3 vertical steps of 8; each slice's length
        // is capped by remaining.
        int remaining = this.height;
        for (int i = 0; i < segments; i++)
        {
            Painter.draw(145, x, y + 26 + i * 8,
                    4, 27, 5, (remaining > 8 ? 8 : remaining)
                    , 20, 0, 2100);

            Painter.draw(145, x + this.width, y + 26
                    + i * 8, 4, 27, 5, (remaining > 8 ? 8
                            : remaining), 24, 2, 2100);

            remaining -= 8;

        }
        // Example: width 176 gives (176 - 26) / 34 + 1 = 5 horizontal pieces, and remaining starts
        // at 163, so they are 34, 34, 34, 34 and 27 long.
        segments = (this.width - 26) / 34 + 1;
        remaining = this.width - 13;
        for (int i = 0; i < segments; i++)
        {
            Painter.draw(145, x + 7 + i * 34,
                    y - 1, 13, 0, (remaining > 34 ? 34 : remaining), 6,
                    20, 0, 2100);

            Painter.draw(145, x + 7 + i * 34,
                    y + this.height + 1, 13, 56, (remaining > 34 ? 34
                            : remaining), 6, 36, 2, 2100);
            remaining -= 34;
        }

        // 画左上角
        Painter.draw(145, x - 4, y - 1, 0, 0, 13, 27, 20, 0,
                2100);

        // 画右上角
        Painter.draw(145, x + this.width + 4, y - 1, 0, 0, 13,
                27, 24, 2, 2100);

        // 画左下角
        Painter.draw(145, x - 4, y + 1 + this.height - 27, 0,
                35, 13, 27, 20, 0, 2100);

        // 画右下角
        Painter.draw(145, x + this.width + 4, y + 1
                + this.height - 27, 0, 35, 13, 27, 24, 2,
                2100);

        paintText(g);
        // The next-page icon is optional; when set it animates and sits at the box's lower-right
        // corner.
        if (nextIcon != null)
        {
            nextIcon.update();
            nextIcon.draw(this.x + this.width - 10, this.y
                    + this.height - 8, 2100,
                    null);
        }
        if (speaker != null)
        {
            // 名字框在对话框上方，对话框靠上时放到下方
            int labelY = this.y - labelHeight;
            int pad = 4;
            if (this.y < GamePanel.screenHeight / 2)
            {
                labelY = this.y + this.height - pad;
            }
            // Label width is the name's pixel width plus 20: 16 for padding and 4 more.
            framePatch.drawAt(this.x + 8, labelY, GamePanel.font
                    .stringWidth(this.speaker)
                    + pad * 4
                    + 4, labelHeight + 2 * pad, 2100);
            Painter.drawText(speaker, this.x + 2 * pad + 10, labelY
                    + pad, Graphics.TOP | Graphics.LEFT,
                    colors[0], 2100);
        }

    }

    /**
     * option选择项开始绘制的坐标位置
     * 
     * @param optionx 开始的x坐标
     * @param optiony 开始的y坐标
     */
    public void setOptionPosition(int optionx, int optiony)
    {
        optionX = (short) optionx;
        optionY = (short) optiony;
    }

    /**
     * 选择菜单的宽度和每项的高度
     * 
     * @param optionWidth 宽度
     * @param optionHeight 每项的高度
     */
    public void setOptionSize(int optionWidth, int optionHeight)
    {
        this.optionWidth = (short) optionWidth;
        this.optionHeight = (short) optionHeight;
    }

    /**
     * 加载选择菜单的资源
     */
    public static void loadOptionResources()
    {
        // The frame loads once, but the sprite load below runs on every call.
        if (listPatch == null)
        {
            listPatch = new NinePatch();
            listPatch = new NinePatch();
            listPatch.load("/ui/k3.ini");
        }
        Painter.loadSprite(193);
    }

    /**
     * 用来设置选择菜单的内容
     * 
     * @param choices 内容
     */
    public void setOptions(String[] choices)
    {
        // Copies choices into the shared list and selects the first; a null array only shows a
        // message and keeps the previous choices.
        this.closed = false;
        DialogBox.active = true;
        selectedOption = 0;
        if (choices == null)
        {
            GamePanel.showMessage("addSelect wrong :null");
            return;
        }

        if (options != null)
        {
            options.removeAllElements();
        }
        else
        {
            options = new Vector();
        }

        int count = choices.length;
        for (int i = 0; i < count; i++)
        {
            options.addElement(choices[i]);
        }
    }
}
