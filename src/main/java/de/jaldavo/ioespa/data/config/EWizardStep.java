/*
 * Ordered wizard stages, each carrying a step number from 1 to 12 that follows declaration order
 * and is read via getStep.
 */
package de.jaldavo.ioespa.data.config;

public enum EWizardStep {
	CHECK_PRINTERS(1),
	LOCAL_TEST_START(2),
	LOCAL_TEST_FINISHED(3),
	CONFIGURATION_START(4),
	CONFIGURATION_SAVED(5),
	NEED_RESTART(6),
	MQTT_CHECK(7),
	FE2_TEST_START(8),
	FE2_TEST_FINISHED(9),
	CHANGE_PASSWORD_START(10),
	CHANGE_PASSWORD_FINISHED(11),
	FINISHED(12);

	private int step;
	private EWizardStep(int step)
	{
		this.step = step;
	}
	
	public int getStep()
	{
		return this.step;
	}
}
