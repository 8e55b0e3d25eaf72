import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/** Quick race, career, bet race, driving, results, pause and exit from pause, and the race rules: movement along the track, position, win rules per mode. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceJobsTest {
    /**
     * Races take longer, so each test gets 90 s.
     */
    @Rule
    public Timeout limit = Timeout.seconds(90);

    @BeforeClass
    public static void boot() throws Exception {
        // Language row 0, sound off.
        Game.bootToMenu(0);
        // the game's own cheat sequence (up, 1, right, down): in a race, key 3 then wins it
        Game.key(Game.UP);
        // 49 is the key code of key 1.
        Game.key(49);
        Game.key(Game.RIGHT);
        Game.key(Game.DOWN);
        assertTrue(GameScreen.cheatsEnabled);
    }

    /** Tests b-e play on in the race the one before left running; after a failure they start a new quick race. */
    static void quickRace() throws Exception {
        if (GameScreen.curState < 42) {
            Game.toMenu();
            Game.menuItem(1);
        }
        Game.await(42, 40000);
    }

    static int distance(Car c) {
        // A segment is 1024 offset units, and lap 1 starts at 0. For example, lap 2 of 50
        // segments, segment 3, offset 100 gives (50 + 3) × 1024 + 100 = 54372.
        return ((c.lap - 1) * GameScreen.segmentCount + c.segment) * 1024 + c.segmentOffset;
    }

    /** Quick race from the menu: setup, loading, countdown, driving, on a race 0 (mode 0) of an unlocked track. */
    @Test
    public void a_quickRace() throws Exception {
        Game.menuItem(1);
        Game.await(42, 40000);
        // The sequence goes menu, setup, loading and countdown, then driving (42).
        assertTrue(Game.seen.toString(), Game.seen.toString().endsWith(" 15 33 34 11 35 45 42"));
        assertTrue(GameScreen.quickRace);
        assertEquals("race 0 of a track is a position race", 0, GameScreen.gameMode);
        assertEquals(3, GameScreen.totalLaps);
    }

    /** The car drives itself and keeps its speed while it steers; DOWN brakes; FIRE burns the boost gauge; the engine stops at top speed; a crash respawns the car on the track. */
    @Test
    public void b_drive() throws Exception {
        quickRace();
        Car p = GameScreen.player;
        int d = distance(p), v = p.speed, x = p.laneX;
        // Steering toward the centre keeps the car on the road.
        int key = x > 0 ? Game.LEFT : Game.RIGHT;
        GloftASP3.canvas.keyPressed(key);
        Thread.sleep(400);
        assertTrue("steers", key == Game.LEFT ? p.steering < 0 && p.laneX < x : p.steering > 0 && p.laneX > x);
        assertTrue("accelerates while steering: " + v + " " + p.speed, p.speed > v);
        // A car level of 2 or more marks boost, as the FIRE check below expects.
        assertTrue("steering burns no boost", p.level < 2);
        GloftASP3.canvas.keyReleased(key);
        assertTrue("moved", distance(p) > d);
        GloftASP3.canvas.keyPressed(Game.DOWN);
        v = p.speed;
        Thread.sleep(300);
        assertTrue("brakes: " + v + " " + p.speed, p.speed < v);
        GloftASP3.canvas.keyReleased(Game.DOWN);
        int gauge = GameScreen.boostLevel;
        GloftASP3.canvas.keyPressed(Game.FIRE);
        Thread.sleep(300);
        assertTrue("FIRE burns the gauge: " + gauge + " " + GameScreen.boostLevel, p.level >= 2 && GameScreen.boostLevel < gauge);
        GloftASP3.canvas.keyReleased(Game.FIRE);
        int top = p.gearTopSpeeds[p.gearTopSpeeds.length - 1], fastest = 0;
        // Disabling the rival and pinning the lane each frame leave nothing to slow the car for 4
        // s.
        for (int i = 0; i < 80; i++, Thread.sleep(50)) {
            GameScreen.rival.active = false;
            p.laneX = 0;
            fastest = Math.max(fastest, p.speed);
        }
        // For example, with a top speed of 800, the fastest reading must be above 400 and at most
        // 900.
        assertTrue("no faster than its top speed: " + fastest, fastest > top / 2 && fastest <= top + (top >> 3));
        GameScreen.startCrash();
        Game.await(43, 2000);
        // After the crash (43) comes 46, then driving again.
        Game.await(46, 6000);
        Game.await(42, 3000);
        assertFalse(p.crashed);
        assertTrue("back on the road", Math.abs(p.laneX) <= GameScreen.halfWidth);
    }

    /** The left soft key and an interruption pause the race; the pause menu toggles sound, shows help, resumes, restarts. */
    @Test
    public void c_pause() throws Exception {
        quickRace();
        Game.key(Game.LSOFT);
        Game.await(38, 2000);
        int back = GameScreen.returnState;
        // The pause returns to a race state (42 or above), and FIRE on its first row resumes it.
        assertTrue(back >= 42);
        Game.key(Game.FIRE);
        Game.await(back, 3000);
        Game.await(42, 8000);
        // Hiding and showing the canvas as an interruption must pause the race.
        GloftASP3.canvas.hideNotify();
        Thread.sleep(200);
        GloftASP3.canvas.showNotify();
        Game.await(38, 2000);
        boolean sound = GameScreen.soundOn;
        Game.keys(Game.DOWN, 2);
        Game.key(Game.FIRE);
        assertEquals(!sound, GameScreen.soundOn);
        Game.keys(Game.DOWN, 2);
        Game.key(Game.FIRE);
        Game.await(41, 2000);
        Game.key(Game.RSOFT);
        Game.await(38, 2000);
        Game.key(Game.RSOFT);
        Game.await(42, 8000);
        Game.key(Game.LSOFT);
        Game.await(38, 2000);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.await(39, 2000);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.await(45, 5000);
        // A restart puts the car back before the line, on lap 0.
        assertEquals("restarted at the start line", 0, GameScreen.player.lap);
        Game.await(42, 10000);
    }

    /** The car moves forward along the segments, a new lap starts at the line; the position counts the racers ahead. */
    @Test
    public void d_movementAndPosition() throws Exception {
        quickRace();
        Car p = GameScreen.player;
        int last = distance(p);
        // This stops at a crash, since a respawn may move the car back.
        for (int i = 0; i < 30 && !p.crashed; i++) {
            Thread.sleep(50);
            int d = distance(p);
            assertTrue("forward", d >= last);
            assertTrue(p.segment >= 0 && p.segment < GameScreen.segmentCount && p.segmentOffset >= 0 && p.segmentOffset < 1024);
            last = d;
        }
        assertEquals("the start line begins lap 1", 1, p.lap);
        Game.await(42, 8000);
        GameScreen.rival.active = false;
        int me = distance(p);
        for (int k = 0; k < 7; k++) {
            // 200000 units is about 195 segments, clear of any real gap; the other seven cars are
            // all set behind.
            Car.progress[k] = me - 200000;
        }
        Thread.sleep(300);
        assertEquals("all behind", 0, GameScreen.position);
        // The player has moved, so the distance is read again.
        me = distance(p);
        for (int k = 0; k < 3; k++) {
            Car.progress[k] = me + 200000;
        }
        Thread.sleep(300);
        assertEquals("three ahead", 3, GameScreen.position);
    }

    /** The win rule of each mode at the finish: its boundary case wins and the one below loses. */
    @Test
    public void e_winRules() throws Exception {
        quickRace();
        // Putting the player past the last lap makes the game judge the finish.
        GameScreen.player.lap = GameScreen.totalLaps + 1;
        int b = GameScreen.bronzeTarget;
        // Position counts racers ahead, so 2 means third: in mode 0 third wins and fourth loses.
        outcome(0, 2, 0, 0, false, true);
        outcome(0, 3, 0, 0, false, false);
        outcome(1, 0, 0, 0, false, true);
        outcome(1, 1, 0, 0, false, false);
        outcome(2, 5, b, 0, false, true);
        outcome(2, 0, b - 1, 0, false, false);
        outcome(3, 5, 0, 0, true, true);
        outcome(3, 0, 0, 0, false, false);
        outcome(4, 5, 0, b, false, true);
        outcome(4, 0, 0, b - 1, false, false);
        for (int i = 0; i < 300 && GameScreen.curState == 42; i++) {
            // The score is held below the target until the race leaves state 42, up to 15 s.
            GameScreen.raceScore = b - 1; // a bonus paid out meanwhile must not turn the loss into a win
            Thread.sleep(50);
        }
        Game.await(40, 1000);
        Game.key(Game.FIRE);
        Game.awaitMenu();
    }

    static void outcome(int mode, int position, int collected, int score, boolean hit, boolean won) throws Exception {
        GameScreen.gameMode = mode;
        GameScreen.position = position;
        GameScreen.collected = collected;
        GameScreen.raceScore = score;
        GameScreen.targetHit = hit;
        // "won" is preset to the opposite, so the check only passes if the game recomputed it.
        GameScreen.won = !won;
        Thread.sleep(200);
        assertTrue(GameScreen.raceOver);
        assertEquals("mode " + mode, won, GameScreen.won);
    }

    /** Career: track, race, car, garage, a tuning part fitted, then the race starts from the tuning ring. */
    @Test
    public void f_career() throws Exception {
        Game.toMenu();
        Game.menuItem(2);
        Game.await(20, 3000);
        Game.key(Game.FIRE);
        Game.await(21, 3000);
        Game.key(Game.FIRE);
        Game.await(22, 3000);
        Game.key(Game.FIRE);
        Game.await(26, 3000);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.await(23, 3000);
        // Part 3 is chosen, then DOWN and FIRE fit option 1.
        Game.keys(Game.RIGHT, 3);
        Game.key(Game.FIRE);
        Game.await(24, 3000);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.await(23, 3000);
        assertEquals("part 3 option 1 fitted", 1, GameScreen.carSetup[GameScreen.choices[0]][3]);
        // LEFT four times goes back to the ring entry that starts the race.
        Game.keys(Game.LEFT, 4);
        Game.key(Game.FIRE);
        Game.await(42, 40000);
        assertFalse(GameScreen.quickRace);
        assertEquals(0, GameScreen.choices[1]);
        assertEquals(0, GameScreen.choices[2]);
        Game.key(Game.LSOFT);
        Game.await(38, 2000);
        Game.keys(Game.UP, 2);
        Game.key(Game.FIRE);
        Game.await(39, 2000);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        // Quitting goes through loading (10) and state 36 to the menu or the track map.
        Game.await(10, 10000);
        while (GameScreen.curState == 10 || GameScreen.curState == 36) {
            Thread.sleep(50);
        }
        assertTrue("state " + GameScreen.curState, GameScreen.curState == 15 || GameScreen.curState == 20);
    }

    /** A bet race (mode 1): the bet is chosen, one rival, two laps; a win pays the bet and a medal by the bet. */
    @Test
    public void g_betRace() throws Exception {
        Game.toMenu();
        Game.menuItem(2);
        Game.await(20, 3000);
        Game.key(Game.FIRE);
        Game.await(21, 3000);
        // Race 1 is the bet race and opens the bet choice (27).
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        Game.await(27, 3000);
        // Bet row 2 is the highest bet.
        Game.keys(Game.DOWN, 2);
        Game.key(Game.FIRE);
        Game.await(22, 3000);
        assertEquals(2, GameScreen.choices[3]);
        Game.key(Game.FIRE);
        Game.await(26, 3000);
        Game.key(Game.FIRE);
        Game.await(42, 40000);
        assertEquals(1, GameScreen.gameMode);
        assertEquals(1, GameScreen.activeCarCount);
        assertEquals(2, GameScreen.totalLaps);
        // Key 3 wins the race with cheats enabled.
        Game.key(51);
        Game.await(36, 20000);
        assertTrue(GameScreen.won);
        assertTrue("the bet is paid", GameScreen.raceStats[16] >= 25000);
        assertEquals("gold for the highest bet", 1, GameScreen.medals[1]);
    }

    /** Results: the points are added to the total, the best score and medal of the race are kept and saved. */
    @Test
    public void h_results() throws Exception {
        // This test carries on from the race g_betRace won.
        Game.await(30, 20000);
        int score = GameScreen.raceStats[16];
        assertEquals(score, GameScreen.totalScore);
        assertEquals(score, GameScreen.bestScores[1]);
        byte[] r = Game.record();
        assertEquals(score, Game.int32(r, 55));
        // Best scores are four bytes each from byte 171, so race 1's is at 175.
        assertEquals(score, Game.int32(r, 171 + 4));
        assertEquals(1, r[267 + 1]);
        // FIRE is pressed until the results screen (30) is left, at most 30 times.
        for (int i = 0; i < 30 && GameScreen.curState == 30; i++) {
            Game.key(Game.FIRE);
        }
        assertTrue("back to the track map: " + Game.seen, Game.seen.toString().contains(" 30 20"));
        for (int i = 0; i < 3 && GameScreen.curState != 15; i++) {
            Game.key(Game.RSOFT);
        }
        Game.awaitMenu();
    }

    /** Quit the game from the pause menu; the progress is saved and the game ends. */
    @Test
    public void z_exitFromPause() throws Exception {
        Game.toMenu();
        quickRace();
        Game.key(Game.LSOFT);
        Game.await(38, 2000);
        // This test is last by name because it ends the game.
        Game.keys(Game.UP, 1);
        Game.key(Game.FIRE);
        Game.await(39, 2000);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.await(-1, 10000);
        // Quitting passes state 0 before the game ends.
        assertTrue(Game.seen.toString(), Game.seen.toString().endsWith(" 38 39 0 -1"));
    }
}
