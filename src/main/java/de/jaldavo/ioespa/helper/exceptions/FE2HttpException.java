package de.jaldavo.ioespa.helper.exceptions;

/**
 * 
 * Exception for error conditions with http and FE2
 * 
 */
public class FE2HttpException extends Exception {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * Message and cause are both null.
	 */
	public FE2HttpException() {
	}

	/**
	 * standard constructor with error message.
	 * 
	 * @param message message
	 */
	public FE2HttpException(String message) {
		super(message);
	}

	/**
	 * standard constructor with nested exception
	 * 
	 * @param cause cause
	 */
	public FE2HttpException(Throwable cause) {
		super(cause);
	}

	/**
	 * Keeps the message and the nested cause for the stack trace.
	 */
	public FE2HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
