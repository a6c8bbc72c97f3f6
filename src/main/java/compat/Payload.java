/*
 * Declares an empty type; implementors gain nothing but the type.
 */
package compat;

public interface Payload {
}
