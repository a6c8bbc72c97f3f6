/*
 * Immutable holder of one task's id; the boxed Integer may be null.
 */
package wird;

public final class WirdTask {
    public final Integer id;

    public WirdTask(Integer id) {
        this.id = id;
    }
}
