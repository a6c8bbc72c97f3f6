/*
 * Declares an empty marker type with no members to implement.
 */
package base;

public interface Provider {
}
