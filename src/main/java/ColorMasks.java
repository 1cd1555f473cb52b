/**
 * Constant mask values; W, X and Y are shifted left by 8 bits. They are plain constants: a MIDP
 * device has no static interface methods, and the host's class rewriting breaks calls to them.
 */
interface ColorMasks {
   int COLOR_MASK_T = 165;
   int COLOR_MASK_U = 15360;
   int COLOR_MASK_V = 30720;
   int COLOR_MASK_W = 240 << 8;
   int COLOR_MASK_X = 255 << 8;
   int COLOR_MASK_Y = 360 << 8;
}
