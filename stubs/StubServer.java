/*
 * Stand-in for the two outside servers the app talks to, which can't be had here:
 * the company's central admin server (/centraladmin/...) and the SMS gateway
 * (/SmsStatuswithId.aspx, reached through stubs/hosts). See shared protocol notes in the README.
 * Run from the project root: java stubs/StubServer.java [port]   (port 80 by default)
 * It loads companies, users, categories and groups from stubs/data.txt, keeps what the app adds
 * in memory, appends every SMS it accepts to stubs/outbox.txt and every request to stubs/requests.log.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

	static final String OUTBOX = "stubs/outbox.txt", REQUESTS = "stubs/requests.log";

	static class Company {
		String id, key, senderId;
		int credit;
		List<String[]> categories = new ArrayList<>(); // id, name, url, active
		List<String[]> groups = new ArrayList<>(); // id, name
		List<Record> records = new ArrayList<>();
	}

	static class Entry {
		String[] category;
		int totalRead;
		String dateRead = "", checkedWebsite = "No";
	}

	static class Record {
		int id;
		Map<String, String> form;
		String link, dateSent, nextCall;
		int totalCalls;
		List<Entry> entries = new ArrayList<>();

		String lastRead() {
			String last = "";
			for (Entry e : entries) {
				if (e.dateRead.compareTo(last) > 0) {
					last = e.dateRead;
				}
			}
			return last;
		}
	}

	static Map<String, Company> companies = new HashMap<>();
	static List<String[]> users = new ArrayList<>(); // company, name, password, phone, dear, desc1, desc2
	static int nextRecordId = 1, nextMessageId = 1;

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/data.txt"))) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|");
			if (f[0].equals("company")) {
				Company c = new Company();
				c.id = f[1];
				c.key = f[2];
				c.senderId = f[3];
				c.credit = Integer.parseInt(f[4]);
				companies.put(c.id, c);
			} else if (f[0].equals("user")) {
				users.add(new String[] { f[1], f[2], f[3], f[4], f[5], f[6], f[7] });
			} else if (f[0].equals("category")) {
				companies.get(f[1]).categories.add(new String[] { f[2], f[3], f[4], f[5] });
			} else if (f[0].equals("group")) {
				companies.get(f[1]).groups.add(new String[] { f[2], f[3] });
			}
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", StubServer::handle);
		server.start();
		System.out.println("Stand-ins listening on 127.0.0.1:" + port);
	}

	static synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
		form.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		try (Writer log = new FileWriter(REQUESTS, StandardCharsets.UTF_8, true)) {
			log.write(ex.getRequestMethod() + " " + path + " " + form + "\n");
		}
		String answer;
		if (path.equals("/SmsStatuswithId.aspx")) {
			answer = sendSms(form);
		} else if (path.equals("/centraladmin/loginapi/checklogin_by_user")) {
			answer = login(form);
		} else if (path.startsWith("/centraladmin/b/") || path.startsWith("/centraladmin/w/")) {
			answer = openLink(ex, path);
			if (answer == null) {
				return;
			}
		} else {
			Company c = null;
			for (Company each : companies.values()) {
				if (each.key.equals(form.get("accesskey"))) {
					c = each;
				}
			}
			answer = c == null ? "" : companyCall(c, path, form, ex.getRequestHeaders().getFirst("Host"));
		}
		reply(ex, 200, answer);
	}

	static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> parse(String query) {
		Map<String, String> map = new LinkedHashMap<>();
		if (query == null || query.isEmpty()) {
			return map;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String login(Map<String, String> form) {
		for (String[] u : users) {
			Company c = companies.get(u[0]);
			if (u[0].equals(form.get("companyid")) && u[1].equals(form.get("uname")) && u[2].equals(form.get("upassword"))) {
				return "{\"result\":\"success\",\"companyaccesskey\":" + json(c.key) + ",\"company_senderid\":" + json(c.senderId)
						+ ",\"loginphone\":" + json(u[3]) + ",\"setting_dear\":" + json(u[4]) + ",\"setting_desc1\":"
						+ json(u[5]) + ",\"setting_desc2\":" + json(u[6]) + "}";
			}
		}
		return "{\"result\":\"fail\"}";
	}

	static String sendSms(Map<String, String> form) throws IOException {
		String to = form.getOrDefault("to", "").replace(" ", "").replace("+", "");
		String msg = form.getOrDefault("msg", "");
		if (!to.matches("[0-9]{10,12}")) {
			return "Invalid Number";
		}
		if (msg.trim().isEmpty()) {
			return "Empty Message";
		}
		int id = nextMessageId++;
		try (Writer out = new FileWriter(OUTBOX, StandardCharsets.UTF_8, true)) {
			out.write("Message Id: " + id + "\nFrom: " + form.get("senderid") + "\nTo: " + to + "\n" + msg + "\n----\n");
		}
		return "1 SMS Sent. Message Id: " + id;
	}

	static Record findRecord(Company c, String id) {
		for (Record r : c.records) {
			if (String.valueOf(r.id).equals(id)) {
				return r;
			}
		}
		return null;
	}

	/** /centraladmin/b/<record>/<brochure> counts a read; /centraladmin/w/... marks the website checked. */
	static String openLink(HttpExchange ex, String path) throws IOException {
		String[] p = path.split("/");
		for (Company c : companies.values()) {
			Record r = p.length == 5 ? findRecord(c, p[3]) : null;
			if (r == null) {
				continue;
			}
			for (Entry e : r.entries) {
				if (e.category[0].equals(p[4])) {
					if (p[2].equals("b")) {
						e.totalRead++;
						e.dateRead = now();
						return "<html><body><h1>" + e.category[1] + "</h1><p>" + e.category[2]
								+ "</p><a href=\"/centraladmin/w/" + p[3] + "/" + p[4] + "\">Visit our website</a></body></html>";
					}
					e.checkedWebsite = "Yes";
					ex.getResponseHeaders().set("Location", e.category[2]);
					reply(ex, 302, "");
					return null;
				}
			}
		}
		reply(ex, 404, "Not found");
		return null;
	}

	static String companyCall(Company c, String path, Map<String, String> form, String host) {
		StringBuilder xml = new StringBuilder();
		if (path.endsWith("/get_xml_category")) {
			xml.append("<categories>");
			for (String[] cat : c.categories) {
				xml.append("<category><id>").append(cat[0]).append("</id><name>").append(cat[1]).append("</name><url>")
						.append(cat[2]).append("</url><active>").append(cat[3]).append("</active></category>");
			}
			return xml.append("</categories>").toString();
		} else if (path.endsWith("/get_all_addressboook_group")) {
			xml.append("<groups>");
			for (String[] g : c.groups) {
				xml.append("<group id=\"").append(g[0]).append("\">").append(g[1]).append("</group>");
			}
			return xml.append("</groups>").toString();
		} else if (path.endsWith("/add_contact/") || path.endsWith("/add_contact")) {
			Record r = new Record();
			r.id = nextRecordId++;
			r.form = form;
			r.dateSent = now();
			r.nextCall = form.getOrDefault("nextcall", "");
			r.link = "http://" + host + "/centraladmin/b/" + r.id + "/";
			xml.append("<urls>");
			for (String id : form.getOrDefault("categoryid", "").split(",")) {
				for (String[] cat : c.categories) {
					if (cat[0].equals(id.trim())) {
						Entry e = new Entry();
						e.category = cat;
						r.entries.add(e);
						xml.append("<url><brochurename>").append(cat[1]).append("</brochurename><link>").append(r.link)
								.append(cat[0]).append("</link></url>");
					}
				}
			}
			c.records.add(r);
			return xml.append("</urls>").toString();
		} else if (path.endsWith("/read_report_group_by_phone_v2")) {
			Map<String, List<Record>> byPhone = new LinkedHashMap<>();
			for (Record r : c.records) {
				byPhone.computeIfAbsent(r.form.getOrDefault("phone", ""), k -> new ArrayList<>()).add(r);
			}
			List<Record> latest = new ArrayList<>();
			Map<Record, Integer> counter = new HashMap<>();
			for (List<Record> list : byPhone.values()) {
				Record last = list.get(list.size() - 1);
				latest.add(last);
				counter.put(last, list.size());
			}
			boolean byRead = "read".equals(form.get("sortby"));
			Comparator<Record> order = Comparator.comparing((Record r) -> byRead ? r.lastRead() : r.dateSent)
					.thenComparingInt(r -> r.id);
			latest.sort("asc".equals(form.get("orderby")) ? order : order.reversed());
			return contacts(latest, counter);
		} else if (path.endsWith("/read_report_v2")) {
			List<Record> list = new ArrayList<>();
			for (Record r : c.records) {
				if (r.form.getOrDefault("phone", "").equals(form.get("phone"))) {
					list.add(0, r);
				}
			}
			Map<Record, Integer> counter = new HashMap<>();
			for (Record r : list) {
				counter.put(r, list.size());
			}
			return contacts(list, counter);
		} else if (path.endsWith("/sms_reduct_counter")) {
			int length = Integer.parseInt(form.getOrDefault("msglength", "0"));
			c.credit -= (length + 159) / 160;
			return "<credit>" + c.credit + "</credit>";
		} else if (path.endsWith("/update_call_counter")) {
			Record r = findRecord(c, form.get("recordid"));
			return r == null ? "" : "<totalcalls>" + (++r.totalCalls) + "</totalcalls>";
		} else if (path.endsWith("/update_next_call")) {
			Record r = findRecord(c, form.get("recordid"));
			if (r == null) {
				return "";
			}
			r.nextCall = form.getOrDefault("nextcall", "");
			return "<nextcall>" + r.nextCall + "</nextcall>";
		}
		return "";
	}

	static String contacts(List<Record> records, Map<Record, Integer> counter) {
		StringBuilder xml = new StringBuilder("<contacts>");
		for (Record r : records) {
			xml.append("<contact><recordid>").append(r.id).append("</recordid>");
			for (String[] field : new String[][] { { "name", "name" }, { "phone", "phone" }, { "email", "email" },
					{ "note", "note" }, { "senderid", "senderphone" }, { "senderemail", "senderemail" } }) {
				xml.append("<").append(field[0]).append(">").append(r.form.getOrDefault(field[1], "")).append("</")
						.append(field[0]).append(">");
			}
			xml.append("<nextcall>").append(r.nextCall).append("</nextcall><recordcounter>").append(counter.get(r))
					.append("</recordcounter><totalcalls>").append(r.totalCalls).append("</totalcalls>");
			for (Entry e : r.entries) {
				xml.append("<brochure><brochurename>").append(e.category[1]).append("</brochurename><url>").append(r.link)
						.append(e.category[0]).append("</url><datesent>").append(r.dateSent).append("</datesent><dateread>")
						.append(e.dateRead).append("</dateread><totalread>").append(e.totalRead)
						.append("</totalread><checkedwebsite>").append(e.checkedWebsite).append("</checkedwebsite></brochure>");
			}
			xml.append("</contact>");
		}
		return xml.append("</contacts>").toString();
	}
}
