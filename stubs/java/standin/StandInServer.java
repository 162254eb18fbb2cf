// Stand-in for the app's server, which cannot be had here. It listens on loopback only and does the
// server's work for real from data files of its own (stubs/data, or the folder the system property
// cydeto.stub.data names): it checks logins and Basic auth, serves the reference lists in the language
// asked for, and keeps the counts and records uploaded to it. shared/SERVER.md is its contract.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	/** The lists the app downloads, by the name of their endpoint and data file. */
	private static final String[] LISTS = { "sites", "species", "site_species", "codes", "site_extra_vragen",
			"site_locations", "site_heights", "protocolinfo", "protocolspecies" };

	private final File dataDir;
	private final HttpServer http;
	/** Counts kept, by the online id given to them; each holds its records under "data". */
	public final Map<Integer, JSONObject> counts = new LinkedHashMap<Integer, JSONObject>();
	private int nextOnlineId = 1;

	private StandInServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/api/", this::handle);
		http.start();
	}

	/** Starts on the port of the URL in the system property cydeto.server. */
	public static StandInServer start() throws IOException {
		URI uri = URI.create(System.getProperty("cydeto.server", "http://127.0.0.1:18765"));
		return new StandInServer(uri.getPort(), new File(System.getProperty("cydeto.stub.data", "stubs/data")));
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Stand-in server on " + System.getProperty("cydeto.server", "http://127.0.0.1:18765"));
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int status = 200;
		JSONArray answer;
		try {
			String path = ex.getRequestURI().getPath().substring("/api/".length());
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			if (path.equals("checkuser")) {
				answer = checkUser(query.get("naam"), query.get("ww"));
			} else if (!authorised(ex.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				answer = message("Not authorised");
			} else if (path.equals("talen")) {
				answer = read("talen");
			} else if (path.equals("counts_save")) {
				answer = saveCounts(new JSONArray(body(ex).get("json")));
			} else if (path.startsWith("data_save/")) {
				answer = saveData(path.substring("data_save/".length()), new JSONArray(body(ex).get("json")));
			} else if (java.util.Arrays.asList(LISTS).contains(path)) {
				answer = list(path, query.get("language"));
			} else {
				status = 404;
				answer = message("Unknown request " + path);
			}
		} catch (Exception e) {
			status = 400;
			answer = message("Bad request: " + e.getMessage());
		}
		byte[] out;
		try {
			out = new JSONObject().put("json", answer).toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** ww is what the user typed or the password this method handed out before. */
	private JSONArray checkUser(String naam, String ww) throws Exception {
		JSONObject user = user(naam);
		if (user == null || ww == null || !(ww.equals(user.getString("password")) || ww.equals(token(user))))
			return message("Wrong user name or password");
		JSONObject ok = new JSONObject().put("message", "OK").put("userid", user.get("userid"))
				.put("fullname", user.get("fullname")).put("password", token(user));
		return new JSONArray().put(ok);
	}

	private boolean authorised(String header) throws Exception {
		if (header == null || !header.startsWith("Basic "))
			return false;
		String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		JSONObject user = user(pair[0]);
		return user != null && pair.length == 2 && (pair[1].equals(token(user)) || pair[1].equals(user.getString("password")));
	}

	private JSONObject user(String naam) throws Exception {
		JSONArray users = read("users");
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("username").equals(naam))
				return users.getJSONObject(i);
		return null;
	}

	/** The password handed to the app at login: a digest of the user's name and password. */
	private static String token(JSONObject user) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256")
				.digest((user.getString("username") + ":" + user.getString("password")).getBytes(StandardCharsets.UTF_8));
		return String.format("%064x", new BigInteger(1, d));
	}

	/** A list in one language: every text given per language folder becomes that language's text. */
	private JSONArray list(String name, String folder) throws Exception {
		JSONArray talen = read("talen");
		JSONObject taal = talen.getJSONObject(0);
		for (int i = 0; i < talen.length(); i++)
			if (talen.getJSONObject(i).getString("folder").equals(folder))
				taal = talen.getJSONObject(i);
		JSONArray rows = read(name);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			localise(row, taal.getString("folder"));
			if (name.equals("codes"))
				row.put("taalid", taal.get("taalid"));
		}
		return rows;
	}

	private static void localise(JSONObject row, String folder) throws Exception {
		for (String key : new ArrayList<String>(keys(row))) {
			Object v = row.get(key);
			if (v instanceof JSONObject) {
				JSONObject texts = (JSONObject) v;
				row.put(key, texts.has(folder) ? texts.get(folder) : texts.get(texts.keys().next()));
			} else if (v instanceof JSONArray) {
				for (int i = 0; i < ((JSONArray) v).length(); i++)
					localise(((JSONArray) v).getJSONObject(i), folder);
			}
		}
	}

	/** Keeps each count it can take and answers the app's ids with the online ids given. */
	private JSONArray saveCounts(JSONArray sent) throws Exception {
		JSONArray sites = read("sites");
		JSONArray done = new JSONArray();
		List<String> failed = new ArrayList<String>();
		for (int i = 0; i < sent.length(); i++) {
			JSONObject count = sent.getJSONObject(i);
			boolean known = false;
			for (int s = 0; s < sites.length(); s++)
				known |= sites.getJSONObject(s).getString("telpostid").equals(count.optString("telpostid"));
			if (!known || count.optString("begintijd").isEmpty()) {
				failed.add(count.optString("tellingid"));
				continue;
			}
			int onlineid = count.optInt("onlineid", 0);
			if (!counts.containsKey(onlineid))
				onlineid = nextOnlineId++;
			counts.put(onlineid, count);
			done.put(new JSONObject().put("id", count.optString("tellingid")).put("onlineid", onlineid));
		}
		JSONObject answer = new JSONObject().put("message", "OK").put("gelukt_array", done)
				.put("failed", String.join(",", failed));
		return new JSONArray().put(answer);
	}

	/** Adds records to a count kept before. */
	private JSONArray saveData(String onlineid, JSONArray records) throws Exception {
		JSONObject count = counts.get(Integer.valueOf(onlineid));
		if (count == null)
			return message("Unknown count " + onlineid);
		if (!count.has("data"))
			count.put("data", new JSONArray());
		for (int i = 0; i < records.length(); i++)
			count.getJSONArray("data").put(records.get(i));
		return new JSONArray().put(new JSONObject().put("message", "OK").put("saved", records.length()));
	}

	private JSONArray read(String name) throws Exception {
		String text = new String(Files.readAllBytes(new File(dataDir, name + ".json").toPath()), StandardCharsets.UTF_8);
		return new JSONObject(text).getJSONArray("rows");
	}

	private static JSONArray message(String text) {
		try {
			return new JSONArray().put(new JSONObject().put("message", text));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> body(HttpExchange ex) throws IOException {
		return form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return m;
	}

	private static List<String> keys(JSONObject o) {
		List<String> k = new ArrayList<String>();
		o.keys().forEachRemaining(k::add);
		return k;
	}
}
