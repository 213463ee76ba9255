package syrelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import syrelio.stubs.CameraStub;
import syrelio.stubs.UnitFiles;

/** ThermScript's temperatures, ColorScript's colours and the temperature levels. */
public class ScriptsTest extends CameraTest {

	@Test
	public void temperaturesFollowTheCoefficientMaps() throws Exception {
		// Calibration type 0: maps of doubles. T = 100 + 2 p + 0.5 t15, with t15 = 2000.
		File dir = unit(401, 0, 0, scene(3700));
		UnitFiles.writeMap(dir, "7.bin", 0, 100f);
		UnitFiles.writeMap(dir, "5.bin", 0, 2f);
		UnitFiles.writeMap(dir, "2.bin", 0, 0.5f);
		startVideo();
		Frame frame = frame();
		assertEquals(6100, frame.temperatures[background]);
		assertEquals(8500, frame.temperatures[spot]);
	}

	@Test
	public void bitmapShowsTheSceneInThePaletteOfTheMode() throws Exception {
		unit(402, 0, 1, scene(3700));
		startVideo();
		frame();
		Frame frame = frame();
		assertEquals(0xff000000, frame.color(background));
		assertEquals(0xffffffff, frame.color(spot));

		api.SetMode(SyreLioAPI.Mode.Thermography, null, SyreLioAPI.Coloring_Mode.Normal);
		frame = frame();
		assertEquals(0xff00ffff, frame.color(background));
		assertEquals(0xffffff00, frame.color(spot));

		// Spotter: below the threshold gray, above it the palette; out of range values are refused.
		assertTrue(api.SetThreshold(3000));
		assertFalse(api.SetThreshold(20001));
		assertFalse(api.SetThreshold(-2001));
		api.SetMode(SyreLioAPI.Mode.Thermography, null, SyreLioAPI.Coloring_Mode.Spotter);
		frame = frame();
		assertEquals(0xff000000, frame.color(background));
		assertEquals(0xffffff00, frame.color(spot));
	}

	@Test
	public void thermographyOnThUnitsSwitchesTemperatureLevels() throws Exception {
		File dir = unit(403, 2, 1, scene(3000));
		UnitFiles.writeMap(dir, "5b.bin", 1, 2f);
		UnitFiles.writeMap(dir, "5c.bin", 1, 3f);
		startVideo();
		assertEquals(2500, frame().temperatures[background]);

		api.SetMode(SyreLioAPI.Mode.Thermography, null, SyreLioAPI.Coloring_Mode.Normal);
		assertEquals(5000, frame().temperatures[background]);

		// The sensor 14 reading is the level temperature of UnitFiles' header: MED goes HIGH past 3500.
		CameraStub.sensor14 = 4000;
		assertEquals(7500, frame().temperatures[background]);
	}
}
