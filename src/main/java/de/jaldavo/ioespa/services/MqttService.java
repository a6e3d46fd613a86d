/*
 * Connects a primary and an optional fallback MQTT client over TLS, publishes heartbeats and
 * encrypted alarm and status messages under a configured base topic, and, when the app runs as
 * IOPrint, subscribes both clients to that base topic. The constructor connects both clients once;
 * without configuration they stay null and the connection checks report false. Incoming messages
 * pass through the inner callback handler: update requests go to UpdatingService, alarms go to
 * AlarmService on a new thread, and each result is published back encrypted through handleAlarm.
 * The clients and isSubscriber are shared between public callers and callback threads.
 */
package de.jaldavo.ioespa.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.jaldavo.firemergency.ioespa.config.IOEspaMqttHeartbeat;
import de.jaldavo.firemergency.ioprint.requests.AlarmPrintEncryptedRequest;
import de.jaldavo.firemergency.ioprint.requests.IOPrintUpdate;
import de.jaldavo.firemergency.ioprint.responses.IOPrintResponse;
import de.jaldavo.firemergency.ioprint.responses.UpdatingResponse;
import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.EWizardResponseStatus;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.data.mqtt.ESubTopic;
import de.jaldavo.ioespa.data.printing.IOPrintInfo;
import de.jaldavo.ioespa.data.printing.JobInfo;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.helper.exceptions.IOEspaMqttException;
import de.jaldavo.ioespa.rest.responses.ioprint.UpdaterPrinterStatusResponse;
import de.jaldavo.ioespa.rest.responses.status.EAppName;
import de.jaldavo.ioespa.services.config.ConfigurationService;
import de.jaldavo.ioespa.services.encryption.EncryptionService;
import de.jaldavo.ioespa.services.ioprint.AlarmService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.slf4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Sends a message via a MQTT bus
 */
@Service
public class MqttService {

    /**
     * MQTT settings from ConfigHolder; null when no configuration exists, in which case no client
     * is ever created.
     */
    private final MqttConfig config;
    private final LedService ledService;
    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final EncryptionService encryptionService;
    private final TimeService timeService;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final AppInfoService appInfoService;
    /**
     * Primary client, replaced on each initMqttClient call; heartbeats and all outgoing messages
     * are published only through this client.
     */
    private MqttClient client;
    /**
     * Fallback client to a separately configured server, created with the same client id as the
     * primary and only when a fallback server is set.
     */
    private MqttClient clientFallback;
    /**
     * Last connection problem for display: cleared at the start of initMqttClient and set when
     * MQTT is inactive or connecting fails, e.g. an unknown host yields "Keine Verbindung mit dem
     * Host " followed by the host message.
     */
    @Getter
    private String mqttErrorMsg;
    private final ConfigurationService configurationService;
    private final UpdatingService updatingService;

    /**
     * Client ids of created primary clients; an id is added before connecting, so a failed connect
     * still leaves its id in this list.
     */
    @Getter
    private final List<String> clientIds = new ArrayList<>();
    /**
     * True only while the primary client holds the base-topic subscription; connectComplete sets
     * it and unsubscribe clears it, and the fallback subscription is not reflected here.
     */
    private boolean isSubscriber;

    /**
     * Without configuration the setup wizard's MQTT step is marked failed and init is skipped, so
     * the service exists but stays disconnected.
     */
    public MqttService(ConfigHolder configHolder, TimeService timeService, LedService ledService, EncryptionService encryptionService,
                       AppInfoService appInfoService, ConfigurationService configurationService, UpdatingService updatingService) {
        this.config = configHolder.getMqttConfig();
        this.ledService = ledService;
        this.encryptionService = encryptionService;
        this.timeService = timeService;
        this.appInfoService = appInfoService;
        this.configurationService = configurationService;
        this.updatingService = updatingService;
        if (config == null) {
            logger.warn("Keine Konfiguration gefunden, Mqtt-Dienst wird nicht vollständig gestartet.");
            configurationService.updateAppSetupWizardMqtt(false,"Keine Konfiguration gefunden, Mqtt-Dienst wird nicht vollständig gestartet." );
            return;
        }
        init();
    }

    public boolean isSubscriber() {
        return isSubscriber;
    }

    /**
     * Drops the base-topic subscription, but only for the IOPrint app with a non-blank base topic
     * and a connected primary client. A failed primary unsubscribe leaves isSubscriber unchanged,
     * and the fallback is tried whether or not it is connected.
     */
    public void unsubscribe() {
        if (client != null && StringUtils.isNotBlank(config.getMqttBaseTopic())
                && isConnected() && EAppName.IOPrint.equals(appInfoService.getAppName())) {
            try {
                client.unsubscribe(config.getMqttBaseTopic());
                isSubscriber = false;
                logger.info("Successfully unsubscribed from the topic {}", config.getMqttBaseTopic());
            } catch (MqttException e) {
                logger.warn("Failed to unsubscribe from topic {}", config.getMqttBaseTopic());
            }
            if (clientFallback != null) {
                try {
                    clientFallback.unsubscribe(config.getMqttBaseTopic());
                    logger.info("Fallback successfully unsubscribed from the topic {}", config.getMqttBaseTopic());
                } catch (MqttException e) {
                    logger.warn("Fallback failed to unsubscribe from topic {}", config.getMqttBaseTopic());
                }
            }
        }
    }

    /**
     * Resolved from the application context on each call instead of being injected through the
     * constructor.
     */
    private synchronized AlarmService getAlarmService() {
        return IOEspaApplication.getApplicationContext().getBean(AlarmService.class);
    }
    private synchronized UpdaterPrinterStatusResponse getUpdaterPrinterStatusResponse() {
        return IOEspaApplication.getApplicationContext().getBean(UpdaterPrinterStatusResponse.class);
    }

    /**
     * Is the connection with broker established
     *
     * @return true if yes, false if no
     */
    public boolean isConnected() {
        if (client == null) {
            return false;
        }
        return client.isConnected();
    }
    /**
     * Is the connection with the fallback broker established
     *
     * @return true if yes, false if no
     */
    public boolean isFallbackConnected() {
        if (clientFallback == null) {
            return false;
        }
        return clientFallback.isConnected();
    }

    /**
     * Both clients share one random UUID client id, generated anew each time the service is
     * constructed.
     */
    private void init(){
        String clientId = UUID.randomUUID().toString();
        logger.info("Verbinde mit Client-ID:{}", clientId);

        initMqttClient(clientId);
        initFallback(clientId);
    }

    /**
     * Connects the primary client with automatic reconnect and clean sessions; failures are
     * reported through mqttErrorMsg, the MQTT LED and the setup wizard instead of being thrown.
     */
    private void initMqttClient(String clientId){
        mqttErrorMsg = null;
        if (!config.isMqttActive()){
            logger.warn("MQTT nicht aktiv");
            mqttErrorMsg = "MQTT nicht aktiv. Konfiguration prüfen";
            configurationService.updateAppSetupWizardMqtt(false,"MQTT nicht aktiv. Konfiguration prüfen");
            return;
        }
        try {
            // An earlier client is forcibly disconnected first so two primary connections never
            // run side by side; a failure there is only logged.
            if (client != null){
                logger.warn("MQTT-Client bereits vorhanden. Stoppe diesen!");
                try {
                    client.disconnectForcibly();
                } catch (Exception e) {
                    logger.warn("Client konnte nicht getrennt werden");
                }
            }
            String url1 = String.format("%s:%s", config.getMqttServer1(), config.getMqttPort1());
            client = new MqttClient(url1, clientId, new MqttDefaultFilePersistence("mqtt"));
            MqttConnectOptions connectOptions = new MqttConnectOptions();
            // A second server is listed only when its host is non-blank and its port is not -1;
            // Paho tries the listed URIs in order when connecting.
            if (StringUtils.isNotBlank(config.getMqttServer2()) && config.getMqttPort2() != -1){
                String url2 = String.format("%s:%s", config.getMqttServer2(), config.getMqttPort2());
                connectOptions.setServerURIs(new String[] {url1, url2});
            }
            else {
                connectOptions.setServerURIs(new String[] {url1});
            }
            connectOptions.setUserName(config.getMqttUsername());
            if (StringUtils.isNotBlank(config.getMqttPassword())){
                connectOptions.setPassword(config.getMqttPassword().toCharArray());
            }
            // With a clean session the broker keeps no subscriptions between connections, which is
            // why connectComplete subscribes again after every reconnect.
            connectOptions.setCleanSession(true);
            connectOptions.setAutomaticReconnect(true);

            // If the TLS factory cannot be built, the error is logged and the connect goes ahead
            // without the custom factory.
            try {
                SSLSocketFactory socketFactory = getSocketFactory();
                connectOptions.setSocketFactory(socketFactory);
            } catch (Exception e) {
                logger.error("Could not init SSL Factory", e);
            }

            clientIds.add(client.getClientId());
            client.setCallback(new MqttCallbackHandler());
            // connect blocks until the broker answers, so the LED is switched on only after it
            // returned without an exception.
            client.connect(connectOptions);
            ledService.setMqttLed(true);
        } catch (MqttException e) {
            logger.error("Fehler beim Initialisieren des Mqtt-Clients", e);
            ledService.setMqttLed(false);
            Throwable cause = e.getCause();
            String localizedMessage = e.getLocalizedMessage();
            // An unknown host gets a readable message; other failures keep the exception's own
            // message.
            if (cause instanceof UnknownHostException) {
                localizedMessage = "Keine Verbindung mit dem Host " + cause.getLocalizedMessage();
            }
            mqttErrorMsg = localizedMessage;
            configurationService.updateAppSetupWizardMqtt(false,"Fehler beim Initialisieren des Mqtt-Clients. "+e.getLocalizedMessage());
        }
    }

    /**
     * Connects the fallback client to its single server with the same credentials and TLS setup as
     * the primary. It is skipped when MQTT is inactive or no fallback server is set, and connect
     * failures are only logged, leaving mqttErrorMsg and the LED untouched.
     */
    private void initFallback(String clientId){
        if (!config.isMqttActive()){
            logger.warn("MQTT nicht aktiv. Fallback client not connected");
            return;
        }
        if (StringUtils.isEmpty(config.getMqttFallbackServer())){
            logger.warn("Fallback Server not configured. Fallback client not connected");
            return;
        }
        try {
            String url = String.format("%s:%s", config.getMqttFallbackServer(), config.getMqttFallbackPort());
            clientFallback = new MqttClient(url, clientId, new MqttDefaultFilePersistence("mqtt"));
            MqttConnectOptions connectOptions = new MqttConnectOptions();
            connectOptions.setServerURIs(new String[] {url});
            connectOptions.setUserName(config.getMqttUsername());
            if (StringUtils.isNotBlank(config.getMqttPassword())){
                connectOptions.setPassword(config.getMqttPassword().toCharArray());
            }
            connectOptions.setCleanSession(true);
            connectOptions.setAutomaticReconnect(true);

            try {
                SSLSocketFactory socketFactory = getSocketFactory();
                connectOptions.setSocketFactory(socketFactory);
            } catch (Exception e) {
                logger.error("Could not init SSL Factory for Fallback ", e);
            }

            clientFallback.setCallback(new MqttCallbackHandler());
            clientFallback.connect(connectOptions);

        } catch (MqttException e) {
            logger.error("Fallback fehler beim Initialisieren des Mqtt-Clients", e);
        }
    }

    /**
     * Builds the heartbeat from the current uptime, serialises it to JSON with Jackson and
     * publishes it through the string overload.
     */
    public void handleHeartbeat() throws IOEspaMqttException, JsonProcessingException {
        IOEspaMqttHeartbeat heartbeat = new IOEspaMqttHeartbeat(timeService.calculateUptime());
        String json = objectMapper.writeValueAsString(heartbeat);
        handleHeartbeat(json);
    }

    /**
     * Sends the heartbeat unencrypted as UTF-8 JSON on the primary client only. A missing config,
     * inactive MQTT or a disconnected client returns silently, while a missing client or a failed
     * publish throws IOEspaMqttException.
     */
    public void handleHeartbeat(String json) throws IOEspaMqttException {
        if(config == null){
            logger.warn("Config ist leer");
            return;
        }
        if (!config.isMqttActive()){
            logger.warn("MQTT ist nicht aktiv. Heartbeat wird nicht verschickt");
            return;
        }
        if (client == null){
            logger.error("Mqtt-Client nicht initialisiert");
            throw new IOEspaMqttException("MQTT-Client does not exist");
        }
        if (!client.isConnected()){
            logger.error("Mqtt-Client ist aktuell nicht verbunden!");
            return;
        }
        MqttMessage mqttMessage = new MqttMessage(json.getBytes(StandardCharsets.UTF_8));

        String baseTopic = config.getMqttBaseTopic();
        // Ensures exactly one separator before the suffix, e.g. both base topic "ioespa" and
        // "ioespa/" produce "ioespa/Heartbeat".
        if (!baseTopic.endsWith("/")){
            baseTopic += "/";
        }
        String topicName = String.format("%sHeartbeat", baseTopic);
        logger.trace("Heartbeat wird auf Topic {} gesendet", topicName);
        MqttTopic topic = client.getTopic(topicName);
        try {
            topic.publish(mqttMessage);
            logger.info("Heartbeat via MQTT versendet!");
        } catch (MqttException e) {
            logger.warn("Fehler beim Publish des Heartbeats", e);
            throw new IOEspaMqttException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Encrypts the message and publishes it on the primary client under the base topic plus the
     * subtopic's string form. Every failure, including encryption, is logged and not rethrown, so
     * callers get no signal whether anything was sent.
     */
    @SuppressFBWarnings("DM_DEFAULT_ENCODING")
    public void handleAlarm(String message, ESubTopic subTopic) {
        if (!config.isMqttActive()){
            logger.warn("MQTT ist nicht aktiv. Alarm wird nicht verschickt");
            return;
        }
        if (client == null){
            logger.error("Mqtt-Client nicht initialisiert");
            return;
        }
        logger.info("MQTT-Message:\n{}", message);
        String encrypted;
        try {
            encrypted = encryptionService.encrypt(message);
        } catch (Exception e) {
            logger.warn("Fehler beim Verschlüsseln der Nachricht, breche MQTT-Versand ab", e);
            return;
        }
        // getBytes without a charset uses the platform default encoding, which is what the
        // suppressed warning refers to.
        MqttMessage mqttMessage = new MqttMessage(encrypted.getBytes());

        String baseTopic = config.getMqttBaseTopic();
        if (!baseTopic.endsWith("/")){
            baseTopic += "/";
        }
        String topicName = String.format("%s%s",baseTopic, subTopic);
        logger.info("Nachricht wird auf Topic '{}' und Host '{}' mit Client-ID '{}' gesendet...", topicName, client.getCurrentServerURI(), client.getClientId());
        MqttTopic topic = client.getTopic(topicName);
        try {
            topic.publish(mqttMessage);
            logger.info("Alarm via MQTT versendet!");
        } catch (MqttException e) {
            logger.warn("Fehler beim Publish der MqttMessage", e);
        }
    }

    /**
     * Builds a TLS 1.2 socket factory whose only trust anchor is the CA certificate bundled as a
     * classpath resource; no key managers are given, so no client certificate is presented.
     */
    private SSLSocketFactory getSocketFactory() throws Exception {

        X509Certificate caCert = null;

        InputStream caCertStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("alamosrabbitmqca.cer");
        BufferedInputStream bis = new BufferedInputStream(caCertStream);


        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        // Reads certificates until the stream is exhausted; if the resource holds several, the
        // last one parsed is the one trusted.
        while (bis.available() > 0) {
            caCert = (X509Certificate) cf.generateCertificate(bis);
        }

        KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty keystore that then holds just that CA entry.
        caKs.load(null, null);
        caKs.setCertificateEntry("ca-certificate", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(caKs);

        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(null, tmf.getTrustManagers(), null);

        return context.getSocketFactory();
    }

    /**
     * Each client gets its own instance; each instance handles its own client's events, but
     * connectComplete subscribes both clients.
     */
    private final class MqttCallbackHandler implements MqttCallbackExtended {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            logger.trace("connectComplete reconnect={},  serverURI={}", reconnect, serverURI);
            if (StringUtils.isBlank(config.getMqttBaseTopic())
                    || !EAppName.IOPrint.equals(appInfoService.getAppName())) {
                isSubscriber = false;
                return;
            }

            if (isConnected()) {
                try {
                    client.subscribe(config.getMqttBaseTopic());
                    isSubscriber = true;
                    logger.info("Successfully subscribed to topic {}", config.getMqttBaseTopic());
                } catch (Exception e) {
                    isSubscriber = false;
                    logger.error("MQTT error ", e);
                }
            } else {
                isSubscriber = false;
                logger.info("Mqtt connection not subscribed to topic {}", config.getMqttBaseTopic());
            }
            if (isFallbackConnected()) {
                try {
                    clientFallback.subscribe(config.getMqttBaseTopic());
                    logger.info("Fallback successfully subscribed to topic {}", config.getMqttBaseTopic());
                } catch (MqttException e) {
                    logger.error("Fallback MQTT error ", e);
                }
            }
        }

        /**
         * Only traced; reconnection is left to the automatic reconnect set in the connect options.
         */
        @Override
        public void connectionLost(Throwable cause) {
            logger.trace("connectionLost", cause);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            logger.info("messageArrived topic={}, messageId={}, messageHash={}", topic, message.getId(), message.hashCode());
            String payloadText = new String(message.getPayload(), StandardCharsets.UTF_8);
            logger.trace("messageArrived topic={}, messageId={}, message={}", topic, message.getId(), payloadText);

            if (getMessageType(message.getPayload()) == EMessageType.UPDATE) {
                update(message);
                return;
            }

            String alarmId = getAlarmId(message.getPayload());
            if (alarmId == null) {
                logger.info("Arrived message {} has no alarmId or was broken", message.getId());
                return;
            }

            logger.info("New message with alarmId {} arrived", alarmId);

            // Alarm handling can sleep for minutes while waiting on printer status, so it runs on
            // its own thread to keep the client's callback thread free for further messages.
            new Thread(() -> alarm(message, alarmId)).start();
        }

        /**
         * Synchronized on the handler instance, so updates for one client are processed one at a
         * time. A non-null UpdatingResponse is published encrypted on the IOPrintUpdating
         * subtopic; unparseable payloads and blank request ids are skipped.
         */
        private synchronized void update(MqttMessage message) {
            try {
                JsonNode jsonNode = objectMapper.readTree(message.getPayload());
                IOPrintUpdate ioPrintUpdate = objectMapper.convertValue(jsonNode, IOPrintUpdate.class);
                logger.debug("UPDATE message {}", ioPrintUpdate.toString());
                if (StringUtils.isBlank(ioPrintUpdate.getUpdatingRequestID())) {
                    logger.info("Arrived (UPDATE) message {} has no updatingRequestID or was broken", message.getId());
                    return;
                }
                logger.info("New updating message with ioPrintUpdate {} and {} code arrived", ioPrintUpdate.getUpdatingRequestID(), ioPrintUpdate.getCode());
                UpdatingResponse response = updatingService.updateIoPrint(ioPrintUpdate);
                if (response != null) {
                    handleAlarm(objectMapper.valueToTree(response).toString(), ESubTopic.IOPrintUpdating);
                }
            } catch (IOException e) {
                logger.debug("Error of parse updating message {}. It will be skipped.", message.getId());
            }
        }

        /**
         * Runs the alarm through AlarmService and publishes the result on IOPrintResponse. When
         * printer job info is present and the updater says it should be refreshed, the thread
         * sleeps WAITING_TIME minutes, fetches job status again and publishes that second response
         * on the same subtopic.
         */
        private void alarm(MqttMessage message, String alarmId) {
            logger.info("Message {} processing has started in {} ... ", alarmId, Thread.currentThread().getName());
            IOPrintInfo ioPrintResponse = getAlarmService().alarm(message.getId(), alarmId, message.getPayload());

            // A null result from AlarmService marks a message that was already handled, so nothing
            // is published for it.
            if (ioPrintResponse == null) {
                logger.trace("Message {} Skipped as duplicated", message.getId());
                return;
            }

            Map<String, JobInfo> printersJobInfo = ioPrintResponse.getPrintersJobInfo();

            handleAlarm(objectMapper.valueToTree(ioPrintResponse).toString(), ESubTopic.IOPrintResponse);
            if (printersJobInfo != null) {
                UpdaterPrinterStatusResponse updaterPrinterStatusResponse = getUpdaterPrinterStatusResponse();

                if (updaterPrinterStatusResponse.shouldBeUpdated(printersJobInfo)) {
                    try {
                        logger.info("The alarm has pending print jobs. Attempting to update printer job status after {} minutes.", UpdaterPrinterStatusResponse.WAITING_TIME);
                        TimeUnit.MINUTES.sleep(UpdaterPrinterStatusResponse.WAITING_TIME);
                        IOPrintResponse response = updaterPrinterStatusResponse.updateJobStatus(ioPrintResponse.getId(),
                                                                                                printersJobInfo,
                                                                                                ioPrintResponse.isSaved());
                        logger.info("Printing statuses for job {} updated successfully.", ioPrintResponse.getId());
                        handleAlarm(objectMapper.valueToTree(response).toString(), ESubTopic.IOPrintResponse);
                    } catch (InterruptedException e) {
                        logger.warn("error of get alarm printing info", e);
                    }
                }
            }

            logger.info("Message {} processing has ended in {} ... ", alarmId, Thread.currentThread().getName());
        }

        /**
         * Returns ALARM when the payload is not JSON or has no "type" field; for example
         * {"type":"UPDATE"} yields UPDATE and {"id":"42"} yields ALARM.
         */
        private EMessageType getMessageType(byte[] payload) {
            try {
                JsonNode jsonNode = objectMapper.readTree(payload);
                if (jsonNode.has("type")) {
                    // valueOf throws IllegalArgumentException for an unknown type; it is caught
                    // below, so such a message is treated as an alarm.
                    return EMessageType.valueOf(jsonNode.get("type").asText());
                }
                return EMessageType.ALARM;

            } catch (IOException | IllegalArgumentException e) {
                logger.debug("Error of get message type. Use default type = ALARM", e);
                return EMessageType.ALARM;
            }
        }

        /**
         * Reads the payload as an AlarmPrintEncryptedRequest and returns its id, and a null result
         * makes messageArrived drop the message. On a parse error it returns null and, while the
         * setup wizard is unfinished, marks its printing-alarm step failed.
         */
        private String getAlarmId(byte[] payload) {
            try {
                JsonNode jsonNode = objectMapper.readTree(payload);
                AlarmPrintEncryptedRequest encryptedRequest = objectMapper.convertValue(jsonNode, AlarmPrintEncryptedRequest.class);
                return encryptedRequest.getId();

            } catch (IOException e) {
                logger.error("Alarm parsing id error", e);
                if (!configurationService.loadAppSetupWizard().isFinish()) {
                    configurationService.updateAppSetupWizardFe2PrintingAlarm("Alarm parsing id error", EWizardResponseStatus.Fail, EWizardResponseStatus.Fail);
                }
                return null;
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            logger.trace("deliveryComplete");
        }
    }
}
