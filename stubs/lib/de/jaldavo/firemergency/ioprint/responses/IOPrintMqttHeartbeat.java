// Stand-in for the alarm server's shared data class (written from this project's callers).
package de.jaldavo.firemergency.ioprint.responses;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Heartbeat of the print program, published on <base>/Heartbeat.
 */
@Data
@NoArgsConstructor
public class IOPrintMqttHeartbeat {
    private String uptime;
    private String version;
    private String ip;
    private ERebootingStatus needReboot;
    private List<PrinterStatusResponse> printers;

    public IOPrintMqttHeartbeat(String uptime) {
        this.uptime = uptime;
    }
}
