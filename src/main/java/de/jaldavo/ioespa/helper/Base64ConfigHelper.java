/*
 * Turns a configuration string into an MQTT configuration. The string is Base64-decoded to UTF-8
 * JSON describing a SymmetricEncryptionResult. EncryptionController decrypts that with a fixed
 * password, and the decrypted JSON is parsed into IOEspaStringConfig. All decoding happens in the
 * constructor, so malformed input makes construction throw, and the getters only read the stored
 * result.
 */
package de.jaldavo.ioespa.helper;

import com.alamos.security.EncryptionController;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.jaldavo.firemergency.ioespa.config.IOEspaStringConfig;
import de.jaldavo.firemergency.security.SymmetricEncryptionResult;
import de.jaldavo.ioespa.data.config.MqttConfig;
import de.jaldavo.ioespa.helper.exceptions.GenericException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;

public class Base64ConfigHelper {

	/**
	 * Fixed password passed to decryptSymmetric for every configuration string.
	 */
	private static final String CONFIG_ENCRYPTION_PW = "CONFIG_ENCRYPTION_PASSWORD_PLACEHOLDER";


	private final ObjectMapper objectMapper = new ObjectMapper();


	private final IOEspaStringConfig mqttStringConfig;

	@SuppressFBWarnings("CT_CONSTRUCTOR_THROW")
	public Base64ConfigHelper(String base64config) throws Exception {
		// Applies to both readValue calls because they share this mapper: fields missing from the
		// target classes are skipped instead of failing.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// The basic Base64 decoder throws IllegalArgumentException on characters outside its
		// alphabet.
		String json = new String(Base64.getDecoder().decode(base64config), StandardCharsets.UTF_8);
		SymmetricEncryptionResult encryptedResult = objectMapper.readValue(json, SymmetricEncryptionResult.class);

		String resultJson = EncryptionController.getInstance().decryptSymmetric(encryptedResult, CONFIG_ENCRYPTION_PW);
		mqttStringConfig = toConfig(resultJson);

	}

	private IOEspaStringConfig toConfig(String json) throws JsonProcessingException, GenericException {
		// A null or blank decryption result is rejected here before Jackson parses it.
		if (StringUtils.isBlank(json)) {
			throw new GenericException("Base64-String darf nicht leer sein");
		}
		return objectMapper.readValue(json, IOEspaStringConfig.class);
	}

	public MqttConfig getMqttConfig() {
		// Builds a fresh MqttConfig on each call by copying every field individually; a field
		// added to IOEspaStringConfig must also be copied here to reach callers.
		MqttConfig mqttConfig = new MqttConfig();
		mqttConfig.setMqttServer1(mqttStringConfig.getMqttServer1());
		mqttConfig.setMqttPort1(mqttStringConfig.getMqttPort1());
		mqttConfig.setMqttServer2(mqttStringConfig.getMqttServer2());
		mqttConfig.setMqttPort2(mqttStringConfig.getMqttPort2());
		mqttConfig.setMqttFallbackServer(mqttStringConfig.getMqttFallbackServer());
		mqttConfig.setMqttFallbackPort(mqttStringConfig.getMqttFallbackPort());
		mqttConfig.setMqttUsername(mqttStringConfig.getMqttUsername());
		mqttConfig.setMqttPassword(mqttStringConfig.getMqttPassword());
		mqttConfig.setMqttBaseTopic(mqttStringConfig.getMqttBaseTopic());
		mqttConfig.setPublicKeyReceiver(mqttStringConfig.getPublicKeyReceiver());
		mqttConfig.setAuthorization(mqttStringConfig.getAuthorization());
		mqttConfig.setId(mqttStringConfig.getId());

		mqttConfig.setPublicKey(mqttStringConfig.getPublicKey());
		mqttConfig.setPrivateKey(mqttStringConfig.getPrivateKey());

		return mqttConfig;
	}

	public String getZipPassword() {
		// The zip password is read straight from the decrypted config and is not part of
		// MqttConfig.
		return mqttStringConfig.getZipPassword();
	}

}
