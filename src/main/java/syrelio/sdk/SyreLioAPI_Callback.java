package syrelio.sdk;

import android.graphics.Bitmap;

/**
 * Implemented by the Activity that creates SyreLioAPI; receives every processed frame.
 */
public interface SyreLioAPI_Callback {
	/** The coloured frame and its range: minimum, maximum (°C x 100) and the shifted threshold. */
	void OnFrameGetSyreLioBMP(Bitmap bitmap, int[] range);
	/** The temperatures of the frame (°C x 100), row by row. */
	void OnFrameGetSyreLioTemperatures(int[] temperatures, int width, int height);
}
