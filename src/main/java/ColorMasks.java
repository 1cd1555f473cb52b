/**
 * Constant mask values; W, X and Y are shifted left by 8 bits.
 */
interface ColorMasks {
   int COLOR_MASK_T = colorMaskT();
   int COLOR_MASK_U = colorMaskU();
   int COLOR_MASK_V = colorMaskV();
   int COLOR_MASK_W = colorMaskW();
   int COLOR_MASK_X = colorMaskX();
   int COLOR_MASK_Y = colorMaskY();

   static int colorMaskT() {
      return 165;
   }

   static int colorMaskU() {
      return 15360;
   }

   static int colorMaskV() {
      return 30720;
   }

   static int colorMaskW() {
      return 240 << 8;
   }

   static int colorMaskX() {
      return 255 << 8;
   }

   static int colorMaskY() {
      return 360 << 8;
   }
}
