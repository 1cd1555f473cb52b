/**
 * Holds fixed lookup data as constants: a table of seven-value sprite rows, a table of three-value
 * hit box rows and a flat integer color palette. BUFFER_SIZE and TICK_LIMIT come from static
 * methods that return 4096 and 110. Because their initializers are method calls, Java does not
 * treat them as compile-time constants, so they are read at run time rather than copied into the
 * code that uses them.
 */
interface GameData
{
    public static final int[][] spriteTable = { { 0, 0, 20, 150, 1, 0, 30 }, { 0, 0, 80, 150, 1, 0, 121 }, { 0, 0, 86, 140, 0, 0, -1 }, { 0, 0, 86, 140, 0, 0, -1 }, { 0, 0, 40, 140, 1, 1, 38 }, { 0, 0, 100, 142, 1, 1, 100 }, { 25, 0, 120, 144, 1, 1, 127 }, { 0, 36, 54, 158, 1, 1, 48 }, { 25, 36, 117, 158, 1, 1, 117 }, { 120, 47, 120, 190, 1, 1, 120 }, { 120, 47, 120, 240, 0, 0, -1 }, { 120, 47, 120, 240, 0, 0, -1 }, { 120, 47, 120, 240, 0, 0, -1 }, { 120, 47, 120, 240, 0, 0, -1 } };
    public static final int[][] hitBoxes = { { -50, 124, 20 }, { -57, 135, 20 }, { -32, 94, 10 }, { -18, 10, 12 }, { -14, 13, 11 } };
    public static final int[] colorPalette = { 13, 204, 150, 16770651, 16770651, 16770651, 16770651, 16770651, 16759631, 16753920, 16753920, 16753920, 16759631, 16770651, 16770651, 16770651, 16770651, 16770651, 16759631, 16753920, 16753920, 16753920, 16759631, 5, 15, 160, 1485824, 7986944, 10420028, 7986944, 7986944, 7986944, 7986944, 7986944, 5620480, 1485824, 1485824, 7986944, 10420028, 7986944, 7986944, 7986944, 7986944, 7986944, 5620480, 1485824, 13, 20, 150, 10682625, 16749214, 16749214, 16749214, 15930379, 15930379, 15930379, 15930379, 10682625, 6885376, 5620480, 10420028, 10420028, 10420028, 7986944, 7986944, 7986944, 7986944, 5620480, 1485824 };
    public static final int BUFFER_SIZE = initBufferSize();
    public static final int TICK_LIMIT = initTickLimit();
    
    static int initBufferSize()
    {
        return 4096;
    }
    
    static int initTickLimit()
    {
        return 110;
    }
}
