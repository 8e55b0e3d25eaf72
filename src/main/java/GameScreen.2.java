import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas implements Runnable {
    static final int[] LEVEL_ORDER = {1, 5, 3, 4, 2, 6, 7};
    static final int[] RESOURCE_IDS = {60, 61, 62, 65, 66, 67, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81};
    static final int[] SCORE_THRESHOLDS = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
            240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000,
            800000, 850000, 900000, 950000, 1000000};
    static final int[][] CAR_SPECS = {{0, 172, 23, 180, -110, 60}, {1, 176, 24, 180, -80, 55}, {2, 174, 24, 181, 9, 56},
            {3, 175, 24, 182, 13, 42}, {4, 178, 25, 184, 45, 70}, {5, 179, 25, 185, 90, 55}};
    static Graphics graphics = null;
    static int frameDelta;
    static int language;
    static boolean optionFlag6;
    static boolean optionFlag5;
    static byte[] gameOptions;
    static int raceType;
    static int[] stats;
    static int[] upgradePartIds;
    static int[] upgradePartTypes;
    static byte[] upgradeLevelCounts;
    static int[][] upgradePrices;
    static byte[][] upgradeLevelValues;
    static byte[][][] upgradeStatDeltas;
    static byte[] statScales;
    static byte[][] carUpgrades;
    static byte[] currentUpgrades;
    static boolean optionFlag2;
    static boolean optionFlag3;
    static int optionValue4;
    static int optionValue7;
    static int totalMoney;
    static int[] trackBestTimes;
    static byte[] trackMedals;
    static int careerPoints;
    static int careerStage;
    static byte[] unlockedItems;
    static short[] raceRecords;
    static int raceScore;
    static int raceMoney;
    static int racePoints;
    static int hudFlags;
    static Sprite[] sprites;
    static int[] pixelBuffer;
    static byte[][] cachedFrameInfo;
    static int[][] cachedFramePixels;
    static int popupIndex;
    static int[] popupFrames;
    static int[] popupTimers;
    static boolean[] popupHighlighted;
    static int bonusMoney;
    static int bonusTimer;
    static int bonusCount;
    static Sprite[] fonts;
    static Sprite hudSprite;
    static int continueCounter;
    static Car player;
    static Car selectedCar;
    static boolean started;
    static int continueDelta;
    static final byte[] numberBuffer = new byte[30];
    static int numberStart = 0;
    static int numberEnd = 0;
    static boolean storageBusy = false;
    static final int[] REWARD_AMOUNTS = {5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};

    private static void loadUpgradeData(int resourceId) throws Exception {
        Resources.open(resourceId);
        statScales = new byte[4];
        for (int i = 0; i < 4; i++) {
            statScales[i] = (byte) Resources.readByte();
        }
        upgradePartIds = new int[16];
        upgradePartTypes = new int[16];
        upgradeLevelCounts = new byte[16];
        upgradePrices = new int[16][];
        upgradeLevelValues = new byte[16][];
        upgradeStatDeltas = new byte[16][][];
        for (int part = 0; part < 16; part++) {
            upgradePartIds[part] = Resources.readShort();
            upgradePartTypes[part] = Resources.readByte();
            upgradeLevelCounts[part] = (byte) Resources.readByte();
            upgradePrices[part] = new int[upgradeLevelCounts[part]];
            upgradeStatDeltas[part] = new byte[upgradeLevelCounts[part]][4];
            upgradeLevelValues[part] = new byte[upgradeLevelCounts[part]];
            // Level 0 stores only a price; it has no value or delta bytes in the stream.
            upgradePrices[part][0] = Resources.readShort();
            for (int level = 1; level < upgradeLevelCounts[part]; level++) {
                int packedPrice = Resources.readShort();
                // The low 12 bits of each packed price hold the price, so a level can cost at most
                // 4095.
                upgradePrices[part][level] = packedPrice & 0xfff;
                upgradeLevelValues[part][level] = (byte) Resources.readByte();
                // the top bits of the price word hold the sign of each stat delta
                int signBits = packedPrice >> 12;
                int packedDeltas = Resources.readShort();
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
            carUpgrades[car][i] = currentUpgrades[i];
        }
    }

    private static void loadUpgrades(int car) {
        for (int i = 0; i < 16; i++) {
            currentUpgrades[i] = carUpgrades[car][i];
        }
    }

    private static void applyUpgrades(Car car, int[] bonus) {
        // When option 4 is zero, every stat gets 20 extra units, which is about half a percent in
        // the 12-bit scale.
        if (gameOptions[4] == 0) {
            for (int i = 0; i < bonus.length; i++) {
                bonus[i] += 20;
            }
        }
        for (int i = 0; i < 4; i++) {
            car.speeds[i] = applyBonus(car.speeds[i], 0, bonus);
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
                copyModulePixels(sprite.moduleImages[sprite.palette][module], pixelBuffer, 0, moduleWidth, 0, 0,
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
    static void drawScaledFrame(int slot, int scale, int x, int y, int flags) {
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
        int length = pixels.length;
        int alphaByte = alpha & 0xff;
        for (int i = length - 1; i >= 0; i--) {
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
            byte[] suffix = Resources.getString(suffixId);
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

    private static void drawString(int stringId, int font, int x, int y, int anchor) {
        drawText(Resources.getString(stringId), font, x, y, anchor);
    }

    private static void drawText(byte[] text, int font, int x, int y, int anchor) {
        fonts[font].drawText(graphics, text, x, y, anchor);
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
                data[2] = (byte) (optionFlag2 ? 1 : 0);
                // Byte 4 is written before byte 3 here, but the offsets match the load order
                // below, so the layout is unchanged.
                data[4] = (byte) optionValue4;
                data[3] = (byte) (optionFlag3 ? 1 : 0);
                data[5] = (byte) (optionFlag5 ? 1 : 0);
                data[6] = (byte) (optionFlag6 ? 1 : 0);
                data[7] = (byte) optionValue7;
                System.arraycopy(gameOptions, 0, data, 8, 6);
                System.arraycopy(unlockedItems, 0, data, 14, 6);
                System.arraycopy(unlockedItems, 0, data, 14, 6);
                data[20] = (byte) (careerPoints >>> 8);
                data[21] = (byte) (careerPoints & 0xff);
                data[22] = (byte) careerStage;
                for (int i = 0; i < 16; i++) {
                    data[23 + 2 * i] = (byte) (raceRecords[i] >>> 8);
                    data[23 + 2 * i + 1] = (byte) (raceRecords[i] & 0xff);
                }
                data[55] = (byte) (totalMoney >>> 24);
                data[56] = (byte) (totalMoney >>> 16);
                data[57] = (byte) (totalMoney >>> 8);
                data[58] = (byte) (totalMoney & 0xff);
                for (int i = 0; i < 7; i++) {
                    System.arraycopy(carUpgrades[i], 0, data, 59 + i * 16, 16);
                }
                for (int i = 0; i < 24; i++) {
                    data[171 + (i << 2)] = (byte) (trackBestTimes[i] >>> 24);
                    data[171 + (i << 2) + 1] = (byte) (trackBestTimes[i] >>> 16);
                    data[171 + (i << 2) + 2] = (byte) (trackBestTimes[i] >>> 8);
                    data[171 + (i << 2) + 3] = (byte) (trackBestTimes[i] & 0xff);
                }
                System.arraycopy(trackMedals, 0, data, 267, 24);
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
                    optionFlag2 = record[2] != 0;
                    optionFlag3 = record[3] != 0;
                    optionValue4 = record[4];
                    optionFlag5 = record[5] != 0;
                    optionFlag6 = record[6] != 0;
                    optionValue7 = record[7];
                    System.arraycopy(record, 8, gameOptions, 0, 6);
                    System.arraycopy(record, 14, unlockedItems, 0, 6);
                    // careerPoints is saved as two bytes and read back through a short cast, so
                    // values above 32767 come back negative and anything past 65535 loses its high
                    // bits.
                    careerPoints = (short) ((record[20] & 0xff) << 8 | record[21] & 0xff);
                    careerStage = record[22];
                    for (int i = 0; i < 16; i++) {
                        raceRecords[i] = (short) ((record[23 + 2 * i] & 0xff) << 8 | record[23 + 2 * i + 1] & 0xff);
                    }
                    totalMoney = (record[55] & 0xff) << 24 | (record[56] & 0xff) << 16 | (record[57] & 0xff) << 8
                            | record[58] & 0xff;
                    for (int i = 0; i < 7; i++) {
                        for (int j = 0; j < 16; j++) {
                            carUpgrades[i][j] = record[59 + i * 16 + j];
                        }
                    }
                    for (int i = 0; i < 24; i++) {
                        trackBestTimes[i] = (record[171 + (i << 2)] & 0xff) << 24 | (record[171 + (i << 2) + 1] & 0xff) << 16
                                | (record[171 + (i << 2) + 2] & 0xff) << 8 | record[171 + (i << 2) + 3] & 0xff;
                    }
                    System.arraycopy(record, 267, trackMedals, 0, 24);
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

    static void startRace() {
        if (!started) {
            continueCounter = player.raceTime;
            started = true;
            // The continue countdown starts at 14336 in 12-bit fixed point, which is 3.5 units.
            continueDelta = 14336;
            Car.resetAll();
            player.state = 1;
            changeScene(43);
        }
    }

    private static void addReward(boolean penalty, int rewardIndex, int scoreGain, int pointsGain, int statIndex,
            int countStatIndex, boolean bonus) {
        int amount = REWARD_AMOUNTS[rewardIndex];
        raceScore += scoreGain;
        racePoints += pointsGain;
        hudFlags |= 0x80000;
        if (raceType != 3 && raceType != 1) {
            hudFlags |= 4;
        }
        // In race type 3 a penalty takes money away but never more than the race has earned, so
        // raceMoney cannot go below zero.
        if (raceType == 3 && penalty) {
            if (amount > raceMoney) {
                amount = raceMoney;
            }
            raceMoney -= amount;
            hudFlags |= 0x40;
            stats[statIndex] -= amount;
            if (countStatIndex < 0) {
                return;
            }
        } else {
            boolean doubled = selectedCar.rewardBonus;
            if (bonus) {
                // Bonus rewards are collected separately and not doubled; bonusTimer is set to 2.0
                // in 12-bit fixed point.
                bonusMoney += amount;
                bonusCount++;
                bonusTimer = 8192;
            } else {
                raceMoney += amount;
                // With the car's reward bonus the normal amount is paid twice, and stats[13]
                // records the extra.
                if (doubled) {
                    raceMoney += amount;
                    stats[13] += amount;
                }
                hudFlags |= 0x40;
            }
            stats[statIndex] += amount;
            if (countStatIndex < 0) {
                return;
            }
        }
        stats[countStatIndex]++;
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
                    hudSprite.paintFrame(graphics, 54, x, y - rise, 0);
                }
                hudSprite.paintFrame(graphics, popupFrames[i], x, y - rise, 0);
                popupTimers[i] -= frameDelta;
            }
        }
    }
}
