/*
 * Stand-in for the "more games" portal: a component that ships beside the game, from outside the
 * game's own code. It has only what GameScreen uses. Its screen (game state 6) is a list of
 * numbered flat boxes and a button. Fire on the list or the button sets linkUrl to the MIDlet
 * property Portal-URL (the game opens it with platformRequest and exits); the right soft key
 * (event 26) hands control back to the game. Events: 21 up, 32 down, 25 fire, 26 back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Portal {
    static final String URL_PROPERTY = "Portal-URL";
    static final int ITEMS = 6;
    static final int ROWS = 4;
    static final int LOADING_FRAMES = 10;

    static boolean extraMenuEnabled;
    static String linkUrl;
    // Touch geometry read by GameScreen: a list of 42-pixel rows from y 78 (x 21..215) and a button.
    static boolean listVisible;
    static boolean buttonVisible;
    static final int buttonX = 70;
    static final int buttonY = 252;
    static final int buttonWidth = 100;
    static final int buttonHeight = 24;
    static int selectedIndex;
    static int scrollOffset;
    // The last pointer release, written by GameScreen; -1 when none is waiting.
    static int releaseX = -1;
    static int releaseY = -1;

    private static MIDlet midlet;
    private static int loadingFrames;

    /** Called at boot and on each entry to the portal: turns the menu entry on, starts a fresh screen. */
    static void init(MIDlet owner) {
        midlet = owner;
        extraMenuEnabled = true;
        linkUrl = null;
        listVisible = false;
        buttonVisible = false;
        selectedIndex = 0;
        scrollOffset = 0;
        releaseX = -1;
        releaseY = -1;
        loadingFrames = 0;
    }

    /** The stand-in has nothing to load; it shows a filling bar for a few frames (no text). */
    static void showLoading(String text, int languageIndex) {
        loadingFrames = LOADING_FRAMES;
    }

    /** A tap on another visible row steps the selection towards it, one row a frame. */
    static int pendingEvent() {
        int row = scrollOffset + (releaseY - 78) / 42;
        if (!listVisible || releaseY < 78 || releaseX < 21 || releaseX > 215
                || row >= scrollOffset + ROWS || row >= ITEMS || row == selectedIndex) {
            releaseX = -1;
            releaseY = -1;
            return 0;
        }
        return row < selectedIndex ? 21 : 32;
    }

    /** Returns true when the game should take over again. */
    static boolean handleEvent(int event) {
        if (event == 26) {
            return true;
        }
        if (!listVisible) {
            return false;
        }
        if (event == 21 && selectedIndex > 0) {
            selectedIndex--;
        } else if (event == 32 && selectedIndex < ITEMS - 1) {
            selectedIndex++;
        } else if (event == 25) {
            linkUrl = midlet.getAppProperty(URL_PROPERTY);
        }
        if (selectedIndex < scrollOffset) {
            scrollOffset = selectedIndex;
        } else if (selectedIndex >= scrollOffset + ROWS) {
            scrollOffset = selectedIndex - ROWS + 1;
        }
        return false;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x202840);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x4060a0);
        g.fillRect(0, 0, 240, 70);
        if (loadingFrames > 0) {
            loadingFrames--;
            g.setColor(0xffffff);
            g.fillRect(40, 150, 160 - loadingFrames * 16, 12);
            return;
        }
        listVisible = true;
        buttonVisible = true;
        for (int i = 0; i < ROWS && scrollOffset + i < ITEMS; i++) {
            int item = scrollOffset + i;
            int y = 78 + i * 42;
            g.setColor(item == selectedIndex ? 0xf0c020 : 0x607090);
            g.fillRect(21, y + 2, 194, 38);
            g.setColor(0);
            g.drawString(String.valueOf(item + 1), 118, y + 12, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0x40a040);
        g.fillRect(buttonX, buttonY, buttonWidth, buttonHeight);
    }
}
