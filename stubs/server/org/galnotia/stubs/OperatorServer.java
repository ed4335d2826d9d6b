// Stand-in for the operator's HTTP servers (members, cases, activation, callback, balance,
// meeting rooms). It serves on 127.0.0.1 the paths the app requests, on state loaded from
// operator.json beside this file and changed by the requests. The callback server that commands
// the phone network is only stood in for: c2c.jsp checks the caller and records the call; billing
// answers unpaid.
package org.galnotia.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class OperatorServer {
	public static final String PROPERTY = "hotline81.server";
	private static final String PRODUCT = "hinet81";
	private static final List<String> CASE_CATEGORIES = Arrays.asList("case", "tracking_case", "deal_case", "expired_case");
	private static OperatorServer shared;

	public static class Member {
		public String id, password, Cadd, Cid, Uid, Status, phone, idNumber, account, extra;
		public double balance;
		public boolean whitelisted;
		public Map<String, List<Map<String, String>>> cases = new HashMap<String, List<Map<String, String>>>();
		// changed by requests
		public String sim, device, fbPost, callplan, carrier, lat, lon, autoRecharge = "0";
		public boolean recording;
	}

	public static class Call {
		public String caller, callee;
		public long start, end;
		public int seconds;
		public double charge;
	}

	public static class Room {
		public String id, name, stime, etime;
		public int maxUser;
		public boolean ended;
		public List<Map<String, String>> members = new ArrayList<Map<String, String>>();
	}

	static class Data {
		List<String> inline;
		List<Member> members;
		List<Room> rooms;
		Map<String, String> pages;
	}

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();
	private Data data;
	public final List<Call> calls = new ArrayList<Call>();
	private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
	public final Map<String, Integer> smsSent = new HashMap<String, Integer>();
	private final Set<String> tokens = new HashSet<String>();

	public OperatorServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "operator-server");
			t.setDaemon(true);
			return t;
		}));
		reset();
	}

	/** One server for the JVM, started on first use; the app's server setting points at it. */
	public static synchronized OperatorServer shared() throws IOException {
		if (shared == null) {
			shared = new OperatorServer();
			shared.start();
			System.setProperty(PROPERTY, shared.url());
		}
		return shared;
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Loads operator.json afresh, forgetting every change. */
	public synchronized void reset() {
		data = gson.fromJson(new InputStreamReader(OperatorServer.class.getResourceAsStream("/operator.json"),
				StandardCharsets.UTF_8), Data.class);
		calls.clear();
		rooms.clear();
		smsSent.clear();
		tokens.clear();
		for (Room r : data.rooms)
			rooms.put(r.id, r);
	}

	public synchronized Member member(String phone) {
		for (Member m : data.members)
			if (m.phone.equals(phone))
				return m;
		return null;
	}

	public synchronized Room room(String id) {
		return rooms.get(id);
	}

	/** Billing is not rebuilt: only a test may make pay.aspx answer other than unpaid ("0"). */
	public synchronized void setAutoRecharge(String phone, String answer) {
		member(phone).autoRecharge = answer;
	}

	private Member memberBySim(String sim) {
		for (Member m : data.members)
			if (sim != null && sim.equals(m.sim))
				return m;
		return null;
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					q.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
			}
		}
		String path = ex.getRequestURI().getPath();
		String body;
		int status = 200;
		synchronized (this) {
			body = answer(path, q);
		}
		if (body == null) {
			status = 404;
			body = "not found: " + path;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type",
				(body.startsWith("<html") ? "text/html" : "text/plain") + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The member numbered t whose check m is the MD5 of t, the separator and its SIM e. */
	private Member checked(Map<String, String> q, String separator) {
		Member m = member(q.get("t"));
		String e = q.get("e");
		if (m == null || e == null || !md5(m.phone + separator + e).equals(q.get("m")))
			return null;
		return m;
	}

	private String answer(String path, Map<String, String> q) {
		if (path.startsWith("/cchouseweb/"))
			return house(path.substring("/cchouseweb/".length()), q);
		if (path.startsWith("/mmeetme/"))
			return meetme(path.substring("/mmeetme/".length()), q);
		Member m;
		switch (path) {
		case "/getinfo.jsp":
			m = checked(q, "#");
			if (m == null)
				return "ERROR: CHECK SUM";
			if (!m.whitelisted)
				return "ERROR: NOT IN WHITE LIST";
			return m.sim == null || m.sim.equals(q.get("e")) ? "OK" : "RESET";
		case "/getsippeer2.jsp":
			m = member(q.get("t"));
			if (m == null || !m.whitelisted || q.get("e") == null || (m.sim != null && !m.sim.equals(q.get("e"))))
				return "ERROR";
			m.sim = q.get("e");
			m.device = q.get("d");
			m.fbPost = q.get("fb");
			return m.account;
		case "/reset_White.jsp":
			m = checked(q, "#");
			String i = q.get("i");
			if (m == null || i == null || i.length() != 6 || !m.idNumber.endsWith(i))
				return "ERROR: ID NUMBER MISMATCH";
			m.sim = null;
			return "OK";
		case "/flag.jsp":
			m = checked(q, "#");
			if (m == null || !"set".equals(q.get("a")))
				return "ERROR";
			m.recording = "1".equals(q.get("n"));
			return "OK";
		case "/get_inp.jsp": {
			List<String> flags = new ArrayList<String>();
			for (String n : q.getOrDefault("u", "").split(","))
				flags.add(member(n) != null ? "Y" : "N");
			return String.join(",", flags);
		}
		case "/getsipbalance.jsp":
			m = memberBySim(q.get("e"));
			if (m == null || !md5(m.phone + "#" + m.sim).equals(q.get("m")))
				return "ERROR";
			return String.valueOf(m.balance);
		case "/whoiscaller.jsp":
			for (int k = calls.size() - 1; k >= 0; k--)
				if (calls.get(k).callee.equals(q.get("t")))
					return calls.get(k).caller;
			return "";
		case "/getlastcdr.jsp":
			m = checked(q, "#");
			if (m == null)
				return "ERROR";
			for (int k = calls.size() - 1; k >= 0; k--) {
				Call c = calls.get(k);
				if (c.caller.equals(m.phone))
					return time(c.start) + "," + time(c.end) + "," + c.seconds + "," + c.charge;
			}
			return "";
		case "/getextra.jsp":
			m = checked(q, "x");
			return m == null ? "ERROR" : m.extra;
		case "/setcallplan.jsp":
			m = member(q.get("t"));
			if (m == null || q.get("cp") == null)
				return "ERROR";
			m.callplan = q.get("cp");
			return "OK";
		case "/setcarrier.jsp":
			m = checked(q, "#");
			if (m == null)
				return "ERROR ACCOUNT";
			m.carrier = q.get("n") + "/" + q.get("c");
			return "OK";
		case "/sdial.jsp":
			m = member(q.get("t"));
			boolean ok = m != null && md5(q.get("p") + "#" + q.get("e") + "#" + m.phone + "#" + q.get("d")).equals(q.get("m"));
			return ok && m.balance > 0 ? "Y" : "N";
		case "/info/get01.jsp":
			return String.join(",", data.inline);
		case "/get_on.jsp":
			m = member(q.get("u"));
			return String.valueOf(m != null && m.sim != null);
		case "/token.jsp": {
			String token = Long.toHexString(random.nextLong());
			tokens.add(token);
			return token;
		}
		case "/Public/sms_post.ashx":
			return applyForm(q);
		case "/c2c.jsp":
			m = member(q.get("c"));
			if (m == null || m.sim == null)
				return "ERRORNC";
			if (!md5(PRODUCT + "#" + m.sim + "#" + m.phone + "#" + q.get("t")).equals(q.get("m")) || m.balance <= 0)
				return "ERROR";
			Call c = new Call();
			c.caller = m.phone;
			c.callee = q.get("t");
			// No call is actually placed, so each recorded call keeps start equal to end, with 0
			// seconds and 0 charge; getlastcdr.jsp and the cdr pages report it with those values.
			c.start = c.end = System.currentTimeMillis();
			calls.add(c);
			return "CALLING";
		case "/pay.aspx":
			m = member(q.get("t"));
			return m == null ? "ERROR" : m.autoRecharge;
		case "/recharge_hotline81":
		case "/recharge.jsp":
			return "ERROR: payment is not available";
		default:
			return page(path, q);
		}
	}

	private String applyForm(Map<String, String> q) {
		String phone = q.getOrDefault("phone", "");
		if (!phone.matches("[0-9]{6,15}"))
			return "ERROR: input data wrong";
		if (!PRODUCT.equals(q.get("pro")))
			return "ERROR: input product wrong";
		if (q.get("resend") != null && !md5(phone + "#" + q.get("e")).equals(q.get("resend")))
			return "ERROR: resend check wrong";
		int sent = smsSent.getOrDefault(phone, 0);
		if ((q.get("resend") == null && sent > 0) || sent >= 3)
			return "ERROR: not allow resend sms";
		smsSent.put(phone, sent + 1);
		return "OK";
	}

	private String house(String api, Map<String, String> q) {
		if (api.equals("login")) {
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			for (Member m : data.members) {
				if (m.id.equals(q.get("id")) && m.password.equals(q.get("pwd"))) {
					m.lat = q.get("lat");
					m.lon = q.get("lon");
					Map<String, String> user = new LinkedHashMap<String, String>();
					user.put("Cadd", m.Cadd);
					user.put("Status", m.Status);
					user.put("Cid", m.Cid);
					user.put("Uid", m.Uid);
					out.put("status", status(true, "OK"));
					out.put("user", user);
					return gson.toJson(out);
				}
			}
			out.putAll(status(false, "帳號或密碼錯誤"));
			out.put("status", status(false, "帳號或密碼錯誤"));
			return gson.toJson(out);
		}
		if (!CASE_CATEGORIES.contains(api))
			return null;
		for (Member m : data.members)
			if (m.Cadd.equals(q.get("cadd")) && m.Uid.equals(q.get("userid")))
				return gson.toJson(m.cases.getOrDefault(api, new ArrayList<Map<String, String>>()));
		return "[]";
	}

	private static Map<String, Object> status(boolean success, String description) {
		Map<String, Object> s = new LinkedHashMap<String, Object>();
		s.put("IsSuccess", success);
		s.put("Description", description);
		return s;
	}

	private String meetme(String api, Map<String, String> q) {
		switch (api) {
		case "conf_update.php": {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (Room r : rooms.values()) {
				if (r.ended)
					continue;
				Map<String, String> row = new LinkedHashMap<String, String>();
				row.put("id", r.id);
				row.put("name", r.name);
				row.put("stime", r.stime);
				row.put("etime", r.etime);
				row.put("person", String.valueOf(r.members.size()));
				list.add(row);
			}
			return gson.toJson(list);
		}
		case "conf_add.php": {
			String no = q.getOrDefault("roomNo", "");
			if (!no.matches("[0-9]+"))
				return "ERROR: the room number must be digits";
			if (rooms.containsKey(no) && !rooms.get(no).ended)
				return "ERROR: Your conference is not unique";
			try {
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				f.setLenient(false);
				Date start = f.parse(q.get("year") + "-" + q.get("month") + "-" + q.get("day") + " " + q.get("Hour") + ":"
						+ q.get("Min") + ":00");
				long length = (Integer.parseInt(q.get("ConfHour")) * 60L + Integer.parseInt(q.get("ConfMin"))) * 60000L;
				Room r = new Room();
				r.id = no;
				r.name = q.getOrDefault("confDesc", no);
				r.stime = f.format(start);
				r.etime = f.format(new Date(start.getTime() + length));
				r.maxUser = q.getOrDefault("maxUser", "").isEmpty() ? 0 : Integer.parseInt(q.get("maxUser"));
				rooms.put(no, r);
				return "OK";
			} catch (Exception e) {
				return "ERROR: wrong date or time";
			}
		}
		case "conf_control.php": {
			Room r = rooms.get(q.get("confno"));
			if (r == null || r.ended)
				return "ERROR: no such conference";
			if ("end".equals(q.get("action"))) {
				r.ended = true;
				return "Conference " + r.id + " ended";
			}
			return gson.toJson(r.members);
		}
		case "call_operator.php": {
			Room r = rooms.get(q.get("data"));
			if (r == null || r.ended || !"quickcall".equals(q.get("action")))
				return "ERROR: no such conference";
			int invited = 0;
			for (int i = 1; i <= 8; i++) {
				String n = q.getOrDefault("invite_num" + i, "");
				if (n.isEmpty() || (r.maxUser > 0 && r.members.size() >= r.maxUser))
					continue;
				Map<String, String> u = new LinkedHashMap<String, String>();
				u.put("id", String.valueOf(r.members.size() + 1));
				u.put("cid", n);
				u.put("duration", "0");
				u.put("mode", "calling");
				r.members.add(u);
				invited++;
			}
			return "Invited " + invited + " to conference " + r.id;
		}
		default:
			return null;
		}
	}

	/** The web pages the app opens in its WebView. */
	private String page(String path, Map<String, String> q) {
		if (path.startsWith("/paypal_hinet81/") || path.equals("/default.aspx") || path.equals("/set_did.aspx")) {
			Member m = member(q.getOrDefault("t", q.getOrDefault("cid", "")));
			return html("付款服務不在此提供 (billing stand-in)" + (m == null ? "" : "<br>" + m.phone + ": " + m.balance));
		}
		if (path.equals("/cdr/cdr.aspx") || path.equals("/cdr/didquery.aspx")) {
			String c = q.getOrDefault("c", "");
			boolean signed = false;
			for (String token : tokens)
				signed |= md5(token + c).equals(q.get("m"));
			if (!signed)
				return html("ERROR: not signed");
			StringBuilder rows = new StringBuilder();
			for (Call call : calls)
				if (call.caller.equals(c))
					rows.append(time(call.start)).append(" ").append(call.callee).append(" ").append(call.seconds).append("<br>");
			return html(rows.toString());
		}
		String text = data.pages.get(path);
		return text == null ? null : html(text);
	}

	private static String html(String body) {
		return "<html><body>" + body + "</body></html>";
	}

	private static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis)) + ".0";
	}
}
