/*
 * Stand-in for the match feed's server, which can't be had here: a small HTTP server on loopback
 * that answers GET of the feed's path with the content of a matches JSON file, and 404 otherwise.
 * The app reaches it through the JVM's http.proxyHost and http.proxyPort.
 */
package feed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class FeedServer {

	public static final String PATH = "/events/13/CHempionat-Frantcii-20152016.json";

	/** Starts serving the file on a free loopback port; stop the returned server when done. */
	public static HttpServer start(Path matches) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			if (exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().equals(PATH)) {
				byte[] body = Files.readAllBytes(matches);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
