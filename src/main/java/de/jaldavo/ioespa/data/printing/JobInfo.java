package de.jaldavo.ioespa.data.printing;

import de.jaldavo.firemergency.ioprint.responses.EPrinterResponse;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Outcome of one print job on one printer; the job name is empty when no job was created.
 */
@Getter
@AllArgsConstructor
public class JobInfo {
    private final EPrinterResponse ePrinterResponse;
    /**
     * Empty when no job was created; check it before asking for a job status.
     */
    private final Optional<String> jobName;
}
