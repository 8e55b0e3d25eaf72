import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's helper: data packs, images, text, sound, random numbers and the sine table.
 *
 * Pack container (big-endian): a pack is the resource "/1" .. "/7" in the jar;
 *   u16 N; N+1 x u32 offsets, relative to the first byte after the offset table; then the data.
 *   Entry i is the bytes [off[i], off[i+1]). Images are PNG bytes, sounds MIDI bytes (audio/midi).
 * One pack is open at a time; it is read into memory, so entries can be read in any order.
 * Text banks (pack "/3"): bank b in language l is entry 6*b + l (the language-neutral bank is read
 *   as language 0); an entry is u16 n, then n x {u16 len, len bytes}; string id = its index.
 * Pack "/1" entry 0 is the sine table: 2048 x s16, 4096 = 1.0.
 * Sound: one Player per channel (the game only uses channel 0); soundState[ch] is the id of the
 * sound last queued or played there (-1 none). A channel level of 0 (sound off) plays nothing.
 */
public class RandomUtil {
    static short[] sinTable = new short[2048];
    static int[] soundState = {-1};

    private static byte[] pack;
    private static int[] offsets;
    private static int pos;
    private static byte[][] strings;
    private static byte[][] sounds;
    private static Player[] players = new Player[1];
    private static boolean[] paused = new boolean[1];
    private static int[] levels = new int[1];
    private static Random rnd = new Random();

    // Closes the open pack, if any, and reads pack name ("/1" .. "/7") into memory.
    static void openPack(String name) throws IOException {
        closePack();
        // DataInputStream reads big-endian, matching the pack layout.
        DataInputStream in = new DataInputStream(RandomUtil.class.getResourceAsStream(name));
        int n = in.readUnsignedShort();
        offsets = new int[n + 1];
        for (int i = 0; i <= n; i++) {
            offsets[i] = in.readInt();
        }
        // Offsets count from the first byte after the table, so offsets[n] is the data size and
        // every offset indexes pack directly.
        pack = new byte[offsets[n]];
        in.readFully(pack);
        in.close();
    }

    static void closePack() {
        pack = null;
        offsets = null;
    }

    // Puts the read cursor at the first byte of entry e of the open pack.
    static void seekEntry(int e) {
        pos = offsets[e];
    }

    static int readUnsignedByte() {
        return pack[pos++] & 0xff;
    }

    // Signed 16 bits, big-endian.
    static int readShort() {
        // The low byte is masked so its sign does not spread into the high bits; the cast then
        // sign-extends, e.g. bytes 0xFF 0x80 give -128.
        int v = (short) (pack[pos] << 8 | pack[pos + 1] & 0xff);
        pos += 2;
        return v;
    }

    static void skip(int n) {
        pos += n;
    }

    static void readBytes(byte[] dst, int off, int len) {
        System.arraycopy(pack, pos, dst, off, len);
        pos += len;
    }

    // A copy of the whole entry e.
    static byte[] readResource(int e) {
        byte[] b = new byte[offsets[e + 1] - offsets[e]];
        System.arraycopy(pack, offsets[e], b, 0, b.length);
        return b;
    }

    static Image loadImage(int e) {
        return Image.createImage(pack, offsets[e], offsets[e + 1] - offsets[e]);
    }

    // Fills sinTable from entry e (big-endian s16): count values from index first; -1 means
    // from the start / to the end of the table.
    static void loadSineTable(int e, int first, int count) {
        if (first < 0) {
            first = 0;
        }
        if (count < 0) {
            // With first 0 and count -1 all 2048 values are read; with first 100 it is 1948.
            count = sinTable.length - first;
        }
        seekEntry(e);
        // Two bytes per value, so this lands on value first.
        skip(2 * first);
        while (count-- > 0) {
            sinTable[first++] = (short) readShort();
        }
    }

    // Makes text bank `bank` in `language` (entry 6*bank + language of pack "/3") current.
    static void loadStrings(int bank, int language) {
        // Six entries per bank, one per language: bank 2 in language 3 is entry 15.
        seekEntry(6 * bank + language);
        strings = new byte[readShort()][];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = new byte[readShort()];
            readBytes(strings[i], 0, strings[i].length);
        }
    }

    // The language-neutral bank.
    static void loadStrings(int bank) {
        loadStrings(bank, 0);
    }

    // String id of the current bank: shared, never changed, exactly as long as the string.
    static byte[] getText(int id) {
        return strings[id];
    }

    // Sets up the sound slots for `count` sound ids and the starting level of every channel.
    static void configure(int count, int level) {
        sounds = new byte[count][];
        for (int ch = 0; ch < levels.length; ch++) {
            levels[ch] = level;
        }
    }

    // Keeps the bytes of sound id (entry id of the open pack "/6").
    static void loadSound(int id) {
        // The entry index is the sound id, so pack "/6" must be the open pack.
        sounds[id] = readResource(id);
    }

    static void unloadSound(int id) {
        sounds[id] = null;
    }

    // Closes every player and drops every loaded sound.
    static void releaseSounds() {
        // Players are closed before their sound bytes are dropped.
        initSound();
        for (int id = 0; id < sounds.length; id++) {
            sounds[id] = null;
        }
    }

    // Closes every channel's player: the sound side back to its starting state.
    static void initSound() {
        for (int ch = 0; ch < players.length; ch++) {
            closePlayer(ch);
        }
    }

    // Applies the sound option to channel ch: level 0 is off (the channel is closed), otherwise
    // the volume (0..100) of this and later players.
    static void setSoundLevel(int ch, int level) {
        levels[ch] = level;
        if (level == 0) {
            closePlayer(ch);
        } else if (players[ch] != null) {
            setLevel(players[ch], level);
        }
    }

    // Replaces channel ch's player with a prefetched, not started one for sound id. Without
    // sound (option off, no device, bad data) the channel stays empty.
    static void queueSound(int id, int ch) {
        closePlayer(ch);
        // Recorded even with sound off, so it always names the last requested id.
        soundState[ch] = id;
        if (levels[ch] == 0) {
            return;
        }
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
            // A player that could not open its device is closed from the start.
            if (p.getState() == Player.CLOSED) {
                return;
            }
            // Realizing and prefetching here keeps that delay out of playSound; the volume is set
            // once the player is realized.
            p.realize();
            p.prefetch();
            setLevel(p, levels[ch]);
            players[ch] = p;
        } catch (Exception e) {
        }
    }

    // Starts sound id on channel ch (loop 0 = repeat until stopped, n = play n times), using the
    // queued player when it holds id. False only when a player failed to start; with nothing
    // to play (sound off, no device) it is true.
    static boolean playSound(int id, int ch, int loop) {
        Player p = players[ch];
        // A started player that was stopped is back in PREFETCHED, so replaying the same id reuses
        // it instead of building a new one.
        if (p == null || soundState[ch] != id || p.getState() != Player.PREFETCHED) {
            queueSound(id, ch);
            p = players[ch];
        }
        if (p == null) {
            return true;
        }
        try {
            // MMAPI takes -1 for endless looping and rejects 0.
            p.setLoopCount(loop == 0 ? -1 : loop);
            // Rewinds, so a reused player starts from the beginning.
            p.setMediaTime(0);
            p.start();
            return true;
        } catch (Exception e) {
            closePlayer(ch);
            return false;
        }
    }

    static boolean isPlaying(int ch) {
        return players[ch] != null && players[ch].getState() == Player.STARTED;
    }

    // Stops channel ch; the player stays for playSound or closePlayer.
    static void stopSound(int ch) {
        // Cleared so an explicit stop is not undone by a later resumeSound.
        paused[ch] = false;
        if (players[ch] != null) {
            try {
                players[ch].stop();
            } catch (Exception e) {
            }
        }
    }

    // Pauses what channel ch plays (the media time is kept) until resumeSound(ch).
    static void pauseSound(int ch) {
        stopSound(ch);
        // Marked paused only when a player exists, so resumeSound never starts a null player.
        paused[ch] = players[ch] != null;
    }

    // Resumes what pauseSound(ch) paused; nothing when nothing is paused.
    static void resumeSound(int ch) {
        if (paused[ch]) {
            paused[ch] = false;
            try {
                players[ch].start();
            } catch (Exception e) {
            }
        }
    }

    static void closePlayer(int ch) {
        paused[ch] = false;
        if (players[ch] != null) {
            players[ch].close();
            // Cleared so isPlaying and playSound see an empty channel.
            players[ch] = null;
        }
    }

    private static void setLevel(Player p, int level) {
        VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(level);
        }
    }

    // min <= r < max.
    static int random(int min, int max) {
        // max must exceed min or nextInt throws; random(3, 7) gives 3..6.
        return min + rnd.nextInt(max - min);
    }

    // a / b in fixed point with 4096 = 1.0.
    static int toFixed(int a, int b) {
        // toFixed(1, 2) = 2048. a must stay within about plus or minus 2^19 or the shift
        // overflows; b = 0 throws.
        return (a << 12) / b;
    }
}
