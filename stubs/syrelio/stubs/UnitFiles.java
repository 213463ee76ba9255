/*
 * Stand-in for one unit's data files, written by hand for the data server stand-in and the
 * tests, not real calibration data. write() makes a flat unit: the gain maps (5.bin and
 * 5a/b/c.bin) are 1.0 and every other coefficient 0, so temperatures equal the counts.
 */
package syrelio.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public final class UnitFiles {
	private static final int pixels = 384 * 288;
	private static final String[] maps = {"7", "5", "6", "2", "3", "4", "8", "9", "10", "18", "19", "20", "21", "22"};

	/**
	 * Header floats from index 18 on: calibA, calibB, two sensor 15 coefficients, six sensor 14
	 * polynomial coefficients, alphaTemp, alphaAvg, the level thresholds medLow, lowMed, highMed,
	 * medHigh, settleMinutes, stableDelta, stableTolerance, settleTime. With these, the sensor
	 * 14 reading is the level temperature, MED reaches HIGH above 3500 and LOW below 1000.
	 */
	public static final float[] headerFloats = {0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1000, 1500, 3000, 3500, 60, 100000, 0, 1};

	/** Writes a flat unit into root/serial/ and returns that directory. */
	public static File write(File root, int serial, int deviceType, int calibType, int... badPixels) throws IOException {
		File dir = new File(root, String.valueOf(serial));
		dir.mkdirs();
		writeHeader(dir, calibType, deviceType, headerFloats);
		writeMap(dir, "1.bin", calibType, 1f, badPixels);
		for (String map : maps)
			for (String level : new String[] {"", "a", "b", "c"})
				writeMap(dir, map + level + ".bin", calibType, map.equals("5") ? 1f : 0f);
		for (String level : new String[] {"", "a", "b", "c"})
			writeLevel(dir, "11" + level + ".bin", calibType, 0, 0, 0f);
		return dir;
	}

	/** 0.bin: calibration type, revision 2, device type, 66 bytes of text, then the floats. */
	public static void writeHeader(File dir, int calibType, int deviceType, float[] floats) throws IOException {
		ByteBuffer header = ByteBuffer.allocate(72 + 4 * floats.length).order(ByteOrder.LITTLE_ENDIAN);
		header.putShort((short) calibType).putShort((short) 2).putShort((short) deviceType);
		header.put(String.format("%-20s%-10s%-30s%-6s", "stand-in 1", dir.getName(), "stand-in unit", "TEST").getBytes());
		for (float value : floats)
			header.putFloat(value);
		Files.write(new File(dir, "0.bin").toPath(), header.array());
	}

	/** A coefficient map of one value, 0 at the given pixels: doubles for type 0, floats for 1. */
	public static void writeMap(File dir, String name, int calibType, float value, int... zeroPixels) throws IOException {
		int size = calibType == 0 ? 8 : 4;
		ByteBuffer map = ByteBuffer.allocate(size * pixels).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < pixels; i++)
			putValue(map, size, value);
		for (int pixel : zeroPixels)
			putValue(map.position(size * pixel), size, 0f);
		Files.write(new File(dir, name).toPath(), map.array());
	}

	private static void putValue(ByteBuffer buffer, int size, float value) {
		if (size == 8)
			buffer.putDouble(value);
		else
			buffer.putFloat(value);
	}

	/**
	 * A level file: configuration entry 0 holds 512, the rest 0. Type 0: 32 doubles. Type 1:
	 * 32 shorts, then paramLow, paramHigh, the ambient offset and eight float parameters.
	 */
	public static void writeLevel(File dir, String name, int calibType, int low, int high, float ambient) throws IOException {
		ByteBuffer level = ByteBuffer.allocate(calibType == 0 ? 256 : 104).order(ByteOrder.LITTLE_ENDIAN);
		if (calibType == 0)
			level.putDouble(0, 512);
		else
			level.putShort(0, (short) 512).putShort(64, (short) low).putShort(66, (short) high).putFloat(68, ambient);
		Files.write(new File(dir, name).toPath(), level.array());
	}
}
