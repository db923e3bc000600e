package unnamed;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The village: chest and jar, the trap, the bag, flying and the paid items. One game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VillageTest {
   @Test
   public void a_chestAndJar() throws Throwable {
      Game.check(VillageTest.class, "chestAndJar");
   }

   @Test
   public void b_trap() throws Throwable {
      Game.check(VillageTest.class, "trap");
   }

   @Test
   public void c_bag() throws Throwable {
      Game.check(VillageTest.class, "bag");
   }

   @Test
   public void d_flyingAndPaidItems() throws Throwable {
      Game.check(VillageTest.class, "flyingAndPaidItems");
   }

   static final int KEY_1 = 49;
   static Monster p;

   static void village() {
      if (Play.front() != GamePanel.mapView) {
         Play.newGame();
      }
      p = GameScene.player;
   }

   static SpriteEntity building(int id) {
      return (SpriteEntity) GameScene.findById(id, (java.util.Vector) Play.field(GameScene.class, "buildings"));
   }

   public static void chestAndJar() {
      village();
      // Chest 7 at column 19, row 9: walk up into it.
      p.setPosition(19 * 16 + 8, 12 * 16);
      Play.holdUntil(Play.UP, 3000, new Play.Condition() {
         public boolean holds() {
            return Actor.countItems(0, 1) == 1;
         }
      });
      Play.check(Actor.countItems(0, 1) == 1 && Actor.bagGold == 50, "the chest gave no sword and gold");
      Play.waitFor("the lid to finish", 3000, new Play.Condition() {
         public boolean holds() {
            return building(7) == null;
         }
      });
      Play.check(EventQueue.getKind(7) == 2, "the chest is not recorded as opened");
      Play.hold(Play.UP, 800);
      Play.check(Actor.countItems(0, 1) == 1, "the chest opened twice");
      // A chest that another script (a talk, a cutscene) opens lifts its lid and goes as well.
      Play.script("@t\n addBox 30 0 \"\" 17 9\nend\n", GamePanel.mapView);   // set-up: a second chest
      Play.waitFor("the second chest", 3000, new Play.Condition() {
         public boolean holds() {
            return building(30) != null;
         }
      });
      Play.script("@t\n openBox 30 1\nend\n", GamePanel.mapView);
      Play.waitFor("the lid of the chest opened by a script", 3000, new Play.Condition() {
         public boolean holds() {
            return building(30) == null;
         }
      });
      // The jar at (72, 240): strike it from the right.
      p.setPosition(100, 240);
      Play.waitFor("the camera to show the jar", 3000, new Play.Condition() {
         public boolean holds() {
            return !GameScene.isOffScreen(building(20));
         }
      });
      Play.holdUntil(Play.LEFT, 1000, new Play.Condition() {
         public boolean holds() {
            return p.direction == 2;
         }
      });
      Play.press(Play.FIRE);
      Play.waitFor("the jar to break and its script to run", 3000, new Play.Condition() {
         public boolean holds() {
            return building(20) == null && GameScene.messages.contains("The jar breaks.");
         }
      });
      Actor potion = (Actor) GameScene.sprites.lastElement();
      Play.check(potion.type == 2 && potion.itemId == 1 && potion.x == 72, "no potion where the jar stood");
   }

   public static void trap() {
      village();
      // The damage trap at column 9, row 14: walk up over it.
      p.setPosition(9 * 16 + 8, 17 * 16);
      final int health = p.health;
      Play.holdUntil(Play.UP, 3000, new Play.Condition() {
         public boolean holds() {
            return p.health < health;
         }
      });
      Play.check(health - p.health == 30, "the trap took " + (health - p.health));
      // Set-up: a knock-back trap at column 9, row 10.
      Play.script("@t\n addArrow 9 10 3\nend\n", GamePanel.mapView);
      final int before = p.health;
      final int[] pushed = new int[2];   // y where the knock-back starts, y at its last frame
      Play.holdUntil(Play.UP, 3000, new Play.Condition() {
         public boolean holds() {
            if (p.mode == 4) {
               pushed[pushed[0] == 0 ? 0 : 1] = p.y;
            }
            return pushed[1] != 0 && p.mode != 4;
         }
      });
      Play.check(before - p.health == 20 && pushed[0] - pushed[1] >= 8, "knock-back trap: " + (before - p.health) + " hp, pushed " + pushed[0] + " -> " + pushed[1]);
   }

   /** Opens the bag and chooses the popup's first item (use or equip) on the bag slot holding item type/id. */
   static void chooseInBag(int type, int id) {
      Play.holdUntil(Play.LSK, 3000, new Play.Condition() {
         public boolean holds() {
            return Play.front() instanceof MenuScreen2;
         }
      });
      Play.sleep(300);
      Play.press(Play.FIRE);   // root item 0: the bag (sorted on opening)
      int slot = 0;
      while (Actor.bag[slot] == null || Actor.bag[slot].type != type || Actor.bag[slot].itemId != id) {
         slot++;
         Play.press(Play.DOWN);
      }
      Play.press(Play.FIRE);
      Play.press(Play.FIRE);
      Play.press(Play.RSK);
      Play.press(Play.RSK);
      Play.sleep(300);
   }

   public static void bag() {
      village();
      // The jar's potion: a blow while standing on it picks it up.
      p.setPosition(80, 240);
      Play.press(Play.FIRE);
      Play.check(Actor.countItems(2, 1) == 1 && GameScene.messages.contains("获得:Potion"), "the potion was not picked up");
      p.health = 40;   // set-up: a wounded hero
      chooseInBag(2, 1);
      Play.check(p.health == 90 && Actor.countItems(2, 1) == 0, "the potion: health " + p.health);
      int attack = p.attack;
      String weapon = p.topSprite.pngName;
      chooseInBag(0, 1);
      Play.check(Actor.equipped[3] != null && Actor.equipped[3].itemId == 1, "the sword is not equipped");
      Play.check(p.attack == attack + 6 && p.bonusAttack == 4, "attack " + attack + " -> " + p.attack + "+" + p.bonusAttack);
      Play.check(!p.topSprite.pngName.equals(weapon) && p.topSprite.pngName.equals("sword1_1"), "weapon sprite " + p.topSprite.pngName);
      SaveRecordsTest.map(" doffEquip 0");
      Play.check(Actor.equipped[3] == null && p.attack == attack && p.bonusAttack == 0, "doffEquip: attack " + p.attack + "+" + p.bonusAttack);
   }

   public static void flyingAndPaidItems() {
      village();
      // Flight not unlocked: key 1 offers it among the paid items, and the stand-in answers unpaid.
      GameScene.canFly = false;
      Play.press(KEY_1);
      Play.check(MenuScreen2.currentState == 8 && MenuScreen2.dialogOpen, "no paid-item list");
      Play.press(Play.FIRE);
      Play.check(!GameScene.canFly && "支付未完成".equals(Play.field(MenuScreen2.class, "notice")), "unpaid flight granted");
      Play.press(Play.RSK);
      // Unlocked (as the hunter's training task does), but the village forbids flying.
      GameScene.canFly = true;
      Play.sleep(500);
      Play.press(KEY_1);
      Play.check(!p.flyHigh && GamePanel.textLines.contains("该地图不可飞行"), "flew in the village");
      // The field allows it: take off, then land.
      p.setPosition(21 * 16 + 8, 13 * 16);
      Play.holdUntil(Play.RIGHT, 5000, new Play.Condition() {
         public boolean holds() {
            return GameScene.mapTitle.equals("Field") && GamePanel.mapView.state == 1 && GameScene.autoMove;
         }
      });
      Play.sleep(1000);
      p = GameScene.player;
      Play.press(KEY_1);
      Play.check(p.flyHigh, "did not take off");
      // No landing on the boar, which blocks; beside it the hero lands.
      Monster boar = (Monster) GameScene.findById(2, GameScene.enemies);
      p.setPosition(boar.x, boar.y);
      Play.press(KEY_1);
      Play.check(p.flyHigh, "landed on the boar");
      p.setPosition(boar.x, boar.y + 48);
      Play.press(KEY_1);
      Play.check(!p.flyHigh, "did not land");
      // A pause right at take-off: the paused map goes on drawing the rise, which no update ends.
      Play.holdUntil(KEY_1, 2000, new Play.Condition() {
         public boolean holds() {
            return p.flyHigh;
         }
      });
      GamePanel.getInstance().hideNotify();
      Play.sleep(1000);
      GamePanel.mapView.draw(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
      Play.press(Play.FIRE);   // resumes
      Play.check(!basic.BeginMidlet.paused && p.flyHigh, "paused take-off");
   }
}
