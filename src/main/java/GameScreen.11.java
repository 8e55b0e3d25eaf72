import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static final int[] levelOrder = { 1, 5, 3, 4, 2, 6, 7 };

    static final int[] scoreThresholds = { 
        0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 
        240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 
        800000, 850000, 900000, 950000, 1000000 
    };

    static final int[] BONUS_VALUES = { 8000, 4000, 2000 };

    static final int[] PRIZE_VALUES = { 5000, 10000, 25000 };

    static final int[][] FRAME_TABLE = {
        { 0, 0, 124, 134, 2, 23 },
        { 1, 1, 132, 143, 6, -1 },
        { 2, 3, 127, 137, 3, 24 },
        { 4, 6, 125, 135, 1, 20 },
        { 3, 9, 130, 141, 9, 21 },
        { 5, 13, 126, 136, 4, 22 },
        { 6, 17, 131, 142, 5, -1 }
    };

    static final int[][] itemTable = {
        { 33, 54, 57, 1 },
        { 34, 55, 58, 10 },
        { 35, 56, 59, 17 }
    };

    static Graphics graphics = null;

    static byte[] saveRecord;

    static long frameTicks;

    static long inputTick = 0L;

    static byte flagByte;

    static boolean buttonPressed;

    static boolean flashing;

    static int frameDelta;

    static int displayMode;

    static int itemCount;

    static int[] paletteColors;

    static byte[] labelBytes;

    static int[] options;

    static byte[] settings;

    static int gameState;

    static int frameCounter;

    static boolean fastMode;

    static int cursorX;

    static int cursorY;

    static int cursorPrevX;

    static int cursorPrevY;

    static int bestScore;

    static int lastScore;

    static boolean autoShift;

    static int keystates;

    static int difficulty;

    static int flags;

    static int currentIndex;

    static int linesTotal;

    static int unlockMask;

    static int pendingCount;

    static Sprite[] sprites;

    static Sprite[] actorCache;

    static byte[] titleImage;

    static byte[] helpImage;

    static Sprite backdrop;

    // countdown until the next bubble may be spawned
    static int scrollDirection = 0;

    // slot of the next bubble to spawn
    static int moveDirection = 0;

    // remaining time during which bubbles are spawned
    static int rampTarget;

    static int[] bubbleX;

    static int[] bubbleY;

    static int[] bubbleDrift;

    static int[] bubbleSway;

    static int[] bubbleAge;

    static int[] bubbleLife;

    static int rampFrom;

    static int rampTo;

    static int bubbleRise;

    static int frameIndex;

    static int trailX;

    static int trailCount;

    static int[] letterIndex;

    private static void initTrail() {
        frameIndex = 0;

        letterIndex = new int[4];
        trailCount = 7;
        sprites[38].getBounds(letterIndex, FRAME_TABLE[frameIndex][4], 0, 0, 0);
        // The trail starts one letter width to the left, so the first letter enters from off
        // screen.
        trailX = letterIndex[0] - letterIndex[2];
    }

    private static void updateBubbles(int cc) {
        if (rampTarget > 0) {
            scrollDirection -= cc;
            rampTarget -= cc;
            // A slot is reused only once its bubble has passed rampTo, so a live bubble is never
            // restarted; if the next slot is still live, the countdown stays expired and the spawn
            // is retried on later calls.
            if (scrollDirection <= 0 && bubbleY[moveDirection] >= rampTo) {
                bubbleX[moveDirection] = RandomUtil.randomBetween(0, 240);
                bubbleY[moveDirection] = rampFrom;
                bubbleAge[moveDirection] = 0;
                scrollDirection = 819;
                // Slots are taken round-robin over the 26 bubbles.
                moveDirection = (moveDirection + 1) % 26;
            }
        }

        for (int i = 0; i < 26; ++i) {
            if (bubbleY[i] < rampTo) {
                bubbleAge[i] += cc;
                if (bubbleAge[i] > bubbleLife[i]) {
                    bubbleX[i] += bubbleDrift[i];
                    // At the end of each life the bubble banks its drift and rise, so the next
                    // life starts from the spot where drawing left it instead of snapping back.
                    bubbleY[i] += bubbleRise * bubbleLife[i] >> 12;
                    bubbleLife[i] = RandomUtil.randomBetween(4096, 12288);
                    bubbleAge[i] = 0;
                    bubbleDrift[i] = RandomUtil.randomBetween(24, 120);
                    // Clearing the low bit keeps the drift even, as for a random 51 becoming 50.
                    bubbleDrift[i] &= -2;
                    bubbleSway[i] = RandomUtil.randomBetween(19, 42);
                    // Bubbles on the right half of the 240-wide screen drift left, which keeps
                    // them heading toward the middle.
                    if (bubbleX[i] > 120) {
                        bubbleDrift[i] = -bubbleDrift[i];
                    }
                }
            }
        }
    }

    private static void drawBubbles() {
        setClipRect(0, rampFrom, 240, rampTo - rampFrom);
        for (int i = 0; i < 26; ++i) {
            if (bubbleY[i] < rampTo) {
                // phase of the current sway cycle, in 12-bit fixed point
                int t = (bubbleAge[i] << 12) / bubbleLife[i] * 1024 >> 12;

                // (4096 - sin) >> 1 runs from 0 to 4096 in 12-bit fixed point, so the sideways
                // offset eases between 0 and the full drift; a drift of 120 moves the bubble up to
                // 120 pixels.
                int x = bubbleX[i] + ((4096 - RandomUtil.sineTable[t & 2047] >> 1) * bubbleDrift[i] >> 12);
                int y = bubbleY[i] + (RandomUtil.sineTable[512 - t & 2047] * Math.abs(bubbleSway[i]) >> 12)
                        + (bubbleRise * bubbleAge[i] >> 12);
                int n = bubbleAge[i];
                // Bubbles drifting right count the frame value from the end of their life, so
                // their animation runs in reverse.
                if (bubbleDrift[i] > 0) {
                    n = bubbleLife[i] - n;
                }
                Car.drawFrame(sprites[40], 0, x, y, n, bubbleLife[i]);
            }
        }
    }

    private static void advanceTrail(int cb) {
        // Steps larger than 819 ticks (about 0.2 in 12-bit units) are dropped whole, so a long
        // stall does not throw the trail forward.
        if (cb > 819) {
            return;
        }
        // The trail moves 30 pixels per 4096 ticks; a step of 819 moves it 5 pixels.
        trailX += 30 * cb >> 12;
        if (trailX > 10) {
            frameIndex--;
            if (frameIndex < 0) {
                // Frames are used cyclically over the 7 rows of FRAME_TABLE.
                frameIndex += 7;
            }
            sprites[38].getBounds(letterIndex, FRAME_TABLE[frameIndex][4], 0, 0, 0);
            // Shifting back by the new letter's width plus the 10-pixel gap puts that letter at
            // the left edge, keeping the others where they were.
            trailX -= letterIndex[2] - letterIndex[0] + 10;
            if (trailCount < 7) {
                ++trailCount;
            }
        }
    }

    private static void drawTrail() {
        int currentFrameIndex = frameIndex;
        // Letters are drawn only until they pass the right edge at 240.
        for (int dx = trailX, i = trailCount; i > 0 && dx < 240; --i) {
            int fi = FRAME_TABLE[currentFrameIndex][4];
            sprites[38].getBounds(letterIndex, fi, 0, 0, 0);
            sprites[38].paint(graphics, fi, dx - letterIndex[0], 266, 0);
            dx += letterIndex[2] - letterIndex[0] + 10;
            currentFrameIndex = (currentFrameIndex + 1) % 7;
        }
    }

    private static boolean runMenuFrame(int id) {
        boolean keyClaimed = true;

        // The full menu backdrop is drawn once into the back buffer after a key press; later
        // frames only redraw the cursor and the trail over it.
        if (buttonPressed) {
            options[id] = 0;
            buttonPressed = false;
            swapToBackBuffer();
            setClipRect(0, 0, 240, 298);
            setCursor(110, 158 + options[id] * 24);
            drawBackdrop(true);

            drawResourceText(110, 0, 65, 95, 6);
            drawResourceText(108, 0, 110, 158, 6);
            drawResourceText(109, 0, 110, 182, 6);

            drawLaneBanner(113, false);
            drawLaneBanner(115, true);

            restoreScreen();
            setClipRect(0, 0, 240, 298);
        }

        setLastCursor(110, 158 + options[id] * 24);
        drawBackdropImage();
        drawOverlayIcon(cursorX, cursorY, true, 0);
        advanceTrail(frameDelta);
        drawTrail();

        // A negative value in saveRecord[14] locks the selection to the first option and claims
        // the key.
        if (saveRecord[14] < 0) {
            options[id] = 0;
            keyClaimed = true;
        } else {
            keyClaimed = checkMoveBlocked(id, 2, 1, 2, true);
        }
        return keyClaimed;
    }

    private static void loadBackdrop() throws Exception {
        // A negative setting falls back to the first itemTable row.
        int i = itemTable[settings[4] >= 0 ? settings[4] : 0][0];
        backdrop = (sprites != null && sprites[i] != null) ? sprites[i] : loadSprite(i, true, 0, -1);
    }

    private static void drawIntro() {
        setClipRect(0, 0, 240, 298);
        graphics.setColor(0);
        fillClippedRect(0, 0, 240, 298);
        backdrop.paint(graphics, 0, 0, 198, 0);
        if (helpImage != null) {
            actorCache[1].offset = 0;
            drawTextAlt(helpImage, 1, 238, 149, 10);
        }
        drawSlider(120, 70);
    }

    private static void drawPause() {
        setClipRect(0, 0, 240, 298);
        drawBackdrop(false);
        backdrop.paint(graphics, 0, 0, 198, 0);
        actorCache[1].offset = 0;
        drawTextAlt(titleImage, 1, 238, 149, 10);
        drawSlider(120, 70);
    }

    private static void drawSlider(int x, int y) {
        x -= 50;
        y--;
        graphics.setColor(0);
        graphics.drawRect(x - 1, y - 1, 101, 3);
        graphics.setColor(4737096);
        fillClippedRect(x, y, 100, 2);
        actorCache[0].offset = 0;
        drawText(labelBytes, 0, x + 50, y - 1 - 2, 33);
    }

    private static void drawFillBar(int x, int y, int itemsDone, int totalItems) {
        x -= 50;
        y--;
        if (itemsDone > 0) {
            graphics.setColor(16711680);
            // The width is a share of 100 pixels; 3 of 12 items gives 25. totalItems must not be
            // zero.
            fillClippedRect(x, y, itemsDone * 100 / totalItems / 1, 2);
        }
    }

    private static void loadHelpImage() {
        helpImage = buildFrameCache(RandomUtil.seedFor(RandomUtil.randomBetween(83, 89)), 1, 170);
    }

    private static void playFrame(int mode, int ticks) {
        if (buttonPressed) {
            if (flashing) {
                startScroll(0, 298, 81920);
            }

            swapToBackBuffer();
            setClipRect(0, 0, 240, 298);
            drawBackdrop(true);
            actorCache[1].offset = 0;
            drawTextAlt(buildFrameCache(RandomUtil.seedFor(mode), 1, 210), 1, 99, 149, 3);
            restoreScreen();
            buttonPressed = false;
        }

        setClipRect(0, 0, 240, 298);
        drawBackdropImage();
        // The prompt blinks on for half of every 512-tick cycle.
        if (flagByte == 0 && (inputTick & 511L) <= 255L) {
            actorCache[1].offset = 0;
            drawResourceText(0, 1, 99, 283, 33);
        }
        drawBubbles();
        if (flagByte == 0) {
            updateBubbles(ticks);
        }
        // flagByte moves 0 to 1 once idle, 1 to 2 after the save record is synced, and then stays
        // in 2, where the label pulses.
        if (flagByte == 0) {
            if (!isIdle()) {
                return;
            }
            flagByte = 1;
        } else if (flagByte == 1) {
            syncSaveRecord(true);
            flagByte = 2;
        } else {
            pulseLabel(fastMode ? 15 : 20);
        }
    }

    private static void updateSound() {
        autoShift = displayMode != 0;
    }
}
