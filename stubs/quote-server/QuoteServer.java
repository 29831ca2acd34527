/*
 * Stand-in for the quote/trading server that sessions of TYPE INFO, TRADE, INFO_SSL and TRADE_SSL
 * talk to; the real server can't be had here. Written from what the client library sends and
 * expects. Needs only the JDK:
 *
 *   java stubs/quote-server/QuoteServer.java --port N [--tls-port M] --user LOGIN --password PASS
 *        [--ticks FILE] [--compatible]
 *
 * It listens on loopback only, prints one line when ready and serves each connection on its own
 * thread. The TLS port uses the key store beside this file (stubs/quote-server/keystore.p12, run
 * from the project's root). A request is TAB-separated fields ended by "\r"; each gets one answer
 * ended by "\r\n", in order. Quotes come from the ticks file, one tick a line:
 * SHEET NOTE FIELD YYYYMMDD HHMMSS VALUE; lines starting with # are skipped.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class QuoteServer {

	static final String KEY_STORE = "stubs/quote-server/keystore.p12";
	static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

	static class Tick {
		final String sheet, note, field, date, time;
		final BigDecimal value;

		Tick(String sheet, String note, String field, String date, String time, BigDecimal value) {
			this.sheet = sheet;
			this.note = note;
			this.field = field;
			this.date = date;
			this.time = time;
			this.value = value;
		}
	}

	/** what an Open'ed view follows, and how many ticks it had seen at its last answer */
	static class View {
		final String sheet;
		final String[] fields;
		int seen;

		View(String sheet, String[] fields) {
			this.sheet = sheet;
			this.fields = fields;
		}
	}

	final String user;
	String password;
	Date passwordChanged = new Date();
	boolean sessionOpen;
	final boolean compatible;
	final List<Tick> ticks = new ArrayList<Tick>();

	QuoteServer(String user, String password, boolean compatible) {
		this.user = user;
		this.password = password;
		this.compatible = compatible;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> opt = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--compatible"))
				opt.put(args[i], "");
			else if (i + 1 < args.length)
				opt.put(args[i], args[++i]);
		}
		if (!opt.containsKey("--user") || !opt.containsKey("--password")
				|| !opt.containsKey("--port") && !opt.containsKey("--tls-port")) {
			System.err.println("usage: QuoteServer --port N [--tls-port M] --user LOGIN --password PASS"
					+ " [--ticks FILE] [--compatible]");
			System.exit(2);
		}
		QuoteServer server = new QuoteServer(opt.get("--user"), opt.get("--password"), opt.containsKey("--compatible"));
		if (opt.containsKey("--ticks"))
			server.readTicks(opt.get("--ticks"));
		StringBuilder ready = new StringBuilder("QuoteServer ready:");
		InetAddress loopback = InetAddress.getLoopbackAddress();
		if (opt.containsKey("--port")) {
			ServerSocket plain = new ServerSocket(Integer.parseInt(opt.get("--port")), 50, loopback);
			server.accept(plain);
			ready.append(" port ").append(plain.getLocalPort());
		}
		if (opt.containsKey("--tls-port")) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(KEY_STORE)) {
				ks.load(in, KEY_STORE_PASSWORD);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, KEY_STORE_PASSWORD);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			ServerSocket tls = ssl.getServerSocketFactory().createServerSocket(Integer.parseInt(opt.get("--tls-port")),
					50, loopback);
			server.accept(tls);
			ready.append(" tls-port ").append(tls.getLocalPort());
		}
		System.out.println(ready);
		System.out.flush();
	}

	void readTicks(String file) throws Exception {
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String[] f = line.trim().split("\\s+");
				if (f.length == 6 && !line.startsWith("#"))
					ticks.add(new Tick(f[0], f[1], f[2], f[3], f[4], new BigDecimal(f[5])));
			}
		}
	}

	void accept(final ServerSocket listener) {
		Thread t = new Thread(() -> {
			while (true) {
				try {
					final Socket s = listener.accept();
					new Thread(() -> serve(s), "connection " + s.getPort()).start();
				} catch (Exception e) {
					return;
				}
			}
		}, "accept " + listener.getLocalPort());
		t.start();
	}

	void serve(Socket s) {
		Map<String, View> views = new HashMap<String, View>();
		boolean[] loggedIn = { false };
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n = in.read(buf); n > 0; n = in.read(buf)) {
				pending.write(buf, 0, n);
				// in compatible mode one packet gets one marker, so a batch written in pieces is
				// gathered until the line goes quiet
				while (compatible && waitForMore(in)) {
					n = in.read(buf);
					if (n <= 0)
						break;
					pending.write(buf, 0, n);
				}
				String text = pending.toString("ISO-8859-1");
				int end = text.lastIndexOf('\r');
				if (end < 0)
					continue;
				pending.reset();
				pending.write(text.substring(end + 1).getBytes("ISO-8859-1"));
				ByteArrayOutputStream answers = new ByteArrayOutputStream();
				boolean marked = false;
				for (String request : text.substring(0, end).split("\r", -1)) {
					String[] f = request.split("\t", -1);
					if (compatible && !marked && !f[0].equals("Login") && !f[0].equals("p")) {
						out.write("w\r\n".getBytes());
						out.flush();
						marked = true;
					}
					byte[] answer = answer(f, views, loggedIn);
					if (answer == null) {
						out.write(answers.toByteArray());
						out.write("denied\r\n".getBytes());
						out.flush();
						return;
					}
					answers.write(answer);
					answers.write("\r\n".getBytes());
				}
				out.write(answers.toByteArray());
				out.flush();
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			if (loggedIn[0])
				synchronized (this) {
					sessionOpen = false;
				}
		}
	}

	static boolean waitForMore(InputStream in) throws Exception {
		for (int i = 0; i < 5; i++) {
			if (in.available() > 0)
				return true;
			Thread.sleep(10);
		}
		return false;
	}

	/** the answer to one request, without its line end; null to refuse the login and close */
	synchronized byte[] answer(String[] f, Map<String, View> views, boolean[] loggedIn) throws Exception {
		String op = f[0];
		if (op.equals("Login")) {
			if (f.length < 3 || !f[1].equals(user) || !f[2].equals(password))
				return null;
			if (sessionOpen && !loggedIn[0])
				return "false\talready connected".getBytes();
			sessionOpen = true;
			loggedIn[0] = true;
			return user.getBytes();
		}
		if (!loggedIn[0])
			return "false\tnot logged in".getBytes();
		switch (op) {
		case "p":
			return "false".getBytes();
		case "ChangeCurrentPassword":
			if (f.length < 3 || !f[1].equals(password))
				return "false\twrong password".getBytes();
			password = f[2];
			passwordChanged = new Date();
			return "true".getBytes();
		case "GetLastPassChangeTime":
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss");
			sdf.setTimeZone(new SimpleTimeZone(4 * 60 * 60 * 1000, "MSK"));
			return sdf.format(passwordChanged).getBytes();
		case "GetSheetNames":
			return names(null, 0);
		case "GetNotesNames":
			return names(arg(f, 1), 1);
		case "GetFieldNames":
			return names(arg(f, 1), 2);
		case "GetHistCandle":
		case "GetLastCandle": {
			List<String> lines = candles(arg(f, 1), arg(f, 2), arg(f, 3), arg(f, 4));
			if (lines.isEmpty())
				return "false".getBytes();
			if (op.equals("GetHistCandle"))
				return encodeColumns(lines);
			List<Tick> series = series(arg(f, 1), arg(f, 2), arg(f, 3));
			return (lines.get(lines.size() - 1) + "," + series.get(series.size() - 1).time).getBytes();
		}
		case "Open": {
			View view = new View(arg(f, 2), arg(f, 3).split(","));
			views.put(arg(f, 1), view);
			return rows(view, false);
		}
		case "G": {
			View view = views.get(arg(f, 1));
			if (view == null)
				return "1,alias is null".getBytes();
			return rows(view, true);
		}
		case "Add":
			if (f.length != 6)
				return "false\twrong arguments".getBytes();
			try {
				Date now = new Date();
				ticks.add(new Tick(f[1], f[2], f[3], new SimpleDateFormat("yyyyMMdd").format(now),
						new SimpleDateFormat("HHmmss").format(now), new BigDecimal(f[4])));
			} catch (NumberFormatException e) {
				return "false\twrong arguments".getBytes();
			}
			return "true".getBytes();
		default:
			return "1,command not supported".getBytes();
		}
	}

	static String arg(String[] f, int i) {
		return i < f.length ? f[i] : "";
	}

	/** distinct sheet (what 0), note (1) or field (2) names in 15-byte records */
	byte[] names(String sheet, int what) {
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (Tick t : ticks)
			if (sheet == null || t.sheet.equals(sheet))
				names.add(what == 0 ? t.sheet : what == 1 ? t.note : t.field);
		StringBuilder sb = new StringBuilder();
		for (String name : names)
			sb.append(String.format("%-15.15s", name));
		return sb.toString().getBytes();
	}

	List<Tick> series(String sheet, String note, String field) {
		List<Tick> ret = new ArrayList<Tick>();
		for (Tick t : ticks)
			if (t.sheet.equals(sheet) && t.note.equals(note) && t.field.equals(field))
				ret.add(t);
		ret.sort((a, b) -> (a.date + a.time).compareTo(b.date + b.time));
		return ret;
	}

	/** candles of PERIOD minutes, YYYYMMDD,HHMMSS,OPEN,HIGH,LOW,CLOSE,COUNT, all of one width */
	List<String> candles(String sheet, String note, String field, String period) {
		List<String> lines = new ArrayList<String>();
		int minutes;
		try {
			minutes = Integer.parseInt(period);
		} catch (NumberFormatException e) {
			return lines;
		}
		if (minutes <= 0)
			return lines;
		TreeMap<String, List<BigDecimal>> buckets = new TreeMap<String, List<BigDecimal>>();
		int scale = 0;
		for (Tick t : series(sheet, note, field)) {
			int start = (Integer.parseInt(t.time.substring(0, 2)) * 60 + Integer.parseInt(t.time.substring(2, 4)))
					/ minutes * minutes;
			String key = t.date + "," + String.format("%02d%02d00", start / 60, start % 60);
			buckets.computeIfAbsent(key, k -> new ArrayList<BigDecimal>()).add(t.value);
			scale = Math.max(scale, Math.max(0, t.value.scale()));
		}
		List<String[]> rows = new ArrayList<String[]>();
		int[] width = new int[5];
		for (Map.Entry<String, List<BigDecimal>> e : buckets.entrySet()) {
			List<BigDecimal> v = e.getValue();
			BigDecimal high = v.get(0), low = v.get(0);
			for (BigDecimal x : v) {
				high = high.max(x);
				low = low.min(x);
			}
			String[] row = { v.get(0).setScale(scale).toPlainString(), high.setScale(scale).toPlainString(),
					low.setScale(scale).toPlainString(), v.get(v.size() - 1).setScale(scale).toPlainString(),
					String.valueOf(v.size()), e.getKey() };
			for (int i = 0; i < 5; i++)
				width[i] = Math.max(width[i], row[i].length());
			rows.add(row);
		}
		for (String[] row : rows) {
			StringBuilder sb = new StringBuilder(row[5]);
			for (int i = 0; i < 5; i++)
				sb.append(',').append("0".repeat(width[i] - row[i].length())).append(row[i]);
			lines.add(sb.toString());
		}
		return lines;
	}

	/**
	 * The column encoding of the candle lines: the line width, then for each character position
	 * one code per line ('0'-'9' as 0-9, '(' to '/' as 10-17, ':' as 18) and 26 to end it.
	 */
	static byte[] encodeColumns(List<String> lines) {
		int width = lines.get(0).length();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(width);
		for (int p = 0; p < width; p++) {
			for (String line : lines) {
				char c = line.charAt(p);
				out.write(c >= '0' && c <= '9' ? c - '0' : c == ':' ? 18 : c - 30);
			}
			out.write(26);
		}
		return out.toByteArray();
	}

	/** NOTE,v1,v2,..., of the view's notes (only those with ticks since its last answer when changed) */
	byte[] rows(View view, boolean changedOnly) {
		LinkedHashMap<String, Map<String, String>> notes = new LinkedHashMap<String, Map<String, String>>();
		LinkedHashSet<String> changed = new LinkedHashSet<String>();
		for (int i = 0; i < ticks.size(); i++) {
			Tick t = ticks.get(i);
			if (!t.sheet.equals(view.sheet))
				continue;
			notes.computeIfAbsent(t.note, k -> new HashMap<String, String>()).put(t.field, t.value.toPlainString());
			if (i >= view.seen)
				changed.add(t.note);
		}
		view.seen = ticks.size();
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Map<String, String>> e : notes.entrySet()) {
			if (changedOnly && !changed.contains(e.getKey()))
				continue;
			if (sb.length() > 0)
				sb.append('|');
			sb.append(e.getKey()).append(',');
			for (String field : view.fields)
				sb.append(e.getValue().getOrDefault(field, "none")).append(',');
		}
		return sb.toString().getBytes();
	}
}
