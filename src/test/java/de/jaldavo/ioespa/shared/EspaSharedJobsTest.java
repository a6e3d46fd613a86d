/*
 * Runs the inherited SharedJobsTests under the espa profile, supplying a configured device,
 * `/status` as the landing page after a reset, and the name "IOEspa". It adds one ordered check
 * that remote access stays off in this profile.
 */
package de.jaldavo.ioespa.shared;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import alarmserver.AlarmServer;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.ActiveProfiles;

@ActiveProfiles("espa")
class EspaSharedJobsTest extends SharedJobsTests {

    /**
     * One configured device per class. It is static so that every ordered test of the class shares
     * it.
     */
    private static final AlarmServer SERVER = configuredDevice();

    @Override
    protected AlarmServer server() {
        return SERVER;
    }

    @Override
    protected String resetLanding() {
        return "/status";
    }

    @Override
    protected String appName() {
        return "IOEspa";
    }

    @Test
    @Order(8)
    void remoteAccessIsOffInEspa() throws Exception {
        // The start request's own result is not checked; only the page state afterwards matters.
        mvc.perform(get("/remote/startFRP").with(user("admin")));
        mvc.perform(get("/remote").with(user("admin"))).andExpect(model().attribute("isFrpRunning", false));
    }
}
