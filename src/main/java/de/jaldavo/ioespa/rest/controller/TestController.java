/*
 * Exposes two unauthenticated test endpoints. /test/alarm forwards a message and a COM port name
 * straight to AlarmService.handleAlarm, defaulting to "Testalarm" and "COM1". /test returns the
 * literal text "test"; because this is a RestController, that text is the response body, not a
 * view name. The alarm endpoint answers 200 with an empty body once handleAlarm returns.
 */
package de.jaldavo.ioespa.rest.controller;

import de.jaldavo.ioespa.services.AlarmService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TestController {

    private final AlarmService alarmService;

    Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    public TestController(AlarmService alarmService) {
        this.alarmService = alarmService;
    }

    @GetMapping("/test/alarm")
    public ResponseEntity<?> testAlarm(@RequestParam(value = "msg", defaultValue = "Testalarm") String message,
                                       @RequestParam(value = "com", defaultValue = "COM1") String com) {
        alarmService.handleAlarm(message, com);
        return ResponseEntity.ok().build();
    }

    @GetMapping("/test")
    public String test() {
        return "test";
    }
}
