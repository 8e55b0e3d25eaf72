import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static final int[] levelOrder = new int[]{ 1, 5, 3, 4, 2, 6, 7 };
    static final int[] BONUS_VALUES = { 8000, 4000, 2000 };
    static Graphics graphics = null;
    static byte[] dataBuffer;
    static int imageHeight;
    static int[] paletteColorsB;
    static int[] flagBits;
    static int gameState;
    static boolean endOfRound;
    static int scrollY;
    static int decayTimer;
    static int dirtyFlags;
    static int lastPlace;
    static boolean autoCenter;
    static int camSpeed;
    static int lookAhead;
    static int scrollRow;
    static int playerSegment;
    static int camX;
    static int camY;
    static int bump;
    static int pitchOffset;
    static int clipY;
    static int clipWidth;
    static int baseY;
    static int leftMargin;
    static int mapBaseX;
    static int markerX;
    static int mapY;
    static int mapBaseY;
    static int markerY;
    static int scaleX;
    static int scaleY;
    static int markerSize;
    static int colorDark;
    static int colorShade;
    static int fadeStart;
    static Image[][] frameImages2;
    static int colorFloor;
    static int colorWall;
    static byte imageScale;
    static short[] frameWidths;
    static int segmentCount;
    static int[] angleX;
    static int[] angleY;
    static byte[] angleShift;
    static int[] itemIds;
    static int[][] itemColors2;
    static byte[] itemTypes;
    static byte[] decodeBytes;
    static int[] pathCost;
    static int[] heuristicA;
    static int[] clipBottoms;
    static int[] clipLeft;
    static int[] clipSpan;
    static int clipBottom;
    static int[] edgeA;
    static int[] edgeB;
    static int[] edgeC;
    static int colorMenu;
    static int colorFar;
    static Racer player;
    static Racer leftCar;
    static boolean flagSave;
    static Racer leftSensor;
    static Racer fourthItem;
    static Racer activeSprite;
    static Racer centerPanel;
    static Racer[] overlayPanels;
    static int positionDisplay;
    static int bonusCount;

    static int cameraShift = 0;

    private static void drawRoad() {
        int nearX0 = 0;
        int nearX1 = 0;
        int lastLeftBase = 0;
        int lastRightBase = 0;
        boolean sameSlope = false;
        boolean prevSlopeLeft = false;
        boolean prevSlopeRight = false;
        int nextSegment = playerSegment;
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
            if (edgeC[step] != 0 && edgeC[step + 1] != 0) {
                clipBottoms[step] = drawLimit;
                clipLeft[step] = drawLeft;
                clipSpan[step] = drawWidth;
                int startLeft  = edgeA[step];
                int startRight = edgeB[step];
                int startWidth = edgeC[step];
                int endLeft  = edgeA[step + 1];
                int endRight = edgeB[step + 1];
                int endWidth = edgeC[step + 1];
                int leftTurn  = angleShift[nextSegment] >> 2 & 3;
                int rightTurn = angleShift[nextSegment] >> 4 & 3;
                int startWidthLeft;
                int endWidthLeft;
                int startWidthRight;
                int endWidthRight;
                if (leftTurn <= 0 && rightTurn <= 0) {
                    startWidthLeft  = startLeft;
                    endWidthLeft    = endLeft;
                    startWidthRight = startWidth;
                    endWidthRight   = endWidth;
                } else if (leftTurn + rightTurn >= imageScale) {
                    startWidthLeft  = startLeft + (startWidth >> 1);
                    endWidthLeft    = endLeft + (endWidth >> 1);
                    startWidthRight = 0;
                    endWidthRight   = 0;
                } else {
                    // Each lane is width / imageScale pixels: width 120 with imageScale 4 gives 30
                    // per lane, so leftTurn 1 moves the left edge 30 right, and rightTurn 1 trims
                    // another 30 from the width.
                    int scaleStartWidth = startWidth / imageScale;
                    int scaleEndWidth   = endWidth   / imageScale;
                    int startShift = scaleStartWidth * leftTurn;
                    int endShift   = scaleEndWidth * leftTurn;
                    startWidthLeft  = startLeft  + startShift;
                    startWidthRight = startWidth - (startShift + scaleStartWidth * rightTurn);
                    endWidthLeft    = endLeft    + endShift;
                    endWidthRight   = endWidth   - (endShift + scaleEndWidth * rightTurn);
                }
                // Any change in lane layout ends the current wall or slope run, so edge state is
                // rebuilt from this segment's flags.
                if (leftTurn != lastLeftBase || rightTurn != lastRightBase) {
                    sameSlope = false;
                }
                lastLeftBase  = leftTurn;
                lastRightBase = rightTurn;
                byte segFlags = decodeBytes[nextSegment];
                // Only segments whose vertical span overlaps the view rows 56..242 are drawn; the
                // others still advance nextSegment below.
                if (startRight >= 56 && endRight <= 243) {
                    int distance = pathCost[step];
                    // Fog ramps from 0 at fadeStart to 256 at distance 10240: with fadeStart 5120,
                    // a distance of 7680 gives (2560 << 8) / 5120 = 128, half blended.
                    int segStartFog = distance > fadeStart ? (distance - fadeStart << 8) / (10240 - fadeStart) : 0;
                    // Top two flag bits pick the segment kind: 0x80 is a walled section, 0x40 is a
                    // roadside slope.
                    if ((segFlags & 0xC0) == 128) {
                        // walled segment: fill the side walls above the road
                        if (!sameSlope) {
                            prevSlopeLeft = (segFlags & 1) != 0;
                            prevSlopeRight = (segFlags & 2) != 0;
                        }
                        int wallColor = (nextSegment & 1) == 0 ? colorMenu : colorFar;
                        int wallShade = blendColor(colorShade, wallColor, segStartFog);
                        graphics.setColor(wallShade);
                        int wallBottom = clipBottom;
                        if (prevSlopeLeft) {
                            int wallLeft;
                            int wallRight;
                            if (startWidthLeft < endWidthLeft) {
                                wallLeft = startWidthLeft;
                                wallRight = endWidthLeft;
                            } else {
                                wallLeft = endWidthLeft;
                                wallRight = startWidthLeft;
                                // A wall leaning outward narrows the clip window for this step's
                                // road rows to the right of its nearer edge.
                                if (startWidthLeft > drawLeft) {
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
                                graphics.fillRect(wallLeft, 56, wallRight - wallLeft, wallBottom - 56);
                                // Everything left of the wall is now painted, so the free drawing
                                // window starts at the wall's right edge for all farther steps.
                                drawWidth += drawLeft - wallRight;
                                drawLeft = wallRight;
                            }
                            prevDrawn = true;
                        }
                        if (prevSlopeRight) {
                            int wallRight = startWidthLeft + startWidthRight;
                            int wallLeft = endWidthLeft + endWidthRight;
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
                                graphics.fillRect(wallLeft, 56, wallRight - wallLeft, wallBottom - 56);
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
                    if (startRight < endRight) {
                        if (startRight < drawLimit) {
                            drawLimit = startRight + 1;
                        }
                        clipBottoms[step] = drawLimit;
                    } else if (startRight >= endRight) {
                        int rowY = startRight;
                        // Rows at or below the lowest drawn row are already covered by nearer
                        // road, so drawing starts just above it.
                        if (startRight >= clipBottom) {
                            rowY = clipBottom - 1;
                        } else if (rowY >= 243) {
                            rowY = 242;
                        }
                        if (endRight < 56) {
                            endRight = 56;
                        }
                        if (rowY >= endRight && clipSpan[step] > 0) {
                            int groundColor = (nextSegment & 1) == 0 ? colorFloor : colorWall;
                            int prevShadeDown = blendColor(colorDark, groundColor, segStartFog);
                            if ((segFlags & 0xC0) == 64) {
                                // roadside slopes on both edges
                                int itemIndex = segFlags & 15;
                                int shadeColor = itemColors2[itemIndex][nextSegment & 1];
                                int prevShadeUp = blendColor(colorShade, shadeColor, segStartFog);
                                int segWidthOffset = itemIds[itemIndex];
                                int startHeuristic = heuristicA[step + 1];
                                if (!sameSlope) {
                                    prevSlopeLeft = false;
                                    prevSlopeRight = false;
                                    byte slopeInfo = itemTypes[itemIndex];
                                    // Slope offsets are 4.12 fixed point: itemIds times the
                                    // per-step heuristic scale, shifted right by 12.
                                    int heur0 = segWidthOffset * heuristicA[step] >> 12;
                                    if ((slopeInfo & 1) != 0) {
                                        // Slope outer edges carry over between steps through
                                        // nearX0 and nearX1, so a run of slope segments joins
                                        // without gaps.
                                        nearX0 = startWidthLeft - heur0;
                                        prevSlopeLeft = true;
                                    }
                                    if ((slopeInfo & 2) != 0) {
                                        nearX1 = startWidthLeft + startWidthRight + heur0;
                                        prevSlopeRight = true;
                                    }
                                    sameSlope = true;
                                }
                                int heur1 = segWidthOffset * startHeuristic >> 12;
                                int cx = 0;
                                if (prevSlopeLeft) {
                                    int fromX = nearX0;
                                    nearX0 = endWidthLeft - heur1;
                                    fillSlopeRight(fromX, nearX0,
                                            startWidthLeft + 2, endWidthLeft + 2,
                                            startRight, endRight,
                                            drawLeft, prevShadeDown, prevShadeUp);
                                    prevDrawn = true;
                                    // The right slope is clipped to start right of the left road
                                    // edge, so the two fills do not overlap.
                                    cx = Math.max(startWidthLeft, endWidthLeft);
                                }
                                if (prevSlopeRight) {
                                    int fromX = nearX1;
                                    nearX1 = endWidthLeft + endWidthRight + heur1;
                                    fillSlopeLeft(fromX, nearX1,
                                            startWidthLeft + startWidthRight - 2,
                                            endWidthLeft + endWidthRight - 2,
                                            startRight, endRight,
                                            cx, drawRight, prevShadeDown, prevShadeUp);
                                    nextDrawn = true;
                                }
                            }
                            // Without a wall or slope on a side, the ground beside the road is
                            // filled flat, overlapping the road by 2 pixels to cover seams.
                            if (!prevDrawn) {
                                int rightBound = Math.min(Math.max(startWidthLeft, endWidthLeft) + 2, drawRight);
                                if (drawLeft < rightBound) {
                                    graphics.setColor(prevShadeDown);
                                    graphics.fillRect(drawLeft, endRight, rightBound - drawLeft, startRight - endRight);
                                }
                            }
                            if (!nextDrawn) {
                                int leftBound = Math.max(Math.min(startWidthLeft + startWidthRight, endWidthLeft + endWidthRight) - 2, drawLeft);
                                if (drawRight > leftBound) {
                                    graphics.setColor(prevShadeDown);
                                    graphics.fillRect(leftBound, endRight, drawRight - leftBound, startRight - endRight);
                                }
                            }
                            // Road edges are stepped in 16.16 fixed point, one row at a time from
                            // startRight up to endRight; the divisor is zero when endRight is
                            // exactly one row above startRight, which this branch does not
                            // exclude.
                            int leftXStep  = (endLeft  - startLeft  << 16) / (endRight - startRight - 1);
                            int rightXStep = (endWidth - startWidth << 16) / (endRight - startRight - 1);
                            // Starts the interpolation at rowY, not startRight, so rows already
                            // clipped by an earlier, nearer segment are skipped without drawing.
                            int leftX  = (startLeft  << 16) + (rowY - startRight) * leftXStep;
                            int rightX = (startWidth << 16) + (rowY - startRight) * rightXStep;
                            if (leftTurn + rightTurn < imageScale) {
                                Image[] images = frameImages2[nextSegment & 1];
                                // draw the road surface line by line, bottom to top
                                while (rowY >= endRight) {
                                    int rowWidth = rightX >> 16;
                                    // Picks the prebuilt road strip whose width is closest to this
                                    // row: a row 38 pixels wide uses frame (38 - 22) >> 2 = 4.
                                    // Rows narrower than 22 pixels give a negative index.
                                    int frame = rowWidth - 22 >> 2;
                                    int width = images[frame].getWidth();
                                    // Centres the strip on the row, since the image can be wider
                                    // than the road itself, so the overhang is split evenly on
                                    // both sides.
                                    int xPos = (leftX >> 16) - (width - rowWidth >> 1);
                                    // Turn values cut whole lanes off the strip: frameWidths holds
                                    // one lane's width per frame, so leftTurn lanes are skipped at
                                    // the left and rightTurn lanes dropped at the right.
                                    int srcX = frameWidths[frame] * leftTurn;
                                    int drawLeftOff = xPos + srcX;
                                    int drawWidthAdj = width - (srcX + frameWidths[frame] * rightTurn);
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
                                clipBottom = endRight;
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
    private static void updateFrame(int dt) throws Exception {
        bonusCount++;

        player.prepare(dt);
        player.integrate(dt);
        
        leftCar.steer(dt);
        leftCar.integrate(dt);
        activeSprite.accelerate(dt);
        activeSprite.integrate(dt);
        leftSensor.brake(dt);
        leftSensor.integrate(dt);
        fourthItem.coast(dt);
        
        for (int index = 0; index < overlayPanels.length; index++) {
            overlayPanels[index].update(dt);
        }
        
        player.settle();
        
        if (!player.finished) {
            for (int index = 0; index < overlayPanels.length; index++) {
                if (overlayPanels[index].active) {
                    overlayPanels[index].update();
                }
            }
            if (activeSprite.active) {
                activeSprite.settle();
                activeSprite.update();
            }
            if (leftCar.active) {
                leftCar.update();
            }
        }
        
        centerPanel.advance(dt);
        
        if (!player.finished && leftSensor.active) {
            leftSensor.settle();
            leftSensor.update();
        }
        
        if (!endOfRound) {
            if (gameState == 1) {
                if (!activeSprite.active) {
                    // In mode 1 the display shows 1 while the tracked sprite is inactive but still
                    // has some left, or when an active one is close enough.
                    positionDisplay = activeSprite.remaining() > 0 ? 1 : 0;
                } else {
                    positionDisplay = 0;
                    if (activeSprite.distanceTo(player) > -100) {
                        ++positionDisplay;
                    }
                }
            } else {
                positionDisplay = activeSprite.rank;
                if (activeSprite.active && activeSprite.distanceTo(player) > -100) {
                    ++positionDisplay;
                }
            }
        }
        
        // Position changes mark the HUD dirty (bit 0x10) except in state 2, but lastPlace is
        // updated either way so the change is not marked later.
        if (lastPlace != positionDisplay) {
            if (gameState != 2) {
                dirtyFlags |= 0x10;
            }
            lastPlace = positionDisplay;
        }
        
        baseY = 148 + (markerSize >> 1);
        bump = 0;
        // Eases toward the target in 4.12 fixed point: factor dt*5, capped at 4096 (full snap); dt
        // 100 moves 500/4096 of the gap.
        pitchOffset += Math.min(Math.max(dt * 5, 0), 4096) * (player.targetAngle - pitchOffset) >> 12;
        
        playerSegment = player.segment;
        // The camera sits 640 + camSpeed units behind the player within a 1024-unit segment; a
        // negative result borrows from the previous segment.
        camX = player.position - (640 + camSpeed);
        
        if (camX < 0) {
            camX += 1024;
            playerSegment--;
            if (playerSegment < 0) {
                playerSegment += segmentCount;
            }
            lookAhead = -(angleX[player.segment] * player.position) >> 10;
            camY = player.offsetY;
            // Sine table index is masked to 2048 entries; 512 - a reads the cosine of a.
            camY -= Trig.sineTable[512 - lookAhead & 0x7FF] << 10 >> 12;
            camY -= Trig.sineTable[512 - (lookAhead + angleX[player.segment]) & 0x7FF] * player.position >> 12;
        } else {
            lookAhead = angleX[player.segment] * (1024 - player.position) >> 10;
            camY = player.offsetY - (Trig.sineTable[512 - lookAhead & 0x7FF] * player.position >> 12);
        }
        if (!autoCenter) {
            camY += bump;
        }
        
        // Same easing as pitch, three-fifths as fast, toward the camera segment's angle.
        scrollRow += Math.min(Math.max(dt * 3, 0), 4096) * (angleY[playerSegment] - scrollRow) >> 12;
        
        int angleSum = clipY + (angleX[player.segment] * player.position >> 10);
        // Scales the angle into a 2048-step turn and maps it to a 0..239 pixel offset for
        // background scrolling.
        leftMargin = 240 * ((angleSum << 7) / scaleX & 0x07FF) >> 11;
        mapY       = 240 * ((angleSum << 7) / scaleY & 0x07FF) >> 11;
        
        angleSum = clipWidth + (angleY[player.segment] * player.position >> 10);
        int markerOffX = ((Trig.sineTable[512 - scrollRow & 0x7FF] << 13) / scaleX >> 12) + markerSize;
        int markerOffY = ((Trig.sineTable[512 - scrollRow & 0x7FF] << 13) / scaleY >> 12) + markerSize;
        markerX = mapBaseX + (angleSum << 2) / scaleX + markerOffX;
        markerY = mapBaseY + (angleSum << 2) / scaleY + markerOffY;
        
        updateShake(dt);
        updateTimers(dt);
        
        if (gameState == 3) {
            flagSave = false;
        }
        
        if (gameState == 1) {
            if (player.state == 2 && player.state != player.prevState) {
                startLevel();
            }
            // In mode 1 an event fires every 50 segments while the sprite is inactive with some
            // remaining.
            if (!activeSprite.active && activeSprite.remaining() > 0 && player.segment % 50 == 0) {
                triggerEvent(15);
            }
        }
    }

}
