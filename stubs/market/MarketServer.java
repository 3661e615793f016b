/*
 * Stand-in for the market lookup server: GET /api/market?app=PACKAGE answers with the listing
 * file PACKAGE.json from the folder it is given, or 404 when there is none.
 * Start: java stubs/market/MarketServer.java PORT FOLDER
 */
package market;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class MarketServer {
	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/market", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			File listing = new File(folder, (query == null ? "" : query.replace("app=", "")) + ".json");
			byte[] body = listing.isFile() ? Files.readAllBytes(listing.toPath()) : new byte[0];
			exchange.sendResponseHeaders(listing.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("market lookup on http://127.0.0.1:" + args[0] + ", listings in " + args[1]);
	}
}
