// Stand-in for the alarm server's shared data class (written from this project's callers).
package de.jaldavo.firemergency.ioprint.responses;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer to an update command, published on <base>/IOPrintUpdating.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpdatingResponse {
    private String updatingRequestID;
    private String code;
    private boolean success;
    private String message;
    private ERebootingStatus needsReboot;
    private String currentVersion;
    private boolean frpRunning;
    private String frpUserId;
}
