/*
 * Stand-in for the OpenCard Framework (stubs/): no registry serves it here. Only what this project
 * calls, written from its callers.
 */
package opencard.core.terminal;

public class ResponseAPDU {

	private final byte[] bytes;

	public ResponseAPDU(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	public byte[] getBytes() {
		return bytes.clone();
	}
}
