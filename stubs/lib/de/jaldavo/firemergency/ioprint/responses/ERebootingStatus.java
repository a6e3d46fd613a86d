// Stand-in for the alarm server's shared data class (written from this project's callers).
package de.jaldavo.firemergency.ioprint.responses;

/**
 * Whether the device needs a reboot after an update.
 */
public enum ERebootingStatus {
    NOT_NEEDED, NEEDS_REBOOT, IN_PROGRESS
}
