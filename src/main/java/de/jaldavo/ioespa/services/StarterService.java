package de.jaldavo.ioespa.services;

/**
 * Interface for the start of the program
 */
public interface StarterService {
    /**
     * Initialize on program start
     */
    void init();

    /**
     * Initialize with the given arguments
     * @param args given arguments
     */
    void init(String[] args);
}
