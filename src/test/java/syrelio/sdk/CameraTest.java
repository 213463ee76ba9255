package syrelio.sdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;

import dalvik.system.CloseGuard;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syrelio.stubs.CameraStub;
import syrelio.stubs.UnitFiles;

/** Base of the tests: a camera stand-in, a unit's files and an app that receives the frames. */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraTest {
	static final int width = 384, height = 288;
	/** A pixel of the background and one of the spot in scene(). */
	static final int background = 10 * width + 10, spot = 144 * width + 192;

	App app;
	SyreLioAPI api;

	/** An app's Activity: keeps each frame's temperatures, range and bitmap, and downloads. */
	public static class App extends Activity implements SyreLioAPI_Callback, DeviceData_Callback {
		final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
		final BlockingQueue<String> downloads = new LinkedBlockingQueue<>();
		private int[] temperatures;

		@Override
		public void OnFrameGetSyreLioTemperatures(int[] temperatures, int width, int height) {
			this.temperatures = temperatures.clone();
		}

		@Override
		public void OnFrameGetSyreLioBMP(Bitmap bitmap, int[] range) {
			frames.add(new Frame(temperatures, range.clone(), bitmap.copy(Bitmap.Config.ARGB_8888, false)));
		}

		@Override
		public void OnDeviceDataDownloaded(boolean success, String error) {
			downloads.add(success ? "done" : error);
		}
	}

	static class Frame {
		final int[] temperatures, range;
		final Bitmap bitmap;

		Frame(int[] temperatures, int[] range, Bitmap bitmap) {
			this.temperatures = temperatures;
			this.range = range;
			this.bitmap = bitmap;
		}

		int color(int pixel) {
			return bitmap.getPixel(pixel % width, pixel / width);
		}
	}

	/** 25.00 °C with a 40 x 40 spot at the given temperature (counts equal °C x 100 on a flat unit). */
	static int[] scene(int spotTemperature) {
		int[] scene = new int[width * height];
		for (int i = 0; i < scene.length; i++)
			scene[i] = Math.abs(i % width - 192) < 20 && Math.abs(i / width - 144) < 20 ? spotTemperature : 2500;
		return scene;
	}

	/** Attaches the camera and puts a flat unit's files in SyreLio/serial/, as after a download. */
	File unit(int serial, int deviceType, int calibType, int[] scene, int... badPixels) throws IOException {
		CameraStub.attach(RuntimeEnvironment.getApplication(), serial, 1, 1, scene);
		return UnitFiles.write(new File(SyreLioAPI.mSyrelioPath), serial, deviceType, calibType, badPixels);
	}

	/** Creates the API as an app does and connects it. */
	void connect() throws Exception {
		app = Robolectric.buildActivity(App.class).setup().get();
		api = new SyreLioAPI(app);
		api.ConnectToDevice();
		api.AfterConnect();
	}

	void startVideo() throws Exception {
		connect();
		api.StartVideo();
	}

	/** A frame whose raw data the camera built after this call. */
	Frame frame() throws InterruptedException {
		app.frames.clear();
		for (int skipped = 0; skipped < 2; skipped++)
			app.frames.poll(10, SECONDS);
		Frame frame = app.frames.poll(10, SECONDS);
		assertNotNull("no frame", frame);
		return frame;
	}

	@Before
	public void quiet() {
		// The SDK leaves allocations to the garbage collector; keep their warnings out of the log.
		CloseGuard.setEnabled(false);
	}

	@After
	public void close() {
		if (api != null)
			api.Close();
	}
}
