/*
 * A predicate over WirdTask values that returns a Boolean, true when the task's id equals
 * targetId. Both mode branches compare the same way.
 */
package app.alarm;

import functions.UnaryFunction;
import wird.WirdTask;

public final class EntryIdFilter implements UnaryFunction {
    public final int mode;
    public final int targetId;

    public EntryIdFilter(int targetId, int mode) {
        this.mode = mode;
        this.targetId = targetId;
    }

    @Override
    public final Object matches(Object value) {
        WirdTask task = (WirdTask) value;
        switch (this.mode) {
            case 0:
                // intValue unboxes the id, so a task with a null id throws NullPointerException.
                return task.id.intValue() == this.targetId;
            default:
                return task.id.intValue() == this.targetId;
        }
    }
}
