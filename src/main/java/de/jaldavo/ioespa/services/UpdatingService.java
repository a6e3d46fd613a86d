/*
 * Processes remote update requests: updateIoPrint skips repeated request IDs and stale or
 * unparsable timestamps, and update then flags the app config as updating, starts the frp service
 * and writes the requested folder string to a fixed file. The outcome comes back as an
 * UpdatingResponse with version and frp state. Both entry points are synchronized on the instance,
 * so one request runs at a time, and updateIoPrint re-enters the lock through update.
 */
package de.jaldavo.ioespa.services;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import de.jaldavo.firemergency.ioprint.requests.IOPrintUpdate;
import de.jaldavo.firemergency.ioprint.responses.ERebootingStatus;
import de.jaldavo.firemergency.ioprint.responses.UpdatingResponse;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.helper.exceptions.GenericException;
import de.jaldavo.ioespa.services.config.ConfigurationService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class UpdatingService {

    public static final String UPDATE_FILE_PATH = "/opt/io-print/update.txt";
    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final VersionService versionService;

    private final FrpService frpService;

    private final ConfigurationService configurationService;

    /**
     * Compared with whole minutes from ChronoUnit.MINUTES.between, so an age of 2 minutes 59
     * seconds counts as 2 and still passes.
     */
    private static final long LIVE_UPDATE_MSG_PERIOD = 2; // minutes

    /**
     * Expected format of IOPrintUpdate.getTime(). The trailing x reads a numeric zone offset such
     * as +01, which the zoned parse needs.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss x");

    /**
     * Static, so it is shared by every instance. It maps a request ID to the code as text, and
     * each entry expires one hour after its most recent put.
     */
    private static final Cache<String, String> UPDATE_CACHE = Caffeine.newBuilder()
        .expireAfterWrite(1, TimeUnit.HOURS)
        .build();

    public UpdatingService(VersionService versionService, FrpService frpService, ConfigurationService configurationService) {
        this.versionService = versionService;
        this.frpService = frpService;
        this.configurationService = configurationService;
    }

    @Value("${updating.currentVersionJarName}")
    private String currentVersionJarName;
    @Value("${updating.currentVersionZipPath}")
    private String currentVersionZipPath;
    @Value("${updating.jarName}")
    private String jarName;
    @Value("${updating.jarPath}")
    private String jarPath;

    public String getCurrentVersion() {
        return versionService.getCurrentVersion();
    }

    /**
     * Returns true only when the update file is written, and an frp start failure is only logged.
     * updatedNow is set in the app config first and is not reset here, even when false is
     * returned.
     */
    public synchronized boolean update(String folder){
        configurationService.updatingStarted(true);
        try {
            logger.debug("Start Frp");
            frpService.startFrp(true);
        } catch (GenericException e) {
            logger.error("Could not start frp service", e);
        }
        logger.debug("Frp is {}", frpService.isFrpRunning()?"running":"stopped");
        try {
            writeUpdateFile(folder);
            return true;
        } catch (IOException e) {
            logger.error("Could not write Update File.", e);
        } catch (IllegalArgumentException e){
            logger.error(e.getMessage());
        }
        return false;
    }

    private void writeUpdateFile(String folder) throws IOException, IllegalArgumentException {
        if(null == folder){
            throw new IllegalArgumentException("update folder is null");
        }
        Path p = Path.of(UPDATE_FILE_PATH);
        final Path parentDir = p.getParent();
        if(parentDir != null && !Files.exists(parentDir)) {
            Files.createDirectories(parentDir);        
        }
        // CREATE with TRUNCATE_EXISTING leaves only the latest folder string in the file, with no
        // line break, and writeString encodes it as UTF-8.
        Files.writeString(p, folder, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    public boolean needReboot(){
        // jarPath and jarName are joined with no separator, so jarPath must end with one; for
        // example, /a/ and x.jar give /a/x.jar.
        File jar = FileUtils.getFile(String.format("%s%s", jarPath, jarName));
        return jar.exists();
    }

    public synchronized UpdatingResponse updateIoPrint(IOPrintUpdate ioPrintUpdate){
        String cachedCode = UPDATE_CACHE.getIfPresent(ioPrintUpdate.getUpdatingRequestID());
        // The put runs before the duplicate check, so each receipt, duplicates included, restarts
        // the one-hour expiry; an ID resent every 50 minutes stays skipped. A request that is
        // later dropped as stale or unparsable is still recorded here, so a retry with the same ID
        // is skipped too.
        UPDATE_CACHE.put(ioPrintUpdate.getUpdatingRequestID(), String.valueOf(ioPrintUpdate.getCode()));
        if(cachedCode != null) {
            logger.info("message with id {} is duplicate and will be skipped. Messages Codes is equal {}", ioPrintUpdate.getUpdatingRequestID(), cachedCode.equals(ioPrintUpdate.getCode()));
            return null;
        }

        UpdatingResponse response = new UpdatingResponse();
        response.setUpdatingRequestID(ioPrintUpdate.getUpdatingRequestID());
        ZonedDateTime updateTime;
        try{
            updateTime = ZonedDateTime.parse(ioPrintUpdate.getTime(), formatter);
            logger.debug("UPDATE time is {}, now {}", updateTime, ZonedDateTime.now());

            // Age is now minus updateTime. A future timestamp gives a negative age and passes,
            // while one 3 minutes old returns null, just like a duplicate.
            if(ChronoUnit.MINUTES.between(updateTime, ZonedDateTime.now()) > LIVE_UPDATE_MSG_PERIOD){
                logger.error(String.format("Update message older than %d minutes", LIVE_UPDATE_MSG_PERIOD));
                return null; // alarm will be ignored
            }
        }catch (Exception e){
            // Any exception from parsing lands here, such as one from a null or malformed time.
            // This response carries the frp user ID but not the code, unlike the normal path.
            response.setNeedsReboot(ERebootingStatus.NOT_NEEDED);
            response.setSuccess(false);
            response.setMessage("Alarm parse Timestamp error");

            response.setCurrentVersion(getCurrentVersion());
            response.setFrpRunning(frpService.isFrpRunning());
            response.setFrpUserId(frpService.getFrpUserId());
            logger.error("Alarm parse Timestamp error", e);
            return response;
        }

        // Holds update's result, which is true when the update file was written; needReboot is not
        // consulted.
        boolean needsReboot = update(ioPrintUpdate.getCode());

        if(needsReboot){
            response.setNeedsReboot(ERebootingStatus.IN_PROGRESS);
            response.setSuccess(true);
            response.setMessage("Update erfolgreich abgeschlossen. Das Gerät wird neu gestartet.");
        } else {
            response.setNeedsReboot(ERebootingStatus.NOT_NEEDED);
            response.setSuccess(false);
            response.setMessage("Update fehlgeschlagen");
        }
        response.setCode(ioPrintUpdate.getCode());
        response.setFrpRunning(frpService.isFrpRunning());

        response.setCurrentVersion(getCurrentVersion());
        return response;
    }
    
}
