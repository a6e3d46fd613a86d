/*
 * Holds the MQTT connection settings (two servers with ports, a fallback server, credentials, a
 * base topic), key material, an id and an ntp value, and converts them to Properties by handing
 * the whole object to ConfigurationPropertyMapper.
 */
package de.jaldavo.ioespa.data.config;

import de.jaldavo.ioespa.helper.mapper.ConfigurationPropertyMapper;

import java.util.Properties;

import lombok.Getter;
import lombok.Setter;

public class MqttConfig implements ConfigFile {

    @Getter
    @Setter
    private String mqttServer1;
    @Getter
    @Setter
    private int mqttPort1;
    @Getter
    @Setter
    private String mqttServer2;
    /**
     * Starts at -1, while the other port fields start at Java's default of 0.
     */
    @Getter
    @Setter
    private int mqttPort2 = -1;
    @Getter
    @Setter
    private int mqttFallbackPort;
    @Getter
    @Setter
    private String mqttFallbackServer;
    @Getter
    @Setter
    private String mqttUsername;
    @Getter
    @Setter
    private String mqttPassword;
    @Getter
    @Setter
    private String mqttBaseTopic;
    /**
     * Defaults to true, so a new instance counts as active until it is set otherwise.
     */
    @Getter
    @Setter
    private boolean mqttActive = true;
    @Getter
    @Setter
    private String publicKeyReceiver;
    @Getter
    @Setter
    private String authorization;
    @Getter
    @Setter
    private String id;
    @Getter
    @Setter
    private String privateKey;
    @Getter
    @Setter
    private String publicKey;
    @Getter
    @Setter
    private String ntp;

    @Override
    public Properties toProperties() {
        return ConfigurationPropertyMapper.map(this);
    }

}
