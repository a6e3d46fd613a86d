/*
 * Holds one row of filesystem usage split into six text columns, with the fifth parsed into an
 * integer percentage.
 */
package de.jaldavo.ioespa.services.ioprint;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@Slf4j
public class MemoryInfo{
	private String filesystem;
	private String size;
	private String used;
	private String avail;
	private int prozent;
	private String mounted;

	private static final int NUMBER_OF_FIELDS = 6;

	public MemoryInfo(final String[] split) {

		// Any other column count leaves every field at its default: null strings and 0 for
		// prozent.
		if (split.length != NUMBER_OF_FIELDS) {
			return;
		}

		try {
			int i = 0;
			this.filesystem = split[i++];
			this.size = split[i++];
			this.used = split[i++];
			this.avail = split[i++];
			// "%" is removed before parsing, so "42%" becomes 42. A non-numeric value throws; the
			// catch logs it and keeps the earlier columns, while prozent stays 0 and mounted stays
			// null.
			this.prozent = Integer.parseInt(split[i++].replaceAll("%", ""));
			this.mounted = split[i];
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
		}

	}

}
