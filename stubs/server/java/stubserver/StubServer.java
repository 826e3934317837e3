/*
 * Stand-in for the advertiser's servers, which can't be had here: notification sync, time service,
 * configuration updates, login and registration, loyalty points and gifts, surveys, mailing,
 * comments, geo alerts, maps, the RSS feed, web pages, media and images; and for the two YouTube
 * Data API calls (channels, playlistItems). JDK com.sun.net.httpserver, http on 127.0.0.1:80 and
 * https on 127.0.0.1:443. The app's host names reach it through stubs/hosts (-Djdk.net.hosts.file).
 * Data: stubs/server/data/*.json, loaded into memory at start; every answer is computed from that data
 * and from what the client sent; state changes (points, stock, answers, comments, shares, mails,
 * devices, keys) live in memory until stop() or reset().
 * The base folder is the system property stubserver.dir, else <user.dir>/stubs/server.
 *
 * stubs/server/keystore.p12 (password changeit; also the clients' trust store) was made with
 * (SAN = "dns:<host>," for every host of stubs/hosts, then "ip:127.0.0.1"):
 *   keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 7300
 *       -dname "CN=Stand-in server, O=stubs" -ext "SAN=$SAN" -keystore keystore.p12 -storetype PKCS12
 *       -storepass changeit -keypass changeit
 *   keytool -exportcert -rfc -alias stubserver -keystore keystore.p12 -storepass changeit -file stubserver.crt
 *   keytool -importcert -noprompt -alias stubserver-trusted -file stubserver.crt -keystore keystore.p12
 *       -storetype PKCS12 -storepass changeit
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final String STORE_PASSWORD = "changeit";
	private static final Object LOCK = new Object();

	private static HttpServer http;
	private static HttpsServer https;
	private static State state;

	private StubServer() {
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("stubserver.log", System.getProperty("stubserver.log", "true"));
		start();
		System.out.println("Stand-in server on http://127.0.0.1:80 and https://127.0.0.1:443, data " + dataDir());
		Thread.currentThread().join();
	}

	/** Starts both servers once; later calls do nothing until stop(). */
	public static synchronized void start() {
		if (http != null) return;
		try {
			synchronized (LOCK) {
				state = new State(dataDir());
			}
			// listens on the address the hosts file gives the app's hosts (127.0.0.1 in stubs/hosts)
			InetAddress address = InetAddress.getByName("sync.example");
			HttpServer h = HttpServer.create(new InetSocketAddress(address, 80), 50);
			HttpsServer s = HttpsServer.create(new InetSocketAddress(address, 443), 50);
			s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			for (HttpServer server : new HttpServer[] {h, s}) {
				server.createContext("/", StubServer::exchange);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stubserver");
					t.setDaemon(true);
					return t;
				}));
				server.start();
			}
			http = h;
			https = s;
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server could not start", e);
		}
	}

	public static synchronized void stop() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
		http = null;
		https = null;
	}

	/** Forgets every state change: the data files are read again. */
	public static void reset() {
		synchronized (LOCK) {
			state = new State(dataDir());
		}
	}

	/** The posts and the requests with an X-API-KEY header that came over plain http, oldest first. */
	public static List<String> cleartextRequests() {
		synchronized (LOCK) {
			return state == null ? Collections.emptyList() : new ArrayList<>(state.cleartext);
		}
	}

	/** The mails asked to send (sendmail, changepassword), oldest first: destinatary, subject, content. */
	public static List<Map<String, String>> sentMails() {
		synchronized (LOCK) {
			return state == null ? Collections.emptyList() : new ArrayList<>(state.mails);
		}
	}

	/** The survey answers saved (saveresult), oldest first: idPoll, udid, iduserdevice, answers (JSON text). */
	public static List<Map<String, String>> surveyResults() {
		List<Map<String, String>> out = new ArrayList<>();
		synchronized (LOCK) {
			for (JsonObject r : state == null ? List.<JsonObject>of() : state.surveyResults) {
				Map<String, String> m = new LinkedHashMap<>();
				for (String f : new String[] {"idPoll", "udid", "iduserdevice"}) m.put(f, s(r, f));
				m.put("answers", GSON.toJson(r.get("answers")));
				out.add(m);
			}
		}
		return out;
	}

	/** The devices registered (both regdevice posts), oldest first: the fields the app sent. */
	public static List<Map<String, String>> devices() {
		synchronized (LOCK) {
			List<Map<String, String>> out = new ArrayList<>();
			if (state != null) {
				for (JsonObject d : state.devices.values()) {
					Map<String, String> m = new LinkedHashMap<>();
					for (Map.Entry<String, JsonElement> e : d.entrySet()) m.put(e.getKey(), e.getValue().getAsString());
					out.add(m);
				}
			}
			return out;
		}
	}

	private static Path dataDir() {
		String dir = System.getProperty("stubserver.dir");
		Path base = dir != null ? Paths.get(dir) : Paths.get(System.getProperty("user.dir"), "stubs", "server");
		return base.resolve("data");
	}

	private static SSLContext sslContext() throws Exception {
		Path store = dataDir().getParent().resolve("keystore.p12");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			ks.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf;
		SSLContext ctx;
		try {
			kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			ctx = SSLContext.getInstance("TLS", "SunJSSE");
		} catch (Exception e) {
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			ctx = SSLContext.getInstance("TLS");
		}
		kmf.init(ks, STORE_PASSWORD.toCharArray());
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP plumbing

	static final class Req {
		final String method, host, path;
		final Map<String, String> query, form;
		final HttpExchange ex;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			path = ex.getRequestURI().getPath();
			query = parse(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			form = parse(new String(body, StandardCharsets.UTF_8));
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		String f(String name) {
			String v = form.get(name);
			return v == null ? "" : v.trim();
		}

		private static Map<String, String> parse(String s) {
			Map<String, String> m = new LinkedHashMap<>();
			if (s == null || s.isEmpty()) return m;
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				String k = i < 0 ? pair : pair.substring(0, i);
				String v = i < 0 ? "" : pair.substring(i + 1);
				try {
					m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
				} catch (Exception e) {
					// a malformed pair is left out
				}
			}
			return m;
		}
	}

	static final class Resp {
		final int status;
		final String type;
		final byte[] body;

		Resp(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static Resp json(int status, Object value) {
		String text = value instanceof String ? GSON.toJson((String) value)
				: value instanceof JsonElement ? GSON.toJson((JsonElement) value) : GSON.toJson(value);
		return new Resp(status, "application/json; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static Resp text(int status, String type, String body) {
		return new Resp(status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static Resp notFound() {
		return text(404, "text/plain", "No encontrado");
	}

	private static void exchange(HttpExchange ex) {
		Resp resp;
		Req req = null;
		try {
			req = new Req(ex);
			synchronized (LOCK) {
				if (!(ex instanceof HttpsExchange) && ("POST".equals(req.method) || ex.getRequestHeaders().containsKey("X-API-KEY")))
					state.cleartext.add(req.method + " " + req.host + ex.getRequestURI().getPath());
				resp = state.route(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			resp = text(500, "text/plain", "Error interno: " + e);
		}
		if (Boolean.getBoolean("stubserver.log") && req != null) {
			System.out.println(resp.status + " " + req.method + " " + req.host + ex.getRequestURI() + " " + req.form);
		}
		try {
			if (resp.type != null) ex.getResponseHeaders().set("Content-Type", resp.type);
			boolean empty = resp.body.length == 0 || resp.status == 204 || "HEAD".equals(ex.getRequestMethod());
			ex.sendResponseHeaders(resp.status, empty ? -1 : resp.body.length);
			if (!empty) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(resp.body);
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Routes

	interface Handler {
		Resp on(Req r, Matcher m) throws Exception;
	}

	static final class Route {
		final String method;
		final Set<String> hosts;
		final Pattern path;
		final Handler handler;

		Route(String method, String hosts, String path, Handler handler) {
			this.method = method;
			this.hosts = new HashSet<>(List.of(hosts.split(" ")));
			this.path = Pattern.compile(path);
			this.handler = handler;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// State and handlers

	static final class State {
		final Map<String, JsonObject> configs = new HashMap<>();
		final Map<String, JsonObject> maps = new HashMap<>();
		final List<JsonObject> notifications = new ArrayList<>(); // json + "_advertiser", "_personal"
		final List<JsonObject> users = new ArrayList<>();
		final Map<String, JsonObject> devices = new LinkedHashMap<>(); // adv/udid -> device
		final Map<String, String[]> keys = new HashMap<>(); // key -> {adv, user e-mail or null}
		final JsonObject gifts, surveys, alerts, youtube, rss, site;
		final Map<String, List<JsonObject>> comments = new HashMap<>();
		final Set<String> answered = new HashSet<>();
		final List<JsonObject> surveyResults = new ArrayList<>();
		final Set<String> shares = new HashSet<>();
		final List<Map<String, String>> mails = new ArrayList<>();
		final List<String> cleartext = new ArrayList<>(); // posts and keyed requests over plain http
		final Map<String, String[]> pages = new HashMap<>(); // host/path -> {title, body}
		final Set<String> images = new HashSet<>(); // host/path
		final Map<String, byte[]> imageCache = new HashMap<>();
		final List<Route> routes = new ArrayList<>();
		final long loadedAt = now();
		int nextUserDevice = 1001;
		int nextComment = 1;

		State(Path dir) {
			try (Stream<Path> files = Files.list(dir)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					String name = p.getFileName().toString();
					Matcher m = Pattern.compile("(config|map)-(\\d+)\\.json").matcher(name);
					if (m.matches()) (m.group(1).equals("config") ? configs : maps).put(m.group(2), read(p).getAsJsonObject());
				}
				gifts = read(dir.resolve("gifts.json")).getAsJsonObject();
				surveys = read(dir.resolve("surveys.json")).getAsJsonObject();
				alerts = read(dir.resolve("alerts.json")).getAsJsonObject();
				youtube = read(dir.resolve("youtube.json")).getAsJsonObject();
				rss = read(dir.resolve("rss.json")).getAsJsonObject();
				site = read(dir.resolve("site.json")).getAsJsonObject();
				for (JsonElement e : read(dir.resolve("users.json")).getAsJsonArray()) {
					JsonObject u = e.getAsJsonObject();
					users.add(u);
					nextUserDevice = Math.max(nextUserDevice, Integer.parseInt(s(u, "idUserDevice")) + 1);
				}
				for (JsonElement e : read(dir.resolve("notifications.json")).getAsJsonArray()) {
					notifications.add(notification(e.getAsJsonObject()));
				}
				for (Map.Entry<String, JsonElement> e : read(dir.resolve("comments.json")).getAsJsonObject().entrySet()) {
					List<JsonObject> list = new ArrayList<>();
					for (JsonElement c : e.getValue().getAsJsonArray()) {
						JsonObject in = c.getAsJsonObject();
						list.add(comment(s(in, "nickname"), s(in, "comment"), loadedAt - in.get("minutesAgo").getAsLong() * 60));
					}
					comments.put(e.getKey(), list);
				}
			} catch (IOException e) {
				throw new IllegalStateException("stand-in data not readable in " + dir, e);
			}
			collectPagesAndImages();
			addRoutes();
		}

		private static JsonElement read(Path p) throws IOException {
			return JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8));
		}

		/** The sync JSON of one notification, with its dates computed from the stored offsets. */
		private JsonObject notification(JsonObject in) {
			long day = 86400;
			JsonObject o = new JsonObject();
			o.addProperty("id", in.get("id").getAsLong());
			o.addProperty("versionCode", in.get("versionCode").getAsInt());
			o.addProperty("category", in.get("category").getAsInt());
			o.addProperty("title", s(in, "title"));
			o.addProperty("description", s(in, "description"));
			o.addProperty("startDate", loadedAt + in.get("startOffsetDays").getAsLong() * day);
			o.addProperty("endDate", loadedAt + in.get("endOffsetDays").getAsLong() * day);
			o.addProperty("dateCalendar", in.has("calendarOffsetDays")
					? LocalDate.now().plusDays(in.get("calendarOffsetDays").getAsLong()).toString() : null);
			if (in.has("coverImage")) o.add("coverImage", in.get("coverImage"));
			o.add("images", in.get("images"));
			o.add("videos", in.get("videos"));
			o.add("locations", in.get("locations"));
			o.addProperty("_advertiser", s(in, "advertiser"));
			o.addProperty("_personal", in.has("personal") && in.get("personal").getAsBoolean());
			return o;
		}

		private JsonObject comment(String nickname, String text, long createdAt) {
			JsonObject c = new JsonObject();
			c.addProperty("id", String.valueOf(nextComment++));
			c.addProperty("nickname", nickname);
			c.addProperty("comment", text);
			c.addProperty("created_at", String.valueOf(createdAt));
			return c;
		}

		/** Web pages (site.json and one per RSS item) and the image URLs that the data names. */
		private void collectPagesAndImages() {
			for (Map.Entry<String, JsonElement> e : site.getAsJsonObject("pages").entrySet()) {
				JsonObject p = e.getValue().getAsJsonObject();
				pages.put(e.getKey(), new String[] {s(p, "title"), s(p, "body")});
			}
			for (JsonElement e : site.getAsJsonArray("images")) images.add(key(e.getAsString()));
			for (Map.Entry<String, JsonElement> feed : rss.entrySet()) {
				JsonObject f = feed.getValue().getAsJsonObject();
				StringBuilder list = new StringBuilder("<ul>");
				for (JsonElement e : f.getAsJsonArray("items")) {
					JsonObject it = e.getAsJsonObject();
					images.add(key(s(it, "image")));
					pages.put(key(s(it, "link")), new String[] {s(it, "title"),
							"<img src=\"" + s(it, "image") + "\" alt=\"\"><p>" + s(it, "description") + "</p>"});
					list.append("<li><a href=\"").append(s(it, "link")).append("\">").append(s(it, "title")).append("</a></li>");
				}
				pages.put(key(s(f, "link")), new String[] {s(f, "title"), list.append("</ul>").toString()});
			}
			for (JsonObject n : notifications) {
				for (JsonElement e : n.getAsJsonArray("images")) images.add(key(e.getAsString()));
				if (n.has("coverImage")) images.add(key(n.get("coverImage").getAsString()));
			}
			for (Map.Entry<String, JsonElement> adv : gifts.entrySet()) {
				for (JsonElement e : adv.getValue().getAsJsonObject().getAsJsonArray("items")) {
					String uri = s(e.getAsJsonObject(), "imageUri");
					if (!uri.isEmpty()) {
						images.add("cdn.loyalty-api.example/" + uri);
						images.add("cdn.loyalty-api.example/" + thumb(uri));
					}
				}
			}
			for (Map.Entry<String, JsonElement> adv : alerts.entrySet()) {
				for (JsonElement a : adv.getValue().getAsJsonArray()) {
					for (JsonElement i : a.getAsJsonObject().getAsJsonArray("images")) {
						String url = s(i.getAsJsonObject(), "url");
						images.add("cms.example/" + url);
						images.add("cms.example/" + thumb(url));
					}
				}
			}
			for (JsonElement c : youtube.getAsJsonArray("channels")) {
				for (JsonElement v : c.getAsJsonObject().getAsJsonArray("videos")) {
					images.add(key(ytThumb(s(v.getAsJsonObject(), "videoId"))));
				}
			}
		}

		Resp route(Req r) throws Exception {
			for (Route route : routes) {
				if (!route.method.equals(r.method) && !("GET".equals(route.method) && "HEAD".equals(r.method))) continue;
				if (!route.hosts.contains(r.host)) continue;
				Matcher m = route.path.matcher(r.path);
				if (m.matches()) return route.handler.on(r, m);
			}
			if ("GET".equals(r.method) || "HEAD".equals(r.method)) return resource(r);
			return notFound();
		}

		private void addRoutes() {
			// notification sync (ContentSyncService)
			get("sync.example", "/api/notification/index/([^/]+)/([^/]+)/?", this::syncIndex);
			get("sync.example", "/api/personalnotification/index/([^/]+)/?", this::syncPersonal);
			// expiry check (Utils.isAppExpired)
			get("api.timeservice.example", "/api/date/format/json/?", (r, m) -> {
				JsonObject o = new JsonObject();
				o.addProperty("date", now());
				return json(200, o);
			});
			// configuration update (UpdateDialog, Consts.WS_URL_UPDATED_JSON)
			get("api.partner-app.example", "/api/appchanges/adv/([^/]+)(?:/([^/]*))?/?", this::appChanges);
			// login and registration
			post("cdn.vendor.example points-cdn.example", "/login/getapikey/?", this::getApiKey);
			get("www.vendor.example www.vendor-site.example", "/api/userstatus/([^/]+)/([^/]+)/?", this::userStatus);
			post("www.vendor.example www.device-registry.example", "/api/regdevice/?", this::regDevice);
			post("loyalty.cdn-vendor.example", "/login/regdevice/?", this::regLoyalty);
			post("points-cdn.example cdn.loyalty-api.example", "/api/points/dologin/format/json/?", this::doLogin);
			post("points-cdn.example", "/login/changepassword/?", this::changePassword);
			// loyalty
			get("cdn.loyalty-api.example", "/api/points/getitemstoexchange/idAdvertiser/([^/]+)/format/json/?", this::items);
			post("shop.example", "/api/points/purchaseitem/format/json/?", this::purchase);
			post("cms.example", "/api/points/sharenotification/format/json/?", this::share);
			// surveys
			get("surveys.example", "/api/surveys/isavailable/idAdvertiser/([^/]+)/udid/([^/]*)/format/json/?", this::surveyAvailable);
			get("surveys.example", "/api/surveys/getsurveys/idAdvertiser/([^/]+)/udid/([^/]*)(?:/iduserdevice/([^/]*))?/format/json/?", this::surveyList);
			get("survey-api.example", "/api/surveys/getsurvey/idAdvertiser/([^/]+)/udid/([^/]*)(?:/iduserdevice/([^/]*))?/idsurvey/([^/]+)/format/json/?", this::surveyOne);
			post("survey-api.example", "/api/surveys/saveresult/format/json/?", this::surveySave);
			// quality mail
			post("api.example", "/api/mailing/sendmail/format/json/?", this::sendMail);
			// comments
			get("comments.example", "/api/getcommentsofnotification/([^/]+)/?", this::commentList);
			post("comments.example", "/api/addcomment/?", this::commentAdd);
			// geo alerts and maps
			get("cms.example", "/api/positions/getallalerts/format/json/idadvertiser/([^/]+)/versioncode/([^/]+)/?", this::alertList);
			get("maps-api.example", "/api/positions/getlistofgroupsbyadv/id/([^/]+)/format/json/?", this::groups);
			get("maps-api.example", "/api/positions/getpositiondatabyadv/id/([^/]+)/idgroup/([^/]+)/walerts/(true|false)/format/json/?", this::positions);
			// YouTube Data API v3 and pages
			get("www.googleapis.com", "/youtube/v3/(channels|playlistItems)", this::youtubeApi);
		}

		private void get(String hosts, String path, Handler h) {
			routes.add(new Route("GET", hosts, path, h));
		}

		private void post(String hosts, String path, Handler h) {
			routes.add(new Route("POST", hosts, path, h));
		}

		// --- sync

		private Resp syncIndex(Req r, Matcher m) {
			String adv = m.group(1);
			int last = intOr(m.group(2), -1);
			if (last < 0) return json(400, "versionCode no válido");
			if (!configs.containsKey(adv)) return notFound();
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject n : notifications) {
				if (s(n, "_advertiser").equals(adv) && !n.get("_personal").getAsBoolean()
						&& n.get("versionCode").getAsInt() > last && n.get("endDate").getAsLong() > now()) out.add(n);
			}
			out.sort(Comparator.comparingInt(n -> n.get("versionCode").getAsInt()));
			return notificationsAnswer(out);
		}

		private Resp syncPersonal(Req r, Matcher m) {
			int version = intOr(m.group(1), -1);
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject n : notifications) {
				if (n.get("versionCode").getAsInt() == version && n.get("endDate").getAsLong() > now()) out.add(n);
			}
			return notificationsAnswer(out);
		}

		private Resp notificationsAnswer(List<JsonObject> list) {
			if (list.isEmpty()) return new Resp(204, null, new byte[0]);
			JsonArray arr = new JsonArray();
			for (JsonObject n : list) {
				JsonObject o = n.deepCopy();
				o.remove("_advertiser");
				o.remove("_personal");
				arr.add(o);
			}
			JsonObject body = new JsonObject();
			body.add("notifications", arr);
			return json(200, body);
		}

		private JsonObject notificationById(String id) {
			for (JsonObject n : notifications) if (n.get("id").getAsString().equals(id)) return n;
			return null;
		}

		// --- configuration

		private Resp appChanges(Req r, Matcher m) {
			JsonObject cfg = configs.get(m.group(1));
			if (cfg == null) return notFound();
			String version = m.group(2) == null ? "" : m.group(2);
			JsonObject o = new JsonObject();
			if (version.equals(s(cfg.getAsJsonObject("config"), "version"))) {
				o.addProperty("update", "no");
				return json(200, o);
			}
			o.addProperty("update", "yes");
			for (Map.Entry<String, JsonElement> e : cfg.entrySet()) o.add(e.getKey(), e.getValue().deepCopy());
			return json(200, o);
		}

		// --- keys, users and devices

		private String issueKey(String adv, String email) throws Exception {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(("stub-key/" + adv + "/" + (email == null ? "" : email.toLowerCase(Locale.ROOT))).getBytes(StandardCharsets.UTF_8));
			StringBuilder k = new StringBuilder();
			for (int i = 0; i < 16; i++) k.append(String.format("%02x", d[i]));
			keys.put(k.toString(), new String[] {adv, email});
			return k.toString();
		}

		/** null when the request carries a key handed out (for adv, when adv is given), else the 403 answer. */
		private Resp checkKey(Req r, String adv) {
			String key = r.header("X-API-KEY");
			String[] owner = key == null ? null : keys.get(key.trim());
			if (owner == null || (adv != null && !owner[0].equals(adv))) return json(403, "Clave de API no válida");
			return null;
		}

		private String keyAdvertiser(Req r) {
			String key = r.header("X-API-KEY");
			return keys.get(key.trim())[0];
		}

		private JsonObject user(String adv, String email) {
			for (JsonObject u : users) if (s(u, "idAdvertiser").equals(adv) && s(u, "email").equalsIgnoreCase(email)) return u;
			return null;
		}

		private JsonObject userByDevice(String idUserDevice) {
			for (JsonObject u : users) if (!idUserDevice.isEmpty() && s(u, "idUserDevice").equals(idUserDevice)) return u;
			return null;
		}

		private static String missing(Req r, String... names) {
			for (String n : names) if (r.f(n).isEmpty()) return n;
			return null;
		}

		private Resp getApiKey(Req r, Matcher m) throws Exception {
			String email = r.f("email");
			if (email.isEmpty()) return json(400, "Faltan parámetros");
			if (r.form.containsKey("password")) {
				String adv = r.f("idAdvertiser");
				if (adv.isEmpty()) return json(400, "Faltan parámetros");
				JsonObject u = user(adv, email);
				if (u == null || !s(u, "password").equals(r.f("password"))) return json(401, "Usuario o contraseña incorrectos");
				JsonObject o = new JsonObject();
				o.addProperty("key", issueKey(adv, s(u, "email")));
				o.addProperty("idUserDevice", s(u, "idUserDevice"));
				return json(200, o);
			}
			for (Map.Entry<String, JsonObject> c : configs.entrySet()) {
				if (s(c.getValue().getAsJsonObject("info"), "email").equalsIgnoreCase(email)) {
					JsonObject o = new JsonObject();
					o.addProperty("key", issueKey(c.getKey(), null));
					return json(200, o);
				}
			}
			return json(404, "Anunciante desconocido");
		}

		private Resp userStatus(Req r, Matcher m) {
			String adv = m.group(1), email = m.group(2);
			if (!configs.containsKey(adv)) return notFound();
			boolean found = user(adv, email) != null;
			for (JsonObject d : devices.values()) found |= s(d, "idAdvertiser").equals(adv) && s(d, "email").equalsIgnoreCase(email);
			JsonObject o = new JsonObject();
			o.addProperty("found", String.valueOf(found));
			return json(201, o);
		}

		private JsonObject device(Req r) {
			JsonObject d = new JsonObject();
			for (String f : new String[] {"udid", "XID", "platform", "idAdvertiser", "email", "name", "surname", "phone_number", "cp", "birthDate"}) {
				d.addProperty(f, r.f(f));
			}
			devices.put(r.f("idAdvertiser") + "/" + r.f("udid"), d);
			return d;
		}

		private Resp regDevice(Req r, Matcher m) {
			if (missing(r, "email", "idAdvertiser", "udid") != null || !configs.containsKey(r.f("idAdvertiser"))) {
				return json(400, "Faltan parámetros");
			}
			JsonObject d = device(r);
			JsonObject o = new JsonObject();
			o.addProperty("udid", s(d, "udid"));
			o.addProperty("registered", true);
			return json(201, o);
		}

		private Resp regLoyalty(Req r, Matcher m) {
			String adv = r.f("idAdvertiser");
			if (missing(r, "name", "email", "password", "idAdvertiser") != null || !configs.containsKey(adv)) {
				return json(400, "Faltan parámetros");
			}
			if (user(adv, r.f("email")) != null) return json(401, "El usuario ya existe");
			int points = gifts.has(adv) ? gifts.getAsJsonObject(adv).get("registrationPoints").getAsInt() : 0;
			JsonObject u = new JsonObject();
			u.addProperty("idAdvertiser", adv);
			for (String f : new String[] {"email", "password", "name", "surname", "phone_number", "cp", "birthDate"}) {
				u.addProperty(f, r.f(f));
			}
			u.addProperty("locality", "");
			u.addProperty("city", "");
			u.addProperty("address", "");
			u.addProperty("idUserDevice", String.valueOf(nextUserDevice++));
			u.addProperty("points", points);
			users.add(u);
			if (!r.f("udid").isEmpty()) device(r);
			JsonObject result = new JsonObject();
			result.addProperty("idUserDevice", s(u, "idUserDevice"));
			result.addProperty("points", String.valueOf(points));
			result.addProperty("pointsAdded", points > 0);
			JsonObject o = new JsonObject();
			o.add("result", result);
			return json(200, o);
		}

		private Resp doLogin(Req r, Matcher m) {
			Resp denied = checkKey(r, null);
			if (denied != null) return denied;
			if (missing(r, "email", "password", "idAdvertiser") != null) return json(400, "Faltan parámetros");
			JsonObject u = user(r.f("idAdvertiser"), r.f("email"));
			if (u == null || !s(u, "password").equals(r.f("password"))) return json(401, "Usuario o contraseña incorrectos");
			JsonObject o = new JsonObject();
			for (String f : new String[] {"name", "surname", "email", "phone_number", "cp", "locality", "idAdvertiser", "address", "city", "birthDate", "idUserDevice"}) {
				o.addProperty(f, s(u, f));
			}
			o.addProperty("currentPoints", s(u, "points"));
			return json(200, o);
		}

		private Resp changePassword(Req r, Matcher m) {
			if (missing(r, "email", "idAdvertiser") != null) return json(400, "Faltan parámetros");
			JsonObject u = user(r.f("idAdvertiser"), r.f("email"));
			if (u == null) return json(404, "Usuario no encontrado");
			mail(s(u, "email"), "Recordatorio de contraseña",
					"Hola " + s(u, "name") + ", su contraseña de " + s(configs.get(r.f("idAdvertiser")).getAsJsonObject("info"), "title")
							+ " es: " + s(u, "password"));
			JsonObject o = new JsonObject();
			o.addProperty("sent", true);
			return json(200, o);
		}

		private void mail(String to, String subject, String content) {
			Map<String, String> mail = new LinkedHashMap<>();
			mail.put("destinatary", to);
			mail.put("subject", subject);
			mail.put("content", content);
			mails.add(mail);
		}

		// --- loyalty

		private JsonArray giftItems(String adv) {
			return gifts.has(adv) ? gifts.getAsJsonObject(adv).getAsJsonArray("items") : new JsonArray();
		}

		private Resp items(Req r, Matcher m) {
			String adv = m.group(1);
			Resp denied = checkKey(r, adv);
			if (denied != null) return denied;
			JsonArray list = giftItems(adv);
			if (list.size() == 0) return json(404, "No hay productos");
			JsonObject o = new JsonObject();
			for (JsonElement e : list) {
				JsonObject it = e.getAsJsonObject(), out = new JsonObject();
				out.addProperty("id", s(it, "id"));
				out.addProperty("itemName", s(it, "itemName"));
				out.addProperty("stock", s(it, "stock"));
				out.addProperty("points", s(it, "points"));
				out.addProperty("itemDescription", s(it, "itemDescription"));
				out.addProperty("idAdvertiser", adv);
				out.addProperty("imageUri", s(it, "imageUri"));
				o.add(s(it, "id"), out);
			}
			return json(200, o);
		}

		private Resp purchase(Req r, Matcher m) {
			Resp denied = checkKey(r, null);
			if (denied != null) return denied;
			JsonObject u = userByDevice(r.f("idUserDevice"));
			if (u == null || !s(u, "idAdvertiser").equals(keyAdvertiser(r))) return json(404, "Usuario no encontrado");
			JsonObject item = null;
			for (JsonElement e : giftItems(s(u, "idAdvertiser"))) {
				if (s(e.getAsJsonObject(), "id").equals(r.f("idItemToExchange"))) item = e.getAsJsonObject();
			}
			if (item == null) return json(404, "Producto no encontrado");
			int stock = item.get("stock").getAsInt(), cost = item.get("points").getAsInt(), points = u.get("points").getAsInt();
			if (stock <= 0) return json(409, "Producto sin existencias");
			if (points < cost) return json(401, "Puntos insuficientes");
			item.addProperty("stock", stock - 1);
			u.addProperty("points", points - cost);
			JsonObject o = new JsonObject();
			o.addProperty("points", String.valueOf(points - cost));
			o.addProperty("stock", String.valueOf(stock - 1));
			return json(200, o);
		}

		private Resp share(Req r, Matcher m) {
			Resp denied = checkKey(r, null);
			if (denied != null) return denied;
			String adv = keyAdvertiser(r);
			String network = "1".equals(r.f("FB_shared")) ? "FB" : "1".equals(r.f("TW_shared")) ? "TW" : null;
			if (network == null || r.f("idVersionCode").isEmpty()) return json(400, "Faltan parámetros");
			boolean known = false;
			for (JsonObject n : notifications) known |= s(n, "_advertiser").equals(adv) && s(n, "versionCode").equals(r.f("idVersionCode"));
			if (!known) return json(404, "Notificación no encontrada");
			if (!shares.add(r.f("idUserDevice") + "/" + r.f("idVersionCode") + "/" + network)) {
				return json(405, "No se puede compartir más de una vez en la misma red social");
			}
			JsonObject u = userByDevice(r.f("idUserDevice"));
			int points = u != null && s(u, "idAdvertiser").equals(adv) && gifts.has(adv) ? gifts.getAsJsonObject(adv).get("sharePoints").getAsInt() : 0;
			if (points > 0) u.addProperty("points", u.get("points").getAsInt() + points);
			JsonObject o = new JsonObject();
			o.addProperty("points", String.valueOf(points));
			o.addProperty("pointsAdded", points > 0);
			return json(200, o);
		}

		// --- surveys

		/** The advertiser's surveys valid today, as the app reads them (start/end as yyyy-MM-dd). */
		private List<JsonObject> openSurveys(String adv) {
			List<JsonObject> out = new ArrayList<>();
			if (!surveys.has(adv)) return out;
			LocalDate today = LocalDate.now();
			for (JsonElement e : surveys.getAsJsonArray(adv)) {
				JsonObject in = e.getAsJsonObject();
				LocalDate start = today.plusDays(in.get("startOffsetDays").getAsLong());
				LocalDate end = today.plusDays(in.get("endOffsetDays").getAsLong());
				if (today.isBefore(start) || today.isAfter(end)) continue;
				JsonObject o = new JsonObject();
				o.addProperty("id", s(in, "id"));
				o.addProperty("title", s(in, "title"));
				o.addProperty("description", s(in, "description"));
				o.addProperty("start", start.toString());
				o.addProperty("end", end.toString());
				o.add("questions", in.get("questions").deepCopy());
				o.addProperty("_points", in.get("points").getAsInt());
				out.add(o);
			}
			return out;
		}

		private boolean isAnswered(String adv, String survey, String udid, String idUserDevice) {
			return answered.contains(adv + "/" + survey + "/udid/" + udid)
					|| (idUserDevice != null && !idUserDevice.isEmpty() && answered.contains(adv + "/" + survey + "/iud/" + idUserDevice));
		}

		private static JsonObject forApp(JsonObject survey) {
			JsonObject o = survey.deepCopy();
			o.remove("_points");
			return o;
		}

		private Resp surveyAvailable(Req r, Matcher m) {
			String adv = m.group(1);
			Resp denied = checkKey(r, adv);
			if (denied != null) return denied;
			if (!configs.containsKey(adv)) return notFound();
			boolean any = false;
			for (JsonObject sv : openSurveys(adv)) any |= !isAnswered(adv, s(sv, "id"), m.group(2), null);
			return text(200, "application/json", String.valueOf(any));
		}

		private Resp surveyList(Req r, Matcher m) {
			String adv = m.group(1);
			Resp denied = checkKey(r, adv);
			if (denied != null) return denied;
			JsonObject o = new JsonObject();
			for (JsonObject sv : openSurveys(adv)) {
				if (!isAnswered(adv, s(sv, "id"), m.group(2), m.group(3))) o.add(s(sv, "id"), forApp(sv));
			}
			return o.size() == 0 ? json(404, "No hay encuestas") : json(200, o);
		}

		private Resp surveyOne(Req r, Matcher m) {
			String adv = m.group(1);
			Resp denied = checkKey(r, adv);
			if (denied != null) return denied;
			for (JsonObject sv : openSurveys(adv)) {
				if (s(sv, "id").equals(m.group(4)) && !isAnswered(adv, m.group(4), m.group(2), m.group(3))) return json(200, forApp(sv));
			}
			return json(404, "Encuesta no disponible");
		}

		private Resp surveySave(Req r, Matcher m) {
			String adv = r.f("idAdvertiser"), poll = r.f("idPoll"), udid = r.f("udid"), iud = r.f("iduserdevice");
			Resp denied = checkKey(r, adv);
			if (denied != null) return denied;
			if (missing(r, "idAdvertiser", "udid", "idPoll", "answers") != null) return json(400, "Faltan parámetros");
			JsonObject survey = null;
			for (JsonObject sv : openSurveys(adv)) if (s(sv, "id").equals(poll)) survey = sv;
			if (survey == null) return json(404, "Encuesta no disponible");
			if (isAnswered(adv, poll, udid, iud)) return json(401, "Encuesta ya contestada");
			Set<String> questions = new HashSet<>();
			for (JsonElement q : survey.getAsJsonArray("questions")) questions.add(s(q.getAsJsonObject(), "id"));
			JsonObject answers;
			try {
				answers = JsonParser.parseString(r.f("answers")).getAsJsonObject();
				for (Map.Entry<String, JsonElement> a : answers.entrySet()) {
					JsonObject one = a.getValue().getAsJsonObject();
					if (!questions.contains(s(one, "idQuestion")) || !one.has("answer")) return json(400, "Respuestas no válidas");
				}
			} catch (RuntimeException e) {
				return json(400, "Respuestas no válidas");
			}
			answered.add(adv + "/" + poll + "/udid/" + udid);
			if (!iud.isEmpty()) answered.add(adv + "/" + poll + "/iud/" + iud);
			JsonObject result = new JsonObject();
			result.addProperty("idAdvertiser", adv);
			result.addProperty("idPoll", poll);
			result.addProperty("udid", udid);
			result.addProperty("iduserdevice", iud);
			result.add("answers", answers);
			surveyResults.add(result);
			JsonObject u = userByDevice(iud);
			int points = u != null && s(u, "idAdvertiser").equals(adv) ? survey.get("_points").getAsInt() : 0;
			if (points > 0) u.addProperty("points", u.get("points").getAsInt() + points);
			JsonObject o = new JsonObject();
			o.addProperty("points", String.valueOf(points));
			o.addProperty("pointsAdded", points > 0);
			return json(200, o);
		}

		// --- mailing and comments

		private Resp sendMail(Req r, Matcher m) {
			Resp denied = checkKey(r, null);
			if (denied != null) return denied;
			if (missing(r, "destinatary", "content") != null) return json(400, "Faltan parámetros");
			mail(r.f("destinatary"), r.f("subject"), r.f("content"));
			JsonObject o = new JsonObject();
			o.addProperty("sent", true);
			o.addProperty("id", mails.size());
			return json(200, o);
		}

		private Resp commentList(Req r, Matcher m) {
			Resp denied = checkKey(r, null);
			if (denied != null) return denied;
			if (notificationById(m.group(1)) == null) return json(404, "Notificación no encontrada");
			JsonArray arr = new JsonArray();
			for (JsonObject c : comments.getOrDefault(m.group(1), List.of())) arr.add(c);
			JsonObject o = new JsonObject();
			o.add("comments", arr);
			return json(200, o);
		}

		private Resp commentAdd(Req r, Matcher m) {
			Resp denied = checkKey(r, null);
			if (denied != null) return denied;
			String id = r.f("idNotification");
			if (r.f("comment").isEmpty() || id.isEmpty()) return json(400, "Faltan parámetros");
			if (notificationById(id) == null) return json(404, "Notificación no encontrada");
			String nick = r.f("nickname").isEmpty() ? "Anónimo" : r.f("nickname");
			JsonObject c = comment(nick, r.f("comment"), now());
			comments.computeIfAbsent(id, k -> new ArrayList<>()).add(c);
			JsonObject o = new JsonObject();
			o.addProperty("id", s(c, "id"));
			return json(201, o);
		}

		// --- geo alerts and maps

		private Resp alertList(Req r, Matcher m) {
			String adv = m.group(1);
			Resp denied = checkKey(r, adv);
			if (denied != null) return denied;
			if (!configs.containsKey(adv)) return notFound();
			int from = intOr(m.group(2), 0);
			List<JsonObject> out = new ArrayList<>();
			if (alerts.has(adv)) {
				for (JsonElement e : alerts.getAsJsonArray(adv)) {
					if (intOr(s(e.getAsJsonObject(), "versioncode"), 0) > from) out.add(e.getAsJsonObject());
				}
			}
			out.sort(Comparator.comparingInt(a -> intOr(s(a, "versioncode"), 0))); // the app keeps the last one's as its cursor
			JsonArray arr = new JsonArray();
			out.forEach(arr::add);
			JsonObject o = new JsonObject();
			o.add("alerts", arr);
			return json(200, o);
		}

		private JsonObject group(String adv, JsonObject g) {
			JsonObject o = new JsonObject();
			for (String f : new String[] {"id", "title", "description", "color"}) o.add(f, g.get(f));
			o.addProperty("idAdvertiser", adv);
			return o;
		}

		private Resp groups(Req r, Matcher m) {
			String adv = m.group(1);
			Resp denied = checkKey(r, adv);
			if (denied != null) return denied;
			JsonObject map = maps.get(adv);
			if (map == null) return json(404, "Sin mapa");
			JsonArray arr = new JsonArray();
			for (JsonElement g : map.getAsJsonArray("groups")) arr.add(group(adv, g.getAsJsonObject()));
			JsonObject o = new JsonObject();
			o.add("groups", arr);
			return json(200, o);
		}

		private Resp positions(Req r, Matcher m) {
			String adv = m.group(1), groupId = m.group(2);
			Resp denied = checkKey(r, adv);
			if (denied != null) return denied;
			JsonObject map = maps.get(adv);
			if (map == null) return json(404, "Sin mapa");
			Map<String, JsonObject> groupsById = new HashMap<>();
			for (JsonElement g : map.getAsJsonArray("groups")) groupsById.put(s(g.getAsJsonObject(), "id"), group(adv, g.getAsJsonObject()));
			if (!groupsById.containsKey(groupId)) return json(404, "Grupo desconocido");
			JsonArray arr = new JsonArray();
			for (JsonElement e : map.getAsJsonArray("positions")) {
				JsonObject p = e.getAsJsonObject();
				List<String> of = new ArrayList<>();
				p.getAsJsonArray("groups").forEach(g -> of.add(g.getAsString()));
				if (!of.contains(groupId)) continue;
				JsonObject o = new JsonObject();
				for (String f : new String[] {"id", "title", "lat", "lon", "email", "phone", "web", "description"}) o.add(f, p.get(f));
				JsonArray gs = new JsonArray();
				for (String g : of) if (groupsById.containsKey(g)) gs.add(groupsById.get(g));
				o.add("group", gs);
				arr.add(o);
			}
			JsonObject o = new JsonObject();
			o.add("positions", arr);
			return json(200, o);
		}

		// --- YouTube Data API: only what VideosActivity reads

		private static String ytThumb(String videoId) {
			return "https://i.ytimg.com/vi/" + videoId + "/default.jpg";
		}

		/** channels by forUsername (its uploads list), playlistItems of such a list (title, video, thumbnail). */
		private Resp youtubeApi(Req r, Matcher m) {
			boolean valid = false;
			// The key is checked only against the keys listed in youtube.json. A wrong or missing
			// key gets a 403 whose body is a bare JSON string, whereas the YouTube Data API
			// reports every error as a JSON object with an error member holding a code and a
			// message.
			for (JsonElement k : youtube.getAsJsonArray("keys")) valid |= k.getAsString().equals(r.query.get("key"));
			if (!valid) return json(403, "Clave de desarrollador desconocida");
			// The part query parameter is ignored here, so channels always answers with
			// contentDetails and playlistItems always answers with snippet. The YouTube Data API
			// requires part and returns only the parts asked for.
			boolean channels = m.group(1).equals("channels");
			JsonArray items = new JsonArray();
			for (JsonElement e : youtube.getAsJsonArray("channels")) {
				JsonObject c = e.getAsJsonObject();
				if (channels && s(c, "forUsername").equalsIgnoreCase(r.query.getOrDefault("forUsername", ""))) {
					// Each channel item holds only contentDetails.relatedPlaylists.uploads,
					// without the kind, etag and id that the YouTube Data API puts in every
					// resource.
					JsonObject playlists = new JsonObject(), details = new JsonObject(), item = new JsonObject();
					playlists.addProperty("uploads", s(c, "uploads"));
					details.add("relatedPlaylists", playlists);
					item.add("contentDetails", details);
					items.add(item);
				} else if (!channels && s(c, "uploads").equals(r.query.get("playlistId"))) {
					// Every video of the list comes in one answer with no nextPageToken. The
					// YouTube Data API returns playlistItems in pages of maxResults items, five
					// when maxResults is not given.
					for (JsonElement v : c.getAsJsonArray("videos")) {
						JsonObject thumb = new JsonObject(), thumbs = new JsonObject(), res = new JsonObject(), snippet = new JsonObject(), item = new JsonObject();
						thumb.addProperty("url", ytThumb(s(v.getAsJsonObject(), "videoId")));
						thumbs.add("default", thumb);
						res.addProperty("videoId", s(v.getAsJsonObject(), "videoId"));
						snippet.addProperty("title", s(v.getAsJsonObject(), "title"));
						snippet.add("thumbnails", thumbs);
						snippet.add("resourceId", res);
						item.add("snippet", snippet);
						items.add(item);
					}
				}
			}
			// An unknown playlist gives a 404 with a bare JSON string rather than the API's error
			// object.
			if (!channels && items.size() == 0) return json(404, "Lista de vídeos desconocida");
			// The list answer carries only items, without the kind, etag and pageInfo members of
			// the YouTube Data API's list responses.
			JsonObject o = new JsonObject();
			o.add("items", items);
			return json(200, o);
		}

		// --- RSS, pages, media and images

		private Resp resource(Req r) throws IOException {
			String key = r.host + r.path;
			if (rss.has(key)) return feed(rss.getAsJsonObject(key));
			String[] p = pages.get(key);
			if (p != null) return page(p[0], p[1]);
			JsonObject media = site.getAsJsonObject("media");
			if (media.has(key)) return new Resp(200, media.get(key).getAsString(), mediaBytes(media.get(key).getAsString()));
			if (images.contains(key)) {
				boolean jpg = key.endsWith(".jpg") || key.endsWith(".jpeg");
				byte[] img = imageCache.get(key);
				if (img == null) imageCache.put(key, img = image(key, jpg));
				return new Resp(200, jpg ? "image/jpeg" : "image/png", img);
			}
			return notFound();
		}

		private Resp feed(JsonObject f) {
			DateTimeFormatter rfc822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n<channel>\n");
			x.append("<title>").append(xml(s(f, "title"))).append("</title>\n<link>").append(xml(s(f, "link")))
					.append("</link>\n<description>").append(xml(s(f, "description"))).append("</description>\n<language>es</language>\n");
			for (JsonElement e : f.getAsJsonArray("items")) {
				JsonObject it = e.getAsJsonObject();
				String date = ZonedDateTime.now(ZoneOffset.UTC).minusHours(it.get("hoursAgo").getAsLong()).format(rfc822);
				x.append("<item>\n<title>").append(xml(s(it, "title"))).append("</title>\n<link>").append(xml(s(it, "link")))
						.append("</link>\n<guid>").append(xml(s(it, "link"))).append("</guid>\n<pubDate>").append(date)
						.append("</pubDate>\n<description><![CDATA[<p>").append(s(it, "description"))
						.append("</p>]]></description>\n<media:content url=\"").append(xml(s(it, "image")))
						.append("\" medium=\"image\" />\n</item>\n");
			}
			return text(200, "application/rss+xml", x.append("</channel>\n</rss>\n").toString());
		}

		private static Resp page(String title, String body) {
			return text(200, "text/html", "<!DOCTYPE html>\n<html lang=\"es\"><head><meta charset=\"utf-8\">"
					+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + xml(title) + "</title></head>\n"
					+ "<body><h1>" + xml(title) + "</h1>\n" + body + "\n</body></html>\n");
		}

		/** A few KB for the player stand-in: silent MPEG-1 layer III frames, or an MP4 header and padding. */
		private static byte[] mediaBytes(String type) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (type.equals("audio/mpeg")) {
				for (int i = 0; i < 40; i++) {
					byte[] frame = new byte[417]; // 128 kbit/s, 44.1 kHz
					frame[0] = (byte) 0xFF;
					frame[1] = (byte) 0xFB;
					frame[2] = (byte) 0x90;
					frame[3] = (byte) 0x64;
					out.write(frame, 0, frame.length);
				}
			} else {
				byte[] ftyp = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
				out.write(ftyp, 0, ftyp.length);
				byte[] free = new byte[4096];
				free[2] = 0x10;
				free[4] = 'f';
				free[5] = 'r';
				free[6] = 'e';
				free[7] = 'e';
				out.write(free, 0, free.length);
			}
			return out.toByteArray();
		}

		/** A placeholder picture: a colour taken from the path, with a lighter block in the middle. */
		private static byte[] image(String key, boolean jpg) throws IOException {
			boolean small = key.contains("_thumb") || key.contains("img_thumb") || key.startsWith("i.ytimg.com/");
			int w = small ? 160 : 480, h = small ? 120 : 320;
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			float hue = (key.replace("_thumb", "").hashCode() & 0xFFFF) / 65536f;
			g.setColor(Color.getHSBColor(hue, 0.55f, 0.75f));
			g.fillRect(0, 0, w, h);
			g.setColor(Color.getHSBColor(hue, 0.25f, 0.95f));
			g.fillRect(w / 4, h / 4, w / 2, h / 2);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, jpg ? "jpg" : "png", out);
			return out.toByteArray();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// small helpers

	/** Real epoch seconds (java.time, so that a test sandbox's fake clock does not reach it). */
	static long now() {
		return java.time.Instant.now().getEpochSecond();
	}

	static String s(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static int intOr(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/** "host/path" of a URL, the form under which resources are looked up. */
	static String key(String url) {
		return url.replaceFirst("^[a-z]+://", "");
	}

	/** The app's thumbnail name: "_thumb" before the first dot ("a/b.png" -> "a/b_thumb.png"). */
	static String thumb(String relative) {
		int dot = relative.indexOf('.');
		return dot < 0 ? relative + "_thumb" : relative.substring(0, dot) + "_thumb" + relative.substring(dot);
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
