package app.ui.widget;

import app.emu.Connection;
import app.emu.Packet;
import app.emu.PacketListener;

public class Machine implements Comparable<Machine> {
  private final Connection connection;
  private boolean running;
  private final ItemInfo info;
  private String name;
  private long lastReset;

  /**
   * The display name depends on computer and sort. For example, computer 15, sort 58, number 3
   * gives "Taurus 3", and an unlisted computer gives "Computer 3".
   */
  public Machine(final Connection connection, final ItemInfo info) {
    this.connection = connection;
    this.info = info;

    lastReset = System.currentTimeMillis();
    running = false;

    switch (info.computer) {
      case 2 -> {
        if (info.sort == 13)
          name = "SmartLink";
        else
          name = "Orion " + info.number;
      }
      case 1, 11 -> {
        name = "Sirius " + info.number;
      }
      case 12 -> {
        if (info.sort == 13)
          name = "SmartLink";
        else
          name = "Orion " + info.number;
      }
      case 15 -> {
        if (info.sort == 1)
          name = "Mira " + info.number;
        else if (info.sort == 58)
          name = "Taurus " + info.number;
        else
          name = "Cygnus " + info.number;
      }
      case 17 -> {
        if (info.sort == 33)
          name = "Thomas-BF " + info.number;
        else if (info.sort == 34)
          name = "Thomas-CL " + info.number;
        else
          name = "Thomas " + info.number;
      }
      default -> {
        name = "Computer " + info.number;
      }
    }
  }

  @Override
  public int compareTo(final Machine machine) {
    // Orders machines by number, ascending.
    return info.number - machine.getInfo().number;
  }

  public void resetTimer() {
    lastReset = System.currentTimeMillis();
  }

  /** When the machine was created or resetTimer last ran; the inactivity check reads it. */
  public long getLastReset() {
    return lastReset;
  }

  public void addListener(final PacketListener listener) {
    connection.addListener(listener);
  }

  public void sendPacket(final Packet packet) {
    connection.sendPacket(packet);
  }

  /**
   * The filter is cleared before stopping. With block set, this waits up to one second for a
   * notify on the connection, and an interrupt is only logged.
   */
  public void stop(final boolean block) {
    running = false;
    connection.setFilter(null);
    connection.stop();
    if (block)
      synchronized (connection) {
        try {
          connection.wait(1000);
        } catch (final InterruptedException ex) {
          ex.printStackTrace();
        }
      }
  }

  public void removeListener(final PacketListener listener) {
    connection.removeListener(listener);
  }

  public void setRunning(final boolean running) {
    if (running)
      connection.setFilter(info);
    else {
      connection.setFilter(null);
      // Turning off also resets the connection, which stop does not do.
      connection.reset();
    }
    this.running = running;
  }

  /**
   * Starts the connection thread only when it is not already running, then reports whether it is
   * connected. running becomes true either way.
   */
  public boolean connect() {
    if (!connection.isRunning()) {
      // The filter is in place before the thread starts.
      connection.setFilter(info);
      synchronized (connection) {
        // Started under the lock, so the connection cannot notify before the wait below.
        new Thread(connection, connection.toString()).start();
        try {
          // There is no timeout, so this call blocks until the connection notifies on itself.
          connection.wait();
        } catch (final InterruptedException ex) { /* not important */
        }
      }
    }
    running = true;
    return connection.isConnected();
  }

  public void halt() {
    stop(true);
  }

  public ItemInfo getInfo() {
    return info;
  }

  public Connection getConnection() {
    return connection;
  }

  @Override
  public boolean equals(final Object object) {
    if (object == null) return false;
    // Two machines are equal only by identity. A Connection or ItemInfo matches when it is this
    // machine's own connection or info object, and anything else is compared by its string
    // against the name.
    if (object instanceof Machine) return object == this;
    if (object instanceof Connection) return object == connection;
    if (object instanceof ItemInfo) return object == info;
    return object.toString().equals(this.toString());
  }

  public boolean isActive() {
    return running && connection.isConnected();
  }

  public boolean isReady() {
    return false;
  }

  public boolean isWaiting() {
    // True while running and either a reconnect is pending or the connection is not connected.
    return running && connection.shouldReconnect() || running && !isActive();
  }

  @Override
  public String toString() {
    return name;
  }
}
