/*
 * Drives AlarmPlayer through four constructors, and EntryIdFilter once, under Robolectric. In the
 * first two tests AlarmPlayer tracks sources in its target map, each with a fail flag. The third
 * holds named entries, and the fourth hands font results to a callback through an executor. The
 * tracker tests seed that map directly through track, so they rely on target being a Map from
 * source to Boolean. A source learns of a failure only through setFailure, which Source keeps in
 * its failure field.
 */
package app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import api.StatusException;
import com.google.android.gms.common.api.Status;
import compat.FontCallback;
import fonts.FontResult;
import tasks.TaskSource;
import wird.WirdTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 18 to 21: AlarmPlayer's other roles and EntryIdFilter, from their public calls. */
@RunWith(RobolectricTestRunner.class)
public class AlarmPlayerTest {
    /**
     * Keeps the last exception given to setFailure; null means the tracker never failed this
     * source.
     */
    static final class Source implements TaskSource {
        Exception failure;

        @Override public void setFailure(Exception e) { failure = e; }
    }

    /**
     * Puts the source into the tracker's map with its flag, and the cast is unchecked. If target
     * is not a Map this throws ClassCastException. The flag decides whether notifyResults(false,
     * ...) fails the source.
     */
    @SuppressWarnings("unchecked")
    static Source track(AlarmPlayer tracker, boolean failOnNotify) {
        Source source = new Source();
        ((Map<Object, Boolean>) tracker.target).put(source, failOnNotify);
        return source;
    }

    @Test
    public void notifyResultsFailsAllOrOnlyTheMarkedSources() {
        AlarmPlayer tracker = new AlarmPlayer(0);
        Source marked = track(tracker, true);
        Source unmarked = track(tracker, false);
        Status status = new Status(8, "interrupted");

        // With false, only sources whose flag is true are failed.
        tracker.notifyResults(false, status);
        // assertSame shows the StatusException carries the very Status object passed in, not a
        // copy.
        assertSame(status, ((StatusException) marked.failure).status);
        assertNull(unmarked.failure);

        // With true, every tracked source is failed, so the unmarked one now gets the same status.
        tracker.notifyResults(true, status);
        assertSame(status, ((StatusException) unmarked.failure).status);
    }

    @Test
    public void removeListenerStopsTrackingItsSource() {
        AlarmPlayer tracker = new AlarmPlayer(0);
        Source removed = track(tracker, true);
        Source kept = track(tracker, true);
        // A player built from code 1, the tracker and a source takes that source out of the
        // tracker's map when removeListener is called, here with null.
        new AlarmPlayer(1, tracker, removed).removeListener(null);

        // Only sources still in the map are reached, so removed stays without a failure.
        tracker.notifyResults(true, new Status(16));
        assertNull(removed.failure);
        assertTrue(kept.failure instanceof StatusException);
    }

    /**
     * Empty class; only its simple name appears in the toString checked below.
     */
    static final class Name {
    }

    @Test
    public void entriesPrintAfterTheTargetsName() {
        AlarmPlayer player = new AlarmPlayer(new Name());
        player.addEntry(1, "a");
        player.addEntry(2, "b");
        // Output is the target's simple class name followed by name=value pairs in braces. Entries
        // print in the order they were added, so addEntry(1, "a") becomes a=1.
        assertEquals("Name{a=1, b=2}", player.toString());
    }

    @Test
    public void submitTaskHandsValueOrFailureToTheCallbackOnTheExecutor() {
        List<Object> got = new ArrayList<>();
        List<Runnable> queued = new ArrayList<>();
        // Both outcomes land in one list, so the final assert also checks their order.
        AlarmPlayer player = new AlarmPlayer(new FontCallback() {
            @Override public void onResult(Object value) { got.add(value); }

            @Override public void onFailure(int code) { got.add(code); }
        }, queued::add);

        // Code 0 delivers the value through onResult. A nonzero code such as 3 delivers only the
        // code through onFailure and drops the string.
        player.submitTask(new FontResult(0, "typeface"));
        player.submitTask(new FontResult(3, "ignored"));
        assertTrue(got.isEmpty());
        queued.forEach(Runnable::run);
        assertEquals(List.of("typeface", 3), got);
    }

    @Test
    public void entryIdFilterMatchesOnlyTheTargetId() {
        // Matching compares a task's id with the first argument, 5.
        EntryIdFilter filter = new EntryIdFilter(5, 0);
        assertEquals(true, filter.matches(new WirdTask(5)));
        assertEquals(false, filter.matches(new WirdTask(6)));
    }
}
