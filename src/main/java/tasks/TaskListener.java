/*
 * Single method that receives a TaskHandle; implementors decide what happens.
 */
package tasks;

public interface TaskListener {
    void removeListener(TaskHandle task);
}
