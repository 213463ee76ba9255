/*
 * Checks the SDK's native processing on decoded frames from the camera stub: bad-pixel
 * replacement, the range under the ignoring ratio and the Tmax/Tmin override, the dynamic palette
 * in Enhanced and Thermography, and how a level band steers configuration entry 18. Each test sets
 * up a unit and starts video before reading frames, and settings changed later are checked on the
 * frames that follow.
 */
package syrelio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import syrelio.stubs.CameraStub;
import syrelio.stubs.UnitFiles;

/** The native library: bad-pixel replacement, range, byte map and palette, level band. */
public class NativeProcessingTest extends CameraTest {

	@Test
	public void badPixelsTakeTheMeanOfTheirGoodNeighbours() throws Exception {
		// Each pixel holds 2000 plus its column, so a replaced pixel can be checked against the
		// mean of its neighbours.
		int[] scene = new int[width * height];
		for (int i = 0; i < scene.length; i++)
			scene[i] = 2000 + i % width;
		int single = 100 * width + 100, blockCentre = 200 * width + 200;
		scene[single] = scene[blockCentre] = 0;
		int[] bad = {single, blockCentre - width - 1, blockCentre - width, blockCentre - width + 1,
				blockCentre - 1, blockCentre, blockCentre + 1, blockCentre + width - 1, blockCentre + width, blockCentre + width + 1};
		unit(301, 0, 1, scene, bad);
		startVideo();
		int[] temperatures = frame().temperatures;
		// Its eight neighbours lie in columns 99 to 101, whose mean is 2100.
		assertEquals(2100, temperatures[single]);
		// No good neighbour: the value of the reference pixel, the first marked 1.0 (pixel 0).
		assertEquals(2000, temperatures[blockCentre]);
		// A pixel away from both bad spots keeps its own count, 2000 + 150.
		assertEquals(2150, temperatures[50 * width + 150]);
	}

	@Test
	public void rangeFollowsTheSceneTheIgnoringRatioAndTheOverrides() throws Exception {
		int[] scene = scene(3700);
		scene[0] = 1000;
		unit(302, 0, 1, scene);
		startVideo();
		api.SetMode(SyreLioAPI.Mode.Thermography, null, SyreLioAPI.Coloring_Mode.Normal);
		Frame frame = frame();
		assertEquals(2500, frame.temperatures[background]);
		assertEquals(1000, frame.range[0]);
		assertEquals(3700, frame.range[1]);

		// The spot is 1.4% of the frame, the cold pixel one: both are ignored.
		api.SetIgnoringRatio(0.02f);
		frame = frame();
		assertEquals(2500, frame.range[0]);
		assertEquals(2501, frame.range[1]);

		api.SetIgnoringRatio(0f);
		// Only the maximum is overridden: with Integer.MIN_VALUE as the minimum, the range still
		// starts at the scene's 1000.
		api.SetTmaxTmin(3000, Integer.MIN_VALUE);
		frame = frame();
		assertEquals(1000, frame.range[0]);
		assertEquals(3000, frame.range[1]);
	}

	@Test
	public void enhancedEqualisesTheDynamicPaletteAndThermographyDoesNot() throws Exception {
		int[] ramp = new int[256];
		for (int i = 0; i < 256; i++)
			ramp[i] = 0xff000000 | i;
		unit(303, 0, 1, scene(3700));
		startVideo();
		api.SetMode(SyreLioAPI.Mode.Thermography, ramp, SyreLioAPI.Coloring_Mode.Normal);
		frame();
		assertArrayEquals(ramp, api.GetDynamicPalette());

		api.SetMode(SyreLioAPI.Mode.Enhanced, ramp, SyreLioAPI.Coloring_Mode.Normal);
		frame();
		frame();
		int[] palette = api.GetDynamicPalette();
		// Thermography returned the ramp as given; here the first colour sits at index 128 and the
		// last at 255, so Enhanced has remapped the ramp.
		assertEquals(ramp[0], palette[128]);
		assertEquals(ramp[255], palette[255]);
	}

	@Test
	public void aLevelBandMovesConfigurationEntry18TowardTheSceneMean() throws Exception {
		File dir = unit(304, 0, 1, scene(2500));
		UnitFiles.writeLevel(dir, "11.bin", 1, 5000, 6000, 1f);
		startVideo();
		frame();
		int first = CameraStub.received[18];
		frame();
		assertTrue(first > 0 && CameraStub.received[18] > first);

		// The earlier band, above the scene's 2500, pushed entry 18 up; this band lies below the
		// scene, and the test expects it to pull the entry down.
		UnitFiles.writeLevel(dir, "11.bin", 1, 100, 200, 1f);
		api.ReloadDeviceData();
		api.StartVideo();
		frame();
		first = CameraStub.received[18];
		frame();
		assertTrue(CameraStub.received[18] < first);
	}
}
