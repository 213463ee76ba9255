/*
 * Runs ExampleActivity end to end. It serves a unit's files, points DeviceData at them and
 * attaches a camera that shows a hot square. It then builds the Activity, which connects,
 * downloads and starts video on its own. It polls the Activity's fields for a frame or an error,
 * saves the frame as a PNG and prints the unit's numbers and two temperatures.
 */
package syrelio.example;

import android.graphics.Bitmap;

import dalvik.system.CloseGuard;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syrelio.sdk.DeviceData;
import syrelio.stubs.CameraStub;
import syrelio.stubs.DataServerStub;
import syrelio.stubs.UnitFiles;

/**
 * Runs ExampleActivity under Robolectric, doing the host's part: the data server and camera
 * stand-ins with one TH unit looking at a 25 °C background with a 37 °C spot.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
	private static final int width = 384, height = 288, serial = 1234;

	@Test
	public void run() throws Exception {
		// The SDK leaves allocations to the garbage collector; keep their warnings out of the output.
		CloseGuard.setEnabled(false);
		File served = Files.createTempDirectory("data-server").toFile();
		// Serial, device type 2, calibration type 1, and three pixels marked bad in the served
		// map.
		UnitFiles.write(served, serial, 2, 1, 1000, 50000, 80000);
		DataServerStub server = new DataServerStub(served);
		// Set before the Activity is built, since its onCreate starts the download.
		DeviceData.serverAddress = server.address();
		int[] scene = new int[width * height];
		for (int i = 0; i < scene.length; i++)
			scene[i] = Math.abs(i % width - 192) < 20 && Math.abs(i / width - 144) < 20 ? 3700 : 2500;
		CameraStub.attach(RuntimeEnvironment.getApplication(), serial, 3, 5, scene);

		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// Waits at most 300 x 100 ms = 30 s; with no frame and no error, lastBitmap stays null and
		// compress below throws.
		for (int wait = 0; activity.lastBitmap == null && activity.error == null && wait < 300; wait++)
			Thread.sleep(100);
		Thread.sleep(500);
		if (activity.error != null)
			throw new Exception(activity.error);
		File png = new File("target/example.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			activity.lastBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Serial " + activity.api.GetSerialNumber() + ", hardware " + activity.api.GetHardwareNumber()
				+ ", firmware " + activity.api.GetFirmwareNumber());
		System.out.printf("Range %.2f to %.2f °C%n", activity.lastRange[0] / 100.0, activity.lastRange[1] / 100.0);
		// Row 10, column 10 lies on the background; row 144, column 192 is the centre of the
		// square.
		System.out.printf("Background %.2f °C, spot %.2f °C%n", activity.lastTemperatures[10 * width + 10] / 100.0,
				activity.lastTemperatures[144 * width + 192] / 100.0);
		System.out.println("Frame written to " + png.getAbsolutePath());
		activity.api.StopVideo();
		activity.api.Close();
		server.stop();
	}
}
