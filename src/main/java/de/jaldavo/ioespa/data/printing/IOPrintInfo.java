package de.jaldavo.ioespa.data.printing;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.jaldavo.firemergency.ioprint.responses.EIOPrintResponseStatus;
import de.jaldavo.firemergency.ioprint.responses.EPrinterResponse;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * First answer to a print job, published as JSON like IOPrintResponse. The job infos are kept only
 * for the later status update and are not written to JSON.
 */
@Getter
@Setter
@NoArgsConstructor
public class IOPrintInfo {
    private String id;
    private EIOPrintResponseStatus status;
    private Map<String, EPrinterResponse> printersResponse;
    private boolean saved;

    @JsonIgnore
    private Map<String, JobInfo> printersJobInfo;
}
