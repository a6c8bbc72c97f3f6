/*
 * Holds one outcome as two final fields, fixed at construction and never changed.
 */
package fonts;

/**
 * A request's outcome: code 0 is success with value, any other code a failure.
 */
public final class FontResult {
    public final int code;
    public final Object value;

    public FontResult(int code, Object value) {
        this.code = code;
        this.value = value;
    }
}
