// The health card (RFZO) of VirtualCard: files 0D01..0D04 built from the lines of a .txt data file,
// "<file> <tag> <ASCII|UTF-16LE> <value>", tag in decimal, '#' starts a comment line.
package standin;

import static java.nio.charset.StandardCharsets.*;
import static standin.VirtualCard.sw;

import java.io.*;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.*;

import org.bouncycastle.util.encoders.Hex;

class HealthCard implements VirtualCard.Applet {
	static final byte[] AID = Hex.decode("F38100000253455256535A4B01");
	private final Map<Integer, byte[]> files = new TreeMap<>();
	private byte[] selected;

	HealthCard(File dataFile) throws IOException {
		Map<Integer, ByteArrayOutputStream> content = new TreeMap<>();
		for (int id = 0x0D01; id <= 0x0D04; id++)
			content.put(id, new ByteArrayOutputStream());
		List<String> lines = Files.readAllLines(dataFile.toPath(), UTF_8);
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n).strip();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] w = line.split("\\s+", 4);
			try {
				ByteArrayOutputStream file = content.get(Integer.parseInt(w[0], 16));
				Charset charset = w[2].equals("ASCII") ? US_ASCII : w[2].equals("UTF-16LE") ? UTF_16LE : null;
				byte[] value = (w.length > 3 ? w[3] : "").getBytes(charset);
				file.write(le16(Integer.parseInt(w[1])));
				file.write(le16(value.length));
				file.write(value);
			} catch (RuntimeException e) {
				throw new IOException(dataFile + ":" + (n + 1) + ": expected <file 0D01..0D04> <tag> <ASCII|UTF-16LE> <value>");
			}
		}
		content.forEach((id, c) -> {
			byte[] len = le16(c.size());
			byte[] file = Arrays.copyOf(new byte[] { 0, 0, len[0], len[1] }, 4 + c.size());
			System.arraycopy(c.toByteArray(), 0, file, 4, c.size());
			files.put(id, file);
		});
	}

	private static byte[] le16(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}

	@Override
	public void reset() {
		selected = null;
	}

	@Override
	public byte[] process(byte[] c) {
		VirtualCard.Apdu a = VirtualCard.Apdu.parse(c);
		switch (a.ins()) {
		case 0xA4:
			if (a.p1() == 4)
				return sw(Arrays.equals(a.data(), AID) ? 0x9000 : 0x6A82);
			byte[] file = a.p1() == 0 && a.data().length == 2 ? files.get((a.data()[0] & 0xFF) << 8 | a.data()[1] & 0xFF) : null;
			if (file == null)
				return sw(0x6A82);
			selected = file;
			return sw(0x9000);
		case 0xB0:
			if (selected == null)
				return sw(0x6986);
			int offset = a.p1() << 8 | a.p2();
			if (offset >= selected.length)
				return sw(0x6B00);
			return sw(Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + a.le())), 0x9000);
		default:
			return sw(0x6D00);
		}
	}
}
