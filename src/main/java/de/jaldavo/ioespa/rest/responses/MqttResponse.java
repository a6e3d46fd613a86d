/*
 * Holds the MQTT state and client count for a REST response.
 */
package de.jaldavo.ioespa.rest.responses;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MqttResponse {
    private boolean active;
    private boolean isConnected;
    private int clients;
    private boolean isFallbackConnected;
}
