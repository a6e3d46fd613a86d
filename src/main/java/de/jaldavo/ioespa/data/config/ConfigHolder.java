package de.jaldavo.ioespa.data.config;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConfigHolder {
    private MqttConfig mqttConfig;
    private AppConfig appConfig;
    private SetupWizardConfig setupWizardConfig;

    /**
     * Configs that are not passed in are filled with fresh empty instances. They are null only if
     * null is passed explicitly.
     */
    public ConfigHolder(MqttConfig configuration, AppConfig appConfig, SetupWizardConfig setupWizardConfig) {
        this.mqttConfig = configuration;
        this.appConfig = appConfig;
        this.setupWizardConfig = setupWizardConfig;
    }

    public ConfigHolder(MqttConfig configuration, AppConfig appConfig) {
        this.mqttConfig = configuration;
        this.appConfig = appConfig;
        this.setupWizardConfig = new SetupWizardConfig();
    }

    public ConfigHolder(MqttConfig configuration) {
        this.mqttConfig = configuration;
        this.appConfig = new AppConfig();
        this.setupWizardConfig = new SetupWizardConfig();
    }
}
