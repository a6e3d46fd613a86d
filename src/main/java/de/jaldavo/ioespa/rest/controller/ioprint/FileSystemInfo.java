/*
 * Turns raw byte counts for one file system root into gigabyte figures and a whole-number usage
 * percentage for display.
 */
package de.jaldavo.ioespa.rest.controller.ioprint;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Disk space info of one file system root, sizes in GB
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class FileSystemInfo {

    /**
     * Divisor of 2^30 bytes per GB, so 2147483648 bytes become 2.0.
     */
    public static final double BYTE_TO_GB = 1024.0 * 1024.0 * 1024.0;
    public static final int TO_PERCENT = 100;

    private String name;
    private double totalSpase;
    private double usableSpase;
    private int percentage;

    public FileSystemInfo(String name, long totalBytes, long freeBytes) {
        this.name = name;
        this.totalSpase = totalBytes / BYTE_TO_GB;
        // Holds the used space (total minus free), not the free space.
        this.usableSpase = (totalBytes - freeBytes) / BYTE_TO_GB;
        // Used share truncated to a whole percent, e.g. 3.0 of 4.0 GB gives 75; a zero total, as
        // for a root whose lookup failed, gives 0.
        this.percentage = (this.totalSpase != 0) ? (int) (this.usableSpase / this.totalSpase * TO_PERCENT) : 0;
    }
}
