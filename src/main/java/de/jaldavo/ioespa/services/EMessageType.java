package de.jaldavo.ioespa.services;

/**
 * Sending message type.
 */
public enum EMessageType {
	/**
	 * ALARM marks an alarm message and UPDATE a change to an existing one.
	 */
	ALARM, UPDATE
}
