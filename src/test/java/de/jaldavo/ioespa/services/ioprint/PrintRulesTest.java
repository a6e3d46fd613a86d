/*
 * Checks the print-side parsing and file rules against canned command output instead of a live
 * system. A stubbed ExecuteCommandHelper answers each shell command by substring match, and
 * PrinterService, PrinterRulesService and FileService are built on it. The job test feeds `lpstat
 * -W all` blocks whose only varying part is the alert word. The stuck-job test answers `lpstat -l
 * -o` with a start time computed relative to now. The remaining tests call the static date parser
 * and the file retention directly, and the file test works on the real files folder.
 */
package de.jaldavo.ioespa.services.ioprint;

import static org.assertj.core.api.Assertions.assertThat;

import de.jaldavo.firemergency.ioprint.responses.EPrinterError;
import de.jaldavo.firemergency.ioprint.responses.EPrinterResponse;
import de.jaldavo.firemergency.ioprint.responses.EPrinterStatus;
import de.jaldavo.firemergency.ioprint.responses.PrinterStatusResponse;
import de.jaldavo.ioespa.helper.ExecuteCommandHelper;
import de.jaldavo.ioespa.services.FileService;

import java.io.File;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * Rules of the print path on the text the commands give: lpstat job and printer states, lpstat dates, saved files.
 */
class PrintRulesTest {

    /** Answers each command with the canned text of the first key it contains. */
    private static ExecuteCommandHelper commands(Map<String, String> answers) {
        // Anonymous subclass that overrides only execUbuntuCommand. Map.of has no fixed iteration
        // order, so when two keys matched one command the answer would be arbitrary; each test
        // here uses at most one key. A command no key matches gets the empty string, which the "no
        // answer" cases rely on.
        return new ExecuteCommandHelper() {
            @Override
            public String execUbuntuCommand(String command) {
                return answers.entrySet().stream().filter(e -> command.contains(e.getKey()))
                        .map(Map.Entry::getValue).findFirst().orElse("");
            }
        };
    }

    /**
     * Builds a job block in the `lpstat -W all` layout: the job id, owner, size and date on the
     * first line, then tab-indented Status, Alerts and queued lines. For alerts "job-queued" the
     * Alerts line reads `Alerts: job-queued`.
     */
    private static String jobLine(String job, String alerts) {
        return job + "                   root             1024   Sat Dec 12 13:47:12 2026\n\tStatus: \n\tAlerts: " + alerts
                + "\n\tqueued for PDF\n";
    }

    @Test
    void lpstatJobAlertsMapToPrinterResponses() {
        // Expected response for each alert word; "job-hold-until-specified" is expected to map to
        // Unknown, so that word has no response of its own.
        Map<String, EPrinterResponse> expected = Map.of(
                "job-printing", EPrinterResponse.Printing,
                "job-queued", EPrinterResponse.In_Queue,
                "printer-stopped", EPrinterResponse.Offline,
                "job-canceled-by-user", EPrinterResponse.Canceled,
                "job-completed-with-errors", EPrinterResponse.Failed,
                "processing-to-stop-point", EPrinterResponse.Completed,
                "resources-are-not-ready", EPrinterResponse.Has_Problem,
                "job-hold-until-specified", EPrinterResponse.Unknown);
        // A new service for each case, because a stub's answers are fixed when it is created; only
        // the command helper is needed, so the other constructor arguments stay null.
        expected.forEach((alerts, response) -> {
            PrinterService service = new PrinterService(commands(Map.of("lpstat -W all", jobLine("PDF-7", alerts))), null, null, null);
            assertThat(service.askStatusJob("PDF", "PDF-7")).as(alerts).isEqualTo(response);
        });
        // No key matches, so the command yields "" and the job status is expected to be Unknown.
        PrinterService noAnswer = new PrinterService(commands(Map.of()), null, null, null);
        assertThat(noAnswer.askStatusJob("PDF", "PDF-7")).isEqualTo(EPrinterResponse.Unknown);
    }

    @Test
    void lpstatPrinterLinesMapToStatusAndError() {
        // Unlike the job test, a ResumingService built with null arguments is passed as the fourth
        // dependency for the parse cases below.
        PrinterService service = new PrinterService(commands(Map.of()), null, null, new ResumingService(null, null));
        // An idle, enabled printer with no message line is expected to be Ready with error
        // Unknown.
        assertThat(service.parsePrinterStatus("PDF", "printer PDF is idle.  enabled since Sat Dec 12 13:46:56 2026"))
                .extracting(PrinterStatusResponse::getStatus, PrinterStatusResponse::getError).containsExactly(EPrinterStatus.Ready, EPrinterError.Unknown);
        // A disabled printer whose second line says "Paused" reports error Offline.
        assertThat(service.parsePrinterStatus("PDF", "printer PDF disabled since Sat Dec 12 13:46:56 2026 -\n\tPaused").getError())
                .isEqualTo(EPrinterError.Offline);
        // Empty lpstat output leaves the status Unknown.
        assertThat(service.parsePrinterStatus("PDF", "").getStatus()).isEqualTo(EPrinterStatus.Unknown);
        // the printer's message of several words stands on the second line
        assertThat(service.parsePrinterStatus("PDF", "printer PDF is idle.  enabled since Sat Dec 12 13:46:56 2026\n\tWaiting for printer to become available.").getError())
                .isEqualTo(EPrinterError.Offline);
        assertThat(service.parsePrinterStatus("PDF", "printer PDF is idle.  enabled since Sat Dec 12 13:46:56 2026\n\tUnable to locate printer \"pdf.local\".").getError())
                .isEqualTo(EPrinterError.Offline);
        // Not every second-line message means Offline: the cups-browsed "no suitable destination"
        // text is expected to give Printer_error.
        assertThat(service.parsePrinterStatus("PDF", "printer PDF is idle.  enabled since Sat Dec 12 13:46:56 2026\n\tNo suitable destination host found by cups-browsed.")
                .getError()).isEqualTo(EPrinterError.Printer_error);
    }

    @Test
    void printingJobIsStuckOnlyWhenItStartedMoreThan45SecondsAgo() {
        // Writes the start time in the form `Sat 12 Dec 2026 01:47:12 PM UTC`. Locale.ENGLISH
        // keeps the day and month names English whatever the JVM locale is.
        DateTimeFormatter lpstatDate = DateTimeFormatter.ofPattern("EEE d MMM yyyy hh:mm:ss a z", Locale.ENGLISH);
        String printing = "printer PDF now printing PDF-9.  enabled since Sat Dec 12 13:46:56 2026\n";
        // 120 s lies above the 45 s limit and 5 s below it, so one run covers each side of the
        // threshold.
        for (int ageSeconds : new int[] {120, 5}) {
            String started = ZonedDateTime.now(ZoneId.of("UTC")).minusSeconds(ageSeconds).format(lpstatDate);
            // The printer line names PDF-9 as printing. The service is expected to look up that
            // job's start time through `lpstat -l -o`, which this stub answers with the computed
            // date.
            PrinterService service = new PrinterService(commands(Map.of("lpstat -l -o", "PDF-9    root    1024   " + started + "\n")), null, null, null);
            PrinterStatusResponse status = service.parsePrinterStatus("PDF", printing);
            // At 120 s the job counts as stuck, giving Has_Error with error Other; at 5 s it is
            // still Printing with error Unknown.
            assertThat(status.getStatus()).as("age %d", ageSeconds).isEqualTo(ageSeconds > 45 ? EPrinterStatus.Has_Error : EPrinterStatus.Printing);
            assertThat(status.getError()).isEqualTo(ageSeconds > 45 ? EPrinterError.Other : EPrinterError.Unknown);
        }
    }

    @Test
    void lpstatDatesParseInEachLocaleFormat() throws Exception {
        // Dates without a zone are read in the system default zone. ZonedDateTime equality
        // compares the zone too, so the expected values must use the same zone.
        ZoneId zone = ZoneId.systemDefault();
        // A padded single-digit day (two spaces) and an unpadded one (next line) must both parse,
        // as must a 24-hour time.
        assertThat(ExecuteCommandHelper.parseDate("Sep  7 09:56:49 2023")).contains(ZonedDateTime.of(2023, 9, 7, 9, 56, 49, 0, zone));
        assertThat(ExecuteCommandHelper.parseDate("Jul 4 12:53:41 2023")).contains(ZonedDateTime.of(2023, 7, 4, 12, 53, 41, 0, zone));
        assertThat(ExecuteCommandHelper.parseDate("Jul 4 15:53:41 2023")).contains(ZonedDateTime.of(2023, 7, 4, 15, 53, 41, 0, zone));
        // A zone abbreviation is honoured and compared as an instant: 01:16 PM CEST is 13:16 at
        // UTC+2, which is 11:16 UTC.
        assertThat(ExecuteCommandHelper.parseDate("24 Aug 2023 01:16:00 PM CEST").map(ZonedDateTime::toInstant))
                .contains(ZonedDateTime.of(2023, 8, 24, 11, 16, 0, 0, ZoneId.of("UTC")).toInstant());
        // The German month abbreviation "Dez" is accepted as well.
        assertThat(ExecuteCommandHelper.parseDate("12 Dez 2026 13:47:16 UTC").map(ZonedDateTime::toInstant))
                .contains(ZonedDateTime.of(2026, 12, 12, 13, 47, 16, 0, ZoneId.of("UTC")).toInstant());
        assertThat(ExecuteCommandHelper.parseDate("no date here")).isEmpty();
        ExecuteCommandHelper helper = new ExecuteCommandHelper();
        // parseJobStartingTime takes an `lpstat -l -o` job line and parses the date after the size
        // column, here in the AM/PM format with a zone.
        assertThat(helper.parseJobStartingTime("PDF-3   root   324608   Thu 24 Aug 2023 01:16:00 PM CEST\n")).isPresent();
        // C locale: the weekday stands before a two-digit day
        assertThat(helper.parseJobStartingTime("PDF-3   root   324608   Thu Aug 24 09:16:31 2023\n")).contains(ZonedDateTime.of(2023, 8, 24, 9, 16, 31, 0, zone));
        // Empty input yields an empty Optional, not an exception.
        assertThat(helper.parseJobStartingTime("")).isEqualTo(Optional.empty());
    }

    @Test
    void usbRulesWithoutUsbDevicesEndTheReload() {
        // With every command answered by "", no USB devices are found, yet createPrinterRules must
        // still set the static restart-done flag. The flag is static, so it is shared across
        // tests.
        new PrinterRulesService(commands(Map.of())).createPrinterRules();
        assertThat(ExecuteCommandHelper.isRestartingServicesDone()).isTrue();
    }

    @Test
    void savingKeepsOnlyTheNewestFiles() throws Exception {
        FileService fileService = new FileService();
        // FILES_FOLDER is used as a path prefix that file names are appended to. The folder is
        // deleted first so the retention count starts from a known state.
        File folder = new File(FileService.FILES_FOLDER);
        FileUtils.deleteQuietly(folder);
        for (int i = 1; i <= 3; i++) {
            File old = fileService.createFile(FileService.FILES_FOLDER + "old" + i + ".pdf");
            // Ages the old files by i hours (i × 3,600,000 ms), so old1 is the newest and old3 the
            // oldest.
            assertThat(old.setLastModified(System.currentTimeMillis() - i * 3_600_000L)).isTrue();
        }
        // Saves with a limit of 2 files. The new file plus old1 remain, while old2 and old3 are
        // removed; the saved name starts with "new_".
        assertThat(fileService.save("new", new byte[] {1}, Optional.empty(), ZonedDateTime.now(), 2L).isSaved()).isTrue();
        assertThat(folder.list()).hasSize(2).contains("old1.pdf").anyMatch(n -> n.startsWith("new_"));
        FileUtils.deleteQuietly(folder);
    }
}
