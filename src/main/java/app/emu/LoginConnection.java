/*
 * A Connection that must log in to a server before its loop runs. run opens a socket, queues a
 * login packet (command 0xFFC) and registers itself as listener until an answer arrives or
 * server_timeout passes. handlePacket records the outcome, and isConnected stays false until a
 * successful answer. Username and password error flags remain readable after a failed attempt.
 */
package app.emu;

import app.log.Log;
import app.storage.SettingsBase;
import lib.crypto.Hasher;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class LoginConnection extends Connection implements PacketListener {

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String serialNumber;
    private final String name;

    private Socket socket;
    private InputStreamReader reader;
    private OutputStreamWriter writer;

    private char[] receiveBuffer;

    /**
     * Volatile, so a stop call from another thread is seen by the loop.
     */
    private volatile boolean running = false;
    /**
     * Updated on each read; shouldReconnect measures idle time from it.
     */
    private long lastActivity = System.currentTimeMillis();
    /**
     * Set when opening or logging in throws; makes shouldReconnect return true once.
     */
    private boolean reconnectPending = false;
    private long loginDeadline;

    /**
     * Set by handlePacket; isConnected needs both, and close clears them.
     */
    private boolean responseReceived;
    private boolean loginSuccessful;

    private boolean usernameError = false;
    private boolean passwordError = false;

    public LoginConnection(String host, int port, String username, String password, String serialNumber, String name) {
        super(1023);
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.serialNumber = serialNumber;
        this.name = name;
    }

    /**
     * Clears the error flags on every call, then reads the answer from the low hex digit of each
     * of the first three data bytes (chars 1, 3 and 5). Returns true for every 0xFFC packet of at
     * least 6 chars, so handleIncoming sends no 132 reply.
     */
    @Override
    public boolean handlePacket(Connection connection, Packet packet) {
        usernameError = false;
        passwordError = false;

        if (packet.command != 0xFFC) {
            return false;
        }

        if (packet.data == null || packet.data.length < 6) {
            return false;
        }

        // '0' in the first byte flags the username and in the second the password; the third byte
        // gives '1' for success or '2' for failure, and any other value leaves the login result as
        // it was.
        if (packet.data[1] == '0') {
            Log.log("Username not correct.", Log.LEVEL_WARN);
            responseReceived = true;
            loginSuccessful = false;
            usernameError = true;
        }
        if (packet.data[3] == '0') {
            Log.log("Password not correct.", Log.LEVEL_WARN);
            responseReceived = true;
            loginSuccessful = false;
            passwordError = true;
        }

        if (packet.data[5] == '1') {
            responseReceived = true;
            loginSuccessful = true;
        } else if (packet.data[5] == '2') {
            responseReceived = true;
            loginSuccessful = false;
        }
        return true;
    }

    @Override
    protected void sendBytes(char[] buffer, int length) throws IOException {
        writer.write(buffer, 0, length);
        writer.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        super.close();
        if (socket != null) {
            socket.close();
        }
        socket = null;
        reader = null;
        writer = null;
        receiveBuffer = null;
        responseReceived = false;
        loginSuccessful = false;
    }

    @Override
    public boolean isConnected() {
        if (socket == null) {
            return false;
        }
        return responseReceived && loginSuccessful && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public boolean isPasswordError() {
        return passwordError;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isUsernameError() {
        return usernameError;
    }

    @Override
    public synchronized void open() throws IOException {
        super.open();
        Log.log("Connect to server on address " + host + ":" + port, Log.LEVEL_INFO);
        socket = new Socket();
        // Reads wait at most 1 s, and connecting gives up after 1 s.
        socket.setSoTimeout(1000);
        InetSocketAddress sockaddr = new InetSocketAddress(host, port);

        socket.connect(sockaddr, 1000);
        reader = new InputStreamReader(socket.getInputStream());
        writer = new OutputStreamWriter(socket.getOutputStream());

        // The chunk read per poll; appendData copies it into readBuffer.
        receiveBuffer = new char[1500];
    }

    @Override
    public void run() {
        if (!isConnected()) {
            try {
                open();

                // login request: hex-encoded username, hashed password and serial number
                Packet packet = new Packet();
                packet.address = SettingsBase.getInt("server_number");
                packet.command = 0xFFC;
                // Length counts bytes: 20 for the username, 20 for the digest and 10 for the
                // serial, each sent as two hex chars.
                packet.length = 20 + 20 + 10;
                packet.data = new char[40 + 40 + 20];

                // The username fills 40 chars, so at most 20 characters, zero-padded.
                HexUtil.writeHexString(packet.data, 0, username, 40);

                Hasher hasher = new Hasher();

                byte[] b = password.getBytes();
                hasher.update(b, 0, b.length);
                byte[] pass = new byte[20];
                hasher.digest(pass, 0);
                int to = 40;
                // Masking with 0xFF keeps negative bytes to two digits; for example, -1 becomes
                // "FF".
                for (int i = 0; i < pass.length; i++) {
                    int c = pass[i] & 0xFF;
                    HexUtil.writeHex(packet.data, to, c, 2);
                    to += 2;
                }
                HexUtil.writeHexString(packet.data, to, serialNumber, 20);
                loginDeadline = System.currentTimeMillis() + SettingsBase.getInt("server_timeout");
                // The listener is registered before the packet is queued, so the answer always
                // reaches handlePacket.
                addListener(this);
                sendPacket(packet);

                // Polls every 10 ms until handlePacket sees an answer or the deadline passes;
                // process sends the queued login packet and parses the reply.
                while (!responseReceived && System.currentTimeMillis() < loginDeadline) {
                    try {
                        if (reader.ready() && receiveBuffer != null) {
                            int read = reader.read(receiveBuffer, 0, receiveBuffer.length);

                            if (read > 0) {
                                lastActivity = System.currentTimeMillis();
                                appendData(receiveBuffer, read);
                            }
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                        // A null reader, as after close on command 1, ends the wait.
                        break;
                    }
                    try {
                        process();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                removeListener(this);

            } catch (Exception ex) {
                // A failed open or send is logged and flags a reconnect.
                Log.logException(ex);
                reconnectPending = true;
            }
        }

        // False after a failed or refused login, so the loop is skipped and close runs at once.
        running = isConnected();
        lastActivity = System.currentTimeMillis();

        // Wakes threads waiting on this object once login has finished, either way.
        synchronized (this) {
            notifyAll();
        }

        // Each round: leave on reconnect, read what is ready without blocking, process, then sleep
        // 10 ms.
        while (running) {
            try {
                if (shouldReconnect()) {
                    close();
                    running = false;
                    break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                if (reader.ready() && receiveBuffer != null) {
                    int read = reader.read(receiveBuffer, 0, receiveBuffer.length);

                    if (read > 0) {
                        lastActivity = System.currentTimeMillis();
                        appendData(receiveBuffer, read);
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            try {
                process();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        try {
            // The loop always ends in close, and waiters are then notified again.
            close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean shouldReconnect() {
        if (reconnectPending) {
            reconnectPending = false;
            return true;
        }

        if (!isConnected()) {
            return false;
        }
        return (System.currentTimeMillis() - lastActivity) > SettingsBase.getInt("timeout");
    }

    @Override
    public int getTimeout() {
        return SettingsBase.getInt("server_timeout");
    }

    public String getPassword() {
        return password;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getUsername() {
        return username;
    }
}
