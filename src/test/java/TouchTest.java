/*
 * Plays the game by simulated screen taps alone, from a first boot through the language and sound
 * questions, the menu, a units toggle and the start of a race, checking GameScreen fields after
 * each step. It then drags the steering slider both ways through the canvas pointer calls and
 * pauses and resumes with taps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The game played by touch alone: boot questions, menus, the soft-key corner, the steering slider, the pause icon. */
public class TouchTest {
    @Rule
    public Timeout limit = Timeout.seconds(120);

    @Test
    public void touch() throws Exception {
        Game.start();
        Game.await(9, 20000);
        Game.tap(50, 135);
        Game.await(13, 20000);
        assertEquals("second language row", 1, GameScreen.language);
        Game.tap(100, 170);
        Game.await(14, 5000);
        assertTrue("yes row", GameScreen.soundOn);
        Game.tap(120, 200);
        Game.awaitMenu();
        Game.tap(60, 165);
        Game.await(17, 3000);
        // Reading the current value first lets the assertion check a toggle, whichever default the
        // chosen language gave.
        boolean metric = GameScreen.metric;
        Game.tap(60, 155);
        assertEquals("units row", !metric, GameScreen.metric);
        Game.tap(220, 288);
        Game.awaitMenu();
        Game.tap(60, 95);
        Game.await(42, 40000);
        Car p = GameScreen.player;
        GloftASP3.canvas.pointerPressed(200, 270);
        // The pause gives the running game time to act on the press before steering is read.
        Thread.sleep(300);
        assertTrue("slider right", p.steering > 0);
        GloftASP3.canvas.pointerDragged(40, 270);
        Thread.sleep(300);
        assertTrue("slider left", p.steering < 0);
        GloftASP3.canvas.pointerReleased(40, 270);
        assertEquals("the slider re-centres", 120, GameScreen.hudX);
        Game.tap(10, 40);
        Game.await(38, 2000);
        Game.tap(100, 60);
        Game.await(42, 3000);
        // The log of visited states must end with the race, the two states of the pause, and the
        // race again.
        assertTrue(Game.seen.toString(), Game.seen.toString().endsWith(" 42 38 37 42"));
    }
}
