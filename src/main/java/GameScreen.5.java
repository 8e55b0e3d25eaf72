import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
extends GameCanvas
implements Runnable {
  static final int[] levelOrder = new int[]{1, 5, 3, 4, 2, 6, 7};
  static final int[] PRIZE_VALUES = new int[]{5000, 10000, 25000};
  static final int[][] characterFrames = new int[][]{{32, 55, 46, 77}, {33, 56, 50, 80}, {34, 57, 47, 78}, {35, 58, 48, 79}, {36, 59, 49, 81}};
  static final int[][] SPRITE_LAYOUT = new int[][]{{0, 172, 23, 180, -110, 60}, {1, 176, 24, 180, -80, 55}, {2, 174, 24, 181, 9, 56}, {3, 175, 24, 182, 13, 42}, {4, 178, 25, 184, 45, 70}, {5, 179, 25, 185, 90, 55}};
  static final int[][] itemTable = new int[][]{{33, 54, 57, 1}, {34, 55, 58, 10}, {35, 56, 59, 17}};
  static long frameTime;
  static byte[] dataBuffer;
  static boolean loaded = false;
  static int levelNumber;
  static Graphics bufferGraphics;
  static Image backdropImage;
  static int displayMode;
  static int frameCounter2;
  static int itemCount2;
  static int[] paletteColorsB;
  static Image backgroundImage;
  static Image frameImage;
  static Image footerImage;
  static Image fontImage;
  static Image iconImage;
  static boolean[] flags;
  static byte[] saveData2;
  static int[] lastRowOffsets;
  static int[] rowOrder;
  static byte[] counts;
  static int[][] gridValues;
  static byte[][] tileData;
  static byte[][][] mapData;
  static byte[] rowData;
  static int[] keyStates;
  static byte[] currentSettings;
  static int[][] masks;
  static int[][] itemColors;
  static byte[] innerLevels;
  static short[][] itemCosts;
  static byte[] decodeBuffer;
  static byte[] bonusFlags;
  static int[] decodeWork;
  static byte bitBuffer;
  static byte[][][] animFrames2;
  static int[][][] animData;
  static int[] levelOf;
  static int[] highScores;
  static int tickCount;
  static int currentIndex;
  static int linesTotal;
  static int pendingValue;
  static Actor[] sprites;
  static Actor[] actorCache;
  static int loadPhase;
  static int index;
  static int[] bubbleX;
  static int[] bubbleY;
  static int[] bubbleDrift;
  static int[] bubbleSway;
  static int[] bubbleAge;
  static int[] bubbleLife;
  static int[] letterIndex;

  // Runs one step of the incremental loading sequence; returns true once everything is loaded.
  private static boolean loadStep()
  throws Exception {
    System.gc();
    // Each call does one phase and then advances loadPhase by one; phases with no case (0 and 2)
    // only advance. Work is split up so the caller can return between steps.
    switch (loadPhase) {
      case 1: {
        RandomUtil.openPack("/3");
        RandomUtil.loadStrings(0, displayMode);
        RandomUtil.closePack();
        break;
      }
      case 3: {
        GameScreen.syncSaveRecord(true);
        // The 240x298 off-screen buffer is created only once and reused when loading runs again;
        // releaseResources clears it so the next load rebuilds it.
        if (backdropImage == null) {
          backdropImage = Image.createImage((int)240, (int)298);
          bufferGraphics = backdropImage.getGraphics();
        }
        // Per-level tables are sized for the 7 levels that the repeating phases below walk through
        // by index.
        GameScreen.masks = new int[7][16];
        itemColors = new int[7][];
        innerLevels = new byte[7];
        itemCosts = new short[7][6];
        currentSettings = new byte[16];
        GameScreen.keyStates = new int[4];
        levelOf = new int[7];
        RandomUtil.openPack("/7");
        index = 0;
        break;
      }
      case 4: {
        if (index < 7) {
          GameScreen.loadTileset(index);
          // Per-item loop: stepping loadPhase back by one cancels the shared increment at the end,
          // so this phase repeats once for each of the 7 tilesets before the pack is closed.
          int n = loadPhase;
          loadPhase = n - 1;
          ++index;
          break;
        }
        RandomUtil.closePack();
        break;
      }
      case 5: {
        RandomUtil.openPack("/4");
        break;
      }
      case 6: {
        Image image;
        if (backgroundImage == null) {
          backgroundImage = RandomUtil.loadImage(26);
        }
        // The loaded image is copied into a fresh image of the same size, so backgroundImage
        // becomes mutable; Image.createImage(width, height) returns a mutable image, which later
        // drawing and tinting need.
        backgroundImage = Image.createImage((int)(image = backgroundImage).getWidth(), (int)image.getHeight());
        backgroundImage.getGraphics().drawImage(image, 0, 0, 0);
        System.gc();
        break;
      }
      case 7: {
        frameImage = RandomUtil.loadImage(27);
        footerImage = RandomUtil.loadImage(28);
        break;
      }
      case 8: {
        fontImage = RandomUtil.loadImage(29);
        iconImage = RandomUtil.loadImage(30);
        RandomUtil.closePack();
        break;
      }
      case 9: {
        RandomUtil.openPack("/5");
        break;
      }
      case 10: {
        // The old actor is dropped and the heap collected before reloading, so the replacement is
        // not allocated while the previous one is still held.
        actorCache[1] = null;
        System.gc();
        GameScreen.loadActor(0, 1);
        actorCache[1].loadFrames(0, 0, -1, -1);
        actorCache[1].loadFrames(3, 0, -1, -1);
        actorCache[1].loadFrames(2, 0, 9, -1);
        actorCache[1].loadFrames(2, 42, 43, -1);
        actorCache[1].loadFrames(1, 0, 9, -1);
        actorCache[1].loadFrames(1, 42, 43, -1);
        actorCache[1].finishLoading();
        break;
      }
      case 11: {
        actorCache[0] = null;
        System.gc();
        GameScreen.loadActor(1, 0);
        actorCache[0].loadFrames(0, 0, -1, -1);
        actorCache[0].loadFrames(1, 0, -1, -1);
        actorCache[0].finishLoading();
        break;
      }
      case 12: {
        GameScreen.loadActor(2, 2);
        actorCache[2].loadFrames(0, 0, -1, -1);
        actorCache[2].finishLoading();
        break;
      }
      case 13: {
        index = 0;
        break;
      }
      case 14: {
        sprites[9] = GameScreen.loadSprite(9, false, 16, 49);
        break;
      }
      case 15: {
        // levelOf was allocated in phase 3 but is only read here, so its entries must be set by
        // the time this phase runs; each pass loads one sprite and repeats the phase.
        if (index < 7) {
          sprites[levelOf[index]] = GameScreen.loadSprite(levelOf[index], false, 0, 0);
          int n = loadPhase;
          loadPhase = n - 1;
          ++index;
          break;
        }
        index = 0;
        break;
      }
      case 16: {
        // Slots marked -1 in innerLevels are skipped, but the phase still repeats, so all 7
        // positions are visited.
        if (index < 7) {
          if (innerLevels[index] != -1) {
            GameScreen.loadSpriteSlot(innerLevels[index], false);
          }
          int n = loadPhase;
          loadPhase = n - 1;
          ++index;
          break;
        }
        index = 0;
        break;
      }
      // Unlike the other repeating phases, this one does not reset index after its last pass, so
      // index stays at 3 when phase 18 begins.
      case 17: {
        if (index < 3) {
          GameScreen.loadSpriteSlot(itemTable[index][0], true);
          ++index;
          int n = loadPhase;
          loadPhase = n - 1;
        }
        break;
      }
      case 18: {
        GameScreen.loadSpriteSlot(36, true);
        break;
      }
      case 19: {
        GameScreen.loadSpriteSlot(38, true);
        break;
      }
      case 20: {
        GameScreen.loadSpriteSlot(39, true);
        GameScreen.loadSpriteSlot(40, true);
        RandomUtil.closePack();
        break;
      }
      case 21: {
        RandomUtil.openPack("/1");
        GameScreen.loadTrackData(4);
        byte maxRow = 0;
        int i = 0;
        while (i < 16) {
          if (maxRow < counts[i]) {
            maxRow = counts[i];
          }
          ++i;
        }
        // The buffers must hold the largest count in the first 16 entries of counts and never
        // fewer than 16 bytes. For example, counts peaking at 20 give 20, and peaking at 5 give
        // 16.
        int size = Math.max(Math.max(Math.max(maxRow, 7), 6), 16);
        decodeBuffer = new byte[size];
        bitBuffer = 0;
        bonusFlags = new byte[size];
        decodeWork = new int[size];
        RandomUtil.closePack();
        break;
      }
      case 22: {
        GameScreen.animFrames2 = new byte[6][][];
        GameScreen.animData = new int[6][][];
        RandomUtil.openPack("/2");
        int itemCount = 0;
        while (itemCount < 6) {
          RandomUtil.seekEntry(SPRITE_LAYOUT[itemCount][0]);
          int frames = RandomUtil.readByte();
          GameScreen.animFrames2[itemCount] = new byte[frames][32];
          GameScreen.animData[itemCount] = new int[frames][9];
          int i = 0;
          // Field order in animData does not follow read order: the stream is byte, three shorts
          // stored into slots 8, 7 and 6, two bytes, a short, two bytes, then 32 raw frame bytes.
          // Keep the reads in this sequence or every later frame is misaligned.
          while (i < frames) {
            GameScreen.animData[itemCount][i][0] = RandomUtil.readByte();
            GameScreen.animData[itemCount][i][8] = RandomUtil.readShort();
            GameScreen.animData[itemCount][i][7] = RandomUtil.readShort();
            GameScreen.animData[itemCount][i][6] = RandomUtil.readShort();
            GameScreen.animData[itemCount][i][1] = RandomUtil.readByte();
            GameScreen.animData[itemCount][i][2] = RandomUtil.readByte();
            GameScreen.animData[itemCount][i][3] = RandomUtil.readShort();
            GameScreen.animData[itemCount][i][4] = RandomUtil.readByte();
            GameScreen.animData[itemCount][i][5] = RandomUtil.readByte();
            RandomUtil.readBytes(GameScreen.animFrames2[itemCount][i], 0, 32);
            ++i;
          }
          ++itemCount;
        }
        RandomUtil.closePack();
        break;
      }
      case 23: {
        RandomUtil.openPack("/6");
        RandomUtil.loadSound(0);
        RandomUtil.loadSound(1);
        RandomUtil.loadSound(7);
        RandomUtil.loadSound(8);
        RandomUtil.closePack();
        break;
      }
      case 24: {
        // Level 30 selects the second music track; every other level uses the first.
        RandomUtil.playMusic(levelNumber == 30 ? 1 : 0, 0);
        GameScreen.playClick();
        break;
      }
      case 25: {
        linesTotal = GameScreen.getLevel(currentIndex);
        break;
      }
      case 26: {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 240, 298);
        bufferGraphics.drawImage(backgroundImage, 0, 0, 0);
        break;
      }
      case 27: {
        GameScreen.tintImage(backgroundImage, 1760, 1216, 624);
        break;
      }
      case 28: {
        bubbleX = new int[26];
        bubbleY = new int[26];
        bubbleDrift = new int[26];
        bubbleSway = new int[26];
        bubbleAge = new int[26];
        bubbleLife = new int[26];
        GameScreen.initTrail();
        highScores = new int[10];
        break;
      }
      case 29: {
        // Final phase: returns true without advancing, so any further calls keep returning true
        // until loadPhase is reset.
        return true;
      }
    }
    // Single advance for every phase that breaks; repeating phases offset it by decrementing
    // first, so they come back to the same case.
    int n = loadPhase;
    loadPhase = n + 1;
    return false;
  }

  /**
   * Undoes the loading sequence: drops the buffers, sprites, sounds and images so a later load
   * starts from empty.
   */
  private static void releaseResources()
  throws Exception {
    backdropImage = null;
    bufferGraphics = null;
    int i = 0;
    while (i < 41) {
      // Sprite slot 37 is kept loaded while every other slot from 0 to 40 is released.
      if (i != 37) {
        GameScreen.unloadSprite(i);
      }
      ++i;
    }
    // The player is stopped and closed before the sounds are unloaded, so nothing is still playing
    // from them.
    RandomUtil.stopPlayer(0);
    RandomUtil.closePlayer(0);
    RandomUtil.unloadSound(0);
    RandomUtil.unloadSound(1);
    RandomUtil.unloadSound(7);
    RandomUtil.unloadSound(8);
    rowData = null;
    lastRowOffsets = null;
    rowOrder = null;
    counts = null;
    gridValues = null;
    tileData = null;
    mapData = null;
    GameScreen.keyStates = null;
    GameScreen.masks = null;
    currentSettings = null;
    decodeBuffer = null;
    GameScreen.animFrames2 = null;
    GameScreen.animData = null;
    levelOf = null;
    GameScreen.releaseSprites();
    RandomUtil.clearCache();
    iconImage = null;
    bubbleX = null;
    bubbleY = null;
    bubbleDrift = null;
    bubbleSway = null;
    bubbleAge = null;
    bubbleLife = null;
    letterIndex = null;
    frameImage = null;
    footerImage = null;
    fontImage = null;
    highScores = null;
    saveData2 = null;
  }
}
