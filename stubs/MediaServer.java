// Stand-in for the media web server, which can't be had here. It serves the files under a folder
// by the request's path, the query ignored: asset/getversion.jsp, asset/getcity.jsp and the
// upgrade file asset/QuickVod.apk. stubs/hosts points the app's host names at 127.0.0.1.
// Run: java stubs/MediaServer.java [port] [folder]   (defaults: 80, stubs/media)
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MediaServer {
	private final HttpServer server;

	public MediaServer(int port, Path folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/media").toAbsolutePath().normalize();
		new MediaServer(port, folder);
		System.out.println("Media server stand-in on 127.0.0.1:" + port + " serving " + folder);
	}
}
