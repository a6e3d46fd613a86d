/*
 * Maps printer maintenance requests to PrinterService. Each action calls the service directly and
 * then redirects back to /status, so the outcome appears on a freshly built status page.
 */
package de.jaldavo.ioespa.rest.controller.ioprint;

import de.jaldavo.ioespa.services.ioprint.PrinterService;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * Controller that handles all printers related request
 */
@Profile("print")
@Controller
public class PrintersController {

    private final PrinterService printerService;

    public PrintersController(PrinterService printerService) {
        this.printerService = printerService;
    }

    @GetMapping(value = "/reinstallPrinters")
    public String reinstallPrinters() {
        // Removal runs before creation; together the two calls make up the reinstall.
        printerService.removeAllPrinters();
        printerService.createPrinter();
        return "redirect:/status";
    }

    @GetMapping(value = "/restartCups")
    public String restartCups() {
        printerService.restartCups();
        return "redirect:/status";
    }

    @GetMapping(value = "/clearAllJobs/{printerName}")
    public String clearAllJobs(@PathVariable String printerName) {
        // The printer name is taken from the URL path segment and passed on unchanged.
        printerService.clearAllJobs(printerName);
        return "redirect:/status";
    }

}
