/*
 * Runs a given Runnable; when and on which thread is up to implementors.
 */
package concurrent;

public interface CallbackExecutor {
    void execute(Runnable runnable);
}
