/*
 * Stand-in for the Jira server, for tests and manual runs: a small HTTP server holding its data in memory, seeded
 * from standin/jira/seed.json (users with passwords and visible projects, projects with components, versions and
 * issue types, priorities, statuses, resolutions, custom fields). It serves a start page and answers the plain
 * JSON calls of the Mylyn Jira connector stand-in under /rest/connector/ (basic authentication, 401 otherwise).
 */
package standin.jira;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public final class JiraStandIn {

	private static final String API = "/rest/connector/";

	private final HttpServer server;

	private final JSONObject seed;

	/** Issues by id. */
	private final Map<String, JSONObject> issues = new LinkedHashMap<>();

	private int nextId = 10000;

	private JiraStandIn(int port) throws IOException, JSONException {
		try (InputStream in = JiraStandIn.class.getResourceAsStream("/standin/jira/seed.json")) {
			seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		for (final String list : new String[] { "priorities", "statuses", "resolutions" }) {
			seed.put(list, named(seed.getJSONArray(list), false));
		}
		final JSONArray projects = seed.getJSONArray("projects");
		for (int i = 0; i < projects.length(); i++) {
			final JSONObject project = projects.getJSONObject(i).put("id", String.valueOf(nextId++)).put("count", 0);
			project.put("components", named(project.getJSONArray("components"), false));
			project.put("versions", named(project.getJSONArray("versions"), false));
			final JSONArray types = named(project.getJSONArray("issueTypes"), false);
			final JSONArray subTaskTypes = named(project.getJSONArray("subTaskTypes"), true);
			for (int j = 0; j < subTaskTypes.length(); j++) {
				types.put(subTaskTypes.get(j));
			}
			project.put("issueTypes", types).remove("subTaskTypes");
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::startPage);
		server.createContext(API, this::api);
		server.start();
	}

	/** Starts the stand-in on the given port of the loopback address (0 for any free port). */
	public static JiraStandIn start(int port) throws IOException {
		try {
			return new JiraStandIn(port);
		} catch (final JSONException e) {
			throw new IOException("Bad seed file", e);
		}
	}

	/** The URL to give the service. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private JSONArray named(JSONArray names, boolean subTask) throws JSONException {
		final JSONArray result = new JSONArray();
		for (int i = 0; i < names.length(); i++) {
			final JSONObject object = new JSONObject().put("id", String.valueOf(nextId++)).put("name",
					names.getString(i));
			result.put(subTask ? object.put("subTask", true) : object);
		}
		return result;
	}

	private void startPage(HttpExchange exchange) throws IOException {
		final boolean home = "/".equals(exchange.getRequestURI().getPath());
		send(exchange, home ? 200 : 404, "text/html",
				home ? "<html><head><title>System Dashboard - Jira</title></head><body>Jira stand-in</body></html>"
						: "Not found");
	}

	private synchronized void api(HttpExchange exchange) throws IOException {
		try {
			final String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
			if (user == null) {
				send(exchange, 401, "text/plain", "Login failed: wrong user name or password");
				return;
			}
			final String[] path = exchange.getRequestURI().getPath().substring(API.length()).split("/", 2);
			final String method = exchange.getRequestMethod();
			final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			final Object result;
			if ("serverInfo".equals(path[0])) {
				result = new JSONObject().put("version", "9.0.0-standin").put("serverTitle", "Jira stand-in");
			} else if ("metadata".equals(path[0])) {
				result = metadata(user);
			} else if ("project".equals(path[0]) && path.length == 2) {
				result = find(projects(user), "id", path[1]);
			} else if ("issue".equals(path[0]) && "POST".equals(method)) {
				result = write(new JSONObject(body), null, user);
			} else if ("issue".equals(path[0]) && path.length == 2) {
				final JSONObject issue = issue(user, path[1]);
				result = issue != null && "PUT".equals(method) ? write(new JSONObject(body), issue, user) : issue;
			} else {
				result = null;
			}
			send(exchange, result == null ? 404 : 200, "application/json", result == null ? "{}" : result.toString());
		} catch (final JSONException | IllegalArgumentException e) {
			send(exchange, 400, "text/plain", e.getMessage());
		}
	}

	private String authenticate(String header) throws JSONException {
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		final String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8)
				.split(":", 2);
		final JSONObject user = find(seed.getJSONArray("users"), "name", pair[0]);
		return user != null && pair.length == 2 && user.getString("password").equals(pair[1]) ? pair[0] : null;
	}

	/** The projects the user may see. */
	private JSONArray projects(String user) throws JSONException {
		final JSONArray keys = find(seed.getJSONArray("users"), "name", user).getJSONArray("projects");
		final JSONArray result = new JSONArray();
		for (int i = 0; i < keys.length(); i++) {
			result.put(find(seed.getJSONArray("projects"), "key", keys.getString(i)));
		}
		return result;
	}

	private JSONObject metadata(String user) throws JSONException {
		final JSONArray projects = new JSONArray();
		final JSONArray all = projects(user);
		for (int i = 0; i < all.length(); i++) {
			projects.put(new JSONObject(all.getJSONObject(i), new String[] { "id", "key", "name" }));
		}
		return new JSONObject().put("projects", projects).put("priorities", seed.get("priorities"))
				.put("statuses", seed.get("statuses")).put("resolutions", seed.get("resolutions"))
				.put("customFields", seed.get("customFields"));
	}

	private static JSONObject find(JSONArray objects, String name, String value) throws JSONException {
		for (int i = 0; i < objects.length(); i++) {
			if (objects.getJSONObject(i).getString(name).equals(value)) {
				return objects.getJSONObject(i);
			}
		}
		return null;
	}

	/** The issue with the given id or key, if its project is visible to the user. */
	private JSONObject issue(String user, String idOrKey) throws JSONException {
		for (final JSONObject issue : issues.values()) {
			if ((issue.getString("id").equals(idOrKey) || issue.getString("key").equals(idOrKey))
					&& find(projects(user), "id", issue.getJSONObject("project").getString("id")) != null) {
				return issue;
			}
		}
		return null;
	}

	/** Creates (issue null) or changes an issue from the request; a value that matches nothing is refused. */
	private JSONObject write(JSONObject in, JSONObject issue, String user) throws JSONException {
		final JSONObject project = find(projects(user), "id", issue == null
				? in.getJSONObject("project").getString("id") : issue.getJSONObject("project").getString("id"));
		if (project == null) {
			throw new IllegalArgumentException("No project " + in.getJSONObject("project").optString("id"));
		}
		final JSONObject result = issue == null ? new JSONObject() : new JSONObject(issue.toString());
		if (in.optString("summary").isEmpty()) {
			throw new IllegalArgumentException("The summary is required");
		}
		final String assignee = in.optString("assignee");
		// Any seeded user is accepted as assignee, while Jira also requires the user to be
		// assignable in the issue's project.
		if (!assignee.isEmpty() && find(seed.getJSONArray("users"), "name", assignee) == null) {
			throw new IllegalArgumentException("No user " + assignee);
		}
		result.put("summary", in.getString("summary")).put("description", in.optString("description"))
				.put("environment", in.optString("environment")).put("assignee", assignee)
				.put("type", pick(in.optJSONObject("type"), "id", project.getJSONArray("issueTypes"), "issue type"))
				.put("priority", pick(in.optJSONObject("priority"), "id", seed.getJSONArray("priorities"), null))
				.put("resolution", pick(in.optJSONObject("resolution"), "id", seed.getJSONArray("resolutions"), null))
				.put("components", picks(in.optJSONArray("components"), project.getJSONArray("components")))
				.put("fixVersions", picks(in.optJSONArray("fixVersions"), project.getJSONArray("versions")))
				.put("affectsVersions", picks(in.optJSONArray("affectsVersions"), project.getJSONArray("versions")))
				.put("due", in.isNull("due") ? null : in.getLong("due")).put("updated", System.currentTimeMillis());
		final JSONArray fields = seed.getJSONArray("customFields");
		final JSONArray values = in.optJSONArray("customFields") == null ? new JSONArray()
				: in.getJSONArray("customFields");
		final JSONArray custom = new JSONArray();
		// Every seeded custom field is attached to every issue of every project and type, whereas
		// Jira limits custom fields to the projects and issue types in their contexts.
		for (int i = 0; i < fields.length(); i++) {
			final JSONObject given = find(values, "id", fields.getJSONObject(i).getString("id"));
			final JSONObject old = issue == null ? null
					: find(issue.getJSONArray("customFields"), "id", fields.getJSONObject(i).getString("id"));
			custom.put(new JSONObject(fields.getJSONObject(i).toString()).put("values",
					given != null ? given.getJSONArray("values") : old != null ? old.get("values") : new JSONArray()));
		}
		result.put("customFields", custom);
		if (issue == null) {
			final int number = project.getInt("count") + 1;
			project.put("count", number);
			result.put("id", String.valueOf(nextId++)).put("key", project.getString("key") + "-" + number)
					.put("project", new JSONObject(project, new String[] { "id", "key", "name" }))
					.put("reporter", user).put("created", System.currentTimeMillis())
					.put("status", seed.getJSONArray("statuses").get(0));
		} else if (in.optJSONObject("status") != null) {
			// A PUT may set the status directly by name here, whereas in Jira the status changes
			// only through workflow transitions.
			result.put("status", pick(in.getJSONObject("status"), "name", seed.getJSONArray("statuses"), "status"));
		}
		issues.put(result.getString("id"), result);
		return result;
	}

	/** The entry whose field matches the reference's; a missing reference is refused only when what is named. */
	private static JSONObject pick(JSONObject reference, String field, JSONArray entries, String what)
			throws JSONException {
		if (reference == null) {
			if (what != null) {
				throw new IllegalArgumentException("The " + what + " is required");
			}
			return null;
		}
		final JSONObject entry = find(entries, field, reference.optString(field));
		if (entry == null) {
			throw new IllegalArgumentException("No such value: " + reference);
		}
		return entry;
	}

	private static JSONArray picks(JSONArray references, JSONArray entries) throws JSONException {
		final JSONArray result = new JSONArray();
		for (int i = 0; references != null && i < references.length(); i++) {
			result.put(pick(references.getJSONObject(i), "id", entries, "value"));
		}
		return result;
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
