// Stand-in for the alarm server's shared data class (written from this project's callers).
package de.jaldavo.firemergency.ioprint.responses;

/**
 * Overall outcome of one print job.
 */
public enum EIOPrintResponseStatus {
    SUCCESSFUL, PARSE_ERROR, PUBLIC_KEY_INCORRECT, SIGNATURE_INCORRECT, DECRYPTION_ERROR, PDF_DAMAGED, NO_PRINTERS, OLD_ALARM
}
