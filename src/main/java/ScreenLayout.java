/**
 * Two screen heights, 570 and 600, computed once when the interface initializes by calling its own
 * static methods.
 */
interface ScreenLayout {
   /**
    * Takes the value from topHeight, which is 570 whatever the tables inside it hold.
    */
   int TOP_HEIGHT = topHeight();
   int BOTTOM_HEIGHT = bottomHeight();

   static int topHeight() {
      // these tables are built but never read
      int[][] screenRects = new int[][]{{0, 0, 20, 250, 1, 0, 30}, {0, 0, 120, 213, 1, 0, 121}, {120, 47, 120, 240, 0, 0, -1}, {120, 47, 120, 240, 0, 0, -1}, {0, 0, 85, 205, 1, 1, 82}, {116, 0, 120, 215, 1, 1, 125}, {188, 0, 165, 220, 1, 1, 172}, {25, 67, 120, 230, 1, 1, 135}, {188, 67, 120, 240, 1, 1, 120}, {120, 47, 120, 190, 1, 1, 120}, {120, 47, 120, 240, 0, 0, -1}, {120, 47, 120, 240, 0, 0, -1}, {120, 47, 120, 240, 0, 0, -1}, {120, 47, 120, 240, 0, 0, -1}};
      int[][] offsets = new int[][]{{-63, 137, 20}, {-67, 145, 20}, {-47, 104, 20}, {-22, 10, 12}, {-10, 13, 11}};
      int[][] panelRects = new int[][]{{320, 150, 0, 0, -1}, {320, 155, 1, 0, 425}, {320, 95, 1, 1, 345}, {320, 95, 1, 1, 290}, {320, 140, 0, 0, -1}, {29, 210, 1, 0, 40}, {320, 140, 0, 0, -1}};
      return 570;
   }

   /**
    * Fixed at 600; it has no inputs.
    */
   static int bottomHeight() {
      return 600;
   }
}
