package syrelio.sdk;

/**
 * Receives the raw frames read by DeviceIF.
 */
public interface DeviceIF_Callback {
	/** A whole raw frame: 512-byte header and the 16-bit counts. */
	void onRawReceived(byte[] data);
}
