/*
 * Wizard response outcome: Unknown, Ok or Fail.
 */
package de.jaldavo.ioespa.data.config;

public enum EWizardResponseStatus {
	Unknown, Ok, Fail;
}
