package de.jaldavo.ioespa.espa.exceptions;

public class SerialNotAvailableException extends Exception {
	private static final long serialVersionUID = 1L;

	public SerialNotAvailableException() {
	}

	public SerialNotAvailableException(String arg0) {
		super(arg0);
	}

	public SerialNotAvailableException(Throwable arg0) {
		super(arg0);
	}

	public SerialNotAvailableException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}
}
