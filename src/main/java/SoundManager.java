/*
 * Keeps up to fifteen sound clips in memory and plays one at a time. loadSounds must run first:
 * between beginLoad and endLoad it reads each slot's bytes, tags the slot with a MIME type taken
 * from the first byte, and wraps the bytes in a stream. playSound builds a new Player from a
 * slot's stream only when no clip is still playing. stopSound releases the single shared Player.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager
{
    /**
     * Indexed by sound slot. A slot whose data is empty keeps a null stream, and playSound returns
     * at once for it.
     */
    private static ByteArrayInputStream[] sampleStreams;
    private static Player player;
    private static String[] mimeTypes;
    
    static
    {
        SoundManager.sampleStreams = new ByteArrayInputStream[15];
        SoundManager.player = null;
        SoundManager.mimeTypes = new String[15];
    }
    
    static void loadSounds(final String s)
    {
        GameCanvas.beginLoad(s);
        for (int i = 0; i < 15; ++i)
        {
            final byte[] soundData;
            if ((soundData = GameCanvas.readSoundData(i)).length != 0)
            {
                // 'R' starts a RIFF/WAV file, 'M' starts a MIDI file
                if (soundData[0] == 82)
                {
                    SoundManager.mimeTypes[i] = "audio/x-wav";
                }
                else if (soundData[0] == 77)
                {
                    // If the first byte matches neither type, the MIME type stays null and
                    // createPlayer receives null for that slot.
                    SoundManager.mimeTypes[i] = "audio/midi";
                }
                SoundManager.sampleStreams[i] = new ByteArrayInputStream(soundData);
            }
        }
        GameCanvas.endLoad();
    }
    
    static void playSound(final int n, final boolean b)
    {
        try
        {
            if (SoundManager.sampleStreams[n] == null)
            {
                return;
            }
            // 400 is Player.STARTED: do not interrupt a sound that is still playing
            if (SoundManager.player != null)
            {
                if (SoundManager.player.getState() == 400)
                {
                    return;
                }
            }
            stopSound();
            // Rewinds the stream to its start so an earlier Player reading the same bytes does not
            // leave it at the end.
            SoundManager.sampleStreams[n].reset();
            SoundManager.player = Manager.createPlayer(SoundManager.sampleStreams[n], SoundManager.mimeTypes[n]);
            SoundManager.player.setLoopCount(1);
            SoundManager.player.start();
        }
        catch (Exception ex)
        {}
    }
    
    static void stopSound()
    {
        try
        {
            if (SoundManager.player != null)
            {
                SoundManager.player.stop();
                SoundManager.player.close();
                // Cleared so the next playSound finds no player and skips the still-playing check.
                SoundManager.player = null;
            }
        }
        catch (Exception ex)
        {}
    }
}
