// Stand-in for the cards (the eID card, the health card, or a card of neither kind) on pcscd's virtual
// reader: it connects to the vsmartcard-vpcd driver as one card (connecting inserts it, closing the
// socket removes it) and answers the APDUs of the project's reading code from a readable data file.
package standin;

import java.io.*;
import java.net.Socket;
import java.security.Security;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class VirtualCard implements Closeable {
	static final byte[] ATR = { 0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01 };
	static final int DEFAULT_PORT = 35963;

	static {
		if (Security.getProvider("BC") == null) // PaceUtils asks for "AESCMAC" by name
			Security.addProvider(new BouncyCastleProvider());
	}

	/** The card's logic: a command APDU in, the response APDU (data, SW1, SW2) out. */
	interface Applet {
		byte[] process(byte[] apdu) throws Exception;

		/** Power on or reset: no PACE, no secure messaging, nothing selected. */
		default void reset() {
		}
	}

	/** A plain short command APDU; le 256 when absent or 00. */
	record Apdu(int ins, int p1, int p2, byte[] data, int le) {
		static Apdu parse(byte[] c) {
			// Only short APDUs are parsed here, while ISO/IEC 7816-4 also defines extended-length
			// ones, which start with a 00 byte followed by two length bytes.
			int lc = c.length > 5 ? c[4] & 0xFF : 0;
			int le = c.length == 5 ? c[4] & 0xFF : c.length > 5 + lc ? c[5 + lc] & 0xFF : 0;
			return new Apdu(c[1] & 0xFF, c[2] & 0xFF, c[3] & 0xFF, lc > 0 ? Arrays.copyOfRange(c, 5, 5 + lc) : new byte[0], le == 0 ? 256 : le);
		}
	}

	static byte[] sw(int sw) {
		return sw(new byte[0], sw);
	}

	static byte[] sw(byte[] data, int sw) {
		byte[] r = Arrays.copyOf(data, data.length + 2);
		r[data.length] = (byte) (sw >> 8);
		r[data.length + 1] = (byte) sw;
		return r;
	}

	private final Applet applet;
	private final Socket socket;

	/**
	 * Inserts the card: dataFile is the eID card's .properties, the health card's .txt, or null for a
	 * card of neither kind; vpcdPort is vpcd's port (35963 for the reader "Virtual PCD 00 00").
	 */
	public VirtualCard(File dataFile, int vpcdPort) throws IOException {
		if (dataFile == null)
			applet = c -> sw((c[1] & 0xFF) == 0xA4 ? 0x6A82 : 0x6D00);
		else if (dataFile.getName().endsWith(".properties"))
			applet = new EidCard(dataFile);
		else
			applet = new HealthCard(dataFile);
		socket = new Socket("localhost", vpcdPort);
		Thread thread = new Thread(this::serve, "VirtualCard " + (dataFile == null ? "other" : dataFile.getName()));
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				byte[] message = new byte[in.readUnsignedShort()];
				in.readFully(message);
				byte[] answer;
				if (message.length == 1) {
					if (message[0] != 4) { // 00 power off, 01 power on, 02 reset
						applet.reset();
						continue;
					}
					answer = ATR;
				} else {
					try {
						answer = applet.process(message);
					} catch (Exception e) {
						answer = sw(0x6F00);
					}
				}
				out.writeShort(answer.length);
				out.write(answer);
				out.flush();
			}
		} catch (IOException e) {
			// closed: the card is out
		}
	}

	/** Removes the card. */
	@Override
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/** VirtualCard <data file | other> [port]: keeps the card in until Enter or the end of standard input. */
	public static void main(String[] args) throws IOException {
		if (args.length < 1 || args.length > 2) {
			System.err.println("usage: VirtualCard <eid-card.properties | health-card.txt | other> [vpcd port, default " + DEFAULT_PORT + "]");
			System.exit(2);
		}
		File file = args[0].endsWith(".properties") || args[0].endsWith(".txt") ? new File(args[0]) : null;
		try (VirtualCard card = new VirtualCard(file, args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT)) {
			System.out.println("Card inserted (" + (file == null ? "neither eID nor health card" : file) + "); press Enter to remove it.");
			for (int c = 0; c != -1 && c != '\n';)
				c = System.in.read();
		}
		System.out.println("Card removed.");
	}
}
