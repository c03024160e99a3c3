package app.ui.widget;

import app.emu.Connection;
import app.emu.Packet;
import app.emu.PacketListener;

public class Machine implements Comparable<Machine> {
  private final Connection emulator;
  private boolean running;
  private final ItemInfo settings;
  private String name;
  private long lastReset;

  /**
   * The display name depends on computer and sort. For example, computer 15, sort 58, number 3
   * gives "Taurus 3", and an unlisted computer gives "Computer 3".
   */
  public Machine(final Connection emulator, final ItemInfo settings) {
    this.emulator = emulator;
    this.settings = settings;

    lastReset = System.currentTimeMillis();
    running = false;

    switch (settings.computer) {
      case 2 -> {
        if (settings.sort == 13)
          name = "SmartLink";
        else
          name = "Orion " + settings.number;
      }
      case 1, 11 -> {
        name = "Sirius " + settings.number;
      }
      case 12 -> {
        if (settings.sort == 13)
          name = "SmartLink";
        else
          name = "Orion " + settings.number;
      }
      case 15 -> {
        if (settings.sort == 1)
          name = "Mira " + settings.number;
        else if (settings.sort == 58)
          name = "Taurus " + settings.number;
        else
          name = "Cygnus " + settings.number;
      }
      case 17 -> {
        if (settings.sort == 33)
          name = "Thomas-BF " + settings.number;
        else if (settings.sort == 34)
          name = "Thomas-CL " + settings.number;
        else
          name = "Thomas " + settings.number;
      }
      default -> {
        name = "Computer " + settings.number;
      }
    }
  }

  @Override
  public int compareTo(final Machine machine) {
    // Orders machines by settings number, ascending.
    return settings.number - machine.getSettings().number;
  }

  public void resetTimer() {
    lastReset = System.currentTimeMillis();
  }

  /** When the machine was created or resetTimer last ran; the inactivity check reads it. */
  public long getLastReset() {
    return lastReset;
  }

  public void loadCartridge(final PacketListener listener) {
    emulator.addListener(listener);
  }

  public void attachPeripheral(final Packet packet) {
    emulator.sendPacket(packet);
  }

  /**
   * The filter is cleared before stopping. With block set, this waits up to one second for a
   * notify on the emulator, and an interrupt is only logged.
   */
  public void stop(final boolean block) {
    running = false;
    emulator.setFilter(null);
    emulator.stop();
    if (block)
      synchronized (emulator) {
        try {
          emulator.wait(1000);
        } catch (final InterruptedException ex) {
          ex.printStackTrace();
        }
      }
  }

  public void unloadCartridge(final PacketListener listener) {
    emulator.removeListener(listener);
  }

  public void setRunning(final boolean running) {
    if (running)
      emulator.setFilter(settings);
    else {
      emulator.setFilter(null);
      // Turning off also resets the emulator, which stop does not do.
      emulator.reset();
    }
    this.running = running;
  }

  /**
   * Starts the emulator thread only when it is not already running, then reports whether it is
   * connected. running becomes true either way.
   */
  public boolean start2() {
    if (!emulator.isRunning()) {
      // The filter is in place before the thread starts.
      emulator.setFilter(settings);
      synchronized (emulator) {
        // Started under the lock, so the emulator cannot notify before the wait below.
        new Thread(emulator, emulator.toString()).start();
        try {
          // There is no timeout, so this call blocks until the emulator notifies on itself.
          emulator.wait();
        } catch (final InterruptedException ex) { /* not important */
        }
      }
    }
    running = true;
    if (emulator.isConnected())
      return true;
    else
      return false;
  }

  public void halt() {
    stop(true);
  }

  public ItemInfo getSettings() {
    return settings;
  }

  public Connection getEmulator() {
    return emulator;
  }

  @Override
  public boolean equals(final Object object) {
    if (object == null) return false;
    // Two machines are equal only by identity. A Connection or ItemInfo matches when it is this
    // machine's own emulator or settings object, and anything else is compared by its string
    // against the name.
    if (object instanceof Machine) return object == this;
    if (object instanceof Connection) return object == emulator;
    if (object instanceof ItemInfo) return object == settings;
    return object.toString().equals(this.toString());
  }

  public boolean isActive() {
    return running && emulator.isConnected();
  }

  public boolean isReady() {
    return false;
  }

  public boolean isWaiting() {
    // True while running and either a reconnect is pending or the emulator is not connected.
    return running && emulator.shouldReconnect() || running && !isActive();
  }

  @Override
  public String toString() {
    return name;
  }
}
