/*
 * Builds the option lists for a serial port settings form. Each option is an EspaModelElement with
 * a display name and a value, and it is marked selected when it matches the given EspaConfig. The
 * constructor builds every list once. After that, the object is read only through its getters.
 */
package de.jaldavo.ioespa.rest.responses.espa;

import de.jaldavo.ioespa.data.config.EspaConfig;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public class EspaModel {
    public static final int BAUD_300 = 300;
    public static final int BAUD_1200 = 1200;
    public static final int BAUD_2400 = 2400;
    public static final int BAUD_4800 = 4800;
    public static final int BAUD_9600 = 9600;
    public static final int DATABIT_5 = 5;
    public static final int DATABIT_6 = 6;
    public static final int DATABIT_7 = 7;
    public static final int DATABIT_8 = 8;
    private List<EspaModelElement> baudRates;
    private List<EspaModelElement> dataBits;
    private List<EspaModelElement> stopBits;
    private List<EspaModelElement> parities;
    private List<EspaModelElement> charsets;
    private EspaModelElement dtr;
    private EspaModelElement rts;

    /**
     * Every builder reads the config, so espaConfig must not be null.
     */
    public EspaModel(EspaConfig espaConfig) {
        this.baudRates = buildBaudRates(espaConfig);
        this.dataBits = buildDataBits(espaConfig);
        this.stopBits = buildStopBits(espaConfig);
        this.parities = buildParities(espaConfig);
        this.charsets = buildCharsets(espaConfig);
        this.dtr = buildDtr(espaConfig);
        this.rts = buildRts(espaConfig);
    }

    private EspaModelElement buildRts(final EspaConfig espaConfig) {
        final EspaModelElement element = new EspaModelElement("RTS", "rts");
        element.setSelected(espaConfig.isRts());
        return element;
    }

    private EspaModelElement buildDtr(final EspaConfig espaConfig) {
        final EspaModelElement element = new EspaModelElement("DTR", "dtr");
        element.setSelected(espaConfig.isDtr());
        return element;
    }

    /**
     * Selects the entry whose number equals the configured rate. For example, 9600 selects the
     * last of the five. A rate outside this list leaves no entry selected.
     */
    private List<EspaModelElement> buildBaudRates(final EspaConfig espaConfig) {
        final int[] rates = { BAUD_300, BAUD_1200, BAUD_2400, BAUD_4800, BAUD_9600 };
        return Arrays.stream(rates).mapToObj(rate -> {
            final EspaModelElement element = new EspaModelElement();
            element.setName(String.valueOf(rate));
            element.setValue(String.valueOf(rate));
            element.setSelected(espaConfig.getBaudRate() == rate);
            return element;
        }).collect(Collectors.toList());
    }

    /**
     * Works like buildBaudRates. A configured value of 8 selects the fourth entry, and a value
     * outside 5 to 8 selects none.
     */
    private List<EspaModelElement> buildDataBits(final EspaConfig espaConfig) {
        final int[] bitCounts = { DATABIT_5, DATABIT_6, DATABIT_7, DATABIT_8 };
        return Arrays.stream(bitCounts).mapToObj(bits -> {
            final EspaModelElement element = new EspaModelElement();
            element.setName(String.valueOf(bits));
            element.setValue(String.valueOf(bits));
            element.setSelected(espaConfig.getDatabits() == bits);
            return element;
        }).collect(Collectors.toList());
    }

    /**
     * Parity entries are listed in display order, not value order. Each value is a numeric code as
     * text.
     */
    private List<EspaModelElement> buildParities(final EspaConfig espaConfig) {
        final List<EspaModelElement> parities = new ArrayList<>();
        parities.add(new EspaModelElement("Gleich", "2"));
        parities.add(new EspaModelElement("Ungleich", "1"));
        parities.add(new EspaModelElement("Keine/Leer", "0"));
        parities.add(new EspaModelElement("Markiert", "3"));
        // peek marks the entry whose integer value equals the configured parity code. For example,
        // a parity of 0 selects "Keine/Leer".
        return parities.stream().peek(parity -> parity.setSelected(parity.getValueAsInt() == espaConfig.getParity())).collect(Collectors.toList());
    }

    /**
     * The display names are the usual stop-bit texts. Each stored value is whatever
     * EspaConfig.stringToStopBits gives for that text, so selection compares the configured stop
     * bits against that converted value.
     */
    private List<EspaModelElement> buildStopBits(final EspaConfig espaConfig) {
        final String[] stopBitTexts = { "1", "1.5", "2" };
        return Arrays.stream(stopBitTexts).map(bits -> {
            final EspaModelElement element = new EspaModelElement();
            element.setName(bits);
            final int val = EspaConfig.stringToStopBits(bits);
            element.setValue(String.valueOf(val));
            element.setSelected(espaConfig.getStopbits() == val);
            return element;
        }).collect(Collectors.toList());
    }

    /**
     * Lists every charset the JVM provides, in the sorted order of availableCharsets. The
     * comparison needs the configured charset name to be non-null and to match the canonical name
     * exactly.
     */
    private List<EspaModelElement> buildCharsets(final EspaConfig espaConfig) {
        final Set<String> charsets = Charset.availableCharsets().keySet();
        return charsets.stream().map(charset -> {
            final EspaModelElement element = new EspaModelElement();
            element.setName(charset);
            element.setValue(charset);
            element.setSelected(espaConfig.getCharset().equals(charset));
            return element;
        }).collect(Collectors.toList());
    }

}
