/**
 * Holds shared integer tables as interface fields, which Java makes implicitly public, static and
 * final, while the arrays they point to stay writable. The three arrays are plain data with no
 * code of their own, so their meaning comes only from the code that indexes them.
 */
interface GameConstants {
    /**
     * Fourteen rows of seven ints; each row whose fifth value is 0 ends in -1, and only rows 4 to
     * 9 have a sixth value of 1.
     */
    int[][] regionTable = new int[][]{
            {0, 0, 20, 250, 1, 0, 30},
            {0, 0, 120, 213, 1, 0, 121},
            {0, 0, 120, 240, 0, 0, -1},
            {0, 0, 120, 240, 0, 0, -1},
            {0, 10, 60, 182, 1, 1, 55},
            {0, 10, 170, 182, 1, 1, 170},
            {80, 10, 175, 185, 1, 1, 180},
            {0, 60, 88, 235, 1, 1, 88},
            {80, 60, 167, 235, 1, 1, 167},
            {120, 47, 120, 190, 1, 1, 120},
            {120, 47, 120, 240, 0, 0, -1},
            {120, 47, 120, 240, 0, 0, -1},
            {120, 47, 120, 240, 0, 0, -1},
            {120, 47, 120, 240, 0, 0, -1}
    };

    /**
     * Five rows of three ints; the first column is negative in every row.
     */
    int[][] offsetTable = new int[][]{
            {-63, 160, 20},
            {-67, 145, 20},
            {-47, 104, 20},
            {-22, 10, 12},
            {-10, 13, 11}
    };

    int[] colorTable = new int[]{
            21, 301, 198, 16770651, 16770651, 16770651, 16770651, 16770651, 16759631, 16753920, 16753920, 16753920,
            16759631, 16770651, 16770651, 16770651, 16770651, 16770651, 16759631, 16753920, 16753920, 16753920,
            16759631, 11, 12, 210, 1485824, 7986944, 10420028, 7986944, 7986944, 7986944, 7986944, 7986944, 5620480,
            1485824, 1485824, 7986944, 10420028, 7986944, 7986944, 7986944, 7986944, 7986944, 5620480, 1485824, 21, 25,
            198, 10682625, 16749214, 16749214, 16749214, 15930379, 15930379, 15930379, 15930379, 10682625, 6885376,
            5620480, 10420028, 10420028, 10420028, 7986944, 7986944, 7986944, 7986944, 5620480, 1485824
    };

    /**
     * Set through a method call rather than a literal, so it is not a compile-time constant: other
     * classes read it at run time, and the first read initialises the interface.
     */
    final int flagBase = initFlagBase();

    static int initFlagBase() {
        return 4096;
    }
}
