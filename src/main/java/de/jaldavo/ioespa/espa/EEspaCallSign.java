package de.jaldavo.ioespa.espa;

/**
 * ESPA control characters with their byte and their readable form, e.g. "<ENQ>".
 */
public enum EEspaCallSign {
    SOH((byte) 0x01, "<SOH>"),
    STX((byte) 0x02, "<STX>"),
    ETX((byte) 0x03, "<ETX>"),
    EOT((byte) 0x04, "<EOT>"),
    ENQ((byte) 0x05, "<ENQ>"),
    ACK((byte) 0x06, "<ACK>"),
    /**
     * The name is NEG_ACK, but it is shown as "<NAK>". The test expects this byte as the answer to
     * a frame with a wrong BCC.
     */
    NEG_ACK((byte) 0x15, "<NAK>"),
    RS((byte) 0x1E, "<RS>"),
    US((byte) 0x1F, "<US>");

    private final byte callSignByte;
    private final String readableCallSign;

    EEspaCallSign(byte callSignByte, String readableCallSign) {
        this.callSignByte = callSignByte;
        this.readableCallSign = readableCallSign;
    }

    public byte getCallSignByte() {
        return callSignByte;
    }

    public String getReadableCallSign() {
        return readableCallSign;
    }

    /**
     * @return the call sign of the given byte, null if it is no ESPA control character
     */
    public static EEspaCallSign findByByte(byte b) {
        // This is a linear search over the constants. Any other byte gives null, so callers must
        // check the result before use.
        for (EEspaCallSign callSign : values()) {
            if (callSign.callSignByte == b) {
                return callSign;
            }
        }
        return null;
    }
}
