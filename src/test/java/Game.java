import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Runs the MIDlet in MicroEmulator's headless host in this JVM and plays it through GameScreen's key and pointer handlers. */
public class Game {
    /** Every state the game went through, in order (" 1 2 9 ..."). */
    static final StringBuffer seen = new StringBuffer();
    /**
     * MIDP key codes are the ASCII codes of the number-pad digits, so 50, 56, 52, 54 and 53 are
     * keys 2, 8, 4, 6 and 5.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LSOFT = -6, RSOFT = -7;

    /** Starts the emulator with the README's arguments (plus extra ones) and waits for the game's canvas. */
    static void start(String... extra) throws Exception {
        // This must be set before the emulator touches AWT, or a window would be opened.
        System.setProperty("java.awt.headless", "true");
        // Extra options come first so they are read before the MIDlet class name and the
        // descriptor.
        String[] base = {"--usesystemclassloader", "--resizableDevice", "240", "320", "GloftASP3",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"};
        final String[] args = new String[extra.length + base.length];
        System.arraycopy(extra, 0, args, 0, extra.length);
        System.arraycopy(base, 0, args, extra.length, base.length);
        // The emulator runs the MIDlet from its main call, so it gets its own daemon thread and
        // the JVM can still exit after the tests.
        Thread t = new Thread() {
            public void run() {
                try {
                    org.microemu.app.Headless.main(args);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        t.setDaemon(true);
        t.start();
        Thread watch = new Thread() {
            public void run() {
                // -2 is never a game state, so the first reading, even -1, is always recorded.
                int last = -2;
                while (true) {
                    int s = GameScreen.curState;
                    if (s != last) {
                        seen.append(' ').append(s);
                        last = s;
                    }
                    try {
                        // A state that lasts less than one poll can be missed, and the sequences
                        // the tests match on "seen" depend on this rate.
                        Thread.sleep(3);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        watch.setDaemon(true);
        watch.start();
        // Waits at most 200 × 50 ms = 10 s for the canvas.
        for (int i = 0; i < 200 && GloftASP3.canvas == null; i++) {
            Thread.sleep(50);
        }
        assertTrue("MIDlet started", GloftASP3.canvas != null);
    }

    /** Boots a first run (with extra emulator arguments) to the main menu: the given language row, sound off. */
    static void bootToMenu(int language, String... extra) throws Exception {
        start(extra);
        await(9, 20000);
        // Each DOWN moves one row from row 0, so "language" is the row index.
        keys(DOWN, language);
        key(FIRE);
        await(13, 20000);
        // The first row leaves sound off, while a_boot presses DOWN to turn it on.
        key(FIRE);
        await(14, 5000);
        key(FIRE);
        awaitMenu();
    }

    /** Waits until the main menu has finished sliding in and takes keys. */
    static void awaitMenu() throws Exception {
        await(15, 20000);
        long end = System.currentTimeMillis() + 5000;
        // This gives up quietly after 5 s; the extra 100 ms lets the menu take its first key.
        while (GameScreen.subState != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    /** Back to the main menu from wherever a failed test left the game: quits a race, backs out of menus. */
    static void toMenu() throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end && !(GameScreen.curState == 15 && GameScreen.subState == 1)) {
            int s = GameScreen.curState;
            // Each branch sends the key that leaves that state; states not listed are waited out.
            if (s >= 42) {
                key(LSOFT);
            } else if (s == 38) {
                keys(UP, 2);
                key(FIRE);
            } else if (s == 39 || s == 28 || s == 16) {
                key(DOWN);
                key(s == 39 ? FIRE : RSOFT);
            } else if (s == 40 || s == 30 || s == 14) {
                key(FIRE);
            } else if (s >= 16 && s <= 27 || s == 6 || s == 41) {
                key(RSOFT);
            } else {
                Thread.sleep(100);
            }
        }
        // If the 40 s ran out elsewhere, this fails with the state reached.
        awaitMenu();
    }

    /** A press and a release a few frames later, as a player does; the game acts on the release. */
    static void key(int code) throws Exception {
        GloftASP3.canvas.keyPressed(code);
        Thread.sleep(120);
        GloftASP3.canvas.keyReleased(code);
        // The pause after release lets a frame act on the key before the next one comes.
        Thread.sleep(200);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** The game's one save record, read through MIDP's record store API. */
    static byte[] record() throws Exception {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        // Exactly one store must exist, and its first record is taken as the save.
        assertTrue("one record store", names != null && names.length == 1);
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(names[0], false);
        try {
            return rs.enumerateRecords(null, null, false).nextRecord();
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * This reads big-endian; the "& 255" stops sign extension. For example, 00 00 C3 50 gives
     * 50000.
     */
    static int int32(byte[] b, int at) {
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
    }

    static void tap(int x, int y) throws Exception {
        GloftASP3.canvas.pointerPressed(x, y);
        Thread.sleep(100);
        GloftASP3.canvas.pointerReleased(x, y);
        Thread.sleep(250);
    }

    static void await(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Only the state at each 20 ms poll is seen, so a state passed through quickly can be
        // missed and reported as not reached.
        while (GameScreen.curState != state) {
            if (System.currentTimeMillis() > end) {
                fail("state " + state + " not reached; state " + GameScreen.curState + " sub " + GameScreen.subState);
            }
            Thread.sleep(20);
        }
        // This gives the new screen time to take keys.
        Thread.sleep(150);
    }

    /** The main menu item whose text id is textId: moves the cursor there and selects it. */
    static void menuItem(int textId) throws Exception {
        int[] menu = GameScreen.shortMenu ? GameScreen.MAIN_MENU_SHORT : GameScreen.MAIN_MENU_FULL;
        int row = 0;
        // textId must be in the active menu, or the search runs past its end.
        while (menu[row] != textId) {
            row++;
        }
        // The cursor wraps, so eight DOWN presses reach any row of a menu of up to eight rows.
        for (int i = 0; i < 8 && GameScreen.selection[0] != row; i++) {
            key(DOWN);
        }
        assertTrue("main menu row " + row + ", state " + GameScreen.curState, GameScreen.selection[0] == row);
        key(FIRE);
    }
}
