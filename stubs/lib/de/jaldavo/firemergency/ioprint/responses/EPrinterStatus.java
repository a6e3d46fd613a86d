// Stand-in for the alarm server's shared data class (written from this project's callers).
package de.jaldavo.firemergency.ioprint.responses;

/**
 * State of one printer.
 */
public enum EPrinterStatus {
    Ready, Printing, Has_Error, Offline, Unknown
}
