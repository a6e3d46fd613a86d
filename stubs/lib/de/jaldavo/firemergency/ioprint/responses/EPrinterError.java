// Stand-in for the alarm server's shared data class (written from this project's callers).
package de.jaldavo.firemergency.ioprint.responses;

/**
 * Error of one printer.
 */
public enum EPrinterError {
    Printer_error, No_Paper, Low_Toner, Offline, Other, Unknown
}
