/*
 * Offers test endpoints under the "espa" profile. "/test/alarm" passes a message and a COM port
 * name directly to the alarm service, using "Testalarm" and "COM1" when they are not given.
 * "/test" returns a fixed string.
 */
package de.jaldavo.ioespa.rest.controller.ioespa;

import de.jaldavo.ioespa.services.ioespa.AlarmService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for Testing purposes
 */
@RestController
@Profile("espa")
public class TestController {

    private final AlarmService alarmService;

    @Autowired
    public TestController(AlarmService alarmService) {
        this.alarmService = alarmService;
    }

    @GetMapping("/test/alarm")
    public ResponseEntity<?> testAlarm(@RequestParam(value = "msg", defaultValue = "Testalarm") String message, @RequestParam(value = "com", defaultValue = "COM1") String com) {
        alarmService.handleAlarm(message, com);
        // The empty 200 response is built only after handleAlarm returns, so a failure there never
        // produces it.
        return ResponseEntity.ok().build();
    }

    @GetMapping("/test")
    public String test() {
        // Because the class is a RestController, "test" is written as the response body rather
        // than resolved as a view name.
        return "test";
    }
}
