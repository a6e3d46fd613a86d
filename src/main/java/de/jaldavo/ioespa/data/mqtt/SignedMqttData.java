package de.jaldavo.ioespa.data.mqtt;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What is sent via MQTT: the encrypted data and the signature over its JSON.
 */
@Getter
@AllArgsConstructor
@JsonPropertyOrder({"encryptedMqttData", "signature"})
public class SignedMqttData {
    private final EncryptedMqttData encryptedMqttData;
    // This signs the JSON of encryptedMqttData only, not the JSON of this wrapper.
    private final String signature;
}
