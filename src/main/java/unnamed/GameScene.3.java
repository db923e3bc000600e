/*
 * Runs map-scene script commands: runCommand matches a command name, reads that command's
 * arguments from a Panel reader in a fixed order, and then changes the shared static scene state
 * (player, the npc, enemy and building vectors, camera, control and black-screen flags) or calls
 * scene helpers of this class. Query commands answer through reader.writeResult or
 * reader.writeBoolean. Some commands call setWaiting(false) on the reader and keep it in bounds,
 * activeTask or activeDialog for later use. Tile arguments become pixels at 16 pixels per tile: x
 * = col*16+8 (tile centre) and y = (row+1)*16 (tile bottom). A static initializer sets the
 * defaults that commands later overwrite.
 */
package unnamed;
import java.util.Vector;

public class GameScene extends GameLayer implements Updatable, Drawable {

   /**
    * Read by setToView, whose tile columns and rows give the upper bound when the scroll is
    * clamped.
    */
   public static Camera camera;
   /**
    * Starts at 10. Only setCameraSpeed changes it here, and it keeps just the low byte of the
    * script value.
    */
   public static byte frameDelay = 10;
   private static byte cameraMode;
   /**
    * Tile column of the view target. setMapView, setToView and setViewToGrid set it, always
    * reading the row value first.
    */
   private static short cursorTileX;
   private static short cursorTileY;
   private static GameMap currentMap;
   public static Panel activeMenu;
   public static GameMap[] entities;
   public static Monster player;
   /**
    * Holds Npc objects. Commands look them up by script id through findById and cast the result to
    * Npc.
    */
   public static Vector npcs = new Vector();
   /**
    * Holds SpriteEntity objects such as buildings and boxes, which setBldg*, openBox, removeBldg
    * and dropProp look up by id.
    */
   private static Vector buildings = new Vector();
   /**
    * Holds Monster objects. Some commands find one by id through findById. Others scan for every
    * monster whose mark field equals a script value, so those commands can change several
    * monsters at once.
    */
   public static Vector enemies = new Vector();
   private static Vector bullets = new Vector();
   private static Vector emitters = new Vector();
   private static Vector items = new Vector();
   private static Vector blockedList = new Vector();
   public static Vector sprites = new Vector();
   public static byte gameState;
   private static Panel focusSprite;
   private static Panel mapScript;
   /**
    * The reader is stored here by setBlackScreen when its final flag is true, and by npcVanish
    * when its first flag is false. In both cases setWaiting(false) is called on it first.
    */
   public static Panel activeTask;
   /**
    * setBldgTarget sets this to its reader when its flag is false and clears it when the flag is
    * true. It is left unchanged when the building id is not found.
    */
   public static Panel bounds;
   private static String lastMessage;
   /**
    * Returned to the script as-is by getBoxId.
    */
   private static short boxId;
   /**
    * Several commands copy the old value into needsRedraw before they change it, so the previous
    * control mode can be seen afterwards.
    */
   public static boolean autoMove;
   private static byte saveSlot;
   /**
    * Trigger name that addTouchScript uses for every tile it registers. setTouchName must run
    * first; otherwise the name is the empty string set in the static block.
    */
   static String emptyText;
   static short cameraBaseY;
   static short cameraY;
   static short cameraX;
   public static byte comboStep;
   public static short[] attackFrames;
   public static boolean active;
   /**
    * Set by the mapCanFly command. canFly is set by isCanFly, and autoSave by tempCanFly.
    */
   public static boolean canMove;
   public static boolean canFly;
   public static boolean autoSave;
   /**
    * Created lazily by setTeachKey. It collects one Integer mask per recognised key name and is
    * never cleared here.
    */
   static Vector ambientList;
   /**
    * Reader stored by setTeachKey after setWaiting(false) is called on it.
    */
   Panel activeDialog;
   /**
    * Receives the value autoMove had before setTeachKey, setBlackScreen or setPlayerRoute changed
    * it.
    */
   public boolean needsRedraw;
   boolean dialogOpen;
   public String caption;
   public static Vector messages;
   /**
    * Holds the most recent SkillEffect from playSkill, enemyPlaySkill or npcPlaySkill. Each new
    * skill replaces it. setSkillLayout edits whichever effect it holds.
    */
   public static SkillEffect activeAction;
   /**
    * Returned by the getNpcId command, although it is named as a map index.
    */
   public static short currentMapIndex;
   /**
    * hideEnemy sets this false and showEnemy sets it true. minusEnemyHp 100 passes it to
    * rebuildSprites.
    */
   public static boolean aiEnabled;
   public static boolean enemiesEnabled;
   public static boolean needsRedraw2;
   public static boolean hasExtraLayer;
   /**
    * Each element is a short[4] of pixel x, y, width and height, made from an inclusive tile
    * rectangle by setContinuance.
    */
   public static Vector continuanceRects;
   /**
    * repetitionTask appends a GameSaveData here. The list is created in the static block, so it is
    * never null when that command runs.
    */
   public static Vector alerts;
   public static boolean soundOn;
   public static boolean allowHeal;
   /**
    * Percentage threshold read by judgeEnemyHp. baseMp and baseAtk below hold the thresholds of
    * judgeEnemyNum and judgePlayerHp, and both start at -1.
    */
   public static short baseHp;
   public static short baseMp;
   public static short baseAtk;
   /**
    * Enemy chosen by judgeEnemyHp. It is null when the id matched nothing.
    */
   public static Monster targetUnit;
   public static short countdownMax;
   public static boolean allowRetreat;
   public static boolean cleared;
   public static short difficultyScale;
   /**
    * Filled by setRepetitionId with its values in reverse order. setRepetitionSite draws random
    * ids from it and then sets it to null, so a new setRepetitionId is needed before the next draw
    * from it.
    */
   private static byte[] repetitionIds;
   /**
    * Per-instance memory of the first two non-zero ids drawn by setRepetitionSite. Once index 1 is
    * non-zero, later draws choose only between these two.
    */
   private short[] repetitionSlots = new short[2];
   /**
    * Set from addBossMoney. The three array pairs below are parallel: index i of a value array
    * goes with index i of the matching level array. Each add command replaces both arrays of its
    * pair.
    */
   public short bossMoney;
   public byte[] bossPhysicLevels;
   public byte[] bossWeaponLevels;
   public byte[] bossRecoveryLevels;
   public short[] bossPhysicValues;
   public short[] bossWeaponValues;
   public short[] bossRecoveryValues;
   /**
    * Script loaded by the judge* commands. Each load replaces the previous one.
    */
   private static Panel armor;
   public static boolean behaviorEnabled;
   public static boolean bossAlive;
   public static boolean cameraFollow;
   public static boolean fadeIn;
   private boolean haveStar;
   public short maxHp;
   /**
    * Black-screen settings written by setBlackScreen. The fade-out value is kept in screen-scaled
    * units.
    */
   public static boolean blackScreenOn;
   public static boolean blackScreenReady;
   public static short blackScreenTimer;
   public static short blackScreenFadeIn;
   public static short blackScreenFadeOut;
   public static boolean drawHud;
   /**
    * isHaveRMS appends a slot number to this prefix to build the record name it checks for.
    */
   public static final String recordPrefix = new StringBuffer().append("record").append(GameScene.saveSuffix).toString();

   // Executes one script command; its arguments are read from the reader in order.
   private void runCommand(Panel reader, String cmd) {
      // An unknown command name matches no branch, reads no arguments and changes nothing. For
      // addBldg the script gives values in the reverse order of addEntity's parameters, so they
      // are read into locals and passed backwards, with the last value read going first.
      if(cmd.equals("addBldg")) {
         int v1 = reader.readInt();
         int v2 = reader.readInt();
         int v3 = reader.readInt();
         int v4 = reader.readInt();
         String str1 = reader.readString();
         String str2 = reader.readString();
         String str3 = reader.readString();
         int v5 = reader.readInt();
         this.addEntity(SpriteEntity.STATE_HURT, v5, str3, str2, str1, v4, v3, v2, v1);
      } else if(cmd.equals("addGoods")) {
         // The first value is the tile row and the second is the column. Row 2, column 3 gives a
         // position of (56, 56): y=(2+1)*16 and x=3*16+8. The fourth value is passed as
         // createItem's first argument and the third as its second.
         int py = (reader.readInt() + 1) * 16;
         int px = reader.readInt() * 16 + 8;
         int v1 = reader.readInt();
         Actor item = Actor.createItem(reader.readInt(), v1, 0);
         // The position is set through setPosition and also copied into x/y, so both hold
         // the same pixel point.
         item.setPosition(px, py);
         item.x = (short)px;
         item.y = (short)py;
         this.addSprite(item);
      } else if(cmd.equals("isMinusMp")) {
         TextUtil.minusEnabled = reader.readBoolean();
      } else if(cmd.equals("setBldgTarget")) {
         // The id is read last, so all arguments are used up even when no building matches. A
         // match gets v3 as targetX, v2 as targetY, and v1 as both velX and velY.
         boolean flag = reader.readBoolean();
         int v1 = reader.readInt();
         int v2 = reader.readInt();
         int v3 = reader.readInt();
         SpriteEntity entity = (SpriteEntity)findById(reader.readInt(), buildings);
         if(entity != null) {
            entity.hitPoints = SpriteEntity.STATE_JUMP;
            entity.targetX = (short)v3;
            entity.targetY = (short)v2;
            entity.velX = (byte)v1;
            entity.velY = (byte)v1;
            if(!flag) {
               reader.setWaiting(false);
               bounds = reader;
            } else {
               bounds = null;
            }
         }
      } else if(cmd.equals("menuIsBack")) {
         MenuScreen2.inputEnabled = reader.readBoolean();
      } else if(cmd.equals("setHaveStar")) {
         this.haveStar = reader.readBoolean();
      } else if(cmd.equals("removeEnemy")) {
         removeSprite(findById(reader.readInt(), enemies));
      } else if(cmd.equals("addFireArea")) {
         // v3..v6 form an inclusive tile rectangle: columns v6..v4 and rows v5..v3. For example,
         // v6=2 and v4=4 give width 3, so there is one entity per tile. If an end is below its
         // start, width or height is zero or less and nothing is added.
         int v1 = reader.readInt();
         int v2 = reader.readInt();
         int v3 = reader.readInt();
         int v4 = reader.readInt();
         int v5 = reader.readInt();
         int v6 = reader.readInt();
         String str1 = reader.readString();
         String str2 = reader.readString();
         int v7 = reader.readInt();
         int width = v4 + 1 - v6;
         int height = v3 + 1 - v5;
         for(int row = 0; row < height; ++row) {
            for(int col = 0; col < width; ++col) {
               int px = (v6 + col) * 16 + 8;
               int py = (v5 + row + 1) * 16;
               // A v1 of -1 means each entity uses its own tile's pixel y as the last addEntity
               // argument. Any other value is passed unchanged to every tile.
               int flagY = v1;
               if(v1 == -1) {
                  flagY = py;
               }
               this.addEntity(SpriteEntity.STATE_HURT, v7, str2, str1, "", px, py, v2, flagY);
            }
         }
      } else if(cmd.equals("setRepetitionSite")) {
         // For each entry the three values are stored in slots from the end backwards. addSprite
         // therefore gets the third value read first. With a count of 0, nothing is spawned, but
         // cleared is still set and repetitionIds is still cleared.
         cleared = true;
         int unused = 0;
         int[] slots = new int[3];
         int v1 = reader.readInt();
         for(int k = 0; k < v1; ++k) {
            slots[2] = reader.readInt();
            slots[1] = reader.readInt();
            slots[0] = reader.readInt();
            short id;
            // For example, with repetitionIds {5,7}: the first draw of 7 fills slot 0, and the
            // next draw of 5 fills slot 1. From then on only 7 or 5 can be drawn. A drawn id of 0
            // is never recorded, because 0 marks an empty slot.
            if(this.repetitionSlots[1] != 0) {
               id = this.repetitionSlots[TextUtil.randomInt(this.repetitionSlots.length)];
            } else {
               // While slot 1 is still empty, repetitionIds must already be set by
               // setRepetitionId, because this line reads it.
               id = repetitionIds[TextUtil.randomInt(repetitionIds.length)];
            }
            if(this.repetitionSlots[0] == 0) {
               this.repetitionSlots[0] = (short)id;
            } else if(this.repetitionSlots[1] == 0) {
               this.repetitionSlots[1] = (short)id;
            }
            this.addSprite(id, 0, slots[0], slots[1], slots[2], true);
         }
         repetitionIds = null;
      } else if(cmd.equals("setRepetitionId")) {
         int v1 = reader.readInt();
         // Filling from the last index means the first value read ends up last. The inputs a, b, c
         // are stored as {c, b, a}.
         repetitionIds = new byte[v1];
         for(int i = v1 - 1; i >= 0; --i) {
            repetitionIds[i] = (byte)reader.readInt();
         }
      } else if(cmd.equals("setRepetition")) {
         difficultyScale = (short)reader.readInt();
      } else if(cmd.equals("repetitionTask")) {
         GameSaveData record = new GameSaveData();
         record.hint = reader.readString();
         String data = record.hint;
         // The scan stops four characters before the end, so an entry marker in the last four
         // characters is never read. A non-numeric field in an entry makes Integer.parseInt throw
         // NumberFormatException, which leaves runCommand.
         int length = data.length();
         // '#', '@' and '*' start the task entries embedded in the hint text
         for(int idx = 0; idx < length - 4; ++idx) {
            if(data.charAt(idx) == 35) {
               // A '#' entry is: the count n, then n two-digit bytes, then one separator
               // character, then a two-digit number. Example "#21234x56": n=2, bytes 12 and 34,
               // number 56. The index jump plus the loop's ++ resumes the scan at index 10, one
               // character past the entry.
               int n = Integer.parseInt(data.substring(idx + 1, idx + 2));
               byte[] bytes = new byte[n];
               for(int k = 0; k < n; ++k) {
                  bytes[k] = (byte)Integer.parseInt(data.substring(idx + 2 + k * 2, idx + 4 + k * 2));
               }
               addTaskDataRecord(record, bytes, Integer.parseInt(data.substring(idx + 3 + n * 2, idx + 5 + n * 2)));
               idx += 5 + n * 2;
            } else if(data.charAt(idx) == 64) {
               // An '@' entry is two two-digit numbers separated by one character. The jump of 6
               // plus the loop's ++ skips one more character after the entry.
               addTaskByteRecord(record, Integer.parseInt(data.substring(idx + 1, idx + 3)), Integer.parseInt(data.substring(idx + 4, idx + 6)));
               idx += 6;
            } else if(data.charAt(idx) == 42) {
               // A '*' entry is a three-digit number, recorded with a single zero byte. The scan
               // then resumes two characters past the marker's last digit.
               int n = Integer.parseInt(data.substring(idx + 1, idx + 4));
               addTaskDataRecord(record, new byte[]{0}, n);
               idx += 4;
            }
         }
         // The version string comes after the hint in the argument order. direction is set to -1
         // before the record is queued in alerts.
         record.version = reader.readString();
         record.direction = -1;
         alerts.addElement(record);
      } else if(cmd.equals("mapToning")) {
         saveSlot = (byte)reader.readInt();
      } else if(cmd.equals("setContinuance")) {
         int v1 = reader.readInt();
         int v2 = reader.readInt();
         int v3 = reader.readInt();
         int v4 = reader.readInt();
         // The tile rectangle is inclusive, like addFireArea. For v4=2, v3=1, v2=5, v1=3 the
         // stored pixel rectangle is {32, 16, 64, 48}.
         int width = v2 + 1 - v4;
         int height = v1 + 1 - v3;
         hasExtraLayer = true;
         short[] coords = new short[4];
         coords[0] = (short)(v4 * 16);
         coords[1] = (short)(v3 * 16);
         coords[2] = (short)(width * 16);
         coords[3] = (short)(height * 16);
         if(continuanceRects == null) {
            continuanceRects = new Vector();
         }
         continuanceRects.addElement(coords);
      } else if(cmd.equals("addBossBox")) {
         // Unlike addBox, the position is used as raw pixels with no tile conversion. The
         // collision size is taken from entries 2 and 3 of the loaded sprite's hitbox.
         int v1 = reader.readInt();
         int v2 = reader.readInt();
         String str1 = reader.readString();
         String str2 = reader.readString();
         int v3 = reader.readInt();
         SpriteEntity entity = new SpriteEntity(this, v3);
         entity.setPosition(v2, v1);
         entity.hitPoints = SpriteEntity.STATE_DEAD;
         entity.sprite = Painter.loadSprite(str2, str1);
         short[] coords = entity.sprite.getHitbox();
         entity.width = coords[2];
         entity.height = coords[3];
         entity.priority = 1;
         this.addGadget(entity);
      } else if(cmd.equals("addBossMoney")) {
         this.bossMoney = (short)reader.readInt();
      } else if(cmd.equals("addBossPhysic")) {
         // The count comes first, then count pairs of (value, level). A count of 0 leaves empty
         // arrays, and a negative count makes the array allocation throw.
         int v1 = reader.readInt();
         this.bossPhysicValues = new short[v1];
         this.bossPhysicLevels = new byte[v1];
         for(int idx = 0; idx < v1; ++idx) {
            this.bossPhysicValues[idx] = (short)reader.readInt();
            this.bossPhysicLevels[idx] = (byte)reader.readInt();
         }
      } else if(cmd.equals("addBossWeapon")) {
         int v1 = reader.readInt();
         this.bossWeaponLevels = new byte[v1];
         this.bossWeaponValues = new short[v1];
         for(int idx = 0; idx < v1; ++idx) {
            this.bossWeaponValues[idx] = (short)reader.readInt();
            this.bossWeaponLevels[idx] = (byte)reader.readInt();
         }
      } else if(cmd.equals("addBossRecovery")) {
         int v1 = reader.readInt();
         this.bossRecoveryLevels = new byte[v1];
         this.bossRecoveryValues = new short[v1];
         for(int idx = 0; idx < v1; ++idx) {
            this.bossRecoveryValues[idx] = (short)reader.readInt();
            this.bossRecoveryLevels[idx] = (byte)reader.readInt();
         }
      } else if(cmd.equals("setBldgAction")) {
         // The first value becomes the priority and the second the animation. The id is read last, so
         // a missing building still uses up both values.
         int v1 = reader.readInt();
         int v2 = reader.readInt();
         SpriteEntity entity = (SpriteEntity)findById(reader.readInt(), buildings);
         if(entity != null) {
            entity.setAnimation(v2);
            entity.priority = (byte)v1;
         }
      } else if(cmd.equals("setBldgAlive")) {
         boolean flag = reader.readBoolean();
         SpriteEntity entity = (SpriteEntity)findById(reader.readInt(), buildings);
         if(entity != null) {
            entity.alive = flag;
         }
      } else if(cmd.equals("setNpcNextAction")) {
         int v1 = reader.readInt();
         Npc npc = (Npc)findById(reader.readInt(), npcs);
         if(npc != null) {
            npc.pendingAction = (byte)v1;
         }
      } else if(cmd.equals("setMissionEnemy")) {
         // The monster is chosen by its mark field, not by findById, so every enemy with that
         // value gets the warning type.
         int v1 = reader.readInt();
         int v2 = reader.readInt();
         Object unused = null;
         for(int idx = enemies.size() - 1; idx >= 0; --idx) {
            Monster monster = (Monster)enemies.elementAt(idx);
            if(monster.mark == v2) {
               monster.setWarningType(v1);
            }
         }
      } else if(cmd.equals("setRevivalEnemy")) {
         // Same mark-field match as setMissionEnemy. setRevival below sets the count on every
         // enemy without any match.
         int v1 = reader.readInt();
         int v2 = reader.readInt();
         Object unused = null;
         for(int idx = enemies.size() - 1; idx >= 0; --idx) {
            Monster monster = (Monster)enemies.elementAt(idx);
            if(monster.mark == v2) {
               monster.burstCount = (byte)v1;
            }
         }
      } else if(cmd.equals("setRevival")) {
         int v1 = reader.readInt();
         Object unused = null;
         for(int idx = enemies.size() - 1; idx >= 0; --idx) {
            ((Monster)enemies.elementAt(idx)).burstCount = (byte)v1;
         }
      } else if(cmd.equals("setNpcCartoonTime")) {
         int v1 = reader.readInt();
         Npc npc = (Npc)findById(reader.readInt(), npcs);
         if(npc != null) {
            npc.waitRepeats = (byte)v1;
         }
      } else {
         // Shared index for the scans in the branches below. Some branches test it after a loop to
         // tell a match from an exhausted search.
         int idx;
         if(cmd.equals("removeBldg")) {
            // Every building with the id is passed to removeEffect, not just the first. Walking
            // from the end keeps the remaining indices valid if removeEffect takes entries out of
            // buildings.
            int v1 = reader.readInt();
            for(idx = buildings.size() - 1; idx >= 0; --idx) {
               SpriteEntity entity = (SpriteEntity)buildings.elementAt(idx);
               if(entity.id == v1) {
                  removeEffect(entity);
               }
            }
         } else if(cmd.equals("addNpcEffect")) {
            // An owner id of 0 means the player. Any other id is looked up among npcs, and a
            // missing NPC adds no effect.
            int v1 = reader.readInt();
            int v2 = reader.readInt();
            Object unused = null;
            Npc owner;
            if(v2 == 0) {
               owner = player;
            } else {
               owner = (Npc)findById(v2, npcs);
            }
            if(owner != null) {
               addEffect(0, 4, owner, v1);
            }
         } else if(cmd.equals("setNpcCue")) {
            // A true flag removes the cue sprite. A false flag loads it and sets action v1. v1 is
            // read either way so the id that follows stays in position.
            boolean flag = reader.readBoolean();
            int v1 = reader.readInt();
            Npc npc = (Npc)findById(reader.readInt(), npcs);
            if(npc != null) {
               if(flag) {
                  npc.setShadow(null);
               } else {
                  npc.setShadow(Painter.loadSprite("/tanhao.sprite", "/tanhao.png"));
                  npc.setAnimation(v1);
               }
            }
         } else if(cmd.equals("toMapCue")) {
            addMessage(reader.readString());
         } else if(cmd.equals("toPropMenu")) {
            // Opens the note panel straight into the inventory and sets the static mapOpen flag,
            // unlike toGameMenu, which only opens the panel.
            GamePanel.showNotePanel();
            GamePanel.notePanel.enterInventory();
            MenuScreen2 menu = GamePanel.notePanel;
            MenuScreen2.mapOpen = true;
         } else if(cmd.equals("toGameMenu")) {
            GamePanel.showNotePanel();
         } else if(cmd.equals("removeMenu")) {
            GamePanel.removeLayer(GamePanel.notePanel);
            GamePanel.notePanel.reset();
         } else if(cmd.equals("setMenuKey")) {
            // Simulates one key press on the menu. It forces key mode 1 and enables input, feeds
            // KeyState.keys[v1] through keyPressed, zeroes the repeat counter and runs
            // handleInput once. A v1 outside the keys array throws.
            int v1 = reader.readInt();
            KeyState.keyMode = 1;
            MenuScreen2.inputEnabled = true;
            GamePanel.getInstance().keyPressed(KeyState.keys[v1]);
            GamePanel.notePanel.inputRepeat = 0;
            GamePanel.notePanel.handleInput();
         } else if(cmd.equals("setSelectKey")) {
            int v1 = reader.readInt();
            // The two values are passed in swapped order: the second read is the first argument.
            DialogBox.queueKey(reader.readInt(), v1);
         } else if(cmd.equals("setTeachKey")) {
            if(ambientList == null) {
               ambientList = new Vector();
            }
            // Saves the old control mode, turns on autoMove, sets phase 1 and focuses on
            // the player without a reader. This happens before any key names are read.
            this.needsRedraw = autoMove;
            autoMove = true;
            this.setPhase(1);
            this.openScene(player, null, false);
            this.dialogOpen = reader.readBoolean();
            this.caption = "";
            int v1 = reader.readInt();
            // Each key name is stored as the key mask it stands for
            for(int i = 0; i < v1; ++i) {
               String arg = reader.readString();
               // caption ends up as the last key name read, or stays "" when the count is 0.
               this.caption = arg;
               if(arg.equals("2")) {
                  ambientList.addElement(new Integer(8200));
               } else if(arg.equals("4")) {
                  ambientList.addElement(new Integer(32800));
               } else if(arg.equals("6")) {
                  ambientList.addElement(new Integer(65664));
               } else if(arg.equals("8")) {
                  ambientList.addElement(new Integer(16896));
               } else if(arg.equals("5")) {
                  ambientList.addElement(new Integer(131136));
               } else if(!arg.equals("*") && !arg.equals("B")) {
                  if(!arg.equals("#") && !arg.equals("C")) {
                     if(!arg.equals("7") && !arg.equals("A")) {
                        if(!arg.equals("9") && !arg.equals("D")) {
                           if(arg.equals("0")) {
                              ambientList.addElement(new Integer(2));
                           }
                        } else {
                           ambientList.addElement(new Integer(1024));
                        }
                     } else {
                        ambientList.addElement(new Integer(256));
                     }
                  } else {
                     ambientList.addElement(new Integer(4096));
                  }
               } else {
                  ambientList.addElement(new Integer(2048));
               }
            }
            this.activeDialog = reader;
            reader.setWaiting(false);
         } else if(cmd.equals("setBlackScreen")) {
            blackScreenFadeIn = (short)reader.readInt();
            blackScreenFadeOut = (short)reader.readInt();
            // The fade-out value is scaled to screen height against a base of 320. Reading 50 on a
            // 640-pixel-high screen stores 100. The multiplication happens before the division, so
            // rounding is toward zero.
            blackScreenFadeOut = (short)(GamePanel.screenHeight * blackScreenFadeOut / 320);
            blackScreenOn = reader.readBoolean();
            // Only turning the screen on resets the timer and hands control away from autoMove.
            // blackScreenReady is set in both cases.
            if(blackScreenOn) {
               this.needsRedraw = autoMove;
               autoMove = false;
               blackScreenTimer = 0;
            }
            blackScreenReady = true;
            if(reader.readBoolean()) {
               activeTask = reader;
               reader.setWaiting(false);
            }
         } else if(cmd.equals("playFlash")) {
            // The second argument is parsed as hexadecimal, so "FF" becomes 255. A string that is
            // not hexadecimal throws NumberFormatException.
            this.scheduleTimer(reader.readInt(), Integer.parseInt(reader.readString(), 16));
         } else if(cmd.equals("playSkill")) {
            int v1 = reader.readInt();
            // The player is put in mode 3 before the skill loads. The starting frame is 0 when the
            // loaded effect's duration is 0, and 4 otherwise.
            player.setMode(3);
            activeAction = new SkillEffect(this, player);
            activeAction.loadSkill(v1);
            if(activeAction.duration == 0) {
               player.frameIndex = 0;
            } else {
               player.frameIndex = 4;
            }
            this.addAction(activeAction);
         } else if(cmd.equals("enemyPlaySkill")) {
            int v1 = reader.readInt();
            int v2 = reader.readInt();
            Monster monster = (Monster)findById(v2, enemies);
            // A missing enemy id only shows a message. No action is created and activeAction keeps
            // its old value.
            if(monster == null) {
               GamePanel.showMessage(new StringBuffer().append("enemyVector id null:").append(v2).toString());
            } else {
               activeAction = new SkillEffect(this, monster);
               activeAction.loadSkill(v1);
               this.addAction(activeAction);
            }
         } else if(cmd.equals("setEnemyAi")) {
            int v1 = reader.readInt();
            // Every enemy gets the same variant. There is no id filter here.
            int idx2 = enemies.size() - 1;
            while(idx2 >= 0) {
               Monster monster = (Monster)enemies.elementAt(idx2);
               monster.variant = (byte)v1;
               --idx2;
            }
         } else if(cmd.equals("npcPlaySkill")) {
            int v1 = reader.readInt();
            int v2 = reader.readInt();
            Npc npc = (Npc)findById(v2, npcs);
            if(npc == null) {
               GamePanel.showMessage(new StringBuffer().append("normalNpcVector id null:").append(v2).toString());
            } else {
               activeAction = new SkillEffect(this, npc);
               activeAction.loadSkill(v1);
               this.addAction(activeAction);
            }
         } else if(cmd.equals("setSkillLayout")) {
            int v1 = reader.readInt();
            if(activeAction != null) {
               // Marks each non-empty sprite slot of the current skill as ended and gives it the
               // layout. The value is still read when no action exists.
               for(idx = 0; idx < activeAction.mapList.length; ++idx) {
                  if(activeAction.mapList[idx] != null) {
                     activeAction.mapList[idx].cycleEnded = true;
                     activeAction.mapList[idx].layout = (short)v1;
                  }
               }
            }
         } else if(cmd.equals("drawPlaerState")) {
            drawHud = reader.readBoolean();
         } else if(cmd.equals("addBox")) {
            int v1 = reader.readInt();
            int v2 = reader.readInt();
            String str1 = reader.readString();
            // This value is read and thrown away only to keep the following arguments in position.
            reader.readInt();
            int v4 = reader.readInt();
            // Kind 2 returns with no box added, after all arguments are read. Kinds 0 and 1 set
            // the matching state, and any other kind keeps the entity's default state.
            int kind = EventQueue.getKind(v4);
            if(kind == 2) {
               return;
            }
            SpriteEntity entity = new SpriteEntity(this, v4);
            entity.setPosition(v2 * 16 + 8, (v1 + 1) * 16);
            entity.sprite = Painter.loadSprite("box", "box");
            entity.name = str1;
            short[] coords = entity.sprite.getHitbox();
            entity.width = coords[2];
            entity.height = coords[3];
            if(kind == 0) {
               entity.setAnimation(0);
            } else if(kind == 1) {
               entity.setAnimation(1);
            }
            this.addGadget(entity);
         } else if(cmd.equals("openBox")) {
            int v1 = reader.readInt();
            int v2 = reader.readInt();
            // The opening is recorded in EventQueue before the lookup, so it stays recorded even
            // when the building id is not found.
            EventQueue.markOpened(v2, v1);
            SpriteEntity entity = (SpriteEntity)findById(v2, buildings);
            if(entity != null) {
               entity.visible = true;
               // Values 1 and 2 both set state 1. setWaiting(false) is called on the reader only
               // when the box exists.
               if(v1 == 1) {
                  entity.setAnimation(1);
               } else if(v1 == 2) {
                  entity.setAnimation(1);
               }
               reader.setWaiting(false);
            } else {
               GamePanel.showMessage(new StringBuffer().append("openBox :").append(v2).append("没有找到").toString());
            }
         } else if(cmd.equals("setMapView")) {
            int v1 = reader.readInt();
            cursorTileX = (short)reader.readInt();
            cursorTileY = (short)v1;
            this.setMode(1);
            this.setMenu(reader, true);
         } else if(cmd.equals("setToView")) {
            int v1 = reader.readInt();
            cursorTileX = (short)reader.readInt();
            cursorTileY = (short)v1;
            // Centres the view on the tile, then clamps it to [0, map size − screen size]. Tile 3
            // on a 240-wide screen gives 56−120 = −64, clamped to 0. Tile 20 on a 30-column map
            // gives 208, within the 240 limit. On a map narrower than the screen the upper bound
            // is negative and the min wins, so the scroll goes negative.
            int minX = 16 * cursorTileX + 8 - GamePanel.screenWidth / 2;
            int minY = 16 * cursorTileY + 8 - GamePanel.screenHeight / 2;
            int clampedX = Math.max(minX, 0);
            int clampedY = Math.max(minY, 0);
            int scrollX = Math.min(clampedX, camera.getTileCols() * 16 - GamePanel.screenWidth);
            int scrollY = Math.min(clampedY, camera.getTileRows() * 16 - GamePanel.screenHeight);
            camera.setScroll(scrollX, scrollY);
            this.setMode(1);
            this.setMenu(reader, false);
         } else if(cmd.equals("addNpc")) {
            // The arguments are direction, row, column, script name, two sprite paths and the id.
            // Every NPC gets a fixed 20×10 collision box.
            int v1 = reader.readInt();
            int v2 = reader.readInt();
            int v3 = reader.readInt();
            String str1 = reader.readString();
            String str2 = reader.readString();
            String str3 = reader.readString();
            int v4 = reader.readInt();
            Npc npc = new Npc(this);
            npc.id = (short)v4;
            npc.homeX = (short)(v3 * 16 + 8);
            npc.homeY = (short)((v2 + 1) * 16);
            npc.setPosition(npc.homeX, npc.homeY);
            npc.setScriptName(str1);
            npc.sprite = Painter.loadSprite(str3, str2);
            npc.direction = (byte)v1;
            npc.width = 20;
            npc.height = 10;
            npc.resetFacing(true);
            this.addItem(npc);
         } else if(cmd.equals("addEnemy")) {
            boolean flag = reader.readBoolean();
            int v1 = reader.readInt();
            int v2 = reader.readInt();
            int v3 = reader.readInt();
            int v4 = reader.readInt();
            // The arguments are passed to addSprite in reverse order: the final value read goes
            // first and the leading flag goes last.
            this.addSprite(reader.readInt(), v4, v3, v2, v1, flag);
         } else if(cmd.equals("getBoxId")) {
            reader.writeResult(boxId);
         } else if(cmd.equals("getNpcId")) {
            reader.writeResult(currentMapIndex);
         } else if(cmd.equals("setViewToEnemy")) {
            // Targets are found by id. A missing id shows a message and leaves the view unchanged.
            boolean flag = reader.readBoolean();
            int v1 = reader.readInt();
            GameMap target = findById(v1, enemies);
            if(target == null) {
               GamePanel.showMessage(new StringBuffer().append("setViewToNpc id 错误：").append(v1).toString());
               return;
            }
            this.openScene(target, reader, flag);
         } else if(cmd.equals("setViewToNpc")) {
            boolean flag = reader.readBoolean();
            int v1 = reader.readInt();
            GameMap target = findById(v1, npcs);
            if(target == null) {
               GamePanel.showMessage(new StringBuffer().append("setViewToNpc id 错误：").append(v1).toString());
               return;
            }
            this.openScene(target, reader, flag);
         } else if(cmd.equals("setViewToPlayer")) {
            // The boolean is read while the arguments are evaluated, after player and reader are
            // resolved.
            this.openScene(player, reader, reader.readBoolean());
         } else if(cmd.equals("setViewToGrid")) {
            int v1 = reader.readInt();
            cursorTileX = (short)reader.readInt();
            cursorTileY = (short)v1;
            this.setMode(1);
            this.setMenu(reader, true);
         } else if(cmd.equals("setCameraSpeed")) {
            frameDelay = (byte)reader.readInt();
         } else if(cmd.equals("setNpcAction")) {
            // Only the id is read here. If it matches, npc.handle receives the same reader for the
            // "setAction" arguments, then the NPC returns to mode 0.
            int v1 = reader.readInt();
            Npc npc = (Npc)findById(v1, npcs);
            if(npc == null) {
               GamePanel.showMessage(new StringBuffer().append("setNpcAction wrong:").append(v1).toString());
               return;
            }
            npc.handle(reader, "setAction");
            npc.setMode(0);
         } else if(cmd.equals("setNpcCartoon")) {
            int v1 = reader.readInt();
            Npc npc = (Npc)findById(v1, npcs);
            if(npc == null) {
               GamePanel.showMessage(new StringBuffer().append("setNpcCartoon wrong:").append(v1).toString());
               return;
            }
            // Java evaluates arguments left to right, so the three values reach startWait in
            // the order they appear in the script.
            npc.startWait(reader.readInt(), reader.readInt(), reader.readInt());
         } else if(cmd.equals("setEnemyCartoon")) {
            int v1 = reader.readInt();
            // Enemies here are found through findSpriteByType, not findById as in setEnemyAction.
            Monster monster = findSpriteByType(v1);
            if(monster == null) {
               GamePanel.showMessage(new StringBuffer().append("setEnemyCartoon wrong:").append(v1).toString());
               return;
            }
            monster.startWait(reader.readInt(), reader.readInt(), reader.readInt());
         } else if(cmd.equals("setEnemyDir")) {
            int v1 = reader.readInt();
            int v2 = reader.readInt();
            Monster monster = findSpriteByType(v2);
            if(monster == null) {
               GamePanel.showMessage(new StringBuffer().append("setNpcDir wrong:").append(v2).toString());
               return;
            }
            monster.direction = (byte)v1;
            monster.resetFacing(true);
         } else if(cmd.equals("setNpcFlash")) {
            int v1 = reader.readInt();
            Npc npc = (Npc)findById(v1, npcs);
            if(npc == null) {
               GamePanel.showMessage(new StringBuffer().append("setNpcAction wrong:").append(v1).toString());
               return;
            }
            // Resets slowTicks so the new slow interval starts counting from zero. Any shadow
            // sprite, such as the cue mark from setNpcCue, is also removed.
            npc.paused = reader.readBoolean();
            npc.slowInterval = (byte)reader.readInt();
            npc.slowTicks = 0;
            npc.slowed = reader.readBoolean();
            npc.shadowSprite = null;
         } else if(cmd.equals("setPlayerCartoon")) {
            player.startWait(reader.readInt(), reader.readInt(), reader.readInt());
         } else if(cmd.equals("setNpcRoute")) {
            int v1 = reader.readInt();
            Npc npc = (Npc)findById(v1, npcs);
            if(npc == null) {
               GamePanel.showMessage(new StringBuffer().append("setNpcRoute wrong:").append(v1).toString());
               return;
            }
            npc.handle(reader, "setRoute");
         } else if(cmd.equals("addNpcSaunter")) {
            // The route bytes, a value and a name all come before the NPC id. All of them are read
            // before the lookup, even if the id fails.
            int v1 = reader.readInt();
            byte[] bytes = new byte[v1];
            for(int i = 0; i < v1; ++i) {
               bytes[i] = (byte)reader.readInt();
            }
            int v2 = reader.readInt();
            String str1 = reader.readString();
            int v3 = reader.readInt();
            Npc npc = (Npc)findById(v3, npcs);
            if(npc == null) {
               GamePanel.showMessage(new StringBuffer().append("setNpcSaunter wrong:").append(v3).toString());
               return;
            }
            npc.appendRoute(str1, v2, bytes);
         } else if(cmd.equals("setEnemyAction")) {
            int v1 = reader.readInt();
            Monster monster = (Monster)findById(v1, enemies);
            if(monster == null) {
               GamePanel.showMessage(new StringBuffer().append("setEnemyAction wrong:").append(v1).toString());
               return;
            }
            monster.handle(reader, "setAction");
            monster.setMode(0);
         } else if(cmd.equals("setEnemyRoute")) {
            int v1 = reader.readInt();
            int v2 = reader.readInt();
            boolean flag = reader.readBoolean();
            boolean flag2 = reader.readBoolean();
            String str1 = reader.readString();
            // Every enemy with the matching mark value gets setRoute with the same reader.
            idx = enemies.size() - 1;
            while(idx >= 0) {
               Monster monster = (Monster)enemies.elementAt(idx);
               if(monster != null && monster.mark == v1) {
                  monster.setRoute(str1, v2, flag, flag2, reader);
               }
               --idx;
            }
         } else if(cmd.equals("setEnemySpeed")) {
            int v1 = reader.readInt();
            int v2 = reader.readInt();
            int v3 = reader.readInt();
            idx = enemies.size() - 1;
            while(idx >= 0) {
               Monster monster = (Monster)enemies.elementAt(idx);
               if(monster.mark == v3) {
                  // The speed values are passed in reverse: the second read goes first.
                  monster.setSpeed(v2, v1);
               }
               --idx;
            }
         } else if(cmd.equals("addEnemyEffect")) {
            int v1 = reader.readInt();
            Monster monster = findSpriteByType(reader.readInt());
            if(monster != null) {
               addEffect(0, 4, monster, v1);
            }
         } else if(cmd.equals("setEnemyFlash")) {
            Monster monster = findSpriteByType(reader.readInt());
            if(monster != null) {
               monster.paused = reader.readBoolean();
               monster.slowInterval = (byte)reader.readInt();
               monster.slowTicks = 0;
               monster.slowed = reader.readBoolean();
            }
         } else if(cmd.equals("setControl")) {
            // false hands control back: autoMove is turned off and the player's facing is reset
            // with false. true takes control and focuses on the player with this reader.
            if(!reader.readBoolean()) {
               autoMove = false;
               player.resetFacing(false);
            } else {
               autoMove = true;
               this.setPhase(1);
               this.openScene(player, reader, false);
            }
         } else if(cmd.equals("loadMap")) {
            enterScene(reader.readString(), reader);
         } else if(cmd.equals("setPlayerTo")) {
            boolean flag = reader.readBoolean();
            // The row is read first. A true flag moves the player without recentering the camera.
            int v1 = reader.readInt();
            this.focusOnTile(reader.readInt(), v1);
            if(!flag) {
               this.centerCamera();
            }
         } else if(cmd.equals("setPlayerSite")) {
            int v1 = reader.readInt();
            int v2 = reader.readInt();
            // The values are raw pixel coordinates, and the camera is always recentred.
            player.setPosition(v2, v1);
            this.centerCamera();
         } else if(cmd.equals("setNpcSite")) {
            int v1 = reader.readInt();
            int v2 = reader.readInt();
            Npc npc = (Npc)findById(reader.readInt(), npcs);
            if(npc != null) {
               npc.setPosition(v2 * 16 + 8, (v1 + 1) * 16);
            }
         } else {
            if(cmd.equals("setEnemySite")) {
               int v1 = reader.readInt();
               int v2 = reader.readInt();
               int v3 = reader.readInt();
               Monster monster = null;
               // The scan stops at the first match from the end. If it runs out, idx is −1 and
               // monster still holds element 0, so it is reset to null to report no match.
               for(idx = enemies.size() - 1; idx >= 0; --idx) {
                  monster = (Monster)enemies.elementAt(idx);
                  if(monster.mark == v3) {
                     break;
                  }
               }
               if(idx < 0) {
                  monster = null;
               }
               if(monster == null) {
                  GamePanel.showMessage(new StringBuffer().append("setEnemyCartoon wrong:").append(v3).toString());
                  return;
               }
               monster.setPosition(v2 * 16 + 8, (v1 + 1) * 16);
               return;
            }
            if(cmd.equals("setNpcAlive")) {
               boolean flag = reader.readBoolean();
               Npc npc = (Npc)findById(reader.readInt(), npcs);
               if(npc != null) {
                  npc.alive = flag;
               }
            } else if(cmd.equals("getPlayerMapX")) {
               // These answers are the player's tile column and row (x = col*16+8, y = (row+1)*16).
               reader.writeResult(player.x / 16);
            } else if(cmd.equals("getPlayerMapY")) {
               reader.writeResult((player.y - 1) / 16);
            } else if(cmd.equals("setPlayerAction")) {
               int v1 = reader.readInt();
               player.setAnimation(v1);
               player.setMode(0);
            } else if(cmd.equals("setPlayerAlive")) {
               player.alive = reader.readBoolean();
            } else if(cmd.equals("setPlayerRoute")) {
               // Control is taken from autoMove before the player's route arguments are handed to
               // player.handle.
               this.needsRedraw = autoMove;
               autoMove = false;
               player.handle(reader, "setRoute");
            } else if(cmd.equals("setNpcLook")) {
               int v1 = reader.readInt();
               // The NPC id is read second but passed first. setPlayerLook below uses 0 in the id
               // position.
               this.setItemLook(reader.readInt(), v1);
            } else if(cmd.equals("closeNpcLook")) {
               int v1 = reader.readInt();
               Npc npc = (Npc)findById(v1, npcs);
               if(npc == null) {
                  GamePanel.showMessage(new StringBuffer().append("closeNpcLook id wrong:").append(v1).toString());
                  return;
               }
               npc.setTarget(null);
            } else if(cmd.equals("setEnemyLook")) {
               int v1 = reader.readInt();
               this.setSpriteLook(reader.readInt(), v1);
            } else if(cmd.equals("closeEnemyLook")) {
               int v1 = reader.readInt();
               Monster monster = null;
               // Uses the same first-match scan as setEnemySite, but a missing enemy is skipped
               // without a message.
               for(idx = enemies.size() - 1; idx >= 0; --idx) {
                  monster = (Monster)enemies.elementAt(idx);
                  if(monster.mark == v1) {
                     break;
                  }
               }
               if(idx < 0) {
                  monster = null;
               }
               if(monster != null) {
                  monster.setTarget(null);
               }
               return;
            } else if(cmd.equals("isHaveEnemy")) {
               int v1 = reader.readInt();
               Object unused = null;
               // Writes true at the first enemy whose mark value matches and returns. false is
               // written only after a full scan finds none.
               for(int idx3 = enemies.size() - 1; idx3 >= 0; --idx3) {
                  if(((Monster)enemies.elementAt(idx3)).mark == v1) {
                     reader.writeBoolean(true);
                     return;
                  }
               }
               reader.writeBoolean(false);
            } else if(cmd.equals("setPlayerLook")) {
               this.setItemLook(0, reader.readInt());
            } else if(cmd.equals("closePlayerLook")) {
               if(player != null) {
                  player.setTarget(null);
               }
            } else if(cmd.equals("addScriptTile")) {
               int v1 = reader.readInt();
               int v2 = reader.readInt();
               // Registers one trigger tile under tag "main": v2 is the column and v1 the row.
               this.addTrigger(reader.readString(), v2, v1, "main");
            } else if(cmd.equals("addMoreScript")) {
               int v1 = reader.readInt();
               int v2 = reader.readInt();
               int v3 = reader.readInt();
               int v4 = reader.readInt();
               String str1 = reader.readString();
               // Uses an inclusive tile rectangle as in addFireArea, with one "main" trigger per
               // tile under the given name.
               int width = v2 + 1 - v4;
               int height = v1 + 1 - v3;
               for(int row = 0; row < height; ++row) {
                  for(int col = 0; col < width; ++col) {
                     this.addTrigger(str1, v4 + col, v3 + row, "main");
                  }
               }
            } else if(cmd.equals("delectScriptTile")) {
               this.removeTriggersByName(reader.readString());
            } else if(cmd.equals("addTouchScript")) {
               int v1 = reader.readInt();
               int v2 = reader.readInt();
               int v3 = reader.readInt();
               int v4 = reader.readInt();
               String str1 = reader.readString();
               // Each tile's trigger takes its name from emptyText and its tag from the read
               // string. delectTouchScript later removes by tag, and delectScriptTile removes by
               // name.
               int width = v2 + 1 - v4;
               int height = v1 + 1 - v3;
               for(int row = 0; row < height; ++row) {
                  for(int col = 0; col < width; ++col) {
                     this.addTrigger(emptyText, v4 + col, v3 + row, str1);
                  }
               }
            } else if(cmd.equals("setTouchName")) {
               emptyText = reader.readString();
            } else if(cmd.equals("delectTouchScript")) {
               this.removeTriggersByTag(reader.readString());
            } else if(cmd.equals("hideEnemy")) {
               // Both hideEnemy and showEnemy set needsRedraw2 so the change can be acted on.
               aiEnabled = false;
               this.needsRedraw2 = true;
            } else if(cmd.equals("showEnemy")) {
               aiEnabled = true;
               this.needsRedraw2 = true;
            } else if(cmd.equals("setLoadEnemy")) {
               enemiesEnabled = reader.readBoolean();
            } else if(cmd.equals("moveNpcTo")) {
               int v1 = reader.readInt();
               Npc npc = (Npc)findById(v1, npcs);
               if(npc == null) {
                  GamePanel.showMessage(new StringBuffer().append("moveNpcTo id wrong:").append(v1).toString());
                  return;
               }
               npc.handle(reader, "moveTo");
            } else if(cmd.equals("movePlayerTo")) {
               player.handle(reader, "moveTo");
            } else if(cmd.equals("setNpcSpeed")) {
               int v1 = reader.readInt();
               Npc npc = (Npc)findById(v1, npcs);
               if(npc == null) {
                  GamePanel.showMessage(new StringBuffer().append("setNpcSpeed id wrong:").append(v1).toString());
                  return;
               }
               npc.handle(reader, "setSpeed");
            } else if(cmd.equals("setPlayerSpeed")) {
               int v1 = reader.readInt();
               int v2 = reader.readInt();
               player.setSpeed(v2, v1);
            } else if(cmd.equals("clearMemory")) {
               // TextUtil.loadInto gets the reader before the scene is left. loadRMS below does
               // the same before loading the slot.
               TextUtil.loadInto(reader);
               this.exitScene();
            } else if(cmd.equals("saveRMS")) {
               this.saveGame(reader.readInt());
            } else if(cmd.equals("loadRMS")) {
               int v1 = reader.readInt();
               TextUtil.loadInto(reader);
               this.loadGame(v1);
            } else if(cmd.equals("isHaveRMS")) {
               int v1 = reader.readInt();
               // For slot 2 the record name is recordPrefix followed by "2". A new DataStream
               // checks whether that record exists.
               DataStream record = new DataStream();
               boolean exists = record.open(new StringBuffer().append(recordPrefix).append(v1).toString(), 1);
               record.close();
               Object unused = null;
               reader.writeBoolean(exists);
            } else if(cmd.equals("removeNpc")) {
               GameMap target = findById(reader.readInt(), npcs);
               if(target != null) {
                  removeEntity(target);
               }
            } else if(cmd.equals("wearEquip")) {
               int v1 = reader.readInt();
               int v2 = reader.readInt();
               int v3 = reader.readInt();
               Actor item = Actor.createItem(v3, v2, v1);
               int slot = 0;
               // Maps the item type to an equipment slot: 0→3, 1→1, 7→0, 8→2, and any other
               // type→slot 0. equip replaces the item already in that slot and undoes its stats.
               if(v3 == 0) {
                  slot = 3;
               } else if(v3 == 1) {
                  slot = 1;
               } else if(v3 == 7) {
                  slot = 0;
               } else if(v3 == 8) {
                  slot = 2;
               }
               Actor.equip(player, slot, item);
            } else if(cmd.equals("doffEquip")) {
               int v1 = reader.readInt();
               // Uses the same type-to-slot map as wearEquip, then equips null to empty the slot.
               int slot = 0;
               if(v1 == 0) {
                  slot = 3;
               } else if(v1 == 1) {
                  slot = 1;
               } else if(v1 == 7) {
                  slot = 0;
               } else if(v1 == 8) {
                  slot = 2;
               }
               Actor.equip(player, slot, null);
            } else if(cmd.equals("showMapName")) {
               this.setMapName(reader.readString());
            } else if(cmd.equals("getEnemyHp")) {
               // getEnemyHp, getEnemyNum and getPlayerHp are recognised but do nothing. They read
               // no arguments and write no result.
               ;
            } else if(cmd.equals("getNowEnemyHp")) {
               short id = (short)reader.readInt();
               Monster monster = (Monster)findById(id, enemies);
               if(monster == null) {
                  GamePanel.showMessage(new StringBuffer().append("enemyVector id null:").append(id).toString());
               } else {
                  // The result is a whole-number percentage. 37 of 150 health gives 3700/150 = 24.
                  // A missing enemy shows a message and writes nothing.
                  reader.writeResult(monster.health * 100 / monster.maxHealth);
               }
            } else if(cmd.equals("getNowEnemyNum")) {
               reader.writeResult(enemies.size());
            } else if(cmd.equals("getEnemyNum")) {
               ;
            } else if(cmd.equals("addExp")) {
               player.gainExperience(reader.readInt());
            } else if(cmd.equals("upgrade")) {
               int v1 = reader.readInt();
               // Calls levelUp once per level. loadLv is set even when the count is 0 or
               // negative.
               for(int level = 0; level < v1; ++level) {
                  player.levelUp();
               }
               player.loadLv = true;
            } else if(cmd.equals("revertHp")) {
               int v1 = reader.readInt();
               // Restores a percentage of the maximum. 30 with maxHealth 250 gives 75. revertMp
               // does the same with energy.
               player.changeHealth(player.maxHealth * v1 / 100);
            } else if(cmd.equals("revertMp")) {
               int v1 = reader.readInt();
               player.changeEnergy(player.maxEnergy * v1 / 100);
            } else if(cmd.equals("hpIsFull")) {
               reader.writeBoolean(player.health == player.maxHealth);
            } else if(cmd.equals("mpIsFull")) {
               reader.writeBoolean(player.energy == player.maxEnergy);
            } else if(cmd.equals("minusEnemyHp")) {
               int v1 = reader.readInt();
               // 100 clears every enemy at once and rebuilds sprites with the current aiEnabled
               // value. Any other value takes that percentage of each enemy's own maximum, so 40
               // of 300 removes 120, skipping enemies for which isClearOf is true.
               if(v1 == 100) {
                  enemies.removeAllElements();
                  this.rebuildSprites(aiEnabled);
               } else {
                  int size = enemies.size();
                  for(int i = 0; i < size; ++i) {
                     Monster monster = (Monster)enemies.elementAt(i);
                     if(monster != null && !this.isClearOf(monster)) {
                        monster.changeHealth(-monster.maxHealth * v1 / 100);
                     }
                  }
               }
            } else if(cmd.equals("setInvincibility")) {
               player.cooldown = (short)reader.readInt();
            } else if(cmd.equals("addAttribute")) {
               // One value raises health, attack, agility and energy growth together. The three
               // commands below raise one each.
               int v1 = reader.readInt();
               player.growHealth(v1);
               player.growAttack(v1);
               player.growAgility(v1);
               player.growEnergy(v1);
            } else if(cmd.equals("addForce")) {
               int v1 = reader.readInt();
               player.growAttack(v1);
            } else if(cmd.equals("addCelerity")) {
               int v1 = reader.readInt();
               player.growAgility(v1);
            } else if(cmd.equals("addStamina")) {
               int v1 = reader.readInt();
               player.growHealth(v1);
            } else if(cmd.equals("addPlayerAttribute")) {
               // The value is cast to short before it is added, and the sum is cast to short
               // again, so large values wrap.
               player.attackGrowth = (short)(player.attackGrowth + (short)reader.readInt());
            } else if(cmd.equals("addSkillNum")) {
               player.defenseGrowth = (short)(player.defenseGrowth + (short)reader.readInt());
            } else if(cmd.equals("tremorScreen")) {
               this.setViewOffset(1, 2, reader.readInt());
            } else if(cmd.equals("cycleTremor")) {
               this.spawnTrigger(reader.readInt(), reader.readInt(), reader.readInt());
            } else if(cmd.equals("getPlayerHp")) {
               ;
            } else if(cmd.equals("addEnemyHp")) {
               int v1 = reader.readInt();
               int v2 = reader.readInt();
               Monster monster = (Monster)findById(v2, enemies);
               if(monster == null) {
                  GamePanel.showMessage(new StringBuffer().append("enemyVector id null:").append(v2).toString());
               } else {
                  // A positive percentage heals and a negative one damages. 20 with maxHealth 500
                  // adds 100.
                  monster.changeHealth(monster.maxHealth * v1 / 100);
               }
            } else if(cmd.equals("addEnemyAttack")) {
               int v1 = reader.readInt();
               int v2 = reader.readInt();
               Monster monster = (Monster)findById(v2, enemies);
               if(monster == null) {
                  GamePanel.showMessage(new StringBuffer().append("enemyVector id null:").append(v2).toString());
               } else {
                  // Attack grows by a whole-number percentage of itself. 45 with 10 gives 45+4 =
                  // 49.
                  monster.attack += monster.attack * v1 / 100;
               }
            } else if(cmd.equals("initPlayer")) {
               this.createHero();
            } else if(cmd.equals("isEnemyRun")) {
               soundOn = reader.readBoolean();
            } else if(cmd.equals("enemyAIRun")) {
               allowHeal = reader.readBoolean();
            } else if(cmd.equals("setNpcDir")) {
               int v1 = reader.readInt();
               int v2 = reader.readInt();
               Npc npc = (Npc)findById(v2, npcs);
               if(npc == null) {
                  GamePanel.showMessage(new StringBuffer().append("setNpcDir wrong:").append(v2).toString());
                  return;
               }
               npc.direction = (byte)v1;
               npc.resetFacing(true);
            } else if(cmd.equals("setPlayerDir")) {
               player.direction = (byte)reader.readInt();
               player.resetFacing(true);
            } else if(cmd.equals("setPlayerInv")) {
               player.frozen = reader.readBoolean();
            } else if(cmd.equals("setEnemyInv")) {
               // A missing id shows a message, and the flag argument is then left unread.
               int v1 = reader.readInt();
               Monster monster = (Monster)findById(v1, enemies);
               if(monster == null) {
                  GamePanel.showMessage(new StringBuffer().append("enemyVector id null:").append(v1).toString());
               } else {
                  System.out.println(new StringBuffer().append("enemy.mostHp    ").append(monster.maxHealth).toString());
                  monster.frozen = reader.readBoolean();
               }
            } else if(cmd.equals("toFly")) {
               this.setFlyMode(true, false);
            } else if(cmd.equals("toLand")) {
               this.setFlyMode(false, false);
            } else if(cmd.equals("isCanFly")) {
               // The new value is saved through saveGame2 straight away, unlike the other flag
               // commands nearby.
               canFly = reader.readBoolean();
               this.saveGame2();
            } else if(cmd.equals("getIsCanFly")) {
               reader.writeBoolean(canFly);
            } else if(cmd.equals("tempCanFly")) {
               autoSave = reader.readBoolean();
            } else if(cmd.equals("mapCanFly")) {
               canMove = reader.readBoolean();
            } else if(cmd.equals("canKeyNum1")) {
               active = reader.readBoolean();
            } else if(cmd.equals("revivalTime")) {
               Monster.stopMoveRange = (short)reader.readInt();
            } else if(cmd.equals("addDbNpc")) {
               int v1 = reader.readInt();
               int v2 = reader.readInt();
               int v3 = reader.readInt();
               String str1 = reader.readString();
               int v4 = reader.readInt();
               // Looks up the object-database row keyed by v4's decimal text. Fields 1 and 2 of
               // that row are passed to addPlayerSprite, so the row needs at least three fields. The id
               // read last goes first.
               String[] parts = TextUtil.findRecord(this.getObjectDb(), new StringBuffer().append("").append(v4).toString());
               this.addPlayerSprite(reader.readInt(), parts[1], parts[2], str1, v3, v2, v1);
            } else if(cmd.equals("judgeEnemyHp")) {
               String str1 = reader.readString();
               baseHp = (short)reader.readInt();
               targetUnit = (Monster)findById((short)reader.readInt(), enemies);
               if(targetUnit != null) {
                  // minHp becomes baseHp percent of the target's maximum, so 30 with
                  // maxHealth 800 gives 240. The script is loaded only when the target exists.
                  targetUnit.minHp = (short)(targetUnit.maxHealth * baseHp / 100);
                  armor = Painter.loadScript(str1, this);
               }
            } else if(cmd.equals("judgeEnemyNum")) {
               String str1 = reader.readString();
               baseMp = (short)reader.readInt();
               armor = Painter.loadScript(str1, this);
            } else if(cmd.equals("judgePlayerHp")) {
               String str1 = reader.readString();
               baseAtk = (short)reader.readInt();
               armor = Painter.loadScript(str1, this);
            } else if(cmd.equals("setPlayerFollow")) {
               Npc npc = (Npc)findById(reader.readInt(), npcs);
               if(npc != null) {
                  player.follower = npc;
               }
            } else if(cmd.equals("clearPlayerFollow")) {
               player.follower = null;
            } else if(cmd.equals("addBreachObj")) {
               int v1 = reader.readInt();
               int v2 = reader.readInt();
               int v3 = reader.readInt();
               String str1 = reader.readString();
               String str2 = reader.readString();
               String str3 = reader.readString();
               int v4 = reader.readInt();
               // v2 fills two parameter positions, the one after v3 and the last.
               this.addEntity(SpriteEntity.STATE_ATTACK, v4, str3, str2, str1, v3, v2, v1, v2);
            } else if(cmd.equals("npcVanish")) {
               boolean flag = reader.readBoolean();
               int v1 = reader.readInt();
               boolean flag2 = reader.readBoolean();
               int v2 = reader.readInt();
               // When the first flag is false, setWaiting(false) is called on the reader and it is
               // kept in activeTask. The overlay's last argument is the inverse of that flag. An
               // id of 0 targets the player.
               if(!flag) {
                  reader.setWaiting(flag);
                  activeTask = reader;
               }
               if(v2 == 0) {
                  player.loadOverlay(flag2, v1, !flag);
               } else {
                  ((Npc)findById(v2, npcs)).loadOverlay(flag2, v1, !flag);
               }
            } else if(cmd.equals("mapEmsImage")) {
               fadeIn = reader.readBoolean();
            } else if(cmd.equals("dropProp")) {
               int v1 = reader.readInt();
               // The kind is cut to a byte. The building id is read last, and a missing building
               // shows a message with v1.
               byte kind = (byte)reader.readInt();
               SpriteEntity entity = (SpriteEntity)findById(reader.readInt(), buildings);
               if(entity != null) {
                  this.spawnEffectAtObject(kind, v1, 0, entity);
               } else {
                  GamePanel.showMessage(new StringBuffer().append("openBox :").append(v1).append("没有找到").toString());
               }
            } else if(cmd.equals("addCloud")) {
               int v1 = reader.readInt();
               int v2 = reader.readInt();
               int v3 = reader.readInt();
               int v4 = reader.readInt();
               // A cloud uses raw pixel coordinates. v2 sets both its layer and its state, and v1
               // sets its level. It is solid and has a lifetime of 2000.
               SpriteEntity entity = new SpriteEntity(this, 0);
               entity.hitPoints = SpriteEntity.STATE_FALL;
               entity.setPosition(v4, v3);
               entity.layer = (byte)v2;
               entity.level = (byte)v1;
               entity.sprite = Painter.loadSprite("/map/yun.sprite", "map/yun");
               entity.setAnimation(v2);
               entity.solid = true;
               entity.lifetime = 2000;
               this.addGadget(entity);
            }
         }
      }

   }

   static {
      // Runs once when the class loads and gives the static fields their starting values. The
      // fade-out default of 50 is stored unscaled, while setBlackScreen scales its value to screen
      // height. messages and alerts are created here, so commands can append to them without null
      // checks.
      emptyText = "";
      comboStep = 0;
      attackFrames = new short[]{(short)13, (short)10, (short)3, (short)9};
      active = true;
      canMove = true;
      canFly = false;
      messages = new Vector();
      aiEnabled = true;
      enemiesEnabled = true;
      alerts = new Vector();
      soundOn = true;
      allowHeal = true;
      baseMp = -1;
      baseAtk = -1;
      allowRetreat = true;
      behaviorEnabled = true;
      cameraFollow = true;
      blackScreenFadeIn = 3;
      blackScreenFadeOut = 50;
      drawHud = true;
   }
}
