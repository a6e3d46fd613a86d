/*
 * Reads and writes the app's property files under config/, resolved against the working directory:
 * MQTT settings, app settings, setup-wizard progress and credentials. loadConfig and
 * loadCredentials expose the loaded values as Spring beans, and a missing file is replaced by
 * defaults. App-setting changes reapply the log level and, through updateAppConfig, notify
 * registered listeners. Each setup-wizard update reloads the wizard file, changes a few fields and
 * stores the whole config back, so fields set by other steps survive.
 */
package de.jaldavo.ioespa.services.config;

import ch.qos.logback.classic.Level;

import de.jaldavo.ioespa.data.config.AppConfig;
import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.EWizardResponseStatus;
import de.jaldavo.ioespa.data.config.EWizardStep;
import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.data.config.SetupWizardConfig;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.helper.PropertyFileHelper;
import de.jaldavo.ioespa.helper.mapper.ConfigurationPropertyMapper;
import de.jaldavo.ioespa.rest.requests.PasswordValidator;
import de.jaldavo.ioespa.rest.requests.StringConfigRequest;
import de.jaldavo.ioespa.services.encryption.EncryptionService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationService {

    public static final long DEFAULT_NUMBER_SAVED_FILES = 100;
    public static final long DEFAULT_CLEANING_INTERVAL = 0;
    /**
     * Injected lazily, so Spring resolves it on first use; only saveConfigToFile calls it here.
     */
    private final EncryptionService encryptionService;

    private final Logger logger = LoggerHelper.getLogger(getClass());

    /**
     * Relative paths, resolved against the process working directory at each access.
     */
    public static final File PROPERTY_FILE = new File("config/config.properties");
    public static final File APP_PROPERTY_FILE = new File("config/app_config.properties");

    public static final File SETUP_WIZARD_PROPERTY_FILE = new File("config/setup_wizard.properties");
    public static final File CREDENTIALS_FILE = new File("config/credentials.properties");

    /**
     * Notified only by updateAppConfig, in registration order; registerForConfigChangedEvents
     * skips a listener that is already present by equals.
     */
    private final List<IAppConfigChangedListener> appConfigChangedListeners  = new ArrayList<>();

    public ConfigurationService(@Lazy EncryptionService encryptionService) {
        this.encryptionService = encryptionService;
    }

    public void registerForConfigChangedEvents(IAppConfigChangedListener listener){
        if(!appConfigChangedListeners.contains(listener)){
            appConfigChangedListeners.add(listener);
        }
    }

    @Value("${defaultPassword}")
    private String defaultPassword;

    @Setter
    @Getter
    private boolean startingError = false;


    /**
     * Loading these three files also applies the stored log level, as a side effect of
     * loadAppConfig. The MQTT part of the holder is null when config.properties is missing.
     */
    @Bean
    public ConfigHolder loadConfig(){
        var config = loadConfigFromFile();
        var appConfig = loadAppConfig();
        var setupWizardConfig = loadAppSetupWizard();
        return new ConfigHolder(config, appConfig, setupWizardConfig);
    }

    /**
     * Each call reads the file fresh and applies the stored log level. Without the file, webHook
     * and secondPublicKey are left unset; with the file, a missing key gets its default and those
     * two become empty strings. A non-numeric cleaningInterval or numberSavedFiles makes
     * Long.parseLong throw NumberFormatException, and any boolean value other than true, in any
     * case, reads as false.
     */
    public AppConfig loadAppConfig() {
        AppConfig config = new AppConfig();
        var opt = PropertyFileHelper.loadProperties(APP_PROPERTY_FILE);

        if (opt.isEmpty()) {
            config.setCleaningInterval(DEFAULT_CLEANING_INTERVAL);
            config.setNumberSavedFiles(DEFAULT_NUMBER_SAVED_FILES);
            config.setUpdatedNow(false);
            config.setLogLevelStr("DEBUG");
            config.setDuplexOn(true);
        } else {
            String cleaningInterval = opt.get().getProperty("cleaningInterval", Long.toString(DEFAULT_CLEANING_INTERVAL));
            String numberSavedFiles = opt.get().getProperty("numberSavedFiles", Long.toString(DEFAULT_NUMBER_SAVED_FILES));
            config.setWebHook(opt.get().getProperty("webHook", ""));
            config.setSecondPublicKey(opt.get().getProperty("secondPublicKey", ""));
            String logLevel = opt.get().getProperty("logLevelStr", "DEBUG");
            config.setUpdatedNow(Boolean.parseBoolean(opt.get().getProperty("updatedNow", "false")));
            config.setDuplexOn(Boolean.parseBoolean(opt.get().getProperty("duplexOn", String.valueOf(true))));
            config.setLogLevelStr(logLevel);
            config.setCleaningInterval(Long.parseLong(cleaningInterval));
            config.setNumberSavedFiles(Long.parseLong(numberSavedFiles));
        }

        changeLogLevel(config.getLogLevelStr());

        return config;
    }

    /**
     * The root-logger cast assumes Logback backs SLF4J and throws ClassCastException otherwise.
     * The level read back is only logged, to confirm the change.
     */
    public void changeLogLevel(String logLevelStr){
        org.slf4j.Logger rootLogger = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        logger.info("Ändere Log-Level auf: {}", logLevelStr);
        LoggerHelper.updateLogLevel(logLevelStr);

        var internal = (ch.qos.logback.classic.Logger) rootLogger;
        Level level = internal.getLevel();
        logger.info("Log-Level is: {}", level);
    }

    /**
     * A missing file yields a fresh config with reset() applied, and nothing is written until an
     * update method stores it.
     */
    public SetupWizardConfig loadAppSetupWizard(){
        SetupWizardConfig config = new SetupWizardConfig();
        var opt = PropertyFileHelper.loadProperties(SETUP_WIZARD_PROPERTY_FILE);

        if(opt.isPresent()) {
            return SetupWizardConfig.fromProperties(opt.get());
        }

        config.reset();
        return config;
    }

    /**
     * When credentials.properties is missing, credentials built from the configured
     * defaultPassword are written to it, so later loads read the file instead.
     */
    @Bean
    public IOCredentials loadCredentials() {
        var opt = PropertyFileHelper.loadProperties(CREDENTIALS_FILE);
        if (opt.isPresent()) {
            return (new IOCredentials(opt.get()));
        }

        logger.info("credentials.properties wurde nicht gefunden und wird erzeugt");

        IOCredentials credentials = new IOCredentials(defaultPassword);
        PropertyFileHelper.storeInFile(credentials, CREDENTIALS_FILE);
        return credentials;
    }

    /**
     * The MQTT properties are written first, and then the private and public keys are handed to
     * encryptionService.
     */
    public void saveConfigToFile(MqttConfig mqttConfig) {
        PropertyFileHelper.storeInFile(mqttConfig, PROPERTY_FILE);
        encryptionService.savePrivatePublicKey(mqttConfig.getPrivateKey(), mqttConfig.getPublicKey());
    }

    public void saveZipPassword(String password) {
        // Null leaves the stored password unchanged; any other value, even one that is blank after
        // trimming, replaces it.
        if (password == null){
            return; //Ignore password
        }

        password = password.trim();

        var opt = PropertyFileHelper.loadProperties(CREDENTIALS_FILE);
        // Existing credentials are reloaded so that only the zip password changes; without the
        // file, a default-password set is created and written along with it.
        IOCredentials credentials = opt.map(IOCredentials::new).orElseGet(() -> new IOCredentials(defaultPassword));
        credentials.setZipPassword(password);
        PropertyFileHelper.storeInFile(credentials, CREDENTIALS_FILE);
    }

    /**
     * Returns null, not an empty config, when the file is missing, so callers must handle null.
     */
    public MqttConfig loadConfigFromFile() {
        var opt = PropertyFileHelper.loadProperties(PROPERTY_FILE);
        return opt.map(ConfigurationPropertyMapper::map).orElse(null);
    }

    /**
     * Returns the first interface with a non-null hardware address, in the order the platform
     * enumerates them, as uppercase hex without separators; six bytes give 12 characters.
     * Interfaces with no address or no access return null and are skipped.
     */
    public Optional<String> getMacAddress(){
        logger.info("Loading MAC-Address...");
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface network = networkInterfaces.nextElement();
                logger.info("Network-Interface: {}", network.getDisplayName());
                byte[] mac = network.getHardwareAddress();
                if (mac != null) {
                    String[] hexadecimal = new String[mac.length];
                    for (int i = 0; i < mac.length; i++) {
                        // %02X pads to two digits and prints a byte by its unsigned value, so byte
                        // -1 becomes FF and 10 becomes 0A.
                        hexadecimal[i] = String.format("%02X", mac[i]);
                    }
                    logger.debug("MAC-Adresse gefunden");
                    return Optional.of(String.join("", hexadecimal));
                }
            }
            logger.error("Es konnte kein Interface mit MAC-Adresse gefunden werden");
            return Optional.empty();
        } catch (SocketException e) {
                logger.error("Es konnte kein Interface mit MAC-Adresse gefunden werden", e);
                return Optional.empty();
            }
    }

    /**
     * Delete results are ignored, so a file that cannot be removed stays in place silently. The
     * app config is rewritten with its defaults instead of deleted, and its listeners are
     * notified.
     */
    @SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
    public void resetToFactoryDefaults() {
        // With these three files gone, the next loads fall back: loadCredentials rewrites
        // credentials from defaultPassword, loadAppSetupWizard returns a reset config and
        // loadConfigFromFile returns null.
        SETUP_WIZARD_PROPERTY_FILE.delete();
        PROPERTY_FILE.delete();
        CREDENTIALS_FILE.delete();
        // webHook and secondPublicKey are not set here, so the rewritten app config takes whatever
        // a new request holds for them.
        StringConfigRequest request = new StringConfigRequest();
        request.setDuplexOn(true);
        request.setCleaningInterval(DEFAULT_CLEANING_INTERVAL);
        request.setLogLevelStr("DEBUG");
        request.setNumberSavedFiles(DEFAULT_NUMBER_SAVED_FILES);
        updateAppConfig(request);
    }

    /**
     * Replaces the whole stored app config with the request's values. updatedNow is not copied
     * from the request, so the stored value is not carried over. Listeners receive the new object
     * after it is written.
     */
    public void updateAppConfig(StringConfigRequest configRequest) {
        AppConfig appConfig = new AppConfig();
        appConfig.setNumberSavedFiles(configRequest.getNumberSavedFiles());
        appConfig.setCleaningInterval(configRequest.getCleaningInterval());
        appConfig.setLogLevelStr(configRequest.getLogLevelStr());
        appConfig.setDuplexOn(configRequest.isDuplexOn());
        appConfig.setSecondPublicKey(configRequest.getSecondPublicKey());

        changeLogLevel(configRequest.getLogLevelStr());
        appConfig.setWebHook(configRequest.getWebHook());

        PropertyFileHelper.storeInFile(appConfig, APP_PROPERTY_FILE);
        appConfigChangedListeners.forEach(listener -> listener.appConfigChanged(appConfig));
    }

    /**
     * Uses the same load, change and store pattern as the other wizard updates; only the
     * local-printing fields and the step change.
     */
    public void updateAppSetupWizardLocalPrinting(boolean localPrintingOk, String message, int nextStep){
        SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
        setupWizardConfig.setLocalPrintingOk(localPrintingOk);
        setupWizardConfig.setLocalPrintingMessage(message);
        setupWizardConfig.setStep(nextStep);

        PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
    }

    public void updateAppSetupWizardMqtt(Boolean mqttOk, String message, int nextStep){
        SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
        setupWizardConfig.setMqttOk(mqttOk);
        setupWizardConfig.setMqttMessage(message);
        setupWizardConfig.setStep(nextStep);

        PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
    }

    /**
     * Unlike the overload above, this leaves the stored step unchanged.
     */
    public void updateAppSetupWizardMqtt(Boolean mqttOk, String message){
        SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
        setupWizardConfig.setMqttOk(mqttOk);
        setupWizardConfig.setMqttMessage(message);

        PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
    }

    public void updateAppSetupWizardFe2Printing(Long time, Boolean fe2Printing, String message, int nextStep) {
        SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
        setupWizardConfig.setFe2PrintingOk(fe2Printing);
        setupWizardConfig.setFe2PrintingMessage(message);
        setupWizardConfig.setFe2PrintingAlarmSendingTime(time);
        setupWizardConfig.setStep(nextStep);

        PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
    }

    public void updateAppSetupWizardConfiguration(Boolean configurationOk, String message, int nextStep){
        SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
        setupWizardConfig.setConfigurationOk(configurationOk);
        setupWizardConfig.setConfigurationMessage(message);
        setupWizardConfig.setStep(nextStep);

        PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
    }

    public void updateAppSetupWizardPassword(Boolean passwordOk, String message, int nextStep){
        SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
        setupWizardConfig.setPasswordOk(passwordOk);
        setupWizardConfig.setPasswordMessage(message);
        setupWizardConfig.setStep(nextStep);

        PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
    }

    public void updateAppSetupWizardStep(int nextStep){
        SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
        setupWizardConfig.setStep(nextStep);

        PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
    }

    /**
     * The app config, with level INFO, is written before the wizard file is stored.
     */
    public void updateAppSetupWizardFinish() {
        SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
        setupWizardConfig.setStep(EWizardStep.FINISHED.getStep());
        setupWizardConfig.setFinish(true);
        updateLogsWizardFinish();

        PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
    }

    /**
     * loadAppConfig applies the stored level first, and then INFO replaces it. Listeners are not
     * notified, unlike in updateAppConfig.
     */
    public void updateLogsWizardFinish() {
        AppConfig appConfig = loadAppConfig();
        appConfig.setLogLevelStr("INFO");

        changeLogLevel("INFO");

        PropertyFileHelper.storeInFile(appConfig, APP_PROPERTY_FILE);
    }

    /**
     * parsed and printed are stored by enum name, so a null for either throws NullPointerException
     * before anything is written.
     */
    public void updateAppSetupWizardFe2PrintingAlarm(String error, EWizardResponseStatus parsed, EWizardResponseStatus printed) {
        SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
        setupWizardConfig.setFe2PrintingAlarmError(error);
        setupWizardConfig.setFe2PrintingAlarmParsed(parsed.name());
        setupWizardConfig.setFe2PrintingAlarmPrinting(printed.name());

        PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
    }

    public void updateAppSetupWizardFe2PrintingAlarmReceived(String error, EWizardResponseStatus received) {
        SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
        setupWizardConfig.setFe2PrintingAlarmError(error);
        setupWizardConfig.setFe2PrintingAlarmReceived(received.name());

        PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
    }

    public void updateAppSetupWizardFe2PrintingAlarmReceived() {
        SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
        setupWizardConfig.setFe2PrintingAlarmReceived(EWizardResponseStatus.Ok.name());

        PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
    }

    /**
     * The message is chosen from the passwordOk value just set, so it always matches
     * validatePass.isValid().
     */
    public void updateAppSetupWizardPassword(PasswordValidator validatePass, int step) {
        SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
        setupWizardConfig.setPasswordOk(validatePass.isValid());
        setupWizardConfig.setPasswordMessage(setupWizardConfig.isPasswordOk() ? "Passwort erfolgreich geändert" : "Falsches Passwort");
        setupWizardConfig.setPassHasCapital(validatePass.isHasCapital());
        setupWizardConfig.setPassHasDigit(validatePass.isHasDigit());
        setupWizardConfig.setPassHasLowerCase(validatePass.isHasLowerCase());
        setupWizardConfig.setPassLengthOk(validatePass.isLength());
        setupWizardConfig.setPassNotEmpty(validatePass.isNotEmpty());
        setupWizardConfig.setPassEquals(validatePass.isPassEquals());
        setupWizardConfig.setStep(step);

        PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
    }

    /**
     * Returns all FE2 printing fields to their initial values: empty texts, false, Unknown
     * statuses and a sending time of 0. The step is kept.
     */
    public void updateAppSetupWizardCleanFe2Printing() {
        SetupWizardConfig setupWizardConfig = loadAppSetupWizard();
        setupWizardConfig.setFe2PrintingAlarmError("");
        setupWizardConfig.setFe2PrintingOk(false);
        setupWizardConfig.setFe2PrintingMessage("");
        setupWizardConfig.setFe2PrintingAlarmReceived(EWizardResponseStatus.Unknown.name());
        setupWizardConfig.setFe2PrintingAlarmParsed(EWizardResponseStatus.Unknown.name());
        setupWizardConfig.setFe2PrintingAlarmPrinting(EWizardResponseStatus.Unknown.name());
        setupWizardConfig.setFe2PrintingAlarmSendingTime(0L);

        PropertyFileHelper.storeInFile(setupWizardConfig, SETUP_WIZARD_PROPERTY_FILE);
    }

    /**
     * loadAppConfig already applies the stored log level, and it is applied again before writing.
     * Only updatedNow changes, and listeners are not notified.
     */
    public void updatingStarted(boolean updatingStarted){
        AppConfig appConfig = loadAppConfig();
        appConfig.setUpdatedNow(updatingStarted);

        changeLogLevel(appConfig.getLogLevelStr());

        PropertyFileHelper.storeInFile(appConfig, APP_PROPERTY_FILE);
    }
}
