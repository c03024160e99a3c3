/*
 * A plain TCP Connection without login. run connects to host and port once, then loops until stop
 * or until shouldReconnect asks for a new connection. Each round reads the chars that are ready
 * into the parser, calls process and sleeps 10 ms. Waiters on this object are notified after setup
 * and again after the final close.
 */
package app.emu;

import app.storage.SettingsBase;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketConnection extends Connection {

    private final String host;
    private final int port;

    private Socket socket;
    private InputStreamReader reader;
    private OutputStreamWriter writer;

    private char[] receiveBuffer;

    /**
     * Volatile, so a stop call from another thread is seen by the loop.
     */
    private volatile boolean running = false;
    private long lastActivity = System.currentTimeMillis();
    /**
     * Set when open fails; makes shouldReconnect return true once.
     */
    private boolean reconnectPending = false;

    public SocketConnection(String host, int port) {
        super(1023);
        this.host = host;
        this.port = port;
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
    }

    @Override
    public boolean isConnected() {
        if (socket == null) {
            return false;
        }
        return socket.isConnected() && !socket.isClosed();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public synchronized void open() throws IOException {
        super.open();
        socket = new Socket();
        InetSocketAddress sockaddr = new InetSocketAddress(host, port);
        // Connecting waits at most 1 s; no read timeout is set, so reading relies on the ready()
        // check in run.
        socket.connect(sockaddr, 1000);
        reader = new InputStreamReader(socket.getInputStream());
        writer = new OutputStreamWriter(socket.getOutputStream());

        receiveBuffer = new char[1500];
    }

    @Override
    public void run() {
        if (!isConnected()) {
            try {
                open();
            } catch (Exception ex) {
                ex.printStackTrace();
                reconnectPending = true;
            }
        }

        // False when connecting failed, so the loop is skipped and close runs at once.
        running = isConnected();
        lastActivity = System.currentTimeMillis();

        synchronized (this) {
            notifyAll();
        }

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
                // ready() keeps the loop from blocking on a silent peer, so process still runs and
                // queued packets still go out.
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
        return host + ":" + port;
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
        return SettingsBase.getInt("timeout");
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
