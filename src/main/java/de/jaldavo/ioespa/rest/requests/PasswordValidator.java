/*
 * Checks a password change request and records each rule's result in its own flag, so callers can
 * see which rules failed as well as the overall verdict. validatePass sets the flags and then
 * returns isValid, which needs all six to be true.
 */
package de.jaldavo.ioespa.rest.requests;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
public class PasswordValidator {

    /**
     * Minimum number of characters in the first password. For example, "Ab1cd" has 5 characters,
     * so length becomes false.
     */
    public static final int MIN_LENGTH = 6;

    private boolean hasDigit;
    private boolean hasCapital;
    private boolean hasLowerCase;
    private boolean length;
    private boolean passEquals;
    private boolean notEmpty;

    public boolean isValid() {
        return hasDigit && hasCapital && hasLowerCase && length && notEmpty && passEquals;
    }

    public boolean validatePass(final PasswordChangeRequest request) {
        // Blank means null, empty or only whitespace. If either entry is blank, notEmpty becomes
        // false.
        setNotEmpty(!StringUtils.isAnyBlank(request.getFirst(), request.getSecond()));
        setPassEquals(StringUtils.equals(request.getFirst(), request.getSecond()));
        // Returns early so the length and character checks never call methods on null. In that
        // case those four flags keep their earlier values, which are false on a new instance.
        if (request.getFirst() == null) {
            return false;
        }
        setLength(request.getFirst().length() >= MIN_LENGTH);
        boolean hasCapital = false;
        boolean hasLowerCase = false;
        boolean hasDigit = false;
        for (int i = 0; i < request.getFirst().length(); i++) {
            final char ch = request.getFirst().charAt(i);
            // The checks are exclusive and digits are tested first. Symbols and spaces set no flag
            // but still count toward the length.
            if (Character.isDigit(ch)) {
                hasDigit = true;
            } else if (Character.isUpperCase(ch)) {
                hasCapital = true;
            } else if (Character.isLowerCase(ch)) {
                hasLowerCase = true;
            }
        }
        setHasCapital(hasCapital);
        setHasLowerCase(hasLowerCase);
        setHasDigit(hasDigit);
        return isValid();
    }

}
