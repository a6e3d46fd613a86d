package de.jaldavo.ioespa.data.mqtt;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.jaldavo.firemergency.security.SymmetricEncryptionResult;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Symmetrically encrypted message with its password, encrypted for the receiver. The property
 * order is fixed, because the signature covers the JSON of this object.
 */
@Getter
@AllArgsConstructor
@JsonPropertyOrder({"symmetricEncryptionResult", "encryptedPassword"})
public class EncryptedMqttData {
    // The property order set on the class decides the signed JSON, so reordering the fields or the
    // annotation changes what the signature covers.
    private final SymmetricEncryptionResult symmetricEncryptionResult;
    // The password for the symmetric result, encrypted with the receiver's public key.
    private final String encryptedPassword;
}
