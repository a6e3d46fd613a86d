/*
 * Contract for starting, querying and stopping an FRP connection together with its scheduled
 * automatic stop.
 */
package de.jaldavo.ioespa.services;

import de.jaldavo.ioespa.helper.exceptions.GenericException;

public interface FrpService {

    boolean isFrpRunning();

    String startFrp(boolean withStopScheduler) throws GenericException;

    String getFrpUserId();

    String getFrpRunningTime();

    boolean isSchedulerWork();

    void stopFrpAndScheduler();

    void rescheduleStopping();
}
