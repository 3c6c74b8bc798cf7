/*
 * Stand-in for the Bugzilla server, for tests and manual runs: a small HTTP server holding its
 * data in memory (seeded from standin/bugzilla/seed.properties) that answers the requests the
 * Mylyn Bugzilla connector makes, in the forms its parsers read: the start page and the form
 * login (index.cgi), the configuration as RDF (config.cgi?ctype=rdf), bugs as XML
 * (show_bug.cgi with ctype=xml, one or several ids), the token page (enter_bug.cgi), new bugs
 * (post_bug.cgi) and changes (process_bug.cgi), answered with the HTML titles and error cells
 * Bugzilla uses.
 */
package standin.bugzilla;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BugzillaStandIn {

	private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

	private final HttpServer server;
	private final BugzillaData data;
	/** Login cookie value to user. */
	private final Map<String, BugzillaData.User> sessions = new ConcurrentHashMap<>();

	private BugzillaStandIn(HttpServer server, BugzillaData data) {
		this.server = server;
		this.data = data;
	}

	/** Starts the stand-in on 127.0.0.1 and the given port (0: any free port). */
	public static BugzillaStandIn start(int port) throws IOException {
		BugzillaData data;
		try (InputStream seed = BugzillaStandIn.class.getResourceAsStream("/standin/bugzilla/seed.properties")) {
			data = new BugzillaData(seed);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		BugzillaStandIn standIn = new BugzillaStandIn(server, data);
		server.createContext("/", standIn::handle);
		server.start();
		return standIn;
	}

	/** The repository URL to give the service. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, List<String>> form = form(exchange);
			String session = cookie(exchange, "Bugzilla_logincookie");
			BugzillaData.User user = sessions.get(session);
			if (path.equals("/") || path.equals("/index.cgi")) {
				index(exchange, form);
			} else if (path.equals("/relogin.cgi")) {
				// Only the server-side session is dropped; the answer sets no expired cookies.
				// Bugzilla's logout also clears Bugzilla_login and Bugzilla_logincookie in the
				// browser.
				sessions.remove(session);
				page(exchange, "Logged Out", "<p>Your login has been forgotten.</p>");
			} else if (path.equals("/config.cgi")) {
				// The answer is RDF whatever ctype the request carries. Bugzilla's config.cgi
				// gives JavaScript by default and RDF only for ctype=rdf.
				send(exchange, 200, "application/rdf+xml", config());
			} else if (path.equals("/show_bug.cgi") && "xml".equals(BugzillaData.first(form, "ctype"))) {
				send(exchange, 200, "text/xml", bugs(form.get("id"), user));
			} else if (path.equals("/show_bug.cgi")) {
				BugzillaData.Bug bug = data.bug(BugzillaData.first(form, "id"));
				// Only the number and summary are sent as HTML, where Bugzilla shows the full bug
				// form.
				page(exchange, "Bug " + bug.id + " &ndash; " + esc(bug.values.get("short_desc")),
						"<h1>Bug " + bug.id + " - " + esc(bug.values.get("short_desc")) + "</h1>");
			} else if (user == null && (path.equals("/enter_bug.cgi") || path.equals("/post_bug.cgi")
					|| path.equals("/process_bug.cgi"))) {
				page(exchange, "Log in to Bugzilla", loginForm());
			} else if (path.equals("/enter_bug.cgi")) {
				page(exchange, "Enter Bug: " + esc(BugzillaData.first(form, "product")),
						"<form name=\"Create\" method=\"post\" action=\"post_bug.cgi\">"
								+ "<input type=\"hidden\" name=\"token\" value=\"" + token(user) + "\"></form>");
			} else if (path.equals("/post_bug.cgi")) {
				BugzillaData.Bug bug = data.create(form, user);
				page(exchange, "Bug " + bug.id + " Submitted &ndash; " + esc(bug.values.get("short_desc")),
						"<dl><dt>Email sent to:</dt><dd><code>" + esc(bug.values.get("assigned_to"))
								+ "</code></dd></dl>");
			} else if (path.equals("/process_bug.cgi")) {
				BugzillaData.Bug bug = data.update(form, user);
				page(exchange, "Bug " + bug.id + " processed", "<p>Changes submitted for bug " + bug.id + "</p>");
			} else {
				page(exchange, 404, "Not Found", "<p>No such page.</p>");
			}
		} catch (BugzillaData.Rejected e) {
			error(exchange, e.title, e.getMessage());
		} catch (RuntimeException e) {
			error(exchange, "Internal Error", String.valueOf(e));
		}
	}

	/** The start page, and the form login that posts to index.cgi?GoAheadAndLogIn=1. */
	private void index(HttpExchange exchange, Map<String, List<String>> form) throws IOException {
		String login = BugzillaData.first(form, "Bugzilla_login");
		if (login == null) {
			page(exchange, "Bugzilla Main Page", "<h1>Welcome to Bugzilla</h1>" + loginForm());
			return;
		}
		BugzillaData.User user = data.checkLogin(login, BugzillaData.first(form, "Bugzilla_password"));
		if (user == null) {
			error(exchange, "Invalid Username Or Password", "The username or password you entered is not valid.");
			return;
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, user);
		// Bugzilla_login carries the user's 1-based position in the seed's user order. Bugzilla
		// puts the account's database id in this cookie.
		exchange.getResponseHeaders().add("Set-Cookie", "Bugzilla_login=" + (new ArrayList<>(data.users.values())
				.indexOf(user) + 1) + "; path=/; HttpOnly");
		exchange.getResponseHeaders().add("Set-Cookie", "Bugzilla_logincookie=" + session + "; path=/; HttpOnly");
		page(exchange, "Bugzilla Main Page", "<h1>Welcome to Bugzilla</h1><p>Logged in as " + esc(user.login)
				+ "</p>");
	}

	private static String loginForm() {
		return "<form name=\"login\" action=\"index.cgi?GoAheadAndLogIn=1\" method=\"POST\">"
				+ "<input name=\"Bugzilla_login\"><input type=\"password\" name=\"Bugzilla_password\">"
				+ "<input type=\"submit\" value=\"Log in\"></form>";
	}

	private static String token(BugzillaData.User user) {
		return Integer.toHexString(user.login.hashCode()) + "-" + Long.toHexString(System.currentTimeMillis());
	}

	/** config.cgi?ctype=rdf: the installation as Bugzilla describes it in RDF. */
	private String config() {
		String base = url() + "/";
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RDF xmlns=\"" + RDF_NS
				+ "\" xmlns:rdf=\"" + RDF_NS + "\" xmlns:bz=\"http://www.bugzilla.org/rdf#\">\n"
				+ "<bz:installation rdf:about=\"" + esc(base) + "\">\n<bz:install_version>" + esc(data.version)
				+ "</bz:install_version>\n");
		for (String list : new String[] { "status", "status_open", "status_closed", "resolution", "platform",
				"op_sys", "priority", "severity" }) {
			seq(out, list, data.lists.get(list));
		}
		for (BugzillaData.Field field : data.fields.values()) {
			if (!field.options.isEmpty()) {
				seq(out, field.name, field.options);
			}
		}
		out.append("<bz:keywords><Seq>");
		for (String keyword : data.lists.get("keywords")) {
			out.append("<li><bz:keyword rdf:about=\"").append(esc(base + "keyword.cgi?name=" + keyword))
					.append("\"><bz:name>").append(esc(keyword)).append("</bz:name></bz:keyword></li>");
		}
		out.append("</Seq></bz:keywords>\n<bz:products><Seq>");
		StringBuilder components = new StringBuilder();
		StringBuilder versions = new StringBuilder();
		StringBuilder milestones = new StringBuilder();
		for (BugzillaData.Product product : data.products.values()) {
			// allows_unconfirmed is a fixed 1 for every product here. Bugzilla reports each
			// product's own setting.
			out.append("<li><bz:product rdf:about=\"").append(esc(base + "product.cgi?name=" + product.name))
					.append("\"><bz:name>").append(esc(product.name))
					.append("</bz:name><bz:allows_unconfirmed>1</bz:allows_unconfirmed>");
			resources(out, components, base, product, "components", "component", product.components.keySet());
			resources(out, versions, base, product, "versions", "version", product.versions);
			resources(out, milestones, base, product, "target_milestones", "target_milestone", product.milestones);
			out.append("</bz:product></li>\n");
		}
		out.append("</Seq></bz:products>\n<bz:components><Seq>").append(components)
				.append("</Seq></bz:components>\n<bz:versions><Seq>").append(versions)
				.append("</Seq></bz:versions>\n<bz:target_milestones><Seq>").append(milestones)
				.append("</Seq></bz:target_milestones>\n<bz:fields><Seq>");
		for (BugzillaData.Field field : data.fields.values()) {
			out.append("<li><bz:field rdf:about=\"").append(esc(base + "field.cgi?name=" + field.name))
					.append("\"><bz:name>").append(field.name).append("</bz:name><bz:description>")
					.append(esc(field.description)).append("</bz:description><bz:type>").append(field.type)
					.append("</bz:type><bz:enter_bug>").append(field.enterBug ? 1 : 0)
					.append("</bz:enter_bug></bz:field></li>\n");
		}
		return out.append("</Seq></bz:fields>\n</bz:installation>\n</RDF>\n").toString();
	}

	private static void seq(StringBuilder out, String element, List<String> values) {
		out.append("<bz:").append(element).append("><Seq>");
		for (String value : values) {
			out.append("<li>").append(esc(value)).append("</li>");
		}
		out.append("</Seq></bz:").append(element).append(">\n");
	}

	/** The product's list of references, and the described items in the top-level list. */
	private static void resources(StringBuilder out, StringBuilder described, String base,
			BugzillaData.Product product, String list, String element, Iterable<String> names) {
		out.append("<bz:").append(list).append("><Seq>");
		for (String name : names) {
			String about = esc(base + element.replace("target_", "") + ".cgi?name=" + name.replace(" ", "%20")
					+ "&product=" + product.name.replace(" ", "%20"));
			out.append("<li resource=\"").append(about).append("\"/>");
			described.append("<li><bz:").append(element).append(" rdf:about=\"").append(about).append("\"><bz:name>")
					.append(esc(name)).append("</bz:name></bz:").append(element).append("></li>\n");
		}
		out.append("</Seq></bz:").append(list).append(">");
	}

	/** show_bug.cgi?ctype=xml: the bugs with the given ids, unknown ones marked NotFound. */
	private String bugs(List<String> ids, BugzillaData.User user) {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n"
				+ "<bugzilla version=\"" + data.version + "\" urlbase=\"" + esc(url() + "/") + "\""
				+ (user == null ? "" : " exporter=\"" + esc(user.login) + "\"") + ">\n");
		for (String id : ids == null ? List.<String> of() : ids) {
			BugzillaData.Bug bug;
			try {
				bug = data.bug(id);
			} catch (BugzillaData.Rejected e) {
				out.append("<bug error=\"").append(id.trim().matches("\\d+") ? "NotFound" : "InvalidBugId")
						.append("\"><bug_id>").append(esc(id)).append("</bug_id></bug>\n");
				continue;
			}
			out.append("<bug>\n");
			tag(out, "bug_id", Integer.toString(bug.id));
			tag(out, "creation_ts", bug.created);
			tag(out, "delta_ts", bug.changed);
			for (Map.Entry<String, String> value : bug.values.entrySet()) {
				if (!value.getKey().equals("assigned_to")) {
					tag(out, value.getKey(), value.getValue());
				}
			}
			for (String dependsOn : BugzillaData.sorted(bug.dependsOn)) {
				tag(out, "dependson", dependsOn);
			}
			for (String blocked : BugzillaData.sorted(data.blocked(bug.id))) {
				tag(out, "blocked", blocked);
			}
			// everconfirmed is always 1 here, while Bugzilla reports 0 for a bug that was never
			// confirmed.
			tag(out, "everconfirmed", "1");
			person(out, "reporter", bug.reporter);
			person(out, "assigned_to", bug.values.get("assigned_to"));
			for (Map.Entry<String, List<String>> custom : bug.custom.entrySet()) {
				for (String value : custom.getValue().isEmpty() ? List.of("") : custom.getValue()) {
					tag(out, custom.getKey(), value);
				}
			}
			if (user != null) {
				tag(out, "token", token(user));
			}
			for (BugzillaData.Comment comment : bug.comments) {
				// Every comment is marked public here. Bugzilla sets isprivate from each comment's
				// own flag.
				out.append("<long_desc isprivate=\"0\">");
				tag(out, "commentid", Integer.toString(comment.id));
				person(out, "who", comment.who);
				tag(out, "bug_when", comment.when);
				tag(out, "thetext", comment.text);
				out.append("</long_desc>\n");
			}
			out.append("</bug>\n");
		}
		return out.append("</bugzilla>\n").toString();
	}

	private static void tag(StringBuilder out, String name, String value) {
		out.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append(">\n");
	}

	private void person(StringBuilder out, String name, String login) {
		BugzillaData.User user = data.users.get(login);
		out.append('<').append(name).append(" name=\"").append(esc(user == null ? login : user.name)).append("\">")
				.append(esc(login)).append("</").append(name).append(">\n");
	}

	/** An error page as Bugzilla shows it: the title and the message in the error_msg cell. */
	private static void error(HttpExchange exchange, String title, String message) throws IOException {
		page(exchange, title, "<table><tr><td id=\"error_msg\" class=\"throw_error\">" + esc(message)
				+ "</td></tr></table>");
	}

	private static void page(HttpExchange exchange, String title, String body) throws IOException {
		page(exchange, 200, title, body);
	}

	private static void page(HttpExchange exchange, int code, String title, String body) throws IOException {
		send(exchange, code, "text/html; charset=UTF-8", "<!DOCTYPE html>\n<html><head><title>" + title
				+ "</title></head>\n<body><div id=\"bugzilla-body\">" + body + "</div></body></html>\n");
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type.contains("charset") ? type : type + "; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static String cookie(HttpExchange exchange, String name) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String part : header.split(";")) {
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(name)) {
					return pair[1];
				}
			}
		}
		return "";
	}

	/** The query and (for a POST) the form body, each name with all its values. */
	private static Map<String, List<String>> form(HttpExchange exchange) throws IOException {
		Map<String, List<String>> form = new LinkedHashMap<>();
		parse(form, exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod())) {
			parse(form, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void parse(Map<String, List<String>> form, String encoded) {
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] parts = pair.split("=", 2);
				form.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
						.add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
	}

	private static String esc(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
