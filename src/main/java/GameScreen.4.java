import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static final int[] sequenceOrder = {1, 5, 3, 4, 2, 6, 7};
    static final int[] codeList = {60, 61, 62, 65, 66, 67, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81};
    static final int[] stepOrder = {1, 7, 4, 2};
    static long lastTick;
    static byte[] rawData;
    static int progressMax = 100;
    static int frameCounter;
    static int gameState;
    static SpriteSheet[] sprites;
    static int[] pixelBuffer;
    static byte[][] tileData2;
    static int[][] framePixels;
    static int[] header;
    static int[] imageIndex;
    static Image[] frameImages;
    static int mapBaseX;
    static int mapBaseY;
    static int scaleX;
    static int scaleY;
    static int colorTop;
    static int colorBottom;
    static int colorLight;
    static int colorDark;
    static int colorShade;
    static int fadeStart;
    static Image[][] frameImages2;
    static int colorFloor;
    static int colorWall;
    static int halfWidth;
    static int columnCount;
    static int colorGrid;
    static int colorCursor;
    static int ceilingColor;
    static int colorEdge;
    static byte imageScale;
    static int planeWidth;
    static int planeOffset;
    static int activePlanes;
    static int planeMask;
    static int segmentCount;
    static int[] angleX;
    static int[] angleY;
    static byte[] angleShift;
    static int transparentIndex;
    static boolean mapReady;
    static int fuel;
    static int animCount;
    static byte[] animFrameCounts;
    static short[][][] animFrames;
    static short[][] animTimings;
    static int itemCount;
    static int[] itemIds;
    static int[][] itemColors2;
    static byte[] itemTypes;
    static short[][] columnMasks;
    static short[][] cellMasks;
    static int[] linkStart;
    static int[] colCounts;
    static int effectCount;
    static byte[] effectTypes;
    static short[] effectValues;
    static short[] offsetY;
    static byte[] decodeBytes;
    static int ambientLight;
    static int entityCount;
    static int fogAlphaB;
    static int fogAlphaC;
    static int pointCount;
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
    static int colorMenu;
    static int colorFar;
    static int[] damageTable;
    static int[] armorTable;
    static int[] hashC;
    static boolean[] loadedFlags = null;

    /**
     * Reads one level entry from resource "/2". Fields are read strictly in file order, so
     * inserting, removing or reordering any read shifts every later field.
     */
    private static void loadLevel(final int levelId, final int difficulty) {
        try {
            DataReader.open("/2");
            DataReader.seekEntry(levelId);

            final int nDifficultyLevels = DataReader.readUnsignedByte();
            // Each difficulty block is 45 bytes, so with difficulty 2 this skips 7 + 90 = 97 bytes
            // to reach that block's first byte.
            DataReader.skip(7 + difficulty * 45); // Skip to current difficulty level.

            int entryCount = DataReader.readUnsignedByte();
            // Skips the remaining 44 bytes of the chosen block plus every later block, so the next
            // read lands after all nDifficultyLevels blocks. For 4 levels and difficulty 1 this is
            // 37 + 2 * 45 = 127 bytes.
            DataReader.skip(37 + (nDifficultyLevels - difficulty - 1) * 45);

            header = new int[7];
            header[0] = DataReader.readUnsignedByte();
            header[1] = DataReader.readUnsignedByte();
            // Both map bases are stored offset by 33, so a stored 0 becomes 33.
            mapBaseX = DataReader.readUnsignedByte() + 33;
            mapBaseY = DataReader.readUnsignedByte() + 33;
            scaleX = DataReader.readUnsignedByte();
            scaleY = DataReader.readUnsignedByte();
            // Colors are stored as three bytes, R then G then B, and forced fully opaque. Java
            // evaluates the operands left to right, so the byte order of the reads is fixed.
            colorTop = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
            colorBottom = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
            colorLight = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
            colorDark = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
            colorShade = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
            fadeStart = DataReader.readShort();
            header[2] = DataReader.readUnsignedByte();
            header[3] = DataReader.readUnsignedByte();
            header[4] = DataReader.readShort();
            header[5] = DataReader.readShort();
            header[6] = DataReader.readShort();
            colorFloor = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
            colorWall = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
            // Three bytes are read and discarded to keep the stream aligned.
            DataReader.readUnsignedByte();
            DataReader.readUnsignedByte();
            DataReader.readUnsignedByte();
            
            halfWidth = DataReader.readShort();
            columnCount = DataReader.readShort();
            colorGrid = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
            colorCursor = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
            // One byte packs the plane count (bits 4-6) and the plane mask (bits 0-3).
            byte planeBits = (byte) DataReader.readUnsignedByte();
            // A plane count of 0 makes the division on the planeWidth line throw
            // ArithmeticException. The catch then swallows it and the remaining fields stay
            // unread.
            imageScale = (byte)((planeBits & 0x70) >> 4);
            planeMask = (byte)(planeBits & 0xf);
            planeWidth = (halfWidth * 2) / imageScale;
            // With halfWidth 120 and imageScale 3, planeWidth is 80 and planeOffset is -120 + 40 =
            // -80.
            planeOffset = (-(planeWidth * imageScale) / 2) + (planeWidth / 2);
            activePlanes = 0;
            // Counts the set bits of planeMask among the low imageScale bits. Mask bits at or
            // above imageScale are ignored.
            for (int plane = 0; plane < imageScale; plane++)
            {
                if (((planeMask >> plane) & 1) == 1)
                {
                    activePlanes++;
                }
            }
            ceilingColor = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
            colorEdge = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
            transparentIndex = DataReader.readUnsignedByte();
            // 0xFF in the file means "no transparent index".
            if (transparentIndex == 0xff)
            {
                transparentIndex = -1;
            }
            colorHud = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
            colorHudText = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
            colorHudBorder = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
            colorHudBack = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
            colorHudShadow = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
            fontSize = DataReader.readShort();
            fontStyle = DataReader.readShort();
            fontFace = DataReader.readShort();
            colorMenu = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
            colorFar = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
            ambientLight = DataReader.readShort();
            entityCount = DataReader.readUnsignedByte();
            fogAlphaB = DataReader.readUnsignedByte();
            fogAlphaC = DataReader.readUnsignedByte();

            pointCount = DataReader.readUnsignedByte();
            // A zero count sets these arrays to null rather than leaving them empty, so readers
            // must check for null.
            if (pointCount != 0) {
                edgeD = new int[pointCount];
                edgeWeights = new short[pointCount];
                edgeCosts = new short[pointCount];
                for (int i = 0; i < pointCount; i++) {
                    edgeD[i] = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
                    edgeWeights[i] = (short)DataReader.readShort();
                    edgeCosts[i] = (short)DataReader.readShort();
                }
            }
            else {
                edgeD = null;
                edgeWeights = null;
                edgeCosts = null;
            }

            int pathCount = DataReader.readShort();
            if (pathCount > 0) {
                linkStart = new int[pathCount];
                colCounts = new int[pathCount];
                columnMasks = new short[pathCount][];
                cellMasks = new short[pathCount][];
                for (int i = 0; i < pathCount; i++) {
                    // In each path record, 0xFF marks an absent value. A mask pair is created only
                    // when both of its values are present; otherwise that slot stays null.
                    int p1n = DataReader.readUnsignedByte();
                    if (p1n == 0xFF) {
                        p1n = -1;
                    }
                    int p1s = DataReader.readUnsignedByte();
                    if (p1s == 0xFF) {
                        p1s = -1;
                    }
                    int p2n = DataReader.readUnsignedByte();
                    if (p2n == 0xFF) {
                        p2n = -1;
                    }
                    int p2s = DataReader.readUnsignedByte();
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
                        cellMasks[i][2] = (short)0;
                    }
                    linkStart[i] = DataReader.readShort();
                    colCounts[i] = DataReader.readShort();
                }
            }
            animCount = DataReader.readShort();
            if (animCount > 0) {
                animFrameCounts = new byte[animCount];
                animFrames = new short[animCount][][];
                animTimings = new short[animCount][];
                for (int i = 0; i < animCount; i++) {
                    int j;
                    int n = DataReader.readUnsignedByte();
                    if (n > 0) {
                        // n counts timing pairs, so 2n shorts follow. A zero n leaves
                        // animTimings[i] null.
                        animTimings[i] = new short[n * 2];
                        for (j = 0; j < animTimings[i].length; j++) {
                            animTimings[i][j] = (short)DataReader.readShort();
                        }
                    }
                    animFrameCounts[i] = (byte)DataReader.readUnsignedByte();
                    // Frame counts above 127 wrap negative when cast to byte, and the array
                    // allocation then throws.
                    animFrames[i] = new short[animFrameCounts[i]][];
                    for (j = 0; j < animFrameCounts[i]; j++) {
                        // Frame type decides the record length; unknown types leave the frame empty.
                        byte type = (byte)DataReader.readUnsignedByte();
                        switch (type) {
                            case 0: {
                                animFrames[i][j] = new short[4];
                                animFrames[i][j][0] = (short)type;
                                animFrames[i][j][1] = (short)DataReader.readUnsignedByte();
                                animFrames[i][j][2] = (short)DataReader.readUnsignedByte();
                                animFrames[i][j][3] = (short)DataReader.readUnsignedByte();
                                break;
                            }
                            case 1:
                            case 3: {
                                animFrames[i][j] = new short[5];
                                animFrames[i][j][0] = (short)type;
                                animFrames[i][j][1] = (short)DataReader.readShort();
                                animFrames[i][j][2] = (short)DataReader.readShort();
                                animFrames[i][j][3] = (short)DataReader.readShort();
                                animFrames[i][j][4] = (short)DataReader.readShort();
                                break;
                            }
                            case 2: {
                                animFrames[i][j] = new short[7];
                                animFrames[i][j][0] = (short)type;
                                animFrames[i][j][1] = (short)DataReader.readShort();
                                animFrames[i][j][2] = (short)DataReader.readShort();
                                animFrames[i][j][3] = (short)DataReader.readShort();
                                animFrames[i][j][4] = (short)DataReader.readShort();
                                animFrames[i][j][5] = (short)DataReader.readShort();
                                animFrames[i][j][6] = (short)DataReader.readShort();
                                break;
                            }
                        }
                    }
                }
            }
            // Read item list
            itemCount = DataReader.readShort();
            if (itemCount > 0) {
                itemIds = new int[itemCount];
                itemTypes = new byte[itemCount];
                itemColors2 = new int[itemCount][2];
                for (int i = 0; i < itemCount; i++) {
                    itemIds[i] = DataReader.readShort();
                    itemTypes[i] = (byte)DataReader.readUnsignedByte();
                    for (int j = 0; j < 2; j++) {
                        itemColors2[i][j] = 0xff000000 | (DataReader.readUnsignedByte() << 16) | ((DataReader.readUnsignedByte() & 0xff) << 8) | (DataReader.readUnsignedByte() & 0xff);
                    }
                }
            }
            effectCount = DataReader.readShort();
            if (effectCount > 0) {
                effectTypes = new byte[effectCount];
                effectValues = new short[effectCount];
                for (int i = 0; i < effectCount; i++) {
                    effectTypes[i] = (byte)DataReader.readUnsignedByte();
                    effectValues[i] = (short)DataReader.readShort();
                }
            }
            // Scratch storage of 8 points with 2 ints each, replaced on every level load.
            Car.tempPoints = new int[8][];
            for (int i = 0; i < 8; i++) {
                Car.tempPoints[i] = new int[2];
            }
            // One byte is read and discarded here.
            DataReader.readUnsignedByte();
            // Skip the segment blocks of the preceding entries.
            for (int i = 0; i < entryCount; i++) {
                segmentCount = DataReader.readShort();
                DataReader.skip(segmentCount * 5);
            }

            segmentCount = DataReader.readShort();
            angleX = new int[segmentCount];
            angleY = new int[segmentCount];
            angleShift = new byte[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                // A packed short holds two signed 5-bit fields (bits 11-15 and bits 6-10) and a
                // 6-bit shift in bits 0-5. For a field of 3, the result is (3 << 11) / 360 = 17.
                // For a raw field of 31 the value is -1, giving -2048 / 360 = -5.
                int packed = DataReader.readShort();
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
            offsetY = new short[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                offsetY[i] = (short)DataReader.readShort();
                // A top nibble of 4 (value 0x4000) marks an offset that indexes effectTypes
                // through its low 11 bits. That effect type then indexes columnMasks. Both arrays
                // must exist and columnMasks[way] must be non-null, or an exception ends the load
                // here.
                if ((offsetY[i] & 0xF000) == 16384) {
                    int way = effectTypes[offsetY[i] & 0x7ff] & 0xff;
                    int colType = columnMasks[way][1];
                    // Only in game states 1 and 3 are offsets whose column type is neither 1 nor 2
                    // cleared to 0.
                    if ((gameState != 1) && (gameState != 3)) continue;
                    if (colType != 1 && colType != 2) {
                        offsetY[i] = 0;
                    }
                }
            }
            decodeBytes = new byte[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                decodeBytes[i] = (byte)DataReader.readUnsignedByte();
            }

            // Slots 0 through 9 are fixed, and slot 10 + l belongs to path l (see setTilesLoaded).
            framePixels = new int[10 + pathCount][];
            tileData2 = new byte[10 + pathCount][];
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
            DataReader.close();
        }
        catch (Exception e_4) {
            // Broken level data leaves the level partly loaded.
        }
    }

    /**
     * Frees the source image and runs the collector before building the row images, which lowers
     * peak memory use.
     */
    private static void buildFrame(final int id) throws Exception {
            shiftPixels(frameImages[id], imageIndex, 0, 87, 0, 0, 87, 22);
            frameImages[id] = null;
            System.gc();
            buildImages(imageIndex, frameImages2[id], 22, 518, colorLight, colorDark, header[5], header[6], header[4]);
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
            int cn = 0;
            int cc = 0;
            if (dstW >= end) {
                // Divides by zero if `end` equals `to`. The same holds on the next branch when
                // `start` equals `from`.
                cn = ((dstW - end) << 8) / (to - end);
                cc = c1;
            }
            else if (dstW <= start) {
                cn = ((dstW - start) << 8) / (from - start);
                cc = c2;
            }
            // The texture row is taken from the inverse of the width, so narrower rows map to
            // larger source rows, wrapped modulo 22. For dstW 100 and precision 256: 2560 * 21 /
            // 256 = 210, and 210 % 22 = 12.
            final int row = (256000 / dstW) * 21 / precision;
            final int row2 = row % 22;
            fillRow(src, pixelBuffer, dstW, row2, 1, cc, cn);
            dst[i++] = Image.createRGBImage(pixelBuffer, dstW, 1, false);
        }
    }
    
    /**
     * The source texture is 87 pixels wide and 22 rows high. Each output row is mirrored, so only
     * half of it is sampled. A step of 44544 / width = (87 * 512) / width in 8.8 fixed point
     * covers 87 texels across half the width.
     */
    private static void fillRow(final int[] from, final int[] to, final int row_width, final int srcRowNum, final int numRows, final int backColor, final int backShadow) {
        int row_x = 44544 / row_width;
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
                c = blendColor(backColor, c, backShadow);
                to[dstOffset + x] = c;
                to[dstOffset + (row_width - x - 1)] = c;
                rowNum += row_x;
            }
        }
    }
    
    /**
     * Mixes channel by channel with n/256 weight on c1. n <= 0 returns c2 and n >= 256 returns c1.
     * The result is always opaque, whatever the alpha of the inputs.
     */
    private static int blendColor(int c1, int c2, final int n) {
        int j = 16711680;
        int c3 = -16777216;
        if (n <= 0) {
            return c2;
        }
        if (n >= 256) {
            return c1;
        }
        while (j > 0) {
            // The mask j steps 0xFF0000, 0xFF00, 0xFF, so each channel is blended separately
            // without carrying into its neighbor.
            c3 |= (((c1 & j) * n + (c2 & j) * (256 - n)) >> 8 & j);
            j >>= 8;
        }
        return c3;
    }

    private static void markLoaded(int sp) {
        // Throws if loadedFlags has not been allocated, since its initial value is null.
        loadedFlags[sp] = true;
    }

    private static SpriteSheet loadSprite(int id, boolean heavyLoad, int palette, int palMask) throws Exception
    {
		SpriteSheet s = new SpriteSheet();
		// palMask -1 together with palette 0 is what loadSpriteSlot passes. A heavy load decodes
		// every frame up front.
		s.load(DataReader.readResource(id), 0, palette, palMask);
		if (heavyLoad)
		{
			for (int i = 0; i < s.frameCount; i++)
			{
				s.decodeFrame(i, palette, palMask, -1);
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
                buildFrameCache(10 + l, spr1, spr2);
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
                SpriteSheet t = sprites[cellMasks[l][0]];
                if (t.cache != null) {
                    t.decodeFrame(0, 0, -1, -1);
                    t.finishLoading();
                }
            }
        }
        System.gc();
    }

}
