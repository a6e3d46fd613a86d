/*
 * Creates one ESPA input per chosen serial port and runs each input on its own daemon thread. If a
 * port named ttyS0 exists, only that port is used; otherwise every port found is used. Each init
 * replaces the list, and restart stops the running inputs before building a new one. The heartbeat
 * analyzer reads the list through getInputs.
 */
package de.jaldavo.ioespa.services.ioespa;

import com.fazecast.jSerialComm.SerialPort;

import de.jaldavo.ioespa.data.config.EspaConfig;
import de.jaldavo.ioespa.espa.ESPAInput;
import de.jaldavo.ioespa.espa.utils.AbstractPortInput;
import de.jaldavo.ioespa.espa.utils.SerialLogCollector;
import de.jaldavo.ioespa.services.config.EspaConfigService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("espa")
public class EspaControlService {

    public static final String TTY_S_0 = "ttyS0";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Replaced rather than updated by init, so callers that kept the list from an earlier
     * getInputs still see the old inputs.
     */
    private List<ESPAInput> inputs = new ArrayList<>();

    private final EspaConfigService espaConfigService;

    private final SerialLogCollector serialLogCollector;

    public EspaControlService(final EspaConfigService espaConfigService, final SerialLogCollector serialLogCollector) {
        this.espaConfigService = espaConfigService;
        this.serialLogCollector = serialLogCollector;
    }

    public void restart() {
        logger.trace("Espa-Eingänge werden neu gestartet");
        inputs.stream().filter(AbstractPortInput::isRunning).forEach(AbstractPortInput::stopInput);
        this.init();
    }

    public void init() {
        final EspaConfig espaConfig = espaConfigService.getEspaConfig();
        final SerialPort[] ports = SerialPort.getCommPorts();
        logger.trace("{} COM-Ports gefunden", ports.length);
        Arrays.stream(ports).forEach(port -> logger.trace("{}, {}, {}, {}", port.getSystemPortName(),
                port.getPortDescription(), port.getDescriptivePortName(), port.getBaudRate()));
        // With ports ttyS0 and ttyUSB0, only ttyS0 gets an input. With ttyUSB0 alone, the fallback
        // below opens ttyUSB0. With no ports at all, the list is empty and no thread starts.
        inputs = Arrays.stream(ports).filter(port -> StringUtils.equals(port.getSystemPortName(), TTY_S_0)).map(port -> {
            ESPAInput input = new ESPAInput(espaConfig, serialLogCollector);
            input.setComPort(port.getSystemPortName());
            return input;
        }).collect(Collectors.toList());

        if (inputs.isEmpty()) {
            inputs = Arrays.stream(ports).map(port -> {
                ESPAInput input = new ESPAInput(espaConfig, serialLogCollector);
                input.setComPort(port.getSystemPortName());
                return input;
            }).collect(Collectors.toList());
        }

        inputs.forEach(input -> {
            final Thread thread = new Thread(input::startInput);
            // Daemon threads do not keep the JVM alive once all non-daemon threads have ended.
            thread.setDaemon(true);
            thread.start();
        });
    }

    /**
     * Unlike restart, this calls stopInput on every input, whether it is running or not.
     */
    public void stop() {
        inputs.forEach(AbstractPortInput::stopInput);
    }

    public List<ESPAInput> getInputs() {
        return inputs;
    }
}
