import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static final int[] levelOrder = {1, 5, 3, 4, 2, 6, 7};
    static final int[] MENU_IDS = {60, 61, 62, 65, 66, 67, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81};
    static final int[] scoreThresholds = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};
    static final int[][] SPRITE_LAYOUT = {
        {0, 172, 23, 180, -110, 60},
        {1, 176, 24, 180, -80, 55},
        {2, 174, 24, 181, 9, 56},
        {3, 175, 24, 182, 13, 42},
        {4, 178, 25, 184, 45, 70},
        {5, 179, 25, 185, 90, 55}
    };
    static final int[][] FRAME_TABLE = {
        {0, 0, 124, 134, 2, 23},
        {1, 1, 132, 143, 6, -1},
        {2, 3, 127, 137, 3, 24},
        {4, 6, 125, 135, 1, 20},
        {3, 9, 130, 141, 9, 21},
        {5, 13, 126, 136, 4, 22},
        {6, 17, 131, 142, 5, -1}
    };
    static final int[] SLOT_ORDER = {1, 7, 4, 2};
    static Graphics graphics = null;
    static long frameTime;
    static int displayMode;
    static int delay = 100;
    static int counter1;
    static int counter2;
    static int counter3;
    static int[] reqSprites;
    static int[] columnHeights;
    static int[] options;
    static byte[] saveData;
    static boolean fastMode;
    static int bonusIndex;
    static int[] roadLeft;
    static byte[][] bestChoices;
    static byte[] innerLevels;
    static int unlockMask;
    static int extraMask;
    static byte[] lockMask;
    static short[] levelStars;
    static Image backBuffer;
    static Sprite[] sprites;
    static Image snapshot;
    static byte[][] tileData2;
    static Image[][] tileImages;
    static int[][] framePixels;
    static Image hudImage;
    static Graphics hudGraphics;
    static int[] pathCostA;
    static int[] counters;
    static boolean[] soundLoops;
    static Sprite[] actorCache;
    static Sprite playerSprite;
    static Sprite exitActor;
    static Sprite doorActor;
    static Sprite keyActor;
    static boolean inRace;
    static byte[][] huffTables;
    static short[][] huffLimits;
    static byte[] menuBytes;
    static byte[] finishImage;
    static int loadStep;
    static int index;
    static int[] header;
    static int[] imageIndex;
    static Image[] frameImages;
    static Image roadImage;
    static Image logoImage;
    static Image[][] frameImages2;
    static byte imageScale;
    static short[] frameWidths;
    static int[] angleX;
    static int[] angleY;
    static byte[] angleShift;
    static byte[] animFrameCounts;
    static short[][][] animFrames;
    static short[][] animTimings;
    static int[] itemIds;
    static int[][] itemColors2;
    static byte[] itemTypes;
    static short[][] columnMasks;
    static short[][] cellMasks;
    static int[] linkStart;
    static int[] colCounts;
    static byte[] effectTypes;
    static short[] effectValues;
    static short[] offsetY;
    static byte[] decodeBytes;
    static int[] pathRow;
    static int[] pathCol;
    static int[] pathCost;
    static int[] pathPrev;
    static int[] openX;
    static int[] openY;
    static int[] closedFlags;
    static int[] heuristicA;
    static int[] clipBottoms;
    static int[] clipLeft;
    static int[] clipSpan;
    static short[] nodeFlags;
    static Car[][] nodeGrid;
    static short[] frontCounts;
    static Car[][] frontSprites;
    static int[] edgeA;
    static int[] edgeB;
    static int[] edgeC;
    static int[] edgeD;
    static short[] edgeWeights;
    static short[] edgeCosts;
    static int[] damageTable;
    static int[] armorTable;
    static int[] hashC;
    static int keyIndex;
    static Car player;
    static Car leftCar;
    static Car leftSensor;
    static Car scoreBar;
    static Car activeSprite;
    static Car scoreCar;
    static Car[] overlayPanels;
    static boolean finishedFlag;
    static boolean[] loadedFlags = null;
    static int shakeTotal;
    static int shakeRemaining;
    static int shakeAmpX;
    static int shakeAmpY;
    static int shakeSign;
    static int shakeDecay;
    static int cameraShift = 0;
    static int cameraShiftY = 0;

    /**
     * Runs one loading step per call so a caller can draw progress between steps. It returns true
     * only once loadStep reaches 28. Any step that sets loadStep back by one repeats on the next
     * call, because the shared increment at the end moves it forward again. Steps with no case,
     * such as 4, just advance.
     */
    private static boolean runLoadStep() throws Exception {
        System.gc();
        System.out.println(new StringBuffer().append("s_menuLoadStep ").append(loadStep).toString());
        switch (loadStep) {
            case 1:
                if (fastMode) {
                    lockMask[bonusIndex] = (byte) (lockMask[bonusIndex] | 1);
                } else {
                    lockMask[saveData[1]] = (byte) (lockMask[saveData[1]] | (1 << saveData[2]));
                }
                unlockMask |= 1 << saveData[0];
                for (int i = 0; i < 16; i++) {
                    levelStars[i] = (short) (levelStars[i] | (1 << bestChoices[saveData[0]][i]));
                }
                if (saveData[4] >= 0) {
                    extraMask |= 1 << saveData[4];
                }
                syncSaveRecord(true);
                loadedFlags = new boolean[41];
                ResourceLoader.openResource("/3");
                ResourceLoader.setLevel(1, displayMode);
                finishImage = concatBytes(ResourceLoader.readBytes(61), menuBytes);
                finishImage = concatBytes(finishImage, ResourceLoader.readBytes(62));
                finishImage = wrapText(finishImage, 0, 220);
                break;
            case 2:
                ResourceLoader.openResource("/6");
                ResourceLoader.markUsed(2 + saveData[5]);
                ResourceLoader.markUsed(5);
                ResourceLoader.markUsed(6);
                ResourceLoader.markUsed(7);
                ResourceLoader.markUsed(8);
                ResourceLoader.setUsed(2 + saveData[5], 0);
                pathRow = new int[10];
                pathCol = new int[11];
                pathCost = new int[11];
                pathPrev = new int[11];
                openX = new int[10];
                openY = new int[10];
                closedFlags = new int[10];
                heuristicA = new int[11];
                clipBottoms = new int[10];
                clipLeft = new int[11];
                clipSpan = new int[11];
                nodeFlags = new short[10];
                nodeGrid = new Car[10][10];
                frontCounts = new short[10];
                frontSprites = new Car[10][10];
                edgeA = new int[11];
                edgeB = new int[11];
                edgeC = new int[11];
                backBuffer = Image.createImage(120, 100);
                break;
            case 3:
                if (fastMode) {
                    loadLevel(SPRITE_LAYOUT[bonusIndex][0], 0);
                    break;
                } else {
                    loadLevel(SPRITE_LAYOUT[saveData[1]][0], saveData[2]);
                    // Each step that loops over an index decrements loadStep while work remains,
                    // so the same case runs again. The index must be reset before the next looping
                    // step begins.
                    break;
                }
            case 5:
                ResourceLoader.openResource("/4");
                roadImage = ResourceLoader.loadImage(header[0]);
                logoImage = ResourceLoader.loadImage(header[1]);
                imageIndex = new int[1914];
                frameImages = new Image[2];
                frameImages2 = new Image[2][125];
                index = 0;
                break;
            case 6:
                frameImages[index] = ResourceLoader.loadImage(header[2 + index]);
                index++;
                if (index < 2) {
                    // Loads one frame image per call, for index 0 and then 1. Index is reset to 0
                    // afterwards so step 7 starts from the first frame.
                    loadStep--;
                    break;
                } else {
                    index = 0;
                    break;
                }
            case 7:
                int i2 = index;
                index = i2 + 1;
                buildFrame(i2);
                // Builds one frame per call for indices 0 and 1. Index is read and advanced before
                // buildFrame, so a throw in buildFrame still leaves index moved on.
                if (index < 2) {
                    loadStep--;
                    break;
                }
                break;
            case 8:
                frameWidths = new short[125];
                for (int i3 = 0; i3 < 125; i3++) {
                    if (frameImages2[0][i3] != null) {
                        // Widths are stored in unscaled units. imageScale must be nonzero here,
                        // and a slot with no image keeps width 0.
                        frameWidths[i3] = (short) (frameImages2[0][i3].getWidth() / imageScale);
                    }
                }
                // header and imageIndex are needed only by steps 5 to 8. Dropping them before the
                // large decodes keeps peak memory lower.
                header = null;
                imageIndex = null;
                System.gc();
                break;
            case 9:
                snapshot = ResourceLoader.loadImage(31);
                ResourceLoader.finishStep();
                break;
            case 10:
                setTilesLoaded(false);
                break;
            case 11:
                markLoaded(5);
                markLoaded(7);
                markLoaded(6);
                markLoaded(8);
                break;
            case 12:
                markLoaded(28);
                markLoaded(29);
                markLoaded(31);
                markLoaded(32);
                markLoaded(30);
                break;
            case 13:
                player = new Car(0);
                keyIndex = loadUnitData(FRAME_TABLE[saveData[0]][0], player);
                markLoaded(keyIndex);
                if (!player.hasBonus) {
                    markLoaded(9);
                }
                if (bestChoices[saveData[0]][1] != 0) {
                    markLoaded(innerLevels[saveData[0]]);
                }
                overlayPanels = new Car[2];
                for (int i4 = 0; i4 < 2; i4++) {
                    overlayPanels[i4] = new Car(4);
                }
                markLoaded(4);
                leftCar = new Car(2);
                leftCar.stats = new short[12];
                leftCar.stats[6] = 165;
                leftCar.stats[9] = 200;
                int i5 = 0;
                activeSprite = new Car(1);
                activeSprite.copyFrom(player);
                activeSprite.stats[9] = (short) (activeSprite.stats[9] / 2);
                leftSensor = new Car(3);
                loadUnitData(7, leftSensor);
                leftSensor.stats[9] = (short) (leftSensor.stats[9] / 2);
                markLoaded(10);
                scoreBar = new Car(5);
                markLoaded(3);
                scoreCar = new Car(6);
                scoreCar.stats = new short[12];
                scoreCar.stats[6] = 200;
                scoreCar.stats[9] = 200;
                markLoaded(23);
                System.gc();
                markLoaded(23);
                markLoaded(2);
                index = 0;
                ResourceLoader.openResource("/5");
                break;
            case 14:
                // Skips unflagged slots and loads one flagged sprite per call. When the scan
                // passes slot 40, index is cleared for later steps and the resource step is
                // closed.
                while (index < 41 && !loadedFlags[index]) {
                    index++;
                }
                if (index < 41) {
                    int i6 = index;
                    index++;
                    loadSpriteSlot(i6, false);
                    loadStep--;
                    break;
                } else {
                    index = 0;
                    ResourceLoader.finishStep();
                    break;
                }
            case 15:
                // Pixels that are not fully transparent get a fixed translucent value
                for (int i7 = 0; i7 < sprites[6].dataBuffer[0].length; i7++) {
                    if ((sprites[6].dataBuffer[0][i7] & ~0xffffff) != 0) {
                        sprites[6].dataBuffer[0][i7] = 1711276032;
                    }
                }
                sprites[10].decodeRect(0, 0, -1, -1);
                sprites[10].decode();
                sprites[5].decodeRect(0, 0, -1, -1);
                sprites[5].decode();
                sprites[7].decodeRect(0, 0, -1, -1);
                sprites[7].decode();
                sprites[6].decodeRect(0, 0, -1, -1);
                sprites[6].decode();
                sprites[29].decodeRect(0, 0, -1, -1);
                sprites[29].decode();
                break;
            case 16:
                int i8 = 0;
                try {
                    sprites[3].decodeRect(0, 0, -1, -1);
                    sprites[3].decode();
                    // i8 counts finished decodes, so the printed value tells which of the five
                    // sprites failed. A failure is logged and loading carries on to step 17.
                    i8++;
                    sprites[28].decodeRect(0, 0, -1, -1);
                    sprites[28].decode();
                    i8++;
                    sprites[30].decodeRect(0, 0, -1, -1);
                    sprites[30].decode();
                    i8++;
                    sprites[31].decodeRect(0, 0, -1, -1);
                    sprites[31].decode();
                    i8++;
                    sprites[32].decodeRect(0, 0, -1, -1);
                    sprites[32].decode();
                    i8++;
                    break;
                } catch (Exception ex) {
                    System.out.println(i8);
                    ex.printStackTrace();
                    break;
                }
            case 17:
                sprites[8].setImage(snapshot);
                // The snapshot image is handed to sprite 8 and the static reference is dropped so
                // that only the sprite holds it.
                snapshot = null;
                System.gc();
                actorCache[2] = sprites[2];
                actorCache[2].huffTable = huffTables[2];
                actorCache[2].huffLimit = huffLimits[2];
                actorCache[2].decodeRect(0, 0, -1, -1);
                playerSprite = sprites[28];
                exitActor = sprites[32];
                doorActor = sprites[30];
                keyActor = sprites[31];
                Car.speedSprite = sprites[29];
                Car.gearSprite = sprites[keyIndex];
                Car.lapSprite = sprites[10];
                Car.timerSprite = sprites[5];
                Car.scoreSprite = sprites[7];
                Car.coinSprite = sprites[6];
                Car.boostSprite = sprites[3];
                break;
            case 18:
                // Picks a random cell for the key sprite. If it matches the stored first choice,
                // it moves to the next cell and wraps with the modulo, so the two differ whenever
                // cellCount is above 1.
                int i13 = ResourceLoader.randomInt(0, player.cellCount);
                if (i13 == bestChoices[saveData[0]][0]) {
                    i13 = (i13 + 1) % player.cellCount;
                }
                sprites[keyIndex].slot = i13;
                Sprite sprite = sprites[keyIndex];
                if (player.hasBonus) {
                }
                int int1 = sprite.itemAt(2, 0);
                buildFrameCache(0, keyIndex, int1);
                Sprite sprite2 = sprites[keyIndex];
                if (player.hasBonus) {
                }
                int int2 = sprite2.itemAt(1, 0);
                if (player.hasBonus) {
                    buildFrameCache(1, keyIndex, int2);
                } else {
                    // Build both frames and merge the second one over the first into one bounding box
                    buildFrameCache(1, 9, sprites[9].itemAt(player.stats[10], 0));
                    int[] iArr = framePixels[1];
                    byte b2 = tileData2[1][0];
                    byte b3 = tileData2[1][1];
                    byte b4 = tileData2[1][2];
                    byte b5 = tileData2[1][3];
                    framePixels[1] = null;
                    tileData2[1] = null;
                    System.gc();
                    buildFrameCache(1, keyIndex, int2);
                    int[] iArr2 = framePixels[1];
                    byte b6 = tileData2[1][0];
                    byte b7 = tileData2[1][1];
                    byte b8 = tileData2[1][2];
                    byte b9 = tileData2[1][3];
                    framePixels[1] = null;
                    tileData2[1] = null;
                    System.gc();
                    // Offsets of the first frame are taken relative to the second. The merged box
                    // spans both rectangles. Example: the first frame is 10x8 at offset (2,3) and
                    // the second is 12x6 at (-1,0). Then i14=1, i15=3, min=-1, min2=0,
                    // width=max(11,11)+1=12 and height=max(6,11)-0=11.
                    int i14 = b4 + b8;
                    int i15 = b5 + b9;
                    int min = Math.min(b8, i14);
                    int min2 = Math.min(b9, i15);
                    int max = Math.max(b8 + b6, i14 + b2) - min;
                    int max2 = Math.max(b9 + b7, i15 + b3) - min2;
                    int[] iArr3 = new int[max * max2];
                    // The first frame is copied whole, row by row. The second is then drawn over
                    // it only where its pixels have non-zero alpha, so its transparent areas let
                    // the first show through.
                    for (int i16 = 0; i16 < b3; i16++) {
                        System.arraycopy(iArr, i16 * b2, iArr3, ((i15 - min2) + i16) * max + (i14 - min), b2);
                    }
                    for (int i17 = 0; i17 < b7; i17++) {
                        for (int i18 = 0; i18 < b6; i18++) {
                            if ((iArr2[(i17 * b6) + i18] & ~0xffffff) != 0) {
                                iArr3[((b9 - min2) + i17) * max + (b8 - min) + i18] = iArr2[(i17 * b6) + i18];
                            }
                        }
                    }
                    framePixels[1] = iArr3;
                    tileData2[1] = new byte[4];
                    // Sizes and offsets are stored as bytes. The merged box must fit a byte, or
                    // the values wrap.
                    tileData2[1][0] = (byte) max;
                    tileData2[1][1] = (byte) max2;
                    tileData2[1][2] = (byte) min;
                    tileData2[1][3] = (byte) min2;
                }
                System.gc();
                // With a bonus, step 19 is skipped by advancing an extra time here. Otherwise
                // index is reset so step 19 can run twice.
                if (player.hasBonus) {
                    loadStep++;
                    break;
                } else {
                    index = 0;
                    break;
                }
            case 19:
                Sprite sprite3 = sprites[9];
                byte b11 = bestChoices[saveData[0]][2];
                // The first pass decodes the cells listed under stats[10] and the second those
                // under stats[11]. The sprite is decoded and published only after both passes.
                short i20 = index == 0 ? player.stats[10] : player.stats[11];
                for (int i21 = 0; i21 < sprite3.countOf(i20); i21++) {
                    int itemAt = sprite3.itemAt(i20, i21);
                    for (int i22 = 0; i22 < sprite3.sizeOf(itemAt); i22++) {
                        int cellAt = sprite3.cellAt(itemAt, i22);
                        sprite3.decodeRect(b11, cellAt, cellAt, -1);
                    }
                }
                index++;
                if (index < 2) {
                    loadStep--;
                    break;
                } else {
                    sprite3.decode();
                    sprite3.slot = b11;
                    Car.bonusSprite = sprite3;
                    // Sprite 9 stays referenced through Car.bonusSprite. unloadSprite releases
                    // only its slot in the loader.
                    unloadSprite(9);
                    break;
                }
            case 20:
                buildFrameCache(6, 8, 0);
                Sprite sprite4 = sprites[keyIndex];
                byte b12 = bestChoices[saveData[0]][0];
                sprite4.slot = b12;
                sprite4.decodeRect(b12, 1, -1, -1);
                sprite4.decode();
                break;
            case 21:
                if (bestChoices[saveData[0]][1] != 0) {
                    try {
                        Sprite sprite5 = sprites[keyIndex];
                        byte b13 = bestChoices[saveData[0]][0];
                        Sprite sprite6 = sprites[innerLevels[saveData[0]]];
                        // Choices are stored one-based, and 0 means no inner sprite. Any exception
                        // while baking is ignored, so a failure leaves the frames unbaked without
                        // stopping the load.
                        sprite6.slot = bestChoices[saveData[0]][1] - 1;
                        bakeFrame(sprite5, b13, 1, sprite6, 0);
                        bakeFrame(sprite5, b13, 2, sprite6, 1);
                        bakeFrame(sprite5, b13, 3, sprite6, 2);
                        bakeFrame(sprite5, b13, 4, sprite6, 3);
                        bakeFrame(sprite5, b13, 5, sprite6, 4);
                        bakeFrame(sprite5, b13, 6, sprite6, 5);
                        bakeFrame(sprite5, b13, 7, sprite6, 6);
                        bakeFrame(sprite5, b13, 8, sprite6, 7);
                        unloadSprite(innerLevels[saveData[0]]);
                    } catch (Exception e) {
                    }
                    break;
                }
                break;
            case 22:
                buildFrameCache(3, 4, 2);
                buildFrameCache(2, 4, 1);
                unloadSprite(4);
                System.gc();
                break;
            case 23:
                buildFrameCache(5, 6, 1);
                setTilesLoaded(true);
                break;
            case 24:
                Sprite sprite7 = sprites[23];
                sprite7.decodeRect(0, 0, -1, -1);
                sprite7.decode();
                buildFrameCache(4, 23, 0);
                // Only frames 3 and 4 of the current slot are kept after caching. The others are
                // cleared to free memory.
                for (int i24 = 0; i24 < sprite7.frameCount; i24++) {
                    if (i24 < 3 || i24 > 4) {
                        sprite7.frames[sprite7.slot][i24] = null;
                    }
                }
                System.gc();
                break;
            case 25:
                buildFrameCache(7, 29, 13);
                buildFrameCache(8, 29, 12);
                buildFrameCache(9, 29, 11);
                applyCarBonus(player, roadLeft);
                System.gc();
                break;
            case 26:
                // The per-race arrays of length one are created before setupHud so it can use
                // them.
                hudImage = Image.createImage(191, 26);
                hudGraphics = hudImage.getGraphics();
                pathCostA = new int[1];
                counters = new int[1];
                soundLoops = new boolean[1];
                setupHud();
                break;
            case 27:
                // Load flags are needed only while sprites are streamed in step 14.
                loadedFlags = null;
                break;
            case 28:
                return true;
            default:
                break;
        }
        loadStep++;
        return false;
    }

    /**
     * Releases everything the loading steps built. Arrays are cleared element by element before
     * the outer reference is dropped. Null checks let it run after a partial load.
     */
    private static void releaseResources2() throws Exception {
        header = null;
        backBuffer = null;
        ResourceLoader.selectBank(0);
        ResourceLoader.selectPage(0);
        ResourceLoader.unmark(2 + saveData[5]);
        ResourceLoader.unmark(5);
        ResourceLoader.unmark(6);
        ResourceLoader.unmark(7);
        ResourceLoader.unmark(8);
        pathRow = null;
        pathCol = null;
        pathCost = null;
        pathPrev = null;
        openX = null;
        openY = null;
        closedFlags = null;
        heuristicA = null;
        clipBottoms = null;
        clipLeft = null;
        clipSpan = null;
        nodeFlags = null;
        frontCounts = null;
        if (nodeGrid != null) {
            for (int i = 0; i < nodeGrid.length; i++) {
                nodeGrid[i] = null;
            }
            nodeGrid = null;
        }
        if (frontSprites != null) {
            for (int i2 = 0; i2 < frontSprites.length; i2++) {
                frontSprites[i2] = null;
            }
            frontSprites = null;
        }
        edgeA = null;
        edgeB = null;
        edgeC = null;
        roadImage = null;
        logoImage = null;
        angleX = null;
        angleY = null;
        angleShift = null;
        edgeD = null;
        edgeWeights = null;
        edgeCosts = null;
        linkStart = null;
        colCounts = null;
        frameWidths = null;
        if (columnMasks != null) {
            for (int i3 = 0; i3 < columnMasks.length; i3++) {
                columnMasks[i3] = null;
            }
            columnMasks = null;
        }
        if (cellMasks != null) {
            for (int i4 = 0; i4 < cellMasks.length; i4++) {
                cellMasks[i4] = null;
            }
            cellMasks = null;
        }
        effectTypes = null;
        effectValues = null;
        offsetY = null;
        decodeBytes = null;
        if (frameImages2 != null) {
            for (int i5 = 0; i5 < frameImages2.length; i5++) {
                if (frameImages2[i5] != null) {
                    for (int i6 = 0; i6 < frameImages2[i5].length; i6++) {
                        frameImages2[i5][i6] = null;
                    }
                }
                frameImages2[i5] = null;
            }
            frameImages2 = null;
        }
        animFrameCounts = null;
        animTimings = null;
        if (animFrames != null) {
            for (int i7 = 0; i7 < animFrames.length; i7++) {
                if (animFrames[i7] != null) {
                    for (int i8 = 0; i8 < animFrames[i7].length; i8++) {
                        animFrames[i7][i8] = null;
                    }
                    animFrames[i7] = null;
                }
            }
            animFrames = null;
        }
        damageTable = null;
        armorTable = null;
        hashC = null;
        Car.speedSprite = null;
        Car.gearSprite = null;
        Car.bonusSprite = null;
        Car.lapSprite = null;
        Car.timerSprite = null;
        Car.scoreSprite = null;
        Car.coinSprite = null;
        Car.boostSprite = null;
        playerSprite = null;
        doorActor = null;
        keyActor = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (scoreCar != null) {
            scoreCar.release();
            scoreCar = null;
        }
        if (scoreBar != null) {
            scoreBar.release();
            scoreBar = null;
        }
        if (leftSensor != null) {
            leftSensor.release();
            leftSensor = null;
        }
        if (leftCar != null) {
            leftCar.release();
            leftCar = null;
        }
        if (activeSprite != null) {
            activeSprite.release();
            activeSprite = null;
        }
        if (overlayPanels != null) {
            for (int i9 = 0; i9 < overlayPanels.length; i9++) {
                if (overlayPanels[i9] != null) {
                    overlayPanels[i9].release();
                    overlayPanels[i9] = null;
                }
            }
            overlayPanels = null;
        }
        if (Car.pixelRows != null) {
            for (int i10 = 0; i10 < Car.pixelRows.length; i10++) {
                Car.pixelRows[i10] = null;
            }
            Car.pixelRows = (int[][]) null;
        }
        pathCostA = null;
        counters = null;
        soundLoops = null;
        if (tileData2 != null) {
            for (int i11 = 0; i11 < tileData2.length; i11++) {
                tileData2[i11] = null;
            }
            tileData2 = (byte[][]) null;
        }
        if (tileImages != null) {
            for (int i12 = 0; i12 < tileImages.length; i12++) {
                tileImages[i12] = null;
            }
            tileImages = (Image[][]) null;
        }
        if (framePixels != null) {
            for (int i13 = 0; i13 < framePixels.length; i13++) {
                framePixels[i13] = null;
            }
            framePixels = (int[][]) null;
        }
        exitActor = null;
        hudImage = null;
        hudGraphics = null;
        Car.level = null;
        Car.progress = null;
        ResourceLoader.clearCache();
        // Every sprite slot is released except 37, which stays loaded.
        for (int i14 = 0; i14 < 41; i14++) {
            if (i14 != 37) {
                unloadSprite(i14);
            }
        }
        itemIds = null;
        itemTypes = null;
        itemColors2 = null;
        finishImage = null;
        Car.frameData = null;
        releaseSprites();
        System.gc();
    }

    /**
     * A new shake replaces the running one only if none is active or its decay is at least the
     * current one. A weaker request during a shake is ignored. total must be nonzero for
     * updateShake.
     */
    static void shake(int total, int ampX, int ampY, int decay) {
        if (shakeRemaining <= 0 || shakeDecay <= decay) {
            shakeTotal = total;
            shakeAmpX = ampX;
            shakeAmpY = ampY;
            shakeDecay = decay;
            shakeSign = 1;
            shakeRemaining = total;
        }
    }

    /**
     * Puts the camera back to the origin so later drawing has no leftover offset.
     */
    private static void resetShake() {
        shakeRemaining = 0;
        moveCamera(0, 0);
    }

    private static void updateShake(int elapsed) throws Exception {
        // The camera does not move during a race or once finished. The remaining time is then not
        // counted down either.
        if (inRace) {
            return;
        }
        if (finishedFlag) {
            return;
        }
        if (shakeRemaining > 0) {
            // Amplitude fades with the remaining time, in 12-bit fixed point
            int scale = ((shakeRemaining * shakeDecay) << 12) / shakeTotal;
            moveCamera(((shakeAmpX * scale) >> 12) * shakeSign, ((shakeAmpY * scale) >> 12) * shakeSign);
            shakeSign = -shakeSign;
            shakeRemaining -= elapsed;
            // Once time runs out the camera returns to zero so no offset remains.
            if (shakeRemaining <= 0) {
                moveCamera(0, 0);
            }
        }
    }

    /**
     * Graphics.translate adds to the current offset, so only the difference from the last shift is
     * applied. cameraShift must always match what was applied for later calls to cancel correctly.
     */
    private static void moveCamera(int i, int i2) {
        graphics.translate(i - cameraShift, i2 - cameraShiftY);
        cameraShift = i;
        cameraShiftY = i2;
    }

    private static void setDefaultClip() {
        // The clip covers the play area below the top 56 pixels.
        setClipRect(0, 56, 240, 187);
    }

    private static void setClipRect(int i, int i2, int i3, int i4) {
        // The camera shift is subtracted so the clip stays at the same screen position while the
        // view shakes.
        graphics.setClip(i - cameraShift, i2 - cameraShiftY, i3, i4);
    }
}
