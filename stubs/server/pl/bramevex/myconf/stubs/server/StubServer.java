/*
 * StubServer: a replacement of the platform's server for tests and local runs (not the platform's
 * own code). It serves the congress catalog, each congress's data version and data, images,
 * tweets and B2Match meetings from a data folder, which it reads on each request, and keeps what is
 * posted (ratings, stats, chat messages) in memory. Data folder: congresses/*.json (one congress
 * each: the catalog fields plus "version" and "tables"), images/, tweets.json (an array of tweets)
 * and b2match.json (each login's meetings). Image paths "/images/..." in the JSON it serves become
 * full URLs.
 */
package pl.bramevex.myconf.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server replacement. Each endpoint is a Route under a path prefix, added with
 * route(prefix, route) in the constructor.
 */
public class StubServer {

	/** Answers one request: a JsonElement, a String (JSON), byte[] (a file) or null (404). */
	public interface Route {
		Object answer(StubServer server, Request request) throws IOException;
	}

	/** A request: method, path, query parameters and body. */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> query = new HashMap<>();
		public final String body;

		Request(HttpExchange exchange) throws IOException {
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}

		/** The path's segments after the route's prefix. */
		public String[] rest(String prefix) {
			String rest = path.substring(prefix.length()).replaceAll("^/+|/+$", "");
			return rest.isEmpty() ? new String[0] : rest.split("/");
		}
	}

	private static final int PAGE_SIZE = 10;

	private final HttpServer server;
	private final File dataFolder;
	private final Map<String, List<String>> posted = new ConcurrentHashMap<>();
	private final Map<String, JsonArray> chatRooms = new ConcurrentHashMap<>();

	private StubServer(File dataFolder, int port) throws IOException {
		this.dataFolder = dataFolder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		route("/congresses", StubServer::congresses);
		route("/images/", (s, r) -> r.path.contains("..") ? null : s.readFile("images/" + r.path.substring(8)));
		route("/ratings", StubServer::keep);
		route("/stats", StubServer::keep);
		route("/tweets", StubServer::tweets);
		route("/chat/", StubServer::chat);
		route("/b2match/meetings", StubServer::meetings);
	}

	/** Starts the server on 127.0.0.1 on a free port. */
	public static StubServer start(File dataFolder) throws IOException {
		return start(dataFolder, 0);
	}

	public static StubServer start(File dataFolder, int port) throws IOException {
		StubServer stub = new StubServer(dataFolder, port);
		stub.server.start();
		return stub;
	}

	/** Starts the server for a local run: data folder, optional port (default 8080). */
	public static void main(String[] args) throws IOException {
		StubServer stub = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Stub server at " + stub.getBaseUrl() + " serving " + args[0]);
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The bodies posted to a path ("/stats", "/ratings"), oldest first. */
	public List<String> getPosted(String path) {
		return posted.getOrDefault(path, Collections.emptyList());
	}

	/** Adds an endpoint: requests whose path starts with prefix go to route. */
	public void route(String prefix, Route route) {
		server.createContext(prefix, exchange -> {
			try {
				Object answer = route.answer(this, new Request(exchange));
				byte[] body = answer instanceof byte[] ? (byte[]) answer
						: answer == null ? new byte[0] : String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
				String type = answer instanceof byte[] ? URLConnection.guessContentTypeFromName(exchange.getRequestURI().getPath())
						: "application/json; charset=utf-8";
				exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
				exchange.sendResponseHeaders(answer == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, body.length == 0 ? -1 : body.length);
				if (body.length > 0) {
					OutputStream out = exchange.getResponseBody();
					out.write(body);
				}
			} catch (IOException | RuntimeException e) {
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, -1);
			} finally {
				exchange.close();
			}
		});
	}

	/** A file of the data folder, null when missing. */
	public byte[] readFile(String relativePath) throws IOException {
		File file = new File(dataFolder, relativePath);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	/** The congresses of the data folder, sorted by start date. */
	public List<JsonObject> loadCongresses() throws IOException {
		List<JsonObject> congresses = new ArrayList<>();
		File[] files = new File(dataFolder, "congresses").listFiles((dir, name) -> name.endsWith(".json"));
		for (File file : files == null ? new File[0] : files) {
			congresses.add(JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
					.getAsJsonObject());
		}
		congresses.sort(Comparator.comparing(c -> c.get("start_date").getAsString()));
		return congresses;
	}

	/** Makes "/images/..." strings full URLs of this server. */
	public JsonElement withImageUrls(JsonElement element) {
		if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
				&& element.getAsString().startsWith("/images/")) {
			return new JsonPrimitive(getBaseUrl() + element.getAsString());
		}
		if (element.isJsonArray()) {
			JsonArray array = new JsonArray();
			element.getAsJsonArray().forEach(item -> array.add(withImageUrls(item)));
			return array;
		}
		if (element.isJsonObject()) {
			JsonObject object = new JsonObject();
			element.getAsJsonObject().entrySet().forEach(e -> object.add(e.getKey(), withImageUrls(e.getValue())));
			return object;
		}
		return element;
	}

	/** /congresses?filter=&page=, /congresses/<id>/version and /congresses/<id>/data. */
	private static Object congresses(StubServer stub, Request request) throws IOException {
		String[] rest = request.rest("/congresses");
		if (rest.length == 0) {
			return stub.catalog(request.query.getOrDefault("filter", "all"), Integer.parseInt(request.query.getOrDefault("page", "0")));
		}
		for (JsonObject congress : stub.loadCongresses()) {
			if (rest.length == 2 && congress.get("id").getAsString().equals(rest[0])) {
				JsonObject answer = new JsonObject();
				answer.add("version", congress.get("version"));
				if (rest[1].equals("data")) {
					answer.add("tables", stub.withImageUrls(congress.get("tables")));
				} else if (!rest[1].equals("version")) {
					return null;
				}
				return answer;
			}
		}
		return null;
	}

	private JsonObject catalog(String filter, int page) throws IOException {
		String today = LocalDate.now().toString();
		List<JsonObject> matching = new ArrayList<>();
		for (JsonObject congress : loadCongresses()) {
			boolean past = congress.get("end_date").getAsString().compareTo(today) < 0;
			if (filter.equals("all") || filter.equals("past") == past) {
				JsonObject entry = congress.deepCopy();
				entry.remove("version");
				entry.remove("tables");
				matching.add(withImageUrls(entry).getAsJsonObject());
			}
		}
		JsonObject answer = new JsonObject();
		int from = Math.min(page * PAGE_SIZE, matching.size());
		int to = Math.min(from + PAGE_SIZE, matching.size());
		JsonArray congresses = new JsonArray();
		matching.subList(from, to).forEach(congresses::add);
		answer.add("congresses", congresses);
		answer.addProperty("more", to < matching.size());
		return answer;
	}

	/** /tweets?q=: the tweets of tweets.json whose full_text contains q (ignoring case); 404 without the file. */
	private static Object tweets(StubServer stub, Request request) throws IOException {
		byte[] file = stub.readFile("tweets.json");
		if (file == null) {
			return null;
		}
		String q = request.query.getOrDefault("q", "").toLowerCase();
		JsonArray answer = new JsonArray();
		for (JsonElement tweet : JsonParser.parseString(new String(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
			if (tweet.getAsJsonObject().get("full_text").getAsString().toLowerCase().contains(q)) {
				answer.add(stub.withImageUrls(tweet));
			}
		}
		return answer;
	}

	/** /chat/<congressId>/<type>/<roomId>: GET the room's messages; POST one ({"login", "text", ...}), timed here. */
	private static Object chat(StubServer stub, Request request) {
		if (request.rest("/chat").length != 3) {
			return null;
		}
		JsonArray room = stub.chatRooms.computeIfAbsent(String.join("/", request.rest("/chat")), r -> new JsonArray());
		synchronized (room) {
			if (request.method.equals("POST")) {
				JsonObject message = JsonParser.parseString(request.body).getAsJsonObject();
				message.addProperty("time", Instant.now().toString());
				room.add(message);
				return "{}";
			}
			return room.deepCopy();
		}
	}

	/** /b2match/meetings?login=: that login's meetings from the data folder's b2match.json ({"login": [meeting, ...]}). */
	private static Object meetings(StubServer stub, Request request) throws IOException {
		byte[] file = stub.readFile("b2match.json");
		JsonObject logins = file == null ? new JsonObject() : JsonParser.parseString(new String(file, StandardCharsets.UTF_8)).getAsJsonObject();
		JsonElement meetings = logins.get(request.query.getOrDefault("login", ""));
		return meetings == null ? new JsonArray() : meetings;
	}

	/** POST: keeps the body; GET: 404. */
	private static Object keep(StubServer stub, Request request) {
		if (!request.method.equals("POST")) {
			return null;
		}
		stub.posted.computeIfAbsent(request.path, p -> new CopyOnWriteArrayList<>()).add(request.body);
		return "{}";
	}
}
