package de.jaldavo.ioespa.rest.requests;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Form object for a new password: first entry and its repetition.
 */
@Getter
@Setter
@NoArgsConstructor
public class PasswordChangeRequest {
    private String first;
    /**
     * The repetition of first. Form fields bind by these property names.
     */
    private String second;
}
