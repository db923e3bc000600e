package unnamed;

import billing.Billing;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game menu (script object "note", event id 1701): a page centred on the screen over the
 * map. currentState is the page shown: 1 root, 2 bag, 3 tasks, 4 map, 5 skills, 6 save, 7 shop,
 * 8 paid items. It closes through owner.handleEvent(1701, result, 0, ""): result 0 back to the
 * game, 1 main menu, 16 shop closed (GamePanel then releases the waiting "toBuyMenu" script).
 * The static choice popup and painters are shared with MenuScreen's save-slot page.
 */
public class MenuScreen2 extends GameLayer implements Drawable
{
    private static final byte ROOT = 1;
    private static final byte BAG = 2;
    private static final byte TASKS = 3;
    private static final byte MAP = 4;
    private static final byte SKILLS = 5;
    private static final byte SAVE = 6;
    private static final byte SHOP = 7;
    private static final byte NOTES = 8;
    private static final String[] TITLES = {"", "菜单", "背包", "任务", "地图", "技能", "存档", "商店", "付费道具"};

    // Key masks (KeyState bits): 2/UP, 8/DOWN, 5/FIRE or LSK, RSK.
    private static final int UP = 8200;
    private static final int DOWN = 16896;
    private static final int OK = 393280;
    private static final int BACK = 524288;

    /**
     * Labels of the root rows and of the popup items, addressed by index. MenuScreen's slot popup
     * passes 12, 13 and 1.
     */
    private static final String[] LABELS = {"使用", "返回", "装备", "丢弃", "背包", "任务", "地图", "技能", "系统", "存档",
                                            "返回游戏", "主菜单", "读取进度", "新游戏", "确定", "取消", "购买",
                                            "快捷键1", "快捷键2", "快捷键3", "快捷键4"};
    private static final int[] ROOT_ITEMS = {4, 5, 6, 7, 8, 9, 10, 11};

    /**
     * Paid items. Note 9 lets the hero fly on every map (the flight key offers it where the map
     * does not allow flying); note 10 revives the fallen hero (offered when the gold for a revive
     * is missing).
     */
    private static final int[] NOTE_IDS = {9, 10};
    private static final String[] NOTE_NAMES = {"开启飞行", "原地复活"};

    /**
     * Script of the in-game menu; sendScript runs its entries. A missing file means none.
     */
    private static final String SCRIPT_PATH = "/gamess/note.s";

    private static final int ROW_H = 20;
    private static final int WHITE = 0xffffff;
    private static final int GOLD = 0xd9c07f;
    private static final int GREY = 0x808080;
    private static final int SELECT = 0xa3523d;

    public static byte currentState;
    /**
     * Saving allowed; the death flow also reads it as "hero may revive" (Monster).
     */
    public static boolean canSave = true;
    public static boolean canBuy = true;
    /**
     * True while a paid request runs, so hiding the canvas does not pause the game.
     */
    public static boolean smsActive;
    public static boolean inputEnabled = true;
    /**
     * Set when the menu was opened straight into the bag ("toPropMenu"): leaving the bag closes
     * the menu.
     */
    public static boolean bagOnly;
    public static boolean menuPending;
    public static boolean revivalFlag;
    public static boolean talismanOpened;
    public static Skill[] skills;

    public static boolean dialogOpen;
    public static byte dialogMode;
    public static byte dialogIndex;
    private static int[] dialogItems;
    private static String dialogTitle;
    private static String notice;
    private static byte noticeTime;
    private static int noteId;
    private static int noteArg;
    private static Panel script;
    private static NinePatch skin;

    /**
     * Frames to wait after the menu opens before keys are read, so a key still down from the map
     * does not act in the menu. "setMenuKey" zeroes it to step at once.
     */
    public byte inputDelay;
    private short pageX;
    private short pageY;
    private short pageWidth;
    private short pageHeight;
    private int index;
    private int top;
    private String mapName = "";
    private Actor[] shopItems;

    public MenuScreen2(int width, int height, GamePanel parent)
    {
        super(width, height);
        owner = parent;
        resize(width, height);
    }

    /**
     * The page is w x h, centred on the screen: 176 x 208 gives x 32, y 56 on 240 x 320.
     */
    public void resize(int w, int h)
    {
        pageWidth = (short) w;
        pageHeight = (short) h;
        pageX = (short) ((GamePanel.screenWidth - w) / 2);
        pageY = (short) ((GamePanel.screenHeight - h) / 2);
    }

    public void enter()
    {
        open(ROOT);
        openDialog(null, 0);
        notice = null;
        inputDelay = 2;
    }

    private void open(byte page)
    {
        currentState = page;
        index = 0;
        top = 0;
    }

    public void enterInventory()
    {
        open(BAG);
        Actor.sortBag();
    }

    public void enterTasks()
    {
        open(TASKS);
    }

    public void focusMap(String mapTitle)
    {
        open(MAP);
        mapName = mapTitle;
    }

    public void enterNoteList()
    {
        open(NOTES);
    }

    /**
     * Shop of item type with ids firstId to lastId ("toBuyMenu type firstId lastId"); the price is
     * the item's value.
     */
    public void enterShop(int type, int firstId, int lastId)
    {
        open(SHOP);
        shopItems = new Actor[lastId < firstId ? 0 : lastId - firstId + 1];
        for (int i = 0; i < shopItems.length; i++)
        {
            shopItems[i] = Actor.createItem(type, firstId + i, 1);
        }
    }

    public void loadPanels()
    {
        getSkin();
        script = Painter.loadScript(SCRIPT_PATH, this);
    }

    public static void sendScript(String fn)
    {
        if (script != null)
        {
            script.run(fn);
        }
    }

    public void reset()
    {
        currentState = 0;
        bagOnly = false;
        shopItems = null;
        openDialog(null, 0);
        notice = null;
    }

    public void dismiss()
    {
        GamePanel.removeLayer(this);
        reset();
        GamePanel.restoreMapState();
    }

    private void close(int result)
    {
        owner.handleEvent(eventId, result, 0, "");
    }

    public void update()
    {
        if (noticeTime > 0)
        {
            noticeTime--;
        }
        handleInput();
    }

    public void handleInput()
    {
        if (!inputEnabled)
        {
            return;
        }
        if (inputDelay > 0)
        {
            inputDelay--;
            return;
        }
        if (dialogOpen)
        {
            handleDialogInput();
            if (KeyState.consume(OK))
            {
                int label = dialogItems[dialogIndex];
                openDialog(null, 0);
                choose(label);
            }
            else if (KeyState.consume(BACK))
            {
                openDialog(null, 0);
            }
            return;
        }

        int count = rowCount();
        if (KeyState.consume(DOWN))
        {
            index = count == 0 ? 0 : (index + 1) % count;
        }
        else if (KeyState.consume(UP))
        {
            index = count == 0 ? 0 : (index + count - 1) % count;
        }
        else if (KeyState.consume(OK))
        {
            if (index < count)
            {
                select();
            }
        }
        else if (KeyState.consume(BACK))
        {
            back();
        }
        // Keeps the selected row among the rows shown.
        if (index < top)
        {
            top = index;
        }
        else if (index >= top + rows())
        {
            top = index - rows() + 1;
        }
    }

    private int rows()
    {
        return currentState == ROOT ? ROOT_ITEMS.length : 5;
    }

    private int rowCount()
    {
        switch (currentState)
        {
            case ROOT:
                return ROOT_ITEMS.length;
            case BAG:
                return Actor.bag.length;
            case TASKS:
                return titledTasks().size();
            case SKILLS:
                return skills == null ? 0 : skills.length;
            case SAVE:
                return 3;
            case SHOP:
                return shopItems.length;
            case NOTES:
                return NOTE_IDS.length;
        }
        return 0;
    }

    private void select()
    {
        switch (currentState)
        {
            case ROOT:
                switch (index)
                {
                    case 0:
                        enterInventory();
                        break;
                    case 1:
                        enterTasks();
                        break;
                    case 2:
                        focusMap(GameScene.mapTitle);
                        break;
                    case 3:
                        open(SKILLS);
                        break;
                    case 4:
                        // The system dialog (event 2010: continue, help, main menu) takes the
                        // menu's place; its close restores the map state saved for the menu.
                        GamePanel.removeLayer(this);
                        reset();
                        GamePanel.bringLayerToFront(GamePanel.systemDialog);
                        break;
                    case 5:
                        if (canSave)
                        {
                            open(SAVE);
                        }
                        else
                        {
                            showNotice("这里不能存档");
                        }
                        break;
                    case 6:
                        close(0);
                        break;
                    case 7:
                        openDialog(new int[] {14, 15}, ROOT);
                        dialogTitle = "返回主菜单?";
                        break;
                }
                break;
            case BAG:
                Actor item = Actor.bag[index];
                if (item != null)
                {
                    if (item.type == 2)
                    {
                        openDialog(new int[] {0, 3, 1}, BAG);
                    }
                    else if (item.equippable)
                    {
                        openDialog(new int[] {2, 3, 1}, BAG);
                    }
                    else
                    {
                        openDialog(new int[] {3, 1}, BAG);
                    }
                }
                break;
            case SKILLS:
                if (skills[index] != null)
                {
                    openDialog(new int[] {17, 18, 19, 20}, SKILLS);
                }
                break;
            case SAVE:
                GameScene.saveGame(index);
                showNotice("已保存");
                break;
            case SHOP:
                buy(shopItems[index]);
                break;
            case NOTES:
                if (canBuy)
                {
                    startNote(NOTE_IDS[index], -1);
                }
                else
                {
                    showNotice("暂不能购买");
                }
                break;
        }
    }

    private void back()
    {
        switch (currentState)
        {
            case ROOT:
            case NOTES:
                close(0);
                break;
            case SHOP:
                close(16);
                break;
            case BAG:
                if (bagOnly)
                {
                    close(0);
                    break;
                }
                open(ROOT);
                break;
            default:
                open(ROOT);
                break;
        }
    }

    /**
     * Acts on the popup item chosen; the popup is already closed.
     */
    private void choose(int label)
    {
        Actor item = currentState == BAG ? Actor.bag[index] : null;
        switch (label)
        {
            case 0:
                if (Actor.use(GameScene.player, item))
                {
                    Actor.removeBagSlot(index);
                    showNotice("已使用");
                }
                break;
            case 2:
                // Equipment slots by item type: head 0, armour 1, shoes 2, weapon 3 (as
                // "wearEquip"). The item taken off goes to the bag slot the new one leaves.
                int slot = item.type == 0 ? 3 : item.type == 1 ? 1 : item.type == 7 ? 0 : 2;
                Actor old = Actor.equipped[slot];
                if (Actor.equip(GameScene.player, slot, item))
                {
                    Actor.bag[index] = old;
                    showNotice("已装备");
                }
                else
                {
                    showNotice("等级不足");
                }
                break;
            case 3:
                if (item.type == 3)
                {
                    showNotice("任务物品不能丢弃");
                }
                else
                {
                    Actor.removeBagSlot(index);
                    showNotice("已丢弃");
                }
                break;
            case 14:
                close(1);
                break;
            case 16:
                payNote();
                break;
            case 17:
            case 18:
            case 19:
            case 20:
                GameScene.updateSkillSlot(label - 17, 2, index);
                showNotice("已设为" + LABELS[label]);
                break;
        }
    }

    /**
     * Too little money or a full bag refuses the purchase; otherwise the price is taken and a copy
     * of the item goes to the bag.
     */
    private void buy(Actor item)
    {
        if (Actor.bagGold < item.value)
        {
            showNotice("金钱不足");
        }
        else if (!Actor.addCopyToBag(item))
        {
            showNotice("背包已满");
        }
        else
        {
            Actor.addGold(-item.value);
            GameScene.onItemCountChanged(item, true);
            showNotice("购买成功");
        }
    }

    /**
     * Starts the purchase of paid item id: a popup asks to buy it, and buying asks the billing
     * service (payNote).
     */
    public static void startNote(int id, int arg)
    {
        noteId = id;
        noteArg = arg;
        openDialog(new int[] {16, 15}, NOTES);
        for (int i = 0; i < NOTE_IDS.length; i++)
        {
            if (NOTE_IDS[i] == id)
            {
                dialogTitle = NOTE_NAMES[i];
            }
        }
    }

    /**
     * Only a paid answer grants the item. The billing service here is the stand-in in stubs/,
     * which always answers unpaid, so nothing is granted.
     */
    private static void payNote()
    {
        smsActive = true;
        boolean paid = Billing.pay(noteId, noteArg);
        smsActive = false;
        if (!paid)
        {
            showNotice("支付未完成");
            return;
        }
        if (noteId == 9)
        {
            GameScene.canFly = true;
            GameScene.saveGame2();
        }
        else if (noteId == 10)
        {
            // With canSave set, the fallen hero's next update revives it (Monster.update); as
            // after a revive bought with gold, the hero stands up, or the dying action would
            // offer the revive again.
            canSave = true;
            GameScene.player.resetFacing(true);
        }
        showNotice("购买成功");
    }

    /**
     * An item that does not fit in the bag goes to storage, with a notice on the map. Gold is
     * only a number there; other items are stored as a fresh copy, since "gainProp" passes the
     * same item for every unit.
     */
    public static void placeActor(Actor item)
    {
        if (Actor.addToStorage(item.type == 4 ? item : Actor.createItem(item.type, item.itemId, item.value)))
        {
            GameScene.addMessage("背包已满，物品已放入仓库");
        }
        else
        {
            GameScene.addMessage("背包和仓库都已满");
        }
    }

    /**
     * Makes the skill list of a new game (a loaded list is kept), then rebuilds the quick slots
     * from their bindings: a bag binding takes the consumable now at that bag index, and a binding
     * whose bag item or skill is missing is emptied.
     */
    public static void initSkills()
    {
        if (skills == null)
        {
            // A new game knows the skills of skill.db that cost mana (the attacks and the
            // monsters' skills cost none), and no quick slot is bound yet.
            ResourceTable table = TextUtil.loadDatabase("/gamedb/skill.db");
            Vector known = new Vector();
            for (int i = 0; i < table.getRowCount(); i++)
            {
                String[] row = table.getRow(i);
                if (Integer.parseInt(row[2]) > 0)
                {
                    Skill skill = new Skill();
                    skill.skillId = (byte) Integer.parseInt(row[0]);
                    skill.skillName = row[1];
                    skill.cost = (byte) Integer.parseInt(row[2]);
                    skill.skillDesc = row[7];
                    skill.range = (byte) Integer.parseInt(row[11]);
                    skill.multiplier = 1;
                    known.addElement(skill);
                }
            }
            skills = new Skill[known.size()];
            known.copyInto(skills);
            clearQuickSlots();
        }
        for (int i = 0; i < GameScene.slotTypes.length; i++)
        {
            int id = GameScene.slotIndexes[i];
            GameScene.slotItems[i] = null;
            if (GameScene.slotTypes[i] == 1 && id >= 0 && id < Actor.bag.length && Actor.bag[id] != null && Actor.bag[id].type == 2)
            {
                GameScene.slotItems[i] = Actor.bag[id];
            }
            else if (GameScene.slotTypes[i] != 2 || id < 0 || id >= skills.length || skills[id] == null)
            {
                GameScene.slotTypes[i] = 0;
            }
        }
    }

    public static void clearQuickSlots()
    {
        for (int i = 0; i < GameScene.slotTypes.length; i++)
        {
            GameScene.slotTypes[i] = 0;
            GameScene.slotIndexes[i] = 0;
            GameScene.slotItems[i] = null;
        }
    }

    /**
     * Opens the choice popup with the labels items (indexes into LABELS); null closes it. mode
     * tells the owner's pages apart: MenuScreen uses 0, this menu the page number.
     */
    public static void openDialog(int[] items, int mode)
    {
        dialogItems = items;
        dialogOpen = items != null;
        dialogMode = (byte) mode;
        dialogIndex = 0;
        dialogTitle = null;
    }

    /**
     * Moves the popup selection, wrapping at the ends. The choose and back keys are left for the
     * caller.
     */
    public static void handleDialogInput()
    {
        if (KeyState.consume(DOWN))
        {
            dialogIndex = (byte) ((dialogIndex + 1) % dialogItems.length);
        }
        else if (KeyState.consume(UP))
        {
            dialogIndex = (byte) ((dialogIndex + dialogItems.length - 1) % dialogItems.length);
        }
    }

    public static void paintDialog(Graphics g)
    {
        if (!dialogOpen)
        {
            return;
        }
        int w = 120;
        int h = (dialogItems.length + (dialogTitle != null ? 1 : 0)) * ROW_H + 8;
        int x = (GamePanel.screenWidth - w) / 2;
        int y = (GamePanel.screenHeight - h) / 2;
        Painter.drawGlow((byte) 1, x, y, w, h, true, 20, 0x4f3728, 2100);
        Painter.drawGlow((byte) 1, x, y, w, h, false, 20, GOLD, 2100);
        y += 4;
        if (dialogTitle != null)
        {
            Painter.drawText(dialogTitle, x + w / 2, y + 3, 17, GOLD, 2102);
            y += ROW_H;
        }
        for (int i = 0; i < dialogItems.length; i++)
        {
            if (i == dialogIndex)
            {
                Painter.drawGlow((byte) 1, x + 4, y, w - 8, ROW_H, true, 20, SELECT, 2101);
            }
            Painter.drawText(LABELS[dialogItems[i]], x + w / 2, y + 3, 17, WHITE, 2102);
            y += ROW_H;
        }
    }

    private static NinePatch getSkin()
    {
        if (skin == null)
        {
            skin = new NinePatch();
            skin.load("/ui/k3.ini");
        }
        return skin;
    }

    /**
     * Page background: the UI frame skin, queued at z 2000.
     */
    public static void paintPanel(Graphics g, int x, int y, int w, int h)
    {
        getSkin().draw(x, y, w, h);
    }

    /**
     * Box outlined in color, with image corner as its top-left corner piece, mirrored to the other
     * three corners.
     */
    public static void drawFrame(int corner, int color, int x, int y, int w, int h)
    {
        Painter.drawGlow((byte) 1, x, y, w, h, false, 20, color, 2000);
        Painter.drawEffect(corner, x, y, 20, 0, 2000);
        Painter.drawEffect(corner, x + w, y, 24, 2, 2000);
        Painter.drawEffect(corner, x, y + h, 36, 1, 2000);
        Painter.drawEffect(corner, x + w, y + h, 40, 3, 2000);
    }

    /**
     * Music volume widget with its top-left at x, y: a 22 x 104 bar filled to the volume (0-100).
     */
    public static void paintVolume(int x, int y)
    {
        int volume = GamePanel.musicVolume;
        Painter.drawText("音量", x + 11, y - 4, 33, WHITE, 2000);
        Painter.drawGlow((byte) 1, x, y, 22, 104, false, 20, GOLD, 2000);
        Painter.drawGlow((byte) 1, x + 2, y + 102 - volume, 18, volume, true, 20, SELECT, 2000);
        Painter.drawText("" + volume, x + 11, y + 108, 17, WHITE, 2000);
    }

    /**
     * Dimmed backdrop: image 11 tiled 2 x 2 over the screen, as the map draws it under this menu.
     */
    public static void paintBackground(Graphics g)
    {
        for (int i = 0; i < 4; i++)
        {
            Painter.drawEffect(11, i % 2 * (GamePanel.screenWidth / 2), i / 2 * (GamePanel.screenHeight / 2), 20, 0, 1999);
        }
    }

    private static void showNotice(String text)
    {
        notice = text;
        noticeTime = 20;
    }

    public void updateActive()
    {
    }

    public void paintIdle(Graphics g)
    {
    }

    public void paintActive(Graphics g)
    {
        if (currentState < ROOT || currentState > NOTES)
        {
            return;
        }
        paintPanel(g, pageX, pageY, pageWidth, pageHeight);
        int cx = pageX + pageWidth / 2;
        int infoY = pageY + 36 + 5 * ROW_H;
        Painter.drawText(TITLES[currentState], cx, pageY + 8, 17, GOLD, 2002);
        switch (currentState)
        {
            case ROOT:
                for (int i = 0; i < ROOT_ITEMS.length; i++)
                {
                    drawRow(i, LABELS[ROOT_ITEMS[i]], i == 5 && !canSave ? GREY : WHITE);
                }
                break;
            case BAG:
                for (int i = 0; i < Actor.bag.length; i++)
                {
                    Actor item = Actor.bag[i];
                    drawRow(i, item == null ? "--" : itemText(item), WHITE);
                }
                if (Actor.bag[index] != null)
                {
                    drawInfo(Actor.bag[index].describe(), infoY);
                }
                drawGold();
                break;
            case TASKS:
                Vector tasks = titledTasks();
                for (int i = 0; i < tasks.size(); i++)
                {
                    drawRow(i, ((GameSaveData) tasks.elementAt(i)).title, WHITE);
                }
                if (tasks.size() == 0)
                {
                    Painter.drawText("没有任务", cx, pageY + 40, 17, GREY, 2002);
                }
                else if (index < tasks.size())
                {
                    GameSaveData task = (GameSaveData) tasks.elementAt(index);
                    drawInfo(task.hint + "/n" + progress(task), infoY);
                }
                break;
            case MAP:
                Painter.drawText(mapName, cx, pageY + 60, 17, WHITE, 2002);
                if (GameScene.player != null)
                {
                    // Tile column and row of the hero (x is the centre, y the feet).
                    Painter.drawText("位置 " + GameScene.player.x / 16 + "," + (GameScene.player.y - 1) / 16, cx, pageY + 90, 17, WHITE, 2002);
                }
                break;
            case SKILLS:
                for (int i = 0; i < rowCount(); i++)
                {
                    drawRow(i, skills[i] == null ? "--" : skills[i].skillName + slotsOf(i), WHITE);
                }
                if (rowCount() == 0)
                {
                    Painter.drawText("没有技能", cx, pageY + 40, 17, GREY, 2002);
                }
                else if (skills[index] != null)
                {
                    drawInfo(skills[index].skillDesc + "/n消耗 " + skills[index].cost, infoY);
                }
                break;
            case SAVE:
                for (int i = 0; i < 3; i++)
                {
                    String summary = GameScene.saveSummaries[i];
                    int lineBreak = summary.indexOf("/n");
                    drawRow(i, summary.equals("") ? "空" : lineBreak < 0 ? summary : summary.substring(0, lineBreak) + " " + summary.substring(lineBreak + 2), WHITE);
                }
                break;
            case SHOP:
                for (int i = 0; i < shopItems.length; i++)
                {
                    drawRow(i, itemText(shopItems[i]) + "  " + shopItems[i].value, WHITE);
                }
                if (shopItems.length > 0)
                {
                    drawInfo(shopItems[index].describe(), infoY);
                }
                drawGold();
                break;
            case NOTES:
                for (int i = 0; i < NOTE_IDS.length; i++)
                {
                    drawRow(i, NOTE_NAMES[i], canBuy ? WHITE : GREY);
                }
                drawInfo("短信付费购买", infoY);
                break;
        }
        paintDialog(g);
        if (noticeTime > 0 && notice != null)
        {
            Painter.drawGlow((byte) 1, pageX + 10, GamePanel.screenHeight / 2 - ROW_H / 2 - 4, pageWidth - 20, ROW_H + 8, true, 20, 0x4f3728, 2103);
            Painter.drawText(notice, cx, GamePanel.screenHeight / 2 - ROW_H / 2 + 3, 17, WHITE, 2104);
        }
        Painter.drawIcon(172, 2, GamePanel.screenHeight - 2, 36);
        Painter.drawIcon(173, GamePanel.screenWidth - 2, GamePanel.screenHeight - 2, 40);
    }

    /**
     * Draws list row i if it is among the rows shown, with a bar under the selected one.
     */
    private void drawRow(int i, String text, int color)
    {
        if (i < top || i >= top + rows())
        {
            return;
        }
        int y = pageY + 30 + (i - top) * ROW_H;
        if (i == index)
        {
            Painter.drawGlow((byte) 1, pageX + 8, y, pageWidth - 16, ROW_H, true, 20, SELECT, 2001);
        }
        Painter.drawText(text, pageX + 14, y + 3, 20, color, 2002);
    }

    private void drawInfo(String text, int y)
    {
        TextUtil.drawWrapped(text, pageX + 10, y, pageWidth - 20, pageY + pageHeight - 24 - y, 20, WHITE);
    }

    private void drawGold()
    {
        Painter.drawText("金钱 " + Actor.bagGold, pageX + 14, pageY + pageHeight - 22, 20, GOLD, 2002);
    }

    private static String itemText(Actor item)
    {
        // Types 5 and 6 have no name; their description stands for it.
        String text = item.name != null ? item.name : item.describe();
        return item.count > 1 ? text + " x" + item.count : text;
    }

    /**
     * " [n]" for each quick slot n bound to skill i.
     */
    private static String slotsOf(int i)
    {
        String text = "";
        for (int s = 0; s < GameScene.slotTypes.length; s++)
        {
            if (GameScene.slotTypes[s] == 2 && GameScene.slotIndexes[s] == i)
            {
                text += " [" + (s + 1) + "]";
            }
        }
        return text;
    }

    /**
     * Tasks with a title; untitled records only count events and are not listed.
     */
    private static Vector titledTasks()
    {
        Vector list = new Vector();
        for (int i = 0; i < GameScene.tasks.size(); i++)
        {
            GameSaveData task = (GameSaveData) GameScene.tasks.elementAt(i);
            if (!task.title.equals(""))
            {
                list.addElement(task);
            }
        }
        return list;
    }

    /**
     * Progress of each event objective, then of each item objective, as done/target; a task
     * with neither shows whether it was marked finished.
     */
    private static String progress(GameSaveData task)
    {
        StringBuffer text = new StringBuffer("进度");
        for (int i = 0; i < task.eventCount; i++)
        {
            text.append(' ').append(task.eventProgress[i]).append('/').append(task.eventTargets[i]);
        }
        for (int i = 0; i < task.itemCount; i++)
        {
            text.append(' ').append(task.itemProgress[i]).append('/').append(task.itemTargets[i]);
        }
        if (task.eventCount == 0 && task.itemCount == 0)
        {
            text.append(task.finished ? " 已完成" : " 未完成");
        }
        return text.toString();
    }

    /**
     * The menu takes no script command; a command sent to "note" is only logged.
     */
    public void handle(Panel p, String command)
    {
        TextUtil.log("note: no command " + command);
    }
}
