/*
 * Reads and writes settings in config.properties in the process working directory, creating an
 * empty file on first use. Nothing is cached: every getter reloads the whole file, and every
 * setter reloads it, changes one key and rewrites the whole file. I/O failures are logged and
 * rethrown as ConfigurationException with a user-facing message. getUrl combines the stored URL or
 * server address with fixed pieces to form the card reader endpoint.
 */
package rs.syvilix.herc.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Logger;

import rs.syvilix.herc.util.StringUtils;

public class Configuration {

	private static final Logger logger = Logger.getLogger(Configuration.class.getCanonicalName());
	
	
	private static final String CONFIG_FILE_NAME = "config.properties";
	
	public static final Integer DEFAULT_PORT = 2911;
	/**
	 * Path appended to whichever base getUrl picks.
	 */
	public static final String resurs = "/klinika/api/cardReader/";

	/**
	 * prefix and webPort frame the server address only when no URL is stored.
	 */
	public static final String prefix = "http://";
	public static final String webPort = ":8080";

	public static final Integer DEFAULT_TEST_PORT  = 55555;

	/**
	 * Resolves against the user.dir system property, so the file location changes with the
	 * directory the program is started from; an absent file is created empty, which makes the
	 * first read return empty Properties.
	 */
	private static File getFile() throws IOException, ConfigurationException{
		File file = new File(System.getProperty("user.dir")+File.separator+CONFIG_FILE_NAME );
		if(!file.exists()){
			boolean uspesno = file.createNewFile();
			if(!uspesno){
				logger.severe("Nemoguce je kreirati konfiguracioni fajl");
				throw new ConfigurationException("Nemogu\u0107e je kreirati konfiguracioni fajl.");
			}
		}
		return file;
	}
	
	
	private static Properties getProperties() throws ConfigurationException{
		
		InputStream is = null;
		InputStreamReader br = null;
		try {
			
			File file = getFile();
			
			is = new FileInputStream(file);
			// Reading through a UTF-8 reader makes Properties take the characters as they are
			// instead of the ISO-8859-1 it assumes for byte streams.
			br =  new InputStreamReader(is, "UTF-8");
						
			Properties config = new Properties();
			config.load(br);
			
			return config;
		
		} catch (FileNotFoundException fnfe) {
			logger.severe(fnfe.getLocalizedMessage());
			throw new ConfigurationException("Ne mo\u017ee se pristupiti konfiguracionom fajlu!");
		} catch (IOException ioe) {
			logger.severe(ioe.getLocalizedMessage());
			throw new ConfigurationException("Desila se gre\u0161ka prilikom pristupanja konfiguracionom fajlu!");
		} finally {
			// Closing the reader also closes the stream under it; the second close on is is then
			// harmless.
			if (br != null){				
				try {
					br.close();
				} catch (Exception ex) { }
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) { }
			}
		}
	}
	
	
	private static void saveProperties(Properties config) throws ConfigurationException {
		
		PrintWriter pw = null;
		try {
			
			File	file	= getFile();
			// PrintWriter truncates the file before store writes, so a failure midway can leave it
			// partly written; PrintWriter keeps write errors to itself until checkError.
			pw = new PrintWriter(file, "UTF-8");
			
			// store rewrites every key in its own order and adds a timestamp comment line, so
			// hand-written comments and key order in the file are not kept.
			config.store(pw, null);
			if (pw.checkError())
				throw new IOException("Greska pri upisu u " + file);
			
		} catch (FileNotFoundException fnfe) {
			logger.severe(fnfe.getLocalizedMessage());
			throw new ConfigurationException("Ne mo\u017ee se pristupiti konfiguracionom fajlu!");
		} catch (IOException ioe) {
			logger.severe(ioe.getLocalizedMessage());
			throw new ConfigurationException("Desila se gre\u0161ka prilikom pristupanja konfiguracionom fajlu!");
		} finally {

		    if (pw!=null){
		        try {
		            pw.close();
		        } catch (Exception ex) {}
			}
		}
		
	}
	
	
	
	private static String getProperty(String key) throws ConfigurationException {
		return getProperties().getProperty(key);
	}
	
	/**
	 * Reloading right before the change keeps keys set by other setters; a null value is rejected
	 * by Properties with a NullPointerException before anything is written.
	 */
	private static void setProperty(String key, String value) throws ConfigurationException {
		Properties config = getProperties();
		config.setProperty(key, value);
		saveProperties(config);
	}

	
	
	public static String getServerAddress() throws ConfigurationException {
		return getProperty("server");
	}
	
	public static void setServerAddress(String vrednost) throws ConfigurationException {
		setProperty("server", vrednost);
	}
	
	
	/**
	 * Missing or empty gives null, "2911" gives 2911, and "abc" gives a ConfigurationException;
	 * the file is read a second time for the parse.
	 */
	public static Integer getServerPort() throws ConfigurationException {
		String port = getProperty("port");
		if (port == null || port.isEmpty()) {
			return null;
		}
		try {
			return Integer.parseInt(getProperty("port"));
		} catch (NumberFormatException nfe) {
			throw new ConfigurationException("Nije dobro formatiran broj serverskog porta");
		}
	}
	
	public static void setServerPort(String vrednost) throws ConfigurationException {
		setProperty("port", vrednost);
	}
	
	
	public static String getLastUsedUsername() throws ConfigurationException{
		return getProperty("username");
	}
	
	public static void setLastUsedUsername(String vrednost) throws ConfigurationException {
		setProperty("username", vrednost);
	}
	
	/**
	 * parseBoolean is true only for "true" in any letter case, so a missing key or any other text
	 * gives false.
	 */
	public static Boolean getWebService() throws ConfigurationException {
		String value=getProperty("webService");
		return Boolean.parseBoolean(value);
	}

	public static void setWebService(Boolean vrednost) throws ConfigurationException {
		setProperty("webService", String.valueOf(vrednost));
	}

	public static String getWebUrl() throws ConfigurationException {
		return getProperty("URL");
	}
	
	public static void setWebUrl(String url) throws ConfigurationException {
		setProperty("URL", url);
	}

	public static String getUrl() throws ConfigurationException {

		if (StringUtils.exists(getWebUrl()))
			return getWebUrl() + resurs;
		return prefix + getServerAddress() + webPort + resurs;
	}
	
	/**
	 * Returns the raw text, or null when the key is absent; no number check is done here.
	 */
	public static String getTestPort() throws ConfigurationException{
		return getProperty("testPort");
	}
	
	public static void setTestPort(String vrednost) throws ConfigurationException {
		setProperty("testPort", vrednost);
	}
	
	public static void setLDAP(Boolean vrednost) throws ConfigurationException {
		setProperty("ldap", String.valueOf(vrednost));
	}
	
	/**
	 * True only when both "ldap" and "ldap_activated" parse as true, so setLDAP(true) alone does
	 * not switch it on.
	 */
	public static Boolean getLDAP() throws ConfigurationException {
		String value = getProperty("ldap");
		Boolean activated = getLDAPActivated();
		if(Boolean.parseBoolean(value) && activated)
			return true;
		return false;
	}
	
	/**
	 * A missing or empty value gives false, the same result parseBoolean would give.
	 */
	public static Boolean getLDAPActivated() throws ConfigurationException{
		String ldapActivated = getProperty("ldap_activated");
		if(ldapActivated == null || ldapActivated.isEmpty())
			return false;
		return Boolean.parseBoolean(ldapActivated);
	}
	
}
