/*
 * Implements FrpService for the "espa" profile without starting anything. It reports FRP as not
 * running, returns empty strings for the user id and running time, and does nothing on stop or
 * reschedule.
 */
package de.jaldavo.ioespa.services.ioespa;

import de.jaldavo.ioespa.helper.exceptions.GenericException;
import de.jaldavo.ioespa.services.FrpService;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("espa")
public class FrpServiceEspa implements FrpService {
    @Override
    public boolean isFrpRunning() {
        return false;
    }

    @Override
    public String startFrp(boolean withStopScheduler) throws GenericException {
        return getFrpUserId();
    }

    @Override
    public String getFrpUserId() {
        return "";
    }

    @Override
    public String getFrpRunningTime() {
        return "";
    }

    @Override
    public boolean isSchedulerWork() {
        return false;
    }

    @Override
    public void stopFrpAndScheduler() {
    }

    @Override
    public void rescheduleStopping() {
    }
}
