/*
 * Stand-in for the device data server, not the real one: an HTTP server on this machine's
 * loopback that answers a posted client request with a zip of the files under root/serial/,
 * and with 404 for a serial it does not hold.
 */
package syrelio.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DataServerStub {
	private final HttpServer server;

	public DataServerStub(File root) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			File[] files;
			try {
				files = new File(root, new JSONObject(request).getString("serialNumber")).listFiles();
			} catch (JSONException e) {
				throw new IOException(e);
			}
			if (files == null) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
				for (File file : files) {
					zip.putNextEntry(new ZipEntry(file.getName()));
					zip.write(Files.readAllBytes(file.toPath()));
				}
			}
			exchange.sendResponseHeaders(200, zipped.size());
			try (OutputStream body = exchange.getResponseBody()) {
				zipped.writeTo(body);
			}
		});
		server.start();
	}

	/** The address to give DeviceData.serverAddress. */
	public String address() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/devicedata";
	}

	public void stop() {
		server.stop(0);
	}
}
