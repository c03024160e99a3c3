/*
 * STAND-IN, not part of the app: a module (the device side) and the relay server in one small TCP
 * server on this machine, for running and testing the app here, where no real module or relay
 * can be had. It speaks the wire protocol of the app's Connection class (hex text frames
 * "@ AAA SSS CCC M QQ LL data XX T \r"), answers find requests with its configured computers,
 * takes keys and draws each computer's screen with the last key it received.
 *
 * Run:  java stubs/standin/ModuleStandIn.java [--port 5843] [--pin 1234]
 *           [--outcome normal|max|blocked|silent|drop|max-frames] [--relay user:password:serial]
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleStandIn implements Closeable {

    static final int APP = 0x3FF, MODULE = 0x07F;
    static final int STATUS = 0x000, FIND = 0x002, KEY = 0x05D, SCREEN = 0x060, FULL_SCREEN = 0x05C, LOGIN = 0xFFC;

    /** One computer behind the module; the fields are the bytes of its find answer. */
    public static class Computer {
        public final int number, sort, type, computer, revision;
        int lastKey = -1;

        public Computer(int number, int computer, int sort, int type, int revision) {
            this.number = number;
            this.computer = computer;
            this.sort = sort;
            this.type = type;
            this.revision = revision;
        }

        int width() {
            return computer == 1 || computer == 11 ? 122 : computer == 15 ? 128 : 240;
        }

        int height() {
            return computer == 1 || computer == 11 ? 32 : computer == 15 ? 64 : 128;
        }
    }

    public final List<Computer> computers = new ArrayList<Computer>();
    /** The PIN the module asks for, or null. */
    public volatile String pin;
    /** normal, max (0x8C to find), blocked (0x8B), silent, drop (after the first computer), max-frames. */
    public volatile String outcome = "normal";
    /** Relay login; null username: no relay. */
    public volatile String username, password, serial;

    private final ServerSocket server;
    private final List<Socket> sessions = new ArrayList<Socket>();

    public ModuleStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "module stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Sirius, Taurus, two Orions (the second without 0x060), a room (type 100) and type 102. */
    public ModuleStandIn withDefaultComputers() {
        computers.add(new Computer(1, 1, 16, 1, 1));
        computers.add(new Computer(2, 15, 58, 1, 1));
        computers.add(new Computer(3, 2, 1, 1, 1));
        computers.add(new Computer(4, 12, 1, 1, 0));
        computers.add(new Computer(5, 17, 100, 100, 1));
        computers.add(new Computer(6, 2, 1, 102, 1));
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The last key code computer number received, or -1. */
    public synchronized int lastKey(int number) {
        return find(number).lastKey;
    }

    /** What computer number shows now: [row][column], true where the pixel is dark. */
    public synchronized boolean[][] screen(int number) {
        Computer c = find(number);
        boolean[][] ink = new boolean[c.height()][c.width()];
        for (int x = 0; x < c.width(); x++) {
            ink[0][x] = ink[c.height() - 1][x] = true;
        }
        for (int y = 0; y < c.height(); y++) {
            ink[y][0] = ink[y][c.width() - 1] = true;
        }
        if (c.lastKey >= 0) {
            String text = Integer.toString(c.lastKey);
            int scale = c.height() / 16;
            for (int i = 0; i < text.length(); i++) {
                String glyph = DIGITS[text.charAt(i) - '0'];
                for (int g = 0; g < 15; g++) {
                    if (glyph.charAt(g) == '#') {
                        for (int dy = 0; dy < scale; dy++) {
                            for (int dx = 0; dx < scale; dx++) {
                                ink[3 + (g / 3) * scale + dy][3 + (i * 4 + g % 3) * scale + dx] = true;
                            }
                        }
                    }
                }
            }
        }
        return ink;
    }

    private static final String[] DIGITS = { "####.##.##.####", "..#..#..#..#..#", "###..#####..###", "###..####..####",
            "#.##.####..#..#", "####..###..####", "####..####.####", "###..#..#..#..#", "####.#####.####", "####.####..####" };

    private Computer find(int number) {
        for (Computer c : computers) {
            if (c.number == number) {
                return c;
            }
        }
        return null;
    }

    /** Stops listening and drops every open session. */
    @Override
    public void close() throws IOException {
        server.close();
        synchronized (sessions) {
            for (Socket socket : sessions) {
                socket.close();
            }
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                synchronized (sessions) {
                    sessions.add(socket);
                }
                new Thread(() -> new Session(socket).run(), "stand-in session").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One app connection. */
    private class Session {
        private final Socket socket;
        private OutputStream out;
        private final Map<Integer, byte[]> lastFrames = new HashMap<Integer, byte[]>();
        // a frame answer that goes out in parts of at most 255 bytes
        private String pending;
        private int pendingSource, pendingCommand;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                InputStream in = s.getInputStream();
                out = s.getOutputStream();
                StringBuilder frame = new StringBuilder();
                int c;
                while ((c = in.read()) >= 0) {
                    if (c == '@') {
                        frame.setLength(0);
                    }
                    frame.append((char) c);
                    if (c == '\r' && frame.charAt(0) == '@' && !handle(frame.toString())) {
                        return;
                    }
                }
            } catch (IOException e) {
                // the app closed the connection
            }
        }

        /** @return false to drop the connection. */
        boolean handle(String f) throws IOException {
            int address = hex(f, 1, 3), command = hex(f, 7, 3), mode = hex(f, 10, 1), sequence = hex(f, 11, 2);
            Computer target = find(address);
            int lengthDigits = special(target, command) ? 4 : 2;
            int length = hex(f, 13, lengthDigits);
            int dataStart = 13 + lengthDigits, end = dataStart + length * 2;
            String data = f.substring(dataStart, end);
            if (f.length() != end + 4 || hex(f, end, 2) != xor(f.substring(0, end))) {
                status(APP, address, 0x01);
                return true;
            }
            if ("silent".equals(outcome)) {
                return true;
            }
            if (mode == 2 && sequence > 0 && pending != null && command == pendingCommand) {
                sendPart(sequence);
                return true;
            }
            if (command == LOGIN) {
                return login(address, data);
            }
            switch (command) {
                case FIND:
                    return findComputers(data);
                case KEY:
                    synchronized (ModuleStandIn.this) {
                        target.lastKey = hex(data, 0, 2);
                    }
                    send(APP, address, KEY, "");
                    return true;
                case SCREEN:
                case FULL_SCREEN:
                    screenAnswer(target, command, command == SCREEN && hex(data, 0, 2) == 1);
                    return true;
                default:
                    status(APP, address, STATUS == command ? 0x00 : 0x84);
                    return true;
            }
        }

        boolean login(int address, String data) throws IOException {
            boolean userKnown = text(data.substring(0, 40)).equals(username);
            boolean passwordRight = userKnown && data.substring(40, 80).equals(sha1(password));
            boolean loggedIn = passwordRight && text(data.substring(80, 100)).equals(serial);
            send(APP, address, LOGIN, (userKnown ? "01" : "00") + (passwordRight ? "01" : "00") + (loggedIn ? "01" : "02"));
            return true;
        }

        boolean findComputers(String data) throws IOException {
            if ("max".equals(outcome)) {
                status(APP, MODULE, 0x8C);
            } else if ("blocked".equals(outcome)) {
                status(APP, MODULE, 0x8B);
            } else if (pin != null && !text(data).equals(pin)) {
                status(APP, MODULE, 0x8D);
            } else {
                for (Computer c : computers) {
                    send(APP, c.number, FIND, String.format("%02X%02X%02X%02X%02X%02X%02X%02X",
                            c.sort, c.type, c.computer, 0, 0, c.revision, 0, 0));
                    if ("drop".equals(outcome)) {
                        return false;
                    }
                }
                status(APP, MODULE, 0x00);
            }
            return true;
        }

        void screenAnswer(Computer c, int command, boolean full) throws IOException {
            if ("max-frames".equals(outcome)) {
                status(APP, c.number, 0x8C);
                return;
            }
            if (command == SCREEN && c.revision == 0) {
                status(APP, c.number, 0x84);
                return;
            }
            StringBuilder data = new StringBuilder();
            if (c.computer == 1 || c.computer == 11) {
                for (byte b : rawColumns(screen(c.number))) {
                    data.append(String.format("%02X", b & 0xFF));
                }
            } else {
                byte[] now = rows(c, screen(c.number));
                byte[] before = command == SCREEN && !full ? lastFrames.get(c.number) : null;
                if (command == SCREEN) {
                    data.append(before == null ? "00" : "01");
                }
                encode(data, now, before);
                lastFrames.put(c.number, now);
            }
            pending = data.toString();
            pendingSource = c.number;
            pendingCommand = command;
            sendPart(0);
        }

        void sendPart(int sequence) throws IOException {
            int begin = sequence * 510, stop = Math.min(pending.length(), begin + 510);
            boolean last = stop == pending.length();
            sendFrame(APP, pendingSource, pendingCommand, sequence, pending.substring(begin, stop), last,
                    special(find(pendingSource), pendingCommand));
            if (last) {
                pending = null;
            }
        }

        void status(int address, int source, int code) throws IOException {
            send(address, source, STATUS, String.format("%02X", code));
        }

        void send(int address, int source, int command, String data) throws IOException {
            sendFrame(address, source, command, 0, data, true, false);
        }

        void sendFrame(int address, int source, int command, int sequence, String data, boolean last, boolean special)
                throws IOException {
            String head = String.format("@%03X%03X%03X%s%02X", address, source, command, sequence == 0 ? "0" : "2", sequence)
                    + String.format(special ? "%04X" : "%02X", data.length() / 2) + data;
            String frame = head + String.format("%02X", xor(head)) + (last ? '*' : '+') + '\r';
            out.write(frame.getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    /** 488 bytes, column by column, 8 rows a byte, low bit first, 1 dark. */
    static byte[] rawColumns(boolean[][] ink) {
        int height = ink.length, width = ink[0].length;
        byte[] bytes = new byte[width * height / 8];
        for (int k = 0; k < width * height; k++) {
            if (ink[k % height][k / height]) {
                bytes[k / 8] |= 1 << (k % 8);
            }
        }
        return bytes;
    }

    /**
     * The screen as the bytes Display reads, from the last pixel backwards, high bit first: for
     * computer 15 rows are mirrored and 1 is light; otherwise 1 is dark.
     */
    static byte[] rows(Computer c, boolean[][] ink) {
        int width = c.width(), count = width * c.height();
        byte[] bytes = new byte[count / 8];
        for (int k = 0; k < count; k++) {
            int index = count - 1 - k, row = index / width;
            boolean bit = c.computer == 15 ? !ink[row][width - 1 - index % width] : ink[row][index % width];
            if (bit) {
                bytes[k / 8] |= 0x80 >> (k % 8);
            }
        }
        return bytes;
    }

    /**
     * Full frame (before == null): runs of 0x00 or 0xFF as the byte and a count. Delta: unchanged
     * runs as 0x00 and a count, a changed 0x00 as 0x00 0x00.
     */
    static void encode(StringBuilder data, byte[] now, byte[] before) {
        for (int k = 0; k < now.length; ) {
            int run = 1;
            if (before == null && (now[k] == 0 || now[k] == (byte) 0xFF)) {
                while (k + run < now.length && now[k + run] == now[k] && run < 255) {
                    run++;
                }
                data.append(String.format("%02X%02X", now[k] & 0xFF, run));
            } else if (before != null && now[k] == before[k]) {
                while (k + run < now.length && now[k + run] == before[k + run] && run < 255) {
                    run++;
                }
                data.append(String.format("00%02X", run));
            } else {
                data.append(before != null && now[k] == 0 ? "0000" : String.format("%02X", now[k] & 0xFF));
            }
            k += run;
        }
    }

    static boolean special(Computer c, int command) {
        return c != null && c.sort == 13 && c.revision >= 2 && command == SCREEN;
    }

    static int hex(String s, int offset, int length) {
        return Integer.parseInt(s.substring(offset, offset + length), 16);
    }

    static int xor(String s) {
        int x = 0;
        for (int i = 0; i < s.length(); i++) {
            x ^= s.charAt(i);
        }
        return x;
    }

    /** Hex text back to characters, up to the first 00. */
    static String text(String hexText) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i + 1 < hexText.length(); i += 2) {
            int c = hex(hexText, i, 2);
            if (c == 0) {
                break;
            }
            s.append((char) c);
        }
        return s.toString();
    }

    static String sha1(String text) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes())) {
                s.append(String.format("%02X", b & 0xFF));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        ModuleStandIn standIn = new ModuleStandIn(Integer.parseInt(options.getOrDefault("--port", "5843"))).withDefaultComputers();
        standIn.pin = options.get("--pin");
        standIn.outcome = options.getOrDefault("--outcome", "normal");
        if (options.containsKey("--relay")) {
            List<String> login = Arrays.asList(options.get("--relay").split(":", 3));
            standIn.username = login.get(0);
            standIn.password = login.get(1);
            standIn.serial = login.get(2);
        }
        System.out.println("Module stand-in listening on 127.0.0.1:" + standIn.port());
        Thread.currentThread().join();
    }
}
