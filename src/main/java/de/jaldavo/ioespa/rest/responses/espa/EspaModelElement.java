package de.jaldavo.ioespa.rest.responses.espa;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One option of the ESPA form: shown name, submitted value and whether it is the current setting.
 */
@Getter
@Setter
@NoArgsConstructor
public class EspaModelElement {

    private String name;
    private String value;
    private boolean selected;

    /**
     * selected stays false until it is set for the current setting.
     */
    public EspaModelElement(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public int getValueAsInt() {
        // Parses on every call; a null or non-integer value throws NumberFormatException.
        return Integer.parseInt(value);
    }
}
