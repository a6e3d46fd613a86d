// Stand-in for the alarm server's shared data class (written from this project's callers).
package de.jaldavo.firemergency.ioespa.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Content of the config string.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class IOEspaStringConfig {
    private String mqttServer1;
    private int mqttPort1;
    private String mqttServer2;
    private int mqttPort2 = -1;
    private String mqttFallbackServer;
    private int mqttFallbackPort;
    private String mqttUsername;
    private String mqttPassword;
    private String mqttBaseTopic;
    private String publicKeyReceiver;
    private String authorization;
    private String id;
    private String publicKey;
    private String privateKey;
    private String zipPassword;
}
