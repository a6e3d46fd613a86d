// Stand-in for the alarm server's shared data class (written from this project's callers).
package de.jaldavo.firemergency.ioprint.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.jaldavo.firemergency.security.SymmetricEncryptionResult;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Print job as published by the alarm server. The signature (SHA256withRSA, Base64) covers
 * encryptedMessage.encryptedMessage; password is the RSA-encrypted message password (rsa = true)
 * or the JSON of a SymmetricEncryptionResult keyed with the device's public key (rsa = false).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlarmPrintEncryptedRequest {
    private String id;
    /** dd.MM.yyyy HH:mm:ss x */
    private String timestamp;
    private SymmetricEncryptionResult encryptedMessage;
    private String signature;
    private String password;
    private boolean rsa;
}
