/*
 * Handles a single request that creates a test PDF and hands it to the printer service. The
 * outcome is reported to the status page as a flash message.
 */
package de.jaldavo.ioespa.rest.controller.ioprint;

import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.services.ioprint.PrinterService;
import de.jaldavo.ioespa.services.ioprint.TestService;

import java.io.File;
import java.io.IOException;

import net.sf.jasperreports.engine.JRException;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controller that handles all test related request
 */
@Profile("print")
@Controller
public class TestController {

    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final TestService testService;
    private final PrinterService printerService;

    public TestController(TestService testService, PrinterService printerService) {
        this.testService = testService;
        this.printerService = printerService;
    }

    /**
     * creates the test pdf
     * sends it direct to printer
     */
    @GetMapping(value = "/test")
    public String createPdf(RedirectAttributes redirAttrs) {
        try {
            // Creation and printing share one try block, so a failure in either step skips the
            // success message further down.
            File testPdf = testService.getTestPdf();
            logger.debug("Test Pdf successfully created");
            printerService.print(testPdf, 1);
        } catch (JRException | IOException e) {
            logger.warn("Fehler beim Erstellen der Testseite", e);
            redirAttrs.addFlashAttribute("error", "Fehler beim Erstellen der Testseite");
            return "redirect:/status";
        } catch (Exception e) {
            logger.warn("Druckfehler. Möglicherweise wurden keine aktiven Drucker gefunden.", e);
            redirAttrs.addFlashAttribute("error", "Druckfehler. Möglicherweise wurden keine aktiven Drucker gefunden.");
            return "redirect:/status";
        }
        // Reached only when no exception occurred, so a success message and an error message are
        // never both set.
        redirAttrs.addFlashAttribute("success", "Testseite zum Drucken gesendet");

        return "redirect:/status";
    }
}
