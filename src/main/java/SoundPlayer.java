import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one sound at a time from up to 15 stored clips, running queued commands in order; the
 * player and current index are static, so all instances share them.
 */
public final class SoundPlayer implements Runnable {
/**
 * Pause in milliseconds between command passes in the run loop.
 */
private static final int sleepMillis = 83;
    private static byte[][] soundData;
    private static byte[] soundTypes;
    private static Player player;
    private static int currentSound = -1;
    private int commandCount;
    private int[][] commands;
    private Thread thread;

    /**
     * mode and enabled are not read; each new instance replaces the static sound tables, dropping
     * any clips set earlier.
     */
    public SoundPlayer(final int mode, final boolean enabled) {
        soundData = new byte[15][];
        soundTypes = new byte[15];
        this.commands = new int[8][4];
    }
    
    /**
     * Type 0 plays as MIDI, 1 as WAV and 2 as AMR; index must be 0 to 14.
     */
    public static void setSound(final int index, final byte[] data, final byte type) {
        if (data == null || (type != 0 && type != 1 && type != 2)) {
            throw new IllegalArgumentException();
        }
        soundData[index] = data;
        soundTypes[index] = type;
    }
    
    public static boolean hasSound(final int index) {
        return soundData[index] != null;
    }
    
    /**
     * 82 is 'R' as in a RIFF/WAV header and 77 is 'M' as in a MIDI "MThd" header; any other first
     * byte counts as AMR, and an empty array throws.
     */
    public static byte detectSoundType(final byte[] data) {
        int type;
        if (data[0] == 82) {
            type = 1;
        }
        else if (data[0] == 77) {
            type = 0;
        }
        else {
            type = 2;
        }
        return (byte)type;
    }
    
    /**
     * The player is stopped only if started, but always closed and cleared; errors are swallowed,
     * and no sound is current afterwards in every path.
     */
    private static void stopPlayer() {
        if (SoundPlayer.player == null) {
            SoundPlayer.currentSound = -1;
            return;
        }
        stopIfStarted: {
            // 400 is Player.STARTED
            if (SoundPlayer.player.getState() != 400) {
                break stopIfStarted;
            }
            try {
                SoundPlayer.player.stop();
            }
            catch (Exception ex) {
                new StringBuffer().append("s stop ").append(ex.toString());
            }
        }
        try {
            SoundPlayer.player.close();
        }
        catch (Exception ex2) {
            new StringBuffer().append("s close ").append(ex2.toString());
        }
        SoundPlayer.player = null;
        SoundPlayer.currentSound = -1;
    }
    
    public final void stop() {
        stopPlayer();
    }
    
    @Override
    public final void run() {
        try {
            // The loop runs only while the thread field refers to the running thread; any
            // exception ends it.
            while (Thread.currentThread() == this.thread) {
                this.processCommands();
                Thread.sleep(sleepMillis);
            }
        }
        catch (Exception ex) {
            new StringBuffer().append("r updateImpl ").append(ex.toString());
        }
    }
    
    /**
     * With no background thread, queued commands run at once on the caller's thread.
     */
    public final void start() {
        if (this.thread == null) {
            this.processCommands();
        }
    }
    
    /**
     * Runs every queued command in order, then empties the queue; it shares the lock with the
     * queue methods, so no command is added mid-pass.
     */
    private synchronized void processCommands() {
        for (int i = 0; i < this.commandCount; ++i) {
            switch (this.commands[i][0]) {
                case 1: {
                    final int soundId = this.commands[i][1];
                    final int loops = this.commands[i][2];
                    final boolean playing = SoundPlayer.player != null && SoundPlayer.player.getState() == 400;
                    final int loopCount = loops;
                    final int currentSound = soundId;
                    // a started sound with index up to 6 is not interrupted
                    if ((playing && SoundPlayer.currentSound <= 6) || currentSound < 0) {
                        break;
                    }
                    // Any other player is closed first, so only one is ever open.
                    if (SoundPlayer.player != null) {
                        stopPlayer();
                    }
                    if (SoundPlayer.currentSound == currentSound) {
                        if (SoundPlayer.player != null) {
                            try {
                                SoundPlayer.player.setLoopCount(loopCount);
                                SoundPlayer.player.start();
                            }
                            catch (Exception ex) {
                                new StringBuffer().append("p playsame ").append(ex.toString());
                            }
                        }
                        break;
                    }
                    final int playLoops = loopCount;
                    final int soundIndex = currentSound;
                    ByteArrayInputStream byteArrayInputStream = null;
                    // A slot without data skips the command; a soundId of 15 or more throws
                    // outside the try.
                    if (SoundPlayer.soundData[soundIndex] != null) {
                        try {
                            byteArrayInputStream = new ByteArrayInputStream(SoundPlayer.soundData[soundIndex]);
                            if (SoundPlayer.soundData[soundIndex] != null) {
                                switch (SoundPlayer.soundTypes[soundIndex]) {
                                    case 0: {
                                        SoundPlayer.player = Manager.createPlayer(byteArrayInputStream, "audio/midi");
                                        break;
                                    }
                                    case 1: {
                                        SoundPlayer.player = Manager.createPlayer(byteArrayInputStream, "audio/x-wav");
                                        break;
                                    }
                                    case 2: {
                                        SoundPlayer.player = Manager.createPlayer(byteArrayInputStream, "audio/amr");
                                        break;
                                    }
                                }
                                if (SoundPlayer.player != null) {
                                    try {
                                        // Failures in realize and prefetch are swallowed so start
                                        // is still tried; a failure in setLoopCount or start falls
                                        // to the catch below.
                                        SoundPlayer.player.realize();
                                    }
                                    catch (Exception ex2) {
                                        new StringBuffer().append("c realize ").append(ex2.toString());
                                    }
                                    try {
                                        SoundPlayer.player.prefetch();
                                    }
                                    catch (Exception ex3) {
                                        new StringBuffer().append("c prefetch ").append(ex3.toString());
                                    }
                                    SoundPlayer.player.setLoopCount(playLoops);
                                    SoundPlayer.player.start();
                                }
                                byteArrayInputStream.close();
                            }
                            // The sound becomes current only after its player was created and
                            // started.
                            SoundPlayer.currentSound = soundIndex;
                        }
                        catch (Exception ex4) {
                            // No sound is current, so the next request for this index builds a new
                            // player.
                            SoundPlayer.currentSound = -1;
                            try {
                                byteArrayInputStream.close();
                            }
                            catch (IOException ex5) {
                                ex5.printStackTrace();
                            }
                            new StringBuffer().append("c create ").append(ex4.toString());
                            ex4.printStackTrace();
                        }
                        break;
                    }
                    else
                        break;
                }
                case 2: {
                    stopPlayer();
                    break;
                }
            }
        }
        // Skipped commands are dropped too, not kept for the next pass.
        this.commandCount = 0;
    }
    
    /**
     * The queue holds at most 8 commands per pass; more are dropped silently.
     */
    public final synchronized void queuePlay(final int soundId, final int loopCount, final boolean force) {
        if (this.commandCount >= 8) {
            return;
        }
        final int commandCount = this.commandCount;
        ++this.commandCount;
        this.commands[commandCount][0] = 1;
        this.commands[commandCount][1] = soundId;
        this.commands[commandCount][2] = loopCount;
        this.commands[commandCount][3] = 0;
    }
    
    public final synchronized void queueStop() {
        if (this.commandCount >= 8) {
            return;
        }
        // Only the type field is written, since a stop command reads nothing else.
        this.commands[this.commandCount++][0] = 2;
    }
}
