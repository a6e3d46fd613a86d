package de.jaldavo.ioespa.espa;

import de.jaldavo.ioespa.helper.SignedByteHelper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns ESPA bytes into readable log text, with control bytes written as their call-sign names.
 */
public final class EspaLogMessageCreator {
    private EspaLogMessageCreator() {
        // NOP
    }

    public static String createEspaLog(final List<Byte> scannedBytes) {
        return createEspaLog(scannedBytes, true);
    }

    /**
     * The byte after ETX is the BCC, so it is printed as a number like "[42]" instead of being
     * looked up as a character. With convertBytes false, a negative byte is cast to a char, which
     * gives a char from U+FF80 up, not an unsigned byte.
     */
    public static String createEspaLog(final List<Byte> scannedBytes, final boolean convertBytes) {
        boolean hasETX = false;
        final String[] parsedStrings = new String[scannedBytes.size()];
        for (int i = 0; i < scannedBytes.size(); i++) {
            final EEspaCallSign callSign = EEspaCallSign.findByByte(scannedBytes.get(i));
            if (hasETX) {
                parsedStrings[i] = String.format("[%d]", scannedBytes.get(i) & 0xFF);
                hasETX = false;
            } else if (callSign == null) {
                if (convertBytes) {
                    parsedStrings[i] = Character.toString(SignedByteHelper.convert(scannedBytes.get(i)));
                } else {
                    parsedStrings[i] = Character.toString((char) (byte) scannedBytes.get(i));
                }
            } else {
                parsedStrings[i] = callSign.getReadableCallSign();

                if (callSign == EEspaCallSign.ETX) {
                    hasETX = true;
                }
            }
        }
        return StringUtils.join(parsedStrings);
    }

    /**
     * Uses the same rules on a String. Each char is cast to byte, so chars above 255 can match a
     * call sign by their low byte.
     */
    public static String createEspaLog(final String s) {

        final StringBuilder builder = new StringBuilder();
        boolean hasETX = false;
        for (final char c : s.toCharArray()) {
            final EEspaCallSign callSign = EEspaCallSign.findByByte((byte) c);
            if (hasETX) {
                builder.append(String.format("[%d]", (int) c));
                hasETX = false;
            } else if (callSign == null) {
                builder.append(c);
            } else {
                builder.append(callSign.getReadableCallSign());

                if (callSign == EEspaCallSign.ETX) {
                    hasETX = true;
                }
            }
        }

        return builder.toString();
    }


}
