/**
 * Shared constants: a 512 buffer size and a default limit equal to GameConstants.flagBase.
 */
interface BufferLimits {
   int bufferSize = 512;
   int defaultLimit = GameConstants.flagBase;
}
