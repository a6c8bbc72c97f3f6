/*
 * Defers a failure callback: the code is captured at construction and passed to onFailure when an
 * executor runs it.
 */
package relay;

import compat.FontCallback;

/**
 * Hands a failure code to the callback.
 */
public final class FailureRunnable implements Runnable {
    public final FontCallback callback;
    public final int code;

    public FailureRunnable(FontCallback callback, int code) {
        this.callback = callback;
        this.code = code;
    }

    @Override
    public void run() {
        callback.onFailure(code);
    }
}
