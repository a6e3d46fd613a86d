/*
 * Turns the job info kept for one alarm's print jobs into a fresh IOPrintResponse. It gives one
 * status per printer, and it decides whether the stored statuses still need polling. Spring
 * creates the bean only when the "print" profile is active.
 */
package de.jaldavo.ioespa.rest.responses.ioprint;

import de.jaldavo.firemergency.ioprint.responses.EIOPrintResponseStatus;
import de.jaldavo.firemergency.ioprint.responses.EPrinterResponse;
import de.jaldavo.firemergency.ioprint.responses.IOPrintResponse;
import de.jaldavo.ioespa.data.printing.JobInfo;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.services.ioprint.PrinterService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * This service updates the status of the print job responses
 */

@Service
@Profile("print")
public class UpdaterPrinterStatusResponse {

    /**
     * Minutes that MqttService waits before it reads the job status again.
     */
    public static final int WAITING_TIME = 1;

    /**
     * These statuses are treated as not yet settled. A stored job in any of them makes
     * shouldBeUpdated return true.
     */
    private final List<EPrinterResponse> statusesToUpdate = List.of(
            EPrinterResponse.In_Queue,
            EPrinterResponse.Door_Open,
            EPrinterResponse.Printing,
            EPrinterResponse.Jammed,
            EPrinterResponse.Low_Paper,
            EPrinterResponse.No_Paper,
            EPrinterResponse.No_Toner
    );
    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final PrinterService printerService;

    public UpdaterPrinterStatusResponse(PrinterService printerService) {
        this.printerService = printerService;
    }

    /**
     * Builds a new response on every call and leaves printersJobInfo unchanged. An empty map gives
     * a response with an empty printer map.
     */
    public IOPrintResponse updateJobStatus(String id, Map<String, JobInfo> printersJobInfo, boolean isSaved) {
        logger.trace("Start updateJobStatus id={}, printersJobInfo size={}, isSaved={} ", id, printersJobInfo.size(), isSaved);
        final IOPrintResponse response = new IOPrintResponse();
        Map<String, EPrinterResponse> updated = new HashMap<>();
        printersJobInfo.forEach((printerName, jobInfo) -> {
            // A job with a name is queried live from the printer. Without a name, the status
            // stored in JobInfo is used as it is.
            EPrinterResponse ePrinterResponse = jobInfo.getJobName().isPresent() ? printerService.askStatusJob(printerName, jobInfo.getJobName().get()) : jobInfo.getEPrinterResponse();
            // a job that has been printing for too long is reported as a problem
            if (ePrinterResponse.equals(EPrinterResponse.Printing) && jobInfo.getJobName().isPresent()
                    && printerService.checkJobTime(printerName, jobInfo.getJobName().get()) > PrinterService.MAX_TIME_JOB_SHOULD_BE_IN_QUEUE) {
                // A job still printing after more than 45 seconds is reported as
                // Has_Problem instead of Printing.
                ePrinterResponse = EPrinterResponse.Has_Problem;
            }
            logger.trace("AlarmId={} JOB {} in printer {} has status {}", id, jobInfo.getJobName().isPresent() ? jobInfo.getJobName().get() : "Unknown", printerName, ePrinterResponse);
            // Keyed by printer name, so each printer gets exactly one status in the response.
            updated.put(printerName, ePrinterResponse);
        });
        response.setId(id);
        response.setPrintersResponse(updated);
        // The overall status is always SUCCESSFUL, even when individual printers report problems.
        // Per-printer outcomes are carried only in the map.
        response.setStatus(EIOPrintResponseStatus.SUCCESSFUL);
        response.setSaved(isSaved);
        return response;
    }

    /**
     * Entries without a job name are ignored. For example, a single named job stored as No_Paper
     * returns true, while one stored as Has_Problem returns false. An empty map also returns
     * false.
     */
    public boolean shouldBeUpdated(final Map<String, JobInfo> printersJobInfo) {
        return printersJobInfo.values().stream().filter(x -> x.getJobName().isPresent())
                .anyMatch(x -> statusesToUpdate.contains(x.getEPrinterResponse()));
    }

}
