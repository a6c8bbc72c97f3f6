/*
 * Empty marker interface; it declares no members at all.
 */
package compat;

public interface Holder {
}
