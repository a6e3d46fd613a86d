/*
 * Saves and loads java.util.Properties files, logging read and write failures instead of throwing
 * them.
 */
package de.jaldavo.ioespa.helper;

import de.jaldavo.ioespa.data.config.ConfigFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;

public final class PropertyFileHelper {
    private PropertyFileHelper() {
    }

    private static final Logger LOGGER = LoggerHelper.getLogger(PropertyFileHelper.class);

    public static void storeInFile(ConfigFile configFile, File file) {
        // Converts the config through toProperties and uses its class's simple name in the log.
        storeInFile(configFile.toProperties(), file, configFile.getClass().getSimpleName());
    }

    public static void storeInFile(Properties props, File file, String logName) {
        // mkdir creates only the immediate parent directory; if a directory above it is missing,
        // the FileOutputStream fails and the error is logged as a warning. The file is written
        // with no header comment.
        boolean created = file.getParentFile().mkdir();
        LOGGER.debug("{} created: {}", file.getParentFile().getAbsolutePath(), created);

        try(FileOutputStream stream = new FileOutputStream(file)) {
            props.store(stream, null);
            LOGGER.info("{} unter {} gespeichert", logName, file.getAbsolutePath());
        }catch (IOException e) {
            LOGGER.warn("Fehler beim Schreiben der Config", e);
        }
    }

    /**
     * A missing or unreadable file gives an empty Optional; otherwise the loaded properties are
     * returned.
     */
    public static Optional<Properties> loadProperties(File file) {
        Properties props = new Properties();
        try (FileInputStream stream = new FileInputStream(file)) {
            props.load(stream);
        } catch (IOException e) {
            LOGGER.error("Datei {} konnte nicht geladen werden", file.getAbsolutePath());
            return Optional.empty();
        }

        return Optional.of(props);
    }
}
