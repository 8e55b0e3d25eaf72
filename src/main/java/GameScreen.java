import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Frame pacing runs on the run() thread. Each frame is drawn through getGraphics() and
 * flushGraphics(); paint() only shows the off-screen buffer.
 */
public final class GameScreen extends GameCanvas implements Runnable {
   static final int[] MAIN_MENU_SHORT = new int[]{1, 2, 5, 6, 7, 9};
   /**
    * This is the same list as MAIN_MENU_SHORT with 8 inserted as the third entry.
    */
   static final int[] MAIN_MENU_FULL = new int[]{1, 2, 8, 5, 6, 7, 9};
   static final int[] GARAGE_MENU = new int[]{10, 12, 11};
   static final int[] OPTIONS_MENU = new int[]{13, 14, 15, 16};
   static final int[] PAUSE_MENU = new int[]{1, 5, 3, 4, 2, 6, 7};
   static final int[] HELP_PAGES = new int[]{60, 61, 62, 65, 66, 67, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81};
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
   static final int[] LEVEL_SCORES = new int[]{
      0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000,
      500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000
   };
   static final int[] POSITION_BONUS = new int[]{8000, 4000, 2000};
   static final int[] BET_AMOUNTS = new int[]{5000, 10000, 25000};
   static final int[][] MODE_INFO = new int[][]{{32, 55, 46, 77}, {33, 56, 50, 80}, {34, 57, 47, 78}, {35, 58, 48, 79}, {36, 59, 49, 81}};
   static final int[][] TRACK_INFO = new int[][]{{0, 172, 23, 180, -110, 60}, {1, 176, 24, 180, -80, 55}, {2, 174, 24, 181, 9, 56}, {3, 175, 24, 182, 13, 42}, {4, 178, 25, 184, 45, 70}, {5, 179, 25, 185, 90, 55}};
   static final int[][] CAR_INFO = new int[][]{{0, 0, 124, 134, 2, 23}, {1, 1, 132, 143, 6, -1}, {2, 3, 127, 137, 3, 24}, {4, 6, 125, 135, 1, 20}, {3, 9, 130, 141, 9, 21}, {5, 13, 126, 136, 4, 22}, {6, 17, 131, 142, 5, -1}};
   static final int[][] DRIVER_INFO = new int[][]{{33, 54, 57, 1}, {34, 55, 58, 10}, {35, 56, 59, 17}};
   static final int[][] RESULT_ROWS = new int[][]{
      {90, -1, 0}, {91, 2, 1}, {92, 4, 3}, {93, 6, 5}, {94, 8, 7}, {95, 10, 9}, {96, 12, 11}, {97, 15, 14}, {98, -1, 13}
   };
   static final int[] CHEAT_KEYS = new int[]{1, 7, 4, 2};
   static Graphics graphics = null;
   static long curTime;
   static long startTime = -1L;
   // per-key state snapshot for the current frame
   static byte[] keys;
   // per-key state: positive = frames held, negative = released, 0 = idle
   static byte[] keyStates;
   static boolean paused = false;
   static long now;
   static boolean started = false;
   static int frameCount = 0;
   static int elapsedMs = 0;
   private static long lastFrameTime = 0L;
   static long animTime = 0L;
   static int curState;
   static int prevState;
   static int nextState;
   static int returnState;
   static byte subState;
   static boolean stateEntered;
   static boolean resumePending;
   static boolean resumedThisFrame;
   static boolean freshEntry;
   static boolean stateSwitched;
   static int frameDelta;
   static Graphics bufferGraphics;
   static Image bufferImage;
   static Graphics savedScreen = null;
   static int language;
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
   static Image iconImage;
   static byte[] labelBytes;
   static boolean showNewBadge;
   static int badgeX;
   static int badgeY;
   static boolean exitToSystem;
   static int[] selection;
   static int moveResult;
   static boolean accepted;
   static boolean showBackKey;
   static boolean[] dirty;
   static int[] stateStack;
   static int savedLanguage;
   static int currentState;
   static byte[] choices;
   static int gameMode;
   static int goldTarget;
   static int silverTarget;
   static int bronzeTarget;
   static int fadeTimer;
   static boolean won;
   static boolean raceOver;
   static int[] raceStats;
   static byte[] creditsText;
   static byte[] versionText;
   static int creditsPos;
   static int creditsPage;
   static int scrollPos;
   static boolean quickRace;
   static int randomTrack;
   static int[] partDescriptions;
   static int[] upgradePartTypes;
   static byte[] upgradeLevelCounts;
   static int[][] partNames;
   static byte[][] partUnlockLevels;
   static byte[][][] upgradeStatDeltas;
   static byte[] statScales;
   static int[] setupBonus;
   static int[] previewBonus;
   static byte[][] carSetup;
   static byte[] previewSetup;
   static int[][] partMasks;
   static int[][] carColors;
   static byte[] carInnerSpriteIds;
   static short[][] carStats;
   static byte[] listItems;
   static byte[] newFlags;
   static int[] labelWidths;
   static byte listCount;
   static int drift;
   static int cursorX;
   static int cursorY;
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
   static int[] carSpriteIds;
   static boolean returning;
   static boolean reverseDirection;
   static int[] slotDelays;
   static int slideTimer;
   static int lineCount;
   static int slideOffset;
   static int selectedSlot;
   static boolean metric;
   static boolean soundOn;
   static int optionValue4;
   static int achievements;
   static int totalScore;
   static int level;
   static int[] bestScores;
   static byte[] medals;
   static int seenCars;
   static int seenDrivers;
   static byte[] seenRaces;
   static short[] seenParts;
   static int respawnTimer;
   static int damage;
   static int raceScore;
   static int boostLevel;
   static int decayTimer;
   static int messageId;
   static long finishTime;
   static int gapRatio;
   static int dirtyFlags;
   static int boostGauge;
   static int boostShown;
   static int boostTrail;
   static int prevBoostShown;
   static int prevBoostTrail;
   static int displayedPosition;
   static int throttle;
   static int launchRpm;
   static boolean boostActive;
   static int boostStrength;
   static Image snapshot;
   static boolean soundEnabled;
   static Sprite[] sprites;
   static int[] pixelBuffer;
   static Image splashImage;
   static byte[][] cachedFrameInfo;
   static Image[][] tileImages;
   static int[][] cachedFramePixels;
   static int hudTimer;
   static int hudNumber;
   static Image hudImage;
   static Graphics hudGraphics;
   static int hudRedrawStep;
   static int popupIndex;
   static int[] popupFrames;
   static int[] popupTimers;
   static boolean[] popupHighlighted;
   static int bonusPoints;
   static int bonusTimer;
   static int bonusCount;
   static int popupType;
   static Sprite[] fonts;
   static Sprite hudSprite;
   static Sprite hudFrameSprite;
   static Sprite doorActor;
   static Sprite iconSprite;
   static int collected;
   static int finishDistance;
   static int messageTimer;
   static boolean messageVisible;
   static byte[][] textData;
   static short[][] textOffsets;
   static byte[] trackName;
   static byte[] finishImage;
   static byte[] raceIntro;
   static byte[] helpText;
   static byte[] modeDescription;
   static Sprite driverSprite;
   static int loadStep;
   static int loadPhase;
   static int cameraFov;
   static int cameraHeight;
   static int cameraDistance;
   static int cameraTurn;
   static int cameraPitch;
   static int cameraSegment;
   static int cameraOffset;
   static int cameraX;
   static int cameraDx;
   static int pitchOffset;
   static int roadCurve;
   static int roadHill;
   static int skyScroll;
   static int horizonY;
   static int[] header;
   static int[] texturePixels;
   static Image[] roadTextures;
   static Image skyImage;
   static Image hillsImage;
   static int skyOffsetX;
   static int skyBaseY;
   static int skyY;
   static int hillsOffsetX;
   static int hillsBaseY;
   static int hillsY;
   static int skyScale;
   static int hillsScale;
   static int horizonShift;
   static int colorTop;
   static int colorBottom;
   static int colorLight;
   static int colorDark;
   static int colorShade;
   static int fadeStart;
   static Image[][] roadStrips;
   static int groundColorEven;
   static int groundColorOdd;
   static int halfWidth;
   static int columnCount;
   static int dustColorLeft;
   static int dustColorRight;
   static int ceilingColor;
   static int colorEdge;
   static byte planeCount;
   static short[] stripLaneWidths;
   static int planeWidth;
   static int planeOffset;
   static int activePlanes;
   static int planeMask;
   static int segmentCount;
   static int[] angleX;
   static int[] angleY;
   static byte[] angleShift;
   static int transparentIndex;
   static int carCount;
   static boolean mapReady;
   static int fuel;
   static int difficulty;
   static int animCount;
   static byte[] animFrameCounts;
   static short[][][] animFrames;
   static short[][] animTimings;
   static int slopeCount;
   static int[] slopeWidths;
   static int[][] slopeColors;
   static byte[] slopeSides;
   static short[][] columnMasks;
   static short[][] cellMasks;
   static int[] linkStart;
   static int[] colCounts;
   static int effectCount;
   static byte[] effectTypes;
   static short[] effectValues;
   static short[] segmentObjects;
   static byte[] segmentFlags;
   static int[] roadSegment;
   static int[] roadX;
   static int[] roadDepth;
   static int[] roadY;
   static int[] roadStepX;
   static int[] roadStepDepth;
   static int[] roadStepY;
   static int[] roadScale;
   static int[] clipBottoms;
   static int[] clipLeft;
   static int[] clipSpan;
   static short[] objectCounts;
   static Car[][] objectGrid;
   static short[] frontCounts;
   static Car[][] frontSprites;
   static int clipBottom;
   static int[] roadScreenX;
   static int[] roadScreenY;
   static int[] roadScreenWidth;
   static int boxOffset;
   static int boxFrontBlend;
   static int boxLeftBlend;
   static int boxRightBlend;
   static int boxCount;
   static int[] boxColors;
   static short[] boxWidths;
   static short[] boxHeights;
   static int wallSideColorEven;
   static int wallFaceColorEven;
   static int wallSideColorOdd;
   static int wallFaceColorOdd;
   static int wallShadowColor;
   static int shadowWidth;
   static int shadowHeight;
   static int wallHeight;
   static int sideWallColorEven;
   static int sideWallColorOdd;
   static int[] damageTable;
   static int[] armorTable;
   static int[] hashC;
   static int playerSpriteId;
   static Car player;
   static Car leftCar;
   static boolean vehiclePending;
   static int fuelLevel;
   static Car trafficCar;
   static int spawnTimer;
   static Car hazardCar;
   static Car rival;
   static Car scoreCar;
   static Car[] extraCars;
   static int activeCarCount;
   static int position;
   static int distanceOffset;
   static boolean crashed;
   static int crashTimer;
   static int timeLimit;
   static int totalLaps;
   static boolean targetHit;
   static int[][] dustParticles = new int[5][2];
   static int turnRate = 0;
   static int combo;
   static boolean comboActive;
   static int blinkCounter;
   static final byte[] numberBuffer = new byte[30];
   static int numberStart = 0;
   static int numberEnd = 0;
   static boolean storageBusy = false;
   static final int[] REWARD_AMOUNTS = new int[]{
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
   static int lastBoostLevel;
   static int itemTimer;
   static int hazardTimer;
   static boolean[] loadedFlags = null;
   static int shakeTotal;
   static int shakeRemaining;
   static int shakeAmpX;
   static int shakeAmpY;
   static int shakeSign;
   static int shakeDecay;
   static int cameraShift = 0;
   static int cameraShiftY = 0;
   static Image headerImage;
   static Image footerImage2;
   static int hudY = 258;
   static int hudX = 120;
   static int[] hudLineCoords = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15};
   static int[][] hudLineIndex = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
   static int bubbleSpawnTimer = 0;
   static int nextBubble = 0;
   static int bubbleSpawnTime;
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
   static int[] letterRect;
   static boolean cursorOn;
   public static int lastKeyCode = -256;
   public static int pointerX = 0;
   public static int pointerY = 0;
   static boolean titleActive = false;
   static boolean altDown = false;
   static int touchX;
   static int touchY;
   static int circleSize = 5;
   static int idleColor = 16378801;
   static int highlightColor = 16764416;
   static boolean pointerDown = false;
   static boolean touchReleased = false;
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
   static int selectedRow = -1;
   static int dialogBottomY;
   static boolean toggled = false;
   static int continueCounter;
   static int boostTimer;
   static int boostElapsed;
   static int stackDepth;
   static int hitCount;
   private static final int viewTop = 56;
   private static final int distanceScale = 10240;
   private static final int outlineColor = 14600869;
   static int countdownStep;
   static int countdownTimer;
   static int cameraBlend;
   // Per player.view: view 0 is the camera resetRace sets, view 1 the one the countdown ends on.
   static int[] cameraDistances = new int[]{0, 420};
   static int[] cameraHeights = new int[]{1220, 1220};
   static int[] cameraFovs = new int[]{128, 128};
   static int cameraZ;
   static int cheatIndex;
   static boolean cheatsEnabled;
   static Image languageImage;
   static int menuStyle;
   static boolean noticeVisible;
   static boolean noticeOpening;
   static boolean noticeHolding;
   static int noticeTimer;
   static int noticeOffset;
   static int noticeHeight;
   static int noticeTop;
   static int noticeWidth;
   static boolean playMenuMusic;
   static boolean returnToTracks;
   static boolean running;
   static int shakeAmount;
   static boolean shortMenu;
   static boolean slowMo;
   static int slowMoTimer;
   static Car smokeSprite;
   static Car warningSprite;
   static boolean snapshotPending;
   static int zoom;

   /**
    * changeState(1) copies the default curState 0 into prevState, so prevState is then forced back
    * to -1. That way there is nothing to return to on the first screen.
    */
   GameScreen() {
      super(false);
      keys = new byte[15];
      keyStates = new byte[15];
      changeState(1);
      prevState = -1;
      nextState = -1;
      returnState = -1;
      subState = 0;
      stateEntered = true;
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
         if (!RandomUtil.isPlaying(0)) {
            return;
         }
         if (RandomUtil.soundState[0] >= 7) {
            RandomUtil.stopSound(0);
            return;
         }
         RandomUtil.pauseSound(0);
      } catch (Exception e) {
      }
   }

   /**
    * The resume time is stamped into lastFrameTime so the time spent hidden is not counted as
    * frame time. paused is cleared last, after the repaint request, so the loop does not run a
    * frame before this state is set.
    */
   private void resumeGame() {
      if (!paused) {
         return;
      }

      stateEntered = true;
      resumePending = true;
      clearKeys();
      lastFrameTime = System.currentTimeMillis();
      curTime = lastFrameTime;
      this.repaint();
      paused = false;
   }

   static void stopGame() {
      curState = -1;
   }

   /**
    * Runs until curState goes negative, either from stopGame or from an exception in the loop or
    * in updateState. destroyApp is always reached afterwards.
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
            GloftASP3.canvas.setFullScreenMode(false);
            Thread.sleep(1000L);
            Thread.sleep(1000L);
            Display.getDisplay(GloftASP3.midlet).setCurrent((Displayable)null);
         } catch (Exception e) {
         }
      }

      GloftASP3.midlet.destroyApp(true);
   }

   public final void paint(Graphics graphics) {
      // MicroEmulator's flushGraphics repaints through paint(): the default draws the off-screen buffer.
      super.paint(graphics);
   }

   /**
    * Order matters here. updateState sees the key snapshot from the previous advanceKeys, then the
    * keys advance, then screen input is handled. freshEntry lets code in the next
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
            // Sound 0 resumes only in states below 38.
            if (curState < 38) {
               RandomUtil.resumeSound(0);
            }
            // This restamp drops the pause gap, so the elapsed value computed next is near zero
            // instead of the whole hidden time.
            lastFrameTime = System.currentTimeMillis();
         } catch (Exception e) {
         }
      }

      now = System.currentTimeMillis();
      elapsedMs = (int)(now - lastFrameTime);
      lastFrameTime = now;
      // Clamps one frame's step to 819 ms. For example, a 3000 ms hitch advances animTime by only
      // 819.
      if (elapsedMs > 819) {
         elapsedMs = 819;
      }

      animTime += elapsedMs;
      frameCount++;

      try {
         graphics = screen;
         updateState();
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
      freshEntry = stateSwitched;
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

      if (keyStates[key] > 0) {
         return;
      }
      // a new key press releases any other held key
      for (int i = 0; i < 15; i++) {
         if (keyStates[i] > 0 && key != i) {
            // Negating keeps the held-frame count while marking the key as released. advanceKeys
            // clears it after one snapshot.
            keyStates[i] *= -1;
         }
      }
      keyStates[key] = 1;
   }

   protected final void keyRepeated(int keyCode) {
   }

   /**
    * Only a held key is flipped to released. Releasing a key already marked released or idle
    * leaves it alone.
    */
   protected final void keyReleased(int keyCode) {
      byte key = mapKey(keyCode);
      if (keyStates[key] > 0) {
         keyStates[key] *= -1;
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
            int gameAction = GloftASP3.canvas.getGameAction(keyCode);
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
    * The snapshot is taken before advancing, so keys shows a new press as 1 and a release as
    * a negative value for exactly one frame.
    */
   private static void advanceKeys() {
      for (int i = 0; i < 15; i++) {
         keys[i] = keyStates[i];
         // Idle keys stay at 0.
         if (keyStates[i] != 0) {
            if (keyStates[i] < 0) {
               keyStates[i] = 0;
               continue;
            }
            // Held counts stop at 126, so the byte never wraps past 127 into a negative "released"
            // value.
            if (keyStates[i] < 126) {
               keyStates[i]++;
               // soft keys are released automatically after one frame
               if (i >= 13) {
                  keyStates[i] *= -1;
               }
            }
         }
      }
   }

   private static void clearKeys() {
      for (int i = 0; i < 15; i++) {
         keys[i] = 0;
         keyStates[i] = 0;
      }
   }

   /**
    * Index 0, the unmapped slot, is skipped. The test is for a negative snapshot value, so this is
    * true when a mapped key was released in the last advanced frame.
    */
   private static boolean anyKeyPressed() {
      for (int i = 1; i < 15; i++) {
         if (keys[i] < 0) {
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
      subState = 0;
      stateEntered = true;
      stateSwitched = true;
   }

   /**
    * The return state is stored after changeState so the later enterNextState goes back to it.
    */
   static void enterStateWith(int state, int returnState) {
      changeState(state);
      nextState = returnState;
   }

   private static void enterNextState() {
      changeState(nextState);
   }

   /**
    * This sets prevState to the state being left, so calling it twice toggles between the same two
    * states.
    */
   private static void popSubmenu() {
      changeState(prevState);
   }

   /**
    * The arrays must be allocated before resetProgress, because resetProgress only writes into
    * them. Sprite.buffer shares the same 22500-int pixel buffer, which holds, for example, 150 x
    * 150 pixels.
    */
   private static void initGame() throws Exception {
      Car.curveFactors = null;
      messageTimer = 0;
      messageVisible = false;
      won = false;
      raceOver = true;
      sprites = new Sprite[41];
      fonts = new Sprite[3];
      pixelBuffer = new int[22500];
      Sprite.buffer = pixelBuffer;
      seenRaces = new byte[6];
      seenParts = new short[16];
      choices = new byte[6];
      achievements = 0;
      carSetup = new byte[7][16];
      medals = new byte[24];
      bestScores = new int[24];
      raceStats = new int[22];
      allocateBuffers();

      setupBonus = new int[4];
      language = -1;
      RandomUtil.configure(9, 60);
      showBackKey = false;
      soundOn = false;
      resetProgress();
      showNewBadge = true;
      showSplash = false;
   }

   /**
    * Relies on the arrays from initGame. raceStats[4] starts at -1 while the other entries start
    * at 0.
    */
   private static void resetProgress() {
      seenCars = 0;
      seenDrivers = 0;
      totalScore = 0;
      choices[4] = -1;
      choices[1] = 0;
      choices[2] = 0;
      choices[0] = 0;
      choices[3] = 0;
      choices[5] = 0;
      achievements = 0;

      for (int i = 0; i < 7; i++) {
         for (int j = 0; j < 16; j++) {
            carSetup[i][j] = 0;
         }
      }

      for (int i = 0; i < medals.length; i++) {
         medals[i] = 0;
      }

      for (int i = 0; i < bestScores.length; i++) {
         bestScores[i] = 0;
      }

      for (int i = 0; i < 6; i++) {
         seenRaces[i] = 0;
      }

      // Car state 0 starts at -1 and all other cars at 1.
      for (int i = 0; i < 16; i++) {
         seenParts[i] = (short)(i == 0 ? -1 : 1);
      }

      level = 0;
      metric = false;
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
            fonts[0].draw(hudGraphics, RandomUtil.getText(hudNumber), 95, 14, 3);
            break;
         case 2:
            hudFrameSprite.draw(hudGraphics, 0, 0, 0, 0);
            break;
         default:
            break;
      }
      hudRedrawStep--;
   }

   private static void drawHudImage(int x, int y) {
      graphics.drawImage(hudImage, x, y, 0);
   }


    private static void loadUpgradeData(int resourceId) throws Exception {
        RandomUtil.seekEntry(resourceId);
        statScales = new byte[4];
        for (int i = 0; i < 4; i++) {
            statScales[i] = (byte) RandomUtil.readUnsignedByte();
        }
        partDescriptions = new int[16];
        upgradePartTypes = new int[16];
        upgradeLevelCounts = new byte[16];
        partNames = new int[16][];
        partUnlockLevels = new byte[16][];
        upgradeStatDeltas = new byte[16][][];
        for (int part = 0; part < 16; part++) {
            partDescriptions[part] = RandomUtil.readShort();
            upgradePartTypes[part] = RandomUtil.readUnsignedByte();
            upgradeLevelCounts[part] = (byte) RandomUtil.readUnsignedByte();
            partNames[part] = new int[upgradeLevelCounts[part]];
            upgradeStatDeltas[part] = new byte[upgradeLevelCounts[part]][4];
            partUnlockLevels[part] = new byte[upgradeLevelCounts[part]];
            // Level 0 stores only a price; it has no value or delta bytes in the stream.
            partNames[part][0] = RandomUtil.readShort();
            for (int level = 1; level < upgradeLevelCounts[part]; level++) {
                int packedPrice = RandomUtil.readShort();
                // The low 12 bits of each packed price hold the price, so a level can cost at most
                // 4095.
                partNames[part][level] = packedPrice & 0xfff;
                partUnlockLevels[part][level] = (byte) RandomUtil.readUnsignedByte();
                // the top bits of the price word hold the sign of each stat delta
                int signBits = packedPrice >> 12;
                int packedDeltas = RandomUtil.readShort();
                for (int stat = 0; stat < 4; stat++) {
                    // Each stat delta takes 4 bits of the delta word, so its size is 0 to 15
                    // before the sign is applied.
                    upgradeStatDeltas[part][level][stat] = (byte) (packedDeltas >> stat * 4 & 0xf);
                    if ((signBits >> stat & 1) != 0) {
                        upgradeStatDeltas[part][level][stat] = (byte) -upgradeStatDeltas[part][level][stat];
                    }
                }
            }
        }
    }


    private static void computeUpgradeBonus(int[] bonus, byte[] levels) {
        for (int i = 0; i < 4; i++) {
            bonus[i] = 0;
        }
        for (int part = 0; part < 16; part++) {
            for (int stat = 0; stat < 4; stat++) {
                // levels[part] must be below upgradeLevelCounts[part], or the index goes past the
                // end of the row. Level 0 has all-zero deltas because the loader never fills it.
                bonus[stat] += upgradeStatDeltas[part][levels[part]][stat];
            }
        }
        for (int i = 0; i < 4; i++) {
            // The summed deltas are scaled per stat and turned into 12-bit fixed point, for
            // example a sum of 5 with scale 20 gives (5 * 20 << 12) / 10000 = 40, about 1% of
            // 4096.
            bonus[i] = (bonus[i] * statScales[i] << 12) / 10000;
        }
    }


    private static int applyBonus(int value, int statIndex, int[] bonus) {
        int factor = bonus[statIndex];
        // For stats 1 and 2 the sign is flipped, so a positive bonus lowers acceleration and
        // handling values; these stats appear to be counts where smaller is better.
        if (statIndex == 1 || statIndex == 2) {
            factor = -factor;
        }
        // The factor is in 12-bit fixed point, so 4096 would double the value and 410 adds about
        // 10%.
        return value + (value * factor >> 12);
    }


    private static void setNumberPalette(int delta) {
        Sprite font;
        int palette;
        if (delta > 0) {
            font = fonts[1];
            palette = 1;
        } else if (delta < 0) {
            font = fonts[1];
            palette = 2;
        } else {
            font = fonts[1];
            palette = 0;
        }
        font.palette = palette;
    }


    private static void storeUpgrades(int car) {
        for (int i = 0; i < 16; i++) {
            carSetup[car][i] = previewSetup[i];
        }
    }


    private static void loadUpgrades(int car) {
        for (int i = 0; i < 16; i++) {
            previewSetup[i] = carSetup[car][i];
        }
    }


    private static void applyUpgrades(Car car, int[] bonus) {
        // When option 4 is zero, every stat gets 20 extra units, which is about half a percent in
        // the 12-bit scale.
        if (choices[4] == 0) {
            for (int i = 0; i < bonus.length; i++) {
                bonus[i] += 20;
            }
        }
        for (int i = 0; i < 4; i++) {
            car.powerCurve[i] = applyBonus(car.powerCurve[i], 0, bonus);
        }
        car.handling = applyBonus(car.handling, 2, bonus);
        car.acceleration = applyBonus(car.acceleration, 1, bonus);
    }


    // Renders one sprite frame into an ARGB buffer kept in the given cache slot.
    private static void cacheFrame(int slot, int spriteIndex, int frame) {
        Sprite sprite = sprites[spriteIndex];
        int[] rect = new int[4];
        sprite.getFrameRect(rect, frame, 0, 0, 0);
        int left = rect[0];
        int top = rect[1];
        int width = rect[2] - rect[0];
        int height = rect[3] - rect[1];
        System.gc();
        int[] pixels = new int[width * height];
        byte moduleCount = sprite.frameModuleCounts[frame];
        // Each module entry in a frame is four bytes: module index, x, y and flags.
        int offset = sprite.frameModuleStarts[frame] << 2;
        for (int m = 0; m < moduleCount; m++) {
            byte module = sprite.frameModules[offset++];
            int moduleX = sprite.frameModules[offset++] - left;
            int moduleY = sprite.frameModules[offset++] - top;
            byte moduleFlags = sprite.frameModules[offset++];
            byte moduleWidth = sprite.moduleWidths[module];
            byte moduleHeight = sprite.moduleHeights[module];
            boolean flipX = (moduleFlags & 1) != 0;
            boolean flipY = (moduleFlags & 2) != 0;
            if (sprite.rawModuleData != null) {
                // decodeModule is expected to leave the module's ARGB pixels in pixelBuffer, which
                // the copy loop below reads.
                sprite.decodeModule(module, 0);
            } else if (sprite.moduleImages != null && sprite.moduleImages[sprite.palette] != null
                    && sprite.moduleImages[sprite.palette][module] != null) {
                getPixels(sprite.moduleImages[sprite.palette][module], pixelBuffer, 0, moduleWidth, 0, 0,
                        moduleWidth, moduleHeight);
            }
            int src = 0;
            int row;
            int rowEnd;
            int rowStep;
            if (flipY) {
                row = moduleHeight - 1;
                rowEnd = -1;
                rowStep = -1;
            } else {
                row = 0;
                rowEnd = moduleHeight;
                rowStep = 1;
            }
            for (; row != rowEnd; row += rowStep) {
                int dst = (moduleY + row) * width + moduleX;
                if (!flipX) {
                    int count = moduleWidth;
                    while (count-- > 0) {
                        // Only pixels with a nonzero alpha byte are copied, so transparent module
                        // pixels leave pixels underneath unchanged.
                        if ((pixelBuffer[src] & ~0xffffff) != 0) {
                            pixels[dst] = pixelBuffer[src];
                        }
                        src++;
                        dst++;
                    }
                } else {
                    // For a horizontal flip each row is read from its last pixel backwards, and
                    // src then moves to the start of the next row.
                    src += moduleWidth - 1;
                    for (int col = 0; col < moduleWidth; col++) {
                        if ((pixelBuffer[src - col] & ~0xffffff) != 0) {
                            pixels[dst] = pixelBuffer[src - col];
                        }
                        dst++;
                    }
                    src++;
                }
            }
        }
        cachedFramePixels[slot] = pixels;
        cachedFrameInfo[slot] = new byte[4];
        // The size and offset are stored as bytes, so frames wider, taller or further out than the
        // byte range are not kept correctly.
        cachedFrameInfo[slot][0] = (byte) width;
        cachedFrameInfo[slot][1] = (byte) height;
        cachedFrameInfo[slot][2] = (byte) left;
        cachedFrameInfo[slot][3] = (byte) top;
    }


    // Draws a cached frame scaled by a 12-bit fixed point factor (at most 2x).
    static void drawCachedFrame(int slot, int scale, int x, int y, int flags) {
        int[] pixels = cachedFramePixels[slot];
        // The scale is capped at 8192, which is 2x, because the scaled frame is built in the
        // shared pixelBuffer.
        if (scale > 8192) {
            scale = 8192;
        }
        byte width = cachedFrameInfo[slot][0];
        byte height = cachedFrameInfo[slot][1];
        byte left = cachedFrameInfo[slot][2];
        byte top = cachedFrameInfo[slot][3];
        int scaledWidth = width * scale >> 12;
        int scaledHeight = height * scale >> 12;
        int scaledLeft = left * scale >> 12;
        int scaledTop = top * scale >> 12;
        int colStart;
        int colStep;
        if ((flags & 1) == 0) {
            colStart = 0;
            colStep = 1;
        } else {
            colStart = scaledWidth - 1;
            colStep = -1;
        }
        int rowStart;
        int rowStep;
        if ((flags & 2) == 0) {
            rowStart = 0;
            rowStep = 1;
        } else {
            rowStart = scaledHeight - 1;
            rowStep = -1;
        }
        int destRow = rowStart;
        for (int row = 0; row < scaledHeight; row++) {
            int destCol = colStart;
            for (int col = 0; col < scaledWidth; col++) {
                // Each output pixel maps back to the source around the frame centre, so the image
                // grows or shrinks about its middle; the clamps below keep rounding inside the
                // frame.
                int srcX = (col - (scaledWidth >> 1) << 12) / scale + (width >> 1);
                int srcY = (row - (scaledHeight >> 1) << 12) / scale + (height >> 1);
                if (srcX < 0) {
                    srcX = 0;
                }
                if (srcX >= width) {
                    srcX = width - 1;
                }
                if (srcY < 0) {
                    srcY = 0;
                }
                if (srcY >= height) {
                    srcY = height - 1;
                }
                pixelBuffer[destCol + destRow * scaledWidth] = pixels[srcX + srcY * width];
                destCol += colStep;
            }
            destRow += rowStep;
        }
        int drawX = x + scaledLeft;
        int drawY = y + scaledTop;
        // Any drawing error is ignored, so a bad frame is skipped for that paint only.
        try {
            graphics.drawRGB(pixelBuffer, 0, scaledWidth, drawX, drawY, scaledWidth, scaledHeight, true);
            return;
        } catch (Exception e) {
            return;
        }
    }


    private static void setFrameAlpha(int slot, int alpha) {
        int[] pixels = cachedFramePixels[slot];
        int alphaByte = alpha & 0xff;
        for (int i = pixels.length - 1; i >= 0; i--) {
            // Fully transparent pixels stay transparent; only visible pixels get the new alpha.
            if ((pixels[i] & ~0xffffff) != 0) {
                pixels[i] = pixels[i] & 0xffffff | alphaByte << 24;
            }
        }
    }


    private static void fillClippedRect(int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipRight = clipX + graphics.getClipWidth();
        int clipY = graphics.getClipY();
        int clipBottom = clipY + graphics.getClipHeight();
        // The edge tests use >=, so a rectangle that only touches the clip edge still passes and
        // may end up with zero width or height.
        if (x < clipRight && x + width >= clipX && y < clipBottom && y + height >= clipY) {
            if (x < clipX) {
                int cut = clipX - x;
                x += cut;
                width -= cut;
            }
            if (x + width >= clipRight) {
                width -= x + width - clipRight;
            }
            if (y < clipY) {
                int cut = clipY - y;
                y += cut;
                height -= cut;
            }
            if (y + height >= clipBottom) {
                height -= y + height - clipBottom;
            }
            graphics.fillRect(x, y, width, height);
            return;
        }
    }


    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }


    // Writes the digits of value right-aligned into numberBuffer, with an optional
    // decimal separator, digit grouping and a text suffix.
    private static void formatNumber(int value, int suffixId, int decimals) {
        int digitCount = 0;
        boolean negative = false;
        if (value < 0) {
            value = -value;
            negative = true;
        }
        int pos = numberBuffer.length - 1;
        if (suffixId >= 0) {
            byte[] suffix = RandomUtil.getText(suffixId);
            int length = suffix.length;
            // The suffix sits at the right end of the buffer with a space before it, and digits
            // are written leftwards from just before that space.
            int start = pos - length;
            System.arraycopy(suffix, 0, numberBuffer, start + 1, length);
            numberBuffer[start] = 32;
            pos = start - 1;
        }
        do {
            digitCount++;
            numberBuffer[pos--] = (byte) (value % 10 + 48);
            value /= 10;
            // The separator goes in once the given number of fraction digits has been written; it
            // is a comma for languages 1 and 3 and a period otherwise.
            if (decimals == digitCount) {
                int separator = 46;
                if (language == 3) {
                    separator = 44;
                }
                if (language == 1) {
                    separator = 44;
                }
                numberBuffer[pos--] = (byte) separator;
            }
            // Only suffixes 47 and 87 get a space after every third digit.
            if (value > 0 && (suffixId == 47 || suffixId == 87) && digitCount % 3 == 0) {
                numberBuffer[pos--] = 32;
            }
        } while (pos >= 0 && value > 0);
        if (negative && pos >= 0) {
            numberBuffer[pos--] = 45;
        }
        numberStart = pos + 1;
        numberEnd = numberBuffer.length;
    }


    private static int drawNumber(int value, int suffixId, int decimals, int font, int x, int y, int anchor) {
        formatNumber(value, suffixId, decimals);
        // The text bounds are set only for this draw and then reset to -1, so later drawText calls
        // use the whole array.
        Sprite.textStart = numberStart;
        Sprite.textEnd = numberEnd;
        drawText(numberBuffer, font, x, y, anchor);
        Sprite.textStart = -1;
        Sprite.textEnd = -1;
        return Sprite.textWidth;
    }


    // Returns the position where the line starting at start has to break to fit maxWidth.
    private static int findLineEnd(byte[] text, int font, int start, int maxWidth) {
        int pos = start;
        int length = text.length;
        boolean inWord = true;
        int width = 0;
        int lineEnd = pos;
        int wordStart = pos;
        // Words are measured as whole units and spaces add the font's space width; the line breaks
        // at the last space before maxWidth is reached.
        while (width < maxWidth) {
            if (pos != length && text[pos] != 10) {
                if (inWord) {
                    if (text[pos] == 32) {
                        fonts[font].measureText(text, wordStart, pos);
                        if ((width += Sprite.textWidth) >= maxWidth) {
                            return lineEnd;
                        }
                        lineEnd = pos;
                        inWord = false;
                        continue;
                    }
                    pos++;
                    continue;
                }
                if (text[pos] == 32) {
                    width += fonts[font].metrics[3];
                    pos++;
                    continue;
                }
                wordStart = pos;
                inWord = true;
                continue;
            }
            if (inWord) {
                fonts[font].measureText(text, wordStart, pos);
                width += Sprite.textWidth;
            }
            if (width < maxWidth) {
                return pos;
            }
            return lineEnd;
        }
        return lineEnd;
    }


    private static byte[] wrapText(byte[] text, int font, int maxWidth) {
        int start = 0;
        int length = text.length;
        byte[] wrapped = new byte[length];
        System.arraycopy(text, 0, wrapped, 0, length);
        int end;
        for (; start < length; start = end + 1) {
            // If not even one word fits, the rest of the text is left on a single line, which also
            // stops the loop from getting stuck.
            if ((end = findLineEnd(text, font, start, maxWidth)) == start) {
                end = length;
            }
            if (end < length) {
                // Line breaks replace the chosen space in a copy, so the source array is never
                // changed.
                wrapped[end] = 10;
            }
        }
        return wrapped;
    }


    private static void drawResourceText(int stringId, int font, int x, int y, int anchor) {
        drawText(RandomUtil.getText(stringId), font, x, y, anchor);
    }


    private static void drawText(byte[] text, int font, int x, int y, int anchor) {
        fonts[font].draw(graphics, text, x, y, anchor);
    }


    private static void drawMultilineText(byte[] text, int font, int x, int y, int anchor) {
        fonts[font].drawMultilineText(graphics, text, x, y, anchor);
    }


    private static byte[] concatBytes(byte[] first, byte[] second) {
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }


    // Writes the saved game when save is true, otherwise reads it back.
    private static boolean syncSaveData(boolean save) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        storageBusy = true;
        try {
            // The save record has a fixed layout of 291 bytes: 8 option bytes, 6 game options, 6
            // unlock bytes, 3 career bytes, 16 two-byte race records, 4 money bytes, 7 cars times
            // 16 upgrade levels, 24 four-byte best times and 24 medal bytes, ending at 267 + 24 =
            // 291.
            byte[] data = new byte[291];
            store = RecordStore.openRecordStore("Asphalt3", true);
            enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                // The first byte is a format marker; loading ignores every other field unless it
                // reads back as 33.
                data[0] = 33;
                data[1] = (byte) language;
                data[2] = (byte) (metric ? 1 : 0);
                // Byte 4 is written before byte 3 here, but the offsets match the load order
                // below, so the layout is unchanged.
                data[4] = (byte) optionValue4;
                data[3] = (byte) (soundOn ? 1 : 0);
                data[5] = (byte) (showNewBadge ? 1 : 0);
                data[6] = (byte) (showSplash ? 1 : 0);
                data[7] = (byte) achievements;
                System.arraycopy(choices, 0, data, 8, 6);
                System.arraycopy(seenRaces, 0, data, 14, 6);
                System.arraycopy(seenRaces, 0, data, 14, 6);
                data[20] = (byte) (seenCars >>> 8);
                data[21] = (byte) (seenCars & 0xff);
                data[22] = (byte) seenDrivers;
                for (int i = 0; i < 16; i++) {
                    data[23 + 2 * i] = (byte) (seenParts[i] >>> 8);
                    data[23 + 2 * i + 1] = (byte) (seenParts[i] & 0xff);
                }
                data[55] = (byte) (totalScore >>> 24);
                data[56] = (byte) (totalScore >>> 16);
                data[57] = (byte) (totalScore >>> 8);
                data[58] = (byte) (totalScore & 0xff);
                for (int i = 0; i < 7; i++) {
                    System.arraycopy(carSetup[i], 0, data, 59 + i * 16, 16);
                }
                for (int i = 0; i < 24; i++) {
                    data[171 + (i << 2)] = (byte) (bestScores[i] >>> 24);
                    data[171 + (i << 2) + 1] = (byte) (bestScores[i] >>> 16);
                    data[171 + (i << 2) + 2] = (byte) (bestScores[i] >>> 8);
                    data[171 + (i << 2) + 3] = (byte) (bestScores[i] & 0xff);
                }
                System.arraycopy(medals, 0, data, 267, 24);
                // Only one record is kept, so an existing record is overwritten and a new one is
                // added only when the store is empty.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                    return true;
                }
                store.addRecord(data, 0, data.length);
                return true;
            }
            try {
                // On a fresh store there is no record, and the exception path below falls through
                // to return false.
                byte[] record = store.getRecord(enumeration.nextRecordId());
                byte version = record[0];
                if (version == 33) {
                    language = record[1];
                    metric = record[2] != 0;
                    soundOn = record[3] != 0;
                    optionValue4 = record[4];
                    showNewBadge = record[5] != 0;
                    showSplash = record[6] != 0;
                    achievements = record[7];
                    System.arraycopy(record, 8, choices, 0, 6);
                    System.arraycopy(record, 14, seenRaces, 0, 6);
                    // seenCars is saved as two bytes and read back through a short cast, so
                    // values above 32767 come back negative and anything past 65535 loses its high
                    // bits.
                    seenCars = (short) ((record[20] & 0xff) << 8 | record[21] & 0xff);
                    seenDrivers = record[22];
                    for (int i = 0; i < 16; i++) {
                        seenParts[i] = (short) ((record[23 + 2 * i] & 0xff) << 8 | record[23 + 2 * i + 1] & 0xff);
                    }
                    totalScore = (record[55] & 0xff) << 24 | (record[56] & 0xff) << 16 | (record[57] & 0xff) << 8
                            | record[58] & 0xff;
                    for (int i = 0; i < 7; i++) {
                        for (int j = 0; j < 16; j++) {
                            carSetup[i][j] = record[59 + i * 16 + j];
                        }
                    }
                    for (int i = 0; i < 24; i++) {
                        bestScores[i] = (record[171 + (i << 2)] & 0xff) << 24 | (record[171 + (i << 2) + 1] & 0xff) << 16
                                | (record[171 + (i << 2) + 2] & 0xff) << 8 | record[171 + (i << 2) + 3] & 0xff;
                    }
                    System.arraycopy(record, 267, medals, 0, 24);
                }
                return true;
            } catch (InvalidRecordIDException e) {
                enumeration.reset();
            }
        } catch (RecordStoreException e) {
            return false;
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {}
            }
            // The finally block runs on every return above, so storageBusy is reset even after an
            // early return true.
            System.gc();
            storageBusy = false;
        }
        return false;
    }


    static void startCrash() {
        if (!crashed) {
            continueCounter = player.raceTime;
            crashed = true;
            // The continue countdown starts at 14336 in 12-bit fixed point, which is 3.5 units.
            crashTimer = 14336;
            Car.resetAll();
            player.state = 1;
            changeState(43);
        }
    }


    private static void addReward(boolean penalty, int rewardIndex, int scoreGain, int boostGain, int statIndex,
            int countStatIndex, boolean bonus) {
        int amount = REWARD_AMOUNTS[rewardIndex];
        damage += scoreGain;
        boostLevel += boostGain;
        dirtyFlags |= 0x80000;
        if (gameMode != 3 && gameMode != 1) {
            dirtyFlags |= 4;
        }
        // In race type 3 a penalty takes money away but never more than the race has earned, so
        // raceScore cannot go below zero.
        if (gameMode == 3 && penalty) {
            if (amount > raceScore) {
                amount = raceScore;
            }
            raceScore -= amount;
            dirtyFlags |= 0x40;
            raceStats[statIndex] -= amount;
            if (countStatIndex < 0) {
                return;
            }
        } else {
            boolean doubled = scoreCar.active;
            if (bonus) {
                // Bonus rewards are collected separately and not doubled; bonusTimer is set to 2.0
                // in 12-bit fixed point.
                bonusPoints += amount;
                bonusCount++;
                bonusTimer = 8192;
            } else {
                raceScore += amount;
                // With the car's reward bonus the normal amount is paid twice, and stats[13]
                // records the extra.
                if (doubled) {
                    raceScore += amount;
                    raceStats[13] += amount;
                }
                dirtyFlags |= 0x40;
            }
            raceStats[statIndex] += amount;
            if (countStatIndex < 0) {
                return;
            }
        }
        raceStats[countStatIndex]++;
    }


    static void showPopup(int icon, boolean highlighted) {
        popupFrames[popupIndex] = icon + 37;
        popupTimers[popupIndex] = 4096;
        popupHighlighted[popupIndex] = highlighted;
        popupIndex++;
        // Only one popup slot is used, so a new popup replaces the one being shown.
        if (popupIndex == 1) {
            popupIndex = 0;
        }
    }


    static void drawPopups(int x, int y) {
        for (int i = 0; i < 1; i++) {
            if (popupTimers[i] > 0) {
                // The popup rises 30 pixels over its 4096-unit lifetime, which is 1.0 in 12-bit
                // fixed point.
                int rise = (4096 - popupTimers[i]) * 30 / 4096;
                if (popupHighlighted[i]) {
                    hudSprite.draw(graphics, 54, x, y - rise, 0);
                }
                hudSprite.draw(graphics, popupFrames[i], x, y - rise, 0);
                popupTimers[i] -= frameDelta;
            }
        }
    }

   
   static void triggerEvent(int eventId)
   {
      boolean penalty = false;
      int rewardIndex = 0;
      int scoreGain = 0;
      int boostGain = 0;
      int statIndex = 0;
      int countStatIndex = 0;
      boolean bonus = false;
      switch(eventId)
      {
      case 0:
        penalty=false;
        rewardIndex=2;
        scoreGain=2;
        boostGain=10;
        statIndex=5;
        countStatIndex=6;
        bonus=false;
        addReward(penalty, rewardIndex, scoreGain, boostGain, statIndex, countStatIndex,bonus);
        break;
      case 1:
        penalty = false;
        rewardIndex = 3;
        scoreGain = 3;
        boostGain = 20;
        statIndex = 7;
        countStatIndex = 8;
        bonus = false;
        addReward(penalty, rewardIndex, scoreGain, boostGain, statIndex, countStatIndex,bonus);
        break;
      case 2:
        penalty = true;
        rewardIndex = 1;
        scoreGain =2;
        boostGain = 25;
        statIndex = 13;
        countStatIndex = -1;
        bonus = false;
        addReward(penalty, rewardIndex, scoreGain, boostGain, statIndex, countStatIndex,bonus);
        break;
      case 3:
    	  // The bonus is only given above this speed threshold; slower, the event still reaches
    	  // the message update below.
    	  if(player.speed<=227555)
    		  break;
        penalty=false;
        rewardIndex=3;
        scoreGain=3;
        boostGain=512;
        statIndex=11;
        countStatIndex=12;
        bonus=false;
        addReward(penalty, rewardIndex, scoreGain, boostGain, statIndex, countStatIndex,bonus);

        break;
      case 4:
          penalty=false;
          rewardIndex=3;
          scoreGain=2;
          boostGain=256;
          statIndex=9;
          countStatIndex=10;
          bonus=false;
          addReward(penalty, rewardIndex, scoreGain, boostGain, statIndex, countStatIndex,bonus);

        break;
      case 5:
    	  if(gameMode==3||player.speed<=170666)
    		  break;
    	  // boost strength scales with speed between the two thresholds (fixed point, 4096 = 1.0)
    	  int speedScale=player.speed>=341333 ?4096:(player.speed-170666<<12)/170667;
    	  // The clamps keep the factor in 0..4096 even if the speed-derived value strays outside
    	  // the threshold band.
    	  speedScale=Math.max(speedScale, 0);
    	  speedScale=Math.min(speedScale, 4096);
    	  boostStrength=4+(speedScale*6>>12);
    	  addReward(true, boostStrength, 2+(speedScale*8>>12), 512+(speedScale*512>>12), 13, -1, false);
    	  boostActive = true;
    	  boostElapsed = 0;
    	  boostTimer = 16384;
    	  changeState(44);
       	break;
      case 6:
    	  penalty = true;
    	  rewardIndex = 4;
          scoreGain = 2;
          boostGain = 85;
          statIndex = 3;
          countStatIndex = 4;
          bonus = false;
          addReward(penalty, rewardIndex, scoreGain, boostGain, statIndex, countStatIndex,bonus);
    	  break;
      case 7:
      case 12:

          penalty=true;
          rewardIndex=3;
          scoreGain=5;
          boostGain=51;
          statIndex=3;
          countStatIndex=4;
          bonus=false;
          addReward(penalty, rewardIndex, scoreGain, boostGain, statIndex, countStatIndex,bonus);
       break;
      case 8:
      case 10:
      case 14:
        // Events 8 and 10 are penalties and 14 is not; all three otherwise share the same
        // bonus.
        penalty=eventId!=14;
        rewardIndex=5;
        scoreGain=5;
        boostGain=256;
        statIndex=3;
        countStatIndex=4;
        bonus=true;
        addReward(penalty, rewardIndex, scoreGain, boostGain, statIndex, countStatIndex,bonus);
        break;
      case 11:
          penalty=true;
          rewardIndex=5;
          scoreGain=5;
          boostGain=256;
          statIndex=3;
          countStatIndex=4;
          bonus=true;
          addReward(penalty, rewardIndex, scoreGain, boostGain, statIndex, countStatIndex,bonus);
        break;
      case 13:
          penalty=true;
          rewardIndex=5;
          scoreGain=5;
          boostGain=256;
          statIndex=3;
          countStatIndex=4;
          bonus=true;
          addReward(penalty, rewardIndex, scoreGain, boostGain, statIndex, countStatIndex,bonus);
        break;
      case 15:
     	 if(player.lap>=2)
  			return; 
		  // The remaining distance is stored shifted by 10 bits and divided by 100, so a gap of
		  // 100 becomes 1024. It only changes before the third lap.
		  gapRatio=segmentCount-player.segment+distanceOffset;
		  gapRatio<<=10;
		  gapRatio/=100;
         break;
      // Event 20 falls through into 16 on purpose: it pays the same bonus and also sets
      // targetHit.
      case 20:
    	  // The hit starts the slow motion that state 42 plays out before mode 3 ends.
    	  slowMoTimer=12288;
    	  targetHit=true;
      case 16:
          penalty=false;
          rewardIndex=8;
          scoreGain=15;
          boostGain=1536;
          statIndex=1;
          countStatIndex=2;
          bonus=true;
          addReward(penalty, rewardIndex, scoreGain, boostGain, statIndex, countStatIndex,bonus);
         break;
      case 17:
    	  penalty=true;
    	  rewardIndex=9;
    	  scoreGain=20;
    	  boostGain=2048;
    	  statIndex=1;
    	  countStatIndex=2;
    	  bonus=true;
    	  addReward(penalty, rewardIndex, scoreGain, boostGain, statIndex, countStatIndex,bonus);
    	  break;
      case 18:
    	  penalty=false;
    	  rewardIndex=9;
    	  scoreGain=20;
    	  boostGain=1536;
    	  statIndex=1;
    	  countStatIndex=2;
    	  bonus=true;
    	  addReward(penalty, rewardIndex, scoreGain, boostGain, statIndex, countStatIndex,bonus);
         break;
      case 19:
    	  penalty=true;
    	  rewardIndex=8;
    	  scoreGain=15;
    	  boostGain=768;
    	  statIndex=1;
    	  countStatIndex=2;
    	  bonus=true;
    	  addReward(penalty, rewardIndex, scoreGain, boostGain, statIndex, countStatIndex,bonus);
         break;
         default:
         break;
      }
      // Bonus totals are capped after every event: damage at 500, boostLevel at 4096 (1.0 in
      // fixed point).
      if(damage>500)
         damage=500;
      if(boostLevel>4096)
         boostLevel=4096;
      // A new message replaces the current one only when none is showing or this one's id
      // (eventId+24) is at least as high; 0x80 marks that a showing message was overridden.
      if(decayTimer<=0||eventId+24>=messageId)
      {
         if(decayTimer>0)
            dirtyFlags|=0x80;
         dirtyFlags|=0x01;
         messageId=eventId+24;
         decayTimer=12288;
      }
   }


   static void reset()
   {
      messageTimer=12288;
      messageVisible=true;
   }


   private static void countHit(Car car)
   {
      if(car.kind==3||car.kind==1)
         collected++;
      dirtyFlags|=0x10;
   }


   /**
    * Maps a collision to an event id for triggerEvent. A hitType of 0 in modes other than 3 only
    * counts car kinds 1 and 3; other kinds produce no event.
    */
   static void onCollision(Car car, int hitType)
   {
      int eventId;
      if(hitType==0)
      {
         if(gameMode==3)
            eventId=(car.kind==3)? 17:
            ((car.variant==0)?20:19);
         else
         {
            // In mode 2 every hitType 0 collision reaches countHit, even one that then returns
            // without an event.
            if(gameMode==2)
               countHit(car);
            if(car.kind==3)
               eventId=17;
            else if(car.kind==1)
               eventId=16;
            else return;
         }
      }
      else if(car.kind==2)
         eventId=(gameMode==3)? 12:7;
      else if(car.kind==1)
         eventId=(gameMode==3)? ((car.variant==0)? 14:13):
         ((hitType==3)? player.currentGear>1?9:8:10);
      else if(car.kind==3)
         eventId=11;
      else return;
      triggerEvent(eventId);

   }


   /**
    * Mode 1 spawns on timers; modes 0, 2 and 4 spawn as damage crosses thresholds, so
    * lastBoostLevel must hold the previous frame's value.
    */
   private static void updateTimers(int delta)
   		throws Exception
   {
      if(gameMode==1)
      {
         byte itemMode=choices[3];
         if((itemMode==0||itemMode==2)&&!trafficCar.active)
         {
            itemTimer+=delta;
            if(itemTimer>=20480)
            {
               Car.spawnItem();
               itemTimer=0;
            }
         }
         if((itemMode==1||itemMode==2)&&!hazardCar.active)
         {
            hazardTimer+=delta;
            if(hazardTimer>=40960)
            {
               Car.spawnHazard();
               hazardTimer=0;
            }
         }
         // From the third lap on, while rival is not active, the race state is copied and
         // no further timing is done in this call.
         if(player.lap>=2&&!rival.active)
         {
            vehiclePending=mapReady;
            return;
         }
      }
      else if(gameMode==0||gameMode==2||gameMode==4)
      {
         // Lowering lastBoostLevel along with a dropped damage lets the crossing checks below
         // fire again on the next rise.
         if(lastBoostLevel>damage)
            lastBoostLevel=damage;
         int threshold=(choices[4]==2)? 245:345;
         // Each spawn fires once, on the frame the level first reaches the threshold, not on every
         // frame above it.
         if(damage>=190&&lastBoostLevel<190)
            Car.spawnItem();
         if(damage>=threshold&&lastBoostLevel<threshold)
            Car.spawnBonus();
         if(damage>=420)
         	if (hazardTimer >= 20480) {
             	// Hazards stop within 20 units of the finish on the target lap; the timer then
             	// stays full until that condition passes.
             	if((player.lap<totalLaps||player.segment<=segmentCount-20))
             	{Car.spawnHazard();hazardTimer=0;}
         	}
         	else {
         		hazardTimer+=delta;
         	}
         if (damage >= 500) {
         	// While trafficCar is active the item timer is held at zero, so the count starts over
         	// once it is gone.
         	if(trafficCar.active)
         		itemTimer = 0;
         	else if (itemTimer >= 40960)
             {
                 Car.spawnItem();
                 itemTimer = 0;
             }
         	else
         		itemTimer += delta;
         }
         lastBoostLevel=damage;
      }

   }


   // Reads the unit record with the given index from resource "/7" into the car.
   private static int loadUnitData(int unitIndex,Car car)
   {  int result=-1;
   try{

	   RandomUtil.openPack("/7");
	   RandomUtil.seekEntry(unitIndex);
	   car.placeAt(0,0,0,0);
	   result=RandomUtil.readUnsignedByte();
	   car.hasBonus=(RandomUtil.readUnsignedByte()!=0);
	   car.handling=RandomUtil.readShort()<<12;
	   car.acceleration=RandomUtil.toFixed(RandomUtil.readShort(), 8);
	   for (int gearIndex=0;gearIndex<4;gearIndex++)
	   {
		   int raw=RandomUtil.readShort();
		   // Stored speed is raw<<12 scaled by 10/36; for raw 36 that is 36*4096*10/36 = 40960.
		   // Values above 52428 overflow the shifted int before the division.
		   car.powerCurve[gearIndex]=(raw<<12)*10/36;
	   }
	   int ratioCount=RandomUtil.readUnsignedByte();
	   // Slot 0 is fixed at 0, so the gear ratios read from the record begin at index 1.
	   car.gearTopSpeeds=new int[ratioCount+1];
	   car.gearTopSpeeds[0]=0;
	   for (int ratioIndex=0;ratioIndex<ratioCount;ratioIndex++)
	   {
		   int raw=RandomUtil.readShort();
		   car.gearTopSpeeds[ratioIndex+1]=(raw<<12)*10/36;
	   }
	   car.stats = new short[12];
	   int value=RandomUtil.readUnsignedByte();
	   // Percent-style byte to fixed point: a byte of 50 gives (500<<12)/1000 = 2048, or 0.5 with
	   // 4096 as 1.0.
	   value=(value*10<<12)/1000;
	   car.stats[0]=(short)value;
	   value=RandomUtil.readUnsignedByte();
	   value=(value*10<<12)/1000;
	   car.stats[1]=(short)value;
	   value=RandomUtil.readUnsignedByte();
	   car.stats[2]=(short)(value*100);
	   car.durability=car.stats[2];
	   car.stats[4]=(short)RandomUtil.readUnsignedByte();
	   car.stats[5]=(short)RandomUtil.readUnsignedByte(); 
	   car.stats[6]=(short)RandomUtil.readUnsignedByte(); 
	   car.stats[7]=(short)RandomUtil.readUnsignedByte();
	   car.stats[8]=(short)RandomUtil.readUnsignedByte();
	   value=RandomUtil.readUnsignedByte();
	   car.stats[9]=(short)(value*10);
	   car.stats[10]=(short)RandomUtil.readUnsignedByte();
	   car.stats[11]=(short)RandomUtil.readUnsignedByte();
	   // Only kind 0 keeps the effect tables, which are shared through a static field; other kinds
	   // still skip the same bytes so the following effectIndex is read from the right place.
	   if (car.kind==0) {
		   Car.effectData=new byte[6][];
		   for (int effectIndex=0;effectIndex<6;effectIndex++){
			   int entryCount=RandomUtil.readUnsignedByte();
			   Car.effectData[effectIndex]=new byte[entryCount*3];
			   if (entryCount>0) {
				   RandomUtil.readBytes(Car.effectData[effectIndex], 0, entryCount*3);
			   }
		   }	  
	   }else {
		   for (int effectIndex=0;effectIndex<6;effectIndex++){
			   int entryCount=RandomUtil.readUnsignedByte();
			   RandomUtil.skip(entryCount*3);
		   }
	   }
	   car.colorCount=(byte)RandomUtil.readUnsignedByte();

   }
    catch(Exception ignored){}
   return result;
   }



   /**
    * The reads follow the record layout in fixed order; the skips step over fields this method
    * does not use.
    */
   private static void loadCarData(int index) throws Exception {
        RandomUtil.seekEntry(CAR_INFO[index][0]);
        carSpriteIds[index]=RandomUtil.readUnsignedByte();
        RandomUtil.skip(13);
        RandomUtil.skip(2*RandomUtil.readUnsignedByte()+11);
        for (int section = 0; section < 6; ++section) {
            int entryCount = RandomUtil.readUnsignedByte();
            RandomUtil.skip(entryCount * 3);
        }
        int colorCount = RandomUtil.readUnsignedByte();
        carColors[index] = new int[colorCount];
        for (int colorIndex = 0; colorIndex < colorCount; ++colorIndex) {
            int color = 0xFF000000;
            int component = RandomUtil.readUnsignedByte();
            color |= component << 16;
            component = RandomUtil.readUnsignedByte();
            color |= (component & 0xFF) << 8;
            component = RandomUtil.readUnsignedByte();
            color |= component & 0xFF;
            carColors[index][colorIndex] = color;
        }
        carInnerSpriteIds[index] = (byte)RandomUtil.readUnsignedByte();
        carStats[index][0] = (short)RandomUtil.readShort();
        carStats[index][1] = (short)RandomUtil.readUnsignedByte();
        carStats[index][2] = (short)RandomUtil.readUnsignedByte();
        carStats[index][3] = (short)(RandomUtil.readUnsignedByte() * 10);
        carStats[index][4] = (short)RandomUtil.readShort();
        carStats[index][5] = (short)RandomUtil.readShort();
        int maskCount = RandomUtil.readUnsignedByte();
        for (int maskIndex = 0; maskIndex < maskCount; ++maskIndex) {
            int slot = RandomUtil.readUnsignedByte();
            partMasks[index][slot] = RandomUtil.readShort();
        }
        // Bit 0 is forced on in every mask slot; slot 0 then covers all palette colors, e.g. 5
        // colors give 0x1F.
        for (int slot = 0; slot < 16; ++slot) {
            partMasks[index][slot] |= 1;
        }
        partMasks[index][0] = (1 << colorCount) - 1;
    }


    // Draws the inner sprite over a module image and turns the key color of the result transparent.
    private static void bakeFrame(Sprite sprite, int palette, int module, Sprite innerSprite, int innerFrame)
    {
        Image moduleImage = sprite.moduleImages[palette][module];
        final int canvasWidth;
        final int canvasHeight;
        Image canvas = Image.createImage(canvasWidth = moduleImage.getWidth(), canvasHeight = moduleImage.getHeight());
        Graphics canvasG = canvas.getGraphics();
        // Magenta as the device actually shows it, so the key matches pixels drawn on that
        // display.
        int color = (canvasG.getDisplayColor(0x00FF00FF)&0x00FFFFFF);
        canvasG.setColor(color);
        canvasG.fillRect(0, 0, canvasWidth, canvasHeight);
        canvasG.drawImage(moduleImage, 0, 0, 0);
        innerSprite.draw(canvasG, innerFrame, 0, 0, 0);

        // Pixels are read back into the shared pixelBuffer, which must hold at least width*height
        // entries.
        getPixels(canvas, pixelBuffer, 0, canvasWidth, 0, 0, canvasWidth, canvasHeight);
        for (int i = 0; i < canvasWidth * canvasHeight; ++i)
        {
            if ((pixelBuffer[i] & 0x00FFFFFF) == color)
            {
                pixelBuffer[i] = 0;
            }
        }

        sprite.moduleImages[palette][module] = Image.createRGBImage(pixelBuffer, canvasWidth, canvasHeight, true);

    }





    private static void loadHuffTables()
    {
        textData = new byte[3][];
        textOffsets = new short[3][4];

        try
        {
            for (int i = 0; i < 3; i++)
            {
                RandomUtil.seekEntry(1+i);

                int leafCnt = RandomUtil.readShort();
                // The table is sized by the largest code plus one; codes not listed keep leaf 0.
                textData[i] = new byte[RandomUtil.readShort() + 1];
                int j;
                for (j = 0; j < 4;j++) {
                	textOffsets[i][j] = (short)RandomUtil.readShort();
				}
                
                for (j = 0; j < textData[i].length; j++) {
                	textData[i][j] = 0;
                }
                for (j = 0; j < leafCnt; j++) {
                	textData[i][RandomUtil.readShort()] = (byte)j;
				}
                 
                
            }
        }
        catch (Exception e)
        {
        }
    }


 

   private static void loadFont(int resourceIndex,int slot)
   		throws Exception
   {
   
      fonts[slot]=new Sprite();
      fonts[slot].load(RandomUtil.readResource(resourceIndex),0,0,-1);
      // The Huffman table with the same index as the slot is attached, so loadHuffTables must run
      // first.
      fonts[slot].lookup=textData[slot];
      fonts[slot].metrics=textOffsets[slot];
  
   }


   /**
    * Frame set 0 of the first two sprites and set 3 of the second keep their images; the third
    * sprite is dropped entirely.
    */
   private static void releaseSprites()
   {
      int i=0;
      Sprite sprite=fonts[0];
      if(sprite.moduleImages!=null)
      {
         for(;i<sprite.paletteCount;i++)
         {
            if(i!=0&&sprite.moduleImages[i]!=null)
            {
               int j=0;
               for(;j<sprite.moduleImages[i].length;j++)
                  sprite.moduleImages[i][j]=null;
               sprite.moduleImages[i]=null;
            }
         }
      }
      sprite.finishLoading();
      sprite=fonts[1];
      if(sprite.moduleImages!=null)
      {
         for(i=0;i<sprite.paletteCount;i++)
            if(i!=0&&sprite.moduleImages[i]!=null&&i!=3)
            {
               for(int j=0;j<sprite.moduleImages[i].length;j++)
                  sprite.moduleImages[i][j]=null;
            }
      }
      sprite.finishLoading();
      fonts[2]=null;
   }


    /**
     * Reads one level entry from resource "/2". Fields are read strictly in file order, so
     * inserting, removing or reordering any read shifts every later field.
     */
    private static void loadLevel(final int levelId, final int difficulty) {
        try {
            RandomUtil.openPack("/2");
            RandomUtil.seekEntry(levelId);

            final int nDifficultyLevels = RandomUtil.readUnsignedByte();
            // Each difficulty block is 45 bytes, so with difficulty 2 this skips 7 + 90 = 97 bytes
            // to reach that block's first byte.
            RandomUtil.skip(7 + difficulty * 45); // Skip to current difficulty level.

            int entryCount = RandomUtil.readUnsignedByte();
            // Skips the remaining 44 bytes of the chosen block plus every later block, so the next
            // read lands after all nDifficultyLevels blocks. For 4 levels and difficulty 1 this is
            // 37 + 2 * 45 = 127 bytes.
            RandomUtil.skip(37 + (nDifficultyLevels - difficulty - 1) * 45);

            header = new int[7];
            header[0] = RandomUtil.readUnsignedByte();
            header[1] = RandomUtil.readUnsignedByte();
            // Both map bases are stored offset by 33, so a stored 0 becomes 33.
            skyBaseY = RandomUtil.readUnsignedByte() + 33;
            hillsBaseY = RandomUtil.readUnsignedByte() + 33;
            skyScale = RandomUtil.readUnsignedByte();
            hillsScale = RandomUtil.readUnsignedByte();
            // Colors are stored as three bytes, R then G then B, and forced fully opaque. Java
            // evaluates the operands left to right, so the byte order of the reads is fixed.
            colorTop = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
            colorBottom = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
            colorLight = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
            colorDark = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
            colorShade = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
            fadeStart = RandomUtil.readShort();
            header[2] = RandomUtil.readUnsignedByte();
            header[3] = RandomUtil.readUnsignedByte();
            header[4] = RandomUtil.readShort();
            header[5] = RandomUtil.readShort();
            header[6] = RandomUtil.readShort();
            groundColorEven = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
            groundColorOdd = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
            // Three bytes are read and discarded to keep the stream aligned.
            RandomUtil.readUnsignedByte();
            RandomUtil.readUnsignedByte();
            RandomUtil.readUnsignedByte();
            
            halfWidth = RandomUtil.readShort();
            columnCount = RandomUtil.readShort();
            dustColorLeft = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
            dustColorRight = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
            // One byte packs the plane count (bits 4-6) and the plane mask (bits 0-3).
            byte planeBits = (byte) RandomUtil.readUnsignedByte();
            // A plane count of 0 makes the division on the planeWidth line throw
            // ArithmeticException. The catch then swallows it and the remaining fields stay
            // unread.
            planeCount = (byte)((planeBits & 0x70) >> 4);
            planeMask = (byte)(planeBits & 0xf);
            planeWidth = (halfWidth * 2) / planeCount;
            // With halfWidth 120 and planeCount 3, planeWidth is 80 and planeOffset is -120 + 40 =
            // -80.
            planeOffset = (-(planeWidth * planeCount) / 2) + (planeWidth / 2);
            activePlanes = 0;
            // Counts the set bits of planeMask among the low planeCount bits. Mask bits at or
            // above planeCount are ignored.
            for (int plane = 0; plane < planeCount; plane++)
            {
                if (((planeMask >> plane) & 1) == 1)
                {
                    activePlanes++;
                }
            }
            ceilingColor = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
            colorEdge = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
            transparentIndex = RandomUtil.readUnsignedByte();
            // 0xFF in the file means "no transparent index".
            if (transparentIndex == 0xff)
            {
                transparentIndex = -1;
            }
            wallSideColorEven = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
            wallFaceColorEven = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
            wallSideColorOdd = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
            wallFaceColorOdd = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
            wallShadowColor = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
            wallHeight = RandomUtil.readShort();
            shadowHeight = RandomUtil.readShort();
            shadowWidth = RandomUtil.readShort();
            sideWallColorEven = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
            sideWallColorOdd = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
            boxOffset = RandomUtil.readShort();
            boxFrontBlend = RandomUtil.readUnsignedByte();
            boxLeftBlend = RandomUtil.readUnsignedByte();
            boxRightBlend = RandomUtil.readUnsignedByte();

            boxCount = RandomUtil.readUnsignedByte();
            // A zero count sets these arrays to null rather than leaving them empty, so readers
            // must check for null.
            if (boxCount != 0) {
                boxColors = new int[boxCount];
                boxWidths = new short[boxCount];
                boxHeights = new short[boxCount];
                for (int i = 0; i < boxCount; i++) {
                    boxColors[i] = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
                    boxWidths[i] = (short)RandomUtil.readShort();
                    boxHeights[i] = (short)RandomUtil.readShort();
                }
            }
            else {
                boxColors = null;
                boxWidths = null;
                boxHeights = null;
            }

            int pathCount = RandomUtil.readShort();
            if (pathCount >= 0) {
                linkStart = new int[pathCount];
                colCounts = new int[pathCount];
                columnMasks = new short[pathCount][];
                cellMasks = new short[pathCount][];
                for (int i = 0; i < pathCount; i++) {
                    // In each path record, 0xFF marks an absent value. A mask pair is created only
                    // when both of its values are present; otherwise that slot stays null.
                    int p1n = RandomUtil.readUnsignedByte();
                    if (p1n == 0xFF) {
                        p1n = -1;
                    }
                    int p1s = RandomUtil.readUnsignedByte();
                    if (p1s == 0xFF) {
                        p1s = -1;
                    }
                    int p2n = RandomUtil.readUnsignedByte();
                    if (p2n == 0xFF) {
                        p2n = -1;
                    }
                    int p2s = RandomUtil.readUnsignedByte();
                    if (p2s == 0xFF) {
                        p2s = -1;
                    }
                    if (p1n >= 0 && p1s >= 0) {
                        columnMasks[i] = new short[2];
                        columnMasks[i][0] = (short)p1n;
                        columnMasks[i][1] = (short)p1s;
                    }
                    if (p2n >= 0 && p2s >= 0) {
                        cellMasks[i] = new short[3];
                        cellMasks[i][0] = (short)p2n;
                        cellMasks[i][1] = (short)p2s;
                        // The third cell-mask slot always starts at 0.
                        cellMasks[i][2] = 0;
                    }
                    linkStart[i] = RandomUtil.readShort();
                    colCounts[i] = RandomUtil.readShort();
                }
            }
            animCount = RandomUtil.readShort();
            if (animCount > 0) {
                animFrameCounts = new byte[animCount];
                animFrames = new short[animCount][][];
                animTimings = new short[animCount][];
                for (int i = 0; i < animCount; i++) {
                    int j;
                    int n = RandomUtil.readUnsignedByte();
                    if (n > 0) {
                        // n counts timing pairs, so 2n shorts follow. A zero n leaves
                        // animTimings[i] null.
                        animTimings[i] = new short[n * 2];
                        for (j = 0; j < animTimings[i].length; j++) {
                            animTimings[i][j] = (short)RandomUtil.readShort();
                        }
                    }
                    animFrameCounts[i] = (byte)RandomUtil.readUnsignedByte();
                    // Frame counts above 127 wrap negative when cast to byte, and the array
                    // allocation then throws.
                    animFrames[i] = new short[animFrameCounts[i]][];
                    for (j = 0; j < animFrameCounts[i]; j++) {
                        // Frame type decides the record length; unknown types leave the frame empty.
                        byte type = (byte)RandomUtil.readUnsignedByte();
                        switch (type) {
                            case 0: {
                                animFrames[i][j] = new short[4];
                                animFrames[i][j][0] = type;
                                animFrames[i][j][1] = (short)RandomUtil.readUnsignedByte();
                                animFrames[i][j][2] = (short)RandomUtil.readUnsignedByte();
                                animFrames[i][j][3] = (short)RandomUtil.readUnsignedByte();
                                break;
                            }
                            case 1:
                            case 3: {
                                animFrames[i][j] = new short[5];
                                animFrames[i][j][0] = type;
                                animFrames[i][j][1] = (short)RandomUtil.readShort();
                                animFrames[i][j][2] = (short)RandomUtil.readShort();
                                animFrames[i][j][3] = (short)RandomUtil.readShort();
                                animFrames[i][j][4] = (short)RandomUtil.readShort();
                                break;
                            }
                            case 2: {
                                animFrames[i][j] = new short[7];
                                animFrames[i][j][0] = type;
                                animFrames[i][j][1] = (short)RandomUtil.readShort();
                                animFrames[i][j][2] = (short)RandomUtil.readShort();
                                animFrames[i][j][3] = (short)RandomUtil.readShort();
                                animFrames[i][j][4] = (short)RandomUtil.readShort();
                                animFrames[i][j][5] = (short)RandomUtil.readShort();
                                animFrames[i][j][6] = (short)RandomUtil.readShort();
                                break;
                            }
                        }
                    }
                }
            }
            // Read item list
            slopeCount = RandomUtil.readShort();
            if (slopeCount > 0) {
                slopeWidths = new int[slopeCount];
                slopeSides = new byte[slopeCount];
                slopeColors = new int[slopeCount][2];
                for (int i = 0; i < slopeCount; i++) {
                    slopeWidths[i] = RandomUtil.readShort();
                    slopeSides[i] = (byte)RandomUtil.readUnsignedByte();
                    for (int j = 0; j < 2; j++) {
                        slopeColors[i][j] = 0xff000000 | (RandomUtil.readUnsignedByte() << 16) | ((RandomUtil.readUnsignedByte() & 0xff) << 8) | (RandomUtil.readUnsignedByte() & 0xff);
                    }
                }
            }
            effectCount = RandomUtil.readShort();
            if (effectCount > 0) {
                effectTypes = new byte[effectCount];
                effectValues = new short[effectCount];
                for (int i = 0; i < effectCount; i++) {
                    effectTypes[i] = (byte)RandomUtil.readUnsignedByte();
                    effectValues[i] = (short)RandomUtil.readShort();
                }
            }
            // Scratch storage of 8 points with 2 ints each, replaced on every level load.
            Car.sparkOffsets = new int[8][];
            for (int i = 0; i < 8; i++) {
                Car.sparkOffsets[i] = new int[2];
            }
            // One byte is read and discarded here.
            RandomUtil.readUnsignedByte();
            // Skip the segment blocks of the preceding entries.
            for (int i = 0; i < entryCount; i++) {
                segmentCount = RandomUtil.readShort();
                RandomUtil.skip(segmentCount * 5);
            }

            segmentCount = RandomUtil.readShort();
            angleX = new int[segmentCount];
            angleY = new int[segmentCount];
            angleShift = new byte[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                // A packed short holds two signed 5-bit fields (bits 11-15 and bits 6-10) and a
                // 6-bit shift in bits 0-5. For a field of 3, the result is (3 << 11) / 360 = 17.
                // For a raw field of 31 the value is -1, giving -2048 / 360 = -5.
                int packed = RandomUtil.readShort();
                int dx = (packed >> 11) & 0x1f;
                if (dx > 15) {
                    dx -= 32;
                }
                angleX[i] = (dx << 11) / 360;
                dx = (packed >> 6) & 0x1f;
                if (dx > 15) {
                    dx -= 32;
                }
                angleY[i] = (dx << 11) / 360;
                angleShift[i] = (byte)(packed & 0x3f);
            }
            segmentObjects = new short[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                segmentObjects[i] = (short)RandomUtil.readShort();
                // A top nibble of 4 (value 0x4000) marks an offset that indexes effectTypes
                // through its low 11 bits. That effect type then indexes columnMasks. Both arrays
                // must exist and columnMasks[way] must be non-null, or an exception ends the load
                // here.
                if ((segmentObjects[i] & 0xF000) == 16384) {
                    int way = effectTypes[segmentObjects[i] & 0x7ff] & 0xff;
                    int colType = columnMasks[way][1];
                    // Only in race modes 1 and 3 are offsets whose column type is neither 1 nor 2
                    // cleared to 0.
                    if ((gameMode != 1) && (gameMode != 3)) continue;
                    if (colType != 1 && colType != 2) {
                        segmentObjects[i] = 0;
                    }
                }
            }
            segmentFlags = new byte[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                segmentFlags[i] = (byte)RandomUtil.readUnsignedByte();
            }

            // Slots 0 through 9 are fixed, and slot 10 + l belongs to path l (see setTilesLoaded).
            cachedFramePixels = new int[10 + pathCount][];
            cachedFrameInfo = new byte[10 + pathCount][];
            // Reached only when every read has succeeded.
            mapReady = true;
            fuel = 0;
            damageTable = new int[4];
            damageTable[0] = 420;
            damageTable[1] = 420;
            damageTable[2] = 400;
            damageTable[3] = 390;
            armorTable = new int[4];
            armorTable[0] = 128;
            armorTable[1] = 128;
            armorTable[2] = 120;
            armorTable[3] = 115;
            hashC = new int[4];
            hashC[0] = 0;
            hashC[1] = 0;
            hashC[2] = 10;
            hashC[3] = 20;
            RandomUtil.closePack();
        }
        catch (Exception e) {
            // Broken level data leaves the level partly loaded.
        }
    }


    /**
     * Frees the source image and runs the collector before building the row images, which lowers
     * peak memory use.
     */
    private static void buildRoadStrips(final int id) throws Exception {
            getPixels(roadTextures[id], texturePixels, 0, 87, 0, 0, 87, 22);
            roadTextures[id] = null;
            System.gc();
            buildImages(texturePixels, roadStrips[id], 22, 518, colorLight, colorDark, header[5], header[6], header[4]);
    }

    
    /**
     * Builds one single-row image per width from `from` to `to` in steps of 4, so dst needs at
     * least (to - from) / 4 + 1 slots. For 22..518 that is 125 slots. Widths at or beyond `end`
     * fade toward c1, and widths at or before `start` fade toward c2, with weight 0 at the
     * boundary rising to 256 at `from` or `to`.
     */
    private static void buildImages(final int[] src, final Image[] dst, final int from, final int to, final int c1, final int c2, final int start, final int end, final int precision) {
        int i = 0;
        for (int dstW = from; dstW <= to; dstW += 4) {
            int fadeWeight = 0;
            int fadeColor = 0;
            if (dstW >= end) {
                // Divides by zero if `end` equals `to`. The same holds on the next branch when
                // `start` equals `from`.
                fadeWeight = ((dstW - end) << 8) / (to - end);
                fadeColor = c1;
            }
            else if (dstW <= start) {
                fadeWeight = ((dstW - start) << 8) / (from - start);
                fadeColor = c2;
            }
            // The texture row is taken from the inverse of the width, so narrower rows map to
            // larger source rows, wrapped modulo 22. For dstW 100 and precision 256: 2560 * 21 /
            // 256 = 210, and 210 % 22 = 12.
            final int row = (256000 / dstW) * 21 / precision;
            final int row2 = row % 22;
            fillRow(src, pixelBuffer, dstW, row2, 1, fadeColor, fadeWeight);
            dst[i++] = Image.createRGBImage(pixelBuffer, dstW, 1, false);
        }
    }

    
    /**
     * The source texture is 87 pixels wide and 22 rows high. Each output row is mirrored, so only
     * half of it is sampled. A step of 44544 / width = (87 * 512) / width in 8.8 fixed point
     * covers 87 texels across half the width.
     */
    private static void fillRow(final int[] from, final int[] to, final int row_width, final int srcRowNum, final int numRows, final int fadeColor, final int fadeWeight) {
        int step = 44544 / row_width;
        for (int bRow = 0; bRow < numRows; ++bRow) {
            // Wrap the source row into the 22-row texture.
            int i;
            for (i = srcRowNum + bRow; i >= 22; i -= 22) {}
            int rowNum = 87 * i << 8;
            final int dstOffset = bRow * row_width;
            for (int x = 0; x < row_width >> 1; ++x) {
                int c = from[rowNum >> 8];
                // Skips interpolation at the last texel of a source row so it does not blend with
                // the next row.
                if (((rowNum >> 8) + 1) % 87 != 0) {
                    c = blendColor(from[(rowNum >> 8) + 1], c, rowNum & 0xFF);
                }
                c = blendColor(fadeColor, c, fadeWeight);
                to[dstOffset + x] = c;
                to[dstOffset + (row_width - x - 1)] = c;
                rowNum += step;
            }
        }
    }

    
    /**
     * Mixes channel by channel with n/256 weight on c1. n <= 0 returns c2 and n >= 256 returns c1.
     * The result is always opaque, whatever the alpha of the inputs.
     */
    private static int blendColor(int c1, int c2, final int n) {
        int mask = 16711680;
        int result = -16777216;
        if (n <= 0) {
            return c2;
        }
        if (n >= 256) {
            return c1;
        }
        while (mask > 0) {
            // The mask steps 0xFF0000, 0xFF00, 0xFF, so each channel is blended separately
            // without carrying into its neighbor.
            result |= (((c1 & mask) * n + (c2 & mask) * (256 - n)) >> 8 & mask);
            mask >>= 8;
        }
        return result;
    }


    private static void markLoaded(int sp) {
        // Throws if loadedFlags has not been allocated, since its initial value is null.
        loadedFlags[sp] = true;
    }


    private static Sprite loadSprite(int id, boolean heavyLoad, int palette, int palMask) throws Exception
    {
		Sprite s = new Sprite();
		// palMask -1 together with palette 0 is what loadSpriteSlot passes. A heavy load decodes
		// every frame up front.
		s.load(RandomUtil.readResource(id), 0, palette, palMask);
		if (heavyLoad)
		{
			for (int i = 0; i < s.paletteCount; i++)
			{
				s.buildModuleImages(i, palette, palMask, -1);
			}
			s.finishLoading();
		}
		return s;
    }


    private static void loadSpriteSlot(int id, boolean loadAll) throws Exception {
        sprites[id] = loadSprite(id, loadAll, 0, -1);
    }


    private static void unloadSprite(int spriteId)
    {
        sprites[spriteId] = null;
    }


    /**
     * Relies on columnMasks and cellMasks having equal length, as loadLevel creates them. With
     * loaded false it only marks the sprites a level needs. With loaded true it builds frame
     * caches, then releases each path's first sprite.
     */
    private static void setTilesLoaded(boolean loaded) {
        for (int l = 0; l < columnMasks.length; l++) {
            if (columnMasks[l] == null) {
                continue;
            }
            int spr1 = columnMasks[l][0];
            int spr2 = columnMasks[l][1];
            if (loaded) {
                cacheFrame(10 + l, spr1, spr2);
            }
            else {
                markLoaded(spr1);
            }
            int spr3 = 0;
            // A cell mask whose first entry is negative is skipped, which also skips the marking
            // below.
            if (cellMasks[l] == null || (spr3 = cellMasks[l][0]) < 0) {
                continue;
            }
            if (!loaded) {
                markLoaded(spr3);        
            }
        }
        if (loaded) {
            for (int l = 0; l < columnMasks.length; l++) {
                if (columnMasks[l] != null) {
                    int spr1 = columnMasks[l][0];
                    unloadSprite(spr1);
                }
                if (cellMasks[l] == null) {
                    continue;
                }
                // Assumes the cell sprite is already loaded, otherwise t is null.
                Sprite t = sprites[cellMasks[l][0]];
                if (t.rawModuleData != null) {
                    t.buildModuleImages(0, 0, -1, -1);
                    t.finishLoading();
                }
            }
        }
        System.gc();
    }


  // Runs one step of the incremental loading sequence; returns true once everything is loaded.
  private static boolean loadingDone()
  throws Exception {
    System.gc();
    // Each call does one phase and then advances loadStep by one; phases with no case (0 and 2)
    // only advance. Work is split up so the caller can return between steps.
    switch (loadStep) {
      case 1: {
        RandomUtil.openPack("/3");
        RandomUtil.loadStrings(0, language);
        RandomUtil.closePack();
        break;
      }
      case 3: {
        GameScreen.syncSaveData(true);
        // The 240x298 off-screen buffer is created only once and reused when loading runs again;
        // releaseMenuImages clears it so the next load rebuilds it.
        if (bufferImage == null) {
          bufferImage = Image.createImage(240, 298);
          bufferGraphics = bufferImage.getGraphics();
        }
        // Per-car tables are sized for the 7 cars that the repeating phases below walk through by
        // loadPhase.
        GameScreen.partMasks = new int[7][16];
        carColors = new int[7][];
        carInnerSpriteIds = new byte[7];
        carStats = new short[7][6];
        previewSetup = new byte[16];
        GameScreen.previewBonus = new int[4];
        carSpriteIds = new int[7];
        RandomUtil.openPack("/7");
        loadPhase = 0;
        break;
      }
      case 4: {
        if (loadPhase < 7) {
          GameScreen.loadCarData(loadPhase);
          // Per-item loop: stepping loadStep back by one cancels the shared increment at the end,
          // so this phase repeats once for each of the 7 cars before the pack is closed.
          loadStep--;
          ++loadPhase;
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
        backgroundImage = Image.createImage((image = backgroundImage).getWidth(), image.getHeight());
        backgroundImage.getGraphics().drawImage(image, 0, 0, 0);
        System.gc();
        break;
      }
      case 7: {
        frameImage = RandomUtil.loadImage(27);
        sideImage = RandomUtil.loadImage(28);
        break;
      }
      case 8: {
        footerImage = RandomUtil.loadImage(29);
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
        fonts[1] = null;
        System.gc();
        GameScreen.loadFont(0, 1);
        fonts[1].buildModuleImages(0, 0, -1, -1);
        fonts[1].buildModuleImages(3, 0, -1, -1);
        fonts[1].buildModuleImages(2, 0, 9, -1);
        fonts[1].buildModuleImages(2, 42, 43, -1);
        fonts[1].buildModuleImages(1, 0, 9, -1);
        fonts[1].buildModuleImages(1, 42, 43, -1);
        fonts[1].finishLoading();
        break;
      }
      case 11: {
        fonts[0] = null;
        System.gc();
        GameScreen.loadFont(1, 0);
        fonts[0].buildModuleImages(0, 0, -1, -1);
        fonts[0].buildModuleImages(1, 0, -1, -1);
        fonts[0].finishLoading();
        break;
      }
      case 12: {
        GameScreen.loadFont(2, 2);
        fonts[2].buildModuleImages(0, 0, -1, -1);
        fonts[2].finishLoading();
        break;
      }
      case 13: {
        loadPhase = 0;
        break;
      }
      case 14: {
        sprites[9] = GameScreen.loadSprite(9, false, 16, 49);
        break;
      }
      case 15: {
        // carSpriteIds was allocated in phase 3 but is only read here, so its entries must be set
        // by the time this phase runs; each pass loads one sprite and repeats the phase.
        if (loadPhase < 7) {
          sprites[carSpriteIds[loadPhase]] = GameScreen.loadSprite(carSpriteIds[loadPhase], false, 0, 0);
          loadStep--;
          ++loadPhase;
          break;
        }
        loadPhase = 0;
        break;
      }
      case 16: {
        // Slots marked -1 in carInnerSpriteIds are skipped, but the phase still repeats, so all 7
        // positions are visited.
        if (loadPhase < 7) {
          if (carInnerSpriteIds[loadPhase] != -1) {
            GameScreen.loadSpriteSlot(carInnerSpriteIds[loadPhase], false);
          }
          loadStep--;
          ++loadPhase;
          break;
        }
        loadPhase = 0;
        break;
      }
      // Unlike the other repeating phases, this one does not reset loadPhase after its last pass,
      // so loadPhase stays at 3 when phase 18 begins.
      case 17: {
        if (loadPhase < 3) {
          GameScreen.loadSpriteSlot(DRIVER_INFO[loadPhase][0], true);
          ++loadPhase;
          loadStep--;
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
        GameScreen.loadUpgradeData(4);
        byte maxRow = 0;
        int i = 0;
        while (i < 16) {
          if (maxRow < upgradeLevelCounts[i]) {
            maxRow = upgradeLevelCounts[i];
          }
          ++i;
        }
        // The buffers must hold the largest count in the first 16 entries of counts and never
        // fewer than 16 bytes. For example, counts peaking at 20 give 20, and peaking at 5 give
        // 16.
        int size = Math.max(Math.max(Math.max(maxRow, 7), 6), 16);
        listItems = new byte[size];
        listCount = 0;
        newFlags = new byte[size];
        labelWidths = new int[size];
        RandomUtil.closePack();
        break;
      }
      case 22: {
        GameScreen.trackShapes = new byte[6][][];
        GameScreen.races = new int[6][][];
        RandomUtil.openPack("/2");
        int track = 0;
        while (track < 6) {
          RandomUtil.seekEntry(TRACK_INFO[track][0]);
          int frames = RandomUtil.readUnsignedByte();
          GameScreen.trackShapes[track] = new byte[frames][32];
          GameScreen.races[track] = new int[frames][9];
          int i = 0;
          // Field order in races does not follow read order: the stream is byte, three shorts
          // stored into slots 8, 7 and 6, two bytes, a short, two bytes, then 32 raw frame bytes.
          // Keep the reads in this sequence or every later frame is misaligned.
          while (i < frames) {
            GameScreen.races[track][i][0] = RandomUtil.readUnsignedByte();
            GameScreen.races[track][i][8] = RandomUtil.readShort();
            GameScreen.races[track][i][7] = RandomUtil.readShort();
            GameScreen.races[track][i][6] = RandomUtil.readShort();
            GameScreen.races[track][i][1] = RandomUtil.readUnsignedByte();
            GameScreen.races[track][i][2] = RandomUtil.readUnsignedByte();
            GameScreen.races[track][i][3] = RandomUtil.readShort();
            GameScreen.races[track][i][4] = RandomUtil.readUnsignedByte();
            GameScreen.races[track][i][5] = RandomUtil.readUnsignedByte();
            RandomUtil.readBytes(GameScreen.trackShapes[track][i], 0, 32);
            ++i;
          }
          ++track;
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
        RandomUtil.queueSound(nextState == 30 ? 1 : 0, 0);
        GameScreen.applySound();
        break;
      }
      case 25: {
        level = GameScreen.levelForScore(totalScore);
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
        slotDelays = new int[10];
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
    loadStep++;
    return false;
  }


  /**
   * Undoes the loading sequence: drops the buffers, sprites, sounds and images so a later load
   * starts from empty.
   */
  private static void releaseMenuImages()
  throws Exception {
    bufferImage = null;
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
    RandomUtil.stopSound(0);
    RandomUtil.closePlayer(0);
    RandomUtil.unloadSound(0);
    RandomUtil.unloadSound(1);
    RandomUtil.unloadSound(7);
    RandomUtil.unloadSound(8);
    statScales = null;
    partDescriptions = null;
    upgradePartTypes = null;
    upgradeLevelCounts = null;
    partNames = null;
    partUnlockLevels = null;
    upgradeStatDeltas = null;
    GameScreen.previewBonus = null;
    GameScreen.partMasks = null;
    previewSetup = null;
    listItems = null;
    GameScreen.trackShapes = null;
    GameScreen.races = null;
    carSpriteIds = null;
    GameScreen.releaseSprites();
    RandomUtil.releaseSounds();
    iconImage = null;
    bubbleX = null;
    bubbleY = null;
    bubbleDrift = null;
    bubbleSway = null;
    bubbleAge = null;
    bubbleLife = null;
    letterRect = null;
    frameImage = null;
    sideImage = null;
    footerImage = null;
    slotDelays = null;
    creditsText = null;
  }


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
                if (quickRace) {
                    seenRaces[randomTrack] = (byte) (seenRaces[randomTrack] | 1);
                } else {
                    seenRaces[choices[1]] = (byte) (seenRaces[choices[1]] | (1 << choices[2]));
                }
                seenCars |= 1 << choices[0];
                for (int i = 0; i < 16; i++) {
                    seenParts[i] = (short) (seenParts[i] | (1 << carSetup[choices[0]][i]));
                }
                if (choices[4] >= 0) {
                    seenDrivers |= 1 << choices[4];
                }
                syncSaveData(true);
                loadedFlags = new boolean[41];
                RandomUtil.openPack("/3");
                RandomUtil.loadStrings(1, language);
                finishImage = concatBytes(RandomUtil.getText(61), trackName);
                finishImage = concatBytes(finishImage, RandomUtil.getText(62));
                finishImage = wrapText(finishImage, 0, 220);
                break;
            case 2:
                RandomUtil.openPack("/6");
                RandomUtil.loadSound(2 + choices[5]);
                RandomUtil.loadSound(5);
                RandomUtil.loadSound(6);
                RandomUtil.loadSound(7);
                RandomUtil.loadSound(8);
                RandomUtil.queueSound(2 + choices[5], 0);
                roadSegment = new int[10];
                roadX = new int[11];
                roadDepth = new int[11];
                roadY = new int[11];
                roadStepX = new int[10];
                roadStepDepth = new int[10];
                roadStepY = new int[10];
                roadScale = new int[11];
                clipBottoms = new int[10];
                clipLeft = new int[11];
                clipSpan = new int[11];
                objectCounts = new short[10];
                objectGrid = new Car[10][10];
                frontCounts = new short[10];
                frontSprites = new Car[10][10];
                roadScreenX = new int[11];
                roadScreenY = new int[11];
                roadScreenWidth = new int[11];
                snapshot = Image.createImage(120, 100);
                break;
            case 3:
                if (quickRace) {
                    loadLevel(TRACK_INFO[randomTrack][0], 0);
                    break;
                } else {
                    loadLevel(TRACK_INFO[choices[1]][0], choices[2]);
                    // Each step that loops over an index decrements loadStep while work remains,
                    // so the same case runs again. The index must be reset before the next looping
                    // step begins.
                    break;
                }
            case 5:
                RandomUtil.openPack("/4");
                skyImage = RandomUtil.loadImage(header[0]);
                hillsImage = RandomUtil.loadImage(header[1]);
                texturePixels = new int[1914];
                roadTextures = new Image[2];
                roadStrips = new Image[2][125];
                loadPhase = 0;
                break;
            case 6:
                roadTextures[loadPhase] = RandomUtil.loadImage(header[2 + loadPhase]);
                loadPhase++;
                if (loadPhase < 2) {
                    // Loads one texture per call, for loadPhase 0 and then 1. loadPhase is reset to
                    // 0 afterwards so step 7 starts from the first texture.
                    loadStep--;
                    break;
                } else {
                    loadPhase = 0;
                    break;
                }
            case 7:
                int texture = loadPhase;
                loadPhase = texture + 1;
                buildRoadStrips(texture);
                // Builds one texture's strips per call for loadPhase 0 and 1. loadPhase is read and
                // advanced before buildRoadStrips, so a throw there still leaves it moved on.
                if (loadPhase < 2) {
                    loadStep--;
                    break;
                }
                break;
            case 8:
                stripLaneWidths = new short[125];
                for (int i = 0; i < 125; i++) {
                    if (roadStrips[0][i] != null) {
                        // Widths are stored in unscaled units. planeCount must be nonzero here,
                        // and a slot with no image keeps width 0.
                        stripLaneWidths[i] = (short) (roadStrips[0][i].getWidth() / planeCount);
                    }
                }
                // header and texturePixels are needed only by steps 5 to 8. Dropping them before
                // the large decodes keeps peak memory lower.
                header = null;
                texturePixels = null;
                System.gc();
                break;
            case 9:
                splashImage = RandomUtil.loadImage(31);
                RandomUtil.closePack();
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
                playerSpriteId = loadUnitData(CAR_INFO[choices[0]][0], player);
                markLoaded(playerSpriteId);
                if (!player.hasBonus) {
                    markLoaded(9);
                }
                if (carSetup[choices[0]][1] != 0) {
                    markLoaded(carInnerSpriteIds[choices[0]]);
                }
                extraCars = new Car[2];
                for (int i = 0; i < 2; i++) {
                    extraCars[i] = new Car(4);
                }
                markLoaded(4);
                leftCar = new Car(2);
                leftCar.stats = new short[12];
                leftCar.stats[6] = 165;
                leftCar.stats[9] = 200;
                rival = new Car(1);
                rival.copyFrom(player);
                rival.stats[9] = (short) (rival.stats[9] / 2);
                trafficCar = new Car(3);
                loadUnitData(7, trafficCar);
                trafficCar.stats[9] = (short) (trafficCar.stats[9] / 2);
                markLoaded(10);
                hazardCar = new Car(5);
                markLoaded(3);
                scoreCar = new Car(6);
                scoreCar.stats = new short[12];
                scoreCar.stats[6] = 200;
                scoreCar.stats[9] = 200;
                warningSprite = hazardCar;
                smokeSprite = leftCar;
                markLoaded(23);
                System.gc();
                markLoaded(23);
                markLoaded(2);
                loadPhase = 0;
                RandomUtil.openPack("/5");
                break;
            case 14:
                // Skips unflagged slots and loads one flagged sprite per call. When the scan
                // passes slot 40, loadPhase is cleared for later steps and the resource step is
                // closed.
                while (loadPhase < 41 && !loadedFlags[loadPhase]) {
                    loadPhase++;
                }
                if (loadPhase < 41) {
                    int slot = loadPhase;
                    loadPhase++;
                    loadSpriteSlot(slot, false);
                    loadStep--;
                    break;
                } else {
                    loadPhase = 0;
                    RandomUtil.closePack();
                    break;
                }
            case 15:
                // Pixels that are not fully transparent get a fixed translucent value
                for (int i = 0; i < sprites[6].paletteColors[0].length; i++) {
                    if ((sprites[6].paletteColors[0][i] & ~0xffffff) != 0) {
                        sprites[6].paletteColors[0][i] = 1711276032;
                    }
                }
                sprites[10].buildModuleImages(0, 0, -1, -1);
                sprites[10].finishLoading();
                sprites[5].buildModuleImages(0, 0, -1, -1);
                sprites[5].finishLoading();
                sprites[7].buildModuleImages(0, 0, -1, -1);
                sprites[7].finishLoading();
                sprites[6].buildModuleImages(0, 0, -1, -1);
                sprites[6].finishLoading();
                sprites[29].buildModuleImages(0, 0, -1, -1);
                sprites[29].finishLoading();
                break;
            case 16:
                int decoded = 0;
                try {
                    sprites[3].buildModuleImages(0, 0, -1, -1);
                    sprites[3].finishLoading();
                    // decoded counts finished decodes, so the printed value tells which of the five
                    // sprites failed. A failure is logged and loading carries on to step 17.
                    decoded++;
                    sprites[28].buildModuleImages(0, 0, -1, -1);
                    sprites[28].finishLoading();
                    decoded++;
                    sprites[30].buildModuleImages(0, 0, -1, -1);
                    sprites[30].finishLoading();
                    decoded++;
                    sprites[31].buildModuleImages(0, 0, -1, -1);
                    sprites[31].finishLoading();
                    decoded++;
                    sprites[32].buildModuleImages(0, 0, -1, -1);
                    sprites[32].finishLoading();
                    decoded++;
                    break;
                } catch (Exception ex) {
                    System.out.println(decoded);
                    ex.printStackTrace();
                    break;
                }
            case 17:
                sprites[8].setImage(splashImage);
                // The snapshot image is handed to sprite 8 and the static reference is dropped so
                // that only the sprite holds it.
                splashImage = null;
                System.gc();
                fonts[2] = sprites[2];
                fonts[2].lookup = textData[2];
                fonts[2].metrics = textOffsets[2];
                fonts[2].buildModuleImages(0, 0, -1, -1);
                hudSprite = sprites[28];
                hudFrameSprite = sprites[32];
                doorActor = sprites[30];
                iconSprite = sprites[31];
                Car.speedSprite = sprites[29];
                Car.carSprite = sprites[playerSpriteId];
                Car.trafficSprite = sprites[10];
                Car.sparkSprite = sprites[5];
                Car.crashSprite = sprites[7];
                Car.coinSprite = sprites[6];
                Car.hazardSprite = sprites[3];
                break;
            case 18:
                // Picks a random palette for the rival's frames. If it matches the player's own
                // palette, it moves to the next one and wraps with the modulo, so the two differ
                // whenever colorCount is above 1.
                int rivalPalette = RandomUtil.random(0, player.colorCount);
                if (rivalPalette == carSetup[choices[0]][0]) {
                    rivalPalette = (rivalPalette + 1) % player.colorCount;
                }
                sprites[playerSpriteId].palette = rivalPalette;
                Sprite sprite = sprites[playerSpriteId];
                int turnFrame = sprite.itemAt(2, 0);
                cacheFrame(0, playerSpriteId, turnFrame);
                int straightFrame = sprite.itemAt(1, 0);
                if (player.hasBonus) {
                    cacheFrame(1, playerSpriteId, straightFrame);
                } else {
                    // Build both frames and merge the second one over the first into one bounding box
                    cacheFrame(1, 9, sprites[9].itemAt(player.stats[10], 0));
                    int[] underPixels = cachedFramePixels[1];
                    byte underWidth = cachedFrameInfo[1][0];
                    byte underHeight = cachedFrameInfo[1][1];
                    byte underOffsetX = cachedFrameInfo[1][2];
                    byte underOffsetY = cachedFrameInfo[1][3];
                    cachedFramePixels[1] = null;
                    cachedFrameInfo[1] = null;
                    System.gc();
                    cacheFrame(1, playerSpriteId, straightFrame);
                    int[] overPixels = cachedFramePixels[1];
                    byte overWidth = cachedFrameInfo[1][0];
                    byte overHeight = cachedFrameInfo[1][1];
                    byte overLeft = cachedFrameInfo[1][2];
                    byte overTop = cachedFrameInfo[1][3];
                    cachedFramePixels[1] = null;
                    cachedFrameInfo[1] = null;
                    System.gc();
                    // Offsets of the first frame are taken relative to the second. The merged box
                    // spans both rectangles. Example: the first frame is 10x8 at offset (2,3) and
                    // the second is 12x6 at (-1,0). Then underLeft=1, underTop=3, mergedLeft=-1,
                    // mergedTop=0, width=max(11,11)+1=12 and height=max(6,11)-0=11.
                    int underLeft = underOffsetX + overLeft;
                    int underTop = underOffsetY + overTop;
                    int mergedLeft = Math.min(overLeft, underLeft);
                    int mergedTop = Math.min(overTop, underTop);
                    int mergedWidth = Math.max(overLeft + overWidth, underLeft + underWidth) - mergedLeft;
                    int mergedHeight = Math.max(overTop + overHeight, underTop + underHeight) - mergedTop;
                    int[] mergedPixels = new int[mergedWidth * mergedHeight];
                    // The first frame is copied whole, row by row. The second is then drawn over
                    // it only where its pixels have non-zero alpha, so its transparent areas let
                    // the first show through.
                    for (int row = 0; row < underHeight; row++) {
                        System.arraycopy(underPixels, row * underWidth, mergedPixels, ((underTop - mergedTop) + row) * mergedWidth + (underLeft - mergedLeft), underWidth);
                    }
                    for (int row = 0; row < overHeight; row++) {
                        for (int col = 0; col < overWidth; col++) {
                            if ((overPixels[(row * overWidth) + col] & ~0xffffff) != 0) {
                                mergedPixels[((overTop - mergedTop) + row) * mergedWidth + (overLeft - mergedLeft) + col] = overPixels[(row * overWidth) + col];
                            }
                        }
                    }
                    cachedFramePixels[1] = mergedPixels;
                    cachedFrameInfo[1] = new byte[4];
                    // Sizes and offsets are stored as bytes. The merged box must fit a byte, or
                    // the values wrap.
                    cachedFrameInfo[1][0] = (byte) mergedWidth;
                    cachedFrameInfo[1][1] = (byte) mergedHeight;
                    cachedFrameInfo[1][2] = (byte) mergedLeft;
                    cachedFrameInfo[1][3] = (byte) mergedTop;
                }
                System.gc();
                // With a bonus, step 19 is skipped by advancing an extra time here. Otherwise
                // loadPhase is reset so step 19 can run twice.
                if (player.hasBonus) {
                    loadStep++;
                    break;
                } else {
                    loadPhase = 0;
                    break;
                }
            case 19:
                Sprite bonusSprite = sprites[9];
                byte bonusPalette = carSetup[choices[0]][2];
                // The first pass decodes the cells listed under stats[10] and the second those
                // under stats[11]. The sprite is decoded and published only after both passes.
                short anim = loadPhase == 0 ? player.stats[10] : player.stats[11];
                for (int step = 0; step < bonusSprite.countOf(anim); step++) {
                    int frame = bonusSprite.itemAt(anim, step);
                    for (int placement = 0; placement < bonusSprite.sizeOf(frame); placement++) {
                        int module = bonusSprite.cellAt(frame, placement);
                        bonusSprite.buildModuleImages(bonusPalette, module, module, -1);
                    }
                }
                loadPhase++;
                if (loadPhase < 2) {
                    loadStep--;
                    break;
                } else {
                    bonusSprite.finishLoading();
                    bonusSprite.palette = bonusPalette;
                    Car.bonusSprite = bonusSprite;
                    // Sprite 9 stays referenced through Car.bonusSprite. unloadSprite releases
                    // only its slot in the loader.
                    unloadSprite(9);
                    break;
                }
            case 20:
                cacheFrame(6, 8, 0);
                Sprite carSprite = sprites[playerSpriteId];
                byte carPalette = carSetup[choices[0]][0];
                carSprite.palette = carPalette;
                carSprite.buildModuleImages(carPalette, 1, -1, -1);
                carSprite.finishLoading();
                break;
            case 21:
                if (carSetup[choices[0]][1] != 0) {
                    try {
                        Sprite bodySprite = sprites[playerSpriteId];
                        byte bodyPalette = carSetup[choices[0]][0];
                        Sprite innerSprite = sprites[carInnerSpriteIds[choices[0]]];
                        // Choices are stored one-based, and 0 means no inner sprite. Any exception
                        // while baking is ignored, so a failure leaves the frames unbaked without
                        // stopping the load.
                        innerSprite.palette = carSetup[choices[0]][1] - 1;
                        bakeFrame(bodySprite, bodyPalette, 1, innerSprite, 0);
                        bakeFrame(bodySprite, bodyPalette, 2, innerSprite, 1);
                        bakeFrame(bodySprite, bodyPalette, 3, innerSprite, 2);
                        bakeFrame(bodySprite, bodyPalette, 4, innerSprite, 3);
                        bakeFrame(bodySprite, bodyPalette, 5, innerSprite, 4);
                        bakeFrame(bodySprite, bodyPalette, 6, innerSprite, 5);
                        bakeFrame(bodySprite, bodyPalette, 7, innerSprite, 6);
                        bakeFrame(bodySprite, bodyPalette, 8, innerSprite, 7);
                        unloadSprite(carInnerSpriteIds[choices[0]]);
                    } catch (Exception e) {
                    }
                    break;
                }
                break;
            case 22:
                cacheFrame(3, 4, 2);
                cacheFrame(2, 4, 1);
                unloadSprite(4);
                System.gc();
                break;
            case 23:
                cacheFrame(5, 6, 1);
                setTilesLoaded(true);
                break;
            case 24:
                Sprite scoreCarSprite = sprites[23];
                scoreCarSprite.buildModuleImages(0, 0, -1, -1);
                scoreCarSprite.finishLoading();
                cacheFrame(4, 23, 0);
                // Only frames 3 and 4 of the current slot are kept after caching. The others are
                // cleared to free memory.
                for (int module = 0; module < scoreCarSprite.moduleCount; module++) {
                    if (module < 3 || module > 4) {
                        scoreCarSprite.moduleImages[scoreCarSprite.palette][module] = null;
                    }
                }
                System.gc();
                break;
            case 25:
                cacheFrame(7, 29, 13);
                cacheFrame(8, 29, 12);
                cacheFrame(9, 29, 11);
                applyUpgrades(player, setupBonus);
                System.gc();
                break;
            case 26:
                // The per-race arrays of length one are created before resetRace so it can use
                // them.
                hudImage = Image.createImage(191, 26);
                hudGraphics = hudImage.getGraphics();
                popupFrames = new int[1];
                popupTimers = new int[1];
                popupHighlighted = new boolean[1];
                resetRace();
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
    private static void unloadRace() throws Exception {
        header = null;
        snapshot = null;
        RandomUtil.stopSound(0);
        RandomUtil.closePlayer(0);
        RandomUtil.unloadSound(2 + choices[5]);
        RandomUtil.unloadSound(5);
        RandomUtil.unloadSound(6);
        RandomUtil.unloadSound(7);
        RandomUtil.unloadSound(8);
        roadSegment = null;
        roadX = null;
        roadDepth = null;
        roadY = null;
        roadStepX = null;
        roadStepDepth = null;
        roadStepY = null;
        roadScale = null;
        clipBottoms = null;
        clipLeft = null;
        clipSpan = null;
        objectCounts = null;
        frontCounts = null;
        if (objectGrid != null) {
            for (int i = 0; i < objectGrid.length; i++) {
                objectGrid[i] = null;
            }
            objectGrid = null;
        }
        if (frontSprites != null) {
            for (int i = 0; i < frontSprites.length; i++) {
                frontSprites[i] = null;
            }
            frontSprites = null;
        }
        roadScreenX = null;
        roadScreenY = null;
        roadScreenWidth = null;
        skyImage = null;
        hillsImage = null;
        angleX = null;
        angleY = null;
        angleShift = null;
        boxColors = null;
        boxWidths = null;
        boxHeights = null;
        linkStart = null;
        colCounts = null;
        stripLaneWidths = null;
        if (columnMasks != null) {
            for (int i = 0; i < columnMasks.length; i++) {
                columnMasks[i] = null;
            }
            columnMasks = null;
        }
        if (cellMasks != null) {
            for (int i = 0; i < cellMasks.length; i++) {
                cellMasks[i] = null;
            }
            cellMasks = null;
        }
        effectTypes = null;
        effectValues = null;
        segmentObjects = null;
        segmentFlags = null;
        if (roadStrips != null) {
            for (int i = 0; i < roadStrips.length; i++) {
                if (roadStrips[i] != null) {
                    for (int j = 0; j < roadStrips[i].length; j++) {
                        roadStrips[i][j] = null;
                    }
                }
                roadStrips[i] = null;
            }
            roadStrips = null;
        }
        animFrameCounts = null;
        animTimings = null;
        if (animFrames != null) {
            for (int i = 0; i < animFrames.length; i++) {
                if (animFrames[i] != null) {
                    for (int j = 0; j < animFrames[i].length; j++) {
                        animFrames[i][j] = null;
                    }
                    animFrames[i] = null;
                }
            }
            animFrames = null;
        }
        damageTable = null;
        armorTable = null;
        hashC = null;
        Car.speedSprite = null;
        Car.carSprite = null;
        Car.bonusSprite = null;
        Car.trafficSprite = null;
        Car.sparkSprite = null;
        Car.crashSprite = null;
        Car.coinSprite = null;
        Car.hazardSprite = null;
        hudSprite = null;
        doorActor = null;
        iconSprite = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (scoreCar != null) {
            scoreCar.release();
            scoreCar = null;
        }
        if (hazardCar != null) {
            hazardCar.release();
            hazardCar = null;
        }
        if (trafficCar != null) {
            trafficCar.release();
            trafficCar = null;
        }
        if (leftCar != null) {
            leftCar.release();
            leftCar = null;
        }
        if (rival != null) {
            rival.release();
            rival = null;
        }
        if (extraCars != null) {
            for (int i = 0; i < extraCars.length; i++) {
                if (extraCars[i] != null) {
                    extraCars[i].release();
                    extraCars[i] = null;
                }
            }
            extraCars = null;
        }
        if (Car.sparkOffsets != null) {
            for (int i = 0; i < Car.sparkOffsets.length; i++) {
                Car.sparkOffsets[i] = null;
            }
            Car.sparkOffsets = null;
        }
        popupFrames = null;
        popupTimers = null;
        popupHighlighted = null;
        if (cachedFrameInfo != null) {
            for (int i = 0; i < cachedFrameInfo.length; i++) {
                cachedFrameInfo[i] = null;
            }
            cachedFrameInfo = null;
        }
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
        if (cachedFramePixels != null) {
            for (int i = 0; i < cachedFramePixels.length; i++) {
                cachedFramePixels[i] = null;
            }
            cachedFramePixels = null;
        }
        hudFrameSprite = null;
        hudImage = null;
        hudGraphics = null;
        Car.curveFactors = null;
        Car.progress = null;
        RandomUtil.releaseSounds();
        // Every sprite slot is released except 37, which stays loaded.
        for (int i = 0; i < 41; i++) {
            if (i != 37) {
                unloadSprite(i);
            }
        }
        slopeWidths = null;
        slopeSides = null;
        slopeColors = null;
        finishImage = null;
        Car.racerSpeeds = null;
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
        if (messageVisible) {
            return;
        }
        if (crashed) {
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
    private static void moveCamera(int x, int y) {
        graphics.translate(x - cameraShift, y - cameraShiftY);
        cameraShift = x;
        cameraShiftY = y;
    }


    private static void setDefaultClip() {
        // The clip covers the play area below the top 56 pixels.
        setClipRect(0, viewTop, 240, 187);
    }


    private static void setClipRect(int x, int y, int width, int height) {
        // The camera shift is subtracted so the clip stays at the same screen position while the
        // view shakes.
        graphics.setClip(x - cameraShift, y - cameraShiftY, width, height);
    }



   /**
    * Offsets by cameraShift and cameraShiftY so callers can pass layout coordinates while the clip
    * follows the camera offset set elsewhere.
    */
   private static void clipAt(int x, int y, int width, int height) {
      graphics.clipRect(x - cameraShift, y - cameraShiftY, width, height);
   }


   private static void drawBottomBar() {
      graphics.setColor(ceilingColor);
      graphics.fillRect(0, 243, 240, 35);
      graphics.fillRect(182, 283, 33, 14);
      graphics.drawImage(footerImage2, 120, 265, 3);
      graphics.drawImage(headerImage, hudX, hudY, 3);
      doorActor.draw(graphics, 2, 18, 45, 0);
      drawNumber(toDisplaySpeed(player.speed), -1, 0, 0, 183, 283, 20);
   }


   /**
    * Loads footer and header images on first use only; a failed load is printed and the field
    * stays null, so the next frame tries again.
    */
   private static void renderHud() throws Exception {
      if(footerImage2 == null) {
         try {
            RandomUtil.openPack("/4");
            footerImage2 = RandomUtil.loadImage(33);
            RandomUtil.closePack();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      if(headerImage == null) {
         try {
            RandomUtil.openPack("/4");
            headerImage = RandomUtil.loadImage(32);
            RandomUtil.closePack();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      moveCamera(0, 0);
      // A finished race shows the bonus background; otherwise a positive finishDistance takes the
      // whole frame and nothing else is drawn.
      if(crashed) {
         drawBackground(crashTimer, 14336, 60);
      } else {
         if(finishDistance > 0) {
            drawFinishScreen();
            return;
         }

         if(messageVisible) {
            if(hazardCar.countdownActive) {
               drawBackground(messageTimer, 12288, -1);
            } else {
               setClipRect(0, 0, 240, 298);
               drawMessage(RandomUtil.getText(messageId), 236, 17);
            }

            // Setting prevBoostTrail to 4096 and prevBoostShown to 0 makes drawTrackMarks repaint
            // the full strip from 0 to 4096 on the next call.
            prevBoostTrail = 4096;
            prevBoostShown = 0;
            drawTopBar();
            drawBottomBar();
            drawTrackMarks();
            return;
         }

         // the HUD parts are redrawn in turn, one phase per frame
         int phaseMask = 1 << frameCount % 6;
         setClipRect(0, 0, 240, 298);
         // A full repaint sets bit 64 in phaseMask, so every phase-gated block below runs this
         // frame regardless of frameCount.
         if(stateEntered) {
            prevBoostTrail = 4096;
            prevBoostShown = 0;
            phaseMask |= 64;
            graphics.setColor(colorTop);
            fillClippedRect(0, 0, 240, 56);
            graphics.setColor(ceilingColor);
            fillClippedRect(0, 243, 240, 55);
            graphics.setColor(16777215);
            graphics.drawLine(0, 31, 240, 31);
            graphics.setColor(2128330);
            graphics.drawLine(0, 30, 240, 30);
            hudSprite.draw(graphics, 9, 120, 0, 0);
            hudSprite.draw(graphics, gameMode == 1?3:4, 120, 0, 0);
            if(gameMode != 1 && gameMode != 3) {
               hudSprite.draw(graphics, 5, 120, 0, 0);
            }

            hudSprite.draw(graphics, metric?35:34, 135, 298, 0);
            // Marks every HUD part dirty at once; bit 4 (distance bar) is added only in states
            // other than 1 and 3, and bit 1 (event text) only while decayTimer is positive.
            dirtyFlags |= 65784;
            if(gameMode != 3 && gameMode != 1) {
               dirtyFlags |= 4;
            }

            if(decayTimer > 0) {
               dirtyFlags |= 1;
            }
         }

         if(dirtyFlags != 0) {
            graphics.setColor(colorTop);
            // Bits 2 and 4 are repainted only on phase 1 of 6 or on a full repaint, so they can
            // wait up to six frames.
            if((phaseMask & 66) != 0) {
               if((dirtyFlags & 2) != 0) {
                  hudSprite.draw(graphics, 5, 120, 0, 0);
                  dirtyFlags &= -3;
               }

               if((dirtyFlags & 4) != 0) {
                  // Maps damage 0..500 onto a bar 0..91 pixels wide, e.g. 250 gives 45; the
                  // clip reveals that much of frame 6.
                  int barWidth = damage * 91 / 500;
                  if(barWidth > 0) {
                     setClipRect(146, 0, barWidth, 56);
                     hudSprite.draw(graphics, 6, 120, 0, 0);
                     setClipRect(0, 0, 240, 298);
                  }

                  dirtyFlags &= -5;
               }
            }

            // Clamps the lap to 1..totalLaps before picking frame lap-1, so lap 0 or an overrun lap
            // never indexes outside the lap frames.
            hudSprite.draw(graphics, Math.min(Math.max(player.lap, 1), totalLaps) - 1, 120, 0, 0);
            dirtyFlags &= -9;
            fillClippedRect(1, 0, 36, 28);
            // State 2 shows collected from frame 55 onward; other states show position
            // from frame 18 onward.
            int frameBase = gameMode == 2?55:18;
            int frameOffset = gameMode == 2?collected:position;
            hudSprite.draw(graphics, frameBase + frameOffset, 120, 0, 0);
            dirtyFlags &= -17;
            int lapFrame = gameMode == 2?goldTarget - 1:carCount;
            fillClippedRect(44, 1, 15, 12);
            hudSprite.draw(graphics, 10 + lapFrame, 120, 0, 0);
            dirtyFlags &= -33;
            fillClippedRect(158, 0, 80, 12);
            drawNumber(raceScore, 87, 0, 2, 238, 0, 24);
            dirtyFlags &= -65;
            if((dirtyFlags & 512) != 0) {
               hudSprite.draw(graphics, 26, 120, 0, 0);
               dirtyFlags &= -513;
            }

            if((dirtyFlags & 1024) != 0) {
               fillClippedRect(0, 33, 40, 23);
               dirtyFlags &= -1025;
            }

            // Bits 128 and 1 are repainted only on phase 0 of 6 or on a full repaint.
            if((phaseMask & 65) != 0) {
               if((dirtyFlags & 128) != 0) {
                  int clearX;
                  int clearY;
                  int clearWidth;
                  // States 1 and 3 have no left panel, so the clear spans the full 240 width;
                  // otherwise it starts at x=40 beside the panel.
                  if(gameMode != 3 && gameMode != 1) {
                     clearX = 40;
                     clearY = 33;
                     clearWidth = 200;
                  } else {
                     clearX = 0;
                     clearY = 33;
                     clearWidth = 240;
                  }

                  fillClippedRect(clearX, clearY, clearWidth, 23);
                  dirtyFlags &= -129;
               }

               if((dirtyFlags & 1) != 0) {
                  if(messageId != -1) {
                     byte[] eventText = RandomUtil.getText(messageId);
                     fonts[0].measureText(eventText, 0, eventText.length);
                     int textWidth = Sprite.textWidth;
                     // Centres the text on x=120; outside states 1 and 3 it is pushed right to at
                     // least 40 so it does not overlap the left panel.
                     int textX = 120 - (textWidth >> 1);
                     if(gameMode != 3 && gameMode != 1 && textX < 40) {
                        textX = 40;
                     }

                     fillClippedRect(40, 33, 200, 23);
                     // Event 39 appends a number after the text; the whole line is shifted left by
                     // half the number's width to stay centred.
                     if(messageId == 39) {
                        int time = gapRatio;
                        if(!metric) {
                           // Without metric the time is scaled by 1000/914, e.g. 9140 becomes
                           // 10000.
                           time = time * 1000 / 914;
                        }

                        formatNumber(time, metric?85:86, 0);
                        fonts[0].measureText(numberBuffer, numberStart, numberEnd);
                        textX -= Sprite.textWidth >> 1;
                        // offsetX and offsetY are set to the number's slice only for this drawText
                        // call and reset to -1 afterwards.
                        Sprite.textStart = numberStart;
                        Sprite.textEnd = numberEnd;
                        drawText(numberBuffer, 0, textX + textWidth, 38, 20);
                        Sprite.textStart = -1;
                        Sprite.textEnd = -1;
                     }

                     drawResourceText(messageId, 0, textX, 38, 20);
                     if(messageId != 39) {
                        int iconX = textX + textWidth;
                        // At most three boost icons are drawn, 6 pixels apart, right after the
                        // text.
                        int iconCount = Math.min(bonusCount, 3);

                        for(int i = 0; i < iconCount; i++) {
                           Car.speedSprite.draw(graphics, 16, iconX, 33, 0);
                           iconX += 6;
                        }
                     }
                  }

                  dirtyFlags &= -2;
               }
            }
         }

         drawTopBar();
         drawBottomBar();
         drawTrackMarks();
         setClipRect(0, 0, 240, 298);
         launchRpm = throttle;
         // The distance bar flashes only when it is full at 500, toggling every 8 steps of
         // bonusCount.
         if(gameMode != 3 && gameMode != 1 && damage == 500) {
            int flashFrame = (blinkCounter >> 3 & 1) == 0?7:8;
            hudSprite.draw(graphics, flashFrame, 120, 0, 0);
         }

         if(hudTimer > 0) {
            hudTimer -= frameDelta;
            drawHudImage(25, 90);
         }

      }
   }


   private static void updateCameraAngle(int speed) {
      throttle = 1024;
      int segStart = player.gearTopSpeeds[Car.currentGear - 1];
      int segEnd = player.gearTopSpeeds[Car.currentGear];
      int progress;
      // Scales progress within the current sector to 0..512 per sector span and clamps it to
      // 0..768; a zero-length sector would divide by zero.
      if((progress = (player.speed - segStart) * 512 / (segEnd - segStart)) > 768) {
         progress = 768;
      } else if(progress < 0) {
         progress = 0;
      }

      throttle += progress;
      // ease from the previous angle towards the new one
      throttle = launchRpm + (Math.min(Math.max(speed * 5, 0), 4096) * ((throttle & 2047) - launchRpm) >> 12);
      // Adds 0 or 16 as bit 4 of bonusCount toggles, giving a slight sway.
      throttle += blinkCounter & 16;
   }


   private static void drawBackground(int time, int duration, int textId) {
      setClipRect(0, 0, 240, 298);
      byte[] message;
      if(textId == -1) {
         message = null;
      } else {
         message = RandomUtil.getText(textId);
      }

      drawMessage(message, 263, 3);
      // The first 2048 units scroll sprite 0 in, the last 2048 scroll sprite 2 out, and the middle
      // loops sprite 4 with a period of 10240.
      if(time > duration - 2048) {
         Car.drawFrame(iconSprite, 0, 120, 0, duration - time, 2048);
      } else if(time < 2048) {
         Car.drawFrame(iconSprite, 2, 120, 0, 2048 - time, 2048);
      } else {
         iconSprite.draw(graphics, 8, 120, 0, 0);
         Car.drawFrame(iconSprite, 4, 120, 0, (duration - time - 2048) % 10240, 10240);
      }
   }


   private static void drawFinishScreen() {
      setClipRect(0, 0, 240, 298);
      if(finishDistance == 16384 || stateEntered) {
         drawMessage(finishImage, 270, 3);
         iconSprite.draw(graphics, 8, 120, 0, 0);
      }

      iconSprite.draw(graphics, 9, 120, 0, 0);
      Car.drawFrame(iconSprite, 4, 120, 0, (16384 - finishDistance) % 10240, 10240);
   }


   private static void drawMessage(byte[] text, int doubleY, int anchor) {
      graphics.setColor(0);
      fillClippedRect(0, 0, 240, 56);
      if(text != null) {
         byte[] wrapped = wrapText(text, 0, 230);
         // doubleY is in half pixels and is halved here.
         drawText(wrapped, 0, 120, doubleY >> 1, anchor);
      }

      drawTopBar();
   }


   private static void drawSegment(int from, int to, int frame) {
      if(to > from) {
         // Maps positions 0..4096 onto 0..128 pixels, e.g. 2048 becomes 64, inside a strip
         // starting at x=53.
         int startX = from * 128 >> 12;
         int width = (to * 128 >> 12) - startX;
         setClipRect(startX + 53, 286, width, 12);
         hudSprite.draw(graphics, frame, 120, 298, 0);
      }

   }


   private static void drawTrackMarks() {
      int blinkFrame = (blinkCounter & 1) == 0?29:30;
      drawSegment(prevBoostShown, boostShown, 28);
      drawSegment(boostShown, boostGauge, blinkFrame);
      drawSegment(boostGauge, boostTrail, blinkFrame);
      drawSegment(boostTrail, prevBoostTrail, 27);
      // Stores this frame's marks so the next call only repaints the spans that changed.
      prevBoostTrail = boostTrail;
      prevBoostShown = boostShown;
   }


   private static int drawDialog(int rows, int color, int rightTextId, int leftTextId) {
      // Each row, plus one button row, is 25 pixels high, and the box is centred vertically in the
      // 298-pixel screen.
      int height = 25 * (rows + 1);
      int top = (298 - height) / 2;
      graphics.setColor(color);
      fillClippedRect(5, top, 230, height);
      graphics.setColor(16777215);
      graphics.drawRect(5, top, 229, height - 1);
      graphics.drawLine(5, top + height - 25, 234, top + height - 25);
      int buttonWidth = hudSprite.frameWidth(36, 0);
      if(rightTextId >= 0) {
         hudSprite.draw(graphics, 36, 234, top + height - 1, 0);
         drawResourceText(rightTextId, 0, 235 - buttonWidth - 2, top + height - 12, 10);
      }

      if(leftTextId >= 0) {
         hudSprite.draw(graphics, 36, 5 + buttonWidth + 1, top + height - 1, 0);
         drawResourceText(leftTextId, 0, 7 + buttonWidth, top + height - 12, 6);
      }

      // Records the button-text baseline for callers.
      dialogBottomY = top + height - 12;
      return top;
   }


   private static void drawHighlight(int top, int row, int color) {
      graphics.setColor(color);
      graphics.fillRect(10, top + 25 * row + 1, 220, 23);
      graphics.setColor(0);
      graphics.drawRect(10, top + 25 * row + 1, 219, 22);
   }


   private static void drawTopBar() {
      hudSprite.draw(graphics, 36, 0, 298, 1);
   }


   // projects the next ten road segments ahead of the player onto the screen
   private static void updateRoadPoints() throws Exception {
      int endX = 0;
      int endDepth = 0;
      int endY = 0;
      int segmentIndex = cameraSegment;
      int heading = cameraTurn;
      int slope = angleY[segmentIndex] - cameraPitch;
      int posX = -cameraX;
      int posDepth = -cameraOffset;
      int baseHeight = -cameraHeight;
      // Lift from speed along the slope of the player's segment; if the view segment differs, a
      // fixed extra step of 1024 units along that slope is added.
      int speedLift = player.segmentOffset * RandomUtil.sinTable[512 - (angleY[player.segment] - cameraPitch) & 2047] >> 12;
      if(player.segment != cameraSegment) {
         speedLift += RandomUtil.sinTable[512 - (angleY[cameraSegment] - cameraPitch) & 2047] << 10 >> 12;
      }

      int posY = baseHeight - (speedLift + pitchOffset);
      // Width is doubled because halfWidth is half the road width.
      int roadWidth = halfWidth << 1;
      int stepDepth = 0;

      int index;
      // Fills ten entries and wraps the segment index past segmentCount back to 0; arrays need at
      // least eleven entries because the final point below is written at index 10.
      for(index = 0; index < 10; index++) {
         objectCounts[index] = 0;
         frontCounts[index] = 0;
         // Angles are 11-bit, masked with 2047; 512-a gives the cosine from the sine table.
         int stepX = -RandomUtil.sinTable[512 - heading & 2047];
         stepDepth = RandomUtil.sinTable[heading & 2047] * RandomUtil.sinTable[slope & 2047] >> 12;
         short stepY = RandomUtil.sinTable[512 - slope & 2047];
         roadSegment[index] = segmentIndex;
         roadX[index] = posX;
         roadDepth[index] = posDepth;
         roadY[index] = posY;
         roadStepX[index] = stepX;
         roadStepDepth[index] = stepDepth;
         roadStepY[index] = stepY;
         int startX = posX - halfWidth;
         int startDepth = posDepth;
         int startY = posY;
         // Each step moves a quarter of the 4096-scaled unit vector.
         posX += stepX >> 2;
         posDepth += stepDepth >> 2;
         posY += stepY >> 2;
         endX = posX - halfWidth;
         endDepth = posDepth;
         endY = posY;
         roadScreenWidth[index] = 0;
         roadScale[index] = 0;
         // Points closer than depth 500 are not projected; their roadScreenWidth and roadScale
         // stay 0.
         if(endDepth >= 500) {
            // clip the segment start to the near plane
            if(startDepth < 500) {
               // Interpolates linearly along the step to depth 500; endDepth exceeds startDepth
               // here, so the division is safe.
               startX = (endX - startX) * (500 - startDepth) / (endDepth - startDepth) + startX;
               startY = (endY - startY) * (500 - startDepth) / (endDepth - startDepth) + startY;
               startDepth = 500;
            }

            // Perspective scale is cameraFov/depth in 12-bit fixed point.
            int scale = (cameraFov << 12) / startDepth;
            int screenY = horizonY - (startY * scale >> 12);
            int screenX = 120 + (startX * scale >> 12);
            int screenWidth;
            // Widths under 22 are widened to 22 about their centre; widths over 518 are capped and
            // shifted by cameraX so the visible part follows the camera's lateral offset.
            if((screenWidth = roadWidth * scale >> 12) < 22) {
               screenX += screenWidth - 22 >> 1;
               screenWidth = 22;
            } else if(screenWidth > 518) {
               int excess = screenWidth - 518;
               screenX += (excess >> 1) + excess * cameraX / (halfWidth << 1);
               screenWidth = 518;
            }

            roadScreenX[index] = screenX;
            roadScreenY[index] = screenY;
            roadScreenWidth[index] = screenWidth;
            roadScale[index] = scale;
         }

         segmentIndex++;
         if(segmentIndex >= segmentCount) {
            segmentIndex = 0;
         }

         heading += angleX[segmentIndex];
         slope = angleY[segmentIndex] - cameraPitch;
      }

      roadScreenWidth[index] = 0;
      roadScale[index] = 0;
      // The far end of the last step is projected only if it lies past the near plane and still
      // recedes.
      if(endDepth >= 500 && stepDepth > 0) {
         int scale = (cameraFov << 12) / endDepth;
         int screenY = horizonY - (endY * scale >> 12);
         int screenX = 120 + (endX * scale >> 12);
         int screenWidth = roadWidth * scale >> 12;
         roadX[index] = posX;
         roadDepth[index] = posDepth;
         roadY[index] = posY;
         if(screenWidth < 22) {
            screenX += screenWidth - 22 >> 1;
            screenWidth = 22;
         }

         roadScreenX[index] = screenX;
         roadScreenY[index] = screenY;
         roadScreenWidth[index] = screenWidth;
         roadScale[index] = scale;
      }

   }


    private static void drawRoad() {
        int nearX0 = 0;
        int nearX1 = 0;
        int prevLeftTurn = 0;
        int prevRightTurn = 0;
        boolean sameSlope = false;
        boolean prevSlopeLeft = false;
        boolean prevSlopeRight = false;
        int nextSegment = cameraSegment;
        // Scanlines run from 56 (horizon) to 243 (bottom, exclusive); road is painted near to far,
        // and clipBottom moves up as rows fill.
        clipBottom = 243;
        int drawLimit = 243;
        int drawLeft  = 0 - cameraShift;
        int drawWidth = 240;
        int drawRight = drawLeft + 240;
        
        graphics.setColor(16711680);
        setDefaultClip();
        
        // Ten steps use eleven edge entries; a step is drawn only when both its ends have a
        // nonzero width.
        for (int step = 0; step < 10; ++step) {
            boolean prevDrawn = false;
            boolean nextDrawn = false;
            if (roadScreenWidth[step] != 0 && roadScreenWidth[step + 1] != 0) {
                clipBottoms[step] = drawLimit;
                clipLeft[step] = drawLeft;
                clipSpan[step] = drawWidth;
                int startX  = roadScreenX[step];
                int startY = roadScreenY[step];
                int startWidth = roadScreenWidth[step];
                int endX  = roadScreenX[step + 1];
                int endY = roadScreenY[step + 1];
                int endWidth = roadScreenWidth[step + 1];
                int leftTurn  = angleShift[nextSegment] >> 2 & 3;
                int rightTurn = angleShift[nextSegment] >> 4 & 3;
                int startRoadX;
                int endRoadX;
                int startRoadWidth;
                int endRoadWidth;
                if (leftTurn <= 0 && rightTurn <= 0) {
                    startRoadX  = startX;
                    endRoadX    = endX;
                    startRoadWidth = startWidth;
                    endRoadWidth   = endWidth;
                } else if (leftTurn + rightTurn >= planeCount) {
                    startRoadX  = startX + (startWidth >> 1);
                    endRoadX    = endX + (endWidth >> 1);
                    startRoadWidth = 0;
                    endRoadWidth   = 0;
                } else {
                    // Each lane is width / planeCount pixels: width 120 with planeCount 4 gives 30
                    // per lane, so leftTurn 1 moves the left edge 30 right, and rightTurn 1 trims
                    // another 30 from the width.
                    int scaleStartWidth = startWidth / planeCount;
                    int scaleEndWidth   = endWidth   / planeCount;
                    int startShift = scaleStartWidth * leftTurn;
                    int endShift   = scaleEndWidth * leftTurn;
                    startRoadX  = startX  + startShift;
                    startRoadWidth = startWidth - (startShift + scaleStartWidth * rightTurn);
                    endRoadX    = endX    + endShift;
                    endRoadWidth   = endWidth   - (endShift + scaleEndWidth * rightTurn);
                }
                // Any change in lane layout ends the current wall or slope run, so edge state is
                // rebuilt from this segment's flags.
                if (leftTurn != prevLeftTurn || rightTurn != prevRightTurn) {
                    sameSlope = false;
                }
                prevLeftTurn  = leftTurn;
                prevRightTurn = rightTurn;
                byte segFlags = segmentFlags[nextSegment];
                // Only segments whose vertical span overlaps the view rows 56..242 are drawn; the
                // others still advance nextSegment below.
                if (startY >= viewTop && endY <= 243) {
                    int distance = roadDepth[step];
                    // Fog ramps from 0 at fadeStart to 256 at distance 10240: with fadeStart 5120,
                    // a distance of 7680 gives (2560 << 8) / 5120 = 128, half blended.
                    int segStartFog = distance > fadeStart ? (distance - fadeStart << 8) / (distanceScale - fadeStart) : 0;
                    // Top two flag bits pick the segment kind: 0x80 is a walled section, 0x40 is a
                    // roadside slope.
                    if ((segFlags & 0xC0) == 128) {
                        // walled segment: fill the side walls above the road
                        if (!sameSlope) {
                            prevSlopeLeft = (segFlags & 1) != 0;
                            prevSlopeRight = (segFlags & 2) != 0;
                        }
                        int wallColor = (nextSegment & 1) == 0 ? sideWallColorEven : sideWallColorOdd;
                        int wallShade = blendColor(colorShade, wallColor, segStartFog);
                        graphics.setColor(wallShade);
                        int wallBottom = clipBottom;
                        if (prevSlopeLeft) {
                            int wallLeft;
                            int wallRight;
                            if (startRoadX < endRoadX) {
                                wallLeft = startRoadX;
                                wallRight = endRoadX;
                            } else {
                                wallLeft = endRoadX;
                                wallRight = startRoadX;
                                // A wall leaning outward narrows the clip window for this step's
                                // road rows to the right of its nearer edge.
                                if (startRoadX > drawLeft) {
                                    clipSpan[step] += clipLeft[step] - wallRight;
                                    clipLeft[step] = wallRight;
                                }
                            }
                            if (wallRight > drawRight) {
                                wallRight = drawRight;
                            }
                            if (wallRight > drawLeft) {
                                // The first wall of a run, and any wall at step 0, is extended to
                                // the screen's left edge so no background shows beside it.
                                if (!sameSlope || step == 0) {
                                    wallLeft = 0 - cameraShift;
                                }
                                if (wallLeft < drawLeft) {
                                    wallLeft = drawLeft;
                                }
                                graphics.fillRect(wallLeft, viewTop, wallRight - wallLeft, wallBottom - viewTop);
                                // Everything left of the wall is now painted, so the free drawing
                                // window starts at the wall's right edge for all farther steps.
                                drawWidth += drawLeft - wallRight;
                                drawLeft = wallRight;
                            }
                            prevDrawn = true;
                        }
                        if (prevSlopeRight) {
                            int wallRight = startRoadX + startRoadWidth;
                            int wallLeft = endRoadX + endRoadWidth;
                            if (wallLeft > wallRight) {
                                int swap = wallRight;
                                wallRight = wallLeft;
                                wallLeft = swap;
                                if (swap < drawRight) {
                                    clipSpan[step] = wallLeft - clipLeft[step];
                                }
                            }
                            if (wallLeft < drawLeft) {
                                wallLeft = drawLeft;
                            }
                            if (wallLeft < drawRight) {
                                if (!sameSlope || step == 0) {
                                    wallRight = 240 - cameraShift;
                                }
                                if (wallRight > drawRight) {
                                    wallRight = drawRight;
                                }
                                graphics.fillRect(wallLeft, viewTop, wallRight - wallLeft, wallBottom - viewTop);
                                // Wall pixels past wallLeft are covered, so the free window ends
                                // there.
                                drawWidth = wallLeft - drawLeft;
                            }
                            nextDrawn = true;
                        }
                        sameSlope = true;
                    }
                    // drawRight is recomputed only here, after both walls, so each wall check
                    // above uses the window from the previous step.
                    drawRight = drawLeft + drawWidth;
                    // A segment rising on screen, its far end below its near end, hides everything
                    // beyond it; the limit only moves up, to one row below its near edge.
                    if (startY < endY) {
                        if (startY < drawLimit) {
                            drawLimit = startY + 1;
                        }
                        clipBottoms[step] = drawLimit;
                    } else if (startY >= endY) {
                        int rowY = startY;
                        // Rows at or below the lowest drawn row are already covered by nearer
                        // road, so drawing starts just above it.
                        if (startY >= clipBottom) {
                            rowY = clipBottom - 1;
                        } else if (rowY >= 243) {
                            rowY = 242;
                        }
                        if (endY < viewTop) {
                            endY = viewTop;
                        }
                        if (rowY >= endY && clipSpan[step] > 0) {
                            int groundColor = (nextSegment & 1) == 0 ? groundColorEven : groundColorOdd;
                            int groundShade = blendColor(colorDark, groundColor, segStartFog);
                            if ((segFlags & 0xC0) == 64) {
                                // roadside slopes on both edges
                                int itemIndex = segFlags & 15;
                                int shadeColor = slopeColors[itemIndex][nextSegment & 1];
                                int slopeShade = blendColor(colorShade, shadeColor, segStartFog);
                                int segWidthOffset = slopeWidths[itemIndex];
                                int endScale = roadScale[step + 1];
                                if (!sameSlope) {
                                    prevSlopeLeft = false;
                                    prevSlopeRight = false;
                                    byte slopeInfo = slopeSides[itemIndex];
                                    // Slope offsets are 4.12 fixed point: slopeWidths times the
                                    // per-step scale, shifted right by 12.
                                    int startSlopeWidth = segWidthOffset * roadScale[step] >> 12;
                                    if ((slopeInfo & 1) != 0) {
                                        // Slope outer edges carry over between steps through
                                        // nearX0 and nearX1, so a run of slope segments joins
                                        // without gaps.
                                        nearX0 = startRoadX - startSlopeWidth;
                                        prevSlopeLeft = true;
                                    }
                                    if ((slopeInfo & 2) != 0) {
                                        nearX1 = startRoadX + startRoadWidth + startSlopeWidth;
                                        prevSlopeRight = true;
                                    }
                                    sameSlope = true;
                                }
                                int endSlopeWidth = segWidthOffset * endScale >> 12;
                                int cx = 0;
                                if (prevSlopeLeft) {
                                    int fromX = nearX0;
                                    nearX0 = endRoadX - endSlopeWidth;
                                    fillSlopeRight(fromX, nearX0,
                                            startRoadX + 2, endRoadX + 2,
                                            startY, endY,
                                            drawLeft, groundShade, slopeShade);
                                    prevDrawn = true;
                                    // The right slope is clipped to start right of the left road
                                    // edge, so the two fills do not overlap.
                                    cx = Math.max(startRoadX, endRoadX);
                                }
                                if (prevSlopeRight) {
                                    int fromX = nearX1;
                                    nearX1 = endRoadX + endRoadWidth + endSlopeWidth;
                                    fillSlopeLeft(fromX, nearX1,
                                            startRoadX + startRoadWidth - 2,
                                            endRoadX + endRoadWidth - 2,
                                            startY, endY,
                                            cx, drawRight, groundShade, slopeShade);
                                    nextDrawn = true;
                                }
                            }
                            // Without a wall or slope on a side, the ground beside the road is
                            // filled flat, overlapping the road by 2 pixels to cover seams.
                            if (!prevDrawn) {
                                int rightBound = Math.min(Math.max(startRoadX, endRoadX) + 2, drawRight);
                                if (drawLeft < rightBound) {
                                    graphics.setColor(groundShade);
                                    graphics.fillRect(drawLeft, endY, rightBound - drawLeft, startY - endY);
                                }
                            }
                            if (!nextDrawn) {
                                int leftBound = Math.max(Math.min(startRoadX + startRoadWidth, endRoadX + endRoadWidth) - 2, drawLeft);
                                if (drawRight > leftBound) {
                                    graphics.setColor(groundShade);
                                    graphics.fillRect(leftBound, endY, drawRight - leftBound, startY - endY);
                                }
                            }
                            // Road edges are stepped in 16.16 fixed point, one row at a time from
                            // startY up to endY; the divisor is zero when endY is
                            // exactly one row above startY, which this branch does not
                            // exclude.
                            int leftXStep  = (endX  - startX  << 16) / (endY - startY - 1);
                            int rightXStep = (endWidth - startWidth << 16) / (endY - startY - 1);
                            // Starts the interpolation at rowY, not startY, so rows already
                            // clipped by an earlier, nearer segment are skipped without drawing.
                            int leftX  = (startX  << 16) + (rowY - startY) * leftXStep;
                            int rightX = (startWidth << 16) + (rowY - startY) * rightXStep;
                            if (leftTurn + rightTurn < planeCount) {
                                Image[] images = roadStrips[nextSegment & 1];
                                // draw the road surface line by line, bottom to top
                                while (rowY >= endY) {
                                    int rowWidth = rightX >> 16;
                                    // Picks the prebuilt road strip whose width is closest to this
                                    // row: a row 38 pixels wide uses frame (38 - 22) >> 2 = 4.
                                    // No row is narrower than 22 pixels: the projection widens
                                    // both ends of a segment to at least 22.
                                    int frame = rowWidth - 22 >> 2;
                                    int width = images[frame].getWidth();
                                    // Centres the strip on the row, since the image can be wider
                                    // than the road itself, so the overhang is split evenly on
                                    // both sides.
                                    int xPos = (leftX >> 16) - (width - rowWidth >> 1);
                                    // Turn values cut whole lanes off the strip: stripLaneWidths
                                    // holds one lane's width per strip, so leftTurn lanes are
                                    // skipped at the left and rightTurn lanes dropped at the right.
                                    int srcX = stripLaneWidths[frame] * leftTurn;
                                    int drawLeftOff = xPos + srcX;
                                    int drawWidthAdj = width - (srcX + stripLaneWidths[frame] * rightTurn);
                                    // Clips the row against the horizontal window saved for this
                                    // step, moving the source offset by the same amount so the
                                    // texture stays aligned.
                                    int dL = drawLeftOff - clipLeft[step];
                                    if (dL < 0) {
                                        drawWidthAdj += dL;
                                        srcX -= dL;
                                        drawLeftOff = clipLeft[step];
                                    }
                                    int dR = clipLeft[step] + clipSpan[step] - (drawLeftOff + drawWidthAdj);
                                    if (dR < 0) {
                                        drawWidthAdj += dR;
                                    }
                                    if (drawWidthAdj > 0) {
                                        graphics.drawRegion(images[frame], srcX, 0, drawWidthAdj, 1, 0, drawLeftOff, rowY, 20);
                                    }
                                    rowY--;
                                    leftX -= leftXStep;
                                    rightX -= rightXStep;
                                }
                                // Rows at or below the last drawn row are now covered, so the
                                // next, farther segment may only draw above this line.
                                clipBottom = rowY + 1;
                            } else {
                                // When turns cover the whole width no surface is drawn, but the
                                // band is still treated as occupied.
                                clipBottom = endY;
                            }
                        }
                    }
                }
                // The segment ring wraps, so the ten steps may cross the end of the track.
                if (++nextSegment >= segmentCount) {
                    nextSegment = 0;
                }
                // Bit 0x20 forces a new wall or slope run to begin at the next segment.
                if ((segFlags & 0x20) != 0) {
                    sameSlope = false;
                }
            } else if (++nextSegment >= segmentCount) {
                nextSegment = 0;
            }
        }
        // Slot 10 keeps the free window after the farthest step, for drawing done after the road.
        clipLeft[10] = drawLeft;
        clipSpan[10] = drawWidth;
    }


    /**
     * Order matters: every racer moves first, then collisions settle against the moved player,
     * then the camera follows the final player position.
     */
    private static void updateCars(int dt) throws Exception {
        blinkCounter++;

        player.prepare(dt);
        player.integrate(dt);
        
        leftCar.steer(dt);
        leftCar.integrate(dt);
        rival.accelerate(dt);
        rival.integrate(dt);
        trafficCar.brake(dt);
        trafficCar.integrate(dt);
        hazardCar.coast(dt);
        
        for (int index = 0; index < extraCars.length; index++) {
            extraCars[index].update(dt);
        }
        
        player.settle();
        
        if (!player.finished) {
            for (int index = 0; index < extraCars.length; index++) {
                if (extraCars[index].active) {
                    extraCars[index].checkContact();
                }
            }
            if (rival.active) {
                rival.settle();
                rival.checkContact();
            }
            if (leftCar.active) {
                leftCar.checkContact();
            }
        }
        
        scoreCar.advance(dt);
        
        if (!player.finished && trafficCar.active) {
            trafficCar.settle();
            trafficCar.checkContact();
        }
        
        if (!raceOver) {
            if (gameMode == 1) {
                if (!rival.active) {
                    // In mode 1 the display shows 1 while the tracked sprite is inactive but still
                    // has some left, or when an active one is close enough.
                    position = rival.remaining() > 0 ? 1 : 0;
                } else {
                    position = 0;
                    if (rival.distanceTo(player) > -100) {
                        ++position;
                    }
                }
            } else {
                position = rival.rank;
                if (rival.active && rival.distanceTo(player) > -100) {
                    ++position;
                }
            }
        }
        
        // Position changes mark the HUD dirty (bit 0x10) except in state 2, but displayedPosition
        // is updated either way so the change is not marked later.
        if (displayedPosition != position) {
            if (gameMode != 2) {
                dirtyFlags |= 0x10;
            }
            displayedPosition = position;
        }
        
        horizonY = 148 + (horizonShift >> 1);
        cameraDx = 0;
        // Eases toward the target in 4.12 fixed point: factor dt*5, capped at 4096 (full snap); dt
        // 100 moves 500/4096 of the gap.
        pitchOffset += Math.min(Math.max(dt * 5, 0), 4096) * (player.height - pitchOffset) >> 12;
        
        cameraSegment = player.segment;
        // The camera sits 640 + cameraDistance units behind the player within a 1024-unit segment;
        // a negative result borrows from the previous segment.
        cameraOffset = player.segmentOffset - (640 + cameraDistance);
        
        if (cameraOffset < 0) {
            cameraOffset += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
            cameraTurn = -(angleX[player.segment] * player.segmentOffset) >> 10;
            cameraX = player.laneX;
            // Sine table index is masked to 2048 entries; 512 - a reads the cosine of a.
            cameraX -= RandomUtil.sinTable[512 - cameraTurn & 0x7FF] << 10 >> 12;
            cameraX -= RandomUtil.sinTable[512 - (cameraTurn + angleX[player.segment]) & 0x7FF] * player.segmentOffset >> 12;
        } else {
            cameraTurn = angleX[player.segment] * (1024 - player.segmentOffset) >> 10;
            cameraX = player.laneX - (RandomUtil.sinTable[512 - cameraTurn & 0x7FF] * player.segmentOffset >> 12);
        }
        if (!boostActive) {
            cameraX += cameraDx;
        }
        
        // Same easing as pitch, three-fifths as fast, toward the camera segment's angle.
        cameraPitch += Math.min(Math.max(dt * 3, 0), 4096) * (angleY[cameraSegment] - cameraPitch) >> 12;
        
        int angleSum = roadCurve + (angleX[player.segment] * player.segmentOffset >> 10);
        // Scales the angle into a 2048-step turn and maps it to a 0..239 pixel offset for
        // background scrolling.
        skyOffsetX = 240 * ((angleSum << 7) / skyScale & 0x07FF) >> 11;
        hillsOffsetX       = 240 * ((angleSum << 7) / hillsScale & 0x07FF) >> 11;
        
        angleSum = roadHill + (angleY[player.segment] * player.segmentOffset >> 10);
        int skyLift = ((RandomUtil.sinTable[512 - cameraPitch & 0x7FF] << 13) / skyScale >> 12) + horizonShift;
        int hillsLift = ((RandomUtil.sinTable[512 - cameraPitch & 0x7FF] << 13) / hillsScale >> 12) + horizonShift;
        skyY = skyBaseY + (angleSum << 2) / skyScale + skyLift;
        hillsY = hillsBaseY + (angleSum << 2) / hillsScale + hillsLift;
        
        updateShake(dt);
        updateTimers(dt);
        
        if (gameMode == 3) {
            vehiclePending = false;
        }
        
        if (gameMode == 1) {
            if (player.state == 2 && player.state != player.prevState) {
                placeTrafficCar();
            }
            // In mode 1 an event fires every 50 segments while the sprite is inactive with some
            // remaining.
            if (!rival.active && rival.remaining() > 0 && player.segment % 50 == 0) {
                triggerEvent(15);
            }
        }
    }


    /**
     * Draws the ten visible segments from far to near, so nearer walls, shapes and sprites
     * overwrite farther ones.
     */
    private static void drawTrack() throws Exception {
        int prevX1 = 0;
        int prevX2 = 0;
        int prevY = 0;
        int hasPrev = 0;
        turnRate = (roadX[3] - roadX[0]) / 10;
        // Segments are drawn back to front
        for (int seg = 9; seg >= 0; seg--) {
            // The clip is reset before narrowing because clipRect only intersects with the current
            // clip, and each segment needs its own window.
            setDefaultClip();
            // Each segment is clipped to its own span, from the top of the play area down to
            // clipBottoms[seg], so far segments cannot paint over near ones.
            graphics.clipRect(clipLeft[seg], viewTop, clipSpan[seg], clipBottoms[seg] - viewTop);

            int trackSegment = roadSegment[seg];
            int baseX = roadX[seg];
            int depth = roadDepth[seg];
            int baseY = roadY[seg];
            int scale = roadScale[seg];
            // Fade is 0 up to fadeStart, then rises linearly to 256 at distanceScale; e.g.
            // fadeStart 5120 and depth 7680 gives (2560 << 8) / 5120 = 128, a half blend toward
            // colorShade.
            int fade = depth > fadeStart ? ((depth - fadeStart) << 8) / (distanceScale - fadeStart) : 0;

            if (trackSegment == 0 && depth > 500) {
                // Checkered band on the first segment
                int topHeight = baseY + 800;
                int bottomHeight = baseY + 500;
                int leftX;
                int rightX = (leftX = roadScreenX[seg]) + roadScreenWidth[seg];
                // Screen Y is horizonY minus the height scaled by scale in 12-bit fixed point; e.g.
                // height 800 with scale 2048 sits 400 pixels above horizonY.
                int topY = horizonY - ((topHeight * scale) >> 12),
                        bottomY = horizonY - ((bottomHeight * scale) >> 12);
                for (int stripe = 0; stripe < 2; stripe++) {
                    int parity = stripe & 1;
                    // Parity flips on every cell and starts from the stripe index, so the two
                    // stripes of eight cells alternate black and white as a checkerboard.
                    for (int cell = 0; cell < 8; cell++, parity = (parity + 1) & 1) {
                        graphics.setColor(parity == 0 ? 0x000000 : 0xffffff);
                        fillClippedRect(leftX + (((rightX - leftX) * cell) >> 3), topY + (((bottomY - topY) * stripe) >> 1), ((rightX - leftX) >> 3) + 1, ((bottomY - topY) >> 1) + 1);
                    }
                }
                graphics.setColor(0x000000);
                graphics.drawLine(leftX, topY, leftX, roadScreenY[seg]);
                graphics.drawLine(rightX, topY, rightX, roadScreenY[seg]);
            }
            if (hazardCar.active && seg == 2)
                hazardCar.drawBody();
            byte flags;
            // Only rows whose top two flag bits are both set (0xC0) draw walls; bit 0x10
            // additionally caps the run with a shadow band.
            if ((flags = segmentFlags[trackSegment]) != 0 && (flags & 0xc0) == 192) {
                int x1, x2, yTop;
                // The nearest segment uses the full 240-pixel screen width at y 56 rather than
                // projected edges.
                if (seg == 0) {
                    x1 = 0 - cameraShift;
                    x2 = 240 - cameraShift;
                    yTop = viewTop;
                } else {
                    x2 = (x1 = roadScreenX[seg]) + roadScreenWidth[seg];
                    yTop = horizonY - (((baseY + wallHeight) * scale) >> 12);
                }
                int yBase = yTop;
                // Side faces join this segment to the previous one drawn, so the first wall row in
                // a run only records its edges.
                if (hasPrev != 0) {
                    int sideColorA, sideColorB;
                    // Even and odd rows alternate between the two wall color pairs to stripe the
                    // walls.
                    if ((trackSegment & 1) == 0) {
                        sideColorA = wallSideColorEven;
                        sideColorB = wallFaceColorEven;
                    } else {
                        sideColorA = wallSideColorOdd;
                        sideColorB = wallFaceColorOdd;
                    }
                    int fillB = sideColorB;
                    if (fade > 0) {
                        sideColorA = blendColor(colorShade, sideColorA, fade);
                        fillB = blendColor(colorShade, fillB, fade);
                    }
                    // roadScreenY[seg + 1] is read only when hasPrev is set, which needs an earlier,
                    // farther segment, so seg + 1 stays within the ten drawn segments.
                    int bottomEdge = roadScreenY[seg + 1];
                    graphics.setColor(fillB);
                    fillClippedRect(x1, yBase, x2 - x1, prevY - yBase);
                    graphics.setColor(sideColorA);
                    int topEdge = roadScreenY[seg];
                    fillTriangle(x1, yBase, x1, topEdge, prevX1, prevY);
                    fillTriangle(prevX1, prevY, x1, topEdge, prevX1, bottomEdge);
                    fillTriangle(x2, yBase, x2, topEdge, prevX2, prevY);
                    fillTriangle(prevX2, prevY, x2, topEdge, prevX2, bottomEdge);
                }
                prevX1 = x1;
                prevX2 = x2;
                prevY = yBase;
                hasPrev = 1;
                if ((flags & 0x10) != 0) {
                    int bandWidth = ((x2 - x1) * shadowWidth) >> 10;
                    int bandTop = roadScreenY[seg];
                    int bandY = yBase - ((bandTop - yBase) * shadowHeight / wallHeight);
                    int shadowColor = wallShadowColor;
                    if (fade > 0)
                        shadowColor = blendColor(colorShade, shadowColor, fade);
                    graphics.setColor(shadowColor);
                    fillClippedRect(x1 - bandWidth, bandY, bandWidth, bandTop - bandY);
                    fillClippedRect(x2, bandY, bandWidth, bandTop - bandY);
                    fillClippedRect(x1, bandY, x2 - x1, yBase - bandY);
                    // Clearing hasPrev ends the wall run, so the next segment does not join faces
                    // back to this capped one.
                    hasPrev = 0;
                }
            }
            short sprFlags;
            if ((sprFlags = segmentObjects[trackSegment]) != 0 && depth > 500) {
                // Vector shapes are skipped at segment 0.
                if ((sprFlags & 0xf000) == 12288 && seg != 0 && seg < 15) {
                    // Vector shape: commands 0 = color, 1 = rectangle, 2 = triangle, 3 = line
                    int mirror = (sprFlags & 0x800) != 0 ? 1 : 0;
                    int index = sprFlags & 0x7ff;
                    int color = 0;
                    for (int item = 0; item < animFrameCounts[index]; item++) {
                        short[] cmd;
                        if ((cmd = animFrames[index][item])[0] == 0) {
                            // Color commands pack red, green and blue from cmd[1], cmd[2] and
                            // cmd[3] into 0xRRGGBB.
                            color = cmd[3] + (cmd[2] << 8) + (cmd[1] << 16);
                            if (fade != 0)
                                color = blendColor(colorShade, color, fade);
                        } else if (cmd[0] == 1) {
                            int xa, xb, heightB, heightA = (heightB = cmd[2] + baseY) + cmd[4],
                                    sxA, sxB, syA, syB;
                            if (mirror != 0) xb = (xa = -cmd[1] + baseX) - cmd[3];
                            else xa = (xb = cmd[1] + baseX) + cmd[3];
                            sxA = 120 + ((xb * scale) >> 12);
                            sxB = 120 + ((xa * scale) >> 12);
                            syA = horizonY - ((heightA * scale) >> 12);
                            syB = horizonY - ((heightB * scale) >> 12);
                            graphics.setColor(color);
                            fillClippedRect(sxA, syA, sxB - sxA, syB - syA);
                        } else if (cmd[0] == 2) {
                            // Bits 14 and up of a depth word give a segment offset and the low 13
                            // bits give depth within it, so one triangle can span several
                            // segments.
                            int segA = seg + (cmd[2] >> 14), segB = seg + (cmd[4] >> 14),
                                    segC = seg + (cmd[6] >> 14);
                            // Corners beyond the last of the ten segments are skipped; a zero
                            // scale marks a point that cannot be projected.
                            if (segA >= 10 || segB >= 10 || segC >= 10)
                                continue;
                            int hA = roadScale[segA], hB = roadScale[segB],
                                    hC = roadScale[segC];
                            if (hA == 0 || hB == 0 || hC == 0)
                                continue;
                            int dA = (cmd[2] & 0x1fff) + roadY[segA],
                                    dB = (cmd[4] & 0x1fff) + roadY[segB],
                                    dC = (cmd[6] & 0x1fff) + roadY[segC];
                            int xA, xB, xC, xD;
                            if (mirror != 0) {
                                xA = -cmd[1] + roadX[segA];
                                xB = -cmd[3] + roadX[segB];
                                xC = -cmd[5];
                            } else {
                                xA = cmd[1] + roadX[segA];
                                xB = cmd[3] + roadX[segB];
                                xC = cmd[5];
                            }
                            xD = xC + roadX[segC];
                            int sxA = 120 + ((xA * hA) >> 12),
                                    sxB = 120 + ((xB * hB) >> 12),
                                    sxC = 120 + ((xD * hC) >> 12);
                            int syA = horizonY - ((dA * hA) >> 12),
                                    syB = horizonY - ((dB * hB) >> 12),
                                    syC = horizonY - ((dC * hC) >> 12);
                            graphics.setColor(color);
                            fillTriangle(sxA, syA, sxB, syB, sxC, syC);
                        } else if (cmd[0] == 3) {
                            int segA = seg + (cmd[2] >> 14), segB = seg + (cmd[4] >> 14);
                            // Unlike triangles, lines accept an offset reaching segment 10.
                            if (segA > 10 || segB > 10)
                                continue;
                            int hA = roadScale[segA], hB = roadScale[segB];
                            if (hA == 0 || hB == 0)
                                continue;
                            int dA = (cmd[2] & 0x1fff) + roadY[segA],
                                    dB = (cmd[4] & 0x1fff) + roadY[segB];
                            int xA, xB, xC;
                            if (mirror != 0) {
                                xA = -cmd[1] + roadX[segA];
                                xB = -cmd[3];
                            } else {
                                xA = cmd[1] + roadX[segA];
                                xB = cmd[3];
                            }
                            xC = xB + roadX[segB];
                            int sxA = 120 + ((xA * hA) >> 12),
                                    sxB = 120 + ((xC * hB) >> 12);
                            int syA = horizonY - ((dA * hA) >> 12),
                                    syB = horizonY - ((dB * hB) >> 12);
                            graphics.setColor(color);
                            graphics.drawLine(sxA, syA, sxB, syB);
                        }
                    }
                }
                if ((sprFlags & 0xf000) == 8192) {
                    // Boxes need segment seg + 1 for their far face, so segments 9 and up skip the
                    // rest of this segment, including its front sprites and node updates.
                    if (seg >= 9)
                        continue;
                    int mirror = (sprFlags & 0x800) != 0 ? 1 : 0;
                    int index = sprFlags & 0x7ff;
                    int halfA = halfWidth + boxOffset;
                    short weight = boxWidths[index];
                    // Mirroring flips the box to the other side of the road center while keeping
                    // its width.
                    if (mirror != 0) halfA = -halfA - weight;
                    int halfB = halfA + weight, sxA = 120 + (((baseX + halfA) * scale) >> 12),
                            sxB = 120 + (((baseX + halfB) * scale) >> 12), syA = horizonY - (((baseY + boxHeights[index]) * scale) >> 12),
                            syB = horizonY - ((baseY * scale) >> 12);
                    int nextHeur = roadScale[seg + 1], nextSyA = horizonY - (((roadY[seg + 1] + boxHeights[index]) * nextHeur) >> 12), nextSyB = horizonY - ((roadY[seg + 1] * nextHeur) >> 12);
                    int faceColor = blendColor(boxColors[index], 0, boxFrontBlend);
                    if (fade != 0)
                        faceColor = blendColor(colorShade, faceColor, fade);
                    graphics.setColor(faceColor);
                    fillClippedRect(sxA, syA, sxB - sxA, syB - syA);
                    int nextSxB = 120 + (((roadX[seg + 1] + halfB) * nextHeur) >> 12),
                            nextSxA = 120 + (((roadX[seg + 1] + halfA) * nextHeur) >> 12);
                    int t1, t2, t3, t4, t5, t6;
                    // The visible side face depends on which way the far edge shifts: right means
                    // the right face is lit toward white, otherwise the left face is darkened.
                    if (nextSxB > sxB) {
                        int sideColor = blendColor(boxColors[index], 0xffffff, boxRightBlend);
                        if (fade != 0)
                            sideColor = blendColor(colorShade, sideColor, fade);
                        graphics.setColor(sideColor);
                        fillTriangle(sxB, syA, nextSxB, nextSyA, sxB, syB);
                        t1 = nextSxB;
                        t2 = nextSyA;
                        t3 = sxB;
                        t4 = syB;
                        t5 = nextSxB;
                        t6 = nextSyB;
                    } else {
                        int sideColor = blendColor(boxColors[index], 0, boxLeftBlend);
                        if (fade != 0)
                            sideColor = blendColor(colorShade, sideColor, fade);
                        graphics.setColor(sideColor);
                        fillTriangle(nextSxA, nextSyA, sxA, syA, nextSxA, nextSyB);
                        t1 = sxA;
                        t2 = syA;
                        t3 = nextSxA;
                        t4 = nextSyB;
                        t5 = sxA;
                        t6 = syB;
                    }
                    // A second triangle completes the side face as a quad.
                    fillTriangle(t1, t2, t3, t4, t5, t6);
                }
                if ((sprFlags & 0xf000) == 4096) {
                    // Here mirror is set when bit 0x800 is clear, the reverse of the other shape
                    // kinds.
                    int mirror = (sprFlags & 0x800) == 0 ? 1 : 0;
                    int index = sprFlags & 0x7ff;
                    short offset = effectValues[index];
                    int kind = effectTypes[index] & 0xff;
                    int posX = offset + baseX;
                    int posY = linkStart[kind] + baseY;
                    // Frame scale is (640 + cameraDistance) in 12-bit fixed point divided by depth,
                    // capped at 4096, which is 1.0.
                    drawCachedFrame(10 + kind, Math.min(4096, (0x280 + cameraDistance << 12) / depth), 120 + ((posX * scale) >> 12), horizonY - ((posY * scale) >> 12), mirror != 0 ? 1 : 0);
                }
            }
            // Always true for seg at most 9; the front list is drawn before node updates.
            if (seg <= 12) {
                Car[] frontRow = frontSprites[seg];
                short frontCount = frontCounts[seg];
                for (int k = 0; k < frontCount; k++) frontRow[k].drawShadow();
                Car[] nodeRow = objectGrid[seg];
                short nodeCount = objectCounts[seg];
                for (int k = 0; k < nodeCount; k++) nodeRow[k].drawBody();
            }
        }
        setDefaultClip();
    }


    /**
     * Fills a road edge band whose slope runs rightward, clipped on the left at clipMinX:
     * outerColor beyond the edge from (nearEdgeX, nearY) to (farEdgeX, farY), innerColor between
     * that edge and the road.
     */
    private static void fillSlopeRight(int nearEdgeX, int farEdgeX, int nearRoadX, int farRoadX,
                                       int nearY, int farY, int clipMinX, int innerColor, int outerColor) {
        int nearEdgeY = nearY, cornerX, cornerY, edgeRightX;
        if (farEdgeX > nearEdgeX) {
            if (nearEdgeX < clipMinX) {
                // Intersects the slanted edge with the clip line so the triangle starts exactly at
                // the boundary; the +1 avoids a gap.
                nearEdgeY = farY + (((nearY - farY) * (clipMinX - farEdgeX)) / (nearEdgeX - farEdgeX)) + 1;
                nearEdgeX = clipMinX;
            }
            cornerX = nearEdgeX;
            cornerY = farY;
            edgeRightX = farEdgeX;
        } else {
            if (farEdgeX < clipMinX) {
                farEdgeX = clipMinX;
            }
            cornerX = farEdgeX;
            cornerY = nearY;
            edgeRightX = nearEdgeX;
        }
        int maxX;
        if ((maxX = Math.max(nearRoadX, farRoadX)) > clipMinX) {
            if (maxX > edgeRightX) {
                graphics.setColor(innerColor);
                graphics.fillRect(cornerX, farY, maxX - cornerX, nearY - farY);
            }
            graphics.setColor(outerColor);
            if (edgeRightX > clipMinX)
                graphics.fillTriangle(nearEdgeX, nearEdgeY, farEdgeX, farY, cornerX, cornerY);
            if (cornerX > clipMinX) {
                graphics.fillRect(clipMinX, farY, cornerX - clipMinX, nearY - farY);
            }
        }
    }


    /**
     * Mirror of fillSlopeRight, clipped on the right at clipMaxX and on the left at clipMinX.
     */
    private static void fillSlopeLeft(int nearEdgeX, int farEdgeX, int nearRoadX, int farRoadX,
                                      int nearY, int farY, int clipMinX, int clipMaxX, int innerColor, int outerColor) {
        int nearEdgeY = nearY, cornerX, edgeLeftX, cornerY;
        if (farEdgeX < nearEdgeX) {
            if (nearEdgeX > clipMaxX) {
                nearEdgeY = farY + (((nearY - farY) * (clipMaxX - farEdgeX)) / (nearEdgeX - farEdgeX)) + 1;
                nearEdgeX = clipMaxX;
            }
            cornerX = nearEdgeX;
            edgeLeftX = farEdgeX;
            cornerY = farY;
        } else {
            if (farEdgeX > clipMaxX) {
                farEdgeX = clipMaxX;
            }
            cornerX = farEdgeX;
            edgeLeftX = nearEdgeX;
            cornerY = nearY;
        }
        int minX;
        if ((minX = Math.min(nearRoadX, farRoadX)) < clipMaxX) {
            if (minX < edgeLeftX) {
                graphics.setColor(innerColor);
                if (minX < clipMinX) minX = clipMinX;
                graphics.fillRect(minX, farY, cornerX - minX, nearY - farY);
            }
            graphics.setColor(outerColor);
            if (edgeLeftX < clipMaxX)
                graphics.fillTriangle(nearEdgeX, nearEdgeY, farEdgeX, farY, cornerX, cornerY);
            if (cornerX < clipMaxX)
                graphics.fillRect(cornerX, farY, clipMaxX - cornerX, nearY - farY);
        }
    }


    private static void renderWorld() throws Exception {
        updateRoadPoints();
        setDefaultClip();
        drawRoad();
        setDefaultClip();
        int hillsHeight = hillsImage.getHeight();
        int hillsBottom;
        // The lower band is cropped so it never extends past clipBottom.
        if ((hillsBottom = hillsY + hillsHeight) > clipBottom) {
            hillsHeight = clipBottom - hillsY;
            hillsBottom = clipBottom;
        }
        if (clipSpan[10] > 0) {
            setDefaultClip();
            // A vertical camera shift uncovers a strip above or below the play area, filled with
            // the sky or ceiling color.
            if (cameraShiftY > 0) {
                graphics.setColor(colorTop);
                graphics.fillRect(0 - cameraShift, viewTop - cameraShiftY, 240, cameraShiftY);
            } else if (cameraShiftY < 0) {
                graphics.setColor(ceilingColor);
                graphics.fillRect(0 - cameraShift, viewTop + 187, 240, -cameraShiftY);
            }
            graphics.clipRect(clipLeft[10], viewTop, clipSpan[10], 187);
            int skyHeight = skyImage.getHeight();
            int skyBottom;
            if ((skyBottom = skyY + skyHeight) > clipBottom) {
                skyHeight = clipBottom - skyY;
                skyBottom = clipBottom;
            }
            if (skyY > viewTop) {
                graphics.setColor(colorTop);
                graphics.fillRect(0 - cameraShift, viewTop, 240, Math.min(skyY, clipBottom) - viewTop);
            }
            // If the upper band ends above the lower one the gap is filled; otherwise the upper
            // band is cut short where the lower begins.
            if (skyBottom < hillsBottom) {
                graphics.setColor(colorBottom);
                fillClippedRect(0 - cameraShift, skyBottom, 240, hillsBottom - skyBottom);
            } else {
                skyHeight = hillsBottom - skyY;
            }
            // Each band image is drawn in two pieces so it wraps around horizontally
            if (skyHeight > 0) {
                // The first piece starts at skyOffsetX and the second fills the part that wraps to
                // the left edge, so the 240-pixel image scrolls seamlessly.
                graphics.drawRegion(skyImage, 0, 0, 240 - skyOffsetX, skyHeight, 0, skyOffsetX - cameraShift, skyY, 0);
                graphics.drawRegion(skyImage, 240 - skyOffsetX, 0, skyOffsetX, skyHeight, 0, -cameraShift, skyY, 0);
            }
            if (hillsHeight > 0) {
                graphics.drawRegion(hillsImage, 0, 0, 240 - hillsOffsetX, hillsHeight, 0, hillsOffsetX - cameraShift, hillsY, 0);
                graphics.drawRegion(hillsImage, 240 - hillsOffsetX, 0, hillsOffsetX, hillsHeight, 0, -cameraShift, hillsY, 0);
            }
            if (hillsBottom < clipBottom) {
                graphics.setColor(colorDark);
                graphics.fillRect(0 - cameraShift, hillsBottom, 240, clipBottom - hillsBottom);
            }
        }
        // The draw order here sets insertion order among equal priorities in each slot.
        if (!crashed)
            for (int i = 0; i < extraCars.length; i++) insertSprite(extraCars[i]);
        insertSprite(scoreCar);
        insertSprite(leftCar);
        insertSprite(rival);
        insertSprite(trafficCar);
        insertSprite(player);
        drawTrack();
        if (!crashed && player.level > 1) {
            setDefaultClip();
            clipAt(1, viewTop + 1, 238, 187 - 2);
            for (int i = 0; i < 5; i++) {
                // The sine table has 2048 entries with quarter phase 512, so 512 - angle gives the
                // cosine.
                int sinX = RandomUtil.sinTable[512 - dustParticles[i][0] & 2047] << 4, sinY = RandomUtil.sinTable[dustParticles[i][0] & 2047] << 4, scale = (60 - horizonShift + dustParticles[i][1]) / 10;
                // Angles between 624 and 1416 of 2048 use dustColorLeft, the rest dustColorRight.
                graphics.setColor(dustParticles[i][0] >= 624 && dustParticles[i][0] <= 1416 ? dustColorLeft : dustColorRight);
                graphics.drawLine(120 + ((sinX * 20) >> 12), viewTop + 103 + horizonShift + ((sinY * 20) >> 12), 120 + turnRate + ((sinX * scale) >> 12), viewTop + 103 + horizonShift + ((sinY * scale) >> 12));
            }
            if (player.level > 2) {
                // bonusCount halved and masked to 0 to 7 picks one of the eight hudLineIndex sets.
                int lineSet = (blinkCounter >> 1) & 7;
                int[] lineIdx = hudLineIndex[lineSet];
                for (int i = 0; i < lineIdx.length; i++) {
                    int li = lineIdx[i] * 3;
                    // Each line is projected from its start toward the vanishing point at (120,
                    // 125); when the start is already at y 125 the end keeps the same x to avoid
                    // dividing by zero.
                    int lx1 = hudLineCoords[li] + player.posX - player.index * 15, ly1 =
                            hudLineCoords[li + 1] + player.posY, ly2 =
                            viewTop + 187 - hudLineCoords[li + 2], lx2 = ly1 == 125 ? lx1 : 120 - ((((120 - lx1) << 12) / (125 - ly1)) * (125 - ly2) >> 12);
                    graphics.setColor(outlineColor);
                    graphics.drawLine(lx1, ly1, lx2, ly2);
                }
            }
        }
    }


    /**
     * Sprites that are not alive, out of range or fail projectToSlot are not queued for this frame.
     */
    private static void insertSprite(Car sprite) {
        if (!sprite.active) return;
        int slot;
        // Slot is the sprite's row relative to the first visible row, wrapped by segmentCount;
        // e.g. row 2 with roadSegment[0] = 98 and 100 segments gives slot 4.
        if ((slot = sprite.segment - roadSegment[0]) < 0) slot += segmentCount;
        // Slots 0 to 8 always qualify; slot 9 only when priority is below cameraOffset, so the
        // farthest segment holds just the nearer sprites.
        if ((slot < 9 || (slot == 9 && sprite.segmentOffset < cameraOffset)) && sprite.projectToSlot(slot)) {
            short count = objectCounts[slot];
            Car[] nodes = objectGrid[slot];
            int pos = 0;
            // Keep each slot sorted by descending priority
            if (count < nodes.length) {
                // Scan stops at the first entry with lower priority, so equal priorities keep
                // insertion order and a new sprite goes after existing peers.
                for (; pos < count && nodes[pos].segmentOffset >= sprite.segmentOffset; pos++);
                // Shift runs from the end down to pos so no entry is overwritten before it moves;
                // needs count < nodes.length, checked above.
                for (int j = count; j > pos; j--) nodes[j] = nodes[j - 1];
                nodes[pos] = sprite;
                objectCounts[slot]++;
            }
            // Kinds 0 and 4 are also listed in frontSprites, which drawTrack draws with
            // drawShadow() before the objectGrid drawBody() pass for the same segment.
            if (sprite.kind == 0 || sprite.kind == 4) {
                frontSprites[slot][frontCounts[slot]] = sprite;
                frontCounts[slot]++;
            }
        }
    }


    // 比赛开始前重置状态
    private static void resetRace() throws Exception {
        cameraFov = 128;
        cameraHeight = 1220;
        countdownStep = 0;
        hitCount = 0;
        won = false;
        raceOver = false;
        for (int i = 0; i < 2; i++) {
            extraCars[i].active = false;
        }
        leftCar.active = false;
        rival.active = false;
        trafficCar.active = false;
        hazardCar.active = false;
        scoreCar.active = false;
        player.placeAt(0, segmentCount - 1, 1023, 0);
        player.speed = 0;
        player.lateralSpeed = 0;
        player.laneX = 0;
        player.state = 0;
        Car.raceState = 1;
        player.active = true;
        Car.contactCount = 0;
        Car.embodiedRacer = -1;
        cameraTurn = 0;
        cameraPitch = 0;
        cameraSegment = player.segment;
        // The camera sits 640 units behind the player; segments are 1024 units long, so a negative
        // offset borrows one segment and wraps past segment 0 to the last one.
        cameraOffset = player.segmentOffset - 640;
        cameraX = player.laneX;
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
        boostLevel = 1024;
        raceScore = 0;
        position = 0;
        distanceOffset = 0;
        crashed = false;
        cameraX = player.laneX;
        collected = 0;
        messageId = -1;
        decayTimer = 0;
        vehiclePending = mapReady;
        fuelLevel = 16384;
        carCount = 7;
        for (int car = 0; car < 7; car++) {
            // Limits are 30 for the first three cars and 20 for the rest, scaled by
            // difficulty/128; for example difficulty 256 gives 60 and 40. Both columns get the
            // same value before applySpeedLimits reads them.
            Car.racerSkill[car][1] = (car < 3 ? 30 : 20) * difficulty >> 7;
            Car.racerSkill[car][0] = Car.racerSkill[car][1];
        }
        Car.applySpeedLimits();
        // Mode 1 races the player alone, so position and HUD counts use one car.
        activeCarCount = gameMode == 1 ? 1 : carCount;
        // The per-mode overrides below set the laps, timeLimit and score the race starts with.
        initDustParticles();
        finishTime = 0L;
        totalLaps = 3;
        for (int i = 0; i < raceStats.length; i++) {
            raceStats[i] = 0;
        }
        if (gameMode == 1) {
            timeLimit = 20;
            totalLaps = 2;
        } else if (gameMode == 3) {
            raceScore = 30000;
            // Mode 3 starts with 30000 points and records them in raceStats[13], which must come
            // after raceStats is cleared above.
            raceStats[13] += 30000;
            boostLevel = 4096;
        }
        boostActive = false;
        launchRpm = 0;
        hudTimer = 0;
        hudRedrawStep = -1;
        hudNumber = -1;
        popupIndex = 0;
        for (int i = 0; i < 1; i++) {
            popupTimers[i] = 0;
        }
        bonusPoints = 0;
        bonusTimer = 0;
        bonusCount = 0;
        skyY = skyBaseY;
        hillsY = hillsBaseY;
        skyOffsetX = 0;
        hillsOffsetX = 0;
        Car.resetRivals();
        finishDistance = 0;
        messageTimer = 0;
        messageVisible = false;
        gapRatio = 0;
        // The HUD factors copy boostLevel only after the mode override, so mode 3 starts its HUD
        // at 4096.
        boostGauge = boostLevel;
        boostTrail = boostLevel;
        boostShown = boostLevel;
        prevBoostShown = 0;
        prevBoostTrail = 4096;
        displayedPosition = activeCarCount;
        throttle = 1024;
        cameraDistance = 0;
        Car.resetTrackObjects();
        resetShake();
        blinkCounter = 0;
        skyScroll = 0;
        pitchOffset = 0;
        Car.hitFlags = 0;
        Car.hitTimer = 0;
        targetHit = false;
    }


    private static void allocateBuffers() {
        selection = new int[10]; // 初始化选项数组
        dirty = new boolean[10]; // 初始化填充槽位数组
        stateStack = new int[10]; // 初始化标志位数组
        accepted = true; // 设置需要重绘标志
    }


    private static void enterState(int state) {
        // stateStack is not cleared, because resetting stackDepth to 0 already makes old entries
        // unreachable.
        for (int i = 0; i < 10; i++) {
            selection[i] = 0; // 重置选项
            dirty[i] = false; // 重置填充槽位
        }
        stackDepth = 0; // 重置状态栈深度
        currentState = state; // 设置当前状态
        accepted = true; // 设置需要重绘标志
    }


    private static void advanceRoute(int option) {
        int nextState;
        // Column option+3 of menuLayouts holds the next state; -1 means go back, so option 0 reads
        // column 3.
        if ((nextState = menuLayouts[currentState][option + 3]) == -1) {
            popState(); // 弹出状态
            return;
        }
        int entry = menuLayouts[nextState][0];
        // The caller's state is pushed before the switch so popState can return to it; the stack
        // has 10 slots, so more than 10 nested advances overrun stateStack.
        stateStack[stackDepth] = currentState; // 保存当前状态
        changeState(entry); // 应用状态
        currentState = nextState; // 更新当前状态
        stackDepth++; // 增加栈深度
    }


    private static void popState() {
        // Popping an empty stack does nothing and the current state is kept.
        if (stackDepth > 0) {
            stackDepth--; // 减少栈深度
            currentState = stateStack[stackDepth]; // 获取先前的状态
            accepted = true; // 设置需要重绘标志
            changeState(menuLayouts[currentState][0]); // 应用状态
        }
    }


    private static boolean handleMenu(int row, int count, int minusSlot, int plusSlot, boolean apply) {
        moveResult = 0; // 重置移动结果
        // While a redraw is pending, either confirm key (keys 5 or 13, negative meaning
        // pressed) takes priority and no left or right movement is applied.
        if (accepted && (keys[5] < 0 || keys[13] < 0)) {
            if (showBackKey) {
                try {
                    if (!RandomUtil.isPlaying(0)) {
                        RandomUtil.playSound(7, 0, 1);
                    }
                } catch (Exception ex) {
                }
            }
            return true;
        }
        if (keys[minusSlot] < 0) {
            moveResult = -1; // 设置移动结果为负
            // Going below 0 wraps to count-1 only when apply is true; otherwise the value stays at
            // 0 but the slot is still marked filled.
            if (selection[row] == 0) {
                if (apply) {
                    selection[row] = count - 1; // 更新选项
                }
            } else {
                selection[row] = selection[row] - 1; // 更新选项
            }
            dirty[row] = true; // 填充槽位
        }
        // If both keys are pressed together, the plus step runs after the minus step and
        // moveResult ends as 1.
        if (keys[plusSlot] < 0) {
            moveResult = 1; // 设置移动结果为正
            if (selection[row] == count - 1) {
                if (apply) {
                    selection[row] = 0; // 更新选项
                }
            } else {
                selection[row] = selection[row] + 1; // 更新选项
            }
            dirty[row] = true; // 填充槽位
        }
        return false;
    }


    private static boolean handleTabs(int row, int count, int minusSlot, int plusSlot) throws Exception {
        if (handleMenu(row, count, minusSlot, plusSlot, true)) {
            advanceRoute(0); // 推进路线
            return true;
        }
        // keys[14] acts as the back key and pops one state unless sound 0 is still playing.
        if (keys[14] < 0 && !RandomUtil.isPlaying(0)) {
            popState(); // 弹出状态
        }
        return false;
    }


    private static void drawSoftKeys(boolean left, boolean right) {
        if (left) {
            drawHint(menuLayouts[currentState][1], true);
        }
        if (right) {
            drawHint(menuLayouts[currentState][2], false);
        }
    }


    private static void drawHint(int index, boolean onRight) {
        // Index 10 means the lane has no banner.
        if (index == 10) {
            return;
        }
        int spriteFrame;
        int textX;
        int textAnchor;
        if (onRight) {
            spriteFrame = 54;
            textX = 238;
            textAnchor = 40;
        } else {
            spriteFrame = 53;
            textX = 1;
            textAnchor = 36;
        }
        sprites[36].draw(graphics, spriteFrame, 120, 298, 0);
        fonts[1].palette = 0;
        drawResourceText(index, 1, textX, 292, textAnchor);
    }


    private static void drawBackdrop(boolean withFooter) {
        graphics.setColor(0x000000);
        fillClippedRect(0x00, 0x00, 0xf0, 0x12a);
        graphics.drawImage(backgroundImage, 0x00, 0x00, 0x00);
        if (withFooter) {
            graphics.drawImage(frameImage, 0x00, 0x05, 0x00);
            graphics.drawImage(sideImage, backgroundImage.getWidth(), backgroundImage.getHeight(), 0x28);
            if (footerImage != null) {
                graphics.drawImage(footerImage, 0x78, 0x12a, 0x21);
            }
        }
    }


    private static void drawSkyline(int y) {
        graphics.setColor(0x000000);
        fillClippedRect(0x00, 0x00, 0xf0, 0x12a);
        graphics.drawImage(iconImage, 0x00, y, 0x00);
    }


    private static void drawMenuBackground() {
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
     * Toggles change only while a confirm key is pressed, and switching soundOn also refreshes
     * the sound level.
     */
    private static boolean toggleOption(int which) throws Exception {
        boolean changed = false;
        if (which == 0) {
            if (keys[5] >= 0 && keys[13] >= 0) {
                return changed;
            }
            soundOn = !soundOn;
            applySound();
        } else {
            if (which != 1 || keys[5] >= 0 && keys[13] >= 0) {
                return changed;
            }
            metric = !metric;
        }
        changed = true;
        return changed;
    }


    // 缓冲
    private static void beginBuffer() {
        // The on-screen Graphics is kept in savedScreen so endBuffer can put it back; a second
        // swap before restoring would lose it.
        savedScreen = graphics;
        graphics = bufferGraphics;
    }


    private static void endBuffer() {
        graphics = savedScreen;
        savedScreen = null;
    }


    private static void drawBuffer() {
        graphics.drawImage(bufferImage, 0, 0, 0);
    }


    private static void initMenuAnim(int count, boolean random) {
        slideTimer = 6144;
        lineCount = count;
        reverseDirection = RandomUtil.random(0, 2) == 0;
        selectedSlot = -1;
        int offset;
        if (random) {
            slideTimer = 6144;
            lineCount = count;
            reverseDirection = RandomUtil.random(0, 2) == 0;
            selectedSlot = RandomUtil.random(0, count);
            // Every slot is marked -1 first so the probe below can tell free slots from taken
            // ones; selectedSlot gets delay 0.
            for (int step = 0; step < count; step++) {
                slotDelays[step] = -1;
            }
            slotDelays[selectedSlot] = 0;
            // Each further slot takes a random start and probes forward with wraparound until it
            // finds a free slot, then gets delay 30*step. This always ends because exactly
            // count-step slots are still free.
            for (int step = 1; step < count; step++) {
                int candidate = RandomUtil.random(0, count);
                int found;
                while (true) {
                    found = candidate;
                    if (slotDelays[found] < 0) {
                        break;
                    }
                    candidate = (found + 1) % count;
                }
                slotDelays[found] = 0x1e * step;
            }
            offset = 0;
        } else {
            slideTimer = 0;
            lineCount = count;
            reverseDirection = true;
            selectedSlot = 0;
            for (int slot = 0; slot < count; slot++) {
                slotDelays[slot] = 0;
            }
            offset = 0x0f0;
        }
        slideOffset = offset;
    }


    private static void drawSlotMarker(int slot, int y) {
        if (slideTimer <= 0) {
            return;
        }
        // Each slot's marker trails the shared slide by its own delay; in reverse mode the x
        // position is mirrored across the 240 px width.
        int slideX = slideOffset - slotDelays[slot];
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
            width = slideOffset - slotDelays[slot];
            x = 0x0f0 - width;
        } else {
            x = 0;
            width = slideOffset - slotDelays[slot];
        }
        graphics.setClip(x, y, width, h);
    }


    private static boolean tickTransition(int ticks) {
        // The first tick after a non-random setup picks a slot and does not advance the slide yet.
        if (selectedSlot == -1) {
            selectedSlot = RandomUtil.random(0, lineCount);
            return false;
        }
        slideTimer -= ticks;
        // slideTimer is clamped at 0 so the slide ends exactly at full distance and reports
        // completion once.
        if (slideTimer <= 0) {
            slideTimer = 0;
        }
        // Slide distance is the screen width plus 30 px per line, eased linearly as slideTimer falls
        // from 6144 to 0. Example: with 3 lines and slideTimer at 3072, slideOffset is (240 + 90) *
        // 3072 / 6144 = 165.
        slideOffset = (0x0f0 + lineCount * 0x1e) * (6144 - slideTimer) / 6144;
        if (slideTimer == 0) {
            return true;
        }
        return false;
    }


    private static void drawNewBadge(int x, int y) {
        Car.drawFrame(sprites[36], 2, x, y, (int) (animTime & 0x1ffL), 512);
    }


    private static void drawArrow(int x, int y, boolean first, int frameOffset) {
        int frameIdx = first ? 0 : 1;
        int count = sprites[36].countOf(frameIdx);
        sprites[36].drawAnimFrame(graphics, frameIdx, frameCount % count, x, y, frameOffset);
    }


    private static void drawPointer(int x, int y, boolean first, int frameOffset) {
        int frameIdx = first ? 0 : 1;
        int count = sprites[37].countOf(frameIdx);
        sprites[37].drawAnimFrame(graphics, frameIdx, frameCount % count, x, y, frameOffset);
    }


    private static void drawProgressBar() {
        drawNumber(totalScore, 0x2f, 0, 0x02, 0x02, 0x10a, 0x14);
        fonts[1].palette = 0;
        int pct;
        // Score share is scaled to 0..90 against the last threshold, so it caps at 90 once
        // totalScore reaches 1000000; the lit rows among 24 add up to 10 more. Example: 500000
        // points and 12 lit rows give 45 + 5 = 50.
        if ((pct = (totalScore * 90) / LEVEL_SCORES[LEVEL_SCORES.length - 1]) > 90) {
            pct = 90;
        }
        int lit = 0;
        for (int row = 0; row < 24; row++) {
            if (medals[row] == 1) {
                lit++;
            }
        }
        int bar;
        // A zero bar is shown as 1 whenever level is positive, so any progress never reads as
        // empty.
        if ((bar = pct + (lit * 10) / 24) == 0 && level > 0) {
            bar = 1;
        }
        drawResourceText(0x1a, 1, 0xee - drawNumber(bar, 0x32, 0, 1, 0xee, 0x10a, 0x18), 0x10a, 0x18);
    }


    private static void drawCarPanel() {
        short[] stats = carStats[choices[0]];
        graphics.setColor(0x9c825d);
        sprites[36].draw(graphics, 0x12, 0x78, 0x58, 0x00);
        fillClippedRect(0x00, 0xd6, 0xf0, 0x2f);
        sprites[36].draw(graphics, 0x13, 0x78, 0x12a, 0x00);
        sprites[33].draw(graphics, 0x03, 0xf0, 0xab, 0x01);
        computeUpgradeBonus(previewBonus, previewSetup);
        computeUpgradeBonus(setupBonus, carSetup[choices[0]]);
        fonts[1].palette = 3;
        drawResourceText(0x91, 1, 1, 0xda, 0x14);
        drawResourceText(0x92, 1, 1, 0xe4, 0x14);
        drawResourceText(0x93, 1, 1, 0xee, 0x14);
        drawResourceText(0x94, 1, 1, 0xf8, 0x14);
        int startA = applyBonus(stats[0], 0, setupBonus);
        int startB = applyBonus(stats[1], 1, setupBonus);
        int startC = applyBonus(stats[2], 2, setupBonus);
        int startD = applyBonus(stats[3], 3, setupBonus);
        int endA = applyBonus(stats[0], 0, previewBonus);
        int endB = applyBonus(stats[1], 1, previewBonus);
        int endC = applyBonus(stats[2], 2, previewBonus);
        int endD = applyBonus(stats[3], 3, previewBonus);
        if (!metric) {
            // When metric is off the first figure is converted by 1000/1609 in integer math,
            // for example 160 becomes 99; both start and end are converted so their difference
            // stays consistent.
            startA = (startA * 1000) / 1609;
            endA = (endA * 1000) / 1609;
        }
        // The sign passed to setNumberPalette differs per row: rows A and D use end minus start,
        // rows B and C use start minus end.
        setNumberPalette(endA - startA);
        drawNumber(endA, -1, 0, 1, 0x46, 0xda, 0x18);
        setNumberPalette(startB - endB);
        drawNumber(endB, -1, 1, 1, 0x46, 0xe4, 0x18);
        setNumberPalette(startC - endC);
        drawNumber(endC, -1, 1, 1, 0x46, 0xee, 0x18);
        setNumberPalette(endD - startD);
        drawNumber(endD, -1, 0, 1, 0x46, 0xf8, 0x18);
        fonts[1].palette = 0;
        int rowX = 0x46 + (fonts[1].metrics[3] - 1);
        Sprite icon;
        (icon = sprites[36]).draw(graphics, metric ? 0x38 : 0x37, rowX, 0xda, 0x00);
        icon.draw(graphics, 0x39, rowX, 0xe4, 0x00);
        icon.draw(graphics, 0x39, rowX, 0xee, 0x00);
        icon.draw(graphics, 0x3a, rowX, 0xf8, 0x00);
    }


    private static void drawPartList(boolean wide) {
        // Drift decays toward zero by a fraction of frameDelta*3/4096, clamped to 0..4096, so a
        // large frame gap snaps it to zero in one step and a zero gap leaves it unchanged.
        drift += (Math.min(Math.max(frameDelta * 3, 0), 4096) * (0 - drift)) >> 12;
        // The extra one-pixel step lets drift reach exactly zero, since the shifted decay alone
        // can stall at small values.
        if (drift < 0) {
            drift = drift + 1;
        } else if (drift > 0) {
            drift = drift - 1;
        }
        int x = 0x78 + drift;
        int idx;
        // Walks leftward from the selected entry until the frame is more than 30 px off the left
        // edge; index 0x10 is drawn with frame 0x24 instead of an upgradePartTypes entry, and
        // indices wrap over 17 entries (0..0x10).
        for (int frame = ((idx = selection[0]) == 0x10 ? 0x24 : upgradePartTypes[idx]);
             x + sprites[36].offsetX(frame, 0) > -0x1e;
             frame = ((idx == 0x10 ? 0x24 : upgradePartTypes[idx]))) {
            sprites[36].draw(graphics, frame, x, 0x20, 0x00);
            if (idx != 0x10 && wide && newFlags[idx] != 0) {
                drawPartNewMarker(frame, x);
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
        if ((rightIdx = selection[0] + 1) > 0x10) {
            rightIdx -= 0x11;
        }
        for (int rightFrame = rightIdx == 0x10 ? 0x24 : upgradePartTypes[rightIdx];
             rightX + sprites[36].offsetX(rightFrame, 0) < 0x0f0;
             rightFrame = rightIdx == 0x10 ? 0x24 : upgradePartTypes[rightIdx]) {
            sprites[36].draw(graphics, rightFrame, rightX, 0x20, 0x00);
            if (rightIdx != 0x10 && wide && newFlags[rightIdx] != 0) {
                drawPartNewMarker(rightFrame, rightX);
            }
            rightX += 0x1e;
            if (++rightIdx > 0x10) {
                rightIdx -= 0x11;
            }
        }
        sprites[33].draw(graphics, 0x02, 0x0f0, 0xab, 0x01);
    }


    private static void drawPartNewMarker(int frame, int x) {
        drawNewMarker(x + sprites[36].offsetX(frame, 0), 0x96);
    }


    private static void drawNewMarker(int x, int y) {
        Car.drawFrame(sprites[36], 3, x, y, (int) (animTime & 0x1ffL), 512);
    }


    private static void drawSlotRow() {
        drawBuffer();
        for (int slot = 0; slot < listCount; slot++) {
            int x = 0x04 + slot * 0x39;
            int y = 0x18 + slot * 0x00;
            if (listItems[slot] >= 0) {
                sprites[36].drawAnimFrame(graphics, 5, frameCount & 1, x, y, 0x00);
                sprites[36].draw(graphics, 0x33, x, y, 0x00);
            } else if (newFlags[slot] != -1) {
                drawNewBadge(x + 0x1c, y);
            }
        }
    }


    private static void drawCar(int index, byte[] info, int x, int y, int flags) {
        try {
            Sprite sprite = sprites[carSpriteIds[index]];
            // Cars whose unlock level in CAR_INFO column 1 exceeds level are drawn in the locked
            // palette, index carColors[index].length, with no marker.
            int active = level >= CAR_INFO[index][1] ? 1 : 0;
            int anchorY = sprite.offsetY(0, 0) + y;
            int anchorX = (flags & 1) == 0
                    ? x + sprite.offsetX(0, 0)
                    : x - sprite.offsetX(0, 0);
            // Column 5 is the hint frame, -1 meaning none; an unlocked car shows palette info[2] on
            // the hint, a locked one the last hint palette.
            if (CAR_INFO[index][5] >= 0) {
                Sprite hint = sprites[9];
                int hintPalette;
                if (active != 0) {
                    hintPalette = info[2];
                } else {
                    hintPalette = hint.paletteCount - 1;
                }
                hint.palette = hintPalette;
                hint.draw(graphics, CAR_INFO[index][5], anchorX, anchorY, flags);
                sprite = sprites[carSpriteIds[index]];
            }
            if (active == 0) {
                sprite.palette = carColors[index].length;
                sprite.draw(graphics, 0x00, x, y, flags);
                return;
            }
            sprite.palette = info[0];
            sprite.draw(graphics, 0x00, x, y, flags);
            // info[1] is stored one-based, and 0 means no inner marker.
            if (info[1] == 0) {
                return;
            }
            Sprite marker;
            (marker = sprites[carInnerSpriteIds[index]]).palette = info[1] - 1;
            marker.draw(graphics, 0x08, anchorX, anchorY, flags);
        } catch (Exception ex) {
        }
    }


    private static boolean isDragging() {
        return false;
    }


    private static void clearSpriteCache(int index) {
        Sprite sprite;
        if ((sprite = sprites[carSpriteIds[index]]).moduleImages == null) {
            return;
        }
        // The loop includes index carColors[index].length because the locked frame sits one past
        // the colour frames.
        for (int slot = 0; slot <= carColors[index].length; slot++) {
            if (sprite.moduleImages[slot] != null) {
                sprite.moduleImages[slot][0] = null;
            }
        }
    }


    private static void spawnParticles(int from, int to, int spawnTime) {
        nextBubble = 0;
        bubbleSpawnTimer = 0;
        bubbleSpawnTime = spawnTime;
        rampFrom = from;
        rampTo = to;
        // The rise per tick is the ramp span in 12-bit fixed point spread over 20480 units, which
        // is 5 times 4096.
        bubbleRise = (rampTo - rampFrom << 12) / 20480;
        for (int row = 0; row < 0x1a; row++) {
            bubbleY[row] = rampTo;
        }
    }


    private static void initTrail() {
        frameIndex = 0;

        letterRect = new int[4];
        trailCount = 7;
        sprites[38].getFrameRect(letterRect, CAR_INFO[frameIndex][4], 0, 0, 0);
        // The trail starts one letter width to the left, so the first letter enters from off
        // screen.
        trailX = letterRect[0] - letterRect[2];
    }


    private static void updateBubbles(int ticks) {
        if (bubbleSpawnTime > 0) {
            bubbleSpawnTimer -= ticks;
            bubbleSpawnTime -= ticks;
            // A slot is reused only once its bubble has passed rampTo, so a live bubble is never
            // restarted; if the next slot is still live, the countdown stays expired and the spawn
            // is retried on later calls.
            if (bubbleSpawnTimer <= 0 && bubbleY[nextBubble] >= rampTo) {
                bubbleX[nextBubble] = RandomUtil.random(0, 240);
                bubbleY[nextBubble] = rampFrom;
                bubbleAge[nextBubble] = 0;
                bubbleSpawnTimer = 819;
                // Slots are taken round-robin over the 26 bubbles.
                nextBubble = (nextBubble + 1) % 26;
            }
        }

        for (int i = 0; i < 26; ++i) {
            if (bubbleY[i] < rampTo) {
                bubbleAge[i] += ticks;
                if (bubbleAge[i] > bubbleLife[i]) {
                    bubbleX[i] += bubbleDrift[i];
                    // At the end of each life the bubble banks its drift and rise, so the next
                    // life starts from the spot where drawing left it instead of snapping back.
                    bubbleY[i] += bubbleRise * bubbleLife[i] >> 12;
                    bubbleLife[i] = RandomUtil.random(4096, 12288);
                    bubbleAge[i] = 0;
                    bubbleDrift[i] = RandomUtil.random(24, 120);
                    // Clearing the low bit keeps the drift even, as for a random 51 becoming 50.
                    bubbleDrift[i] &= -2;
                    bubbleSway[i] = RandomUtil.random(19, 42);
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
                int x = bubbleX[i] + ((4096 - RandomUtil.sinTable[t & 2047] >> 1) * bubbleDrift[i] >> 12);
                int y = bubbleY[i] + (RandomUtil.sinTable[512 - t & 2047] * Math.abs(bubbleSway[i]) >> 12)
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


    private static void advanceTrail(int ticks) {
        // Steps larger than 819 ticks (about 0.2 in 12-bit units) are dropped whole, so a long
        // stall does not throw the trail forward.
        if (ticks > 819) {
            return;
        }
        // The trail moves 30 pixels per 4096 ticks; a step of 819 moves it 5 pixels.
        trailX += 30 * ticks >> 12;
        if (trailX > 10) {
            frameIndex--;
            if (frameIndex < 0) {
                // Frames are used cyclically over the 7 rows of CAR_INFO.
                frameIndex += 7;
            }
            sprites[38].getFrameRect(letterRect, CAR_INFO[frameIndex][4], 0, 0, 0);
            // Shifting back by the new letter's width plus the 10-pixel gap puts that letter at
            // the left edge, keeping the others where they were.
            trailX -= letterRect[2] - letterRect[0] + 10;
            if (trailCount < 7) {
                ++trailCount;
            }
        }
    }


    private static void drawTrail() {
        int currentFrameIndex = frameIndex;
        // Letters are drawn only until they pass the right edge at 240.
        for (int dx = trailX, i = trailCount; i > 0 && dx < 240; --i) {
            int fi = CAR_INFO[currentFrameIndex][4];
            sprites[38].getFrameRect(letterRect, fi, 0, 0, 0);
            sprites[38].draw(graphics, fi, dx - letterRect[0], 266, 0);
            dx += letterRect[2] - letterRect[0] + 10;
            currentFrameIndex = (currentFrameIndex + 1) % 7;
        }
    }


    private static boolean handleConfirm(int id) {
        boolean keyClaimed = true;

        // The full menu backdrop is drawn once into the back buffer after a key press; later
        // frames only redraw the cursor and the trail over it.
        if (stateEntered) {
            selection[id] = 0;
            stateEntered = false;
            beginBuffer();
            setClipRect(0, 0, 240, 298);
            setCursor(110, 158 + selection[id] * 24);
            drawBackdrop(true);

            drawResourceText(110, 0, 65, 95, 6);
            drawResourceText(108, 0, 110, 158, 6);
            drawResourceText(109, 0, 110, 182, 6);

            drawHint(113, false);
            drawHint(115, true);

            endBuffer();
            setClipRect(0, 0, 240, 298);
        }

        setLastCursor(110, 158 + selection[id] * 24);
        drawBuffer();
        drawPointer(cursorX, cursorY, true, 0);
        advanceTrail(frameDelta);
        drawTrail();

        // A negative value in keys[14] locks the selection to the first option and claims
        // the key.
        if (keys[14] < 0) {
            selection[id] = 0;
            keyClaimed = true;
        } else {
            keyClaimed = handleMenu(id, 2, 1, 2, true);
        }
        return keyClaimed;
    }


    private static void loadCommonSprites() throws Exception {
        // A negative setting falls back to the first DRIVER_INFO row.
        int i = DRIVER_INFO[choices[4] >= 0 ? choices[4] : 0][0];
        driverSprite = (sprites != null && sprites[i] != null) ? sprites[i] : loadSprite(i, true, 0, -1);
    }


    private static void drawLoadingScreen() {
        setClipRect(0, 0, 240, 298);
        graphics.setColor(0);
        fillClippedRect(0, 0, 240, 298);
        driverSprite.draw(graphics, 0, 0, 198, 0);
        if (helpText != null) {
            fonts[1].palette = 0;
            drawMultilineText(helpText, 1, 238, 149, 10);
        }
        drawLoadingBarFrame(120, 70);
    }


    private static void drawRaceLoadingScreen() {
        setClipRect(0, 0, 240, 298);
        drawBackdrop(false);
        driverSprite.draw(graphics, 0, 0, 198, 0);
        fonts[1].palette = 0;
        drawMultilineText(raceIntro, 1, 238, 149, 10);
        drawLoadingBarFrame(120, 70);
    }


    private static void drawLoadingBarFrame(int x, int y) {
        x -= 50;
        y--;
        graphics.setColor(0);
        graphics.drawRect(x - 1, y - 1, 101, 3);
        graphics.setColor(4737096);
        fillClippedRect(x, y, 100, 2);
        fonts[0].palette = 0;
        drawText(labelBytes, 0, x + 50, y - 1 - 2, 33);
    }


    private static void drawLoadingBar(int x, int y, int itemsDone, int totalItems) {
        x -= 50;
        y--;
        if (itemsDone > 0) {
            graphics.setColor(16711680);
            // The width is a share of 100 pixels; 3 of 12 items gives 25. totalItems must not be
            // zero.
            fillClippedRect(x, y, itemsDone * 100 / totalItems, 2);
        }
    }


    private static void loadHelpText() {
        helpText = wrapText(RandomUtil.getText(RandomUtil.random(83, 89)), 1, 170);
    }


    private static void showAchievement(int textId, int ticks) {
        if (stateEntered) {
            if (freshEntry) {
                spawnParticles(0, 298, 81920);
            }

            beginBuffer();
            setClipRect(0, 0, 240, 298);
            drawBackdrop(true);
            fonts[1].palette = 0;
            drawMultilineText(wrapText(RandomUtil.getText(textId), 1, 210), 1, 99, 149, 3);
            endBuffer();
            stateEntered = false;
        }

        setClipRect(0, 0, 240, 298);
        drawBuffer();
        // The prompt blinks on for half of every 512-tick cycle.
        if (subState == 0 && (animTime & 511L) <= 255L) {
            fonts[1].palette = 0;
            drawResourceText(0, 1, 99, 283, 33);
        }
        drawBubbles();
        if (subState == 0) {
            updateBubbles(ticks);
        }
        // subState moves 0 to 1 on a key press and 1 to 2 after the save record is synced; in 2
        // the next call leaves the screen.
        if (subState == 0) {
            if (!anyKeyPressed()) {
                return;
            }
            subState = 1;
        } else if (subState == 1) {
            syncSaveData(true);
            subState = 2;
        } else {
            changeState(quickRace ? 15 : 20);
        }
    }


    private static void saveOptions() {
        metric = language != 0;
    }


    private static void updateState() throws Exception
    {
        // frameDelta is elapsed time in 4.12 fixed point, where 4096 is one second. For example,
        // 40 ms gives (40 << 12) / 1000 = 163. The first frame after entering a state uses 204,
        // about 50 ms, so a long load does not count as one huge step.
        frameDelta = resumedThisFrame ? 204 : (elapsedMs << 12) / 1000;

        // interrupted while racing: stop the sound and open the pause menu
        if (curState >= 42 && (resumedThisFrame || keys[13] < 0))
        {
            // Stopping the sound may throw on some handsets. The pause must still happen, so the
            // failure is swallowed.
            try
            {
                RandomUtil.stopSound(0);
            }
            catch (Exception ignored) { }
            returnState = curState;
            changeState(38);
            clearKeys();
        }

        switch (curState)
        {
            case 0:
                // Exit runs over several frames: clear the screen, save the record, then wait for
                // channel 0 to go silent before leaving.
                if (subState == 0)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 298);
                    if (RandomUtil.soundState[0] < 7)
                        RandomUtil.initSound();
                    subState++;
                    return;
                }
                if (subState == 1)
                {
                    syncSaveData(true);
                    subState++;
                    return;
                }
                if (subState == 2)
                {
                    if (!RandomUtil.isPlaying(0))
                    {
                        subState++;
                        return;
                    }
                    break;
                }
                if (!running)
                {
                    exitToSystem = true;
                    changeState(-1);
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
                    initGame();
                    RandomUtil.openPack("/4");
                    Image logo = RandomUtil.loadImage(0);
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
                    changeState(2);
                }
                subState++;
                return;

            case 2:
            {
                if (resumedThisFrame)
                {
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 298);
                }
                if (subState == 0)
                {
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 298);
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
                    if (resumedThisFrame)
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
                        introImage = RandomUtil.loadImage(1);
                        RandomUtil.closePack();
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
                setClipRect(0, 0, 240, 298);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 298);
                graphics.drawImage(introImage, drawX, drawY, 20);
                // One load step runs per frame so the intro image stays on screen and the device
                // can repaint between the slow loads. Packs are opened and closed in pairs across
                // steps. The order matters: fonts and sprites read from pack "/5", which is opened
                // in step 8 and closed in step 12.
                switch (loadStep)
                {
                    case 1:
                        Portal.init(GloftASP3.midlet);
                        shortMenu = !Portal.extraMenuEnabled;
                        syncSaveData(false);
                        break;
                    case 2:
                        RandomUtil.openPack("/1");
                        break;
                    case 3:
                        RandomUtil.loadSineTable(0, -1, -1);
                        break;
                    case 4:
                        loadHuffTables();
                        RandomUtil.closePack();
                        break;
                    case 5:
                        RandomUtil.openPack("/3");
                        break;
                    case 6:
                        RandomUtil.loadStrings(2);
                        RandomUtil.closePack();
                        break;
                    case 7:
                        bufferImage = Image.createImage(240, 298);
                        bufferGraphics = bufferImage.getGraphics();
                        break;
                    case 8:
                        RandomUtil.openPack("/5");
                        break;
                    case 9:
                        loadFont(0, 1);
                        fonts[1].buildModuleImages(0, 0, -1, -1);
                        fonts[1].finishLoading();
                        break;
                    case 10:
                        loadFont(1, 0);
                        fonts[0].buildModuleImages(0, 0, -1, -1);
                        fonts[0].finishLoading();
                        break;
                    case 11:
                        loadCommonSprites();
                        break;
                    case 12:
                        loadSpriteSlot(37, true);
                        RandomUtil.closePack();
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
                    // A stored language outside 0..5 is treated as unset and is looked up again
                    // from the locale prefix.
                    if (language >= 6)
                        language = -1;
                    if (language == -1)
                    {
                        String locale = "CS";
                        String prefix = locale.substring(0, 2).toUpperCase();
                        if (prefix.compareTo("EN") == 0)
                            language = 0;
                        if (prefix.compareTo("FR") == 0)
                            language = 3;
                        if (prefix.compareTo("IT") == 0)
                            language = 4;
                        if (prefix.compareTo("DE") == 0)
                            language = 1;
                        if (prefix.compareTo("ES") == 0)
                            language = 2;
                        if (prefix.compareTo("BR") == 0 || prefix.compareTo("PT") == 0)
                            language = 5;
                        if (language != -1)
                            saveOptions();
                    }
                    int loadingState;
                    int targetState;
                    // If no language could be chosen, the language screen (state 9) runs before
                    // anything else. Otherwise the text for the chosen language loads straight
                    // away. The splash flag decides whether the splash (state 12) or the sound
                    // question (state 13) comes next.
                    if (language == -1)
                    {
                        language = 0;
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
                        labelBytes = RandomUtil.getText(24 + language);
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
                    enterStateWith(loadingState, targetState);
                    introImage = null;
                    return;
                }
                break;
            }

            case 3:
                loadCommonSprites();
                releaseMenuImages();
                backgroundImage = null;
                changeState(4);
                return;

            case 4:
            {
                Portal.init(GloftASP3.midlet);
                String loadingText = null;
                int textIndex = -1;
                if (language == 0)
                {
                    loadingText = "LOADING.....";
                    textIndex = 0;
                }
                else if (language == 1)
                {
                    loadingText = "LADT..... ";
                    textIndex = 1;
                }
                else if (language == 3)
                {
                    loadingText = "CHARGEMENT.....";
                    textIndex = 2;
                }
                else if (language == 4)
                {
                    loadingText = "CARICAMENTO..... ";
                    textIndex = 3;
                }
                else if (language == 2)
                {
                    loadingText = "CARGANDO.....";
                    textIndex = 4;
                }
                else if (language == 5)
                {
                    loadingText = "CARREGANDO..... ";
                    textIndex = 5;
                }
                if (loadingText != null)
                    Portal.showLoading(loadingText, textIndex);
                changeState(6);
                return;
            }

            // The first frame only draws the loading screen. The work happens on the next frame,
            // so the screen is visible during it.
            case 5:
                drawLoadingScreen();
                if (subState == 1)
                {
                    System.gc();
                    enterStateWith(10, 15);
                    playMenuMusic = true;
                    return;
                }
                subState = 1;
                return;

            case 6:
            {
                showNewBadge = false;
                syncSaveData(true);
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
                        GloftASP3.midlet.platformRequest(Portal.linkUrl);
                        changeState(-1);
                        GloftASP3.midlet.destroyApp(true);
                        return;
                    }
                }
                else if (keys[14] < 0)
                    eventId = 26;
                int pendingId;
                if ((pendingId = Portal.pendingEvent()) != 0)
                    eventId = pendingId;
                if (Portal.handleEvent(eventId))
                {
                    changeState(5);
                    return;
                }
                Portal.paint(graphics);
                // The state is set back to 6 directly rather than through changeState, so the
                // state-entry flags are not reset on every frame.
                curState = 6;
                break;
            }

            case 8:
                // Entering state 8 frees the sounds and the back buffer. The buffer is then
                // rebuilt one substate per frame, with a bar drawn after each step.
                if (resumedThisFrame)
                {
                    RandomUtil.releaseSounds();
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
                    RandomUtil.openPack("/3");
                    RandomUtil.loadStrings(2);
                    RandomUtil.closePack();
                    subState++;
                }
                else if (subState == 3)
                {
                    enterStateWith(9, 17);
                }
                drawLoadingBar(120, 70, subState, 4);
                return;

            case 9:
                if (stateEntered)
                {
                    beginBuffer();
                    setClipRect(0, 0, 240, 298);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 298);
                    for (int item = 0; item < 6; item++)
                        drawResourceText(18 + item, 0, 92, 117 + 18 * item, 6);
                    endBuffer();
                    stateEntered = false;
                    accepted = false;
                    if (freshEntry)
                        savedLanguage = language;
                }
                // The language list rows are 18 px apart from y = 117, so the pointer follows
                // language.
                setCursor(92, 117 + 18 * language);
                drawBuffer();
                drawResourceText(0 + language, 0, 120, 50, 17);
                drawResourceText(6 + language, 0, 0, 297, 36);
                if (prevState != 2)
                    drawResourceText(12 + language, 0, 239, 297, 40);
                drawPointer(cursorX, cursorY, true, 0);
                if (keys[1] < 0)
                {
                    // Up and down wrap the six languages both ways. For example, up from 0 gives
                    // 5.
                    language--;
                    if (language < 0)
                        language += 6;
                }
                if (keys[2] < 0)
                {
                    language++;
                    if (language >= 6)
                        language -= 6;
                }
                // Back restores the language held on entry. It is not offered on the first run
                // (prevState 2), where a choice is required.
                if (prevState != 2 && keys[14] < 0)
                {
                    language = savedLanguage;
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
                    labelBytes = RandomUtil.getText(24 + language);
                    RandomUtil.releaseSounds();
                    bufferImage = null;
                    bufferGraphics = null;
                    enterStateWith(10, nextState);
                    return;
                }
                break;

            case 10:
                if (resumedThisFrame)
                {
                    loadPhase = 0;
                    RandomUtil.closePack();
                    loadHelpText();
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
                        setClipRect(0, 0, 240, 298);
                        graphics.setColor(0);
                        fillClippedRect(0, 0, 240, 298);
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
                        RandomUtil.openPack("/5");
                        loadCommonSprites();
                        RandomUtil.closePack();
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
                            RandomUtil.playSound(1, 0, 1);
                        if (nextState != 13 && nextState != 12)
                            showBackKey = true;
                        clearKeys();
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
                    loadHelpText();
                    enterNextState();
                    return;
                }
                if (!RandomUtil.isPlaying(0))
                {
                    subState++;
                    return;
                }
                break;

            case 12:
                graphics.setColor(0);
                graphics.setClip(0, 0, 240, 298);
                graphics.fillRect(0, 0, 240, 298);
                drawMultilineText(wrapText(RandomUtil.getText(60), 0, 220), 0, 120, 149, 3);
                // splashTimer grows by 5 each frame. With splashDuration 100 the splash lasts
                // about 21 frames, whatever the frame rate.
                if (splashTimer > splashDuration)
                {
                    subState++;
                    changeState(13);
                    splashTimer = 0;
                    showSplash = false;
                    syncSaveData(true);
                }
                splashTimer += 5;
                return;

            case 13:
                if (stateEntered)
                {
                    selection[0] = 0;
                    setCursor(80, 149 + selection[0] * 20);
                }
                setClipRect(0, 0, 240, 298);
                graphics.setColor(0);
                fillClippedRect(0, 0, 240, 298);
                fonts[0].palette = 0;
                drawMultilineText(wrapText(RandomUtil.getText(111), 0, 120), 0, 120, 69, 3);
                for (int item = 0; item < 2; item++)
                {
                    int rowY = 149 + item * 20;
                    drawResourceText(108 + item, 0, 110, rowY, 6);
                    if (item == selection[0])
                        setLastCursor(110, rowY);
                }
                drawHint(113, false);
                drawPointer(cursorX, cursorY, true, 0);
                stateEntered = false;
                dirty[0] = false;
                if (handleMenu(0, 2, 1, 2, true))
                {
                    // Menu row 1 means sound on and row 0 means off.
                    soundOn = selection[0] == 1;
                    applySound();
                    RandomUtil.playSound(0, 0, 1);
                    showBackKey = true;
                    changeState(14);
                    return;
                }
                break;

            case 14:
                if (stateEntered)
                    stateEntered = false;
                if (subState == 0)
                {
                    setClipRect(0, 0, 240, 298);
                    graphics.drawImage(bufferImage, 0, 0, 0);
                    graphics.drawImage(frameImage, 0, 5, 0);
                    graphics.drawImage(sideImage, backgroundImage.getWidth(), backgroundImage.getHeight(), 40);
                    graphics.drawImage(footerImage, 120, 298, 33);
                    // Bit 8 of animTime toggles about every 256 ms. This makes the prompt blink.
                    if ((animTime & 0x1ffL) <= 255L)
                        drawResourceText(0, 0, 120, 283, 33);
                    if (anyKeyPressed())
                    {
                        // 1228 units is about 0.3 s of fade.
                        fadeTimer = 1228;
                        subState++;
                    }
                }
                else if (fadeTimer <= 0)
                {
                    changeState(15);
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
                    drawResourceText(122, 0, 5, noticeTop + 3 + noticeOffset + 15, 36);
                    return;
                }
                break;

            case 15:
            {
                if (playMenuMusic)
                {
                    RandomUtil.playSound(0, 0, 1);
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
                        enterState(shortMenu ? 0 : 14);
                    setCursor(0, 0 + selection[0] * 24);
                    stateEntered = false;
                    initMenuAnim(menu.length, returning);
                    subState = 0;
                    returning = false;
                    beginBuffer();
                    setClipRect(0, 0, 240, 298);
                    drawBackdrop(true);
                    endBuffer();
                }
                setClipRect(0, 0, 240, 298);
                if (subState == 0)
                {
                    beginBuffer();
                    // A frameDelta of a full second or more skips completing the intro animation
                    // that frame, so a stalled frame cannot jump it to the end.
                    if (frameDelta < 4096 && tickTransition(frameDelta))
                    {
                        setClipRect(0, 0, 240, 298);
                        drawSoftKeys(true, true);
                        subState++;
                    }
                    fonts[0].palette = 0;
                    for (int item = 0; item < menu.length; item++)
                    {
                        clipSlot(item, 95 + item * 24 - 12, 24);
                        // Menu item 8 is drawn with the highlight palette, and its position is
                        // kept for the badge.
                        fonts[0].palette = menu[item] == 8 ? 1 : 0;
                        drawResourceText(menu[item], 0, 25, 95 + item * 24, 6);
                        if (menu[item] == 8)
                        {
                            badgeX = 25 + Sprite.textWidth + 11;
                            badgeY = 95 + item * 24;
                        }
                    }
                    endBuffer();
                    drawBuffer();
                    for (int item = 0; item < menu.length; item++)
                        drawSlotMarker(item, 95 + item * 24);
                    dirty[0] = true;
                }
                if (subState == 1)
                {
                    setLastCursor(25, 95 + selection[0] * 24);
                    drawBuffer();
                    drawPointer(cursorX, cursorY, true, 0);
                    if (showNewBadge && !shortMenu)
                        drawNewBadge(badgeX, badgeY);
                    advanceTrail(frameDelta);
                    drawTrail();
                    if (handleMenu(0, menu.length, 1, 2, true))
                        advanceRoute(selection[0]);
                }
                dirty[0] = false;
                return;
            }

            case 16:
                if (handleConfirm(1))
                {
                    advanceRoute(selection[1]);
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
                                enterState(0);
                                menuItem = 2;
                            }
                            else
                            {
                                enterState(14);
                                menuItem = 3;
                            }
                            advanceRoute(menuItem);
                            selection[1] = 2;
                        }
                        returning = false;
                        setCursor(50, 140 + selection[1] * 18);
                        listCount = (byte) OPTIONS_MENU.length;
                        beginBuffer();
                        setClipRect(0, 0, 240, 298);
                        drawBackdrop(true);
                        fonts[0].palette = 0;
                        drawResourceText(5, 0, 50, 115, 6);
                        for (int item = 0; item < listCount; item++)
                        {
                            drawResourceText(OPTIONS_MENU[item], 0, 50, 140 + item * 18, 6);
                            // These widths put each value text right after its label.
                            labelWidths[item] = Sprite.textWidth;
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
                        drawText(RandomUtil.getText(valueText), 0, 50 + labelWidths[item], 140 + item * 18, 6);
                }
                setLastCursor(50, 140 + selection[1] * 18);
                drawPointer(cursorX, cursorY, true, 0);
                advanceTrail(frameDelta);
                drawTrail();
                // toggleOption changes sound or units when the cursor is on row 0 or 1, and
                // reports whether anything changed.
                dirty[1] = toggleOption(selection[1]);
                if (handleMenu(1, listCount, 1, 2, true))
                {
                    if (selection[1] == 2)
                    {
                        // Leaving for the language screen stops the menu music and frees the menu
                        // images before the reload.
                        if (RandomUtil.soundState[0] == 0)
                            RandomUtil.stopSound(0);
                        loadCommonSprites();
                        releaseMenuImages();
                        backgroundImage = null;
                        enterStateWith(11, 8);
                    }
                    else if (selection[1] == 3)
                    {
                        changeState(28);
                    }
                }
                if (keys[14] < 0)
                {
                    popState();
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
                    setClipRect(0, 0, 240, 298);
                    accepted = false;
                }
                if (dirty[0])
                {
                    beginBuffer();
                    setClipRect(0, 0, 240, 298);
                    drawBackdrop(false);
                    sprites[36].draw(graphics, 0, 120, 0, 0);
                    sprites[36].draw(graphics, 1, 120, 298, 0);
                    fonts[0].palette = 1;
                    drawResourceText(6, 0, 2, 3, 20);
                    if (selection[0] == 0)
                        drawResourceText(120, 0, 120, 37, 3);
                    // Help pages 1 to 4 share one heading and page 0 has its own.
                    if (selection[0] > 0 && selection[0] < 5)
                        drawResourceText(121, 0, 120, 37, 3);
                    fonts[0].palette = 0;
                    drawSoftKeys(true, true);
                    drawMultilineText(wrapText(RandomUtil.getText(HELP_PAGES[selection[0]]), 0, 200), 0, 120, 149, 3);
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
                    popState();
                    return;
                }
                break;

            case 19:
            {
                if (stateEntered)
                {
                    setClipRect(0, 0, 240, 298);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 298);
                    sprites[36].draw(graphics, 0, 120, 0, 0);
                    sprites[36].draw(graphics, 1, 120, 298, 0);
                    fonts[0].palette = 1;
                    drawResourceText(7, 0, 2, 3, 20);
                    drawSoftKeys(true, true);
                    stateEntered = false;
                    if (freshEntry)
                    {
                        beginBuffer();
                        setClipRect(0, 0, 240, 298);
                        graphics.setColor(0);
                        fillClippedRect(0, 0, 240, 298);
                        endBuffer();
                        scrollPos = -1;
                        creditsPage = 297;
                        creditsPos = 0;
                        creditsText = RandomUtil.getText(creditsPage);
                        String version;
                        if ((version = GloftASP3.midlet.getAppProperty("MIDlet-Version")) == null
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
                            byte[] page = RandomUtil.getText(creditsPage);
                            if (creditsPage == 298)
                                page = concatBytes(page, versionText);
                            creditsText = page;
                            creditsPos = 0;
                        }
                    }
                    beginBuffer();
                    int rowY = row * 12;
                    fillClippedRect(0, rowY, 240, 12);
                    if (creditsPage <= 396)
                    {
                        int lineStart;
                        // Leading spaces are skipped so every credits line starts flush.
                        for (lineStart = creditsPos; lineStart < creditsText.length && creditsText[lineStart] == 32; lineStart++) { }
                        creditsPos = findLineEnd(creditsText, 1, lineStart, 220);
                        Sprite.textStart = lineStart;
                        Sprite.textEnd = creditsPos;
                        drawText(creditsText, 1, 120, rowY + fonts[1].metrics[1] - 2, 17);
                        Sprite.textStart = -1;
                        Sprite.textEnd = -1;
                        creditsPos++;
                    }
                    endBuffer();
                }
                scrollPos = newScroll;
                // The visible window is y = 20 to 260. It is drawn in two parts, the older rows
                // above and the newest below, because the buffer wraps.
                if (newScroll < 240)
                {
                    setClipRect(0, 20, 240, 240 - newScroll);
                    graphics.drawImage(bufferImage, 0, 20 - newScroll - 48, 0);
                }
                int visible = Math.min(newScroll, 240);
                setClipRect(0, 260 - visible, 240, visible);
                graphics.drawImage(bufferImage, 0, 260 - newScroll, 0);
                // The credits end on back or after page 421. Only pages up to 396 are read, so the
                // rest are blank rows.
                if (creditsPage <= 421 && keys[14] >= 0)
                    break;
                versionText = null;
                popState();
                return;
            }

            case 20:
                if (stateEntered || dirty[0])
                {
                    if (freshEntry)
                    {
                        if (prevState != 15 && returnToTracks)
                        {
                            enterState(shortMenu ? 0 : 14);
                            advanceRoute(1);
                            returnToTracks = false;
                        }
                        selection[0] = choices[1];
                    }
                    if (stateEntered)
                    {
                        quickRace = false;
                        returning = false;
                        stateEntered = false;
                        setCursor(TRACK_INFO[selection[0]][4] + 120, TRACK_INFO[selection[0]][5] + 0);
                    }
                    beginBuffer();
                    fonts[0].palette = 0;
                    drawMenuBackground();
                    fonts[0].palette = 1;
                    drawResourceText(27, 0, 2, 3, 20);
                    fonts[0].palette = 0;
                    drawResourceText(TRACK_INFO[selection[0]][1], 0, 160, 145, 3);
                    // Each race row is indexed [mode, ?, required level, distance, ?, ?, gold,
                    // silver, bronze]. The first race of a track gives that track's unlock level.
                    int requiredLevel = races[selection[0]][0][2];
                    boolean unlocked;
                    if (level >= requiredLevel)
                    {
                        fonts[1].palette = 3;
                        drawResourceText(170, 1, 95, 190, 20);
                        drawResourceText(171, 1, 95, 215, 20);
                        fonts[1].palette = 0;
                        drawResourceText(TRACK_INFO[selection[0]][3], 1, 215, 199, 24);
                        drawResourceText(TRACK_INFO[selection[0]][2], 1, 215, 224, 24);
                        unlocked = true;
                    }
                    else
                    {
                        sprites[38].draw(graphics, 10, 153, 162, 0);
                        drawResourceText(38, 1, 164, 219, 17);
                        drawNumber(LEVEL_SCORES[requiredLevel], 47, 0, 2, 164, 229, 17);
                        unlocked = false;
                    }
                    accepted = unlocked;
                    drawProgressBar();
                    drawSoftKeys(true, level >= requiredLevel);
                    dirty[0] = false;
                    setLastCursor(TRACK_INFO[selection[0]][4] + 120, TRACK_INFO[selection[0]][5] + 0 + 5);
                    listCount = 0;
                    Sprite map = sprites[36];
                    map.draw(graphics, 2, 120, 0, 0);
                    for (int track = 0; track < 6; track++)
                    {
                        int markerX = 120 + TRACK_INFO[track][4];
                        int markerY = 0 + TRACK_INFO[track][5];
                        if (level >= races[track][0][2])
                        {
                            map.draw(graphics, 5, markerX, markerY, 0);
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
                            map.draw(graphics, 4, markerX, markerY, 0);
                        }
                    }
                    endBuffer();
                }
                drawBuffer();
                for (int item = 0; item < listCount; item++)
                {
                    int markerX = 120 + TRACK_INFO[listItems[item]][4];
                    int markerY = 0 + TRACK_INFO[listItems[item]][5];
                    Car.drawFrame(sprites[36], 4, markerX, markerY, (int) (animTime & 0x1ffL), 512);
                }
                drawPointer(cursorX, cursorY, false, 0);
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
                        setCursor(32 + 57 * selection[0], 69 + 0 * selection[0]);
                    }
                    beginBuffer();
                    drawMenuBackground();
                    fonts[0].palette = 1;
                    drawResourceText(28, 0, 2, 3, 20);
                    fonts[0].palette = 0;
                    drawResourceText(TRACK_INFO[choices[1]][1], 0, 160, 120, 3);
                    setLastCursor(32 + 57 * selection[0], 69 + 0 * selection[0] - 2);
                    fonts[1].palette = 0;
                    if (races[choices[1]][selection[0]] != null)
                    {
                        int raceMode = races[choices[1]][selection[0]][0];
                        drawResourceText(MODE_INFO[raceMode][0], 1, 160, 98, 3);
                        boolean unlocked;
                        if (level >= races[choices[1]][selection[0]][2])
                        {
                            if (metric)
                                drawNumber(races[choices[1]][selection[0]][3], 52, 0, 1, 160, 180, 17);
                            else
                                drawNumber(races[choices[1]][selection[0]][3] * 1000 / 914, 53, 0, 1, 160, 180, 17);
                            drawResourceText(37, 1, 160, 224, 17);
                            // Medals and best scores use four slots per track, so 6 tracks give 24
                            // slots.
                            int scoreSlot = choices[1] * 4 + selection[0];
                            drawNumber(bestScores[scoreSlot], 47, 0, 2, 160, 242, 17);
                            int medalSlot = choices[1] * 4 + selection[0];
                            if (medals[medalSlot] != 0)
                                sprites[36].draw(graphics, 8 + medals[medalSlot] - 1, 120, 298, 0);
                            unlocked = true;
                        }
                        else
                        {
                            drawResourceText(38, 1, 160, 166, 17);
                            drawNumber(LEVEL_SCORES[races[choices[1]][selection[0]][2]], 47, 0, 2, 160, 184, 17);
                            sprites[38].draw(graphics, 10, 153, 199, 0);
                            unlocked = false;
                        }
                        accepted = unlocked;
                    }
                    drawProgressBar();
                    drawSoftKeys(true, accepted);
                    listCount = 4;
                    int iconX = 4;
                    for (int race = 0; race < 4; race++)
                    {
                        if (races[choices[1]][race] != null && level >= races[choices[1]][race][2])
                        {
                            int raceMode = races[choices[1]][race][0];
                            sprites[36].draw(graphics, MODE_INFO[raceMode][2], iconX, 24, 0);
                            sprites[36].draw(graphics, medals[choices[1] * 4 + race] == 1 ? 52 : 51, iconX, 24, 0);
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
                drawSlotRow();
                drawPointer(cursorX, cursorY, false, 0);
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
                        int pointX = radius * RandomUtil.sinTable[angle & 0x7ff] >> 12;
                        // Reading the table 512 entries, a quarter turn, away gives the cosine.
                        int pointZ = radius * RandomUtil.sinTable[512 - angle & 0x7ff] >> 12;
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
                        changeState(27);
                    else
                        advanceRoute(0);
                }
                if (keys[14] < 0 && !RandomUtil.isPlaying(0))
                {
                    popState();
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
                        moveResult = 0;
                        dirty[0] = true;
                    }
                    if (dirty[0])
                    {
                        carouselMoving = true;
                        // One car step is 600 carousel units. moveResult moves the carousel by a
                        // whole car.
                        carouselOffset -= 600 * moveResult;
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
                    setClipRect(0, 0, 240, 298);
                    drawMenuBackground();
                    fonts[0].palette = 1;
                    drawResourceText(31, 0, 2, 3, 20);
                    for (int car = 0; car < 7; car++)
                    {
                        int dotFrame = car == selection[0] ? 13 : level < CAR_INFO[car][1] ? 14 : 12;
                        sprites[36].draw(graphics, dotFrame, 99 + 6 * car, 24, 0);
                    }
                    sprites[38].draw(graphics, CAR_INFO[selection[0]][4], 145, 140, 0);
                    fonts[1].palette = 0;
                    drawMultilineText(wrapText(concatBytes(RandomUtil.getText(CAR_INFO[selection[0]][2]), RandomUtil.getText(CAR_INFO[selection[0]][3])), 1, 100), 1, 145, 180, 3);
                    if (unlocked)
                    {
                        fonts[1].palette = 3;
                        drawResourceText(149, 1, 145, 208, 24);
                        drawResourceText(150, 1, 145, 220, 24);
                        drawResourceText(146, 1, 145, 232, 24);
                        drawResourceText(145, 1, 145, 244, 24);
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
                        sprites[38].draw(graphics, 10, 138, 208, 0);
                        drawResourceText(38, 1, 145, 233, 17);
                        drawNumber(LEVEL_SCORES[CAR_INFO[selection[0]][1]], 47, 0, 2, 145, 246, 17);
                    }
                    drawProgressBar();
                    drawSoftKeys(true, unlocked);
                    graphics.setColor(0);
                    fillClippedRect(0, 29, 240, 41);
                    sprites[36].draw(graphics, 11, 120, 0, 0);
                    endBuffer();
                    setClipRect(0, 0, 240, 298);
                    accepted = unlocked;
                    dirty[0] = false;
                    dirty[1] = false;
                    stateEntered = false;
                }
                if (dirty[1])
                {
                    clearSpriteCache(selection[0]);
                    carSetup[selection[0]][0] = (byte) selection[1];
                    dirty[1] = false;
                }
                int carStep = 0;
                int carouselSlide = 0;
                if (carouselOffset > 0)
                {
                    // The offset is rounded to the nearest car, and carouselSlide stays within
                    // -300..300. For example, 700 gives step 1 and slide 100, and -700 gives step
                    // -1 and slide -100, because Java's % keeps the sign.
                    carStep = (carouselOffset + 300) / 600;
                    carouselSlide = (carouselOffset + 300) % 600 - 300;
                }
                else if (carouselOffset < 0)
                {
                    carStep = (carouselOffset - 300) / 600;
                    carouselSlide = (carouselOffset - 300) % 600 + 300;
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
                    clearSpriteCache(nextCar);
                }
                else if (carouselOffset < 0)
                {
                    int previousCar;
                    if ((previousCar = shownCar - 1) < 0)
                        previousCar += 7;
                    clearSpriteCache(previousCar);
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
                sprites[36].draw(graphics, 15, 120 - carouselSlide, 0, 0);
                // A car counts as seen only once it is unlocked and has actually been shown.
                if (level >= CAR_INFO[shownCar][1])
                    seenCars |= 1 << shownCar;
                drawCar(shownCar, carSetup[shownCar], -carouselSlide + 120, 90, 0);
                if (!carouselMoving)
                {
                    if (accepted)
                    {
                        for (int color = 0; color < listCount; color++)
                        {
                            graphics.setColor(carColors[selection[0]][color]);
                            fillClippedRect(220 + color * 0, 55 + color * 15, 7, 7);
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
                        loadUpgrades(choices[0]);
                    }
                    dirty[0] = true;
                    stateEntered = false;
                    // This counts, per part, the options that are unlocked and fitted to this car
                    // but not yet seen.
                    for (int part = 0; part < 16; part++)
                    {
                        newFlags[part] = 0;
                        for (int option = 0; option < upgradeLevelCounts[part]; option++)
                        {
                            if (level >= partUnlockLevels[part][option] && (partMasks[choices[0]][part] >> option & 1) == 1 && (seenParts[part] >> option & 1) != 1)
                                newFlags[part]++;
                        }
                    }
                }
                drift += moveResult * 30;
                if (dirty[0])
                {
                    beginBuffer();
                    setClipRect(0, 0, 240, 298);
                    drawSkyline(-1);
                    sprites[36].draw(graphics, 0, 120, 0, 0);
                    drawCar(choices[0], previewSetup, 120, 85, 0);
                    sprites[38].draw(graphics, CAR_INFO[choices[0]][4], 205, 19, 0);
                    fonts[0].palette = 1;
                    drawResourceText(12, 0, 2, 3, 20);
                    drawResourceText(CAR_INFO[choices[0]][3], 0, 18, 125, 36);
                    // Row 16 is the extra start entry after the 16 parts, and it leads to the race
                    // (state 34).
                    int descriptionId = selection[0] == 16 ? 169 : partDescriptions[selection[0]];
                    fonts[0].palette = 0;
                    drawText(wrapText(RandomUtil.getText(descriptionId), 0, 100), 0, 2, 198, 36);
                    if (selection[0] != 16 && selection[0] != 0)
                    {
                        int nameId = partNames[selection[0]][carSetup[choices[0]][selection[0]]];
                        fonts[1].palette = 3;
                        drawResourceText(nameId, 1, 2, 204, 20);
                    }
                    drawSoftKeys(true, true);
                    drawCarPanel();
                    sprites[36].draw(graphics, 1, 120, 298, 0);
                    drawProgressBar();
                    endBuffer();
                    setCursor(34, 166);
                    dirty[subState] = true;
                    dirty[0] = false;
                }
                drawBuffer();
                drawPartList(true);
                drawPointer(cursorX, cursorY, false, 0);
                if (handleMenu(0, 17, 3, 4, true))
                    changeState(selection[0] == 16 ? 34 : 24);
                if (keys[14] < 0 && !RandomUtil.isPlaying(0))
                {
                    popState();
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
                    for (int option = 0; option < upgradeLevelCounts[selection[0]]; option++)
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
                            clearSpriteCache(choices[0]);
                        previewSetup[selection[0]] = listItems[selection[1]];
                    }
                    beginBuffer();
                    drawSoftKeys(true, true);
                    drawCarPanel();
                    drawCar(choices[0], previewSetup, 120, 85, 0);
                    graphics.setColor(0);
                    fillClippedRect(100, 210, 137, 66);
                    graphics.setColor(15914496);
                    graphics.drawRect(100, 210, 137, 66);
                    for (int item = firstRow; item < lastRow; item++)
                    {
                        if (item == selection[1])
                            setLastCursor(105, 222 + (item - firstRow) * 11 + 5);
                        if (subState == 0)
                        {
                            fonts[1].palette = listItems[item] == carSetup[choices[0]][selection[0]] ? 0 : 3;
                            drawResourceText(partNames[selection[0]][listItems[item]], 1, 105, 222 + (item - firstRow) * 11, 20);
                            labelWidths[item] = 105 + Sprite.textWidth + 2;
                            // Names that end before x 222 keep their own width for the new marker.
                            // Longer names and swatches put it at 222.
                            if (labelWidths[item] <= 222)
                                continue;
                        }
                        else
                        {
                            graphics.setColor(carColors[choices[0]][listItems[item]]);
                            fillClippedRect(105, 222 + (item - firstRow) * 11, 129, 9);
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
                drawPointer(cursorX, cursorY, true, 0);
                if (handleMenu(1, listCount, 1, 2, false))
                {
                    storeUpgrades(choices[0]);
                    popSubmenu();
                }
                if (keys[14] < 0)
                {
                    // Back throws away the preview and restores the stored setup.
                    loadUpgrades(choices[0]);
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
                    setCursor(49 + selection[0] * 70, 80 + selection[0] * 0);
                    stateEntered = false;
                    dirty[0] = true;
                }
                if (dirty[0])
                {
                    accepted = level >= DRIVER_INFO[selection[0]][3];
                    beginBuffer();
                    setClipRect(0, 0, 240, 298);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 298);
                    if (accepted)
                    {
                        drawMultilineText(wrapText(RandomUtil.getText(DRIVER_INFO[selection[0]][2]), 1, 70), 1, 20, 140, 20);
                        sprites[DRIVER_INFO[selection[0]][0]].draw(graphics, 0, 240, 161, 1);
                    }
                    else
                    {
                        sprites[38].draw(graphics, 10, 44, 146, 0);
                        drawResourceText(38, 1, 50, 178, 17);
                        drawNumber(LEVEL_SCORES[DRIVER_INFO[selection[0]][3]], 47, 0, 2, 50, 198, 17);
                    }
                    sprites[36].draw(graphics, 0, 120, 0, 0);
                    sprites[36].draw(graphics, 1, 120, 298, 0);
                    fonts[0].palette = 1;
                    drawResourceText(11, 0, 2, 3, 20);
                    setLastCursor(49 + selection[0] * 70, 80 + selection[0] * 0);
                    fonts[0].palette = 0;
                    drawResourceText(DRIVER_INFO[selection[0]][1], 0, 20, 115, 20);
                    drawProgressBar();
                    drawSoftKeys(true, accepted);
                    int iconX = 22;
                    for (int driver = 0; driver < 3; driver++)
                    {
                        if (listItems[driver] < 0)
                        {
                            sprites[DRIVER_INFO[driver][0]].draw(graphics, 1, iconX, 32, 0);
                            sprites[36].draw(graphics, 51, iconX, 32, 0);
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
                        sprites[36].draw(graphics, 51, iconX, iconY, 0);
                    }
                }
                drawPointer(cursorX, cursorY, false, 0);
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
                        setCursor(20, 53 + 20 * selection[0]);
                        newDriver = false;
                        for (int driver = 0; driver < 3; driver++)
                        {
                            if (level >= DRIVER_INFO[driver][3] && (seenDrivers >> driver & 1) != 1)
                                newDriver = true;
                        }
                        newParts = false;
                        for (int part = 0; part < 16; part++)
                        {
                            for (int option = 0; option < upgradeLevelCounts[part]; option++)
                            {
                                if (level >= partUnlockLevels[part][option] && (seenParts[part] >> option & 1) != 1 && (partMasks[choices[0]][part] >> option & 1) == 1)
                                    newParts = true;
                            }
                        }
                    }
                    stateEntered = false;
                    beginBuffer();
                    setClipRect(0, 0, 240, 298);
                    drawSkyline(90);
                    sprites[36].draw(graphics, 0, 120, 0, 0);
                    sprites[36].draw(graphics, 1, 120, 298, 0);
                    sprites[36].draw(graphics, 16, 120, 298, 0);
                    graphics.setColor(10256989);
                    fillClippedRect(0, 210, 240, 51);
                    drawCar(choices[0], carSetup[choices[0]], 70, 200, 1);
                    if (choices[4] >= 0)
                        sprites[DRIVER_INFO[choices[4]][0]].draw(graphics, 0, 240, 109, 1);
                    fonts[0].palette = 1;
                    drawResourceText(29, 0, 2, 3, 20);
                    fonts[0].palette = 0;
                    for (int item = 0; item < GARAGE_MENU.length; item++)
                    {
                        drawResourceText(GARAGE_MENU[item], 0, 20, 53 + item * 20, 6);
                        if (item == selection[0])
                            setLastCursor(20, 53 + item * 20);
                        labelWidths[item] = 20 + Sprite.textWidth;
                    }
                    fonts[0].palette = 1;
                    drawResourceText(30, 0, 2, 194, 20);
                    fonts[1].palette = 3;
                    drawResourceText(39, 1, 10, 216, 20);
                    drawResourceText(40, 1, 10, 227, 20);
                    drawResourceText(41, 1, 10, 238, 20);
                    if (choices[4] >= 0)
                        drawResourceText(42, 1, 10, 249, 20);
                    fonts[1].palette = 0;
                    drawResourceText(CAR_INFO[choices[0]][3], 1, 230, 216, 24);
                    drawResourceText(TRACK_INFO[choices[1]][1], 1, 230, 227, 24);
                    int raceMode = races[choices[1]][choices[2]][0];
                    drawResourceText(MODE_INFO[raceMode][0], 1, 230, 238, 24);
                    if (choices[4] >= 0)
                        drawResourceText(DRIVER_INFO[choices[4]][1], 1, 230, 249, 24);
                    drawProgressBar();
                    drawSoftKeys(true, true);
                    endBuffer();
                    dirty[0] = false;
                }
                drawBuffer();
                if (newParts)
                    drawNewMarker(labelWidths[1], 73);
                if (newDriver)
                    drawNewMarker(labelWidths[2], 93);
                drawPointer(cursorX, cursorY, true, 0);
                if (handleMenu(0, GARAGE_MENU.length, 1, 2, true))
                    advanceRoute(selection[0]);
                if (keys[14] < 0 && !RandomUtil.isPlaying(0))
                {
                    popState();
                    return;
                }
                break;

            case 27:
                if (stateEntered)
                {
                    if (freshEntry)
                        selection[1] = 0;
                    setCursor(106, 132 + 18 * selection[1]);
                    stateEntered = false;
                    dirty[1] = true;
                    beginBuffer();
                    setClipRect(0, 0, 240, 298);
                    graphics.setColor(0);
                    fillClippedRect(85, 81, 145, 110);
                    graphics.setColor(15822871);
                    graphics.drawRect(85, 81, 145, 110);
                    fonts[0].palette = 0;
                    drawText(wrapText(RandomUtil.getText(82), 0, 130), 0, 160, 89, 17);
                    fonts[0].palette = 1;
                    for (int bet = 0; bet < BET_AMOUNTS.length; bet++)
                        drawNumber(BET_AMOUNTS[bet], 47, 0, 2, 106, 132 + bet * 18, 6);
                    endBuffer();
                }
                setLastCursor(106, 132 + selection[1] * 18);
                drawSlotRow();
                drawPointer(cursorX, cursorY, true, 0);
                dirty[1] = false;
                if (handleMenu(1, BET_AMOUNTS.length, 1, 2, true))
                {
                    choices[3] = (byte) selection[1];
                    advanceRoute(0);
                }
                if (keys[14] < 0)
                {
                    if (!RandomUtil.isPlaying(0))
                        changeState(21);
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
                        syncSaveData(true);
                        applySound();
                    }
                    changeState(17);
                    return;
                }
                break;

            case 30:
            {
                if (stateEntered)
                {
                    setClipRect(0, 0, 240, 298);
                    if (freshEntry)
                    {
                        // listCount -1 forces the first results row to be drawn. subState 0 shows
                        // the rows, 1 the unlocks, 2 and 3 the sound, and 4 moves on.
                        listCount = -1;
                        subState = 0;
                        dirty[0] = true;
                        raceStats[19] = 0;
                        raceStats[21] = 0;
                        raceStats[18] = 0;
                        raceStats[20] = 0;
                        // count everything unlocked by the levels gained in this race
                        int previousLevel = levelForScore(totalScore - raceStats[16]);
                        for (int reached = previousLevel + 1; reached <= level; reached++)
                        {
                            for (int car = 0; car < 7; car++)
                            {
                                if (CAR_INFO[car][1] == reached)
                                    raceStats[19]++;
                            }
                            for (int driver = 0; driver < 3; driver++)
                            {
                                if (DRIVER_INFO[driver][3] == reached)
                                    raceStats[21]++;
                            }
                            for (int track = 0; track < 6; track++)
                            {
                                for (int race = 0; race < races[track].length; race++)
                                {
                                    if (races[track][race][2] == reached)
                                        raceStats[18]++;
                                }
                            }
                            for (int part = 0; part < 16; part++)
                            {
                                for (int option = 0; option < upgradeLevelCounts[part]; option++)
                                {
                                    if (partUnlockLevels[part][option] == reached)
                                        raceStats[20]++;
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
                    setClipRect(0, 0, 240, 298);
                    drawBackdrop(false);
                    sprites[36].draw(graphics, 0, 120, 0, 0);
                    sprites[36].draw(graphics, 1, 120, 298, 0);
                    drawHint(114, false);
                    fonts[0].palette = 1;
                    drawResourceText(89, 0, 2, 3, 20);
                    drawProgressBar();
                    if (subState >= 1)
                    {
                        if (listCount > 0)
                        {
                            fonts[0].palette = 0;
                            drawResourceText(100, 0, 120, 29, 17);
                        }
                        else
                        {
                            fonts[0].palette = 0;
                            drawResourceText(105, 0, 120, 45, 5);
                        }
                        drawResourceText(99, 0, 120, 225, 24);
                        drawNumber(raceStats[16], 47, 0, 2, 120, 225, 20);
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
                    updateBubbles(frameDelta);
                if (subState == 0)
                {
                    if (row < RESULT_ROWS.length && listCount != row)
                    {
                        listCount = (byte) row;
                        // Row 97 is left out in mode 3.
                        if (gameMode != 3 || RESULT_ROWS[row][0] != 97)
                        {
                            beginBuffer();
                            listCount = (byte) row;
                            fonts[0].palette = 0;
                            drawResourceText(RESULT_ROWS[row][0], 0, 10, 30 + row * 25, 20);
                            if (RESULT_ROWS[row][1] > 0)
                            {
                                int valueX = 10 + Sprite.textWidth + fonts[0].metrics[3];
                                fonts[0].palette = 1;
                                drawResourceText(51, 0, valueX, 30 + row * 25, 20);
                                drawNumber(raceStats[RESULT_ROWS[row][1]], -1, 0, 0, valueX + Sprite.textWidth + fonts[0].metrics[3], 30 + row * 25, 20);
                            }
                            // Each value counts up over 2048 units, about half a second, then is
                            // drawn into the buffer for good.
                            countUpTimer = 2048;
                            endBuffer();
                        }
                    }
                    setClipRect(0, 0, 240, 298);
                    drawBuffer();
                    if (countUpTimer > 0)
                    {
                        countUpTimer -= frameDelta;
                        int shownValue;
                        if (countUpTimer <= 0)
                        {
                            shownValue = raceStats[RESULT_ROWS[listCount][2]];
                            beginBuffer();
                            drawNumber(shownValue, 47, 0, 2, 230, 30 + listCount * 25, 24);
                            endBuffer();
                        }
                        else
                        {
                            shownValue = (2048 - countUpTimer) * raceStats[RESULT_ROWS[row][2]] / 2048;
                        }
                        drawNumber(shownValue, 47, 0, 2, 230, 30 + listCount * 25, 24);
                    }
                    if (keys[5] < 0 || keys[13] < 0 || row >= RESULT_ROWS.length + 2)
                    {
                        listCount = 0;
                        if (raceStats[19] > 0)
                        {
                            listItems[listCount] = 19;
                            listCount++;
                        }
                        if (raceStats[21] > 0)
                        {
                            listItems[listCount] = 21;
                            listCount++;
                        }
                        if (raceStats[18] > 0)
                        {
                            listItems[listCount] = 18;
                            listCount++;
                        }
                        if (raceStats[20] > 0)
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
                        drawNumber(raceStats[listItems[row]], -1, 0, 0, 50, 55 + row * 20, 20);
                        // Text ids 101 to 104 follow stats slots 18 to 21 in order.
                        drawResourceText(101 + listItems[row] - 18, 0, 50 + Sprite.textWidth + fonts[0].metrics[3], 55 + row * 20, 20);
                        // -1 marks the row as drawn, so it gets its badge and is not drawn again.
                        listItems[row] = -1;
                        endBuffer();
                    }
                    drawBuffer();
                    setClipRect(0, 0, 240, 298);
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
                            drawResourceText(0, 1, 120, 244, 17);
                        }
                        if (anyKeyPressed())
                            subState = 2;
                    }
                    if (keys[5] < 0 || keys[13] < 0)
                        subState = 2;
                }
                else if (subState == 2)
                {
                    RandomUtil.queueSound(0, 0);
                    subState++;
                }
                else if (subState == 3)
                {
                    RandomUtil.playSound(0, 0, 1);
                    subState++;
                }
                else
                {
                    enterNextState();
                }
                drawBubbles();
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
                int remaining = RandomUtil.random(0, listCount) + 1;
                int track = 0;
                while (remaining > 0)
                {
                    if (listItems[track] == 1)
                        remaining--;
                    track++;
                }
                randomTrack = (byte) (track - 1);
                changeState(34);
                return;
            }

            case 34:
            {
                int track = quickRace ? randomTrack : choices[1];
                byte race = quickRace ? 0 : choices[2];
                // The race jingle starts only if channel 0 is idle or ready to be replaced.
                if (RandomUtil.soundState[0] == 0 || !RandomUtil.isPlaying(0))
                {
                    RandomUtil.stopSound(0);
                    RandomUtil.playSound(7, 0, 1);
                }
                // This cycles the three race music tracks, one per race.
                choices[5] = (byte) ((choices[5] + 1) % 3);
                gameMode = races[track][race][0];
                trackName = RandomUtil.getText(TRACK_INFO[track][1]);
                goldTarget = races[track][race][6];
                silverTarget = races[track][race][7];
                bronzeTarget = races[track][race][8];
                modeDescription = RandomUtil.getText(MODE_INFO[gameMode][3]);
                difficulty = races[track][race][5];
                // Mode 0 gets a random intro text. The other modes use their description.
                int introText = gameMode == 0 ? RandomUtil.random(83, 89) : MODE_INFO[gameMode][3];
                raceIntro = wrapText(RandomUtil.getText(introText), 0, 180);
                loadCommonSprites();
                releaseMenuImages();
                drawRaceLoadingScreen();
                loadPhase = 0;
                enterStateWith(11, 35);
                return;
            }

            case 35:
                if (resumedThisFrame)
                {
                    subState = 0;
                    loadPhase = 0;
                    RandomUtil.closePack();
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
                    fillClippedRect(0, 0, 240, 298);
                    if (loadPhase == 0)
                    {
                        RandomUtil.openPack("/4");
                        loadPhase++;
                        return;
                    }
                    if (loadPhase == 1)
                    {
                        backgroundImage = RandomUtil.loadImage(26);
                        RandomUtil.closePack();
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
                if (runLoadStep())
                {
                    changeState(45);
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
                        enterStateWith(10, 30);
                        returnToTracks = true;
                        return;
                    }
                    if (raceOver && !quickRace)
                    {
                        enterStateWith(10, 20);
                        returnToTracks = true;
                        return;
                    }
                    enterStateWith(10, 15);
                    playMenuMusic = true;
                    return;
                }
                // Race data is unloaded only after the jingle ends, then the game goes to results,
                // the track list or the main menu.
                if (!RandomUtil.isPlaying(0))
                {
                    subState++;
                    return;
                }
                break;

            case 37:
            {
                if (resumedThisFrame)
                {
                    changeState(38);
                    clearKeys();
                    return;
                }
                // Sound state 7 seems to mean the player is busy. The music is queued rather than
                // started, and the pause stays until playSound succeeds.
                if (RandomUtil.soundState[0] == 7)
                {
                    if (finishTime > 0L)
                    {
                        RandomUtil.queueSound(won ? 5 : 6, 0);
                        return;
                    }
                    RandomUtil.queueSound(2 + choices[5], 0);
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
                if (RandomUtil.playSound(sound, soundMode, loop))
                {
                    changeState(returnState);
                    clearKeys();
                    return;
                }
                break;
            }

            case 38:
                if (stateEntered)
                {
                    if (stateSwitched || freshEntry)
                        selection[0] = 0;
                    dirty[0] = true;
                }
                if (dirty[0])
                {
                    renderWorld();
                    renderHud();
                    setClipRect(0, 0, 240, 298);
                    int menuY = drawDialog(7, menuStyle, 17, 18);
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
                            drawResourceText(PAUSE_MENU[item], 0, 120, menuY + 25 * item, 3);
                        else
                            drawText(concatBytes(RandomUtil.getText(PAUSE_MENU[item]), RandomUtil.getText(valueText)), 0, 120, menuY + 25 * item, 3);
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
                        changeState(targetState);
                }
                if (keys[14] < 0)
                {
                    changeState(37);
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
                    setClipRect(0, 0, 240, 298);
                    int menuY = drawDialog(3, menuStyle, 17, 18);
                    menuY += 12;
                    drawResourceText(13, 0, 120, menuY, 3);
                    menuY += 25;
                    for (int item = 0; item < 2; item++)
                    {
                        if (item == selection[1])
                            drawHighlight(menuY - 12, item, highlightColor);
                        drawResourceText(item == 0 ? 14 : 15, 0, 120, menuY + 25 * item, 3);
                    }
                }
                if (keys[14] < 0)
                {
                    changeState(38);
                    return;
                }
                // The exit confirmation (pause row 1) hides back only while "no" is not selected.
                showBackKey = selection[0] != 1 || selection[1] == 0;
                if (handleMenu(1, 2, 1, 2, true))
                {
                    showBackKey = true;
                    if (selection[1] == 0)
                    {
                        changeState(38);
                        return;
                    }
                    won = false;
                    raceOver = false;
                    if (selection[0] == 5)
                    {
                        changeState(36);
                        return;
                    }
                    if (selection[0] == 6)
                    {
                        changeState(0);
                        return;
                    }
                    if (selection[0] == 1)
                    {
                        resetRace();
                        changeState(45);
                        return;
                    }
                }
                break;

            case 40:
                if (stateEntered)
                {
                    RandomUtil.stopSound(0);
                    renderWorld();
                    renderHud();
                    selection[1] = 0;
                    dirty[1] = true;
                    stateEntered = false;
                }
                if (dirty[1])
                {
                    setClipRect(0, 0, 240, 298);
                    int menuY = drawDialog(3, menuStyle, -1, 18);
                    menuY += 12;
                    drawResourceText(49, 0, 120, menuY, 3);
                    menuY += 25;
                    for (int item = 0; item < 2; item++)
                    {
                        if (item == selection[1])
                            drawHighlight(menuY - 12, item, highlightColor);
                        drawResourceText(item == 0 ? 14 : 15, 0, 120, menuY + 25 * item, 3);
                    }
                }
                showBackKey = selection[1] == 0;
                if (handleMenu(1, 2, 1, 2, true))
                {
                    showBackKey = true;
                    if (selection[1] == 0)
                    {
                        changeState(36);
                        return;
                    }
                    resetRace();
                    changeState(45);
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
                    byte[] source = selection[1] == 0 ? RandomUtil.getText(19) : modeDescription;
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
                    setClipRect(0, 0, 240, 298);
                    // The box height follows the wrapped line count, counted as newlines plus one.
                    int top = drawDialog(lines, menuStyle, 17, selection[1] < 1 ? 16 : -1);
                    drawMultilineText(wrapped, 0, 120, top + 25 * lines / 2, 3);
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
                        if (gameMode == 0)
                            position = (byte) RandomUtil.random(0, 3);
                        else if (gameMode == 4)
                            raceScore = goldTarget;
                        else if (gameMode == 1)
                            position = 0;
                        else if (gameMode == 2)
                            collected = goldTarget;
                        else if (gameMode == 3)
                            targetHit = true;
                    }
                    if (keys[7] < 0)
                    {
                        player.lap = totalLaps + 1;
                        if (gameMode != 0 && gameMode != 4)
                        {
                            if (gameMode == 1)
                                position = 1;
                            else if (gameMode == 2)
                                collected = 0;
                            else if (gameMode == 3)
                                Car.objective[0][0] = Car.objective[0][1];
                        }
                        else
                        {
                            position = 4;
                        }
                    }
                }
                // The race ends past the last lap, or in mode 3 once the slow motion after the
                // target hit is over, or in mode 2 at the gold count.
                raceOver = player.lap > totalLaps || gameMode == 3 && slowMoTimer <= 0 && targetHit || gameMode == 2 && collected >= goldTarget;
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
                        boolean doubled = scoreCar.active;
                        // Pick the first step whose threshold reaches the bonus points, stopping
                        // at the last step. The extra over the points goes into stats[13], and a
                        // doubled bonus adds the step again.
                        for (; bonusPoints > REWARD_AMOUNTS[step] && step < REWARD_AMOUNTS.length - 1; step++) { }
                        raceScore += REWARD_AMOUNTS[step];
                        raceStats[13] += REWARD_AMOUNTS[step] - bonusPoints;
                        if (doubled)
                        {
                            raceScore += REWARD_AMOUNTS[step];
                            raceStats[13] += REWARD_AMOUNTS[step];
                        }
                        dirtyFlags |= 0x40;
                        showPopup(step, doubled);
                        bonusCount = 0;
                        bonusPoints = 0;
                    }
                }
                if (!slowMo && decayTimer > 0)
                {
                    decayTimer -= frameDelta;
                    if (decayTimer <= 0)
                        dirtyFlags |= 0x80;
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
                    fadeToGray(snapshot, 4096);
                    snapshotPending = false;
                }
                updateCameraAngle(frameDelta);
                runStep();
                if (raceOver)
                {
                    boostGauge = boostLevel;
                    boostShown = boostLevel;
                    boostTrail = boostLevel;
                }
                else if (!slowMo && Car.slowdownTime <= 0)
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
                    if (Car.slowdownTime <= 0)
                    {
                        boostTrail = boostGauge;
                    }
                    else
                    {
                        int gap;
                        if ((gap = boostTrail - boostGauge) > 0)
                        {
                            int rate = (gap << 12) / Car.slowdownTime;
                            boostTrail -= rate * frameDelta >> 12;
                        }
                        if (boostTrail < boostGauge)
                            boostTrail = boostGauge;
                    }
                }
                renderWorld();
                renderHud();
                if (boostTimer > 0)
                {
                    // speed-camera photo slides in and out
                    boostTimer -= frameDelta;
                    drawOverlay();
                    int slideX = 0;
                    int slideY = 0;
                    // The photo slides down from above during its first second, when the timer is
                    // above 12288. It holds, then slides 142 px right during its last second.
                    if (boostTimer < 4096)
                        slideX = (4096 - boostTimer) * 142 / 4096;
                    else if (boostTimer > 12288)
                        slideY = (boostTimer - 12288) * 108 / 4096;
                    graphics.setColor(16777215);
                    fillClippedRect(98 + slideX, 60 - slideY, snapshot.getWidth() + 4, 104);
                    graphics.drawImage(snapshot, 100 + slideX, 62 - slideY, 20);
                    fillClippedRect(98 + slideX, 60 - slideY + 100 + 4, 124, 16);
                    drawNumber(REWARD_AMOUNTS[boostStrength], 87, 0, 0, 160 + slideX, 178 - slideY, 33);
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
                    if (gameMode == 1)
                        won = position == 0;
                    else if (gameMode == 2)
                        won = collected >= bronzeTarget;
                    else if (gameMode == 0)
                        won = position <= 2;
                    else if (gameMode == 3)
                        won = targetHit;
                    else if (gameMode == 4)
                        won = raceScore >= bronzeTarget;
                    drawOverlay();
                    if (won && gameMode != 3)
                    {
                        // For modes 0 and 1, position is already the medal index. Mode 2 and mode
                        // 4 work it out from their targets.
                        int medal = position;
                        if (gameMode == 2)
                        {
                            if (collected >= goldTarget)
                                medal = 0;
                            else if (collected >= silverTarget)
                                medal = 1;
                            else if (collected >= bronzeTarget)
                                medal = 2;
                        }
                        else if (gameMode == 4)
                        {
                            if (raceScore >= goldTarget)
                                medal = 0;
                            else if (raceScore >= silverTarget)
                                medal = 1;
                            else if (raceScore >= bronzeTarget)
                                medal = 2;
                        }
                        Car.speedSprite.drawAnimFrame(graphics, 8 + (2 - medal), 0, 120, 152, 0);
                    }
                    graphics.setColor(0);
                    for (int lineY = 142; lineY < 157; lineY += 2)
                        graphics.drawLine(0, lineY, 240, lineY);
                    drawResourceText(won ? 47 : gameMode == 1 ? 51 : 48, 0, 120, 149, 3);
                    if (player.speed == 0)
                    {
                        if (gameMode == 2)
                        {
                            drawNumber(collected, 52, 0, 0, 120, 80, 3);
                        }
                        else if (gameMode == 3)
                        {
                            int resultText = 54;
                            if (won)
                                resultText = 53;
                            drawMultilineText(wrapText(RandomUtil.getText(resultText), 0, 220), 0, 120, 80, 3);
                            if (won && blinkCounter % 4 < 2)
                                drawNumber(raceScore, 87, 0, 0, 120, 105, 3);
                        }
                        if (finishTime == 0L)
                            RandomUtil.playSound(won ? 5 : 6, 0, 1);
                        // Results continue once the jingle ends after 5 s (20480), or after 10 s
                        // in any case.
                        if (!RandomUtil.isPlaying(0) && finishTime > 20480L || finishTime > 40960L)
                        {
                            RandomUtil.stopSound(0);
                            if (won)
                            {
                                // award the race bonus and work out the medal (0 gold .. 3 none)
                                int medal = 0;
                                if (gameMode == 1)
                                {
                                    if (won)
                                    {
                                        raceScore += BET_AMOUNTS[choices[3]];
                                        raceStats[0] += BET_AMOUNTS[choices[3]];
                                        // Betting more earns a better medal. Bet 2 (25000) gives
                                        // gold and bet 0 gives bronze.
                                        medal = 2 - choices[3];
                                    }
                                    else
                                    {
                                        medal = 3;
                                    }
                                }
                                else if (gameMode == 2)
                                {
                                    medal = 3;
                                    if (collected >= goldTarget)
                                    {
                                        raceScore += 10000;
                                        raceStats[0] += 10000;
                                        medal = 0;
                                    }
                                    else if (collected >= silverTarget)
                                    {
                                        raceScore += 5000;
                                        raceStats[0] += 5000;
                                        medal = 1;
                                    }
                                    else if (collected >= bronzeTarget)
                                    {
                                        raceScore += 2500;
                                        raceStats[0] += 2500;
                                        medal = 2;
                                    }
                                }
                                else if (gameMode == 0)
                                {
                                    if (position < 3)
                                    {
                                        raceScore += POSITION_BONUS[position];
                                        raceStats[0] += POSITION_BONUS[position];
                                    }
                                    medal = position;
                                }
                                else if (gameMode == 3)
                                {
                                    if (won)
                                    {
                                        raceScore += 20000;
                                        raceStats[0] += 20000;
                                        medal = 0;
                                    }
                                    else if (Car.objective[0][0] <= Car.objective[0][1])
                                        medal = 1;
                                    else if (Car.objective[0][0] >= Car.objective[0][1] / 2)
                                        medal = 3;
                                    else
                                        medal = 2;
                                }
                                else if (gameMode == 4)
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
                                raceStats[16] = raceScore;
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
                                changeState(36);
                                return;
                            }
                            changeState(40);
                            return;
                        }
                        finishTime += frameDelta;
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
                    Car.resetAll();
                    Car.clearEffects();
                    warningSprite.active = false;
                    crashed = false;
                    messageTimer = 0;
                    respawnTimer = 819;
                    enterStateWith(46, 42);
                    // A crash costs half the race score, or a quarter with driver 1. The cost is
                    // recorded in stats[14] and stats[15].
                    int penalty = raceScore / (choices[4] == 1 ? 4 : 2);
                    raceScore -= penalty;
                    raceStats[14] -= penalty;
                    raceStats[15]++;
                    return;
                }
                break;

            case 44:
            {
                // render the current view into the speed-camera snapshot
                Graphics screenGraphics = graphics;
                graphics.setColor(16777215);
                setClipRect(0, 0, 240, 298);
                fillClippedRect(0, 0, 240, 298);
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
                boostActive = false;
                changeState(42);
                return;
            }

            case 45:
            {
                if (countdownStep >= 3)
                    countdownTimer += frameDelta;
                boolean boosting = true;
                int boostTime;
                if (Car.boostTime > 0)
                {
                    boostTime = Car.boostTime - frameDelta;
                }
                else
                {
                    boosting = false;
                    boostTime = 0;
                }
                Car.boostTime = boostTime;
                player.update(frameDelta, 10240, 6, boosting);
                int countdownFrame = -1;
                switch (countdownStep)
                {
                    case 0:
                        countdownStep++;
                        throttle = 1024;
                        break;
                    case 1:
                        if (RandomUtil.isPlaying(0))
                            RandomUtil.stopSound(0);
                        RandomUtil.playSound(2 + choices[5], 0, 0);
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
                            dirtyFlags |= 0x80000;
                        }
                        Car.beginRace();
                        changeState(42);
                        dirtyFlags |= 0x40000;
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
                        driverSprite.draw(graphics, 0, 0 - slide, 198, 0);
                    }
                    else if (countdownStep < 7)
                    {
                        driverSprite.draw(graphics, 0, 0, 198, 0);
                    }
                    if (countdownStep <= 4)
                        drawResourceText(0, 0, 120, 121, 17);
                }
                if (countdownFrame != -1)
                {
                    // A digit is opaque for 1638 units, then fades out over its last 819. Alpha is
                    // clamped to 1..255 and never reaches 0. It also grows from 341/4096 to full
                    // size during its first 1638 units.
                    setFrameAlpha(countdownFrame, Math.min(Math.max(countdownTimer > 1638 ? (2457 - countdownTimer << 8) / 819 : 255, 1), 255));
                    drawCachedFrame(countdownFrame, countdownTimer < 1638 ? 341 + countdownTimer * 3755 / 1638 : 4096, 120, 149, 0);
                }
                drawResourceText(MODE_INFO[gameMode][1], 0, 120, 67, 3);
                if (gameMode == 4)
                {
                    drawResourceText(45, 0, 120, 87, 3);
                    drawNumber(goldTarget, 87, 0, 0, 120, 101, 3);
                }
                else if (gameMode == 2)
                {
                    drawResourceText(46, 0, 120, 87, 3);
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
                        Car.boostTime = 3276;
                    player.accelerate(frameDelta);
                    targetThrottle = 1792;
                }
                // Throttle moves toward its target by frameDelta*3/4096 each frame. At 40 ms that
                // is about 12% of the gap.
                throttle += (Math.min(Math.max(frameDelta * 3, 0), 4096) * (targetThrottle - throttle) >> 12);
                // Revving above 1536 before the start sets the over-rev event instead of the
                // normal one.
                if (countdownStep < 8 && throttle >= 1536)
                {
                    dirtyFlags |= 0x20000;
                    return;
                }
                dirtyFlags |= 0x40000;
                return;
            }

            case 46:
                graphics.setColor(0);
                setClipRect(0, 0, 240, 298);
                graphics.fillRect(0, 0, 240, 298);
                respawnTimer -= frameDelta;
                if (respawnTimer < 0)
                {
                    player.placeAt(player.lap, player.segment, player.segmentOffset, 0);
                    // The car is moved on so it never respawns on a segment whose flag nibble is
                    // 0x8 (high bits 0x8000).
                    while ((segmentObjects[player.segment] & 0xf000) == 32768)
                        player.advance(1024);
                    cameraZ = player.laneX;
                    player.crashed = false;
                    player.airborne = false;
                    player.spin = 0;
                    Car.slowdownTime = 0;
                    Car.embodiedRacer = -1;
                    Car.resetCamera();
                    if (rival.active)
                    {
                        rival.placeAt(player.lap, player.segment, player.segmentOffset, 6144);
                        rival.speed = 0;
                        rival.laneX = 0;
                        rival.steering = 0;
                        rival.reset();
                    }
                    // A mode 1 crash before lap 2 adds a 30 time penalty.
                    if (gameMode == 1 && player.lap < 2)
                    {
                        distanceOffset += 30;
                        triggerEvent(15);
                    }
                    smokeSprite.active = false;
                    zoom = 16384;
                    clearKeys();
                    stateEntered = true;
                    enterNextState();
                    return;
                }
                break;

            default:
                break;
        }
    }


    /**
     * The race's own input and rules, once per frame in state 42 before the timers and
     * updateCars. Car.prepare reads the driving keys, triggerEvent(5) starts the speed-camera
     * photo and startCrash starts the crash, so what is left here is the camera view and the
     * message box.
     */
    private static void updateRace() {
        // '*' swaps view 0 and view 1; the blend after renderHud eases the camera over 6144.
        if (keys[11] < 0) {
            player.view ^= 1;
            cameraBlend = 6144;
        }
        // The message box reset() opens is shut once its timer has run out (the timer block then
        // repaints the HUD) or a crash end has zeroed it.
        if (messageTimer <= 0)
            messageVisible = false;
    }


    /**
     * One frame of the crash (state 43): the wreck slides and spins to a stop (Car.prepare takes
     * no input from a crashed car, Car.integrate brakes it), the others drive on and the camera
     * follows. The caller counts crashTimer down and ends the crash.
     */
    private static void updateCrash() throws Exception {
        updateCars(frameDelta);
    }


    /**
     * Opens the whole screen for what the photo, the race result and the countdown lay over the
     * world and the HUD, as states 38-41 call setClipRect after renderHud before their dialogs:
     * renderWorld leaves the play-area clip and the HUD's message path the boost-strip clip. It
     * changes no state or timer, so a second call in the same frame does no harm.
     */
    private static void drawOverlay() {
        setClipRect(0, 0, 240, 298);
    }



  private static void applySound() throws Exception {
    // Sound 0 at level 30 when soundOn is set, otherwise off.
    RandomUtil.setSoundLevel(0, soundOn ? 30 : 0);
}


/**
 * Places the vehicle sprite on the player car and clears the pending flag.
 */
private static void placeTrafficCar() {
    trafficCar.active = true;
    // The second argument is timeLimit shifted left by 10, so 3 passes 3072.
    trafficCar.attachTo(player, timeLimit << 10);
    trafficCar.direction = 2;
    // The lane is copied only after attachTo, so the sprite ends up in the player's current lane
    // whatever attachTo sets.
    trafficCar.laneX = player.laneX;
    // Clearing the flag last means a pending vehicle is placed only once.
    vehiclePending = false;
}


/**
 * Determine level from score: the last threshold index the score exceeds.
 */
private static int levelForScore(int score) {
    // A score equal to a threshold stays on the lower level: 20000 gives level 1 and 20001 gives
    // level 2. Entry 0 is never compared.
    int level = 0;
    // The loop stops at length - 1, so any score above the last threshold gives level 30.
    while (level < LEVEL_SCORES.length - 1 && score > LEVEL_SCORES[level + 1]) {
        level++;
    }
    return level;
}


/**
 * Reads a w x h region of the image into pixels and moves each row to the
 * given offset and stride, clearing the source pixels.
 */
static void getPixels(Image image, int[] pixels, int offsetX, int stride, int x, int y, int w, int h) {
    // getRGB packs the region tightly with scan length w, so row r starts at r * w.
    image.getRGB(pixels, 0, w, x, y, w, h);
    int rowPadding = stride - w;
    // Each row subtracts rowPadding before it moves, so row r lands at offsetX + r * stride. For
    // example, with w=4, stride=6, h=3 and offsetX=2, the total starts at 8. Row 2 moves by 6 to
    // 14, which is 2 + 2*6.
    int totalOffset = offsetX + rowPadding * h;
    
    // A zero total means the packed layout already matches the target, as with offsetX 0 and
    // stride equal to w, so nothing moves.
    if (totalOffset == 0) return;
    
    // Rows are moved from the bottom up. With non-negative offsets each destination lies at or
    // after its source, so lower rows are moved before anything can land on them. pixels must hold
    // at least offsetX + (h-1) * stride + w entries.
    int sourceRowIdx = h - 1;
    while (sourceRowIdx >= 0) {
        totalOffset -= rowPadding;
        int srcRowBase = sourceRowIdx * w;
        int destRowBase = srcRowBase + totalOffset;
        int colIdx = 0;
        
        while (colIdx < w) {
            pixels[destRowBase + colIdx] = pixels[srcRowBase + colIdx];
            // Each source pixel is zeroed as soon as it is copied, so the area that is vacated
            // reads as 0.
            pixels[srcRowBase + colIdx] = 0;
            colIdx++;
        }
        
        sourceRowIdx--;
    }
}


  protected final void pointerPressed(int p_x, int p_y) 
  {
    System.out.println("true in pressed");
   pointerX = p_x;
   pointerY = p_y;
   
   touchX = p_x;
   touchY = p_y;
    
   pointerDown = true;
   touchReleased = false;

  
  }

  
  protected final void pointerReleased(int p_x, int p_y) 
  {
    Portal.releaseX = p_x;
    Portal.releaseY = p_y;
    // -1 places the pointer outside every hit area used here.
    pointerX = -1;
    pointerY = -1;
    // The key that a touch simulated is released before lastKeyCode is reset to the -256 sentinel.
    keyReleased(lastKeyCode);
    lastKeyCode = -256;
    pointerDown = false;
    touchReleased = true;
     // The HUD slider snaps back to its rest position on release. The rest y here is 260, while
     // the field starts at 258.
     hudY = 260;
     hudX = 120;

  }


 
  protected final void pointerDragged(int p_x , int p_y)
  {
	  // Drags update the pointer only during state 42, where the steering slider follows the
	  // finger. Other screens react only to the press position.
	  if(curState == 42)
	  {
	  pointerX = p_x;
	   pointerY = p_y;
	   touchX = p_x;
	   touchY = p_y;	
	  }
  }



// Soft-key hit areas for the current screen.
private void handleSoftKeys() {
	{
	    if (curState == 40) {
	        if (inRect(5, 180, 75, 20)) { keyPressed(-6); keyReleased(-6); return; }
	    } else if (curState == 38) {
	        if (inRect(5, 232, 60, 25)) { keyPressed(-6); keyReleased(-6); return; }
	        if (inRect(175, 232, 60, 25)) { keyPressed(-7); keyReleased(-7); return; }
	    } else if (curState == 39) {
	        if (inRect(6, 181, 76, 25)) { keyPressed(-6); keyReleased(-6); return; }
	        if (inRect(172, 181, 62, 25)) { keyPressed(-7); keyReleased(-7); return; }
	    } else if (curState == 41) {
	        // In state 41 the left soft key sets toggled. After that only the right soft key is
	        // accepted, and it clears toggled again.
	        if (toggled) {
	            if (inRect(175, dialogBottomY - 12, 60, 25)) { keyPressed(-7); keyReleased(-7); toggled = false; return; }
	        } else {
	            if (inRect(5, dialogBottomY - 12, 60, 25)) { keyPressed(-6); keyReleased(-6); toggled = true; return; }
	            if (inRect(175, dialogBottomY - 12, 60, 25)) { keyPressed(-7); keyReleased(-7); return; }
	        }
	    } else if (curState != 42 && curState != 45) {
	        if (inRect(0, 278, 40, 20)) { keyPressed(-6); keyReleased(-6); return; }
	        if (inRect(204, 278, 40, 20)) { keyPressed(-7); keyReleased(-7); }
	    }

	
	}
}

private static void clearPointer() 
{
    pointerX = -1; 
    pointerY = -1;
}

private static boolean inRect(int x, int y, int w, int h)
{
	// Edges are inclusive, so a hit area is w + 1 pixels wide and h + 1 pixels tall. Where areas
	// share an edge, as at y=126 in state 9, the earlier check in the chain wins.
	if (x <= pointerX && pointerX <= x + w && y <= pointerY && pointerY <= y + h){ return true;}
	return false;
}



// Turns the last touch into key presses and selections for the current screen.
private void handleScreenInput() {
    // Soft keys are checked before the per-screen areas, so a single tap can fire both a soft key
    // and a screen action.
    handleSoftKeys();
    switch (curState) {
        case 6:
            if (Portal.buttonVisible && inRect(Portal.buttonX, Portal.buttonY, Portal.buttonWidth, Portal.buttonHeight)) {
                keyPressed(-5);
            } else if (Portal.listVisible && inRect(21, 78 + (Portal.selectedIndex - Portal.scrollOffset) * 42, 194, 42)) {
                keyPressed(-5);
            }
            break;
        case 9:
            if (inRect(10, 108, 230, 18)) { keyPressed(-5); keyReleased(-5); language = 0; }
            else if (inRect(10, 126, 230, 18)) { keyPressed(-5); keyReleased(-5); language = 1; }
            else if (inRect(10, 144, 230, 18)) { keyPressed(-5); keyReleased(-5); language = 2; }
            else if (inRect(10, 162, 230, 18)) { keyPressed(-5); keyReleased(-5); language = 3; }
            else if (inRect(10, 180, 230, 18)) { keyPressed(-5); keyReleased(-5); language = 4; }
            else if (inRect(10, 198, 230, 18)) { keyPressed(-5); keyReleased(-5); language = 5; }
            // This is set whenever state 9 is handled, whether or not a row was hit.
            stateEntered = true;
            break;
        case 13:
            if (inRect(95, 142, 45, 20)) { keyPressed(-5); keyReleased(-5); selection[0] = 0; }
            else if (inRect(95, 162, 45, 20)) { keyPressed(-5); keyReleased(-5); selection[0] = 1; }
            dirty[0] = true;
            break;
        case 14:
        	 if (inRect(0, 0, 240, 320)) { keyPressed(-5); keyReleased(-5); }
            break;
        case 15:
            if (inRect(24, 88, 110, 15)) { keyPressed(-5); keyReleased(-5); selection[0] = 0; }
            else if (inRect(24, 112, 110, 15)) { keyPressed(-5); keyReleased(-5); selection[0] = 1; }
            else if (inRect(24, 136, 160, 15)) { keyPressed(-5); keyReleased(-5); selection[0] = 2; }
            else if (inRect(24, 160, 110, 15)) { keyPressed(-5); keyReleased(-5); selection[0] = 3; }
            else if (inRect(24, 184, 110, 15)) { keyPressed(-5); keyReleased(-5); selection[0] = 4; }
            else if (inRect(24, 208, 110, 15)) { keyPressed(-5); keyReleased(-5); selection[0] = 5; }
            else if (inRect(24, 234, 110, 15)) { keyPressed(-5); keyReleased(-5); selection[0] = 6; }
            dirty[0] = true;
            break;
        case 16:
            if (inRect(95, 150, 50, 20)) { keyPressed(-5); keyReleased(-5); selection[1] = 0; }
            else if (inRect(95, 174, 50, 20)) { keyPressed(-5); keyReleased(-5); selection[1] = 1; }dirty[1] = true; 
            break;
        case 17:
            if (inRect(30, 131, 230, 18)) { keyPressed(-5); keyReleased(-5); selection[1] = 0; }
            else if (inRect(30, 149, 230, 18)) { keyPressed(-5); keyReleased(-5); selection[1] = 1; }
            else if (inRect(30, 167, 230, 18)) { keyPressed(-5); keyReleased(-5); selection[1] = 2; }
            else if (inRect(30, 185, 230, 18)) { keyPressed(-5); keyReleased(-5); selection[1] = 3; }
            dirty[1] = true;
            break;
        case 18:
            if (inRect(3, 145, 15, 17)) { keyPressed(-3); keyReleased(-3); }
            else if (inRect(220, 145, 15, 17)) { keyPressed(-4); keyReleased(-4); }
            dirty[0] = true;
            break;
        case 20:
            if (inRect(4, 55, 15, 15)) { keyPressed(-5); keyReleased(-5); selection[0] = 0; }
            else if (inRect(35, 50, 15, 15)) { keyPressed(-5); keyReleased(-5); selection[0] = 1; }
            else if (inRect(125, 50, 15, 15)) { keyPressed(-5); keyReleased(-5); selection[0] = 2; }
            else if (inRect(130, 35, 15, 15)) { keyPressed(-5); keyReleased(-5); selection[0] = 3; }
            else if (inRect(160, 65, 15, 15)) { keyPressed(-5); keyReleased(-5); selection[0] = 4; }
            else if (inRect(205, 50, 15, 15)) { keyPressed(-5); keyReleased(-5); selection[0] = 5; }
            dirty[0] = true;
            break;
        case 21:
            // Tapping an unselected tile only selects it. Tapping the selected tile again confirms
            // it with -5.
            if (inRect(4, 21, 55, 55)) {
                if (selection[0] == 0) { keyPressed(-5); keyReleased(-5); }
                else {  selection[0] = 0; }
            } else if (inRect(61, 21, 55, 55)) {
                if (selection[0] == 1) { keyPressed(-5); keyReleased(-5); }
                else { selection[0] = 1; }
            } else if (inRect(118, 21, 55, 55)) {
                if (selection[0] == 2) { keyPressed(-5); keyReleased(-5); }
                else { selection[0] = 2; }
            } else if (inRect(175, 21, 55, 55)) {
                if (selection[0] == 3) { keyPressed(-5); keyReleased(-5); }
                else { selection[0] = 3; }
            }
            dirty[0] = true;
            break;
        case 22:
            if (inRect(215, 54, 15, 13)) { System.out.println("came here in menu care stare"); dirty[1] = true; selection[1] = 0; }
            else if (inRect(215, 68, 15, 13)) { dirty[1] = true; selection[1] = 1; }
            else if (inRect(215, 82, 15, 13)) { dirty[1] = true; selection[1] = 2; }
            else if (inRect(215, 96, 15, 13)) { dirty[1] = true; selection[1] = 3; }
            else if (inRect(25, 80, 15, 20)) { keyPressed(-3);  dirty[0] = true; dirty[1] = true; stateEntered = true; }
            else if (inRect(198, 80, 15, 20)) { keyPressed(-4); keyReleased(-4); dirty[0] = true; dirty[1] = true; stateEntered = true; }
            else if (inRect(42, 34, 152, 80)) { keyPressed(-5); keyReleased(-5);}
            break;
        case 23:
            if (inRect(20, 132, 25, 30)) { keyPressed(-5); keyReleased(-5); }
            else if (inRect(2, 130, 18, 40)) { keyPressed(-3); keyReleased(-3); }
            else if (inRect(45, 130, 120, 40)) { keyPressed(-4); keyReleased(-4); }
            dirty[0] = true;
            break;
        case 24:
            // The rows are 10 pixels tall starting below y=222, and there are listCount of them.
            // The strict bounds exclude the edges, unlike inRect.
            if (pointerX > 100 && pointerY > 222 && pointerX < 230 && pointerY < 222 + listCount * 10) {
                selectedRow = (pointerY - 222) / 10;
                // The first tap on a row selects it. A second tap on the same row confirms it and
                // resets selectedRow to -1.
                if (selection[1] != selectedRow) selection[1] = selectedRow;
                else { selectedRow = -1; keyPressed(-5); keyReleased(-5); }
            }
            // The page arrows respond only when the flags say that paging in that direction
            // applies.
            if (canScrollUp && inRect(162, 211, 20, 10)) { keyPressed(-1); keyReleased(-1); }
            if (canScrollDown && inRect(162, 265, 20, 10)) { keyPressed(-2); keyReleased(-2); }
            dirty[1] = true;
            break;
        case 25:
            if (inRect(21, 30, 58, 50)) { selection[0] = 0; keyPressed(-5); keyReleased(-5); }
            else if (inRect(91, 30, 58, 50)) { selection[0] = 1; keyPressed(-5); keyReleased(-5); }
            else if (inRect(161, 30, 58, 50)) { selection[0] = 2; keyPressed(-5); keyReleased(-5); }
            dirty[0] = true;
            break;
        case 26:
            if (inRect(5, 43, 230, 20)) { keyPressed(-5); keyReleased(-5); selection[0] = 0; }
            else if (inRect(5, 63, 230, 20)) { keyPressed(-5); keyReleased(-5); selection[0] = 1; }
            else if (inRect(5, 83, 230, 20)) { keyPressed(-5); keyReleased(-5); selection[0] = 2; }
            dirty[0] = true;
            break;
        case 28:
            if (inRect(95, 150, 50, 20)) { keyPressed(-5); keyReleased(-5); selection[2] = 0; }
            else if (inRect(95, 174, 50, 20)) { keyPressed(-5); keyReleased(-5); selection[2] = 1; }dirty[2] = true;
            break;
        case 30:
        	   if (inRect(2, 2, 236, 264)) { keyPressed(-5); keyReleased(-5);  }
            break;
        case 38:
            // The labelled break skips the confirm key when no row is hit, while dirty[0] is
            // still set.
            pick: {
                if (inRect(10, 50, 230, 25)) selection[0] = 0;
                else if (inRect(10, 75, 230, 25)) selection[0] = 1;
                else if (inRect(10, 100, 230, 25)) selection[0] = 2;
                else if (inRect(10, 125, 230, 25)) selection[0] = 3;
                else if (inRect(10, 150, 230, 25)) selection[0] = 4;
                else if (inRect(10, 175, 240, 25)) selection[0] = 5;
                else if (inRect(10, 200, 240, 25)) selection[0] = 6;
                else break pick;
                keyPressed(-5); keyReleased(-5);
            }
            dirty[0] = true;
            break;
        case 39:
            if (inRect(10, 125, 230, 25)) { keyPressed(-5); keyReleased(-5); selection[1] = 0; }
            else if (inRect(10, 150, 230, 25)) { keyPressed(-5); keyReleased(-5); selection[1] = 1; }
            dirty[1] = true;
            break;
        case 40:
            if (inRect(10, 125, 230, 25)) { keyPressed(-5); keyReleased(-5); selection[1] = 0; }
            else if (inRect(10, 150, 230, 25)) { keyPressed(-5); keyReleased(-5); selection[1] = 1; }
            dirty[1] = true;
            break;
        case 42:
            // The slider band runs from x 23 to 213. hudY rises with distance from the centre at
            // 120: hudX 200 gives 258 + 80/8 = 268.
            if (pointerX > 23 && pointerY > 254 && pointerX < 213 && pointerY < 284) {
            	System.out.println("true");
                hudX = pointerX;
                hudY = 258 + Math.abs(120 - hudX) / 8;
            }
            // The steering value is skipped while crashed or airborne, and while the slider is
            // centred. hudX 200 gives -((120-200)*40) = 3200, and hudX 40 gives -3200.
            if (!player.crashed && !player.airborne && hudX != 120)
                player.steering = -((120 - hudX) * 40);
            // The left and right zones map to keys -3 and -4. The centre column sends -5 in its
            // upper part and -2 in its lower part, and the strip under the slider also sends -5.
            if (pointerX > 0 && pointerY > 130 && pointerX < 90 && pointerY < 245)
                keyPressed(-3);
            if (pointerX > 150 && pointerY > 130 && pointerX < 240 && pointerY < 245)
                keyPressed(-4);
            if ((pointerX > 95 && pointerY > 107 && pointerX < 145 && pointerY < 214) || inRect(52, 284, 129, 11))
                keyPressed(-5);
            if (pointerX > 95 && pointerY > 214 && pointerX < 145 && pointerY < 245)
            	
                keyPressed(-2);
              if (inRect(5, 33, 22, 23)) { keyPressed(-6); keyReleased(-6); }
            drawCursor();
            break;
        case 45:
        	 if (inRect(5, 33, 22, 23)) { keyPressed(-6); keyReleased(-6); }
            break;
        default:
            break;
    }
    // The pointer is cleared after every call, so one touch is acted on only once.
    clearPointer();
}


	private static void drawCursor() {
		
		if (touchX > 0 && touchY > 60 && touchX < 240 && touchY < 207) {
			
			if (!pointerDown || touchReleased) {

				if (circleSize >= 0) {
					graphics.setColor(idleColor);
					
					graphics.drawArc(touchX - circleSize / 2, touchY - circleSize / 2, circleSize, circleSize, 0, 360);
					graphics.drawArc(touchX - (circleSize - 1) / 2, touchY - (circleSize - 1) / 2, circleSize - 1, circleSize - 1, 0, 360);
					graphics.drawArc(touchX - (circleSize - 2) / 2, touchY - (circleSize - 2) / 2, circleSize - 2, circleSize - 2, 0, 360);
					graphics.drawArc(touchX - (circleSize - 3) / 2, touchY - (circleSize - 3) / 2, circleSize - 3, circleSize - 3, 0, 360);
					// The idle ring shrinks by 5 per frame and stops being drawn once the size
					// goes negative.
					circleSize -= 5;
					
				}
				
			} else {
				
				graphics.setColor(highlightColor);
						
				graphics.drawArc(touchX - circleSize / 2, touchY - circleSize / 2, circleSize, circleSize, 0, 360);
				graphics.drawArc(touchX - (circleSize - 1) / 2, touchY - (circleSize - 1) / 2, circleSize - 1, circleSize - 1, 0, 360);
				graphics.drawArc(touchX - (circleSize - 2) / 2, touchY - (circleSize - 2) / 2, circleSize - 2, circleSize - 2, 0, 360);
				graphics.drawArc(touchX - (circleSize - 3) / 2, touchY - (circleSize - 3) / 2, circleSize - 3, circleSize - 3, 0, 360);
			
				// The pressed ring grows by 5 per frame up to 20.
				if (circleSize < 20) {
					circleSize += 5;
				}
				
			}
			
		}
		
		// A pointer in this strip below the play area only sets stateEntered; nothing here clears
		// it.
		if (touchX > 0 && touchY > 220 && touchX < 240 && touchY < 230) {
			stateEntered = true;
		}
		
	}


	private static void initDustParticles() {
		
		for (int i = 0; i < 5; i++) {
			dustParticles[i][0] = RandomUtil.random(0, 2048);
			dustParticles[i][1] = RandomUtil.random(0, 50);
		}
	}


	// Processes the image in horizontal strips that fit into the pixel buffer
	private static void fadeToGray(Image image, int brightness) {
		
		int stripTop = 0, stripBottom = 0;
		
		Graphics g = image.getGraphics();
		// Whole rows that fit in pixelBuffer; if the buffer is shorter than one row this is 0 and
		// the loop below never advances.
		int rowsPerStrip = pixelBuffer.length / image.getWidth();
		
		while (stripTop < image.getHeight()) {
			
			stripBottom += rowsPerStrip;
			
			if (stripBottom > image.getHeight()) {
				stripBottom = image.getHeight();
			}
			
			// Each strip is (stripBottom - stripTop) full rows of the image; the last strip is
			// clamped so it never reads past the bottom edge.
			getPixels(image, pixelBuffer, 0, image.getWidth(), 0, stripTop, image.getWidth(), stripBottom - stripTop);
			
			for (int i = 0; i < (stripBottom - stripTop) * image.getWidth(); i++) {
				
				// Averages the three channels; alpha is dropped, so the strip is written back
				// opaque.
				int gray = ((pixelBuffer[i] & 0xFF) + (pixelBuffer[i] >> 8 & 0xFF) + (pixelBuffer[i] >> 16 & 0xFF)) / 3;
				// brightness is fixed-point with 4096 as unchanged, e.g. gray 200 at 2048 gives
				// 100; values above 4096 can exceed 255 and spill into the next channel.
				int scaledGray = gray * brightness >> 12;
				pixelBuffer[i] = scaledGray + (scaledGray << 8) + (scaledGray << 16);
				
			}
			
			g.drawRGB(pixelBuffer, 0, image.getWidth(), 0, stripTop, image.getWidth(), stripBottom - stripTop, false);
			stripTop = stripBottom;
			
		}
		
	}


	// Channel factors are fixed-point values where 4096 means unchanged
	private static void tintImage(Image image, int redFactor, int greenFactor, int blueFactor) {
		
		int stripTop = 0, stripBottom = 0;
		
		Graphics g = image.getGraphics();
		int rowsPerStrip = pixelBuffer.length / image.getWidth();
		
		while (stripTop < image.getHeight()) {
			
			stripBottom += rowsPerStrip;
			
			if (stripBottom > image.getHeight()) {
				stripBottom = image.getHeight();
			}
			
			getPixels(image, pixelBuffer, 0, image.getWidth(), 0, stripTop, image.getWidth(), stripBottom - stripTop);
			
			int red, green, blue;
			for (int i = 0; i < (stripBottom - stripTop) * image.getWidth(); i++) {
				
				red = pixelBuffer[i] >> 16 & 255;
				green = pixelBuffer[i] >> 8 & 255;
				blue = pixelBuffer[i] >> 0 & 255;
				
				// A factor above 4096 can push a channel past 255 into its neighbour's bits; alpha
				// is discarded here too.
				pixelBuffer[i] = (red * redFactor >> 12 << 16) | (green * greenFactor >> 12 << 8) | (blue * blueFactor >> 12 << 0);
				
			}
			
			g.drawRGB(pixelBuffer, 0, image.getWidth(), 0, stripTop, image.getWidth(), stripBottom - stripTop, false);
			stripTop = stripBottom;
			
		}
		
	}


	private static int toDisplaySpeed(int speed) {
		// Both branches scale speed and then drop 12 fractional bits; e.g. speed = 40960 gives
		// 36*40960/10 >> 12 = 36, or 2237*40960/1000 >> 12 = 22.
		return (speed != 0) ? (metric ? 36 * speed / 10 >> 12 : 2237 * speed / 1000 >> 12) : 0;
	}
}
