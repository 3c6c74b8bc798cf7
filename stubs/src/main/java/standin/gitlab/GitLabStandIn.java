// Stand-in for the GitLab server, for tests and manual runs: a small HTTP server answering the
// GitLab REST API v4 requests that java-gitlab-api makes (project by path, members, milestones,
// issues get/create/edit, notes) from data held in memory, seeded from standin/gitlab/seed.json,
// authenticating by the PRIVATE-TOKEN header; any other path gets a GitLab start page.
package standin.gitlab;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GitLabStandIn {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
			.withZone(ZoneOffset.UTC);
	private static final String API = "/api/v4/";

	private final HttpServer server;
	private final Map<String, Map<String, Object>> tokens = new HashMap<>();
	private final Map<Object, Map<String, Object>> users = new HashMap<>();
	private final Map<String, Object> project = new LinkedHashMap<>();
	private final List<Map<String, Object>> members = new ArrayList<>();
	private final List<Map<String, Object>> milestones = new ArrayList<>();
	private final Map<Integer, Map<String, Object>> issues = new HashMap<>();
	private final Map<Integer, List<Map<String, Object>>> notes = new HashMap<>();
	/**
	 * Timestamps come from this clock, which tick() moves one minute ahead on each call, rather
	 * than from the real time as on GitLab, so they repeat exactly from run to run.
	 */
	private Instant clock = Instant.parse("2024-01-01T08:00:00Z");
	private int nextId = 100;

	private GitLabStandIn(HttpServer server) throws IOException {
		this.server = server;
		seed();
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				send(exchange, 500, Map.of("message", String.valueOf(e)));
			}
		});
	}

	/** Starts the stand-in on 127.0.0.1 at the given port (0: any free port). */
	public static GitLabStandIn start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		GitLabStandIn standIn = new GitLabStandIn(server);
		server.start();
		return standIn;
	}

	/** The project URL, as given to the service constructor. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + project.get("path_with_namespace");
	}

	public void stop() {
		server.stop(0);
	}

	@SuppressWarnings("unchecked")
	private void seed() throws IOException {
		Map<String, Object> seed;
		try (InputStream in = GitLabStandIn.class.getResourceAsStream("/standin/gitlab/seed.json")) {
			seed = JSON.readValue(in, Map.class);
		}
		for (Map<String, Object> user : (List<Map<String, Object>>) seed.get("users")) {
			Map<String, Object> json = new LinkedHashMap<>(user);
			json.remove("token");
			json.put("state", "active");
			tokens.put((String) user.get("token"), json);
			users.put(json.get("id"), json);
			users.put(json.get("username"), json);
		}
		Map<String, Object> p = (Map<String, Object>) seed.get("project");
		String path = p.get("namespace") + "/" + p.get("path");
		project.put("id", p.get("id"));
		project.put("name", p.get("name"));
		project.put("path", p.get("path"));
		project.put("path_with_namespace", path);
		project.put("name_with_namespace", p.get("namespace") + " / " + p.get("name"));
		for (String name : (List<String>) p.get("members")) {
			Map<String, Object> member = new LinkedHashMap<>(users.get(name));
			// Every member gets the same fixed access level here, while GitLab keeps each member's
			// own level.
			member.put("access_level", 30);
			members.add(member);
		}
		for (Map<String, Object> m : (List<Map<String, Object>>) p.get("milestones")) {
			Map<String, Object> milestone = new LinkedHashMap<>(m);
			milestone.put("iid", milestones.size() + 1);
			milestone.put("project_id", project.get("id"));
			milestone.put("state", "active");
			milestones.add(milestone);
		}
		for (Map<String, Object> i : (List<Map<String, Object>>) seed.get("issues")) {
			Map<String, Object> issue = create(users.get(i.get("author")), i);
			for (Map<String, Object> note : (List<Map<String, Object>>) i.get("notes")) {
				addNote(issue, users.get(note.get("author")), (String) note.get("body"));
			}
		}
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		// Any path outside the API gets this 200 start page, including paths that name nothing,
		// whereas GitLab answers unknown paths with 404.
		if (!path.startsWith(API)) {
			byte[] html = ("<!DOCTYPE html><html><head><title>" + project.get("name")
					+ " · GitLab</title></head><body>GitLab stand-in</body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, html.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(html);
			}
			return;
		}
		String token = exchange.getRequestHeaders().getFirst("PRIVATE-TOKEN");
		Map<String, Object> user = token == null ? null : tokens.get(token);
		if (user == null) {
			send(exchange, 401, Map.of("message", "401 Unauthorized"));
			return;
		}
		String[] p = path.substring(API.length()).split("/");
		String id = p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "";
		if (!p[0].equals("projects") || !(id.equals(project.get("path_with_namespace")) || id.equals(String.valueOf(project.get("id"))))) {
			send(exchange, 404, Map.of("message", "404 Project Not Found"));
			return;
		}
		String method = exchange.getRequestMethod();
		String route = method + " " + String.join("/", Arrays.copyOfRange(p, 2, p.length)).replaceAll("^issues/\\d+", "issues/N");
		Map<String, Object> issue = p.length > 3 && p[3].matches("\\d+") ? issues.get(Integer.valueOf(p[3])) : null;
		if (route.startsWith(method + " issues/N") && issue == null) {
			send(exchange, 404, Map.of("message", "404 Issue Not Found"));
			return;
		}
		switch (route) {
		case "GET ":
			send(exchange, 200, project);
			break;
		case "GET members":
			// Members, milestones and notes come back whole in one response and paging parameters
			// are ignored, whereas GitLab pages lists at 20 entries per page by default.
			send(exchange, 200, members);
			break;
		case "GET milestones":
			send(exchange, 200, milestones);
			break;
		case "POST issues":
			Map<String, Object> fields = body(exchange);
			if (fields.get("title") == null) {
				send(exchange, 400, Map.of("message", "title is missing"));
			} else {
				send(exchange, 201, create(user, edit(new LinkedHashMap<>(), fields)));
			}
			break;
		case "GET issues/N":
			send(exchange, 200, issue);
			break;
		case "PUT issues/N":
			edit(issue, body(exchange)).put("updated_at", tick());
			send(exchange, 200, issue);
			break;
		case "GET issues/N/notes":
			// newest first, as GitLab lists them by default
			List<Map<String, Object>> list = new ArrayList<>(notes.get(issue.get("iid")));
			Collections.reverse(list);
			send(exchange, 200, list);
			break;
		// Routes not listed above get 404 here, including posting a note to an issue, which GitLab
		// accepts.
		default:
			send(exchange, 404, Map.of("message", "404 Not Found"));
		}
	}

	private Map<String, Object> create(Map<String, Object> author, Map<String, Object> fields) {
		int iid = issues.size() + 1;
		Map<String, Object> issue = new LinkedHashMap<>();
		issue.put("id", nextId++);
		issue.put("iid", iid);
		issue.put("project_id", project.get("id"));
		issue.put("title", fields.get("title"));
		issue.put("description", fields.get("description"));
		issue.put("state", fields.getOrDefault("state", "opened"));
		issue.put("labels", fields.getOrDefault("labels", List.of()));
		issue.put("milestone", fields.get("milestone") instanceof String ? find(milestones, "title", fields.get("milestone")) : fields.get("milestone"));
		Object assignee = fields.get("assignee") instanceof String ? users.get(fields.get("assignee")) : fields.get("assignee");
		issue.put("assignee", assignee);
		issue.put("assignees", assignee == null ? List.of() : List.of(assignee));
		issue.put("author", author);
		issue.put("created_at", tick());
		issue.put("updated_at", issue.get("created_at"));
		issues.put(iid, issue);
		notes.put(iid, new ArrayList<>());
		return issue;
	}

	/** Applies the request parameters GitLab takes for an issue create or edit. */
	private Map<String, Object> edit(Map<String, Object> issue, Map<String, Object> fields) {
		for (String key : List.of("title", "description")) {
			if (fields.containsKey(key)) {
				issue.put(key, fields.get(key));
			}
		}
		if (fields.get("labels") != null) {
			List<String> labels = new ArrayList<>();
			for (String label : fields.get("labels").toString().split(",")) {
				if (!label.trim().isEmpty()) {
					labels.add(label.trim());
				}
			}
			issue.put("labels", labels);
		}
		if (fields.containsKey("milestone_id")) {
			issue.put("milestone", find(milestones, "id", fields.get("milestone_id")));
		}
		if (fields.containsKey("assignee_id")) {
			Map<String, Object> assignee = find(members, "id", fields.get("assignee_id"));
			issue.put("assignee", assignee);
			issue.put("assignees", assignee == null ? List.of() : List.of(assignee));
		}
		if ("close".equals(fields.get("state_event"))) {
			// Closing changes only the state here; GitLab also records closed_at on the issue,
			// which this stub never sets.
			issue.put("state", "closed");
		} else if ("reopen".equals(fields.get("state_event"))) {
			issue.put("state", "opened");
		}
		return issue;
	}

	private void addNote(Map<String, Object> issue, Map<String, Object> author, String body) {
		Map<String, Object> note = new LinkedHashMap<>();
		note.put("id", nextId++);
		note.put("body", body);
		note.put("author", author);
		note.put("created_at", tick());
		note.put("system", false);
		notes.get(issue.get("iid")).add(note);
	}

	private static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
		for (Map<String, Object> entry : list) {
			if (String.valueOf(entry.get(key)).equals(String.valueOf(value))) {
				return entry;
			}
		}
		return null;
	}

	private String tick() {
		clock = clock.plusSeconds(60);
		return TIME.format(clock);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> body(HttpExchange exchange) throws IOException {
		byte[] bytes = exchange.getRequestBody().readAllBytes();
		return bytes.length == 0 ? new HashMap<>() : JSON.readValue(bytes, Map.class);
	}

	private static void send(HttpExchange exchange, int status, Object json) throws IOException {
		byte[] bytes = JSON.writeValueAsBytes(json);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
