package syrelio.sdk;

/**
 * Device configuration: 256 16-bit entries, sent to the device as 512 little-endian bytes.
 */
public class ConfigTable {
	public short[] values = new short[256];

	public ConfigTable() {
		values[sizeIndex()] = 512;
	}

	/** Entry holding the configuration length in bytes. */
	public int sizeIndex() { return 0; }

	/** Entry controlling the stream: 2 streams, 1 stops. */
	public int streamStateIndex() { return 13; }
}
