import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  static final int levelOrder[] = 
  {
  	1, 5, 3, 4,
  	2, 6, 7,
  	};

  static final int[] scoreThresholds = 
  {
  	0, 8000, 20000, 40000,
  	60000, 80000, 100000, 120000,
  	140000, 160000, 180000, 200000,
  	220000, 240000, 260000, 280000,
  	300000, 350000, 400000, 450000,
  	500000, 550000, 600000, 650000,
  	700000, 750000, 800000, 850000,
  	900000, 950000, 1000000,
  	};
  
  static final int[][] FRAME_TABLE = 
  {
  	{0, 0, 124, 134, 2, 23},
  	{1, 1, 132, 143, 6, -1},
  	{2, 3, 127, 137, 3, 24},
  	{4, 6, 125, 135, 1, 20},
  	{3, 9, 130, 141, 9, 21},
  	{5, 13, 126, 136, 4, 22},
  	{6, 17, 131, 142, 5, -1},
  	};
  
  
  static final int[][] itemTable =
  {
  	{33, 54, 57, 1},
  	{34, 55, 58, 10},
  	{35, 56, 59, 17},
  	};
  
  static final int[][] roundConfigs = {
      {90, -1, 0},
      {91, 2, 1},
      {92, 4, 3},
      {93, 6, 5},
      {94, 8, 7},
      {95, 10, 9},
      {96, 12, 11},
      {97, 15, 14},
      {98, -1, 13},
      };
  
  static byte [] imageData;
  static int state;
  static boolean buttonPressed;
  static boolean paused;
  static int displayMode;

  static int option;

  static int[] options;
  static boolean[] filledSlots;
  static int prevOption;
  static int counter3;
  static int speed3;
  static int curSprite2;
  static int scrollY;
  static int skipFrames;

  static byte bitBuffer;

  static boolean hasPrevPage = false;
  static boolean hasDownButton = false;

  static boolean rechargeMode;
  static int difficulty;
  static int ticksLeft;
  static int tunnelActive;
  static int telekinesisActive;
  static int floatingCollected;
  static int soundMode;

  static Car playerCar;
  static boolean vehiclePending;
  static Car vehicleSprite;
  static int selectedCar;

  // Touch HUD slider position
  static int   hudY = 258;
  static int   hudX = 120;

  public static int   lastKey = -256;
  public static int   pointerX = 0;
  public static int   pointerY = 0;
  static int   pointerX2;
  static int   pointerY2;
  static boolean pointerDown = false;
  static boolean pointerDragged = false;

  static int  selectedRow = -1;
  static int dialogBottomY;
  static boolean toggled = false;


  private static void playClick() throws Exception {
    // Sound 0, with 30 as second argument when rechargeMode is set.
    Sound.play(0, rechargeMode ? 30 : 0);
}

/**
 * Places the vehicle sprite on the player car and clears the pending flag.
 */
private static void startLevel() {
    vehicleSprite.visible = true;
    // The second argument is selectedCar shifted left by 10, so car 3 passes 3072.
    vehicleSprite.attachTo(playerCar, selectedCar << 10);
    vehicleSprite.direction = 2;
    // The lane is copied only after attachTo, so the sprite ends up in the player's current lane
    // whatever attachTo sets.
    vehicleSprite.lane = playerCar.lane;
    // Clearing the flag last means a pending vehicle is placed only once.
    vehiclePending = false;
}

/**
 * Determine level from score: the last threshold index the score exceeds.
 */
private static int getLevel(int score) {
    // A score equal to a threshold stays on the lower level: 20000 gives level 1 and 20001 gives
    // level 2. Entry 0 is never compared.
    int level = 0;
    // The loop stops at length - 1, so any score above the last threshold gives level 30.
    while (level < scoreThresholds.length - 1 && score > scoreThresholds[level + 1]) {
        level++;
    }
    return level;
}

/**
 * Reads a w x h region of the image into pixels and moves each row to the
 * given offset and stride, clearing the source pixels.
 */
static void shiftPixels(Image image, int[] pixels, int offsetX, int stride, int x, int y, int w, int h) {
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
   
   pointerX2 = p_x;
   pointerY2 = p_y;
    
   pointerDown = true;
   pointerDragged = false;

  
  }
  
  protected final void pointerReleased(int p_x, int p_y) 
  {
    Menu.releaseX = p_x;
    Menu.releaseY = p_y;
    // -1 places the pointer outside every hit area used here.
    pointerX = -1;
    pointerY = -1;
    // The key that a touch simulated is released before lastKey is reset to the -256 sentinel.
    keyReleased(lastKey);
    lastKey = -256;
    pointerDown = false;
    pointerDragged = true;
     // The HUD slider snaps back to its rest position on release. The rest y here is 260, while
     // the field starts at 258.
     hudY = 260;
     hudX = 120;

  }

 
  protected final void pointerDragged(int p_x , int p_y)
  {
	  // Drags update the pointer only during state 42, where the steering slider follows the
	  // finger. Other screens react only to the press position.
	  if(state == 42)
	  {
	  pointerX = p_x;
	   pointerY = p_y;
	   pointerX2 = p_x;
	   pointerY2 = p_y;	
	  }
  }


// Soft-key hit areas for the current screen.
private void handleSoftKeys() {
	{
	    if (state == 40) {
	        if (inRect(5, 180, 75, 20)) { keyPressed(-6); keyReleased(-6); return; }
	    } else if (state == 38) {
	        if (inRect(5, 232, 60, 25)) { keyPressed(-6); keyReleased(-6); return; }
	        if (inRect(175, 232, 60, 25)) { keyPressed(-7); keyReleased(-7); return; }
	    } else if (state == 39) {
	        if (inRect(6, 181, 76, 25)) { keyPressed(-6); keyReleased(-6); return; }
	        if (inRect(172, 181, 62, 25)) { keyPressed(-7); keyReleased(-7); return; }
	    } else if (state == 41) {
	        // In state 41 the left soft key sets toggled. After that only the right soft key is
	        // accepted, and it clears toggled again.
	        if (toggled) {
	            if (inRect(175, dialogBottomY - 12, 60, 25)) { keyPressed(-7); keyReleased(-7); toggled = false; return; }
	        } else {
	            if (inRect(5, dialogBottomY - 12, 60, 25)) { keyPressed(-6); keyReleased(-6); toggled = true; return; }
	            if (inRect(175, dialogBottomY - 12, 60, 25)) { keyPressed(-7); keyReleased(-7); return; }
	        }
	    } else if (state != 42 && state != 45) {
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
    switch (state) {
        case 6:
            if (Menu.buttonVisible && inRect(Menu.buttonX, Menu.buttonY, Menu.buttonWidth, Menu.buttonHeight)) {
                keyPressed(-5);
            } else if (Menu.listVisible && inRect(21, 78 + (Menu.selectedIndex - Menu.scrollOffset) * 42, 194, 42)) {
                keyPressed(-5);
            }
            break;
        case 9:
            if (inRect(10, 108, 230, 18)) { keyPressed(-5); keyReleased(-5); displayMode = 0; }
            else if (inRect(10, 126, 230, 18)) { keyPressed(-5); keyReleased(-5); displayMode = 1; }
            else if (inRect(10, 144, 230, 18)) { keyPressed(-5); keyReleased(-5); displayMode = 2; }
            else if (inRect(10, 162, 230, 18)) { keyPressed(-5); keyReleased(-5); displayMode = 3; }
            else if (inRect(10, 180, 230, 18)) { keyPressed(-5); keyReleased(-5); displayMode = 4; }
            else if (inRect(10, 198, 230, 18)) { keyPressed(-5); keyReleased(-5); displayMode = 5; }
            // This is set whenever state 9 is handled, whether or not a row was hit.
            buttonPressed = true;
            break;
        case 13:
            if (inRect(95, 142, 45, 20)) { keyPressed(-5); keyReleased(-5); options[0] = 0; }
            else if (inRect(95, 162, 45, 20)) { keyPressed(-5); keyReleased(-5); options[0] = 1; }
            filledSlots[0] = true;
            break;
        case 14:
        	 if (inRect(0, 0, 240, 320)) { keyPressed(-5); keyReleased(-5); }
            break;
        case 15:
            if (inRect(24, 88, 110, 15)) { keyPressed(-5); keyReleased(-5); options[0] = 0; }
            else if (inRect(24, 112, 110, 15)) { keyPressed(-5); keyReleased(-5); options[0] = 1; }
            else if (inRect(24, 136, 160, 15)) { keyPressed(-5); keyReleased(-5); options[0] = 2; }
            else if (inRect(24, 160, 110, 15)) { keyPressed(-5); keyReleased(-5); options[0] = 3; }
            else if (inRect(24, 184, 110, 15)) { keyPressed(-5); keyReleased(-5); options[0] = 4; }
            else if (inRect(24, 208, 110, 15)) { keyPressed(-5); keyReleased(-5); options[0] = 5; }
            else if (inRect(24, 234, 110, 15)) { keyPressed(-5); keyReleased(-5); options[0] = 6; }
            filledSlots[0] = true;
            break;
        case 16:
            if (inRect(95, 150, 50, 20)) { keyPressed(-5); keyReleased(-5); options[1] = 0; }
            else if (inRect(95, 174, 50, 20)) { keyPressed(-5); keyReleased(-5); options[1] = 1; }filledSlots[1] = true; 
            break;
        case 17:
            if (inRect(30, 131, 230, 18)) { keyPressed(-5); keyReleased(-5); options[1] = 0; }
            else if (inRect(30, 149, 230, 18)) { keyPressed(-5); keyReleased(-5); options[1] = 1; }
            else if (inRect(30, 167, 230, 18)) { keyPressed(-5); keyReleased(-5); options[1] = 2; }
            else if (inRect(30, 185, 230, 18)) { keyPressed(-5); keyReleased(-5); options[1] = 3; }
            filledSlots[1] = true;
            break;
        case 18:
            if (inRect(3, 145, 15, 17)) { keyPressed(-3); keyReleased(-3); }
            else if (inRect(220, 145, 15, 17)) { keyPressed(-4); keyReleased(-4); }
            filledSlots[0] = true;
            break;
        case 20:
            if (inRect(4, 55, 15, 15)) { keyPressed(-5); keyReleased(-5); options[0] = 0; }
            else if (inRect(35, 50, 15, 15)) { keyPressed(-5); keyReleased(-5); options[0] = 1; }
            else if (inRect(125, 50, 15, 15)) { keyPressed(-5); keyReleased(-5); options[0] = 2; }
            else if (inRect(130, 35, 15, 15)) { keyPressed(-5); keyReleased(-5); options[0] = 3; }
            else if (inRect(160, 65, 15, 15)) { keyPressed(-5); keyReleased(-5); options[0] = 4; }
            else if (inRect(205, 50, 15, 15)) { keyPressed(-5); keyReleased(-5); options[0] = 5; }
            filledSlots[0] = true;
            break;
        case 21:
            // Tapping an unselected tile only selects it. Tapping the selected tile again confirms
            // it with -5.
            if (inRect(4, 21, 55, 55)) {
                if (options[0] == 0) { keyPressed(-5); keyReleased(-5); }
                else {  options[0] = 0; }
            } else if (inRect(61, 21, 55, 55)) {
                if (options[0] == 1) { keyPressed(-5); keyReleased(-5); }
                else { options[0] = 1; }
            } else if (inRect(118, 21, 55, 55)) {
                if (options[0] == 2) { keyPressed(-5); keyReleased(-5); }
                else { options[0] = 2; }
            } else if (inRect(175, 21, 55, 55)) {
                if (options[0] == 3) { keyPressed(-5); keyReleased(-5); }
                else { options[0] = 3; }
            }
            filledSlots[0] = true;
            break;
        case 22:
            if (inRect(215, 54, 15, 13)) { System.out.println("came here in menu care stare"); filledSlots[1] = true; options[1] = 0; }
            else if (inRect(215, 68, 15, 13)) { filledSlots[1] = true; options[1] = 1; }
            else if (inRect(215, 82, 15, 13)) { filledSlots[1] = true; options[1] = 2; }
            else if (inRect(215, 96, 15, 13)) { filledSlots[1] = true; options[1] = 3; }
            else if (inRect(25, 80, 15, 20)) { keyPressed(-3);  filledSlots[0] = true; filledSlots[1] = true; buttonPressed = true; }
            else if (inRect(198, 80, 15, 20)) { keyPressed(-4); keyReleased(-4); filledSlots[0] = true; filledSlots[1] = true; buttonPressed = true; }
            else if (inRect(42, 34, 152, 80)) { keyPressed(-5); keyReleased(-5);}
            break;
        case 23:
            if (inRect(20, 132, 25, 30)) { keyPressed(-5); keyReleased(-5); }
            else if (inRect(2, 130, 18, 40)) { keyPressed(-3); keyReleased(-3); }
            else if (inRect(45, 130, 120, 40)) { keyPressed(-4); keyReleased(-4); }
            filledSlots[0] = true;
            break;
        case 24:
            // The rows are 10 pixels tall starting below y=222, and there are bitBuffer of them.
            // The strict bounds exclude the edges, unlike inRect.
            if (pointerX > 100 && pointerY > 222 && pointerX < 230 && pointerY < 222 + bitBuffer * 10) {
                selectedRow = (pointerY - 222) / 10;
                // The first tap on a row selects it. A second tap on the same row confirms it and
                // resets selectedRow to -1.
                if (options[1] != selectedRow) options[1] = selectedRow;
                else { selectedRow = -1; keyPressed(-5); keyReleased(-5); }
            }
            // The page arrows respond only when the flags say that paging in that direction
            // applies.
            if (hasPrevPage && inRect(162, 211, 20, 10)) { keyPressed(-1); keyReleased(-1); }
            if (hasDownButton && inRect(162, 265, 20, 10)) { keyPressed(-2); keyReleased(-2); }
            filledSlots[1] = true;
            break;
        case 25:
            if (inRect(21, 30, 58, 50)) { options[0] = 0; keyPressed(-5); keyReleased(-5); }
            else if (inRect(91, 30, 58, 50)) { options[0] = 1; keyPressed(-5); keyReleased(-5); }
            else if (inRect(161, 30, 58, 50)) { options[0] = 2; keyPressed(-5); keyReleased(-5); }
            filledSlots[0] = true;
            break;
        case 26:
            if (inRect(5, 43, 230, 20)) { keyPressed(-5); keyReleased(-5); options[0] = 0; }
            else if (inRect(5, 63, 230, 20)) { keyPressed(-5); keyReleased(-5); options[0] = 1; }
            else if (inRect(5, 83, 230, 20)) { keyPressed(-5); keyReleased(-5); options[0] = 2; }
            filledSlots[0] = true;
            break;
        case 28:
            if (inRect(95, 150, 50, 20)) { keyPressed(-5); keyReleased(-5); options[2] = 0; }
            else if (inRect(95, 174, 50, 20)) { keyPressed(-5); keyReleased(-5); options[2] = 1; }filledSlots[2] = true;
            break;
        case 30:
        	   if (inRect(2, 2, 236, 264)) { keyPressed(-5); keyReleased(-5);  }
            break;
        case 38:
            // The labelled break skips the confirm key when no row is hit, while filledSlots[0] is
            // still set.
            pick: {
                if (inRect(10, 50, 230, 25)) options[0] = 0;
                else if (inRect(10, 75, 230, 25)) options[0] = 1;
                else if (inRect(10, 100, 230, 25)) options[0] = 2;
                else if (inRect(10, 125, 230, 25)) options[0] = 3;
                else if (inRect(10, 150, 230, 25)) options[0] = 4;
                else if (inRect(10, 175, 240, 25)) options[0] = 5;
                else if (inRect(10, 200, 240, 25)) options[0] = 6;
                else break pick;
                keyPressed(-5); keyReleased(-5);
            }
            filledSlots[0] = true;
            break;
        case 39:
            if (inRect(10, 125, 230, 25)) { keyPressed(-5); keyReleased(-5); options[1] = 0; }
            else if (inRect(10, 150, 230, 25)) { keyPressed(-5); keyReleased(-5); options[1] = 1; }
            filledSlots[1] = true;
            break;
        case 40:
            if (inRect(10, 125, 230, 25)) { keyPressed(-5); keyReleased(-5); options[1] = 0; }
            else if (inRect(10, 150, 230, 25)) { keyPressed(-5); keyReleased(-5); options[1] = 1; }
            filledSlots[1] = true;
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
            if (!playerCar.crashed && !playerCar.airborne && hudX != 120)
                playerCar.steering = -((120 - hudX) * 40);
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
  
}
