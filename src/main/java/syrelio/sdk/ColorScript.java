package syrelio.sdk;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Colours a frame: each pixel takes the palette entry that the byte map gives its filtered
 * value; in Spotter mode a pixel below the threshold takes the gray of that entry instead.
 * Plain Java in place of a RenderScript kernel: it reads the bound allocations with copyTo and
 * writes the bitmap allocation (R, G, B, A bytes) with copyFrom.
 */
public class ColorScript {
	private Allocation outputBitmap;
	private Allocation palette;
	private Allocation filteredTemps;
	private Allocation temperatures;
	private Allocation byteMap;
	private int offset, mode, threshold, height, width;

	public ColorScript(RenderScript renderScript) {}

	public void bindOutputBitmap(Allocation allocation) { outputBitmap = allocation; }
	public void bindPalette(Allocation allocation) { palette = allocation; }
	public void bindFilteredTemps(Allocation allocation) { filteredTemps = allocation; }
	public void bindTemperatures(Allocation allocation) { temperatures = allocation; }
	public void bindByteMap(Allocation allocation) { byteMap = allocation; }

	/**
	 * @param offset turns a filtered value into a byte map index
	 * @param mode 0 Normal, 1 Spotter
	 * @param threshold Spotter threshold, °C x 100
	 */
	public void configure(int offset, int mode, int threshold, int height, int width) {
		this.offset = offset;
		this.mode = mode;
		this.threshold = threshold;
		this.height = height;
		this.width = width;
	}

	/** Runs the kernel over the pixels listed in indices. */
	public void colorPixels(Allocation indices) {
		int[] index = new int[indices.getType().getCount()];
		indices.copyTo(index);
		short[] filtered = new short[width * height];
		filteredTemps.copyTo(filtered);
		int[] temps = new int[width * height];
		temperatures.copyTo(temps);
		byte[] map = new byte[byteMap.getBytesSize()];
		byteMap.copyTo(map);
		byte[] colors = new byte[palette.getBytesSize()];
		palette.copyTo(colors);
		byte[] pixels = new byte[4 * width * height];
		for (int i : index) {
			int k = map[filtered[i] + offset] & 0xff;
			boolean gray = mode == 1 && temps[i] < threshold;
			for (int channel = 0; channel < 4; channel++)
				pixels[4 * i + channel] = gray ? (channel == 3 ? (byte) 255 : (byte) k) : colors[4 * k + channel];
		}
		outputBitmap.copyFrom(pixels);
	}
}
