/*
 * Stand-in for the GitHub server, for tests and manual runs: a small HTTP server holding one
 * repository in memory (seeded from standin/github/seed.properties), answering the REST requests
 * egit-github makes to a host other than github.com (/api/v3/...: issues get/list/create/edit,
 * milestones, labels) in the JSON it parses, and a start page at the repository URL.
 */
package standin.github;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.egit.github.core.Issue;
import org.eclipse.egit.github.core.Label;
import org.eclipse.egit.github.core.Milestone;
import org.eclipse.egit.github.core.User;
import org.eclipse.egit.github.core.client.GsonUtils;

public final class GitHubStandIn {

	private static final String API = "/api/v3";

	private final HttpServer server;
	private final String repository;
	private final Map<String, String> passwords = new LinkedHashMap<>();
	private final List<String> assignable = new ArrayList<>();
	private final Map<String, Label> labels = new LinkedHashMap<>();
	private final Map<Integer, Milestone> milestones = new LinkedHashMap<>();
	private final Map<Integer, Issue> issues = new TreeMap<>();

	private GitHubStandIn(HttpServer server) throws IOException {
		this.server = server;
		Properties seed = new Properties();
		try (InputStream in = GitHubStandIn.class.getResourceAsStream("/standin/github/seed.properties")) {
			seed.load(in);
		}
		repository = seed.getProperty("repository");
		for (String user : seed.getProperty("users").split(",")) {
			String[] pair = user.split(":", 2);
			passwords.put(pair[0].trim(), pair[1].trim());
		}
		for (String user : seed.getProperty("assignable").split(",")) {
			assignable.add(user.trim());
		}
		for (String name : seed.getProperty("labels").split(",")) {
			// Every label gets the same fixed color here, whereas GitHub stores a color chosen for
			// each label.
			labels.put(name.trim(), new Label().setName(name.trim()).setColor("ededed"));
		}
		for (String milestone : seed.getProperty("milestones").split(",")) {
			String[] pair = milestone.split(":", 2);
			int number = milestones.size() + 1;
			milestones.put(number, new Milestone().setNumber(number).setTitle(pair[0].trim()).setState(pair[1].trim()));
		}
		server.createContext("/", this::handle);
	}

	public static GitHubStandIn start(int port) throws IOException {
		GitHubStandIn standIn = new GitHubStandIn(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
		standIn.server.start();
		return standIn;
	}

	/**
	 * @return the repository URL, as given to the service constructor
	 */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + repository;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			if (!path.startsWith(API + "/")) {
				if (path.startsWith("/" + repository)) {
					send(exchange, 200, "text/html", "<html><head><title>" + repository
							+ " · GitHub</title></head><body><h1>" + repository + " on GitHub</h1></body></html>");
				} else {
					error(exchange, 404, "Not Found");
				}
				return;
			}
			String user = authenticate(exchange);
			if ("".equals(user)) {
				error(exchange, 401, "Bad credentials");
				return;
			}
			String prefix = API + "/repos/" + repository;
			String rest = path.startsWith(prefix) ? path.substring(prefix.length()) : null;
			if (rest == null) {
				error(exchange, 404, "Not Found");
			} else if ("GET".equals(method) && rest.equals("/labels")) {
				json(exchange, 200, new ArrayList<>(labels.values()));
			} else if ("GET".equals(method) && rest.equals("/milestones")) {
				String state = query(exchange.getRequestURI(), "state", "open");
				List<Milestone> result = new ArrayList<>();
				// This list and the issue list below return every match in one response and ignore
				// page and per_page, whereas GitHub pages list results at 30 entries per page by
				// default.
				for (Milestone milestone : milestones.values()) {
					if ("all".equals(state) || state.equals(milestone.getState())) {
						result.add(milestone);
					}
				}
				json(exchange, 200, result);
			} else if ("GET".equals(method) && rest.equals("/issues")) {
				String state = query(exchange.getRequestURI(), "state", "open");
				List<Issue> result = new ArrayList<>();
				for (Issue issue : issues.values()) {
					if ("all".equals(state) || state.equals(issue.getState())) {
						result.add(issue);
					}
				}
				json(exchange, 200, result);
			} else if (rest.matches("/issues/\\d+") && issues.containsKey(Integer.valueOf(rest.substring(8)))) {
				Issue issue = issues.get(Integer.valueOf(rest.substring(8)));
				if ("GET".equals(method)) {
					json(exchange, 200, issue);
				} else if (user == null) {
					error(exchange, 401, "Requires authentication");
				} else if (apply(exchange, issue, body(exchange), false)) {
					json(exchange, 200, issue);
				}
			} else if ("POST".equals(method) && rest.equals("/issues")) {
				if (user == null) {
					error(exchange, 401, "Requires authentication");
					return;
				}
				// The id is set equal to the issue number here; on GitHub the id is a global
				// identifier unrelated to the per-repository number, and issues share their
				// numbers with pull requests.
				int number = issues.size() + 1;
				Issue issue = new Issue().setNumber(number).setId(number).setState("open")
						.setUser(new User().setLogin(user)).setCreatedAt(new Date())
						.setLabels(new ArrayList<>()).setHtmlUrl(url() + "/issues/" + number)
						.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + prefix + "/issues/" + number);
				JsonObject body = body(exchange);
				if (!body.has("title") || body.get("title").getAsString().isEmpty()) {
					invalid(exchange, "missing_field", "title");
				} else if (apply(exchange, issue, body, true)) {
					issues.put(number, issue);
					json(exchange, 201, issue);
				}
			} else {
				error(exchange, 404, "Not Found");
			}
		} catch (RuntimeException e) {
			// Any runtime failure in the handler is reported as this 400, such as a milestone
			// value that is not a number. GitHub gives this message for request bodies it cannot
			// parse.
			error(exchange, 400, "Problems parsing JSON");
		}
	}

	/**
	 * @return the user the Basic credentials name, null without credentials, "" for wrong ones
	 */
	private String authenticate(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null) {
			return null;
		}
		if (header.startsWith("Basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			if (pair.length == 2 && pair[1].equals(passwords.get(pair[0]))) {
				return pair[0];
			}
		}
		return "";
	}

	/**
	 * Applies the posted fields to the issue, all or none: answers 422 for an unknown assignee,
	 * milestone, label or state.
	 */
	private boolean apply(HttpExchange exchange, Issue issue, JsonObject body, boolean isNew) throws IOException {
		String assignee = string(body, "assignee");
		if (assignee != null && !assignee.isEmpty() && !assignable.contains(assignee)) {
			return invalid(exchange, "invalid", "assignee");
		}
		String milestone = string(body, "milestone");
		if (milestone != null && !milestone.isEmpty()
				&& !milestones.containsKey((int) Double.parseDouble(milestone))) {
			return invalid(exchange, "invalid", "milestone");
		}
		List<Label> newLabels = new ArrayList<>();
		if (body.has("labels")) {
			for (JsonElement name : body.getAsJsonArray("labels")) {
				if (!labels.containsKey(name.getAsString())) {
					return invalid(exchange, "invalid", "labels");
				}
				newLabels.add(labels.get(name.getAsString()));
			}
		}
		String state = string(body, "state");
		if (state != null && !state.equals("open") && !state.equals("closed")) {
			return invalid(exchange, "invalid", "state");
		}
		if (body.has("title")) {
			issue.setTitle(string(body, "title"));
		}
		if (body.has("body")) {
			issue.setBody(string(body, "body"));
		}
		if (assignee != null) {
			issue.setAssignee(assignee.isEmpty() ? null : new User().setLogin(assignee));
		}
		if (milestone != null) {
			issue.setMilestone(milestone.isEmpty() ? null : milestones.get((int) Double.parseDouble(milestone)));
		}
		if (body.has("labels")) {
			issue.setLabels(newLabels);
		}
		if (state != null && !state.equals(issue.getState())) {
			issue.setState(state);
			issue.setClosedAt("closed".equals(state) ? new Date() : null);
		}
		issue.setUpdatedAt(new Date());
		return true;
	}

	private static String string(JsonObject body, String name) {
		JsonElement element = body.get(name);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	private static JsonObject body(HttpExchange exchange) throws IOException {
		try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
			JsonElement element = new JsonParser().parse(reader);
			return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
		}
	}

	private static String query(URI uri, String name, String fallback) {
		if (uri.getQuery() != null) {
			for (String pair : uri.getQuery().split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return fallback;
	}

	private static boolean invalid(HttpExchange exchange, String code, String field) throws IOException {
		send(exchange, 422, "application/json", "{\"message\":\"Validation Failed\",\"errors\":[{\"resource\":\"Issue\","
				+ "\"code\":\"" + code + "\",\"field\":\"" + field + "\"}]}");
		return false;
	}

	private static void error(HttpExchange exchange, int status, String message) throws IOException {
		send(exchange, status, "application/json", "{\"message\":\"" + message + "\"}");
	}

	private static void json(HttpExchange exchange, int status, Object value) throws IOException {
		send(exchange, status, "application/json", GsonUtils.toJson(value, false));
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
