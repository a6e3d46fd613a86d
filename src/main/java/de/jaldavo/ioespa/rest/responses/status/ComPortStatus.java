/*
 * Mutable status record for one serial port, with Lombok-generated getters and setters.
 */
package de.jaldavo.ioespa.rest.responses.status;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ComPortStatus {

	private String name;
	private boolean espa;
	private boolean connected;
	/**
	 * Starts as an empty list, so it is non-null unless the setter assigns null.
	 */
	private List<String> lastAlarms = new ArrayList<>();
}
