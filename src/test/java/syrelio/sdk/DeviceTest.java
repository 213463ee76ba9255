/*
 * Checks the USB life cycle against CameraStub: the numbers read at connect and the code when no
 * camera is attached. It also checks that StopVideo and Close each halt the frames the camera
 * sends.
 */
package syrelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import syrelio.stubs.CameraStub;

/** Connecting over USB, streaming, stopping and closing. */
public class DeviceTest extends CameraTest {

	@Test
	public void connectingReadsTheNumbersOfTheFirstFrame() throws Exception {
		// ConnectToDevice alone reads the numbers, so no unit files are written.
		CameraStub.attach(RuntimeEnvironment.getApplication(), 601, 3, 256, scene(2500));
		app = Robolectric.buildActivity(App.class).setup().get();
		api = new SyreLioAPI(app);
		api.ConnectToDevice();
		assertTrue(api.IsValidSerial());
		assertEquals(601, api.GetSerialNumber());
		assertEquals(3, api.GetHardwareNumber());
		assertEquals(7, api.GetFirmwareNumber());
	}

	@Test
	public void connectingWithNoCameraGivesTheCode() throws Exception {
		app = Robolectric.buildActivity(App.class).setup().get();
		try {
			new SyreLioAPI(app).ConnectToDevice();
			fail();
		} catch (Exception e) {
			// -1 is DeviceIF's NO_DEVICE.
			assertEquals("Unable to connect to device (code:-1)", e.getMessage());
		}
	}

	@Test
	public void videoStopsStartsAndCloses() throws Exception {
		unit(602, 0, 1, scene(3000));
		startVideo();
		assertEquals(3000, frame().temperatures[spot]);

		api.StopVideo();
		Thread.sleep(1500);
		// Entry 13 is ConfigTable's stream state, where 1 stops the stream.
		assertEquals(1, CameraStub.received[13]);
		int sent = CameraStub.framesSent;
		app.frames.clear();
		Thread.sleep(500);
		assertTrue(app.frames.isEmpty());
		// The camera's frame count has not moved in half a second.
		assertEquals(sent, CameraStub.framesSent);

		api.StartVideo();
		assertEquals(3000, frame().temperatures[spot]);

		api.Close();
		assertFalse(api.IsValidSerial());
		// A frame the camera was writing as it closed may still count.
		Thread.sleep(1500);
		sent = CameraStub.framesSent;
		Thread.sleep(500);
		// Once closed, the count holds still after the settling pause.
		assertEquals(sent, CameraStub.framesSent);
	}
}
