/*
 * Backend stub: a small working replacement of the app's REST backend, for tests and tries on this
 * machine. HTTPS from the JDK on 127.0.0.1:443 for all of the app's host names, JSON through Gson,
 * state in memory. It answers the paths the app calls; the README states its catalogue format and
 * its points rule.
 */
package backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStub {
	public static final long TOKEN_LIFETIME = 60 * 60 * 1000;
	public static final int STEPS_PER_POINT = 10;
	private static BackendStub running;

	private final JsonArray catalogue;
	private final Path imageDir;
	private final Map<String, JsonObject> accounts = new HashMap<>(); // username -> account
	private final Map<String, String> sessions = new HashMap<>(); // session id -> username
	private final Map<String, String> tokens = new HashMap<>(); // token -> username
	private final Map<String, Long> tokenExpiry = new HashMap<>();
	private final Map<String, JsonArray> actions = new HashMap<>();
	private final Map<String, JsonArray> preferences = new HashMap<>();
	private final Map<String, TreeMap<Long, Integer>> pedometer = new HashMap<>(); // username -> time -> total
	private final Map<String, Set<String>> contests = new HashMap<>(); // contest -> usernames

	public BackendStub(Path cataloguePath, Path imageDir) throws IOException {
		this.catalogue = JsonParser.parseString(Files.readString(cataloguePath)).getAsJsonArray();
		this.imageDir = imageDir;
	}

	/** Starts the stub once per JVM; later calls return the running one. */
	public static synchronized BackendStub ensureStarted(String cataloguePath) throws Exception {
		if (running == null) {
			BackendStub stub = new BackendStub(Paths.get(cataloguePath), Paths.get("stubs/backend/images"));
			stub.listen(System.getProperty("backend.keystore"), System.getProperty("backend.password"));
			running = stub;
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		ensureStarted(args.length > 0 ? args[0] : "stubs/backend/catalogue.json");
		System.out.println("backend stub on https://127.0.0.1:443");
	}

	private void listen(String keystore, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-stub");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.startsWith("/images/")) {
				Path file = imageDir.resolve(Paths.get(path).getFileName().toString());
				if (Files.isRegularFile(file)) {
					send(ex, 200, "image/png", Files.readAllBytes(file));
				} else {
					send(ex, 404, "text/plain", "no such image");
				}
			} else if (path.equals("/auth/register") && method.equals("POST")) {
				register(ex, JsonParser.parseString(body).getAsJsonObject());
			} else if (path.equals("/auth/login") && method.equals("POST")) {
				login(ex, form(body));
			} else if (path.equals("/auth/token") && method.equals("GET")) {
				token(ex);
			} else {
				String user = caller(ex);
				if (user == null) {
					send(ex, 401, "text/plain", "no live token");
				} else {
					service(ex, user, path, method, body);
				}
			}
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", "bad request: " + e);
		}
	}

	private synchronized void register(HttpExchange ex, JsonObject account) throws IOException {
		String username = account.get("username").getAsString();
		String email = account.get("email").getAsString();
		for (JsonObject a : accounts.values()) {
			if (a.get("email").getAsString().equalsIgnoreCase(email)) {
				send(ex, 409, "text/plain", "already registered");
				return;
			}
		}
		if (accounts.containsKey(username)) {
			send(ex, 409, "text/plain", "already registered");
			return;
		}
		accounts.put(username, account);
		JsonObject answer = new JsonObject();
		answer.addProperty("username", username);
		sendJson(ex, 200, answer);
	}

	private synchronized void login(HttpExchange ex, Map<String, String> form) throws IOException {
		JsonObject account = accounts.get(form.get("xs-username"));
		JsonObject answer = new JsonObject();
		boolean ok = account != null && account.get("password").getAsString().equals(form.get("xs-password"));
		if (ok) {
			String session = UUID.randomUUID().toString();
			sessions.put(session, form.get("xs-username"));
			ex.getResponseHeaders().add("Set-Cookie", "STUBSESSION=" + session + "; Path=/");
		}
		answer.addProperty("login", ok);
		sendJson(ex, 200, answer);
	}

	private synchronized void token(HttpExchange ex) throws IOException {
		String user = null;
		for (String cookies : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : cookies.split(";")) {
				String[] kv = cookie.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("STUBSESSION") && sessions.containsKey(kv[1])) {
					user = sessions.get(kv[1]);
				}
			}
		}
		if (user == null) {
			send(ex, 401, "text/plain", "not logged in");
			return;
		}
		String token = UUID.randomUUID().toString();
		long expires = System.currentTimeMillis() + TOKEN_LIFETIME;
		tokens.put(token, user);
		tokenExpiry.put(token, expires);
		JsonObject answer = new JsonObject();
		answer.addProperty("accessToken", token);
		answer.addProperty("expires", expires);
		sendJson(ex, 200, answer);
	}

	private synchronized String caller(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ")) {
			return null;
		}
		String token = auth.substring("Bearer ".length());
		Long expires = tokenExpiry.get(token);
		return expires != null && expires > System.currentTimeMillis() ? tokens.get(token) : null;
	}

	private synchronized void service(HttpExchange ex, String user, String path, String method, String body)
			throws IOException {
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		if (path.equals("/service/rest/recommendations") && method.equals("GET")) {
			String after = ex.getRequestHeaders().getFirst("after");
			sendJson(ex, 200, recommendations(after == null ? 0 : Long.parseLong(after)));
		} else if (path.equals("/service/rest/object/action") && method.equals("POST")) {
			store(ex, actions, user, body);
		} else if (path.equals("/felizdecathloncmb/rest/user/preferences") && method.equals("POST")) {
			store(ex, preferences, user, body);
		} else if (path.equals("/service/rest/pedometer/sync") && method.equals("POST")) {
			TreeMap<Long, Integer> records = pedometer.computeIfAbsent(user, k -> new TreeMap<>());
			JsonArray arr = JsonParser.parseString(body).getAsJsonArray();
			for (JsonElement e : arr) {
				records.put(e.getAsJsonObject().get("time").getAsLong(), e.getAsJsonObject().get("steps").getAsInt());
			}
			send(ex, 200, "text/plain", "stored " + arr.size());
		} else if (path.equals("/contest-portal/rest/contest/users") && method.equals("POST")) {
			String contest = JsonParser.parseString(body).getAsJsonObject().get("contest").getAsString();
			contests.computeIfAbsent(contest, k -> new HashSet<>()).add(user);
			sendJson(ex, 200, participation(contest, true));
		} else if (path.equals("/contest-portal/rest/contest/users") && method.equals("DELETE")) {
			String contest = query.get("contest");
			contests.getOrDefault(contest, new HashSet<>()).remove(user);
			sendJson(ex, 200, participation(contest, false));
		} else if (path.equals("/contest-portal/rest/contest/leaders") && method.equals("GET")) {
			JsonObject answer = new JsonObject();
			answer.add("data", leaders(query.get("contest"), user));
			sendJson(ex, 200, answer);
		} else {
			send(ex, 404, "text/plain", "no such path");
		}
	}

	private JsonObject recommendations(long after) {
		JsonArray single = new JsonArray();
		JsonObject grouped = new JsonObject();
		for (JsonElement e : catalogue) {
			JsonObject obj = e.getAsJsonObject();
			if (obj.get("createdTime").getAsLong() <= after) {
				continue;
			}
			String group = obj.has("group") ? obj.get("group").getAsString() : "";
			if (group.isEmpty()) {
				single.add(obj);
			} else {
				grouped.add(group + ":" + obj.get("id").getAsString(), obj);
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("single", single);
		answer.add("grouped", grouped);
		return answer;
	}

	private void store(HttpExchange ex, Map<String, JsonArray> into, String user, String body) throws IOException {
		JsonArray arr = JsonParser.parseString(body).getAsJsonArray();
		into.computeIfAbsent(user, k -> new JsonArray()).addAll(arr);
		send(ex, 200, "text/plain", "stored " + arr.size());
	}

	public synchronized JsonObject account(String username) {
		return accounts.get(username);
	}

	public synchronized JsonArray actionsOf(String username) {
		return actions.getOrDefault(username, new JsonArray());
	}

	public synchronized JsonArray preferencesOf(String username) {
		return preferences.getOrDefault(username, new JsonArray());
	}

	private static JsonObject participation(String contest, boolean participating) {
		JsonObject answer = new JsonObject();
		answer.addProperty("contest", contest);
		answer.addProperty("participating", participating);
		return answer;
	}

	/**
	 * One record per participant per day with synced steps: that day's highest total less the
	 * highest total before that day, positions by points within the day.
	 */
	private JsonArray leaders(String contest, String me) {
		TreeMap<Long, List<JsonObject>> days = new TreeMap<>(); // day start -> records
		for (String user : contests.getOrDefault(contest, new HashSet<>())) {
			TreeMap<Long, Integer> records = pedometer.getOrDefault(user, new TreeMap<>());
			Map<Long, long[]> perDay = new TreeMap<>(); // day start -> {max total, last time}
			for (Map.Entry<Long, Integer> r : records.entrySet()) {
				long[] d = perDay.computeIfAbsent(dayStart(r.getKey()), k -> new long[] { 0, 0 });
				d[0] = Math.max(d[0], r.getValue());
				d[1] = Math.max(d[1], r.getKey());
			}
			for (Map.Entry<Long, long[]> d : perDay.entrySet()) {
				int before = 0;
				for (Integer total : records.headMap(d.getKey()).values()) {
					before = Math.max(before, total);
				}
				int steps = (int) Math.max(0, d.getValue()[0] - before);
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(d.getKey());
				JsonObject rec = new JsonObject();
				rec.addProperty("contest", contest);
				rec.addProperty("year", c.get(Calendar.YEAR));
				rec.addProperty("month", c.get(Calendar.MONTH) + 1);
				rec.addProperty("day", c.get(Calendar.DAY_OF_MONTH));
				rec.addProperty("updateTime", d.getValue()[1]);
				rec.addProperty("name", accounts.get(user).get("name").getAsString());
				rec.addProperty("steps", steps);
				rec.addProperty("points", steps / STEPS_PER_POINT);
				rec.addProperty("isMe", user.equals(me));
				days.computeIfAbsent(d.getKey(), k -> new ArrayList<>()).add(rec);
			}
		}
		JsonArray data = new JsonArray();
		for (List<JsonObject> day : days.values()) {
			day.sort((a, b) -> b.get("points").getAsInt() - a.get("points").getAsInt());
			for (int i = 0; i < day.size(); i++) {
				day.get(i).addProperty("position", i + 1);
				data.add(day.get(i));
			}
		}
		return data;
	}

	private static long dayStart(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static Map<String, String> form(String text) {
		Map<String, String> values = new HashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	private static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
		send(ex, status, "application/json; charset=utf-8", json.toString());
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
