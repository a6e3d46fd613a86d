/*
 * Runs the inherited SharedJobsTests under the print profile, landing on `/set_up` after a reset,
 * and adds two ordered print-only tests. The order-1 test posts the settings form, first with a
 * file count outside 1 to 200 and then with valid values, and reads the stored AppConfig back. The
 * order-8 test relies on an earlier inherited test having started remote access. It checks the
 * page state and the frp.pid file through a stop and restart, then stops remote access again.
 */
package de.jaldavo.ioespa.shared;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.emptyOrNullString;
import static org.hamcrest.Matchers.not;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import alarmserver.AlarmServer;

import de.jaldavo.ioespa.data.config.AppConfig;

import java.io.File;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.ActiveProfiles;

@ActiveProfiles("print")
class PrintSharedJobsTest extends SharedJobsTests {

    /**
     * Static so that the public key used in the form matches across the ordered tests.
     */
    private static final AlarmServer SERVER = configuredDevice();

    @Override
    protected AlarmServer server() {
        return SERVER;
    }

    @Override
    protected String resetLanding() {
        return "/set_up";
    }

    @Override
    protected String appName() {
        return "IOPrint";
    }

    @Test
    @Order(1)
    void appSettingsAreSavedWithTheFormAndACountOutOfRangeIsRefused() throws Exception {
        // 201 lies outside the accepted range of 1 to 200. The post still redirects to `/status`,
        // but carries a flash error instead of success.
        mvc.perform(post("/configString").with(csrf()).with(user("admin")).param("numberSavedFiles", "201")
                        .param("logLevelStr", "INFO").param("cleaningInterval", "0"))
                .andExpect(redirectedUrl("/status"))
                .andExpect(flash().attribute("error", "Ungültiger Wert. Die Anzahl der gespeicherten Dateien muss zwischen 1 und 200 liegen"));
        // The refused value must not have been stored.
        assertThat(configurationService.loadAppConfig().getNumberSavedFiles()).isNotEqualTo(201L);

        // A valid form that also sets duplex, webhook and second public key. The key is taken from
        // the configured server so the stored value is known.
        mvc.perform(post("/configString").with(csrf()).with(user("admin")).param("numberSavedFiles", "20").param("logLevelStr", "INFO")
                        .param("cleaningInterval", "0").param("duplexOn", "false").param("webHook", "http://127.0.0.1:9/hook")
                        .param("secondPublicKey", SERVER.get("server.publicKey")))
                .andExpect(redirectedUrl("/status")).andExpect(flash().attribute("success", "Einstellungen erfolgreich gespeichert"));
        // Reloads the configuration to check that each field was persisted, not just accepted.
        AppConfig saved = configurationService.loadAppConfig();
        assertThat(saved.getNumberSavedFiles()).isEqualTo(20L);
        assertThat(saved.isDuplexOn()).isFalse();
        assertThat(saved.getWebHook()).isEqualTo("http://127.0.0.1:9/hook");
        assertThat(saved.getSecondPublicKey()).isEqualTo(SERVER.get("server.publicKey"));
    }

    @Test
    @Order(8)
    void remoteAccessStartedByTheUpdateShowsAndStops() throws Exception {
        // the update of the shared test started it (frp stand-in: marker process, pid in frp.pid)
        mvc.perform(get("/remote").with(user("admin")))
                .andExpect(model().attribute("isFrpRunning", true))
                .andExpect(model().attribute("frpUserId", configurationService.getMacAddress().orElseThrow()))
                .andExpect(model().attribute("frpRunningTime", not(emptyOrNullString())))
                .andExpect(model().attribute("isSchedulerWork", true));
        // frp.pid exists while remote access runs.
        assertThat(new File("frp.pid")).isFile();

        mvc.perform(get("/remote/stopFRP").with(user("admin"))).andExpect(redirectedUrl("/remote"));
        mvc.perform(get("/remote").with(user("admin"))).andExpect(model().attribute("isFrpRunning", false));
        // Stopping removes the pid file and the page then reports not running.
        assertThat(new File("frp.pid")).doesNotExist();

        // Starting produces no flash attributes, so no error message was raised.
        mvc.perform(get("/remote/startFRP").with(user("admin"))).andExpect(flash().attributeCount(0));
        mvc.perform(get("/remote").with(user("admin"))).andExpect(model().attribute("isFrpRunning", true));
        // Stops again so the process does not outlive this test.
        mvc.perform(get("/remote/stopFRP").with(user("admin")));
    }
}
