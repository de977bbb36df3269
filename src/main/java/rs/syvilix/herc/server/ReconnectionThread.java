/*
 * Retries window.login() every 10 seconds on a thread started by the constructor, until a token
 * comes back or the thread is interrupted.
 */
package rs.syvilix.herc.server;

import java.util.logging.Logger;

import rs.syvilix.herc.gui.Window;
import rs.syvilix.herc.util.StringUtils;

public class ReconnectionThread extends Thread {
	protected static final Logger logger = Logger.getLogger(ReconnectionThread.class.getCanonicalName());
	private Window window = null;
	
	public ReconnectionThread(Window window) {
		this.window = window;
		start();
	}
	 
	public void run() {
		while (true) {
			try {
				Thread.sleep(10000);
				logger.info("Reconnect!");
				String token = window.login();
				if ( StringUtils.exists(token)) {
					// This sets the interrupt flag, so the next Thread.sleep throws
					// InterruptedException at once and the loop ends.
					interrupt();
				}
			} catch (InterruptedException ie) {
				logger.info("Prekidam sa pokusajima rekonekcije");
				break;
			} catch (Exception e) {
				logger.warning(e.getLocalizedMessage());
			}        
		}
	}

}
