/*
 * Changes the credentials' password and writes the whole credentials object to the credentials
 * file.
 */
package de.jaldavo.ioespa.services;

import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.helper.PropertyFileHelper;
import de.jaldavo.ioespa.services.config.ConfigurationService;

import org.springframework.stereotype.Service;

/**
 * Für das Ändern des Passworts
 */
@Service
public class PasswordService {

    private final IOCredentials ioCredentials;

    public PasswordService(IOCredentials ioCredentials){
        this.ioCredentials = ioCredentials;
    }

    public void changePassword(String newPassword){
        ioCredentials.changePassword(newPassword);
        // Runs after the in-memory change so that the file receives the new password.
        PropertyFileHelper.storeInFile(ioCredentials, ConfigurationService.CREDENTIALS_FILE);
    }

}
