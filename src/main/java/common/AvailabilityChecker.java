/*
 * Holds one shared instance in INSTANCE; the class declares no behaviour.
 */
package common;

public final class AvailabilityChecker {
    public static final AvailabilityChecker INSTANCE = new AvailabilityChecker();
}
