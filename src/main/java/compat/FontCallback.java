/*
 * Receives either a result value or an integer failure code.
 */
package compat;

public interface FontCallback {
    void onResult(Object value);

    void onFailure(int code);
}
