/*
 * Speaks a text framing over a character stream. Each frame starts with '@', carries hex header
 * fields and hex data, and ends with an XOR checksum, an end mark ('*' for the last frame, '+'
 * when more follow) and '\r'. Subclasses push received chars in through appendData, provide
 * sendBytes, and call process from their loop; process runs handleIncoming and then
 * sendNextPacket. Incoming frames are assembled into parsedPacket and each continuation is
 * acknowledged. Outgoing packets wait in sendQueue, are cut into segments by buildPacket and go
 * out one at a time, with replyQueue always served first. The buffers exist only between open and
 * close.
 */
package app.emu;

import app.log.Log;
import app.storage.RingBuffer;
import app.storage.SettingsBase;
import app.ui.widget.ItemInfo;

import java.io.IOException;
import java.util.Vector;

public abstract class Connection implements Runnable {

    /**
     * Written as the source of packets from sendPacket and queueResponse; parsePacket also accepts
     * frames addressed to it.
     */
    protected final int ownAddress;

    /**
     * Size of the read and write buffers made by open, and the step by which appendData grows the
     * read buffer.
     */
    protected int bufferSize;

    /**
     * Acknowledgements and error replies; sendNextPacket sends these before anything from
     * sendQueue.
     */
    private final RingBuffer<Packet> replyQueue;
    private final RingBuffer<Packet> sendQueue;

    /**
     * Count of valid chars at the front of readBuffer; writeLength does the same for writeBuffer,
     * which buildPacket fills with one frame.
     */
    private int readLength;
    private int writeLength;

    private char[] readBuffer;
    private char[] writeBuffer;

    /**
     * parsedPacket is the incoming packet being assembled, kept across '+' frames; currentPacket
     * is the outgoing packet whose segments are being sent, or null.
     */
    private Packet parsedPacket;
    private Packet currentPacket;

    /**
     * When set, only frames from its number, the server number or source 0x7F are accepted, and it
     * decides which commands use the 4-digit length field.
     */
    private ItemInfo filter;
    /**
     * Set after a sendQueue packet goes out and cleared when any frame start arrives; while it is
     * set, no further queued packet is started.
     */
    private boolean awaitingReply = false;

    /**
     * Iteration and changes all lock the vector itself, so dispatch and registration from
     * different threads don't interleave.
     */
    private final Vector<PacketListener> listeners = new Vector<PacketListener>();

    public Connection(int ownAddress) {
        this.ownAddress = ownAddress;
        this.replyQueue = new RingBuffer<Packet>();
        this.sendQueue = new RingBuffer<Packet>();

        bufferSize = 1500;
    }

    public void addListener(PacketListener listener) {
        synchronized (listeners) {
            // A listener already present is not added twice, so it is never called twice for one
            // packet.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void sendPacket(Packet packet) {
        if (packet == null) {
            return;
        }
        // Overwrites any source the caller set.
        packet.source = ownAddress;
        sendQueue.add(packet);
    }

    public void setFilter(ItemInfo item) {
        this.filter = item;
    }

    /**
     * Ignored while closed (readBuffer null). When the data doesn't fit, the buffer grows by
     * bufferSize and the valid chars are copied over. It is synchronized with parsing, so a read
     * thread can't change the buffer mid-parse.
     */
    protected synchronized void appendData(char[] data, int length) {
        if (readBuffer == null) {
            return;
        }

        if (readLength + length > readBuffer.length) {
            char[] newBuffer = new char[readBuffer.length + bufferSize];
            System.arraycopy(readBuffer, 0, newBuffer, 0, readLength);
            readBuffer = newBuffer;
        }

        System.arraycopy(data, 0, readBuffer, readLength, length);
        readLength += length;
    }

    public abstract boolean isConnected();

    public abstract boolean isRunning();

    public synchronized void close() throws IOException {
        readBuffer = null;
        writeBuffer = null;
        reset();
    }

    public boolean isPasswordError() {
        return false;
    }

    public boolean isUsernameError() {
        return false;
    }

    /**
     * Allocates both buffers and clears the wait flag; the queues and parse state are cleared only
     * by reset, which close calls.
     */
    public synchronized void open() throws IOException {
        readBuffer = new char[bufferSize];
        readLength = 0;

        writeBuffer = new char[bufferSize];
        writeLength = 0;

        awaitingReply = false;
    }

    public synchronized void reset() {
        readLength = 0;
        writeLength = 0;
        replyQueue.clear();
        sendQueue.clear();
        currentPacket = null;
        parsedPacket = null;
        awaitingReply = false;
    }

    public void removeListener(PacketListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Builds a header-only packet (length 0) that acknowledges a frame with the given mode and
     * sequence; buildPacket always writes it as a single '*' frame.
     */
    protected void queueResponse(int address, int command, int mode, int sequence) {
        Packet packet = new Packet();
        packet.address = address;
        packet.command = command;
        packet.mode = mode;
        packet.sequence = sequence;
        packet.length = 0;
        packet.data = new char[0];
        packet.source = ownAddress;

        replyQueue.add(packet);
    }

    /**
     * Error reply: the status goes out as two hex chars, i.e. one data byte, with command, mode
     * and sequence 0; source is not set here.
     */
    protected void queueReply(int address, int status) {
        Packet packet = new Packet();
        packet.address = address;
        packet.command = 0;
        packet.mode = 0;
        packet.sequence = 0;
        packet.length = 1;
        packet.data = new char[2];
        HexUtil.writeHex(packet.data, 0, status, 2);
        replyQueue.add(packet);
    }

    /**
     * Discards the frame at the front by keeping the buffer from the next '@' after index 0, or
     * emptying it. A buffer that doesn't start with '@' is emptied outright, since readLength 0
     * stops the search.
     */
    protected void dropToNextPacket() {
        if (readBuffer[0] != '@') {
            readLength = 0;
        }
        int pos = -1;
        for (int i = 1; i < readLength; i++) {
            if (readBuffer[i] == '@') {
                pos = i;
                break;
            }
        }
        if (pos >= 0) {
            System.arraycopy(readBuffer, pos, readBuffer, 0, readLength - pos);
            readLength = readLength - pos;
        } else {
            readLength = 0;
        }
    }

    // positive results are error codes to report back; 0 = last frame, -1 = more frames follow,
    // -2 = unparsable, -3 = rejected, -4 = frame not yet complete
    protected int parsePacket() {
        // A packet kept from an earlier '+' frame is reused, so this frame's data is appended to
        // it.
        if (parsedPacket == null) {
            parsedPacket = new Packet();
        }

        try {
            // After '@' at 0: address 1-3, source 4-6, command 7-9, mode 10, sequence 11-12,
            // length 13-14 (13-16 for special commands), then data. A non-hex field throws
            // NumberFormatException, which ends as -2.
            int pos = 1;
            int addr = HexUtil.parseHexShort(readBuffer, pos, 3);
            pos += 3;

            int source = HexUtil.parseHexShort(readBuffer, pos, 3);
            pos += 3;

            int command = HexUtil.parseHexShort(readBuffer, pos, 3);
            pos += 3;

            // A frame for another address gets 130 unless its command is 2, the address is the
            // server's, or its first data byte (offset 15, right after the 15-char header) reads
            // 0x8C.
            if (command != 2 && addr != ownAddress) {
                int status = HexUtil.parseHexShort(readBuffer, 15, 2);
                if (status != 0x8C && addr != SettingsBase.getInt("server_number")) {
                    return 130;
                }
            }

            // During a multi-frame receive, every frame must carry the same command.
            if (parsedPacket.command > 0 && command != parsedPacket.command) {
                return -3;
            }
            if (filter != null && source != filter.number && source != SettingsBase.getInt("server_number") && source != 0x7F) {
                return -3;
            }
            int mode = HexUtil.parseHexShort(readBuffer, pos, 1);
            pos += 1;
            // Only modes 0, 1, 2 and 5 are valid; any other mode gives 134.
            if (mode != 0 && mode != 1 && mode != 2 && mode != 5) {
                return 134;
            }
            int sequence = HexUtil.parseHexShort(readBuffer, pos, 2);
            pos += 2;

            parsedPacket.address = addr;
            parsedPacket.source = source;
            parsedPacket.command = command;
            parsedPacket.mode = mode;

            // The length field counts bytes, each sent as two hex chars; for example, "03" gives a
            // datalen of 6.
            int datalen;
            if (filter != null && filter.isSpecialFor(command)) {
                datalen = HexUtil.parseHexShort(readBuffer, pos, 4) * 2;
                pos += 4;
            } else {
                datalen = HexUtil.parseHexShort(readBuffer, pos, 2) * 2;
                pos += 2;
            }
            // the checksum, the end mark and '\r' must have arrived too
            if (pos + datalen + 4 > readLength) {
                // For example, a 15-char header with datalen 6 needs 25 chars; until they arrive
                // the frame stays in the buffer untouched.
                return -4;
            }

            parsedPacket.sequence = sequence;
            // Counts data chars over all frames of this packet; each frame makes a new array with
            // the earlier data copied in front.
            parsedPacket.length += datalen;

            try {
                if (parsedPacket.data == null) {
                    parsedPacket.data = new char[parsedPacket.length];
                    System.arraycopy(readBuffer, pos, parsedPacket.data, 0, parsedPacket.length);
                } else {
                    char[] newData = new char[parsedPacket.length];
                    System.arraycopy(parsedPacket.data, 0, newData, 0, parsedPacket.data.length);
                    System.arraycopy(readBuffer, pos, newData, parsedPacket.data.length, datalen);
                    parsedPacket.data = newData;
                }

            } catch (ArrayIndexOutOfBoundsException ex) {
                // A length field that reads past the buffer lands here and the partial packet is
                // dropped.
                parsedPacket = null;
                return -3;
            }

            pos += datalen;

            // After the data come two checksum digits, then the end mark and '\r'; any other
            // ending gives 135.
            char lastByte = readBuffer[pos + 2];
            char crByte = readBuffer[pos + 3];
            if (crByte != '\r' || (lastByte != '*' && lastByte != '+')) {
                return 135;
            }
            int checksum = HexUtil.parseHexShort(readBuffer, pos, 2);
            // XOR of every char from '@' through the last data char; a mismatch gives 1.
            char xor = HexUtil.xorChecksum(readBuffer, 0, pos);

            if ((char) checksum != xor) {
                return 1;
            }

            if (lastByte == '*') {
                return 0;
            } else if (lastByte == '+') {
                return -1;
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        // Reached when a hex field fails to parse.
        return -2;
    }

    /**
     * While a multi-frame receive is open (parsedPacket set) or replies are waiting, only replies
     * go out, one per call. Otherwise one sendQueue packet starts, but only when no earlier one is
     * unfinished and no reply is awaited. The segment sent is the packet's sequence field, and
     * currentPacket is cleared once buildPacket reports the last segment.
     */
    protected synchronized void sendNextPacket() throws IOException {
        if (parsedPacket != null || replyQueue.hasItems()) {
            if (replyQueue.hasItems()) {
                currentPacket = replyQueue.take();
                if (buildPacket(currentPacket.sequence)) {
                    currentPacket = null;
                }
                sendBytes(writeBuffer, writeLength);
            }
        } else if (currentPacket == null && sendQueue.hasItems()) {
            if (!awaitingReply) {
                currentPacket = sendQueue.take();
                if (buildPacket(currentPacket.sequence)) {
                    currentPacket = null;
                }
                sendBytes(writeBuffer, writeLength);
                awaitingReply = true;
            }
        }
    }

    public void process() throws IOException {
        // Incoming comes first, so an acknowledgement queued by parsing goes out in the same call.
        handleIncoming();
        sendNextPacket();
    }

    protected abstract void sendBytes(char[] buffer, int length) throws IOException;

    protected synchronized void handleIncoming() throws IOException {

        // Needs at least 19 chars starting at '@' before any parsing is tried.
        if (!seekPacketStart()) {
            return;
        }

        // Any frame start counts as the awaited answer, which lets sendNextPacket start the next
        // queued packet.
        awaitingReply = false;

        int status = parsePacket();

        // Every result except -4 consumes the frame; a -4 frame stays until later appendData calls
        // complete it.
        if (status > -4) {
            dropToNextPacket();
        }

        // A packet whose source and address are both 0 is not kept, so no reply is queued for it.
        if (parsedPacket.source == 0 && parsedPacket.address == 0) {
            parsedPacket = null;
        }

        // Error codes are sent back to the frame's source, and parsedPacket is cleared at the end.
        if (status > 0) {
            Log.log("Error " + status + " during communication.", Log.LEVEL_ERROR);
            if (parsedPacket != null) {
                queueReply(parsedPacket.source, status);
            }
        } else if (status == -1) {
            // parsedPacket is kept so that the following frames are appended to it
            queueResponse(parsedPacket.source, parsedPacket.command, 2, parsedPacket.sequence + 1);
            return;
        } else if (status == -2 && parsedPacket != null) {
            queueResponse(parsedPacket.source, parsedPacket.command, 1, parsedPacket.sequence);
            return;
        } else if (status == 0) {
            // Command 1 closes the connection.
            if (parsedPacket.command == 1) {
                close();
                return;
            }

            // When no outgoing packet matches, the frame is a request from the peer; mode 1 here
            // just repeats the last frame written.
            if (currentPacket == null || parsedPacket.command != currentPacket.command) {
                currentPacket = null;
                if (parsedPacket.mode == 1) {
                    sendBytes(writeBuffer, writeLength);
                    return;
                }
                // Command 0x64 counts as handled without calling any listener. Because of the
                // short-circuit, the listeners after the first one to return true are skipped.
                boolean wasHandled = parsedPacket.command == 0x64;
                synchronized (listeners) {
                    for (PacketListener listener : listeners) {
                        if (wasHandled || listener.handlePacket(this, parsedPacket)) {
                            wasHandled = true;
                        }
                    }
                }

                // Unhandled requests other than command 0 are answered with 132.
                if (parsedPacket.command != 0 && !wasHandled) {
                    queueReply(parsedPacket.source, 132);
                }
                parsedPacket = null;
                return;
            }

            // The frame answers currentPacket. Mode 1 resends the last frame when the sequences
            // match and otherwise replies 138; mode 2 sends the segment the peer's sequence names;
            // mode 5 ends the exchange.
            switch (parsedPacket.mode) {
                case 0x01:
                    if (parsedPacket.sequence != currentPacket.sequence) {
                        queueReply(parsedPacket.source, 138);
                    } else {
                        sendBytes(writeBuffer, writeLength);
                    }
                    break;
                case 0x02:
                    // For example, the peer acknowledges segment 0 with sequence 1 (see the -1
                    // branch), so segment 1 is built next.
                    if (buildPacket(parsedPacket.sequence)) {
                        currentPacket = null;
                    }
                    sendBytes(writeBuffer, writeLength);
                    break;
                case 0x05:
                    currentPacket = null;
                    break;
                default:
                    break;
            }
        } else {
            // A -3 or -4 result leaves parsedPacket as it is.
            return;
        }
        parsedPacket = null;
    }

    public abstract void stop();

    /**
     * Writes segment 'sequence' of currentPacket into writeBuffer and returns true when it is the
     * last. A segment holds up to 255 bytes (65535 for special commands) starting at byte
     * sequence*max, which is char offset twice that. For example, with length 300, segment 0
     * carries 255 bytes ending '+' and segment 1 the remaining 45 ending '*'.
     */
    private boolean buildPacket(int sequence) {
        int header;
        int maxPacketLen;
        if (filter != null && filter.isSpecialFor(currentPacket.command)) {
            maxPacketLen = 0xFFFF;
            header = 17;
        } else {
            maxPacketLen = 0xFF;
            header = 15;
        }

        int begin = sequence * maxPacketLen;
        int end = begin + maxPacketLen;
        int mode;
        if (end > currentPacket.length) {
            end = currentPacket.length;
            mode = 0x2A;
            maxPacketLen = end - begin;
        } else {
            mode = 0x2B;
        }

        // A header-only packet sent with a sequence above 0 ends up negative here. For example,
        // sequence 3 gives begin 765, end 0 and size -765, and clamping yields an empty frame.
        if (maxPacketLen < 0) {
            maxPacketLen = 0;
        }
        // Only special segments outgrow the buffer from open: 15 + 4 + 510 = 529 chars fits within
        // 1500.
        if (writeBuffer == null || writeBuffer.length < (header + 4) + maxPacketLen * 2) {
            writeBuffer = new char[header + 4 + maxPacketLen * 2];
        }
        writeLength = 0;

        writeBuffer[writeLength++] = '@';

        HexUtil.writeHex(writeBuffer, writeLength, currentPacket.address, 3);
        writeLength += 3;
        HexUtil.writeHex(writeBuffer, writeLength, currentPacket.source, 3);
        writeLength += 3;
        HexUtil.writeHex(writeBuffer, writeLength, currentPacket.command, 3);
        writeLength += 3;
        // The mode digit is 0 for the first segment and 2 for later ones.
        if (sequence == 0) {
            writeBuffer[writeLength++] = HexUtil.toHexDigit(0);
        } else {
            writeBuffer[writeLength++] = HexUtil.toHexDigit(2);
        }
        HexUtil.writeHex(writeBuffer, writeLength, sequence, 2);
        writeLength += 2;
        if (header == 17) {
            HexUtil.writeHex(writeBuffer, writeLength, maxPacketLen, 4);
            writeLength += 4;
        } else {
            HexUtil.writeHex(writeBuffer, writeLength, maxPacketLen, 2);
            writeLength += 2;
        }

        for (int i = begin * 2; i < begin * 2 + maxPacketLen * 2; i++) {
            writeBuffer[writeLength++] = currentPacket.data[i];
        }

        // Covers '@' through the data, matching the check in parsePacket.
        char checksum = HexUtil.xorChecksum(writeBuffer, 0, writeLength);
        HexUtil.writeHex(writeBuffer, writeLength, checksum, 2);
        writeLength += 2;

        // 0x2A is '*' (last segment) and 0x2B is '+'.
        writeBuffer[writeLength++] = (char) mode;
        writeBuffer[writeLength++] = '\r';

        return mode == 0x2A;
    }

    private boolean seekPacketStart() {
        // 19 chars is a 15-char header plus the checksum, end mark and '\r' of an empty frame.
        // Everything before the first '@' is dropped, and the buffer is emptied when no '@' is
        // found.
        if (readLength < 19) {
            return false;
        }

        int pos = -1;
        for (int i = 0; i < readLength; i++) {
            if (readBuffer[i] == '@') {
                pos = i;
                break;
            }
        }
        if (pos < 0) {
            readLength = 0;
            return false;
        }

        if (pos > 0) {
            readLength = readLength - pos;
            System.arraycopy(readBuffer, pos, readBuffer, 0, readLength);
        }
        return true;
    }

    public abstract boolean shouldReconnect();

    public abstract int getTimeout();
}
