/*
 * REST endpoint that reports the running version, app name and MAC addresses as a JSON string. It
 * builds a VersionInfo from AppInfoService and VersionService and serializes it with its own
 * ObjectMapper, created in the constructor instead of Spring's mapper.
 */
package de.jaldavo.ioespa.rest.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.jaldavo.ioespa.data.VersionInfo;
import de.jaldavo.ioespa.services.AppInfoService;
import de.jaldavo.ioespa.services.VersionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class VersionController {

    private final AppInfoService appInfoService;
    private final VersionService versionService;
    private final ObjectMapper objectMapper;

    @Autowired
    public VersionController(AppInfoService appInfoService, VersionService versionService) {
        this.appInfoService = appInfoService;
        this.versionService = versionService;

        objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @GetMapping(value = "/version", produces = MediaType.APPLICATION_JSON_VALUE)
    public String getSystemVersion() throws JsonProcessingException {
        VersionInfo versionInfo = new VersionInfo(
                versionService.getCurrentVersion(),
                appInfoService.getAppName().name(),
                String.join(", ", appInfoService.getMacAddresses())
        );
        return objectMapper.writeValueAsString(versionInfo);
    }
}
