/*
 * Holds the bridge's settings for two MQTT brokers with their credentials and base topic, key and
 * identity strings, an NTP server, and on/off flags. The fields are set one at a time through
 * setters and read back through matching getters. toProperties hands the whole object to
 * ConfigurationPropertyMapper to produce the Properties form, so whatever that mapper reads from
 * the getters decides what gets written out.
 */
package de.jaldavo.ioespa.data.config;

import de.jaldavo.ioespa.helper.mapper.ConfigurationPropertyMapper;

import java.util.Properties;

public class IOEspaConfig implements ConfigFile {
	private String mqttServer1;
	/**
	 * Unlike mqttPort2, this port has no explicit initializer, so it stays 0 until setMqttPort1 is
	 * called.
	 */
	private int mqttPort1;
	private String mqttServer2;
	/**
	 * Starts at -1 rather than the int default of 0, so an unset second port can be told apart
	 * from an explicit port 0.
	 */
	private int mqttPort2 = -1;
	private String mqttUsername;
	private String mqttPassword;
	private String mqttBaseTopic;
	private boolean sentryIO;
	/**
	 * MQTT counts as active unless setMqttActive(false) is called; StatusController reads this
	 * flag for its status.
	 */
	private boolean mqttActive = true;

	// security
	private String publicKeyReceiver;
	private String authorization;
	private String id;
	private String privateKey;
	private String publicKey;

	// time
	private String ntp;

	@Override
	public Properties toProperties() {
		// The conversion is left entirely to ConfigurationPropertyMapper, so changes to the
		// property names or format belong there and not here.
		return ConfigurationPropertyMapper.map(this);
	}

	public void setMqttServer1(final String mqttServer1) {
		this.mqttServer1 = mqttServer1;
	}

	public void setMqttPort1(final int mqttPort1) {
		this.mqttPort1 = mqttPort1;
	}

	public void setMqttServer2(final String mqttServer2) {
		this.mqttServer2 = mqttServer2;
	}

	public void setMqttPort2(final int mqttPort2) {
		this.mqttPort2 = mqttPort2;
	}

	public void setMqttUsername(final String mqttUsername) {
		this.mqttUsername = mqttUsername;
	}

	public void setMqttPassword(final String mqttPassword) {
		this.mqttPassword = mqttPassword;
	}

	public void setMqttBaseTopic(final String mqttBaseTopic) {
		this.mqttBaseTopic = mqttBaseTopic;
	}

	public void setSentryIO(final boolean sentryIO) {
		this.sentryIO = sentryIO;
	}

	public void setMqttActive(final boolean mqttActive) {
		this.mqttActive = mqttActive;
	}

	public void setPublicKeyReceiver(final String publicKeyReceiver) {
		this.publicKeyReceiver = publicKeyReceiver;
	}

	public void setAuthorization(final String authorization) {
		this.authorization = authorization;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public void setPrivateKey(final String privateKey) {
		this.privateKey = privateKey;
	}

	public void setPublicKey(final String publicKey) {
		this.publicKey = publicKey;
	}

	public void setNtp(final String ntp) {
		this.ntp = ntp;
	}

	public String getMqttServer1() {
		return mqttServer1;
	}

	public int getMqttPort1() {
		return mqttPort1;
	}

	public String getMqttServer2() {
		return mqttServer2;
	}

	public int getMqttPort2() {
		return mqttPort2;
	}

	public String getMqttUsername() {
		return mqttUsername;
	}

	public String getMqttPassword() {
		return mqttPassword;
	}

	public String getMqttBaseTopic() {
		return mqttBaseTopic;
	}

	public boolean isSentryIO() {
		return sentryIO;
	}

	public boolean isMqttActive() {
		return mqttActive;
	}

	public String getPublicKeyReceiver() {
		return publicKeyReceiver;
	}

	public String getAuthorization() {
		return authorization;
	}

	public String getId() {
		return id;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getNtp() {
		return ntp;
	}
}
