package unnamed;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Collision edges: the hero stops flush at wall tiles (up, left, right), walks along them, and stops
 * at an NPC without entering it; a move into a wall and down at once still takes the down part.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CollisionTest {
   @Test
   public void a_wallsStopTheHeroFlush() throws Throwable {
      Game.check(CollisionTest.class, "wallsStopFlush");
   }

   @Test
   public void c_heroWalksAlongWalls() throws Throwable {
      Game.check(CollisionTest.class, "walksAlongWalls");
   }

   @Test
   public void d_npcStopsTheHeroAtItsEdge() throws Throwable {
      Game.check(CollisionTest.class, "npcStopsAtItsEdge");
   }

   @Test
   public void e_heroNeverStepsIntoAnNpc() throws Throwable {
      Game.check(CollisionTest.class, "neverStepsIntoAnNpc");
   }

   @Test
   public void f_diagonalMoveKeepsTheFreeAxis() throws Throwable {
      Game.check(CollisionTest.class, "diagonalMoveKeepsTheFreeAxis");
   }

   /** The village's wall ring: row 0 and column 0 end at 16, row 23 and column 23 start at 368. */
   static final int NEAR = 16, FAR = 23 * 16;
   static Monster p;
   static String inside;   // the first position that put the hero inside the watched box

   static void village() {
      if (Play.front() != GamePanel.mapView) {
         Play.newGame();
      }
      p = GameScene.player;
   }

   /** The hero's leading edge: his box is x - width/2 to x + width/2 across, y - height to y down. */
   static int edge(int key) {
      return key == Play.UP ? p.y - p.height : key == Play.DOWN ? p.y
            : key == Play.LEFT ? p.x - p.width / 2 : p.x + p.width / 2;
   }

   /**
    * Places the hero at (x, y) and holds the key until his leading edge reaches the bound (4 s at
    * most), then five frames more; notes in inside any sample with him inside the box of watch.
    * Returns that edge, then FIREs through the talk that walking into an NPC runs (his @touch).
    */
   static int walkTo(int x, int y, int key, int bound, GameMap watch) {
      GamePanel panel = GamePanel.getInstance();
      p.setPosition(x, y);
      panel.keyPressed(key);
      long end = System.currentTimeMillis() + 4000;
      boolean reached = false;
      while (System.currentTimeMillis() < end) {
         if (!reached && (key == Play.UP || key == Play.LEFT ? edge(key) <= bound : edge(key) >= bound)) {
            reached = true;
            end = System.currentTimeMillis() + 5 * Play.FRAME;
         }
         if (watch != null && inside == null && Math.abs(p.x - watch.x) * 2 < p.width + watch.width
               && p.y > watch.y - watch.height && p.y - p.height < watch.y) {
            inside = p.x + "," + p.y;
         }
         Play.sleep(5);
      }
      panel.keyReleased(key);
      Play.sleep(2 * Play.FRAME);
      int stop = edge(key);
      Play.fireUntil("the end of the talk", 8000, new Play.Condition() {
         public boolean holds() {
            return GameScene.activeEvent == null && !DialogBox.active;
         }
      });
      return stop;
   }

   public static void wallsStopFlush() {
      village();
      int top = walkTo(20 * 16, 4 * 16, Play.UP, NEAR, null);
      int left = walkTo(4 * 16, 10 * 16, Play.LEFT, NEAR, null);
      int right = walkTo(20 * 16, 17 * 16, Play.RIGHT, FAR, null);
      Play.check(top == NEAR && left == NEAR && right == FAR,
            "top " + top + ", left " + left + ", right " + right + ": the walls end at 16 and start at 368");
   }

   public static void walksAlongWalls() {
      village();
      // Against the south wall as walking down leaves him, then east along it.
      walkTo(6 * 16, 20 * 16, Play.DOWN, FAR, null);
      int x = p.x, y = p.y;
      walkTo(x, y, Play.RIGHT, edge(Play.RIGHT) + 48, null);
      Play.check(p.x >= x + 48 && p.y == y, "along the south wall: " + x + "," + y + " -> " + p.x + "," + p.y);
      // Against the east wall, then south along it (below the door cell at tile 22, 12).
      walkTo(20 * 16, 15 * 16, Play.RIGHT, FAR, null);
      x = p.x;
      y = p.y;
      walkTo(x, y, Play.DOWN, edge(Play.DOWN) + 48, null);
      Play.check(p.y >= y + 48 && p.x == x, "along the east wall: " + x + "," + y + " -> " + p.x + "," + p.y);
   }

   public static void npcStopsAtItsEdge() {
      village();
      // The elder's box (tile 7, 6): 20 x 10 over his feet. The rest spots keep the margins that
      // collidesWithList gives an entity's box: 3 px above, 2 below, 1 left, 2 right.
      Npc e = (Npc) GameScene.findById(1, GameScene.npcs);
      int top = e.y - e.height, bottom = e.y, left = e.x - e.width / 2, right = e.x + e.width / 2;
      String got = walkTo(e.x, top - 22, Play.DOWN, top - 3, null) + " "
            + walkTo(e.x, bottom + 28, Play.UP, bottom + 2, null) + " "
            + walkTo(left - 40, e.y, Play.RIGHT, left - 1, null) + " "
            + walkTo(right + 24, e.y, Play.LEFT, right + 2, null);
      String want = (top - 3) + " " + (bottom + 2) + " " + (left - 1) + " " + (right + 2);
      Play.check(got.equals(want), "the hero's edges stopped at " + got + " (bottom, top, right, left), not " + want);
   }

   public static void neverStepsIntoAnNpc() {
      village();
      // Starts from which a 6 px step (tried as 4 + 2) crosses the elder's top or bottom edge in one frame.
      Npc e = (Npc) GameScene.findById(1, GameScene.npcs);
      inside = null;
      walkTo(e.x, e.y - e.height - 22, Play.DOWN, e.y - e.height - 3, e);
      String down = inside;
      inside = null;
      walkTo(e.x, e.y + 32, Play.UP, e.y + 2, e);
      Play.check(down == null && inside == null,
            "the hero stood inside the elder's box at " + down + " walking down, " + inside + " walking up");
   }

   public static void diagonalMoveKeepsTheFreeAxis() {
      village();
      // Flush against the west wall, 4 px left and 8 px down in one move, on the game thread.
      final int x = NEAR + p.width / 2, y = 10 * 16;
      final StringBuffer got = new StringBuffer();
      Play.script("@t\n move\nend\n", new Drawable() {
         public void handle(Panel s, String c) {
            p.setPosition(x, y);
            GamePanel.mapView.moveWithCollision(p, -4, 8, true);
            got.append(p.x).append(',').append(p.y);
         }
      });
      Play.waitFor("the move", 3000, new Play.Condition() {
         public boolean holds() {
            return got.length() > 0;
         }
      });
      Play.check(got.toString().equals(x + "," + (y + 8)), "from " + x + "," + y + " the move ended at " + got + ", not " + x + "," + (y + 8));
   }
}
