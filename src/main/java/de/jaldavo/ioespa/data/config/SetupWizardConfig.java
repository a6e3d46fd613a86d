/*
 * Tracks the state of a multi-step setup wizard: a pass flag and message for each check (local
 * printing, configuration, MQTT, FE2 printing, password), the individual password rules, the FE2
 * alarm progress, the current step and whether it is finished. toProperties writes every field as
 * a string, fromProperties parses such a Properties back and fills in defaults for missing keys,
 * and reset returns an existing instance to those same defaults. The no-arg constructor leaves the
 * message, alarm status and sending-time fields null, so an instance built that way differs from
 * one made by fromProperties on empty input or by reset.
 */
package de.jaldavo.ioespa.data.config;

import java.util.Properties;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SetupWizardConfig implements ConfigFile {

    private boolean localPrintingOk;
    private String localPrintingMessage;
    private boolean configurationOk;
    private String configurationMessage;
    private boolean mqttOk;
    private String mqttMessage;
    private boolean fe2PrintingOk;
    private String fe2PrintingMessage;
    private String fe2PrintingAlarmReceived;
    private String fe2PrintingAlarmParsed;
    private String fe2PrintingAlarmPrinting;
    private String fe2PrintingAlarmError;
    /**
     * A boxed Long, so it is null on a freshly constructed instance until fromProperties or reset
     * sets it to 0.
     */
    private Long fe2PrintingAlarmSendingTime;
    private boolean passwordOk;
    private String passwordMessage;
    private boolean passHasDigit;
    private boolean passHasCapital;
    private boolean passHasLowerCase;
    private boolean passLengthOk;
    private boolean passEquals;
    private boolean passNotEmpty;
    /**
     * Wizard steps count from 1, and the constructor, reset and fromProperties with a missing key
     * all start here.
     */
    private int step = 1;
    private boolean finish = false;

    /**
     * Writes every field under its own name as a string: booleans become "true" or "false", and
     * step and the sending time go through String.valueOf, so fromProperties can parse them back.
     */
    @Override
    public Properties toProperties() {
        Properties props = new Properties();
        props.setProperty("localPrintingOk", String.valueOf(localPrintingOk));
        props.setProperty("configurationOk", String.valueOf(configurationOk));
        props.setProperty("fe2PrintingOk", String.valueOf(fe2PrintingOk));
        props.setProperty("mqttOk", String.valueOf(mqttOk));
        props.setProperty("passwordOk", String.valueOf(passwordOk));
        props.setProperty("finish", String.valueOf(finish));

        props.setProperty("passHasDigit", String.valueOf(passHasDigit));
        props.setProperty("passHasCapital", String.valueOf(passHasCapital));
        props.setProperty("passHasLowerCase", String.valueOf(passHasLowerCase));
        props.setProperty("passLengthOk", String.valueOf(passLengthOk));
        props.setProperty("passNotEmpty", String.valueOf(passNotEmpty));
        props.setProperty("passEquals", String.valueOf(passEquals));
        // Writes "finish" a second time with the same value, so the result still holds a single
        // entry for it.
        props.setProperty("finish", String.valueOf(finish));

        // Message and alarm strings are stored as they are, and Properties, being a Hashtable,
        // rejects a null value, so these fields need to have been set before this call.
        props.setProperty("localPrintingMessage", localPrintingMessage);
        props.setProperty("configurationMessage", configurationMessage);
        props.setProperty("fe2PrintingMessage", fe2PrintingMessage);
        props.setProperty("passwordMessage", passwordMessage);
        props.setProperty("mqttMessage", mqttMessage);
        props.setProperty("step", String.valueOf(step));

        props.setProperty("fe2PrintingAlarmReceived",fe2PrintingAlarmReceived);
        props.setProperty("fe2PrintingAlarmParsed", fe2PrintingAlarmParsed);
        props.setProperty("fe2PrintingAlarmPrinting", fe2PrintingAlarmPrinting);
        props.setProperty("fe2PrintingAlarmError", fe2PrintingAlarmError);
        props.setProperty("fe2PrintingAlarmSendingTime", String.valueOf(fe2PrintingAlarmSendingTime));
        return props;
    }

    /**
     * Rebuilds a config from Properties and substitutes a default for each absent key: "false" or
     * null for flags, "" for messages and the alarm error, "1" for step, "0" for the sending time,
     * and the Unknown constant's name for the three alarm status fields.
     */
    public static SetupWizardConfig fromProperties(Properties properties){
        // The null defaults for the five check flags still yield false, because
        // Boolean.parseBoolean returns true only for "true" in any letter case; for example "TRUE"
        // gives true, while "yes" or null give false.
        String localPrintingOk = properties.getProperty("localPrintingOk", null);
        String configurationOk = properties.getProperty("configurationOk", null);
        String fe2PrintingOk = properties.getProperty("fe2PrintingOk", null);
        String passwordOk = properties.getProperty("passwordOk", null);
        String mqttOk = properties.getProperty("mqttOk", null);
        String passEquals = properties.getProperty("passEquals", "false");
        String passHasCapital = properties.getProperty("passHasCapital", "false");
        String passHasLowerCase = properties.getProperty("passHasLowerCase", "false");
        String passHasDigit = properties.getProperty("passHasDigit", "false");
        String passLengthOk = properties.getProperty("passLengthOk", "false");
        String passNotEmpty = properties.getProperty("passNotEmpty", "false");

        String localPrintingMessage = properties.getProperty("localPrintingMessage", "");
        String configurationMessage = properties.getProperty("configurationMessage", "");
        String fe2PrintingMessage = properties.getProperty("fe2PrintingMessage", "");
        String passwordMessage = properties.getProperty("passwordMessage", "");
        String mqttMessage = properties.getProperty("mqttMessage", "");
        String step = properties.getProperty("step", "1");
        String finish = properties.getProperty("finish", "false");

        String fe2PrintingAlarmReceived = properties.getProperty("fe2PrintingAlarmReceived",EWizardResponseStatus.Unknown.name());
        String fe2PrintingAlarmParsed = properties.getProperty("fe2PrintingAlarmParsed", EWizardResponseStatus.Unknown.name());
        String fe2PrintingAlarmPrinting = properties.getProperty("fe2PrintingAlarmPrinting", EWizardResponseStatus.Unknown.name());
        String fe2PrintingAlarmError = properties.getProperty("fe2PrintingAlarmError", "");
        String fe2PrintingAlarmSendingTime = properties.getProperty("fe2PrintingAlarmSendingTime", "0");
        SetupWizardConfig config = new SetupWizardConfig();
        // Integer.parseInt here and Long.parseLong below throw NumberFormatException if a stored
        // step or sending time is not a plain number, for example "2a".
        config.setStep(Integer.parseInt(step));
        config.setFinish(Boolean.parseBoolean(finish));
        config.setConfigurationOk(Boolean.parseBoolean(configurationOk));
        config.setFe2PrintingOk(Boolean.parseBoolean(fe2PrintingOk));
        config.setLocalPrintingOk(Boolean.parseBoolean(localPrintingOk));
        config.setMqttOk(Boolean.parseBoolean(mqttOk));
        config.setPasswordOk(Boolean.parseBoolean(passwordOk));
        config.setPassEquals(Boolean.parseBoolean(passEquals));
        config.setPassNotEmpty(Boolean.parseBoolean(passNotEmpty));
        config.setPassHasCapital(Boolean.parseBoolean(passHasCapital));
        config.setPassHasLowerCase(Boolean.parseBoolean(passHasLowerCase));
        config.setPassHasDigit(Boolean.parseBoolean(passHasDigit));
        config.setPassLengthOk(Boolean.parseBoolean(passLengthOk));

        config.setConfigurationMessage(configurationMessage);
        config.setFe2PrintingMessage(fe2PrintingMessage);
        config.setLocalPrintingMessage(localPrintingMessage);
        config.setPasswordMessage(passwordMessage);
        config.setMqttMessage(mqttMessage);
        config.setFe2PrintingAlarmError(fe2PrintingAlarmError);
        config.setFe2PrintingAlarmReceived(fe2PrintingAlarmReceived);
        config.setFe2PrintingAlarmParsed(fe2PrintingAlarmParsed);
        config.setFe2PrintingAlarmPrinting(fe2PrintingAlarmPrinting);
        config.setFe2PrintingAlarmSendingTime(Long.parseLong(fe2PrintingAlarmSendingTime));
        return config;
    }

    /**
     * Puts this instance back into the state that fromProperties builds from an empty Properties:
     * all flags false, messages and alarm error empty, step 1, sending time 0 and each alarm
     * status Unknown.
     */
    public void reset(){
        setConfigurationOk(false);
        setFe2PrintingOk(false);
        setLocalPrintingOk(false);
        setMqttOk(false);
        setPasswordOk(false);

        setConfigurationMessage("");
        setFe2PrintingMessage("");
        setLocalPrintingMessage("");
        setMqttMessage("");
        setPasswordMessage("");

        setStep(1);
        setFinish(false);

        setPassEquals(false);

        setPassHasCapital(false);
        setPassHasLowerCase(false);
        setPassHasDigit(false);
        setPassLengthOk(false);
        setPassNotEmpty(false);

        // Uses 0L so the boxed field holds a number again instead of the null a new instance
        // starts with.
        setFe2PrintingAlarmSendingTime(0L);
        setFe2PrintingAlarmReceived(EWizardResponseStatus.Unknown.name());
        setFe2PrintingAlarmParsed(EWizardResponseStatus.Unknown.name());
        setFe2PrintingAlarmPrinting(EWizardResponseStatus.Unknown.name());
        setFe2PrintingAlarmError("");
    }

}
