/*
 * Decides once, at construction, which program runs, and lists the hardware addresses of the
 * host's network interfaces. The app name is fixed for the life of the bean, while each
 * getMacAddresses call reads the interfaces anew.
 */
package de.jaldavo.ioespa.services;

import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.rest.responses.status.EAppName;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.stereotype.Service;

/**
 * Tells which program runs (by the active profile) and on which network interfaces.
 */
@Service
public class AppInfoService {

    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final EAppName appName;

    public AppInfoService(Environment environment) {
        // IOPrint as soon as the print profile is among the active ones, e.g. profiles espa and
        // print together; any other set, including espa alone, gives IOEspa.
        this.appName = environment.acceptsProfiles(Profiles.of("print")) ? EAppName.IOPrint : EAppName.IOEspa;
    }

    public EAppName getAppName() {
        return appName;
    }

    /**
     * MAC addresses of all interfaces that report one, formatted like
     * ConfigurationService.getMacAddress(): upper-case hex without separators.
     */
    public List<String> getMacAddresses() {
        List<String> macAddresses = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                // getHardwareAddress gives null when an interface has no address or it cannot be
                // read; such interfaces are left out of the list.
                byte[] mac = networkInterfaces.nextElement().getHardwareAddress();
                if (mac != null) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // Each byte becomes two hex digits, negative bytes taken as unsigned, e.g.
                        // bytes 0x0A and 0xFF give "0AFF".
                        sb.append(String.format("%02X", b));
                    }
                    macAddresses.add(sb.toString());
                }
            }
        } catch (SocketException e) {
            // The failure is only logged; the addresses collected before it are still returned, so
            // the list may be partial or empty.
            logger.error("MAC-Adressen konnten nicht ermittelt werden", e);
        }
        return macAddresses;
    }
}
