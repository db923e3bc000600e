/*
 * Runs named script commands against game state that is shared through static fields: camera
 * limits, the player, the NPC and enemy lists, the task list in alerts, the fire pattern and the
 * countdown. For each name, handle reads its arguments from the command object in a fixed
 * order, so the order of the readInt, readString and readBoolean calls in each branch sets the
 * argument layout a script must use. Query commands push their answer back onto the same command.
 * Names not handled here go to runCommand. Most grid arguments are tiles 16 pixels wide.
 */
package unnamed;
import java.util.Vector;

public class GameScene extends GameLayer implements Updatable,Drawable{
	    public static Camera camera;
	    public static byte frameDelay = 10;
	    private static GameMap currentMap;
	    public static Panel activeMenu;
	    public static GameMap[] entities;
	    public static Monster player;
	    /**
	     * Searched by findById for NPCs named in commands, for example the task NPC whose shadow
	     * is cleared when a task is removed or reassigned.
	     */
	    public static Vector npcs = new Vector();
	    public static Vector enemies = new Vector();
	    private static Vector bullets = new Vector();
	    public static Vector sprites = new Vector();
	    public static byte gameState;
	    public static Panel activeTask;
	    public static Panel bounds;
	    private static String lastMessage;
	    public static boolean autoMove;
	    public static boolean canAttack = true;
	    static short cameraBaseY;
	    static short cameraBaseX;
	    static short cameraY;
	    static short cameraX;
	    public static boolean demoMode;//是否预览
	    public static boolean active = true;
	    public static boolean canMove = true;
	    /**
	     * Holds no value until something assigns it; nothing in this class does.
	     */
	    static Vector ambientList;
	    public boolean needsRedraw;
	    /**
	     * Filled elsewhere; handle does not read or change it.
	     */
	    public static Vector messages = new Vector();
	    public static short currentMapIndex;
	    public static boolean aiEnabled = true;
	    public static boolean enemiesEnabled = true;
	    public static boolean needsRedraw2;
	    public static boolean paused;
	    public static Panel dialog;
	    /**
	     * Holds the active tasks as GameSaveData, matched by their direction field; removeMission
	     * and setMissionNpc change this list directly.
	     */
	    public static Vector alerts = new Vector();
	    /**
	     * Holds Integer task ids added by setOnlyMission; setMissionNpc will not create a new task
	     * for an id listed here.
	     */
	    public static Vector mapEvents = new Vector();
	    public static short shakeTimer;
	    public static boolean soundOn = true;
	    /**
	     * countdownTicks, countdownMax and isDead are set together by setWantTime.
	     */
	    public static short countdownTicks;
	    public static short countdownMax;
	    public static boolean isDead;
	    public static boolean tempSaved;
	    /**
	     * The save slot used by saveTemp and delectTemp.
	     */
	    public static byte tempSlot = 3;
	    /**
	     * One byte per two-character cell of the addFire data string; fireStage and fireTimer are
	     * reset whenever it is rebuilt.
	     */
	    public static byte[] fireData;
	    public static int fireTimer;
	    public static byte fireStage;
	    public static short currentLevelId = 0;
	    public static byte fireY = 0;
	    public static boolean behaviorEnabled = true;
	    public static byte attackPattern;
	    public static boolean cameraFollow = true;
	    /**
	     * setBossAiLevel sets this to null whenever it changes attackPattern.
	     */
	    static Monster bannerTask;
	    /**
	     * hintX and hintY are pixel centres of a tile, set by setHintSite together with hasHint
	     * and maxHp.
	     */
	    public short hintY;
	    public short hintX;
	    public short maxHp;
	    public boolean hasHint;
// Runs one script command by its name; its arguments are read from the command in order.
public void handle(Panel command, String name){
        if (name.equals("addArrow")) {
                // Converts tile arguments to pixels in the same way as saveEvent: the second
                // argument becomes (n + 1) * 16 and the third n * 16 + 8, so 2 and 5 give 48 and
                // 88. addArrowXY passes pixel values unchanged.
                addDoor(command.readInt(), (command.readInt() + 1) * 16, command.readInt() * 16 + 8);
        } else if (name.equals("addArrowXY")) {
                addDoor(command.readInt(), command.readInt(), command.readInt());
        } else if (name.equals("setNowCamera")) {
                // Takes the limits from the camera's current scroll position plus the screen size;
                // setOldCamera resets them to the camera's full pixel size from origin 0.
                cameraX = (short) (camera.getScrollY() + GamePanel.screenHeight);
                cameraY = (short) (camera.getScrollX() + GamePanel.screenWidth);
                cameraBaseX = (short) camera.getScrollY();
                cameraBaseY = (short) camera.getScrollX();
        } else if (name.equals("setOldCamera")) {
                cameraX = camera.pixelHeight;
                cameraY = camera.pixelWidth;
                cameraBaseX = 0;
                cameraBaseY = 0;
        } else if (name.equals("addNpcSprite")) {
                String firstText = command.readString();
                String secondText = command.readString();
                ((Npc) findById(command.readInt(), npcs)).shadowSprite = Painter.loadSprite(secondText, firstText);
        } else if (name.equals("bossCartoon")) {
                // Reads the mode value before the enemy id; an unknown id makes the whole
                // command do nothing.
                int first = command.readInt();
                Monster enemy = (Monster) findById(command.readInt(), enemies);
                if (enemy != null) {
                        enemy.mode = (byte) first;
                        enemy.phase = 0;
                        // Keeps the command in bounds and calls setWaiting(false) on it, then
                        // turns sound and boss behaviour back on.
                        bounds = command;
                        command.setWaiting(false);
                        soundOn = true;
                        behaviorEnabled = true;
                }
        } else if (name.equals("getPlayerLevel")) {
                command.pushInt(player.level);
        } else if (name.equals("setPlayerLevel")) {
                player.levelUpTo(command.readInt());
                player.loadLv = true;
        } else if (name.equals("saveEvent")) {
                // Moves the player to the given tile only while saveGame runs, then puts the old
                // position back, so the save records that spot. The first argument is the row (row
                // 4 gives y = 80) and the second the column (column 3 gives x = 56).
                short savedX = player.x;
                short savedY = player.y;
                player.y = (short) ((command.readInt() + 1) * 16);
                player.x = (short) (command.readInt() * 16 + 8);
                saveGame();
                player.x = (short) savedX;
                player.y = (short) savedY;
        } else if (name.equals("removeEvent")) {
                paused = false;
                // Clears paused and drops the "event" snapshot that is kept in memory through
                // DataStream.
                DataStream.discard("event");
        } else if (name.equals("loadEvent")) {
                // The command is kept in dialog before beginEventLog runs, and setWaiting(false) is
                // called on it afterwards.
                dialog = command;
                beginEventLog();
                command.setWaiting(false);
        } else if (name.equals("clearEnemy")) {
                // -1 removes every enemy; any other value removes only enemies of that
                // enemyType.
                int first = command.readInt();
                if (first == -1) {
                        enemies.removeAllElements();
                } else {
                        // Walks backwards so that removing an element does not move the elements
                        // that are still to be checked.
                        for (int index = enemies.size() - 1; index >= 0; index--) {
                                if (((Monster) enemies.elementAt(index)).enemyType == first) {
                                        enemies.removeElementAt(index);
                                }
                        }
                        // Type 2 also removes all bullets.
                        if (first == 2) {
                                bullets.removeAllElements();
                        }
                }
                needsRedraw2 = true;
        } else if (name.equals("setWantTime")) {
                setWantTime(command.readInt());
        } else if (name.equals("setBossAiLevel")) {
                attackPattern = (byte) command.readInt();
                bannerTask = null;
        } else if (name.equals("setEnemyState")) {
                int first = command.readInt();
                int second = command.readInt();
                Monster enemy = (Monster) findById(command.readInt(), enemies);
                if (enemy != null) {
                        enemy.phase = (byte) second;
                        enemy.mode = (byte) first;
                } else {
                        // The message says that no enemy has this id.
                        System.out.println("没有此ID敌人");
                }
        } else if (name.equals("setRunBoss")) {
                // The boolean turns boss behaviour on or off; bossCartoon turns it back on.
                behaviorEnabled = command.readBoolean();
        } else if (name.equals("addMission")) {
                String firstText = command.readString();
                String secondText = command.readString();
                // The strings are read in reverse of the order addTaskEntry takes them, and the
                // task id is read last.
                addTaskEntry(command.readInt(), secondText, firstText);
        } else if (name.equals("setHintSite")) {
                hintX = (short) (command.readInt() * 16 + 8);
                hintY = (short) (command.readInt() * 16 + 8);
                hasHint = true;
                // Sets maxHp to 20 every time a hint position is set.
                maxHp = 20;
        } else if (name.equals("removeMission")) {
                // Removes only the first task whose direction matches, then returns, so the loop
                // never runs on over the shortened list.
                int first = command.readInt();
                int count = alerts.size();
                for (int index = 0; index < count; index++) {
                        GameSaveData task = (GameSaveData) alerts.elementAt(index);
                        if (task.direction == first) {
                                // A task score of 0 means no NPC is linked, so no shadow is
                                // cleared.
                                if (task.score != 0) {
                                        Npc npc = (Npc) findById(task.score, npcs);
                                        if (npc != null) {
                                                npc.setShadow(null);
                                        }
                                }
                                alerts.removeElementAt(index);
                                return;
                        }
                }
        } else if (name.equals("missionIsOver")) {
                // Pushes the result of isTaskComplete for the task that findTask returns.
                command.pushBoolean(isTaskComplete(findTask(command.readInt())));
        } else if (name.equals("setMissionFinish")) {
                boolean finished = command.readBoolean();
                int first = command.readInt();
                GameSaveData task = findTask(first);
                if (task != null) {
                        task.enabled = finished;
                } else {
                        // Logs that the task has already been deleted, followed by its id; nothing
                        // else changes.
                        System.out.println(new StringBuffer().append("任务已删除  ").append(first).toString());
                }
        } else if (name.equals("setMissionLabel")) {
                String label = command.readString();
                int first = command.readInt();
                GameSaveData task = findTask(first);
                if (task != null) {
                        task.enabled = false;
                        // The label is split on '|': one part sets hint; two set hint and url;
                        // three set title, playerName and hint; four or more also set url, and
                        // parts after the fourth are ignored. A playerName of "无" is stored as an
                        // empty string.
                        String[] parts = TextUtil.split(label, '|');
                        if (parts.length == 1) {
                                task.hint = label;
                        } else if (parts.length == 2) {
                                task.hint = parts[0];
                                task.url = parts[1];
                        } else if (parts.length == 3) {
                                task.title = parts[0];
                                if (parts[1].equals("无")) {
                                        task.playerName = "";
                                } else {
                                        task.playerName = parts[1];
                                }
                                task.hint = parts[2];
                        } else {
                                task.title = parts[0];
                                if (parts[1].equals("无")) {
                                        task.playerName = "";
                                } else {
                                        task.playerName = parts[1];
                                }
                                task.hint = parts[2];
                                task.url = parts[3];
                        }
                        // Resets the task's counters and record arrays before the markers in the
                        // new hint rebuild them, so earlier records never survive a relabel.
                        task.mode = 0;
                        task.lives = 0;
                        task.frames = (byte[][]) null;
                        task.heights = null;
                        task.widths = null;
                        task.extraData = null;
                        task.bodyData = null;
                        task.pixelData = null;
                        // Markers in the hint text ('#', '@', '*') carry the task's record data as two-digit numbers.
                        String hintText = task.hint;
                        int length = hintText.length();
                        // Markers in the last four characters are never scanned. A non-digit where
                        // a number is expected makes Integer.parseInt throw NumberFormatException.
                        for (int index = 0; index < length - 4; index++) {
                                if (hintText.charAt(index) == '#') {
                                        // A '#' marker is a one-digit count, that many two-digit
                                        // bytes, one separator character and a two-digit value.
                                        // For example "#20510,07" gives bytes {5, 10} and value 7,
                                        // and the index moves past the whole marker.
                                        int count = Integer.parseInt(hintText.substring(index + 1, index + 2));
                                        byte[] bytes = new byte[count];
                                        for (int bitIndex = 0; bitIndex < count; bitIndex++) {
                                                bytes[bitIndex] = (byte) Integer.parseInt(hintText.substring(index + 2 + bitIndex * 2, index + 4 + bitIndex * 2));
                                        }
                                        addTaskDataRecord(task, bytes, Integer.parseInt(hintText.substring(index + 3 + count * 2, index + 5 + count * 2)));
                                        index += 5 + count * 2;
                                } else if (hintText.charAt(index) == '@') {
                                        // An '@' marker is two digits, one separator and two more
                                        // digits, for example "@03,12" gives 3 and 12. The first
                                        // number goes to addTaskByteRecord's first parameter.
                                        addTaskByteRecord(task, Integer.parseInt(hintText.substring(index + 1, index + 3)), Integer.parseInt(hintText.substring(index + 4, index + 6)));
                                        index += 6;
                                } else if (hintText.charAt(index) == '*') {
                                        // A '*' marker is two digits, for example "*04", and adds
                                        // a data record holding the single byte 0 with that
                                        // number.
                                        int count = Integer.parseInt(hintText.substring(index + 1, index + 3));
                                        addTaskDataRecord(task, new byte[]{0}, count);
                                        index += 3;
                                }
                        }
                } else {
                        System.out.println(new StringBuffer().append("任务已删除  ").append(first).toString());
                }
        } else if (name.equals("setOnlyMission")) {
                // Only ids listed here are kept from being created as new tasks by setMissionNpc.
                mapEvents.addElement(new Integer(command.readInt()));
        } else if (name.equals("addMissionEnemy")) {
                int first = command.readInt();
                int second = command.readInt();
                GameSaveData task = findTask(command.readInt());
                if (task != null) {
                        // The enemy value is stored as a one-byte array, and the task id comes
                        // last in the arguments.
                        addTaskDataRecord(task, new byte[]{(byte) second}, first);
                }
        } else if (name.equals("addMissionProp")) {
                int first = command.readInt();
                int second = command.readInt();
                GameSaveData task = findTask(command.readInt());
                if (task != null) {
                        addTaskByteRecord(task, second, first);
                }
        } else if (name.equals("setMissionNpc")) {
                int first = command.readInt();
                int second = command.readInt();
                // If the task already exists, the shadow of its old NPC is cleared and the task
                // moves to the new NPC id.
                GameSaveData task = findTask(second);
                if (task != null) {
                        Npc npc = (Npc) findById(task.score, npcs);
                        if (npc != null) {
                                npc.setShadow(null);
                        }
                        task.score = (byte) first;
                } else {
                        // If there is no such task, a new one is appended to alerts with direction
                        // set to the task id and score set to the NPC id, unless that id was
                        // listed by setOnlyMission.
                        int count = mapEvents.size();
                        for (int index = 0; index < count; index++) {
                                if (((Integer) mapEvents.elementAt(index)).intValue() == second) {
                                        return;
                                }
                        }
                        GameSaveData newTask = new GameSaveData();
                        newTask.direction = (byte) second;
                        newTask.score = (byte) first;
                        alerts.addElement(newTask);
                }
        } else if (name.equals("setMissionPlayerLevel")) {
                int first = command.readInt();
                GameSaveData task = findTask(command.readInt());
                if (task != null) {
                        task.speed = (byte) first;
                        // Besides the task's speed, the value also sets GamePanel.stage.
                        GamePanel.stage = (byte) first;
                }
        } else if (name.equals("setMissionScript")) {
                String script = command.readString();
                GameSaveData task = findTask(command.readInt());
                if (task != null) {
                        task.version = script;
                }
        } else if (name.equals("addFire")) {
                String data = command.readString();
                fireY = (byte) command.readInt();
                currentLevelId = (short) command.readInt();
                int length = data.length();
                // The data is read in two-character cells: a cell starting with '+' gets a random
                // value built as tens plus units (for example 3 and 2 give 32), and any other cell
                // is parsed as a two-digit number.
                fireData = new byte[length / 2];
                for (int index = 0; index < length; index += 2) {
                        if (data.substring(index, index + 1).equals("+")) {
                                fireData[index / 2] = (byte) (TextUtil.randomRange(2, 4) * 10 + TextUtil.randomRange(1, 5));
                        } else {
                                fireData[index / 2] = (byte) Integer.parseInt(data.substring(index, index + 2));
                        }
                }
                fireStage = 0;
                // Restarts the fire sequence at stage 0 with a timer of 10.
                fireTimer = 10;
        } else if (name.equals("setIsSave")) {
                MenuScreen2.canSave = command.readBoolean();
        } else if (name.equals("getIsSave")) {
                command.pushBoolean(MenuScreen2.canSave);
        } else if (name.equals("saveTemp")) {
                // Works like saveEvent but saves into tempSlot and sets tempSaved, which
                // delectTemp clears after clearing that slot.
                short savedX = player.x;
                short savedY = player.y;
                player.y = (short) ((command.readInt() + 1) * 16);
                player.x = (short) (command.readInt() * 16 + 8);
                saveGame(tempSlot);
                player.x = (short) savedX;
                player.y = (short) savedY;
                tempSaved = true;
        } else if (name.equals("delectTemp")) {
                clearSave(tempSlot);
                tempSaved = false;
        } else if (name.equals("setCamera")) {
                // All four arguments are tiles and are scaled by 16 to pixels, in the order
                // cameraX, cameraY, cameraBaseX, cameraBaseY.
                cameraX = (short) (command.readInt() * 16);
                cameraY = (short) (command.readInt() * 16);
                cameraBaseX = (short) (command.readInt() * 16);
                cameraBaseY = (short) (command.readInt() * 16);
        } else if (name.equals("setCanAttack")) {
                canAttack = command.readBoolean();
        } else if (name.equals("setMachinery")) {
                int first = command.readInt();
                int second = command.readInt();
                int third = command.readInt();
                int fourth = command.readInt();
                Monster target = null;
                // Searches from the end, so among enemies with the same mark value the last one
                // added is used.
                for(int index = enemies.size() - 1; index >= 0; --index) {
                    Monster candidate = (Monster)enemies.elementAt(index);
                    if (candidate.mark == fourth) {
                        target = candidate;
                        break;
                    }
                }
                if (target == null) {
                    // Shows a message with the id that was not found and makes no move.
                    GamePanel.showMessage("setEnemyCartoon wrong:" + fourth);
                    return;
                }
                // The arguments are passed to setMoveTarget in reverse order of reading.
                target.setMoveTarget(third, second, first);
        } else if (name.equals("searchWay")) {
                int first = command.readInt();
                int second = command.readInt();
                player.chasing = true;
                // The two arguments are passed in swapped order; the command is kept in activeTask
                // after setWaiting(false) is called on it.
                player.setTargetPos(second, first);
                player.setMode(40);
                command.setWaiting(false);
                activeTask = command;
        } else if (name.equals("setNpcLayout")) {
                int first = command.readInt();
                Npc npc = (Npc) findById(command.readInt(), npcs);
                if (npc != null) {
                        npc.hasLayout = true;
                        npc.layoutIndex = (short) first;
                }
        } else if (name.equals("setPlayerLayout")) {
                int first = command.readInt();
                if (first == -1) {
                        // -1 turns the player's layout off, but -1 is still stored as layoutIndex.
                        player.hasLayout = false;
                } else {
                        player.hasLayout = true;
                }
                player.layoutIndex = (short) first;
        } else if (name.equals("setNpcCollision")) {
                int first = command.readInt();
                int second = command.readInt();
                Npc npc = (Npc) findById(command.readInt(), npcs);
                if (npc != null) {
                        // The first argument becomes the collision height and the second the
                        // width; the NPC id is read last.
                        npc.width = (short) second;
                        npc.height = (short) first;
                }
        } else if (name.equals("setMultiple")) {
                // Sets the static bossLevel shared by all Monster objects.
                Monster.bossLevel = (byte) command.readInt();
        } else if (name.equals("isDemo")) {
                demoMode = command.readBoolean();
        } else if (name.equals("runMissionScript")) {
                checkTaskTrigger(command.readInt());
        } else {
                runCommand(command, name);
        }
}
/**
 * A time of 0 clears the countdown: the limit becomes 0 and isDead false. Any other value becomes
 * the limit, cut to a short so it wraps above 32767, and sets isDead true. Both paths restart the
 * tick count at 0.
 */
private void setWantTime(int time) {
        if(time == 0) {
            countdownMax = 0;
            isDead = false;
            countdownTicks = 0;
        } else {
            countdownMax = (short)time;
            isDead = true;
            countdownTicks = 0;
        }


    }
}
