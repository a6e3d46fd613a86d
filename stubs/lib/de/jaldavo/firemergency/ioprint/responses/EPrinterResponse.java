// Stand-in for the alarm server's shared data class (written from this project's callers).
package de.jaldavo.firemergency.ioprint.responses;

/**
 * State of one print job on one printer.
 */
public enum EPrinterResponse {
    In_Queue, Printing, Completed, Canceled, Failed, Offline, Door_Open, Jammed, Low_Paper, No_Paper, No_Toner, Has_Problem, Unknown
}
