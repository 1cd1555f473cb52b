/**
 * Buffer limit 768 and heap limit 6144, as constants and as matching static methods.
 */
interface BufferSizes {
   int MAX_BUFFER = 768;
   int MAX_HEAP = 6144;

   static int maxBuffer() {
      return 768;
   }

   static int maxHeap() {
      return 6144;
   }
}
