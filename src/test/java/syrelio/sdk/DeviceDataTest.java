/*
 * Exercises DeviceData through SyreLioAPI against a local server that holds only unit 501. A held
 * unit downloads and then streams, while an unheld one fails with the server's status and video is
 * refused. A download before any AfterConnect is refused.
 */
package syrelio.sdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import syrelio.stubs.CameraStub;
import syrelio.stubs.DataServerStub;
import syrelio.stubs.UnitFiles;

/** Downloading the unit's data from the data server. */
public class DeviceDataTest extends CameraTest {
	private DataServerStub server;

	@Before
	public void serve() throws Exception {
		File served = Files.createTempDirectory("served").toFile();
		UnitFiles.write(served, 501, 0, 1);
		server = new DataServerStub(served);
		// Static, so it points every later download in the process at this server.
		DeviceData.serverAddress = server.address();
	}

	@After
	public void stopServing() {
		server.stop();
	}

	@Test
	public void downloadFillsTheUnitDirectoryAndVideoStarts() throws Exception {
		CameraStub.attach(RuntimeEnvironment.getApplication(), 501, 1, 1, scene(3000));
		connect();
		// False until the download has written the unit's files.
		assertFalse(SyreLioAPI.CheckDeviceData());
		SyreLioAPI.DownloadDeviceData(app);
		// Waits up to 10 s for the "done" that App queues only on success.
		assertEquals("done", app.downloads.poll(10, SECONDS));
		assertTrue(new File(SyreLioAPI.mSyrelioPath + "/501/5c.bin").exists());
		assertTrue(SyreLioAPI.CheckDeviceData());
		api.StartVideo();
		// On a flat unit counts equal °C x 100, so the spot reads 3000.
		assertEquals(3000, frame().temperatures[spot]);
	}

	@Test
	public void aUnitTheServerDoesNotHoldFailsAndVideoIsRefused() throws Exception {
		CameraStub.attach(RuntimeEnvironment.getApplication(), 502, 1, 1, scene(3000));
		connect();
		SyreLioAPI.DownloadDeviceData(app);
		String result = app.downloads.poll(10, SECONDS);
		assertNotEquals("done", result);
		// DeviceData reports the toString of its IOException, which carries the 404 status.
		assertTrue(result.contains("404"));
		try {
			api.StartVideo();
			fail();
		} catch (Exception e) {
			assertEquals("Unable to start video with device data", e.getMessage());
		}
	}

	@Test
	public void downloadBeforeAfterConnectIsRefused() throws Exception {
		// As in a new process: no AfterConnect has run yet.
		ReflectionHelpers.setStaticField(SyreLioAPI.class, "deviceData", null);
		try {
			SyreLioAPI.DownloadDeviceData(new App());
			fail();
		} catch (Exception e) {
			assertEquals("Unable to start download! Make sure device is connected.", e.getMessage());
		}
	}
}
