/*
 * Reads and writes a serial port through jSerialComm and hands received bytes to a subclass.
 * config copies the line settings from an EspaConfig. openSerialPort then looks up the port by its
 * system name, registers this object as data listener, applies those settings and opens the port;
 * on non-Windows systems it also switches the device to raw mode with stty. When the library
 * reports pending data, serialEvent reads it and passes it to dataAvailable(byte[]). send, getName
 * and closeSerialPort dereference serialPort, so they need openSerialPort to have found a port
 * first.
 */
package de.jaldavo.ioespa.espa.utils.serial;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import de.jaldavo.ioespa.data.config.EspaConfig;
import de.jaldavo.ioespa.helper.LoggerHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;

/**
 * Lauscht auf einem seriellen Port und reicht empfangene Daten an Unterklassen weiter.
 */
@SuppressFBWarnings("REC_CATCH_EXCEPTION")
public abstract class PortListener implements Runnable, SerialPortDataListener {

	public static final int DEFAULT_DATABITS = 8;
	public static final int DEFAULT_BAUDRATE = 9600;
	
	/**
	 * Wartezeit (in Millisekunden) des Threads im Leerlauf (wenn auf Daten gewartet wird).
	 */
	public static final int SLEEP_IN_MS = 20_000;
	/**
	 * Passed to openPort as its safety sleep time in milliseconds.
	 */
	public static final int SAFETY_SLEEP_TIME_IN_MS = 1_000;

	/**
	 * Upper bound on how long openSerialPort waits for the stty process.
	 */
	public static final int PROCESS_TIMEOUT_IN_S = 5;

	/**
	 * Der serielle Port.
	 */
	private SerialPort serialPort;

	/**
	 * Stays null until setEncoding receives a supported name, in which case openSerialPort builds
	 * the decoder from the platform default charset.
	 */
	private Charset encoding = null;
	private transient CharsetDecoder dec;

	/**
	 * These defaults (DTR and RTS off, 8 data bits, two stop bits, even parity, 9600 baud) apply
	 * until config is called, and only take effect at the next openSerialPort.
	 */
	private boolean isDTR = false;
	private boolean isRTS = false;
	private int dataBits = DEFAULT_DATABITS;
	private int stopBits = SerialPort.TWO_STOP_BITS;
	private int parity = SerialPort.EVEN_PARITY;
	private int baudRate = DEFAULT_BAUDRATE;

	/**
	 * Logger.
	 */
	private final Logger logger = LoggerHelper.getLogger(this.getClass());

	@Override
	public void run() {
		// The loop never ends, and an interrupt is swallowed, so run never returns.
		while (true) {
			try {
				Thread.sleep(SLEEP_IN_MS);
			} catch (InterruptedException e) {
				// Nichts machen... Wird beim normalem Betrieb nicht passieren.
			}
		}

	}

	/**
	 * setzt die Konfiguration fuer den Serialport
	 */
	public synchronized void config(EspaConfig config) {
		isDTR = config.isDtr();
		isRTS = config.isRts();

		dataBits = config.getDatabits();
		stopBits = config.getStopbits();
		parity = config.getParity();
		baudRate = config.getBaudRate();

		// An unsupported charset name leaves the previously set encoding unchanged.
		setEncoding(config.getCharset());
	}

	/**
	 * Oeffnet den angegebenen seriellen Port mit der gesetzten Konfiguration.
	 * 
	 * @return true falls erfolgreich geoeffnet
	 */
	public boolean openSerialPort(String portName) {
		logger.info("Öffne Port '{}'...", portName);
		SerialPort[] ports = SerialPort.getCommPorts();

		// Matches the exact system name, for example "ttyUSB0" on Linux or "COM3" on Windows; a
		// name that matches nothing returns false before any settings are applied.
		Optional<SerialPort> portToUse = Arrays.stream(ports).filter(port -> StringUtils.equals(port.getSystemPortName(), portName)).findFirst();


		if (portToUse.isEmpty()) {
			logger.warn("Port {} konnte nicht gefunden werden", portName);
			logger.debug("Verfügbare Ports: {}", Arrays.stream(ports).map(SerialPort::getSystemPortName).collect(Collectors.joining(", ")));
			return false;
		}
		// Assigned before opening, so serialPort stays set even when openPort fails below.
		serialPort = portToUse.get();
		logger.debug("Port {} gefunden!", serialPort.getSystemPortName());

		// Listener
		serialPort.addDataListener(this);

		// Parameter setzen
		logger.debug("Setze Parameter: ");
		serialPort.setBaudRate(baudRate);
		serialPort.setParity(parity);
		serialPort.setNumDataBits(dataBits);
		serialPort.setNumStopBits(stopBits);
		// A false flag only skips raising the line; it does not lower DTR or RTS.
		if (isDTR)
			serialPort.setDTR();
		if (isRTS)
			serialPort.setRTS();


		// Serialport öffnen!
		boolean success = serialPort.openPort(SAFETY_SLEEP_TIME_IN_MS);
		if (!success) {
			logger.warn("Serialport {} konnte nicht korrekt geöffnet werden", serialPort.getSystemPortName());
			return false;
		}

		logComSettings();

		// Uses the configured charset if there is one, otherwise the platform default; malformed
		// input is ignored rather than reported.
		if (encoding != null)
			dec = encoding.newDecoder();
		if (dec == null)
			dec = Charset.defaultCharset().newDecoder();
		dec.onMalformedInput(CodingErrorAction.IGNORE);

		if (!SystemUtils.IS_OS_WINDOWS) {
			logger.info("Starting Raw-Mode...");
			try {
				// Builds the device path by prefixing "/dev/", so portName must be a bare device
				// name. The command runs through sudo; waitFor returns false after 5 s without
				// killing the process, and the exit code is not checked. Any failure here is only
				// logged, and the method still returns true.
				String exec = "stty -F /dev/" + portName + " raw -echo -echoe -echok";
				logger.debug("Command: {}", exec);
				Process p = Runtime.getRuntime().exec(new String[] { "sudo", "sh", "-c", exec });
				boolean successRawMode = p.waitFor(PROCESS_TIMEOUT_IN_S, TimeUnit.SECONDS);
				logger.info("SuccessRawMode {}: {}", portName, successRawMode);
			} catch (Exception e) {
				logger.error("Error starting Raw-Mode for {}", portName, e);
			}
		}

		logger.info("Serialport '{}' erfolgreich geöffnet", portName);


		return true;
	}

	private void logComSettings() {

		logger.debug("Baudrate: \t{}", baudRate);
		logger.debug("dataBits: \t{}", dataBits);
		// Unknown stop-bit or parity values fall through without a log line.
		switch (stopBits) {
		case SerialPort.ONE_STOP_BIT -> logger.debug("stopBits: \t1");
		case SerialPort.ONE_POINT_FIVE_STOP_BITS -> logger.debug("stopBits: \t1.5");
		case SerialPort.TWO_STOP_BITS -> logger.debug("stopBits: \t2");
		}
		logger.debug("DTR: \t{}", isDTR);
		logger.debug("RTS: \t{}", isRTS);
		int flowControl = -1;

		logger.debug("FlowControl: {}", flowControl);
		switch (parity) {
		case SerialPort.NO_PARITY -> logger.debug("parity: \tKeine");
		case SerialPort.ODD_PARITY -> logger.debug("parity: \tUngleich");
		case SerialPort.EVEN_PARITY -> logger.debug("parity: \tGleich");
		case SerialPort.MARK_PARITY -> logger.debug("parity: \tMarkiert");
		case SerialPort.SPACE_PARITY -> logger.debug("parity: \tLeer");
		}

	}

	private void dataAvailable() {
		try {
			// bytesAvailable returns -1 when the port is not open; the resulting array error is
			// caught and logged below.
			int available = serialPort.bytesAvailable();
			byte[] buffer = new byte[available];

			// The whole buffer, sized from bytesAvailable, is handed on; numRead only bounds the
			// log text.
			int numRead = serialPort.readBytes(buffer, buffer.length);
			StringBuilder sb = new StringBuilder();
			// Logs index and signed byte value, e.g. "0: 2, 1: 65, " for bytes 0x02 and 'A'.
			for (int i = 0; i < numRead; i++)
				sb.append(i).append(": ").append(buffer[i]).append(", ");
			final String laufstring = sb.toString();
			logger.debug("> {} ({})", laufstring, numRead);
			this.dataAvailable(buffer);
		} catch (Exception e) {
			logger.error("Fehler beim Lesen empfangener Daten", e);
		}
	}


	/**
	 * Subclass hook, called from serialEvent on the thread the library delivers events on.
	 */
	protected abstract void dataAvailable(byte[] buffer);



	/**
	 * Sendet uebergebene Byte über die Serielle-Schnittstelle
	 *
	 * @param bytes
	 */
	@SuppressFBWarnings("DM_DEFAULT_ENCODING")
	public void send(byte[] bytes) {
		logger.debug("Sende '{}' bytes", bytes.length);
		// Decodes with the platform default charset for logging only, not with the configured
		// encoding.
		String val = new String(bytes);
		logger.debug("Sende: {}", val);
		logger.debug("Sende Bytes: {}", Arrays.toString(bytes));

		OutputStream os = serialPort.getOutputStream();
		try {
			// A write failure is only logged, so callers cannot detect it.
			os.write(bytes);
			os.flush();
			logger.debug("Flush()");
		} catch (IOException e) {
			logger.error("Fehler beim Senden der Daten", e);
		}
	}

	@Override
	public int getListeningEvents() {
		// Subscribes to data-available events only, so serialEvent receives no other event types.
		return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
	}

	@Override
	public void serialEvent(SerialPortEvent event) {
		logger.trace("serialEvent({}) for {}...", event.getEventType(), event.getSerialPort().getPortDescription());
		if (event.getEventType() == SerialPort.LISTENING_EVENT_DATA_AVAILABLE)
			this.dataAvailable();

	}

	public void setEncoding(String encoding) {
		// Charset.isSupported throws for a null or syntactically illegal name; a legal but unknown
		// name is only logged at debug level.
		if (!Charset.isSupported(encoding))
			logger.debug(String.format(
						"Zeichensatz '%s' ist auf diesem System nicht verfügbar.%nListe verfügbarer Zeichensätze: %s",
					encoding, Arrays.toString(Charset.availableCharsets().keySet().toArray())));
		else {
			this.encoding = Charset.forName(encoding);
			logger.debug("Verwende Zeichensatz: {}", encoding);
		}
	}

	/**
	 * Soll den Namen des seriellen Ports zurückliefern.
	 */
	public String getName() {
		return serialPort.getSystemPortName();
	}

	public void closeSerialPort() {
		logger.info("Schließe Serial-Port {}...", serialPort.getSystemPortName());
		// The port is closed before the listener is removed, so a final event may still arrive
		// during closing.
		serialPort.closePort();
		serialPort.removeDataListener();
		logger.info("Serialport {} geschlossen!", serialPort.getSystemPortName());
	}
}
