/*
 * Holds display data about a stored file: its name, an external id, a formatted timestamp and a
 * size string. The three-argument constructor derives the last two from raw epoch milliseconds and
 * a byte count.
 */
package de.jaldavo.ioespa.data;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class FileInfo {
    private String fileName;
    private String externalId;
    private String timestamp;
    private String sizeInMb;

    private static DateTimeFormatter df = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss z");

    public FileInfo(String filename, Long epochMilli, long sizeInBytes) {
        this.fileName = filename;
        this.sizeInMb = humanReadableByteCountBin(sizeInBytes);
        // This constructor leaves externalId null. The time is converted to Europe/Berlin before
        // formatting, so the zone shown is that zone and not the JVM default.
        this.timestamp =  new Date(epochMilli).toInstant().atZone(ZoneId.of("Europe/Berlin")).format(df);
    }

    /**
     * Below 1024 the raw count is returned with B. Otherwise each loop pass shifts the value down
     * 10 bits and moves from K to the next unit letter. For 1536, the first check already fails,
     * so the unit stays K and 1536 / 1024.0 gives 1.5 KiB. Long.MIN_VALUE is mapped to
     * Long.MAX_VALUE because Math.abs cannot negate it, and the sign is restored before
     * formatting.
     */
    public static String humanReadableByteCountBin(long bytes) {
        long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        if (absB < 1024) {
            return bytes + " B";
        }
        long value = absB;
        CharacterIterator ci = new StringCharacterIterator("KMGTPE");
        // step up one binary unit per 10 bits until the value fits the current unit
        for (int i = 40; i >= 0 && absB > 0xfffccccccccccccL >> i; i -= 10) {
            value >>= 10;
            ci.next();
        }
        value *= Long.signum(bytes);
        return String.format("%.1f %ciB", value / 1024.0, ci.current());
    }

}
