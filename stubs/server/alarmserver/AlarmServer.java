// Stand-in for the alarm server (not part of the jar): it issues the config string of a device, receives the
// alarms and heartbeats of IOEspa by HTTP, sends encrypted and signed print jobs and update commands to IOPrint
// over MQTT and prints what the devices send back. Uses the stand-in encryption library in stubs/lib.
package alarmserver;

import com.alamos.security.EncryptionController;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.jaldavo.firemergency.ioespa.config.IOEspaStringConfig;
import de.jaldavo.firemergency.ioprint.requests.AlarmPrintDecrypted;
import de.jaldavo.firemergency.ioprint.requests.AlarmPrintEncryptedRequest;
import de.jaldavo.firemergency.ioprint.requests.IOPrintUpdate;
import de.jaldavo.firemergency.security.SymmetricEncryptionResult;
import de.jaldavo.ioespa.helper.Base64ConfigHelper;
import de.jaldavo.ioespa.services.encryption.Base64EncoderDecoder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Usage: AlarmServer &lt;stateDir&gt; &lt;command&gt;
 * <ul>
 * <li>{@code config [mqttPort [baseTopic [id]]]}: makes the key pairs once (kept in stateDir) and prints the config string</li>
 * <li>{@code serve [httpPort [testPdf]]}: HTTP receiver on 127.0.0.1 (default 8090) and MQTT listener; answers test
 * print requests with testPdf (or a one-page PDF made here)</li>
 * <li>{@code print <pdf> [copies]}: publishes an encrypted, signed print job</li>
 * <li>{@code update <code>}: publishes an update command</li>
 * </ul>
 */
public class AlarmServer {

    public static final String[] SUB_TOPICS = {"IOPrintResponse", "IOPrintUpdating", "Heartbeat", "Alarm", "FE2TestPrintRequest"};
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss x");

    private final ObjectMapper mapper = new ObjectMapper();
    private final EncryptionController crypto = EncryptionController.getInstance();
    private final File stateFile;
    private final Properties state = new Properties();
    /** Every message and alarm received, as printed ("topic: json"), for tests. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private byte[] testPdf;
    private MqttClient mqtt;
    private HttpServer http;

    public AlarmServer(File stateDir) throws Exception {
        crypto.init(new Base64EncoderDecoder());
        stateFile = new File(stateDir, "server.properties");
        if (stateFile.isFile()) {
            try (Reader r = Files.newBufferedReader(stateFile.toPath())) {
                state.load(r);
            }
            return;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        for (String who : new String[] {"server", "device"}) {
            KeyPair pair = generator.generateKeyPair();
            state.setProperty(who + ".publicKey", b64(pair.getPublic().getEncoded()));
            state.setProperty(who + ".privateKey", b64(pair.getPrivate().getEncoded()));
        }
        String id = UUID.randomUUID().toString();
        state.setProperty("id", id);
        state.setProperty("baseTopic", "ioespa/" + id);
        state.setProperty("mqttPort", "1883");
        state.setProperty("authorization", UUID.randomUUID().toString());
        state.setProperty("mqttUsername", "device-" + id.substring(0, 8));
        state.setProperty("mqttPassword", UUID.randomUUID().toString());
        state.setProperty("zipPassword", UUID.randomUUID().toString().substring(0, 12));
        save();
    }

    public void set(String key, String value) throws IOException {
        state.setProperty(key, value);
        save();
    }

    public String get(String key) {
        return state.getProperty(key);
    }

    private void save() throws IOException {
        Files.createDirectories(stateFile.getParentFile().toPath());
        try (Writer w = Files.newBufferedWriter(stateFile.toPath())) {
            state.store(w, "alarm-server stand-in: keys and device settings");
        }
    }

    /** Base64 of the JSON of the config encrypted with the password of Base64ConfigHelper. */
    public String configString() throws Exception {
        IOEspaStringConfig c = new IOEspaStringConfig();
        c.setMqttServer1("tcp://127.0.0.1");
        c.setMqttPort1(Integer.parseInt(get("mqttPort")));
        c.setMqttUsername(get("mqttUsername"));
        c.setMqttPassword(get("mqttPassword"));
        c.setMqttBaseTopic(get("baseTopic"));
        c.setPublicKeyReceiver(get("server.publicKey"));
        c.setAuthorization(get("authorization"));
        c.setId(get("id"));
        c.setPublicKey(get("device.publicKey"));
        c.setPrivateKey(get("device.privateKey"));
        c.setZipPassword(get("zipPassword"));
        return configStringOf(mapper.writeValueAsString(c));
    }

    /** The config string format around any text (for tests of broken content too). */
    public static String configStringOf(String json) throws Exception {
        // the password constant is read from the class itself, not copied
        Field field = Base64ConfigHelper.class.getDeclaredField("CONFIG_ENCRYPTION_PW");
        field.setAccessible(true);
        SymmetricEncryptionResult encrypted = EncryptionController.getInstance().encryptSymmetric((String) field.get(null), json);
        return b64(new ObjectMapper().writeValueAsBytes(encrypted));
    }

    /** Checks the device signature over the JSON of encryptedMqttData and decrypts it with the server key. */
    public String decryptFromDevice(String signedJson) throws Exception {
        JsonNode signed = mapper.readTree(signedJson);
        JsonNode data = signed.get("encryptedMqttData");
        if (!crypto.verifySignature(mapper.writeValueAsString(data), signed.get("signature").asText(), get("device.publicKey"))) {
            throw new java.security.SignatureException("Signatur des Geräts passt nicht");
        }
        String password = crypto.decryptAsymmetric(privateKey("server"), data.get("encryptedPassword").asText());
        return crypto.decryptSymmetric(mapper.treeToValue(data.get("symmetricEncryptionResult"),
                SymmetricEncryptionResult.class), password);
    }

    /** A print job: the PDF encrypted with a fresh password, which is RSA-encrypted to the device (rsa) or
     * encrypted with the device public key as password (not rsa); signed over encryptedMessage.encryptedMessage. */
    public String printJob(byte[] pdf, int copies, boolean rsa) throws Exception {
        String password = UUID.randomUUID().toString();
        AlarmPrintDecrypted content = new AlarmPrintDecrypted(b64(pdf), "ext-" + System.currentTimeMillis(), copies, false);
        SymmetricEncryptionResult message = crypto.encryptSymmetric(password, mapper.writeValueAsString(content));
        String devicePublicKey = get("device.publicKey");
        String encryptedPassword = rsa ? crypto.encryptAsymmetric(devicePublicKey, password)
                : mapper.writeValueAsString(crypto.encryptSymmetric(devicePublicKey, password));
        return mapper.writeValueAsString(new AlarmPrintEncryptedRequest(UUID.randomUUID().toString(),
                ZonedDateTime.now().format(TIMESTAMP), message, sign(message.getEncryptedMessage()), encryptedPassword, rsa));
    }

    public String updateCommand(String code) {
        IOPrintUpdate update = new IOPrintUpdate(UUID.randomUUID().toString(), code, ZonedDateTime.now().format(TIMESTAMP));
        ObjectNode node = mapper.valueToTree(update);
        node.put("type", "UPDATE");
        return node.toString();
    }

    // The library signs only with the key loaded into its singleton (in a test: the device's), so sign here
    // in its format: SHA256withRSA, Base64.
    private String sign(String text) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey("server"));
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return b64(signature.sign());
    }

    private PrivateKey privateKey(String who) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(get(who + ".privateKey"))));
    }

    public void connectMqtt(boolean listen) throws MqttException {
        mqtt = new MqttClient("tcp://127.0.0.1:" + get("mqttPort"), "alarmserver-" + UUID.randomUUID(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        mqtt.connect(options);
        if (listen) {
            for (String sub : SUB_TOPICS) {
                mqtt.subscribe(get("baseTopic") + "/" + sub, (topic, message) -> onMessage(sub, message));
            }
        }
    }

    public void publish(String json) throws MqttException {
        mqtt.publish(get("baseTopic"), new MqttMessage(json.getBytes(StandardCharsets.UTF_8)));
        System.out.println("-> " + get("baseTopic") + ": " + json);
    }

    private void onMessage(String sub, MqttMessage message) {
        String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
        String json;
        try {
            json = mapper.readTree(payload).has("encryptedMqttData") ? decryptFromDevice(payload) : payload;
        } catch (Exception e) {
            json = "NICHT LESBAR (" + e + "): " + payload;
        }
        report(sub + ": " + json);
        if ("FE2TestPrintRequest".equals(sub)) {
            new Thread(() -> {
                try {
                    publish(printJob(testPdf != null ? testPdf : minimalPdf("Testdruck " + ZonedDateTime.now()), 1, true));
                } catch (Exception e) {
                    report("Testdruck nicht gesendet: " + e);
                }
            }).start();
        }
    }

    private void report(String line) {
        System.out.println("<- " + line);
        received.add(line);
    }

    public void startHttp(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/rest/external/ioespa/", this::handleHttp);
        http.start();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    private void handleHttp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String prefix = "/rest/external/ioespa/" + get("id") + "/";
        int status;
        if (!get("authorization").equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if ("HEAD".equals(ex.getRequestMethod()) && path.equals(prefix + "heartbeat")) {
            report("HTTP heartbeat " + ex.getRequestHeaders().getFirst("X-Heartbeat-ID"));
            status = 200;
        } else if ("POST".equals(ex.getRequestMethod()) && path.equals(prefix + "alarm")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                report("HTTP alarm " + ex.getRequestHeaders().getFirst("X-Alarm-ID") + ": " + decryptFromDevice(body));
                status = 200;
            } catch (Exception e) {
                report("HTTP alarm abgelehnt (" + e + "): " + body);
                status = 400;
            }
        } else {
            status = 404;
        }
        if (status != 200) {
            System.out.println("<- HTTP " + ex.getRequestMethod() + " " + path + " -> " + status);
        }
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }

    public void stop() throws MqttException {
        if (http != null) {
            http.stop(0);
        }
        if (mqtt != null && mqtt.isConnected()) {
            mqtt.disconnect();
            mqtt.close();
        }
    }

    /** A one-page PDF showing one line of text. */
    public static byte[] minimalPdf(String text) {
        String stream = "BT /F1 24 Tf 72 720 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("AlarmServer <stateDir> config [mqttPort [baseTopic [id]]] | serve [httpPort [testPdf]]"
                    + " | print <pdf> [copies] | update <code>");
            System.exit(2);
        }
        AlarmServer server = new AlarmServer(new File(args[0]));
        switch (args[1]) {
            case "config" -> {
                String[] keys = {"mqttPort", "baseTopic", "id"};
                for (int i = 2; i < args.length && i < 5; i++) {
                    server.set(keys[i - 2], args[i]);
                }
                System.out.println("id=" + server.get("id") + " baseTopic=" + server.get("baseTopic") + " authorization="
                        + server.get("authorization") + " zipPassword=" + server.get("zipPassword"));
                System.out.println(server.configString());
            }
            case "serve" -> {
                if (args.length > 3) {
                    server.testPdf = Files.readAllBytes(new File(args[3]).toPath());
                }
                server.startHttp(args.length > 2 ? Integer.parseInt(args[2]) : 8090);
                server.connectMqtt(true);
                System.out.println("HTTP http://127.0.0.1:" + server.httpPort() + ", MQTT " + server.get("baseTopic")
                        + "/{" + String.join(",", SUB_TOPICS) + "}; Ende mit Ctrl-C");
                Thread.currentThread().join();
            }
            case "print", "update" -> {
                server.connectMqtt(false);
                server.publish("print".equals(args[1])
                        ? server.printJob(Files.readAllBytes(new File(args[2]).toPath()),
                                args.length > 3 ? Integer.parseInt(args[3]) : 1, true)
                        : server.updateCommand(args[2]));
                server.stop();
            }
            default -> {
                System.err.println("Unbekannter Befehl " + args[1]);
                System.exit(2);
            }
        }
    }
}
