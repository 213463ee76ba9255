package syrelio.sdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Bad-pixel replacement: finds the pixels that stand out of sample frames of a uniform scene
 * and marks them with 0 in the unit's pixel map (1.bin), which frames then replace by their
 * neighbours. The map before a run is kept until the run is accepted or rolled back.
 */
public class BprController {

	/** Most a pixel's mean may lie from the median of the frames, °C x 100. */
	private static final int pixelLimit = 500;
	/** Share of pixels beyond the limit above which the scene is not uniform. */
	private static final double outlierShare = 0.01;

	private final SyreLioAPI api;
	private final File pixelMap;
	private final short calibType;
	private byte[] savedMap;

	private BprController(SyreLioAPI api, String unitDir, short calibType) {
		this.api = api;
		this.pixelMap = new File(unitDir, "1.bin");
		this.calibType = calibType;
	}

	public static BprController create(Context context, SyreLioAPI api, String unitDir, short calibType) {
		return new BprController(api, unitDir, calibType);
	}

	/** True for each pixel whose mean over the frames lies beyond the limit from their median. */
	private boolean[] findOutliers(int[][] frames, int width, int height) {
		double[] means = new double[width * height];
		for (int[] frame : frames)
			for (int i = 0; i < means.length; i++)
				means[i] += frame[i] / (double) frames.length;
		double[] sorted = means.clone();
		Arrays.sort(sorted);
		double median = sorted[sorted.length / 2];
		boolean[] outliers = new boolean[means.length];
		for (int i = 0; i < means.length; i++)
			outliers[i] = Math.abs(means[i] - median) > pixelLimit;
		return outliers;
	}

	/** At least two frames of width x height, of a uniform scene. */
	public boolean checkFrames(int[][] frames, int width, int height) {
		if (frames.length < 2)
			return false;
		for (int[] frame : frames)
			if (frame == null || frame.length != width * height)
				return false;
		int count = 0;
		for (boolean outlier : findOutliers(frames, width, height))
			if (outlier)
				count++;
		return count <= outlierShare * width * height;
	}

	/**
	 * Marks the outliers not yet marked in the pixel map and reloads the unit's data so that
	 * frames use the new map.
	 *
	 * @return {newly marked, marked in all}
	 */
	public int[] computeBadPixels(int[][] frames, int width, int height) throws Exception {
		byte[] bytes = Files.readAllBytes(pixelMap.toPath());
		if (savedMap == null)
			savedMap = bytes.clone();
		ByteBuffer map = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		int size = calibType == 0 ? 8 : 4;
		boolean[] outliers = findOutliers(frames, width, height);
		int marked = 0, total = 0;
		for (int i = 0; i < outliers.length; i++) {
			double value = size == 8 ? map.getDouble(i * size) : map.getFloat(i * size);
			if (outliers[i] && value != 0) {
				if (size == 8)
					map.putDouble(i * size, 0);
				else
					map.putFloat(i * size, 0);
				value = 0;
				marked++;
			}
			if (value == 0)
				total++;
		}
		Files.write(pixelMap.toPath(), bytes);
		api.ReloadDeviceData();
		api.StartVideo();
		return new int[] {marked, total};
	}

	/** Puts the map from before the run back. */
	public void rollback(boolean calibAmbient) throws IOException {
		if (savedMap != null)
			Files.write(pixelMap.toPath(), savedMap);
		savedMap = null;
	}

	/** Keeps the new map. */
	public void accept() {
		savedMap = null;
	}
}
