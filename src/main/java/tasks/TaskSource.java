/*
 * Single method accepting an Exception; the interface fixes no behaviour.
 */
package tasks;

public interface TaskSource {
    void setFailure(Exception e);
}
