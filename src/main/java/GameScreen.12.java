import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable
{
    static final int[] MAIN_MENU_SHORT = {1, 2, 5, 6, 7, 9};
    static final int[] MAIN_MENU_FULL = {1, 2, 8, 5, 6, 7, 9};
    static final int[] GARAGE_MENU = {10, 12, 11};
    static final int[] OPTIONS_MENU = {13, 14, 15, 16};
    static final int[] PAUSE_MENU = {1, 5, 3, 4, 2, 6, 7};
    static final int[] HELP_PAGES = {60, 61, 62, 65, 66, 67, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81};
    static final int[] LEVEL_SCORES = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
            240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000,
            800000, 850000, 900000, 950000, 1000000};
    static final int[] POSITION_BONUS = {8000, 4000, 2000};
    static final int[] BET_AMOUNTS = {5000, 10000, 25000};
    static final int[][] MODE_INFO = {{32, 55, 46, 77}, {33, 56, 50, 80}, {34, 57, 47, 78}, {35, 58, 48, 79},
            {36, 59, 49, 81}};
    static final int[][] TRACK_INFO = {{0, 172, 23, 180, -110, 60}, {1, 176, 24, 180, -80, 55}, {2, 174, 24, 181, 9, 56},
            {3, 175, 24, 182, 13, 42}, {4, 178, 25, 184, 45, 70}, {5, 179, 25, 185, 90, 55}};
    static final int[][] CAR_INFO = {{0, 0, 124, 134, 2, 23}, {1, 1, 132, 143, 6, -1}, {2, 3, 127, 137, 3, 24},
            {4, 6, 125, 135, 1, 20}, {3, 9, 130, 141, 9, 21}, {5, 13, 126, 136, 4, 22}, {6, 17, 131, 142, 5, -1}};
    static final int[][] DRIVER_INFO = {{33, 54, 57, 1}, {34, 55, 58, 10}, {35, 56, 59, 17}};
    static final int[][] RESULT_ROWS = {{90, -1, 0}, {91, 2, 1}, {92, 4, 3}, {93, 6, 5}, {94, 8, 7}, {95, 10, 9}, {96, 12, 11},
            {97, 15, 14}, {98, -1, 13}};
    static final int[] CHEAT_KEYS = {1, 7, 4, 2};
    static Graphics graphics = null;
    static long lastFrameTime = -1L;
    static byte[] keys;
    static boolean suspended = false;
    static long pauseTime;
    static boolean repaintPending = false;
    static int frameCount = 0;
    static int elapsedMs = 0;
    static long animTime = 0L;
    static int state;
    static int prevState;
    static int nextState;
    static int returnState;
    static byte subState;
    static boolean stateEntered;
    static boolean isFirstRun;
    static boolean freshEntry;
    static boolean resetSelection;
    static int frameDelta;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static int displayMode;
    static int progress;
    static int splashTimer;
    static int splashDuration = 100;
    static boolean showSplash;
    static Image introImage;
    static int pixelWidth;
    static int pixelHeight;
    static int[] targetPixels;
    static int[] sourcePixels;
    static int[] paletteIndex;
    static int paletteSize;
    static int[] paletteTarget;
    static int[] paletteSource;
    static int[] paletteBlend;
    static Image backgroundImage;
    static Image frameImage;
    static Image sideImage;
    static Image footerImage;
    static byte[] languageData;
    static boolean showNewBadge;
    static int badgeX;
    static int badgeY;
    static int[] selection;
    static int dragDelta;
    static boolean accepted;
    static boolean showBackKey;
    static boolean[] dirty;
    static int[] tempValues;
    static int savedLanguage;
    static byte[] choices;
    static int mode;
    static int goldTarget;
    static int silverTarget;
    static int bronzeTarget;
    static int fadeTimer;
    static boolean won;
    static boolean raceOver;
    static int[] stats;
    static byte[] creditsText;
    static byte[] versionText;
    static int creditsPos;
    static int creditsPage;
    static int scrollPos;
    static boolean quickRace;
    static int randomTrack;
    static int[] partDescriptions;
    static byte[] partCounts;
    static int[][] partNames;
    static byte[][] partUnlockLevels;
    static byte[][] carSetup;
    static byte[] previewSetup;
    static int[][] partMasks;
    static int[][] carColors;
    static short[][] carStats;
    static byte[] listItems;
    static byte[] newFlags;
    static int[] labelWidths;
    static byte listCount;
    static int rotation;
    static int pointerX;
    static int pointerY;
    static boolean canScrollUp = false;
    static boolean canScrollDown = false;
    static byte[][][] trackShapes;
    static int[][][] races;
    static boolean carouselMoving;
    static int carouselOffset;
    static boolean newDriver;
    static boolean newParts;
    static int resultTimer;
    static int countUpTimer;
    static boolean returning;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    static boolean metric;
    static boolean soundOn;
    static int achievements;
    static int totalScore;
    static int level;
    static int[] bestScores;
    static byte[] medals;
    static int seenCars;
    static int seenDrivers;
    static byte[] seenRaces;
    static short[] seenParts;
    static int damage;
    static int raceScore;
    static int boostLevel;
    static int comboTimer;
    static int cameraShake;
    static long finishTime;
    static int events;
    static int boostGauge;
    static int boostShown;
    static int boostTrail;
    static int acceleration;
    static int throttle;
    static int launchRpm;

    private static void updateState() throws Exception
    {
        // frameDelta is elapsed time in 4.12 fixed point, where 4096 is one second. For example,
        // 40 ms gives (40 << 12) / 1000 = 163. The first frame after entering a state uses 204,
        // about 50 ms, so a long load does not count as one huge step.
        frameDelta = isFirstRun ? 204 : (elapsedMs << 12) / 1000;

        // interrupted while racing: stop the sound and open the pause menu
        if (state >= 42 && (isFirstRun || keys[13] < 0))
        {
            // Stopping the sound may throw on some handsets. The pause must still happen, so the
            // failure is swallowed.
            try
            {
                Resources.stopSound(0);
            }
            catch (Exception ignored) { }
            returnState = state;
            setState(38);
            resetInput();
        }

        switch (state)
        {
            case 0:
                // Exit runs over several frames: clear the screen, save the record, then wait for
                // channel 0 to go silent before leaving.
                if (subState == 0)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 298);
                    if (Resources.soundState[0] < 7)
                        Resources.initSound();
                    subState++;
                    return;
                }
                if (subState == 1)
                {
                    saveRecord(true);
                    subState++;
                    return;
                }
                if (subState == 2)
                {
                    if (!Resources.isPlaying(0))
                    {
                        subState++;
                        return;
                    }
                    break;
                }
                if (!running)
                {
                    setState(-1);
                    return;
                }
                break;

            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 298);
                if (subState == 1)
                {
                    // The offset and size of the logo are worked out against pixelWidth and
                    // pixelHeight, which were just set from the logo itself. So the offsets here
                    // are always 0.
                    initDisplay();
                    Resources.openPack("/4");
                    Image logo = Resources.loadImage(0);
                    pixelWidth = logo.getWidth();
                    pixelHeight = logo.getHeight();
                    targetPixels = new int[pixelWidth * pixelHeight];
                    sourcePixels = new int[pixelWidth * pixelHeight];
                    int offsetX = pixelWidth - logo.getWidth() >> 1;
                    int offsetY = pixelHeight - logo.getHeight() >> 1;
                    getPixels(logo, sourcePixels, offsetX + offsetY * pixelWidth, pixelWidth, 0, 0, logo.getWidth(), logo.getHeight());
                    paletteIndex = new int[pixelWidth * pixelHeight];
                    paletteSize = 0;
                    // The cross-fade palette holds at most 256 distinct (target, source) colour
                    // pairs. More distinct pairs than that would overflow these arrays.
                    paletteTarget = new int[256];
                    paletteSource = new int[256];
                    paletteBlend = new int[256];
                    // The fixed intro buffers are large, so a collection is requested before the
                    // logo animation starts.
                    System.gc();
                    setState(2);
                }
                subState++;
                return;

            case 2:
            {
                if (isFirstRun)
                {
                    graphics.setColor(0);
                    fillRect(0, 0, 240, 298);
                }
                if (subState == 0)
                {
                    graphics.setColor(0);
                    fillRect(0, 0, 240, 298);
                    progress = 0;
                    subState++;
                    return;
                }
                // Substates 1 to 3 each reveal one third of the logo. Odd bands grow from the
                // right and even bands from the left. The last band also takes the rows left over
                // from pixelHeight / 3.
                if (subState <= 3)
                {
                    // reveal the logo in three bands, alternating direction
                    boolean fromLeft = (subState & 1) == 0;
                    int bandHeight = pixelHeight / 3;
                    int drawOffsetX = 240 - pixelWidth >> 1;
                    int drawOffsetY = 298 - pixelHeight >> 1;
                    progress += frameDelta;
                    int ratio;
                    // The band takes 819 units, about 0.2 s. ratio goes from 0 to 4096 over that
                    // time and is clamped, so revealWidth never goes past pixelWidth.
                    if ((ratio = (progress << 12) / 819) > 4096)
                        ratio = 4096;
                    int bandTop = (subState - 1) * bandHeight;
                    int blockHeight = subState == 3 ? pixelHeight - bandTop : bandHeight;
                    int revealWidth = ratio * pixelWidth >> 12;
                    int startX = fromLeft ? 0 : pixelWidth - revealWidth;
                    // On a state's first frame the bands already finished are drawn again, because
                    // the screen may have been cleared.
                    if (isFirstRun)
                    {
                        try
                        {
                            graphics.drawRGB(sourcePixels, 0, pixelWidth, drawOffsetX, drawOffsetY, pixelWidth, bandTop, false);
                        }
                        catch (Exception ignored) { }
                    }
                    try
                    {
                        graphics.drawRGB(sourcePixels, bandTop * pixelWidth + startX, pixelWidth, drawOffsetX + startX, drawOffsetY + bandTop, revealWidth, blockHeight, false);
                    }
                    catch (Exception ignored) { }
                    // The 819 here matches the divisor above, so each band ends exactly when it is
                    // fully revealed.
                    if (progress > 819)
                    {
                        subState++;
                        progress = 0;
                        return;
                    }
                    break;
                }
                if (subState == 4)
                {
                    if (progress == 0)
                    {
                        introImage = Resources.loadImage(1);
                        Resources.closePack();
                        int offsetX = pixelWidth - introImage.getWidth() >> 1;
                        int offsetY = pixelHeight - introImage.getHeight() >> 1;
                        getPixels(introImage, targetPixels, offsetX + offsetY * pixelWidth, pixelWidth, 0, 0, introImage.getWidth(), introImage.getHeight());
                        // build a palette of (target, source) colour pairs for the cross-fade
                        for (int pixel = 0; pixel < pixelWidth * pixelHeight; pixel++)
                        {
                            int index = 0;
                            boolean found = false;
                            for (; index < paletteSize; index++)
                            {
                                if (paletteTarget[index] == targetPixels[pixel] && paletteSource[index] == sourcePixels[pixel])
                                {
                                    found = true;
                                    break;
                                }
                            }
                            if (found)
                            {
                                paletteIndex[pixel] = index;
                            }
                            else
                            {
                                paletteTarget[paletteSize] = targetPixels[pixel];
                                paletteSource[paletteSize] = sourcePixels[pixel];
                                paletteIndex[pixel] = paletteSize;
                                paletteSize++;
                            }
                        }
                    }
                    progress += frameDelta;
                    // This holds the logo for 2048 units, about half a second, before the
                    // cross-fade starts.
                    if (progress > 2048)
                    {
                        progress = 0;
                        subState++;
                        return;
                    }
                    break;
                }
                if (subState == 5)
                {
                    int colorRatio;
                    // The cross-fade lasts 2457 units, about 0.6 s. colorRatio is scaled from 0 to
                    // 256 and clamped at 256, which blendColor takes as its full weight.
                    if ((colorRatio = (progress << 8) / 2457) > 256)
                        colorRatio = 256;
                    for (int index = 0; index < paletteSize; index++)
                        paletteBlend[index] = blendColor(paletteTarget[index], paletteSource[index], colorRatio);
                    int totalPixels = pixelHeight * pixelWidth;
                    for (int pixel = 0; pixel < totalPixels; pixel++)
                        pixelBuffer[pixel] = paletteBlend[paletteIndex[pixel]];
                    bufferImage = Image.createRGBImage(pixelBuffer, pixelWidth, pixelHeight, false);
                    graphics.drawImage(bufferImage, 240 - pixelWidth >> 1, 298 - pixelHeight >> 1, 20);
                    progress += frameDelta;
                    // Once the fade ends, every intro buffer is dropped and loadStep restarts. The
                    // resource loading that follows can then use that memory.
                    if (progress >= 2457)
                    {
                        subState++;
                        sourcePixels = null;
                        targetPixels = null;
                        paletteIndex = null;
                        paletteTarget = null;
                        paletteSource = null;
                        paletteBlend = null;
                        bufferImage = null;
                        loadStep = 0;
                        progress = 0;
                        System.gc();
                        return;
                    }
                    break;
                }
                progress += frameDelta;
                int imageOffsetX = pixelWidth - introImage.getWidth() >> 1;
                int drawX = imageOffsetX + (240 - pixelWidth >> 1);
                int imageOffsetY = pixelHeight - introImage.getHeight() >> 1;
                int drawY = imageOffsetY + (298 - pixelHeight >> 1);
                setClip(0, 0, 240, 298);
                graphics.setColor(0);
                fillRect(0, 0, 240, 298);
                graphics.drawImage(introImage, drawX, drawY, 20);
                // One load step runs per frame so the intro image stays on screen and the device
                // can repaint between the slow loads. Packs are opened and closed in pairs across
                // steps. The order matters: fonts and sprites read from pack "/5", which is opened
                // in step 8 and closed in step 12.
                switch (loadStep)
                {
                    case 1:
                        Portal.init(GloftASP3.instance);
                        shortMenu = !Portal.extraMenuEnabled;
                        saveRecord(false);
                        break;
                    case 2:
                        Resources.openPack("/1");
                        break;
                    case 3:
                        Resources.loadData(0, -1, -1);
                        break;
                    case 4:
                        loadTables();
                        Resources.closePack();
                        break;
                    case 5:
                        Resources.openPack("/3");
                        break;
                    case 6:
                        Resources.loadSoundBank(2);
                        Resources.closePack();
                        break;
                    case 7:
                        bufferImage = Image.createImage(240, 298);
                        bufferGraphics = bufferImage.getGraphics();
                        break;
                    case 8:
                        Resources.openPack("/5");
                        break;
                    case 9:
                        loadFont(0, 1);
                        fonts[1].loadFrames(0, 0, -1, -1);
                        fonts[1].buildCache();
                        break;
                    case 10:
                        loadFont(1, 0);
                        fonts[0].loadFrames(0, 0, -1, -1);
                        fonts[0].buildCache();
                        break;
                    case 11:
                        loadCommonSprites();
                        break;
                    case 12:
                        loadSpriteSet(37, true);
                        Resources.closePack();
                        break;
                    default:
                        break;
                }
                // loadStep counts past the last real step up to 14, so the intro keeps showing
                // until progress passes 8192 (two seconds).
                if (loadStep <= 13)
                {
                    loadStep++;
                    return;
                }
                if (progress > 8192)
                {
                    // A stored displayMode outside 0..5 is treated as unset and is looked up again
                    // from the locale prefix.
                    if (displayMode >= 6)
                        displayMode = -1;
                    if (displayMode == -1)
                    {
                        String locale = "CS";
                        String prefix = locale.substring(0, 2).toUpperCase();
                        if (prefix.compareTo("EN") == 0)
                            displayMode = 0;
                        if (prefix.compareTo("FR") == 0)
                            displayMode = 3;
                        if (prefix.compareTo("IT") == 0)
                            displayMode = 4;
                        if (prefix.compareTo("DE") == 0)
                            displayMode = 1;
                        if (prefix.compareTo("ES") == 0)
                            displayMode = 2;
                        if (prefix.compareTo("BR") == 0 || prefix.compareTo("PT") == 0)
                            displayMode = 5;
                        if (displayMode != -1)
                            saveOptions();
                    }
                    int loadingState;
                    int targetState;
                    // If no language could be chosen, the language screen (state 9) runs before
                    // anything else. Otherwise the text for the chosen language loads straight
                    // away. The splash flag decides whether the splash (state 12) or the sound
                    // question (state 13) comes next.
                    if (displayMode == -1)
                    {
                        displayMode = 0;
                        if (!showSplash)
                        {
                            loadingState = 9;
                            targetState = 13;
                        }
                        else
                        {
                            loadingState = 9;
                            targetState = 12;
                        }
                    }
                    else
                    {
                        languageData = Resources.getText(24 + displayMode);
                        if (!showSplash)
                        {
                            loadingState = 10;
                            targetState = 13;
                        }
                        else
                        {
                            loadingState = 10;
                            targetState = 12;
                        }
                    }
                    startLoading(loadingState, targetState);
                    introImage = null;
                    return;
                }
                break;
            }

            case 3:
                loadCommonSprites();
                releaseMenuImages();
                backgroundImage = null;
                setState(4);
                return;

            case 4:
            {
                Portal.init(GloftASP3.instance);
                String loadingText = null;
                int textIndex = -1;
                if (displayMode == 0)
                {
                    loadingText = "LOADING.....";
                    textIndex = 0;
                }
                else if (displayMode == 1)
                {
                    loadingText = "LADT..... ";
                    textIndex = 1;
                }
                else if (displayMode == 3)
                {
                    loadingText = "CHARGEMENT.....";
                    textIndex = 2;
                }
                else if (displayMode == 4)
                {
                    loadingText = "CARICAMENTO..... ";
                    textIndex = 3;
                }
                else if (displayMode == 2)
                {
                    loadingText = "CARGANDO.....";
                    textIndex = 4;
                }
                else if (displayMode == 5)
                {
                    loadingText = "CARREGANDO..... ";
                    textIndex = 5;
                }
                if (loadingText != null)
                    Portal.showLoading(loadingText, textIndex);
                setState(6);
                return;
            }

            // The first frame only draws the loading screen. The work happens on the next frame,
            // so the screen is visible during it.
            case 5:
                drawLoadingScreen();
                if (subState == 1)
                {
                    System.gc();
                    startLoading(10, 15);
                    playMenuMusic = true;
                    return;
                }
                subState = 1;
                return;

            case 6:
            {
                showNewBadge = false;
                saveRecord(true);
                int eventId = 0;
                // The text and the link event are sent to Portal. A pending Portal event overrides
                // the key that was pressed.
                if (keys[3] < 0 || keys[3] < 0)
                    eventId = 23;
                else if (keys[4] < 0 || keys[4] < 0)
                    eventId = 24;
                else if (keys[1] < 0 || keys[1] < 0)
                    eventId = 21;
                else if (keys[2] < 0 || keys[2] < 0)
                    eventId = 32;
                else if (keys[5] < 0 || keys[13] < 0)
                {
                    eventId = 25;
                    Portal.handleEvent(25);
                    // When Portal supplies a link, the app opens it and shuts down, because the
                    // platform request may need the MIDlet to exit.
                    if (Portal.linkUrl != null)
                    {
                        ((MIDlet) GloftASP3.instance).platformRequest(Portal.linkUrl);
                        setState(-1);
                        GloftASP3.instance.destroyApp(true);
                    }
                }
                else if (keys[14] < 0)
                    eventId = 26;
                int pendingId;
                if ((pendingId = Portal.pendingEvent()) != 0)
                    eventId = pendingId;
                if (Portal.handleEvent(eventId))
                {
                    setState(5);
                    return;
                }
                Portal.paint(graphics);
                // The state is set back to 6 directly rather than through setState, so the
                // state-entry flags are not reset on every frame.
                state = 6;
                break;
            }

            case 8:
                // Entering state 8 frees the sounds and the back buffer. The buffer is then
                // rebuilt one substate per frame, with a bar drawn after each step.
                if (isFirstRun)
                {
                    Resources.releaseSounds();
                    bufferImage = null;
                    bufferGraphics = null;
                    System.gc();
                    subState = 0;
                }
                if (subState == 0)
                {
                    drawLoadingScreen();
                    subState++;
                }
                else if (subState == 1)
                {
                    backgroundImage = null;
                    System.gc();
                    bufferImage = Image.createImage(240, 298);
                    bufferGraphics = bufferImage.getGraphics();
                    subState++;
                }
                else if (subState == 2)
                {
                    Resources.openPack("/3");
                    Resources.loadSoundBank(2);
                    Resources.closePack();
                    subState++;
                }
                else if (subState == 3)
                {
                    startLoading(9, 17);
                }
                drawLoadingBar(120, 70, subState, 4);
                return;

            case 9:
                if (stateEntered)
                {
                    beginBuffer();
                    setClip(0, 0, 240, 298);
                    graphics.setColor(0);
                    fillRect(0, 0, 240, 298);
                    for (int item = 0; item < 6; item++)
                        drawString(18 + item, 0, 92, 117 + 18 * item, 6);
                    endBuffer();
                    stateEntered = false;
                    accepted = false;
                    if (freshEntry)
                        savedLanguage = displayMode;
                }
                // The language list rows are 18 px apart from y = 117, so the pointer follows
                // displayMode.
                setPointer(92, 117 + 18 * displayMode);
                drawBuffer();
                drawString(0 + displayMode, 0, 120, 50, 17);
                drawString(6 + displayMode, 0, 0, 297, 36);
                if (prevState != 2)
                    drawString(12 + displayMode, 0, 239, 297, 40);
                drawPointer(pointerX, pointerY, true, 0);
                if (keys[1] < 0)
                {
                    // Up and down wrap the six languages both ways. For example, up from 0 gives
                    // 5.
                    displayMode--;
                    if (displayMode < 0)
                        displayMode += 6;
                }
                if (keys[2] < 0)
                {
                    displayMode++;
                    if (displayMode >= 6)
                        displayMode -= 6;
                }
                // Back restores the language held on entry. It is not offered on the first run
                // (prevState 2), where a choice is required.
                if (prevState != 2 && keys[14] < 0)
                {
                    displayMode = savedLanguage;
                    accepted = true;
                }
                if (keys[5] < 0 || keys[13] < 0)
                    accepted = true;
                if (accepted)
                {
                    // Only the first-run choice is saved here. Later changes go through the
                    // options screen.
                    if (prevState == 2)
                        saveOptions();
                    languageImage = null;
                    languageData = Resources.getText(24 + displayMode);
                    Resources.releaseSounds();
                    bufferImage = null;
                    bufferGraphics = null;
                    startLoading(10, nextState);
                    return;
                }
                break;

            case 10:
                if (isFirstRun)
                {
                    loadPhase = 0;
                    Resources.closePack();
                    freeSprites();
                    backgroundImage = null;
                    System.gc();
                    subState = 0;
                }
                if (subState == 0)
                {
                    // Without the driver sprite, the common sprites must be reloaded from pack
                    // "/5" before drawLoadingScreen can draw anything.
                    if (driverSprite == null)
                    {
                        setClip(0, 0, 240, 298);
                        graphics.setColor(0);
                        fillRect(0, 0, 240, 298);
                        subState = 1;
                        return;
                    }
                    drawLoadingScreen();
                    subState = 2;
                    return;
                }
                if (subState == 1)
                {
                    if (driverSprite == null)
                    {
                        Resources.openPack("/5");
                        loadCommonSprites();
                        Resources.closePack();
                    }
                    drawLoadingScreen();
                    loadPhase = 0;
                    subState++;
                    return;
                }
                if (subState == 2)
                {
                    if (stateEntered)
                    {
                        driverSprite = null;
                        System.gc();
                        loadStep = 0;
                        loadPhase = 0;
                        stateEntered = false;
                    }
                    // There are 28 load steps in total. loadingDone advances them and reports when
                    // all are finished.
                    drawLoadingBar(120, 70, loadStep, 28);
                    if (loadingDone())
                    {
                        // State 30 is the results screen, which starts its own jingle on arrival.
                        if (nextState == 30)
                            Resources.playSound(1, 0, 1);
                        if (nextState != 13 && nextState != 12)
                            showBackKey = true;
                        resetInput();
                        enterNextState();
                        returning = true;
                        return;
                    }
                }
                break;

            case 11:
                if (nextState == 35)
                    drawRaceLoadingScreen();
                else
                    drawLoadingScreen();
                if (subState == 1)
                {
                    freeSprites();
                    enterNextState();
                    return;
                }
                if (!Resources.isPlaying(0))
                {
                    subState++;
                    return;
                }
                break;

            case 12:
                graphics.setColor(0);
                graphics.setClip(0, 0, 240, 298);
                graphics.fillRect(0, 0, 240, 298);
                drawTextBlock(wrapText(Resources.getText(60), 0, 220), 0, 120, 149, 3);
                // splashTimer grows by 5 each frame. With splashDuration 100 the splash lasts
                // about 21 frames, whatever the frame rate.
                if (splashTimer > splashDuration)
                {
                    subState++;
                    setState(13);
                    splashTimer = 0;
                    showSplash = false;
                    saveRecord(true);
                }
                splashTimer += 5;
                return;

            case 13:
                if (stateEntered)
                {
                    selection[0] = 0;
                    setPointer(80, 149 + selection[0] * 20);
                }
                setClip(0, 0, 240, 298);
                graphics.setColor(0);
                fillRect(0, 0, 240, 298);
                fonts[0].palette = 0;
                drawTextBlock(wrapText(Resources.getText(111), 0, 120), 0, 120, 69, 3);
                for (int item = 0; item < 2; item++)
                {
                    int rowY = 149 + item * 20;
                    drawString(108 + item, 0, 110, rowY, 6);
                    if (item == selection[0])
                        drawCursor(110, rowY);
                }
                drawHint(113, false);
                drawPointer(pointerX, pointerY, true, 0);
                stateEntered = false;
                dirty[0] = false;
                if (handleMenu(0, 2, 1, 2, true))
                {
                    // Menu row 1 means sound on and row 0 means off.
                    soundOn = selection[0] == 1;
                    applySound();
                    Resources.playSound(0, 0, 1);
                    showBackKey = true;
                    setState(14);
                    return;
                }
                break;

            case 14:
                if (stateEntered)
                    stateEntered = false;
                if (subState == 0)
                {
                    setClip(0, 0, 240, 298);
                    graphics.drawImage(bufferImage, 0, 0, 0);
                    graphics.drawImage(frameImage, 0, 5, 0);
                    graphics.drawImage(sideImage, backgroundImage.getWidth(), backgroundImage.getHeight(), 40);
                    graphics.drawImage(footerImage, 120, 298, 33);
                    // Bit 8 of animTime toggles about every 256 ms. This makes the prompt blink.
                    if ((animTime & 0x1ffL) <= 255L)
                        drawString(0, 0, 120, 283, 33);
                    if (anyKeyPressed())
                    {
                        // 1228 units is about 0.3 s of fade.
                        fadeTimer = 1228;
                        subState++;
                    }
                }
                else if (fadeTimer <= 0)
                {
                    setState(15);
                }
                else
                {
                    fadeTimer -= frameDelta;
                    if (fadeTimer < 0)
                        fadeTimer = 0;
                    // fade runs from 4096 down to 0. Each channel is tinted from 255*16
                    // (unchanged) down to 110, 76 and 39 times 16. That final 1760/1216/624 is the
                    // same tint the race loading background uses in state 35.
                    int fade = (fadeTimer << 12) / 1228;
                    backgroundImage.getGraphics().drawImage(bufferImage, 0, 0, 0);
                    tintImage(backgroundImage, 145 * fade + 4096 * 110 >> 8, 179 * fade + 4096 * 76 >> 8, 216 * fade + 4096 * 39 >> 8);
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                    graphics.drawImage(frameImage, 0, 5, 0);
                    graphics.drawImage(sideImage, backgroundImage.getWidth(), backgroundImage.getHeight(), 40);
                    graphics.drawImage(footerImage, 120, 298, 33);
                }
                Thread.yield();
                // The notice slides until its offset is below 8, holds for 80 frames, then slides
                // back. It is hidden once the offset passes noticeHeight.
                if (noticeVisible && soundOn)
                {
                    // notice box slides in, holds, then slides out
                    if (noticeOpening)
                    {
                        noticeOffset--;
                        if (noticeOffset < 8)
                            noticeOpening = false;
                    }
                    noticeTimer++;
                    if (!noticeOpening && noticeTimer > 80)
                        noticeHolding = false;
                    if (!noticeHolding && !noticeOpening)
                    {
                        noticeOffset++;
                        if (noticeOffset > noticeHeight)
                            noticeVisible = false;
                    }
                    graphics.setColor(255, 255, 255);
                    graphics.fillRoundRect(2, noticeTop + 1 + noticeOffset, noticeWidth - 2, noticeHeight + noticeOffset - 2, 2, 2);
                    graphics.setColor(0);
                    graphics.fillRoundRect(3, noticeTop + 2 + noticeOffset, noticeWidth - 4, noticeHeight + noticeOffset - 4, 2, 2);
                    graphics.setColor(180, 180, 255);
                    fonts[0].palette = 1;
                    drawString(122, 0, 5, noticeTop + 3 + noticeOffset + 15, 36);
                    return;
                }
                break;

            case 15:
            {
                if (playMenuMusic)
                {
                    Resources.playSound(0, 0, 1);
                    playMenuMusic = false;
                }
                // key sequence that toggles the cheats
                if (keys[CHEAT_KEYS[cheatIndex]] < 0)
                    cheatIndex = cheatIndex + 1;
                else if (anyKeyPressed())
                    cheatIndex = 0;
                if (cheatIndex == CHEAT_KEYS.length)
                {
                    cheatIndex = 0;
                    cheatsEnabled = !cheatsEnabled;
                }
                if (cheatsEnabled && keys[8] < 0)
                {
                    // This is capped to the same 99999999 limit that race scoring uses.
                    totalScore = 99999999;
                    level = levelForScore(totalScore);
                    stateEntered = true;
                }
                int[] menu = shortMenu ? MAIN_MENU_SHORT : MAIN_MENU_FULL;
                if (stateEntered)
                {
                    if (freshEntry)
                        setMusic(shortMenu ? 0 : 14);
                    setPointer(0, 0 + selection[0] * 24);
                    stateEntered = false;
                    initMenuAnim(menu.length, returning);
                    subState = 0;
                    returning = false;
                    beginBuffer();
                    setClip(0, 0, 240, 298);
                    drawBackground(true);
                    endBuffer();
                }
                setClip(0, 0, 240, 298);
                if (subState == 0)
                {
                    beginBuffer();
                    // A frameDelta of a full second or more skips completing the intro animation
                    // that frame, so a stalled frame cannot jump it to the end.
                    if (frameDelta < 4096 && animateIn(frameDelta))
                    {
                        setClip(0, 0, 240, 298);
                        drawSoftKeys(true, true);
                        subState++;
                    }
                    fonts[0].palette = 0;
                    for (int item = 0; item < menu.length; item++)
                    {
                        drawMenuBar(item, 95 + item * 24 - 12, 24);
                        // Menu item 8 is drawn with the highlight palette, and its position is
                        // kept for the badge.
                        fonts[0].palette = menu[item] == 8 ? 1 : 0;
                        drawString(menu[item], 0, 25, 95 + item * 24, 6);
                        if (menu[item] == 8)
                        {
                            badgeX = 25 + Sprite.lastWidth + 11;
                            badgeY = 95 + item * 24;
                        }
                    }
                    endBuffer();
                    drawBuffer();
                    for (int item = 0; item < menu.length; item++)
                        drawMenuIcon(item, 95 + item * 24);
                    dirty[0] = true;
                }
                if (subState == 1)
                {
                    drawCursor(25, 95 + selection[0] * 24);
                    drawBuffer();
                    drawPointer(pointerX, pointerY, true, 0);
                    if (showNewBadge && !shortMenu)
                        drawNewBadge(badgeX, badgeY);
                    updateMenuAnim(frameDelta);
                    drawSoftKeyLabels();
                    if (handleMenu(0, menu.length, 1, 2, true))
                        selectMenuItem(selection[0]);
                }
                dirty[0] = false;
                return;
            }

            case 16:
                if (handleConfirm(1))
                {
                    selectMenuItem(selection[1]);
                    return;
                }
                break;

            case 17:
                if (stateEntered)
                {
                    if (freshEntry)
                    {
                        selection[1] = 0;
                        // Coming straight from loading (state 10), the main-menu selection is
                        // replayed so that back returns to the options screen.
                        if (prevState == 10)
                        {
                            int menuItem;
                            if (shortMenu)
                            {
                                setMusic(0);
                                menuItem = 2;
                            }
                            else
                            {
                                setMusic(14);
                                menuItem = 3;
                            }
                            selectMenuItem(menuItem);
                            selection[1] = 2;
                        }
                        returning = false;
                        setPointer(50, 140 + selection[1] * 18);
                        listCount = (byte) OPTIONS_MENU.length;
                        beginBuffer();
                        setClip(0, 0, 240, 298);
                        drawBackground(true);
                        fonts[0].palette = 0;
                        drawString(5, 0, 50, 115, 6);
                        for (int item = 0; item < listCount; item++)
                        {
                            drawString(OPTIONS_MENU[item], 0, 50, 140 + item * 18, 6);
                            // These widths put each value text right after its label.
                            labelWidths[item] = Sprite.lastWidth;
                        }
                        drawSoftKeys(true, true);
                        endBuffer();
                    }
                    stateEntered = false;
                    dirty[1] = true;
                }
                drawBuffer();
                for (int item = 0; item < listCount; item++)
                {
                    int valueText = -1;
                    if (item == 0)
                        valueText = soundOn ? 21 : 22;
                    else if (item == 1)
                        valueText = metric ? 43 : 44;
                    if (valueText != -1)
                        drawText(Resources.getText(valueText), 0, 50 + labelWidths[item], 140 + item * 18, 6);
                }
                drawCursor(50, 140 + selection[1] * 18);
                drawPointer(pointerX, pointerY, true, 0);
                updateMenuAnim(frameDelta);
                drawSoftKeyLabels();
                // toggleOption changes sound or units when the cursor is on row 0 or 1, and
                // reports whether anything changed.
                dirty[1] = toggleOption(selection[1]);
                if (handleMenu(1, listCount, 1, 2, true))
                {
                    if (selection[1] == 2)
                    {
                        // Leaving for the language screen stops the menu music and frees the menu
                        // images before the reload.
                        if (Resources.soundState[0] == 0)
                            Resources.stopSound(0);
                        loadCommonSprites();
                        releaseMenuImages();
                        backgroundImage = null;
                        startLoading(11, 8);
                    }
                    else if (selection[1] == 3)
                    {
                        setState(28);
                    }
                }
                if (keys[14] < 0)
                {
                    goBack();
                    return;
                }
                break;

            case 18:
                if (stateEntered)
                {
                    if (freshEntry)
                        selection[0] = 0;
                    dirty[0] = true;
                    stateEntered = false;
                    setClip(0, 0, 240, 298);
                    accepted = false;
                }
                if (dirty[0])
                {
                    beginBuffer();
                    setClip(0, 0, 240, 298);
                    drawBackground(false);
                    sprites[36].drawFrame(graphics, 0, 120, 0, 0);
                    sprites[36].drawFrame(graphics, 1, 120, 298, 0);
                    fonts[0].palette = 1;
                    drawString(6, 0, 2, 3, 20);
                    if (selection[0] == 0)
                        drawString(120, 0, 120, 37, 3);
                    // Help pages 1 to 4 share one heading and page 0 has its own.
                    if (selection[0] > 0 && selection[0] < 5)
                        drawString(121, 0, 120, 37, 3);
                    fonts[0].palette = 0;
                    drawSoftKeys(true, true);
                    drawTextBlock(wrapText(Resources.getText(HELP_PAGES[selection[0]]), 0, 200), 0, 120, 149, 3);
                    endBuffer();
                    dirty[0] = false;
                }
                drawBuffer();
                if (selection[0] != 0)
                    drawArrow(10, 144, true, 1);
                if (selection[0] != HELP_PAGES.length - 1)
                    drawArrow(229, 144, true, 0);
                handleMenu(0, HELP_PAGES.length, 3, 4, false);
                if (keys[14] < 0)
                {
                    accepted = true;
                    goBack();
                    return;
                }
                break;

            case 19:
            {
                if (stateEntered)
                {
                    setClip(0, 0, 240, 298);
                    graphics.setColor(0);
                    fillRect(0, 0, 240, 298);
                    sprites[36].drawFrame(graphics, 0, 120, 0, 0);
                    sprites[36].drawFrame(graphics, 1, 120, 298, 0);
                    fonts[0].palette = 1;
                    drawString(7, 0, 2, 3, 20);
                    drawSoftKeys(true, true);
                    stateEntered = false;
                    if (freshEntry)
                    {
                        beginBuffer();
                        setClip(0, 0, 240, 298);
                        graphics.setColor(0);
                        fillRect(0, 0, 240, 298);
                        endBuffer();
                        scrollPos = -1;
                        creditsPage = 297;
                        creditsPos = 0;
                        creditsText = Resources.getText(creditsPage);
                        String version;
                        if ((version = ((MIDlet) GloftASP3.instance).getAppProperty("MIDlet-Version")) == null
                                || version.length() == 0)
                        {
                            version = "0.0.0";
                        }
                        versionText = version.getBytes();
                    }
                }
                // The credits scroll one pixel per frame through a 288-pixel ring of 24 text rows,
                // each 12 px high. A new row is rendered into the buffer only when the scroll
                // crosses a row boundary.
                int newScroll = (scrollPos + 1) % 288;
                int row = newScroll / 12;
                // a new text line scrolled into view: render it into the buffer
                if (scrollPos / 12 != row)
                {
                    // When the current page runs out, the next text page is used. Page 298 also
                    // gets the version string added.
                    if (creditsPos >= creditsText.length)
                    {
                        creditsPage++;
                        if (creditsPage <= 396)
                        {
                            creditsText = null;
                            byte[] page = Resources.getText(creditsPage);
                            if (creditsPage == 298)
                                page = concat(page, versionText);
                            creditsText = page;
                            creditsPos = 0;
                        }
                    }
                    beginBuffer();
                    int rowY = row * 12;
                    fillRect(0, rowY, 240, 12);
                    if (creditsPage <= 396)
                    {
                        int lineStart;
                        // Leading spaces are skipped so every credits line starts flush.
                        for (lineStart = creditsPos; lineStart < creditsText.length && creditsText[lineStart] == 32; lineStart++) { }
                        creditsPos = findLineEnd(creditsText, 1, lineStart, 220);
                        Sprite.rangeStart = lineStart;
                        Sprite.rangeEnd = creditsPos;
                        drawText(creditsText, 1, 120, rowY + fonts[1].metrics[1] - 2, 17);
                        Sprite.rangeStart = -1;
                        Sprite.rangeEnd = -1;
                        creditsPos++;
                    }
                    endBuffer();
                }
                scrollPos = newScroll;
                // The visible window is y = 20 to 260. It is drawn in two parts, the older rows
                // above and the newest below, because the buffer wraps.
                if (newScroll < 240)
                {
                    setClip(0, 20, 240, 240 - newScroll);
                    graphics.drawImage(bufferImage, 0, 20 - newScroll - 48, 0);
                }
                int visible = Math.min(newScroll, 240);
                setClip(0, 260 - visible, 240, visible);
                graphics.drawImage(bufferImage, 0, 260 - newScroll, 0);
                // The credits end on back or after page 421. Only pages up to 396 are read, so the
                // rest are blank rows.
                if (creditsPage <= 421 && keys[14] >= 0)
                    break;
                versionText = null;
                goBack();
                return;
            }

            case 20:
                if (stateEntered || dirty[0])
                {
                    if (freshEntry)
                    {
                        if (prevState != 15 && returnToTracks)
                        {
                            setMusic(shortMenu ? 0 : 14);
                            selectMenuItem(1);
                            returnToTracks = false;
                        }
                        selection[0] = choices[1];
                    }
                    if (stateEntered)
                    {
                        quickRace = false;
                        returning = false;
                        stateEntered = false;
                        setPointer(TRACK_INFO[selection[0]][4] + 120, TRACK_INFO[selection[0]][5] + 0);
                    }
                    beginBuffer();
                    fonts[0].palette = 0;
                    drawMenuBackground();
                    fonts[0].palette = 1;
                    drawString(27, 0, 2, 3, 20);
                    fonts[0].palette = 0;
                    drawString(TRACK_INFO[selection[0]][1], 0, 160, 145, 3);
                    // Each race row is indexed [mode, ?, required level, distance, ?, ?, gold,
                    // silver, bronze]. The first race of a track gives that track's unlock level.
                    int requiredLevel = races[selection[0]][0][2];
                    boolean unlocked;
                    if (level >= requiredLevel)
                    {
                        fonts[1].palette = 3;
                        drawString(170, 1, 95, 190, 20);
                        drawString(171, 1, 95, 215, 20);
                        fonts[1].palette = 0;
                        drawString(TRACK_INFO[selection[0]][3], 1, 215, 199, 24);
                        drawString(TRACK_INFO[selection[0]][2], 1, 215, 224, 24);
                        unlocked = true;
                    }
                    else
                    {
                        sprites[38].drawFrame(graphics, 10, 153, 162, 0);
                        drawString(38, 1, 164, 219, 17);
                        drawNumber(LEVEL_SCORES[requiredLevel], 47, 0, 2, 164, 229, 17);
                        unlocked = false;
                    }
                    accepted = unlocked;
                    drawFrameBorder();
                    drawSoftKeys(true, level >= requiredLevel);
                    dirty[0] = false;
                    drawCursor(TRACK_INFO[selection[0]][4] + 120, TRACK_INFO[selection[0]][5] + 0 + 5);
                    listCount = 0;
                    Sprite map = sprites[36];
                    map.drawFrame(graphics, 2, 120, 0, 0);
                    for (int track = 0; track < 6; track++)
                    {
                        int markerX = 120 + TRACK_INFO[track][4];
                        int markerY = 0 + TRACK_INFO[track][5];
                        if (level >= races[track][0][2])
                        {
                            map.drawFrame(graphics, 5, markerX, markerY, 0);
                            // mark tracks that have a newly unlocked race
                            for (int race = 0; race < races[track].length; race++)
                            {
                                // A track pulses if any race on it is unlocked and its bit in
                                // seenRaces is still clear.
                                if (level >= races[track][race][2] && (seenRaces[track] >> race & 1) == 0)
                                {
                                    listItems[listCount++] = (byte) track;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            map.drawFrame(graphics, 4, markerX, markerY, 0);
                        }
                    }
                    endBuffer();
                }
                drawBuffer();
                for (int item = 0; item < listCount; item++)
                {
                    int markerX = 120 + TRACK_INFO[listItems[item]][4];
                    int markerY = 0 + TRACK_INFO[listItems[item]][5];
                    World.drawPulse(sprites[36], 4, markerX, markerY, (int) (animTime & 0x1ffL), 512);
                }
                drawPointer(pointerX, pointerY, false, 0);
                // Changing track resets the race choice to 0, because the old index may not exist
                // on the new track.
                if (handleTabs(0, 6, 3, 4) && selection[0] != choices[1])
                {
                    choices[1] = (byte) selection[0];
                    choices[2] = 0;
                    return;
                }
                break;

            case 21:
                if (stateEntered || dirty[0])
                {
                    if (stateEntered)
                    {
                        if (freshEntry)
                        {
                            selection[0] = choices[2];
                            for (int race = 0; race < races[choices[1]].length; race++)
                            {
                                // Newly unlocked races are marked as seen as soon as the list
                                // opens, so they are flagged new only once.
                                if ((seenRaces[choices[1]] >> race & 1) != 1 && level >= races[choices[1]][race][2])
                                {
                                    newFlags[race] = (byte) race;
                                    seenRaces[choices[1]] = (byte) (seenRaces[choices[1]] | 1 << race);
                                }
                                else
                                {
                                    newFlags[race] = -1;
                                }
                            }
                        }
                        stateEntered = false;
                        setPointer(32 + 57 * selection[0], 69 + 0 * selection[0]);
                    }
                    beginBuffer();
                    drawMenuBackground();
                    fonts[0].palette = 1;
                    drawString(28, 0, 2, 3, 20);
                    fonts[0].palette = 0;
                    drawString(TRACK_INFO[choices[1]][1], 0, 160, 120, 3);
                    drawCursor(32 + 57 * selection[0], 69 + 0 * selection[0] - 2);
                    fonts[1].palette = 0;
                    if (races[choices[1]][selection[0]] != null)
                    {
                        int raceMode = races[choices[1]][selection[0]][0];
                        drawString(MODE_INFO[raceMode][0], 1, 160, 98, 3);
                        boolean unlocked;
                        if (level >= races[choices[1]][selection[0]][2])
                        {
                            if (metric)
                                drawNumber(races[choices[1]][selection[0]][3], 52, 0, 1, 160, 180, 17);
                            else
                                drawNumber(races[choices[1]][selection[0]][3] * 1000 / 914, 53, 0, 1, 160, 180, 17);
                            drawString(37, 1, 160, 224, 17);
                            // Medals and best scores use four slots per track, so 6 tracks give 24
                            // slots.
                            int scoreSlot = choices[1] * 4 + selection[0];
                            drawNumber(bestScores[scoreSlot], 47, 0, 2, 160, 242, 17);
                            int medalSlot = choices[1] * 4 + selection[0];
                            if (medals[medalSlot] != 0)
                                sprites[36].drawFrame(graphics, 8 + medals[medalSlot] - 1, 120, 298, 0);
                            unlocked = true;
                        }
                        else
                        {
                            drawString(38, 1, 160, 166, 17);
                            drawNumber(LEVEL_SCORES[races[choices[1]][selection[0]][2]], 47, 0, 2, 160, 184, 17);
                            sprites[38].drawFrame(graphics, 10, 153, 199, 0);
                            unlocked = false;
                        }
                        accepted = unlocked;
                    }
                    drawFrameBorder();
                    drawSoftKeys(true, accepted);
                    listCount = 4;
                    int iconX = 4;
                    for (int race = 0; race < 4; race++)
                    {
                        if (races[choices[1]][race] != null && level >= races[choices[1]][race][2])
                        {
                            int raceMode = races[choices[1]][race][0];
                            sprites[36].drawFrame(graphics, MODE_INFO[raceMode][2], iconX, 24, 0);
                            sprites[36].drawFrame(graphics, medals[choices[1] * 4 + race] == 1 ? 52 : 51, iconX, 24, 0);
                            listItems[race] = -1;
                        }
                        else
                        {
                            listItems[race] = (byte) race;
                        }
                        iconX += 57;
                    }
                    endBuffer();
                    dirty[0] = false;
                }
                drawSideArrows();
                drawPointer(pointerX, pointerY, false, 0);
                if (accepted)
                {
                    // rotating 3D outline of the track
                    int prevX = 0;
                    int prevY = 0;
                    byte[] shape = trackShapes[choices[1]][selection[0]];
                    // 33 points are used so the last segment closes the loop. Index 32 wraps to 0
                    // through the & 0x1f.
                    for (int point = 0; point <= 32; point++)
                    {
                        // Addition binds before the shift, so each of the 32 points is 64 table
                        // steps apart. That makes a full turn of the 2048-entry sine table, and
                        // the whole outline rotates with animTime.
                        int angle = (int) (animTime >> 7) + point << 6;
                        int index = point & 0x1f;
                        // The low 5 bits of a shape byte are the radius, in twelfths. The bits
                        // above are the height, offset by one and scaled by 1/8.
                        int radius = ((shape[index] & 0x1f) << 12) / 12;
                        int height = (shape[index] >> 5) - 1 << 12 >> 3;
                        int pointX = radius * Resources.sinTable[angle & 0x7ff] >> 12;
                        // Reading the table 512 entries, a quarter turn, away gives the cosine.
                        int pointZ = radius * Resources.sinTable[512 - angle & 0x7ff] >> 12;
                        int pointY = height + (pointZ >> 2);
                        // This is perspective. scale is 2048 at depth 0 and grows for nearer
                        // points, so pointZ must stay above -32768.
                        int scale = 67108864 / (pointZ + 32768);
                        int screenX = 160 + (scale * pointX * 32 >> 12 >> 12);
                        int screenY = 150 - (scale * pointY * 32 >> 12 >> 12);
                        if (point > 0)
                        {
                            // Brightness runs from half to full with depth, so the near side of
                            // the outline looks brighter.
                            int brightness = 2048 + (Math.min(Math.max(scale * scale << 1 >> 12, 0), 4096) * 2048 >> 12);
                            graphics.setColor((251 * brightness >> 12 << 16) + (210 * brightness >> 12 << 8) + (45 * brightness >> 12));
                            graphics.drawLine(prevX, prevY, screenX, screenY);
                            graphics.drawLine(prevX, prevY + 1, screenX, screenY + 1);
                            graphics.drawLine(prevX + 1, prevY, screenX + 1, screenY);
                        }
                        prevX = screenX;
                        prevY = screenY;
                    }
                }
                if (handleMenu(subState, 4, 3, 4, true))
                {
                    choices[2] = (byte) selection[0];
                    // Mode 1 races go through the bet screen (state 27) before starting.
                    if (races[choices[1]][choices[2]][0] == 1)
                        setState(27);
                    else
                        selectMenuItem(0);
                }
                if (keys[14] < 0 && !Resources.isPlaying(0))
                {
                    goBack();
                    return;
                }
                break;

            case 22:
            {
                if (stateEntered || dirty[0])
                {
                    if (stateEntered)
                    {
                        if (freshEntry)
                        {
                            selection[0] = choices[0];
                            for (int car = 0; car < 7; car++)
                            {
                                if ((seenCars >> car & 1) == 1)
                                    newFlags[car] = 0;
                                else
                                    newFlags[car] = 1;
                            }
                        }
                        dragDelta = 0;
                        dirty[0] = true;
                    }
                    if (dirty[0])
                    {
                        carouselMoving = true;
                        // One car step is 600 carousel units. dragDelta moves the carousel by a
                        // whole car.
                        carouselOffset -= 600 * dragDelta;
                        selection[1] = carSetup[selection[0]][0];
                        dirty[1] = false;
                        listCount = 0;
                        // The colour count is limited by both the car's colour list and the unlock
                        // levels in part 0.
                        while (listCount < carColors[selection[0]].length && level >= partUnlockLevels[0][listCount])
                            listCount++;
                    }
                    boolean unlocked = level >= CAR_INFO[selection[0]][1];
                    beginBuffer();
                    setClip(0, 0, 240, 298);
                    drawMenuBackground();
                    fonts[0].palette = 1;
                    drawString(31, 0, 2, 3, 20);
                    for (int car = 0; car < 7; car++)
                    {
                        int dotFrame = car == selection[0] ? 13 : level < CAR_INFO[car][1] ? 14 : 12;
                        sprites[36].drawFrame(graphics, dotFrame, 99 + 6 * car, 24, 0);
                    }
                    sprites[38].drawFrame(graphics, CAR_INFO[selection[0]][4], 145, 140, 0);
                    fonts[1].palette = 0;
                    drawTextBlock(wrapText(concat(Resources.getText(CAR_INFO[selection[0]][2]), Resources.getText(CAR_INFO[selection[0]][3])), 1, 100), 1, 145, 180, 3);
                    if (unlocked)
                    {
                        fonts[1].palette = 3;
                        drawString(149, 1, 145, 208, 24);
                        drawString(150, 1, 145, 220, 24);
                        drawString(146, 1, 145, 232, 24);
                        drawString(145, 1, 145, 244, 24);
                        fonts[1].palette = 0;
                        drawNumber(carStats[selection[0]][4], 48, 0, 1, 145 + fonts[1].metrics[3], 208, 20);
                        drawNumber(carStats[selection[0]][5], 49, 0, 1, 145 + fonts[1].metrics[3], 220, 20);
                        drawNumber(carStats[selection[0]][1], 45, 1, 1, 145 + fonts[1].metrics[3], 232, 20);
                        if (metric)
                            drawNumber(carStats[selection[0]][0], 43, 0, 1, 145 + fonts[1].metrics[3], 244, 20);
                        else
                            drawNumber(carStats[selection[0]][0] * 1000 / 1609, 44, 0, 1, 145 + fonts[1].metrics[3], 244, 20);
                    }
                    else
                    {
                        sprites[38].drawFrame(graphics, 10, 138, 208, 0);
                        drawString(38, 1, 145, 233, 17);
                        drawNumber(LEVEL_SCORES[CAR_INFO[selection[0]][1]], 47, 0, 2, 145, 246, 17);
                    }
                    drawFrameBorder();
                    drawSoftKeys(true, unlocked);
                    graphics.setColor(0);
                    fillRect(0, 29, 240, 41);
                    sprites[36].drawFrame(graphics, 11, 120, 0, 0);
                    endBuffer();
                    setClip(0, 0, 240, 298);
                    accepted = unlocked;
                    dirty[0] = false;
                    dirty[1] = false;
                    stateEntered = false;
                }
                if (dirty[1])
                {
                    loadCarImage(selection[0]);
                    carSetup[selection[0]][0] = (byte) selection[1];
                    dirty[1] = false;
                }
                int carStep = 0;
                int slideOffset = 0;
                if (carouselOffset > 0)
                {
                    // The offset is rounded to the nearest car, and slideOffset stays within
                    // -300..300. For example, 700 gives step 1 and slide 100, and -700 gives step
                    // -1 and slide -100, because Java's % keeps the sign.
                    carStep = (carouselOffset + 300) / 600;
                    slideOffset = (carouselOffset + 300) % 600 - 300;
                }
                else if (carouselOffset < 0)
                {
                    carStep = (carouselOffset - 300) / 600;
                    slideOffset = (carouselOffset - 300) % 600 + 300;
                }
                int shownCar;
                // The shown car wraps through the 7 cars both ways.
                if ((shownCar = selection[0] + carStep) < 0)
                    shownCar += 7;
                if (shownCar >= 7)
                    shownCar -= 7;
                if (carouselOffset > 0)
                {
                    int nextCar;
                    if ((nextCar = shownCar + 1) >= 7)
                        nextCar -= 7;
                    // The neighbour in the direction of travel is loaded ahead of time so it can
                    // slide in.
                    loadCarImage(nextCar);
                }
                else if (carouselOffset < 0)
                {
                    int previousCar;
                    if ((previousCar = shownCar - 1) < 0)
                        previousCar += 7;
                    loadCarImage(previousCar);
                }
                if (!isDragging())
                {
                    // When released, the carousel eases back at 900 units per second. It stops
                    // exactly at 0 instead of overshooting.
                    int decay = frameDelta * 900 >> 12;
                    if (carouselOffset < 0)
                        carouselOffset = carouselOffset > -decay ? 0 : carouselOffset + decay;
                    else if (carouselOffset > 0)
                        carouselOffset = carouselOffset < decay ? 0 : carouselOffset - decay;
                    if (carouselOffset == 0)
                        carouselMoving = false;
                }
                drawBuffer();
                sprites[36].drawFrame(graphics, 15, 120 - slideOffset, 0, 0);
                // A car counts as seen only once it is unlocked and has actually been shown.
                if (level >= CAR_INFO[shownCar][1])
                    seenCars |= 1 << shownCar;
                drawCar(shownCar, carSetup[shownCar], -slideOffset + 120, 90, 0);
                if (!carouselMoving)
                {
                    if (accepted)
                    {
                        for (int color = 0; color < listCount; color++)
                        {
                            graphics.setColor(carColors[selection[0]][color]);
                            fillRect(220 + color * 0, 55 + color * 15, 7, 7);
                            graphics.setColor(9914122);
                            graphics.drawRect(220 + color * 0 - 2, 55 + color * 15 - 2, 10, 10);
                        }
                    }
                    drawArrow(32, 80, true, 1);
                    drawArrow(207, 80, true, 0);
                    if (accepted)
                    {
                        if (newFlags[selection[0]] == 1)
                            drawNewBadge(7, 64);
                        int pulse;
                        // Bits 2 to 10 of animTime give 0..511, folded into a 0..255..0 triangle
                        // for the pulsing frame.
                        if ((pulse = (int) ((animTime & 0x7fcL) >> 2)) > 255)
                            pulse = 511 - pulse;
                        int pulseColor = blendColor(16777215, 4210760, pulse);
                        graphics.setColor(pulseColor);
                        graphics.drawRect(220 + selection[1] * 0 - 2, 55 + selection[1] * 15 - 2, 10, 10);
                    }
                }
                if (!carouselMoving)
                {
                    if (accepted)
                        handleMenu(1, listCount, 1, 2, true);
                    if (handleTabs(0, 7, 3, 4))
                    {
                        choices[0] = (byte) selection[0];
                        return;
                    }
                }
                break;
            }

            case 23:
                if (stateEntered)
                {
                    if (prevState != 24 && freshEntry)
                    {
                        selection[0] = 0;
                        restoreSetup(choices[0]);
                    }
                    dirty[0] = true;
                    stateEntered = false;
                    // This counts, per part, the options that are unlocked and fitted to this car
                    // but not yet seen.
                    for (int part = 0; part < 16; part++)
                    {
                        newFlags[part] = 0;
                        for (int option = 0; option < partCounts[part]; option++)
                        {
                            if (level >= partUnlockLevels[part][option] && (partMasks[choices[0]][part] >> option & 1) == 1 && (seenParts[part] >> option & 1) != 1)
                                newFlags[part]++;
                        }
                    }
                }
                rotation += dragDelta * 30;
                if (dirty[0])
                {
                    beginBuffer();
                    setClip(0, 0, 240, 298);
                    drawHeader(-1);
                    sprites[36].drawFrame(graphics, 0, 120, 0, 0);
                    drawCar(choices[0], previewSetup, 120, 85, 0);
                    sprites[38].drawFrame(graphics, CAR_INFO[choices[0]][4], 205, 19, 0);
                    fonts[0].palette = 1;
                    drawString(12, 0, 2, 3, 20);
                    drawString(CAR_INFO[choices[0]][3], 0, 18, 125, 36);
                    // Row 16 is the extra start entry after the 16 parts, and it leads to the race
                    // (state 34).
                    int descriptionId = selection[0] == 16 ? 169 : partDescriptions[selection[0]];
                    fonts[0].palette = 0;
                    drawText(wrapText(Resources.getText(descriptionId), 0, 100), 0, 2, 198, 36);
                    if (selection[0] != 16 && selection[0] != 0)
                    {
                        int nameId = partNames[selection[0]][carSetup[choices[0]][selection[0]]];
                        fonts[1].palette = 3;
                        drawString(nameId, 1, 2, 204, 20);
                    }
                    drawSoftKeys(true, true);
                    drawCarPanel();
                    sprites[36].drawFrame(graphics, 1, 120, 298, 0);
                    drawFrameBorder();
                    endBuffer();
                    setPointer(34, 166);
                    dirty[subState] = true;
                    dirty[0] = false;
                }
                drawBuffer();
                drawPartList(true);
                drawPointer(pointerX, pointerY, false, 0);
                if (handleMenu(0, 17, 3, 4, true))
                    setState(selection[0] == 16 ? 34 : 24);
                if (keys[14] < 0 && !Resources.isPlaying(0))
                {
                    goBack();
                    return;
                }
                break;

            case 24:
            {
                if (stateEntered)
                {
                    stateEntered = false;
                    dirty[1] = true;
                    // Part 0 is the paint. substate 1 means colour swatches are drawn instead of
                    // names.
                    subState = selection[0] == 0 ? (byte) 1 : (byte) 0;
                    if (freshEntry)
                        selection[1] = 0;
                    listCount = 0;
                    for (int option = 0; option < partCounts[selection[0]]; option++)
                    {
                        if ((partMasks[choices[0]][selection[0]] >> option & 1) == 1 && partUnlockLevels[selection[0]][option] <= level)
                        {
                            listItems[listCount] = (byte) option;
                            if (freshEntry && option == carSetup[choices[0]][selection[0]])
                                selection[1] = listCount;
                            listCount++;
                        }
                    }
                    // There are never more paint rows than colours defined for the car.
                    if (subState == 1 && listCount > carColors[choices[0]].length)
                        listCount = (byte) carColors[choices[0]].length;
                    if (freshEntry)
                    {
                        for (int item = 0; item < listCount; item++)
                        {
                            if ((seenParts[selection[0]] >> listItems[item] & 1) != 1)
                            {
                                seenParts[selection[0]] |= 1 << listItems[item];
                                newFlags[item] = 1;
                            }
                            else
                            {
                                newFlags[item] = 0;
                            }
                        }
                    }
                }
                // visible window of at most four list rows around the selection
                int firstRow;
                // Show at most four rows around the selection, starting two above it and clamped
                // to the list ends. Here && binds tighter than ||.
                if ((firstRow = selection[1] - 2) < 0 || 4 > listCount && (firstRow = listCount - 4) < 0)
                    firstRow = 0;
                int lastRow;
                if ((lastRow = firstRow + 4) > listCount)
                {
                    if ((firstRow -= lastRow - listCount) < 0)
                        firstRow = 0;
                    lastRow = listCount;
                }
                if (dirty[1])
                {
                    // The preview changes only when the highlighted option differs. Paint also
                    // needs the car image reloaded.
                    if (previewSetup[selection[0]] != listItems[selection[1]])
                    {
                        if (subState == 1)
                            loadCarImage(choices[0]);
                        previewSetup[selection[0]] = listItems[selection[1]];
                    }
                    beginBuffer();
                    drawSoftKeys(true, true);
                    drawCarPanel();
                    drawCar(choices[0], previewSetup, 120, 85, 0);
                    graphics.setColor(0);
                    fillRect(100, 210, 137, 66);
                    graphics.setColor(15914496);
                    graphics.drawRect(100, 210, 137, 66);
                    for (int item = firstRow; item < lastRow; item++)
                    {
                        if (item == selection[1])
                            drawCursor(105, 222 + (item - firstRow) * 11 + 5);
                        if (subState == 0)
                        {
                            fonts[1].palette = listItems[item] == carSetup[choices[0]][selection[0]] ? 0 : 3;
                            drawString(partNames[selection[0]][listItems[item]], 1, 105, 222 + (item - firstRow) * 11, 20);
                            labelWidths[item] = 105 + Sprite.lastWidth + 2;
                            // Names that end before x 222 keep their own width for the new marker.
                            // Longer names and swatches put it at 222.
                            if (labelWidths[item] <= 222)
                                continue;
                        }
                        else
                        {
                            graphics.setColor(carColors[choices[0]][listItems[item]]);
                            fillRect(105, 222 + (item - firstRow) * 11, 129, 9);
                            graphics.setColor(listItems[item] == carSetup[choices[0]][selection[0]] ? 16777215 : 0);
                            graphics.drawRect(105, 222 + (item - firstRow) * 11, 129, 9);
                        }
                        labelWidths[item] = 222;
                    }
                    endBuffer();
                    dirty[1] = false;
                }
                drawBuffer();
                drawPartList(false);
                if (firstRow != 0)
                {
                    canScrollUp = true;
                    drawArrow(164, 211, false, 0);
                }
                else
                {
                    canScrollUp = false;
                }
                if (lastRow != listCount)
                {
                    canScrollDown = true;
                    drawArrow(164, 277, false, 2);
                }
                else
                {
                    canScrollDown = false;
                }
                for (int item = firstRow; item < lastRow; item++)
                {
                    if (newFlags[item] == 1)
                        drawNewMarker(labelWidths[item], 221 + ((item - firstRow) * 11 + 5));
                }
                drawPointer(pointerX, pointerY, true, 0);
                if (handleMenu(1, listCount, 1, 2, false))
                {
                    applyPart(choices[0]);
                    popSubmenu();
                }
                if (keys[14] < 0)
                {
                    // Back throws away the preview and restores the stored setup.
                    restoreSetup(choices[0]);
                    popSubmenu();
                    return;
                }
                break;
            }

            case 25:
                if (stateEntered)
                {
                    if (freshEntry)
                    {
                        selection[0] = choices[4] >= 0 ? choices[4] : 0;
                        listCount = 3;
                        for (int driver = 0; driver < 3; driver++)
                        {
                            if (level >= DRIVER_INFO[driver][3])
                            {
                                if ((seenDrivers >> driver & 1) == 0)
                                {
                                    // In listItems, -2 means newly unlocked (shown once), -1 means
                                    // unlocked, and an index means locked.
                                    listItems[driver] = -2;
                                    seenDrivers |= 1 << driver;
                                    continue;
                                }
                                listItems[driver] = -1;
                            }
                            else
                            {
                                listItems[driver] = (byte) driver;
                            }
                        }
                    }
                    setPointer(49 + selection[0] * 70, 80 + selection[0] * 0);
                    stateEntered = false;
                    dirty[0] = true;
                }
                if (dirty[0])
                {
                    accepted = level >= DRIVER_INFO[selection[0]][3];
                    beginBuffer();
                    setClip(0, 0, 240, 298);
                    graphics.setColor(0);
                    fillRect(0, 0, 240, 298);
                    if (accepted)
                    {
                        drawTextBlock(wrapText(Resources.getText(DRIVER_INFO[selection[0]][2]), 1, 70), 1, 20, 140, 20);
                        sprites[DRIVER_INFO[selection[0]][0]].drawFrame(graphics, 0, 240, 161, 1);
                    }
                    else
                    {
                        sprites[38].drawFrame(graphics, 10, 44, 146, 0);
                        drawString(38, 1, 50, 178, 17);
                        drawNumber(LEVEL_SCORES[DRIVER_INFO[selection[0]][3]], 47, 0, 2, 50, 198, 17);
                    }
                    sprites[36].drawFrame(graphics, 0, 120, 0, 0);
                    sprites[36].drawFrame(graphics, 1, 120, 298, 0);
                    fonts[0].palette = 1;
                    drawString(11, 0, 2, 3, 20);
                    drawCursor(49 + selection[0] * 70, 80 + selection[0] * 0);
                    fonts[0].palette = 0;
                    drawString(DRIVER_INFO[selection[0]][1], 0, 20, 115, 20);
                    drawFrameBorder();
                    drawSoftKeys(true, accepted);
                    int iconX = 22;
                    for (int driver = 0; driver < 3; driver++)
                    {
                        if (listItems[driver] < 0)
                        {
                            sprites[DRIVER_INFO[driver][0]].drawFrame(graphics, 1, iconX, 32, 0);
                            sprites[36].drawFrame(graphics, 51, iconX, 32, 0);
                        }
                        iconX += 70;
                    }
                    endBuffer();
                    dirty[0] = false;
                }
                drawBuffer();
                for (int item = 0; item < listCount; item++)
                {
                    int iconX = 22 + item * 70;
                    int iconY = 32 + item * 0;
                    if (listItems[item] == -2)
                    {
                        drawNewBadge(iconX + 28, iconY);
                    }
                    else if (listItems[item] >= 0)
                    {
                        sprites[36].drawAnimFrame(graphics, 5, frameCount & 1, iconX, iconY, 0);
                        sprites[36].drawFrame(graphics, 51, iconX, iconY, 0);
                    }
                }
                drawPointer(pointerX, pointerY, false, 0);
                if (handleTabs(0, 3, 3, 4))
                {
                    choices[4] = (byte) selection[0];
                    return;
                }
                break;

            case 26:
                if (stateEntered || dirty[0])
                {
                    if (stateEntered)
                    {
                        if (freshEntry)
                            selection[0] = 0;
                        setPointer(20, 53 + 20 * selection[0]);
                        newDriver = false;
                        for (int driver = 0; driver < 3; driver++)
                        {
                            if (level >= DRIVER_INFO[driver][3] && (seenDrivers >> driver & 1) != 1)
                                newDriver = true;
                        }
                        newParts = false;
                        for (int part = 0; part < 16; part++)
                        {
                            for (int option = 0; option < partCounts[part]; option++)
                            {
                                if (level >= partUnlockLevels[part][option] && (seenParts[part] >> option & 1) != 1 && (partMasks[choices[0]][part] >> option & 1) == 1)
                                    newParts = true;
                            }
                        }
                    }
                    stateEntered = false;
                    beginBuffer();
                    setClip(0, 0, 240, 298);
                    drawHeader(90);
                    sprites[36].drawFrame(graphics, 0, 120, 0, 0);
                    sprites[36].drawFrame(graphics, 1, 120, 298, 0);
                    sprites[36].drawFrame(graphics, 16, 120, 298, 0);
                    graphics.setColor(10256989);
                    fillRect(0, 210, 240, 51);
                    drawCar(choices[0], carSetup[choices[0]], 70, 200, 1);
                    if (choices[4] >= 0)
                        sprites[DRIVER_INFO[choices[4]][0]].drawFrame(graphics, 0, 240, 109, 1);
                    fonts[0].palette = 1;
                    drawString(29, 0, 2, 3, 20);
                    fonts[0].palette = 0;
                    for (int item = 0; item < GARAGE_MENU.length; item++)
                    {
                        drawString(GARAGE_MENU[item], 0, 20, 53 + item * 20, 6);
                        if (item == selection[0])
                            drawCursor(20, 53 + item * 20);
                        labelWidths[item] = 20 + Sprite.lastWidth;
                    }
                    fonts[0].palette = 1;
                    drawString(30, 0, 2, 194, 20);
                    fonts[1].palette = 3;
                    drawString(39, 1, 10, 216, 20);
                    drawString(40, 1, 10, 227, 20);
                    drawString(41, 1, 10, 238, 20);
                    if (choices[4] >= 0)
                        drawString(42, 1, 10, 249, 20);
                    fonts[1].palette = 0;
                    drawString(CAR_INFO[choices[0]][3], 1, 230, 216, 24);
                    drawString(TRACK_INFO[choices[1]][1], 1, 230, 227, 24);
                    int raceMode = races[choices[1]][choices[2]][0];
                    drawString(MODE_INFO[raceMode][0], 1, 230, 238, 24);
                    if (choices[4] >= 0)
                        drawString(DRIVER_INFO[choices[4]][1], 1, 230, 249, 24);
                    drawFrameBorder();
                    drawSoftKeys(true, true);
                    endBuffer();
                    dirty[0] = false;
                }
                drawBuffer();
                if (newParts)
                    drawNewMarker(labelWidths[1], 73);
                if (newDriver)
                    drawNewMarker(labelWidths[2], 93);
                drawPointer(pointerX, pointerY, true, 0);
                if (handleMenu(0, GARAGE_MENU.length, 1, 2, true))
                    selectMenuItem(selection[0]);
                if (keys[14] < 0 && !Resources.isPlaying(0))
                {
                    goBack();
                    return;
                }
                break;

            case 27:
                if (stateEntered)
                {
                    if (freshEntry)
                        selection[1] = 0;
                    setPointer(106, 132 + 18 * selection[0]);
                    stateEntered = false;
                    dirty[1] = true;
                    beginBuffer();
                    setClip(0, 0, 240, 298);
                    graphics.setColor(0);
                    fillRect(85, 81, 145, 110);
                    graphics.setColor(15822871);
                    graphics.drawRect(85, 81, 145, 110);
                    fonts[0].palette = 0;
                    drawText(wrapText(Resources.getText(82), 0, 130), 0, 160, 89, 17);
                    fonts[0].palette = 1;
                    for (int bet = 0; bet < BET_AMOUNTS.length; bet++)
                        drawNumber(BET_AMOUNTS[bet], 47, 0, 2, 106, 132 + bet * 18, 6);
                    endBuffer();
                }
                drawCursor(106, 132 + selection[1] * 18);
                drawSideArrows();
                drawPointer(pointerX, pointerY, true, 0);
                dirty[1] = false;
                if (handleMenu(1, BET_AMOUNTS.length, 1, 2, true))
                {
                    choices[3] = (byte) selection[1];
                    selectMenuItem(0);
                }
                if (keys[14] < 0)
                {
                    if (!Resources.isPlaying(0))
                        setState(21);
                    returnToTracks = true;
                    return;
                }
                break;

            case 28:
                if (handleConfirm(2))
                {
                    if (selection[2] == 1)
                    {
                        resetProgress();
                        saveOptions();
                        saveRecord(true);
                        applySound();
                    }
                    setState(17);
                    return;
                }
                break;

            case 30:
            {
                if (stateEntered)
                {
                    setClip(0, 0, 240, 298);
                    if (freshEntry)
                    {
                        // listCount -1 forces the first results row to be drawn. subState 0 shows
                        // the rows, 1 the unlocks, 2 and 3 the sound, and 4 moves on.
                        listCount = -1;
                        subState = 0;
                        dirty[0] = true;
                        stats[19] = 0;
                        stats[21] = 0;
                        stats[18] = 0;
                        stats[20] = 0;
                        // count everything unlocked by the levels gained in this race
                        int previousLevel = levelForScore(totalScore - stats[16]);
                        for (int reached = previousLevel + 1; reached <= level; reached++)
                        {
                            for (int car = 0; car < 7; car++)
                            {
                                if (CAR_INFO[car][1] == reached)
                                    stats[19]++;
                            }
                            for (int driver = 0; driver < 3; driver++)
                            {
                                if (DRIVER_INFO[driver][3] == reached)
                                    stats[21]++;
                            }
                            for (int track = 0; track < 6; track++)
                            {
                                for (int race = 0; race < races[track].length; race++)
                                {
                                    if (races[track][race][2] == reached)
                                        stats[18]++;
                                }
                            }
                            for (int part = 0; part < 16; part++)
                            {
                                for (int option = 0; option < partCounts[part]; option++)
                                {
                                    if (partUnlockLevels[part][option] == reached)
                                        stats[20]++;
                                }
                            }
                        }
                        spawnParticles(20, 260, 22528);
                        boolean allMedals = true;
                        boolean allGold = true;
                        for (int slot = 0; slot < 24; slot++)
                        {
                            allMedals = allMedals && medals[slot] != 0;
                            allGold = allGold && medals[slot] == 1;
                        }
                        // Completion needs every medal to be gold and the top level. It sets both
                        // achievement bits, so the all-medals screen never shows afterwards.
                        boolean completed = allGold && level >= LEVEL_SCORES.length - 1;
                        nextState = -1;
                        if (completed)
                        {
                            if ((achievements & 2) == 0)
                            {
                                nextState = 32;
                                achievements |= 3;
                            }
                        }
                        else if (allMedals && (achievements & 1) == 0)
                        {
                            nextState = 31;
                            achievements |= 1;
                        }
                        if (nextState == -1)
                            nextState = quickRace ? 15 : 20;
                    }
                    stateEntered = false;
                }
                if (dirty[0])
                {
                    beginBuffer();
                    setClip(0, 0, 240, 298);
                    drawBackground(false);
                    sprites[36].drawFrame(graphics, 0, 120, 0, 0);
                    sprites[36].drawFrame(graphics, 1, 120, 298, 0);
                    drawHint(114, false);
                    fonts[0].palette = 1;
                    drawString(89, 0, 2, 3, 20);
                    drawFrameBorder();
                    if (subState >= 1)
                    {
                        if (listCount > 0)
                        {
                            fonts[0].palette = 0;
                            drawString(100, 0, 120, 29, 17);
                        }
                        else
                        {
                            fonts[0].palette = 0;
                            drawString(105, 0, 120, 45, 5);
                        }
                        drawString(99, 0, 120, 225, 24);
                        drawNumber(stats[16], 47, 0, 2, 120, 225, 20);
                    }
                    endBuffer();
                    resultTimer = 0;
                    dirty[0] = false;
                }
                resultTimer += frameDelta;
                // One results row appears per second. With no key pressed, the screen moves on two
                // seconds after the last row.
                int row = resultTimer / 4096;
                if (subState < 2)
                    updateParticles(frameDelta);
                if (subState == 0)
                {
                    if (row < RESULT_ROWS.length && listCount != row)
                    {
                        listCount = (byte) row;
                        // Row 97 is left out in mode 3.
                        if (mode != 3 || RESULT_ROWS[row][0] != 97)
                        {
                            beginBuffer();
                            listCount = (byte) row;
                            fonts[0].palette = 0;
                            drawString(RESULT_ROWS[row][0], 0, 10, 30 + row * 25, 20);
                            if (RESULT_ROWS[row][1] > 0)
                            {
                                int valueX = 10 + Sprite.lastWidth + fonts[0].metrics[3];
                                fonts[0].palette = 1;
                                drawString(51, 0, valueX, 30 + row * 25, 20);
                                drawNumber(stats[RESULT_ROWS[row][1]], -1, 0, 0, valueX + Sprite.lastWidth + fonts[0].metrics[3], 30 + row * 25, 20);
                            }
                            // Each value counts up over 2048 units, about half a second, then is
                            // drawn into the buffer for good.
                            countUpTimer = 2048;
                            endBuffer();
                        }
                    }
                    setClip(0, 0, 240, 298);
                    drawBuffer();
                    if (countUpTimer > 0)
                    {
                        countUpTimer -= frameDelta;
                        int shownValue;
                        if (countUpTimer <= 0)
                        {
                            shownValue = stats[RESULT_ROWS[listCount][2]];
                            beginBuffer();
                            drawNumber(shownValue, 47, 0, 2, 230, 30 + listCount * 25, 24);
                            endBuffer();
                        }
                        else
                        {
                            shownValue = (2048 - countUpTimer) * stats[RESULT_ROWS[row][2]] / 2048;
                        }
                        drawNumber(shownValue, 47, 0, 2, 230, 30 + listCount * 25, 24);
                    }
                    if (keys[5] < 0 || keys[13] < 0 || row >= RESULT_ROWS.length + 2)
                    {
                        listCount = 0;
                        if (stats[19] > 0)
                        {
                            listItems[listCount] = 19;
                            listCount++;
                        }
                        if (stats[21] > 0)
                        {
                            listItems[listCount] = 21;
                            listCount++;
                        }
                        if (stats[18] > 0)
                        {
                            listItems[listCount] = 18;
                            listCount++;
                        }
                        if (stats[20] > 0)
                        {
                            listItems[listCount] = 20;
                            listCount++;
                        }
                        subState = 1;
                        dirty[0] = true;
                    }
                }
                else if (subState == 1)
                {
                    if (row < listCount && listItems[row] != -1)
                    {
                        beginBuffer();
                        fonts[0].palette = 0;
                        drawNumber(stats[listItems[row]], -1, 0, 0, 50, 55 + row * 20, 20);
                        // Text ids 101 to 104 follow stats slots 18 to 21 in order.
                        drawString(101 + listItems[row] - 18, 0, 50 + Sprite.lastWidth + fonts[0].metrics[3], 55 + row * 20, 20);
                        // -1 marks the row as drawn, so it gets its badge and is not drawn again.
                        listItems[row] = -1;
                        endBuffer();
                    }
                    drawBuffer();
                    setClip(0, 0, 240, 298);
                    for (int item = 0; item < listCount; item++)
                    {
                        if (listItems[item] == -1)
                            drawNewBadge(20, 55 + item * 20);
                    }
                    if (row >= listCount)
                    {
                        if ((frameCount >> 4 & 1) == 0)
                        {
                            fonts[1].palette = 0;
                            drawString(0, 1, 120, 244, 17);
                        }
                        if (anyKeyPressed())
                            subState = 2;
                    }
                    if (keys[5] < 0 || keys[13] < 0)
                        subState = 2;
                }
                else if (subState == 2)
                {
                    Resources.queueSound(0, 0);
                    subState++;
                }
                else if (subState == 3)
                {
                    Resources.playSound(0, 0, 1);
                    subState++;
                }
                else
                {
                    enterNextState();
                }
                drawStats();
                return;
            }

            case 31:
                showAchievement(106, frameDelta);
                return;

            case 32:
                showAchievement(107, frameDelta);
                return;

            case 33:
            {
                // quick race: pick a random unlocked track
                quickRace = true;
                listCount = 0;
                for (int track = 0; track < 6; track++)
                {
                    if (races[track][0][2] <= level)
                    {
                        listItems[track] = 1;
                        listCount++;
                    }
                    else
                    {
                        listItems[track] = 0;
                    }
                }
                // This picks which unlocked track to use, by its position among the unlocked ones,
                // then walks the flags to find its index. At least one track must be unlocked, or
                // the walk runs past the flags.
                int remaining = Resources.random(0, listCount) + 1;
                int track = 0;
                while (remaining > 0)
                {
                    if (listItems[track] == 1)
                        remaining--;
                    track++;
                }
                randomTrack = (byte) (track - 1);
                setState(34);
                return;
            }

            case 34:
            {
                int track = quickRace ? randomTrack : (int) choices[1];
                byte race = quickRace ? (byte) 0 : choices[2];
                // The race jingle starts only if channel 0 is idle or ready to be replaced.
                if (Resources.soundState[0] == 0 || !Resources.isPlaying(0))
                {
                    Resources.stopSound(0);
                    Resources.playSound(7, 0, 1);
                }
                // This cycles the three race music tracks, one per race.
                choices[5] = (byte) ((choices[5] + 1) % 3);
                mode = races[track][race][0];
                trackName = Resources.getText(TRACK_INFO[track][1]);
                goldTarget = races[track][race][6];
                silverTarget = races[track][race][7];
                bronzeTarget = races[track][race][8];
                modeDescription = Resources.getText(MODE_INFO[mode][3]);
                difficulty = races[track][race][5];
                // Mode 0 gets a random intro text. The other modes use their description.
                int introText = mode == 0 ? Resources.random(83, 89) : MODE_INFO[mode][3];
                raceIntro = wrapText(Resources.getText(introText), 0, 180);
                loadCommonSprites();
                releaseMenuImages();
                drawRaceLoadingScreen();
                loadPhase = 0;
                startLoading(11, 35);
                return;
            }

            case 35:
                if (isFirstRun)
                {
                    subState = 0;
                    loadPhase = 0;
                    Resources.closePack();
                    unloadRace();
                    System.gc();
                    backgroundImage = null;
                }
                if (subState == 0)
                {
                    // A background kept from before skips the reload and tinting.
                    if (loadPhase == 0 && backgroundImage != null)
                        loadPhase = 3;
                    graphics.setColor(0);
                    fillRect(0, 0, 240, 298);
                    if (loadPhase == 0)
                    {
                        Resources.openPack("/4");
                        loadPhase++;
                        return;
                    }
                    if (loadPhase == 1)
                    {
                        backgroundImage = Resources.loadImage(26);
                        Resources.closePack();
                        System.gc();
                        loadPhase++;
                        return;
                    }
                    if (loadPhase == 2)
                    {
                        // copy into a mutable image so it can be tinted
                        Image copy = Image.createImage(backgroundImage.getWidth(), backgroundImage.getHeight());
                        copy.getGraphics().drawImage(backgroundImage, 0, 0, 0);
                        backgroundImage = null;
                        System.gc();
                        backgroundImage = copy;
                        tintImage(backgroundImage, 1760, 1216, 624);
                        loadPhase++;
                        return;
                    }
                    if (loadPhase == 3)
                    {
                        drawRaceLoadingScreen();
                        subState++;
                        loadPhase = 0;
                        return;
                    }
                    break;
                }
                if (stateEntered)
                {
                    backgroundImage = null;
                    System.gc();
                    loadPhase = 0;
                    loadStep = 0;
                    stateEntered = false;
                }
                drawLoadingBar(120, 70, loadStep, 28);
                if (raceLoaded())
                {
                    setState(45);
                    return;
                }
                break;

            case 36:
                drawLoadingScreen();
                if (subState == 1)
                {
                    unloadRace();
                    modeDescription = null;
                    trackName = null;
                    if (won)
                    {
                        startLoading(10, 30);
                        returnToTracks = true;
                        return;
                    }
                    if (raceOver && !quickRace)
                    {
                        startLoading(10, 20);
                        returnToTracks = true;
                        return;
                    }
                    startLoading(10, 15);
                    playMenuMusic = true;
                    return;
                }
                // Race data is unloaded only after the jingle ends, then the game goes to results,
                // the track list or the main menu.
                if (!Resources.isPlaying(0))
                {
                    subState++;
                    return;
                }
                break;

            case 37:
            {
                if (isFirstRun)
                {
                    setState(38);
                    resetInput();
                    return;
                }
                // Sound state 7 seems to mean the player is busy. The music is queued rather than
                // started, and the pause stays until playSound succeeds.
                if (Resources.soundState[0] == 7)
                {
                    if (finishTime > 0L)
                    {
                        Resources.queueSound(won ? 5 : 6, 0);
                        return;
                    }
                    Resources.queueSound(2 + choices[5], 0);
                    return;
                }
                int sound;
                int soundMode;
                int loop;
                if (finishTime > 0L)
                {
                    sound = won ? 5 : 6;
                    soundMode = 0;
                    loop = 1;
                }
                else
                {
                    sound = 2 + choices[5];
                    soundMode = 0;
                    loop = 0;
                }
                if (Resources.playSound(sound, soundMode, loop))
                {
                    setState(returnState);
                    resetInput();
                    return;
                }
                break;
            }

            case 38:
                if (stateEntered)
                {
                    if (resetSelection || freshEntry)
                        selection[0] = 0;
                    dirty[0] = true;
                }
                if (dirty[0])
                {
                    renderWorld();
                    renderHud();
                    setClip(0, 0, 240, 298);
                    int menuY = drawMenuFrame(7, menuStyle, 17, 18);
                    menuY += 12;
                    for (int item = 0; item < 7; item++)
                    {
                        if (item == selection[0])
                            drawHighlight(menuY - 12, item, highlightColor);
                        int valueText = -1;
                        if (item == 2)
                            valueText = soundOn ? 12 : 8;
                        else if (item == 3)
                            valueText = metric ? 88 : 89;
                        if (valueText == -1)
                            drawString(PAUSE_MENU[item], 0, 120, menuY + 25 * item, 3);
                        else
                            drawText(concat(Resources.getText(PAUSE_MENU[item]), Resources.getText(valueText)), 0, 120, menuY + 25 * item, 3);
                    }
                    dirty[0] = false;
                }
                if (selection[0] == 2)
                    dirty[0] = toggleOption(0);
                if (selection[0] == 3)
                {
                    dirty[0] = toggleOption(1);
                    // Changing units refreshes the HUD behind the menu, which reads stateEntered.
                    stateEntered = dirty[0];
                }
                showBackKey = selection[0] != 0;
                if (handleMenu(0, PAUSE_MENU.length, 1, 2, true))
                {
                    int targetState = -1;
                    switch (selection[0])
                    {
                        case 0:
                            showBackKey = true;
                            targetState = 37;
                            break;
                        case 1:
                            targetState = 39;
                            break;
                        case 4:
                            targetState = 41;
                            break;
                        case 5:
                            targetState = 39;
                            break;
                        case 6:
                            targetState = 39;
                            break;
                        default:
                            break;
                    }
                    if (targetState != -1)
                        setState(targetState);
                }
                if (keys[14] < 0)
                {
                    setState(37);
                    return;
                }
                break;

            case 39:
                if (stateEntered)
                {
                    renderWorld();
                    renderHud();
                    selection[1] = 0;
                    dirty[1] = true;
                    stateEntered = false;
                }
                if (dirty[1])
                {
                    setClip(0, 0, 240, 298);
                    int menuY = drawMenuFrame(3, menuStyle, 17, 18);
                    menuY += 12;
                    drawString(13, 0, 120, menuY, 3);
                    menuY += 25;
                    for (int item = 0; item < 2; item++)
                    {
                        if (item == selection[1])
                            drawHighlight(menuY - 12, item, highlightColor);
                        drawString(item == 0 ? 14 : 15, 0, 120, menuY + 25 * item, 3);
                    }
                }
                if (keys[14] < 0)
                {
                    setState(38);
                    return;
                }
                // The exit confirmation (pause row 1) hides back only while "no" is not selected.
                showBackKey = selection[0] != 1 || selection[1] == 0;
                if (handleMenu(1, 2, 1, 2, true))
                {
                    showBackKey = true;
                    if (selection[1] == 0)
                    {
                        setState(38);
                        return;
                    }
                    won = false;
                    raceOver = false;
                    if (selection[0] == 5)
                    {
                        setState(36);
                        return;
                    }
                    if (selection[0] == 6)
                    {
                        setState(0);
                        return;
                    }
                    if (selection[0] == 1)
                    {
                        restartRace();
                        setState(45);
                        return;
                    }
                }
                break;

            case 40:
                if (stateEntered)
                {
                    Resources.stopSound(0);
                    renderWorld();
                    renderHud();
                    selection[1] = 0;
                    dirty[1] = true;
                    stateEntered = false;
                }
                if (dirty[1])
                {
                    setClip(0, 0, 240, 298);
                    int menuY = drawMenuFrame(3, menuStyle, -1, 18);
                    menuY += 12;
                    drawString(49, 0, 120, menuY, 3);
                    menuY += 25;
                    for (int item = 0; item < 2; item++)
                    {
                        if (item == selection[1])
                            drawHighlight(menuY - 12, item, highlightColor);
                        drawString(item == 0 ? 14 : 15, 0, 120, menuY + 25 * item, 3);
                    }
                }
                showBackKey = selection[1] == 0;
                if (handleMenu(1, 2, 1, 2, true))
                {
                    showBackKey = true;
                    if (selection[1] == 0)
                    {
                        setState(36);
                        return;
                    }
                    restartRace();
                    setState(45);
                    return;
                }
                break;

            case 41:
                if (stateEntered)
                {
                    if (freshEntry)
                        selection[1] = 0;
                    dirty[1] = true;
                    stateEntered = false;
                }
                if (dirty[1])
                {
                    byte[] source = selection[1] == 0 ? Resources.getText(19) : modeDescription;
                    byte[] wrapped = wrapText(source, 0, 225);
                    int lines = 1;
                    for (int index = 0; index < wrapped.length; index++)
                    {
                        if (wrapped[index] == 10)
                            lines++;
                    }
                    renderWorld();
                    stateEntered = true;
                    renderHud();
                    stateEntered = false;
                    setClip(0, 0, 240, 298);
                    // The box height follows the wrapped line count, counted as newlines plus one.
                    int top = drawMenuFrame(lines, menuStyle, 17, selection[1] < 1 ? 16 : -1);
                    drawTextBlock(wrapped, 0, 120, top + 25 * lines / 2, 3);
                    dirty[1] = false;
                }
                if ((keys[5] < 0 || keys[13] < 0) && selection[1] < 1)
                {
                    selection[1]++;
                    dirty[1] = true;
                }
                if (keys[14] < 0)
                {
                    if (selection[1] > 0)
                    {
                        dirty[1] = true;
                        selection[1]--;
                        return;
                    }
                    popSubmenu();
                    return;
                }
                break;

            case 42:
            {
                if (cheatsEnabled)
                {
                    // cheat keys: finish the race as winner or loser
                    if (keys[8] < 0)
                    {
                        player.lap = totalLaps + 1;
                        if (mode == 0)
                            position = (byte) Resources.random(0, 3);
                        else if (mode == 4)
                            raceScore = goldTarget;
                        else if (mode == 1)
                            position = 0;
                        else if (mode == 2)
                            collected = goldTarget;
                        else if (mode == 3)
                            targetHit = true;
                    }
                    if (keys[7] < 0)
                    {
                        player.lap = totalLaps + 1;
                        if (mode != 0 && mode != 4)
                        {
                            if (mode == 1)
                                position = 1;
                            else if (mode == 2)
                                collected = 0;
                            else if (mode == 3)
                                World.objective[0][0] = World.objective[0][1];
                        }
                        else
                        {
                            position = 4;
                        }
                    }
                }
                // The race ends past the last lap, or in mode 3 once the slow motion after the
                // target hit is over, or in mode 2 at the gold count.
                raceOver = player.lap > totalLaps || mode == 3 && slowMoTimer <= 0 && targetHit || mode == 2 && collected >= goldTarget;
                if (messageTimer > 0)
                {
                    messageTimer -= frameDelta;
                    if (messageTimer <= 0 || raceOver)
                    {
                        messageTimer = 0;
                        stateEntered = true;
                    }
                }
                if (slowMoTimer > 0)
                {
                    slowMoTimer -= frameDelta;
                    if (slowMoTimer > 0 && !raceOver)
                    {
                        // During slow motion the world runs at a third of real time. The timer
                        // itself still counts real time.
                        frameDelta /= 3;
                        slowMo = true;
                    }
                    else
                    {
                        slowMoTimer = 0;
                        stateEntered = true;
                        slowMo = false;
                    }
                }
                updateRace();
                if (bonusTimer > 0)
                {
                    bonusTimer -= frameDelta;
                    if (bonusTimer <= 0)
                    {
                        int step = 0;
                        boolean doubled = bonusIcon.active;
                        // Pick the first step whose threshold reaches the bonus points, stopping
                        // at the last step. The extra over the points goes into stats[13], and a
                        // doubled bonus adds the step again.
                        for (; bonusPoints > bonusSteps[step] && step < bonusSteps.length - 1; step++) { }
                        raceScore += bonusSteps[step];
                        stats[13] += bonusSteps[step] - bonusPoints;
                        if (doubled)
                        {
                            raceScore += bonusSteps[step];
                            stats[13] += bonusSteps[step];
                        }
                        events |= 0x40;
                        showBonus(step, doubled);
                        bonusCount = 0;
                        bonusPoints = 0;
                    }
                }
                if (!slowMo && comboTimer > 0)
                {
                    comboTimer -= frameDelta;
                    if (comboTimer <= 0)
                        events |= 0x80;
                }
                if (shakeAmount > 0)
                {
                    // Shake decays at 200 units per second.
                    shakeAmount -= 200 * frameDelta >> 12;
                    if (shakeAmount < 0)
                        shakeAmount = 0;
                }
                updateCars(frameDelta);
                if (snapshotPending)
                {
                    captureSnapshot(snapshot, 4096);
                    snapshotPending = false;
                }
                updateCamera(frameDelta);
                updateEffects();
                if (raceOver)
                {
                    boostGauge = boostLevel;
                    boostShown = boostLevel;
                    boostTrail = boostLevel;
                }
                else if (!slowMo && World.slowdownTime <= 0)
                {
                    if (boostGauge != boostLevel)
                        boostGauge = boostLevel;
                    else
                        boostShown = boostGauge;
                    boostTrail = boostGauge;
                }
                else
                {
                    boostGauge = boostLevel;
                    if (slowMo)
                    {
                        int gap;
                        if ((gap = boostGauge - boostShown) > 0)
                            boostShown += frameDelta * gap / slowMoTimer;
                        if (boostShown > boostGauge)
                            boostShown = boostGauge;
                    }
                    else
                    {
                        boostShown = boostGauge;
                    }
                    if (World.slowdownTime <= 0)
                    {
                        boostTrail = boostGauge;
                    }
                    else
                    {
                        int gap;
                        if ((gap = boostTrail - boostGauge) > 0)
                        {
                            int rate = (gap << 12) / World.slowdownTime;
                            boostTrail -= rate * frameDelta >> 12;
                        }
                        if (boostTrail < boostGauge)
                            boostTrail = boostGauge;
                    }
                }
                renderWorld();
                renderHud();
                if (photoTimer > 0)
                {
                    // speed-camera photo slides in and out
                    photoTimer -= frameDelta;
                    drawOverlay();
                    int slideX = 0;
                    int slideY = 0;
                    // The photo slides down from above during its first second, when the timer is
                    // above 12288. It holds, then slides 142 px right during its last second.
                    if (photoTimer < 4096)
                        slideX = (4096 - photoTimer) * 142 / 4096;
                    else if (photoTimer > 12288)
                        slideY = (photoTimer - 12288) * 108 / 4096;
                    graphics.setColor(16777215);
                    fillRect(98 + slideX, 60 - slideY, snapshot.getWidth() + 4, 104);
                    graphics.drawImage(snapshot, 100 + slideX, 62 - slideY, 20);
                    fillRect(98 + slideX, 60 - slideY + 100 + 4, 124, 16);
                    drawNumber(bonusSteps[photoIndex], 87, 0, 0, 160 + slideX, 178 - slideY, 33);
                }
                if (cameraBlend > 0)
                {
                    cameraBlend -= frameDelta;
                    if (cameraBlend < 0)
                        cameraBlend = 0;
                    int targetDistance = cameraDistances[player.view];
                    // The camera blends linearly to the new view over 6144 units, about 1.5 s.
                    cameraDistance = targetDistance + (cameraDistance - targetDistance) * cameraBlend / 6144;
                    int targetHeight = cameraHeights[player.view];
                    cameraHeight = targetHeight + (cameraHeight - targetHeight) * cameraBlend / 6144;
                    int targetFov = cameraFovs[player.view];
                    cameraFov = targetFov + (cameraFov - targetFov) * cameraBlend / 6144;
                }
                if (raceOver)
                {
                    won = false;
                    if (mode == 1)
                        won = position == 0;
                    else if (mode == 2)
                        won = collected >= bronzeTarget;
                    else if (mode == 0)
                        won = position <= 2;
                    else if (mode == 3)
                        won = targetHit;
                    else if (mode == 4)
                        won = raceScore >= bronzeTarget;
                    drawOverlay();
                    if (won && mode != 3)
                    {
                        // For modes 0 and 1, position is already the medal index. Mode 2 and mode
                        // 4 work it out from their targets.
                        int medal = position;
                        if (mode == 2)
                        {
                            if (collected >= goldTarget)
                                medal = 0;
                            else if (collected >= silverTarget)
                                medal = 1;
                            else if (collected >= bronzeTarget)
                                medal = 2;
                        }
                        else if (mode == 4)
                        {
                            if (raceScore >= goldTarget)
                                medal = 0;
                            else if (raceScore >= silverTarget)
                                medal = 1;
                            else if (raceScore >= bronzeTarget)
                                medal = 2;
                        }
                        World.medalSprite.drawAnimFrame(graphics, 8 + (2 - medal), 0, 120, 152, 0);
                    }
                    graphics.setColor(0);
                    for (int lineY = 142; lineY < 157; lineY += 2)
                        graphics.drawLine(0, lineY, 240, lineY);
                    drawString(won ? 47 : mode == 1 ? 51 : 48, 0, 120, 149, 3);
                    if (player.speed == 0)
                    {
                        if (mode == 2)
                        {
                            drawNumber(collected, 52, 0, 0, 120, 80, 3);
                        }
                        else if (mode == 3)
                        {
                            int resultText = 54;
                            if (won)
                                resultText = 53;
                            drawTextBlock(wrapText(Resources.getText(resultText), 0, 220), 0, 120, 80, 3);
                            if (won && blinkCounter % 4 < 2)
                                drawNumber(raceScore, 87, 0, 0, 120, 105, 3);
                        }
                        if (finishTime == 0L)
                            Resources.playSound(won ? 5 : 6, 0, 1);
                        // Results continue once the jingle ends after 5 s (20480), or after 10 s
                        // in any case.
                        if (!Resources.isPlaying(0) && finishTime > 20480L || finishTime > 40960L)
                        {
                            Resources.stopSound(0);
                            if (won)
                            {
                                // award the race bonus and work out the medal (0 gold .. 3 none)
                                int medal = 0;
                                if (mode == 1)
                                {
                                    if (won)
                                    {
                                        raceScore += BET_AMOUNTS[choices[3]];
                                        stats[0] += BET_AMOUNTS[choices[3]];
                                        // Betting more earns a better medal. Bet 2 (25000) gives
                                        // gold and bet 0 gives bronze.
                                        medal = 2 - choices[3];
                                    }
                                    else
                                    {
                                        medal = 3;
                                    }
                                }
                                else if (mode == 2)
                                {
                                    medal = 3;
                                    if (collected >= goldTarget)
                                    {
                                        raceScore += 10000;
                                        stats[0] += 10000;
                                        medal = 0;
                                    }
                                    else if (collected >= silverTarget)
                                    {
                                        raceScore += 5000;
                                        stats[0] += 5000;
                                        medal = 1;
                                    }
                                    else if (collected >= bronzeTarget)
                                    {
                                        raceScore += 2500;
                                        stats[0] += 2500;
                                        medal = 2;
                                    }
                                }
                                else if (mode == 0)
                                {
                                    if (position < 3)
                                    {
                                        raceScore += POSITION_BONUS[position];
                                        stats[0] += POSITION_BONUS[position];
                                    }
                                    medal = position;
                                }
                                else if (mode == 3)
                                {
                                    if (won)
                                    {
                                        raceScore += 20000;
                                        stats[0] += 20000;
                                        medal = 0;
                                    }
                                    else if (World.objective[0][0] <= World.objective[0][1])
                                        medal = 1;
                                    else if (World.objective[0][0] >= World.objective[0][1] / 2)
                                        medal = 3;
                                    else
                                        medal = 2;
                                }
                                else if (mode == 4)
                                {
                                    medal = 3;
                                    if (raceScore >= goldTarget)
                                        medal = 0;
                                    else if (raceScore >= silverTarget)
                                        medal = 1;
                                    else if (raceScore >= bronzeTarget)
                                        medal = 2;
                                }
                                totalScore += raceScore;
                                stats[16] = raceScore;
                                // The total is capped at 99999999 so it fits the eight-digit
                                // display.
                                if (totalScore > 99999999)
                                    totalScore = 99999999;
                                int slotBase;
                                byte slotRace;
                                if (quickRace)
                                {
                                    slotBase = randomTrack * 4;
                                    slotRace = 0;
                                }
                                else
                                {
                                    slotBase = choices[1] * 4;
                                    slotRace = choices[2];
                                }
                                int scoreSlot = slotBase + slotRace;
                                if (bestScores[scoreSlot] < raceScore)
                                    bestScores[scoreSlot] = raceScore;
                                if (medal <= 2)
                                {
                                    int medalBase;
                                    byte medalRace;
                                    if (quickRace)
                                    {
                                        medalBase = randomTrack * 4;
                                        medalRace = 0;
                                    }
                                    else
                                    {
                                        medalBase = choices[1] * 4;
                                        medalRace = choices[2];
                                    }
                                    int medalSlot = medalBase + medalRace;
                                    // Stored medals are medal + 1. A lower value is better, so
                                    // only an improvement replaces the stored one.
                                    if (medals[medalSlot] == 0 || medals[medalSlot] > medal + 1)
                                        medals[medalSlot] = (byte) (medal + 1);
                                }
                                setState(36);
                                return;
                            }
                            setState(40);
                            return;
                        }
                        finishTime += (long) frameDelta;
                    }
                }
                stateEntered = false;
                // Every eighth frame returns instead of breaking.
                if ((frameCount & 7) == 0)
                    return;
                break;
            }

            case 43:
                updateCrash();
                renderWorld();
                renderHud();
                crashTimer -= frameDelta;
                if (crashTimer <= 0)
                {
                    keys[5] = 0;
                    damage = 0;
                    World.reset();
                    World.clearEffects();
                    warningSprite.active = false;
                    crashed = false;
                    messageTimer = 0;
                    respawnTimer = 819;
                    startLoading(46, 42);
                    // A crash costs half the race score, or a quarter with driver 1. The cost is
                    // recorded in stats[14] and stats[15].
                    int penalty = raceScore / (choices[4] == 1 ? 4 : 2);
                    raceScore -= penalty;
                    stats[14] -= penalty;
                    stats[15]++;
                    return;
                }
                break;

            case 44:
            {
                // render the current view into the speed-camera snapshot
                Graphics screenGraphics = graphics;
                graphics.setColor(16777215);
                setClip(0, 0, 240, 298);
                fillRect(0, 0, 240, 298);
                graphics = snapshot.getGraphics();
                // The world is drawn with an offset so that the snapshot captures the area just
                // above y 243, centred on x 120. The translation is undone before the speed is
                // stamped at the snapshot's corner.
                graphics.translate(-(120 - snapshot.getWidth() / 2), -(243 - snapshot.getHeight()));
                renderWorld();
                graphics.translate(120 - snapshot.getWidth() / 2, 243 - snapshot.getHeight());
                drawNumber(toDisplaySpeed(player.speed), metric ? 88 : 89, 0, 0, 0, 0, 20);
                // The screen Graphics must be restored, or later drawing would go into the
                // snapshot.
                graphics = screenGraphics;
                snapshotPending = true;
                photoRequested = false;
                setState(42);
                return;
            }

            case 45:
            {
                if (countdownStep >= 3)
                    countdownTimer += frameDelta;
                boolean boosting = true;
                int boostTime;
                if (World.boostTime > 0)
                {
                    boostTime = World.boostTime - frameDelta;
                }
                else
                {
                    boosting = false;
                    boostTime = 0;
                }
                World.boostTime = boostTime;
                player.update(frameDelta, 10240, 6, boosting);
                int countdownFrame = -1;
                switch (countdownStep)
                {
                    case 0:
                        countdownStep++;
                        throttle = 1024;
                        break;
                    case 1:
                        if (Resources.isPlaying(0))
                            Resources.stopSound(0);
                        Resources.playSound(2 + choices[5], 0, 0);
                        countdownStep++;
                        break;
                    case 2:
                        countdownStep++;
                        countdownTimer = 0;
                        break;
                    case 3:
                    {
                        // camera swings in with an ease-out
                        cameraDistance = 420;
                        int ratio;
                        // The camera swings in over 6144 units with a quadratic ease-out. The
                        // distance goes from 420 + 800 = 1220 down to 420.
                        if ((ratio = (countdownTimer << 12) / 6144) > 4096)
                            ratio = 4096;
                        int remaining;
                        int eased = (remaining = 4096 - ratio) * remaining >> 12;
                        cameraDistance += 800 * eased >> 12;
                        if (cameraDistance < 420)
                            cameraDistance = 420;
                        player.view = 0;
                        if (countdownTimer > 6144)
                        {
                            countdownTimer = 0;
                            countdownStep++;
                        }
                        break;
                    }
                    case 4:
                        cameraDistance = 420;
                        if (countdownTimer > 2457)
                        {
                            countdownTimer = 0;
                            countdownStep++;
                        }
                        break;
                    case 5:
                        // Each countdown digit lasts 2457 units, about 0.6 s. Cases fall through
                        // so a long frame can move past several digits at once.
                        cameraDistance = 420;
                        countdownFrame = 9;
                        if (countdownTimer <= 2457)
                            break;
                        countdownTimer = 0;
                        countdownStep++;
                        // fall through
                    case 6:
                        cameraDistance = 420;
                        countdownFrame = 8;
                        if (countdownTimer <= 2457)
                            break;
                        countdownTimer = 0;
                        countdownStep++;
                        // fall through
                    case 7:
                        player.view = 1;
                        countdownFrame = 7;
                        if (countdownTimer > 2457)
                        {
                            countdownTimer = 0;
                            countdownStep++;
                            countdownFrame = -1;
                        }
                        break;
                    case 8:
                    {
                        countdownFrame = -1;
                        player.speed = 0;
                        // revs in the right band at the start give a full boost
                        int launch;
                        // A full boost needs launchRpm between 1280 and 1536 at the start: (rpm -
                        // 1024) / 512 must be 0.5 to 1.0 of full scale.
                        if ((launch = (launchRpm - 1024 << 12) / 512) >= 2048 && launch <= 4096)
                        {
                            boostLevel = 4096;
                            events |= 0x80000;
                        }
                        World.beginRace();
                        setState(42);
                        events |= 0x40000;
                        break;
                    }
                    default:
                        break;
                }
                renderWorld();
                renderHud();
                drawOverlay();
                if (choices[4] >= 0)
                {
                    if (countdownStep == 7)
                    {
                        int slide = countdownTimer * 70 / 2457;
                        driverSprite.drawFrame(graphics, 0, 0 - slide, 198, 0);
                    }
                    else if (countdownStep < 7)
                    {
                        driverSprite.drawFrame(graphics, 0, 0, 198, 0);
                    }
                    if (countdownStep <= 4)
                        drawString(0, 0, 120, 121, 17);
                }
                if (countdownFrame != -1)
                {
                    // A digit is opaque for 1638 units, then fades out over its last 819. Alpha is
                    // clamped to 1..255 and never reaches 0. It also grows from 341/4096 to full
                    // size during its first 1638 units.
                    setCountdownAlpha(countdownFrame, Math.min(Math.max(countdownTimer > 1638 ? (2457 - countdownTimer << 8) / 819 : 255, 1), 255));
                    drawCountdown(countdownFrame, countdownTimer < 1638 ? 341 + countdownTimer * 3755 / 1638 : 4096, 120, 149, 0);
                }
                drawString(MODE_INFO[mode][1], 0, 120, 67, 3);
                if (mode == 4)
                {
                    drawString(45, 0, 120, 87, 3);
                    drawNumber(goldTarget, 87, 0, 0, 120, 101, 3);
                }
                else if (mode == 2)
                {
                    drawString(46, 0, 120, 87, 3);
                    drawNumber(goldTarget, -1, 0, 0, 120, 101, 3);
                }
                int targetThrottle;
                if (keys[5] <= 0 && keys[1] <= 0)
                {
                    targetThrottle = 1024;
                }
                else
                {
                    // The first frame of a press gives a short boost of 3276 units, about 0.8 s.
                    if (keys[5] == 1 || keys[1] == 1)
                        World.boostTime = 3276;
                    player.accelerate(frameDelta);
                    targetThrottle = 1792;
                }
                int currentThrottle = throttle;
                // Throttle moves toward its target by frameDelta*3/4096 each frame. At 40 ms that
                // is about 12% of the gap.
                throttle = currentThrottle + (Math.min(Math.max(frameDelta * 3, 0), 4096) * (targetThrottle - throttle) >> 12);
                // Revving above 1536 before the start sets the over-rev event instead of the
                // normal one.
                if (countdownStep < 8 && throttle >= 1536)
                {
                    events |= 0x20000;
                    return;
                }
                events |= 0x40000;
                return;
            }

            case 46:
                graphics.setColor(0);
                setClip(0, 0, 240, 298);
                graphics.fillRect(0, 0, 240, 298);
                respawnTimer -= frameDelta;
                if (respawnTimer < 0)
                {
                    player.placeAt(player.lap, player.segment, player.lane, 0);
                    // The car is moved on so it never respawns on a segment whose flag nibble is
                    // 0x8 (high bits 0x8000).
                    while ((trackFlags[player.segment] & 0xf000) == 32768)
                        player.advance(1024);
                    cameraZ = player.depth;
                    player.crashing = false;
                    player.airborne = false;
                    player.spin = 0;
                    World.slowdownTime = 0;
                    World.targetIndex = -1;
                    World.resetCamera();
                    if (rival.active)
                    {
                        rival.placeAt(player.lap, player.segment, player.lane, 6144);
                        rival.speed = 0;
                        rival.depth = 0;
                        rival.steer = 0;
                        rival.reset();
                    }
                    // A mode 1 crash before lap 2 adds a 30 time penalty.
                    if (mode == 1 && player.lap < 2)
                    {
                        penaltyTime += 30;
                        showMessage(15);
                    }
                    smokeSprite.active = false;
                    zoom = 16384;
                    resetInput();
                    stateEntered = true;
                    enterNextState();
                    return;
                }
                break;

            default:
                break;
        }
    }
}
