/*
 * Full Spring Boot tests under the "espa" profile. Each one renders a page through MockMvc as a
 * mock admin and matches substrings of the HTML. Hardware- and broker-facing services are Mockito
 * beans, and a @Primary ConfigHolder supplies the device id. Before each test, one ESPA input on
 * port "ttyESPA0" is stubbed with a heartbeat and one alarm. page() also checks the navigation,
 * which must link /espa and must not link /files.
 */
package de.jaldavo.ioespa.web;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.espa.ESPAInput;
import de.jaldavo.ioespa.espa.utils.SerialLogCollector;
import de.jaldavo.ioespa.espa.utils.SerialLogEntry;
import de.jaldavo.ioespa.espa.utils.serial.PortListener;
import de.jaldavo.ioespa.rest.requests.PasswordChangeRequest;
import de.jaldavo.ioespa.rest.requests.PasswordValidator;
import de.jaldavo.ioespa.rest.responses.status.StatusResponse;
import de.jaldavo.ioespa.services.FrpService;
import de.jaldavo.ioespa.services.MqttService;
import de.jaldavo.ioespa.services.StatusInfoService;
import de.jaldavo.ioespa.services.ioespa.EspaControlService;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.security.test.context.support.WithAnonymousUser;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Each IOEspa page renders with its key data (services mocked where the data comes from hardware or a broker).
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("espa")
@WithMockUser(username = "admin")
class EspaPagesTest {

    @TestConfiguration
    static class Config {
        @Bean
        @Primary
        ConfigHolder configuredHolder() {
            MqttConfig mqttConfig = new MqttConfig();
            mqttConfig.setId("espa-device-7");
            return new ConfigHolder(mqttConfig);
        }
    }

    @Autowired
    private MockMvc mvc;
    /**
     * The real collector from the context, which the espa test fills with a serial log entry.
     */
    @Autowired
    private SerialLogCollector serialLogCollector;
    /**
     * These mocks replace the context beans, and any method left unstubbed returns Mockito's
     * defaults.
     */
    @MockitoBean
    private StatusInfoService statusInfoService;
    @MockitoBean
    private EspaControlService espaControlService;
    @MockitoBean
    private MqttService mqttService;
    @MockitoBean
    private FrpService frpService;

    @BeforeEach
    void inputWithAlarm() {
        // getPort and getPortListener return the same listener, so the port shows as ttyESPA0
        // whichever accessor the template uses.
        PortListener listener = mock(PortListener.class);
        when(listener.getName()).thenReturn("ttyESPA0");
        ESPAInput input = mock(ESPAInput.class);
        when(input.getPort()).thenReturn(listener);
        when(input.getPortListener()).thenReturn(listener);
        when(input.hasEspaHeartbeat()).thenReturn(true);
        when(input.getLastAlarms()).thenReturn(List.of("Brand 3. OG"));
        when(espaControlService.getInputs()).thenReturn(List.of(input));
    }

    private ResultActions page(String url) throws Exception {
        // Every page fetched through here must answer 200 and pass the navigation-link check.
        return mvc.perform(get(url)).andExpect(status().isOk())
                .andExpect(content().string(allOf(containsString("href=\"/espa\""), not(containsString("href=\"/files\"")))));
    }

    @Test
    void statusPage() throws Exception {
        StatusResponse response = new StatusResponse();
        response.setIoespaVersion("9.8.7");
        response.setHttpConfigured(true);
        response.setHttpEndpoint("http://alarm.example/rest");
        response.setUptime("3 days");
        when(statusInfoService.getSystemStatus()).thenReturn(response);
        // The values set on the response must appear, along with the stubbed port and alarm, and
        // an element whose whole text is OK.
        page("/status").andExpect(content().string(allOf(containsString(">OK<"), containsString("9.8.7"),
                containsString("http://alarm.example/rest"), containsString("3 days"), containsString("ttyESPA0"),
                containsString("Brand 3. OG"))));
    }

    @Test
    void espa() throws Exception {
        // The message contains angle brackets and must appear HTML-escaped as &lt;ENQ&gt;, not as
        // raw markup.
        serialLogCollector.add(SerialLogEntry.builder().message("1<ENQ>2<ENQ>").length(4)
                .direction(SerialLogEntry.Direction.RECEIVE).build());
        page("/espa").andExpect(content().string(allOf(containsString("name=\"baudRate\""), containsString("name=\"stopbits\""),
                containsString("name=\"parity\""), containsString("name=\"charset\""), containsString("name=\"dtr\""),
                containsString("Brand 3. OG"), containsString("1&lt;ENQ&gt;2&lt;ENQ&gt;"))));
    }

    @Test
    void http() throws Exception {
        page("/http").andExpect(content().string(allOf(containsString("action=\"/http\""), containsString("name=\"host\""))));
    }

    @Test
    void mqtt() throws Exception {
        // Connected yet carrying an error message: the page must still show the message text.
        when(mqttService.isConnected()).thenReturn(true);
        when(mqttService.getMqttErrorMsg()).thenReturn("Broker weg");
        page("/mqtt").andExpect(content().string(allOf(containsString("espa-device-7"), containsString("Broker weg"))));
    }

    @Test
    void configOnlyTakesTheConfigString() throws Exception {
        // In this profile the config form has only the content field, no app settings, plus a form
        // posting to /reset.
        page("/configString").andExpect(content().string(allOf(containsString("name=\"content\""),
                not(containsString("numberSavedFiles")), containsString("action=\"/reset\""))));
    }

    @Test
    void passwordShowsFailedRules() throws Exception {
        // "abc" fails the length rule but passes equality. The validator is passed as the "error"
        // flash attribute, the same attribute the password post uses on refusal.
        PasswordValidator validator = new PasswordValidator();
        PasswordChangeRequest request = new PasswordChangeRequest();
        request.setFirst("abc");
        request.setSecond("abc");
        validator.validatePass(request);
        mvc.perform(get("/password").flashAttr("error", validator)).andExpect(status().isOk())
                .andExpect(content().string(allOf(containsString("Fehler: mindestens 6 Zeichen"),
                        containsString("OK: Passwörter stimmen überein"), containsString("name=\"first\""))));
    }

    @Test
    void remote() throws Exception {
        // With FRP running, the page shows the user id, a stop link and the update form's folder
        // field.
        when(frpService.isFrpRunning()).thenReturn(true);
        when(frpService.getFrpUserId()).thenReturn("frp-user-3");
        page("/remote").andExpect(content().string(allOf(containsString("frp-user-3"), containsString("/remote/stopFRP"),
                containsString("name=\"folder\""))));
    }

    /**
     * Overrides the class-level mock user, so the login form renders as for a visitor who is not
     * logged in.
     */
    @Test
    @WithAnonymousUser
    void login() throws Exception {
        mvc.perform(get("/login")).andExpect(status().isOk()).andExpect(content().string(allOf(
                containsString("action=\"/login\""), containsString("name=\"username\""), containsString("name=\"password\""))));
    }
}
