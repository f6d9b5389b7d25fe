package app.thread;

import android.os.Handler;
import android.os.Looper;

public class MainThreadPoster {

    /** runs the runnable on the main looper. */
    public static void post(Runnable runnable) {
        // The runnable is always queued, so it runs later even when called on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
