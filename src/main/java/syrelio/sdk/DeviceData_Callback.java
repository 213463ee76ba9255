package syrelio.sdk;

/**
 * Told once when a device data download ends.
 */
public interface DeviceData_Callback {
	/** @param error null on success, else what went wrong */
	void OnDeviceDataDownloaded(boolean success, String error);
}
