/*
 * Builds the system status page and triggers application restarts under the "espa" profile. For
 * the status page, the base response comes from the status info service. Its COM list is then
 * replaced with one built from the control service's inputs, and the overall status is
 * recalculated from that list alone. A GET on "/restart" calls the application's static restart
 * and redirects back to the status page with a flash message.
 */
package de.jaldavo.ioespa.rest.controller.ioespa;

import de.jaldavo.ioespa.IOEspaApplication;
import de.jaldavo.ioespa.espa.utils.serial.PortListener;
import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.rest.responses.status.ComPortStatus;
import de.jaldavo.ioespa.rest.responses.status.EAppName;
import de.jaldavo.ioespa.rest.responses.status.ESystemStatus;
import de.jaldavo.ioespa.rest.responses.status.StatusResponse;
import de.jaldavo.ioespa.services.StatusInfoService;
import de.jaldavo.ioespa.services.ioespa.EspaControlService;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Displays the general status of the system
 */
@Controller
@Profile("espa")
public class StatusController {

    private final Logger logger = LoggerHelper.getLogger(getClass());
    private final StatusInfoService statusInfoService;
    private final EspaControlService espaControlService;

    public StatusController(StatusInfoService statusInfoService, EspaControlService espaControlService) {
        this.statusInfoService = statusInfoService;
        this.espaControlService = espaControlService;
    }

    @GetMapping("/status")
    public String getSystemStatus(Model model, String error) {
        if (error != null) {
            model.addAttribute("error", error);
        }
        StatusResponse statusResponse = statusInfoService.getSystemStatus();
        statusResponse.setCom(getComPortStatusList());
        // updateStatus ignores the status passed in, so the result shown depends only on the COM
        // list built just above.
        statusResponse.setStatus(updateStatus(statusResponse.getStatus(), statusResponse.getCom()));
        model.addAttribute("response", statusResponse);
        model.addAttribute("appName", EAppName.IOEspa);
        model.addAttribute("isRestartingServicesDone", true);
        return "status";
    }

    /**
     * Returns OK only when the list is non-empty, some port is connected and some port reports an
     * ESPA heartbeat, and these may be different ports. Example: two ports where only the second
     * has a heartbeat gives OK. No heartbeat on either gives ERROR, and so does an empty list.
     */
    private ESystemStatus updateStatus(ESystemStatus status, List<ComPortStatus> com) {

        if (CollectionUtils.isEmpty(com)) {
            return ESystemStatus.ERROR;
        }

        if (com.stream().filter(ComPortStatus::isConnected).findAny().isEmpty()) {
            return ESystemStatus.ERROR;
        }

        if (com.stream().filter(ComPortStatus::isEspa).findAny().isEmpty()) {
            return ESystemStatus.ERROR;
        }
        return ESystemStatus.OK;
    }

    @GetMapping("/restart")
    public String restart(RedirectAttributes redirAttrs) {
        logger.info("Anwendung wird neu gestartet...");
        IOEspaApplication.restart();
        redirAttrs.addFlashAttribute("success", "Anwendung wird neu gestartet");
        return "redirect:/status";
    }

    private List<ComPortStatus> getComPortStatusList() {
        // Inputs without a port are dropped, so every entry in the result has connected set to
        // true. When there are no inputs the list is empty, which updateStatus turns into ERROR.
        return espaControlService.getInputs()
                .stream()
                .filter(input -> input.getPort() != null)
                .map(input -> {
                    PortListener portListener = input.getPortListener();
                    ComPortStatus comPortStatus = new ComPortStatus();
                    // The displayed name is taken from the input's port listener, not from the
                    // port object itself.
                    comPortStatus.setName(portListener.getName());
                    comPortStatus.setConnected(input.getPort() != null);
                    comPortStatus.setLastAlarms(input.getLastAlarms());
                    comPortStatus.setEspa(input.hasEspaHeartbeat());
                    return comPortStatus;
                }).collect(Collectors.toList());
    }

}
