package de.jaldavo.ioespa.data.config;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.fazecast.jSerialComm.SerialPort;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class EspaConfig implements ConfigFile {
    /**
     * Defaults give 9600 baud, 7 data bits, even parity and two stop bits (7E2) in US-ASCII.
     */
    public final static int DEFAULT_BAUDRATE = 9600;
    public final static int DEFAULT_DATABITS = 7;

    private int baudRate = DEFAULT_BAUDRATE;
    private int databits = DEFAULT_DATABITS;
    /**
     * Holds the jSerialComm constant, not the count, so toProperties maps it back to "1", "1.5" or
     * "2".
     */
    private int stopbits = SerialPort.TWO_STOP_BITS;
    private int parity = SerialPort.EVEN_PARITY;
    private boolean dtr;
    private boolean rts;
    private String charset = StandardCharsets.US_ASCII.name();

    /**
     * Erzeuge ein ESPA Konfigurationsobjekt aus den Properties
     * @param properties Die Properties, in denen die Konfiguration enthalten ist
     * @return Ein ESPA Konfigurationsobjekt mit den in den Properties gegebenen Parametern
     * @throws NumberFormatException Ist ein Wert aus den Properties nicht parsebar
     */
    public static EspaConfig fromProperties(Properties properties) throws NumberFormatException {
        EspaConfig espaConfig = new EspaConfig();
        // A missing key gives parseInt a null, which throws NumberFormatException.
        espaConfig.baudRate = Integer.parseInt(properties.getProperty("baudRate"));
        espaConfig.databits = Integer.parseInt(properties.getProperty("databits"));

        espaConfig.stopbits = stringToStopBits(properties.getProperty("stopbits"));
        
        espaConfig.parity = Integer.parseInt(properties.getProperty("parity"));
        // A missing or unrecognised value parses as false.
        espaConfig.dtr = Boolean.parseBoolean(properties.getProperty("dtr"));
        espaConfig.rts = Boolean.parseBoolean(properties.getProperty("rts"));
        // Not validated; a missing key leaves charset null.
        espaConfig.charset = properties.getProperty("charset");
        
        return espaConfig;
    }

    /**
     * prop must not be null. "1,5" is accepted alongside "1.5", and any other text means two stop
     * bits.
     */
    public static int stringToStopBits(String prop)
    {
        if(prop.equals("1")) //one stop bit
            return SerialPort.ONE_STOP_BIT;
        if(prop.equals("2")) //two stop bits
            return SerialPort.TWO_STOP_BITS;
        //one and a half stop bits
        if(prop.equals("1.5") || prop.equals("1,5"))
            return SerialPort.ONE_POINT_FIVE_STOP_BITS;

        //default: two stop bits
        return SerialPort.TWO_STOP_BITS;
    }

    @Override
    public Properties toProperties() {
        Properties props = new Properties();
        props.setProperty("baudRate", String.valueOf(baudRate));
        props.setProperty("databits", String.valueOf(databits));
        // Writes "1.5", which stringToStopBits reads back to the same constant.
        props.setProperty("stopbits", stopbits == SerialPort.ONE_POINT_FIVE_STOP_BITS ? "1.5" : stopbits == SerialPort.ONE_STOP_BIT ? "1" : "2");
        props.setProperty("parity", String.valueOf(parity));
        props.setProperty("dtr", String.valueOf(dtr));
        props.setProperty("rts", String.valueOf(rts));
        props.setProperty("charset", charset);

        return props;
    }


}
