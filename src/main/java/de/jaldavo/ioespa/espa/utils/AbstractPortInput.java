/*
 * Base class for inputs that read from a serial port. startInput creates a PortListener that
 * passes each received buffer to the subclass's newDataAvailable. It then configures the listener
 * from the EspaConfig and opens the port named by comPort. Only if the port opens is the listener
 * stored in the shared REGISTERED_PORTS map, afterComStarted called and running set. stopInput
 * closes and unregisters the listener and clears running.
 */
package de.jaldavo.ioespa.espa.utils;

import de.jaldavo.ioespa.data.config.EspaConfig;
import de.jaldavo.ioespa.espa.utils.serial.PortListener;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@SuppressFBWarnings("MS_MUTABLE_COLLECTION_PKGPROTECT")
public abstract class AbstractPortInput {

    /**
     * Static, so every instance shares this map, and HashMap is not synchronized.
     */
    public static final Map<AbstractPortInput, PortListener> REGISTERED_PORTS = new HashMap<>();

    @Setter
    private transient String comPort = null;

    private final EspaConfig espaConfig;

    @Getter
    private boolean running;

    @Getter
    private PortListener portListener;

    protected AbstractPortInput(EspaConfig espaConfig) {
        this.espaConfig = espaConfig;
    }

    protected abstract void newDataAvailable(byte[] bytes);

    public void stopInput() {
        if (REGISTERED_PORTS.containsKey(this)) {
            PortListener listener = REGISTERED_PORTS.get(this);
            listener.closeSerialPort();
            REGISTERED_PORTS.remove(this);
        }
        this.running = false;
    }

    public PortListener getPort() {
        return REGISTERED_PORTS.get(this);
    }

    public void startInput() {
        portListener = new PortListener() {
            @Override
            protected void dataAvailable(byte[] buffer) {
                newDataAvailable(buffer);
            }
        };
        this.portListener.config(espaConfig);
        // Set comPort beforehand. If opening fails, portListener still holds the unopened
        // listener, but getPort returns null and running stays as it was.
        boolean success = this.portListener.openSerialPort(this.comPort);
        if (success) {
            REGISTERED_PORTS.put(this, portListener);
            afterComStarted();
            running = true;
        }
    }

    protected abstract void afterComStarted();
}
