/*
 * An ordered Spring Boot integration suite that drives the shared web endpoints through MockMvc
 * with the security filter chain in place, so requests need user() and, for posts, csrf(). The
 * tests share on-disk state under "config". The import in order 1 rewrites the properties,
 * credentials and keys that later tests read through the MQTT page, the MAC and the encryption
 * service. The reset in order 100 deletes them, so it has to stay last. Subclasses supply the
 * AlarmServer, the page reset redirects to and the app name that /version must report, and
 * removeConfig clears the directory once the class is done.
 */
package de.jaldavo.ioespa.shared;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.authenticated;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.unauthenticated;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import alarmserver.AlarmServer;

import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.helper.Base64ConfigHelper;
import de.jaldavo.ioespa.rest.requests.PasswordValidator;
import de.jaldavo.ioespa.services.UpdatingService;
import de.jaldavo.ioespa.services.config.ConfigurationService;
import de.jaldavo.ioespa.services.config.HttpAlarmConfigService;
import de.jaldavo.ioespa.services.encryption.EncryptionService;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The jobs both programs share, run through the web layer as Spring joins it; the alarm-server stand-in issues
 * the config string. The subclasses pick the program (profile).
 */
@SpringBootTest(properties = "test.shared-jobs=true")
@AutoConfigureMockMvc
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
abstract class SharedJobsTests {

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected EncryptionService encryptionService;
    @Autowired
    protected ConfigurationService configurationService;
    @Autowired
    protected HttpAlarmConfigService httpAlarmConfigService;

    /**
     * Source of the config string each import posts, and of the values (id, baseTopic,
     * zipPassword, device.privateKey) the tests compare against what lands on disk.
     */
    protected abstract AlarmServer server();

    /** Landing page after a factory reset. */
    protected abstract String resetLanding();

    /**
     * Expected value of the "app" field in the /version JSON.
     */
    protected abstract String appName();

    /** A device configured with the stand-in's config string (imported by the program's own classes). */
    static AlarmServer configuredDevice() {
        // Starts from an empty config directory, so no files from an earlier device remain next to
        // the ones written below.
        FileUtils.deleteQuietly(new File("config"));
        try {
            AlarmServer server = new AlarmServer(Files.createTempDirectory("alarmserver").toFile());
            // Builds the service chain by hand, outside any Spring context, with a ConfigHolder of
            // null. It parses the server's string with Base64ConfigHelper and writes the resulting
            // MqttConfig to the config files before the server is returned.
            new ConfigurationService(new EncryptionService(new ConfigHolder(null)))
                    .saveConfigToFile(new Base64ConfigHelper(server.configString()).getMqttConfig());
            return server;
        } catch (Exception e) {
            // Temp-directory and parsing failures are checked exceptions, so they are rethrown
            // unchecked and callers need not declare them.
            throw new IllegalStateException(e);
        }
    }

    @AfterAll
    static void removeConfig() {
        // Removes everything the suite wrote, so later test classes in the same JVM do not read
        // this device's files.
        FileUtils.deleteQuietly(new File("config"));
    }

    @Test
    @Order(1)
    void configStringIsImportedAndABrokenOneWritesNothing() throws Exception {
        // Properties and keys are deleted first, so the doesNotExist check below proves the broken
        // import wrote nothing and is not merely seeing files left by configuredDevice.
        FileUtils.deleteQuietly(new File("config/config.properties"));
        FileUtils.deleteQuietly(new File("config/keys"));
        // The form always carries the app settings next to "content". A content value that fails
        // parsing still redirects to /status, with an error flash that begins with the
        // processing-error text.
        mvc.perform(post("/configString").with(csrf()).with(user("admin")).param("content", "bm90IGpzb24=")
                        .param("numberSavedFiles", "100").param("logLevelStr", "INFO").param("cleaningInterval", "0"))
                .andExpect(redirectedUrl("/status"))
                .andExpect(flash().attribute("error", org.hamcrest.Matchers.startsWith("Fehler beim Verarbeiten der Konfiguration")));
        assertThat(new File("config/config.properties")).doesNotExist();

        // A string freshly issued by the server is accepted, and the success flash reports a
        // restart ("neu gestartet").
        mvc.perform(post("/configString").with(csrf()).with(user("admin")).param("content", server().configString())
                        .param("numberSavedFiles", "100").param("logLevelStr", "INFO").param("cleaningInterval", "0"))
                .andExpect(redirectedUrl("/status"))
                .andExpect(flash().attribute("success", org.hamcrest.Matchers.containsString("neu gestartet")));
        assertThat(Files.readString(Path.of("config/config.properties")))
                .contains("id=" + server().get("id"), "mqttBaseTopic=" + server().get("baseTopic"));
        assertThat(new File("config/keys/private.key")).isFile();
        // The zip password is not checked in config.properties but in a separate
        // credentials.properties file.
        assertThat(Files.readString(Path.of("config/credentials.properties"))).contains("zipPassword=" + server().get("zipPassword"));

        // a config string with a broken private key leaves the stored keys as they are
        byte[] privateKey = Files.readAllBytes(Path.of("config/keys/private.key"));
        // The good key is restored in finally, so the server's later config strings stay valid
        // even if the request throws.
        String goodKey = server().get("device.privateKey");
        server().set("device.privateKey", "kaputt");
        try {
            // No expectation is placed on this response; the test checks only that the key file
            // keeps its old bytes.
            mvc.perform(post("/configString").with(csrf()).with(user("admin")).param("content", server().configString())
                    .param("numberSavedFiles", "100").param("logLevelStr", "INFO").param("cleaningInterval", "0"));
        } finally {
            server().set("device.privateKey", goodKey);
        }
        assertThat(Files.readAllBytes(Path.of("config/keys/private.key"))).isEqualTo(privateKey);
    }

    @Test
    @Order(2)
    void weakPasswordIsRefusedWithItsRulesAndAGoodOneWorksAtTheNextLogin() throws Exception {
        // On refusal, the flash "error" attribute is the PasswordValidator itself, so its
        // individual rule flags can be read.
        PasswordValidator refused = (PasswordValidator) mvc.perform(post("/password").with(csrf()).with(user("admin"))
                        .param("first", "geheim").param("second", "geheim"))
                .andExpect(redirectedUrl("/password")).andReturn().getFlashMap().get("error");
        // "geheim" has six lower-case letters, so equality, length and lower case pass while
        // capital and digit fail.
        assertThat(refused.isPassEquals() && refused.isLength() && refused.isHasLowerCase()).isTrue();
        assertThat(refused.isHasCapital() || refused.isHasDigit()).isFalse();

        // a post of the session without the form's CSRF token (as from a foreign page) is refused
        mvc.perform(post("/password").with(user("admin")).param("first", "Geheim12").param("second", "Geheim12"))
                .andExpect(status().isForbidden());
        // The same "Geheim12" post with a token is accepted and redirects to /status.
        mvc.perform(post("/password").with(csrf()).with(user("admin")).param("first", "Geheim12").param("second", "Geheim12"))
                .andExpect(redirectedUrl("/status"));
        // A fresh form login must succeed with the new password and fail with "admin".
        mvc.perform(formLogin().user("admin").password("Geheim12")).andExpect(authenticated());
        mvc.perform(formLogin().user("admin").password("admin")).andExpect(unauthenticated());
    }

    @Test
    @Order(3)
    void mqttPageShowsTheConnectionAndTheDeviceId() throws Exception {
        // The device id comes from the config imported in order 1, and the "response" model object
        // must report connected=true with no error flag.
        mvc.perform(get("/mqtt").with(user("admin")))
                .andExpect(model().attribute("deviceId", server().get("id")))
                .andExpect(model().attribute("hasError", false))
                .andExpect(model().attribute("response", org.hamcrest.Matchers.hasProperty("connected", org.hamcrest.Matchers.is(true))));
    }

    @Test
    @Order(4)
    void logsComeAsAZipOfTheLogFiles() throws Exception {
        // The body is read as raw bytes and walked entry by entry to collect the entry names.
        byte[] zip = mvc.perform(get("/logs").with(user("admin"))).andReturn().getResponse().getContentAsByteArray();
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        // containsAll lets the zip hold extra entries, but every file currently in the local
        // "logs" directory must be among them.
        assertThat(names).containsAll(List.of(new File("logs").list()));
        // Names ioespa.log explicitly, since containsAll on an empty logs directory would pass
        // without checking anything.
        assertThat(names).contains("ioespa.log");
    }

    @Test
    @Order(5)
    void versionNamesTheProgramAndTheMacThatResetAccepts() throws Exception {
        // Sent without user(), and the endpoint still answers with JSON.
        mvc.perform(get("/version"))
                .andExpect(jsonPath("$.app").value(appName()))
                .andExpect(jsonPath("$.version").isNotEmpty())
                .andExpect(jsonPath("$.mac").value(org.hamcrest.Matchers.containsString(configurationService.getMacAddress().orElseThrow())));
    }

    @Test
    @Order(6)
    void messagesToTheServerAreEncryptedAndSignedForIt() throws Exception {
        // The ciphertext must not contain the plain text, yet the server must decrypt it back to
        // the exact original JSON.
        String sent = encryptionService.encrypt("{\"message\":\"Probealarm\"}");
        assertThat(sent).doesNotContain("Probealarm");
        assertThat(server().decryptFromDevice(sent)).isEqualTo("{\"message\":\"Probealarm\"}");

        // Replaces only encryptedMqttData.encryptedPassword with another validly encrypted value.
        // The server must reject it with a SignatureException, which shows the signature covers
        // that field.
        ObjectNode tampered = (ObjectNode) new ObjectMapper().readTree(sent);
        ((ObjectNode) tampered.get("encryptedMqttData")).put("encryptedPassword", encryptionService.encrypt("x"));
        assertThatThrownBy(() -> server().decryptFromDevice(tampered.toString())).isInstanceOf(java.security.SignatureException.class);
    }

    @Test
    @Order(7)
    void updateCodeIsWrittenAndAnEmptyOneRefused() throws Exception {
        // A whitespace-only folder counts as empty and is refused with a flash error.
        mvc.perform(get("/update").with(user("admin")).param("folder", "  "))
                .andExpect(redirectedUrl("/remote")).andExpect(flash().attribute("error", "Update-Code darf nicht leer sein"));
        // A random code, so the file comparison cannot match content left over from an earlier
        // run.
        String code = "code-" + UUID.randomUUID();
        mvc.perform(get("/update").with(user("admin")).param("folder", code))
                .andExpect(redirectedUrl("/remote")).andExpect(flash().attribute("isRebootNeeded", true));
        // The update file must hold exactly the code, with nothing added.
        assertThat(Files.readString(Path.of(UpdatingService.UPDATE_FILE_PATH))).isEqualTo(code);
    }

    /**
     * Order 100 puts this after the shared tests numbered 1 to 7, because it deletes the config
     * they depend on.
     */
    @Test
    @Order(100)
    void resetNeedsTheMacThenResetsAndRestarts() throws Exception {
        // If the MAC were, say, 0011AABBCCDD, the second request would lower-case it. The regex
        // (..)(?!$) then inserts a colon after each character pair except the last, giving
        // 00:11:aa:bb:cc:dd.
        String mac = configurationService.getMacAddress().orElseThrow();
        // The static mock is scoped to the try block, so restart is recorded instead of executed.
        try (MockedStatic<IOEspaApplication> app = Mockito.mockStatic(IOEspaApplication.class)) {
            // A MAC that is not the device's must change nothing: the config file remains and no
            // restart is triggered.
            mvc.perform(get("/reset").param("Authorization", "00:11:22:33:44:55"))
                    .andExpect(redirectedUrl("/status")).andExpect(flash().attribute("isSerialNumberError", true));
            assertThat(new File("config/config.properties")).isFile();
            app.verifyNoInteractions();

            // written as on the device label: lower case, with colons
            mvc.perform(get("/reset").param("Authorization", mac.toLowerCase().replaceAll("(..)(?!$)", "$1:")))
                    .andExpect(redirectedUrl(resetLanding()));
            // The accepted reset must redirect to the subclass's landing page and call restart
            // exactly once.
            app.verify(IOEspaApplication::restart);
        }
        // Checked after the static mock is closed: both property files are gone and the HTTP alarm
        // config has no host.
        assertThat(new File("config/config.properties")).doesNotExist();
        assertThat(new File("config/credentials.properties")).doesNotExist();
        assertThat(httpAlarmConfigService.getHttpAlarmConfig().getHost()).isBlank();
    }
}
