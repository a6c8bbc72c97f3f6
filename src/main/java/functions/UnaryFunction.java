/*
 * Maps one object to another through its single method, matches.
 */
package functions;

public interface UnaryFunction {
    Object matches(Object value);
}
