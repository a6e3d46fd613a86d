/*
 * Checked exception for failures while accessing a serial port, with the four standard Exception
 * constructors.
 */
package de.jaldavo.ioespa.espa.exceptions;

public class SerialAccessException extends Exception {
	private static final long serialVersionUID = 1L;

	public SerialAccessException() {
	}

	public SerialAccessException(String message) {
		super(message);
	}

	public SerialAccessException(Throwable cause) {
		super(cause);
	}

	public SerialAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
