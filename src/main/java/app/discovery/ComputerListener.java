package app.discovery;

/** Follows the discovered groups and the running machines. */
public interface ComputerListener {

    /** The groups or their computers changed. */
    void onChanged();

    /** A running machine needs attention (see ComputerEvent). */
    void onComputerEvent(ComputerEvent event);
}
