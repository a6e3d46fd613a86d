/*
 * Extends the generic system status with print-specific data: frp service state, printer list,
 * MQTT subscriber flag, running jobs, IP configuration and whether a reboot is needed. It then
 * replaces the overall status with one derived from the base status and the printers.
 * HeartbeatServicePrint reads version, IP and reboot need from this result.
 */
package de.jaldavo.ioespa.services.ioprint;

import de.jaldavo.firemergency.ioprint.responses.ERebootingStatus;
import de.jaldavo.firemergency.ioprint.responses.PrinterStatusResponse;
import de.jaldavo.ioespa.helper.ExecuteCommandHelper;
import de.jaldavo.ioespa.rest.responses.status.ESystemStatus;
import de.jaldavo.ioespa.rest.responses.status.StatusResponse;
import de.jaldavo.ioespa.services.MqttService;
import de.jaldavo.ioespa.services.StatusInfoService;
import de.jaldavo.ioespa.services.UpdatingService;
import de.jaldavo.ioespa.services.ioprint.predicates.PrinterErrorPredicate;

import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Profile("print")
public class IOPrintStatusInfoService {
	private final MqttService mqttService;
	private final StatusInfoService statusInfoService;
	private final PrinterService printerService;
	private final ExecuteCommandHelper commandHelper;
	private final UpdatingService updatingService;

	public IOPrintStatusInfoService(final MqttService mqttService, final StatusInfoService statusInfoService, final PrinterService printerService, final ExecuteCommandHelper commandHelper, final UpdatingService updatingService) {
		super();
		this.mqttService = mqttService;
		this.statusInfoService = statusInfoService;
		this.printerService = printerService;
		this.commandHelper = commandHelper;
		this.updatingService = updatingService;
	}

	public StatusResponse getSystemStatus() {

		final var statusResponse = this.statusInfoService.getSystemStatus();
		statusResponse.setFrpRunning(this.commandHelper.isServiceRunning("frp"));
		statusResponse.setPrinters(this.printerService.getPrinterStatusList());
		// The printer list must be set first because updateStatus reads it back from the response.
		statusResponse.setStatus(updateStatus(statusResponse.getStatus(), statusResponse.getPrinters()));
		statusResponse.setSubscriber(this.mqttService.isSubscriber());
		statusResponse.setJobs(this.printerService.getRunningJobs());
		statusResponse.setIpConfig(this.commandHelper.getIpConfigAsPlainText());
		// Converts the boolean from UpdatingService into the ERebootingStatus enum carried in the
		// response.
		statusResponse.setNeedReboot(updatingService.needReboot() ? ERebootingStatus.NEEDS_REBOOT : ERebootingStatus.NOT_NEEDED) ;
		return statusResponse;

	}

	/**
	 * @param status   Status welchen vom {@link StatusInfoService}
	 *                 gemeldet wird
	 * @param printers Liste der Drucker Status
	 * @return {@link ESystemStatus} Zusammengesetzt, aus den vom
	 *         {@link StatusInfoService} gemeldeten Statis - falls
	 *         dieser einen Fehler meldet - + den Daten der Drucker
	 */
	private ESystemStatus updateStatus(final ESystemStatus status, final List<PrinterStatusResponse> printers) {

		// An ERROR from the base service always wins, whatever the printers report.
		if (ESystemStatus.ERROR.equals(status)) {
			return ESystemStatus.ERROR;
		}

		// Covers both a null and an empty list.
		if (CollectionUtils.isEmpty(printers)) {
			// Falls wir keinen Drucker haben kann auch kein Druck stattfinden -> Fehler
			return ESystemStatus.ERROR;
		}

		// The error check runs on a list fetched again from PrinterService, not on the printers
		// argument; a single match is enough for ERROR.
		final boolean hasPrinterError = this.printerService.getPrinterStatusList().stream().anyMatch(new PrinterErrorPredicate());

		if (hasPrinterError) {
			return ESystemStatus.ERROR;

		}

		// For example, two printers with no errors but both disabled still yield ERROR.
		if (printers.stream().filter(PrinterStatusResponse::getEnable).findAny().isEmpty()) {
			return ESystemStatus.ERROR;
		}

		// OK needs four conditions: no base error, at least one printer, no printer error, and at
		// least one enabled printer.
		return ESystemStatus.OK;
	}
}
