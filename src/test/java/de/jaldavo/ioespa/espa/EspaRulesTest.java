package de.jaldavo.ioespa.espa;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.when;

import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.data.config.EspaConfig;
import de.jaldavo.ioespa.espa.utils.serial.PortListener;
import de.jaldavo.ioespa.services.ESPAHeartbeatAnalyzerService;
import de.jaldavo.ioespa.services.ioespa.EspaControlService;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.springframework.test.util.ReflectionTestUtils;

public class EspaRulesTest {

    /** SOH 1 STX 1 US 100 RS 2 US text ETX BCC, the BCC XOR-ed with mask. */
    public static byte[] frame(String text, int mask) {
        byte[] body = ("1\u00021\u001f100\u001e2\u001f" + text + "\u0003").getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[body.length + 2];
        frame[0] = 0x01;
        byte bcc = 0;
        for (int i = 0; i < body.length; i++) {
            frame[i + 1] = body[i];
            bcc ^= body[i];
        }
        frame[frame.length - 1] = (byte) (bcc ^ mask);
        return frame;
    }

    @Test
    void checksumIsXorOfAllBytesAfterSohUpToEtx() {
        assertThat(ESPAHelper.isChecksumOK(frame("Brand Zimmer 12", 0))).isTrue();
        assertThat(ESPAHelper.isChecksumOK(frame("Brand Zimmer 12", 0x55))).isFalse();
        // SOH is not part of the sum: 1 ETX -> 0x31 ^ 0x03
        assertThat(ESPAHelper.isChecksumOK(new byte[] {0x01, 0x31, 0x03, 0x32})).isTrue();
        assertThat(ESPAHelper.isChecksumOK(new byte[] {0x01, 0x31, 0x03, 0x33})).isFalse();
    }

    @Test
    void callSignsAreRecognisedByByteAndWrittenReadable() {
        assertThat(EEspaCallSign.findByByte((byte) 0x05)).isEqualTo(EEspaCallSign.ENQ);
        assertThat(EEspaCallSign.findByByte((byte) 0x15)).isEqualTo(EEspaCallSign.NEG_ACK);
        assertThat(EEspaCallSign.findByByte((byte) '2')).isNull();
        assertThat(EEspaCallSign.NEG_ACK.getReadableCallSign()).isEqualTo("<NAK>");
        byte[] frame = frame("Text", 0);
        assertThat(EspaLogMessageCreator.createEspaLog(new String(frame, StandardCharsets.US_ASCII)))
                .isEqualTo("<SOH>1<STX>1<US>100<RS>2<US>Text<ETX>[" + frame[frame.length - 1] + "]");
        // a byte of 128 or more, taken as it is
        assertThat(EspaLogMessageCreator.createEspaLog(List.of((byte) 'A', (byte) 0xE4), false)).isEqualTo("A\uFFE4");
    }

    @Test
    void stopBitsSurviveSaveAndLoad() {
        for (int code : new int[] {1, 2, 3}) { // 1, 1.5 and 2 stop bits
            EspaConfig config = new EspaConfig();
            config.setStopbits(code);
            assertThat(EspaConfig.fromProperties(config.toProperties()).getStopbits()).isEqualTo(code);
        }
        EspaConfig oneAndHalf = new EspaConfig();
        oneAndHalf.setStopbits(2);
        assertThat(oneAndHalf.toProperties().getProperty("stopbits")).isEqualTo("1.5");
    }

    @Test
    void analyzerRestartsOnlyWhenHeartbeatsStopAfterOneWasSeen() {
        EspaControlService control = mock(EspaControlService.class);
        ESPAInput input = mock(ESPAInput.class);
        PortListener port = mock(PortListener.class);
        when(port.getName()).thenReturn("ttyESPA0");
        when(input.getPort()).thenReturn(port);
        when(control.getInputs()).thenReturn(List.of(input));
        ESPAHeartbeatAnalyzerService analyzer = new ESPAHeartbeatAnalyzerService(control);

        try (MockedStatic<IOEspaApplication> app = mockStatic(IOEspaApplication.class)) {
            when(input.hasEspaHeartbeat()).thenReturn(false);
            ReflectionTestUtils.invokeMethod(analyzer, "checkHeartbeat"); // never seen: no watch yet
            when(input.hasEspaHeartbeat()).thenReturn(true);
            ReflectionTestUtils.invokeMethod(analyzer, "checkHeartbeat"); // first seen
            ReflectionTestUtils.invokeMethod(analyzer, "checkHeartbeat"); // still there
            app.verify(IOEspaApplication::restart, never());

            when(input.hasEspaHeartbeat()).thenReturn(false);
            ReflectionTestUtils.invokeMethod(analyzer, "checkHeartbeat"); // polls stopped
            app.verify(IOEspaApplication::restart);
        }
    }
}
