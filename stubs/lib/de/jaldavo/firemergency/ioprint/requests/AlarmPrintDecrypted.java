// Stand-in for the alarm server's shared data class (written from this project's callers).
package de.jaldavo.firemergency.ioprint.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Decrypted content of a print job; pdf is Base64.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlarmPrintDecrypted {
    private String pdf;
    private String externalId;
    private int copies;
    private boolean withWebhook;
}
