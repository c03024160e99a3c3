/*
 * Feeds Display hex text for three kinds of display and compares the resulting pixels. pixels
 * turns a run of pixels into # for black, . for white and ? for anything else, so each expected
 * string reads left to right.
 */
package app.ui.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Display's frame decoding, from hand-made bytes. */
public class DisplayTest {
    private static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;

    private static String pixels(Display display, int from, int count) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            s.append(display.getPixels()[i] == BLACK ? '#' : display.getPixels()[i] == WHITE ? '.' : '?');
        }
        return s.toString();
    }

    @Test
    public void orionFramesFillFromTheLastPixelWithSetBitsDarkAndDeltasSkip() {
        Display display = new Display(2);
        // last is one past the final pixel read here, so last - 32 reads the final 32.
        int last = 240 * 128;
        // full: 16 dark by escape, 8 light by escape, then 0x81
        display.loadScreen("00FF02000181".toCharArray(), 96);
        assertEquals("#......#" + "........" + "################", pixels(display, last - 32, 32));
        // delta: skip 8, 0x00 0x00 gives 8 light, 0xFF is an ordinary byte
        display.loadScreen("0100010000FF".toCharArray(), 96);
        assertEquals("#......#" + "########" + "........" + "########", pixels(display, last - 32, 32));
        // command 92 has no mode byte: the data is a full frame
        display.loadScreen("0001".toCharArray(), 92);
        assertEquals("........", pixels(display, last - 8, 8));
    }

    @Test
    public void cygnusRowsAreMirroredWithSetBitsLight() {
        Display display = new Display(15);
        display.loadScreen("00C0".toCharArray(), 96);
        // lastRow indexes the start of row 63, in rows of 128 pixels.
        int lastRow = 63 * 128;
        assertEquals("..######", pixels(display, lastRow, 8));
    }

    @Test
    public void siriusFramesGoColumnByColumnLowBitFirst() {
        Display display = new Display(1);
        StringBuilder data = new StringBuilder("0102");
        // 976 hex characters make 488 bytes; every byte after the first two is zero.
        while (data.length() < 976) {
            data.append("00");
        }
        display.loadScreen(data.toString().toCharArray(), 96);
        assertEquals(BLACK, display.getPixels()[0]);
        // Index 122 is row 1 of column 0, which is bit 1 of the first byte, 0x01; that bit is
        // clear, so the pixel is white.
        assertEquals(WHITE, display.getPixels()[122]);
        // the second byte starts at row 8 of column 0; its bit 1 is row 9
        assertEquals(BLACK, display.getPixels()[9 * 122]);
    }
}
