package app.discovery;

import app.emu.Connection;

/** Makes the connections that discovery runs on. */
public interface ConnectionFactory {

    /** A direct connection to a module. */
    Connection connect(String address, int port);

    /** A connection through the relay server, logged in with username, password and serial number. */
    Connection connect(String username, String password, String serialNumber, String name);
}
