/*
 * Builds udev rules that give the lp group access to each USB device found, writes them to a rules
 * file, and then reloads udev and restarts CUPS. createPrinterRules drives the work: it takes the
 * device listing from the command helper, turns each line into a rule with createRule, and
 * overwrites the file through saveIntoFile and createFile. It then runs the command sequence in
 * reloadServices. A static flag on ExecuteCommandHelper is cleared at the start and set again when
 * the method finishes, including after an empty listing or a caught exception.
 */
package de.jaldavo.ioespa.services.ioprint;

import de.jaldavo.ioespa.helper.ExecuteCommandHelper;
import de.jaldavo.ioespa.helper.LoggerHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("print")
@SuppressFBWarnings("REC_CATCH_EXCEPTION")
public class PrinterRulesService {

    /**
     * Offsets used by createRule, counted from the colon in "ID vvvv:pppp": the vendor is the 4
     * characters before it, and the product is the characters from 1 to 5 past it (end exclusive).
     */
    public static final int VENDOR_ID_LENGTH = 4;
    public static final int PRODUCT_ID_START = 1;
    public static final int PRODUCT_ID_END = 5;

    private final ExecuteCommandHelper commandHelper;
    private final Logger logger = LoggerHelper.getLogger(getClass());

    public PrinterRulesService(ExecuteCommandHelper commandHelper) {
        this.commandHelper = commandHelper;
    }

    /**
     * getting ATTRS{idVendor} and ATTRS{idProduct} of printer and save it in
     * the system folder /etc/udev/rules.d/51-printer.rules
     */
    public void createPrinterRules() {
        logger.debug("createPrinterRules()");
        // Cleared before any command runs, so other code reading the flag can see that a rule
        // rebuild and service restart is in progress.
        ExecuteCommandHelper.setRestartingServicesDone(false);

        try {
            Optional<String> answer = commandHelper.getUsbInfo();
            // With no USB info nothing is reloaded, and the flag is set again before returning.
            if (answer.isEmpty()) {
                logger.debug("USB rules were not created. Failed to find devices");
                ExecuteCommandHelper.setRestartingServicesDone(true);
                return;
            }

            String[] deviceLines = answer.get().split("\n");
            // create udev rules for all USB devices found
            List<String> rules = Arrays.stream(deviceLines).map(this::createRule).collect(Collectors.toList());

            logger.debug("create rules: {}", String.join("; ", rules));

            String printerRules = "/etc/udev/rules.d/51-printer.rules";
            // Rules are saved before the reload, so udev reads the new file; if saving fails
            // inside saveIntoFile, only a log entry is written and the reload still runs.
            saveIntoFile(printerRules, rules);
            reloadServices();
        } catch (Exception e) {
            logger.error("Error creating usb rules", e);
        }
        // Outside the try block, so the flag is set back to true whether the work succeeded or an
        // exception was caught.
        ExecuteCommandHelper.setRestartingServicesDone(true);
    }


    /**
     * Runs the commands in a fixed order: rules are reloaded before each udev restart, and CUPS is
     * restarted last. An exception from any step skips the steps after it and is logged by
     * createPrinterRules.
     */
    private void reloadServices() throws IOException {
        commandHelper.reloadRules();
        logger.debug("Reload Rules successfully");
        commandHelper.restartUdev();
        logger.debug("Restart Udev successfully");

        commandHelper.reloadRules();
        logger.debug("Reload Rules successfully");
        commandHelper.restartUdev();
        logger.debug("Restart Udev successfully");

        commandHelper.restartCups();
        logger.debug("Restart Cups successfully");
    }

    /**
     * Builds a udev rule from a device line containing "ID vendor:product",
     * both as 4 hex digits.
     */
    private String createRule(String deviceInfo) {
        // The colon search starts at "ID", so an earlier colon such as the one in "Device 002:" is
        // skipped. For "...: ID 1a2b:3c4d name", the vendor is "1a2b" and the product is "3c4d".
        // If the colon is too close to either end of the line, substring throws
        // StringIndexOutOfBoundsException.
        int idxId = deviceInfo.indexOf("ID");
        int idxSeparator = deviceInfo.indexOf(":", idxId);
        String vendorId = deviceInfo.substring(idxSeparator - VENDOR_ID_LENGTH, idxSeparator);
        String productId = deviceInfo.substring(idxSeparator + PRODUCT_ID_START, idxSeparator + PRODUCT_ID_END);
        String ruleTemplate = "SYSTEM==\"usb\", ATTRS{idVendor}==\"%s\", ATTRS{idProduct}==\"%s\", MODE:=\"774\", GROUP:=\"lp\"";
        return String.format(ruleTemplate, vendorId, productId);
    }

    private File createFile(String filePath) {
        File file = new File(filePath);

        //create folder if not exists
        try {
            // mkdirs returns false when the folder already exists, so a logged false does not by
            // itself mean failure.
            boolean dirCreated = file.getParentFile().mkdirs();
            logger.debug("{} dirCreated: {}", file.getParentFile(), dirCreated);

            //create file
            if (!file.exists()) {
                boolean created = file.createNewFile();
                logger.debug("{} created: {}", filePath, created);
            }
            return file;
        } catch (IOException e) {
            logger.error("File Creation FAILED  {}", file.getName(), e);
            // A null return makes saveIntoFile skip writing.
            return null;
        }
    }

    /**
     * Saves the given lines into the file.
     *
     * @param filePath path to file
     * @param data     data to store
     */
    @SuppressFBWarnings("DM_DEFAULT_ENCODING")
    private void saveIntoFile(String filePath, List<String> data) {
        logger.debug("saveIntoFile() file {}, listSize {}", filePath, data != null ? data.size() : "null");
        File file = createFile(filePath);

        if (file != null && data != null) {
            // FileOutputStream truncates an existing file, so each call replaces all earlier rules
            // instead of appending to them. Each rule is written on its own line, ending with
            // "\n".
            try (FileOutputStream fos = new FileOutputStream(file);
                 PrintWriter writer = new PrintWriter(fos);) {
                data.forEach(line -> {
                    writer.write(line);
                    writer.write("\n");
                });
                logger.info("File Saved {}, size={}", file.getName(), file.length());
            } catch (Exception e) {
                logger.error("Could not save into file", e);
                logger.error("File Save FAILED  {}", file.getName(), e);
            }
        }
    }
}
