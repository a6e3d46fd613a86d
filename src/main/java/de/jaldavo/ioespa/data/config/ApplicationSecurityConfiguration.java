/*
 * Configures Spring Security with a filter chain that puts listed admin endpoints behind form or
 * HTTP Basic login and leaves every other path open. Authentication uses a single in-memory admin
 * user whose password comes from the injected credentials' shared secret. That password goes
 * through the injected PasswordEncryptor, so its encode decides the stored form.
 */
package de.jaldavo.ioespa.data.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
@EnableWebSecurity(debug = false)
public class ApplicationSecurityConfiguration {

	private final IOCredentials credentials;
	private final PasswordEncryptor passwordEncryptor;

	public ApplicationSecurityConfiguration(IOCredentials credentials, PasswordEncryptor passwordEncryptor) {
		this.credentials = credentials;
		this.passwordEncryptor = passwordEncryptor;
	}

	/**
	 * /login is open to all. A successful login always redirects to /status, a failed one goes to
	 * /status with an error parameter, and logout also lands on /status.
	 */
	@Bean
	protected SecurityFilterChain configure(HttpSecurity http) throws Exception {
		//@formatter:off
		http.csrf(Customizer.withDefaults())
			.formLogin(form -> 
				form.loginPage("/login")
				.permitAll()
				.defaultSuccessUrl("/status", true)
				.failureUrl("/status?error=Nicht autorisiert")
			)
			.logout(logout -> {
				logout.logoutSuccessUrl("/status");
			})
			.authorizeHttpRequests(auth -> {
				auth.requestMatchers("/espa", "/restart", "/mqtt", "/configString", "/logs", "/http", "/files/**", "/password", "/update", "/remote", "/remote/**", "/reinstallPrinters","/clearAllJobs/**","/memory").authenticated()
				.requestMatchers("/**").permitAll();
			})
			.httpBasic(Customizer.withDefaults());
		//@formatter:on
		
		return http.build();
	}

	@Bean
	public UserDetailsService userDetailsService() {
		List<UserDetails> users = new ArrayList<>();
		// The password text is the Arrays.toString form of the shared secret, encoded by
		// passwordEncryptor before it is stored.
		users.add( 
				User.withUsername("admin")
				.passwordEncoder(passwordEncryptor::encode)
				.password(Arrays.toString(this.credentials.getSharedSecret()))
				.roles("ADMIN")
				.build()
		);

		return new InMemoryUserDetailsManager(users); 
	}

}
