import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Frame pacing runs on the run() thread. paint() is empty because each frame is drawn through
 * getGraphics() and flushGraphics().
 */
public final class GameScreen extends GameCanvas implements Runnable {
   static final int[] mainMenuItems = new int[]{1, 2, 5, 6, 7, 9};
   /**
    * This is the same list as mainMenuItems with 8 inserted as the third entry.
    */
   static final int[] mainMenuItemsFull = new int[]{1, 2, 8, 5, 6, 7, 9};
   static final int[] subMenuItems = new int[]{10, 12, 11};
   static final int[] extraMenuItems = new int[]{13, 14, 15, 16};
   static final int[] optionOrder = new int[]{1, 5, 3, 4, 2, 6, 7};
   static final int[] sequenceIds = new int[]{60, 61, 62, 65, 66, 67, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81};
   /**
    * Entry 14 is entry 0 with 15 inserted before 9.
    */
   static final int[][] menuLayouts = new int[][]{
      {15, 10, 113, 7, 3, 9, 10, 11, 13},
      {23, 115, 113},
      {25, 115, 113, -1},
      {20, 115, 113, 4},
      {21, 115, 113, 12},
      {26, 115, 113, 6, 1, 2},
      {34},
      {33},
      {0},
      {17, 115, 113},
      {18, 115, 10},
      {19, 115, 10},
      {22, 115, 113, 5},
      {16, 10, 113, -1, 8},
      {15, 10, 113, 7, 3, 15, 9, 10, 11, 13},
      {3}
   };
   /**
    * These 31 thresholds rise strictly. They step by 20000 from 20000 up to 300000, then by 50000
    * up to 1000000.
    */
   static final int[] scoreThresholds = new int[]{
      0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000,
      500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000
   };
   static final int[] timeBonuses = new int[]{8000, 4000, 2000};
   static final int[] prizeAmounts = new int[]{5000, 10000, 25000};
   static final int[][] carFrameTable = new int[][]{{32, 55, 46, 77}, {33, 56, 50, 80}, {34, 57, 47, 78}, {35, 58, 48, 79}, {36, 59, 49, 81}};
   static final int[][] carLayoutTable = new int[][]{{0, 172, 23, 180, -110, 60}, {1, 176, 24, 180, -80, 55}, {2, 174, 24, 181, 9, 56}, {3, 175, 24, 182, 13, 42}, {4, 178, 25, 184, 45, 70}, {5, 179, 25, 185, 90, 55}};
   static final int[][] teamTable = new int[][]{{0, 0, 124, 134, 2, 23}, {1, 1, 132, 143, 6, -1}, {2, 3, 127, 137, 3, 24}, {4, 6, 125, 135, 1, 20}, {3, 9, 130, 141, 9, 21}, {5, 13, 126, 136, 4, 22}, {6, 17, 131, 142, 5, -1}};
   static final int[][] trophyTable = new int[][]{{33, 54, 57, 1}, {34, 55, 58, 10}, {35, 56, 59, 17}};
   static final int[][] upgradeLinks = new int[][]{
      {90, -1, 0}, {91, 2, 1}, {92, 4, 3}, {93, 6, 5}, {94, 8, 7}, {95, 10, 9}, {96, 12, 11}, {97, 15, 14}, {98, -1, 13}
   };
   static final int[] colorOrder = new int[]{1, 7, 4, 2};
   static Graphics graphics = null;
   static long curTime;
   static long startTime = -1L;
   // per-key state snapshot for the current frame
   static byte[] dataBuffer;
   // per-key state: positive = frames held, negative = released, 0 = idle
   static byte[] imageData;
   static boolean paused = false;
   static long now;
   static boolean started = false;
   static int frameCount = 0;
   static int elapsed = 0;
   private static long lastBarFillTime = 0L;
   static long totalTime = 0L;
   static int curState;
   static int prevState;
   static int savedState;
   static int pendingState;
   static byte gameSubState;
   static boolean gameChanged;
   static boolean resumePending;
   static boolean resumedThisFrame;
   static boolean stateSwitchedLastFrame;
   static boolean stateSwitched;
   static int menuCursor;
   static Graphics offscreenGraphics;
   static Image offscreenImage;
   static Graphics backGraphics = null;
   static int selectedIndex;
   static int scrollX;
   static int scrollY;
   static int percent = 100;
   static boolean levelReady;
   static Image backgroundImage;
   static int backgroundX;
   static int backgroundY;
   static int[] particleX;
   static int[] particleY;
   static int[] particleSpeed;
   static int particleCount;
   static int[] trailX;
   static int[] trailY;
   static int[] trailLife;
   static Image logoImage;
   static Image titleImage;
   static Image menuImage;
   static Image frameImage;
   static Image arrowImage;
   static byte[] resourceData;
   static boolean gameInitialized;
   static int loadStep;
   static int loadTotal;
   static boolean exitToSystem;
   static int[] raceOrder;
   static int raceCount;
   static boolean raceOver;
   static boolean racePaused;
   static boolean[] unlockedFlags;
   static int[] lapTimes;
   static int lapIndex;
   static int lapCount;
   static byte[] raceStats;
   static int playerX;
   static int playerY;
   static int playerSpeed;
   static int playerAngle;
   static int playerLane;
   static boolean replayMode;
   static boolean showHud;
   static int[] raceValues;
   static byte[] trackTiles;
   static byte[] trackFlags;
   static int trackLength;
   static int trackWidth;
   static int trackSegments;
   static boolean trackLoaded;
   static int segmentIndex;
   static int[] segmentX;
   static int[] segmentY;
   static byte[] segmentTypes;
   static int[][] segmentPoints;
   static byte[][] tileMaps;
   static byte[][][] tileLayers;
   static byte[] tileAttributes;
   static int[] viewport;
   static int[] scenery;
   static byte[][] teamProgress;
   static byte[] opponentTypes;
   static int[][] opponentPaths;
   static int[][] opponentStates;
   static byte[] opponentFlags;
   static short[][] routeNodes;
   static byte[] routeTypes;
   static byte[] routeLinks;
   static int[] routeOffsets;
   static byte weather;
   static int horizonY;
   static int horizonOffset;
   static int horizonColor;
   static boolean nitroActive = false;
   static boolean brakeActive = false;
   static byte[][][] animFrames;
   static int[][][] animOffsets;
   static boolean animPlaying;
   static int animTimer;
   static boolean crashed;
   static boolean finished;
   static int crashTimer;
   static int finishTimer;
   static int[] rankTable;
   static boolean cheatsOn;
   static boolean hintsOn;
   static int[] copPositions;
   static int copCount;
   static int copTimer;
   static int copState;
   static int copTarget;
   static boolean bonusEarned;
   static boolean bonusShown;
   static int moneyTemp;
   static int raceScore;
   static int raceMoney;
   static int bonusMoney;
   static int[] eventResults;
   static byte[] eventRanks;
   static int careerPoints;
   static int careerLevel;
   static byte[] upgradeLevels;
   static short[] carStates;
   static int shopX;
   static int shopY;
   static int shopCursor;
   static int shopPage;
   static int shopCount;
   static int shopPrice;
   static long messageTime;
   static int cursorX;
   static int cursorY;
   static int menuX;
   static int menuY;
   static int menuWidth;
   static int menuHeight;
   static int menuTop;
   static int menuBottom;
   static int menuScroll;
   static int menuCount;
   static boolean menuOpen;
   static int menuTimer;
   static Image menuBackground;
   static boolean soundEnabled;
   static Sprite[] sprites;
   static int[] pixelBuffer;
   static Image splashImage;
   static byte[][] spriteData;
   static Image[][] spriteImages;
   static int[][] spriteModules;
   static int hudTimer;
   static int hudNumber;
   static Image hudImage;
   static Graphics hudGraphics;
   static int hudRedrawStep;
   static int hudOffset;
   static int[] popupX;
   static int[] popupY;
   static boolean[] popupVisible;
   static int popupCount;
   static int popupTimer;
   static int popupIndex;
   static int popupType;
   static Sprite[] hudSprites;
   static Sprite mainFont;
   static Sprite hudFrameSprite;
   static Sprite smallFont;
   static Sprite iconSprite;
   static int messageX;
   static int messageY;
   static int messageTimer;
   static boolean messageVisible;
   static byte[][] textData;
   static short[][] textOffsets;
   static byte[] languageData;
   static byte[] stringLengths;
   static byte[] stringFlags;
   static byte[] stringChars;
   static byte[] stringWidths;
   static Sprite cursorSprite;
   static int titleX;
   static int titleY;
   static int titleFrame;
   static int titleTimer;
   static int logoX;
   static int logoY;
   static int logoFrame;
   static int logoTimer;
   static int introX;
   static int introY;
   static int introFrame;
   static int introTimer;
   static int creditsY;
   static int creditsTimer;
   static int creditsLine;
   static int creditsCount;
   static int[] introPathX;
   static int[] introPathY;
   static Image[] carImages;
   static Image roadImage;
   static Image skyImage;
   static int roadX;
   static int roadY;
   static int roadCurve;
   static int roadHill;
   static int roadSpeed;
   static int roadOffset;
   static int skyX;
   static int skyY;
   static int skyOffset;
   static int cloudX;
   static int cloudY;
   static int sunX;
   static int sunY;
   static int horizonShift;
   static int roadColor;
   static Image[][] carFrames;
   static int carX;
   static int carY;
   static int carZ;
   static int carAngle;
   static int carFrame;
   static int carSteer;
   static int carSpeed;
   static int carGear;
   static byte carId;
   static short[] carSpecs;
   static int rpm;
   static int maxRpm;
   static int boost;
   static int boostMax;
   static int boostTimer;
   static int[] opponentX;
   static int[] opponentY;
   static byte[] opponentLanes;
   static int opponentCount;
   static int opponentNearest;
   static boolean overtaking;
   static int position;
   static int lap;
   static int lapTotal;
   static byte[] trafficTypes;
   static short[][][] trafficPaths;
   static short[][] trafficPositions;
   static int trafficCount;
   static int[] trafficSpeeds;
   static int[][] trafficLanes;
   static byte[] trafficFlags;
   static short[][] pickupPositions;
   static short[][] pickupTypes;
   static int[] pickupX;
   static int[] pickupY;
   static int pickupCount;
   static byte[] pickupStates;
   static short[] roadsideX;
   static short[] roadsideY;
   static byte[] roadsideTypes;
   static int[] projX;
   static int[] projY;
   static int[] projScale;
   static int[] projWidth;
   static int[] projDepth;
   static int[] projClip;
   static int[] projColor;
   static int[] projLeft;
   static int[] projRight;
   static int[] projTop;
   static int[] projBottom;
   static short[] objectIds;
   static TrackPiece[][] objectGrid;
   static short[] decorIds;
   static TrackPiece[][] decorGrid;
   static int objectCount;
   static int[] sortKeys;
   static int[] sortOrder;
   static int[] sortDepth;
   static int sortCount;
   static int drawStart;
   static int drawEnd;
   static int drawLimit;
   static int drawIndex;
   static int[] drawList;
   static short[] shadowX;
   static short[] shadowY;
   static int cameraX;
   static int cameraY;
   static int cameraZ;
   static int cameraAngle;
   static int cameraPitch;
   static int cameraHeight;
   static int cameraDistance;
   static int cameraShake;
   static int cameraTarget;
   static int cameraMode;
   static int[] sinTable;
   static int[] cosTable;
   static int[] depthTable;
   static int tableSize;
   static TrackPiece playerObject;
   static TrackPiece targetObject;
   static boolean collision;
   static int collisionTimer;
   static TrackPiece nearestObject;
   static int spawnTimer;
   static TrackPiece lastObject;
   static TrackPiece hitObject;
   static TrackPiece spawnObject;
   static TrackPiece[] activeObjects;
   static int respawnX;
   static int respawnY;
   static int respawnAngle;
   static boolean respawning;
   static int shakeX;
   static int shakeY;
   static int shakeTimer;
   static boolean shaking;
   static int[][] bestTimes = new int[5][2];
   static int bestIndex = 0;
   static int combo;
   static boolean comboActive;
   static int comboTimer;
   static final byte[] kitAssetSizes = new byte[30];
   static int remainingSpeedupSeconds = 0;
   static int remainingShieldSeconds = 0;
   static boolean freezeActive = false;
   static final int[] roundCombos = new int[]{
      5,
      10,
      25,
      50,
      100,
      250,
      500,
      1000,
      2000,
      3000,
      5000,
      10000,
      15000,
      20000,
      30000,
      50000
   };
   static int bonusX;
   static int bonusY;
   static int bonusValue;
   static boolean[] slotFilled = null;
   static int hitX;
   static int hitY;
   static int hitRot;
   static int hitTimer;
   static int hitId;
   static int hitSound;
   static int fallY = 0;
   static int fallR = 0;
   static Image backdropImage;
   static Image textImage;
   static int frameLeft = 258;
   static int frameWidth = 120;
   static int[] vertexData = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15};
   static int[][] edgeGroups = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
   static int dotR = 0;
   static int dotOff = 0;
   static int age;
   static int[] posX;
   static int[] posY;
   static int[] vx;
   static int[] phase;
   static int[] timer;
   static int[] spawnTime;
   static int annCount;
   static int annLen;
   static int scrollOff;
   static int annScroll;
   static int annPitch;
   static int annWidth;
   static int[] glyphIdx;
   static boolean cursorOn;
   public static int lastKeyCode = -256;
   public static int curtain1 = 0;
   public static int curtainTarget = 0;
   static boolean titleActive = false;
   static boolean altDown = false;
   static int altTimer;
   static int songId;
   static int musicVol = 5;
   static int textColor = 16378801;
   static int highlightColor = 16764416;
   static boolean firstRun = false;
   static boolean gameLost = false;
   static int menuOffset = 92;
   private static int screenWidth = 240;
   private static int barHeight = 52;
   private static int barTop = barHeight;
   /**
    * With barHeight 52 this gives 298 - 52 = 246.
    */
   private static int barBottom = 298 - barHeight;
   private static boolean loading = true;
   private static boolean shopActive = true;
   private static boolean bgmOn = true;
   private static int itemCounter = 0;
   static int menuId = -1;
   static int cost;
   static boolean successFlag = false;

   /**
    * changeState(1) copies the default curState 0 into prevState, so prevState is then forced back
    * to -1. That way there is nothing to return to on the first screen.
    */
   GameScreen() {
      super(false);
      dataBuffer = new byte[15];
      imageData = new byte[15];
      changeState(1);
      prevState = -1;
      savedState = -1;
      pendingState = -1;
      gameSubState = 0;
      gameChanged = true;
      this.setFullScreenMode(true);
   }

   public final void hideNotify() {
      pauseGame();
   }

   public final void showNotify() {
      this.resumeGame();
   }

   /**
    * The paused flag makes this idempotent, so repeated hideNotify calls do nothing after the
    * first. Slot 0 is stored when its version is at least 7 and released otherwise. Failures are
    * ignored so pausing never throws.
    */
   private static void pauseGame() {
      if (paused) {
         return;
      }

      paused = true;
      // Keys are cleared so a key held while hidden does not stay pressed after resume.
      clearKeys();
      try {
         if (!RandomUtil.checkSlot(0)) {
            return;
         }
         if (RandomUtil.slotVersion[0] >= 7) {
            RandomUtil.storeSlot(0);
            return;
         }
         RandomUtil.releaseSlot(0);
      } catch (Exception e) {
      }
   }

   /**
    * The resume time is stamped into lastBarFillTime so the time spent hidden is not counted as
    * frame time. paused is cleared last, after the repaint request, so the loop does not run a
    * frame before this state is set.
    */
   private void resumeGame() {
      if (!paused) {
         return;
      }

      gameChanged = true;
      resumePending = true;
      clearKeys();
      lastBarFillTime = System.currentTimeMillis();
      curTime = lastBarFillTime;
      this.repaint();
      paused = false;
   }

   static void stopGame() {
      curState = -1;
   }

   /**
    * Runs until curState goes negative, either from stopGame or from an exception in the loop or
    * in updateScene. destroyApp is always reached afterwards.
    */
   public final void run() {
      try {
         this.setCommandListener(null);
         started = true;

         // The first pass is skipped because startTime starts at -1. The check applies only in
         // states 14-34 and 39-46. Outside those ranges a long stall just continues.
         while (curState >= 0) {
            // a long gap between loop passes during play is treated as an interruption
            if (System.currentTimeMillis() - startTime > 2000L
                  && startTime != -1L
                  && (curState >= 14 && curState <= 34 || curState >= 39 && curState <= 46)) {
               this.hideNotify();
               this.showNotify();
            }

            startTime = System.currentTimeMillis();
            if (!paused) {
               curTime = System.currentTimeMillis();
               this.paintFrame(this.getGraphics());
               this.flushGraphics();

               // Busy-waits with yield until at least 50 ms have passed since curTime, which caps
               // the loop at about 20 frames per second when not paused.
               while (System.currentTimeMillis() - curTime < 50L) {
                  Thread.yield();
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         curState = -1;
      }

      // Full-screen mode is turned off and the display is cleared only on an explicit exit. Errors
      // here are ignored so destroyApp still runs.
      if (exitToSystem) {
         try {
            ((Canvas) GloftASP3.canvas).setFullScreenMode(false);
            Thread.sleep(1000L);
            Thread.sleep(1000L);
            Display.getDisplay(GloftASP3.midlet).setCurrent((Displayable)null);
         } catch (Exception e) {
         }
      }

      GloftASP3.midlet.destroyApp(true);
   }

   public final void paint(Graphics graphics) {
   }

   /**
    * Order matters here. updateScene sees the key snapshot from the previous advanceKeys, then the
    * keys advance, then screen input is handled. stateSwitchedLastFrame lets code in the next
    * frame see a switch made during this one.
    */
   private void paintFrame(Graphics screen) {
      if (!started) {
         return;
      }
      if (paused) {
         return;
      }

      // Copying the flag and clearing it makes the resume handling run for exactly one frame.
      resumedThisFrame = resumePending;
      resumePending = false;
      if (resumedThisFrame) {
         try {
            // Timers are ticked on resume only in states below 38.
            if (curState < 38) {
               RandomUtil.tickTimers(0);
            }
            // This restamp drops the pause gap, so the elapsed value computed next is near zero
            // instead of the whole hidden time.
            lastBarFillTime = System.currentTimeMillis();
         } catch (Exception e) {
         }
      }

      now = System.currentTimeMillis();
      elapsed = (int)(now - lastBarFillTime);
      lastBarFillTime = now;
      // Clamps one frame's step to 819 ms. For example, a 3000 ms hitch advances totalTime by only
      // 819.
      if (elapsed > 819) {
         elapsed = 819;
      }

      totalTime += (long)elapsed;
      frameCount++;

      try {
         graphics = screen;
         updateScene();
      } catch (Exception e) {
         // Any exception in the scene update ends the main loop on its next check.
         curState = -1;
      }

      System.currentTimeMillis();
      // A collection is requested whenever free heap falls below 50000 bytes.
      if (Runtime.getRuntime().freeMemory() < 50000L) {
         System.gc();
      }

      advanceKeys();
      this.handleScreenInput();
      stateSwitchedLastFrame = stateSwitched;
      stateSwitched = false;

      try {
         Thread.sleep(30L);
      } catch (Exception e) {
      }
   }

   /**
    * Index 0 is the slot for unmapped keys, so unknown keys still get an entry. A key already held
    * is ignored, which also makes platform repeats harmless.
    */
   protected final void keyPressed(int keyCode) {
      lastKeyCode = keyCode;
      byte key = mapKey(keyCode);

      if (imageData[key] > 0) {
         return;
      }
      // a new key press releases any other held key
      for (int i = 0; i < 15; i++) {
         if (imageData[i] > 0 && key != i) {
            // Negating keeps the held-frame count while marking the key as released. advanceKeys
            // clears it after one snapshot.
            imageData[i] *= -1;
         }
      }
      imageData[key] = 1;
   }

   protected final void keyRepeated(int keyCode) {
   }

   /**
    * Only a held key is flipped to released. Releasing a key already marked released or idle
    * leaves it alone.
    */
   protected final void keyReleased(int keyCode) {
      byte key = mapKey(keyCode);
      if (imageData[key] > 0) {
         imageData[key] *= -1;
      }
   }

   /**
    * Soft keys -6 and -7 map to indices 13 and 14. Game actions are tried first, then raw key
    * codes. Any failure of getGameAction falls through to the raw codes, and anything unknown maps
    * to 0.
    */
   private static byte mapKey(int keyCode) {
      if (-6 == keyCode) {
         return 13;
      } else if (-7 == keyCode) {
         return 14;
      } else {
         try {
            int gameAction = ((Canvas) GloftASP3.canvas).getGameAction(keyCode);
            if (gameAction == 1) {
               return 1;
            }
            if (gameAction == 2) {
               return 3;
            }
            if (gameAction == 5) {
               return 4;
            }
            if (gameAction == 6) {
               return 2;
            }
            if (gameAction == 8) {
               return 5;
            }
         } catch (Exception e) {
         }
         if (keyCode == 1) {
            return 1;
         } else if (keyCode == 2) {
            return 3;
         } else if (keyCode == 5) {
            return 4;
         } else if (keyCode == 6) {
            return 2;
         } else if (keyCode == 35) {
            return 12;
         } else if (keyCode == 42) {
            return 11;
         } else if (keyCode == 48) {
            return 6;
         } else if (keyCode == 49) {
            return 7;
         } else if (keyCode == 50) {
            return 1;
         } else if (keyCode == 51) {
            return 8;
         } else if (keyCode == 52) {
            return 3;
         } else if (keyCode == 53) {
            return 5;
         } else if (keyCode == 54) {
            return 4;
         } else if (keyCode == 55) {
            return 9;
         } else if (keyCode == 56) {
            return 2;
         } else {
            return (byte)(keyCode == 57 ? 10 : 0);
         }
      }
   }

   /**
    * The snapshot is taken before advancing, so dataBuffer shows a new press as 1 and a release as
    * a negative value for exactly one frame.
    */
   private static void advanceKeys() {
      for (int i = 0; i < 15; i++) {
         dataBuffer[i] = imageData[i];
         // Idle keys stay at 0.
         if (imageData[i] != 0) {
            if (imageData[i] < 0) {
               imageData[i] = 0;
               continue;
            }
            // Held counts stop at 126, so the byte never wraps past 127 into a negative "released"
            // value.
            if (imageData[i] < 126) {
               imageData[i]++;
               // soft keys are released automatically after one frame
               if (i >= 13) {
                  imageData[i] *= -1;
               }
            }
         }
      }
   }

   private static void clearKeys() {
      for (int i = 0; i < 15; i++) {
         dataBuffer[i] = 0;
         imageData[i] = 0;
      }
   }

   /**
    * Index 0, the unmapped slot, is skipped. The test is for a negative snapshot value, so this is
    * true when a mapped key was released in the last advanced frame.
    */
   private static boolean hasHeldKey() {
      for (int i = 1; i < 15; i++) {
         if (dataBuffer[i] < 0) {
            return true;
         }
      }
      return false;
   }

   /**
    * Every switch resets the sub-state and raises both change flags, so the new state sees a fresh
    * start on its first frame.
    */
   private static void changeState(int state) {
      prevState = curState;
      curState = state;
      gameSubState = 0;
      gameChanged = true;
      stateSwitched = true;
   }

   /**
    * The return state is stored after changeState so the later restoreLevelState goes back to it.
    */
   static void enterStateWith(int state, int returnState) {
      changeState(state);
      savedState = returnState;
   }

   private static void restoreLevelState() {
      changeState(savedState);
   }

   /**
    * This sets prevState to the state being left, so calling it twice toggles between the same two
    * states.
    */
   private static void restoreFrameState() {
      changeState(prevState);
   }

   /**
    * The arrays must be allocated before resetGame, because resetGame only writes into them.
    * Sprite.buffer shares the same 22500-int pixel buffer, which holds, for example, 150 x 150
    * pixels.
    */
   private static void initGame() throws Exception {
      TrackPiece.trackMap = null;
      messageTimer = 0;
      messageVisible = false;
      replayMode = false;
      showHud = true;
      sprites = new Sprite[41];
      hudSprites = new Sprite[3];
      pixelBuffer = new int[22500];
      Sprite.buffer = pixelBuffer;
      upgradeLevels = new byte[6];
      carStates = new short[16];
      raceStats = new byte[6];
      raceScore = 0;
      teamProgress = new byte[7][16];
      eventRanks = new byte[24];
      eventResults = new int[24];
      raceValues = new int[22];
      resetFrameCache();

      viewport = new int[4];
      selectedIndex = -1;
      RandomUtil.configure(9, 60);
      racePaused = false;
      bonusShown = false;
      resetGame();
      gameInitialized = true;
      levelReady = false;
   }

   /**
    * Relies on the arrays from initGame. raceStats[4] starts at -1 while the other entries start
    * at 0.
    */
   private static void resetGame() {
      careerPoints = 0;
      careerLevel = 0;
      raceMoney = 0;
      raceStats[4] = -1;
      raceStats[1] = 0;
      raceStats[2] = 0;
      raceStats[0] = 0;
      raceStats[3] = 0;
      raceStats[5] = 0;
      raceScore = 0;

      for (int i = 0; i < 7; i++) {
         for (int j = 0; j < 16; j++) {
            teamProgress[i][j] = 0;
         }
      }

      for (int i = 0; i < eventRanks.length; i++) {
         eventRanks[i] = 0;
      }

      for (int i = 0; i < eventResults.length; i++) {
         eventResults[i] = 0;
      }

      for (int i = 0; i < 6; i++) {
         upgradeLevels[i] = 0;
      }

      // Car state 0 starts at -1 and all other cars at 1.
      for (int i = 0; i < 16; i++) {
         carStates[i] = (short)(i == 0 ? -1 : 1);
      }

      bonusMoney = 0;
      bonusEarned = false;
      combo = 0;
      comboActive = false;
   }

   // schedules a redraw of the HUD number over the next frames
   static void queueLoad(int number) {
      // Step 2 is set, so runStep first redraws the frame, then the number, then sets the timer,
      // one step per call.
      hudTimer = 0;
      hudRedrawStep = 2;
      hudNumber = number;
   }

   /**
    * Each call does one step and counts down. Once the step is below 0 nothing happens until
    * queueLoad sets it again.
    */
   private static void runStep() {
      if (hudRedrawStep < 0) {
         return;
      }
      switch (hudRedrawStep) {
         case 0:
            hudTimer = 16384;
            break;
         case 1:
            hudSprites[0].draw(hudGraphics, RandomUtil.pickIndex(hudNumber), 95, 14, 3);
            break;
         case 2:
            hudFrameSprite.draw(hudGraphics, 0, 0, 0, 0);
            break;
         default:
            break;
      }
      hudRedrawStep--;
   }

   private static void drawFooter(int x, int y) {
      graphics.drawImage(hudImage, x, y, 0);
   }
}
