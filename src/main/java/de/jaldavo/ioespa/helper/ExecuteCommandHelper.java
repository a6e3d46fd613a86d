/*
 * Runs shell commands on the host and turns their text output into results for printing,
 * print-job, printer-management and service-control callers. Each operation builds a command from
 * one of the string templates below, single-quotes the caller-supplied strings through shellQuote,
 * and passes it to the private execUbuntuCommand, which runs it through /bin/sh and returns its
 * standard output. A static volatile flag, shared by every instance, makes ordinary commands poll
 * and wait while udev, CUPS or a service is being restarted; the restart calls themselves skip
 * that wait. Job start times are cut from the end of lpstat output and tried against an ordered
 * list of date formatters.
 */
package de.jaldavo.ioespa.helper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
@SuppressFBWarnings({"ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", "DM_CONVERT_CASE"})
public class ExecuteCommandHelper {

    private static final org.slf4j.Logger LOGGER = LoggerHelper.getLogger(ExecuteCommandHelper.class);
    // Polling interval, in milliseconds, for a command that waits for the restart flag to clear.
    public static final int EXEC_SLEEP_IN_MS = 100;
    public static final int PRINT_COMMAND_LENGTH = 3;
    // restartCups keeps the block set for this many seconds after the restart command returns, so
    // waiting commands run only after CUPS has had time to come back.
    public static final int RESTART_CUPS_SLEEP_S = 30; // Sec
    // Number of trailing words findDateInString takes when the answer contains AM or PM, one more
    // than without, because the AM/PM marker is an extra word.
    public static final int DATE_WORDS_WITH_AM_PM = 6;
    public static final int DATE_WORDS_WITHOUT_AM_PM = 5;


    private static final String CREATE_PRINTER = "lpadmin -p %s -E -v %s -m %s";
    private static final String REMOVE_PRINTER = "lpadmin -x %s";
    private static final String GET_MEMORY_INFO = "df -h";

    private final Logger logger = LoggerHelper.getLogger(getClass());
    public static final String USB_INFO = "lsusb";
    public static final String FRP_SERVICE_NAME = "frp";
    // grep prints the unit line only when the service appears in the running list, so
    // isServiceRunning treats any non-blank output as running.
    public static final String IS_SERVICE_RUN = "sudo systemctl list-units --type=service --state=running | grep %s.service";
    public static final String START_SERVICE = "sudo service %s start";
    public static final String STOP_SERVICE = "sudo service %s stop";
    public static final String SERIAL_NUMBER = " sudo dmidecode -t system | grep Serial";
    public static final String RESTART_UDEV = "sudo service udev restart";
    public static final String RESTART_CUPS = "sudo service cups restart";
    public static final String RELOAD_RULES = "sudo udevadm control --reload-rules";
    public static final String REMOVE_JOB = "cancel %s";
    public static final String REMOVE_ALL_JOB = "cancel -a";
    public static final String REMOVE_ALL_JOB_IN_PRINTER = "cancel -a  %s";
    public static final String RESUME_PRINTER = "lpadmin -p %s -E";
    public static final String PRINTERS_CURRENT_STATUS = "lpstat -p";
    public static final String PRINTER_CURRENT_STATUS = "lpstat -p %s";

    // The grep pattern becomes the quoted job id followed by a quoted space, so for job P1-12 it
    // matches the line "P1-12 user ..." but not a line for P1-120.
    public static final String CHECK_JOB_INFO = "lpstat -l -o %s  | grep ^%s' '";
    public static final String GET_ALL_JOBS = "lpstat -o";
    // %d takes the copy count unquoted; the printer name and file path arrive already
    // shell-quoted.
    public static final String PRINT_FILE = "lp -n %d -d %s %s";
    public static final String PRINT_DUPLEX_FILE = "lp -n %d -d %s -o sides=two-sided-long-edge %s";
    // grep -A 3 keeps the job's line plus the three lines after it, which is where askJobStatus
    // looks for the "Alerts:" entry.
    public static final String CHECK_JOB_STATUS = "lpstat -W all -l -o %s  | grep -A 3 %s";
    public static final String HOSTNAME = "hostname -I ";
    public static final String SYSTEM_REBOOT = "sudo shutdown -r now";
    public static final String LIST_PRINTERS_URLS = "lpinfo -v";
    public static final String GET_IP_CONFIG = "ifconfig -a";

    // Built once when the class loads; parseDate tries the formatters in this list order and
    // returns the first one that parses.
    private static final List<DateTimeFormatter> FORMATTERS = initFormatters();

    /**
     * Flag for blocking other function while restarting UDEV, CUPS and other services
     */
    private static volatile boolean blockForRestartingServices = false;
    /**
     * Flag telling whether restarting of services is done
     */
    @Getter
    @Setter
    private static boolean restartingServicesDone = true;

    // This executor is never used.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Runs the command through /bin/sh -c so the pipes and quoting in the templates work, and
    // returns everything the process writes to standard output, decoded as UTF-8. readAllBytes
    // blocks until the process closes its output; the exit code is not checked and standard error
    // is not read, so a command that reports only on stderr yields an empty answer. With
    // shouldWait true the call first polls until the restart flag clears.
    @NotNull
    private String execUbuntuCommand(String command, boolean shouldWait) throws IOException {
        logger.info("run execUbuntuCommand '{}'", command);
        // Logs once before the poll loop so the message is not repeated every 100 ms.
        if (shouldWait && blockForRestartingServices) {
            logger.debug("Waiting to services restart");
        }
        // The flag is volatile, so another thread's change is seen here.
        while (shouldWait && blockForRestartingServices) {
            try {
                Thread.sleep(EXEC_SLEEP_IN_MS);
            } catch (InterruptedException e) {
                logger.warn("Error waiting to services restart", e);
                // Restores the interrupt status and turns the interrupt into an
                // InterruptedIOException, which fits the method's IOException signature.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for services restart");
            }
        }
        String[] cmd = {"/bin/sh", "-c", command};
        final Process proc = Runtime.getRuntime().exec(cmd);
        String answer = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        logger.debug("execUbuntuCommand '{}' done. \n\tAnswer is '{}'", command, answer.trim());
        return answer;
    }

    // The public entry point always waits for a running restart to finish before executing.
    @NotNull
    public String execUbuntuCommand(String command) throws IOException {
        return execUbuntuCommand(command, true);
    }

    // Wraps the String.valueOf text of the value in single quotes so the shell passes it as one
    // literal word; each embedded quote becomes '\'' (close the quote, an escaped quote, reopen).
    // Example: it's becomes 'it'\''s', and a null value becomes 'null'.
    private static String shellQuote(Object value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * @param serviceName service name
     * @return true only if service run
     */
    public boolean isServiceRunning(String serviceName) {
        logger.debug("isServiceRunning serviceName - {} ", serviceName);
        try {
            final String answer = execUbuntuCommand(String.format(IS_SERVICE_RUN, shellQuote(serviceName)));
            // Any grep output counts as running; exceptions are logged and fall through to false.
            return StringUtils.isNotBlank(answer);
        } catch (Exception e) {
            logger.debug("Error to get running services", e);
        }
        return false;
    }

    // When blockForRestarting is true, the flag is set before the command and cleared in finally,
    // so other callers queue behind it and it is released even if the command throws. The command
    // itself runs with shouldWait false, because otherwise it would poll on the flag its own
    // thread has just set and never return. Failures are logged, not thrown.
    private void startStopService(String command, String serviceName, boolean blockForRestarting) {
        logger.debug("startStopService command - {}, serviceName - {}, blockForRestarting - {}",
                command, serviceName, blockForRestarting);
        try {
            if (blockForRestarting) {
                blockForRestartingServices = true;
                logger.trace("Blocked execUbuntuCommand while {} starting", serviceName);
            }
            execUbuntuCommand(String.format(command, shellQuote(serviceName)), false);
        } catch (Exception e) {
            logger.error("Error to start service {}", serviceName, e);
        } finally {
            if (blockForRestarting) {
                blockForRestartingServices = false;
                logger.trace("Unblocked execUbuntuCommand after {} starting", serviceName);
            }
        }
    }

    public void startService(String serviceName, boolean blockForRestarting) {
        startStopService(START_SERVICE, serviceName, blockForRestarting);
    }

    public void stopService(String serviceName, boolean blockForRestarting) {
        startStopService(STOP_SERVICE, serviceName, blockForRestarting);
    }

    public Optional<String> print(int copies, String printerName, File file, boolean isDuplexOn) throws IOException {
        logger.info("PRINTING printer - {}, file - {}, copies - {}, duplex = {}", printerName, file.getAbsolutePath(), copies, isDuplexOn);
        // The duplex template adds the two-sided-long-edge option; both templates take the copy
        // count, the printer and the absolute file path.
        final String command = String.format(isDuplexOn ? PRINT_DUPLEX_FILE : PRINT_FILE, copies,
                shellQuote(printerName), shellQuote(file.getAbsolutePath()));
        String answer = execUbuntuCommand(command);
        logger.debug("PRINTING {} answer is: {}", command, answer);
        // A successful lp answer looks like "request id is P1-12 (1 file(s))"; splitting on spaces
        // gives request, id, is, P1-12, ..., so index 3 is the job id returned. Any other answer,
        // including empty output, gives an empty Optional.
        if (answer.startsWith("request id is ")) {
            // the job id is the fourth word of the lp answer
            final String[] split = answer.split(" ");
            final String jobName = split[3];
            logger.info("New Job for {} created. JobId is {}", printerName, jobName);
            return Optional.of(jobName);
        } else {
            logger.error("For {} printer printing command answer is \n{}", printerName, answer);
        }
        return Optional.empty();
    }

    public Optional<String> askJobStatus(String printerName, String jobName) throws IOException {
        logger.debug("askJobStatus printer - {}, jobName - {}", printerName, jobName);
        final String command = String.format(CHECK_JOB_STATUS, shellQuote(printerName), shellQuote(jobName));
        final String answer = execUbuntuCommand(command);
        logger.debug("askJobStatus {} answer is: {}", command, answer);
        if (StringUtils.isBlank(answer)) {
            logger.warn("Job with ID {} for printer {} Has error (answer is empty)", jobName, printerName);
            return Optional.empty();
        }
        // Returns the trimmed text between "Alerts:" and the next newline; for example a line "
        // Alerts: job-printing" yields "job-printing". Blank output or output without an "Alerts:"
        // part gives an empty Optional.
        int n = answer.indexOf("Alerts:");
        if (n != -1) {
            int m = answer.indexOf("\n", n);
            if (m == -1) {
                m = answer.length() - 1;
            }
            return Optional.of(answer.substring(n + "Alerts:".length(), m).trim());
        } else {
            logger.warn("Job with ID {} for printer {}  Has error (answer has not 'Alerts' part)", jobName, printerName);
        }
        return Optional.empty();
    }


    public List<String> getPrintersList() throws IOException {
        logger.debug("getPrintersList()");
        final List<String> printers = new ArrayList<>();
        final String answer = execUbuntuCommand(PRINTERS_CURRENT_STATUS);
        if (StringUtils.isBlank(answer)) {
            return printers;
        }

        // Lines of lpstat -p look like "printer P1 is idle.  enabled since ..."; for each line
        // whose first word is "printer", the second space-separated word is taken as the name, and
        // all other lines are skipped.
        Arrays.stream(answer.split("\n")).forEach(stat -> {
            final String[] s = stat.split(" ");
            if (s.length > 1 && s[0].equals("printer")) {
                printers.add(s[1]);
            }

        });
        return printers;
    }

    // Uses the same line parsing as getPrintersList but keeps only lines that isPrinterOffline
    // flags. Any exception is logged and yields an empty list instead of being thrown.
    public List<String> getOfflinePrintersList() {
        logger.debug("getOfflinePrintersList()");
        try {
            final List<String> printers = new ArrayList<>();
            final String answer = execUbuntuCommand(PRINTERS_CURRENT_STATUS);
            if (StringUtils.isBlank(answer)) {
                return printers;
            }

            Arrays.stream(answer.split("\n")).forEach(stat -> {
                final String[] s = stat.split(" ");
                if (isPrinterOffline(stat) && s.length > 1 && s[0].equals("printer")) {
                    printers.add(s[1]);
                }
            });

            if (!printers.isEmpty()) {
                logger.info("{} printers is OFFLINE", String.join(", ", printers));
            }
            return printers;
        } catch (Exception e) {
            logger.error("Error to get offline printers", e);
            return new ArrayList<>();
        }
    }

    // Runs lpadmin -p with -E for the named printer; errors are only logged.
    public void resumePrinter(String printerName) {
        logger.info("try to resumePrinter name - {}", printerName);
        try {
            execUbuntuCommand(String.format(RESUME_PRINTER, shellQuote(printerName)));
        } catch (Exception e) {
            logger.error("Can not resume printer", e);
        }
    }

    private boolean isPrinterOffline(String stat) {
        // Matches the keywords in any letter case anywhere in the line, so a line counts as
        // offline if "offline", "disabled" or "paused" appears in any part of it.
        return StringUtils.containsAnyIgnoreCase(stat, "offline", "disabled", "paused");
    }

    public Optional<String> getUsbInfo() throws IOException {
        logger.debug("getUsbInfo()");
        final String answer = execUbuntuCommand(USB_INFO);
        if (StringUtils.isNotBlank(answer)) {
            // The output is upper-cased with the JVM default locale before it is returned.
            return Optional.of(answer.toUpperCase());
        }
        return Optional.empty();

    }

    // Sets the block only for the duration of the restart command, which itself skips the wait so
    // it is not stalled by its own flag; finally clears the flag even if exec throws.
    public void restartUdev() throws IOException {
        logger.debug("restartUdev()");
        try {
            blockForRestartingServices = true;
            logger.trace("Blocked execUbuntuCommand while UDEV restarting");
            execUbuntuCommand(RESTART_UDEV, false);
        } finally {
            blockForRestartingServices = false;
            logger.trace("Unblocked execUbuntuCommand after UDEV restarting");
        }
    }

    public void reloadRules() throws IOException {
        logger.debug("reloadRules()");
        // Runs with shouldWait false, so it proceeds even while a restart holds the block, and it
        // does not set the block itself.
        execUbuntuCommand(RELOAD_RULES, false);
    }

    // Holds the block for the 30 s sleep after the restart command as well, so queued commands
    // wait for CUPS to come back. An interrupt ends the wait early and the interrupt status is
    // restored.
    public void restartCups() throws IOException {
        logger.debug("restartCups()");
        try {
            blockForRestartingServices = true;
            logger.trace("Blocked execUbuntuCommand while CUPS restarting");
            execUbuntuCommand(RESTART_CUPS, false);
            // I wait to full CUPS restarting
            TimeUnit.SECONDS.sleep(RESTART_CUPS_SLEEP_S);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            blockForRestartingServices = false;
            logger.trace("Unblocked execUbuntuCommand after CUPS restarting");
        }
    }

    public String getPrinterStatus(String name) throws IOException {
        logger.debug("getPrinterStatus printer - {}", name);
        // Returns the raw lpstat output for that printer without parsing it.
        final String answer = execUbuntuCommand(String.format(PRINTER_CURRENT_STATUS, shellQuote(name)));
        logger.info("lpstat response with printer {} status is: {}", name, answer);
        return answer;
    }


    public List<String> getPrintersCurrentStatus() throws IOException {
        logger.debug("getPrintersCurrentStatus");
        final String answer = execUbuntuCommand(PRINTERS_CURRENT_STATUS);
        if (StringUtils.isBlank(answer)) {
            // Blank output gives an empty List.of(); otherwise every output line is returned
            // unfiltered.
            return List.of();
        }
        logger.debug("getPrintersCurrentStatus answer is: {}", answer);

        return Arrays.stream(answer.split("\n")).collect(Collectors.toList());
    }

    public Optional<ZonedDateTime> getJobStartingTime(String printerName, String jobName) throws IOException {
        logger.debug("getJobStartingTime printer - {}, jobName - {}", printerName, jobName);
        // Lists the printer's jobs filtered down to the job's own line and parses the date at its
        // end; no matching line gives an empty Optional.
        final String command = String.format(CHECK_JOB_INFO, shellQuote(printerName), shellQuote(jobName));
        final String answer = execUbuntuCommand(command);
        if (!org.springframework.util.StringUtils.hasLength(answer)) {
            logger.info("Job {} Starting in 'UNKNOWN'", jobName);
            return Optional.empty();
        }
        final Optional<ZonedDateTime> parsedDate = parseJobStartingTime(answer);
        logger.info("Job {} Starting in '{}'", jobName, parsedDate);
        return parsedDate;
    }

    public String getRunningJobsAsPlainText() throws IOException {
        logger.debug("getRunningJobsAsPlainText");
        // The output is trimmed before it is logged and returned.
        final String jobInfo = execUbuntuCommand(GET_ALL_JOBS).trim();
        logger.info("Running Jobs:\n{}", jobInfo);
        return jobInfo;
    }

    public String getIpConfigAsPlainText() {
        logger.debug("getIpConfigAsPlainText");
        String ipConfig = null;
        try {
            ipConfig = execUbuntuCommand(GET_IP_CONFIG).trim();
            logger.debug("IP config:\n{}", ipConfig);
        } catch (IOException e) {
            // On IOException a fixed German error message is returned in place of the config text,
            // so callers always get a string.
            logger.error("Die IP-Konfiguration kann nicht abgerufen werden", e);
            return "Die IP-Konfiguration kann nicht abgerufen werden";

        }
        return ipConfig;
    }

    public Optional<ZonedDateTime> parseJobStartingTime(String answer) throws IOException {
        if (!org.springframework.util.StringUtils.hasLength(answer)) {
            return Optional.empty();
        }
        // Cuts the trailing five or six words of the answer and passes them to parseDate.
        final String dateStr = findDateInString(answer);
        return parseDate(dateStr);
    }

    // Tries each formatter once, in list order: the statement before the loop tries index 0 and
    // the loop tries the rest. The first successful parse is returned, with the system default
    // zone applied through withZone so that text without a zone still gives a ZonedDateTime.
    // Because the index advances inside get, the trace message reports the index of the next
    // formatter to try. If no formatter parses, the text is logged and an empty Optional is
    // returned.
    @NotNull
    public static Optional<ZonedDateTime> parseDate(String dateStr) {
        int i = 0;
        if (!FORMATTERS.isEmpty()) {
            try {
                return Optional.of(ZonedDateTime.parse(dateStr, FORMATTERS.get(i++).withZone(ZoneId.systemDefault())));
            } catch (DateTimeParseException e) {
                LOGGER.trace("{} could not yet be parsed, try different formatter ({})", dateStr, i);
            }
        }

        for (; i < FORMATTERS.size(); ) {
            try {
                return Optional.of(ZonedDateTime.parse(dateStr, FORMATTERS.get(i++).withZone(ZoneId.systemDefault())));
            } catch (DateTimeParseException e) {
                LOGGER.trace("{} could not yet be parsed, try different formatter ({})", dateStr, i);
            }
        }
        LOGGER.error("Error parse date - {}", dateStr);
        return Optional.empty();
    }

    // Takes the last n words of the trimmed answer and joins them with single spaces. Example:
    // "P1-12 user 1024 Thu 24 Aug 2023 01:16:00 PM CEST" contains " PM ", so n is 6 and the result
    // is "24 Aug 2023 01:16:00 PM CEST". The answer needs at least n words; the split is on single
    // spaces, so a double space produces an empty word that counts toward n.
    @NotNull
    private String findDateInString(String answer) {
        answer = answer.trim();
        String toUpper = answer.toUpperCase();
        final String[] data = answer.split(" ");
        // the date is at the end of the answer, e.g. "Thu 24 Aug 2023 01:16:00 PM CEST"
        // or "Thu  24 Aug 09:16:31 2023"; with AM/PM it takes one word more
        final boolean parseUs = toUpper.contains(" AM ") || toUpper.contains(" PM ");

        // The AM/PM test looks anywhere in the whole answer, not only in its final words.
        final int n = parseUs ? DATE_WORDS_WITH_AM_PM : DATE_WORDS_WITHOUT_AM_PM;
        final int startInx = data.length - n;
        StringBuilder sb = new StringBuilder(data[startInx]);
        for (int i = 1; i < n; i++) {
            sb.append(" ");
            sb.append(data[startInx + i]);
        }
        final String dateStr = sb.toString();
        logger.debug("Date found '{}'", dateStr);
        return dateStr;
    }

    // Returns true when cancel writes nothing to standard output; stderr and the exit code play no
    // part.
    public boolean cancelJob(String jobName) throws IOException {
        logger.info("cancelJob jobName - {}", jobName);
        return StringUtils.isBlank(execUbuntuCommand(String.format(REMOVE_JOB, shellQuote(jobName))));
    }

    public boolean cancelAllJobs() throws IOException {
        logger.info("cancelAllJobs()");
        return StringUtils.isBlank(execUbuntuCommand(REMOVE_ALL_JOB));
    }

    public boolean cancelAllJobs(String printerName) throws IOException {
        logger.info("cancelAllJobs printerName - {}", printerName);
        // The printer name is quoted after the -a option; success is judged the same way as in
        // cancelJob.
        return StringUtils.isBlank(execUbuntuCommand(String.format(REMOVE_ALL_JOB_IN_PRINTER, shellQuote(printerName))));
    }


    // Returns true once the shutdown command's output stream ends, whether or not the reboot takes
    // place; only an IOException from starting the command or reading its output gives false.
    public boolean systemReboot() {
        logger.info("SYSTEM_REBOOT");
        try {
            execUbuntuCommand(SYSTEM_REBOOT);
            return true;
        } catch (IOException e) {
            logger.error("Error Reboot the System ", e);
            return false;
        }
    }

    // Builds the list in the order parseDate tries it, so earlier patterns win when several could
    // match. monthTexts maps month numbers 1 to 12 to German three-letter abbreviations: counter
    // starts at 1 and each later entry pre-increments it. appendText uses this map so those
    // formatters read names such as Mär or Okt. Optional sections such as [dd][d] accept a one- or
    // two-digit day, and [z][x][Z] accepts a zone name or an offset.
    @SuppressFBWarnings("DLS_DEAD_LOCAL_STORE")
    private static ArrayList<DateTimeFormatter> initFormatters() {
        ArrayList<DateTimeFormatter> formatters = new ArrayList<>();

        long counter = 1L;
        Map<Long, String> monthTexts = Map.ofEntries(
                Map.entry(counter, "Jan"),
                Map.entry(++counter, "Feb"),
                Map.entry(++counter, "M\u00e4r"),
                Map.entry(++counter, "Apr"),
                Map.entry(++counter, "Mai"),
                Map.entry(++counter, "Jun"),
                Map.entry(++counter, "Jul"),
                Map.entry(++counter, "Aug"),
                Map.entry(++counter, "Sep"),
                Map.entry(++counter, "Okt"),
                Map.entry(++counter, "Nov"),
                Map.entry(++counter, "Dez")
        );
        // e.g. "Sep  7 09:56:49 2023"
        formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive()
                .appendText(ChronoField.MONTH_OF_YEAR, monthTexts)
                .appendPattern("  d HH:mm:ss yyyy")
                .toFormatter(Locale.ENGLISH)
                .withLocale(Locale.ENGLISH));
        // e.g. "Jul 4 12:53:41 2023"
        formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive().parseLenient()
                .appendPattern("MMM d HH:mm:ss yyyy").toFormatter(Locale.ENGLISH));
        // e.g. "Thu Aug 24 09:16:31 2023", where the two-digit day leaves the weekday in the last five words
        formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive()
                .appendPattern("EEE MMM d HH:mm:ss yyyy").toFormatter(Locale.ENGLISH));

        // e.g. "24 Aug 2023 01:16:00 PM CEST"
        formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive().parseLenient()
                .appendPattern("[dd][d] [MMMM][MMM][MM][M] yyyy [hh][h]:mm:ss a [z][x][Z]")
                .toFormatter(Locale.ENGLISH));
        // The 24-hour variant of the previous pattern, with no AM/PM field.
        formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive().parseLenient()
                .appendPattern("[dd][d] [MMMM][MMM][MM][M] yyyy [HH][H]:mm:ss [z][x][Z]")
                .toFormatter(Locale.ENGLISH));

        // German month names
        formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive()
                .appendPattern("[dd][d] ")
                .appendText(ChronoField.MONTH_OF_YEAR, monthTexts)
                .appendPattern(" yyyy [hh][h]:[mm][m]:[ss][s] a [z][x][Z]")
                .toFormatter(Locale.ENGLISH));

        // 24-hour variant of the German-month pattern above.
        formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive()
                .appendPattern("[dd][d] ")
                .appendText(ChronoField.MONTH_OF_YEAR, monthTexts)
                .appendPattern(" yyyy [HH][H]:[mm][m]:[ss][s] [z][x][Z]")
                .toFormatter(Locale.ENGLISH));

        // The same pattern as the 12-hour German-month formatter, but parsed with the German
        // locale, which governs the AM/PM text and zone names.
        formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive()
                .appendPattern("[dd][d] ")
                .appendText(ChronoField.MONTH_OF_YEAR, monthTexts)
                .appendPattern(" yyyy [hh][h]:[mm][m]:[ss][s] a [z][x][Z]")
                .toFormatter(Locale.GERMAN)
                .withLocale(Locale.GERMAN));

        formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive()
                .appendPattern("[dd][d] ")
                .appendText(ChronoField.MONTH_OF_YEAR, monthTexts)
                .appendPattern(" yyyy [HH][H]:[mm][m]:[ss][s] [z][x][Z]")
                .toFormatter(Locale.GERMAN)
                .withLocale(Locale.GERMAN));

        // Month names and other locale text in these last two patterns are read in the German
        // locale.
        formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive()
                .appendPattern("[dd][d] [MMMM][MMM][MM][M] yyyy [hh][h]:[mm][m]:[ss][s] a [z][x][Z]")
                .toFormatter(Locale.GERMAN)
                .withLocale(Locale.GERMAN));

        formatters.add(new DateTimeFormatterBuilder().parseCaseInsensitive()
                .appendPattern("[dd][d] [MMMM][MMM][MM][M] yyyy [HH][H]:[mm][m]:[ss][s] [z][x][Z]")
                .toFormatter(Locale.GERMAN)
                .withLocale(Locale.GERMAN));

        return formatters;
    }

    public Optional<String> getPrinterUrl() {
        try {
            String answer = execUbuntuCommand(LIST_PRINTERS_URLS);
            if (StringUtils.isNotBlank(answer)) {
                final List<String> listOfConnections = Arrays.stream(answer.split("\n"))
                        .filter(x -> x.startsWith("network ipp:"))
                        .filter(x -> x.contains("Brother%20HL-L2400DW"))
                        .collect(Collectors.toList());

                logger.debug("ipp Brother_HL-L2400DW printers list: {}", listOfConnections);
                Stream<String> ipps = listOfConnections.stream();
                if (listOfConnections.size() > 1) {
                    ipps = ipps.filter(x -> x.toUpperCase().contains("USB"));
                }
                return ipps.findAny().map(x -> x.replaceFirst("network ipp:", "ipp:"));
            }
        } catch (IOException e) {
            logger.error("Can not find printer url. LPINFO finished with error", e);
        }
        return Optional.empty();
    }

    public void createPrinter(String name, String url, String driverPath) {
        logger.info("createPrinter name - {}, url={}, driverPath-{}", name, url, driverPath);
        try {
            // Quotes the name, URI and driver path separately; failures are only logged.
            execUbuntuCommand(String.format(CREATE_PRINTER, shellQuote(name), shellQuote(url), shellQuote(driverPath)));
        } catch (Exception e) {
            logger.error("Can not add printer", e);
        }
    }

    public void removePrinter(String printerName) {
        logger.info("removePrinter printerName - {}", printerName);
        try {
            // Removes the printer with lpadmin -x; failures are only logged.
            execUbuntuCommand(String.format(REMOVE_PRINTER, shellQuote(printerName)));
        } catch (Exception e) {
            logger.error("Can not remove printer", e);
        }
    }

    public String getMemoryInfo() {
        try {
            // Returns the df -h output, or an empty string on any failure.
            return execUbuntuCommand(GET_MEMORY_INFO);
        } catch (Exception e) {
            logger.error("Can not get memory info", e);
        }
        return "";
    }


}
