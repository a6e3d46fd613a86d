/*
 * Sends alarms and heartbeats to an HTTP server. The host comes from the HTTP alarm configuration
 * and the path contains this installation's id. Alarms are encrypted and posted with an alarm id
 * header, and any failure, including a non-2xx reply, hands the unencrypted JSON to MQTT instead.
 * Heartbeats are HEAD requests with a random id, and every failure is wrapped in FE2HttpException
 * so the caller picks the fallback. The host is read again on each call, so a host change in the
 * configuration needs no new client.
 */
package de.jaldavo.ioespa.services;

import de.jaldavo.ioespa.data.config.HttpAlarmConfig;
import de.jaldavo.ioespa.data.config.IOEspaConfig;
import de.jaldavo.ioespa.data.config.IOEspaConfigHolder;
import de.jaldavo.ioespa.helper.exceptions.FE2HttpException;
import de.jaldavo.ioespa.services.config.HttpAlarmConfigService;
import de.jaldavo.ioespa.services.encryption.EncryptionService;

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
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class HttpAlarmService {

    /**
     * Media type of the POST body, passed to RequestBody.create together with the encrypted text.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final HttpAlarmConfigService configService;

    private final MqttService mqttService;

    private final EncryptionService encryptionService;

    private final OkHttpClient client;

    /**
     * Taken from the holder once in the constructor. The id and the authorization are read from
     * this object on every request.
     */
    private final IOEspaConfig ioEspaConfig;

    public HttpAlarmService(final HttpAlarmConfigService configService, final IOEspaConfigHolder configHolder,
            final MqttService mqttService, final EncryptionService encryptionService) {
        this.configService = configService;
        this.mqttService = mqttService;
        this.encryptionService = encryptionService;
        this.ioEspaConfig = configHolder.getIoEspaConfig();
        
        // Connecting may take up to 30 seconds, and reading and writing up to 10 seconds each.
        // retryOnConnectionFailure lets OkHttp retry some connection problems without reporting
        // them.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true);

        // Certificates and host names are checked by OkHttp's defaults.
        this.client = builder.build();
    }

    /**
     * HTTP counts as active only for a non-blank host. A null, empty or whitespace-only host sends
     * everything over MQTT.
     */
    public boolean isActive() {
        return StringUtils.isNotBlank(configService.getHttpAlarmConfig().getHost());
    }

    public void handleAlarm(final String message, final long id) {
        logger.info("Verschicke Alarm via HTTP...");

        final HttpAlarmConfig config = configService.getHttpAlarmConfig();

        final String host = config.getHost();

        // The host is used exactly as configured, so it has to carry the scheme. A host that ends
        // in a slash produces a double slash before rest.
        final String url = String.format(
                "%s/rest/external/ioespa/%s/alarm",
                host, ioEspaConfig.getId());

        Response response = null;
        try {
            logger.debug("> {}", message);
            final String encrypted = encryptionService.encrypt(message);
            logger.debug("> {}", encrypted);
            final Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", ioEspaConfig.getAuthorization())
                .addHeader("X-Alarm-ID", String.valueOf(id))
                .post(RequestBody.create(encrypted, JSON))
                .build();

            final Call call = client.newCall(request);
            // execute blocks the calling thread until a reply arrives or a timeout is hit.
            response = call.execute();
            // A non-2xx status is turned into an exception, so the catch below takes the same MQTT
            // fallback as a network error.
            if (!response.isSuccessful()) {
                logger.warn("Fehler beim Versand des Alarms via HTTP POST an {} ({}:{})", url, response.code(),
                    response.message());
                throw new FE2HttpException(
                    String.format("Fehler beim Versand des Alarms via HTTP POST: %s", response.message()));
            }

            logger.debug("Alarm erfolgreich via HTTP POST versendet");
        } catch (Exception e) {
            // recover gets the original JSON, not the encrypted text, so MQTT receives the plain
            // payload.
            recover(e, message);
        } finally {
            // response is still null when execute itself threw. Otherwise closing it releases the
            // connection.
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Logs the cause only at trace level and forwards the message to MQTT. An exception thrown by
     * MQTT propagates to the caller of handleAlarm.
     */
    public void recover(final Exception e, final String message) {
        logger.warn("Fehler beim Versand des Alarms via HTTP, verwende MQTT");
        logger.trace(e.getLocalizedMessage(), e);

        // Failover: Verwende MQTT
        mqttService.handleAlarm(message);
    }

    public void handleHeartbeat() throws FE2HttpException {
        final HttpAlarmConfig config = configService.getHttpAlarmConfig();

        final String host = config.getHost();

        final String url = String.format(
                "%s/rest/external/ioespa/%s/heartbeat",
                host, ioEspaConfig.getId());

        Response response = null;
        try {
            // HEAD carries no body. The heartbeat id is made of 32 random letters and digits, an
            // underscore and the next value of the shared heartbeat counter.
            final Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", ioEspaConfig.getAuthorization())
                .addHeader("X-Heartbeat-ID", RandomStringUtils.random(32, true, true).concat("_").concat(Long.toString(AlarmCounter.HEARTBEAT.incrementAndGet())))
                .head()
                .build();

            final Call call = client.newCall(request);
            response = call.execute();
            if (!response.isSuccessful()) {
                logger.warn("Fehler beim Versand des Lebenszeichens via HTTP POST an ({}:{}, {})", url, response.code(),
                    response.message());
                // Thrown only to reach the catch below, which rewraps it with the same message.
                throw new RuntimeException(String.format("Fehler beim Versand des Lebenszeichens via HTTP POST: %s", response.message()));
            }
            logger.debug("Lebenszeichen erfolgreich via HTTP POST versendet ({}: {})", response.code(), response.message());
        } catch (Exception e) {
            // Every failure, including the status error above, reaches the caller as
            // FE2HttpException. AlarmService answers that with an MQTT heartbeat.
            throw new FE2HttpException(e.getLocalizedMessage(), e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

}
