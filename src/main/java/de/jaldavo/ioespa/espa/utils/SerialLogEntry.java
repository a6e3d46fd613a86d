/*
 * Holds one logged serial message with its length and direction; Lombok generates the accessors
 * and a builder.
 */
package de.jaldavo.ioespa.espa.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SerialLogEntry {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yy HH:mm:ss.SSS");

    public enum Direction {
        SEND,
        RECEIVE;
    }

    private String message;
    private long length;
    private Direction direction;

    /**
     * This default stops the builder from leaving timestamp null; the time is stored as formatted
     * text when the entry is built.
     */
    @Builder.Default
    private String timestamp = FORMATTER.format(LocalDateTime.now());

}
