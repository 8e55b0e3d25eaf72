import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static final int transitionDistance = 56;

    private static final int distanceScale = 10240;

    private static final int outlineColor = 14600869;

    static final int[] levelOrder = {
            1, 5, 3, 4, 2, 6, 7
    };

    static Graphics graphics = null;

    static byte[] dataBuffer;

    static int[] flagBits;

    static int progress2;

    static int scrollY;

    static int dustScale;

    static int creditsChunk;

    static int camSpeed;

    static int camX;

    static int baseY;

    static Image roadImage;

    static Image logoImage;

    static int leftMargin;

    static int markerX;

    static int mapY;

    static int markerY;

    static int markerSize;

    static int colorTop;

    static int colorBottom;

    static int colorDark;

    static int colorShade;

    static int fadeStart;

    static int halfWidth;

    static int colorGrid;

    static int colorCursor;

    static int ceilingColor;

    static int segmentCount;

    static byte[] animFrameCounts;

    static short[][][] animFrames;

    static int[] linkStart;

    static byte[] effectTypes;

    static short[] effectValues;

    static short[] offsetY;

    static byte[] decodeBytes;

    static int[] pathRow;

    static int[] pathCol;

    static int[] pathCost;

    static int[] pathPrev;

    static int[] heuristicA;

    static int[] clipBottoms;

    static int[] clipLeft;

    static int[] clipSpan;

    static short[] nodeFlags;

    static Car[][] nodeGrid;

    static short[] frontCounts;

    static Car[][] frontSprites;

    static int clipBottom;

    static int[] edgeA;

    static int[] edgeB;

    static int[] edgeC;

    static int ambientLight;

    static int entityCount;

    static int fogAlphaB;

    static int fogAlphaC;

    static int[] edgeD;

    static short[] edgeWeights;

    static short[] edgeCosts;

    static int colorHud;

    static int colorHudText;

    static int colorHudBorder;

    static int colorHudBack;

    static int colorHudShadow;

    static int fontFace;

    static int fontStyle;

    static int fontSize;

    static Car player;

    static Car leftCar;

    static Car leftSensor;

    static Car fourthItem;

    static Car activeSprite;

    static Car centerPanel;

    static Car[] overlayPanels;

    static boolean finishedFlag;

    static int[][] dustParticles = new int[5][2];

    static int turnRate = 0;

    static int bonusCount;

    static int cameraShift = 0;

    static int cameraShiftY = 0;

    // Triples of (x, y, depth) for the HUD line segments
    static int[] hudLineCoords = {
            -15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13,
            -20, 5, 14, -20, 15
    };

    static int[][] hudLineIndex = {
            {
                    2, 5, 7, 8
            }, {
            3, 4
    }, {
            0, 6
    }, {
            5, 8
    }, {
            1, 2
    }, {
            0, 8
    }, {
            4, 5, 7, 8
    }, {
            0, 1, 2, 3, 6
    }
    };

    /**
     * Draws the ten visible segments from far to near, so nearer walls, shapes and sprites
     * overwrite farther ones.
     */
    private static void drawTrack() throws Exception {
        int prevX1 = 0;
        int prevX2 = 0;
        int prevY = 0;
        int hasPrev = 0;
        turnRate = (pathCol[3] - pathCol[0]) / 10;
        // Segments are drawn back to front
        for (int seg = 9; seg >= 0; seg--) {
            // The clip is reset before narrowing because clipRect only intersects with the current
            // clip, and each segment needs its own window.
            setDefaultClip();
            // Each segment is clipped to its own span, from the top of the play area down to
            // clipBottoms[seg], so far segments cannot paint over near ones.
            graphics.clipRect(clipLeft[seg], transitionDistance, clipSpan[seg], clipBottoms[seg] - transitionDistance);

            int row = pathRow[seg];
            int col = pathCol[seg];
            int cost = pathCost[seg];
            int prev = pathPrev[seg];
            int heur = heuristicA[seg];
            // Fade is 0 up to fadeStart, then rises linearly to 256 at distanceScale; e.g.
            // fadeStart 5120 and cost 7680 gives (2560 << 8) / 5120 = 128, a half blend toward
            // colorShade.
            int fade = cost > fadeStart ? ((cost - fadeStart) << 8) / (distanceScale - fadeStart) : 0;

            if (row == 0 && cost > 500) {
                // Checkered band on the first row
                int farDepth = prev + 800;
                int nearDepth = prev + 500;
                int leftX;
                int rightX = (leftX = edgeA[seg]) + edgeC[seg];
                // Screen Y is baseY minus depth scaled by heur in 12-bit fixed point; e.g. depth
                // 800 with heur 2048 sits 400 pixels above baseY.
                int farY = baseY - ((farDepth * heur) >> 12),
                        nearY = baseY - ((nearDepth * heur) >> 12);
                for (int stripe = 0; stripe < 2; stripe++) {
                    int parity = stripe & 1;
                    // Parity flips on every cell and starts from the stripe index, so the two
                    // stripes of eight cells alternate black and white as a checkerboard.
                    for (int cell = 0; cell < 8; cell++, parity = (parity + 1) & 1) {
                        graphics.setColor(parity == 0 ? 0x000000 : 0xffffff);
                        fillClippedRect(leftX + (((rightX - leftX) * cell) >> 3), farY + (((nearY - farY) * stripe) >> 1), ((rightX - leftX) >> 3) + 1, ((nearY - farY) >> 1) + 1);
                    }
                }
                graphics.setColor(0x000000);
                graphics.drawLine(leftX, farY, leftX, edgeB[seg]);
                graphics.drawLine(rightX, farY, rightX, edgeB[seg]);
            }
            if (fourthItem.alive && seg == 2)
                fourthItem.tick();
            byte flags;
            // Only rows whose top two flag bits are both set (0xC0) draw walls; bit 0x10
            // additionally caps the run with a shadow band.
            if ((flags = decodeBytes[row]) != 0 && (flags & 0xc0) == 192) {
                int x1, x2, yTop;
                // The nearest segment uses the full 240-pixel screen width at y 56 rather than
                // projected edges.
                if (seg == 0) {
                    x1 = 0 - cameraShift;
                    x2 = 240 - cameraShift;
                    yTop = 56;
                } else {
                    x2 = (x1 = edgeA[seg]) + edgeC[seg];
                    yTop = baseY - (((prev + fontSize) * heur) >> 12);
                }
                int yBase = yTop;
                // Side faces join this segment to the previous one drawn, so the first wall row in
                // a run only records its edges.
                if (hasPrev != 0) {
                    int sideColorA, sideColorB;
                    // Even and odd rows alternate between the two HUD color pairs to stripe the
                    // walls.
                    if ((row & 1) == 0) {
                        sideColorA = colorHud;
                        sideColorB = colorHudText;
                    } else {
                        sideColorA = colorHudBorder;
                        sideColorB = colorHudBack;
                    }
                    int fillB = sideColorB;
                    if (fade > 0) {
                        sideColorA = blendColor(colorShade, sideColorA, fade);
                        fillB = blendColor(colorShade, fillB, fade);
                    }
                    // edgeB[seg + 1] is read only when hasPrev is set, which needs an earlier,
                    // farther segment, so seg + 1 stays within the ten drawn segments.
                    int bottomEdge = edgeB[seg + 1];
                    graphics.setColor(fillB);
                    fillClippedRect(x1, yBase, x2 - x1, prevY - yBase);
                    graphics.setColor(sideColorA);
                    int topEdge = edgeB[seg];
                    drawTriangle(x1, yBase, x1, topEdge, prevX1, prevY);
                    drawTriangle(prevX1, prevY, x1, topEdge, prevX1, bottomEdge);
                    drawTriangle(x2, yBase, x2, topEdge, prevX2, prevY);
                    drawTriangle(prevX2, prevY, x2, topEdge, prevX2, bottomEdge);
                }
                prevX1 = x1;
                prevX2 = x2;
                prevY = yBase;
                hasPrev = 1;
                if ((flags & 0x10) != 0) {
                    int bandWidth = ((x2 - x1) * fontFace) >> 10;
                    int bandTop = edgeB[seg];
                    int bandY = yBase - ((bandTop - yBase) * fontStyle / fontSize);
                    int shadowColor = colorHudShadow;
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
            if ((sprFlags = offsetY[row]) != 0 && cost > 500) {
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
                            int xa, xb, depthB, depthA = (depthB = cmd[2] + prev) + cmd[4],
                                    sxA, sxB, syA, syB;
                            if (mirror != 0) xb = (xa = -cmd[1] + col) - cmd[3];
                            else xa = (xb = cmd[1] + col) + cmd[3];
                            sxA = 120 + ((xb * heur) >> 12);
                            sxB = 120 + ((xa * heur) >> 12);
                            syA = baseY - ((depthA * heur) >> 12);
                            syB = baseY - ((depthB * heur) >> 12);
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
                            int hA = heuristicA[segA], hB = heuristicA[segB],
                                    hC = heuristicA[segC];
                            if (hA == 0 || hB == 0 || hC == 0)
                                continue;
                            int dA = (cmd[2] & 0x1fff) + pathPrev[segA],
                                    dB = (cmd[4] & 0x1fff) + pathPrev[segB],
                                    dC = (cmd[6] & 0x1fff) + pathPrev[segC];
                            int xA, xB, xC, xD;
                            if (mirror != 0) {
                                xA = -cmd[1] + pathCol[segA];
                                xB = -cmd[3] + pathCol[segB];
                                xC = -cmd[5];
                            } else {
                                xA = cmd[1] + pathCol[segA];
                                xB = cmd[3] + pathCol[segB];
                                xC = cmd[5];
                            }
                            xD = xC + pathCol[segC];
                            int sxA = 120 + ((xA * hA) >> 12),
                                    sxB = 120 + ((xB * hB) >> 12),
                                    sxC = 120 + ((xD * hC) >> 12);
                            int syA = baseY - ((dA * hA) >> 12),
                                    syB = baseY - ((dB * hB) >> 12),
                                    syC = baseY - ((dC * hC) >> 12);
                            graphics.setColor(color);
                            drawTriangle(sxA, syA, sxB, syB, sxC, syC);
                        } else if (cmd[0] == 3) {
                            int segA = seg + (cmd[2] >> 14), segB = seg + (cmd[4] >> 14);
                            // Unlike triangles, lines accept an offset reaching segment 10.
                            if (segA > 10 || segB > 10)
                                continue;
                            int hA = heuristicA[segA], hB = heuristicA[segB];
                            if (hA == 0 || hB == 0)
                                continue;
                            int dA = (cmd[2] & 0x1fff) + pathPrev[segA],
                                    dB = (cmd[4] & 0x1fff) + pathPrev[segB];
                            int xA, xB, xC;
                            if (mirror != 0) {
                                xA = -cmd[1] + pathCol[segA];
                                xB = -cmd[3];
                            } else {
                                xA = cmd[1] + pathCol[segA];
                                xB = cmd[3];
                            }
                            xC = xB + pathCol[segB];
                            int sxA = 120 + ((xA * hA) >> 12),
                                    sxB = 120 + ((xC * hB) >> 12);
                            int syA = baseY - ((dA * hA) >> 12),
                                    syB = baseY - ((dB * hB) >> 12);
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
                    int halfA = halfWidth + ambientLight;
                    short weight = edgeWeights[index];
                    // Mirroring flips the box to the other side of the road center while keeping
                    // its width.
                    if (mirror != 0) halfA = -halfA - weight;
                    int halfB = halfA + weight, sxA = 120 + (((col + halfA) * heur) >> 12),
                            sxB = 120 + (((col + halfB) * heur) >> 12), syA = baseY - (((prev + edgeCosts[index]) * heur) >> 12),
                            syB = baseY - ((prev * heur) >> 12);
                    int nextHeur = heuristicA[seg + 1], nextSyA = baseY - (((pathPrev[seg + 1] + edgeCosts[index]) * nextHeur) >> 12), nextSyB = baseY - ((pathPrev[seg + 1] * nextHeur) >> 12);
                    int faceColor = blendColor(edgeD[index], 0, entityCount);
                    if (fade != 0)
                        faceColor = blendColor(colorShade, faceColor, fade);
                    graphics.setColor(faceColor);
                    fillClippedRect(sxA, syA, sxB - sxA, syB - syA);
                    int nextSxB = 120 + (((pathCol[seg + 1] + halfB) * nextHeur) >> 12),
                            nextSxA = 120 + (((pathCol[seg + 1] + halfA) * nextHeur) >> 12);
                    int t1, t2, t3, t4, t5, t6;
                    // The visible side face depends on which way the far edge shifts: right means
                    // the right face is lit toward white, otherwise the left face is darkened.
                    if (nextSxB > sxB) {
                        int sideColor = blendColor(edgeD[index], 0xffffff, fogAlphaC);
                        if (fade != 0)
                            sideColor = blendColor(colorShade, sideColor, fade);
                        graphics.setColor(sideColor);
                        drawTriangle(sxB, syA, nextSxB, nextSyA, sxB, syB);
                        t1 = nextSxB;
                        t2 = nextSyA;
                        t3 = sxB;
                        t4 = syB;
                        t5 = nextSxB;
                        t6 = nextSyB;
                    } else {
                        int sideColor = blendColor(edgeD[index], 0, fogAlphaB);
                        if (fade != 0)
                            sideColor = blendColor(colorShade, sideColor, fade);
                        graphics.setColor(sideColor);
                        drawTriangle(nextSxA, nextSyA, sxA, syA, nextSxA, nextSyB);
                        t1 = sxA;
                        t2 = syA;
                        t3 = nextSxA;
                        t4 = nextSyB;
                        t5 = sxA;
                        t6 = syB;
                    }
                    // A second triangle completes the side face as a quad.
                    drawTriangle(t1, t2, t3, t4, t5, t6);
                }
                if ((sprFlags & 0xf000) == 4096) {
                    // Here mirror is set when bit 0x800 is clear, the reverse of the other shape
                    // kinds.
                    int mirror = (sprFlags & 0x800) == 0 ? 1 : 0;
                    int index = sprFlags & 0x7ff;
                    short offset = effectValues[index];
                    int kind = effectTypes[index] & 0xff;
                    int posX = offset + col;
                    int posY = linkStart[kind] + prev;
                    // Frame scale is (640 + camSpeed) in 12-bit fixed point divided by cost,
                    // capped at 4096, which is 1.0.
                    drawCachedFrame(10 + kind, Math.min(4096, (0x280 + camSpeed << 12) / cost), 120 + ((posX * heur) >> 12), baseY - ((posY * heur) >> 12), mirror != 0 ? 1 : 0);
                }
            }
            // Always true for seg at most 9; the front list is drawn before node updates.
            if (seg <= 12) {
                Car[] frontRow = frontSprites[seg];
                short frontCount = frontCounts[seg];
                for (int k = 0; k < frontCount; k++) frontRow[k].draw();
                Car[] nodeRow = nodeGrid[seg];
                short nodeCount = nodeFlags[seg];
                for (int k = 0; k < nodeCount; k++) nodeRow[k].update();
            }
        }
        setDefaultClip();
    }

    /**
     * Fills a road edge band whose slope runs rightward, clipped on the left at y3; parameter
     * names do not match their roles, so follow the code.
     */
    private static void fillSlopeRight(int x1, int x2, int x3, int x4, int y1, int y2, int y3,
                                       int y4, int c1) {
        int xa = y1, xb, yb, yc;
        if (x2 > x1) {
            if (x1 < y3) {
                // Intersects the slanted edge with the clip line so the triangle starts exactly at
                // the boundary; the +1 avoids a gap.
                xa = y2 + (((y1 - y2) * (y3 - x2)) / (x1 - x2)) + 1;
                x1 = y3;
            }
            xb = x1;
            yb = y2;
            yc = x2;
        } else {
            if (x2 < y3) {
                x2 = y3;
            }
            xb = x2;
            yb = y1;
            yc = x1;
        }
        int yEnd = yc, maxX;
        if ((maxX = Math.max(x3, x4)) > y3) {
            if (maxX > yEnd) {
                graphics.setColor(y4);
                graphics.fillRect(xb, y2, maxX - xb, y1 - y2);
            }
            graphics.setColor(c1);
            if (yEnd > y3)
                graphics.fillTriangle(x1, xa, x2, y2, xb, yb);
            if (xb > y3) {
                graphics.fillRect(y3, y2, xb - y3, y1 - y2);
            }
        }
    }

    /**
     * Mirror of fillSlopeRight, clipped on the right at y4 and on the left at y3.
     */
    private static void fillSlopeLeft(int x1, int x2, int x3, int x4, int y1, int y2, int y3,
                                      int y4, int y5, int c1) {
        int xa = y1, xb, xc, yb;
        if (x2 < x1) {
            if (x1 > y4) {
                xa = y2 + (((y1 - y2) * (y4 - x2)) / (x1 - x2)) + 1;
                x1 = y4;
            }
            xb = x1;
            xc = x2;
            yb = y2;
        } else {
            if (x2 > y4) {
                x2 = y4;
            }
            xb = x2;
            xc = x1;
            yb = y1;
        }
        int yEnd = yb, minX;
        if ((minX = Math.min(x3, x4)) < y4) {
            if (minX < xc) {
                graphics.setColor(y5);
                if (minX < y3) minX = y3;
                graphics.fillRect(minX, y2, xb - minX, y1 - y2);
            }
            graphics.setColor(c1);
            if (xc < y4)
                graphics.fillTriangle(x1, xa, x2, y2, xb, yEnd);
            if (xb < y4)
                graphics.fillRect(xb, y2, y4 - xb, y1 - y2);
        }
    }

    private static void renderFrame() throws Exception {
        updateRoadPoints();
        setDefaultClip();
        drawRoad();
        setDefaultClip();
        int bandHeight = logoImage.getHeight();
        int bottomY;
        // The lower band is cropped so it never extends past clipBottom.
        if ((bottomY = markerY + bandHeight) > clipBottom) {
            bandHeight = clipBottom - markerY;
            bottomY = clipBottom;
        }
        if (clipSpan[10] > 0) {
            setDefaultClip();
            Graphics gfx;
            int bx1, by1, bw1, bh1;
            // A vertical camera shift uncovers a strip above or below the play area, filled with
            // the sky or ceiling color.
            if (cameraShiftY > 0) {
                graphics.setColor(colorTop);
                gfx = graphics;
                bx1 = 0 - cameraShift;
                by1 = transitionDistance - cameraShiftY;
                bw1 = 240;
                bh1 = cameraShiftY;
                gfx.fillRect(bx1, by1, bw1, bh1);
            } else if (cameraShiftY < 0) {
                graphics.setColor(ceilingColor);
                gfx = graphics;
                bx1 = 0 - cameraShift;
                by1 = transitionDistance + 187;
                bw1 = 240;
                bh1 = -cameraShiftY;
                gfx.fillRect(bx1, by1, bw1, bh1);
            }
            graphics.clipRect(clipLeft[10], transitionDistance, clipSpan[10], 187);
            int roadHeight = roadImage.getHeight();
            int roadBottom;
            if ((roadBottom = markerX + roadHeight) > clipBottom) {
                roadHeight = clipBottom - markerX;
                roadBottom = clipBottom;
            }
            if (markerX > transitionDistance) {
                graphics.setColor(colorTop);
                graphics.fillRect(0 - cameraShift, transitionDistance, 240, Math.min(markerX, clipBottom) - transitionDistance);
            }
            // If the upper band ends above the lower one the gap is filled; otherwise the upper
            // band is cut short where the lower begins.
            if (roadBottom < bottomY) {
                graphics.setColor(colorBottom);
                fillClippedRect(0 - cameraShift, roadBottom, 240, bottomY - roadBottom);
            } else {
                roadHeight = bottomY - markerX;
            }
            // Each band image is drawn in two pieces so it wraps around horizontally
            if (roadHeight > 0) {
                // The first piece starts at leftMargin and the second fills the part that wraps to
                // the left edge, so the 240-pixel image scrolls seamlessly.
                graphics.drawRegion(roadImage, 0, 0, 240 - leftMargin, roadHeight, 0, leftMargin - cameraShift, markerX, 0);
                graphics.drawRegion(roadImage, 240 - leftMargin, 0, leftMargin, roadHeight, 0, -cameraShift, markerX, 0);
            }
            if (bandHeight > 0) {
                graphics.drawRegion(logoImage, 0, 0, 240 - mapY, bandHeight, 0, mapY - cameraShift, markerY, 0);
                graphics.drawRegion(logoImage, 240 - mapY, 0, mapY, bandHeight, 0, -cameraShift, markerY, 0);
            }
            if (bottomY < clipBottom) {
                graphics.setColor(colorDark);
                graphics.fillRect(0 - cameraShift, bottomY, 240, clipBottom - bottomY);
            }
        }
        // The draw order here sets insertion order among equal priorities in each slot.
        if (!finishedFlag)
            for (int i = 0; i < overlayPanels.length; i++) insertSprite(overlayPanels[i]);
        insertSprite(centerPanel);
        insertSprite(leftCar);
        insertSprite(activeSprite);
        insertSprite(leftSensor);
        insertSprite(player);
        drawTrack();
        if (!finishedFlag && player.level > 1) {
            setDefaultClip();
            clipAt(1, transitionDistance + 1, 238, 187 - 2);
            for (int i = 0; i < 5; i++) {
                // The sine table has 2048 entries with quarter phase 512, so 512 - angle gives the
                // cosine.
                int sinX = RandomUtil.sineTable[512 - dustParticles[i][0] & 2047] << 4, sinY = RandomUtil.sineTable[dustParticles[i][0] & 2047] << 4, scale = (60 - markerSize + dustParticles[i][1]) / 10;
                // Angles between 624 and 1416 of 2048 use colorGrid, the rest colorCursor.
                graphics.setColor(dustParticles[i][0] >= 624 && dustParticles[i][0] <= 1416 ? colorGrid : colorCursor);
                graphics.drawLine(120 + ((sinX * 20) >> 12), transitionDistance + 103 + markerSize + ((sinY * 20) >> 12), 120 + turnRate + ((sinX * scale) >> 12), transitionDistance + 103 + markerSize + ((sinY * scale) >> 12));
            }
            if (player.level > 2) {
                // bonusCount halved and masked to 0 to 7 picks one of the eight hudLineIndex sets.
                int lineSet = (bonusCount >> 1) & 7;
                int[] lineIdx = hudLineIndex[lineSet];
                for (int i = 0; i < lineIdx.length; i++) {
                    int li = lineIdx[i] * 3;
                    // Each line is projected from its start toward the vanishing point at (120,
                    // 125); when the start is already at y 125 the end keeps the same x to avoid
                    // dividing by zero.
                    int lx1 = hudLineCoords[li] + player.posX - player.index * 15, ly1 =
                            hudLineCoords[li + 1] + player.posY, ly2 =
                            transitionDistance + 187 - hudLineCoords[li + 2], lx2 = ly1 == 125 ? lx1 : 120 - ((((120 - lx1) << 12) / (125 - ly1)) * (125 - ly2) >> 12);
                    graphics.setColor(outlineColor);
                    graphics.drawLine(lx1, ly1, lx2, ly2);
                }
            }
        }
    }

    /**
     * Sprites that are not alive, out of range or fail canReach are not queued for this frame.
     */
    private static void insertSprite(Car sprite) {
        if (!sprite.alive) return;
        int slot;
        // Slot is the sprite's row relative to the first visible row, wrapped by segmentCount;
        // e.g. row 2 with pathRow[0] = 98 and 100 segments gives slot 4.
        if ((slot = sprite.row - pathRow[0]) < 0) slot += segmentCount;
        // Slots 0 to 8 always qualify; slot 9 only when priority is below camX, so the farthest
        // segment holds just the nearer sprites.
        if ((slot < 9 || (slot == 9 && sprite.priority < camX)) && sprite.canReach(slot)) {
            short count = nodeFlags[slot];
            Car[] nodes = nodeGrid[slot];
            int pos = 0;
            // Keep each slot sorted by descending priority
            if (count < nodes.length) {
                // Scan stops at the first entry with lower priority, so equal priorities keep
                // insertion order and a new sprite goes after existing peers.
                for (; pos < count && nodes[pos].priority >= sprite.priority; pos++);
                // Shift runs from the end down to pos so no entry is overwritten before it moves;
                // needs count < nodes.length, checked above.
                for (int j = count; j > pos; j--) nodes[j] = nodes[j - 1];
                nodes[pos] = sprite;
                nodeFlags[slot]++;
            }
            // Kinds 0 and 4 are also listed in frontSprites, which drawTrack draws with draw()
            // before the nodeGrid update() pass for the same segment.
            if (sprite.kind == 0 || sprite.kind == 4) {
                frontSprites[slot][frontCounts[slot]] = sprite;
                frontCounts[slot]++;
            }
        }
    }

}
