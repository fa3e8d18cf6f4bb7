/*
 * Holds only the ResultListener interface through which ShoutcastInfoTask reports a stream's
 * status; the private constructor prevents instances.
 */
package net.calsazo.AlHussaryMujawed;

/**
 * Listener of the stream status lookup (ShoutcastInfoTask).
 */
public final class AudioCallbacks {

    private AudioCallbacks() {
    }

    /**
     * Main thread. On failure onError(uri, -1 for I/O or HTTP, -3 for no status page) comes first,
     * then onResult(ShoutcastInfo.empty()).
     */
    public interface ResultListener {
        void onError(String uri, int code);

        void onResult(ShoutcastInfo info);
    }
}
