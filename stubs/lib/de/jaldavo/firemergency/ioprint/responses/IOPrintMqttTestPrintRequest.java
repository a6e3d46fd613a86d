// Stand-in for the alarm server's shared data class (written from this project's callers).
package de.jaldavo.firemergency.ioprint.responses;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Asks the alarm server for a test print job, published on <base>/FE2TestPrintRequest.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IOPrintMqttTestPrintRequest {
    private OffsetDateTime timestamp;
}
