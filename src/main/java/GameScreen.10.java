import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static final int[] MENU_IDS = {
            60, 61, 62,
            65, 66, 67,
            70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81
    };
    static final int[] levelOrder = {1, 5, 3, 4, 2, 6, 7}; // 关卡顺序
    static final int[] SLOT_ORDER = {1, 7, 4, 2}; // 槽位顺序
    static final int[] BONUS_VALUES = {8000, 4000, 2000}; // 奖励值
    static final int[] PRIZE_VALUES = {5000, 10000, 25000}; // 奖品值
    static final int[][] FRAME_TABLE = { // 帧表
            {0, 0, 124, 134, 2, 23}, {1, 1, 132, 143, 6, -1},
            {2, 3, 127, 137, 3, 24}, {4, 6, 125, 135, 1, 20},
            {3, 9, 130, 141, 9, 21}, {5, 13, 126, 136, 4, 22},
            {6, 17, 131, 142, 5, -1}};
    static final int[][] SPRITE_LAYOUT = { // 精灵布局
            {0, 172, 23, 180, -110, 60},
            {1, 176, 24, 180, -80, 55},
            {2, 174, 24, 181, 9, 56},
            {3, 175, 24, 182, 13, 42},
            {4, 178, 25, 184, 45, 70},
            {5, 179, 25, 185, 90, 55}};
    static Graphics graphics = null;
    static Graphics bufferGraphics; // 缓冲图形
    static final int[] scoreThresholds = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000}; // 分数阈值
    static int delay = 100; // 延迟
    static int scrollDirection = 0; // 滚动方向
    static int moveDirection = 0; // 移动方向
    static boolean redrawNeeded; // 需要重绘
    static boolean showHint2; // 显示提示2
    static int frameDelta; // 帧差
    static int[] options; // 选项
    static boolean[] filledSlots; // 填充槽位
    static int[] flagBits; // 标志位
    static int moveResult; // 移动结果
    static int stackDepth; // 状态栈深度
    static int currentState; // 当前状态
    static long inputTick = 0L; // 输入滴答
    static int frameCounter = 0; // 帧计数器
    static int linesTotal; // 总行数
    static Image backdropImage; // 背景图像
    static Image frameImage; // 帧图像
    static Image footerImage; // 脚注图像
    static Image fontImage; // 字体图像
    static Image iconImage; // 图标图像
    static Image backgroundImage; // 背景图像
    static int[] columnHeights; // 列高度
    static boolean autoShift; // 自动
    static boolean hardMode; // 硬模式
    static int[] keyStates; // 键状态
    static byte[][] bestChoices; // 当前选项
    static byte[] currentSettings; // 当前设置
    static int[] highScores; // 最高分数
    static int tickC; // 滴答计数器
    static int lineCount; // 行数
    static int slideOffset; // 滑动偏移量
    static int selectedSlot; // 选择槽位
    static boolean reverseDirection; // 反转方向
    static int[] roadLeft; // 左侧道路
    static byte bitBuffer; // 位缓冲区
    static int drift; // 漂移
    static int cursorX; // 光标X坐标
    static int cursorY; // 光标Y坐标
    static int rampTo; // 目标值
    static int rampFrom; // 起始值
    static int rampTarget; // 当前值
    static int bubbleRise; // 气泡上升值
    static int[] bubbleY; // 气泡Y坐标
    static int[] rowOrder; // 行顺序
    static byte[] dataBuffer; // 数据缓冲区
    static long lastFrameTime = -1L;
    static int elapsedTicks;
    static byte screenState;
    static Graphics savedScreen = null;
    static int menuIndex;
    static int menuOffset;
    static byte[] saveData;
    static int gameMode;
    static boolean raceFinished;
    static boolean resultsShown;
    static int[] raceStats;
    static int trackIndex;
    static int[][] itemColors;
    static byte[] innerLevels;
    static short[][] itemCosts;
    static byte[] decodeBuffer;
    static byte[] bonusFlags;
    static int shakeX;
    static int shakeY;
    static int shakeTime;
    static int[] levelOf;
    static int currentIndex;
    static byte[] activeFlags;
    static int respawnTimer;
    static int score;
    static int speedFactor;
    static int checkpointTimer;
    static int checkpointIndex;
    static long raceTime;
    static int hudValue;
    static int hudFactor;
    static int hudFactorTarget;
    static int hudFactorPrev;
    static int hudOffset;
    static int hudScale;
    static int displayedPosition;
    static int hudZoom;
    static int eventCount;
    static boolean eventActive;
    static Sprite[] sprites;
    static int eventIndex;
    static int eventTarget;
    static int eventSource;
    static int eventTimer;
    static int[] eventValues;
    static int messageId;
    static int messageTimer;
    static int messageY;
    static Sprite[] actorCache;
    static int crashTimer;
    static int spinTimer;
    static int spinAngle;
    static boolean spinning;
    static int cameraHeight;
    static int cameraDepth;
    static int cameraShake;
    static int cameraTurn;
    static int cameraPitch;
    static int cameraSegment;
    static int cameraOffset;
    static int cameraX;
    static int cameraDx;
    static int cameraDrift;
    static int roadCurve;
    static int roadHill;
    static int skyScroll;
    static int horizonY;
    static int skyOffsetX;
    static int skyBaseX;
    static int skyX;
    static int hillsOffsetX;
    static int hillsBaseX;
    static int hillsX;
    static int hitCount;
    static int segmentCount;
    static int carCount;
    static boolean effectsEnabled;
    static int difficulty;
    static Car playerCar;
    static Car ghostCar;
    static boolean effectsActive;
    static int fuelLevel;
    static Car trafficCar;
    static Car bonusCar;
    static Car pickupCar;
    static Car markerCar;
    static Car[] extraCars;
    static int activeCarCount;
    static int boostCount;
    static int boostTimer;
    static boolean boosting;
    static int timeLimit;
    static int lives;
    static boolean gameOver;
    static int endTimer;

    // 比赛开始前重置状态
    private static void resetRace() throws Exception {
        cameraHeight = 128;
        cameraDepth = 1220;
        hitCount = 0;
        raceFinished = false;
        resultsShown = false;
        for (int i = 0; i < 2; i++) {
            extraCars[i].active = false;
        }
        ghostCar.active = false;
        pickupCar.active = false;
        trafficCar.active = false;
        bonusCar.active = false;
        markerCar.active = false;
        playerCar.place(0, segmentCount - 1, 1023, 0);
        playerCar.speed = 0;
        playerCar.lateralSpeed = 0;
        playerCar.state = 0;
        Car.raceState = 1;
        playerCar.active = true;
        Car.contactCount = 0;
        Car.contactIndex = -1;
        cameraTurn = 0;
        cameraPitch = 0;
        cameraSegment = playerCar.segment;
        // The camera sits 640 units behind the player; segments are 1024 units long, so a negative
        // offset borrows one segment and wraps past segment 0 to the last one.
        cameraOffset = playerCar.segmentOffset - 640;
        cameraX = playerCar.laneX;
        cameraDx = 0;
        roadCurve = 0;
        roadHill = 0;
        if (cameraOffset < 0) {
            // 回绕到前一段
            cameraOffset += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
        }
        skyOffsetX = 0;
        hillsOffsetX = 0;
        horizonY = 148;
        respawnTimer = 0;
        Car.gripFront = 4096;
        Car.gripRear = 4096;
        speedFactor = 1024;
        score = 0;
        boostCount = 0;
        boostTimer = 0;
        boosting = false;
        cameraX = playerCar.laneX;
        crashTimer = 0;
        checkpointIndex = -1;
        checkpointTimer = 0;
        effectsActive = effectsEnabled;
        fuelLevel = 16384;
        carCount = 7;
        for (int car = 0; car < 7; car++) {
            // Limits are 30 for the first three cars and 20 for the rest, scaled by
            // difficulty/128; for example difficulty 256 gives 60 and 40. Both columns get the
            // same value before applySpeedLimits reads them.
            Car.speedLimits[car][1] = (car < 3 ? 30 : 20) * difficulty >> 7;
            Car.speedLimits[car][0] = Car.speedLimits[car][1];
        }
        Car.applySpeedLimits();
        // Mode 1 races the player alone, so position and HUD counts use one car.
        activeCarCount = gameMode == 1 ? 1 : carCount;
        // prepareRace runs before the per-mode overrides below, so the lives, timeLimit and score
        // set after it are what the race starts with.
        prepareRace();
        raceTime = 0L;
        lives = 3;
        for (int i = 0; i < raceStats.length; i++) {
            raceStats[i] = 0;
        }
        if (gameMode == 1) {
            timeLimit = 20;
            lives = 2;
        } else if (gameMode == 3) {
            score = 30000;
            // Mode 3 starts with 30000 points and records them in raceStats[13], which must come
            // after raceStats is cleared above.
            raceStats[13] += 30000;
            speedFactor = 4096;
        }
        eventActive = false;
        eventCount = 0;
        eventIndex = 0;
        eventSource = -1;
        eventTarget = -1;
        eventTimer = 0;
        for (int i = 0; i < 1; i++) {
            eventValues[i] = 0;
        }
        messageId = 0;
        messageTimer = 0;
        messageY = 0;
        skyX = skyBaseX;
        hillsX = hillsBaseX;
        skyOffsetX = 0;
        hillsOffsetX = 0;
        Car.resetRivals();
        spinTimer = 0;
        spinAngle = 0;
        spinning = false;
        hudValue = 0;
        // The HUD factors copy speedFactor only after the mode override, so mode 3 starts its HUD
        // at 4096.
        hudFactor = speedFactor;
        hudFactorPrev = speedFactor;
        hudFactorTarget = speedFactor;
        hudOffset = 0;
        hudScale = 4096;
        displayedPosition = activeCarCount;
        hudZoom = 1024;
        cameraShake = 0;
        Car.resetTrackObjects();
        resetView();
        endTimer = 0;
        skyScroll = 0;
        cameraDrift = 0;
        Car.hitFlags = 0;
        Car.hitTimer = 0;
        gameOver = false;
    }

    private static void allocateBuffers() {
        options = new int[10]; // 初始化选项数组
        filledSlots = new boolean[10]; // 初始化填充槽位数组
        flagBits = new int[10]; // 初始化标志位数组
        redrawNeeded = true; // 设置需要重绘标志
    }

    private static void enterState(int state) {
        // flagBits is not cleared, because resetting stackDepth to 0 already makes old entries
        // unreachable.
        for (int i = 0; i < 10; i++) {
            options[i] = 0; // 重置选项
            filledSlots[i] = false; // 重置填充槽位
        }
        stackDepth = 0; // 重置状态栈深度
        currentState = state; // 设置当前状态
        redrawNeeded = true; // 设置需要重绘标志
    }

    private static void advanceRoute(int option) {
        int nextState;
        // Column option+3 of stateTable holds the next state; -1 means go back, so option 0 reads
        // column 3.
        if ((nextState = stateTable[currentState][option + 3]) == -1) {
            popState(); // 弹出状态
            return;
        }
        int entry = stateTable[nextState][0];
        // The caller's state is pushed before the switch so popState can return to it; the stack
        // has 10 slots, so more than 10 nested advances overrun flagBits.
        flagBits[stackDepth] = currentState; // 保存当前状态
        applyState(entry); // 应用状态
        currentState = nextState; // 更新当前状态
        stackDepth++; // 增加栈深度
    }

    private static void popState() {
        // Popping an empty stack does nothing and the current state is kept.
        if (stackDepth > 0) {
            stackDepth--; // 减少栈深度
            currentState = flagBits[stackDepth]; // 获取先前的状态
            redrawNeeded = true; // 设置需要重绘标志
            applyState(stateTable[currentState][0]); // 应用状态
        }
    }

    private static boolean checkMoveBlocked(int row, int count, int minusSlot, int plusSlot, boolean apply) {
        moveResult = 0; // 重置移动结果
        // While a redraw is pending, either confirm key (dataBuffer 5 or 13, negative meaning
        // pressed) takes priority and no left or right movement is applied.
        if (redrawNeeded && (dataBuffer[5] < 0 || dataBuffer[13] < 0)) {
            if (showHint2) {
                try {
                    if (!Util.rollChance(0)) {
                        Util.pressKey(7, 0, 1);
                    }
                } catch (Exception ex) {
                }
            }
            return true;
        }
        if (dataBuffer[minusSlot] < 0) {
            moveResult = -1; // 设置移动结果为负
            int[] optionRef;
            int slot;
            int value;
            // Going below 0 wraps to count-1 only when apply is true; otherwise the value stays at
            // 0 but the slot is still marked filled.
            if (options[row] == 0) {
                if (apply) {
                    optionRef = options;
                    slot = row;
                    value = count - 1;
                    optionRef[slot] = value; // 更新选项
                }
            } else {
                optionRef = options;
                slot = row;
                value = options[row];
                optionRef[slot] = value - 1; // 更新选项
            }
            filledSlots[row] = true; // 填充槽位
        }
        // If both keys are pressed together, the plus step runs after the minus step and
        // moveResult ends as 1.
        if (dataBuffer[plusSlot] < 0) {
            moveResult = 1; // 设置移动结果为正
            int[] optionRef;
            int slot;
            int value;
            if (options[row] == count - 1) {
                if (apply) {
                    optionRef = options;
                    slot = row;
                    value = 0;
                    optionRef[slot] = value; // 更新选项
                }
            } else {
                optionRef = options;
                slot = row;
                value = options[row] + 1;
                optionRef[slot] = value; // 更新选项
            }
            filledSlots[row] = true; // 填充槽位
        }
        return false;
    }

    private static boolean tryMove(int row, int count, int minusSlot, int plusSlot) throws Exception {
        if (checkMoveBlocked(row, count, minusSlot, plusSlot, true)) {
            advanceRoute(0); // 推进路线
            return true;
        }
        // dataBuffer[14] acts as the back key and pops one state unless rollChance(0) vetoes it.
        if (dataBuffer[14] < 0 && !Util.rollChance(0)) {
            popState(); // 弹出状态
        }
        return false;
    }

    private static void drawSideLanes(boolean left, boolean right) {
        if (left) {
            drawLaneBanner(stateTable[currentState][1], true);
        }
        if (right) {
            drawLaneBanner(stateTable[currentState][2], false);
        }
    }

    private static void drawLaneBanner(int index, boolean bright) {
        int spacerA = 0;
        int spacerB = 0;
        // Index 10 means the lane has no banner.
        if (index == 10) {
            return;
        }
        int spriteFrame;
        int slotX;
        int slotFrame;
        if (bright) {
            spriteFrame = 54;
            slotX = 238;
            slotFrame = 40;
        } else {
            spriteFrame = 53;
            slotX = 1;
            slotFrame = 36;
        }
        int drawFrame = slotFrame;
        sprites[36].draw(graphics, spriteFrame, 120, 298, 0);
        actorCache[1].frameIndex = 0;
        drawResourceText(index, 1, slotX, 292, drawFrame);
    }

    private static void drawBackdrop(boolean withFooter) {
        graphics.setColor(0x000000);
        fillClippedRect(0x00, 0x00, 0xf0, 0x12a);
        graphics.drawImage(backgroundImage, 0x00, 0x00, 0x00);
        if (withFooter) {
            graphics.drawImage(frameImage, 0x00, 0x05, 0x00);
            graphics.drawImage(footerImage, backgroundImage.getWidth(), backgroundImage.getHeight(), 0x28);
            if (fontImage != null) {
                graphics.drawImage(fontImage, 0x78, 0x12a, 0x21);
            }
        }
    }

    private static void drawSkyline(int y) {
        graphics.setColor(0x000000);
        fillClippedRect(0x00, 0x00, 0xf0, 0x12a);
        graphics.drawImage(iconImage, 0x00, y, 0x00);
    }

    private static void drawHud() {
        setClipRect(0x00, 0x00, 0xf0, 0x12a);
        graphics.setColor(0x000000);
        fillClippedRect(0x00, 0x00, 0xf0, 0x12a);
        drawSkyline(0x8a);
        sprites[35].draw(graphics, 0, 0, 0xae, 0x00);
        sprites[36].draw(graphics, 0x00, 0x78, 0x00, 0x00);
        sprites[36].draw(graphics, 0x01, 0x78, 0x12a, 0x00);
        sprites[36].draw(graphics, 0x03, 0x78, 0x12a, 0x00);
    }

    // 记录x-y
    private static void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    private static void setLastCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    /**
     * Toggles change only while a confirm key is pressed, and switching hardMode also refreshes
     * the level.
     */
    private static boolean handleToggle(int which) throws Exception {
        boolean changed = false;
        if (which == 0) {
            if (dataBuffer[5] >= 0 && dataBuffer[13] >= 0) {
                return changed;
            }
            hardMode = !hardMode;
            refreshLevel();
        } else {
            if (which != 1 || dataBuffer[5] >= 0 && dataBuffer[13] >= 0) {
                return changed;
            }
            autoShift = !autoShift;
        }
        changed = true;
        return changed;
    }

    // 缓冲
    private static void swapToBackBuffer() {
        // The on-screen Graphics is kept in savedScreen so restoreScreen can put it back; a second
        // swap before restoring would lose it.
        savedScreen = graphics;
        graphics = bufferGraphics;
    }

    private static void restoreScreen() {
        graphics = savedScreen;
        savedScreen = null;
    }

    private static void drawBackdropImage() {
        graphics.drawImage(backdropImage, 0, 0, 0);
    }

    private static void initSlots(int count, boolean random) {
        tickC = 6144;
        lineCount = count;
        reverseDirection = Util.nextInt(0, 2) == 0;
        selectedSlot = -1;
        int offset;
        if (random) {
            tickC = 6144;
            lineCount = count;
            reverseDirection = Util.nextInt(0, 2) == 0;
            selectedSlot = Util.nextInt(0, count);
            int spare = 0;
            // Every slot is marked -1 first so the probe below can tell free slots from taken
            // ones; selectedSlot gets delay 0.
            for (int step = 0; step < count; step++) {
                highScores[step] = -1;
            }
            highScores[selectedSlot] = 0;
            // Each further slot takes a random start and probes forward with wraparound until it
            // finds a free slot, then gets delay 30*step. This always ends because exactly
            // count-step slots are still free.
            for (int step = 1; step < count; step++) {
                int candidate = Util.nextInt(0, count);
                int found;
                while (true) {
                    found = candidate;
                    if (highScores[found] < 0) {
                        break;
                    }
                    candidate = (found + 1) % count;
                }
                highScores[found] = 0x1e * step;
            }
            offset = 0;
        } else {
            tickC = 0;
            lineCount = count;
            reverseDirection = true;
            selectedSlot = 0;
            for (int spare = 0; spare < count; spare++) {
                highScores[spare] = 0;
            }
            offset = 0x0f0;
        }
        slideOffset = offset;
    }

    private static void drawSlotMarker(int slot, int y) {
        if (tickC <= 0) {
            return;
        }
        // Each slot's marker trails the shared slide by its own delay; in reverse mode the x
        // position is mirrored across the 240 px width.
        int slideX = slideOffset - highScores[slot];
        if (reverseDirection) {
            slideX = 0x0f0 - slideX;
        }
        setClipRect(slideX - 0x19, y - 0x0a, 0x32, 0x14);
        sprites[39].draw(graphics, slot == selectedSlot ? 1 : 0, slideX, y, reverseDirection ? 1 : 0);
    }

    private static void clipSlot(int slot, int y, int h) {
        int width;
        int x;
        if (reverseDirection) {
            width = slideOffset - highScores[slot];
            x = 0x0f0 - width;
        } else {
            x = 0;
            width = slideOffset - highScores[slot];
        }
        graphics.setClip(x, y, width, h);
    }

    private static boolean tickTransition(int ticks) {
        // The first tick after a non-random setup picks a slot and does not advance the slide yet.
        if (selectedSlot == -1) {
            selectedSlot = Util.nextInt(0, lineCount);
            return false;
        }
        tickC -= ticks;
        // tickC is clamped at 0 so the slide ends exactly at full distance and reports completion
        // once.
        if (tickC <= 0) {
            tickC = 0;
        }
        // Slide distance is the screen width plus 30 px per line, eased linearly as tickC falls
        // from 6144 to 0. Example: with 3 lines and tickC at 3072, slideOffset is (240 + 90) *
        // 3072 / 6144 = 165.
        slideOffset = (0x0f0 + lineCount * 0x1e) * (6144 - tickC) / 6144;
        if (tickC == 0) {
            return true;
        }
        return false;
    }

    private static void drawCoinAt(int x, int y) {
        Car.drawPart(sprites[36], 2, x, y, (int) (inputTick & 0x1ffL), 512);
    }

    private static void drawStepIcon(int x, int y, boolean first, int frameOffset) {
        int frameIdx = first ? 0 : 1;
        int count = sprites[36].frameCount(frameIdx);
        sprites[36].draw(graphics, frameIdx, frameCounter % count, x, y, frameOffset);
    }

    private static void drawOverlayIcon(int x, int y, boolean first, int frameOffset) {
        int frameIdx = first ? 0 : 1;
        int count = sprites[37].frameCount(frameIdx);
        sprites[37].draw(graphics, frameIdx, frameCounter % count, x, y, frameOffset);
    }

    private static void drawProgressBar() {
        drawFormattedNumber(currentIndex, 0x2f, 0, 0x02, 0x02, 0x10a, 0x14);
        actorCache[1].frameIndex = 0;
        int pct;
        // Score share is scaled to 0..90 against the last threshold, so it caps at 90 once
        // currentIndex reaches 1000000; the lit rows among 24 add up to 10 more. Example: 500000
        // points and 12 lit rows give 45 + 5 = 50.
        if ((pct = (currentIndex * 90) / scoreThresholds[scoreThresholds.length - 1]) > 90) {
            pct = 90;
        }
        int lit = 0;
        for (int row = 0; row < 24; row++) {
            if (activeFlags[row] == 1) {
                lit++;
            }
        }
        int bar;
        // A zero bar is shown as 1 whenever linesTotal is positive, so any progress never reads as
        // empty.
        if ((bar = pct + (lit * 10) / 24) == 0 && linesTotal > 0) {
            bar = 1;
        }
        drawResourceText(0x1a, 1, 0xee - drawFormattedNumber(bar, 0x32, 0, 1, 0xee, 0x10a, 0x18), 0x10a, 0x18);
    }

    private static void drawRouteSummary() {
        short[] costs = itemCosts[saveData[0]];
        graphics.setColor(0x9c825d);
        sprites[36].draw(graphics, 0x12, 0x78, 0x58, 0x00);
        fillClippedRect(0x00, 0xd6, 0xf0, 0x2f);
        sprites[36].draw(graphics, 0x13, 0x78, 0x12a, 0x00);
        sprites[33].draw(graphics, 0x03, 0xf0, 0xab, 0x01);
        accumulateTrackDeltas(keyStates, currentSettings);
        accumulateTrackDeltas(roadLeft, bestChoices[saveData[0]]);
        int spare = 0;
        actorCache[1].frameIndex = 3;
        drawResourceText(0x91, 1, 1, 0xda, 0x14);
        drawResourceText(0x92, 1, 1, 0xe4, 0x14);
        drawResourceText(0x93, 1, 1, 0xee, 0x14);
        drawResourceText(0x94, 1, 1, 0xf8, 0x14);
        int startA = applyScaledDelta(costs[0], 0, roadLeft);
        int startB = applyScaledDelta(costs[1], 1, roadLeft);
        int startC = applyScaledDelta(costs[2], 2, roadLeft);
        int startD = applyScaledDelta(costs[3], 3, roadLeft);
        int endA = applyScaledDelta(costs[0], 0, keyStates);
        int endB = applyScaledDelta(costs[1], 1, keyStates);
        int endC = applyScaledDelta(costs[2], 2, keyStates);
        int endD = applyScaledDelta(costs[3], 3, keyStates);
        if (!autoShift) {
            // When autoShift is off the first figure is converted by 1000/1609 in integer math,
            // for example 160 becomes 99; both start and end are converted so their difference
            // stays consistent.
            startA = (startA * 1000) / 1609;
            endA = (endA * 1000) / 1609;
        }
        // The sign passed to setSteeringState differs per row: rows A and D use end minus start,
        // rows B and C use start minus end.
        setSteeringState(endA - startA);
        drawFormattedNumber(endA, -1, 0, 1, 0x46, 0xda, 0x18);
        setSteeringState(startB - endB);
        drawFormattedNumber(endB, -1, 1, 1, 0x46, 0xe4, 0x18);
        setSteeringState(startC - endC);
        drawFormattedNumber(endC, -1, 1, 1, 0x46, 0xee, 0x18);
        setSteeringState(endD - startD);
        drawFormattedNumber(endD, -1, 0, 1, 0x46, 0xf8, 0x18);
        actorCache[1].frameIndex = 0;
        int rowX = 0x46 + (actorCache[1].frameData[3] - 1);
        Sprite icon;
        (icon = sprites[36]).draw(graphics, autoShift ? 0x38 : 0x37, rowX, 0xda, 0x00);
        icon.draw(graphics, 0x39, rowX, 0xe4, 0x00);
        icon.draw(graphics, 0x39, rowX, 0xee, 0x00);
        icon.draw(graphics, 0x3a, rowX, 0xf8, 0x00);
    }

    private static void drawLaneStack(boolean wide) {
        // Drift decays toward zero by a fraction of frameDelta*3/4096, clamped to 0..4096, so a
        // large frame gap snaps it to zero in one step and a zero gap leaves it unchanged.
        drift += (Math.min(Math.max(frameDelta * 3, 0), 4096) * (0 - drift)) >> 12;
        int step;
        // The extra one-pixel step lets drift reach exactly zero, since the shifted decay alone
        // can stall at small values.
        if (drift < 0) {
            step = drift + 1;
            drift = step;
        } else if (drift > 0) {
            step = drift - 1;
            drift = step;
        }
        int x = 0x78 + drift;
        int idx;
        // Walks leftward from the selected entry until the sprite is more than 30 px off the left
        // edge; index 0x10 is drawn with sprite 0x24 instead of a rowOrder entry, and indices wrap
        // over 17 entries (0..0x10).
        for (int sprite = ((idx = options[0]) == 0x10 ? 0x24 : rowOrder[idx]);
             x + sprites[36].offsetX(sprite, 0) > -0x1e;
             sprite = ((idx == 0x10 ? 0x24 : rowOrder[idx]))) {
            sprites[36].draw(graphics, sprite, x, 0x20, 0x00);
            if (idx != 0x10 && wide && bonusFlags[idx] != 0) {
                drawLaneStripe(sprite, x);
            }
            idx--;
            x -= 0x1e;
            if (idx < 0) {
                idx += 0x11;
            }
        }
        int rightX = 0x78 + drift + 0x1e;
        int rightIdx;
        // The right-hand run starts one entry past the selection and wraps from 0x10 back to 0, so
        // both runs together cover the ring of 17 entries.
        if ((rightIdx = options[0] + 1) > 0x10) {
            rightIdx -= 0x11;
        }
        for (int sprite2 = rightIdx == 0x10 ? 0x24 : rowOrder[rightIdx];
             rightX + sprites[36].offsetX(sprite2, 0) < 0x0f0;
             sprite2 = rightIdx == 0x10 ? 0x24 : rowOrder[rightIdx]) {
            sprites[36].draw(graphics, sprite2, rightX, 0x20, 0x00);
            if (rightIdx != 0x10 && wide && bonusFlags[rightIdx] != 0) {
                drawLaneStripe(sprite2, rightX);
            }
            rightX += 0x1e;
            if (++rightIdx > 0x10) {
                rightIdx -= 0x11;
            }
        }
        sprites[33].draw(graphics, 0x02, 0x0f0, 0xab, 0x01);
    }

    private static void drawLaneStripe(int sprite, int x) {
        int spriteX;
        drawCoinAtRow(spriteX = x + sprites[36].offsetX(sprite, 0), 0x96);
    }

    private static void drawCoinAtRow(int x, int y) {
        Car.drawPart(sprites[36], 3, x, y, (int) (inputTick & 0x1ffL), 512);
    }

    private static void drawSlotRow() {
        drawBackdropImage();
        for (int slot = 0; slot < bitBuffer; slot++) {
            int x = 0x04 + slot * 0x39;
            int y = 0x18 + slot * 0x00;
            if (decodeBuffer[slot] >= 0) {
                sprites[36].draw(graphics, 5, frameCounter & 1, x, y, 0x00);
                sprites[36].draw(graphics, 0x33, x, y, 0x00);
            } else if (bonusFlags[slot] != -1) {
                drawCoinAt(x + 0x1c, y);
            }
        }
    }

    private static void drawSprite(int index, byte[] info, int x, int y, int flags) {
        try {
            Sprite sprite = sprites[levelOf[index]];
            // Items whose unlock threshold in FRAME_TABLE column 1 exceeds linesTotal are drawn in
            // the locked frame, index itemColors[index].length, with no marker.
            int active = linesTotal >= FRAME_TABLE[index][1] ? 1 : 0;
            int baseX = x;
            int anchorY = sprite.offsetY(0, 0) + y;
            int anchorX = (flags & 1) == 0
                    ? baseX + sprite.offsetX(0, 0)
                    : baseX - sprite.offsetX(0, 0);
            // Column 5 is the hint frame, -1 meaning none; an unlocked item shows info[2] on the
            // hint, a locked one shows the last hint frame.
            if (FRAME_TABLE[index][5] >= 0) {
                Sprite hint = sprites[9];
                Sprite target;
                int hintFrame;
                if (active != 0) {
                    target = hint;
                    hintFrame = info[2];
                } else {
                    target = hint;
                    hintFrame = hint.frameTotal - 1;
                }
                target.frameIndex = hintFrame;
                hint.draw(graphics, FRAME_TABLE[index][5], anchorX, anchorY, flags);
                sprite = sprites[levelOf[index]];
            }
            if (active == 0) {
                sprite.frameIndex = itemColors[index].length;
                sprite.draw(graphics, 0x00, x, y, flags);
                return;
            }
            sprite.frameIndex = info[0];
            sprite.draw(graphics, 0x00, x, y, flags);
            // info[1] is stored one-based, and 0 means no inner marker.
            if (info[1] == 0) {
                return;
            }
            Sprite marker;
            (marker = sprites[innerLevels[index]]).frameIndex = info[1] - 1;
            marker.draw(graphics, 0x08, anchorX, anchorY, flags);
        } catch (Exception ex) {
        }
    }

    private static boolean hasPendingInput() {
        return false;
    }

    private static void clearSpriteCache(int index) {
        Sprite sprite;
        if ((sprite = sprites[levelOf[index]]).cache == null) {
            return;
        }
        // The loop includes index itemColors[index].length because the locked frame sits one past
        // the colour frames.
        for (int slot = 0; slot <= itemColors[index].length; slot++) {
            if (sprite.cache[slot] != null) {
                sprite.cache[slot][0] = null;
            }
        }
    }

    private static void startScroll(int from, int to, int target) {
        moveDirection = 0;
        scrollDirection = 0;
        rampTarget = target;
        rampFrom = from;
        rampTo = to;
        // The rise per tick is the ramp span in 12-bit fixed point spread over 20480 units, which
        // is 5 times 4096.
        bubbleRise = (rampTo - rampFrom << 12) / 20480;
        for (int row = 0; row < 0x1a; row++) {
            bubbleY[row] = rampTo;
        }
    }
}
