// Stand-in for the OTA update server, which can't be had here: answers UpdateService's
// update checks from a catalog file. Run: java stubs/UpdateServer.java PORT CATALOG
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
				Integer.parseInt(args[0])), 0);
		server.createContext("/api/CheckUpdate", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes());
			String reply = "{\"IsUpdateAvailable\": false}";
			// catalog lines: package latest-version apk-url
			for (String line : Files.readAllLines(Path.of(args[1]))) {
				String[] app = line.trim().split("\\s+");
				if (app.length == 3 && app[0].equals(field(body, "PackageName"))
						&& newer(app[1], field(body, "Version"))) {
					reply = "{\"IsUpdateAvailable\": true, \"ApkUrl\": \"" + app[2] + "\"}";
				}
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	/** Whether version a is higher than b, compared number by number. */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
					i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d > 0;
			}
		}
		return false;
	}
}
