/*
 * Stores the admin password only as a PBKDF2 hash with a random salt, plus a separately generated
 * zip password and a flag showing whether the password was ever changed. The no-argument
 * constructor seeds the default password and a fresh zip password, while the Properties
 * constructor restores a saved state. toProperties writes the same four keys back, Base64-encoding
 * the byte arrays. checkPassword rehashes input with the stored salt, so sharedSecret and salt
 * must always come from the same changePassword call.
 */
package de.jaldavo.ioespa.data.config;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOEspaCredentials implements ConfigFile {
	public static final String KEY_ZIP_PASSWORD = "zipPassword";
	public static final String KEY_SHARED_SECRET = "sharedSecret";
	public static final String KEY_SALT = "salt";
	public static final String KEY_WAS_CHANGED = "wasChanged";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private byte[] sharedSecret;
	private byte[] salt;
	private boolean wasChanged;
	private String zipPassword;
	/**
	 * Only read by the no-argument constructor; changing it through the setter afterwards does not
	 * rehash anything.
	 */
	private String DEFAULT_PASSWORD = "ioespa_admin";

	public IOEspaCredentials() {
		// changePassword sets wasChanged to true as a side effect, so it must run before the reset
		// two lines below.
		changePassword(DEFAULT_PASSWORD);
		zipPassword = generatePassword();
		// Marks the seeded default as unchanged, which makes the controllers set their
		// defaultPassword model flag to true.
		wasChanged = false;
	}

	public IOEspaCredentials(Properties properties) {
		// Both the shared-secret and salt keys must be present; a missing key gives null here, and
		// decoding null throws instead of producing an empty array.
		sharedSecret = Base64.getDecoder().decode(properties.getProperty(KEY_SHARED_SECRET));
		salt = Base64.getDecoder().decode(properties.getProperty(KEY_SALT));
		zipPassword = properties.getProperty(KEY_ZIP_PASSWORD);
		// A missing or unrecognised value parses as false.
		wasChanged = Boolean.parseBoolean(properties.getProperty(KEY_WAS_CHANGED));
	}

	@Override
	public Properties toProperties() {
		Properties props = new Properties();
		props.setProperty(KEY_SHARED_SECRET, Base64.getEncoder().encodeToString(sharedSecret));
		props.setProperty(KEY_SALT, Base64.getEncoder().encodeToString(salt));
		props.setProperty(KEY_ZIP_PASSWORD, zipPassword);
		props.setProperty(KEY_WAS_CHANGED, String.valueOf(wasChanged));
		return props;
	}

	public void changePassword(String newPassword) {
		SecureRandom random = new SecureRandom();

		byte[] salt = new byte[16];
		// A new 16-byte salt for every change means the same password gives a different hash each
		// time it is set.
		random.nextBytes(salt);

		try {
			// If hashing throws, the previous secret, salt and wasChanged stay untouched, because
			// all three are assigned only after the hash succeeds.
			this.sharedSecret = hashPassword(newPassword, salt);
			this.salt = salt;
			wasChanged = true;
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			logger.error("Unerwarteter Fehler beim Hashing des Passworts", e);
		}
	}

	public boolean checkPassword(String password) {
		if (password == null) {
			return false;
		}
		try {
			// Reuses the stored salt so the same input gives the same hash; any mismatch,
			// including an empty string against a non-empty password, returns false.
			return Arrays.equals(hashPassword(password, salt), sharedSecret);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			logger.error("Unerwarteter Fehler beim Hashing des Passworts", e);
			return false;
		}
	}

	private byte[] hashPassword(String newPassword, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// 65536 iterations and a 128-bit key length, so the stored secret is 16 bytes;
		// checkPassword only matches if these parameters stay the same as when the hash was
		// stored.
		KeySpec spec = new PBEKeySpec(newPassword.toCharArray(), salt, 65536, 128);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		return factory.generateSecret(spec).getEncoded();
	}

	/**
	 * Builds an 8-character password with at least 2 uppercase letters, 2 lowercase letters and 2
	 * digits, then 2 more from the combined set.
	 */
	public String generatePassword() {
		// without 0, O, I, l
		String upperCaseSet = "ABCDEFGHJKLMNPQRSTUVWXYZ";
		String lowerCaseSet = "abcdefghijkmnopqrstuvwxyz";
		String numberSet = "123456789";

		String upperCaseLetters = RandomStringUtils.random(2, upperCaseSet);
		String lowerCaseLetters = RandomStringUtils.random(2, lowerCaseSet);
		String numbers = RandomStringUtils.random(2, numberSet);
		String totalChars = RandomStringUtils.random(2, upperCaseSet + lowerCaseSet + numberSet);

		String combinedChars = upperCaseLetters.concat(lowerCaseLetters).concat(numbers).concat(totalChars);
		List<Character> pwdChars = combinedChars.chars().mapToObj(c -> (char) c).collect(Collectors.toList());
		// Shuffling keeps the guaranteed character classes out of fixed positions; otherwise every
		// password would start with two uppercase letters.
		Collections.shuffle(pwdChars);

		// Joins the shuffled characters back into a String via a StringBuilder.
		String password = pwdChars.stream().collect(StringBuilder::new, StringBuilder::append, StringBuilder::append).toString();

		return password;
	}

	public Logger getLogger() {
		return logger;
	}

	public byte[] getSharedSecret() {
		return sharedSecret;
	}

	public byte[] getSalt() {
		return salt;
	}

	public boolean isWasChanged() {
		return wasChanged;
	}

	public String getZipPassword() {
		return zipPassword;
	}

	public String getDEFAULT_PASSWORD() {
		return DEFAULT_PASSWORD;
	}

	public void setSharedSecret(final byte[] sharedSecret) {
		this.sharedSecret = sharedSecret;
	}

	public void setSalt(final byte[] salt) {
		this.salt = salt;
	}

	public void setWasChanged(final boolean wasChanged) {
		this.wasChanged = wasChanged;
	}

	public void setZipPassword(final String zipPassword) {
		this.zipPassword = zipPassword;
	}

	public void setDEFAULT_PASSWORD(final String DEFAULT_PASSWORD) {
		this.DEFAULT_PASSWORD = DEFAULT_PASSWORD;
	}
}
