// Stand-in for the vendor's encryption library (own code on the JDK, written from this project's callers).
package com.alamos.security.exceptions;

/**
 * A signature key is missing or cannot be used.
 */
public class SignatureException extends Exception {

    public SignatureException(String message) {
        super(message);
    }

    public SignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
