/*
 * Fixed set of two application name constants, IOPrint and IOEspa.
 */
package de.jaldavo.ioespa.rest.responses.status;

public enum EAppName {
	IOPrint,
	IOEspa
}
