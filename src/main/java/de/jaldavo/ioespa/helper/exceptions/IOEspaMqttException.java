package de.jaldavo.ioespa.helper.exceptions;

/**
 *
 * Exception for MQTT Connections
 *
 */
public class IOEspaMqttException extends Exception {

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    /**
     * Message and cause are both null.
     */
    public IOEspaMqttException() {
    }

    /**
     * standard constructor with error message.
     *
     * @param message message
     */
    public IOEspaMqttException(String message) {
        super(message);
    }

    /**
     * standard constructor with nested exception
     *
     * @param cause cause
     */
    public IOEspaMqttException(Throwable cause) {
        super(cause);
    }

    /**
     * Keeps the message and the nested cause, so both appear in the stack trace.
     */
    public IOEspaMqttException(String message, Throwable cause) {
        super(message, cause);
    }
}
