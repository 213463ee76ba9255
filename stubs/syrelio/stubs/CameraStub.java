/*
 * Stand-in for the USB thermal camera, not the real device. attach() puts one camera, with a
 * bulk IN and a bulk OUT endpoint, on Robolectric's UsbManager with permission. As the shadow of
 * the connection the SDK opens to it (named in robolectric.properties), it reads every
 * configuration sent and, while configuration entry 13 is 2, sends a frame of the scene every
 * framePeriod ms: a 512-byte header (shorts 5-6 serial, 7 hardware, 8 firmware, 14 and 15 the
 * sensor readings, 18 the last configuration entry 18 received) and the scene's counts.
 */
package syrelio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class CameraStub extends ShadowUsbDeviceConnection {
	private static final int framePeriod = 50;
	private static final int configLength = 512;
	private static int serial, hardware, firmware;
	/** Counts of the scene, 384 x 288, row by row. */
	public static volatile int[] scene;
	/** Sensor readings sent in header shorts 14 and 15. */
	public static volatile short sensor14 = 2000, sensor15 = 2000;
	/** The last configuration received. */
	public static final short[] received = new short[configLength / 2];
	/** Frames sent since attach. */
	public static volatile int framesSent;

	private volatile boolean open, streaming;

	public static void attach(Context context, int serialNumber, int hardwareNumber, int firmwareNumber, int[] counts) {
		serial = serialNumber;
		hardware = hardwareNumber;
		firmware = firmwareNumber;
		scene = counts;
		sensor14 = sensor15 = 2000;
		framesSent = 0;
		Arrays.fill(received, (short) 0);
		UsbInterface usbInterface = new UsbInterface(0, 0, "camera", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "camera", 0, 0);
		configuration.setInterfaces(new Parcelable[] {usbInterface});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0, 0, 0, 0, 0, "stand-in", "camera", "1",
				new UsbConfiguration[] {configuration}, String.valueOf(serialNumber), false, false, false, false, false).build(new IUsbSerialReader.Default());
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
	}

	@Implementation
	@Override
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		boolean claimed = super.claimInterface(usbInterface, force);
		open = true;
		new Thread(this::readConfigurations, "camera config").start();
		new Thread(this::streamFrames, "camera stream").start();
		return claimed;
	}

	@Implementation
	@Override
	protected boolean releaseInterface(UsbInterface usbInterface) {
		open = false;
		return super.releaseInterface(usbInterface);
	}

	private void readConfigurations() {
		DataInputStream in = new DataInputStream(getOutgoingDataStream());
		byte[] bytes = new byte[configLength];
		while (open) {
			try {
				in.readFully(bytes);
			} catch (IOException e) {
				// The pipe fails a read while its last writer thread has ended; wait for the next.
				pause(10);
				continue;
			}
			synchronized (received) {
				ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(received);
			}
			streaming = received[13] == 2;
		}
	}

	private void streamFrames() {
		while (open) {
			if (streaming) {
				try {
					writeIncomingData(frame());
					framesSent++;
				} catch (IllegalStateException e) {
					// no request reads the IN endpoint
				}
			}
			pause(framePeriod);
		}
	}

	private static byte[] frame() {
		ByteBuffer frame = ByteBuffer.allocate(configLength + 2 * scene.length).order(ByteOrder.LITTLE_ENDIAN);
		frame.putInt(10, serial).putShort(14, (short) hardware).putShort(16, (short) firmware);
		frame.putShort(28, sensor14).putShort(30, sensor15).putShort(36, received[18]);
		frame.position(configLength);
		for (int count : scene)
			frame.putShort((short) count);
		return frame.array();
	}

	private static void pause(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
