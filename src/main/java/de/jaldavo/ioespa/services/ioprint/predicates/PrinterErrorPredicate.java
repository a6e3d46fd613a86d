/*
 * Flags a printer status response as an error when its status is Has_Error, Offline or Unknown,
 * and reports false otherwise.
 */
package de.jaldavo.ioespa.services.ioprint.predicates;

import de.jaldavo.firemergency.ioprint.responses.PrinterStatusResponse;

import java.util.function.Predicate;

public class PrinterErrorPredicate implements Predicate<PrinterStatusResponse> {
	@Override
	public boolean test(PrinterStatusResponse status) {
		// Checked first because reading the status of a null response would throw, so null counts
		// as no error.
		if (status == null)
			return false;
	    switch(status.getStatus()) {
	      case Has_Error: 
	      case Offline: 
	      case Unknown:
	        return true;
	      default:
	        return false;
	    }
	}
}
