/*
 * Keeps the HTTP alarm configuration in memory and mirrors it to a properties file. The
 * constructor loads it, so the file exists once the bean is built; updateConfig and
 * resetToFactoryDefaults replace the in-memory object and then write it back.
 */
package de.jaldavo.ioespa.services.config;

import de.jaldavo.ioespa.data.config.HttpAlarmConfig;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.helper.PropertyFileHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.Optional;
import java.util.Properties;

import lombok.Getter;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Holds the HTTP alarm host. A blank host means alarms are not sent via HTTP.
 */
@Component
public class HttpAlarmConfigService {
    private final Logger logger = LoggerHelper.getLogger(getClass());

    /**
     * The relative path is resolved against the working directory of the process.
     */
    private final File propertyFile = new File("config/http.properties");

    @Getter
    private HttpAlarmConfig httpAlarmConfig;

    @SuppressFBWarnings("CT_CONSTRUCTOR_THROW")
    public HttpAlarmConfigService() {
        // Runs while the bean is created, so a missing file is written before any other bean can
        // read the config.
        loadConfigFromProperties();
    }

    /**
     * A missing file is replaced with a default HttpAlarmConfig (blank host) written to disk.
     */
    private void loadConfigFromProperties() {
        Optional<Properties> opt = PropertyFileHelper.loadProperties(propertyFile);
        if (opt.isPresent()) {
            // Values from an existing file are taken as they are, even when the host is blank.
            httpAlarmConfig = new HttpAlarmConfig(opt.get());
            return;
        }

        logger.warn("HTTP-Config konnte nicht aus Datei geladen werden, erstelle Standardkonfiguration");
        httpAlarmConfig = new HttpAlarmConfig();
        // Writing the default lets the next start load it from the file instead of creating it
        // again.
        PropertyFileHelper.storeInFile(httpAlarmConfig, propertyFile);
    }

    public void updateConfig(HttpAlarmConfig httpAlarmConfig) {
        // The new object is visible to getHttpAlarmConfig first; the file is written afterwards,
        // so the setting survives a restart.
        this.httpAlarmConfig = httpAlarmConfig;
        PropertyFileHelper.storeInFile(httpAlarmConfig, propertyFile);
    }

    public void resetToFactoryDefaults() {
        logger.info("HTTP-Config wird auf Werkseinstellungen zurückgesetzt");
        // Going through updateConfig persists the default too.
        updateConfig(new HttpAlarmConfig());
    }
}
