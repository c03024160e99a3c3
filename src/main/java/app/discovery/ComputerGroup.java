/*
 * Holds one search's state: the connection, the machines Finder appends as answers arrive, and a
 * status the search thread writes while listeners and refresh read it, which is why it is
 * volatile. DiscoveryController's refresh clears the list and sets the status back to 1 before
 * searching again, and the next search joins runner before restarting the connection.
 */
package app.discovery;

import java.util.Vector;

import app.emu.Connection;
import app.ui.widget.Machine;

/**
 * The computers found behind one connection. Status 1 while searching, 0 when the list ended,
 * otherwise the reason it did not: 2 no module, 3 max connections, 4 blocked, 6 connection lost,
 * 7 timed out, 8 username not found, 9 password not correct.
 */
public class ComputerGroup {

    private final Connection connection;
    private final Vector<Machine> computers = new Vector<Machine>();
    private volatile int status = 1;
    // the thread that last ran the connection for a search
    Thread runner;

    ComputerGroup(Connection connection) {
        this.connection = connection;
    }

    Connection getConnection() {
        return connection;
    }

    void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public Vector<Machine> getComputers() {
        return computers;
    }

    @Override
    public String toString() {
        return connection.toString();
    }
}
