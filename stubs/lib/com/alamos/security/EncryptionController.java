// Stand-in for the vendor's encryption library (own code on the JDK, written from this project's callers).
package com.alamos.security;

import com.alamos.security.exceptions.SignatureException;

import de.jaldavo.firemergency.security.SymmetricEncryptionResult;
import de.jaldavo.ioespa.services.encryption.Base64EncoderDecoder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Formats (all binary values Base64, all texts UTF-8):
 * symmetric: key = PBKDF2WithHmacSHA256(password, 16-byte salt, 65536 iterations, 256 bit),
 * AES/GCM/NoPadding with a 12-byte IV and 128-bit tag appended to the ciphertext;
 * asymmetric: RSA/ECB/OAEPWithSHA-256AndMGF1Padding (MGF1 with SHA-256);
 * signature: SHA256withRSA over the UTF-8 bytes of the text.
 * Keys: public X.509 DER, private PKCS#8 DER, RSA.
 */
public final class EncryptionController {

    private static final EncryptionController INSTANCE = new EncryptionController();

    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final int KEY_BITS = 256;
    private static final int ITERATIONS = 65536;
    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

    private final SecureRandom secureRandom = new SecureRandom();
    private Base64EncoderDecoder codec;
    private PrivateKey privateKey;
    private PublicKey publicKey;

    private EncryptionController() {
    }

    public static EncryptionController getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Base64EncoderDecoder codec) {
        this.codec = codec;
    }

    /**
     * Loads public.key and private.key from the folder; a missing file leaves that key unset.
     */
    public synchronized void initSignature(File keyDir) throws SignatureException {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            File publicFile = new File(keyDir, "public.key");
            File privateFile = new File(keyDir, "private.key");
            publicKey = publicFile.isFile()
                    ? keyFactory.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publicFile.toPath()))) : null;
            privateKey = privateFile.isFile()
                    ? keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateFile.toPath()))) : null;
        } catch (IOException | GeneralSecurityException e) {
            throw new SignatureException("Schlüssel in " + keyDir + " nicht lesbar", e);
        }
    }

    public SymmetricEncryptionResult encryptSymmetric(String password, String text) throws GeneralSecurityException {
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        secureRandom.nextBytes(salt);
        secureRandom.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return new SymmetricEncryptionResult(encode(encrypted), encode(salt), encode(iv));
    }

    public String decryptSymmetric(SymmetricEncryptionResult result, String password) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, decode(result.getSalt())),
                new GCMParameterSpec(TAG_BITS, decode(result.getIv())));
        return new String(cipher.doFinal(decode(result.getEncryptedMessage())), StandardCharsets.UTF_8);
    }

    public String encryptAsymmetric(String publicKeyBase64, String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, toPublicKey(publicKeyBase64), OAEP);
        return encode(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public String decryptAsymmetric(PrivateKey key, String encryptedBase64) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, OAEP);
        return new String(cipher.doFinal(decode(encryptedBase64)), StandardCharsets.UTF_8);
    }

    /**
     * Signs with the loaded private key; the signature is returned as Base64.
     */
    public String sign(String data) throws SignatureException {
        if (privateKey == null) {
            throw new SignatureException("Kein privater Schlüssel geladen");
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return encode(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new SignatureException("Signieren fehlgeschlagen", e);
        }
    }

    /**
     * False when the signature does not match; SignatureException when the public key is unusable.
     */
    public boolean verifySignature(String data, String signatureBase64, String publicKeyBase64) throws SignatureException {
        Signature signature;
        try {
            signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(toPublicKey(publicKeyBase64));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new SignatureException("Öffentlicher Schlüssel nicht verwendbar", e);
        }
        try {
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return signature.verify(decode(signatureBase64));
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * The loaded public key as Base64 of its X.509 DER, or null.
     */
    public String getPublicKey() {
        return publicKey == null ? null : encode(publicKey.getEncoded());
    }

    private SecretKeySpec deriveKey(String password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    private PublicKey toPublicKey(String base64) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode(base64)));
    }

    private byte[] decode(String base64) {
        return codec != null ? codec.decode(base64) : Base64.getDecoder().decode(base64);
    }

    private String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
