package syrelio.sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * The unit's data files: present in SyreLio/<serial>/ or downloaded from the data server.
 */
public class DeviceData {

	/** Address of the data server; set it before DownloadDeviceData. */
	public static String serverAddress = "http://localhost:8080/devicedata";

	private final ClientRequest request;

	public DeviceData(ClientRequest request) {
		this.request = request;
	}

	private File unitDirectory() {
		return new File(SyreLioAPI.mSyrelioPath, request.serialNumber);
	}

	/** True while the unit's header file is on external storage. */
	public boolean IsDataAvailable() {
		return new File(unitDirectory(), "0.bin").exists();
	}

	/**
	 * Posts the client request as JSON to the data server and unpacks the zip it answers into
	 * the unit's directory, on a background thread; the callback is told once when that ends.
	 */
	public void StartDownload(final DeviceData_Callback callback) {
		new Thread(() -> {
			try {
				JSONObject json = new JSONObject();
				for (Field field : ClientRequest.class.getFields())
					json.put(field.getName(), field.get(request));
				HttpURLConnection connection = (HttpURLConnection) new URL(serverAddress).openConnection();
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("Data server answered " + connection.getResponseCode());
				File directory = unitDirectory();
				directory.mkdirs();
				try (ZipInputStream zip = new ZipInputStream(connection.getInputStream())) {
					for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
						try (OutputStream file = new FileOutputStream(new File(directory, new File(entry.getName()).getName()))) {
							byte[] buffer = new byte[8192];
							for (int n; (n = zip.read(buffer)) > 0; )
								file.write(buffer, 0, n);
						}
					}
				}
				callback.OnDeviceDataDownloaded(true, null);
			} catch (Exception e) {
				callback.OnDeviceDataDownloaded(false, e.toString());
			}
		}).start();
	}
}
