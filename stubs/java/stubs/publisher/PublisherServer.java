/*
 * Stand-in for the publisher's server (https://www.m.publisher.example/client.phtml and the file
 * and image links that it hands out), which can't be had here. Plain JDK code: it keeps accounts,
 * owned books, vouchers and book types in memory, read from publisher-data.txt, and computes each
 * answer from the request and that state. It listens with the JVM's default key store
 * (javax.net.ssl.keyStore), whose certificate is made for the server's name at build time.
 */
package stubs.publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

public class PublisherServer {

	public static final String HOST = "https://www.m.publisher.example";

	static class Book {
		String id, shelf, title, author, isbn, pub, year, desc;
		int type;
		long time, act;
		Map<String, Integer> sizes = new LinkedHashMap<String, Integer>();
	}

	static class Owned {
		int type;
		long act;

		Owned(int type, long act) {
			this.type = type;
			this.act = act;
		}
	}

	static class Account {
		String hash;
		Map<String, Owned> books = new LinkedHashMap<String, Owned>();
	}

	static class Voucher {
		long from, to;
		String usedBy;
		List<String> books = new ArrayList<String>();
	}

	private static HttpsServer server;

	private String salt, serverSalt;
	private final Map<String, Book> books = new LinkedHashMap<String, Book>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Voucher> vouchers = new HashMap<String, Voucher>();

	/**
	 * Starts the server on 127.0.0.1 at that port, once per JVM, or gives the running one fresh
	 * data.
	 */
	public static synchronized void start(int port) throws Exception {
		final PublisherServer state = new PublisherServer();
		state.load();
		if (server == null) {
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		} else {
			server.removeContext("/");
		}
		server.createContext("/", exchange -> state.handle(exchange));
	}

	/**
	 * Stops answering, as a server out of reach would.
	 */
	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private void load() throws IOException {
		long now = System.currentTimeMillis() / 1000;
		try (InputStream in = PublisherServer.class.getResourceAsStream("/publisher-data.txt")) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				String[] f = line.trim().split("\\|");
				if (f[0].equals("salts")) {
					salt = f[1];
					serverSalt = f[2];
				} else if (f[0].equals("book")) {
					Book b = new Book();
					b.id = f[1];
					b.shelf = f[2];
					b.type = Integer.parseInt(f[3]);
					b.title = f[4];
					b.author = f[5];
					b.isbn = f[6];
					b.pub = f[7];
					b.year = f[8];
					b.desc = f[9];
					b.time = time(f[10], now);
					b.act = time(f[11], now);
					for (String s : f[12].split(",")) {
						String[] fs = s.split(":");
						b.sizes.put(fs[0], Integer.parseInt(fs[1]));
					}
					books.put(b.id, b);
				} else if (f[0].equals("account")) {
					Account a = new Account();
					a.hash = f[2];
					for (String s : f[3].split(",")) {
						String[] o = s.split(":");
						a.books.put(o[0], new Owned(Integer.parseInt(o[1]), books.get(o[0]).act));
					}
					accounts.put(f[1], a);
				} else if (f[0].equals("voucher")) {
					Voucher v = new Voucher();
					v.from = time(f[2], now);
					v.to = time(f[3], now);
					v.usedBy = f[4].equals("-") ? null : f[4];
					for (String s : f[5].split(","))
						v.books.add(s);
					vouchers.put(f[1], v);
				}
			}
		}
	}

	private static long time(String value, long now) {
		if (value.endsWith("d"))
			return now + Long.parseLong(value.substring(0, value.length() - 1)) * 86400;
		return Long.parseLong(value);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/img/")) {
				reply(ex, "image/png", png(path));
			} else if (path.equals("/file.phtml")) {
				Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
				byte[] file = file(q);
				if (file == null)
					reply(ex, 403, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
				else
					reply(ex, "application/octet-stream", file);
			} else {
				Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
				reply(ex, "text/xml; charset=UTF-8", answer(form).getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
		reply(ex, 200, type, body);
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.contains("="))
					map.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		return map;
	}

	/**
	 * The request's fields tell what is asked: a registers, b asks about a book, t checks a
	 * voucher (with r=1 confirms it), and u with v alone asks for the account's shelves.
	 */
	String answer(Map<String, String> form) {
		if (form.containsKey("a"))
			return register(form);
		Account account = accounts.get(form.get("u"));
		if (account == null || !account.hash.equals(form.get("v")))
			return status("e_login");
		if (form.containsKey("b"))
			return bookUpdate(account, form.get("b"));
		if (form.containsKey("t")) {
			String code = form.get("t");
			Voucher voucher = vouchers.get(code);
			String status = voucherStatus(voucher, form.get("u"), account);
			if (!status.equals("ok"))
				return status(status);
			if (!"1".equals(form.get("r")))
				return content(account, voucher.books);
			voucher.usedBy = form.get("u");
			for (String id : voucher.books)
				if (!account.books.containsKey(id))
					account.books.put(id, new Owned(books.get(id).type, books.get(id).act));
		}
		return content(account, new ArrayList<String>(account.books.keySet()));
	}

	private String voucherStatus(Voucher voucher, String login, Account account) {
		long now = System.currentTimeMillis() / 1000;
		if (voucher == null)
			return "v_error";
		if (login.equals(voucher.usedBy))
			return "v_self_used";
		if (voucher.usedBy != null)
			return "v_used";
		if (now < voucher.from)
			return "v_wait";
		if (now > voucher.to)
			return "v_expired";
		if (account.books.keySet().containsAll(voucher.books))
			return "v_owned";
		return "ok";
	}

	private String register(Map<String, String> f) {
		String joined = normalize(f.get("n") + f.get("s") + f.get("e") + f.get("u") + f.get("p") + f.get("t"));
		if (!sha1(joined + salt).equals(f.get("a")))
			return status("e_parameters");
		if (f.get("n").trim().isEmpty())
			return status("e_name");
		if (f.get("s").trim().isEmpty())
			return status("e_surname");
		if (!f.get("e").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return status("e_email");
		if (!f.get("u").matches("\\d{7}"))
			return status("e_pwz");
		if (f.get("p").length() < 6)
			return status("e_pass");
		if (accounts.containsKey(f.get("u")))
			return status("e_registration");
		Voucher voucher = vouchers.get(f.get("t"));
		if (voucher == null)
			return status("v_error");
		if (voucher.usedBy != null)
			return status("v_used");
		Account account = new Account();
		account.hash = sha1(f.get("p") + salt);
		for (String id : voucher.books)
			account.books.put(id, new Owned(books.get(id).type, books.get(id).act));
		voucher.usedBy = f.get("u");
		accounts.put(f.get("u"), account);
		return "<content status=\"ok\"><authorisation>" + sha1(joined + serverSalt) + "</authorisation></content>";
	}

	/**
	 * An archival book asked for becomes preparing; a preparing one is ready on the next ask,
	 * with a new version.
	 */
	private String bookUpdate(Account account, String id) {
		Owned owned = account.books.get(id);
		if (owned == null)
			return status("no");
		if (owned.type == 3) {
			owned.type = 2;
		} else if (owned.type == 2) {
			owned.type = 0;
			owned.act = Math.max(owned.act + 1, System.currentTimeMillis() / 1000);
		}
		List<String> ids = new ArrayList<String>();
		ids.add(id);
		return content(account, ids);
	}

	/**
	 * Those books in their shelves, each as this account has it, with owned 1 or 0.
	 */
	private String content(Account account, List<String> ids) {
		Map<String, StringBuilder> shelves = new LinkedHashMap<String, StringBuilder>();
		for (String id : ids) {
			Book b = books.get(id);
			Owned owned = account.books.get(id);
			int type = owned != null ? owned.type : b.type;
			long act = owned != null ? owned.act : b.act;
			StringBuilder s = shelves.get(b.shelf);
			if (s == null) {
				s = new StringBuilder("<shelf type=\"" + b.shelf + "\" logo=\"" + HOST + "/img/logo_" + b.shelf
						+ ".png\" adlogo=\"\">");
				shelves.put(b.shelf, s);
			}
			s.append("<book id=\"").append(b.id).append("\" type=\"").append(type).append("\" owned=\"")
					.append(owned != null ? 1 : 0).append("\" adlogo=\"\">");
			s.append(tag("title", b.title)).append(tag("cover", HOST + "/img/cover_" + b.id + ".png"))
					.append(tag("coverhd", HOST + "/img/coverhd_" + b.id + ".png")).append(tag("time", "" + b.time))
					.append(tag("act", "" + act)).append(tag("author", b.author)).append(tag("isbn", b.isbn))
					.append(tag("wydawca", b.pub)).append(tag("year", b.year)).append(tag("desc", b.desc));
			for (Map.Entry<String, Integer> f : b.sizes.entrySet()) {
				boolean ready = type == 0 || type == 1;
				s.append(tag(f.getKey(), ready ? HOST + "/file.phtml?b=" + b.id + "&f=" + f.getKey() : ""));
				s.append(tag(f.getKey() + "size", "" + f.getValue()));
			}
			s.append("</book>");
		}
		StringBuilder xml = new StringBuilder("<content status=\"ok\">");
		for (StringBuilder s : shelves.values())
			xml.append(s).append("</shelf>");
		return xml.append("</content>").toString();
	}

	private static String tag(String name, String text) {
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
	}

	private static String status(String status) {
		return "<content status=\"" + status + "\"></content>";
	}

	/**
	 * The file's bytes, for the book's owner with a valid verification and a ready book.
	 */
	private byte[] file(Map<String, String> q) {
		String login = q.getOrDefault("u", "");
		if (!login.startsWith("client_"))
			return null;
		Account account = accounts.get(login.substring("client_".length()));
		Book b = books.get(q.get("b"));
		if (account == null || !account.hash.equals(q.get("v")) || b == null || !b.sizes.containsKey(q.get("f")))
			return null;
		Owned owned = account.books.get(b.id);
		if (owned == null || (owned.type != 0 && owned.type != 1))
			return null;
		byte[] bytes = new byte[b.sizes.get(q.get("f")) * 1024];
		byte[] head = (q.get("f") + " " + b.title + " " + owned.act + "\n").getBytes(StandardCharsets.UTF_8);
		System.arraycopy(head, 0, bytes, 0, Math.min(head.length, bytes.length));
		return bytes;
	}

	private static byte[] png(String path) throws IOException {
		BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String normalize(String str) {
		str = str.replace("\ufffd", "l");
		str = Normalizer.normalize(str, Normalizer.Form.NFD);
		str = str.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		return str.toLowerCase(Locale.getDefault());
	}

	private static String sha1(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
