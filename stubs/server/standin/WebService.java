/*
 * STAND-IN for the SDK's web service, which can't be had here. It listens on 127.0.0.1:80;
 * the code's host names reach it through the hosts file stubs/hosts, given to the JVM as
 * -Djdk.net.hosts.file. It answers each request by its encoded "action" value: what it
 * serves (configuration, message, tutorial, ad, polls) is what its operator set, from
 * stubs/webservice.properties or by set(); what it is sent is stored for received().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.Executors;

public final class WebService {

	/** Where the data file and the files it serves (the ad's picture) are. */
	public static final Path STUBS = Paths.get("stubs");
	/** Values the code decodes from base64; the stand-in encodes them when it serves them. */
	private static final List<String> ENCODED = List.of("tutorial.CONTENT", "pub.URL", "pub.PICTURE", "pub.DELAY");

	private static WebService instance;

	private final HttpServer server;
	private final Properties served = new Properties();
	private final List<Map<String, String>> received = new ArrayList<>();

	private WebService() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** The running stand-in, started on the first call. */
	public static synchronized WebService get() throws IOException {
		if (instance == null) {
			instance = new WebService();
		}
		return instance;
	}

	/** Stops it, as a web service that is down; the next get() starts it again. */
	public static synchronized void stop() {
		if (instance != null) {
			instance.server.stop(0);
			instance = null;
		}
	}

	/** Forgets what was set and sent. */
	public synchronized WebService reset() {
		served.clear();
		received.clear();
		return this;
	}

	/** Serves the values of a data file, such as stubs/webservice.properties. */
	public synchronized WebService load(Path file) throws IOException {
		try (Reader in = new InputStreamReader(new FileInputStream(file.toFile()), StandardCharsets.UTF_8)) {
			served.load(in);
		}
		return this;
	}

	/** Sets a served value: "config.PUSH", "message.TITLE", "poll.7.answer.2", "stats", ... */
	public synchronized WebService set(String key, String value) {
		served.setProperty(key, value);
		return this;
	}

	/** The requests received with that encoded action (null: all), each as its parameters (and "body"). */
	public synchronized List<Map<String, String>> received(String action) {
		List<Map<String, String>> result = new ArrayList<>();
		for (Map<String, String> request : received) {
			if (action == null || action.equals(request.get("action"))) {
				result.add(request);
			}
		}
		return result;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> request = new LinkedHashMap<>();
		request.put("host", exchange.getRequestHeaders().getFirst("Host"));
		parse(exchange.getRequestURI().getRawQuery(), request);
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (body.length > 0) {
			request.put("body", new String(body, StandardCharsets.UTF_8));
		}
		byte[] answer;
		synchronized (this) {
			received.add(request);
			answer = answer(exchange.getRequestURI().getPath(), request.get("action"));
		}
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		}
		exchange.close();
	}

	private byte[] answer(String path, String action) throws IOException {
		if (action == null) {
			Path file = STUBS.resolve(path.substring(1)).normalize();
			return file.startsWith(STUBS) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
		}
		switch (action) {
		case "Z2V0Y29uZnhtbA==":
			return xml("config");
		case "aGFzbWVzcw==":
			return xml("message");
		case "Z2V0dHV0b3JpYWw=":
			return xml("tutorial");
		case "cHViaG9tZQ==":
			return xml("pub");
		case "Z2V0c29uZGFnZQ==":
			return polls();
		case "c3RhdHNvZmZsaW5l":
			return served.getProperty("stats", "ok").getBytes(StandardCharsets.UTF_8);
		case "dHJhY2twdXNoYXBwb3Blbg==":
			return encode("ok").getBytes(StandardCharsets.UTF_8);
		default:
			return "ok".getBytes(StandardCharsets.UTF_8);
		}
	}

	/** {@code <root>} with one element for each served "section.NAME" value. */
	private byte[] xml(String section) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n");
		for (String key : new TreeSet<>(served.stringPropertyNames())) {
			if (key.startsWith(section + ".")) {
				String value = served.getProperty(key);
				String name = key.substring(section.length() + 1);
				xml.append("<").append(name).append(">")
						.append(escape(ENCODED.contains(key) ? encode(value) : value))
						.append("</").append(name).append(">\n");
			}
		}
		return xml.append("</root>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The polls set as "poll.ID.question" and "poll.ID.answer.ANSWERID". */
	private byte[] polls() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n");
		TreeSet<String> keys = new TreeSet<>(served.stringPropertyNames());
		for (String key : keys) {
			String[] parts = key.split("\\.");
			if (parts.length == 3 && parts[0].equals("poll") && parts[2].equals("question")) {
				xml.append("<SONDAGE><ID>").append(parts[1]).append("</ID><QUESTION>")
						.append(escape(served.getProperty(key))).append("</QUESTION>");
				String prefix = "poll." + parts[1] + ".answer.";
				for (String answer : keys) {
					if (answer.startsWith(prefix)) {
						xml.append("<ANSWER id=\"").append(answer.substring(prefix.length())).append("\">")
								.append(escape(served.getProperty(answer))).append("</ANSWER>");
					}
				}
				xml.append("</SONDAGE>\n");
			}
		}
		return xml.append("</root>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void parse(String query, Map<String, String> into) {
		if (query != null) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					into.put(pair.substring(0, equals), pair.substring(equals + 1));
				}
			}
		}
	}

	/** The protocol's encoding of a value. */
	public static String encode(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/** The protocol's decoding of a value. */
	public static String decode(String value) {
		return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
