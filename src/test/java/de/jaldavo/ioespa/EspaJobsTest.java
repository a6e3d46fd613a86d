package de.jaldavo.ioespa;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.verify;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alamos.security.EncryptionController;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import de.jaldavo.firemergency.security.SymmetricEncryptionResult;
import de.jaldavo.ioespa.data.config.EspaConfig;
import de.jaldavo.ioespa.data.config.HttpAlarmConfig;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.espa.ESPAInput;
import de.jaldavo.ioespa.espa.utils.SerialLogCollector;
import de.jaldavo.ioespa.helper.PropertyFileHelper;
import de.jaldavo.ioespa.rest.controller.ioespa.EspaConfigController;
import de.jaldavo.ioespa.rest.controller.ioespa.StatusController;
import de.jaldavo.ioespa.rest.responses.espa.EspaModel;
import de.jaldavo.ioespa.rest.responses.espa.EspaModelElement;
import de.jaldavo.ioespa.rest.responses.status.ESystemStatus;
import de.jaldavo.ioespa.rest.responses.status.StatusResponse;
import de.jaldavo.ioespa.services.config.ConfigurationService;
import de.jaldavo.ioespa.services.config.EspaConfigService;
import de.jaldavo.ioespa.services.config.HttpAlarmConfigService;
import de.jaldavo.ioespa.services.ioespa.AlarmService;
import de.jaldavo.ioespa.services.ioespa.EspaControlService;
import de.jaldavo.ioespa.services.ioespa.HeartbeatServiceEspa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.ui.ExtendedModelMap;

/**
 * The jobs of the espa program against a local HTTP receiver (the alarm server's part) and
 * mosquitto on 127.0.0.1:1883; the ESPA exchange runs over a socat pty linked into /dev.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("espa")
class EspaJobsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String BASE = "test/espa-" + UUID.randomUUID();
    private static final KeyPair RECEIVER = keyPair();
    private static final KeyPair DEVICE = keyPair();
    private static final BlockingQueue<String[]> HTTP = new LinkedBlockingQueue<>(); // method, path, auth, id, body
    private static final BlockingQueue<String[]> MQTT = new LinkedBlockingQueue<>(); // topic, payload
    private static final AtomicInteger HTTP_STATUS = new AtomicInteger(200);
    private static HttpServer receiver;
    private static MqttClient subscriber;

    static {
        // config string content as the import leaves it: config.properties and the device keys
        FileUtils.deleteQuietly(new File("config"));
        MqttConfig mqtt = new MqttConfig();
        mqtt.setMqttServer1("tcp://127.0.0.1");
        mqtt.setMqttPort1(1883);
        mqtt.setMqttUsername("");
        mqtt.setMqttPassword("");
        mqtt.setMqttBaseTopic(BASE);
        mqtt.setPublicKeyReceiver(b64(RECEIVER.getPublic().getEncoded()));
        mqtt.setAuthorization("geheim");
        mqtt.setId("dev1");
        mqtt.setNtp("127.0.0.1");
        PropertyFileHelper.storeInFile(mqtt, ConfigurationService.PROPERTY_FILE);
        try {
            Files.createDirectories(Path.of("config/keys"));
            Files.write(Path.of("config/keys/public.key"), DEVICE.getPublic().getEncoded());
            Files.write(Path.of("config/keys/private.key"), DEVICE.getPrivate().getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    private MockMvc mvc;
    @Autowired
    private ConfigurableApplicationContext context;
    @Autowired
    private HttpAlarmConfigService httpConfig;
    @Autowired
    private AlarmService alarmService;
    @Autowired
    private HeartbeatServiceEspa heartbeatService;
    @Autowired
    private EspaConfigService espaConfigService;
    @Autowired
    private SerialLogCollector serialLogCollector;
    @Autowired
    private StatusController statusController;
    @Autowired
    private EspaConfigController espaConfigController;
    @MockitoSpyBean
    private EspaControlService espaControlService;

    @BeforeAll
    static void startReceivers() throws Exception {
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            HTTP.add(new String[] {exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    String.valueOf(exchange.getRequestHeaders().getFirst("X-Alarm-ID"))
                            + exchange.getRequestHeaders().getFirst("X-Heartbeat-ID"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            exchange.sendResponseHeaders(HTTP_STATUS.get(), -1);
            exchange.close();
        });
        receiver.start();
        subscriber = new MqttClient("tcp://127.0.0.1:1883", "sub-" + UUID.randomUUID(), new MemoryPersistence());
        subscriber.connect();
        subscriber.subscribe(BASE + "/#", (topic, message) ->
                MQTT.add(new String[] {topic, new String(message.getPayload(), StandardCharsets.UTF_8)}));
    }

    @AfterAll
    static void stopReceivers() throws Exception {
        receiver.stop(0);
        subscriber.disconnect();
    }

    @BeforeEach
    void reset() {
        ReflectionTestUtils.setField(IOEspaApplication.class, "applicationContext", context);
        HTTP_STATUS.set(200);
        HTTP.clear();
        MQTT.clear();
        setHost(receiverUrl());
    }

    @Test
    void espaExchangeOverPtyAnswersTheMasterAndForwardsGoodFrames() throws Exception {
        String port = "ttyESPAT" + ProcessHandle.current().pid();
        Path master = Files.createTempDirectory("espa").resolve("master");
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/" + port,
                "pty,raw,echo=0,link=" + master).redirectErrorStream(true).start();
        ESPAInput input = new ESPAInput(espaConfigService.getEspaConfig(), serialLogCollector);
        try {
            for (int i = 0; i < 50 && !(Files.exists(master) && Files.exists(Path.of("/dev", port))); i++) {
                Thread.sleep(100);
            }
            input.setComPort(port);
            input.startInput();
            assertThat(input.isRunning()).isTrue();
            BlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
            try (OutputStream out = new FileOutputStream(master.toFile());
                 InputStream in = new FileInputStream(master.toFile())) {
                Thread reader = new Thread(() -> {
                    try {
                        for (int b; (b = in.read()) >= 0; ) {
                            answers.add(b);
                        }
                    } catch (Exception e) {
                        // pty closed
                    }
                });
                reader.setDaemon(true);
                reader.start();

                out.write("2\u0005".getBytes(StandardCharsets.US_ASCII)); // poll
                assertThat(answers.poll(3, TimeUnit.SECONDS)).isEqualTo(0x04); // EOT

                out.write("1\u00052".getBytes(StandardCharsets.US_ASCII)); // call, split across reads
                Thread.sleep(300);
                out.write(0x05);
                assertThat(answers.poll(3, TimeUnit.SECONDS)).isEqualTo(0x06); // ACK
                assertThat(input.hasEspaHeartbeat()).isTrue(); // set just after the EOT went out

                byte[] frame = de.jaldavo.ioespa.espa.EspaRulesTest.frame("Brand Zimmer 12", 0);
                out.write(frame, 0, 8);
                Thread.sleep(300);
                out.write(frame, 8, frame.length - 8);
                assertThat(answers.poll(3, TimeUnit.SECONDS)).isEqualTo(0x06); // ACK
                JsonNode alarm = decrypt(nextHttp()[4]);
                assertThat(alarm.get("message").asText()).startsWith("<SOH>1<STX>1<US>100<RS>2<US>Brand Zimmer 12<ETX>[");
                assertThat(alarm.get("com").asText()).isEqualTo(port);
                assertThat(alarm.get("counter").asLong()).isPositive();
                assertThat(alarm.get("timestamp").asLong()).isCloseTo(System.currentTimeMillis(),
                        org.assertj.core.data.Offset.offset(60_000L));

                out.write(de.jaldavo.ioespa.espa.EspaRulesTest.frame("Falsche BCC", 0x55));
                assertThat(answers.poll(3, TimeUnit.SECONDS)).isEqualTo(0x15); // NAK
                assertThat(HTTP.poll(1, TimeUnit.SECONDS)).isNull();
            }
            // /status: OK from the connected port with its heartbeat, the port with its last alarm
            doReturn(List.of(input)).when(espaControlService).getInputs();
            ExtendedModelMap model = new ExtendedModelMap();
            statusController.getSystemStatus(model, null);
            StatusResponse response = (StatusResponse) model.get("response");
            assertThat(response.getStatus()).isEqualTo(ESystemStatus.OK);
            assertThat(response.getCom()).singleElement().satisfies(com -> {
                assertThat(com.getName()).isEqualTo(port);
                assertThat(com.getLastAlarms()).singleElement().asString().contains("Brand Zimmer 12");
            });
        } finally {
            input.stopInput();
            socat.destroy();
        }
    }

    @Test
    void alarmsGoByHttpWhenAHostIsSetElseAndOnFailureByMqtt() throws Exception {
        mvc.perform(get("/test/alarm").param("msg", "Testalarm").param("com", "ttyX")).andExpect(status().isOk());
        String[] request = nextHttp();
        assertThat(request[0]).isEqualTo("POST");
        assertThat(request[1]).isEqualTo("/rest/external/ioespa/dev1/alarm");
        assertThat(request[2]).isEqualTo("geheim");
        JsonNode alarm = decrypt(request[4]);
        assertThat(alarm.get("message").asText()).isEqualTo("Testalarm");
        assertThat(alarm.get("com").asText()).isEqualTo("ttyX");
        assertThat(request[3]).startsWith(alarm.get("counter").asText());

        setHost("");
        alarmService.handleAlarm("Ohne Host", "ttyX");
        assertThat(decrypt(nextMqtt(BASE + "/Alarm")).get("message").asText()).isEqualTo("Ohne Host");

        setHost(receiverUrl());
        HTTP_STATUS.set(500);
        alarmService.handleAlarm("Host kaputt", "ttyX");
        assertThat(nextHttp()[1]).endsWith("/alarm");
        assertThat(decrypt(nextMqtt(BASE + "/Alarm")).get("message").asText()).isEqualTo("Host kaputt");
        assertThat(HTTP).isEmpty();
    }

    @Test
    void heartbeatGoesByHttpHeadAndMqtt() throws Exception {
        ReflectionTestUtils.invokeMethod(heartbeatService, "sendHeartbeat");
        String[] request = nextHttp();
        assertThat(request[0]).isEqualTo("HEAD");
        assertThat(request[1]).isEqualTo("/rest/external/ioespa/dev1/heartbeat");
        assertThat(request[2]).isEqualTo("geheim");
        assertThat(request[3]).matches("null[A-Za-z0-9]{32}_\\d+");
        assertThat(MAPPER.readTree(nextMqtt(BASE + "/Heartbeat")).has("uptime")).isTrue();
    }

    @Test
    void pagesSaveSettingsAndKeepFlashMessages() throws Exception {
        ExtendedModelMap model = new ExtendedModelMap();
        model.addAttribute("error", "Fehler aus der Umleitung");
        statusController.getSystemStatus(model, null);
        assertThat(model.get("error")).isEqualTo("Fehler aus der Umleitung");
        assertThat(((StatusResponse) model.get("response")).getStatus()).isEqualTo(ESystemStatus.ERROR); // no port

        doNothing().when(espaControlService).restart();
        mvc.perform(post("/espa").with(csrf()).with(user("admin")).param("baudRate", "4800").param("databits", "8")
                        .param("stopbits", "2").param("parity", "0").param("dtr", "true").param("charset", "UTF-8"))
                .andExpect(redirectedUrl("/status")).andExpect(flash().attributeExists("success"));
        verify(espaControlService).restart();
        assertThat(PropertyFileHelper.loadProperties(new File("config/espa.properties")).orElseThrow())
                .containsEntry("stopbits", "1.5").containsEntry("baudRate", "4800");
        EspaConfig reloaded = new EspaConfigService().getEspaConfig(); // as after a restart
        assertThat(List.of(reloaded.getBaudRate(), reloaded.getDatabits(), reloaded.getStopbits(), reloaded.getParity()))
                .containsExactly(4800, 8, 2, 0);
        assertThat(reloaded.isDtr()).isTrue();
        assertThat(reloaded.getCharset()).isEqualTo("UTF-8");
        espaConfigController.getConfigPage(model, null);
        assertThat(((EspaModel) model.get("response")).getStopBits()).filteredOn(EspaModelElement::isSelected)
                .extracting(EspaModelElement::getName).containsExactly("1.5");
        assertThat(model).containsKeys("config", "logs", "lastAlarms");

        mvc.perform(post("/http").with(csrf()).with(user("admin")).param("host", "http://127.0.0.1:9/"))
                .andExpect(redirectedUrl("/status")).andExpect(flash().attributeExists("success"));
        assertThat(httpConfig.getHttpAlarmConfig().getHost()).isEqualTo("http://127.0.0.1:9");
        mvc.perform(post("/http").with(csrf()).with(user("admin")).param("host", "")).andExpect(redirectedUrl("/status"));
        assertThat(PropertyFileHelper.loadProperties(new File("config/http.properties")).orElseThrow())
                .containsEntry("host", "");
        assertThat(context.getBean(de.jaldavo.ioespa.services.ioespa.HttpAlarmService.class).isActive()).isFalse();
    }

    private void setHost(String host) {
        HttpAlarmConfig config = new HttpAlarmConfig();
        config.setHost(host);
        httpConfig.updateConfig(config);
    }

    private static String receiverUrl() {
        return "http://127.0.0.1:" + receiver.getAddress().getPort();
    }

    private static String[] nextHttp() throws InterruptedException {
        String[] request = HTTP.poll(10, TimeUnit.SECONDS);
        assertThat(request).as("request at the alarm server").isNotNull();
        return request;
    }

    private static String nextMqtt(String topic) throws InterruptedException {
        String[] message = MQTT.poll(10, TimeUnit.SECONDS);
        assertThat(message).as("message on " + topic).isNotNull();
        assertThat(message[0]).isEqualTo(topic);
        return message[1];
    }

    /** What the alarm server does: check the device's signature, unwrap the password, decrypt. */
    private static JsonNode decrypt(String signedJson) throws Exception {
        EncryptionController crypto = EncryptionController.getInstance();
        JsonNode signed = MAPPER.readTree(signedJson);
        JsonNode data = signed.get("encryptedMqttData");
        assertThat(crypto.verifySignature(MAPPER.writeValueAsString(data), signed.get("signature").asText(),
                b64(DEVICE.getPublic().getEncoded()))).isTrue();
        String password = crypto.decryptAsymmetric(RECEIVER.getPrivate(), data.get("encryptedPassword").asText());
        SymmetricEncryptionResult result = MAPPER.treeToValue(data.get("symmetricEncryptionResult"),
                SymmetricEncryptionResult.class);
        return MAPPER.readTree(crypto.decryptSymmetric(result, password));
    }

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
