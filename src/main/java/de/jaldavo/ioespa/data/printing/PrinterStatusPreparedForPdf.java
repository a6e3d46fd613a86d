package de.jaldavo.ioespa.data.printing;

import de.jaldavo.firemergency.ioprint.responses.PrinterStatusResponse;

import lombok.Getter;

/**
 * One printer row of the test page, with every value as text for the Jasper template.
 */
@Getter
public class PrinterStatusPreparedForPdf {
    private final String name;
    private final String status;
    private final String error;
    private final String enable;

    public PrinterStatusPreparedForPdf(PrinterStatusResponse printerStatusResponse) {
        // The name is passed on as is and may be null.
        this.name = printerStatusResponse.getName();
        // Every value becomes text because the template fields are strings; a null object turns
        // into the text "null".
        this.status = String.valueOf(printerStatusResponse.getStatus());
        this.error = String.valueOf(printerStatusResponse.getError());
        this.enable = String.valueOf(printerStatusResponse.getEnable());
    }
}
