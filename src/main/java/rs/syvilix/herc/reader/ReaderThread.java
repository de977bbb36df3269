/*
 * Watches one smart card reader, picked by its index among the PC/SC terminals, on its own thread.
 * It reports reader and card events either to the socket server through ServerSender or, when
 * Window.isUseWS() is true, through HeRcHelper.cardAction. run looks up the terminal and announces
 * it. It then hands the terminal to a Reader that calls back into the ReaderListener methods here,
 * waits for that Reader to end, and loops while the reader's name is still listed. Card insertion
 * stores the card, then reads its info and then its photo; removal events clear the card.
 */
package rs.syvilix.herc.reader;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import rs.syvilix.herc.cards.ECard;
import rs.syvilix.herc.cards.EInfo;
import rs.syvilix.herc.gui.Window;
import rs.syvilix.herc.server.ServerSender;
import rs.syvilix.herc.ws.HeRcHelper;

/**
* Ova klasa se koristi za detekciju citaca kartica
* koji su prikljuceni na racunar. Pokrece se thread
* u kome se kreira jedan terminal. Terminal predstavlja jedan citac.
*/

public class ReaderThread extends Thread implements ReaderListener {
	protected static final Logger logger = Logger.getLogger(ReaderThread.class.getCanonicalName());
	/**
	 * Card last passed to cardInserted; readerRemoved and cardRemoved set it back to null, and
	 * readCardContent then does nothing.
	 */
	private ECard card = null;
	private Window window = null;
	/**
	 * Index into terminals.list(); if it is past the end, getTerminal throws and run handles that
	 * as a missing reader.
	 */
	private Integer terminalNum = null;
	
	public ReaderThread(Window w, Integer no) {
		window = w;
		terminalNum = no;
		
		//AddProviderNeccessarySecurity
	    BouncyCastleProvider bcprovider = new BouncyCastleProvider();
	    // Security.addProvider returns -1 and changes nothing when a provider of that name is
	    // already installed, so later ReaderThread instances add no duplicate.
	    Security.addProvider(bcprovider);
	    
	    // Starts run as the last step, so window and terminalNum are already set when the thread
	    // reads them.
	    start();
	}
	/**
	 * Class-level synchronized together with getTerminalList, so two threads never replace the
	 * shared PC/SC context at the same time.
	 */
	private static synchronized CardTerminal getTerminal(Integer terminalNum) throws Exception {
		CardTerminals terminals = null;
		Class pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");
		Field contextId = pcscterminal.getDeclaredField("contextId");
		contextId.setAccessible(true);

		// A non-zero static contextId means a context already exists; it is replaced with a
		// freshly established user-scope context before the terminals are listed.
		if (contextId.getLong(pcscterminal) != 0) {
			// Establish a new PC/SC context
			Class pcsc = Class.forName("sun.security.smartcardio.PCSC");
			Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", new Class[]{ Integer.TYPE  });
			SCardEstablishContext.setAccessible(true);
			
			Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
			SCARD_SCOPE_USER.setAccessible(true);
			
			long newId = (Long)SCardEstablishContext.invoke(pcsc, new Object[]{ SCARD_SCOPE_USER.getInt(pcsc) });
			contextId.setLong(pcscterminal, newId);

			// Get a list of all terminals
			TerminalFactory factory = TerminalFactory.getDefault();
			terminals = factory.terminals();

			// Clear the cached terminals
			Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
			fieldTerminals.setAccessible(true);
			
			Class classMap = Class.forName("java.util.Map");
			Method clearMap =  classMap.getDeclaredMethod("clear", new Class[]{});
			// Emptying this map makes list() build its CardTerminal objects again rather than
			// returning the ones held from the earlier context.
			clearMap.invoke(fieldTerminals.get(terminals), new Object[]{}); // map from name to CardTerminal
		} else {
			// Get a list of all terminals
			TerminalFactory factory = TerminalFactory.getDefault();
			// With contextId still zero, the default factory's terminals are used as they are.
			terminals = factory.terminals();
		}

		// Return the terminal at the requested index.
		List<CardTerminal> terminalList = terminals.list();
		// Throws IndexOutOfBoundsException when fewer than terminalNum + 1 readers are attached;
		// for example, index 1 with one reader fails and run reports a removed reader.
		return terminalList.get(terminalNum); 
	}
	
	/**
	 * Same context refresh as getTerminal, but returns the whole list; run uses it to see whether
	 * its reader is still attached and whether any reader remains.
	 */
	public static synchronized List<CardTerminal> getTerminalList() throws Exception {
		CardTerminals terminals = null;
		Class pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");
		Field contextId = pcscterminal.getDeclaredField("contextId");
		contextId.setAccessible(true);

		if (contextId.getLong(pcscterminal) != 0) {
			// Establish a new PC/SC context
			Class pcsc = Class.forName("sun.security.smartcardio.PCSC");
			Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", new Class[]{ Integer.TYPE  });
			SCardEstablishContext.setAccessible(true);
			
			Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
			SCARD_SCOPE_USER.setAccessible(true);
			
			long newId = (Long)SCardEstablishContext.invoke(pcsc, new Object[]{ SCARD_SCOPE_USER.getInt(pcsc) });
			contextId.setLong(pcscterminal, newId);

			// Get a list of all terminals
			TerminalFactory factory = TerminalFactory.getDefault();
			terminals = factory.terminals();

			// Clear the cached terminals
			Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
			fieldTerminals.setAccessible(true);
			
			Class classMap = Class.forName("java.util.Map");
			Method clearMap =  classMap.getDeclaredMethod("clear", new Class[]{});
			clearMap.invoke(fieldTerminals.get(terminals), new Object[]{}); // map from name to CardTerminal
		} else {
			// Get a list of all terminals
			TerminalFactory factory = TerminalFactory.getDefault();
			terminals = factory.terminals();
		}

		// Falls back to an empty list if no CardTerminals object was obtained.
		List<CardTerminal> terminalList =  (terminals != null) ? terminals.list() : new ArrayList<CardTerminal>();
		return terminalList;
	}
	
	public void run() {
		// Set only in web-service mode, right after readerRemoved is sent once; it then ends the
		// loop.
		boolean removed = false;
		while (true) {
			CardTerminal terminal = null;
			// cekaj da se citac pojavi..
			try {
				terminal = getTerminal(terminalNum);
				if (!Window.isUseWS()) {
					readerPresent(terminal.getName());
				}else {
					HeRcHelper.cardAction(terminal.getName(), "readerPresent");
					window.logAction("Čitač kartice je prisutan");
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Terminal error", e);
				// In socket mode the failure becomes READER_REMOVED and terminal stays null, so
				// the loop ends once the Reader below returns.
				if (!Window.isUseWS()) {
					readerRemoved();
				}else {
					try {
						if (!removed) {
							HeRcHelper.cardAction("", "readerRemoved");
							window.logAction("Čitač kartice je uklonjen");
							removed = true;
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}        
			}
			
			if (removed ) {
				break;
			}
			
	        // Reader reports card events back through this object's ReaderListener methods.
	        Reader reader = new Reader(terminal);
	        reader.addCardListener(this);
	        logger.info("Terminal inicijalizovan.");
	        try {
				// Waits for the Reader to finish; an interrupt of this thread ends the loop.
				reader.join();
			} catch (InterruptedException e) {
				break;
			}
	        if (terminal == null) {
	        	break;
	        }
			try {
				// Matches by name, so a reader replugged under the same name keeps the loop going,
				// while a vanished name ends it.
				List<CardTerminal> terminalList = getTerminalList();
				Boolean foundTerminal = false;
				for ( CardTerminal ct : terminalList) {
					if (ct.getName().equals(terminal.getName())) {
						foundTerminal = true;
					}
				}
				if ( !foundTerminal ) {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		
		try {
			// Exits the whole process with -1 when no reader is left or the list cannot be read;
			// if another reader is still attached, only this thread ends.
			if ( getTerminalList().size() == 0 ) {
				System.exit(-1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		
	}
	
	/**
	 * A new ServerSender is built for each event; it shares the login token and the last sent
	 * operation with every other instance.
	 */
	private void sendToServer(String operation, String params) {
		window.logAction(operation + (params != null ? "\t"+params : ""));
		ServerSender serverSender = new ServerSender(window);
		serverSender.send(operation,params);
	}
	
	private void notifyServer(String operation, String msg) {
		notifyServer(operation, msg, null);
	}
	
	private void notifyServer(String operation, String msg, boolean sendToServer) {
		notifyServer(operation, msg, null, sendToServer);
	}

	private void notifyServer(String operation, String msg, String param) {
		notifyServer(operation, msg, param, true);
	}
	
	/**
	 * All overloads end here: msg goes only to the log, param is logged and sent as the server
	 * parameters, and sendToServer false keeps the event local.
	 */
	private void notifyServer(String operation, String msg, String param, boolean sendToServer) {
		logger.info("Operacija: "+operation+" :: poruka: "+msg+(param != null ? " :: param "+param : ""));
		if (sendToServer)
			sendToServer(operation, param);
	}
	
	
	
	/**
	 * An exception from reading the info or from handlePhoto is reported as a card read error; in
	 * socket mode the read is bracketed by CARD_READ_START and CARD_READ_END log entries.
	 */
	public void readCardContent() {
		if (card == null) return;
		
		try {
			if ( !Window.isUseWS()) {
				cardReadStart();
				EInfo info = card.readInfo();
				cardReadEnd();
				notifyServer("CARD_INSERTED", "Kartica ubacena.", info.getCardInfoJson());
			}else {
				EInfo info = card.readInfo();
				HeRcHelper.cardAction(info.getCardInfoJson(), "cardInserted");
				window.logAction("Učitavanje kartice" + (info.getCardInfoJson() != null ? "\t"+info.getCardInfoJson() : ""));
			}
			// Runs after the info is sent, so CARD_INSERTED goes out before PHOTO_LOADED.
			handlePhoto();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Read info exception", e);
			if ( !Window.isUseWS()) {
				cardReadError(e.getMessage());
			}else {
				try {
					HeRcHelper.cardAction("", "cardReadError");
					window.logAction("Greška pri učitavanju kartice");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public void cardInserted(ECard card) {
		this.card = card;
		readCardContent();
	}
	
	/**
	 * Cards without a photo send nothing; otherwise the photo goes out as a base64 JPEG string.
	 */
	private void handlePhoto() throws Exception {
		if (card.hasPhoto()) {
			//TODO: ako treba ucitati sliku u pozadini...
			Image image = card.readPhoto();
			// TYPE_INT_BGR has no alpha channel, so the JPEG writer can encode it. getWidth(null)
			// returns -1 while the size is unknown, the constructor then throws, and
			// readCardContent reports a read error.
			BufferedImage bufferedImage = new BufferedImage(image.getWidth(null),image.getHeight(null), 
					BufferedImage.TYPE_INT_BGR);

			//then paint the awt image on this buffered image
			Graphics graphics = bufferedImage.createGraphics();

			graphics.drawImage(image, 0, 0, null);
			
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			 
			ImageIO.write(bufferedImage, "jpg", output);
			 
			byte[] bytes = output.toByteArray();
			// Base64 turns every 3 bytes into 4 characters, so a 3000-byte JPEG becomes 4000
			// characters.
			String photo = DatatypeConverter.printBase64Binary(bytes);

			if (!Window.isUseWS()) {
				notifyServer("PHOTO_LOADED", "Ucitana fotografija sa kartice", photo);
			}else {
				try {
					HeRcHelper.cardAction(photo, "photoLoaded");
					window.logAction("Slika je učitana");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			
		}
	}
	
	@Override
	public void readerPresent(String readerName) {
		notifyServer("READER_PRESENT", "Pronadjen citac: "+readerName, readerName);
	}

	@Override
	public void readerRemoved() {
		// Until cardInserted supplies a new card, readCardContent returns at once.
		card = null;
		notifyServer("READER_REMOVED", "Citac uklonjen.");
	}

	@Override
	public void cardPresent() {
		notifyServer("CARD_PRESENT", "Kartica prisutna.");
	}

	@Override
	public void cardReadError(String message) {
		notifyServer("CARD_READ_ERROR", "Greska pri citanju: "+message, message);
	}

	@Override
	public void cardRemoved() {
		card = null;
		notifyServer("CARD_REMOVED", "Kartica uklonjena.");
	}

	@Override
	public void cardReadStart() {
		notifyServer("CARD_READ_START", "Pocelo citanje kartice",false);
	}

	@Override
	public void cardReadEnd() {
		notifyServer("CARD_READ_END", "Zavrseno citanje kartice",false);
	}


	@Override
	public void cardWrong() {
		notifyServer("WRONG_CARD", "Pogresan tip kartice je ubacen u citac");
	}

	@Override
	public void logAction(String text) {
		window.logAction(text);
	}
}
