/*
 * Compares the installed version text with the one published at a configured URL, and installs an
 * update by downloading a jar and rebooting the device. update marks the run as started in
 * ConfigurationService first and resets that mark on any failure, so the mark stays set only when
 * the reboot command succeeded. All locations come from updating.* properties, and the jar URL is
 * built from a format string and the caller's folder.
 */
package de.jaldavo.ioespa.services.ioprint;

import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.helper.ExecuteCommandHelper;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.services.FileService;
import de.jaldavo.ioespa.services.config.ConfigurationService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URL;
import java.util.Optional;

import javax.management.OperationsException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("print")
public class UpdatingService {

    private final Logger logger = LoggerHelper.getLogger(getClass());

    private final FileService fileService;

    private final ConfigurationService configurationService;

    @Value("${updating.currentVersionPath}")
    private String currentVersionPath;
    @Value("${updating.installedVersionPath}")
    private String installedVersionPath;
    @Value("${updating.currentVersionJarPath}")
    private String currentVersionJarPath;
    @Value("${updating.jarPath}")
    private String jarPath;

    private static final boolean CHECK_VERSION = false;

    public UpdatingService(FileService fileService, ConfigurationService configurationService) {
        this.fileService = fileService;
        this.configurationService = configurationService;
    }

    public boolean isActual() throws Exception {
        Optional<String> currentVersion = fileService.readUrl(currentVersionPath);

        return isActual(currentVersion);
    }

    /**
     * The installed version is read before the current one is checked. An empty current value is
     * an error, while an unreadable installed file means an update is due. Both values are trimmed
     * before comparing, so "1.4\n" and "1.4" match.
     */
    public boolean isActual(Optional<String> currentVersion) throws Exception {
        Optional<String> installedVersion = fileService.readFile(installedVersionPath);

        if (currentVersion.isEmpty()) {
            logger.error("The update check failed, unable to read current version");
            throw new Exception("Die Aktualisierungsprüfung ist fehlgeschlagen.");
        }

        if (installedVersion.isEmpty()) {
            logger.error("Unable to read installed version, app should be updated");
            return false;
        } else {
            return currentVersion.get().trim().equals(installedVersion.get().trim());
        }
    }

    @SuppressFBWarnings(value = "REC_CATCH_EXCEPTION")
    public boolean update(String folder) throws Exception {
        logger.debug("Start Updating");
        configurationService.updatingStarted(true);

        // currentVersionJarPath is a format string, and folder is substituted into it to form the
        // download URL.
        String downloadJarFrom = String.format(currentVersionJarPath, folder);
        try {
            logger.debug("Updating: copy jar file from {} to {}", downloadJarFrom, jarPath);
            URL url = new URL(downloadJarFrom);

            // copyURLToFile writes the whole download to the file that createFile returns for
            // jarPath, replacing its contents.
            FileUtils.copyURLToFile(
                    url,
                    fileService.createFile(jarPath)
            );
            logger.debug("Updating: jar file successfully coped");
            logger.debug("Reboot IOprint");
            // The OperationsException thrown here is also caught below, which logs it and rethrows
            // it unchanged, so callers can tell a failed reboot from a failed download.
            if (!getExecuteCommandHelper().systemReboot()) {
                logger.error("Error Reboot IOprint, ask user to reboot");
                configurationService.updatingStarted(false);
                throw new OperationsException("Error Reboot IOprint, ask user to reboot");
            } else {
                return true;
            }
        } catch (Exception e) {
            logger.error("Updating: Error copy file {} to {}", downloadJarFrom, jarPath, e);
            configurationService.updatingStarted(false);
            throw e;
        }
    }

    /**
     * The helper is looked up from the static application context on each call instead of being
     * held as a field.
     */
    private ExecuteCommandHelper getExecuteCommandHelper() {
        return IOEspaApplication.getApplicationContext().getBean(ExecuteCommandHelper.class);
    }
}
