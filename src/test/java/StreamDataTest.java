/*
 * Tests BogorsCastle.readEntry on hand-built byte streams, and tests the index over the handset's
 * packed resources after startup. The read helper casts ints to bytes and parses them as one
 * entry.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class StreamDataTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Handset.start();
    }

    /**
     * Taking ints lets tests write values above 127, so 255 becomes -1.
     */
    static Object read(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return BogorsCastle.readEntry(new ByteArrayInputStream(data));
    }

    @Test
    public void readEntryGivesOneTwoOrThreeDimensions() {
        // The layout is a two-byte dimension count, a two-byte length per dimension, then the
        // data. Here 0,1 gives one dimension, and 0,2 gives length 2, so the data 7,255 becomes
        // {7,-1}.
        assertArrayEquals(new byte[] {7, -1}, (byte[]) read(0, 1, 0, 2, 7, 255));
        byte[][] rows = (byte[][]) read(0, 2, 0, 2, 0, 3, 1, 2, 3, 4, 5, 6);
        assertArrayEquals(new byte[] {4, 5, 6}, rows[1]);
        // Dimensions 2x1x2 take four data bytes, so cube[1][0] holds the third and fourth bytes,
        // 10 and 11.
        byte[][][] cube = (byte[][][]) read(0, 3, 0, 2, 0, 1, 0, 2, 8, 9, 10, 11);
        assertEquals(2, cube.length);
        assertArrayEquals(new byte[] {10, 11}, cube[1][0]);
    }

    @Test
    public void theIndexFindsEachEntryOfStreamDat() {
        assertEquals(1, BogorsCastle.levelCount);
        assertArrayEquals(new byte[] {9, 9, 5}, (byte[]) BogorsCastle.loadResource("level_dimension4"));
        assertEquals(60, BogorsCastle.glyphOffsets[10]);
        try {
            // A name that is not indexed raises NullPointerException here instead of returning
            // null.
            BogorsCastle.loadResource("level_dimension5");
            fail("a name that is not indexed");
        } catch (NullPointerException expected) {
        }
    }

    @Test(expected = RuntimeException.class)
    public void aStreamThatEndsInsideAnEntryThrows() {
        // The entry declares length 5, but only two data bytes follow.
        read(0, 1, 0, 5, 1, 2);
    }
}
