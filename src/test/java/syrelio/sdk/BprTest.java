/*
 * Checks that StartBPR marks pixels reading 0 °C in a 25 °C scene. It checks that RollbackBPR
 * restores the map saved when a run began and that AcceptBPR keeps the new map, so a later
 * rollback returns to it.
 */
package syrelio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;

import org.junit.Test;

/** Bad-pixel replacement on a unit whose data was downloaded before. */
public class BprTest extends CameraTest {
	private static final int[] dead = {1000, 50000, 90000};
	/**
	 * Already zero in the map, so each total counts 3 new pixels plus this one.
	 */
	private static final int marked = 70000;

	private int[][] samples() throws InterruptedException {
		return new int[][] {frame().temperatures, frame().temperatures};
	}

	/**
	 * Calibration type 1 stores 4-byte floats, so zeros are counted float by float.
	 */
	private static int zeros(File map) throws Exception {
		FloatBuffer values = ByteBuffer.wrap(Files.readAllBytes(map.toPath())).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
		int count = 0;
		while (values.hasRemaining())
			count += values.get() == 0f ? 1 : 0;
		return count;
	}

	@Test
	public void deadPixelsAreMarkedRolledBackAndAccepted() throws Exception {
		int[] scene = scene(2500);
		for (int pixel : dead)
			scene[pixel] = 0;
		File map = new File(unit(701, 0, 1, scene, marked), "1.bin");
		startVideo();
		assertEquals(0, frame().temperatures[dead[0]]);

		assertArrayEquals(new int[] {3, 4}, api.StartBPR(samples()));
		assertEquals(2500, frame().temperatures[dead[0]]);

		api.RollbackBPR(false);
		assertEquals(1, zeros(map));
		assertEquals(0, frame().temperatures[dead[0]]);

		assertArrayEquals(new int[] {3, 4}, api.StartBPR(samples()));
		api.AcceptBPR();
		// Nothing new after accepting; the rollback that follows restores the 4-zero map saved at
		// this run's start.
		assertArrayEquals(new int[] {0, 4}, api.StartBPR(samples()));
		api.RollbackBPR(false);
		assertEquals(4, zeros(map));
		assertEquals(2500, frame().temperatures[dead[2]]);
	}

	@Test
	public void framesOfAnUnevenSceneOrNoFramesAreRejected() throws Exception {
		unit(702, 0, 1, scene(2500));
		connect();
		int[] uneven = scene(2500);
		for (int i = 0; i < uneven.length / 2; i++)
			uneven[i] = 4000;
		// With half the pixels at 4000, the median of the means lands on 4000. The other 55296
		// pixels lie 1500 from it, far over 1% of 110592.
		assertArrayEquals(new int[] {-1, -1}, api.StartBPR(new int[][] {uneven, uneven}));
		try {
			api.StartBPR(null);
			fail();
		} catch (Exception e) {
			assertEquals("Invalid input! Check that each frame size is 384x288", e.getMessage());
		}
	}
}
