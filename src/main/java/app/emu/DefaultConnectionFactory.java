/*
 * Builds connections for the discovery layer: an address and port give a plain SocketConnection,
 * while credentials give a LoginConnection aimed at the server address and port from settings.
 */
package app.emu;

import app.discovery.ConnectionFactory;
import app.storage.SettingsBase;

public class DefaultConnectionFactory implements ConnectionFactory {

    @Override
    public Connection connect(String address, int port) {
        return new SocketConnection(address, port);
    }

    @Override
    public Connection connect(String username, String password, String serialNumber, String name) {
        String host = SettingsBase.getString("server_address");
        int portValue = SettingsBase.getInt("server_port");
        return new LoginConnection(host, portValue, username, password, serialNumber, name);
    }
}
