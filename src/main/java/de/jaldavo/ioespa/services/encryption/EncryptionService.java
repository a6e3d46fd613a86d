/*
 * Encrypts outgoing alarm messages in a hybrid scheme. A fresh random password encrypts the
 * message symmetrically, and that password is encrypted with the receiver's public key from the
 * MQTT config. The JSON of the encrypted data is then signed, and the result is wrapped together
 * with its signature. The constructor prepares the process-wide EncryptionController with a Base64
 * codec and with the signing setup from the key folder, which savePrivatePublicKey also writes
 * into. When there is no MQTT config, encrypt passes messages through as plaintext.
 */
package de.jaldavo.ioespa.services.encryption;

import com.alamos.security.EncryptionController;
import com.alamos.security.exceptions.SignatureException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.jaldavo.firemergency.security.SymmetricEncryptionResult;
import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.data.mqtt.EncryptedMqttData;
import de.jaldavo.ioespa.data.mqtt.SignedMqttData;
import de.jaldavo.ioespa.helper.LoggerHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class EncryptionService {

    /**
     * The path is relative, so it resolves against the process working directory. Both the
     * constructor and savePrivatePublicKey use it.
     */
    public static final String PATH_TO_KEYS = "config/keys";

    /**
     * Length of each of the five password segments, so every password has 5 × 5 = 25 characters.
     */
    public static final int DEFAULT_AMOUNT_OF_CHARS = 5;
    /**
     * Code-point bounds passed to RandomStringUtils in generatePassword.
     */
    public static final int ASCII_A = 65;
    public static final int ASCII_Z = 90;
    public static final int ASCII_LOWERCASE_A = 97;
    public static final int ASCII_LOWERCASE_Z = 122;
    public static final int ASCII_EXCLAMATION = 33;
    public static final int ASCII_SLASH = 47;
    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final MqttConfig config;

    /**
     * Obtained through getInstance, so this object is shared with any other user in the JVM. The
     * constructor initialises it.
     */
    private final EncryptionController encryptionController;

    private final ObjectMapper objectMapper;
    private final Base64EncoderDecoder base64 = new Base64EncoderDecoder();
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * A SignatureException from initSignature escapes the constructor and fails creation of this
     * component. The folder is created before initSignature receives it. mkdirs returning false is
     * normal when the folder already exists.
     */
    @SuppressFBWarnings("CT_CONSTRUCTOR_THROW")
    public EncryptionService(ConfigHolder configHolder) throws SignatureException {
        this.objectMapper = new ObjectMapper();
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        this.encryptionController = EncryptionController.getInstance();
        this.encryptionController.init(base64);

        this.config = configHolder.getMqttConfig();
        File file = new File(PATH_TO_KEYS);
        boolean created = file.mkdirs();
        logger.debug("{} created: {}", file.getAbsolutePath(), created);
        this.encryptionController.initSignature(file);
    }

    /**
     * Any failure is logged and swallowed, so the caller cannot tell whether the keys were stored.
     * Causes include invalid Base64, a key that is not RSA, or an I/O error.
     */
    @SuppressFBWarnings({"RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", "REC_CATCH_EXCEPTION"})
    public void savePrivatePublicKey(String privateKeyAsBase64, String publicKeyAsBase64) {
        try {
            File folderForKeys = new File(PATH_TO_KEYS);
            folderForKeys.mkdirs();

            // Both keys must be RSA. The public key is X.509-encoded and the private key is
            // PKCS#8-encoded. Parsing checks them before anything is deleted or written.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(base64.decode(publicKeyAsBase64)));
            PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(base64.decode(privateKeyAsBase64)));
            // Existing key files are deleted only now. If writing below then fails, the folder is
            // left without one or both keys.
            new File(PATH_TO_KEYS.concat("/public.key")).delete();
            new File(PATH_TO_KEYS.concat("/private.key")).delete();

            try (
                    FileOutputStream fosPublic = new FileOutputStream(PATH_TO_KEYS.concat("/public.key"));) {
                // The public key is written first. The nested try closes the private stream before
                // the public one.
                fosPublic.write(publicKey.getEncoded());
                try (
                        FileOutputStream fosPrivate = new FileOutputStream(PATH_TO_KEYS.concat("/private.key"));) {
                    fosPrivate.write(privateKey.getEncoded());
                }
            }
        } catch (Exception e) {
            logger.error("Private/Public Key konnte nicht persistiert werden", e);
        }
    }

    /**
     * Returns the message unchanged when the config is null. Otherwise each call uses a new
     * password, and any exception from encryption, signing or serialisation propagates to the
     * caller.
     */
    public String encrypt(String message) throws Exception {
        if (this.config == null) {
            logger.info("Keine Konfiguration gefunden, Nachricht wird nicht verschlüsselt");
            return message;
        }

        logger.trace("Generiere Passwort");
        String password = this.generatePassword();

        logger.trace("Verschlüssele Nachricht");
        SymmetricEncryptionResult symmetricEncryptionResult = this.encryptionController.encryptSymmetric(password, message);
        logger.trace("Verschlüssele Passwort");
        String encryptedPassword =
                this.encryptionController.encryptAsymmetric(this.config.getPublicKeyReceiver(), password);

        EncryptedMqttData encryptedMqttData = new EncryptedMqttData(symmetricEncryptionResult, encryptedPassword);
        // The signature covers exactly this serialisation. The outer JSON serialises
        // encryptedMqttData again with the same mapper.
        String json = this.objectMapper.writeValueAsString(encryptedMqttData);

        logger.trace("Signiere Paket");
        String signature = this.encryptionController.sign(json);
        return this.objectMapper.writeValueAsString(new SignedMqttData(encryptedMqttData, signature));
    }

    /**
     * Builds 25 characters from five segments of 5 each: upper-case letters, lower-case letters,
     * digits, punctuation from the 33–47 range, and letters or digits. A start and end of 0, 0
     * leaves the range to the library default, and the letter and digit flags filter it.
     */
    private String generatePassword() {
        String upperCaseLetters =
                RandomStringUtils.random(DEFAULT_AMOUNT_OF_CHARS, ASCII_A, ASCII_Z, true, true, null, secureRandom);
        String lowerCaseLetters =
                RandomStringUtils.random(DEFAULT_AMOUNT_OF_CHARS, ASCII_LOWERCASE_A, ASCII_LOWERCASE_Z, true,
                        true, null, secureRandom);
        String numbers = RandomStringUtils.random(DEFAULT_AMOUNT_OF_CHARS, 0, 0, false, true, null, secureRandom);
        String specialChar = RandomStringUtils.random(DEFAULT_AMOUNT_OF_CHARS, ASCII_EXCLAMATION, ASCII_SLASH,
                false, false, null, secureRandom);
        String totalChars = RandomStringUtils.random(DEFAULT_AMOUNT_OF_CHARS, 0, 0, true, true, null, secureRandom);
        String combinedChars = upperCaseLetters.concat(lowerCaseLetters)
                .concat(numbers)
                .concat(specialChar)
                .concat(totalChars);
        List<Character> pwdChars = combinedChars.chars()
                .mapToObj(c -> (char) c)
                .collect(Collectors.toList());
        // Shuffling with the secure generator stops each character class from sitting at a fixed
        // position, such as the digits always at 10–14.
        Collections.shuffle(pwdChars, secureRandom);
        // The three-argument collect appends each Character to one StringBuilder.
        return pwdChars.stream()
                .collect(StringBuilder::new, StringBuilder::append, StringBuilder::append)
                .toString();
    }
}
