/* Stand-in for Google's licensing library (LVL): a stored value that does not decode. */
package com.google.android.vending.licensing;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
