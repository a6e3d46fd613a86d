/*
 * Mutable alarm record with timestamp, message, com value and counter, built empty or fully
 * through Lombok.
 */
package de.jaldavo.ioespa.data.alarm;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class AlarmData {
    
    private long timestamp;

    private String message;

    private String com;
    
    private long counter;
    
    
}
