/*
 * Form object with Lombok getters and setters for the settings page; content carries the optional
 * Base64 configuration blob.
 */
package de.jaldavo.ioespa.rest.requests;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StringConfigRequest {
    private String content;
    private String webHook;

    private Long numberSavedFiles;
    private Long cleaningInterval;
    private String logLevelStr;

    private boolean duplexOn;

    private String secondPublicKey;

}
