// Stand-in for the alarm server's shared data class (written from this project's callers).
package de.jaldavo.firemergency.security;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * AES-GCM ciphertext (with tag) plus the PBKDF2 salt and the GCM IV, each Base64.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"encryptedMessage", "salt", "iv"})
public class SymmetricEncryptionResult {
    private String encryptedMessage;
    private String salt;
    private String iv;
}
