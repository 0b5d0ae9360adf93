/*
 * Stand-in for the app's content server (the /api page types, content versions, server time, login and register,
 * app update, push, and the image/video/APK files) and, under /sdk/..., for the player SDK's servers.
 * JDK only, loopback only. Run: java stubs/server/StubServer.java PORT DATA_DIR   (tests: StubServer.start(0, dir))
 * Every reply is computed from DATA_DIR and from what the client sent. URLs in the data are written
 * "{base}/files/..."; {base} becomes this server's address when served (also inside .m3u8/.json/.html/.txt files).
 * DATA_DIR: videos.json (modules: id,name,id_type,size; videos: the "vid" fields + id_type, content),
 * albums.json (id, title, video ids), focus.json, search_hot.json, live.json (programmes per weekday 1-7),
 * emcee.json (groups; pictures per emcee id), gaming.json (weekly shows), games.json (games with details and
 * broadcast; focus; push ids), matches.json (day offset + time, or hours from now; results show once started),
 * accounts.json and guesses.json (written by the server), user.json (AID, SID, KEY of the signs; default head_pic),
 * update.json, push.json (version, item), files/ (served under /files/, with Range).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class StubServer {

	/** One route. `q` holds the decoded query fields and, for a form POST, the form fields. */
	public interface Route {
		void handle(HttpExchange ex, Map<String, String> q) throws Exception;
	}

	/** One /api page type; returns the reply object (serialised to JSON). */
	interface Api {
		Object get(Map<String, String> q) throws Exception;
	}

	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final ZoneId ZONE = ZoneId.systemDefault();
	static final String[] WEEK = { "", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" };
	/** Files that hold the guess data (behind /guessversion); every other *.json is content (behind /version). */
	static final List<String> GUESS_FILES = List.of("matches.json", "accounts.json", "guesses.json");

	private final File dataDir;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newFixedThreadPool(6);
	/** Path -> route. A key ending in "/" serves every path below it (the longest key wins). */
	private final Map<String, Route> routes = new LinkedHashMap<>();
	/** /api?type=KEY -> page type. */
	private final Map<String, Api> api = new HashMap<>();
	private final Object lock = new Object();
	private final SecureRandom random = new SecureRandom();

	private StubServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		appRoutes();
		sdkRoutes();
		http.createContext("/", this::dispatch);
		http.setExecutor(pool);
		http.start();
	}

	public static StubServer start(int port, File dataDir) throws IOException {
		return new StubServer(port, dataDir);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("StubServer on " + s.base() + " serving " + new File(args[1]).getAbsolutePath());
	}

	String base() {
		return "http://127.0.0.1:" + getPort();
	}

	// ---------------------------------------------------------------- routes

	private void appRoutes() {
		routes.put("/api", (ex, q) -> {
			Api a = api.get(q.getOrDefault("type", ""));
			sendJson(ex, a == null ? Map.of() : a.get(q));
		});
		routes.put("/version", (ex, q) -> sendJson(ex, Map.of("version", version(false))));
		routes.put("/guessversion", (ex, q) -> sendJson(ex, Map.of("version", version(true))));
		routes.put("/time", (ex, q) -> sendJson(ex, Map.of("current_time", String.valueOf(now()))));
		routes.put("/register", this::register);
		routes.put("/login", this::login);
		routes.put("/updateandroid", this::update);
		routes.put("/push/version", (ex, q) -> send(ex, 200, "text/plain", String.valueOf(obj(data("push.json")).get("version"))));
		routes.put("/push/item", (ex, q) -> sendJson(ex, obj(data("push.json")).get("item")));
		routes.put("/files/", this::file);

		api.put("video_module", this::videoModule);
		api.put("focus_pic", q -> Map.of("data", data("focus.json")));
		api.put("video_list", q -> page(q, filter(videos(), "id_type", q.get("id_type"))));
		api.put("tag_search", this::tagSearch);
		api.put("video_search", this::videoSearch);
		api.put("video_info", this::videoInfo);
		api.put("search_hot", q -> Map.of("data", data("search_hot.json")));
		api.put("live_list", this::liveList);
		api.put("emcee_module", q -> Map.of("data", obj(data("emcee.json")).get("groups")));
		api.put("emcee_info", q -> {
			Object pics = map(obj(data("emcee.json")).get("pictures")).get(q.get("id"));
			return pics == null ? Map.of() : Map.of("data", pics);
		});
		api.put("gaming", this::gaming);
		api.put("Ggame", this::ggame);
		api.put("game_list", q -> Map.of("data", gameCards(list(obj(data("games.json")).get("games")))));
		api.put("game_info", this::gameInfo);
		api.put("match_date", this::matchDate);
		api.put("match_list", this::matchList);
		api.put("user_init", this::userInit);
		api.put("jc_order", q -> Map.of("data", ranking()));
		api.put("jc_result", this::jcResult);
	}

	// SDK routes (player SDK issues): add one line per route here, e.g.
	//     routes.put("/sdk/channels", this::sdkChannels);   (a key ending in "/" serves the whole subtree)
	// and write the handler method `void sdkChannels(HttpExchange ex, Map<String, String> q) throws Exception`
	// below this method; reply with sendJson / send / sendBytes, read data with data("sdk/x.json").
	private void sdkRoutes() {
		routes.put("/sdk/channels", (ex, q) -> sendJson(ex, Map.of("channels", sdkChannels().get("channels"))));
		routes.put("/sdk/sources", (ex, q) -> sendJson(ex, sdkChannelPart("sources", q.get("id"), Map.of("streams", List.of()))));
		routes.put("/sdk/catchup", (ex, q) -> sendJson(ex, sdkChannelPart("catchup", q.get("id"), Map.of())));
		routes.put("/sdk/info", (ex, q) -> {
			Object info = sdkChannelPart("info", q.get("id"), null);
			if (info == null)
				send(ex, 404, "text/plain", "no info");
			else
				sendJson(ex, info);
		});
		routes.put("/sdk/ad/list", (ex, q) -> sendJson(ex, sdkAds()));
		routes.put("/sdk/ad/rlm/", this::sdkRlmAd);
		routes.put("/sdk/files/", this::sdkFile);
		routes.put("/sdk/oauth/", this::sdkOauth);
		routes.put("/sdk/analytics", this::sdkAnalytics);
		routes.put("/sdk/analytics/events", (ex, q) -> {
			synchronized (sdkEvents) {
				sendJson(ex, new ArrayList<>(sdkEvents));
			}
		});
	}

	// ---------------------------------------------------------------- SDK channels

	/** The SDK's channel data (data/sdk/channels.json): "channels", and per channel id "sources", "catchup", "info". */
	Map<String, Object> sdkChannels() throws IOException {
		return obj(data("sdk/channels.json"));
	}

	/** The entry of channel `id` in the part `part` of channels.json, or dflt when there is none. */
	Object sdkChannelPart(String part, String id, Object dflt) throws IOException {
		Object o = map(sdkChannels().get(part)).get(id == null ? "" : id);
		return o == null ? dflt : o;
	}

	// ---------------------------------------------------------------- SDK ads, sign-in, analytics

	/** Sign-in codes and tokens handed out (value: provider), the shares posted, the analytics events received. */
	private final Map<String, String> sdkCodes = new HashMap<>(), sdkTokens = new HashMap<>();
	private final List<Object> sdkShares = new ArrayList<>(), sdkEvents = new ArrayList<>();

	/** The SDK's ad list (data/sdk/ads.json without the RLM server's part); none when the file is missing. */
	Map<String, Object> sdkAds() throws IOException {
		if (!new File(dataDir, "sdk/ads.json").isFile())
			return Map.of();
		Map<String, Object> ads = new LinkedHashMap<>(obj(data("sdk/ads.json")));
		ads.remove("rlm");
		return ads;
	}

	/** /sdk/ad/rlm/{loading|floating}: the RLM server's ad from ads.json "rlm", or CODE "NOAD". */
	void sdkRlmAd(HttpExchange ex, Map<String, String> q) throws IOException {
		String kind = ex.getRequestURI().getRawPath().substring("/sdk/ad/rlm/".length());
		Object rlm = new File(dataDir, "sdk/ads.json").isFile() ? obj(data("sdk/ads.json")).get("rlm") : null;
		Object ad = rlm == null ? null : map(rlm).get(kind);
		sendJson(ex, ad == null ? Map.of("CODE", "NOAD") : Map.of("CODE", "SUCCESS", "DATA", ad));
	}

	/** The ad images and pages, data/sdk/files/NAME. */
	void sdkFile(HttpExchange ex, Map<String, String> q) throws IOException {
		String name = decode(ex.getRequestURI().getRawPath().substring("/sdk/files/".length()), false);
		File root = new File(dataDir, "sdk/files").getCanonicalFile(), f = new File(root, name).getCanonicalFile();
		if (!f.toPath().startsWith(root.toPath()) || !f.isFile())
			send(ex, 404, "text/plain", "not found");
		else
			sendBytes(ex, TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream"),
					Files.readAllBytes(f.toPath()));
	}

	/**
	 * The sign-in service: authorize (a page whose link goes to redirect_uri with a new code), callback, request_token,
	 * token (a code for an access token, once), share (posts status for a valid token), shares (what was posted),
	 * smsnumber (data/sdk/smsnumber.xml).
	 */
	void sdkOauth(HttpExchange ex, Map<String, String> q) throws IOException {
		String step = ex.getRequestURI().getRawPath().substring("/sdk/oauth/".length());
		String provider = q.getOrDefault("provider", "");
		synchronized (lock) {
			switch (step) {
			case "authorize": {
				String code = random(8), uri = q.getOrDefault("redirect_uri", "");
				sdkCodes.put(code, provider);
				String next = uri + (uri.contains("?") ? "&" : "?") + "code=" + code;
				send(ex, 200, "text/html", "<html><body><p>账号 " + provider + "</p><a id=\"allow\" href=\"" + next
						+ "\">授权</a> <a id=\"deny\" href=\"" + uri + "?error=access_denied\">取消</a></body></html>");
				return;
			}
			case "callback":
				send(ex, 200, "text/html", "<html><body>OK</body></html>");
				return;
			case "request_token":
				sendJson(ex, Map.of("oauth_token", random(8)));
				return;
			case "token": {
				String p = sdkCodes.remove(q.getOrDefault("code", ""));
				if (p == null || !p.equals(provider)) {
					sendJson(ex, Map.of("error", "invalid_grant"));
					return;
				}
				String t = random(16);
				sdkTokens.put(t, provider);
				sendJson(ex, Map.of("access_token", t, "uid", md5(t).substring(0, 8)));
				return;
			}
			case "share": {
				if (!provider.equals(sdkTokens.get(q.getOrDefault("access_token", "")))) {
					sendJson(ex, Map.of("error", "invalid_token"));
					return;
				}
				sdkShares.add(Map.of("provider", provider, "status", q.getOrDefault("status", "")));
				sendJson(ex, Map.of("id", sdkShares.size()));
				return;
			}
			case "shares":
				sendJson(ex, new ArrayList<>(sdkShares));
				return;
			case "smsnumber": {
				File f = new File(dataDir, "sdk/smsnumber.xml");
				if (f.isFile())
					send(ex, 200, "text/xml", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				else
					send(ex, 404, "text/plain", "not found");
				return;
			}
			default:
				send(ex, 404, "text/plain", "not found");
			}
		}
	}

	/** The analytics upload: data = Base64(gzip(JSON event)); the event is recorded for /sdk/analytics/events. */
	void sdkAnalytics(HttpExchange ex, Map<String, String> q) throws IOException {
		Object event;
		try (java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(
				new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(q.getOrDefault("data", ""))))) {
			event = new Json(new String(in.readAllBytes(), StandardCharsets.UTF_8)).value();
		} catch (IllegalArgumentException | IOException e) {
			send(ex, 400, "text/plain", "bad data");
			return;
		}
		synchronized (sdkEvents) {
			sdkEvents.add(event);
		}
		send(ex, 200, "text/plain", "1");
	}

	private void dispatch(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Route r = routes.get(path);
			if (r == null) {
				String best = null;
				for (String k : routes.keySet())
					if (k.endsWith("/") && path.startsWith(k) && (best == null || k.length() > best.length()))
						best = k;
				r = best == null ? null : routes.get(best);
			}
			if (r == null)
				send(ex, 404, "text/plain", "not found");
			else
				r.handle(ex, params(ex));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e));
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	// ---------------------------------------------------------------- video pages

	List<Object> videos() throws IOException {
		return list(obj(data("videos.json")).get("videos"));
	}

	/** The video as the app's "vid" object (the data's extra keys left out). */
	static Map<String, Object> vid(Object o) {
		Map<String, Object> v = map(o), r = new LinkedHashMap<>();
		for (String k : new String[] { "id", "title", "pic", "datetime", "time_char", "click", "video" })
			r.put(k, v.get(k));
		return r;
	}

	static List<Object> filter(List<Object> items, String key, String value) {
		List<Object> r = new ArrayList<>();
		for (Object o : items)
			if (String.valueOf(map(o).get(key)).equals(value))
				r.add(o);
		return r;
	}

	/** One page (page, perpage) of the videos; a page past the end is {} (the app's "no more data"). */
	static Object page(Map<String, String> q, List<Object> items) {
		int page = num(q.get("page"), 1), per = num(q.get("perpage"), 20);
		if (page < 1 || per < 1)
			return Map.of();
		int from = (page - 1) * per;
		if (page > 1 && from >= items.size())
			return Map.of();
		List<Object> r = new ArrayList<>();
		for (int i = from; i < Math.min(items.size(), from + per); i++)
			r.add(vid(items.get(i)));
		return Map.of("data", r);
	}

	Object videoModule(Map<String, String> q) throws IOException {
		List<Object> r = new ArrayList<>(), all = videos();
		for (Object o : list(obj(data("videos.json")).get("modules"))) {
			Map<String, Object> m = map(o);
			List<Object> vs = new ArrayList<>();
			for (Object v : filter(all, "id_type", String.valueOf(m.get("id_type"))))
				if (vs.size() < num(String.valueOf(m.get("size")), 4))
					vs.add(vid(v));
			r.add(new LinkedHashMap<>(Map.of("id", m.get("id"), "name", m.get("name"), "id_type", m.get("id_type"), "video", vs)));
		}
		return Map.of("data", r);
	}

	Object tagSearch(Map<String, String> q) throws IOException {
		List<Object> r = new ArrayList<>();
		for (Object a : filter(list(data("albums.json")), "id", q.get("id")))
			for (Object id : list(map(a).get("videos")))
				r.addAll(filter(videos(), "id", String.valueOf(id)));
		return page(q, r);
	}

	Object videoSearch(Map<String, String> q) throws IOException {
		String kw = q.getOrDefault("keyword", "").trim().toLowerCase();
		List<Object> r = new ArrayList<>();
		for (Object v : videos())
			if (!kw.isEmpty() && String.valueOf(map(v).get("title")).toLowerCase().contains(kw))
				r.add(v);
		return page(q, r);
	}

	Object videoInfo(Map<String, String> q) throws IOException {
		List<Object> found = filter(videos(), "id", q.get("id"));
		if (found.isEmpty())
			return Map.of();
		Map<String, Object> v = map(found.get(0));
		List<Object> rel = new ArrayList<>();
		for (Object o : filter(videos(), "id_type", String.valueOf(v.get("id_type"))))
			if (!o.equals(v) && rel.size() < 4)
				rel.add(vid(o));
		return Map.of("data", Map.of("content", v.getOrDefault("content", ""), "relation", rel));
	}

	// ---------------------------------------------------------------- live schedule, gaming card

	/** The schedule is kept per weekday (1 = Monday); any date gets its weekday's programmes. */
	Object liveList(Map<String, String> q) throws IOException {
		LocalDate d;
		try {
			d = LocalDate.parse(q.getOrDefault("date", ""), DAY);
		} catch (Exception e) {
			return Map.of();
		}
		List<Object> day = list(map(obj(data("live.json")).get("weekdays")).get(String.valueOf(d.getDayOfWeek().getValue())));
		List<Map<String, Object>> l = new ArrayList<>();
		for (Object o : day == null ? List.of() : day)
			l.add(new LinkedHashMap<>(Map.of("title", map(o).get("title"), "time", map(o).get("time"), "date", d.format(DAY))));
		l.sort(Comparator.comparing(m -> String.valueOf(m.get("time"))));
		return Map.of("data", Map.of("start", d.with(DayOfWeek.MONDAY).format(DAY), "end", d.with(DayOfWeek.SUNDAY).format(DAY), "list", l));
	}

	/** The next show (today's until it ends) from the weekly shows in gaming.json. */
	Object gaming(Map<String, String> q) throws IOException {
		LocalDateTime now = LocalDateTime.now(ZONE), best = null;
		Map<String, Object> show = null;
		for (Object o : list(obj(data("gaming.json")).get("shows"))) {
			Map<String, Object> s = map(o);
			LocalDate d = now.toLocalDate().with(TemporalAdjusters.nextOrSame(DayOfWeek.of(num(String.valueOf(s.get("weekday")), 1))));
			LocalDateTime end = LocalDateTime.parse(d.format(DAY) + " " + s.get("end_time"), STAMP);
			if (end.isBefore(now))
				d = d.plusWeeks(1);
			LocalDateTime start = LocalDateTime.parse(d.format(DAY) + " " + s.get("start_time"), STAMP);
			if (best == null || start.isBefore(best)) {
				best = start;
				show = s;
			}
		}
		if (show == null)
			return Map.of();
		Map<String, Object> r = new LinkedHashMap<>(show);
		r.remove("weekday");
		r.put("thedate", best.format(DAY));
		r.put("daate", best.getMonthValue() + "月" + best.getDayOfMonth() + "日 " + WEEK[best.getDayOfWeek().getValue()]);
		r.put("timesign", String.valueOf(best.atZone(ZONE).toEpochSecond()));
		return Map.of("data", r);
	}

	// ---------------------------------------------------------------- games

	static final String[] CARD = { "id_game", "big_img", "small_img", "name", "e_name", "type", "size", "author", "download" };

	static List<Object> gameCards(List<Object> games) {
		List<Object> r = new ArrayList<>();
		for (Object g : games) {
			Map<String, Object> c = new LinkedHashMap<>();
			for (String k : CARD)
				c.put(k, map(g).get(k));
			r.add(c);
		}
		return r;
	}

	/** The pushed games (games.json "push" ids, in that order), without the one given. */
	static List<Object> pushed(Map<String, Object> gd, String except) {
		List<Object> r = new ArrayList<>();
		for (Object id : list(gd.get("push")))
			if (!String.valueOf(id).equals(except))
				r.addAll(filter(list(gd.get("games")), "id_game", String.valueOf(id)));
		return gameCards(r);
	}

	Object ggame(Map<String, String> q) throws IOException {
		Map<String, Object> gd = obj(data("games.json"));
		return Map.of("data", Map.of("focus_pic", gd.get("focus"), "push_game", pushed(gd, null)));
	}

	Object gameInfo(Map<String, String> q) throws IOException {
		Map<String, Object> gd = obj(data("games.json"));
		List<Object> found = filter(list(gd.get("games")), "id_game", q.get("id"));
		if (found.isEmpty())
			return Map.of();
		Map<String, Object> g = new LinkedHashMap<>(map(found.get(0)));
		Object bc = g.remove("broadcast");
		return Map.of("data", Map.of("gameInfo", g, "broadcast", bc == null ? Map.of() : bc, "push_game", pushed(gd, q.get("id"))));
	}

	// ---------------------------------------------------------------- matches and guessing

	/**
	 * The matches with their real date and time: "day" (days from today) + "time", or "hours" (hours from now,
	 * on the hour). A match is over once it has started; its result and scores show only then.
	 */
	List<Map<String, Object>> matches() throws IOException {
		List<Map<String, Object>> r = new ArrayList<>();
		LocalDateTime now = LocalDateTime.now(ZONE);
		for (Object o : list(obj(data("matches.json")).get("matches"))) {
			Map<String, Object> m = new LinkedHashMap<>(map(o));
			LocalDateTime at = m.containsKey("hours")
					? now.plusHours(num(String.valueOf(m.remove("hours")), 0)).withMinute(0).withSecond(0).withNano(0)
					: LocalDateTime.parse(LocalDate.now(ZONE).plusDays(num(String.valueOf(m.remove("day")), 0)).format(DAY) + " " + m.get("time"), STAMP);
			boolean over = !at.isAfter(now);
			m.put("date", at.format(DAY));
			m.put("time", at.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
			m.put("at", at.atZone(ZONE).toEpochSecond());
			m.put("over", over ? "1" : "0");
			m.put("jc", !over && !"0".equals(String.valueOf(m.get("jc"))) ? "1" : "0");
			if (!over) {
				m.put("result", "0");
				m.put("team_1_score", "0");
				m.put("team_2_score", "0");
			}
			r.add(m);
		}
		r.sort(Comparator.comparing(m -> (Long) m.get("at")));
		return r;
	}

	Object matchDate(Map<String, String> q) throws IOException {
		Map<String, Object> dates = new TreeMap<>();
		for (Map<String, Object> m : matches()) {
			String d = (String) m.get("date");
			dates.put(d, Map.of("date", d, "week", String.valueOf(LocalDate.parse(d, DAY).getDayOfWeek().getValue())));
		}
		return Map.of("data", new ArrayList<>(dates.values()));
	}

	Object matchList(Map<String, String> q) throws IOException {
		List<Object> r = new ArrayList<>(), guesses = guesses();
		for (Map<String, Object> m : matches()) {
			if (!m.get("date").equals(q.get("date")))
				continue;
			int t1 = 0, t2 = 0;
			for (Object g : filter(guesses, "id", String.valueOf(m.get("id")))) {
				String u = String.valueOf(map(g).get("id_result"));
				t1 += "1".equals(u) ? 1 : 0;
				t2 += "2".equals(u) ? 1 : 0;
			}
			m.remove("at");
			m.put("rate", Map.of("count", String.valueOf(t1 + t2), "team1", String.valueOf(t1), "team2", String.valueOf(t2)));
			r.add(m);
		}
		return Map.of("data", r);
	}

	List<Object> guesses() throws IOException {
		return new File(dataDir, "guesses.json").exists() ? list(data("guesses.json")) : new ArrayList<>();
	}

	List<Object> accounts() throws IOException {
		return new File(dataDir, "accounts.json").exists() ? list(data("accounts.json")) : new ArrayList<>();
	}

	/** [correct, error] of an account: its guesses on finished matches, compared with the results. */
	int[] score(String account, Map<String, Map<String, Object>> byId, List<Object> guesses) {
		int[] s = new int[2];
		for (Object o : filter(guesses, "account", account)) {
			Map<String, Object> m = byId.get(String.valueOf(map(o).get("id")));
			if (m != null && "1".equals(m.get("over")) && !"0".equals(String.valueOf(m.get("result"))))
				s[String.valueOf(m.get("result")).equals(String.valueOf(map(o).get("id_result"))) ? 0 : 1]++;
		}
		return s;
	}

	Map<String, Map<String, Object>> matchesById() throws IOException {
		Map<String, Map<String, Object>> r = new HashMap<>();
		for (Map<String, Object> m : matches())
			r.put(String.valueOf(m.get("id")), m);
		return r;
	}

	/** Accounts that have guessed, by correct guesses (more first), then errors (fewer first), then name. */
	List<Map<String, Object>> ranking() throws IOException {
		List<Object> guesses = guesses();
		Map<String, Map<String, Object>> byId = matchesById();
		List<Map<String, Object>> r = new ArrayList<>();
		for (Object a : accounts()) {
			String name = String.valueOf(map(a).get("account"));
			if (filter(guesses, "account", name).isEmpty())
				continue;
			int[] s = score(name, byId, guesses);
			r.add(new LinkedHashMap<>(Map.of("correct", String.valueOf(s[0]), "error", String.valueOf(s[1]), "account", name, "head_pic", headPic(a))));
		}
		r.sort(Comparator.<Map<String, Object>>comparingInt(m -> -num((String) m.get("correct"), 0))
				.thenComparingInt(m -> num((String) m.get("error"), 0)).thenComparing(m -> (String) m.get("account")));
		return r;
	}

	String headPic(Object account) throws IOException {
		Object h = map(account).get("head_pic");
		return h != null ? String.valueOf(h) : String.valueOf(obj(data("user.json")).get("head_pic"));
	}

	/** The account that holds this token and tokenkey, or null. */
	Map<String, Object> byToken(String token, String tokenkey) throws IOException {
		for (Object a : accounts())
			for (Object t : list(map(a).get("tokens")))
				if (map(t).get("token").equals(token) && map(t).get("tokenkey").equals(tokenkey))
					return map(a);
		return null;
	}

	Object userInit(Map<String, String> q) throws IOException {
		Map<String, Object> keys = obj(data("user.json"));
		String token = q.get("token"), tokenkey = q.get("tokenkey");
		if (!signOk(q.get("sign"), keys.get("aid"), keys.get("sid"), token, tokenkey, keys.get("key"))
				|| !String.valueOf(keys.get("aid")).equals(q.get("aid")) || !String.valueOf(keys.get("sid")).equals(q.get("sid")))
			return Map.of();
		Map<String, Object> acc = byToken(token, tokenkey);
		if (acc == null)
			return Map.of();
		String name = String.valueOf(acc.get("account"));
		List<Object> guesses = guesses(), info = new ArrayList<>();
		Map<String, Map<String, Object>> byId = matchesById();
		for (Object o : filter(guesses, "account", name)) {
			Map<String, Object> g = map(o), m = byId.get(String.valueOf(g.get("id")));
			if (m == null)
				continue;
			Map<String, Object> j = new LinkedHashMap<>(Map.of("uResult", g.get("id_result"), "datetime", g.get("datetime"), "mResult", m.get("result")));
			for (String k : new String[] { "id", "date", "time", "over", "team1name", "team2name" })
				j.put(k, m.get(k));
			info.add(j);
		}
		int[] s = score(name, byId, guesses);
		int order = 0;
		List<Map<String, Object>> rank = ranking();
		for (int i = 0; i < rank.size(); i++)
			if (rank.get(i).get("account").equals(name))
				order = i + 1;
		if (order == 0)
			order = rank.size() + 1;
		return Map.of("data", Map.of("correct", String.valueOf(s[0]), "error", String.valueOf(s[1]), "order", String.valueOf(order),
				"head_pic", headPic(acc), "jcinfo", info));
	}

	/** Records a guess: {"bool":"T"}, or {"bool":"F","msg":...} when refused. */
	Object jcResult(Map<String, String> q) throws IOException {
		Map<String, Object> keys = obj(data("user.json"));
		String account = q.getOrDefault("account", ""), id = q.get("id"), res = q.get("id_result");
		if (!signOk(q.get("sign"), account, keys.get("aid"), id, res, keys.get("sid"), q.get("token"), q.get("tokenkey"), keys.get("key")))
			return Map.of("bool", "F", "msg", "签名错误");
		synchronized (lock) {
			Map<String, Object> acc = byToken(q.get("token"), q.get("tokenkey"));
			if (acc == null || !account.equals(acc.get("account")))
				return Map.of("bool", "F", "msg", "登录已失效，请重新登录");
			Map<String, Object> m = matchesById().get(id);
			if (m == null)
				return Map.of("bool", "F", "msg", "比赛不存在");
			if (!"1".equals(m.get("jc")) || (Long) m.get("at") < now() + 3600)
				return Map.of("bool", "F", "msg", "竞猜已截止");
			if (!List.of("1", "2", "-1").contains(res))
				return Map.of("bool", "F", "msg", "竞猜结果无效");
			List<Object> guesses = guesses();
			for (Object g : filter(guesses, "id", id))
				if (account.equals(map(g).get("account")))
					return Map.of("bool", "F", "msg", "你已经竞猜过了");
			guesses.add(new LinkedHashMap<>(Map.of("account", account, "id", id, "id_result", res,
					"datetime", LocalDateTime.now(ZONE).format(STAMP))));
			write("guesses.json", guesses);
		}
		return Map.of("bool", "T");
	}

	// ---------------------------------------------------------------- accounts

	void register(HttpExchange ex, Map<String, String> q) throws IOException {
		Map<String, Object> keys = obj(data("user.json"));
		String account = account(q), pwd = q.getOrDefault("password", ""), re = q.getOrDefault("repwd", "");
		Object r;
		if (!signOk(q.get("sign"), account, keys.get("aid"), q.get("ip"), pwd, re, keys.get("sid"), q.get("time"), keys.get("key")))
			r = Map.of("result", "F", "msg", "签名错误");
		else if (account.isEmpty() || pwd.isEmpty())
			r = Map.of("result", "F", "msg", "账号和密码不能为空");
		else if (!pwd.equals(re))
			r = Map.of("result", "F", "msg", "两次输入的密码不一致");
		else
			synchronized (lock) {
				List<Object> accs = accounts();
				if (!filter(accs, "account", account).isEmpty())
					r = Map.of("result", "F", "msg", "账号已存在");
				else {
					Map<String, Object> a = new LinkedHashMap<>(Map.of("account", account, "password", md5(pwd), "tokens", new ArrayList<>()));
					accs.add(a);
					r = issue(a, accs);
				}
			}
		sendJson(ex, r);
	}

	void login(HttpExchange ex, Map<String, String> q) throws IOException {
		Map<String, Object> keys = obj(data("user.json"));
		String account = account(q), pwd = q.getOrDefault("password", "");
		Object r;
		if (!signOk(q.get("sign"), account, keys.get("aid"), q.get("ip"), pwd, keys.get("sid"), q.get("time"), keys.get("key")))
			r = Map.of("result", "F", "msg", "签名错误");
		else
			synchronized (lock) {
				List<Object> accs = accounts(), found = filter(accs, "account", account);
				if (found.isEmpty())
					r = Map.of("result", "F", "msg", "账号不存在");
				else if (!md5(pwd).equals(map(found.get(0)).get("password")))
					r = Map.of("result", "F", "msg", "密码错误");
				else
					r = issue(map(found.get(0)), accs);
			}
		sendJson(ex, r);
	}

	/** The app posts the account URL-encoded once more than the form does. */
	static String account(Map<String, String> q) {
		return decode(q.getOrDefault("account", ""), true).trim();
	}

	/** Gives the account a new token and tokenkey (its last five stay valid) and saves the accounts. */
	Object issue(Map<String, Object> a, List<Object> accs) throws IOException {
		String token = random(16), tokenkey = random(8);
		List<Object> tokens = new ArrayList<>(list(a.get("tokens")));
		tokens.add(Map.of("token", token, "tokenkey", tokenkey));
		a.put("tokens", tokens.subList(Math.max(0, tokens.size() - 5), tokens.size()));
		write("accounts.json", accs);
		return Map.of("result", "T", "token", token, "tokenkey", tokenkey, "time", String.valueOf(now()));
	}

	/** The sign is the MD5 of the parts joined with "|", as the app builds it. */
	static boolean signOk(String sign, Object... parts) {
		List<String> l = new ArrayList<>();
		for (Object p : parts)
			l.add(String.valueOf(p));
		return sign != null && sign.equalsIgnoreCase(md5(String.join("|", l)));
	}

	// ---------------------------------------------------------------- versions, update

	/** A number that changes with the data: a CRC of the data files, today's date and (guess data) the match states. */
	long version(boolean guess) throws IOException {
		CRC32 crc = new CRC32();
		File[] fs = dataDir.listFiles((d, n) -> n.endsWith(".json") && GUESS_FILES.contains(n) == guess);
		java.util.Arrays.sort(fs);
		for (File f : fs) {
			crc.update(f.getName().getBytes(StandardCharsets.UTF_8));
			crc.update(Files.readAllBytes(f.toPath()));
		}
		crc.update(LocalDate.now(ZONE).format(DAY).getBytes(StandardCharsets.UTF_8));
		if (guess)
			for (Map<String, Object> m : matches())
				crc.update((m.get("over") + "" + m.get("jc")).getBytes(StandardCharsets.UTF_8));
		else
			listFiles(new File(dataDir, "files"), crc);
		long v = crc.getValue() & 0x7fffffffL;
		return v == 0 ? 1 : v;
	}

	static void listFiles(File dir, CRC32 crc) {
		File[] fs = dir.listFiles();
		if (fs == null)
			return;
		java.util.Arrays.sort(fs);
		for (File f : fs) {
			crc.update((f.getName() + f.length()).getBytes(StandardCharsets.UTF_8));
			listFiles(f, crc);
		}
	}

	/** update.json, with the size of the APK that its url names (when it is one of ours). */
	void update(HttpExchange ex, Map<String, String> q) throws IOException {
		Map<String, Object> u = new LinkedHashMap<>(obj(data("update.json")));
		String url = String.valueOf(u.get("url")), prefix = base() + "/files/";
		if (url.startsWith(prefix) && new File(new File(dataDir, "files"), url.substring(prefix.length())).isFile())
			u.put("size", String.valueOf(new File(new File(dataDir, "files"), url.substring(prefix.length())).length()));
		sendJson(ex, u);
	}

	// ---------------------------------------------------------------- files

	static final Map<String, String> TYPES = Map.of("png", "image/png", "jpg", "image/jpeg", "mp4", "video/mp4",
			"m3u8", "application/vnd.apple.mpegurl", "ts", "video/mp2t", "apk", "application/vnd.android.package-archive",
			"json", "application/json", "html", "text/html", "txt", "text/plain");

	/** DATA_DIR/files/PATH with Content-Length and Range; text files get {base} replaced. */
	void file(HttpExchange ex, Map<String, String> q) throws IOException {
		String rel = decode(ex.getRequestURI().getRawPath().substring("/files/".length()), false);
		File root = new File(dataDir, "files").getCanonicalFile(), f = new File(root, rel).getCanonicalFile();
		if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase();
		byte[] b = Files.readAllBytes(f.toPath());
		if (List.of("m3u8", "json", "html", "txt").contains(ext))
			b = new String(b, StandardCharsets.UTF_8).replace("{base}", base()).getBytes(StandardCharsets.UTF_8);
		sendBytes(ex, TYPES.getOrDefault(ext, "application/octet-stream"), b);
	}

	/** Sends bytes with Range support (206 + Content-Range, 416 outside) and answers HEAD with the headers only. */
	void sendBytes(HttpExchange ex, String type, byte[] b) throws IOException {
		int from = 0, to = b.length - 1, code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
			String[] p = range.substring(6).trim().split("-", -1);
			if (p[0].isEmpty())
				from = Math.max(0, b.length - num(p[1], 0));
			else {
				from = num(p[0], 0);
				if (!p[1].isEmpty())
					to = Math.min(to, num(p[1], to));
			}
			if (from >= b.length || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		}
		int len = to - from + 1;
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, len == 0 ? -1 : len);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b, from, len);
		}
	}

	// ---------------------------------------------------------------- data, JSON, helpers

	/** The data file DATA_DIR/name, parsed, with {base} replaced by this server's address. */
	Object data(String name) throws IOException {
		String s = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
		return new Json(s.replace("{base}", base())).value();
	}

	void write(String name, Object value) throws IOException {
		File tmp = new File(dataDir, name + ".tmp");
		Files.write(tmp.toPath(), json(value).getBytes(StandardCharsets.UTF_8));
		Files.move(tmp.toPath(), new File(dataDir, name).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> obj(Object o) {
		return (Map<String, Object>) o;
	}

	static Map<String, Object> map(Object o) {
		return o instanceof Map ? obj(o) : Map.of();
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : new ArrayList<>();
	}

	static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	String random(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return hex(b);
	}

	/**
	 * Percent-decodes as UTF-8. The app appends keywords raw, so the request line may also carry raw UTF-8 bytes
	 * (they arrive as chars 0-255). '+' is a space only in forms.
	 */
	static String decode(String s, boolean form) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				o.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+' && form)
				o.write(' ');
			else if (c < 256)
				o.write(c);
			else
				o.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
		}
		return new String(o.toByteArray(), StandardCharsets.UTF_8);
	}

	static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	/** Query fields, then the form fields of a POST. */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		split(raw, false, q);
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equals(ex.getRequestMethod()) && (ct == null || ct.contains("form-urlencoded")))
			split(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), true, q);
		return q;
	}

	static void split(String s, boolean form, Map<String, String> q) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty())
				q.put(decode(i < 0 ? kv : kv.substring(0, i), form), i < 0 ? "" : decode(kv.substring(i + 1), form));
		}
	}

	void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}

	void sendJson(HttpExchange ex, Object value) throws IOException {
		send(ex, 200, "application/json", json(value));
	}

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		json(o, b);
		return b.toString();
	}

	static void json(Object o, StringBuilder b) {
		if (o instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(first ? "" : ",");
				json(String.valueOf(e.getKey()), b);
				b.append(':');
				json(e.getValue(), b);
				first = false;
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			for (int i = 0; i < ((List<?>) o).size(); i++) {
				b.append(i == 0 ? "" : ",");
				json(((List<?>) o).get(i), b);
			}
			b.append(']');
		} else if (o instanceof String) {
			b.append('"');
			for (char c : ((String) o).toCharArray())
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < 0x20)
					b.append(c == '\n' ? "\\n" : String.format("\\u%04x", (int) c));
				else
					b.append(c);
			b.append('"');
		} else
			b.append(o);
	}

	/** A small JSON reader: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
	static final class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			char c = next();
			if (c == '{' || c == '[') {
				Map<String, Object> m = new LinkedHashMap<>();
				List<Object> l = new ArrayList<>();
				for (i++; next() != (c == '{' ? '}' : ']');) {
					if (c == '[')
						l.add(value());
					else {
						String k = (String) value();
						next();
						i++; // ':'
						m.put(k, value());
					}
					if (next() == ',')
						i++;
				}
				i++;
				return c == '{' ? m : l;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char x = s.charAt(i);
					if (x == '\\') {
						int e = "nrtbf".indexOf(x = s.charAt(++i));
						if (x == 'u') {
							x = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else if (e >= 0)
							x = "\n\r\t\b\f".charAt(e);
					}
					b.append(x);
				}
				i++;
				return b.toString();
			}
			int st = i;
			while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0)
				i++;
			String t = s.substring(st, i);
			return t.equals("null") ? null : t.equals("true") || t.equals("false") ? (Object) Boolean.valueOf(t)
					: t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
		}

		/** Skips white space and peeks at the next character. */
		private char next() {
			while (Character.isWhitespace(s.charAt(i)))
				i++;
			return s.charAt(i);
		}
	}
}
