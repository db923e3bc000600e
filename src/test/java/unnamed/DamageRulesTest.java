package unnamed;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Damage, dodge and critical rules as blows land in the field, with every roll forced by set-up. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DamageRulesTest {
   @Test
   public void a_monsterBlow() throws Throwable {
      Game.check(DamageRulesTest.class, "monsterBlow");
   }

   @Test
   public void b_heroBlow() throws Throwable {
      Game.check(DamageRulesTest.class, "heroBlow");
   }

   @Test
   public void c_dodge() throws Throwable {
      Game.check(DamageRulesTest.class, "dodge");
   }

   @Test
   public void d_skill() throws Throwable {
      Game.check(DamageRulesTest.class, "skill");
   }

   static Monster p;
   static int loss;
   static Object first;

   /** Set-up: hero health 30000, attack 40 and no bonus, hit bonus or side effect; wolves and boars with
    * health 20000, attack 50, hit bonus 1000, no bonus or critical, and these numbers; old numbers gone. */
   static void ready(int crit, int defense, int agility) {
      CombatTest.field();
      p = GameScene.player;
      Play.waitFor("the hero's swing to end and old numbers to fade", 10000, new Play.Condition() {
         public boolean holds() {
            boolean shown = !GameScene.enemyAiRun && shows(p);
            for (int i = 0; i < GameScene.enemies.size(); i++) {
               shown |= shows((Monster) GameScene.enemies.elementAt(i));
            }
            return p.mode != 2 && !shown;
         }
      });
      p.attack = 40;
      p.bonusAttack = p.hitBonus = 0;
      p.critChance = (short) crit;
      p.auxByte = 0;
      for (int i = 0; i < GameScene.enemies.size(); i++) {
         Monster m = (Monster) GameScene.enemies.elementAt(i);
         if (m.id != 9 && m.state == 0 && m.health > 0) {
            m.maxHealth = m.health = 20000;
            m.defense = (short) defense;
            m.agility = (short) agility;
            m.attack = 50;
            m.hitBonus = 1000;
            m.bonusAttack = m.critChance = 0;
         }
      }
   }

   /** Shows a number now. */
   static boolean shows(Monster m) {
      Vector t = m.floatingTexts;
      return t != null && !t.isEmpty();
   }

   /** Holds once a monster with that enemy.db id (0: the hero) has lost health or shows a number; keeps
    * the loss and its first number. Health is watched, as a wolf (a pack monster) shows only every fifth
    * number; polled more often than one monster can be hit, the loss is that of one blow. */
   static Play.Condition struck(final int id) {
      return new Play.Condition() {
         public boolean holds() {
            for (int i = -1; i < GameScene.enemies.size(); i++) {
               Monster m = i < 0 ? p : (Monster) GameScene.enemies.elementAt(i);
               int start = i < 0 ? 30000 : 20000;
               if ((i < 0 ? id == 0 : m.id == id) && (m.health < start || shows(m))) {
                  loss = start - m.health;
                  Vector t = m.floatingTexts;
                  first = t == null || t.isEmpty() ? null : t.elementAt(0);
                  return true;
               }
            }
            return false;
         }
      };
   }

   /** A wolf bite (attack 50) on the hero (defense 8, agility 1000): the wolf's hit bonus 1000 beats the dodge. */
   public static void monsterBlow() {
      CombatTest.field();
      GameScene.enemyAiRun = false;   // set-up (as the scripts' enemyAIRun false): no bites until the numbers are set
      ready(0, 1, 0);
      p.defense = 8;
      p.agility = 1000;
      GameScene.enemyAiRun = true;
      CombatTest.beside(CombatTest.nearest(1), 60);
      Play.waitFor("a wolf to bite", 8000, struck(0));
      Play.check(loss == 50 - 8, "the bite took " + loss + ", shown " + first);
   }

   /** Strikes the nearest wolf until one is struck; gives the loss. */
   static int strike(String what) {
      Play.check(CombatTest.fight(1, 30000, struck(1)), "no blow landed: " + what);
      return loss;
   }

   /** Attack minus defense; a floor of 1 when defense reaches the attack; a critical doubles. */
   public static void heroBlow() {
      ready(0, 15, 0);
      Play.check(strike("plain") == 40 - 15, "plain blow took " + loss);
      ready(0, 40, 0);
      Play.check(strike("floor") == 1, "blow on defense 40 took " + loss);
      ready(1000, 15, 0);
      Play.check(strike("critical") == 2 * (40 - 15), "critical blow took " + loss);
   }

   /** Wolves with agility 1000 against a hero with no hit bonus: a miss ("0") and no loss of health. */
   public static void dodge() {
      ready(0, 15, 1000);
      Play.check(strike("dodge") == 0 && "0".equals(first), "not a miss: lost " + loss + ", shown " + first);
      Play.sleep(1000);
      for (int i = 0; i < GameScene.enemies.size(); i++) {
         Monster m = (Monster) GameScene.enemies.elementAt(i);
         Play.check(m.id != 1 || m.health == 20000, "a dodging wolf lost health: " + m.health);
      }
   }

   /** Fire Blade (200 % in skill.db) on a boar deals attack * 200 / 100 - defense, with no dodge and no critical. */
   public static void skill() {
      ready(1000, 4, 1000);
      p.attack = 37;
      GameScene.enemyAiRun = false;   // set-up (as the scripts' enemyAIRun false): the monsters hold still, and the blade lands 40 px ahead
      final Monster boar = CombatTest.nearest(2);
      CombatTest.beside(boar, 40);
      Play.waitFor("the boar to be hittable and the hero free", 3000, new Play.Condition() {
         public boolean holds() {
            return boar.vulnerable && p.vulnerable && p.mode == 0;
         }
      });
      Play.check("Fire Blade".equals(MenuScreen2.skills[0].skillName), "skill 0 is not Fire Blade");
      GameScene.slotTypes[0] = 2;   // set-up: quick slot 1 holds skill 0
      GameScene.slotIndexes[0] = 0;
      p.energy = p.maxEnergy;
      for (int i = 0; !Play.holdUntil(CombatTest.KEY_7, 500, struck(2)); i++) {
         Play.check(i < 8, "the blade did not hit");   // retried: a press can fall on a frame that takes no keys
      }
      GameScene.enemyAiRun = true;
      Play.check(loss == 37 * 200 / 100 - 4, "the blade took " + loss + ", shown " + first);
   }
}
