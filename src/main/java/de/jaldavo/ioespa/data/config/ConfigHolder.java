/*
 * Groups the MQTT, application and setup-wizard settings in one object. The shorter constructors
 * fill in the configs they are not given with fresh default instances, so appConfig and
 * setupWizardConfig are never null unless null is passed in explicitly.
 */
package de.jaldavo.ioespa.data.config;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConfigHolder {
    private MqttConfig mqttConfig;
    private AppConfig appConfig;
    private SetupWizardConfig setupWizardConfig;

    public ConfigHolder(MqttConfig mqttConfig, AppConfig appConfig, SetupWizardConfig setupWizardConfig) {
        this.mqttConfig = mqttConfig;
        this.appConfig = appConfig;
        this.setupWizardConfig = setupWizardConfig;
    }

    public ConfigHolder(MqttConfig mqttConfig, AppConfig appConfig) {
        this.mqttConfig = mqttConfig;
        this.appConfig = appConfig;
        this.setupWizardConfig = new SetupWizardConfig();
    }

    public ConfigHolder(MqttConfig mqttConfig) {
        this.mqttConfig = mqttConfig;
        this.appConfig = new AppConfig();
        this.setupWizardConfig = new SetupWizardConfig();
    }
}
