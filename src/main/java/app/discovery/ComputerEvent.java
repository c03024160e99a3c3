/*
 * Immutable pair of an event code and its machine; DiscoveryController's monitor makes a new one
 * for every machine that meets a condition on each one-second pass.
 */
package app.discovery;

import app.ui.widget.Machine;

/** Event 1: the machine's connection is waiting to reconnect; 2: the machine has been inactive. */
public class ComputerEvent {

    private final int event;
    private final Machine computer;

    public ComputerEvent(int event, Machine computer) {
        this.event = event;
        this.computer = computer;
    }

    public int getEvent() {
        return event;
    }

    public Machine getComputer() {
        return computer;
    }
}
