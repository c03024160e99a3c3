/*
 * Drives Connection's frame handling with hand-built text. WireConnection feeds characters in
 * through appendData, runs process, and records both the packets delivered and the text sent back.
 * frame builds a module frame with its header, XOR checksum and end mark, so each test can break
 * one part and check what is delivered and what is answered.
 */
package app.emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The frame rules of Connection and HexUtil: checksum, address, frames that continue. */
public class ConnectionFramingTest {

    /** A connection whose wire is a string: frames go in through appendData, out into sent. */
    private static class WireConnection extends Connection {
        final StringBuilder sent = new StringBuilder();
        final List<Packet> received = new ArrayList<Packet>();

        WireConnection() throws Exception {
            // 0x3FF is the address this connection takes as its own: frames to it are delivered,
            // while frames to 0x123 are not.
            super(0x3FF);
            open();
            addListener((connection, packet) -> received.add(packet));
        }

        void receive(String frames) throws Exception {
            appendData(frames.toCharArray(), frames.length());
            // process runs five times so that the frames and replies queued by one append are
            // worked through before the test checks.
            for (int i = 0; i < 5; i++) {
                process();
            }
        }

        @Override
        protected void sendBytes(char[] buffer, int length) {
            sent.append(buffer, 0, length);
        }

        @Override public boolean isConnected() { return true; }
        @Override public boolean isRunning() { return true; }
        @Override public void run() { }
        @Override public void stop() { }
        @Override public boolean shouldReconnect() { return false; }
        @Override public int getTimeout() { return 0; }
    }

    /** A frame as the module writes it, its checksum worked out here. */
    private static String frame(int address, int source, int command, int sequence, String data, char end) {
        // For frame(0x3FF, 5, 0x05D, 0, "", '*') the head is @3FF00505D00000, 15 characters long:
        // sequence 0 writes 0 in the mode place, any other sequence writes 2, and the length is
        // the number of data characters over two.
        String head = String.format("@%03X%03X%03X%s%02X%02X", address, source, command, sequence == 0 ? "0" : "2", sequence, data.length() / 2) + data;
        // The checksum is the XOR of every head character, written as two hex digits before the
        // end mark and the carriage return.
        int xor = 0;
        for (char c : head.toCharArray()) {
            xor ^= c;
        }
        return head + String.format("%02X", xor) + end + "\r";
    }

    @Test
    public void deliversWholeFramesAndRejectsBadChecksumsAndOtherAddresses() throws Exception {
        WireConnection wire = new WireConnection();
        wire.receive(frame(0x3FF, 5, 0x002, 0, "0101020000010000", '*'));
        assertEquals(1, wire.received.size());
        assertEquals(5, wire.received.get(0).source);
        assertEquals("0101020000010000", new String(wire.received.get(0).data));

        String good = frame(0x3FF, 5, 0x05D, 0, "", '*');
        // Index 15 is the first checksum digit, so changing it leaves the head intact but makes
        // the checksum wrong.
        wire.receive(good.substring(0, 15) + (good.charAt(15) == '0' ? '1' : '0') + good.substring(16));
        assertEquals("a checksum error is not delivered", 1, wire.received.size());
        // The expected reply goes to address 005 with command 000, sequence 00 and one data byte,
        // 01.
        assertTrue("the sender is told of the checksum error: " + wire.sent,
                wire.sent.toString().matches("@005...0000000101..\\*\r"));

        wire.receive(frame(0x123, 5, 0x05D, 0, "", '*'));
        assertEquals("a frame for another address is not delivered", 1, wire.received.size());
        // From a foreign address, only the command 0 status is taken.
        wire.receive(frame(0x123, 5, 0x000, 0, "8C", '*'));
        assertEquals("max connections is taken from any address", 2, wire.received.size());
    }

    @Test
    public void joinsFramesThatContinueAndAsksForEachNextPart() throws Exception {
        WireConnection wire = new WireConnection();
        wire.receive(frame(0x3FF, 3, 0x060, 0, "00AB", '+'));
        assertEquals(0, wire.received.size());
        // The request for the next part goes back to source 3 from 0x3FF, with the same command,
        // sequence 1 and no data.
        assertEquals(frame(0x003, 0x3FF, 0x060, 1, "", '*'), wire.sent.toString());

        wire.receive(frame(0x3FF, 3, 0x060, 1, "CD", '*'));
        assertEquals(1, wire.received.size());
        // The parts are joined in order into one packet.
        assertEquals("00ABCD", new String(wire.received.get(0).data));
    }

    @Test
    public void framesThatArriveInPiecesOrUnreadableAreHandledAndLaterFramesStillCome() throws Exception {
        WireConnection wire = new WireConnection();
        String find = frame(0x3FF, 5, 0x002, 0, "0101020000010000", '*');
        // The last four characters are the two checksum digits, the end mark and the carriage
        // return.
        wire.receive(find.substring(0, find.length() - 4));
        wire.receive(find.substring(find.length() - 4));
        assertEquals("a frame whose trailer comes later is delivered whole", 1, wire.received.size());

        // The address place holds non-hex characters.
        wire.receive("@ZZZ3FF05D00000000*\r");
        wire.receive(frame(0x3FF, 5, 0x05D, 0, "", '*'));
        assertEquals("an unreadable header is dropped and the next frame delivered", 2, wire.received.size());
    }

    @Test
    public void aLongPacketIsSentInPartsAndFramesAfterItAreDelivered() throws Exception {
        WireConnection wire = new WireConnection();
        Packet screen = new Packet();
        screen.address = 3;
        screen.command = 0x060;
        // 256 bytes go out in parts; receiving nothing still runs process, after which the first
        // part has been sent ending with +.
        screen.length = 256;
        screen.data = new char[512];
        java.util.Arrays.fill(screen.data, 'A');
        wire.sendPacket(screen);
        wire.receive("");
        assertTrue(wire.sent.toString().endsWith("+\r"));

        wire.sent.setLength(0);
        wire.receive(frame(0x3FF, 3, 0x060, 1, "", '*'));
        // The final part carries sequence 01 and a single byte, AA, so the first part held the
        // other 255.
        assertTrue("the last part follows the peer's request: " + wire.sent, wire.sent.toString().startsWith("@0033FF060201" + "01AA"));
        wire.receive(frame(0x3FF, 3, 0x05D, 0, "", '*'));
        assertEquals(1, wire.received.size());
    }

    @Test
    public void hexTextRules() {
        char[] name = new char[10];
        HexUtil.writeHexString(name, 0, "ab", 10);
        // The name is padded with 0 up to the full 10 characters.
        assertEquals("6162000000", new String(name));
        char[] number = new char[3];
        HexUtil.writeHex(number, 0, 0x7F, 3);
        assertEquals("07F", new String(number));
        assertEquals(0x8C, HexUtil.parseHexShort("8C".toCharArray(), 0, 2));
        assertEquals('@' ^ '1', HexUtil.xorChecksum("@1".toCharArray(), 0, 2));
    }
}
