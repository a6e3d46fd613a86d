/*
 * Turns a signed, encrypted alarm payload into a printed PDF and a status report. alarm first
 * skips any alarm id already seen within the past hour. decryptAlarm then parses the JSON
 * envelope, verifies its signature against the receiver key (or an optional second key), recovers
 * the password and decrypts the inner print job. The PDF is Base64-decoded, the alarm timestamp is
 * checked against a fifteen-minute window, the file is saved, a webhook may be fired on a
 * background pool, and the job is passed to the printer service. While the setup wizard is
 * unfinished, each outcome is also reported to the configuration service.
 */
package de.jaldavo.ioespa.services.ioprint;

import com.alamos.security.EncryptionController;
import com.alamos.security.exceptions.SignatureException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import de.jaldavo.firemergency.ioprint.requests.AlarmPrintDecrypted;
import de.jaldavo.firemergency.ioprint.requests.AlarmPrintDecryptedRequest;
import de.jaldavo.firemergency.ioprint.requests.AlarmPrintEncryptedRequest;
import de.jaldavo.firemergency.ioprint.responses.EIOPrintResponseStatus;
import de.jaldavo.firemergency.ioprint.responses.EPrinterResponse;
import de.jaldavo.firemergency.security.SymmetricEncryptionResult;
import de.jaldavo.ioespa.data.config.AppConfig;
import de.jaldavo.ioespa.data.config.ConfigHolder;
import de.jaldavo.ioespa.data.config.EWizardResponseStatus;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.data.config.SetupWizardConfig;
import de.jaldavo.ioespa.data.printing.FileSavedInfo;
import de.jaldavo.ioespa.data.printing.IOPrintInfo;
import de.jaldavo.ioespa.data.printing.JobInfo;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.services.FileService;
import de.jaldavo.ioespa.services.config.ConfigurationService;
import de.jaldavo.ioespa.services.config.IAppConfigChangedListener;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("print")
public class AlarmService implements IAppConfigChangedListener {



	private final Logger logger  = LoggerHelper.getLogger(getClass());

	/**
	 * Maximum age in minutes, from the alarm's own timestamp to now, for an alarm to be printed;
	 * older alarms end with OLD_ALARM.
	 */
	public static final int LIVE_ALARM_PERIOD = 15; //15 Minuten

	private final ObjectMapper objectMapper;
	/**
	 * Parses the envelope timestamp; the 'x' field takes a numeric offset such as +01 or +0130, so
	 * a timestamp without an offset fails and the alarm ends with PARSE_ERROR.
	 */
	private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss x");

	/**
	 * Runs webhook tasks so alarm() does not wait for the HTTP call; the returned futures are only
	 * logged, never awaited.
	 */
	private final ExecutorService executorService = Executors.newCachedThreadPool();

	private final OkHttpClient client;
	
	private final PrinterService printerService;

	private final FileService fileService;
	
	private final MqttConfig config;
	
	/**
	 * Not final because appConfigChanged replaces it, so alarm and decryptAlarm read the latest
	 * webhook, retention and second-key settings.
	 */
	private AppConfig appConfig;
	
	private final ConfigurationService configurationService;
	
	public AlarmService(final PrinterService printerService,
						final FileService fileService,
						final ConfigHolder configHolder,
						final ConfigurationService configurationService)
	{
		this.printerService = printerService;
		this.fileService = fileService;
		// The MQTT config, which holds the primary receiver key, is read once here, while
		// appConfig is later refreshed by change events.
		this.config = configHolder.getMqttConfig();
		this.appConfig = configHolder.getAppConfig();

		this.configurationService = configurationService;

		objectMapper = new ObjectMapper();
		// Envelope and decrypted JSON may carry fields the request classes lack; without this,
		// convertValue would throw and the alarm would fail.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		// These timeouts and retries apply to the webhook calls made through this client.
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.readTimeout(10, TimeUnit.SECONDS)
				.writeTimeout(10, TimeUnit.SECONDS)
				.retryOnConnectionFailure(true);

		client = builder.build();
		// Registration comes last, after appConfig is set, because a change event overwrites that
		// field.
		this.configurationService.registerForConfigChangedEvents(this);
	}

	/**
	 * Static, so it is shared by every instance. It maps an alarm id to the payload hash, and each
	 * entry expires one hour after its most recent write.
	 */
	private static final Cache<String, Integer> ALARM_CACHE =  Caffeine.newBuilder()
			.expireAfterWrite(1, TimeUnit.HOURS)
			.build();

	/**
	 * Synchronized so the lookup and the put act as one step. The hash is only logged, so a
	 * repeated id is skipped even when its content differs.
	 */
	private synchronized boolean isDuplicate(final byte[] payload, final String alarmId) {
		// The cache takes no null key; a message without id is never a duplicate.
		if (alarmId == null) {
			return false;
		}
		final Integer previousHash = ALARM_CACHE.getIfPresent(alarmId);
		final int hashCode = Arrays.hashCode(payload);

		// The put comes before the check, so every arrival of an id restarts its one-hour expiry.
		ALARM_CACHE.put(alarmId,hashCode);

		if(previousHash != null) {
			logger.info("message with id {} is duplicate and will be skipped. Messages HashCodes is equal {}", alarmId, (hashCode == previousHash));
			return true;
		}

		return false;
	}


	/**
	 * Returns null for a duplicate; otherwise an IOPrintInfo whose status names the stage that
	 * failed. Decryption, PDF and timestamp failures return at once. Print and age failures fall
	 * through to the final return with status NO_PRINTERS or OLD_ALARM.
	 */
	@SuppressFBWarnings("REC_CATCH_EXCEPTION")
	public IOPrintInfo alarm(int id, String alarmId, byte[] payload) {
		if(isDuplicate(payload, alarmId)) {
			logger.trace("Message with alarmId {} Skipped as duplicated", alarmId);
			return null;
		}

		logger.info("New message with alarmId {} is NOT a Duplicate", alarmId);
		SetupWizardConfig setupWizardConfig = configurationService.loadAppSetupWizard();

		// An unfinished setup wizard means this alarm is treated as the wizard's test print, and
		// every outcome below is written back to the wizard.
		boolean currentAlarmIsProbablyTestPage = setupWizardConfig.isFinish() ? false : true;

		if(currentAlarmIsProbablyTestPage) {
			configurationService.updateAppSetupWizardFe2PrintingAlarmReceived();

		}

		IOPrintInfo response = new IOPrintInfo();
		
		response.setStatus(EIOPrintResponseStatus.SUCCESSFUL);
		// Set before decryption so that early error responses still carry the incoming id; it is
		// replaced by the decrypted id once decryption succeeds.
		response.setId(alarmId);

		// Only reported; processing continues, because the id inside the envelope may still be
		// present.
		if(alarmId == null && currentAlarmIsProbablyTestPage) {
			configurationService.updateAppSetupWizardFe2PrintingAlarm("Alarm parsing id error", EWizardResponseStatus.Fail, EWizardResponseStatus.Fail);
		}

		AlarmPrintDecryptedRequest alarmPrintDecrypted;

		try {
			alarmPrintDecrypted = decryptAlarm(payload);

			response.setId(alarmPrintDecrypted.getId());

		} catch (IOException e) {
			response.setStatus(EIOPrintResponseStatus.PARSE_ERROR);
			logger.error("Alarm parsing error", e);
			if(currentAlarmIsProbablyTestPage) {
				configurationService.updateAppSetupWizardFe2PrintingAlarm("Alarm parsing error", EWizardResponseStatus.Fail, EWizardResponseStatus.Fail);
			}
			return response;
		} catch (SignatureException e) {
			response.setStatus(EIOPrintResponseStatus.PUBLIC_KEY_INCORRECT);
			logger.error("Alarm public kay error", e);
			if(currentAlarmIsProbablyTestPage) {
				configurationService.updateAppSetupWizardFe2PrintingAlarm("Alarm public kay error", EWizardResponseStatus.Fail, EWizardResponseStatus.Fail);
			}
			return response;
		} catch (java.security.SignatureException e) {
			response.setStatus(EIOPrintResponseStatus.SIGNATURE_INCORRECT);
			logger.error("Alarm signature error", e);
			if(currentAlarmIsProbablyTestPage) {
				configurationService.updateAppSetupWizardFe2PrintingAlarm("Alarm signature error", EWizardResponseStatus.Fail, EWizardResponseStatus.Fail);
			}
			return response;
		} catch (Exception e) {
			response.setStatus(EIOPrintResponseStatus.DECRYPTION_ERROR);
			if(currentAlarmIsProbablyTestPage) {
				configurationService.updateAppSetupWizardFe2PrintingAlarm("Alarm decryption error", EWizardResponseStatus.Fail, EWizardResponseStatus.Fail);
			}
			logger.error("Alarm decryption error", e);
			return response;
		}
		
		byte[] pdf;
		
		try {
			// The decoder throws IllegalArgumentException on invalid Base64, which becomes
			// PDF_DAMAGED.
			pdf = Base64.getDecoder().decode(alarmPrintDecrypted.getAlarmPrint().getPdf());
		} catch (Exception e) {
			response.setStatus(EIOPrintResponseStatus.PDF_DAMAGED);
			logger.error("Alarm pdf damaged error", e);
			if(currentAlarmIsProbablyTestPage) {
				configurationService.updateAppSetupWizardFe2PrintingAlarm("Alarm pdf damaged error", EWizardResponseStatus.Fail, EWizardResponseStatus.Fail);
			}
			return response;
		}

		ZonedDateTime alarmTime;
		
		try {
			// The timestamp comes from the outer envelope, which decryptAlarm copies unencrypted.
			alarmTime = ZonedDateTime.parse(alarmPrintDecrypted.getTimestamp(), formatter);
		} catch (Exception e) {
			response.setStatus(EIOPrintResponseStatus.PARSE_ERROR);
			logger.error("Alarm parse Timestamp error", e);
			if(currentAlarmIsProbablyTestPage) {
				configurationService.updateAppSetupWizardFe2PrintingAlarm("Alarm parse Timestamp error", EWizardResponseStatus.Fail, EWizardResponseStatus.Fail);
			}
			return response;
		}
		// MINUTES.between truncates, so an alarm 14 min 59 s old counts as 14 and is printed,
		// while one exactly 15 minutes old gets OLD_ALARM. A timestamp in the future gives a
		// negative value and is printed.
		if (ChronoUnit.MINUTES.between(alarmTime, ZonedDateTime.now()) < LIVE_ALARM_PERIOD) {

			Map<String, JobInfo> printersJobInfo;

			logger.info("External-ID: {}", alarmPrintDecrypted.getAlarmPrint().getExternalId());

			// The external id may be absent, so it is wrapped in an Optional. The retention count
			// from appConfig limits how many saved files are kept.
			FileSavedInfo fileSavedInfo = fileService.save(
					alarmPrintDecrypted.getId(),
					pdf,
					Optional.ofNullable(alarmPrintDecrypted.getAlarmPrint().getExternalId()),
					ZonedDateTime.now(),
					appConfig.getNumberSavedFiles()
			);

			response.setSaved(fileSavedInfo.isSaved());

			// A webhook fires only if one is configured globally and the alarm itself asks for it.
			if(appConfig.hasWebHook() && alarmPrintDecrypted.getAlarmPrint().isWithWebhook()) {
				logger.info("Triggering webhook for {}...", appConfig.getWebHook());
				Future<?> future =  executorService.submit(new WebHookTask(appConfig.getWebHook(), client));
				logger.info("Future: {}", future.hashCode());
			}

			try {
				// Prints from the saved file when saving worked; otherwise it prints from the
				// decoded bytes.
				if (fileSavedInfo.isSaved())
				{
					logger.info("Using saved PDF in config folder {} for printing...", fileSavedInfo.getFile().getAbsolutePath());
					printersJobInfo =  printerService.print(fileSavedInfo.getFile(), alarmPrintDecrypted.getAlarmPrint().getCopies());
				}
				else
				{
					logger.info("Using PDF in temp folder because saving did not work...");
					printersJobInfo =printerService.print(pdf, alarmPrintDecrypted.getAlarmPrint().getCopies());
				}
				response.setPrintersJobInfo(printersJobInfo);
				// print may return null; printersResponse then stays unset while printersJobInfo
				// is null.
				if(printersJobInfo != null) {
					Map<String, EPrinterResponse> printersResponse = new HashMap<>();

					printersJobInfo.forEach((k,v) -> printersResponse.put(k, v.getEPrinterResponse()));

					response.setPrintersResponse(printersResponse);
				}
				if(currentAlarmIsProbablyTestPage) {
					configurationService.updateAppSetupWizardFe2PrintingAlarm("", EWizardResponseStatus.Ok, EWizardResponseStatus.Ok);
				}
			} catch (Exception e) {
				// Any exception while printing maps to NO_PRINTERS. The PDF may already have been
				// saved at this point.
				response.setStatus(EIOPrintResponseStatus.NO_PRINTERS);
				if(currentAlarmIsProbablyTestPage) {
					configurationService.updateAppSetupWizardFe2PrintingAlarm("Alarm no printers error", EWizardResponseStatus.Ok, EWizardResponseStatus.Fail);
				}
				logger.error("Alarm no printers error", e);
			}
			
		} else {
			response.setStatus(EIOPrintResponseStatus.OLD_ALARM);
			if(currentAlarmIsProbablyTestPage) {
				configurationService.updateAppSetupWizardFe2PrintingAlarm(String.format("Alarm older then %d minutes", LIVE_ALARM_PERIOD), EWizardResponseStatus.Ok, EWizardResponseStatus.Fail);
			}
			logger.error("Alarm older then {} minutes", LIVE_ALARM_PERIOD);
		}

		logger.info("Alarm {} parsed and printed successfully", id);
		return response;
	}

	/**
	 * Parses the envelope, verifies the signature over the ciphertext, recovers the password
	 * either asymmetrically or symmetrically depending on the rsa flag, then decrypts the message
	 * and maps it to AlarmPrintDecrypted. Any parse or crypto failure propagates to alarm, which
	 * maps it to a status.
	 */
	private AlarmPrintDecryptedRequest decryptAlarm(byte[] payload) throws Exception {
		logger.trace("decryptAlarm (byte[] payload)");

		JsonNode jsonNode = objectMapper.readTree(payload);
		AlarmPrintEncryptedRequest encryptedRequest = objectMapper.convertValue(jsonNode, AlarmPrintEncryptedRequest.class);

		logger.debug("Payload parse successful");

		EncryptionController encryptionController = EncryptionController.getInstance();
		// The signature covers the encrypted message string, so it is checked before any
		// decryption work is done.
		boolean signatureMatches = encryptionController.verifySignature(encryptedRequest.getEncryptedMessage().getEncryptedMessage(),
				encryptedRequest.getSignature(),
				config.getPublicKeyReceiver());

		if(!signatureMatches) {
			logger.warn("Primary Signature does not match");

			// The second public key is tried only when the primary key fails and appConfig has
			// one; otherwise decryption stops with a SignatureException.
			if(!appConfig.hasSecondPublicKey()) {
				throw new java.security.SignatureException("Signature does not match");
			} else {
				logger.info("System has second public key. Verify public key...");
				signatureMatches = encryptionController.verifySignature(encryptedRequest.getEncryptedMessage().getEncryptedMessage(),
						encryptedRequest.getSignature(),
						appConfig.getSecondPublicKey());
				if(!signatureMatches) {
					logger.warn("Second Signature does not match");
					throw new java.security.SignatureException("No Signature does match");
				}
			}
		}

		logger.info("Signature matches");

		String password;

		// The rsa flag tells how the password is wrapped. It is either encrypted for this device's
		// private key, or sent as symmetric-result JSON that is decrypted using the public key
		// string as its password.
		if(encryptedRequest.isRsa()) {
			logger.info("Using asymmetric decryption for password");
			password = encryptionController.decryptAsymmetric(encryptionController.getPrivateKey(), encryptedRequest.getPassword());
		} else {
			logger.warn("Using symmetric decryption for password. Update FE2 and IOprint to get asymmetric description!");
			SymmetricEncryptionResult encryptedPass = objectMapper.convertValue(objectMapper.readTree(encryptedRequest.getPassword()), SymmetricEncryptionResult.class);
			logger.debug("Using {}....", encryptionController.getPublicKey());
			password = encryptionController.decryptSymmetric(encryptedPass, encryptionController.getPublicKey());
		}

		logger.info("Password decryption successful!");
				
		// The recovered password is the symmetric key for the actual alarm content.
		String decryptedJson = encryptionController.decryptSymmetric(encryptedRequest.getEncryptedMessage(), password);

		logger.info("Decryption successful");
		
		AlarmPrintDecryptedRequest decryptedRequest = new AlarmPrintDecryptedRequest();
		// Id and timestamp are taken from the unencrypted envelope; only the alarm print data
		// comes from the decrypted JSON.
		decryptedRequest.setId(encryptedRequest.getId());
		decryptedRequest.setTimestamp(encryptedRequest.getTimestamp());
		decryptedRequest.setAlarmPrint(objectMapper.convertValue(objectMapper.readTree(decryptedJson), AlarmPrintDecrypted.class));

		logger.trace("Alarm parsed and decrypted successfully");

		return decryptedRequest;
	}

	/**
	 * Called by ConfigurationService after registration in the constructor; the next alarm sees
	 * the new config.
	 */
	@Override
	public void appConfigChanged(AppConfig appConfig)
	{
		logger.info("AppConfig has been changed!");
		this.appConfig = appConfig;
	}
}
