/*
 * Holds the ESPA configuration, loaded from config/espa.properties when the service is built. If
 * the file is missing, a default EspaConfig is created and written there. The setter replaces the
 * held config and writes it back to the same file.
 */
package de.jaldavo.ioespa.services.config;

import de.jaldavo.ioespa.data.config.EspaConfig;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.helper.PropertyFileHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.Optional;
import java.util.Properties;

import lombok.Getter;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class EspaConfigService {
    private final Logger logger = LoggerHelper.getLogger(getClass());

    private final File propertyFile = new File("config/espa.properties");
    
    @Getter
    private EspaConfig espaConfig;

    /**
     * Loading runs during construction, so a config is held before any other method is called.
     */
    @SuppressFBWarnings("CT_CONSTRUCTOR_THROW")
    public EspaConfigService() {
        loadConfigFromProperties();
    }

    private void loadConfigFromProperties() {
        Optional<Properties> opt = PropertyFileHelper.loadProperties(propertyFile);
        if(opt.isPresent()){
            espaConfig = EspaConfig.fromProperties(opt.get());
            return;
        }

        logger.warn("Config konnte auch nicht aus Datei geladen werden, erstelle Standardkonfiguration");
        espaConfig = new EspaConfig();
        PropertyFileHelper.storeInFile(espaConfig, propertyFile);
    }

    /**
     * Later changes to the object returned by the getter are not written until this method is
     * called again.
     */
    public void setEspaConfig(EspaConfig espaConfig) {
        this.espaConfig = espaConfig;
        PropertyFileHelper.storeInFile(espaConfig, propertyFile);
    }
}
