import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

   static final int[] levelOrder = new int[]{1, 5, 3, 4, 2, 6, 7};
   static final int[] scoreThresholds = new int[]{0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};
   static Graphics graphics = null;
   static boolean loaded = false;
   static boolean flagRendered = false;
   static int frameCounter = 0;
   static boolean buttonPressed;
   static int frameDelta;
   static int itemCount2;
   static int currentState;
   static int gameState;
   static int action_0;
   static int frameCounter3;
   static int frameLimit;
   static int scoreTier3;
   static boolean autoShift;
   static int distanceTotal;
   static int bonusTimer;
   static int decayTimer;
   static int lastEvent;
   static int ghostTimer;
   static int dirtyFlags;
   static int cameraTarget;
   static int cameraPos;
   static int cameraPosB;
   static int cameraDelta;
   static int prevSectorC;
   static int cameraAngle;
   static int prevCameraAngle;
   static int cursorIndex;
   static int boostCount;
   static Sprite[] actorCache;
   static Sprite digitSprites;
   static Sprite doorActor;
   static Sprite keyActor;
   static int bestLapIndex;
   static int finishDistance;
   static int cooldown;
   static boolean inRace;
   static byte[] finishImage;
   static int camX2;
   static int camY2;
   static int lookAhead;
   static int scrollRow;
   static int playerSegment;
   static int camX;
   static int camY;
   static int pitchOffset;
   static int baseY;
   static int colorTop;
   static int halfWidth;
   static int ceilingColor;
   static int segmentCount;
   static int[] angleX;
   static int[] angleY;
   static int lapDisplay;
   static int[] pathRow;
   static int[] pathCol;
   static int[] pathCost;
   static int[] pathPrev;
   static int[] openX;
   static int[] openY;
   static int[] closedFlags;
   static int[] heuristicA;
   static short[] nodeFlags;
   static short[] frontCounts;
   static int[] edgeA;
   static int[] edgeB;
   static int[] edgeC;
   static Car player;
   static Car fourthItem;
   static int positionDisplay;
   static boolean finishedFlag;
   static int bonusValue;
   static int lapLimit;
   static int bonusCount;
   static final byte[] numberBuffer = new byte[30];
   static int textOffset = 0;
   static int textLength = 0;
   static int cameraShift = 0;
   static int cameraShiftY = 0;
   static Image headerImage;
   static Image footerImage2;
   static int hudY = 258;
   static int hudX = 120;
   static int dialogBottomY;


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
      doorActor.paint(graphics, 2, 18, 45, 0);
      drawFormattedNumber(scaleValue(player.position), -1, 0, 0, 183, 283, 20);
   }

   /**
    * Loads footer and header images on first use only; a failed load is printed and the field
    * stays null, so the next frame tries again.
    */
   private static void renderFrame2() throws Exception {
      if(footerImage2 == null) {
         try {
            RandomUtil.openPack("/4");
            footerImage2 = RandomUtil.loadImage(33);
            RandomUtil.closeResource();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      if(headerImage == null) {
         try {
            RandomUtil.openPack("/4");
            headerImage = RandomUtil.loadImage(32);
            RandomUtil.closeResource();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      moveCamera(0, 0);
      // A finished race shows the bonus background; otherwise a positive finishDistance takes the
      // whole frame and nothing else is drawn.
      if(finishedFlag) {
         drawBackground(bonusValue, 14336, 60);
      } else {
         if(finishDistance > 0) {
            drawFinishScreen();
            return;
         }

         if(inRace) {
            if(fourthItem.countdownActive) {
               drawBackground(cooldown, 12288, -1);
            } else {
               setClipRect(0, 0, 240, 298);
               drawMessage(RandomUtil.loadBytes(lastEvent), 236, 17);
            }

            // Setting prevSectorC to 4096 and cameraDelta to 0 makes drawTrackMarks repaint the
            // full strip from 0 to 4096 on the next call.
            prevSectorC = 4096;
            cameraDelta = 0;
            drawTopBar();
            drawBottomBar();
            drawTrackMarks();
            return;
         }

         // the HUD parts are redrawn in turn, one phase per frame
         int phaseMask = 1 << frameCounter % 6;
         setClipRect(0, 0, 240, 298);
         // A full repaint sets bit 64 in phaseMask, so every phase-gated block below runs this
         // frame regardless of frameCounter.
         if(buttonPressed) {
            prevSectorC = 4096;
            cameraDelta = 0;
            phaseMask |= 64;
            graphics.setColor(colorTop);
            fillClippedRect(0, 0, 240, 56);
            graphics.setColor(ceilingColor);
            fillClippedRect(0, 243, 240, 55);
            graphics.setColor(16777215);
            graphics.drawLine(0, 31, 240, 31);
            graphics.setColor(2128330);
            graphics.drawLine(0, 30, 240, 30);
            digitSprites.paint(graphics, 9, 120, 0, 0);
            digitSprites.paint(graphics, gameState == 1?3:4, 120, 0, 0);
            if(gameState != 1 && gameState != 3) {
               digitSprites.paint(graphics, 5, 120, 0, 0);
            }

            digitSprites.paint(graphics, autoShift?35:34, 135, 298, 0);
            // Marks every HUD part dirty at once; bit 4 (distance bar) is added only in states
            // other than 1 and 3, and bit 1 (event text) only while decayTimer is positive.
            dirtyFlags |= 65784;
            if(gameState != 3 && gameState != 1) {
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
                  digitSprites.paint(graphics, 5, 120, 0, 0);
                  dirtyFlags &= -3;
               }

               if((dirtyFlags & 4) != 0) {
                  // Maps distanceTotal 0..500 onto a bar 0..91 pixels wide, e.g. 250 gives 45; the
                  // clip reveals that much of frame 6.
                  int barWidth = distanceTotal * 91 / 500;
                  if(barWidth > 0) {
                     setClipRect(146, 0, barWidth, 56);
                     digitSprites.paint(graphics, 6, 120, 0, 0);
                     setClipRect(0, 0, 240, 298);
                  }

                  dirtyFlags &= -5;
               }
            }

            // Clamps the lap to 1..lapLimit before picking frame lap-1, so lap 0 or an overrun lap
            // never indexes outside the lap frames.
            digitSprites.paint(graphics, 0 + Math.min(Math.max(player.lap, 1), lapLimit) - 1, 120, 0, 0);
            dirtyFlags &= -9;
            fillClippedRect(1, 0, 36, 28);
            // State 2 shows bestLapIndex from frame 55 onward; other states show positionDisplay
            // from frame 18 onward.
            int frameBase = gameState == 2?55:18;
            int frameOffset = gameState == 2?bestLapIndex:positionDisplay;
            digitSprites.paint(graphics, frameBase + frameOffset, 120, 0, 0);
            dirtyFlags &= -17;
            int lapFrame = gameState == 2?action_0 - 1:lapDisplay;
            fillClippedRect(44, 1, 15, 12);
            digitSprites.paint(graphics, 10 + lapFrame, 120, 0, 0);
            dirtyFlags &= -33;
            fillClippedRect(158, 0, 80, 12);
            drawFormattedNumber(bonusTimer, 87, 0, 2, 238, 0, 24);
            dirtyFlags &= -65;
            if((dirtyFlags & 512) != 0) {
               digitSprites.paint(graphics, 26, 120, 0, 0);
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
                  if(gameState != 3 && gameState != 1) {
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
                  if(lastEvent != -1) {
                     byte[] eventText = RandomUtil.loadBytes(lastEvent);
                     actorCache[0].loadData(eventText, 0, eventText.length);
                     int textWidth = Sprite.width;
                     // Centres the text on x=120; outside states 1 and 3 it is pushed right to at
                     // least 40 so it does not overlap the left panel.
                     int textX = 120 - (textWidth >> 1);
                     if(gameState != 3 && gameState != 1 && textX < 40) {
                        textX = 40;
                     }

                     fillClippedRect(40, 33, 200, 23);
                     // Event 39 appends a number after the text; the whole line is shifted left by
                     // half the number's width to stay centred.
                     if(lastEvent == 39) {
                        int time = ghostTimer;
                        if(!autoShift) {
                           // Without autoShift the time is scaled by 1000/914, e.g. 9140 becomes
                           // 10000.
                           time = time * 1000 / 914;
                        }

                        formatNumber(time, autoShift?85:86, 0);
                        actorCache[0].loadData(numberBuffer, textOffset, textLength);
                        textX -= Sprite.width >> 1;
                        // offsetX and offsetY are set to the number's slice only for this drawText
                        // call and reset to -1 afterwards.
                        Sprite.offsetX = textOffset;
                        Sprite.offsetY = textLength;
                        drawText(numberBuffer, 0, textX + textWidth, 38, 20);
                        Sprite.offsetX = -1;
                        Sprite.offsetY = -1;
                     }

                     drawResourceText(lastEvent, 0, textX, 38, 20);
                     if(lastEvent != 39) {
                        int iconX = textX + textWidth;
                        // At most three boost icons are drawn, 6 pixels apart, right after the
                        // text.
                        int iconCount = Math.min(boostCount, 3);

                        for(int i = 0; i < iconCount; i++) {
                           Car.stepIcon.paint(graphics, 16, iconX, 33, 0);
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
         prevCameraAngle = cameraAngle;
         // The distance bar flashes only when it is full at 500, toggling every 8 steps of
         // bonusCount.
         if(gameState != 3 && gameState != 1 && distanceTotal == 500) {
            int flashFrame = (bonusCount >> 3 & 1) == 0?7:8;
            digitSprites.paint(graphics, flashFrame, 120, 0, 0);
         }

         if(cursorIndex > 0) {
            cursorIndex -= frameDelta;
            drawCursorBar(25, 90);
         }

      }
   }

   private static void updateCameraAngle(int speed) {
      cameraAngle = 1024;
      int segStart = player.segmentStarts[Car.currentSector - 1];
      int segEnd = player.segmentStarts[Car.currentSector];
      int progress;
      // Scales progress within the current sector to 0..512 per sector span and clamps it to
      // 0..768; a zero-length sector would divide by zero.
      if((progress = (player.position - segStart) * 512 / (segEnd - segStart)) > 768) {
         progress = 768;
      } else if(progress < 0) {
         progress = 0;
      }

      cameraAngle += progress;
      // ease from the previous angle towards the new one
      cameraAngle = prevCameraAngle + (Math.min(Math.max(speed * 5, 0), 4096) * ((cameraAngle & 2047) - prevCameraAngle) >> 12);
      // Adds 0 or 16 as bit 4 of bonusCount toggles, giving a slight sway.
      cameraAngle += bonusCount & 16;
   }

   private static void drawBackground(int time, int duration, int textId) {
      setClipRect(0, 0, 240, 298);
      byte[] message;
      if(textId == -1) {
         message = null;
      } else {
         message = RandomUtil.loadBytes(textId);
      }

      drawMessage(message, 263, 3);
      // The first 2048 units scroll sprite 0 in, the last 2048 scroll sprite 2 out, and the middle
      // loops sprite 4 with a period of 10240.
      if(time > duration - 2048) {
         Car.scrollSprite(keyActor, 0, 120, 0, duration - time, 2048);
      } else if(time < 2048) {
         Car.scrollSprite(keyActor, 2, 120, 0, 2048 - time, 2048);
      } else {
         keyActor.paint(graphics, 8, 120, 0, 0);
         Car.scrollSprite(keyActor, 4, 120, 0, (duration - time - 2048) % 10240, 10240);
      }
   }

   private static void drawFinishScreen() {
      setClipRect(0, 0, 240, 298);
      if(finishDistance == 16384 || buttonPressed) {
         drawMessage(finishImage, 270, 3);
         keyActor.paint(graphics, 8, 120, 0, 0);
      }

      keyActor.paint(graphics, 9, 120, 0, 0);
      Car.scrollSprite(keyActor, 4, 120, 0, (16384 - finishDistance) % 10240, 10240);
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
         digitSprites.paint(graphics, frame, 120, 298, 0);
      }

   }

   private static void drawTrackMarks() {
      int blinkFrame = (bonusCount & 1) == 0?29:30;
      drawSegment(cameraDelta, cameraPos, 28);
      drawSegment(cameraPos, cameraTarget, blinkFrame);
      drawSegment(cameraTarget, cameraPosB, blinkFrame);
      drawSegment(cameraPosB, prevSectorC, 27);
      // Stores this frame's marks so the next call only repaints the spans that changed.
      prevSectorC = cameraPosB;
      cameraDelta = cameraPos;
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
      int buttonWidth = digitSprites.frameWidth(36, 0);
      if(rightTextId >= 0) {
         digitSprites.paint(graphics, 36, 234, top + height - 1, 0);
         drawResourceText(rightTextId, 0, 235 - buttonWidth - 2, top + height - 12, 10);
      }

      if(leftTextId >= 0) {
         digitSprites.paint(graphics, 36, 5 + buttonWidth + 1, top + height - 1, 0);
         drawResourceText(leftTextId, 0, 7 + buttonWidth, top + height - 12, 6);
      }

      // Records the button-text baseline for callers.
      dialogBottomY = top + height - 12;
      return top;
   }

   private static void drawListItem(int top, int row, int color) {
      graphics.setColor(color);
      graphics.fillRect(10, top + 25 * row + 1, 220, 23);
      graphics.setColor(0);
      graphics.drawRect(10, top + 25 * row + 1, 219, 22);
   }

   private static void drawTopBar() {
      digitSprites.paint(graphics, 36, 0, 298, 1);
   }

   // projects the next ten road segments ahead of the player onto the screen
   private static void updateRoadPoints() throws Exception {
      int endX = 0;
      int endDepth = 0;
      int endY = 0;
      int segmentIndex = playerSegment;
      int heading = lookAhead;
      int slope = angleY[segmentIndex] - scrollRow;
      int posX = -camY;
      int posDepth = -camX;
      int baseHeight = -camY2;
      // Lift from speed along the slope of the player's segment; if the view segment differs, a
      // fixed extra step of 1024 units along that slope is added.
      int speedLift = player.speed * RandomUtil.sinTable[512 - (angleY[player.segment] - scrollRow) & 2047] >> 12;
      if(player.segment != playerSegment) {
         speedLift += RandomUtil.sinTable[512 - (angleY[playerSegment] - scrollRow) & 2047] << 10 >> 12;
      }

      int posY = baseHeight - (speedLift + pitchOffset);
      // Width is doubled because halfWidth is half the road width.
      int roadWidth = halfWidth << 1;
      int stepDepth = 0;

      int index;
      // Fills ten entries and wraps the segment index past segmentCount back to 0; arrays need at
      // least eleven entries because the final point below is written at index 10.
      for(index = 0; index < 10; index++) {
         nodeFlags[index] = 0;
         frontCounts[index] = 0;
         // Angles are 11-bit, masked with 2047; 512-a gives the cosine from the sine table.
         int stepX = -RandomUtil.sinTable[512 - heading & 2047];
         stepDepth = RandomUtil.sinTable[heading & 2047] * RandomUtil.sinTable[slope & 2047] >> 12;
         short stepY = RandomUtil.sinTable[512 - slope & 2047];
         pathRow[index] = segmentIndex;
         pathCol[index] = posX;
         pathCost[index] = posDepth;
         pathPrev[index] = posY;
         openX[index] = stepX;
         openY[index] = stepDepth;
         closedFlags[index] = stepY;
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
         edgeC[index] = 0;
         heuristicA[index] = 0;
         // Points closer than depth 500 are not projected; their edgeC and heuristicA stay 0.
         if(endDepth >= 500) {
            // clip the segment start to the near plane
            if(startDepth < 500) {
               // Interpolates linearly along the step to depth 500; endDepth exceeds startDepth
               // here, so the division is safe.
               startX = (endX - startX) * (500 - startDepth) / (endDepth - startDepth) + startX;
               startY = (endY - startY) * (500 - startDepth) / (endDepth - startDepth) + startY;
               startDepth = 500;
            }

            // Perspective scale is camX2/depth in 12-bit fixed point.
            int scale = (camX2 << 12) / startDepth;
            int screenY = baseY - (startY * scale >> 12);
            int screenX = 120 + (startX * scale >> 12);
            int screenWidth;
            // Widths under 22 are widened to 22 about their centre; widths over 518 are capped and
            // shifted by camY so the visible part follows the camera's lateral offset.
            if((screenWidth = roadWidth * scale >> 12) < 22) {
               screenX += screenWidth - 22 >> 1;
               screenWidth = 22;
            } else if(screenWidth > 518) {
               int excess = screenWidth - 518;
               screenX += (excess >> 1) + excess * camY / (halfWidth << 1);
               screenWidth = 518;
            }

            edgeA[index] = screenX;
            edgeB[index] = screenY;
            edgeC[index] = screenWidth;
            heuristicA[index] = scale;
         }

         segmentIndex++;
         if(segmentIndex >= segmentCount) {
            segmentIndex = 0;
         }

         heading += angleX[segmentIndex];
         slope = angleY[segmentIndex] - scrollRow;
      }

      edgeC[index] = 0;
      heuristicA[index] = 0;
      // The far end of the last step is projected only if it lies past the near plane and still
      // recedes.
      if(endDepth >= 500 && stepDepth > 0) {
         int scale = (camX2 << 12) / endDepth;
         int screenY = baseY - (endY * scale >> 12);
         int screenX = 120 + (endX * scale >> 12);
         int screenWidth = roadWidth * scale >> 12;
         pathCol[index] = posX;
         pathCost[index] = posDepth;
         pathPrev[index] = posY;
         if(screenWidth < 22) {
            screenX += screenWidth - 22 >> 1;
            screenWidth = 22;
         }

         edgeA[index] = screenX;
         edgeB[index] = screenY;
         edgeC[index] = screenWidth;
         heuristicA[index] = scale;
      }

   }
}
