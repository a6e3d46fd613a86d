/*
 * Manages printers through ExecuteCommandHelper: it creates and removes printers, restarts CUPS,
 * keeps a file-backed list of disabled printers, sends PDFs to every enabled printer and turns the
 * helper's text answers into status enums. A print call writes bytes to a temp file, filters the
 * helper's printer list through the disabled list, submits the file to each printer in parallel,
 * waits a few seconds and maps the job's status keyword to an EPrinterResponse. Printer status
 * answers are parsed token by token into an EPrinterStatus and an EPrinterError, and an offline
 * answer switches on ResumingService. The disabled list is loaded lazily once and rewritten to
 * disk after each change.
 */
package de.jaldavo.ioespa.services.ioprint;

import de.jaldavo.firemergency.ioprint.responses.EPrinterError;
import de.jaldavo.firemergency.ioprint.responses.EPrinterResponse;
import de.jaldavo.firemergency.ioprint.responses.EPrinterStatus;
import de.jaldavo.firemergency.ioprint.responses.PrinterStatusResponse;
import de.jaldavo.ioespa.data.printing.JobInfo;
import de.jaldavo.ioespa.helper.ExecuteCommandHelper;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.helper.exceptions.GenericException;
import de.jaldavo.ioespa.services.config.ConfigurationService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@SuppressFBWarnings(value = "DM_CONVERT_CASE")
@Component
@Profile("print")
public class PrinterService {
    /**
     * Token-count threshold and the two token positions that parsePrinterStatus joins into its
     * short status phrase.
     */
    public static final int PRINTER_INFO_LINE_LENGTH = 4;
    public static final int LINE_INDX_3 = 3;
    public static final int LINE_INDX_2 = 2;
    /**
     * Seconds a job may have been printing before parsePrintingError reports EPrinterError.Other.
     */
    public static final int MAX_TIME_JOB_SHOULD_BE_IN_QUEUE = 45;
    /**
     * Seconds print waits after submitting a job before it asks for the job's status.
     */
    public static final int WAIT_JOB_SENDING_IN_SEC = 5;

    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final ExecuteCommandHelper commandHelper;
    private final PrinterRulesService printerRulesService;
    /**
     * Cached disabled names, null until first loaded from file; only used when
     * supportMultiplePrinters is true.
     */
    private List<String> disabledPrinters;
    @Value("${supportMultiplePrinters}")
    private boolean supportMultiplePrinters;
    @Value("${printer.model}")
    private String name;
    @Value("${printer.driverPath}")
    private String driverPath;
    private final ConfigurationService configurationService;
    private final ResumingService resumingService;

    /**
     * Status keywords grouped by the EPrinterResponse they map to in parseStatus; a status must
     * equal an entry after trim and lowercase, so a partial match never counts.
     */
    private static final List<String> PRINTING = List.of("job-incoming", "job-data-insufficient", "job-outgoing", "job-interpreting", "job-transforming", "job-printing");
    private static final List<String> QUEUED = List.of("job-queued", "job-queued-for-marker", "queued-in-device", "none");
    private static final List<String> OFFLINE = List.of("printer-stopped-partly", "printer-stopped", "service-off-line");
    private static final List<String> CANCELED = List.of("job-canceled-by-user", "job-canceled-by-operator", "job-canceled-at-device", "aborted-by-system");
    private static final List<String> FAILED = List.of("unsupported-compression", "compression-error", "unsupported-document-format",
            "document-format-error", "document-access-error", "submission-interrupted", "job-completed-with-warnings", "job-completed-with-errors");
    private static final List<String> COMPLETED = List.of("job-completed-successfully", "processing-to-stop-point");
    private static final List<String> HAS_PROBLEM = List.of("resources-are-not-ready");

    public PrinterService(ExecuteCommandHelper commandHelper, PrinterRulesService printerRulesService, ConfigurationService configurationService, ResumingService resumingService) {
        this.commandHelper = commandHelper;
        this.printerRulesService = printerRulesService;
        this.configurationService = configurationService;
        this.resumingService = resumingService;
    }

    /**
     * Returns empty without touching any printer when the helper finds no USB URL; otherwise
     * creates the printer with the configured driver, applies the printer rules, restarts CUPS and
     * returns the configured name.
     */
    public Optional<String> createPrinter() {
        Optional<String> usbUrl = commandHelper.getPrinterUrl();
        if (usbUrl.isEmpty()) {
            return Optional.empty();
        }
        commandHelper.createPrinter(name, usbUrl.get(), driverPath);
        printerRulesService.createPrinterRules();
        restartCups();
        return Optional.of(name);
    }

    public void removePrinter(String printerName) {
        commandHelper.removePrinter(printerName);
    }

    /**
     * Removes each printer the helper lists; an exception while listing or removing stops the loop
     * and is only logged, leaving the remaining printers in place.
     */
    public void removeAllPrinters() {
        try {
            commandHelper.getPrintersList().forEach(this::removePrinter);
        } catch (Exception e) {
            logger.error("Can not get Printers List", e);
        }
    }

    /**
     * With multiple-printer support off this returns a new empty list on each call, so isEnable is
     * true for any name; with it on, the file is read once and the cached list itself is returned.
     */
    public List<String> getDisabledPrinters() {
        if (supportMultiplePrinters) {
            if (disabledPrinters == null) {
                loadFromFile();
            }
            return disabledPrinters;
        }
        return new ArrayList<>();
    }

    /**
     * disable true adds the name to the disabled list, false removes it. Names are trimmed to
     * match the trimmed lines loaded from file. The file is rewritten after each change.
     */
    public void disablePrinter(String printerName, boolean disable) {
        if (!supportMultiplePrinters) {
            return;
        }
        // The list is loaded from the file first, so a change made before the first read keeps
        // the entries already saved on disk.
        if (disabledPrinters == null) {
            loadFromFile();
        }
        if (disable) {
            // No duplicate check here: disabling a name twice stores it twice, which is why
            // enabling uses removeAll to drop every copy.
            disabledPrinters.add(printerName.trim());
        } else {
            disabledPrinters.removeAll(List.of(printerName.trim()));
        }
        saveToFile();
    }

    /**
     * Compares the name as given against trimmed entries, so a name with surrounding spaces does
     * not match.
     */
    public boolean isEnable(String name) {
        return !getDisabledPrinters().contains(name);
    }

    @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING")
    private void saveToFile() {
        try {
            Path printers = getDisabledPrintersFilePath(true);
            if (printers == null) {
                logger.warn("Cannot save DisabledPrinters, file not found.");
                return;
            }
            try (FileWriter writer = new FileWriter(printers.toString(), false)) {
                for (String s : disabledPrinters) {
                    writer.write(s);
                    writer.write("\n");
                }
            }
        } catch (IOException e) {
            logger.error("Cannot save DisabledPrinters", e);
        }
    }

    /**
     * Replaces the cache with a new list before reading, so a missing file or read error leaves an
     * empty or partly filled list rather than null, and getDisabledPrinters does not read again.
     * Each line is trimmed; blank lines become empty entries.
     */
    private void loadFromFile() {
        logger.trace("loadFromFile()");
        disabledPrinters = new ArrayList<>();
        try {
            Path printers = getDisabledPrintersFilePath(false);
            if (printers == null) {
                logger.warn("Cannot load DisabledPrinters, file not found.");
                return;
            }
            try (BufferedReader reader = Files.newBufferedReader(printers)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    disabledPrinters.add(line.trim());
                }
            }
        } catch (IOException e) {
            logger.error("Cannot load DisabledPrinters", e);
        }
    }

    /**
     * The relative path is resolved against the working directory. An existing file is returned;
     * an exception while checking is logged and treated as absent; an absent file is created only
     * when createIfNotExist is true, otherwise null is returned.
     */
    private Path getDisabledPrintersFilePath(boolean createIfNotExist) throws IOException {
        File file = new File("config/disabledPrinters");
        try {
            if (Files.exists(file.toPath())) {
                return Paths.get(file.toURI());
            }
        } catch (Exception e) {
            logger.error("Error geting File {}", file.getAbsolutePath(), e);
        }
        if (createIfNotExist) {
            return createDisabledPrintersFile();
        }
        return null;
    }


    @Nullable
    private Path createDisabledPrintersFile() {
        File file = new File("config/disabledPrinters");
        Path printers = file.toPath();
        if (!Files.exists(printers)) {
            try {
                Files.createFile(printers);
                logger.info("File {} created", printers);
                return printers;
            } catch (Exception ex) {
                logger.error("File {} could not be created", printers, ex);
                return null;
            }
        }
        return printers;
    }

    /**
     * Returns null on IOException; the null checks in the print methods turn that into a null
     * result. The content hash only labels the file; createTempFile still adds a unique part, so
     * equal PDFs get separate files.
     */
    protected File createTmp(byte[] pdf) {
        try {
            File tmp = File.createTempFile("printing" + Arrays.hashCode(pdf), ".pdf");
            logger.debug("TempFile created at path {}", tmp.getAbsolutePath());
            Files.write(tmp.toPath(), pdf);
            return tmp;
        } catch (IOException e) {
            logger.error("Error creating tmp file", e);
            return null;
        }
    }

    public boolean isRestartingServicesDone() {
        return ExecuteCommandHelper.isRestartingServicesDone();
    }

    /**
     * One status per printer the helper lists; a listing error gives an empty list.
     */
    public List<PrinterStatusResponse> getPrinterStatusList() {
        return getPrintersList().stream().map(this::readPrinterStatus).collect(Collectors.toList());
    }

    /**
     * The temp file is deleted in finally whether printing succeeds, fails or throws;
     * deleteQuietly also accepts the null that createTmp returns on failure.
     */
    public Map<String, JobInfo> print(byte[] pdf, int copies) throws GenericException {
        logger.trace("print byte[]'{}' hash, {} copies", Arrays.hashCode(pdf), copies);
        File tmp = createTmp(pdf);
        try {
            return print(tmp, copies);
        } finally {
            FileUtils.deleteQuietly(tmp);
        }
    }

    /**
     * Throws GenericException only when no enabled printer exists; otherwise the result is the
     * per-printer map, or null when the file is null or printing fails as a whole.
     */
    public Map<String, JobInfo> print(File pdf, int copies) throws GenericException {
        logger.trace("print File '{}', {} copies", pdf != null ? pdf.getAbsolutePath() : "null", copies);
        List<String> enabledPrinters = getEnabledPrinters();
        if (enabledPrinters.isEmpty()) {
            logger.error("List enabled printers is Empty");
            throw new GenericException("No printers");
        }
        return print(pdf, copies, enabledPrinters);
    }

    @Nullable
    private Map<String, JobInfo> print(File pdf, int copies, List<String> enabledPrinters) {
        logger.trace("print File {} in {} enabledPrinters, {} copies", pdf != null ? pdf.getAbsolutePath() : "null", enabledPrinters.size(), copies);
        if (pdf == null) {
            logger.error("Tmp file is empty or not created. Nothing to print");
            return null;
        }
        try {
            // Printers are served in parallel, each call blocking through its status wait; the map
            // is keyed by printer name, and a duplicate name makes toMap throw, which the catch
            // turns into null.
            return enabledPrinters.stream().parallel().collect(Collectors.toMap(c -> c, c -> print(pdf, copies, c)));
        } catch (Exception e) {
            logger.error("Error during printing!", e);
            return null;
        }
    }

    /**
     * Submits the file with the duplex setting from the app config, waits WAIT_JOB_SENDING_IN_SEC,
     * then asks for the job's status. No job name from the helper gives Failed; an IOException or
     * an interrupted wait gives Unknown, both without a job name.
     */
    public JobInfo print(File file, int copies, String printerName) {
        logger.trace("print File {} in printer {}, {} copies", file != null ? file.getAbsolutePath() : "null", printerName, copies);
        try {
            if (file == null) {
                return new JobInfo(EPrinterResponse.Failed, Optional.empty());
            }
            Optional<String> jobName = commandHelper.print(copies, printerName, file, configurationService.loadAppConfig().isDuplexOn());
            if (jobName.isPresent()) {
                try {
                    TimeUnit.SECONDS.sleep(WAIT_JOB_SENDING_IN_SEC);
                } catch (InterruptedException e) {
                    throw new GenericException(e);
                }
                EPrinterResponse ePrinterResponse = askStatusJob(printerName, jobName.get());
                logger.info("For {} printer EPrinterResponse is {}", printerName, ePrinterResponse.name());
                return new JobInfo(ePrinterResponse, jobName);
            }
            logger.warn("For {} printer EPrinterResponse is Failed", printerName);
            return new JobInfo(EPrinterResponse.Failed, Optional.empty());
        } catch (IOException | GenericException e) {
            logger.warn("For {} printer EPrinterResponse is Unknown", printerName, e);
            return new JobInfo(EPrinterResponse.Unknown, Optional.empty());
        }
    }

    private List<String> getPrintersList() {
        try {
            return commandHelper.getPrintersList();
        } catch (Exception e) {
            logger.error("Error getting list of printers ", e);
            return new ArrayList<>();
        }
    }

    /**
     * Filters the helper's printer list through isEnable, so with multiple-printer support off
     * every listed printer is used.
     */
    private List<String> getEnabledPrinters() {
        return getPrintersList().stream().filter(this::isEnable).collect(Collectors.toList());
    }

    /**
     * An IOException from the status command yields Unknown status and error, still carrying the
     * enabled flag.
     */
    private PrinterStatusResponse readPrinterStatus(String name) {
        try {
            String answer = commandHelper.getPrinterStatus(name);
            return parsePrinterStatus(name, answer);
        } catch (IOException e) {
            return new PrinterStatusResponse(name, EPrinterStatus.Unknown, EPrinterError.Unknown, isEnable(name));
        }
    }

    @NotNull
    public PrinterStatusResponse parsePrinterStatus(String name, String answer) {
        if (!StringUtils.hasLength(answer)) {
            return new PrinterStatusResponse(name, EPrinterStatus.Unknown, EPrinterError.Unknown, isEnable(name));
        }
        String[] printerInfo = (answer.split(" "));
        // Needs at least five space-separated tokens; tokens 2 and 3 are matched below, and the
        // phrases of three or more words against the whole answer.
        if (printerInfo.length > PRINTER_INFO_LINE_LENGTH) {
            String answerStatus = (printerInfo[LINE_INDX_2] + " " + printerInfo[LINE_INDX_3]).toLowerCase();
            String answerLowerCase = answer.toLowerCase();
            EPrinterStatus ePrinterStatus = EPrinterStatus.Unknown;
            EPrinterError ePrinterError = EPrinterError.Unknown;

            // This phrase takes precedence over every other check and returns at once with
            // Has_Error and Printer_error.
            if (answerLowerCase.contains("no suitable destination host found")) {
                ePrinterStatus = EPrinterStatus.Has_Error;
                ePrinterError = EPrinterError.Printer_error;
                return new PrinterStatusResponse(name, ePrinterStatus, ePrinterError, isEnable(name));
            }
            if (answerStatus.contains("idle")) {
                ePrinterStatus = EPrinterStatus.Ready;
            }
            if (answerStatus.contains("faulted")) {
                ePrinterStatus = EPrinterStatus.Has_Error;
            }
            // The short phrase holds only tokens 2 and 3, so these checks match words at that
            // position only, unlike the whole-answer checks below.
            if (answerStatus.contains("paper misfeed")) {
                ePrinterError = EPrinterError.No_Paper;
            }
            if (answerStatus.contains("rendering completed") || answerStatus.contains("low ink")) {
                ePrinterError = EPrinterError.Low_Toner;
            }
            if (answerStatus.contains("now printing")) {
                ePrinterError = parsePrintingError(answer, name);
                ePrinterStatus = EPrinterError.Other.equals(ePrinterError) ? EPrinterStatus.Has_Error : EPrinterStatus.Printing;
            }
            if (answerStatus.contains("offline") || answerStatus.contains("disabled") || answerLowerCase.contains("waiting for printer to become available")
                    || answerLowerCase.contains("unable to locate printer")) {
                ePrinterError = EPrinterError.Offline;
                // Side effect: each offline answer asks ResumingService to enable resuming, even
                // though this is a status query.
                resumingService.enableResuming();
            }

            return new PrinterStatusResponse(name, ePrinterStatus, ePrinterError, isEnable(name));
        } else {
            return new PrinterStatusResponse(name, EPrinterStatus.Unknown, EPrinterError.Unknown, isEnable(name));
        }
    }

    /**
     * Takes the text after "now printing" up to the next space as the job name, e.g. "... now
     * printing P-12 since ..." gives "P-12"; with no space after it, Unknown is returned. A known
     * start time more than MAX_TIME_JOB_SHOULD_BE_IN_QUEUE seconds ago gives Other; anything else,
     * an IOException included, gives Unknown.
     */
    private EPrinterError parsePrintingError(String answer, String printer) {
        logger.trace("parsePrintingError answer-'{}',printer-'{}'", answer, printer);
        int jobNameStart = answer.toLowerCase().indexOf("now printing") + "now printing ".length();
        int jobNameEnd = answer.indexOf(" ", jobNameStart);
        if (jobNameEnd == -1) {
            return EPrinterError.Unknown;
        }
        String jobName = answer.substring(jobNameStart, jobNameEnd).trim();
        try {
            Optional<ZonedDateTime> jobStartingTime = commandHelper.getJobStartingTime(printer, jobName);
            if (jobStartingTime.isPresent() && ChronoUnit.SECONDS.between(jobStartingTime.get(), ZonedDateTime.now()) > MAX_TIME_JOB_SHOULD_BE_IN_QUEUE) {
                logger.info("Job {} printing > 20 sec. Unknown error", jobName);
                return EPrinterError.Other;
            }
        } catch (IOException e) {
            logger.warn("Error parsing job starting time", e);
        }
        return EPrinterError.Unknown;
    }

    /**
     * An empty status from the helper or an IOException both give Unknown; otherwise parseStatus
     * maps the status text.
     */
    public EPrinterResponse askStatusJob(String name, String jobName) {
        try {
            Optional<String> statusJob = commandHelper.askJobStatus(name, jobName);
            if (statusJob.isEmpty()) {
                logger.info("Job with ID {} for printer {} has status  EPrinterResponse.Unknown", jobName, name);
                return EPrinterResponse.Unknown;
            }
            EPrinterResponse ePrinterResponse = parseStatus(statusJob.get());
            logger.info("Job with ID {} for printer {} has status  EPrinterResponse.{}", jobName, name, ePrinterResponse.name());
            return ePrinterResponse;
        } catch (IOException e) {
            logger.error("For {} printer EPrinterResponse is Unknown. askStatusJob command has error ", name, e);
            return EPrinterResponse.Unknown;
        }
    }

    /**
     * Lists are checked in declaration order; any text found in none of them gives Unknown.
     */
    private EPrinterResponse parseStatus(String status) {
        status = status.trim().toLowerCase();
        if (PRINTING.contains(status)) {
            return EPrinterResponse.Printing;
        }
        if (QUEUED.contains(status)) {
            return EPrinterResponse.In_Queue;
        }
        if (OFFLINE.contains(status)) {
            return EPrinterResponse.Offline;
        }
        if (CANCELED.contains(status)) {
            return EPrinterResponse.Canceled;
        }
        if (FAILED.contains(status)) {
            return EPrinterResponse.Failed;
        }
        if (COMPLETED.contains(status)) {
            return EPrinterResponse.Completed;
        }
        if (HAS_PROBLEM.contains(status)) {
            return EPrinterResponse.Has_Problem;
        }
        return EPrinterResponse.Unknown;
    }

    /**
     * Returns the seconds since the job started, e.g. 30 for a job started 30 seconds ago, or -1
     * when the start time is unknown or any exception occurs.
     */
    public long checkJobTime(String printerName, String jobName) {
        try {
            Optional<ZonedDateTime> jobStartingTime = commandHelper.getJobStartingTime(printerName, jobName);
            return jobStartingTime.map(zonedDateTime -> ChronoUnit.SECONDS.between(zonedDateTime, ZonedDateTime.now())).orElse(-1L);
        } catch (Exception e) {
            logger.warn("Parse date error ", e);
            return -1;
        }
    }

    /**
     * Cancels jobs on all printers; an IOException is only logged.
     */
    public void cancelAllJobs() {
        try {
            commandHelper.cancelAllJobs();
        } catch (IOException e) {
            logger.warn("cancelAllJobs error ", e);
        }
    }

    public void restartCups() {
        try {
            commandHelper.restartCups();
        } catch (IOException e) {
            logger.error("Can not restart cups", e);
        }
    }

    /**
     * Returns the helper's result for this one printer, or false on IOException.
     */
    public boolean clearAllJobs(String printerName) {
        try {
            return commandHelper.cancelAllJobs(printerName);
        } catch (IOException e) {
            logger.warn("cancelAllJobs error ", e);
            return false;
        }
    }

    /**
     * Returns "---" for null or blank output and the exception's message on IOException, so
     * callers get display text instead of an exception.
     */
    public String getRunningJobs() {
        try {
            String runningJobs = commandHelper.getRunningJobsAsPlainText();
            if (!StringUtils.hasText(runningJobs)) {
                return "---";
            }
            return runningJobs;
        } catch (IOException e) {
            return e.getLocalizedMessage();
        }
    }
}
