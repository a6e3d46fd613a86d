/*
 * Converts an MqttConfig to a flat Properties set and back, using the key constants below.
 * Required values are always written. The second broker and the fallback server are written only
 * when present. Both directions fill in the NTP server "pool.ntp.org" when none is given, and
 * reading treats a missing mqttActive key as true.
 */
package de.jaldavo.ioespa.helper.mapper;

import de.jaldavo.ioespa.data.config.MqttConfig;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;

public final class ConfigurationPropertyMapper {

    /**
     * Server and port keys for the first and second broker get a "1" or "2" suffix, for example
     * "mqttServer1" and "mqttPort2".
     */
    public static final String MQTT_ACTIVE = "mqttActive";
    public static final String MQTT_SERVER = "mqttServer";
    public static final String MQTT_PORT = "mqttPort";
    public static final String MQTT_FALLBACK_SERVER = "mqttFallbackServer";
    public static final String MQTT_FALLBACK_PORT = "mqttFallbackPort";
    public static final String MQTT_USERNAME = "mqttUsername";
    public static final String MQTT_PASSWORD = "mqttPassword";
    public static final String MQTT_BASE_TOPIC = "mqttBaseTopic";
    public static final String PUBLIC_KEY_RECEIVER = "publicKeyReceiver";
    public static final String AUTHORIZATION = "authorization";
    public static final String NTP = "ntp";
    public static final String ID = "id";

    private ConfigurationPropertyMapper() {
    }

    public static Properties map(MqttConfig config) {
        Properties props = new Properties();

        // Properties rejects null values with a NullPointerException, so server 1, username,
        // password, base topic, public key, authorization and id must be non-null here.
        props.setProperty(MQTT_SERVER + "1", config.getMqttServer1());
        props.setProperty(MQTT_PORT + "1", String.valueOf(config.getMqttPort1()));
        if (Strings.isNotBlank(config.getMqttServer2())) props.setProperty(MQTT_SERVER + "2", config.getMqttServer2());
        // A second port of -1 means unset and writes no mqttPort2 key.
        if (config.getMqttPort2() != -1) props.setProperty(MQTT_PORT + "2", String.valueOf(config.getMqttPort2()));
        if (StringUtils.isNotBlank(config.getMqttFallbackServer())) props.setProperty(MQTT_FALLBACK_SERVER, config.getMqttFallbackServer());
        // The port is turned into a string before the blank test, and that string is never blank,
        // so the fallback port key is always written.
        if (StringUtils.isNotBlank(String.valueOf(config.getMqttFallbackPort()))) props.setProperty(MQTT_FALLBACK_PORT, String.valueOf(config.getMqttFallbackPort()));
        props.setProperty(MQTT_USERNAME, config.getMqttUsername());
        props.setProperty(MQTT_PASSWORD, config.getMqttPassword());
        props.setProperty(MQTT_BASE_TOPIC, config.getMqttBaseTopic());
        props.setProperty(MQTT_ACTIVE, String.valueOf(config.isMqttActive()));
        props.setProperty(PUBLIC_KEY_RECEIVER, config.getPublicKeyReceiver());
        props.setProperty(AUTHORIZATION, config.getAuthorization());
        props.setProperty(ID, config.getId());
        // A blank or null NTP value is replaced by "pool.ntp.org", so the NTP key is always
        // present.
        String ntp = "pool.ntp.org";
        if (StringUtils.isNotBlank(config.getNtp())) ntp = config.getNtp();
        props.setProperty(NTP, ntp);
        
        return props;
    }

    public static MqttConfig map(Properties props) {
        MqttConfig res = new MqttConfig();

        res.setMqttServer1(props.getProperty(MQTT_SERVER + "1"));
        // Server 1 and port 1 are required: a missing mqttPort1 key makes Integer.parseInt throw
        // NumberFormatException.
        res.setMqttPort1(Integer.parseInt(props.getProperty(MQTT_PORT + "1")));

        if (props.containsKey(MQTT_SERVER + "2")) res.setMqttServer2(props.getProperty(MQTT_SERVER + "2"));
        // When an optional key is absent, the matching MqttConfig field is not set here.
        if (props.containsKey(MQTT_PORT + "2")) res.setMqttPort2(Integer.parseInt(props.getProperty(MQTT_PORT + "2")));
        if (props.containsKey(MQTT_FALLBACK_SERVER)) res.setMqttFallbackServer(props.getProperty(MQTT_FALLBACK_SERVER));
        if (props.containsKey(MQTT_FALLBACK_PORT)) res.setMqttFallbackPort(Integer.parseInt(props.getProperty(MQTT_FALLBACK_PORT)));
        if (props.containsKey(MQTT_ACTIVE)) res.setMqttActive(Boolean.parseBoolean(props.getProperty(MQTT_ACTIVE)));
        else res.setMqttActive(true);
        res.setMqttUsername(props.getProperty(MQTT_USERNAME));
        res.setMqttPassword(props.getProperty(MQTT_PASSWORD));
        res.setMqttBaseTopic(props.getProperty(MQTT_BASE_TOPIC));
        res.setPublicKeyReceiver(props.getProperty(PUBLIC_KEY_RECEIVER));
        res.setAuthorization(props.getProperty(AUTHORIZATION));
        res.setId(props.getProperty(ID));
        // Unlike the writing direction, a present but blank NTP value is kept as it is; only a
        // missing key gets the default.
        if (props.containsKey(NTP)) res.setNtp(props.getProperty(NTP));
        else res.setNtp("pool.ntp.org");

        return res;
    }
}
