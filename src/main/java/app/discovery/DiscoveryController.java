/*
 * Keeps one list of groups and one set of listeners, shared by callers, search threads and the
 * monitor, so every loop runs over a toArray snapshot. Each discover call adds a group and starts
 * a thread. That thread starts the connection if needed, registers a Finder and sends the find
 * request. It then turns each status byte Finder hands over into the group's final status, asking
 * the callback for a PIN when the module wants one. Finder adds a machine per answer and fires
 * onChanged; the search thread fires it again and calls onGroupDone, and start must run before
 * discover because it sets the instance and the factory.
 */
package app.discovery;

import java.util.Vector;

import app.emu.Connection;
import app.emu.HexUtil;
import app.emu.Packet;
import app.emu.PacketListener;
import app.storage.SettingsBase;
import app.ui.widget.ItemInfo;
import app.ui.widget.Machine;

/**
 * Finds the computers behind a module, one group per connection, and watches the running machines:
 * a monitor thread raises ComputerEvent 1 for a machine waiting to reconnect and 2 for one left
 * inactive longer than client_inactive_time.
 */
public class DiscoveryController implements Runnable {

    private static final int MODULE_ADDRESS = 0x7F;
    /**
     * Used both for the request and to recognise each computer's answer; status answers arrive as
     * command 0 instead.
     */
    private static final int FIND_COMMAND = 0x002;

    /**
     * Created once and kept across stop; each start only swaps the factory.
     */
    private static DiscoveryController instance;
    /**
     * Volatile because run compares it with its own thread on every pass: once stop clears it, the
     * old monitor leaves its loop even if the interrupt was missed.
     */
    private static volatile Thread monitor;

    private ConnectionFactory factory;
    private final Vector<ComputerGroup> groups = new Vector<ComputerGroup>();
    private final Vector<ComputerListener> listeners = new Vector<ComputerListener>();

    /** Keeps the one instance, with the factory it connects through, and runs the monitor. */
    public static synchronized void start(ConnectionFactory factory) {
        // Calling start twice keeps the groups and starts no second monitor; later discover calls
        // use the newer factory.
        if (instance == null) {
            instance = new DiscoveryController();
        }
        instance.factory = factory;
        if (monitor == null) {
            monitor = new Thread(instance, "discovery monitor");
            monitor.setDaemon(true);
            monitor.start();
        }
    }

    /** Ends the monitor; the groups and their connections stay. */
    public static synchronized void stop() {
        if (monitor != null) {
            monitor.interrupt();
            monitor = null;
        }
    }

    public static DiscoveryController getInstance() {
        return instance;
    }

    public void addListener(ComputerListener listener) {
        // A listener added twice is kept once, so it is never notified twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ComputerListener listener) {
        listeners.remove(listener);
    }

    public Vector<ComputerGroup> getGroups() {
        return groups;
    }

    /** Halts every machine, closes the connections and drops the groups. */
    public void reset() {
        // Snapshots keep these loops from failing when search threads or listeners change the
        // vectors at the same time.
        for (ComputerGroup group : groups.toArray(new ComputerGroup[0])) {
            for (Machine machine : group.getComputers().toArray(new Machine[0])) {
                // Only machines whose connection still runs are halted; the group's connection is
                // stopped either way.
                if (machine.getConnection().isRunning()) {
                    machine.halt();
                }
            }
            group.getConnection().stop();
        }
        groups.clear();
        fireChanged();
    }

    /** Searches the module at address and port. */
    public void discover(String address, int port, DiscoverCallback callback) {
        // factory is set only by start, so start must have been called first.
        begin(factory.connect(address, port), callback);
    }

    /** Logs in to the relay server and searches the module of that serial number. */
    public void discover(String username, String password, String serial, String name, DiscoverCallback callback) {
        begin(factory.connect(username, password, serial, name), callback);
    }

    /** Searches again every group whose connection was lost; true when one was started. */
    public boolean refresh(DiscoverCallback callback) {
        // Only status 6, connection lost, is searched again; groups that timed out or were refused
        // keep their status.
        boolean started = false;
        for (ComputerGroup group : groups.toArray(new ComputerGroup[0])) {
            if (group.getStatus() == 6) {
                // The old machines are dropped so the new answers do not appear twice, and status
                // 1 is set before the thread starts so listeners already see the group as
                // searching.
                group.getComputers().clear();
                group.setStatus(1);
                search(group, callback);
                started = true;
            }
        }
        // Listeners hear of the restarts once, after all of them have begun.
        if (started) {
            fireChanged();
        }
        return started;
    }

    /** @return The machine whose settings compare equal to info, or null. */
    public Machine findComputer(ItemInfo info) {
        for (ComputerGroup group : groups.toArray(new ComputerGroup[0])) {
            for (Machine machine : group.getComputers().toArray(new Machine[0])) {
                // The first match wins, in group order and then in answer order.
                if (machine.getInfo().compareTo(info) == 0) {
                    return machine;
                }
            }
        }
        return null;
    }

    private void begin(Connection connection, DiscoverCallback callback) {
        ComputerGroup group = new ComputerGroup(connection);
        // The group is added and announced before its search thread starts, so it shows with
        // status 1 while the search runs.
        groups.add(group);
        fireChanged();
        search(group, callback);
    }

    private void search(final ComputerGroup group, final DiscoverCallback callback) {
        // Each search gets its own thread, which stores the final status before it fires onChanged
        // and onGroupDone, so both see that status; the callback runs on this thread.
        new Thread(new Runnable() {
            public void run() {
                group.setStatus(find(group, callback));
                fireChanged();
                callback.onGroupDone(group);
            }
        }, "discover " + group).start();
    }

    /** Runs one search on the group's connection and returns the group's final status. */
    private int find(ComputerGroup group, DiscoverCallback callback) {
        Connection connection = group.getConnection();
        // A connection that is still running, such as one left connected by an earlier search, is
        // used as it is.
        if (!connection.isRunning()) {
            try {
                // a lost connection's last run closes its socket as it ends: let it end first
                if (group.runner != null) {
                    group.runner.join();
                }
                // the lock is held until wait, so the connection cannot notify before it
                synchronized (connection) {
                    group.runner = new Thread(connection, connection.toString());
                    group.runner.start();
                    connection.wait();
                }
            } catch (InterruptedException e) {
                // An interrupted wait ends the search with status 2.
                return 2;
            }
        }
        // The username error is checked before the password error; any other failure to connect
        // counts as status 2.
        if (!connection.isConnected()) {
            if (connection.isUsernameError()) {
                return 8;
            }
            if (connection.isPasswordError()) {
                return 9;
            }
            return 2;
        }

        // The listener is added before the request is sent so no early answer is missed; the
        // finally block removes it on every return.
        Finder finder = new Finder(group);
        connection.addListener(finder);
        try {
            // With discover_tries at 3 the PIN is asked with -1, then 2, then 1, and a fourth
            // refusal returns 9; with 1, the second refusal returns 9 at once.
            int triesLeft = SettingsBase.getInt("discover_tries");
            String pin = null;
            // The first request carries no PIN and has length 0.
            connection.sendPacket(findRequest(null));
            while (true) {
                // Status bytes other than those below are ignored, and the wait starts again.
                switch (finder.awaitStatus(connection)) {
                    case -1:
                        // ends a run that has not yet noticed the silence, so a refresh restarts it
                        connection.stop();
                        // Having heard any answer means the link went quiet after working, which
                        // gives 6 and lets refresh retry it; silence from the start gives 7, a
                        // timeout.
                        return finder.heard ? 6 : 7;
                    case 0x00:
                        // The machines were already added by Finder as their answers came in.
                        return 0;
                    case 0x8C:
                        return 3;
                    case 0x8B:
                        return 4;
                    case 0x8D:
                        if (pin == null) {
                            pin = callback.getMessage(-1, connection);
                        } else if (--triesLeft > 0) {
                            pin = callback.getMessage(triesLeft, connection);
                        } else {
                            return 9;
                        }
                        // An empty or null answer gives up with the same status as a wrong PIN.
                        if (pin == null || pin.length() == 0) {
                            return 9;
                        }
                        connection.sendPacket(findRequest(pin));
                        break;
                    default:
                        break;
                }
            }
        } finally {
            connection.removeListener(finder);
        }
    }

    /** The find request to the module, with the PIN's digits when one is given. */
    private static Packet findRequest(String pin) {
        Packet packet = new Packet();
        packet.address = MODULE_ADDRESS;
        packet.command = FIND_COMMAND;
        // For the PIN 1234, length is 4 and data holds 8 hex characters, two per PIN character,
        // just as ConnectionFramingTest shows HexUtil writing ab as 6162.
        packet.length = pin == null ? 0 : pin.length();
        packet.data = new char[packet.length * 2];
        if (pin != null) {
            HexUtil.writeHexString(packet.data, 0, pin, packet.data.length);
        }
        return packet;
    }

    private void fireChanged() {
        // Snapshot, so a listener may remove itself while it is being told.
        for (ComputerListener listener : listeners.toArray(new ComputerListener[0])) {
            listener.onChanged();
        }
    }

    @Override
    public void run() {
        // Sleeping first means the first check comes one second after the monitor starts.
        while (monitor == Thread.currentThread()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            // Read on every pass, so a changed setting applies without restarting the monitor.
            int inactiveTime = SettingsBase.getInt("client_inactive_time");
            for (ComputerGroup group : groups.toArray(new ComputerGroup[0])) {
                for (Machine machine : group.getComputers().toArray(new Machine[0])) {
                    // Waiting takes precedence over inactivity, and both events repeat every
                    // second for as long as the condition holds, so listeners get repeats.
                    if (machine.isWaiting()) {
                        fireEvent(new ComputerEvent(1, machine));
                    } else if (machine.isActive() && now - machine.getLastReset() > inactiveTime) {
                        // The setting is compared with a difference in milliseconds: with 60000,
                        // an active machine last reset 61 s ago raises event 2.
                        fireEvent(new ComputerEvent(2, machine));
                    }
                }
            }
        }
    }

    private void fireEvent(ComputerEvent event) {
        for (ComputerListener listener : listeners.toArray(new ComputerListener[0])) {
            listener.onComputerEvent(event);
        }
    }

    /** Collects the module's answers to a find request. */
    private class Finder implements PacketListener {
        private final ComputerGroup group;
        /**
         * -1 means no status is waiting to be taken.
         */
        private int status = -1;
        /**
         * Set by any answer; find uses it to tell a lost connection from a timeout.
         */
        private boolean heard = false;
        private long lastHeard = System.currentTimeMillis();

        Finder(ComputerGroup group) {
            this.group = group;
        }

        @Override
        public boolean handlePacket(Connection connection, Packet packet) {
            // Eight fields of two hex characters each need at least 16 characters; shorter find
            // answers fall through and return false.
            if (packet.command == FIND_COMMAND && packet.data.length >= 16) {
                ItemInfo info = new ItemInfo();
                info.number = packet.source;
                info.time = System.currentTimeMillis();
                info.sort = HexUtil.parseHexShort(packet.data, 0, 2);
                info.type = HexUtil.parseHexShort(packet.data, 2, 2);
                info.computer = HexUtil.parseHexShort(packet.data, 4, 2);
                info.mode = HexUtil.parseHexShort(packet.data, 6, 2);
                info.level = HexUtil.parseHexShort(packet.data, 8, 2);
                info.revision = HexUtil.parseHexShort(packet.data, 10, 2);
                info.extra = HexUtil.parseHexShort(packet.data, 12, 2);
                info.variant = HexUtil.parseHexShort(packet.data, 14, 2);
                group.getComputers().add(new Machine(connection, info));
                // -1 marks the module as heard, restarting the silence timer, without ending the
                // wait.
                heardNow(-1);
                fireChanged();
                return true;
            }
            // Command 0 carries a status in its first byte, and that status ends the current wait.
            if (packet.command == 0 && packet.data.length >= 2) {
                heardNow(HexUtil.parseHexShort(packet.data, 0, 2));
                return true;
            }
            return false;
        }

        /**
         * Synchronized with awaitStatus, so the status write and notifyAll reach the waiting
         * search thread.
         */
        private synchronized void heardNow(int newStatus) {
            heard = true;
            lastHeard = System.currentTimeMillis();
            if (newStatus >= 0) {
                status = newStatus;
                notifyAll();
            }
        }

        /**
         * Waits for the next status byte; -1 when the connection ended or was silent for its
         * timeout.
         */
        synchronized int awaitStatus(Connection connection) {
            // Restarted on each call, so the timeout counts from when this wait began, not from an
            // answer heard during an earlier wait.
            lastHeard = System.currentTimeMillis();
            // The 50 ms wait rechecks isRunning and the timeout even when no packet notifies.
            while (status < 0 && connection.isRunning()
                    && System.currentTimeMillis() - lastHeard < connection.getTimeout()) {
                try {
                    wait(50);
                } catch (InterruptedException e) {
                    // An interrupt returns whatever status is pending, usually -1.
                    break;
                }
            }
            int result = status;
            // Each status is taken once; a status that arrives before the search thread reads the
            // previous one replaces it.
            status = -1;
            return result;
        }
    }
}
