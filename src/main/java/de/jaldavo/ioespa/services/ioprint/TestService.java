/*
 * Produces a PDF status report on demand. Both variants end in the one-argument method, which
 * reads the current system status from the injected status service and copies its fields into a
 * Jasper parameter map. It adds local date and time strings and the printer list, then compiles
 * the classpath template and fills it. The result is exported to a new temporary file whose handle
 * is returned. The bean exists only when the print profile is active.
 */
package de.jaldavo.ioespa.services.ioprint;

import de.jaldavo.ioespa.data.printing.PrinterStatusPreparedForPdf;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.rest.responses.status.StatusResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.JRPdfExporter;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("print")
@SuppressFBWarnings("UI_INHERITANCE_UNSAFE_GETRESOURCE")
public class TestService {

    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final IOPrintStatusInfoService statusInfoService;
    /**
     * Day.month.four-digit year; the time pattern below uses a 24-hour clock followed by the
     * zone's short name, which changes between standard and daylight-saving time.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss z");

    public TestService(IOPrintStatusInfoService statusInfoService) {
        this.statusInfoService = statusInfoService;
    }

    public File getTestPdf() throws JRException, IOException {
        return getTestPdf(false);
    }

    /**
     * When withIpConfig is false the "ipConfig" key is never put, so the no-argument overload
     * yields a report without IP configuration data.
     */
    public File getTestPdf(boolean withIpConfig) throws JRException, IOException {
        StatusResponse statusResponse = statusInfoService.getSystemStatus();
        Map<String, Object> parameters = new HashMap<>();
        // The status is passed as the enum constant's name, so the template works with plain text
        // rather than the enum type.
        parameters.put("STATUS", statusResponse.getStatus().name());
        parameters.put("currentTimestamp", statusResponse.getCurrentTimestamp());
        parameters.put("ip", statusResponse.getIp());
        parameters.put("lastNtpSync", statusResponse.getLastNtpSync());
        parameters.put("javaVersion", statusResponse.getJavaVersion());
        parameters.put("springVersion", statusResponse.getSpringVersion());
        parameters.put("version", statusResponse.getIoespaVersion());
        parameters.put("uptime", statusResponse.getUptime());
        parameters.put("isMqttActive", statusResponse.isMqttActive());
        parameters.put("isMqttConnected", statusResponse.isMqttConnected());
        parameters.put("isSubscriber", statusResponse.isSubscriber());
        parameters.put("isFrpRunning", statusResponse.isFrpRunning());
        if (withIpConfig) {
            parameters.put("ipConfig", statusResponse.getIpConfig());
        }

        // Converting the current instant to the Berlin zone makes the date and time parameters
        // independent of the server's default time zone.
        ZonedDateTime dateTime = new Date().toInstant().atZone(ZoneId.of("Europe/Berlin"));
        parameters.put("date", dateTime.format(DATE_FORMAT));
        parameters.put("time", dateTime.format(TIME_FORMAT));

        // Each printer status is wrapped into its PDF-ready form and handed over as a bean
        // collection data source under "printers", so the template iterates over it separately
        // from the main data.
        List<PrinterStatusPreparedForPdf> printerStatusPreparedForPdfs = statusResponse.getPrinters().stream()
                .map(PrinterStatusPreparedForPdf::new).collect(Collectors.toList());
        parameters.put("printers", new JRBeanCollectionDataSource(printerStatusPreparedForPdfs));

        logger.debug("Testausdruck info ready {}", statusResponse);
        InputStream templateStream = getClass().getResourceAsStream("/testReportTemplate.jrxml");
        logger.debug("Template file '/testReportTemplate.jrxml' successfully found");
        // The template source is compiled on every call, so each report pays the compile cost.
        JasperReport jasperReport = JasperCompileManager.compileReport(templateStream);

        // A default JREmptyDataSource supplies a single empty record, so the main report is
        // rendered once and all its content comes from the parameter map.
        JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, new JREmptyDataSource());
        JRPdfExporter exporter = new JRPdfExporter();
        exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);

        // createTempFile adds its own unique part to the prefix, and the returned file stays on
        // disk for the caller.
        File tmp = File.createTempFile("testReport" + exporter.hashCode(), ".pdf");
        logger.debug("TempFile created at path {}", tmp.getAbsolutePath());
        exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, tmp.getAbsolutePath());

        // Writes the PDF to the temporary path set above; export errors propagate as JRException.
        exporter.exportReport();
        return tmp;
    }

}
