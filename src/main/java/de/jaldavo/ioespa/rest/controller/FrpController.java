/*
 * Serves the remote-access page and its start and stop actions, all delegating to FrpService. The
 * two actions redirect back to /remote, so the page is rebuilt with the new service state.
 */
package de.jaldavo.ioespa.rest.controller;

import de.jaldavo.ioespa.helper.LoggerHelper;
import de.jaldavo.ioespa.services.AppInfoService;
import de.jaldavo.ioespa.services.FrpService;

import org.slf4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class FrpController {

	private final Logger logger = LoggerHelper.getLogger(getClass());
	private final FrpService frpService;
	private final AppInfoService appInfoService;

	public FrpController(final FrpService frpService, final AppInfoService appInfoService) {
		this.frpService = frpService;
		this.appInfoService = appInfoService;
	}

	@GetMapping("/remote")
	public String getRemotePage(Model model) {
		model.addAttribute("appName", this.appInfoService.getAppName());
		boolean isFrpRunning = this.frpService.isFrpRunning();
		model.addAttribute("isFrpRunning", isFrpRunning);
		// Running time, scheduler state and user id are added only while FRP is running, so the
		// template sees them as absent otherwise.
		if(isFrpRunning) {		
			model.addAttribute("frpRunningTime", this.frpService.getFrpRunningTime());
			model.addAttribute("isSchedulerWork", this.frpService.isSchedulerWork());		
			model.addAttribute("frpUserId", this.frpService.getFrpUserId());
		}
		return "remote_und_update";
	}
	
	@GetMapping("/remote/startFRP")
	public String startFrp(RedirectAttributes redirAttrs) {
		logger.trace("start /remote/startFRP");
		// Any exception from starting is logged and shown as a flash error on the redirected page
		// instead of failing the request.
		try {
			this.frpService.startFrp(true);
		} catch (Exception e) {
			logger.error("Error start FRP", e);
			redirAttrs.addFlashAttribute("error", "Der Dienst kann nicht gestartet werden. Weitere Informationen finden Sie in der Protokolldatei.");
		}
		return "redirect:/remote";
	}

	@GetMapping("/remote/stopFRP")
	public String stopFrp(RedirectAttributes redirAttrs) {
		logger.trace("start /remote/stopFRP");
		// Unlike start, errors from stopping are not caught and reach the caller.
		this.frpService.stopFrpAndScheduler();
		return "redirect:/remote";
	}
}
