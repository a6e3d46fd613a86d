/*
 * Plays the alarm server against the running print program. The static block writes an MQTT
 * configuration and device key files before Spring starts. A Paho client subscribes to every topic
 * under a random base topic and collects all messages in ANSWERS, including its own. Tests publish
 * signed, encrypted print jobs or update commands, or call AlarmService directly, then wait for
 * the device's answer on one subtopic. job builds a request the way the server does: the body is
 * encrypted with a random password, the password is encrypted for the DEVICE key, and the
 * encrypted body is signed. answer reverses the device's reply encryption with RECEIVER's private
 * key.
 */
package de.jaldavo.ioespa.services.ioprint;

import static org.assertj.core.api.Assertions.assertThat;

import com.alamos.security.EncryptionController;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import de.jaldavo.firemergency.ioprint.requests.AlarmPrintDecrypted;
import de.jaldavo.firemergency.ioprint.requests.AlarmPrintEncryptedRequest;
import de.jaldavo.firemergency.ioprint.responses.EIOPrintResponseStatus;
import de.jaldavo.firemergency.ioprint.responses.EPrinterError;
import de.jaldavo.firemergency.security.SymmetricEncryptionResult;
import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.data.printing.IOPrintInfo;
import de.jaldavo.ioespa.helper.ExecuteCommandHelper;
import de.jaldavo.ioespa.helper.PropertyFileHelper;
import de.jaldavo.ioespa.services.FileService;
import de.jaldavo.ioespa.services.FrpService;
import de.jaldavo.ioespa.services.UpdatingService;
import de.jaldavo.ioespa.services.config.ConfigurationService;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Print jobs through the program's own classes, with mosquitto on 127.0.0.1:1883 and a cups-pdf queue named PDF.
 * The test plays the alarm server: it holds the receiver key pair and a second key pair.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE)
@ActiveProfiles("print")
class PrintJobsTest {

    /**
     * A random suffix keeps these topics apart from other runs using the same broker.
     */
    private static final String BASE = "test/print-" + UUID.randomUUID();
    /**
     * The x pattern appends the zone offset in hours, and minutes only when nonzero, such as +01
     * or +0530.
     */
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss x");
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * DEVICE is the program's own key pair, written into the configuration and the key files.
     * RECEIVER's public key is configured as the receiver key, so jobs signed with its private key
     * pass and its private key decrypts answers. SECOND signs jobs that are rejected until its
     * public key is set as the second key.
     */
    private static final KeyPair DEVICE = keyPair();
    private static final KeyPair RECEIVER = keyPair();
    private static final KeyPair SECOND = keyPair();
    /**
     * Each entry is {topic, payload}. The test's own publications on BASE arrive here too, so raw
     * filters by topic and silentFor ignores BASE.
     */
    private static final BlockingQueue<String[]> ANSWERS = new LinkedBlockingQueue<>();
    private static MqttClient server;

    static {
        // Removes any earlier config before writing a fresh property file and key files, so the
        // context starts with exactly this MQTT setup.
        FileUtils.deleteQuietly(new File("config"));
        MqttConfig config = new MqttConfig();
        config.setMqttServer1("tcp://127.0.0.1");
        config.setMqttPort1(1883);
        config.setMqttBaseTopic(BASE);
        config.setId("test-print");
        config.setMqttUsername("test-print");
        config.setMqttPassword("");
        config.setAuthorization("test");
        config.setPublicKeyReceiver(b64(RECEIVER.getPublic().getEncoded()));
        config.setPublicKey(b64(DEVICE.getPublic().getEncoded()));
        config.setPrivateKey(b64(DEVICE.getPrivate().getEncoded()));
        // Written to the same PROPERTY_FILE that ConfigurationService exposes, before the Spring
        // context is created.
        PropertyFileHelper.storeInFile(config, ConfigurationService.PROPERTY_FILE);
        try {
            // The key files hold the raw getEncoded bytes: X.509 for the public key and PKCS#8 for
            // the private key.
            Files.createDirectories(Path.of("config/keys"));
            Files.write(Path.of("config/keys/public.key"), DEVICE.getPublic().getEncoded());
            Files.write(Path.of("config/keys/private.key"), DEVICE.getPrivate().getEncoded());
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so I/O failures are wrapped.
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    private AlarmService alarmService;
    @Autowired
    private PrinterService printerService;
    @Autowired
    private ResumingService resumingService;
    @Autowired
    private HeartbeatServicePrint heartbeatService;
    @Autowired
    private ExecuteCommandHelper commandHelper;
    @Autowired
    private FrpService frpService;
    @Autowired
    private ConfigHolder configHolder;
    @Autowired
    private ConfigurableApplicationContext context;

    @BeforeEach
    void contextAsInMain() {
        // the program looks beans up through the context main() keeps
        ReflectionTestUtils.setField(IOEspaApplication.class, "applicationContext", context);
    }

    @BeforeAll
    static void connectServer() throws Exception {
        // the cups-pdf queue the jobs print on (printer-driver-cups-pdf)
        new ProcessBuilder("sh", "-c", "lpstat -p PDF || lpadmin -p PDF -E -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd")
                .inheritIO().start().waitFor();
        // A random client id keeps this session apart from the device's own MQTT client; memory
        // persistence leaves no files behind.
        server = new MqttClient("tcp://127.0.0.1:1883", "test-server-" + UUID.randomUUID(), new MemoryPersistence());
        server.connect();
        // The callback runs on Paho's thread; a blocking queue hands the messages safely to the
        // test thread.
        server.subscribe(BASE + "/#", (topic, msg) -> ANSWERS.add(new String[] {topic, new String(msg.getPayload(), StandardCharsets.UTF_8)}));
    }

    @AfterAll
    static void disconnectServer() throws Exception {
        // Disconnects without waiting for pending deliveries, so the test run can end promptly.
        server.disconnectForcibly();
    }

    @Test
    void printJobOverMqttIsSavedPrintedOnTheQueueAndAnswered() throws Exception {
        BlockingQueue<String> hooks = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port, which is read back for the webhook URL.
        HttpServer webhook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webhook.createContext("/hook", exchange -> {
            hooks.add(exchange.getRequestMethod());
            // A length of -1 sends the 200 response without a body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        webhook.start();
        // The job below is built with webhook=true, so processing it should call this URL with a
        // GET.
        configHolder.getAppConfig().setWebHook("http://127.0.0.1:" + webhook.getAddress().getPort() + "/hook");
        String id = UUID.randomUUID().toString();
        try {
            // QoS 1, not retained, so the broker does not replay this job to clients that
            // subscribe later.
            server.publish(BASE, job(id, ZonedDateTime.now(), b64(pdf()), RECEIVER.getPrivate(), true, true).getBytes(StandardCharsets.UTF_8), 1, false);
            assertThat(hooks.poll(30, TimeUnit.SECONDS)).isEqualTo("GET");
        } finally {
            // Resets the webhook even on failure, so other jobs do not call a server that is
            // stopped.
            configHolder.getAppConfig().setWebHook("");
            webhook.stop(0);
        }

        // Up to 60 s is allowed, since the answer follows saving and printing.
        JsonNode answer = answer("/IOPrintResponse", 60);
        assertThat(answer.get("id").asText()).isEqualTo(id);
        assertThat(answer.get("status").asText()).isEqualTo("SUCCESSFUL");
        assertThat(answer.get("saved").asBoolean()).isTrue();
        // How far cups-pdf has got when the answer is sent varies, so any of three job states is
        // accepted.
        assertThat(answer.get("printersResponse").get("PDF").asText()).isIn("Completed", "Printing", "In_Queue");
        // Saved files are named with the job id followed by "_".
        assertThat(new File(FileService.FILES_FOLDER).list()).anyMatch(n -> n.startsWith(id + "_"));
    }

    @Test
    void rejectedJobsGetTheirStatusAndPrintNothing() throws Exception {
        // A time exactly LIVE_ALARM_PERIOD minutes back already counts as an old alarm.
        ZonedDateTime old = ZonedDateTime.now().minusMinutes(AlarmService.LIVE_ALARM_PERIOD);
        // Signed with SECOND while only RECEIVER's key is configured, so the signature check
        // fails.
        assertThat(status(job("rej-1", ZonedDateTime.now(), pdf(), SECOND.getPrivate(), true))).isEqualTo(EIOPrintResponseStatus.SIGNATURE_INCORRECT);
        assertThat(status(job("rej-2", old, pdf(), RECEIVER.getPrivate(), true))).isEqualTo(EIOPrintResponseStatus.OLD_ALARM);
        // the symmetric password path decrypts as well (old, so nothing is printed)
        assertThat(status(job("rej-3", old, pdf(), RECEIVER.getPrivate(), false))).isEqualTo(EIOPrintResponseStatus.OLD_ALARM);
        // The PDF field is not valid Base64, so the job is reported as PDF_DAMAGED.
        assertThat(status(jobWithPdf("rej-4", "%PDF not base64 !", RECEIVER.getPrivate()))).isEqualTo(EIOPrintResponseStatus.PDF_DAMAGED);
        // A payload that is not JSON stops at parsing.
        assertThat(status("{broken")).isEqualTo(EIOPrintResponseStatus.PARSE_ERROR);
        AlarmPrintEncryptedRequest wrongPassword = MAPPER.readValue(job("rej-5", ZonedDateTime.now(), pdf(), RECEIVER.getPrivate(), true), AlarmPrintEncryptedRequest.class);
        // The password field is replaced by "wrong" encrypted for the device key, so decrypting
        // the password succeeds but decrypting the body fails.
        wrongPassword.setPassword(EncryptionController.getInstance().encryptAsymmetric(b64(DEVICE.getPublic().getEncoded()), "wrong"));
        assertThat(status(MAPPER.writeValueAsString(wrongPassword))).isEqualTo(EIOPrintResponseStatus.DECRYPTION_ERROR);

        // signed with the second key: accepted once it is configured
        configHolder.getAppConfig().setSecondPublicKey(b64(SECOND.getPublic().getEncoded()));
        try {
            assertThat(status(job("rej-6", old, pdf(), SECOND.getPrivate(), true))).isEqualTo(EIOPrintResponseStatus.OLD_ALARM);
        } finally {
            configHolder.getAppConfig().setSecondPublicKey("");
        }
        String repeated = job("rej-7", old, pdf(), RECEIVER.getPrivate(), true);
        // The same job id sent twice: the first call returns info and the second returns null.
        assertThat(alarmService.alarm(1, "rej-7", repeated.getBytes(StandardCharsets.UTF_8))).isNotNull();
        assertThat(alarmService.alarm(2, "rej-7", repeated.getBytes(StandardCharsets.UTF_8))).isNull();
        // None of the rejected or old jobs may leave a saved file.
        assertThat(new File(FileService.FILES_FOLDER).list()).noneMatch(n -> n.startsWith("rej-"));
    }

    @Test
    void updateCommandWritesTheUpdateFileAndAnswersOnceWhileFresh() throws Exception {
        String code = "update-" + UUID.randomUUID();
        // Fields of an UPDATE command; "time" uses TS, so the command counts as fresh.
        String fresh = "{\"type\":\"UPDATE\",\"updatingRequestID\":\"u1\",\"code\":\"" + code + "\",\"time\":\"" + TS.format(ZonedDateTime.now()) + "\"}";
        server.publish(BASE, fresh.getBytes(StandardCharsets.UTF_8), 1, false);
        JsonNode answer = answer("/IOPrintUpdating", 60);
        assertThat(answer.get("updatingRequestID").asText()).isEqualTo("u1");
        assertThat(answer.get("success").asBoolean()).isTrue();
        // The update file must contain exactly the code that was sent.
        assertThat(Files.readString(Path.of(UpdatingService.UPDATE_FILE_PATH))).isEqualTo(code);

        // The same request id again, plus a copy 10 minutes old with a new id and a new code.
        // Neither may be answered within 15 s, and the update file must keep the first code.
        server.publish(BASE, fresh.getBytes(StandardCharsets.UTF_8), 1, false);
        String old = fresh.replace("u1", "u2").replace(code, "old").replaceFirst("\"time\":\"[^\"]*\"",
                "\"time\":\"" + TS.format(ZonedDateTime.now().minusMinutes(10)) + "\"");
        server.publish(BASE, old.getBytes(StandardCharsets.UTF_8), 1, false);
        assertThat(silentFor(15)).isTrue();
        assertThat(Files.readString(Path.of(UpdatingService.UPDATE_FILE_PATH))).isEqualTo(code);

        // an update without code is answered as failed
        server.publish(BASE, ("{\"type\":\"UPDATE\",\"updatingRequestID\":\"u3\",\"time\":\"" + TS.format(ZonedDateTime.now()) + "\"}")
                .getBytes(StandardCharsets.UTF_8), 1, false);
        JsonNode failed = answer("/IOPrintUpdating", 60);
        assertThat(failed.get("updatingRequestID").asText()).isEqualTo("u3");
        assertThat(failed.get("success").asBoolean()).isFalse();

        // a message of an unknown type is taken as a print job (an old one: answered, not printed)
        String typed = job("typ-1", ZonedDateTime.now().minusMinutes(AlarmService.LIVE_ALARM_PERIOD), pdf(), RECEIVER.getPrivate(), true);
        // Inserts "type":"NEU" as the first JSON field; an unknown type is handled as a print job.
        server.publish(BASE, typed.replaceFirst("\\{", "{\"type\":\"NEU\",").getBytes(StandardCharsets.UTF_8), 1, false);
        JsonNode typedAnswer = answer("/IOPrintResponse", 30);
        assertThat(typedAnswer.get("id").asText()).isEqualTo("typ-1");
        assertThat(typedAnswer.get("status").asText()).isEqualTo("OLD_ALARM");
        // the update started remote access: stop it, later tests expect it off
        frpService.stopFrpAndScheduler();
    }

    @Test
    void heartbeatNamesTheEnabledPrinters() throws Exception {
        // sendHeartbeat is private and scheduled, so it is invoked directly instead of waiting for
        // the timer.
        ReflectionTestUtils.invokeMethod(heartbeatService, "sendHeartbeat");
        JsonNode heartbeat = MAPPER.readTree(raw("/Heartbeat", 30));
        assertThat(heartbeat.get("printers").findValuesAsText("name")).contains("PDF");
        assertThat(heartbeat.get("version").asText()).isNotBlank();
        assertThat(heartbeat.get("needReboot").asText()).isNotBlank();
    }

    @Test
    void pausedQueueIsSeenOfflineAndResumed() throws Exception {
        // cupsdisable pauses the queue, which the status parser reports as Offline.
        commandHelper.execUbuntuCommand("cupsdisable PDF");
        try {
            assertThat(printerService.parsePrinterStatus("PDF", commandHelper.getPrinterStatus("PDF")).getError()).isEqualTo(EPrinterError.Offline);
            // Running the scheduled method once must resume the paused queue.
            ReflectionTestUtils.invokeMethod(resumingService, "schedule");
            assertThat(commandHelper.getOfflinePrintersList()).doesNotContain("PDF");
        } finally {
            // Re-enables the queue even on failure, because later tests print on PDF.
            commandHelper.execUbuntuCommand("cupsenable PDF");
        }
    }

    private EIOPrintResponseStatus status(String payload) {
        // A random id for each call keeps these jobs from being treated as repeats of each other.
        IOPrintInfo info = alarmService.alarm(0, UUID.randomUUID().toString(), payload.getBytes(StandardCharsets.UTF_8));
        return info.getStatus();
    }

    private static String job(String id, ZonedDateTime time, byte[] pdf, PrivateKey signer, boolean rsa) throws Exception {
        return job(id, time, b64(pdf), signer, rsa, false);
    }

    private static String jobWithPdf(String id, String pdf, PrivateKey signer) throws Exception {
        return job(id, ZonedDateTime.now(), pdf, signer, true, false);
    }

    /**
     * With rsa true the password is RSA-encrypted with the device public key. Otherwise it is
     * encrypted symmetrically, using the device public key's Base64 text as the key, and
     * serialized to JSON.
     */
    private static String job(String id, ZonedDateTime time, String pdfB64, PrivateKey signer, boolean rsa, boolean webhook) throws Exception {
        EncryptionController ec = EncryptionController.getInstance();
        String password = "pw-" + UUID.randomUUID();
        SymmetricEncryptionResult body = ec.encryptSymmetric(password,
                MAPPER.writeValueAsString(new AlarmPrintDecrypted(pdfB64, "ext-" + id, 1, webhook)));
        String devicePublic = b64(DEVICE.getPublic().getEncoded());
        String encryptedPassword = rsa ? ec.encryptAsymmetric(devicePublic, password)
                : MAPPER.writeValueAsString(ec.encryptSymmetric(devicePublic, password));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signer);
        // The signature covers the encrypted message text, not the plain body.
        signature.update(body.getEncryptedMessage().getBytes(StandardCharsets.UTF_8));
        return MAPPER.writeValueAsString(new AlarmPrintEncryptedRequest(id, TS.format(time), body,
                b64(signature.sign()), encryptedPassword, rsa));
    }

    /** Decrypts an answer of the device as the alarm server does. */
    private static JsonNode answer(String subTopic, int seconds) throws Exception {
        // An answer nests encryptedMqttData, which holds an RSA-encrypted password and a symmetric
        // result that decrypts to the JSON answer.
        JsonNode signed = MAPPER.readTree(raw(subTopic, seconds));
        JsonNode data = signed.get("encryptedMqttData");
        EncryptionController ec = EncryptionController.getInstance();
        String password = ec.decryptAsymmetric(RECEIVER.getPrivate(), data.get("encryptedPassword").asText());
        SymmetricEncryptionResult result = MAPPER.treeToValue(data.get("symmetricEncryptionResult"), SymmetricEncryptionResult.class);
        return MAPPER.readTree(ec.decryptSymmetric(result, password));
    }

    /**
     * Returns false at the first message on any topic other than BASE, and true once the time is
     * over or the queue yields nothing in time. Math.max keeps the poll timeout at least 1 ms
     * after the deadline.
     */
    private static boolean silentFor(int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        String[] message;
        while ((message = ANSWERS.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (!message[0].equals(BASE)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the first message on BASE plus subTopic. Messages on other topics polled meanwhile are
     * dropped, so later calls cannot see them.
     */
    private static String raw(String subTopic, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            String[] message = ANSWERS.poll(1, TimeUnit.SECONDS);
            if (message != null && message[0].equals(BASE + subTopic)) {
                return message[1];
            }
        }
        throw new AssertionError("no message on " + BASE + subTopic);
    }

    private static byte[] pdf() throws Exception {
        // Uses the test page PDF that CUPS ships, so jobs carry a real, printable document.
        return Files.readAllBytes(Path.of("/usr/share/cups/data/default-testpage.pdf"));
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // 2048-bit RSA keys serve for signing as well as for the password encryption.
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
