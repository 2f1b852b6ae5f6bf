package com.selleto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import com.selleto.gtap.utils.IOUtils;
import com.selleto.gtap.utils.PList;

import org.dom4j.io.SAXReader;

/**
 * Local stand-in for the four back ends the app reaches over HTTP, which are not reachable here:
 * the CMS (cms.example: news, brochures, car galleries), the search service (content.example:
 * news and tech-item searches), the content server (server.example: one tech item by code, and
 * the image, PDF and video files) and the push registration service (push.example/push.app).
 * Answers are Apple XML plists computed per request from the plist files in the data folder
 * (system property "stubs.data", default "stubs/data"); files are served from its "files" folder.
 * Hosts are told apart by the Host header; a JVM reaches them through
 * -Djdk.net.hosts.file=stubs/hosts, which maps the four names to 127.0.0.1.
 *
 * Tests call {@link #start()} (once per JVM, later calls do nothing) and read push registrations
 * through {@link #registrations()}. Run alone: java com.selleto.stubs.ContentServer
 */
public final class ContentServer {
	public static final String HOST = "127.0.0.1";
	private static HttpServer server;
	private static final Map<String, Map<String, String>> REGISTRATIONS = new ConcurrentHashMap<String, Map<String, String>>();

	private ContentServer() {
	}

	/** Starts the server on 127.0.0.1, port from "stubs.port" (default 80), unless already started. */
	public static synchronized void start() {
		if (server != null)
			return;
		final int port = Integer.getInteger("stubs.port", 80);
		final HttpServer s;
		try {
			s = HttpServer.create(new InetSocketAddress(HOST, port), 50);
		} catch (IOException e) {
			throw new IllegalStateException("cannot listen on " + HOST + ":" + port + " (in use?)", e);
		}
		s.createContext("/", ContentServer::handle);
		s.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-http");
			t.setDaemon(true);
			return t;
		}));
		// The dispatcher thread inherits daemon status from the thread that starts the server.
		Thread starter = new Thread(s::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		server = s;
	}

	/** Registrations received by push.example/push.app, by uid: each the form's fields. */
	public static Map<String, Map<String, String>> registrations() {
		return Collections.unmodifiableMap(new LinkedHashMap<String, Map<String, String>>(REGISTRATIONS));
	}

	public static void clearRegistrations() {
		REGISTRATIONS.clear();
	}

	public static File dataDir() {
		return new File(System.getProperty("stubs.data", "stubs/data"));
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("serving " + dataDir().getAbsolutePath() + " on " + HOST);
		Thread.currentThread().join();
	}

	// ---- dispatch ----

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			Map<String, List<String>> q = params(ex.getRequestURI().getRawQuery());
			if (host.equals("push.example") && path.equals("/push.app")) {
				push(ex, q);
			} else if ((host.equals("cms.example") || host.equals("content.example")) && path.equals("/news.plist")) {
				plist(ex, one("feed", news(q)));
			} else if (host.equals("cms.example") && path.equals("/pdf.plist")) {
				plist(ex, one("pdfs", channel("pdf.plist", q)));
			} else if (host.equals("cms.example") && path.equals("/multimedia.plist")) {
				plist(ex, one("cars", channel("multimedia.plist", q)));
			} else if (host.equals("content.example") && path.equals("/mercedestech.plist")) {
				plist(ex, one("feed", techSearch(q)));
			} else if (host.equals("server.example") && path.equals("/mercedestechitem.plist")) {
				Map<String, Object> item = techItem(first(q, "code"));
				if (item == null)
					send(ex, 200, "application/xml", new byte[0]); // no plist: the app's parse fails, read as "no item"
				else
					plist(ex, item);
			} else if (host.equals("server.example")) {
				file(ex, path);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		} finally {
			ex.close();
		}
	}

	// ---- endpoints ----

	/** The channel's news holding every query word, then {@code size} of them from {@code offset}. */
	private static List<Object> news(Map<String, List<String>> q) throws Exception {
		List<Object> all = channel("news.plist", q), out = new ArrayList<Object>();
		for (Object n : all)
			if (hasWords((Map<?, ?>) n, first(q, "query")))
				out.add(n);
		int offset = Math.max(0, intParam(q, "offset", 0)), size = Math.max(0, intParam(q, "size", out.size()));
		int from = Math.min(offset, out.size()), to = (int) Math.min((long) from + size, out.size());
		return new ArrayList<Object>(out.subList(from, to));
	}

	/** Tech items whose category is one of f1, whose models hold f2, weather equals f3, text holds query. */
	private static List<Object> techSearch(Map<String, List<String>> q) throws Exception {
		List<Object> out = new ArrayList<Object>();
		for (Object o : techItems()) {
			Map<?, ?> it = (Map<?, ?>) o;
			if (matches(q.get("f1"), it.get("category")) && matches(q.get("f2"), it.get("models"))
					&& matches(q.get("f3"), it.get("weather")) && hasWords(it, first(q, "query")))
				out.add(summary(it));
		}
		return out;
	}

	/** The item with that code, its techLinks codes replaced by those items' dicts; null if none. */
	private static Map<String, Object> techItem(String code) throws Exception {
		List<Object> items = techItems();
		for (Object o : items) {
			Map<?, ?> it = (Map<?, ?>) o;
			if (!String.valueOf(it.get("code")).equals(code))
				continue;
			Map<String, Object> out = summary(it);
			if (it.get("techLinks") instanceof List) {
				List<Object> links = new ArrayList<Object>();
				for (Object c : (List<?>) it.get("techLinks"))
					for (Object o2 : items)
						if (String.valueOf(((Map<?, ?>) o2).get("code")).equals(String.valueOf(c)))
							links.add(summary((Map<?, ?>) o2));
				out.put("techLinks", links);
			}
			return out;
		}
		return null;
	}

	/** Keeps form and query fields of action=register under their uid; answers a JSON status. */
	private static void push(HttpExchange ex, Map<String, List<String>> q) throws IOException {
		if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
			q.putAll(params(IOUtils.inputStreamToString(ex.getRequestBody())));
		String uid = first(q, "uid");
		if (!"register".equals(first(q, "action")) || uid == null || uid.isEmpty()) {
			send(ex, 400, "application/json", "{\"status\":\"error\",\"message\":\"action=register and uid required\"}".getBytes("UTF-8"));
			return;
		}
		Map<String, String> reg = new LinkedHashMap<String, String>();
		for (Map.Entry<String, List<String>> e : q.entrySet())
			reg.put(e.getKey(), e.getValue().get(0));
		REGISTRATIONS.put(uid, Collections.unmodifiableMap(reg));
		send(ex, 200, "application/json", ("{\"status\":\"ok\",\"uid\":\"" + uid.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").getBytes("UTF-8"));
	}

	private static void file(HttpExchange ex, String path) throws IOException {
		File root = new File(dataDir(), "files").getCanonicalFile();
		File f = new File(root, path).getCanonicalFile();
		if (!f.getPath().startsWith(root.getPath() + File.separator) || !f.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
			return;
		}
		String n = f.getName().toLowerCase(Locale.ROOT);
		String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg" : n.endsWith(".pdf") ? "application/pdf"
				: n.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	// ---- data ----

	private static List<Object> channel(String file, Map<String, List<String>> q) throws Exception {
		return list(file, String.valueOf(first(q, "channel")));
	}

	private static List<Object> techItems() throws Exception {
		return list("techitems.plist", "items");
	}

	/** The array under key in the data file, or an empty list. */
	private static List<Object> list(String file, String key) throws Exception {
		Object l = read(file).get(key);
		return l instanceof List ? new ArrayList<Object>((List<?>) l) : new ArrayList<Object>();
	}

	/** A copy of the item without its techLinks. */
	private static Map<String, Object> summary(Map<?, ?> it) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (Map.Entry<?, ?> e : it.entrySet())
			if (!"techLinks".equals(e.getKey()))
				m.put(String.valueOf(e.getKey()), e.getValue());
		return m;
	}

	/** True with no wanted value, or when the value (or one in the list) equals one of them, ignoring case. */
	private static boolean matches(List<String> wanted, Object value) {
		if (wanted == null)
			return true;
		List<?> values = value instanceof List ? (List<?>) value : Collections.singletonList(value);
		for (String w : wanted)
			for (Object v : values)
				if (v != null && w.trim().equalsIgnoreCase(v.toString().trim()))
					return true;
		return false;
	}

	/** True when title, description, category and content (tags removed) hold every word of query, as whole words, ignoring case. */
	private static boolean hasWords(Map<?, ?> m, String query) {
		if (query == null)
			return true;
		StringBuilder sb = new StringBuilder();
		for (String k : new String[] { "title", "description", "category", "content" })
			if (m.get(k) != null)
				sb.append(' ').append(m.get(k));
		String text = sb.toString().replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT);
		for (String w : query.toLowerCase(Locale.ROOT).trim().split("\\s+"))
			if (!w.isEmpty() && !Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(w) + "(?![\\p{L}\\p{N}])").matcher(text).find())
				return false;
		return true;
	}

	// ---- plist reading and writing ----

	/** The data file's root dict, read with the app's own PList. */
	private static Map<String, Object> read(String name) throws Exception {
		return PList.toDictionary(new SAXReader().read(new File(dataDir(), name)).getRootElement());
	}

	private static void plist(HttpExchange ex, Object root) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n");
		write(sb, root, "");
		send(ex, 200, "application/xml; charset=utf-8", sb.append("</plist>\n").toString().getBytes("UTF-8"));
	}

	private static void write(StringBuilder sb, Object v, String ind) {
		if (v instanceof Map) {
			sb.append(ind).append("<dict>\n");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(ind).append("  <key>").append(esc(String.valueOf(e.getKey()))).append("</key>\n");
				write(sb, e.getValue(), ind + "  ");
			}
			sb.append(ind).append("</dict>\n");
		} else if (v instanceof List) {
			sb.append(ind).append("<array>\n");
			for (Object o : (List<?>) v)
				write(sb, o, ind + "  ");
			sb.append(ind).append("</array>\n");
		} else if (v instanceof Boolean) {
			sb.append(ind).append((Boolean) v ? "<true/>" : "<false/>").append('\n');
		} else if (v instanceof Long || v instanceof Integer) {
			sb.append(ind).append("<integer>").append(v).append("</integer>\n");
		} else if (v instanceof Double) {
			sb.append(ind).append("<real>").append(v).append("</real>\n");
		} else {
			sb.append(ind).append("<string>").append(esc(String.valueOf(v))).append("</string>\n");
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- HTTP helpers ----

	private static Map<String, Object> one(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, value);
		return m;
	}

	private static Map<String, List<String>> params(String raw) throws IOException {
		Map<String, List<String>> m = new LinkedHashMap<String, List<String>>();
		if (raw == null)
			return m;
		for (String p : raw.split("&")) {
			if (p.isEmpty())
				continue;
			int i = p.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8");
			String v = i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8");
			if (!m.containsKey(k))
				m.put(k, new ArrayList<String>());
			m.get(k).add(v);
		}
		return m;
	}

	private static String first(Map<String, List<String>> q, String k) {
		return q.containsKey(k) ? q.get(k).get(0) : null;
	}

	private static int intParam(Map<String, List<String>> q, String k, int def) {
		try {
			return q.containsKey(k) ? Integer.parseInt(first(q, k).trim()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
		ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
		}
	}
}
