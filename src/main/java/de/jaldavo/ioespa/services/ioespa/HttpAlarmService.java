/*
 * Sends alarms and heartbeats to an HTTP endpoint. The URL is built from the configured host plus
 * the MQTT config id, and the MQTT authorisation value is sent as a header. Alarms are encrypted
 * through EncryptionService and POSTed, and any failure hands the plaintext message to MQTT
 * through recover. Heartbeats are HEAD requests, and their failures are rethrown as
 * FE2HttpException. The HTTP config is re-read on every call, while the MQTT config is captured
 * once in the constructor.
 */
package de.jaldavo.ioespa.services.ioespa;

import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.HttpAlarmConfig;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.data.mqtt.ESubTopic;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.helper.exceptions.FE2HttpException;
import de.jaldavo.ioespa.helper.exceptions.GenericException;
import de.jaldavo.ioespa.services.MqttService;
import de.jaldavo.ioespa.services.config.HttpAlarmConfigService;
import de.jaldavo.ioespa.services.encryption.EncryptionService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.stereotype.Service;

@Service
@SuppressFBWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
public class HttpAlarmService {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client with these timeouts serves every alarm and heartbeat request.
     */
    public static final int CONNECT_TIMEOUT_IN_S = 30;
    public static final int READ_WRITE_TIMEOUT_IN_S = 10;
    /**
     * Number of random alphanumeric characters at the start of each X-Heartbeat-ID.
     */
    public static final int HEARTBEAT_ID_LENGTH = 32;
    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final HttpAlarmConfigService configService;
    private final MqttService mqttService;
    private final EncryptionService encryptionService;
    private final OkHttpClient client;

    private final MqttConfig mqttConfig;

    @SuppressFBWarnings("REC_CATCH_EXCEPTION")
    public HttpAlarmService(HttpAlarmConfigService configService, ConfigHolder configHolder,
                            MqttService mqttService, EncryptionService encryptionService) {
        this.configService = configService;
        this.mqttService = mqttService;
        this.encryptionService = encryptionService;
        this.mqttConfig = configHolder.getMqttConfig();
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(CONNECT_TIMEOUT_IN_S, TimeUnit.SECONDS)
                .readTimeout(READ_WRITE_TIMEOUT_IN_S, TimeUnit.SECONDS).
                        writeTimeout(READ_WRITE_TIMEOUT_IN_S, TimeUnit.SECONDS).retryOnConnectionFailure(true);

        client = builder.build();
    }

    public String getEndpoint() {
        return this.configService.getHttpAlarmConfig().getHost();
    }

    public boolean isActive() {
        // False for a null, empty or whitespace-only host. AlarmService uses this to choose
        // between HTTP and MQTT.
        return StringUtils.isNotBlank(this.configService.getHttpAlarmConfig().getHost());
    }

    public void handleAlarm(String message, long id) {
        HttpAlarmConfig config = this.configService.getHttpAlarmConfig();
        String host = config.getHost();

        String url = String.format("%s/rest/external/ioespa/%s/alarm", host, this.mqttConfig.getId());
        logger.info("Verschicke Alarm via HTTP an {}...", url);
        Response response = null;
        try {
            logger.debug("> {}", message);
            String encrypted = this.encryptionService.encrypt(message);

            logger.debug("> {}", encrypted);

            Request request = new Request.Builder().url(url)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", this.mqttConfig.getAuthorization())
                    .addHeader("X-Alarm-ID", String.valueOf(id))
                    .post(RequestBody.create(encrypted, JSON))
                    .build();

            Call call = client.newCall(request);
            response = call.execute();
            // isSuccessful means a 2xx status. Throwing here sends non-2xx responses through the
            // same MQTT fallback as network errors.
            if (!response.isSuccessful()) {
                logger.warn("Fehler beim Versand des Alarms via HTTP POST an {} ({}:{})", url, response.code(),
                        response.message());
                throw new FE2HttpException(String.format("Fehler beim Versand des Alarms via HTTP POST: %s",
                        response.message()));
            }
            logger.debug("Alarm erfolgreich via HTTP POST versendet");
        } catch (Exception e) {
            // recover receives the original plaintext message, not the encrypted body.
            this.recover(e, message);
        } finally {
            // Closing releases the connection back to the client. The response stays null when
            // execute or an earlier step threw.
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Logs the failure and hands the message to MQTT on the Alarm topic. Exceptions from the MQTT
     * service are not caught here.
     */
    public void recover(Exception e, String message) {
        logger.warn("Fehler beim Versand des Alarms via HTTP, verwende MQTT");
        logger.debug(e.getLocalizedMessage(), e);
        this.mqttService.handleAlarm(message, ESubTopic.Alarm);
    }


    /**
     * Every failure is wrapped in FE2HttpException, including the GenericException thrown for a
     * non-2xx status inside the try.
     */
    public void handleHeartbeat() throws FE2HttpException {
        HttpAlarmConfig config = this.configService.getHttpAlarmConfig();
        String host = config.getHost();

        String url = String.format("%s/rest/external/ioespa/%s/heartbeat", host, mqttConfig.getId());
        Response response = null;
        try {
            Request request = new Request.Builder().url(url)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", this.mqttConfig.getAuthorization())
                    .addHeader("X-Heartbeat-ID",
                            RandomStringUtils.random(HEARTBEAT_ID_LENGTH, true, true)
                                    .concat("_")
                                    .concat(Long.toString(AlarmCounter.getHeartbeat().incrementAndGet())))
                    .head()
                    .build();

            Call call = client.newCall(request);
            response = call.execute();
            if (!response.isSuccessful()) {
                logger.warn("Fehler beim Versand des Lebenszeichens via HTTP POST an ({}:{}, {})", url,
                        response.code(),
                        response.message());
                throw new GenericException(String.format("Fehler beim Versand des Lebenszeichens via HTTP POST: %s",
                        response.message()));
            }
            logger.debug("Lebenszeichen erfolgreich via HTTP POST versendet ({}: {})", response.code(),
                    response.message());
        } catch (Exception e) {
            throw new FE2HttpException(e.getLocalizedMessage(), e);
        } finally {
            if (response != null) {
                response.close();
            }
        }

    }
}
