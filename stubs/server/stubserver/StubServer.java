// Stand-in for the app's backend (stubs/): the stub server itself. Not the real service.
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

/**
 * Stand-in for the app's backend (not the real service), written from the app's callers: one HTTP/1.1
 * server on 127.0.0.1:80 (a plain socket loop: the JDK's HttpServer would rewrite the header name
 * "loginState", which HttpService matches case-sensitively) that answers the first-party URLs of every host name in stubs/hosts, routed by
 * Host header and path. JSON replies are HTTP 200, UTF-8 and gzip-encoded, as HttpService reads them;
 * images and the update package are served plain. The user is the one of the "token" header. State
 * lives in memory, seeded from stubs/data/seed.json and prices.txt. It also runs the MQTT broker
 * (Broker) and pushes private messages to "user/&lt;uid&gt;" and chances to "topic/&lt;topicId&gt;".
 * Start it with start() (tests, the launcher) or main (by hand).
 */
public final class StubServer {
	static final String APP = "www.stockapp.example", DASH = "www.stock-app.example", WWW = "www.app.example",
			SITE = "www.site.example", GAME = "www.stockgame.example", CHART = "www.stockchart.example",
			FORUM = "api.stockforum.example";
	static final String FACE = "http://img.stockapp.example/imagecenter/face/";
	static final long MIN = 60000L, DAY = 86400000L;
	static final double FEE_RATE = 0.0003, MIN_FEE = 5;

	public static class User {
		public long uid;
		public String nick, userName, phone, email, password, prov, city, area, desc, gameDesc;
		public boolean gender;
		public Map<Integer, String> sns = new HashMap<Integer, String>(), snsNick = new HashMap<Integer, String>();
		public Set<Long> follows = new LinkedHashSet<Long>(), subscribers = new LinkedHashSet<Long>();
		/** my stocks in order, and my favourites: code or uuid to the time it was added */
		public Map<String, Long> stocks = new LinkedHashMap<String, Long>(), favorites = new LinkedHashMap<String, Long>();
		public double cash;
		public Map<String, Position> positions = new LinkedHashMap<String, Position>();
		public List<Trade> trades = new ArrayList<Trade>();
		/** the picture the user uploaded, and where it is served */
		public byte[] face;
		public String faceUrl;
	}

	public static class Article {
		public String uuid, title, content, uimg, tags, topic, stockCode, rUuid, kType = "f";
		public long uid, time, equityCount;
		public int bc, sgType;
		public Set<Long> likes = new HashSet<Long>();
		long ago;
		List<Comment> comments;
	}

	public static class Comment {
		public String cuuid, auuid, content, at, rcontent;
		public long uid, time;
		long ago;
		Integer reply;
	}

	public static class Msg {
		public String uuid, content;
		public long from, to, time;
		public boolean read;
		/** t (type), h (title), i (pictures), l (link) as the chat reads them; none for an old-format message */
		public JsonObject attr;
		public Set<Long> hidden = new HashSet<Long>();
		long ago;
	}

	public static class Topic {
		public long id, master, time;
		public String name, desc;
		public Set<Long> fans = new LinkedHashSet<Long>();
		public int browse;
		long ago;
	}

	public static class Position {
		public String code;
		public long count;
		public double cost;
	}

	public static class Order {
		public long id, uid, count, time;
		public String code;
		public int bargainType, state;
		public double price;
	}

	public static class Trade {
		public long uid, count, time;
		public String code;
		public int bargainType;
		public double price, costPrice;
		int daysAgo;
	}

	/** A company's official account: it sends messages (#51/#52) but is no user. */
	static class Company {
		long uid;
		String code;
	}

	static class Seed {
		List<User> users;
		List<Company> companies;
		List<long[]> follows;
		Map<Long, List<String>> myStocks, favorites;
		int stockVersion;
		List<Market.Stock> stocks;
		List<Topic> topics;
		List<Article> articles;
		List<Msg> messages;
		Game game;
		Version version;
	}

	static class Version {
		String lastVersion, minVersion, desc, url;
		long topicTimeOut, topicVersion;
	}

	static class Game {
		double cash;
		Map<Long, String> desc;
		List<long[]> subscribers;
		List<Trade> trades;
	}

	/** A request: parameters (query and form), the token and its user. */
	static final class Req {
		String token;
		Long uid;
		final Map<String, String> p = new HashMap<String, String>();

		/** the value, or null when absent, blank or the text "null" */
		String s(String k) {
			String v = p.get(k);
			return v != null && !v.trim().isEmpty() && !"null".equals(v) ? v.trim() : null;
		}

		long l(String k, long d) {
			try {
				return Long.parseLong(s(k));
			} catch (Exception e) {
				return d;
			}
		}

		int i(String k, int d) {
			return (int) l(k, d);
		}

		double d(String k) {
			try {
				return Double.parseDouble(s(k));
			} catch (Exception e) {
				return 0;
			}
		}
	}

	static final class Fail extends RuntimeException {
		final boolean login;

		Fail(String msg, boolean login) {
			super(msg, null, false, false);
			this.login = login;
		}
	}

	interface H {
		Object run(Req r);
	}

	private static StubServer running;
	private static boolean hooked;
	private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private final File dir = new File("stubs").getAbsoluteFile();
	private final Map<String, H> routes = new HashMap<String, H>();
	private final Random random = new Random();
	private final Broker broker = new Broker();
	private ServerSocket socket;
	private ExecutorService pool;
	private byte[] face, pic, apk;

	final Market market = new Market();
	final Map<Long, User> users = new LinkedHashMap<Long, User>();
	final Map<String, Long> tokens = new HashMap<String, Long>();
	final Map<String, String> smsCodes = new HashMap<String, String>(), lastSms = new HashMap<String, String>();
	final Map<String, Article> articles = new LinkedHashMap<String, Article>();
	final Map<String, Comment> comments = new LinkedHashMap<String, Comment>();
	/** official accounts: uid to the company's stock code */
	final Map<Long, String> companies = new HashMap<Long, String>();
	final List<Msg> messages = new ArrayList<Msg>();
	final Map<Long, Topic> topics = new LinkedHashMap<Long, Topic>();
	final List<Order> orders = new ArrayList<Order>();
	/** reports as {reporter uid, uuid, type, reason, content} */
	public final List<String[]> reports = new ArrayList<String[]>();
	private int stockVersion;
	private Version version;
	private double gameCash;
	private long lastTick, seq;

	// ---------------------------------------------------------------- API for tests and the launcher

	/** Starts the server (and the broker when none runs) once; returns the running instance. */
	public static synchronized StubServer start() {
		if (running != null) {
			return running;
		}
		StubServer s = new StubServer();
		s.routes();
		try {
			s.load();
			s.socket = new ServerSocket();
			s.socket.setReuseAddress(true);
			s.socket.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 50);
		} catch (IOException e) {
			throw new IllegalStateException("stubserver: cannot start on 127.0.0.1:80", e);
		}
		s.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver-http");
			t.setDaemon(true);
			return t;
		});
		s.broker.start(new File(s.dir, "mosquitto.conf"));
		s.pool.execute(s::serve);
		if (!hooked) {
			hooked = true;
			Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
		}
		running = s;
		return s;
	}

	/** Stops the server and the broker process it started. */
	public static synchronized void stop() {
		if (running != null) {
			try {
				running.socket.close();
			} catch (IOException e) {
				// already closed
			}
			running.pool.shutdownNow();
			running.broker.stop();
			running = null;
		}
	}

	/** Restores the seed state (users, tokens, articles, messages, game) in place. */
	public synchronized void reset() {
		try {
			load();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The last SMS code (or generated password) sent to a phone, or null. */
	public synchronized String lastSmsCode(String phone) {
		return lastSms.get(phone);
	}

	/** Issues a token for a user, as a login would. */
	public synchronized String login(long uid) {
		return issue(uid);
	}

	public synchronized User user(long uid) {
		return users.get(uid);
	}

	public synchronized Article article(String uuid) {
		return articles.get(uuid);
	}

	public synchronized Comment comment(String cuuid) {
		return comments.get(cuuid);
	}

	public synchronized Topic topic(String name) {
		return topicByName(name);
	}

	/** The messages a user sent or received, oldest first. */
	public synchronized List<Msg> messages(long uid) {
		return messages.stream().filter(m -> m.from == uid || m.to == uid).collect(Collectors.toList());
	}

	public synchronized List<String> myStocks(long uid) {
		return new ArrayList<String>(users.get(uid).stocks.keySet());
	}

	public synchronized List<Order> orders(long uid) {
		return orders.stream().filter(o -> o.uid == uid).collect(Collectors.toList());
	}

	/** The current price of a stock. */
	public synchronized double price(String code) {
		return price(code, System.currentTimeMillis());
	}

	/** The price of a stock at a time. */
	public synchronized double price(String code, long time) {
		return market.quote(code, time).p;
	}

	/** Releases a new version, as an operator would: checkVersion offers it, and every client gets a push. */
	public synchronized void release(String lastVersion, String desc) {
		version.lastVersion = lastVersion;
		version.desc = desc;
		version.url = "http://" + SITE + "/download/mystock-" + lastVersion + ".apk";
		broker.publish("version", gson.toJson(m("type", "version")));
	}

	/** Every MQTT publish so far, as "topic payload". */
	public List<String> published() {
		return new ArrayList<String>(broker.published);
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stubserver: http://127.0.0.1:80 (hosts in stubs/hosts), MQTT on 127.0.0.1:" + Broker.PORT
				+ "; seed users 1001-1003, password abc123; Ctrl-C stops");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- transport

	private void serve() {
		while (!socket.isClosed()) {
			try {
				Socket c = socket.accept();
				pool.execute(() -> exchange(c));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
			if (b != '\r') {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}

	/** One request per connection: read it, answer it, close. */
	private void exchange(Socket c) {
		try (Socket s = c; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
			s.setSoTimeout(30000);
			String[] request = line(in).split(" ");
			Map<String, String> head = new HashMap<String, String>();
			for (String h = line(in); !h.isEmpty(); h = line(in)) {
				int i = h.indexOf(':');
				head.put(h.substring(0, Math.max(0, i)).trim().toLowerCase(), h.substring(i + 1).trim());
			}
			if ("100-continue".equalsIgnoreCase(head.get("expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			}
			byte[] body = in.readNBytes(Integer.parseInt(head.getOrDefault("content-length", "0")));
			String target = request.length > 1 ? request[1] : "/";
			Map<String, String> extra = new LinkedHashMap<String, String>();
			Object[] reply = handle(String.valueOf(head.get("host")).replaceFirst(":\\d+$", "").toLowerCase(), target.replaceFirst("\\?.*", ""),
					target.contains("?") ? target.substring(target.indexOf('?') + 1) : null, head.get("token"), body, extra);
			byte[] data = (byte[]) reply[2];
			StringBuilder sb = new StringBuilder("HTTP/1.1 " + reply[0] + (reply[0].equals(200) ? " OK" : " Error") + "\r\nContent-Type: " + reply[1]
					+ "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n");
			extra.forEach((k, v) -> sb.append(k).append(": ").append(v).append("\r\n"));
			out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(data);
		} catch (IOException | RuntimeException e) {
			System.err.println("stubserver: " + e);
		}
	}

	/** Answers one request: {status, content type, body}; extra collects more response headers. */
	private Object[] handle(String host, String path, String query, String token, byte[] body, Map<String, String> extra) throws IOException {
		if (host.startsWith("img.")) {
			User up = users.values().stream().filter(u -> ("http://" + host + path).equals(u.faceUrl)).findFirst().orElse(null);
			// Any image path that is not an uploaded face gets one of two seed pictures, the face
			// picture under /imagecenter/face/ and pic elsewhere, where a real image host serves a
			// distinct file for each path.
			return new Object[] { 200, "image/png", up != null ? up.face : path.startsWith("/imagecenter/face/") ? face : pic };
		}
		if (host.equals(SITE) && path.startsWith("/download/")) {
			return new Object[] { 200, "application/vnd.android.package-archive", apk };
		}
		H h = routes.get(host + path);
		if (h == null) {
			return new Object[] { 404, "text/plain", new byte[0] };
		}
		Req r = new Req();
		r.token = token;
		params(r.p, query);
		params(r.p, new String(body, StandardCharsets.UTF_8));
		Object out;
		boolean relogin;
		synchronized (this) {
			r.uid = token == null ? null : tokens.get(token);
			relogin = token != null && r.uid == null;
			try {
				out = h.run(r);
			} catch (Fail f) {
				// hasNext and serverCurrTime: two parsers read them even from a failure reply
				out = res(1, f.getMessage(), "hasNext", false, "serverCurrTime", System.currentTimeMillis());
				relogin |= f.login;
			}
		}
		if (host.equals(APP)) {
			extra.put("loginState", relogin ? "0" : "1");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
			gz.write(gson.toJson(out).getBytes(StandardCharsets.UTF_8));
		}
		return new Object[] { 200, "application/json; charset=UTF-8", bytes.toByteArray() };
	}

	private static void params(Map<String, String> p, String s) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			p.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private void on(String host, String path, H h) {
		routes.put(host + path, h);
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static Map<String, Object> res(int state, String msg, Object... kv) {
		Map<String, Object> m = m("state", state, "msg", msg);
		m.putAll(m(kv));
		return m;
	}

	static Map<String, Object> ok(Object... kv) {
		return res(2, "ok", kv);
	}

	static Fail fail(String msg) {
		return new Fail(msg, false);
	}

	static double r2(double v) {
		return Math.round(v * 100) / 100.0;
	}

	static double r4(double v) {
		return Math.round(v * 10000) / 10000.0;
	}

	/** A unique, rising time in ms, so that time cursors never skip an item. */
	private long tick() {
		return lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
	}

	// ---------------------------------------------------------------- seed

	private void load() throws IOException {
		File data = new File(dir, "data");
		Seed s = gson.fromJson(new String(Files.readAllBytes(new File(data, "seed.json").toPath()), StandardCharsets.UTF_8), Seed.class);
		face = Files.readAllBytes(new File(data, "face.png").toPath());
		pic = Files.readAllBytes(new File(data, "pic.png").toPath());
		// The update package is a zip that holds only README.txt, unlike a real release, which is
		// an installable APK.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("README.txt"));
			z.write("Stand-in update package of the stub server\n".getBytes(StandardCharsets.UTF_8));
		}
		apk = zip.toByteArray();
		for (Map<?, ?> m : new Map<?, ?>[] { users, companies, tokens, smsCodes, lastSms, articles, comments, topics }) {
			m.clear();
		}
		messages.clear();
		orders.clear();
		reports.clear();
		long now = System.currentTimeMillis();
		lastTick = now;
		gameCash = s.game.cash;
		for (User u : s.users) {
			u.cash = gameCash;
			users.put(u.uid, u);
		}
		s.companies.forEach(c -> companies.put(c.uid, c.code));
		for (long[] f : s.follows) {
			users.get(f[0]).follows.add(f[1]);
		}
		s.myStocks.forEach((uid, codes) -> codes.forEach(c -> users.get(uid).stocks.put(c, now)));
		market.stocks.clear();
		market.load(s.stocks, new File(data, "prices.txt").toPath());
		stockVersion = s.stockVersion;
		version = s.version;
		for (Topic t : s.topics) {
			t.time = now - t.ago * MIN;
			topics.put(t.id, t);
		}
		for (Article a : s.articles) {
			a.time = now - a.ago * MIN;
			classify(a);
			articles.put(a.uuid, a);
			List<Comment> list = new ArrayList<Comment>();
			for (Comment c : a.comments == null ? list : a.comments) {
				c.cuuid = "c" + (++seq);
				c.auuid = a.uuid;
				c.time = now - c.ago * MIN;
				if (c.reply != null) {
					replyTo(c, list.get(c.reply));
				}
				list.add(c);
				comments.put(c.cuuid, c);
			}
			a.comments = null;
		}
		for (Msg m : s.messages) {
			m.uuid = "m" + (++seq);
			m.time = now - m.ago * MIN;
			messages.add(m);
		}
		s.favorites.forEach((uid, l) -> l.forEach(uuid -> users.get(uid).favorites.put(uuid, now)));
		s.game.desc.forEach((uid, d) -> users.get(uid).gameDesc = d);
		for (long[] sub : s.game.subscribers) {
			users.get(sub[1]).subscribers.add(sub[0]);
		}
		s.game.trades.sort(Comparator.comparingInt((Trade t) -> -t.daysAgo));
		for (Trade t : s.game.trades) {
			fill(users.get(t.uid), t.code, t.bargainType, t.count, now - t.daysAgo * DAY);
		}
	}

	// ---------------------------------------------------------------- helpers

	private String issue(long uid) {
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, uid);
		return t;
	}

	private static long me(Req r) {
		if (r.uid == null) {
			throw new Fail("请先登录", true);
		}
		return r.uid;
	}

	private User user(Req r) {
		return users.get(me(r));
	}

	/** The user that the uid parameter names, else the caller. */
	private User target(Req r) {
		long uid = r.l("uid", -1);
		User u = users.get(uid > 0 ? uid : me(r));
		if (u == null) {
			throw fail("用户不存在");
		}
		return u;
	}

	private User byAccount(String account) {
		for (User u : users.values()) {
			if (account != null && (account.equals(u.phone) || account.equalsIgnoreCase(String.valueOf(u.email)) || account.equals(u.userName))) {
				return u;
			}
		}
		return null;
	}

	private User bySns(int platform, String openid) {
		for (User u : users.values()) {
			if (openid != null && openid.equals(u.sns.get(platform))) {
				return u;
			}
		}
		return null;
	}

	private User userByNick(String nick) {
		for (User u : users.values()) {
			if (u.nick.equals(nick)) {
				return u;
			}
		}
		return null;
	}

	private User newUser(String nick) {
		if (nick == null) {
			throw fail("昵称不能为空");
		}
		if (userByNick(nick) != null) {
			throw fail("昵称已存在");
		}
		User u = new User();
		u.uid = Collections.max(users.keySet()) + 1;
		u.nick = nick;
		u.userName = "user" + u.uid;
		u.cash = gameCash;
		users.put(u.uid, u);
		return u;
	}

	private void checkCode(String phone, int type, String code) {
		String sent = smsCodes.get(phone + "/" + type);
		if (sent == null || !sent.equals(code)) {
			throw fail("验证码错误");
		}
		smsCodes.remove(phone + "/" + type);
	}

	private String nick(long uid) {
		User u = users.get(uid);
		return u != null ? u.nick : companies.containsKey(uid) ? market.stocks.get(companies.get(uid)).name : "";
	}

	private String face(long uid) {
		User u = users.get(uid);
		return u != null && u.faceUrl != null ? u.faceUrl : FACE + uid + ".jpg";
	}

	/** A message as #51/#52 send it: attr only where it is stored, since the app reads a null one as an error. */
	private static Map<String, Object> withAttr(Msg x, Map<String, Object> m) {
		if (x.attr != null) {
			m.put("attr", x.attr);
		}
		return m;
	}

	/** viewer to other: -2 no viewer, -1 not following, 0 following, 1 mutual */
	private int rel(Long viewer, long other) {
		if (viewer == null) {
			return -2;
		}
		if (!users.get(viewer).follows.contains(other)) {
			return -1;
		}
		return users.containsKey(other) && users.get(other).follows.contains(viewer) ? 1 : 0;
	}

	private List<User> fans(long uid) {
		return users.values().stream().filter(u -> u.follows.contains(uid)).collect(Collectors.toList());
	}

	private Topic topicByName(String name) {
		for (Topic t : topics.values()) {
			if (t.name.equals(name)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Time paging of a newest-first list: newer than start (the oldest limit of them), else older than
	 * end, else the latest; at most limit items, newest first.
	 */
	private static <T> List<T> page(List<T> newestFirst, ToLongFunction<T> time, long start, long end, int limit) {
		List<T> out = new ArrayList<T>();
		for (T x : newestFirst) {
			long t = time.applyAsLong(x);
			if (start > 0 ? t > start : end <= 0 || t < end) {
				out.add(x);
			}
		}
		limit = Math.max(1, limit);
		if (out.size() > limit) {
			out = start > 0 ? out.subList(out.size() - limit, out.size()) : out.subList(0, limit);
		}
		return new ArrayList<T>(out);
	}

	private static <T> List<T> pageNo(List<T> all, Req r, String sizeKey, Map<String, Object> reply) {
		int size = Math.max(1, r.i(sizeKey, 20)), no = Math.max(1, r.i("pageNo", 1));
		int from = Math.min(all.size(), (no - 1) * size), to = Math.min(all.size(), from + size);
		reply.put("hasNext", to < all.size());
		return new ArrayList<T>(all.subList(from, to));
	}

	// ---------------------------------------------------------------- articles

	private String text(Article a) {
		return String.valueOf(a.content).replaceAll("(?i)<br\\s*/?>", " ").replaceAll("<[^>]*>", "").trim();
	}

	private String summary(Article a) {
		String t = text(a);
		if (t.isEmpty()) {
			return a.rUuid != null ? "转发" : " ";
		}
		return t.length() > 140 ? t.substring(0, 140) : t;
	}

	private int type(Article a) {
		return a.title != null ? 2 : text(a).length() > 140 ? 1 : 0;
	}

	private int cc(Article a) {
		return (int) comments.values().stream().filter(c -> c.auuid.equals(a.uuid)).count();
	}

	private boolean isChance(Article a) {
		return a.stockCode != null || a.topic != null;
	}

	/** Derives the stock and the topic of an article from its tags ("code:name", a code or a topic) and #topic#. */
	private void classify(Article a) {
		if (a.tags != null) {
			String code = a.tags.contains(":") ? a.tags.substring(0, a.tags.indexOf(':')) : a.tags;
			if (market.stocks.containsKey(code)) {
				a.stockCode = code;
			}
			if (topicByName(a.tags) != null) {
				a.topic = a.tags;
			}
		}
		Matcher m = Pattern.compile("#([^#<]+)#").matcher(String.valueOf(a.content));
		while (a.topic == null && m.find()) {
			if (topicByName(m.group(1)) != null) {
				a.topic = m.group(1);
			}
		}
		if (a.sgType == 0) {
			a.sgType = a.stockCode != null ? 1 : 3;
		}
	}

	/** Stores a new article and pushes it as a chance to the followers of its topic. */
	private Article addArticle(Article a) {
		do {
			a.uuid = "a" + (++seq);
		} while (articles.containsKey(a.uuid));
		if (a.time == 0) {
			a.time = tick();
		}
		classify(a);
		articles.put(a.uuid, a);
		Topic t = a.topic == null ? null : topicByName(a.topic);
		if (t != null) {
			broker.publish("topic/" + t.id, gson.toJson(m("type", "chance", "uuid", a.uuid, "content", summary(a))));
		}
		return a;
	}

	private void replyTo(Comment c, Comment to) {
		c.at = to.uid + ":" + nick(to.uid);
		c.rcontent = to.content;
	}

	private Map<String, Object> comment(Comment c) {
		return m("cuuid", c.cuuid, "uid", c.uid, "nick", nick(c.uid), "time", c.time, "content", c.content, "faceUrl", face(c.uid),
				"at", c.at, "rcontent", c.rcontent);
	}

	private List<Map<String, Object>> commentPage(Article a, long start, long end, int limit) {
		List<Comment> all = comments.values().stream().filter(c -> c.auuid.equals(a.uuid))
				.sorted(Comparator.comparingLong((Comment c) -> -c.time)).collect(Collectors.toList());
		return page(all, c -> c.time, start, end, limit).stream().map(this::comment).collect(Collectors.toList());
	}

	/** An article as the lists read it; detail adds what ArticleBean maps (content, isFavorite, ...). */
	private Map<String, Object> art(Article a, boolean detail, Long viewer) {
		String k = a.kType;
		Map<String, Object> m = m("uid", a.uid, "uuid", a.uuid, "title", a.title, "summary", summary(a), "type", type(a), "uimg", a.uimg,
				"rc", a.likes.size(), "cc", cc(a), "bc", a.bc, "time", a.time, "faceUrl", face(a.uid), "nick", nick(a.uid),
				"chanceType", a.stockCode != null ? 2 : 0, "stockCode", a.stockCode,
				"stockName", a.stockCode == null ? null : market.stocks.get(a.stockCode).name, "kLineType", k);
		Article o = a.rUuid == null ? null : articles.get(a.rUuid);
		m.put("rType", a.rUuid == null ? -1 : o == null ? 3 : type(o));
		m.putAll(m("rUuid", a.rUuid, "rUid", o == null ? 0 : o.uid, "rNick", o == null ? null : nick(o.uid), "rTitle", o == null ? null : o.title,
				"rSummary", o == null ? null : summary(o), "rUimg", o == null ? null : o.uimg));
		if (detail) {
			m.putAll(m("content", linked(String.valueOf(a.content)), "rContent", o == null ? null : o.content,
					"isFavorite", viewer != null && users.get(viewer).favorites.containsKey(a.uuid),
					"klinetype", "m".equals(k) ? 3 : "w".equals(k) ? 2 : "d".equals(k) ? 1 : 0));
		}
		return m;
	}

	/** Tags (and whole links) as they are, then a URL, a #topic# and an @nick: what the app's XRTextView links. */
	private static final Pattern LINKS = Pattern.compile(
			"(<a\\b.*?</a>|<[^>]*>)|(http(s)?://([\\w-]+\\.)+[\\w-]+(/[\\w-./?%&=]*)?)|#([^#<]+)#|@([\\u4e00-\\u9fa5\\w\\-]+)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * An article page's content with each "name(code)" of a known stock, URL, #topic# and @nick (of a
	 * known user) as a link in the form that the page's WebView client routes: ut=0, the code and the
	 * name, ut=4 and the topic name, both names as JavaScript's escape() writes them, ut=-1 and the uid;
	 * a URL links to itself.
	 */
	private String linked(String content) {
		for (Market.Stock s : market.stocks.values()) {
			String text = s.name + "(" + s.code + ")";
			content = content.replace(text, "<a href=\"http://" + APP + "/company.html?ut=0&amp;companycode=" + s.code + "&amp;companyname="
					+ escape(s.name) + "\">" + text + "</a>");
		}
		Matcher k = LINKS.matcher(content);
		StringBuffer sb = new StringBuffer();
		while (k.find()) {
			User at = k.group(7) != null ? userByNick(k.group(7)) : null;
			String href = k.group(1) != null ? null : k.group(2) != null ? k.group(2)
					: k.group(6) != null ? "http://" + APP + "/topic.html?ut=4&amp;t=" + escape(k.group(6))
					: at != null ? "http://" + APP + "/user.html?ut=-1&amp;uid=" + at.uid : null;
			k.appendReplacement(sb, Matcher.quoteReplacement(href == null ? k.group() : "<a href=\"" + href + "\">" + k.group() + "</a>"));
		}
		k.appendTail(sb);
		return sb.toString();
	}

	/** JavaScript's escape(): "%XX" below 256, "%uXXXX" above, letters, digits and @*_+-./ as they are. */
	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			sb.append(c < 128 && (Character.isLetterOrDigit(c) || "@*_+-./".indexOf(c) >= 0) ? String.valueOf(c)
					: String.format(c < 256 ? "%%%02X" : "%%u%04X", (int) c));
		}
		return sb.toString();
	}

	private List<Article> sorted(Predicate<Article> which) {
		return articles.values().stream().filter(which).sorted(Comparator.comparingLong((Article a) -> -a.time)).collect(Collectors.toList());
	}

	/** The common article list reply, paged by startTime/endTime/limit. */
	private Map<String, Object> articleList(List<Article> all, Req r) {
		List<Article> page = page(all, a -> a.time, r.l("startTime", -1), r.l("endTime", 0), r.i("limit", 10));
		Map<String, Object> out = ok("data", page.stream().map(a -> art(a, false, r.uid)).collect(Collectors.toList()));
		if (!page.isEmpty()) {
			out.put("stime", page.get(0).time);
			out.put("etime", page.get(page.size() - 1).time);
		}
		return out;
	}

	private boolean inFeed(Article a, long uid) {
		return a.uid == uid || users.get(uid).follows.contains(a.uid);
	}

	/** Chances for a viewer: own, followed authors, focused topics, my stocks, subscribed players. */
	private boolean myChance(Article a, Long v) {
		if (!isChance(a)) {
			return false;
		}
		if (v == null) {
			return true;
		}
		User u = users.get(v);
		Topic t = a.topic == null ? null : topicByName(a.topic);
		return inFeed(a, v) || t != null && t.fans.contains(v) || a.stockCode != null && u.stocks.containsKey(a.stockCode)
				|| a.sgType == 2 && users.get(a.uid).subscribers.contains(v);
	}

	private void quoteFields(Map<String, Object> m, String code, String c, String zde, String zdf) {
		Market.Tick q = market.quote(code, System.currentTimeMillis());
		double zs = market.prevClose(code);
		m.put("state", halted(code) ? 1 : 0);
		m.put(c, market.fmt(code, q.p));
		m.put(zde, market.fmt(code, q.p - zs));
		m.put(zdf, String.format(Locale.US, "%.2f%%", (q.p - zs) * 100 / zs));
	}

	private Map<String, Object> chance(Article a) {
		Map<String, Object> m = m("uuid", a.uuid, "uid", a.uid, "nick", nick(a.uid), "title", a.title, "summary", summary(a), "time", a.time,
				"img", a.uimg, "kType", a.kType, "broadcast_counts", a.bc, "comment_counts", cc(a), "recommend_counts", a.likes.size(),
				"from", a.stockCode != null ? 1 : 2, "topic", a.stockCode != null ? a.stockCode + ":" + market.stocks.get(a.stockCode).name : a.topic,
				"sgType", a.sgType);
		if (a.stockCode != null) {
			m.put("stockcode", a.stockCode);
			m.put("stockname", market.stocks.get(a.stockCode).name);
			quoteFields(m, a.stockCode, "c", "zde", "zdf");
			m.put("equityCount", a.equityCount);
		}
		return m;
	}

	private Map<String, Object> chancePage(List<Article> all, Req r) {
		long time = r.l("time", 0);
		int ftype = r.i("ftype", -1);
		List<Article> page = page(all, a -> a.time, ftype == 0 ? time : 0, ftype == 1 ? time : 0, r.i("limit", 10));
		long etime = page.isEmpty() ? time : page.get(page.size() - 1).time;
		return ok("stime", page.isEmpty() ? time : page.get(0).time, "etime", etime,
				"hasNext", !page.isEmpty() && all.stream().anyMatch(a -> a.time < etime),
				"el", page.stream().map(this::chance).collect(Collectors.toList()));
	}

	// ---------------------------------------------------------------- stocks and the game

	private Map<String, Object> stock(String code, long added) {
		Market.Tick q = market.quote(code, System.currentTimeMillis());
		return m("code", code, "name", market.stocks.get(code).name, "c", q.p, "zs", market.prevClose(code), "cjl", Market.volText(q.v),
				"updataTime", q.t, "time", added);
	}

	/** Whether a stock is suspended (停牌): the chance, company and position replies send state 1 for it. */
	private boolean halted(String code) {
		return market.stocks.get(code).suspended;
	}

	private String known(String code) {
		if (code == null || !market.stocks.containsKey(code)) {
			throw fail("股票不存在");
		}
		return code;
	}

	/** Executes a trade at the given price and time, and posts it as the player's stock-game chance. */
	private void fill(User u, String code, int bargainType, long count, long time) {
		double price = market.priceAt(code, time, System.currentTimeMillis());
		double amount = price * count, fee = Math.max(MIN_FEE, amount * FEE_RATE);
		Position p = u.positions.computeIfAbsent(code, c -> {
			Position n = new Position();
			n.code = c;
			return n;
		});
		Trade t = new Trade();
		if (bargainType == 0) {
			u.cash -= amount + fee;
			p.cost += amount + fee;
			p.count += count;
			t.costPrice = p.cost / p.count;
		} else {
			t.costPrice = p.cost / p.count;
			u.cash += amount - fee;
			p.cost -= t.costPrice * count;
			p.count -= count;
		}
		if (p.count <= 0) {
			u.positions.remove(code);
		}
		t.uid = u.uid;
		t.code = code;
		t.bargainType = bargainType;
		t.count = count;
		t.price = price;
		t.time = time;
		u.trades.add(t);
		Article a = new Article();
		a.uid = u.uid;
		a.time = time;
		a.content = (bargainType == 0 ? "买入" : "卖出") + market.stocks.get(code).name + "(" + code + ") " + count + "股，成交价"
				+ market.fmt(code, price);
		a.tags = u.nick + "的投资";
		a.stockCode = code;
		a.sgType = 2;
		a.equityCount = Math.max(0, p.count);
		addArticle(a);
	}

	/** Fills the pending orders whose price the market has reached. */
	private void match() {
		long now = System.currentTimeMillis();
		for (Order o : orders) {
			if (o.state != 0) {
				continue;
			}
			double p = market.quote(o.code, now).p;
			if (o.bargainType == 0 ? p > o.price : p < o.price) {
				continue;
			}
			User u = users.get(o.uid);
			Position pos = u.positions.get(o.code);
			boolean can = o.bargainType == 0 ? u.cash >= p * o.count * (1 + FEE_RATE) + MIN_FEE : pos != null && pos.count >= o.count;
			o.state = can ? 1 : 2;
			if (can) {
				fill(u, o.code, o.bargainType, o.count, tick());
			}
		}
	}

	/** Shares held before today (T+1), less those that open sell orders hold back. */
	private long sellable(User u, String code) {
		Position p = u.positions.get(code);
		long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		long bought = u.trades.stream().filter(t -> t.code.equals(code) && t.bargainType == 0 && t.time >= today).mapToLong(t -> t.count).sum();
		long frozen = orders.stream().filter(o -> o.uid == u.uid && o.state == 0 && o.bargainType == 1 && o.code.equals(code)).mapToLong(o -> o.count).sum();
		return p == null ? 0 : Math.max(0, p.count - bought - frozen);
	}

	/** Cash that the open buy orders hold back: each order's amount (the fee is taken when it fills). */
	private double frozen(User u) {
		return orders.stream().filter(o -> o.uid == u.uid && o.state == 0 && o.bargainType == 0)
				.mapToDouble(o -> o.price * o.count).sum();
	}

	private double holdings(User u, long now) {
		return u.positions.values().stream().mapToDouble(p -> p.count * market.quote(p.code, now).p).sum();
	}

	/** The account value at time t, replaying the trades made before it. */
	private double valueAt(User u, long t, long now) {
		double cash = gameCash;
		Map<String, Long> held = new HashMap<String, Long>();
		for (Trade tr : u.trades) {
			if (tr.time < t) {
				double amount = tr.price * tr.count, fee = Math.max(MIN_FEE, amount * FEE_RATE);
				cash += tr.bargainType == 0 ? -amount - fee : amount - fee;
				held.merge(tr.code, tr.bargainType == 0 ? tr.count : -tr.count, Long::sum);
			}
		}
		for (Map.Entry<String, Long> e : held.entrySet()) {
			cash += e.getValue() * market.priceAt(e.getKey(), t, now);
		}
		return cash;
	}

	/** The return since the start of the period: 0 all time, 1 day, 2 week, 3 month. */
	private double ret(User u, int type, long now) {
		long from = type == 1 ? market.sessionDay(now).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
				: type == 2 ? now - 7 * DAY : type == 3 ? now - 30 * DAY : 0;
		double v0 = type == 0 ? gameCash : valueAt(u, from, now);
		return (u.cash + holdings(u, now) - v0) / v0;
	}

	private List<User> ranking(int type, long now) {
		return users.values().stream().sorted(Comparator.comparingDouble((User u) -> -ret(u, type, now))).collect(Collectors.toList());
	}

	private Map<String, Object> position(Position p, long now) {
		double price = market.quote(p.code, now).p;
		return m("stockCode", p.code, "stockName", market.stocks.get(p.code).name, "stockType", Market.type(p.code), "costprice", r2(p.cost / p.count),
				"state", halted(p.code) ? 1 : 0, "nowPrice", price, "equitycount", p.count, "bargainMoney", r2(price * p.count), "profitMoney", r2(price * p.count - p.cost),
				"profitRatio", r4((price * p.count - p.cost) / p.cost));
	}

	private Map<String, Object> trade(Trade t) {
		return m("stockCode", t.code, "stockName", market.stocks.get(t.code).name, "stockType", Market.type(t.code), "bargainPrice", t.price,
				"bargaintime", t.time, "bargainCount", t.count, "bargaintype", t.bargainType, "bargainType", t.bargainType,
				"costPrice", r2(t.costPrice));
	}

	// ---------------------------------------------------------------- topics

	private long topicTime(Topic t) {
		return articles.values().stream().filter(a -> t.name.equals(a.topic)).mapToLong(a -> a.time).max().orElse(t.time);
	}

	/** A topic as TopicBean maps it; in lists uid/uuid/title/summary/time are its latest article's. */
	private Map<String, Object> topic(Topic t, Long viewer, boolean detail) {
		List<Article> list = sorted(a -> t.name.equals(a.topic));
		Article last = detail || list.isEmpty() ? null : list.get(0);
		return m("name", t.name, "desc", t.desc, "logoUrl", "http://img.stockapp.example/pic/topic" + t.id + ".png",
				"masterName", nick(t.master), "browseCount", String.valueOf(t.browse), "articleCount", String.valueOf(list.size()),
				"focusCount", String.valueOf(t.fans.size()), "focusState", viewer != null && t.fans.contains(viewer) ? 1 : -1,
				"uid", last == null ? t.master : last.uid, "uuid", last == null ? null : last.uuid, "title", last == null ? null : last.title,
				"summary", last == null ? t.desc : summary(last), "time", topicTime(t));
	}

	/** A topic list reply, newest activity first, paged by sortBy/ftype (0 newer, 1 older) like the chances. */
	private Map<String, Object> topicList(Predicate<Topic> which, Req r) {
		List<Topic> all = topics.values().stream().filter(which).sorted(Comparator.comparingLong((Topic t) -> -topicTime(t)))
				.collect(Collectors.toList());
		long cursor = r.l("sortBy", 0);
		int ftype = r.i("ftype", -1);
		List<Topic> page = page(all, this::topicTime, ftype == 0 ? cursor : 0, ftype == 1 ? cursor : 0, r.i("limit", 10));
		long end = page.isEmpty() ? cursor : topicTime(page.get(page.size() - 1));
		return ok("hasNext", all.stream().anyMatch(t -> topicTime(t) < end), "stime", page.isEmpty() ? cursor : topicTime(page.get(0)),
				"etime", end, "list", page.stream().map(t -> topic(t, r.uid, false)).collect(Collectors.toList()));
	}

	// ---------------------------------------------------------------- routes

	private void routes() {
		// account: login, register, SMS, password, SNS binding
		on(DASH, "/mobile/user/members/simpleLogin", r -> {
			User u = byAccount(r.s("un"));
			if (u == null || u.password == null || !u.password.equals(r.p.get("pw"))) {
				throw fail("用户名或密码错误");
			}
			return res(3, "登录成功", "uid", u.uid, "token", issue(u.uid), "nick", u.nick);
		});
		on(DASH, "/mobile/sns/auth", r -> {
			int pf = r.i("platform", -1);
			String openid = pf == 3 ? r.s("code") : r.s("openid");
			User u = bySns(pf, openid);
			if (u != null) {
				return res(3, "登录成功", "uid", u.uid, "token", issue(u.uid), "nick", u.nick);
			}
			if (openid == null) {
				throw fail("登录失败");
			}
			// a WeChat code stands for its openid here
			return pf != 3 ? res(2, "未绑定") : res(2, "未绑定", "openid", openid, "nickname", "微信用户" + Math.abs(openid.hashCode() % 10000),
					"access_token", UUID.randomUUID().toString(), "expires_in", "7200");
		});
		on(WWW, "/mobile/members/register", r -> {
			String phone = r.s("account");
			if (phone == null || byAccount(phone) != null) {
				throw fail("该手机号已注册");
			}
			String pw = smsCodes.get(phone + "/1");
			if (pw == null || !pw.equals(r.p.get("password"))) {
				throw fail("密码错误，请重新获取");
			}
			User u = newUser(r.s("nick"));
			smsCodes.remove(phone + "/1");
			u.phone = phone;
			u.password = pw;
			return res(3, "注册成功", "uid", u.uid, "nick", u.nick, "token", issue(u.uid));
		});
		on(WWW, "/mobile/sns/create", r -> {
			int pf = r.i("platform", -1);
			String openid = r.s("openid");
			if (openid == null || bySns(pf, openid) != null) {
				throw fail("该账号已注册");
			}
			User u = newUser(r.s("nickname"));
			u.sns.put(pf, openid);
			u.snsNick.put(pf, u.nick);
			return res(3, "注册成功", "uid", u.uid, "nick", u.nick, "token", issue(u.uid));
		});
		on(WWW, "/mobile/user/members/logOut", r -> {
			tokens.remove(r.token);
			return ok();
		});
		on(WWW, "/mobile/sms/send", r -> {
			String phone = r.s("mobile");
			int type = r.i("type", 0);
			User owner = byAccount(phone);
			if (owner != null && type != 2) {
				throw fail(type == 1 ? "该手机号已注册" : "该手机号已绑定其他账号");
			}
			if (owner == null && type == 2) {
				throw fail("该手机号未注册");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(phone + "/" + type, code);
			lastSms.put(phone, code);
			// No SMS leaves this stub: the code is only printed here, returned as pwd and kept for
			// lastSmsCode.
			System.out.println("stubserver: SMS to " + phone + ": " + code);
			return res(2, "短信已发送", "pwd", code);
		});
		on(WWW, "/mobile/sms/findpwd", r -> {
			String phone = r.s("phoneNum"), pw = r.s("password");
			User u = byAccount(phone);
			if (u == null || pw == null) {
				throw fail(u == null ? "该手机号未注册" : "密码不能为空");
			}
			checkCode(phone, 2, r.s("comfireNum"));
			u.password = pw;
			return res(3, "重置密码成功");
		});
		on(WWW, "/mobile/sms/uppwd", r -> {
			User u = user(r);
			if (u.password != null && !u.password.equals(r.p.get("oldpwd"))) {
				throw fail("原密码错误");
			}
			if (r.s("newpwd") == null) {
				throw fail("新密码不能为空");
			}
			u.password = r.s("newpwd");
			tokens.remove(r.token);
			return res(3, "修改密码成功", "token", issue(u.uid));
		});
		on(WWW, "/mobile/sms/bouldList", r -> {
			User u = user(r);
			return ok("phone", u.phone, "wx", u.snsNick.get(3), "sina", u.snsNick.get(0), "qq", u.snsNick.get(1), "email", u.email,
					"noPwd", u.password == null);
		});
		on(WWW, "/mobile/sms/bould", r -> {
			User u = user(r);
			int type = r.i("type", -1);
			String account = r.s("account"), nick;
			User other = type == 4 ? byAccount(account) : bySns(type, account);
			if (account == null) {
				throw fail("绑定失败");
			}
			if (other != null && other != u) {
				throw fail("该账号已绑定其他用户");
			}
			if (type == 4) {
				checkCode(account, 3, r.s("checkCode"));
				u.phone = account;
				nick = account;
			} else {
				nick = type == 3 ? "微信用户" + Math.abs(account.hashCode() % 10000) : r.s("nick") != null ? r.s("nick") : account;
				u.sns.put(type, account);
				u.snsNick.put(type, nick);
			}
			return res(2, "绑定成功", "nick", nick);
		});
		on(WWW, "/mobile/sms/unBould", r -> {
			User u = user(r);
			int type = r.i("type", -1);
			int ways = u.sns.size() + (u.phone != null ? 1 : 0) + (u.email != null ? 1 : 0);
			boolean bound = type == 4 ? u.phone != null : type == 5 ? u.email != null : u.sns.containsKey(type);
			if (!bound || ways <= 1 && u.password == null) {
				throw fail(bound ? "至少保留一种登录方式" : "未绑定该账号");
			}
			if (type == 4) {
				u.phone = null;
			} else if (type == 5) {
				u.email = null;
			} else {
				u.sns.remove(type);
				u.snsNick.remove(type);
			}
			return res(2, "取消绑定成功");
		});
		on(WWW, "/mobile/sms/hasPwd", r -> ok("noPwd", user(r).password == null));

		// users and relations
		on(WWW, "/mobile/user/getInfo", r -> {
			User u = target(r);
			return ok("uid", u.uid, "nick", u.nick, "userName", u.userName, "prov", u.prov, "area", u.area, "city", u.city, "desc", u.desc,
					"picUrl", face(u.uid), "gender", u.gender);
		});
		on(WWW, "/mobile/user/updateInfo", r -> {
			User u = user(r);
			u.gender = "true".equals(r.s("gender"));
			u.prov = r.s("prov");
			u.city = r.s("city");
			u.area = r.s("area");
			u.desc = r.s("desc");
			return res(2, "保存成功");
		});
		on(WWW, "/mobile/user/getHeadImg", r -> {
			long uid = r.l("uid", -1);
			if (!users.containsKey(uid)) {
				throw fail("用户不存在");
			}
			return res(1, "ok", "headImg", face(uid));
		});
		on(WWW, "/mobile/user/UploadImage", r -> {
			User u = user(r);
			if (r.s("image") == null) {
				throw fail("上传头像失败");
			}
			u.face = Base64.getDecoder().decode(r.s("image"));
			u.faceUrl = FACE + u.uid + "_" + (++seq) + ".jpg";
			return res(2, "上传头像成功");
		});
		on(WWW, "/mobile/user/follow", r -> {
			User u = user(r);
			long fuid = r.l("fuid", -1);
			if (!users.containsKey(fuid) || fuid == u.uid) {
				throw fail("关注失败");
			}
			u.follows.add(fuid);
			return res(2, "关注成功", "status", users.get(fuid).follows.contains(u.uid) ? 1 : 0);
		});
		on(WWW, "/mobile/user/unfollows", r -> {
			user(r).follows.remove(r.l("fuid", -1));
			return res(2, "取消关注成功");
		});
		on(WWW, "/mobile/user/followers", r -> {
			User u = target(r);
			List<Map<String, Object>> focus = new ArrayList<Map<String, Object>>(), fans = new ArrayList<Map<String, Object>>();
			for (long f : u.follows) {
				User x = users.get(f);
				focus.add(m("uid", f, "nick", x.nick, "faceUrl", face(f), "desc", x.desc, "status", Math.max(-1, rel(r.uid, f))));
			}
			for (User x : fans(u.uid)) {
				fans.add(m("uid", x.uid, "nick", x.nick, "faceUrl", face(x.uid), "desc", x.desc, "status", Math.max(-1, rel(r.uid, x.uid))));
			}
			return ok("data", m("focus", focus, "fans", fans));
		});
		on(WWW, "/mobile/user/getUserIdByNick", r -> {
			User u = userByNick(r.s("nick"));
			if (u == null) {
				throw fail("用户不存在");
			}
			return ok("uid", u.uid);
		});

		// my stocks, the code table, search and quotes
		on(APP, "/mobile/user/mystock/getOptional", r -> {
			User u = user(r);
			return ok("data", u.stocks.entrySet().stream().map(e -> stock(e.getKey(), e.getValue())).collect(Collectors.toList()));
		});
		on(APP, "/mobile/user/mystock/save", r -> {
			user(r).stocks.putIfAbsent(known(r.s("companyCode")), System.currentTimeMillis());
			return res(2, "添加成功");
		});
		on(APP, "/mobile/user/mystock/del", r -> {
			User u = user(r);
			for (String c : String.valueOf(r.s("companyCodes")).split(";")) {
				u.stocks.remove(c.trim());
			}
			return res(2, "删除成功");
		});
		on(APP, "/mobile/user/mystock/update", r -> {
			User u = user(r);
			Map<String, Long> list = new LinkedHashMap<String, Long>();
			for (String c : String.valueOf(r.s("stockCodes")).split(";")) {
				if (market.stocks.containsKey(c.trim())) {
					list.put(c.trim(), u.stocks.getOrDefault(c.trim(), System.currentTimeMillis()));
				}
			}
			u.stocks = list;
			return res(2, "同步成功");
		});
		on(APP, "/mobile/getStocksByVersion", r -> ok("v", stockVersion, "data", r.i("v", 0) >= stockVersion ? Collections.emptyList()
				: market.stocks.values().stream().map(s -> m("code", s.code, "name", s.name, "sx", s.sx, "py", s.py)).collect(Collectors.toList())));
		on(APP, "/mobile/stock/search", r -> {
			String q = String.valueOf(r.s("q")).toLowerCase();
			return ok("data", market.stocks.values().stream()
					.filter(s -> s.code.contains(q) || s.name.toLowerCase().contains(q) || s.sx.toLowerCase().startsWith(q) || s.py.contains(q))
					.limit(r.i("limit", 10)).map(s -> m("name", s.name, "uidentify", s.code)).collect(Collectors.toList()));
		});
		on(FORUM, "/mobile/list/getOneCompany", r -> {
			String code = known(r.s("companyCode"));
			Map<String, Object> out = ok();
			out.putAll(stock(code, 0));
			// the session's open, high, low and turnover, for the company info
			List<Market.Tick> ticks = market.ticks(code, System.currentTimeMillis());
			double hi = 0, lo = Double.MAX_VALUE, amount = 0;
			for (int i = 0; i < ticks.size(); i++) {
				hi = Math.max(hi, ticks.get(i).p);
				lo = Math.min(lo, ticks.get(i).p);
				amount += (ticks.get(i).v - (i > 0 ? ticks.get(i - 1).v : 0)) * ticks.get(i).p;
			}
			out.put("jk", market.fmt(code, ticks.get(0).p));
			out.put("zg", market.fmt(code, hi));
			out.put("zd", market.fmt(code, lo));
			out.put("cje", Market.volText((long) amount));
			Market.Stock s = market.stocks.get(code);
			double price = ticks.get(ticks.size() - 1).p;
			out.put("sz", Market.volText((long) (s.shares * price)));
			out.put("syl", String.format(Locale.US, "%.2f", price / s.eps));
			out.put("stockState", halted(code) ? 1 : 0);
			out.put("marketState", market.isOpen(code, System.currentTimeMillis()) ? 1 : 0);
			return out;
		});
		on(CHART, "/mobile/trade/getTimeChartData", r -> {
			String code = known(r.s("companycode"));
			long now = System.currentTimeMillis();
			return ok("stockStatus", market.sessionDone(code, now) ? 1 : 0, "data", market.minuteData(code, now));
		});
		on(CHART, "/mobile/trade/getTradeDataByTypeV3", r -> {
			String code = known(r.s("companycode"));
			long now = System.currentTimeMillis();
			// the version changes with the session day, which re-dates the history, so the client drops its cache
			return ok("version", market.sessionDay(now).toEpochDay(), "data",
					market.barData(code, r.i("type", 0), r.i("limit", 90), r.i("ftype", 1), r.l("time", 0), now));
		});

		// chances
		on(FORUM, "/mobile/stock/getNewIndexChances", r -> {
			List<Article> feed = sorted(a -> myChance(a, r.uid));
			switch (r.i("opt", 1)) {
			case 2:
				long time = r.l("time", 0);
				return ok("size", feed.stream().filter(a -> a.time > time).count());
			case 3:
				Map<String, Object> out = ok();
				for (String uuid : String.valueOf(r.s("uuids")).split(",")) {
					Article a = articles.get(uuid);
					Map<String, Object> c = m("broadcast_counts", a == null ? 0 : a.bc, "comment_counts", a == null ? 0 : cc(a),
							"recommend_counts", a == null ? 0 : a.likes.size(), "state", 3);
					if (a != null && a.stockCode != null) {
						quoteFields(c, a.stockCode, "c", "zde", "zdf");
					}
					out.put(uuid, c);
				}
				return out;
			default:
				return chancePage(feed, r);
			}
		});
		on(FORUM, "/mobile/stock/getSquareIndexChances", r -> chancePage(sorted(this::isChance), r));

		// articles and comments
		on(APP, "/mobile/microblog/getArticleAndComments", r -> {
			Article a = articles.get(r.s("uuid"));
			if (a == null) {
				throw fail("该文章已被删除");
			}
			return ok("data", art(a, true, r.uid), "cc", cc(a), "cm", commentPage(a, -1, 0, r.i("limit", 10)));
		});
		on(APP, "/mobile/microblog/getCommentByArticle", r -> {
			Article a = articles.get(r.s("uuid"));
			if (a == null) {
				throw fail("该文章已被删除");
			}
			return ok("cc", cc(a), "cm", commentPage(a, r.l("startTime", -1), r.l("endTime", 0), r.i("limit", 10)));
		});
		on(APP, "/mobile/microblog/delComment", r -> {
			Comment c = comments.get(r.s("cuuid"));
			Article a = c == null ? null : articles.get(c.auuid);
			if (c == null || c.uid != me(r) && (a == null || a.uid != me(r))) {
				throw fail("删除评论失败");
			}
			comments.remove(c.cuuid);
			return res(2, "删除成功");
		});
		on(APP, "/mobile/microblog/delArticle", r -> {
			Article a = articles.get(r.s("auuid"));
			if (a == null || a.uid != me(r)) {
				throw fail("删除失败");
			}
			articles.remove(a.uuid);
			comments.values().removeIf(c -> c.auuid.equals(a.uuid));
			return res(2, "删除成功");
		});
		on(APP, "/mobile/microblog/favorite", r -> {
			User u = user(r);
			if (!articles.containsKey(r.s("uuid"))) {
				throw fail("该文章已被删除");
			}
			u.favorites.putIfAbsent(r.s("uuid"), System.currentTimeMillis());
			return res(2, "收藏成功");
		});
		on(APP, "/mobile/microblog/unfavorite", r -> {
			user(r).favorites.remove(r.s("uuid"));
			return res(2, "取消收藏成功");
		});
		on(APP, "/mobile/user/articles", r -> {
			User u = users.get(r.l("uid", -1));
			List<Article> list = u == null ? new ArrayList<Article>() : sorted(a -> a.uid == u.uid);
			Map<String, Object> out = articleList(list, r);
			Map<String, Object> data = m("fetchSuccess", u != null, "articles", out.remove("data"));
			if (u != null) {
				data.putAll(m("nick", u.nick, "fc", u.follows.size(), "bfc", fans(u.uid).size(), "ac", list.size(), "status", rel(r.uid, u.uid),
						"faceImg", face(u.uid), "sex", u.gender ? 0 : 1));
			}
			out.put("data", data);
			return out;
		});
		on(APP, "/mobile/microblog/getMyFavorite", r -> {
			User u = user(r);
			return articleList(sorted(a -> u.favorites.containsKey(a.uuid)), r);
		});
		on(APP, "/mobile/microblog/getFollowPageArticle", r -> {
			long uid = me(r);
			return articleList(sorted(a -> inFeed(a, uid)), r);
		});
		on(APP, "/mobile/microblog/getArticleListByCompany", r -> {
			String key = String.valueOf(r.s("companycode"));
			boolean essence = r.i("jh", 0) == 1;
			return articleList(sorted(a -> (key.equals(a.tags) || key.equals(a.stockCode) || key.equals(a.topic)) && (!essence || !a.likes.isEmpty())), r);
		});
		on(APP, "/mobile/microblog/getNewsArticleCount", r -> {
			long uid = me(r), end = r.l("endtime", 0);
			return ok("newCount", articles.values().stream().filter(a -> a.uid != uid && inFeed(a, uid) && a.time > end).count());
		});
		on(APP, "/mobile/report/insert", r -> {
			long uid = me(r);
			String uuid = r.s("uuid");
			if (!(r.i("type", 1) == 2 ? comments : articles).containsKey(uuid)) {
				throw fail("举报的内容不存在");
			}
			reports.add(new String[] { String.valueOf(uid), uuid, r.s("type"), r.s("reason"), r.s("content") });
			return res(2, "举报成功");
		});

		// publishing
		on(APP, "/mobile/microblog/publish", r -> {
			Article a = new Article();
			a.uid = me(r);
			a.content = r.s("content");
			a.tags = r.s("tags");
			if (a.content == null) {
				throw fail("内容不能为空");
			}
			addArticle(a);
			return res(2, "发布成功");
		});
		H comment = r -> {
			long uid = me(r);
			Article a = articles.get(r.s("puuid"));
			Comment to = r.s("cuuid") == null ? null : comments.get(r.s("cuuid"));
			if (a == null || r.s("content") == null || r.s("cuuid") != null && to == null) {
				throw fail(a == null ? "该文章已被删除" : "评论失败");
			}
			Comment c = new Comment();
			c.cuuid = "c" + (++seq);
			c.auuid = a.uuid;
			c.uid = uid;
			c.content = r.s("content");
			c.time = tick();
			if (to != null) {
				replyTo(c, to);
			}
			comments.put(c.cuuid, c);
			return res(2, "评论成功");
		};
		on(APP, "/mobile/microblog/addComments", comment);
		on(APP, "/mobile/microblog/addStockChanceComments", comment);
		on(APP, "/mobile/microblog/addCommentByReply", comment);
		on(APP, "/mobile/microblog/broadcast", r -> {
			long uid = me(r);
			Article s = articles.get(r.s("suuid"));
			if (s == null) {
				throw fail("该文章已被删除");
			}
			s.bc++;
			Article a = new Article();
			a.uid = uid;
			a.content = r.s("content") == null ? "" : r.s("content");
			a.rUuid = r.s("reuuid") != null ? r.s("reuuid") : s.uuid;
			a.tags = r.s("tags");
			addArticle(a);
			return res(2, "转发成功");
		});
		on(APP, "/mobile/microblog/recommend", r -> {
			Article a = articles.get(r.s("uuid"));
			if (a == null || !a.likes.add(me(r))) {
				throw fail(a == null ? "该文章已被删除" : "已经推荐过了");
			}
			return res(2, "推荐成功");
		});

		// private messages
		on(DASH, "/mobile/msg/getMyMsgList", r -> {
			long uid = me(r), time = r.l("time", 0);
			Map<Long, Msg> last = new HashMap<Long, Msg>();
			Map<Long, Integer> unread = new HashMap<Long, Integer>();
			for (Msg x : messages) {
				long other = x.from == uid ? x.to : x.from;
				if ((x.from == uid || x.to == uid) && !x.hidden.contains(uid)) {
					last.merge(other, x, (a, b) -> b.time > a.time ? b : a);
					unread.merge(other, x.to == uid && !x.read ? 1 : 0, Integer::sum);
				}
			}
			List<Msg> list = last.values().stream().sorted(Comparator.comparingLong((Msg x) -> -x.time)).collect(Collectors.toList());
			int fType = r.i("fType", 1);
			list = page(list, x -> x.time, fType == 0 ? time : 0, fType == 1 ? time : 0, r.i("limit", 10));
			return ok("serverCurrTime", System.currentTimeMillis(), "data", list.stream().map(x -> withAttr(x, m("sUid", x.from, "sNick", nick(x.from),
					"sUserPicSrc", face(x.from), "dUid", x.to, "dNick", nick(x.to), "dUserPicSrc", face(x.to),
					"isCompany", companies.containsKey(x.from == uid ? x.to : x.from), "time", x.time, "uuid", x.uuid,
					"unreadSize", unread.get(x.from == uid ? x.to : x.from), "content", x.content))).collect(Collectors.toList()));
		});
		on(DASH, "/mobile/msg/getTalkMessage", r -> {
			long uid = me(r), duid = r.l("duid", -1), time = r.l("time", 0);
			int fType = r.i("fType", 1);
			List<Msg> list = messages.stream().filter(x -> (x.from == uid && x.to == duid || x.from == duid && x.to == uid) && !x.hidden.contains(uid))
					.sorted(Comparator.comparingLong((Msg x) -> -x.time)).collect(Collectors.toList());
			list = page(list, x -> x.time, fType == 0 ? time : 0, fType == 1 ? time : 0, r.i("limit", 25));
			Collections.reverse(list);
			messages.stream().filter(x -> x.from == duid && x.to == uid).forEach(x -> x.read = true);
			return ok("isCompany", companies.containsKey(duid), "companyCode", companies.get(duid), "data", list.stream().map(x -> withAttr(x, m("uuid",
					x.uuid, "sUid", x.from, "sNick", nick(x.from), "sUserPicSrc", face(x.from), "dUid", x.to, "dNick", nick(x.to),
					"dUserPicSrc", face(x.to), "otherUid", duid, "unreadSize", 0, "time", x.time, "content", x.content))).collect(Collectors.toList()));
		});
		on(DASH, "/mobile/msg/sendTalkMsgByme", r -> {
			long uid = me(r), duid = r.l("duid", -1);
			if (!users.containsKey(duid) && !companies.containsKey(duid) || duid == uid || r.s("content") == null) {
				throw fail("消息发送失败");
			}
			Msg x = new Msg();
			x.uuid = "m" + (++seq);
			x.from = uid;
			x.to = duid;
			x.content = r.s("content");
			x.attr = new JsonObject();
			x.attr.addProperty("t", 1);
			x.time = tick();
			messages.add(x);
			broker.publish("user/" + duid, gson.toJson(m("type", "msg", "sUid", uid, "sNick", nick(uid), "sUserPicSrc", face(uid),
					"content", x.content, "time", x.time, "isCompany", 0)));
			return res(2, "发送成功", "time", x.time, "uuid", x.uuid);
		});
		on(DASH, "/mobile/msg/delTalkMsg", r -> {
			long uid = me(r), duid = r.l("duid", -1);
			messages.stream().filter(x -> x.from == uid && x.to == duid || x.from == duid && x.to == uid).forEach(x -> x.hidden.add(uid));
			return res(2, "删除成功");
		});

		// system: version, push topics, user search
		on(SITE, "/mobile/microblog/checkVersion", r -> {
			String[] a = String.valueOf(r.s("version")).split("\\."), b = version.minVersion.split("\\.");
			int cmp = 0;
			for (int i = 0; cmp == 0 && i < Math.max(a.length, b.length); i++) {
				cmp = Integer.compare(i < a.length && a[i].matches("\\d+") ? Integer.parseInt(a[i]) : 0,
						i < b.length && b[i].matches("\\d+") ? Integer.parseInt(b[i]) : 0);
			}
			return ok("forceUpdate", cmp < 0, "desc", version.desc, "lastVersion", version.lastVersion, "url", version.url,
					"topicTimeOut", version.topicTimeOut, "topicVersion", version.topicVersion);
		});
		on(SITE, "/mobile/search", r -> {
			String q = r.s("q");
			if (q == null) {
				throw fail("请输入搜索内容");
			}
			Map<String, Object> out = ok();
			out.put("data", pageNo(users.values().stream().filter(u -> u.nick.toLowerCase().contains(q.toLowerCase())).collect(Collectors.toList()), r,
					"pageSize", out).stream().map(u -> m("uid", u.uid, "nick", u.nick, "faceUrl", face(u.uid), "desc", u.desc)).collect(Collectors.toList()));
			return out;
		});

		// topics: myMD5List where SystemAction asks for it, the others on Constant.host (TopicAction);
		// every client also listens on "version" for new releases
		on(SITE, "/topic/mobile/myMD5List", r -> ok("list", Stream.concat(Stream.of("version"), topics.values().stream()
				.filter(t -> r.uid != null && t.fans.contains(r.uid)).map(t -> "topic/" + t.id)).collect(Collectors.toList())));
		// type 1: all topics, other tabs: the topics I subscribe to
		on(APP, "/topic/mobile/index", r -> topicList(t -> r.i("type", 1) < 2 || r.uid != null && t.fans.contains(r.uid), r));
		on(APP, "/topic/mobile/showDetail", r -> {
			Topic t = topicByName(r.s("identify"));
			if (t == null) {
				return res(1, "该话题不存在", "isExist", false);
			}
			t.browse++;
			return ok("data", topic(t, r.uid, true));
		});
		// focus: the current state (1 subscribed), which the reply's focus flips
		on(APP, "/topic/mobile/isfocus", r -> {
			long uid = me(r);
			Topic t = topicByName(r.s("identify"));
			if (t == null) {
				throw fail("该话题不存在");
			}
			boolean focus = !"1".equals(r.s("focus"));
			if (focus) {
				t.fans.add(uid);
			} else {
				t.fans.remove(uid);
			}
			return res(2, focus ? "订阅成功" : "取消订阅成功", "focus", focus ? 1 : -1);
		});
		on(APP, "/topic/mobile/myTopicList", r -> {
			long uid = me(r);
			return topicList(t -> t.fans.contains(uid), r);
		});
		on(APP, "/topic/mobile/recommendTopicList", r -> topicList(t -> r.uid == null || !t.fans.contains(r.uid), r));

		// the stock game
		on(GAME, "/mobile/stockgame/accountInfo", r -> {
			User u = user(r);
			match();
			long now = System.currentTimeMillis();
			double hold = holdings(u, now);
			return ok("rank", ranking(0, now).indexOf(u) + 1, "currentMarketVal", r2(hold), "balance", r2(u.cash - frozen(u)),
					"revenueratio", r4(ret(u, 0, now)), "profit", r2(u.cash + hold - gameCash));
		});
		on(GAME, "/mobile/stockgame/equity", r -> {
			User u = target(r);
			match();
			Map<String, Object> out = ok();
			long now = System.currentTimeMillis();
			out.put("data", pageNo(new ArrayList<Position>(u.positions.values()), r, "pageSize", out).stream().map(p -> {
				Map<String, Object> m = position(p, now);
				m.put("vendibilitycount", sellable(u, p.code));
				return m;
			}).collect(Collectors.toList()));
			return out;
		});
		on(GAME, "/mobile/delegation/list", r -> {
			long uid = me(r);
			match();
			Map<String, Object> out = ok();
			List<Order> open = orders.stream().filter(o -> o.uid == uid && o.state == 0).sorted(Comparator.comparingLong((Order o) -> -o.time))
					.collect(Collectors.toList());
			DateTimeFormatter hms = DateTimeFormatter.ofPattern("HHmmss");
			out.put("data", pageNo(open, r, "pageSize", out).stream().map(o -> m("id", o.id, "delegationCount", o.count,
					"time", Integer.parseInt(hms.format(Instant.ofEpochMilli(o.time).atZone(ZoneId.systemDefault()))),
					"stockType", Market.type(o.code), "stockCode", o.code, "stockName", market.stocks.get(o.code).name, "state", 0,
					"bargainType", o.bargainType, "delegationPrice", o.price, "nowPrice", market.quote(o.code, System.currentTimeMillis()).p))
					.collect(Collectors.toList()));
			return out;
		});
		on(GAME, "/mobile/transaction/list", r -> {
			User u = target(r);
			match();
			List<Trade> list = new ArrayList<Trade>(u.trades);
			Collections.reverse(list);
			Map<String, Object> out = ok();
			out.put("data", pageNo(list, r, "pageSize", out).stream().map(this::trade).collect(Collectors.toList()));
			return out;
		});
		on(GAME, "/mobile/stock/info", r -> {
			User u = user(r);
			String code = known(r.s("stockcode"));
			match();
			long now = System.currentTimeMillis();
			double p = market.quote(code, now).p, cash = u.cash - frozen(u);
			long max = r.i("bargainType", 0) == 0 ? (long) ((cash - MIN_FEE) / (p * (1 + FEE_RATE)) / 100) * 100 : sellable(u, code);
			return ok("balance", r2(cash), "brokerageFee", MIN_FEE, "isStop", halted(code) ? 1 : 0, "maxCount", Math.max(0, max), "maxDelegateCount", Math.max(0, max),
					"price", p, "sgvp", true, "ste", 0, "stockType", Market.type(code), "tradeStatus", market.isOpen(code, now) ? 1 : 0);
		});
		on(GAME, "/mobile/delegate/stock", r -> {
			User u = user(r);
			String code = known(r.s("stockcode"));
			if (halted(code)) {
				throw fail("该股票已停牌，暂不能交易");
			}
			Order o = new Order();
			o.uid = u.uid;
			o.code = code;
			o.bargainType = r.i("bargainType", 0);
			o.count = r.l("count", 0);
			o.price = r.d("delegationprice");
			if (o.count <= 0 || o.price <= 0 || o.bargainType == 0 && o.count % 100 != 0) {
				throw fail("委托数量或价格不正确");
			}
			if (o.bargainType == 0 ? u.cash - frozen(u) < o.price * o.count * (1 + FEE_RATE) + MIN_FEE : sellable(u, code) < o.count) {
				throw fail(o.bargainType == 0 ? "可用资金不足" : "可卖数量不足");
			}
			o.id = orders.size() + 1;
			o.time = tick();
			orders.add(o);
			match();
			return res(2, o.state == 1 ? "委托成功，已成交" : "委托成功");
		});
		on(GAME, "/mobile/cancel/delegate", r -> {
			long uid = me(r), id = r.l("id", -1);
			match();
			for (Order o : orders) {
				if (o.id == id && o.uid == uid && o.state == 0) {
					o.state = 2;
					return res(2, "撤单成功");
				}
			}
			throw fail("该委托已成交或已撤销");
		});
		on(GAME, "/mobile/stockgame/site/rank", r -> {
			match();
			long now = System.currentTimeMillis();
			int type = r.i("type", 1);
			List<User> all = ranking(type, now);
			Map<String, Object> out = ok();
			out.put("data", pageNo(all, r, "PageSize", out).stream().map(u -> {
				double value = u.cash + holdings(u, now), ratio = ret(u, type, now);
				return m("uid", u.uid, "nickname", u.nick, "faceUrl", face(u.uid), "isSubscribe", r.uid != null && u.subscribers.contains(r.uid),
						"marketVal", r2(value), "profit", r2(value - value / (1 + ratio)), "rank", all.indexOf(u) + 1, "revenueratio", r4(ratio),
						"subscribeCount", u.subscribers.size());
			}).collect(Collectors.toList()));
			return out;
		});
		on(GAME, "/mobile/stockgame/subscribe", r -> {
			long uid = me(r);
			User p = users.get(r.l("suid", -1));
			if (p == null || p.uid == uid) {
				throw fail("订阅失败");
			}
			boolean sub = r.i("isSubscribe", 1) == 1;
			if (sub) {
				p.subscribers.add(uid);
			} else {
				p.subscribers.remove(uid);
			}
			return res(2, sub ? "订阅成功" : "取消订阅成功");
		});
		on(GAME, "/mobile/stockgame/syncUserInfo", r -> {
			User u = users.get(r.l("ouid", -1));
			if (u == null) {
				throw fail("用户不存在");
			}
			match();
			long now = System.currentTimeMillis();
			List<Trade> trades = new ArrayList<Trade>(u.trades);
			Collections.reverse(trades);
			List<Article> cm = sorted(a -> (u.nick + "的投资").equals(a.tags));
			int cmLimit = r.i("cmLimit", 10);
			List<Article> page = cm.subList(0, Math.min(cmLimit, cm.size()));
			return ok("nick", u.nick, "faceUrl", face(u.uid), "desc", u.gameDesc != null ? u.gameDesc : u.desc, "drr", r4(ret(u, 1, now)),
					"wrr", r4(ret(u, 2, now)), "mrr", r4(ret(u, 3, now)), "followStat", rel(r.uid, u.uid),
					"isSubscribe", r.uid != null && u.subscribers.contains(r.uid), "rank", ranking(0, now).indexOf(u) + 1,
					"subscribeCount", u.subscribers.size(),
					"trList", trades.stream().limit(r.i("stLimit", 3)).map(this::trade).collect(Collectors.toList()),
					"eqList", u.positions.values().stream().sorted(Comparator.comparingDouble((Position p) -> -p.count * market.quote(p.code, now).p))
							.limit(r.i("eqLimit", 3)).map(p -> position(p, now)).collect(Collectors.toList()),
					"cmData", page.stream().map(a -> art(a, true, r.uid)).collect(Collectors.toList()),
					"stime", page.isEmpty() ? 0 : page.get(0).time, "etime", page.isEmpty() ? 0 : page.get(page.size() - 1).time,
					"cmNext", cm.size() > page.size());
		});
		on(GAME, "/mobile/sr/edit", r -> {
			user(r).gameDesc = r.s("desc");
			return res(2, "保存成功");
		});
	}
}
