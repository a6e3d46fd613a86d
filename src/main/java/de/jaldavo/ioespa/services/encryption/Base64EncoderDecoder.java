package de.jaldavo.ioespa.services.encryption;

import java.util.Base64;

/**
 * Base64 codec handed to the EncryptionController.
 */
public class Base64EncoderDecoder {

    public byte[] decode(String base64) {
        // The basic decoder throws IllegalArgumentException on line breaks or characters outside
        // the alphabet.
        return Base64.getDecoder().decode(base64);
    }
}
