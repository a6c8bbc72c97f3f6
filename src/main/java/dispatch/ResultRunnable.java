/*
 * Defers a success callback: it captures the callback and value at construction and calls onResult
 * when an executor runs it.
 */
package dispatch;

import compat.FontCallback;

/**
 * Hands a result's value to the callback. The sender also passes its kind, as in AlarmPlayer, and
 * a flag; delivery needs neither.
 */
public final class ResultRunnable implements Runnable {
    public final FontCallback callback;
    public final Object value;

    public ResultRunnable(FontCallback callback, Object value, int kind, boolean flag) {
        this.callback = callback;
        this.value = value;
    }

    @Override
    public void run() {
        callback.onResult(value);
    }
}
