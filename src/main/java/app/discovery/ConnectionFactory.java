package app.discovery;

import app.emu.Connection;

/** Makes the connections that discovery runs on. */
public interface ConnectionFactory {

    /** A direct connection to a module. */
    Connection connect(String address, int port);

    /** A connection through the relay server, logged in with username, password and serial. */
    Connection connect(String address, String port, String key, String name);
}
