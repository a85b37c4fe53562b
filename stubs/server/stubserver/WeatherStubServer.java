/*
 * The constructor binds to loopback and starts serving, then each request is routed by path:
 * home58 answers sts OK or NG by whether the undecoded url parameter names a file, buffer/ paths
 * turn dashes into folders, and missing files get an empty 404.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app's forecast server (home58 and buffer/) and its image server (image70.php),
 * which can't be had here. It serves pages and images from a folder, laid out as the page paths
 * (p/27/81/27100.html, area/27/81.html) and images/&lt;type&gt;-&lt;area&gt;.png. The app reaches
 * it through the JVM's http.proxyHost and http.proxyPort, so requests arrive with absolute URLs.
 */
public class WeatherStubServer {
	final HttpServer server;
	final File root;

	public WeatherStubServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		if (path.equals("/home58")) {
			// Line 1 is skipped by the app; line 2 says whether the page is ready.
			boolean held = new File(root, param(uri, "url")).isFile();
			send(exchange, 200, ("weather stub\nsts " + (held ? "OK" : "NG") + "\n").getBytes(StandardCharsets.US_ASCII));
		} else if (path.startsWith("/buffer/")) {
			sendFile(exchange, new File(root, path.substring("/buffer/".length()).replace('-', '/')));
		} else if (path.equals("/image70.php")) {
			sendFile(exchange, new File(root, "images/" + param(uri, "type") + "-" + param(uri, "area") + ".png"));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	static String param(URI uri, String name) {
		for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return "";
	}

	static void sendFile(HttpExchange exchange, File file) throws IOException {
		if (file.isFile()) {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Usage: WeatherStubServer &lt;folder&gt; &lt;port&gt; */
	public static void main(String[] args) throws IOException {
		WeatherStubServer stub = new WeatherStubServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Weather stub serving " + args[0] + " on 127.0.0.1:" + stub.port());
	}
}
