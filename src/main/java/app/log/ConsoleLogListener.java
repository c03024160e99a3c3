/*
 * Default log sink: messages go to standard output and stack traces to standard error.
 */
package app.log;

public class ConsoleLogListener implements LogListener {

    @Override
    public void onMessage(String message) {
        System.out.println(message);
    }

    @Override
    public void onError(Throwable error) {
        error.printStackTrace();
    }
}
