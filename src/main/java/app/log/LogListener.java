/*
 * Receiver that Log calls for each message and exception that passes its level check.
 */
package app.log;

public interface LogListener {

    void onMessage(String str);

    void onError(Throwable e);

}
