package de.jaldavo.ioespa.espa;

/**
 * Helpers for ESPA 4.4.4 frames.
 */
public final class ESPAHelper {

    private ESPAHelper() {
        // NOP
    }

    /**
     * Checks the block check character of a frame "SOH ... ETX BCC": the BCC is the XOR of all
     * bytes after SOH up to and including ETX.
     *
     * @return true wenn die Prüfsumme stimmt, false andernfalls
     */
    public static boolean isChecksumOK(final byte[] frame) {
        // Null or fewer than three bytes never counts as a valid frame.
        if (frame == null || frame.length < 3) {
            return false;
        }
        byte bcc = 0;
        // Start at 1 to skip SOH, and stop before the last byte, which is the BCC itself. Example:
        // SOH 'A' ETX needs BCC 0x41 ^ 0x03 = 0x42.
        for (int i = 1; i < frame.length - 1; i++) {
            bcc ^= frame[i];
        }
        return bcc == frame[frame.length - 1];
    }
}
