package app.remote.socket;

/**
 * Both methods are called on the RemoteBinder accept thread.
 */
public interface ResultCallback {

    /** one line from a connection; null when it closed with nothing. */
    void onResult(String result);

    /** the server is closed. */
    void onClosed();
}
