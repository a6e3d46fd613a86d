/*
 * Plain unit tests with no Spring context, each building its own objects. One test breaks each
 * layer of a config string in turn and checks the exception type. Another checks every password
 * rule flag row by row. A third checks that repeated failing NTP syncs do not pile up open file
 * descriptors.
 */
package de.jaldavo.ioespa.shared;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import alarmserver.AlarmServer;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.helper.Base64ConfigHelper;
import de.jaldavo.ioespa.helper.exceptions.GenericException;
import de.jaldavo.ioespa.rest.requests.PasswordChangeRequest;
import de.jaldavo.ioespa.rest.requests.PasswordValidator;
import de.jaldavo.ioespa.services.TimeService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.test.util.ReflectionTestUtils;

class SharedRulesTest {

    @Test
    void configStringGivesTheDeviceSettingsOrFailsOnEachBrokenLayer() throws Exception {
        AlarmServer server = new AlarmServer(Files.createTempDirectory("alarmserver").toFile());
        Base64ConfigHelper helper = new Base64ConfigHelper(server.configString());
        MqttConfig config = helper.getMqttConfig();
        // Host and first port are joined to compare against one address, and the second port is
        // expected as -1.
        assertThat(config.getMqttServer1() + ":" + config.getMqttPort1()).isEqualTo("tcp://127.0.0.1:1883");
        assertThat(config.getMqttPort2()).isEqualTo(-1);
        assertThat(config.getId()).isEqualTo(server.get("id"));
        assertThat(config.getMqttBaseTopic()).isEqualTo(server.get("baseTopic"));
        assertThat(config.getAuthorization()).isEqualTo(server.get("authorization"));
        assertThat(config.getPublicKeyReceiver()).isEqualTo(server.get("server.publicKey"));
        assertThat(config.getPrivateKey()).isEqualTo(server.get("device.privateKey"));
        assertThat(helper.getZipPassword()).isEqualTo(server.get("zipPassword"));

        // Text that is not Base64 already fails at decoding with IllegalArgumentException, before
        // any JSON is read.
        assertThatThrownBy(() -> new Base64ConfigHelper("kein Base64!")).isInstanceOf(IllegalArgumentException.class);
        // Valid Base64 of truncated JSON gets through decoding but fails at the JSON layer.
        assertThatThrownBy(() -> new Base64ConfigHelper(b64("{\"encryptedMessage\":"))).isInstanceOf(JsonProcessingException.class);
        String other = server.configString();
        // The issued string is decoded, its "salt" field is replaced with the Base64 of a fixed
        // 16-character text, and it is re-encoded. Only decryption can then fail, which gives a
        // GeneralSecurityException.
        String tampered = b64(new String(Base64.getDecoder().decode(other), StandardCharsets.UTF_8)
                .replaceFirst("\"salt\":\"[^\"]*\"", "\"salt\":\"" + b64("0123456789abcdef") + "\""));
        assertThatThrownBy(() -> new Base64ConfigHelper(tampered)).isInstanceOf(GeneralSecurityException.class);
        // A blank payload and a JSON array each reach the inner layer: the blank one fails with
        // the German empty message, the array with a JSON error.
        assertThatThrownBy(() -> new Base64ConfigHelper(AlarmServer.configStringOf(" ")))
                .isInstanceOf(GenericException.class).hasMessage("Base64-String darf nicht leer sein");
        assertThatThrownBy(() -> new Base64ConfigHelper(AlarmServer.configStringOf("[1]"))).isInstanceOf(JsonProcessingException.class);
    }

    /**
     * Columns: first, second, then the expected notEmpty, equal, length, capital, lower and digit
     * flags. "Ge1" fails only length, and "Geheim12" against "Geheim13" fails only equality. The
     * empty pair fails every rule except equality.
     */
    @ParameterizedTest
    @CsvSource({
        "Geheim12, Geheim12, true,  true,  true,  true,  true,  true",
        "geheim12, geheim12, true,  true,  true,  false, true,  true",
        "GEHEIM12, GEHEIM12, true,  true,  true,  true,  false, true",
        "Geheimes, Geheimes, true,  true,  true,  true,  true,  false",
        "Ge1,      Ge1,      true,  true,  false, true,  true,  true",
        "Geheim12, Geheim13, true,  false, true,  true,  true,  true",
        "'',       '',       false, true,  false, false, false, false",
    })
    void passwordRulesAreEachReported(String first, String second, boolean notEmpty, boolean equal, boolean length,
                                      boolean capital, boolean lower, boolean digit) {
        PasswordChangeRequest request = new PasswordChangeRequest();
        request.setFirst(first);
        request.setSecond(second);
        PasswordValidator validator = new PasswordValidator();
        boolean valid = validator.validatePass(request);
        assertThat(new boolean[] {validator.isNotEmpty(), validator.isPassEquals(), validator.isLength(),
                validator.isHasCapital(), validator.isHasLowerCase(), validator.isHasDigit()})
                .containsExactly(notEmpty, equal, length, capital, lower, digit);
        // The return value must be the AND of all six flags, so a single failed rule refuses the
        // password.
        assertThat(valid).isEqualTo(notEmpty && equal && length && capital && lower && digit);
    }

    @Test
    void passwordWithoutFirstFieldIsRefused() {
        PasswordChangeRequest request = new PasswordChangeRequest();
        request.setSecond("Geheim12");
        assertThat(new PasswordValidator().validatePass(request)).isFalse();
    }

    @Test
    void failedTimeSyncsCloseTheirSocket() throws Exception {
        MqttConfig config = new MqttConfig();
        config.setNtp("ntp.invalid");
        TimeService time = new TimeService(new ConfigHolder(config));
        long before = openFiles();
        for (int i = 0; i < 20; i++) {
            ReflectionTestUtils.invokeMethod(time, "syncTime");
        }
        assertThat(time.isSynced()).isFalse();
        // A margin of 10 allows for unrelated descriptors, while one leaked socket per call (20)
        // would exceed it.
        assertThat(openFiles()).isLessThan(before + 10);
    }

    /**
     * Counts the entries in /proc/self/fd, which exists only on Linux.
     */
    private static long openFiles() throws Exception {
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.count();
        }
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
