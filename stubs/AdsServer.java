/*
 * Stand-in for the maker's ad-record server post.php, which can't be had. JDK only; run as
 * `java stubs/AdsServer.java PORT`. POST /post.php answers 200 and prints the records of each
 * entry of the body's {"DATA":[...]}, decoded the way the stand-in library design_az2 encoded
 * them (Base64, then gunzip). Any other path answers 404, which makes the plug-in's post fail.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class AdsServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(
				new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			boolean served = "/post.php".equals(exchange.getRequestURI().getPath())
					&& "POST".equals(exchange.getRequestMethod());
			if (served) {
				String body = text(exchange.getRequestBody());
				synchronized (AdsServer.class) {
					System.out.println("post:");
					for (String entry : entries(body)) {
						String base64 = entry.substring(1, entry.length() - 1).replace("\\/", "/");
						String payload = text(new GZIPInputStream(new ByteArrayInputStream(
								Base64.getDecoder().decode(base64))));
						for (String record : entries(payload)) {
							System.out.println("  record " + record);
						}
					}
				}
			}
			exchange.sendResponseHeaders(served ? 200 : 404, -1);
			exchange.close();
		});
		server.start();
		System.out.println("AdsServer on 127.0.0.1:" + args[0]);
	}

	static String text(InputStream in) throws java.io.IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The top-level entries of the array under "DATA" in a {"DATA":[...]} JSON object. */
	static List<String> entries(String json) {
		List<String> out = new ArrayList<>();
		int start = json.indexOf('[', json.indexOf("\"DATA\""));
		int depth = 0;
		boolean inString = false;
		for (int i = start, from = start + 1; i < json.length(); i++) {
			char c = json.charAt(i);
			if (inString) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"') {
				inString = true;
			} else if (c == '[' || c == '{') {
				depth++;
			} else if ((c == ',' && depth == 1) || ((c == ']' || c == '}') && --depth == 0)) {
				if (i > from) {
					out.add(json.substring(from, i));
				}
				from = i + 1;
				if (depth == 0) {
					break;
				}
			}
		}
		return out;
	}
}
