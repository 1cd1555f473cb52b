/**
 * Five integer band boundaries, in ascending order from 15360 up to 92160.
 */
interface ColorBands {
   int bandLowStart = 15360;
   int bandLowEnd = 30720;
   int bandMidStart = 61440;
   int bandMidEnd = 65280;
   int bandHighEnd = 92160;
}
