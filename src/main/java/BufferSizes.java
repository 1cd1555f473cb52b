/**
 * Fixed buffer sizes in bytes or elements, returned as constants.
 */
interface BufferSizes {
   int MAX_BUFFER = maxBuffer();
   int MAX_HEAP = maxHeap();

   static int maxBuffer() {
      return 768;
   }

   static int maxHeap() {
      return 6144;
   }
}
