/*
 * Spring MVC controller for the configuration page, the save action and the factory reset. Each
 * handler reads or writes settings through ConfigurationService and reports its result as a flash
 * attribute on a redirect to another page. Saving runs in a fixed order: first the plain settings
 * (only for the IOPrint app), then an optional Base64 configuration blob whose MQTT settings and
 * zip password are stored. The MQTT subscription is dropped before new MQTT settings are written
 * or the configuration is reset.
 */
package de.jaldavo.ioespa.rest.controller;

import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.data.config.AppConfig;
import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.helper.Base64ConfigHelper;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.rest.requests.StringConfigRequest;
import de.jaldavo.ioespa.rest.responses.status.EAppName;
import de.jaldavo.ioespa.services.AppInfoService;
import de.jaldavo.ioespa.services.FileService;
import de.jaldavo.ioespa.services.MqttService;
import de.jaldavo.ioespa.services.config.ConfigurationService;
import de.jaldavo.ioespa.services.config.HttpAlarmConfigService;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class ConfigStringController {

    /**
     * Inclusive lower bound for the number of kept PDF files, checked in postConfig only when the
     * app is IOPrint.
     */
    public static final int MIN_SAVED_FILES = 1;

    /**
     * Inclusive upper bound for the kept PDF file count; 200 is accepted and 201 is rejected.
     */
    public static final int MAX_SAVED_FILES = 200;

    private final HttpAlarmConfigService httpAlarmConfigService;

    private final ConfigurationService configurationService;
    private final IOCredentials credentials;
    private final AppInfoService appInfoService;
    private final MqttService mqttService;
    private final FileService fileService;

    private final Logger logger = LoggerHelper.getLogger(getClass());

    public ConfigStringController(HttpAlarmConfigService httpAlarmConfigService, ConfigurationService configurationService, IOCredentials credentials, AppInfoService appInfoService,
                                  MqttService mqttService, FileService fileService) {
        this.httpAlarmConfigService = httpAlarmConfigService;
        this.configurationService = configurationService;
        this.credentials = credentials;
        this.appInfoService = appInfoService;
        this.mqttService = mqttService;
        this.fileService = fileService;
    }

    @GetMapping("/configString")
    public String getConfigPage(Model model, RedirectAttributes redirAttrs) {
        var stringConfigRequest = new StringConfigRequest();
        AppConfig appConfig = configurationService.loadAppConfig();
        stringConfigRequest.setCleaningInterval(appConfig.getCleaningInterval());
        stringConfigRequest.setNumberSavedFiles(appConfig.getNumberSavedFiles());
        stringConfigRequest.setLogLevelStr(appConfig.getLogLevelStr());
        stringConfigRequest.setDuplexOn(appConfig.isDuplexOn());
        stringConfigRequest.setWebHook(appConfig.getWebHook());
        stringConfigRequest.setSecondPublicKey(appConfig.getSecondPublicKey());
        model.addAttribute("config", stringConfigRequest);
        model.addAttribute("defaultPassword", !credentials.isWasChanged());
        model.addAttribute("appName", appInfoService.getAppName());
        return "config";
    }

    @PostMapping("/configString")
    public String postConfig(@ModelAttribute StringConfigRequest config, RedirectAttributes redirAttrs) {
        // Only IOPrint validates, stores and prunes the plain settings; for any other app name
        // these form fields are ignored and only the content blob is handled.
        if (appInfoService.getAppName() == EAppName.IOPrint) {
            // Unboxes the Long count; for example 0 or 201 ends here with an error flash and
            // nothing is saved.
            if (config.getNumberSavedFiles() < MIN_SAVED_FILES || config.getNumberSavedFiles() > MAX_SAVED_FILES) {
                logger.info("Die Anzahl der gespeicherten Dateien beträgt {}, sollte jedoch zwischen {} und {} liegen",
                        config.getNumberSavedFiles(),
                        MIN_SAVED_FILES,
                        MAX_SAVED_FILES
                );
                redirAttrs.addFlashAttribute("error",
                        String.format("Ungültiger Wert. Die Anzahl der gespeicherten Dateien muss zwischen %d und %d liegen",
                                MIN_SAVED_FILES,
                                MAX_SAVED_FILES
                        ));
                return "redirect:/status";
            }
            configurationService.updateAppConfig(config);
            // Prunes the PDF folder right away to the new limit, so lowering it from 50 to 10
            // deletes all but the 10 newest files on this request.
            fileService.deleteOldFile(config.getNumberSavedFiles());
        }

        // With no blob the request ends here; for IOPrint the settings above have already been
        // stored.
        if (StringUtils.isBlank(config.getContent())) {
            redirAttrs.addFlashAttribute("success", "Einstellungen erfolgreich gespeichert");
            return "redirect:/status";
        }

        Base64ConfigHelper configHelper;
        // Any exception from decoding is caught and its message shown to the user, but settings
        // saved above for IOPrint stay saved.
        try {
            configHelper = new Base64ConfigHelper(config.getContent());
        } catch (Exception e) {
            logger.info("Fehler beim Verarbeiten der Konfiguration", e);
            redirAttrs.addFlashAttribute("error", "Fehler beim Verarbeiten der Konfiguration: " + e.getMessage());
            return "redirect:/status";
        }

        // The subscription is dropped before the new MQTT config is written; the success text says
        // a restart is needed to apply everything.
        mqttService.unsubscribe();
        configurationService.saveConfigToFile(configHelper.getMqttConfig());
        configurationService.saveZipPassword(configHelper.getZipPassword());
        logger.info("Einstellungen wurden aktualisiert");
        redirAttrs.addFlashAttribute("success", "Einstellungen erfolgreich gespeichert. Das Programm muss neu gestartet werden um alle Änderungen zu übernehmen");
        return "redirect:/status";
    }

    @GetMapping("/reset")
    public String resetToFactoryDefaults(RedirectAttributes redirAttrs, @RequestParam(value = "Authorization") String authorization) {
        Optional<String> macAddress = configurationService.getMacAddress();
        if (macAddress.isPresent()) {
            logger.info("MAC-Address/Provided Address: {}/{}", macAddress.get(), authorization);
            // Colons are stripped from the supplied value only, and the stored address is trimmed
            // and compared ignoring case, so "AA:BB:CC:DD:EE:FF" matches a stored "aabbccddeeff".
            authorization = authorization.replaceAll(":", "");
            if (macAddress.get().trim().equalsIgnoreCase(authorization)) {
                logger.info("MAC-Address matches!");
                // Drops the MQTT subscription, resets both configuration services and then
                // triggers the restart; the redirect is returned after restart() is called.
                mqttService.unsubscribe();
                configurationService.resetToFactoryDefaults();
                httpAlarmConfigService.resetToFactoryDefaults();
                IOEspaApplication.restart();
                redirAttrs.addFlashAttribute("success", "System erfolgreich zurückgesetzt");
                // IOPrint goes to the setup page after a reset, any other app to the status page.
                return appInfoService.getAppName() == EAppName.IOPrint ? "redirect:/set_up" : "redirect:/status";
            } else {
                logger.warn("MAC-Address does not match!");
                redirAttrs.addFlashAttribute("isSerialNumberError", true);
                return "redirect:/status";
            }
        }
        // Reached when no MAC address is available; the same flag as a mismatch is set, so the
        // page cannot tell the two cases apart.
        logger.error("Could not determine internal MAC-Address!");
        redirAttrs.addFlashAttribute("isSerialNumberError", true);
        return "redirect:/status";
    }

}
