// Stand-in for the alarm server's shared data class (written from this project's callers).
package de.jaldavo.firemergency.ioespa.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class IOEspaMqttHeartbeat {
    private String uptime;
}
