/*
 * Sends a keepalive every 10 seconds on a thread started by the constructor, stopping only when
 * interrupted.
 */
package rs.syvilix.herc.server;

import java.util.logging.Logger;

import rs.syvilix.herc.gui.Window;
import rs.syvilix.herc.ws.HeRcHelper;

public class KeepaliveThread extends Thread {
	protected static final Logger logger = Logger.getLogger(KeepaliveThread.class.getCanonicalName());
	private Window window = null;
	
	public KeepaliveThread(Window window) {
		this.window = window;
		start();
	}
	 
	public void run() {
		while (true) {
			try {
				// Sleeps first, so the first keepalive goes out 10 seconds after start.
				Thread.sleep(10000);
				logger.info("Keepalive!");

				if (!Window.isUseWS()) {
					ServerSender serverSender = new ServerSender(this.window);
					serverSender.keepalive();
				}else {
					String saved = HeRcHelper.keepAlive();
					// parseBoolean is true only for the text true, ignoring case; null or any
					// other reply disconnects the window.
					boolean success = Boolean.parseBoolean(saved);
					if (!success) {
						logger.warning("Nije uspesan keepalive. Smatram da sam izlogovan");
						this.window.disconnect(true);
					}
				}
			} catch (InterruptedException ie) {
				logger.info("Prekidam slanje keepalive poruka");
				break;
			} catch (Exception e) {
				logger.warning(e.getLocalizedMessage());
			}        
		}
	}

}
