/*
 * Computes a temperature per pixel from its 16-bit raw count. It is a polynomial in the count and
 * the values set as rawTemp15 and rawTemp18, weighted by per-pixel coefficient maps. An optional
 * global correction and an optional shutter pattern term are added. Callers bind the allocations
 * and set the scalars first, then call processPixels. That method reads everything, evaluates each
 * listed pixel and writes all results to the output in one copy.
 */
package syrelio.sdk;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Turns the raw counts of a frame into temperatures (°C x 100) through the bound per-pixel
 * coefficient maps. Plain Java in place of a RenderScript kernel: it keeps what is bound and
 * set, reads the allocations with copyTo and writes the output with copyFrom.
 */
public class ThermScript {
	private Allocation output;
	private Allocation rawInput;
	/**
	 * Maps 0 to 8 feed the base polynomial; maps 9 and 10 feed only the pattern term.
	 */
	private final Allocation[] coeffs = new Allocation[11];
	/**
	 * Used only when thDevice is 1.
	 */
	private final float[] floatParams = new float[5];
	private float rawTemp15, rawTemp18, deltaTemp;
	private int rawTemp15Squared, rawTemp18Squared, paramCount;
	private short thDevice, addPattern, shutterState;

	public ThermScript(RenderScript renderScript) {}

	public void bindOutput(Allocation allocation) { output = allocation; }
	public void bindRawInput(Allocation allocation) { rawInput = allocation; }
	public void bindCoeff1(Allocation allocation) { coeffs[0] = allocation; }
	public void bindCoeff2(Allocation allocation) { coeffs[1] = allocation; }
	public void bindCoeff3(Allocation allocation) { coeffs[2] = allocation; }
	public void bindCoeff4(Allocation allocation) { coeffs[3] = allocation; }
	public void bindCoeff5(Allocation allocation) { coeffs[4] = allocation; }
	public void bindCoeff6(Allocation allocation) { coeffs[5] = allocation; }
	public void bindCoeff7(Allocation allocation) { coeffs[6] = allocation; }
	public void bindCoeff8(Allocation allocation) { coeffs[7] = allocation; }
	public void bindCoeff9(Allocation allocation) { coeffs[8] = allocation; }
	public void bindCoeff10(Allocation allocation) { coeffs[9] = allocation; }
	public void bindCoeff11(Allocation allocation) { coeffs[10] = allocation; }

	public void setRawTemp15(float value) { rawTemp15 = value; }
	public void setRawTemp18(float value) { rawTemp18 = value; }
	public void setRawTemp15Squared(int value) { rawTemp15Squared = value; }
	public void setRawTemp18Squared(int value) { rawTemp18Squared = value; }
	public void setThDevice(short value) { thDevice = value; }
	public void setAddPattern(short value) { addPattern = value; }
	public void setDeltaTemp(float value) { deltaTemp = value; }
	public void setFloatParam0(float value) { floatParams[0] = value; }
	public void setFloatParam1(float value) { floatParams[1] = value; }
	public void setFloatParam2(float value) { floatParams[2] = value; }
	public void setFloatParam3(float value) { floatParams[3] = value; }
	public void setFloatParam4(float value) { floatParams[4] = value; }
	public void setShutterState(short value) { shutterState = value; }
	/** Number of 16-bit header entries before the pixel counts in the raw frame. */
	public void setParamCount(int value) { paramCount = value; }

	/** Runs the kernel over the pixels listed in indices. */
	public void processPixels(Allocation indices) {
		int[] index = new int[indices.getType().getCount()];
		indices.copyTo(index);
		byte[] raw = new byte[rawInput.getBytesSize()];
		rawInput.copyTo(raw);
		// Each row is sized by the index count but read by pixel number, so indices are expected
		// to run from 0 to their count minus one; an unbound map leaves its row at zero, dropping
		// its terms.
		float[][] c = new float[coeffs.length][index.length];
		for (int k = 0; k < coeffs.length; k++)
			if (coeffs[k] != null)
				coeffs[k].copyTo(c[k]);
		int[] temperatures = new int[index.length];
		for (int i : index) {
			// Header entries come first; with paramCount 256, pixel 10's count starts at byte 2 x
			// (256 + 10) = 532.
			int at = 2 * (paramCount + i);
			// Little-endian and unsigned: bytes 0x34 then 0x12 give 0x1234 = 4660; the masks keep
			// a byte of 0x80 or more from turning negative.
			float p = (raw[at] & 0xff) | (raw[at + 1] & 0xff) << 8;
			float t = c[0][i] + c[1][i] * p + c[2][i] * p * p
					+ c[3][i] * rawTemp15 + c[4][i] * rawTemp15Squared
					+ c[5][i] * rawTemp18 + c[6][i] * rawTemp18Squared
					+ c[7][i] * p * rawTemp15 + c[8][i] * p * rawTemp18;
			if (thDevice == 1)
				t += floatParams[0] + floatParams[1] * p + floatParams[2] * rawTemp15
						+ floatParams[3] * rawTemp18 + floatParams[4] * deltaTemp;
			// Both flags must be 1; the term scales with deltaTemp, so a zero deltaTemp adds
			// nothing.
			if (addPattern == 1 && shutterState == 1)
				t += (c[9][i] + c[10][i] * p) * deltaTemp;
			// Rounds to the nearest hundredth of a degree: 2499.6 becomes 2500, which is 25.00 °C.
			temperatures[i] = Math.round(t);
		}
		output.copyFrom(temperatures);
	}
}
