/*
 * Connects 100 times to a port closed before use; each connect must return false, and all of them
 * must finish within 30 s.
 */
package app.ui.widget;

import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;

import org.junit.Test;

import app.emu.SocketConnection;

public class MachineTest {

    @Test(timeout = 30000)
    public void connectReturnsWhenTheModuleRefusesEveryTime() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        // Closing the socket frees the port and leaves nothing listening there.
        closed.close();
        for (int i = 0; i < 100; i++) {
            Machine machine = new Machine(new SocketConnection("127.0.0.1", closed.getLocalPort()), new ItemInfo());
            assertFalse(machine.connect());
        }
    }
}
