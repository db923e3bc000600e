package unnamed;

import org.junit.Test;

/**
 * Every record is read back in the order and types it was written: saving again right after
 * loading gives the same bytes (slot record, event checkpoint, global record).
 */
public class SaveRecordsTest {
   @Test
   public void loadingThenSavingGivesTheSameRecords() throws Throwable {
      Game.check(SaveRecordsTest.class, "records");
   }

   @Test
   public void oneStreamServesTheCheckpointThenARecord() throws Throwable {
      Game.check(SaveRecordsTest.class, "reuse");
   }

   static byte[] record(String name) {
      DataStream d = new DataStream();
      d.open(name, 1);
      byte[] b = new byte[d.size];
      System.arraycopy(d.buffer, 0, b, 0, d.size);
      d.close();
      return b;
   }

   static byte[] checkpoint() {
      DataStream d = new DataStream();
      d.openMemory("event");
      byte[] b = (byte[]) d.buffer.clone();
      d.close();
      return b;
   }

   static void same(byte[] a, byte[] b, String what) {
      for (int i = 0; i < Math.max(a.length, b.length); i++) {
         if (i >= a.length || i >= b.length || a[i] != b[i]) {
            throw new AssertionError(what + ": the record read back saves differently from byte " + i);
         }
      }
   }

   /** Runs map commands on the game thread and waits until the map runs again. */
   static void map(String commands) {
      Play.script("@t\n" + commands + "\nend\n", GamePanel.mapView);
      Play.sleep(500);
      Play.waitFor("the map", 20000, new Play.Condition() {
         public boolean holds() {
            return Play.front() == GamePanel.mapView && GamePanel.mapView.state == 1;
         }
      });
   }

   public static void records() {
      Play.newGame();
      // Bag, equipment, storage, money, a task, a level and a skill quick slot to carry.
      map(" main.gainProp 2 1 0 3\n wearEquip 0 1 0\n main.addDepot 2 2 0\n main.addMoney 70\n"
            + " addMission 9 \"Kept\" \"A task in the save.\"\n setPlayerLevel 3\n saveRMS 0");
      map(" loadRMS 0");
      map(" saveRMS 1");
      same(record(GameScene.recordPrefix + 0), record(GameScene.recordPrefix + 1), "slot");
      map(" saveEvent 5 8");
      byte[] first = checkpoint();
      map(" loadEvent");
      map(" saveEvent 5 8");
      same(first, checkpoint(), "event checkpoint");
      byte[] global = record(GameScene.recordStoreName);
      GameScene.loadGame();
      GameScene.saveGame2();
      same(global, record(GameScene.recordStoreName), "global record");
   }

   /** A stream used for a memory buffer, closed, then saves and reads back a record store. */
   public static void reuse() throws java.io.IOException {
      DataStream d = new DataStream();
      d.openMemory("reuse");
      d.close();
      d.open("reuse", 6);
      d.writeShort(1234);
      d.close();
      d.open("reuse", 1);
      Play.check(d.readShort() == 1234, "the record written after a memory buffer reads back");
      d.close();
      DataStream.delete("reuse");
      DataStream.discard("reuse");
   }
}
