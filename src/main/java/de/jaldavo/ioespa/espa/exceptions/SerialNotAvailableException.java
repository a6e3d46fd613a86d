/*
 * Checked exception signalling that a serial port is not available, with the four standard
 * Exception constructors.
 */
package de.jaldavo.ioespa.espa.exceptions;

public class SerialNotAvailableException extends Exception {
	private static final long serialVersionUID = 1L;

	public SerialNotAvailableException() {
	}

	public SerialNotAvailableException(String message) {
		super(message);
	}

	public SerialNotAvailableException(Throwable cause) {
		super(cause);
	}

	public SerialNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
