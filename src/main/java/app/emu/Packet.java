/*
 * Plain holder with public fields, filled and read directly by the connection code and
 * DiscoveryController, with no checks.
 */
package app.emu;

/**
 * One protocol packet. Data holds hex text, two characters a byte; length counts bytes in a
 * packet to send and hex characters in a received one.
 */
public class Packet {
    public int address;
    public int source;
    public int command;
    public int mode;
    public int sequence;
    public int length;
    public char[] data;
}
