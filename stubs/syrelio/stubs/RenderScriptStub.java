/*
 * Stand-in for RenderScript's allocation memory under Robolectric, not the RenderScript runtime.
 * Robolectric's own shadow gives every allocation id 1 and keeps no data; this one gives each
 * allocation an id of its own and keeps its bytes, so copyFrom and copyTo round-trip. Bitmap
 * allocations hold R, G, B, A bytes per pixel, as a device's do. Named in robolectric.properties.
 */
package syrelio.stubs;

import android.graphics.Bitmap;
import android.renderscript.RenderScript;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRenderScript;

@Implements(RenderScript.class)
public class RenderScriptStub extends ShadowRenderScript {
	private static final AtomicLong lastId = new AtomicLong(1);
	private static final Map<Long, byte[]> memory = new ConcurrentHashMap<>();

	private static ByteBuffer littleEndian(byte[] bytes) {
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Implementation
	@Override
	protected long rsnAllocationCreateTyped(long con, long type, int mip, int usage, long pointer) {
		// The type is ignored and no bytes are kept until data is stored, unlike RenderScript,
		// which sizes a new allocation from its type.
		return lastId.incrementAndGet();
	}

	@Implementation
	@Override
	protected long rsnAllocationCreateFromBitmap(long con, long type, int mip, Bitmap bitmap, int usage) {
		long id = lastId.incrementAndGet();
		rsnAllocationCopyFromBitmap(con, id, bitmap);
		return id;
	}

	@Implementation
	protected void rsnAllocationCopyFromBitmap(long con, long id, Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		ByteBuffer bytes = ByteBuffer.allocate(4 * pixels.length);
		for (int pixel : pixels)
			bytes.putInt(pixel << 8 | pixel >>> 24);
		memory.put(id, bytes.array());
	}

	@Implementation
	protected void rsnAllocationCopyToBitmap(long con, long id, Bitmap bitmap) {
		ByteBuffer bytes = ByteBuffer.wrap(memory.get(id));
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		for (int i = 0; i < pixels.length; i++) {
			int rgba = bytes.getInt();
			pixels[i] = rgba >>> 8 | rgba << 24;
		}
		bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	@Implementation
	protected void rsnAllocationData1D(long con, long id, int off, int mip, int count, Object data,
			int sizeBytes, int dataType, int elementSize, boolean usePadding) {
		// The offset and count are ignored: the data replaces the whole allocation, unlike
		// RenderScript, which copies it into the given range.
		store(id, data, sizeBytes);
	}

	@Implementation
	protected void rsnAllocationData2D(long con, long id, int xoff, int yoff, int mip, int face, int w,
			int h, Object data, int sizeBytes, int dataType, int elementSize, boolean usePadding) {
		// The offsets and size are likewise ignored, where RenderScript writes only the given
		// rectangle.
		store(id, data, sizeBytes);
	}

	private static void store(long id, Object data, int sizeBytes) {
		byte[] bytes = new byte[sizeBytes];
		ByteBuffer buffer = littleEndian(bytes);
		if (data instanceof byte[])
			buffer.put((byte[]) data, 0, sizeBytes);
		else if (data instanceof short[])
			buffer.asShortBuffer().put((short[]) data, 0, sizeBytes / 2);
		else if (data instanceof int[])
			buffer.asIntBuffer().put((int[]) data, 0, sizeBytes / 4);
		else
			buffer.asFloatBuffer().put((float[]) data, 0, sizeBytes / 4);
		memory.put(id, bytes);
	}

	@Implementation
	protected void rsnAllocationRead(long con, long id, Object data, int dataType, int elementSize, boolean usePadding) {
		ByteBuffer buffer = littleEndian(memory.get(id));
		if (data instanceof byte[])
			buffer.get((byte[]) data);
		else if (data instanceof short[])
			buffer.asShortBuffer().get((short[]) data);
		else if (data instanceof int[])
			buffer.asIntBuffer().get((int[]) data);
		else
			buffer.asFloatBuffer().get((float[]) data);
	}

	@Implementation
	protected void rsnObjDestroy(long con, long id) {
		memory.remove(id);
	}
}
