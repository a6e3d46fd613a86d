package de.jaldavo.ioespa.data.mqtt;

/**
 * Subtopics below the MQTT base topic; the name is the topic suffix.
 */
public enum ESubTopic {
	/**
	 * The constant names are the topic suffixes, so renaming a constant changes its topic.
	 */
	Alarm,
	IOPrintResponse,
	IOPrintUpdating,
	FE2TestPrintRequest
}
