/*
 * Holds the target host for HTTP alarms and round-trips it through Properties under the key host.
 * A missing key yields an empty string.
 */
package de.jaldavo.ioespa.data.config;

import java.util.Properties;

import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor
public class HttpAlarmConfig implements ConfigFile
{
    private String host = "";

    public HttpAlarmConfig(Properties properties)
    {
        host = properties.getProperty("host", "");
    }

    @Override
    public Properties toProperties() {
        Properties props = new Properties();
        // Writes the raw field, so a trailing slash removed by getHost is still saved.
        props.setProperty("host", host);

        return props;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public String getHost()
    {
        if (StringUtils.isBlank(host))
            return "";

        // Only one trailing slash is cut, e.g. "a/" gives "a" but "a//" gives "a/".
        if (host.endsWith("/"))
            return host.substring(0, host.length() - 1);

        return host;
    }
}
