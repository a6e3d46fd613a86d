/*
 * Keeps a salted password hash and a zip password, and saves and restores them as Properties with
 * the byte arrays Base64-encoded. A password is checked by hashing the candidate with the stored
 * salt and comparing the bytes with the stored hash. changePassword replaces the salt and hash
 * together and sets wasChanged. The class also generates random passwords and supplies itself
 * through the Supplier interface.
 */
package de.jaldavo.ioespa.data.config;

import de.jaldavo.ioespa.helper.LoggerHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;

@Getter
@Setter
public class IOCredentials implements ConfigFile, Supplier<IOCredentials> {

    public static final String KEY_ZIP_PASSWORD = "zipPassword";
    public static final String KEY_SHARED_SECRET = "sharedSecret";
    public static final String KEY_SALT = "salt";
    public static final String KEY_WAS_CHANGED = "wasChanged";
    public static final int SALT_LENGTH_IN_BYTES = 16;
    public static final int PBKDF_ITERATION_COUNT = 65536;
    public static final int PBKDF_KEY_LENGTH = 128;
    /**
     * This generator is shared by salt creation, password generation and shuffling.
     */
    private final SecureRandom random = new SecureRandom();
    private final Logger logger = LoggerHelper.getLogger(getClass());
    private byte[] sharedSecret;
    private byte[] salt;
    private boolean wasChanged;
    private String zipPassword;

    @SuppressFBWarnings("CT_CONSTRUCTOR_THROW")
    public IOCredentials(String defaultPassword) {
        // changePassword sets wasChanged to true, so it is reset afterwards; the default password
        // therefore counts as not changed.
        changePassword(defaultPassword);
        this.zipPassword = "";
        this.wasChanged = false;
    }

    public IOCredentials(Properties properties) {
        // Expects properties in the form written by toProperties, where sharedSecret and salt are
        // Base64 text.
        this.sharedSecret = Base64.getDecoder().decode(properties.getProperty(KEY_SHARED_SECRET));
        this.salt = Base64.getDecoder().decode(properties.getProperty(KEY_SALT));
        this.zipPassword = properties.getProperty(KEY_ZIP_PASSWORD);
        this.wasChanged = Boolean.parseBoolean(properties.getProperty(KEY_WAS_CHANGED));
    }

    @Override
    public Properties toProperties() {
        Properties props = new Properties();
        props.setProperty(KEY_SHARED_SECRET, Base64.getEncoder().encodeToString(sharedSecret));
        props.setProperty(KEY_SALT, Base64.getEncoder().encodeToString(salt));
        props.setProperty(KEY_ZIP_PASSWORD, zipPassword);
        props.setProperty(KEY_WAS_CHANGED, String.valueOf(wasChanged));
        return props;
    }

    public void changePassword(String newPassword) {
        // A fresh 16-byte salt is drawn for each new password. Salt and hash are assigned only
        // after hashing succeeds, so on failure the previous pair stays valid together.
        var salt = new byte[SALT_LENGTH_IN_BYTES];
        this.random.nextBytes(salt);
        try {
            this.sharedSecret = hashPassword(newPassword, salt);
            this.salt = salt;
            this.wasChanged = true;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            logger.error("Unerwarteter Fehler beim Hashing des Passworts", e);
        }
    }

    public boolean checkPassword(String password) {
        try {
            // Uses the stored salt, so the result is true only for the password last set through
            // changePassword; a hashing error counts as a mismatch.
            return Arrays.equals(hashPassword(password, this.salt), this.sharedSecret);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            logger.error("Unerwarteter Fehler beim Hashing des Passworts", e);
            return false;
        }
    }

    public byte[] hashPassword(String newPassword, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // PBKDF2 with HMAC-SHA1, 65536 iterations and a 128-bit key length, giving a 16-byte
        // result.
        KeySpec spec = new PBEKeySpec(newPassword.toCharArray(), salt, PBKDF_ITERATION_COUNT, PBKDF_KEY_LENGTH);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        return factory.generateSecret(spec).getEncoded();
    }

    /**
     * Builds an eight-character password from two uppercase letters, two lowercase letters, two
     * digits and two characters from all three sets. The characters are then shuffled so the
     * groups do not appear in a fixed order. The sets leave out I, O, l and 0.
     */
    public String generatePassword()
    {
        String upperCaseSet = "ABCDEFGHJKLMNPQRSTUVWXYZ";
        String lowerCaseSet = "abcdefghijkmnopqrstuvwxyz";
        String numberSet = "123456789";

        String upperCaseLetters = RandomStringUtils.random(2, 0, 0, false, false, upperCaseSet.toCharArray(), random);
        String lowerCaseLetters = RandomStringUtils.random(2, 0, 0, false, false, lowerCaseSet.toCharArray(), random);
        String numbers = RandomStringUtils.random(2, 0, 0, false, false, numberSet.toCharArray(), random);
        String totalChars = RandomStringUtils.random(2, 0, 0, false, false,
                (upperCaseSet + lowerCaseSet + numberSet).toCharArray(), random);
        String combinedChars = upperCaseLetters.concat(lowerCaseLetters).concat(numbers).concat(totalChars);
        List<Character> pwdChars = combinedChars.chars().mapToObj(c -> (char) c).collect(Collectors.toList());
        Collections.shuffle(pwdChars, random);

        return pwdChars.stream()
                .collect(StringBuilder::new, StringBuilder::append, StringBuilder::append)
                .toString();
    }

    @Override
    public IOCredentials get() {
        return this;
    }
}
