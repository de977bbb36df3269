/*
 * Checked exception thrown by Configuration, carrying a user-facing message about the failure.
 */
package rs.syvilix.herc.conf;

public class ConfigurationException extends Exception {
	
	private static final long serialVersionUID = 1L;
		
		public ConfigurationException() {
		}

		public ConfigurationException(String poruka) {
			super(poruka);
		}
}
