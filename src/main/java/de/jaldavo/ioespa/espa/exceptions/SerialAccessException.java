package de.jaldavo.ioespa.espa.exceptions;

public class SerialAccessException extends Exception {
	private static final long serialVersionUID = 1L;

	public SerialAccessException() {
	}

	public SerialAccessException(String arg0) {
		super(arg0);
	}

	public SerialAccessException(Throwable arg0) {
		super(arg0);
	}

	public SerialAccessException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}
}
