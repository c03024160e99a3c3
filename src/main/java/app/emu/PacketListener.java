/*
 * Handler that Connection calls for complete incoming requests; returning true marks the request
 * handled.
 */
package app.emu;

public interface PacketListener {
    public boolean handlePacket(Connection connection, Packet packet);
}
