package licence;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the licence server that the trial asks once the free launches are used up: a small
 * HTTP server on this machine that refuses every request. It listens on the port of the
 * Trial-URL in the JAD given as its argument (game.jad by default).
 */
public class LicenceServer {
	public static HttpServer start(String jad) throws Exception {
		Properties settings = new Properties();
		FileInputStream in = new FileInputStream(jad);
		settings.load(in);
		in.close();
		URL url = new URL(settings.getProperty("Trial-URL").trim());
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
		server.createContext("/", exchange -> {
			byte[] body = "REFUSED".getBytes("UTF-8");
			exchange.sendResponseHeaders(403, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
			System.out.println("refused " + exchange.getRequestURI());
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "game.jad");
		System.out.println("licence stand-in refusing every request");
	}
}
