package syrelio.sdk;

/**
 * Device and phone information sent with a device data request.
 */
public class ClientRequest {
	public String clientIP;
	public String serialNumber;
	public String androidVersion;
	public String appVersion;
	public String calibType;
	public String fWVersion;
	public String hWVersion;
	public String phoneHWVersion;
	public String phoneIMEI;
	public String data;
}
