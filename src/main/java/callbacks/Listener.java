/*
 * Empty marker interface; implementing it adds no methods or behaviour.
 */
package callbacks;

public interface Listener {
}
