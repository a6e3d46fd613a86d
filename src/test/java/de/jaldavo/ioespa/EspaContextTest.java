/*
 * Starts the full Spring context with the espa profile and no config directory. It then checks
 * that exactly one StarterService and one HeartbeatService bean exist, each being the espa
 * variant.
 */
package de.jaldavo.ioespa;

import static org.assertj.core.api.Assertions.assertThat;

import de.jaldavo.ioespa.services.HeartbeatService;
import de.jaldavo.ioespa.services.StarterService;
import de.jaldavo.ioespa.services.ioespa.HeartbeatServiceEspa;
import de.jaldavo.ioespa.services.ioespa.StarterServiceEspa;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles("espa")
class EspaContextTest {

    static {
        // Runs when the class loads, before the context is built, so the services start without
        // any configuration files.
        FileUtils.deleteQuietly(new File("config"));
    }

    @Autowired
    private ApplicationContext context;

    @Test
    void startsWithoutConfigurationAndOneBeanPerRole() {
        // singleElement fails on zero or several beans, so a bean of another profile being active
        // would also fail the test.
        assertThat(context.getBeansOfType(StarterService.class).values())
                .singleElement().isInstanceOf(StarterServiceEspa.class);
        assertThat(context.getBeansOfType(HeartbeatService.class).values())
                .singleElement().isInstanceOf(HeartbeatServiceEspa.class);
    }
}
