/*
 * Swing main window that edits the connection settings, runs the connection test, login and
 * logout, and shows a log. Each action first saves the fields to Configuration, then picks the web
 * service (HeRcHelper) or the TCP ServerSender from the saved flag. A successful login starts a
 * keepalive thread and, the first time only, one ReaderThread per card terminal; disconnect stops
 * the keepalive and can start a reconnection thread. login and disconnect are synchronized because
 * they share the keepalive and reconnection fields.
 */
package rs.syvilix.herc.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import rs.syvilix.herc.conf.Configuration;
import rs.syvilix.herc.conf.ConfigurationException;
import rs.syvilix.herc.reader.ReaderThread;
import rs.syvilix.herc.server.KeepaliveThread;
import rs.syvilix.herc.server.ReconnectionThread;
import rs.syvilix.herc.server.ServerSender;
import rs.syvilix.herc.util.StringUtils;
import rs.syvilix.herc.ws.HeRcHelper;

/**
 * Glavni prozor: podesavanja, prijava i dnevnik dogadjaja.
 */
public class Window extends JFrame {
	private static final long serialVersionUID = 1L;
	protected static final Logger logger = Logger.getLogger(Window.class.getCanonicalName());

	final JTextField server = new JTextField(15);
	final JTextField port = new JTextField(5);
	final JCheckBox webService = new JCheckBox("Koristi web servis");
	final JTextField url = new JTextField(20);
	final JTextField username = new JTextField(15);
	final JPasswordField password = new JPasswordField(15);
	final JButton testButton = new JButton("Test konekcije");
	final JButton loginButton = new JButton("Prijava");
	final JButton logoutButton = new JButton("Odjava");
	final JTextArea log = new JTextArea(15, 50);

	private KeepaliveThread keepalive = null;
	private ReconnectionThread reconnection = null;
	private boolean readersStarted = false;

	public Window() {
		super("HeRc - čitač kartica");
		try {
			server.setText(StringUtils.notNull(Configuration.getServerAddress()));
			Integer savedPort = Configuration.getServerPort();
			port.setText(String.valueOf(savedPort != null ? savedPort : Configuration.DEFAULT_PORT));
			webService.setSelected(Configuration.getWebService());
			url.setText(StringUtils.notNull(Configuration.getWebUrl()));
			username.setText(StringUtils.notNull(Configuration.getLastUsedUsername()));
		} catch (ConfigurationException e) {
			// A configuration error is only logged; the window is still built with whatever fields
			// were already filled.
			logAction(e.getMessage());
		}
		JPanel form = new JPanel(new GridLayout(0, 2));
		// labels and fields are parallel arrays laid out as label and field rows of a two-column
		// grid, so their order must match.
		String[] labels = { "Server", "Port", "Web servis", "URL web servisa", "Korisničko ime", "Lozinka" };
		JComponent[] fields = { server, port, webService, url, username, password };
		for (int i = 0; i < labels.length; i++) {
			form.add(new JLabel(labels[i]));
			form.add(fields[i]);
		}
		JPanel buttons = new JPanel();
		buttons.add(testButton);
		buttons.add(loginButton);
		buttons.add(logoutButton);
		testButton.addActionListener(e -> testConnection());
		loginButton.addActionListener(e -> login());
		logoutButton.addActionListener(e -> logout());
		log.setEditable(false);
		getContentPane().add(form, BorderLayout.NORTH);
		getContentPane().add(buttons, BorderLayout.CENTER);
		getContentPane().add(new JScrollPane(log), BorderLayout.SOUTH);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();
	}

	public static void main(String[] args) {
		new Window().setVisible(true);
	}

	/**
	 * Reads the saved flag, not the checkbox, which is why the actions call saveSettings first; a
	 * configuration error counts as TCP.
	 */
	public static boolean isUseWS() {
		try {
			return Configuration.getWebService();
		} catch (ConfigurationException e) {
			logger.warning(e.getMessage());
			return false;
		}
	}

	public void logAction(String text) {
		logger.info(text);
		// The append is queued on the Swing event thread, so logAction can be called from any
		// thread.
		SwingUtilities.invokeLater(() -> log.append(text + "\n"));
	}

	private void saveSettings() throws ConfigurationException {
		Configuration.setServerAddress(server.getText().trim());
		Configuration.setServerPort(port.getText().trim());
		Configuration.setWebService(webService.isSelected());
		Configuration.setWebUrl(url.getText().trim());
	}

	void testConnection() {
		try {
			saveSettings();
			boolean ws = isUseWS();
			boolean success = ws ? HeRcHelper.test() : new ServerSender(this).test();
			// ServerSender sam upisuje odgovor servera, ali ne i neuspelu konekciju
			if (ws || !success)
				logAction(success ? "Uspešna konekcija na server" : "Nije uspešna konekcija na server");
		} catch (Exception e) {
			logAction("Nije uspešna konekcija na server: " + e.getMessage());
		}
	}

	/**
	 * Prijava sa podacima iz prozora; vraca token ili null.
	 */
	public synchronized String login() {
		String token = null;
		try {
			saveSettings();
			String user = username.getText().trim();
			String pass = new String(password.getPassword());
			boolean ws = isUseWS();
			token = ws ? HeRcHelper.login(user, pass) : new ServerSender(this).login(user, pass);
			// When StringUtils.exists rejects the token, login returns null without a log line
			// here and starts no thread.
			if (!StringUtils.exists(token))
				return null;
			if (ws)
				logAction("Uspešna prijava");
			Configuration.setLastUsedUsername(user);
		} catch (Exception e) {
			logAction("Nije uspešna prijava: " + e.getMessage());
			return null;
		}
		// Any previous keepalive is interrupted before a new one is made, so a repeated login does
		// not leave the old one referenced.
		if (keepalive != null)
			keepalive.interrupt();
		keepalive = new KeepaliveThread(this);
		// The flag is set before the threads are made, and also when listing the terminals fails,
		// so reader threads are started at most once per window and a failure is not retried on
		// later logins.
		if (!readersStarted) {
			readersStarted = true;
			try {
				int readers = ReaderThread.getTerminalList().size();
				for (int i = 0; i < readers; i++)
					new ReaderThread(this, i);
			} catch (Exception e) {
				logAction("Čitači kartica nisu dostupni: " + e.getMessage());
			}
		}
		return token;
	}

	public synchronized void disconnect(boolean reconnect) {
		if (keepalive != null) {
			keepalive.interrupt();
			keepalive = null;
		}
		// A new reconnection thread is made only when none is alive, so repeated disconnects do
		// not start several.
		if (reconnect && (reconnection == null || !reconnection.isAlive())) {
			logAction("Veza sa serverom je prekinuta, ponovna prijava");
			reconnection = new ReconnectionThread(this);
		}
	}

	void logout() {
		try {
			if (isUseWS()) {
				HeRcHelper.logout();
				logAction("Uspešna odjava");
			} else {
				new ServerSender(this).logout();
			}
		} catch (Exception e) {
			logAction("Nije uspešna odjava: " + e.getMessage());
		}
		// The token is cleared and the keepalive stopped even when the server logout failed;
		// disconnect(false) starts no reconnection.
		ServerSender.setToken(null);
		disconnect(false);
	}
}
