package unnamed;

import java.util.Hashtable;

import org.junit.Test;

/** The script engine's rules: argument order and results, waits and resumes, and if … goto. */
public class ScriptRulesTest {
   @Test
   public void argumentsReachTheHandlerInScriptOrderAndEachCommandHasItsOwnResult() throws Throwable {
      Game.check(ScriptRulesTest.class, "arguments");
   }

   @Test
   public void ifGotoTakesAndSkipsBranches() throws Throwable {
      Game.check(ScriptRulesTest.class, "branches");
   }

   @Test
   public void aWaitingScriptGoesOnOnlyInAFrameAfterItIsResumed() throws Throwable {
      Game.check(ScriptRulesTest.class, "waits");
   }

   @Test
   public void mapCommandsForAMissingOrOtherTargetLeaveTheRestAloneAndGoOn() throws Throwable {
      Game.check(ScriptRulesTest.class, "missingTargets");
   }

   static final StringBuffer log = new StringBuffer();
   /** The reload() pass in which each logged call ran. */
   static final Hashtable at = new Hashtable();
   static Panel held, heldResumer;

   /** Test double: records each call with what it read; "give n" returns n; "hold"/"pause" wait. */
   static final Drawable REC = new Drawable() {
      public void handle(Panel p, String c) {
         String call = c;
         if (c.equals("args")) {
            int third = p.readInt();
            String second = p.readString();
            call += " " + p.readBoolean() + "," + second + "," + third;
         } else if (c.equals("give")) {
            p.setReturnInt(p.readInt());
         } else if (c.equals("mark")) {
            call += " " + p.readInt();
         } else if (c.equals("hold")) {
            held = p;
            p.setWaiting(false);
         } else if (c.equals("pause")) {
            heldResumer = p;
            p.setShown(false);
         } else if (c.equals("resume")) {
            if (held != null) {
               held.setFinished(true);   // from another script, on the game thread
            }
         } else if (c.equals("blink")) {
            p.setHold(false);         // waits and is resumed within one command
            p.setHold(true);
         }
         at.put(call, new Integer(SceneRegistry.get().pass));
         log.append(call).append('|');
      }
   };

   static void begin() {
      Play.toMainMenu();
      held = null;
      log.setLength(0);
      at.clear();
   }

   static void until(final String call) {
      try {
         Play.waitFor(call, 5000, new Play.Condition() {
            public boolean holds() {
               return log.toString().indexOf(call + "|") >= 0;
            }
         });
      } catch (AssertionError e) {
         throw new AssertionError("never reached " + call + ": calls " + log);
      }
   }

   static void expect(String want, String what) {
      if (!log.toString().equals(want)) {
         throw new AssertionError(what + ": calls " + log + ", expected " + want);
      }
   }

   static int pass(String call) {
      return ((Integer) at.get(call)).intValue();
   }

   public static void arguments() {
      begin();
      // args reads its three arguments last first; leave reads none of its two, and they must not
      // reach the next call; a call that writes no result gives 0, not the previous call's result.
      Play.script("@t\n args true \"two\" 3\n leave 8 9\n args\n $r = give 42\n mark $r\n $r = leave\n mark $r\n mark 99\nend\n", REC);
      until("mark 99");
      expect("args true,two,3|leave|args false,,0|give|mark 42|leave|mark 0|mark 99|", "arguments or results");
   }

   public static void branches() {
      begin();
      // Each if that is taken skips the mark after it; each one not taken falls through to it.
      Play.script("@t\n $a = give 2\n"
            + " if $a == 2 goto l1\n mark 1\n:l1\n"
            + " if $a != 2 goto l2\n mark 2\n:l2\n"
            + " if $a < \"10\" goto l3\n mark 3\n:l3\n"      // a string under < compares as a number
            + " if $a <= 1 goto l4\n mark 4\n:l4\n"
            + " if $a > 1 goto l5\n mark 5\n:l5\n"
            + " if $a >= 3 goto l6\n mark 6\n:l6\n"
            + " if \"05\" == 5 goto l7\n mark 7\n:l7\n"     // a string under == compares as text
            + " goto u\n mark 8\nend\n@u\n mark 9\nend\n", REC);
      until("mark 9");
      expect("give|mark 2|mark 4|mark 6|mark 7|mark 9|", "branches");
   }

   public static void waits() {
      begin();
      // The resumer is scheduled first, so it runs before the waiter in each reload() pass.
      Play.script("@t\n pause\n resume\n mark 3\nend\n", REC);
      until("pause");
      Play.script("@t\n hold\n mark 1\n blink\n mark 2\nend\n", REC);
      until("hold");
      final int from = SceneRegistry.get().pass;
      Play.waitFor("frames to pass", 3000, new Play.Condition() {
         public boolean holds() {
            return SceneRegistry.get().pass > from + 5;
         }
      });
      expect("pause|hold|", "a waiting script went on before it was resumed");
      heldResumer.setActive(true);
      until("mark 2");
      expect("pause|hold|resume|mark 3|mark 1|blink|mark 2|", "after the resume");
      if (pass("mark 1") <= pass("resume") || pass("mark 2") <= pass("blink")) {
         throw new AssertionError("a resumed script went on in the pass that resumed it: resume " + pass("resume")
               + ", next line " + pass("mark 1") + "; blink " + pass("blink") + ", next line " + pass("mark 2"));
      }
   }

   public static void missingTargets() {
      begin();
      // One enemy, marked 9: the look for mark 5 is not his, the look for mark 9 is.
      Monster enemy = new Monster(GamePanel.mapView);
      enemy.mark = 9;
      GameScene.enemies.addElement(enemy);
      try {
         Play.script("@t\n map.setEnemyLook 5 1\n mark 1\nend\n", REC);
         until("mark 1");
         Play.check(enemy.lookSprite == null, "setEnemyLook 5 gave its look to the enemy marked 9");
         Play.script("@t\n map.setEnemyLook 9 1\n mark 2\nend\n", REC);
         until("mark 2");
         Play.check(enemy.lookSprite != null, "setEnemyLook 9 gave no look to the enemy marked 9");
      } finally {
         GameScene.enemies.removeElement(enemy);
      }
      // npcVanish for an id that no NPC has, waiting for the overlay: there is none, so it goes on.
      Play.script("@t\n map.npcVanish 42 false 1 false\n mark 3\nend\n", REC);
      until("mark 3");
   }
}
