/*
 * Supplies the version strings shown in the status view. The application version is read once,
 * from the manifest Implementation-Version of this class's package. When that is blank, "-.-.-" is
 * used instead. Spring and Java versions are looked up on every call.
 */
package de.jaldavo.ioespa.services;

import de.jaldavo.ioespa.helper.LoggerHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.boot.system.JavaVersion;
import org.springframework.boot.system.SystemProperties;
import org.springframework.core.SpringVersion;
import org.springframework.stereotype.Service;

@Service
public class VersionService {

    private final Logger logger;
    private String version;

    public VersionService() {
        logger = LoggerHelper.getLogger(getClass());
        version = getClass().getPackage().getImplementationVersion();
        if(StringUtils.isBlank(version)) {
            version = "-.-.-";
        }
        logger.info("Version: {}", version);
    }

    public String getCurrentVersion() {
        return version;
    }

    public String getSpringVersion() {
        return SpringVersion.getVersion();
    }

    public String getJavaVersion() {
        // Produces the Java version followed by the JVM vendor in parentheses.
        return String.format("%s (%s)", JavaVersion.getJavaVersion(),
                             SystemProperties.get("java.vendor"));
    }

}
