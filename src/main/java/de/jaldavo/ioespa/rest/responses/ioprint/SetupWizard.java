/*
 * Carries the state of a multi-step setup wizard. It holds the detected printers, the current step
 * and finish flag, a result and message for each check, and the progress of an alarm through FE2
 * printing. It also carries the password rule results.
 */
package de.jaldavo.ioespa.rest.responses.ioprint;

import de.jaldavo.firemergency.ioprint.responses.PrinterStatusResponse;
import de.jaldavo.ioespa.rest.requests.PasswordValidator;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SetupWizard {
    private List<PrinterStatusResponse> printers;

    private int step;
    private boolean finish;

    /**
     * These flags are boxed Boolean, so each check result can be null as well as true or false.
     */
    private Boolean localPrintingOk;
    private String localPrintingMessage;

    private Boolean configurationOk;
    private String configurationMessage;

    private Boolean mqttOk;
    private String mqttMessage;

    private Boolean fe2PrintingOk;
    private String fe2PrintingMessage;

    private Boolean passwordOk;
    private String passwordMessage;

    private String fe2PrintingAlarmReceived;
    private String fe2PrintingAlarmParsed;
    private String fe2PrintingAlarmPrinting;
    private String fe2PrintingAlarmError;

    /**
     * Holds the per-rule flags set by PasswordValidator.validatePass, so each failed password rule
     * can be reported.
     */
    private PasswordValidator passwordValidation;
}
