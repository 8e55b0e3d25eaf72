import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's sprite and bitmap font (not javax.microedition.lcdui.game.Sprite).
 *
 * A sprite has modules (small bitmaps of palette indices), frames (lists of module placements),
 * animations (lists of frames) and palettes (ARGB colours). Images are built per palette from the
 * raw indices; finishLoading drops the raw data and only the images stay. A font is a sprite whose
 * glyph j is module j, with a char-code to glyph map (lookup) and 4 metrics.
 *
 * Layout of one sprite (one entry of pack "/5", big-endian):
 *   u16 M; M x {u8 w, u8 h}                                      module sizes
 *   u16 F; F x {u8 n; n x {u8 module, s8 x, s8 y, u8 flags}}     frames (flags bit 0 = mirror x,
 *                                                                bit 1 = mirror y)
 *   u16 A; A x {u8 n; n x u8 frame}                              animations
 *   u8 P; u16 C; P x C x u32 ARGB                                palettes (alpha 0 = transparent)
 *   M x (w*h) x u8                                               module pixels, row by row
 *
 * Font maps (pack "/1" entries 1-3, read by GameScreen): u16 N, u16 maxCode, 4 x u16 metrics,
 * N x u16 code (code j is glyph j). metrics: [0] letter spacing, [1] vertical adjust (used by
 * GameScreen only), [2] line height, [3] space width.
 */
public class Sprite {
    // Scratch ARGB pixels, shared with GameScreen.
    static int[] buffer;
    // When textStart >= 0 only text[textStart .. textEnd) is drawn.
    static int textStart = -1;
    static int textEnd = -1;
    // Width of the text last drawn or measured (its widest line).
    static int textWidth;

    int palette;
    int paletteCount;
    int moduleCount;
    int[][] paletteColors;
    Image[][] moduleImages;
    byte[] rawModuleData;
    byte[] moduleWidths;
    byte[] moduleHeights;
    byte[] frameModuleCounts;
    short[] frameModuleStarts;
    byte[] frameModules;
    byte[] lookup;
    short[] metrics;

    private int[] pixelStarts;
    private byte[] animFrameCounts;
    private short[] animFrameStarts;
    private byte[] animFrames;

    private static int u16(byte[] d, int p) {
        return (d[p] & 0xff) << 8 | d[p + 1] & 0xff;
    }

    // Parses a sprite from data[offset]; only modules firstModule..lastModule (-1 = to the last)
    // keep their pixels for building images.
    void load(byte[] data, int offset, int firstModule, int lastModule) {
        int p = offset;
        int m = moduleCount = u16(data, p);
        p += 2;
        moduleWidths = new byte[m];
        moduleHeights = new byte[m];
        for (int i = 0; i < m; i++) {
            moduleWidths[i] = data[p++];
            moduleHeights[i] = data[p++];
        }
        int f = u16(data, p);
        p += 2;
        frameModuleCounts = new byte[f];
        frameModuleStarts = new short[f];
        int total = 0;
        // This first pass, with its own cursor q, only sums placement counts so frameModules can
        // be sized; the second pass copies. Frames of 2 and 3 placements get starts 0 and 2 and 20
        // bytes.
        for (int i = 0, q = p; i < f; i++) {
            frameModuleCounts[i] = data[q];
            // Starts count placements, not bytes; readers multiply by 4.
            frameModuleStarts[i] = (short) total;
            total += data[q] & 0xff;
            // One count byte plus 4 bytes per placement.
            q += 1 + (data[q] & 0xff) * 4;
        }
        frameModules = new byte[total * 4];
        for (int i = 0; i < f; i++) {
            int n = (data[p++] & 0xff) * 4;
            System.arraycopy(data, p, frameModules, frameModuleStarts[i] * 4, n);
            p += n;
        }
        int a = u16(data, p);
        p += 2;
        animFrameCounts = new byte[a];
        animFrameStarts = new short[a];
        total = 0;
        // Same two-pass scheme; each frame number is one byte.
        for (int i = 0, q = p; i < a; i++) {
            animFrameCounts[i] = data[q];
            animFrameStarts[i] = (short) total;
            total += data[q] & 0xff;
            q += 1 + (data[q] & 0xff);
        }
        animFrames = new byte[total];
        for (int i = 0; i < a; i++) {
            int n = data[p++] & 0xff;
            System.arraycopy(data, p, animFrames, animFrameStarts[i], n);
            p += n;
        }
        paletteCount = data[p++] & 0xff;
        int colours = u16(data, p);
        p += 2;
        paletteColors = new int[paletteCount][colours];
        for (int i = 0; i < paletteCount; i++) {
            for (int c = 0; c < colours; c++, p += 4) {
                // The two u16 halves form one ARGB word with alpha in the top byte, which
                // createRGBImage honours since processAlpha is true.
                paletteColors[i][c] = u16(data, p) << 16 | u16(data, p + 2);
            }
        }
        if (lastModule < 0) {
            lastModule = m - 1;
        }
        // Only the pixels of the kept modules are copied; pixelStarts is -1 for the others.
        pixelStarts = new int[m];
        // Both start at the pixel area, so with no kept module rawModuleData is empty, and a
        // firstModule of 0 or below keeps from the first module.
        int keepFrom = p;
        int keepTo = p;
        for (int i = 0; i < m; i++) {
            int size = (moduleWidths[i] & 0xff) * (moduleHeights[i] & 0xff);
            if (i < firstModule || i > lastModule) {
                pixelStarts[i] = -1;
            } else {
                if (i == firstModule) {
                    keepFrom = p;
                }
                // Relative to keepFrom, because rawModuleData holds only the kept range.
                pixelStarts[i] = p - keepFrom;
                // Kept modules form one contiguous run, so the last one kept ends the copy.
                keepTo = p + size;
            }
            p += size;
        }
        rawModuleData = new byte[keepTo - keepFrom];
        System.arraycopy(data, keepFrom, rawModuleData, 0, keepTo - keepFrom);
        moduleImages = new Image[paletteCount][];
        palette = 0;
    }

    // Builds the images of modules first..last (-1 = to the last) in palette pal from the raw
    // pixels. The fourth argument is -1 at every call and is not used.
    void buildModuleImages(int pal, int first, int last, int unused) {
        // After finishLoading nothing more can be built; missing images stay null and drawing
        // skips them.
        if (rawModuleData == null) {
            return;
        }
        if (moduleImages[pal] == null) {
            moduleImages[pal] = new Image[moduleCount];
        }
        if (last < 0) {
            last = moduleCount - 1;
        }
        for (int m = first; m <= last; m++) {
            if (pixelStarts[m] >= 0) {
                decode(pal, m, 0);
                // decode writes from index 0, so buffer must hold at least w*h ints for the
                // largest kept module.
                moduleImages[pal][m] = Image.createRGBImage(buffer, moduleWidths[m] & 0xff,
                        moduleHeights[m] & 0xff, true);
            }
        }
    }

    // Drops the raw pixels and the palettes; only the images built so far stay.
    void finishLoading() {
        rawModuleData = null;
        paletteColors = null;
    }

    // The image becomes the pixel source of every module in every palette: the modules are cut
    // from it side by side, left to right, top-aligned.
    void setImage(Image img) {
        Image[] row = new Image[moduleCount];
        // x moves past each module after its cut: widths 8 and 12 are cut at x 0 and 8.
        for (int m = 0, x = 0; m < moduleCount; x += moduleWidths[m++] & 0xff) {
            row[m] = Image.createImage(img, x, 0, moduleWidths[m] & 0xff, moduleHeights[m] & 0xff, 0);
        }
        for (int p = 0; p < paletteCount; p++) {
            // Every palette shares the one row, so the palette choice no longer changes the look.
            moduleImages[p] = row;
        }
        finishLoading();
    }

    // Leaves module m's ARGB pixels in buffer from index pos, in the current palette.
    void decodeModule(int m, int pos) {
        decode(palette, m, pos);
    }

    private void decode(int pal, int m, int pos) {
        int[] colours = paletteColors[pal];
        int src = pixelStarts[m];
        int end = pos + (moduleWidths[m] & 0xff) * (moduleHeights[m] & 0xff);
        while (pos < end) {
            buffer[pos++] = colours[rawModuleData[src++] & 0xff];
        }
    }

    // The module's image in pal, built from the raw pixels on first use while they are held.
    private Image image(int pal, int m) {
        if (moduleImages[pal] == null || moduleImages[pal][m] == null) {
            buildModuleImages(pal, m, m, -1);
        }
        // Still null when the raw pixels were dropped before this palette was built.
        return moduleImages[pal] == null ? null : moduleImages[pal][m];
    }

    // Draws frame at (x, y) in the current palette; flags bit 0 / bit 1 mirror the frame about
    // the origin horizontally / vertically.
    void draw(Graphics g, int frame, int x, int y, int flags) {
        int q = frameModuleStarts[frame] * 4;
        for (int n = frameModuleCounts[frame] & 0xff; n > 0; n--, q += 4) {
            int m = frameModules[q] & 0xff;
            Image img = image(palette, m);
            if (img == null) {
                continue;
            }
            int w = moduleWidths[m] & 0xff;
            int h = moduleHeights[m] & 0xff;
            // Mirroring puts the module's far edge at x minus its offset: offset 3 and width 10
            // span x-13 .. x-3.
            int dx = (flags & 1) != 0 ? x - frameModules[q + 1] - w : x + frameModules[q + 1];
            int dy = (flags & 2) != 0 ? y - frameModules[q + 2] - h : y + frameModules[q + 2];
            // XOR combines the placement's own mirror bits with the caller's, so mirroring twice
            // cancels out.
            int t = (frameModules[q + 3] ^ flags) & 3;
            // MIDP transforms: 2 = TRANS_MIRROR (x), 1 = TRANS_MIRROR_ROT180 (y), 3 = TRANS_ROT180.
            g.drawRegion(img, 0, 0, w, h, (t & 1) << 1 | (t & 2) >> 1, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws step i of animation anim.
    void drawAnimFrame(Graphics g, int anim, int i, int x, int y, int flags) {
        draw(g, itemAt(anim, i), x, y, flags);
    }

    // Fills rect with {left, top, right, bottom} of the frame drawn at (x, y) with flags.
    void getFrameRect(int[] rect, int frame, int x, int y, int flags) {
        int l = 0, t = 0, r = 0, b = 0;
        int q = frameModuleStarts[frame] * 4;
        for (int i = 0; i < (frameModuleCounts[frame] & 0xff); i++, q += 4) {
            int mx = frameModules[q + 1];
            int my = frameModules[q + 2];
            int mr = mx + (moduleWidths[frameModules[q] & 0xff] & 0xff);
            int mb = my + (moduleHeights[frameModules[q] & 0xff] & 0xff);
            // The first placement seeds the bounds; a frame with no placements gives an empty rect
            // at (x, y).
            if (i == 0 || mx < l) l = mx;
            if (i == 0 || my < t) t = my;
            if (i == 0 || mr > r) r = mr;
            if (i == 0 || mb > b) b = mb;
        }
        // A mirrored axis swaps the edges, so left becomes x minus the unmirrored right.
        rect[0] = (flags & 1) != 0 ? x - r : x + l;
        rect[1] = (flags & 2) != 0 ? y - b : y + t;
        rect[2] = (flags & 1) != 0 ? x - l : x + r;
        rect[3] = (flags & 2) != 0 ? y - t : y + b;
    }

    // Number of frames in animation anim.
    int countOf(int anim) {
        return animFrameCounts[anim] & 0xff;
    }

    // Frame number of step i of animation anim.
    int itemAt(int anim, int i) {
        return animFrames[animFrameStarts[anim] + i] & 0xff;
    }

    // Number of module placements in frame.
    int sizeOf(int frame) {
        return frameModuleCounts[frame] & 0xff;
    }

    // Module of placement i of frame.
    int cellAt(int frame, int i) {
        return frameModules[(frameModuleStarts[frame] + i) * 4] & 0xff;
    }

    // x / y of placement i of frame, relative to the frame origin.
    int offsetX(int frame, int i) {
        return frameModules[(frameModuleStarts[frame] + i) * 4 + 1];
    }

    int offsetY(int frame, int i) {
        return frameModules[(frameModuleStarts[frame] + i) * 4 + 2];
    }

    // Width of the module of placement i of frame.
    int frameWidth(int frame, int i) {
        return moduleWidths[cellAt(frame, i)] & 0xff;
    }

    // Width of one line of text[start .. end) (no line breaks inside).
    private int lineWidth(byte[] text, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            // Bytes are char codes 0..255 mapped to glyphs through lookup. A space adds only
            // metrics[3]; any other glyph adds its width plus the spacing, so "ab" with widths 5
            // and 6 and spacing 1 measures 13.
            w += text[i] == 32 ? metrics[3] : (moduleWidths[lookup[text[i] & 0xff] & 0xff] & 0xff) + metrics[0];
        }
        return w;
    }

    // Sets textWidth to the width of the widest line of text[start .. end).
    void measureText(byte[] text, int start, int end) {
        textWidth = 0;
        // Runs up to i == end so a last line without a newline is measured too.
        for (int i = start, lineStart = start; i <= end; i++) {
            if (i == end || text[i] == 10) {
                textWidth = Math.max(textWidth, lineWidth(text, lineStart, i));
                lineStart = i + 1;
            }
        }
    }

    // Draws text as one block anchored at (x, y): lines start at the block's left edge.
    void draw(Graphics g, byte[] text, int x, int y, int anchor) {
        drawLines(g, text, x, y, anchor, false);
    }

    // Draws text with each line anchored horizontally on its own; the vertical anchor applies to
    // the whole block.
    void drawMultilineText(Graphics g, byte[] text, int x, int y, int anchor) {
        drawLines(g, text, x, y, anchor, true);
    }

    private void drawLines(Graphics g, byte[] text, int x, int y, int anchor, boolean perLine) {
        // textStart and textEnd are shared; they apply to every later draw until textStart is set
        // back below 0.
        int start = textStart >= 0 ? textStart : 0;
        int end = textStart >= 0 ? textEnd : text.length;
        int lines = 1;
        for (int i = start; i < end; i++) {
            if (text[i] == 10) {
                lines++;
            }
        }
        measureText(text, start, end);
        int width = textWidth;
        // Three lines of height 12 make 36, so VCENTER moves y up 18; any other vertical anchor
        // draws from the top.
        int height = lines * metrics[2];
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        for (int i = start, lineStart = start; i <= end; i++) {
            if (i == end || text[i] == 10) {
                // In block mode every line uses the widest width, so the lines stay left-aligned
                // inside the block.
                int w = perLine ? lineWidth(text, lineStart, i) : width;
                int cx = x;
                if ((anchor & Graphics.HCENTER) != 0) {
                    cx -= w / 2;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    cx -= w;
                }
                for (int c = lineStart; c < i; c++) {
                    if (text[c] == 32) {
                        cx += metrics[3];
                        continue;
                    }
                    int glyph = lookup[text[c] & 0xff] & 0xff;
                    Image img = image(palette, glyph);
                    if (img != null) {
                        // Glyphs are drawn with their top at y; metrics[1] is not applied here.
                        g.drawImage(img, cx, y, Graphics.TOP | Graphics.LEFT);
                    }
                    cx += (moduleWidths[glyph] & 0xff) + metrics[0];
                }
                y += metrics[2];
                lineStart = i + 1;
            }
        }
    }
}
