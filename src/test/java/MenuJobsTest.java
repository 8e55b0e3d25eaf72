import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/** The menu screens and the menu graph with its locked items, on one first run of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * Each test gets 60 s.
     */
    @Rule
    public Timeout limit = Timeout.seconds(60);

    /**
     * All tests share one first run and go in name order, so a_boot must answer the first-run
     * questions before anything else.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Game.start();
    }

    @Before
    public void menu() throws Exception {
        // Only past the title screen (state 14) is there a menu to return to, so a_boot is left
        // alone while it boots.
        if (GameScreen.curState > 14) {
            Game.toMenu();
        }
    }

    /** Logo and loading, the language question on a first run, the sound question, title, menu. */
    @Test
    public void a_boot() throws Exception {
        Game.await(9, 20000);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.await(13, 20000);
        assertEquals("the chosen language", 1, GameScreen.language);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.await(14, 5000);
        assertTrue("sound on", GameScreen.soundOn);
        Game.key(Game.FIRE);
        Game.awaitMenu();
        // State 0 may be over before the watcher's first reading.
        assertTrue(Game.seen.toString(), Game.seen.toString().matches(" (0 )?1 2 9 10 13 14 15"));
        byte[] r = Game.record();
        assertEquals(33, r[0]);
        // Byte 1 of the record holds the language.
        assertEquals("language saved", 1, r[1]);
    }

    /** The cursor wraps both ways; each main-menu item opens its screen and back returns to the menu. */
    @Test
    public void b_mainMenu() throws Exception {
        // The full menu has seven rows, so UP from row 0 wraps to row 6.
        assertFalse("the portal entry is shown", GameScreen.shortMenu);
        Game.key(Game.UP);
        assertEquals(6, GameScreen.selection[0]);
        Game.key(Game.DOWN);
        assertEquals(0, GameScreen.selection[0]);
        // Each pair is a menu text id and the state it opens.
        int[][] itemToState = {{2, 20}, {5, 17}, {6, 18}, {7, 19}, {9, 16}};
        for (int[] p : itemToState) {
            Game.menuItem(p[0]);
            Game.await(p[1], 3000);
            Game.key(Game.RSOFT);
            Game.awaitMenu();
        }
    }

    /** Options toggle units and sound, reset progress (saved), and change the language through a reload. */
    @Test
    public void c_options() throws Exception {
        Game.menuItem(5);
        Game.await(17, 3000);
        boolean metric = GameScreen.metric, sound = GameScreen.soundOn;
        // Row 0 toggles sound and row 1 toggles units.
        Game.key(Game.FIRE);
        assertEquals("sound toggled", !sound, GameScreen.soundOn);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals("units toggled", !metric, GameScreen.metric);
        // These values are set directly so the reset has something to clear.
        GameScreen.totalScore = 50000;
        GameScreen.medals[3] = 1;
        Game.keys(Game.DOWN, 2);
        Game.key(Game.FIRE);
        // State 28 asks for confirmation, and DOWN then FIRE confirms it.
        Game.await(28, 3000);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.await(17, 3000);
        assertEquals(0, GameScreen.totalScore);
        assertEquals(0, GameScreen.medals[3]);
        byte[] r = Game.record();
        // The total score is stored at byte 55 and the medals from byte 267, as h_results in
        // RaceJobsTest also reads them.
        assertEquals("reset saved", 0, Game.int32(r, 55));
        assertEquals(0, r[267 + 3]);
        Game.keys(Game.DOWN, 2);
        // The language row reloads the game to the language question (state 9).
        Game.key(Game.FIRE);
        Game.await(9, 10000);
        int lang = GameScreen.language;
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.await(17, 20000);
        // Six languages; the last one wraps to 0.
        assertEquals("language changed", (lang + 1) % 6, GameScreen.language);
        // Text 0 reads "0" followed by 'a' plus the language index.
        assertEquals("its text", "0" + (char) ('a' + GameScreen.language), new String(RandomUtil.getText(0)));
        Game.key(Game.RSOFT);
        Game.awaitMenu();
    }

    /** Help pages turn with left and right, without wrapping; back returns to the menu. */
    @Test
    public void d_help() throws Exception {
        Game.menuItem(6);
        Game.await(18, 3000);
        // LEFT on page 0 stays at 0, and pressing RIGHT more times than there are pages stops at
        // the last page.
        Game.key(Game.LEFT);
        assertEquals(0, GameScreen.selection[0]);
        Game.keys(Game.RIGHT, 2);
        assertEquals(2, GameScreen.selection[0]);
        Game.keys(Game.RIGHT, GameScreen.HELP_PAGES.length);
        assertEquals(GameScreen.HELP_PAGES.length - 1, GameScreen.selection[0]);
        Game.key(Game.LEFT);
        assertEquals(GameScreen.HELP_PAGES.length - 2, GameScreen.selection[0]);
        Game.key(Game.RSOFT);
        Game.awaitMenu();
    }

    /** The credits scroll their pages with the manifest's version, and back leaves them. */
    @Test
    public void e_credits() throws Exception {
        Game.menuItem(7);
        Game.await(19, 3000);
        // This must equal the MIDlet-Version of the manifest passed as the descriptor in
        // Game.start.
        assertArrayEquals("MIDlet-Version", "1.0.0".getBytes(), GameScreen.versionText);
        int page = GameScreen.creditsPage;
        Thread.sleep(1500);
        assertTrue("scrolls", GameScreen.creditsPage > page || GameScreen.scrollPos > 0);
        Game.key(Game.RSOFT);
        Game.awaitMenu();
    }

    /** The career menu graph: track map, race list, car choice, garage, driver, and back; locked cars and drivers refuse. */
    @Test
    public void f_careerGraphAndLocks() throws Exception {
        Game.menuItem(2);
        Game.await(20, 3000);
        Game.key(Game.FIRE);
        Game.await(21, 3000);
        Game.key(Game.FIRE);
        Game.await(22, 3000);
        assertEquals(0, GameScreen.level);
        Game.key(Game.RIGHT);
        carousel();
        assertEquals(1, GameScreen.selection[0]);
        Game.key(Game.FIRE);
        assertEquals("car 1 is locked at level 0", 22, GameScreen.curState);
        // Raising the level to the car's CAR_INFO[1][1] value makes car 1 selectable.
        GameScreen.level = GameScreen.CAR_INFO[1][1];
        Game.key(Game.LEFT);
        carousel();
        Game.key(Game.RIGHT);
        carousel();
        Game.key(Game.FIRE);
        Game.await(26, 3000);
        assertEquals("car 1 chosen", 1, GameScreen.choices[0]);
        // Back to level 0 so the driver lock can be checked.
        GameScreen.level = 0;
        Game.keys(Game.DOWN, 2);
        Game.key(Game.FIRE);
        Game.await(25, 3000);
        Game.key(Game.FIRE);
        assertEquals("driver 0 is locked at level 0", 25, GameScreen.curState);
        Game.key(Game.RSOFT);
        Game.await(26, 3000);
        // Each back press goes up one screen: car, race list, track map, then menu.
        int[] back = {22, 21, 20, 15};
        for (int s : back) {
            Game.key(Game.RSOFT);
            Game.await(s, 3000);
        }
        Game.awaitMenu();
    }

    static void carousel() throws Exception {
        // Waits up to 100 × 20 ms = 2 s for the carousel to stop.
        for (int i = 0; i < 100 && GameScreen.carouselMoving; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    /** The unlock levels: a score equal to a threshold stays on the level below; above the last, level 30. */
    @Test
    public void g_levels() throws Exception {
        // levelForScore is not public, so it is reached by reflection.
        java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod("levelForScore", int.class);
        m.setAccessible(true);
        int[] t = GameScreen.LEVEL_SCORES;
        // For each threshold T at index l, T itself gives l - 1 and T + 1 gives l.
        for (int l = 1; l < t.length; l++) {
            assertEquals(l - 1, m.invoke(null, t[l]));
            assertEquals(l, m.invoke(null, t[l] + 1));
        }
        assertEquals(30, m.invoke(null, 99999999));
        assertEquals(0, m.invoke(null, 0));
    }

    /** The "more games" entry opens the portal stand-in; back returns to the menu; its link is requested and the game ends. */
    @Test
    public void z_portal() throws Exception {
        // This test is last by name because it ends the game (state -1).
        Game.menuItem(8);
        Game.await(6, 5000);
        assertTrue(Game.seen.toString(), Game.seen.toString().endsWith(" 15 3 4 6"));
        Game.key(Game.RSOFT);
        Game.awaitMenu();
        assertTrue(Game.seen.toString(), Game.seen.toString().endsWith(" 6 5 10 15"));
        Game.menuItem(8);
        Game.await(6, 5000);
        Thread.sleep(700);
        Game.key(Game.FIRE);
        // FIRE on the portal must request this link.
        assertEquals("http://127.0.0.1:8080/", Portal.linkUrl);
        Game.await(-1, 3000);
    }
}
