package app.discovery;

import app.emu.Connection;

/** Told what a discovery run needs and how it ended. */
public interface DiscoverCallback {

    /**
     * Asks for the module's PIN: tries is -1 the first time, then the tries left. Null or empty
     * gives up.
     */
    String getMessage(int tries, Connection connection);

    /** The run for this group has ended; its status tells how. */
    void onGroupDone(ComputerGroup group);
}
