/*
 * Checks RandomUtil's pack reader against a direct parse of each pack resource, which holds an
 * unsigned-short entry count, count+1 big-endian int offsets into the data that follows, then the
 * data. Entry e spans offsets e to e+1. It also checks signed short reads and the per-language
 * text banks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

/** Pack reading: every entry of every pack comes back as the container's offset table delimits it; signed shorts and text banks. */
public class PackTest {
    @Test
    public void entriesAsTheOffsetTableDelimits() throws Exception {
        for (int p = 1; p <= 7; p++) {
            DataInputStream in = new DataInputStream(PackTest.class.getResourceAsStream("/" + p));
            // The table has one more offset than entries, so the last offset is the data length.
            int[] off = new int[in.readUnsignedShort() + 1];
            for (int i = 0; i < off.length; i++) {
                off[i] = in.readInt();
            }
            byte[] data = new byte[off[off.length - 1]];
            in.readFully(data);
            in.close();
            RandomUtil.openPack("/" + p);
            // Going in reverse shows that reads are not tied to sequential order.
            for (int e = off.length - 2; e >= 0; e--) {
                byte[] want = new byte[off[e + 1] - off[e]];
                System.arraycopy(data, off[e], want, 0, want.length);
                assertArrayEquals("pack " + p + " entry " + e, want, RandomUtil.readResource(e));
                if (want.length >= 3) {
                    RandomUtil.seekEntry(e);
                    RandomUtil.skip(1);
                    // The high byte keeps its sign and the low byte is masked, so the bytes FF 00
                    // give -256.
                    assertEquals(want[1] << 8 | want[2] & 255, RandomUtil.readShort());
                }
            }
        }
        RandomUtil.openPack("/1");
        RandomUtil.seekEntry(0);
        RandomUtil.skip(2 * 1024);
        assertEquals("cos 180 degrees", -4096, RandomUtil.readShort());
    }

    @Test
    public void textBankPerLanguage() throws Exception {
        RandomUtil.openPack("/3");
        RandomUtil.loadStrings(1, 4);
        assertArrayEquals("47e".getBytes(), RandomUtil.getText(47));
        assertArrayEquals("399e".getBytes(), RandomUtil.getText(399));
        RandomUtil.loadStrings(2);
        assertArrayEquals("47".getBytes(), RandomUtil.getText(47));
    }
}
