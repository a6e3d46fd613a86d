/*
 * Two-valued overall system health flag, either OK or ERROR.
 */
package de.jaldavo.ioespa.rest.responses.status;

public enum ESystemStatus {
	OK,
	ERROR
}
