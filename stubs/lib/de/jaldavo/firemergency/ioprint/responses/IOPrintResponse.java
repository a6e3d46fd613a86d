// Stand-in for the alarm server's shared data class (written from this project's callers).
package de.jaldavo.firemergency.ioprint.responses;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer to a print job, published on <base>/IOPrintResponse.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IOPrintResponse {
    private String id;
    private EIOPrintResponseStatus status;
    private Map<String, EPrinterResponse> printersResponse;
    private boolean saved;
}
