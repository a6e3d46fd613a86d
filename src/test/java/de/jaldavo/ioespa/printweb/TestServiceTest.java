/*
 * Builds a fixed StatusResponse and returns it from a mocked IOPrintStatusInfoService. TestService
 * renders its test page PDF from that status, and the text of every page is then extracted with
 * OpenPDF so the tests can search for the expected values.
 */
package de.jaldavo.ioespa.printweb;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import de.jaldavo.firemergency.ioprint.responses.EPrinterError;
import de.jaldavo.firemergency.ioprint.responses.EPrinterStatus;
import de.jaldavo.firemergency.ioprint.responses.PrinterStatusResponse;
import de.jaldavo.ioespa.rest.responses.status.ESystemStatus;
import de.jaldavo.ioespa.rest.responses.status.StatusResponse;
import de.jaldavo.ioespa.services.ioprint.IOPrintStatusInfoService;
import de.jaldavo.ioespa.services.ioprint.TestService;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The test page template compiles and is filled with the status that TestService passes. */
class TestServiceTest {

    private String pdfText(boolean withIpConfig) throws Exception {
        StatusResponse status = new StatusResponse();
        status.setStatus(ESystemStatus.OK);
        status.setIp("127.0.0.1");
        status.setCurrentTimestamp("12.12.2026 14:00:00");
        status.setUptime("5 min");
        status.setIoespaVersion("1.0.0");
        status.setMqttConnected(true);
        status.setIpConfig("eth0 inet 127.0.0.1");
        // Two printers with different status, error and enabled flag fill two distinct rows of the
        // printer table.
        status.setPrinters(List.of(
                new PrinterStatusResponse("Printer_A", EPrinterStatus.Ready, EPrinterError.Unknown, true),
                new PrinterStatusResponse("Printer_B", EPrinterStatus.Has_Error, EPrinterError.Offline, false)));
        IOPrintStatusInfoService statusInfoService = mock(IOPrintStatusInfoService.class);
        when(statusInfoService.getSystemStatus()).thenReturn(status);

        // The PDF file is deleted in finally, even when reading it fails.
        File pdf = new TestService(statusInfoService).getTestPdf(withIpConfig);
        try {
            PdfReader reader = new PdfReader(pdf.getAbsolutePath());
            StringBuilder text = new StringBuilder();
            // OpenPDF numbers pages from 1, so the loop runs up to and including getNumberOfPages.
            for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                text.append(new PdfTextExtractor(reader).getTextFromPage(page));
            }
            reader.close();
            return text.toString();
        } finally {
            pdf.delete();
        }
    }

    @Test
    void fillsStatusAndOneRowPerPrinter() throws Exception {
        String text = pdfText(true);
        assertThat(text).contains("IOPrint Testseite", "OK", "127.0.0.1", "1.0.0", "5 min",
                "Printer_A", "Ready", "Printer_B", "Has_Error", "Offline", "false", "eth0 inet");
        assertThat(text).contains("nein / ja");
    }

    @Test
    void fillsWithoutIpConfig() throws Exception {
        // With false, the IP configuration block is left out while the printer table is still
        // rendered.
        assertThat(pdfText(false)).contains("Printer_A").doesNotContain("eth0");
    }
}
