package de.jaldavo.ioespa.services;

/**
 * Heartbeat service.
 */
public interface HeartbeatService {

	/**
	 * Schedule heartbeat interval.
	 */
	void scheduleHeartbeat();
}
