/*
 * Adapts IOCredentials to Spring Security's PasswordEncoder, so password checks run against the
 * one hash held in IOCredentials.
 */
package de.jaldavo.ioespa.data.config;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

@Component
public class PasswordEncryptor implements PasswordEncoder {

    private final IOCredentials credentials;

    public PasswordEncryptor(IOCredentials credentials){
        this.credentials = credentials;
    }

    @SuppressFBWarnings("THROWS_METHOD_THROWS_RUNTIMEEXCEPTION")
    public String encode(CharSequence rawPassword){
        try {
            return Arrays.toString(credentials.hashPassword(String.valueOf(rawPassword), credentials.getSalt()));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Ignores encodedPassword and compares the raw password with the hash stored in the
     * credentials.
     */
    public boolean matches(CharSequence rawPassword, String encodedPassword){
        return credentials.checkPassword(String.valueOf(rawPassword));
    }
}
