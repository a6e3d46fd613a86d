package de.jaldavo.ioespa.data.printing;

import java.io.File;

import lombok.Builder;
import lombok.Getter;

/**
 * Result of saving the alarm PDF; the file is null when saving failed.
 */
@Getter
@Builder
public class FileSavedInfo {
    /**
     * Test this flag first; file is read only when it is true.
     */
    private final boolean saved;
    private final File file;
}
