/*
 * Empty marker type, taken as the argument of TaskListener.removeListener.
 */
package tasks;

public interface TaskHandle {
}
