/*
 * Holds the application settings, turns them into Properties for storage, and applies defaults and
 * overrides when they are read. The stored values come straight from the fields, while
 * getLogLevelStr and isDuplexOn return adjusted values, so what callers read can differ from what
 * is saved.
 */
package de.jaldavo.ioespa.data.config;

import java.util.Properties;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@NoArgsConstructor
public class AppConfig implements ConfigFile {

    private Long numberSavedFiles;
    private Long cleaningInterval;
    private String logLevelStr;
    private Boolean updatedNow;
    private Boolean duplexOn;
    private String webHook;
    private String secondPublicKey;

    public static final String DEFAULT_LOG_LEVEL = "DEBUG";
    public static final String DEFAULT_LOG_LEVEL_AFTER_CONFIGURED = "INFO";
    public static final boolean DEFAULT_DUPLEX_ON = true;

    @Override
    public Properties toProperties() {
        Properties props = new Properties();
        props.setProperty("numberSavedFiles", String.valueOf(numberSavedFiles));
        props.setProperty("cleaningInterval", String.valueOf(cleaningInterval));
        props.setProperty("logLevelStr", logLevelStr);
        props.setProperty("updatedNow", String.valueOf(updatedNow));
        props.setProperty("duplexOn", String.valueOf(duplexOn));
        // A blank or null webhook or key is stored as an empty string, which hasWebHook and
        // hasSecondPublicKey treat as absent.
        props.setProperty("webHook", StringUtils.isBlank(webHook) ? "" : webHook);
        props.setProperty("secondPublicKey", StringUtils.isBlank(secondPublicKey) ? "" : secondPublicKey);
        return props;
    }

    /**
     * While updatedNow is true, any level other than TRACE reads as DEBUG; for example, a stored
     * INFO is reported as DEBUG, but the field itself is unchanged.
     */
    public String getLogLevelStr() {
        if (updatedNow!= null && updatedNow && !"TRACE".equals(logLevelStr)) {
            return "DEBUG";
        }
        return logLevelStr;
    }

    public boolean hasWebHook() {
        return StringUtils.isNotBlank(webHook);
    }

    public boolean hasSecondPublicKey() {
        return StringUtils.isNotBlank(secondPublicKey);
    }

    public boolean isDuplexOn() {
        // A missing duplexOn setting counts as on.
        return duplexOn != null ? duplexOn : DEFAULT_DUPLEX_ON;
    }

}
