package syrelio.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import syrelio.sdk.DeviceData_Callback;
import syrelio.sdk.SyreLioAPI;
import syrelio.sdk.SyreLioAPI_Callback;

/**
 * The SDK's example: an Activity that connects to the camera, downloads the unit's data and
 * starts the video, keeping the last frame it receives.
 */
public class ExampleActivity extends Activity implements SyreLioAPI_Callback, DeviceData_Callback {
	SyreLioAPI api;
	volatile Bitmap lastBitmap;
	volatile int[] lastRange;
	volatile int[] lastTemperatures;
	volatile String error;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = new SyreLioAPI(this);
		try {
			api.ConnectToDevice();
			api.AfterConnect();
			SyreLioAPI.DownloadDeviceData(this);
		} catch (Exception e) {
			error = e.getMessage();
		}
	}

	@Override
	public void OnDeviceDataDownloaded(boolean success, String error) {
		try {
			if (success)
				api.StartVideo();
			else
				this.error = error;
		} catch (Exception e) {
			this.error = e.getMessage();
		}
	}

	@Override
	public void OnFrameGetSyreLioBMP(Bitmap bitmap, int[] range) {
		// The SDK draws the next frame into this bitmap, so keep a copy.
		lastBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
		lastRange = range.clone();
	}

	@Override
	public void OnFrameGetSyreLioTemperatures(int[] temperatures, int width, int height) {
		lastTemperatures = temperatures.clone();
	}
}
