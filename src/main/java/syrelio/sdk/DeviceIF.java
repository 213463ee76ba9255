package syrelio.sdk;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

/**
 * USB link to the camera: sends configurations on its bulk OUT endpoint and reads whole raw
 * frames from its bulk IN endpoint on a thread of its own, handing each to the callback.
 */
public class DeviceIF {
	/** Error codes of InitUSB */
	private static final int NO_DEVICE = -1;
	private static final int NO_PERMISSION = -2;
	private static final int OPEN_FAILED = -3;

	/** Raw frame length in bytes */
	private static final int rawFrameLength = 221696;
	private static final int transferTimeout = 1000;

	private final DeviceIF_Callback callback;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint endpointOut;
	private UsbRequest request;
	private volatile boolean running;

	public DeviceIF(DeviceIF_Callback callback) {
		this.callback = callback;
	}

	/**
	 * Opens the first attached device with a bulk IN and a bulk OUT endpoint and starts reading
	 * frames. Without permission, asks for it with permissionIntent.
	 *
	 * @return 0 when open, else NO_DEVICE, NO_PERMISSION or OPEN_FAILED
	 */
	public int InitUSB(UsbManager manager, PendingIntent permissionIntent) {
		for (UsbDevice device : manager.getDeviceList().values()) {
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface candidate = device.getInterface(i);
				UsbEndpoint in = null, out = null;
				for (int e = 0; e < candidate.getEndpointCount(); e++) {
					UsbEndpoint endpoint = candidate.getEndpoint(e);
					if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
						continue;
					if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
						in = endpoint;
					else
						out = endpoint;
				}
				if (in == null || out == null)
					continue;
				if (!manager.hasPermission(device)) {
					manager.requestPermission(device, permissionIntent);
					return NO_PERMISSION;
				}
				connection = manager.openDevice(device);
				if (connection == null || !connection.claimInterface(candidate, true))
					return OPEN_FAILED;
				usbInterface = candidate;
				endpointOut = out;
				request = new UsbRequest();
				request.initialize(connection, in);
				running = true;
				new Thread(this::readFrames, "DeviceIF").start();
				return 0;
			}
		}
		return NO_DEVICE;
	}

	private void readFrames() {
		UsbDeviceConnection link = connection;
		UsbRequest frameRequest = request;
		while (running) {
			ByteBuffer frame = ByteBuffer.allocate(rawFrameLength);
			if (!frameRequest.queue(frame) || link.requestWait() != frameRequest)
				break;
			callback.onRawReceived(frame.array());
		}
	}

	/** Sends a configuration to the device. */
	public void SetConfiguration(byte[] configuration) {
		UsbDeviceConnection link = connection;
		if (link != null)
			link.bulkTransfer(endpointOut, configuration, configuration.length, transferTimeout);
	}

	/** Ends the reading thread and closes the device. */
	public void Stop() {
		running = false;
		if (connection != null) {
			request.close();
			connection.releaseInterface(usbInterface);
			connection.close();
			connection = null;
		}
	}
}
