import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/** Exit from the menu, and progress saved and loaded across a restart of the emulator, with file RMS. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveRestartTest {
    /**
     * Both tests share this folder as the file RMS home; b_restart reads the record that
     * a_exitFromMenu writes there.
     */
    static final File HOME = new File("target/rms-home");

    @Rule
    public Timeout limit = Timeout.seconds(90);

    /** First run in German, metric off, the points cheat; exit through the menu saves the record and ends the game. */
    @Test
    public void a_exitFromMenu() throws Exception {
        // Starting from an empty folder means the first boot finds no saved record.
        delete(HOME);
        // This has to be set before the emulator boots, so that the file RMS writes under HOME.
        // The child JVM in b_restart gets the same path.
        System.setProperty("user.home", HOME.getAbsolutePath());
        Game.bootToMenu(1, "--rms", "file");
        assertTrue("German defaults to metric", GameScreen.metric);
        int[] cheat = {Game.UP, 49, Game.RIGHT, Game.DOWN, 51};
        for (int k : cheat) {
            Game.key(k);
        }
        assertEquals(99999999, GameScreen.totalScore);
        Game.menuItem(5);
        Game.await(17, 3000);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.key(Game.RSOFT);
        Game.awaitMenu();
        Game.menuItem(9);
        Game.await(16, 3000);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.await(-1, 10000);
        assertTrue(Game.seen.toString(), Game.seen.toString().endsWith(" 15 16 0 -1"));
        // The saved score is a 32-bit value read at byte offset 55 of the 291-byte record.
        byte[] r = Game.record();
        assertEquals(291, r.length);
        assertEquals(1, r[1]);
        assertEquals("metric off", 0, r[2]);
        assertEquals(99999999, Game.int32(r, 55));
    }

    /** A new emulator on the same RMS skips the language question and has the language, units and points back. */
    @Test
    public void b_restart() throws Exception {
        // A separate JVM starts every static field (GameScreen, Game.seen) from scratch, so only
        // what was saved in the RMS can carry over.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + HOME.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), "SaveRestartTest");
        // Merging stderr into stdout and reading to end of stream before waitFor keeps a full pipe
        // from blocking the child.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line, result = null;
        while ((line = in.readLine()) != null) {
            // Only the last RESULT line is kept; if none arrives, result stays null and the
            // assertion fails.
            if (line.startsWith("RESULT")) {
                result = line;
            }
        }
        p.waitFor();
        assertEquals("RESULT 1 0b false 99999999 30 states 1 2 10 13", result);
    }

    /** The restarted game (the child JVM): boots to the sound question and reports what it loaded. */
    public static void main(String[] a) throws Exception {
        Game.start("--rms", "file");
        Game.await(13, 30000);
        System.out.println("RESULT " + GameScreen.language + " " + new String(RandomUtil.getText(0)) + " " + GameScreen.metric + " " + GameScreen.totalScore + " "
                + GameScreen.level + " states" + Game.seen.toString().replaceFirst("^ 0", ""));
        // Ends the child JVM even if emulator threads are still running, which lets the parent's
        // read loop reach end of stream.
        System.exit(0);
    }

    /**
     * Recursive delete. listFiles gives null for a plain file or a missing path, so the loop is
     * skipped; failed deletes are ignored.
     */
    static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }
}
