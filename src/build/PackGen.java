// Build tool, not game code: writes the placeholder data packs "/1" ... "/7" (files 1 ... 7) into
// the directory given as the only argument. Run: java src/build/PackGen.java <outdir>
// Placeholder content only: flat boxes in plain colours, every string its own id in digits
// (in banks 0 and 1 followed by its language's letter), short note runs as sounds.
//
// Container (read by RandomUtil), big-endian: u16 N; (N + 1) x u32 offsets relative to the first
// byte after the offset table; entry i is bytes [off[i], off[i + 1]).
// Entry layouts: shared/design/data.md (tracks, cars, upgrade table, font maps), the header
// comment of Sprite.java (sprites) and of RandomUtil.java (text banks, /1 entry 0).
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import javax.imageio.ImageIO;

public class PackGen {
    static ByteArrayOutputStream buf = new ByteArrayOutputStream();
    static ArrayList<byte[]> entries = new ArrayList<>();
    static File dir;

    static void u8(int v) { buf.write(v); }
    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits, so negative values come out in two's
     * complement. Example: s16(-660) writes 0xFD 0x6C.
     */
    static void s16(int v) { buf.write(v >> 8); buf.write(v); }
    static void u32(int v) { s16(v >> 16); s16(v); }
    static void rgb(int c) { u8(c >> 16); u8(c >> 8); u8(c); }
    static void entry() { entries.add(buf.toByteArray()); buf.reset(); }

    static void pack(String name) throws IOException {
        // The header is built in a fresh buffer so s16 and u32 can write it. The scratch buffer is
        // restored afterwards, and entries is emptied so the next pack starts at entry 0.
        ByteArrayOutputStream all = buf;
        buf = new ByteArrayOutputStream();
        s16(entries.size());
        int off = 0;
        u32(0);
        // Offsets are running end positions after a leading 0, which gives N + 1 values; the last
        // one equals the data size. Example: entries of 3 and 5 bytes give offsets 0, 3, 8.
        for (byte[] e : entries) u32(off += e.length);
        for (byte[] e : entries) buf.write(e);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) { buf.writeTo(out); }
        buf = all;
        entries.clear();
    }

    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();
        // Each packN fills the shared entries list, and pack(name) must write and empty it before
        // the next packN starts.
        pack1(); pack("1");
        pack2(); pack("2");
        pack3(); pack("3");
        pack4(); pack("4");
        pack5(); pack("5");
        pack6(); pack("6");
        pack7(); pack("7");
    }

    // ---- /1: entry 0 (RandomUtil), font maps 1-3, upgrade table 4 ----

    // Glyph j of every font draws char code CODES[j]: digits are glyphs 0-9, '.' and ',' are
    // 42 and 43 (the coloured-number palettes of font slot 1 exist only for those), then the rest
    // of the printable ASCII codes.
    static final int[] CODES = new int[95];
    static {
        int j = 0;
        for (int c = '0'; c <= '9'; c++) CODES[j++] = c;
        for (int c = 32; c < 127; c++) {
            if (c >= '0' && c <= '9' || c == '.' || c == ',') continue;
            // j reaches 42 after the ten digits and the first 32 other codes, so '.' and ',' land
            // at 42 and 43. Ten digits, two marks and 83 other codes fill all 95 slots.
            if (j == 42) { CODES[j++] = '.'; CODES[j++] = ','; }
            CODES[j++] = c;
        }
    }
    // Per font slot: glyph width, glyph height, letter spacing, vertical adjust, line height,
    // space width. Font slot s is /1 entry 1 + s; its sprite is /5 entry FONT_SPRITE[s].
    static final int[][] FONTS = {{5, 8, 1, 2, 10, 4}, {5, 8, 1, 2, 10, 4}, {7, 11, 1, 2, 13, 5}};
    /**
     * Slot 0 uses sprite 1 and slot 1 uses sprite 0. pack5 matches this by drawing font(1) for id
     * 0 and font(0) for id 1, so the two places change together.
     */
    static final int[] FONT_SPRITE = {1, 0, 2};

    // Upgrade parts: option counts. Part 0 = paint (one option per car colour), parts 1 and 2
    // keep only option 0 (they select the inner sprite and sprite 9's palette), parts 3-15 have
    // three options with stat changes.
    static final int COLOURS = 4;
    /**
     * pack1 uses 4 + 1 + 1 + 13 * 3 = 45 option names, ids 202-246.
     */
    static int partOptions(int part) { return part == 0 ? COLOURS : part < 3 ? 1 : 3; }

    static void pack1() {
        sineTable(); entry();
        for (int s = 0; s < 3; s++) {
            int[] f = FONTS[s];
            s16(CODES.length); s16(255); s16(f[2]); s16(f[3]); s16(f[4]); s16(f[5]);
            for (int c : CODES) s16(c);
            entry();
        }
        for (int s = 0; s < 4; s++) u8(20); // stat scales
        int name = 202; // group 0 string ids: part descriptions 186-201, option names from 202
        for (int part = 0; part < 16; part++) {
            int k = partOptions(part);
            // Icon frames 20-35 stay within the 72 frames every generated sprite has.
            s16(186 + part); u8(20 + part); u8(k); s16(name++); // icon = sprite 36 frame 20 + part
            for (int o = 1; o < k; o++) {
                // Each option raises one stat nibble: part & 3 picks the nibble and option o adds
                // 3 * o. Example: part 5, option 2 gives 6 << 4 = 0x60. Paint options change no
                // stat.
                s16(name++); u8(0); s16(part == 0 ? 0 : (3 * o) << (4 * (part & 3))); // unlock level 0, one stat up
            }
        }
        entry();
    }

    // Entry 0: RandomUtil.sinTable, 2048 x s16 with 4096 = 1.0, in the phase GameScreen reads it:
    // t[0] = 4096 (its road projection takes t[a] as cos a and t[512 - a] as sin a).
    static void sineTable() {
        for (int i = 0; i < 2048; i++) s16((int) Math.round(4096 * Math.cos(Math.PI * i / 1024)));
    }

    // ---- /2: six tracks ----

    // Per track: straight, corner segments, degrees per corner segment, ... (corners sum to 360);
    // then hill amplitude (degrees) and hills per lap.
    static final int[][] TRACKS = {
        {40, 9, 10, 24, 9, 10, 40, 9, 10, 24, 9, 10},
        {30, 6, 15, 16, 6, -10, 16, 6, 15, 30, 12, 10, 24, 9, 10, 20, 4, -15, 16, 6, 15},
        {50, 12, 15, 20, 6, -15, 20, 6, 15, 50, 12, 15, 20, 6, -15, 20, 6, 15},
        {26, 10, 9, 10, 3, 12, 10, 3, -12, 18, 10, 9, 26, 10, 9, 18, 10, 9},
        {60, 15, 12, 15, 5, -12, 15, 5, 12, 30, 15, 12},
        {20, 8, -15, 20, 8, 15, 20, 6, 15, 20, 6, 15, 20, 6, 15, 20, 6, 15}};
    static final int[][] HILLS = {{3, 2}, {6, 3}, {4, 1}, {8, 2}, {5, 3}, {10, 2}};
    // Per track: sky, ground, ground (odd segments), far band, near band.
    static final int[][] LOOK = {
        {0x78B4F0, 0x3C8C3C, 0x348034, 0x6070A0, 0x2C6C2C},
        {0xF0C080, 0xC8A060, 0xBC9458, 0xA06848, 0x8C7040},
        {0x90A8C0, 0xE8E8F0, 0xD8D8E4, 0x708098, 0x506078},
        {0x202850, 0x303840, 0x283038, 0x404868, 0x181C30},
        {0xA0D0F0, 0x50A050, 0x489448, 0x5888B8, 0x387838},
        {0xE09060, 0x906850, 0x846048, 0x704050, 0x503038}};
    static final int HALF_WIDTH = 600, SIDE = 200;

    // Segment list of track t: packed angle words and object words. Layout 1 is layout 0 mirrored.
    static int[][] layout(int t, boolean mirror) {
        int[] d = TRACKS[t];
        int n = 0;
        for (int i = 0; i < d.length; i += 3) n += d[i] + d[i + 1];
        int[] angles = new int[n], objects = new int[n];
        int s = 0, turned = 0;
        for (int i = 0; i < d.length; i += 3) {
            // Posts (s % 6 == 3, always odd s) and buildings (s % 16 == 8, always even s) never
            // fall on the same segment. Example: s = 24 on a straight gives 0x2000 | 16 << 7 =
            // 0x2800.
            for (int k = 0; k < d[i] + d[i + 1]; k++, s++) {
                int turn = k < d[i] ? 0 : mirror ? -d[i + 2] : d[i + 2];
                turned += turn;
                int slope = (int) Math.round(HILLS[t][0] * Math.sin(2 * Math.PI * HILLS[t][1] * s / n));
                // Turn and slope each go into a 5-bit two's-complement field (turn in bits 15-11,
                // slope in bits 10-6), so both must stay within -16..15; outline() reads them back
                // with << 16 >> 27 and << 21 >> 27. Example: a turn of -10 is stored as 22 << 11 =
                // 0xB000 and decodes to -10 again.
                angles[s] = (turn & 31) << 11 | (slope & 31) << 6;
                // start gate, roadside posts every 6 segments (alternating sides), and buildings
                // every 16 segments on the straights
                objects[s] = s == 0 ? 0x3000 : s % 6 == 3 ? 0x1800 | (s / 6 & 1)
                        : k < d[i] && s % 16 == 8 ? 0x2000 | (s & 16) << 7 | (s >> 5 & 1) : 0;
            }
        }
        // Corner segments times degrees must total 360 (-360 for the mirrored layout), or
        // generation stops here.
        if (Math.abs(turned) != 360) throw new IllegalStateException("track " + t + " turns " + turned);
        return new int[][] {angles, objects};
    }

    // Menu outline: 32 points of the track (radius in twelfths, height) around its centre.
    static void outline(int[][] lay) {
        int n = lay[0].length;
        double[] x = new double[n], y = new double[n], z = new double[n];
        // maxZ starts at 1 and minZ at 0, so the height range is at least 1. A flat track
        // therefore divides safely, with every point at up 0.
        double h = 0, cx = 0, cy = 0, px = 0, py = 0, pz = 0, maxR = 0, maxZ = 1, minZ = 0;
        for (int i = 0; i < n; i++) {
            h += Math.toRadians(lay[0][i] << 16 >> 27);
            double slope = Math.toRadians(lay[0][i] << 21 >> 27);
            x[i] = px += Math.sin(h); y[i] = py += Math.cos(h); z[i] = pz += Math.sin(slope);
            cx += px / n; cy += py / n;
        }
        for (int i = 0; i < n; i++) {
            maxR = Math.max(maxR, Math.hypot(x[i] - cx, y[i] - cy));
            maxZ = Math.max(maxZ, z[i]); minZ = Math.min(minZ, z[i]);
        }
        for (int k = 0; k < 32; k++) {
            int i = k * n / 32;
            int r = (int) Math.round(14 * Math.hypot(x[i] - cx, y[i] - cy) / maxR);
            int up = (int) Math.round(2 * (z[i] - minZ) / (maxZ - minZ));
            // up is 0..2, so the top three bits hold 1..3, and r is kept to 2..14 in the low five
            // bits. Example: the farthest point at full height gives 3 << 5 | 14 = 0x6E.
            u8((1 + up) << 5 | Math.max(r, 2));
        }
    }

    static void pack2() {
        for (int t = 0; t < 6; t++) {
            int[][][] lays = {layout(t, false), layout(t, true)};
            int n = lays[0][0].length;
            u8(4);
            for (int r = 0; r < 4; r++) {
                // Example: track 0 gives races 1-3 modes 1, 2, 3; track 1 gives modes 4, 1, 2.
                int mode = r == 0 ? 0 : 1 + (3 * t + r - 1) % 4; // every track has modes 1-4 in turn
                int[] targets = mode == 2 ? new int[] {3, 5, 8} : mode == 4 ? new int[] {2000, 5000, 10000}
                        : new int[] {1, 2, 3};
                u8(mode); s16(targets[0]); s16(targets[1]); s16(targets[2]);
                // Races 0 and 1 use layout 0 and races 2 and 3 the mirrored one; the outline below
                // takes the same layout. Example: 164 segments give 1640.
                u8(r / 2); u8(0); s16(n * 10); u8(0); u8(96 + 4 * r + 3 * t);
                outline(lays[r / 2]);
            }
            int[] c = LOOK[t];
            // These are /4 entry indices. pack4 writes two boxes, then per track its bands at 2 +
            // 4t and 3 + 4t and its roads at 4 + 4t and 5 + 4t, so pack4's write order must stay
            // in step with these numbers.
            u8(2 + 4 * t); u8(3 + 4 * t); u8(61); u8(85); u8(128); u8(96); // bands end at y 150
            rgb(c[0]); rgb(mix(c[0], c[3])); rgb(0xB0B0B0); rgb(c[1]); rgb(mix(c[0], 0xFFFFFF));
            s16(5120); u8(4 + 4 * t); u8(5 + 4 * t); s16(256); s16(100); s16(400);
            rgb(c[1]); rgb(c[2]); u8(0); u8(0); u8(0);
            s16(HALF_WIDTH); s16(0); rgb(0xFFFFFF); rgb(0xC0C0C0);
            u8(0x30); // 3 lanes
            rgb(0x202020); rgb(0); u8(0xFF);
            rgb(0x808080); rgb(0xA0A0A0); rgb(0x707070); rgb(0x909090); rgb(0x505050);
            s16(800); s16(1); s16(256); rgb(0x888888); rgb(0x777777);
            s16(SIDE); u8(64); u8(96); u8(64);
            u8(2); // boxes: colour, width, height
            rgb(mix(c[3], 0x808080)); s16(500); s16(900);
            rgb(mix(c[4], 0xC0C0C0)); s16(300); s16(1500);
            s16(1); u8(18); u8(0); u8(0xFF); u8(0xFF); s16(0); s16(0); // roadside post: sprite 18 frame 0
            s16(1); u8(0); u8(5); // start gate: white posts, red bar
            u8(0); u8(255); u8(255); u8(255);
            u8(1); s16(-HALF_WIDTH - 60); s16(0); s16(40); s16(700);
            u8(1); s16(HALF_WIDTH + 20); s16(0); s16(40); s16(700);
            u8(0); u8(220); u8(30); u8(30);
            u8(1); s16(-HALF_WIDTH - 60); s16(600); s16(2 * HALF_WIDTH + 120); s16(150);
            s16(0); // roadside slopes
            s16(2); u8(0); s16(-HALF_WIDTH - SIDE); u8(0); s16(HALF_WIDTH + SIDE);
            u8(2);
            for (int[][] lay : lays) {
                s16(n);
                for (int a : lay[0]) s16(a);
                for (int o : lay[1]) s16(o);
                for (int i = 0; i < n; i++) u8(0);
            }
            entry();
        }
    }

    static int mix(int a, int b) {
        // Each channel is halved before adding. Clearing every channel's low bit first stops a
        // shifted bit from crossing into the next channel, and each sum stays at most 254.
        // Example: mix(0xFF0000, 0x00FF00) = 0x7F7F00.
        return ((a & 0xFEFEFE) >> 1) + ((b & 0xFEFEFE) >> 1);
    }

    // ---- /3: text banks ----

    // Entry 6 * bank + language: banks 0 (menus) and 1 (race) in 6 languages, then bank 2.
    // Each is u16 n, n x {u16 len, len bytes}; string id i is the text of i in digits, followed in
    // banks 0 and 1 by the language's letter (a for language 0, b for 1, ...).
    static void pack3() {
        // Entries 0-11 are the language banks (6 * bank + language); entry 12 is bank 2.
        for (int e = 0; e < 13; e++) {
            s16(400);
            for (int i = 0; i < 400; i++) {
                // All characters are ASCII, so len counts bytes. The longest string, "399f", is 4
                // bytes.
                String text = e < 12 ? i + "" + (char) ('a' + e % 6) : String.valueOf(i);
                s16(text.length());
                for (char ch : text.toCharArray()) u8(ch);
            }
            entry();
        }
    }

    // ---- /4: images ----

    // PNG of w x h, transparent, with boxes {x, y, w, h, rgb} drawn in order.
    static void png(int w, int h, int... boxes) throws IOException {
        // TYPE_INT_ARGB starts fully transparent, and new Color(rgb) is opaque, so boxes are solid
        // and later ones cover earlier ones.
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        for (int i = 0; i < boxes.length; i += 5) {
            g.setColor(new Color(boxes[i + 4]));
            g.fillRect(boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3]);
        }
        // The PNG bytes go into the scratch buffer, which entry() takes as one entry.
        ImageIO.write(im, "png", buf);
        entry();
    }

    // A flat box with a one-pixel border.
    static void box(int w, int h, int rgb) throws IOException {
        png(w, h, 0, 0, w, h, mix(rgb, 0xFFFFFF), 1, 1, w - 2, h - 2, rgb);
    }

    // A 240-wide background band: boxes standing on its bottom edge, transparent above them.
    static void band(int h, int rgb, int seed) throws IOException {
        int[] b = new int[8 * 5];
        for (int i = 0; i < 8; i++) {
            // Heights run from h / 3 to h / 3 + h / 2 (% binds before * and /). For h = 56 that is
            // 18 to 46, always inside the band.
            int bh = h / 3 + (seed * 7 + i * 13) % 4 * h / 6;
            // Columns start every 30 px and are 30, 26 or 22 wide, so eight of them span 240 px
            // with gaps.
            int[] one = {i * 30, h - bh, 30 - (i + seed) % 3 * 4, bh, i % 2 == 0 ? rgb : mix(rgb, 0x404040)};
            System.arraycopy(one, 0, b, i * 5, 5);
        }
        png(240, h, b);
    }

    // Road texture 87 x 22: the road with edge stripes.
    static void road(int rgb, int edge) throws IOException {
        // Edge stripes cover x 0-3 and 83-86.
        png(87, 22, 0, 0, 87, 22, rgb, 0, 0, 4, 22, edge, 83, 0, 4, 22, edge);
    }

    static void pack4() throws IOException {
        box(144, 96, 0x2040A0);
        box(144, 96, 0x802020);
        for (int t = 0; t < 6; t++) {
            band(56, LOOK[t][3], t);
            band(32, LOOK[t][4], t + 3);
            road(0x606060, 0xFFFFFF);
            road(0x585858, 0xD02020);
        }
        box(240, 298, 0x203050);
        box(240, 20, 0x405080);
        box(48, 48, 0x506090);
        box(240, 24, 0x405080);
        box(240, 80, 0x304060);
        box(64, 32, 0x808080); // sprite 8's two 32 x 32 modules side by side
        box(64, 24, 0x404040);
        box(240, 36, 0x303030);
    }

    // ---- /5: sprites ----

    // Per id: module count, module width, height, palette count, anchor (0 centre, 1 bottom
    // centre). Ids 0-2 are the fonts; 11-17 the cars; 18 the roadside post; 19-22, 24-27 unused.
    static final int[][] SPRITES = {
        null, null, null, {2, 16, 16, 4, 0}, {3, 24, 24, 4, 0}, {2, 16, 16, 4, 0}, {2, 24, 12, 4, 0},
        {2, 16, 16, 4, 0}, {2, 32, 32, 4, 0}, {50, 12, 8, 4, 0}, {9, 40, 24, 4, 1},
        {9, 48, 28, 5, 1}, {9, 48, 28, 5, 1}, {9, 48, 28, 5, 1}, {9, 48, 28, 5, 1}, {9, 48, 28, 5, 1},
        {9, 48, 28, 5, 1}, {9, 48, 28, 5, 1}, {1, 12, 40, 4, 1}, {1, 8, 8, 1, 0}, {1, 8, 8, 1, 0},
        {1, 8, 8, 1, 0}, {1, 8, 8, 1, 0}, {6, 24, 24, 4, 0}, {1, 8, 8, 1, 0}, {1, 8, 8, 1, 0},
        {1, 8, 8, 1, 0}, {1, 8, 8, 1, 0}, {8, 12, 16, 4, 0}, {4, 32, 32, 4, 0}, {2, 16, 16, 4, 0},
        {2, 16, 16, 4, 0}, {2, 32, 20, 4, 0}, {4, 48, 64, 4, 0}, {4, 48, 64, 4, 0}, {4, 48, 64, 4, 0},
        {8, 26, 20, 4, 0}, {2, 12, 12, 4, 0}, {4, 40, 24, 4, 0}, {2, 16, 16, 4, 0}, {2, 16, 16, 4, 0}};
    /**
     * With 72 frames, every frame index up to 71 exists even in one-module sprites. The 16
     * animations use frames a and a + 1, up to frame 16.
     */
    static final int FRAMES = 72, ANIMS = 16;

    // Writes one sprite: modules, frames (frames[f] = {module, x, y, flags}), animations of two
    // frames, palettes of 4 colours {clear, fill, border, second fill}, pixels.
    static void sprite(int[] w, int[] h, int[][] frames, int anims, int[][] pals, byte[][] pixels) {
        s16(w.length);
        for (int m = 0; m < w.length; m++) { u8(w[m]); u8(h[m]); }
        s16(frames.length);
        // Each frame is a single part. Negative offsets are written as bytes, e.g. -24 as 0xE8.
        for (int[] f : frames) { u8(1); u8(f[0]); u8(f[1]); u8(f[2]); u8(f[3]); }
        s16(anims);
        for (int a = 0; a < anims; a++) { u8(2); u8(a); u8(a + 1); }
        u8(pals.length); s16(4);
        for (int[] p : pals) for (int c : p) u32(c);
        for (byte[] p : pixels) buf.write(p, 0, p.length);
        entry();
    }

    static int[] palette(int fill) {
        // Index 0 is fully transparent, 1 the opaque fill, 2 half as bright, and 3 halfway to
        // white.
        return new int[] {0, 0xFF000000 | fill, 0xFF000000 | mix(fill, 0), 0xFF000000 | mix(fill, 0xFFFFFF)};
    }

    static void pack5() {
        for (int id = 0; id < 41; id++) {
            if (id < 3) { font(id == 0 ? 1 : id == 1 ? 0 : 2); continue; }
            int[] s = SPRITES[id];
            int n = s[0];
            int[] w = new int[n], h = new int[n];
            byte[][] pix = new byte[n][];
            for (int m = 0; m < n; m++) {
                w[m] = s[1]; h[m] = s[2];
                pix[m] = new byte[s[1] * s[2]];
                for (int i = 0; i < pix[m].length; i++) {
                    int x = i % s[1], y = i / s[1];
                    // Edge pixels take index 2. Odd modules fill with index 3 and even ones with
                    // index 1, so neighbouring modules look different.
                    pix[m][i] = (byte) (x == 0 || y == 0 || x == s[1] - 1 || y == s[2] - 1 ? 2 : 1 + 2 * (m & 1));
                }
            }
            int[][] frames = new int[FRAMES][];
            // Centred on x. y is -h for bottom-anchored sprites and -h / 2 for centred ones.
            for (int f = 0; f < FRAMES; f++) frames[f] = new int[] {f % n, -s[1] / 2, s[4] == 1 ? -s[2] : -s[2] / 2, 0};
            int[][] pals = new int[s[3]][];
            for (int p = 0; p < s[3]; p++) {
                // Cars 11-17 take the same carColour(car, colour) as /7 record car, plus a grey
                // fifth palette.
                pals[p] = palette(id >= 11 && id <= 17 ? (p < COLOURS ? carColour(id - 11, p) : 0x606060)
                        : Color.HSBtoRGB((id * 0.13f + p * 0.25f) % 1, 0.6f, 0.9f) & 0xFFFFFF);
            }
            sprite(w, h, frames, ANIMS, pals, pix);
        }
    }

    // Seven-segment digits (bits: top, upper right, lower right, bottom, lower left, upper left,
    // middle), and a-f as on a hex display (the language letters of /3); other codes are boxes.
    static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    static final int[] LETTERS = {0x77, 0x7C, 0x58, 0x5E, 0x79, 0x71};

    static void font(int slot) {
        int gw = FONTS[slot][0], gh = FONTS[slot][1], n = CODES.length, mid = (gh - 1) / 2;
        int[] w = new int[n], h = new int[n];
        byte[][] pix = new byte[n][];
        int[][] frames = new int[n][];
        for (int j = 0; j < n; j++) {
            int c = CODES[j];
            w[j] = c == '.' || c == ',' || c == ' ' ? 2 : gw;
            h[j] = gh;
            frames[j] = new int[] {j, 0, 0, 0};
            pix[j] = new byte[w[j] * gh];
            int segs = c >= '0' && c <= '9' ? DIGITS[c - '0'] : c >= 'a' && c <= 'f' ? LETTERS[c - 'a'] : c == '-' ? 0x40 : 0;
            for (int y = 0; y < gh; y++) {
                for (int x = 0; x < w[j]; x++) {
                    // The mid row belongs to both halves so vertical strokes join. right is never
                    // true in 2-wide glyphs.
                    boolean left = x == 0, right = x == gw - 1, upper = y <= mid, lower = y >= mid;
                    boolean on = (segs & 1) != 0 && y == 0 || (segs & 2) != 0 && right && upper
                            || (segs & 4) != 0 && right && lower || (segs & 8) != 0 && y == gh - 1
                            || (segs & 16) != 0 && left && lower || (segs & 32) != 0 && left && upper
                            || (segs & 64) != 0 && y == mid;
                    // '.' and ',' are a 2 x 2 block at the bottom. Codes with no segments, except
                    // space, are drawn as an inset box.
                    if (c == '.' || c == ',') on = y >= gh - 2;
                    else if (segs == 0 && c != ' ') on = x > 0 && x < gw - 1 && y > 1 && y < gh - 1;
                    pix[j][y * w[j] + x] = (byte) (on ? 1 : 0);
                }
            }
        }
        int[] inks = {0xFFFFFF, 0x40FF40, 0xFF4040, 0xFFD040};
        // Only slot 1 has the four inks for coloured numbers; the other slots get white and green.
        int[][] pals = new int[slot == 1 ? 4 : 2][];
        for (int p = 0; p < pals.length; p++) pals[p] = palette(inks[p]);
        sprite(w, h, frames, 1, pals, pix);
    }

    // ---- /6: sounds ----

    // A standard MIDI file (format 0, one track, 96 ticks per quarter) playing the notes in turn.
    static void midi(int program, int... notes) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[] {0, (byte) 0xC0, (byte) program}, 0, 3);
        for (int note : notes) {
            // Note on at velocity 100, note off 48 ticks later: an eighth note at 96 per quarter.
            // 48 fits a one-byte delta, and notes must be 0..127.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0}, 0, 8);
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);
        for (char ch : "MThd".toCharArray()) u8(ch);
        // Header length 6, format 0, one track, 96 ticks per quarter.
        u32(6); s16(0); s16(1); s16(96);
        for (char ch : "MTrk".toCharArray()) u8(ch);
        u32(track.size());
        buf.write(track.toByteArray(), 0, track.size());
        entry();
    }

    static void pack6() {
        midi(0, 60, 64, 67, 72, 67, 64, 60, 55); // 0 menu music
        midi(0, 72, 76, 79);                    // 1 results
        midi(81, 48, 55, 48, 55, 50, 57, 50, 57); // 2-4 race music
        midi(81, 52, 59, 52, 59, 53, 60, 53, 60);
        midi(81, 45, 52, 45, 52, 47, 54, 47, 54);
        midi(0, 67, 72, 76, 79);                // 5 won
        midi(0, 67, 63, 60);                    // 6 lost
        midi(0, 60, 60, 72);                    // 7 race start
        midi(0, 84);                            // 8
    }

    // ---- /7: car records ----

    static int carColour(int car, int c) {
        // Hues step 1/7 per car and 0.3 per colour, wrapping at 1. The mask drops the alpha byte.
        return Color.HSBtoRGB((car / 7f + c * 0.3f) % 1, 0.7f, 0.85f) & 0xFFFFFF;
    }

    static void pack7() {
        for (int r = 0; r < 8; r++) {
            u8(r < 7 ? 11 + r : 10); // sprite id (record 7: the sprite-10 vehicle)
            u8(r == 1 || r == 6 ? 1 : 0); // no sprite-9 overlay for the cars whose table has none
            s16(220 - 5 * r); s16(300 - 10 * r);
            for (int g = 0; g < 4; g++) s16(150 + 10 * r + 10 * g); // top speed per level, km/h
            u8(5);
            // Gear tops are fifths of 180 + 10r; record 0 gives 36, 72, 108, 144, 180.
            for (int g = 1; g <= 5; g++) s16((180 + 10 * r) * g / 5); // gear top speeds, km/h
            u8(50); u8(50); u8(10); u8(10); u8(10); u8(120); u8(10); u8(10); u8(20); u8(0); u8(1);
            for (int e = 0; e < 6; e++) u8(0);
            u8(COLOURS);
            for (int c = 0; c < COLOURS; c++) rgb(carColour(r, c));
            u8(0xFF); // no inner sprite
            s16(180 + 10 * r); u8(80 - 3 * r); u8(45); u8(12); s16(150 + 20 * r); s16(1200 + 50 * r);
            // This count of 13 matches the parts 3-15 written by the loop below.
            u8(13);
            for (int part = 3; part < 16; part++) { u8(part); s16(7); }
            entry();
        }
    }
}
