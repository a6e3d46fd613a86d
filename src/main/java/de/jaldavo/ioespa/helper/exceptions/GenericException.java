package de.jaldavo.ioespa.helper.exceptions;

/**
 *
 * Unchecked exception for general error conditions
 *
 */
public class GenericException extends RuntimeException {

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    /**
     * standard constructor with error message.
     *
     * @param message message
     */
    public GenericException(String message) {
        super(message);
    }

    /**
     * standard constructor with nested exception
     *
     * @param cause cause
     */
    public GenericException(Throwable cause) {
        // The message becomes cause.toString(), or null when cause is null.
        super(cause);
    }
}
