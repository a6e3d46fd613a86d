/*
 * Lists four named states with no behaviour attached.
 */
package de.jaldavo.ioespa.espa.utils;

public enum EspaState {
    WAITING_FOR_ALARM,
    RECEIVING,
    END_OF_TEXT,
    BCC;
}
