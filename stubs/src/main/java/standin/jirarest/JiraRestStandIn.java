/*
 * Stand-in for a Jira server's REST API (the v2 JSON form, and the agile boards and sprints), for tests
 * and manual runs. Plain HTTP on the loopback address with basic authentication; its data lives in
 * memory, seeded from standin/jirarest/seed.json (users with passwords, projects, fields, issues, ...).
 */
package standin.jirarest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JiraRestStandIn {

	private static final String CUSTOM_PREFIX = "com.atlassian.jira.plugin.system.customfieldtypes:";
	private static final Pattern JQL_IN = Pattern.compile("(?i)\\s*(?:id|key|issuekey)\\s+in\\s*\\((.*)\\)\\s*");
	private static final Pattern JQL_ITEM = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]+)");

	private final HttpServer server;
	private final ExecutorService executor = Executors.newFixedThreadPool(4);
	private final String base;
	private final String api;
	private final JSONObject seed;
	private final Map<String, JSONObject> users = new LinkedHashMap<>();
	private final JSONArray groups = new JSONArray();
	private final JSONArray priorities = new JSONArray();
	private final JSONArray statuses = new JSONArray();
	private final JSONArray resolutions = new JSONArray();
	private final JSONArray types = new JSONArray();
	private final JSONArray projects = new JSONArray();
	private final Map<String, JSONObject> fields = new LinkedHashMap<>();
	private final Map<String, JSONObject> issues = new LinkedHashMap<>();
	private final Map<String, byte[]> attachments = new HashMap<>();
	private int seq = 10100;
	private int issueSeq = 10000;

	/** An answer other than success: HTTP status, the field it concerns (or null) and the message. */
	private static final class Fault extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final JSONObject errors;

		Fault(int status, String field, String message) throws JSONException {
			this(status, field == null ? o("errorMessages", new JSONArray().put(message), "errors", new JSONObject())
					: o("errorMessages", new JSONArray(), "errors", o(field, message)));
		}

		Fault(int status, JSONObject errors) {
			super(errors.toString());
			this.status = status;
			this.errors = errors;
		}
	}

	private JiraRestStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		api = base + "/rest/api/2/";
		try (InputStream in = JiraRestStandIn.class.getResourceAsStream("seed.json")) {
			seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			load();
		} catch (JSONException | Fault e) {
			throw new IOException("Invalid seed: " + e.getMessage(), e);
		}
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	public static JiraRestStandIn start(int port) throws IOException {
		JiraRestStandIn standIn = new JiraRestStandIn(port);
		standIn.server.start();
		return standIn;
	}

	public String url() {
		return base;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	// ---- seed -----------------------------------------------------------------------------------

	private void load() throws JSONException, Fault {
		JSONArray list = seed.getJSONArray("users");
		for (int i = 0; i < list.length(); i++) {
			JSONObject u = list.getJSONObject(i);
			String name = u.getString("name");
			users.put(name, o("self", api + "user?username=" + name, "key", name, "name", name, "emailAddress",
					name + "@example.com", "avatarUrls", o("48x48", base + "/secure/useravatar?ownerId=" + name),
					"displayName", u.getString("displayName"), "active", u.optBoolean("active", true), "timeZone", "UTC"));
		}
		list = seed.getJSONArray("groups");
		for (int i = 0; i < list.length(); i++) {
			groups.put(o("name", list.getString(i), "self", api + "group?groupname=" + list.getString(i)));
		}
		list = seed.getJSONArray("priorities");
		for (int i = 0; i < list.length(); i++) {
			// Every priority gets the same statusColor in this stub, unlike Jira, where each
			// priority carries the colour configured for it.
			priorities.put(o("self", api + "priority/" + (i + 1), "statusColor", "#cc0000", "description", list.getString(i),
					"iconUrl", base + "/images/icons/priorities/" + (i + 1) + ".svg", "name", list.getString(i), "id", "" + (i + 1)));
		}
		list = seed.getJSONArray("statuses");
		for (int i = 0; i < list.length(); i++) {
			statuses.put(o("self", api + "status/" + (i + 1), "description", list.getString(i), "iconUrl",
					base + "/images/icons/status.png", "name", list.getString(i), "id", "" + (i + 1)));
		}
		list = seed.getJSONArray("resolutions");
		for (int i = 0; i < list.length(); i++) {
			resolutions.put(o("self", api + "resolution/" + (i + 1), "id", "" + (i + 1), "description", list.getString(i),
					"name", list.getString(i)));
		}
		list = seed.getJSONArray("issueTypes");
		for (int i = 0; i < list.length(); i++) {
			JSONObject t = list.getJSONObject(i);
			types.put(o("self", api + "issuetype/" + t.get("id"), "id", "" + t.get("id"), "description", t.getString("name"),
					"iconUrl", base + "/images/icons/issuetypes/" + t.get("id") + ".svg", "name", t.getString("name"),
					"subtask", t.optBoolean("subtask")));
		}
		list = seed.getJSONArray("projects");
		for (int i = 0; i < list.length(); i++) {
			JSONObject p = list.getJSONObject(i);
			String id = "" + p.get("id");
			JSONArray components = new JSONArray();
			JSONArray versions = new JSONArray();
			for (int j = 0; j < p.getJSONArray("components").length(); j++) {
				components.put(o("self", api + "component/" + seq, "id", "" + seq++, "name", p.getJSONArray("components").get(j)));
			}
			for (int j = 0; j < p.getJSONArray("versions").length(); j++) {
				// Each seeded version is reported with archived and released both false in this
				// stub, whereas Jira reports each version's real release and archive state and may
				// add dates.
				versions.put(o("self", api + "version/" + seq, "id", "" + seq++, "name", p.getJSONArray("versions").get(j),
						"archived", false, "released", false, "projectId", p.get("id")));
			}
			projects.put(o("self", api + "project/" + id, "id", id, "key", p.getString("key"), "name", p.getString("name"),
					"avatarUrls", o("48x48", base + "/secure/projectavatar?pid=" + id), "projectTypeKey", "software",
					"lead", p.getString("lead"), "components", components, "versions", versions));
		}
		list = seed.getJSONArray("fields");
		for (int i = 0; i < list.length(); i++) {
			JSONObject f = list.getJSONObject(i);
			JSONArray options = f.optJSONArray("options");
			if (options != null) {
				JSONArray objects = new JSONArray();
				for (int j = 0; j < options.length(); j++) {
					objects.put(o("self", api + "customFieldOption/" + seq, "value", options.get(j), "id", "" + seq++));
				}
				f.put("options", objects);
			}
			fields.put(f.getString("id"), f);
		}
		list = seed.getJSONArray("issues");
		for (int i = 0; i < list.length(); i++) {
			JSONObject s = list.getJSONObject(i);
			JSONObject in = s.getJSONObject("fields");
			in.put("project", o("key", s.getString("project"))).put("issuetype", o("name", s.getString("type")));
			JSONObject issue = create(in, s.getString("reporter"));
			JSONArray files = s.optJSONArray("attachments");
			for (int j = 0; files != null && j < files.length(); j++) {
				JSONObject a = files.getJSONObject(j);
				String id = "" + a.get("id");
				byte[] content = a.getString("content").getBytes(StandardCharsets.UTF_8);
				attachments.put(id, content);
				issue.getJSONObject("fields").getJSONArray("attachment").put(o("self", api + "attachment/" + id, "id", id,
						"filename", a.getString("filename"), "author", users.get(s.getString("reporter")), "created",
						now(), "size", content.length, "mimeType", "text/plain", "content",
						base + "/secure/attachment/" + id + "/" + a.getString("filename")));
			}
		}
	}

	// ---- HTTP -----------------------------------------------------------------------------------

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
			if (path.equals("/") || path.equals("/secure/Dashboard.jspa")) {
				send(ex, 200, "text/html", "<html><head><title>System Dashboard - Jira</title></head>"
						+ "<body>Jira stand-in</body></html>");
				return;
			}
			String user = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
			if (user == null) {
				throw new Fault(401, null, "You are not authenticated. Authentication required to perform this operation.");
			}
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String method = ex.getRequestMethod();
			String[] p = path.replaceFirst("^/rest/api/(2|latest)/", "api/").split("/");
			Object answer;
			if (p[0].equals("api") && p.length == 2 && method.equals("POST") && p[1].equals("issue")) {
				JSONObject in = body(ex).getJSONObject("fields");
				JSONObject issue = create(in, user);
				answer = o("id", issue.get("id"), "key", issue.get("key"), "self", issue.get("self"));
				json(ex, 201, answer);
				return;
			} else if (p[0].equals("api") && p.length == 3 && method.equals("PUT") && p[1].equals("issue")) {
				update(issue(p[2], user), body(ex).getJSONObject("fields"));
				send(ex, 204, null, null);
				return;
			} else if (!method.equals("GET")) {
				throw new Fault(405, null, "Method not allowed");
			} else if (path.startsWith("/secure/attachment/") && p.length >= 4 && attachments.containsKey(p[3])) {
				send(ex, 200, "text/plain", new String(attachments.get(p[3]), StandardCharsets.UTF_8));
				return;
			} else if (path.startsWith("/rest/agile/1.0/board")) {
				answer = agile(p);
			} else if (p[0].equals("api")) {
				answer = api(p, q, user);
			} else {
				throw new Fault(404, null, "Not found: " + path);
			}
			json(ex, 200, answer);
		} catch (Fault e) {
			json(ex, e.status, e.errors);
		} catch (JSONException | RuntimeException e) {
			json(ex, 400, "{\"errorMessages\":[" + JSONObject.quote(String.valueOf(e.getMessage())) + "],\"errors\":{}}");
		}
	}

	private Object api(String[] p, Map<String, String> q, String user) throws JSONException, Fault {
		String what = p.length > 1 ? p[1] : "";
		if (p.length == 2 && what.equals("project")) {
			JSONArray result = new JSONArray();
			for (int i = 0; i < projects.length(); i++) {
				if (canBrowse(user, projects.getJSONObject(i))) {
					result.put(basicProject(projects.getJSONObject(i)));
				}
			}
			return result;
		} else if (p.length == 3 && what.equals("project")) {
			return fullProject(project(p[2], user));
		} else if (p.length == 3 && what.equals("issue") && p[2].equals("createmeta")) {
			return createMeta(q, user);
		} else if (p.length == 3 && what.equals("issue")) {
			return render(issue(p[2], user), true);
		} else if (p.length == 4 && what.equals("issue") && p[3].equals("editmeta")) {
			JSONObject issue = issue(p[2], user);
			return o("fields", meta(screen(projectOf(issue), issue.getJSONObject("fields").getJSONObject("issuetype"), true),
					projectOf(issue)));
		} else if (p.length == 2 && what.equals("search")) {
			return search(q, user);
		} else if (p.length == 2 && what.equals("priority")) {
			return priorities;
		} else if (p.length == 2 && what.equals("status")) {
			return statuses;
		} else if (p.length == 2 && what.equals("resolution")) {
			return resolutions;
		} else if (p.length == 2 && what.equals("mypermissions")) {
			return permissions(q, user);
		} else if (p.length == 4 && what.equals("user") && p[2].equals("assignable") && p[3].equals("search")) {
			JSONObject project = project(q.get("project"), user);
			JSONArray result = new JSONArray();
			for (JSONObject u : users.values()) {
				if (canBrowse(u.getString("name"), project)) {
					result.put(u);
				}
			}
			return result;
		} else if (p.length == 2 && what.equals("groupuserpicker")) {
			return picker(q.getOrDefault("query", "").toLowerCase());
		}
		throw new Fault(404, null, "Not found: " + String.join("/", p));
	}

	private Object agile(String[] p) throws JSONException, Fault {
		JSONArray boards = seed.getJSONArray("boards");
		JSONArray values = new JSONArray();
		for (int i = 0; i < boards.length(); i++) {
			JSONObject b = boards.getJSONObject(i);
			if (p.length == 5) {
				values.put(o("id", b.get("id"), "self", base + "/rest/agile/1.0/board/" + b.get("id"), "name", b.get("name"),
						"type", "scrum"));
			} else if (p.length == 7 && p[6].equals("sprint") && p[5].equals("" + b.get("id"))) {
				JSONArray sprints = b.getJSONArray("sprints");
				for (int j = 0; j < sprints.length(); j++) {
					JSONObject s = sprints.getJSONObject(j);
					// Every sprint is reported as active in this stub, unlike Jira, which gives
					// each sprint's own state (future, active or closed) and its dates.
					values.put(o("id", s.get("id"), "self", base + "/rest/agile/1.0/sprint/" + s.get("id"), "state", "active",
							"name", s.get("name"), "originBoardId", b.get("id")));
				}
			}
		}
		if (p.length != 5 && values.length() == 0) {
			throw new Fault(404, null, "The requested board cannot be viewed because it either does not exist or you do not have permission to view it.");
		}
		// The board and sprint lists always come back as one page with startAt 0 and isLast true;
		// any startAt or maxResults in the request is ignored, whereas Jira's agile API pages
		// these lists.
		return o("maxResults", 50, "startAt", 0, "total", values.length(), "isLast", true, "values", values);
	}

	// ---- resources ------------------------------------------------------------------------------

	private JSONObject createMeta(Map<String, String> q, String user) throws JSONException {
		List<String> keys = List.of(q.getOrDefault("projectKeys", "").split(","));
		List<String> typeIds = List.of(q.getOrDefault("issuetypeIds", "").split(","));
		boolean withFields = q.getOrDefault("expand", "").contains("projects.issuetypes.fields");
		JSONArray result = new JSONArray();
		for (int i = 0; i < projects.length(); i++) {
			JSONObject project = projects.getJSONObject(i);
			if (canBrowse(user, project) && (keys.contains("") || keys.contains(project.getString("key")))) {
				JSONArray issueTypes = new JSONArray();
				for (int j = 0; j < types.length(); j++) {
					JSONObject t = new JSONObject(types.getJSONObject(j).toString());
					if (typeIds.contains("") || typeIds.contains(t.getString("id"))) {
						issueTypes.put(withFields ? t.put("fields", meta(screen(project, t, false), project)) : t);
					}
				}
				result.put(basicProject(project).put("issuetypes", issueTypes));
			}
		}
		return o("expand", "projects", "projects", result);
	}

	private JSONObject search(Map<String, String> q, String user) throws JSONException, Fault {
		Matcher m = JQL_IN.matcher(q.getOrDefault("jql", ""));
		// Only a JQL of the form "id/key/issuekey IN (...)" is accepted; any other query is
		// rejected with 400, whereas Jira evaluates full JQL, including ordering and other
		// clauses.
		if (!m.matches()) {
			throw new Fault(400, null, "Error in the JQL Query: only 'id IN (...)' is understood here.");
		}
		List<JSONObject> found = new ArrayList<>();
		Matcher item = JQL_ITEM.matcher(m.group(1));
		while (item.find()) {
			String id = item.group(1) != null ? item.group(1).replaceAll("\\\\(.)", "$1") : item.group(2);
			JSONObject issue = find(id);
			if (issue != null && canBrowse(user, issue.getJSONObject("fields").getJSONObject("project"))) {
				found.add(issue);
			} else if (!"false".equals(q.get("validateQuery"))) {
				throw new Fault(400, null, "An issue with key '" + id + "' does not exist for field 'id'.");
			}
		}
		int startAt = Integer.parseInt(q.getOrDefault("startAt", "0"));
		int maxResults = Integer.parseInt(q.getOrDefault("maxResults", "50"));
		JSONArray page = new JSONArray();
		for (int i = startAt; i < found.size() && i < startAt + maxResults; i++) {
			page.put(render(found.get(i), false));
		}
		JSONObject names = new JSONObject();
		JSONObject schema = new JSONObject();
		describe(names, schema);
		return o("expand", "schema,names", "startAt", startAt, "maxResults", maxResults, "total", found.size(), "issues", page,
				"names", names, "schema", schema);
	}

	private JSONObject permissions(Map<String, String> q, String user) throws JSONException, Fault {
		if (!q.containsKey("permissions")) {
			throw new Fault(400, null, "The 'permissions' query parameter is required.");
		}
		JSONObject project = null;
		if (q.containsKey("projectKey")) {
			project = byAttr(projects, "key", q.get("projectKey"));
			if (project == null) {
				throw new Fault(404, null, "No project could be found with key '" + q.get("projectKey") + "'.");
			}
		}
		JSONObject result = new JSONObject();
		int id = 10;
		for (String key : q.get("permissions").split(",")) {
			// Only BROWSE_PROJECTS can come back as granted here; every other requested key is
			// reported as not held, with an invented id and type PROJECT, unlike Jira, which
			// checks each permission against the user's actual grants.
			boolean have = key.equals("BROWSE_PROJECTS") && (project == null || canBrowse(user, project));
			result.put(key, o("id", "" + id++, "key", key, "name", key, "type", "PROJECT", "description", key, "havePermission", have));
		}
		return o("permissions", result);
	}

	private JSONObject picker(String query) throws JSONException {
		JSONArray found = new JSONArray();
		for (JSONObject u : users.values()) {
			if (u.getBoolean("active") && (u.getString("name") + " " + u.getString("displayName")).toLowerCase().contains(query)) {
				found.put(o("name", u.get("name"), "key", u.get("key"), "html", u.get("displayName"), "displayName",
						u.get("displayName")));
			}
		}
		JSONArray matching = new JSONArray();
		for (int i = 0; i < groups.length(); i++) {
			if (groups.getJSONObject(i).getString("name").contains(query)) {
				matching.put(o("name", groups.getJSONObject(i).get("name"), "html", groups.getJSONObject(i).get("name")));
			}
		}
		return o("users", o("users", found, "total", found.length(), "header", "Showing " + found.length() + " users"),
				"groups", o("header", "Showing " + matching.length() + " groups", "total", matching.length(), "groups", matching));
	}

	// ---- issues ---------------------------------------------------------------------------------

	private JSONObject create(JSONObject in, String user) throws JSONException, Fault {
		JSONObject project = find(projects, in.opt("project"), "key", "id");
		if (project == null || !canBrowse(user, project)) {
			throw new Fault(400, "project", "project is required");
		}
		JSONObject type = find(types, in.opt("issuetype"), "id", "name");
		if (type == null) {
			throw new Fault(400, "issuetype", "valid issue type is required");
		}
		Map<String, JSONObject> screen = screen(project, type, false);
		JSONObject values = new JSONObject();
		JSONObject errors = apply(values, in, screen, project);
		for (JSONObject f : screen.values()) {
			if (f.optBoolean("required") && (!values.has(f.getString("id")) || values.opt(f.getString("id")) == JSONObject.NULL)) {
				errors.put(f.getString("id"), f.getString("name") + " is required.");
			}
		}
		if (errors.length() > 0) {
			throw new Fault(400, o("errorMessages", new JSONArray(), "errors", errors));
		}
		String id = "" + issueSeq++;
		int number = 1;
		for (JSONObject issue : issues.values()) {
			number += issue.getJSONObject("fields").getJSONObject("project").get("id").equals(project.get("id")) ? 1 : 0;
		}
		String key = project.getString("key") + "-" + number;
		values.put("status", statuses.get(0)).put("resolution", JSONObject.NULL).put("reporter", users.get(user))
				.put("created", now()).put("updated", now()).put("attachment", new JSONArray());
		JSONObject issue = o("id", id, "self", api + "issue/" + id, "key", key, "fields", values);
		issues.put(key, issue);
		return issue;
	}

	private void update(JSONObject issue, JSONObject in) throws JSONException, Fault {
		JSONObject values = issue.getJSONObject("fields");
		JSONObject project = projectOf(issue);
		Object target = in.remove("project");
		if (target != null && find(projects, target, "key", "id") != project) {
			throw new Fault(400, "project", "An issue cannot be moved to another project by editing it.");
		}
		JSONObject type = find(types, in.opt("issuetype"), "id", "name");
		JSONObject changed = new JSONObject(values.toString());
		JSONObject errors = apply(changed, in, screen(project, type != null ? type : values.getJSONObject("issuetype"), true),
				project);
		if (errors.length() > 0) {
			throw new Fault(400, o("errorMessages", new JSONArray(), "errors", errors));
		}
		changed.put("updated", now());
		issue.put("fields", changed);
	}

	/** Puts the converted input values into target; gives the errors by field. */
	private JSONObject apply(JSONObject target, JSONObject in, Map<String, JSONObject> screen, JSONObject project)
			throws JSONException {
		JSONObject errors = new JSONObject();
		for (Iterator<?> it = in.keys(); it.hasNext();) {
			String id = (String) it.next();
			JSONObject f = screen.get(id);
			if (f == null) {
				errors.put(id, "Field '" + id + "' cannot be set. It is not on the appropriate screen, or unknown.");
				continue;
			}
			try {
				target.put(id, value(f, project, in.get(id)));
			} catch (Fault | ClassCastException | ParseException e) {
				errors.put(id, "Value " + in.get(id) + " is not valid for field '" + f.getString("name") + "'.");
			}
		}
		return errors;
	}

	/** Converts one input value to the form the issue shows it in. */
	private Object value(JSONObject f, JSONObject project, Object in) throws JSONException, Fault, ParseException {
		if (in == null || in == JSONObject.NULL) {
			return JSONObject.NULL;
		}
		if (f.optString("custom").endsWith(":gh-sprint")) {
			// One sprint id, as the REST API takes it; the seed may list the several sprints an issue was in.
			JSONArray ids = in instanceof JSONArray ? (JSONArray) in : new JSONArray().put(in);
			JSONArray result = new JSONArray();
			for (int k = 0; k < ids.length(); k++) {
				result.put(sprint(f, ((Number) ids.get(k)).intValue()));
			}
			return result;
		}
		if (f.getString("type").equals("array")) {
			JSONArray result = new JSONArray();
			for (int i = 0; i < ((JSONArray) in).length(); i++) {
				result.put(one(f, f.getString("items"), project, ((JSONArray) in).get(i)));
			}
			return result;
		}
		return one(f, f.getString("type"), project, in);
	}

	private String sprint(JSONObject f, int id) throws JSONException, Fault {
		JSONArray boards = seed.getJSONArray("boards");
		for (int i = 0; i < boards.length(); i++) {
			JSONObject s = byAttr(boards.getJSONObject(i).getJSONArray("sprints"), "id", "" + id);
			if (s != null) {
				return "com.atlassian.greenhopper.service.sprint.Sprint@" + Integer.toHexString(id) + "[id=" + id
						+ ",rapidViewId=" + boards.getJSONObject(i).get("id") + ",state=ACTIVE,name=" + s.get("name")
						+ ",startDate=<null>,endDate=<null>,completeDate=<null>,sequence=" + id + "]";
			}
		}
		throw new Fault(400, f.getString("id"), "Sprint with id " + id + " does not exist.");
	}

	private Object one(JSONObject f, String kind, JSONObject project, Object in) throws JSONException, Fault, ParseException {
		Object result;
		switch (kind) {
		case "string":
			result = (String) in;
			break;
		case "number":
			result = (Number) in;
			break;
		case "date":
			result = format("yyyy-MM-dd", parse("yyyy-MM-dd", (String) in));
			break;
		case "datetime":
			result = format("yyyy-MM-dd'T'HH:mm:ss.SSSZ", parse("yyyy-MM-dd'T'HH:mm:ss.SSSZ", (String) in));
			break;
		case "user":
			result = find(new JSONArray(users.values()), in, "name", "key");
			break;
		case "group":
			result = find(groups, in, "name");
			break;
		case "option":
			result = find(f.getJSONArray("options"), in, "id", "value");
			break;
		case "priority":
			result = find(priorities, in, "id", "name");
			break;
		case "issuetype":
			result = find(types, in, "id", "name");
			break;
		case "project":
			result = find(projects, in, "key", "id");
			result = result == null ? null : basicProject((JSONObject) result);
			break;
		case "version":
		case "component":
			result = find(project.getJSONArray(kind + "s"), in, "id", "name");
			break;
		case "issuelink":
			JSONObject parent = in instanceof JSONObject ? find(((JSONObject) in).optString("key", ((JSONObject) in).optString("id"))) : null;
			result = parent == null ? null : o("id", parent.get("id"), "key", parent.get("key"), "self", parent.get("self"),
					"fields", o("summary", parent.getJSONObject("fields").get("summary")));
			break;
		default:
			result = null;
		}
		if (result == null) {
			throw new Fault(400, f.getString("id"), "not valid");
		}
		return result;
	}

	/** The issue as the REST API shows it: every field of its screen, null when not set. */
	private JSONObject render(JSONObject issue, boolean namesAndSchema) throws JSONException {
		JSONObject values = new JSONObject(issue.getJSONObject("fields").toString());
		for (String id : screen(values.getJSONObject("project"), values.getJSONObject("issuetype"), false).keySet()) {
			if (!values.has(id)) {
				values.put(id, JSONObject.NULL);
			}
		}
		// The expand list is announced but the expand query parameter is not read, so
		// renderedFields, changelog and the others never appear; Jira adds them when they are
		// asked for.
		JSONObject result = o("expand", "renderedFields,names,schema,operations,editmeta,changelog", "id", issue.get("id"),
				"self", issue.get("self"), "key", issue.get("key"), "fields", values);
		if (namesAndSchema) {
			JSONObject names = new JSONObject();
			JSONObject schema = new JSONObject();
			describe(names, schema);
			result.put("names", names).put("schema", schema);
		}
		return result;
	}

	private void describe(JSONObject names, JSONObject schema) throws JSONException {
		for (JSONObject f : fields.values()) {
			names.put(f.getString("id"), f.getString("name"));
			schema.put(f.getString("id"), schema(f));
		}
		for (String id : new String[] {"status", "resolution", "reporter", "created", "updated", "attachment"}) {
			names.put(id, id.substring(0, 1).toUpperCase() + id.substring(1));
		}
	}

	private JSONObject schema(JSONObject f) throws JSONException {
		JSONObject schema = o("type", f.getString("type"));
		if (f.has("items")) {
			schema.put("items", f.getString("items"));
		}
		String custom = f.optString("custom", null);
		if (custom == null) {
			return schema.put("system", f.getString("id"));
		}
		return schema.put("custom", custom.contains(":") ? custom : CUSTOM_PREFIX + custom).put("customId",
				Long.parseLong(f.getString("id").substring("customfield_".length())));
	}

	/** The fields of the create (or edit) screen of a project and issue type, by id. */
	private Map<String, JSONObject> screen(JSONObject project, JSONObject type, boolean edit) {
		// Every seeded field is placed on every project's create and edit screen, with only
		// subtask-only fields left off for non-subtask types. Jira instead takes each screen from
		// the project's screen scheme for that issue type.
		Map<String, JSONObject> result = new LinkedHashMap<>();
		for (JSONObject f : fields.values()) {
			String id = f.optString("id");
			if ((!f.optBoolean("subtask") || type.optBoolean("subtask")) && !(edit && (id.equals("project") || id.equals("parent")))) {
				result.put(id, f);
			}
		}
		return result;
	}

	private JSONObject meta(Map<String, JSONObject> screen, JSONObject project) throws JSONException {
		JSONObject result = new JSONObject();
		for (JSONObject f : screen.values()) {
			String kind = f.has("items") ? f.getString("items") : f.getString("type");
			JSONObject info = o("required", f.optBoolean("required"), "schema", schema(f), "name", f.getString("name"),
					"key", f.getString("id"), "hasDefaultValue", false, "operations", new JSONArray().put("set"));
			if (f.has("options")) {
				info.put("allowedValues", f.getJSONArray("options"));
			} else if (kind.equals("priority")) {
				info.put("allowedValues", priorities);
			} else if (kind.equals("version") || kind.equals("component")) {
				info.put("allowedValues", project.getJSONArray(kind + "s"));
			} else if (kind.equals("issuetype")) {
				info.put("allowedValues", types);
			} else if (kind.equals("project")) {
				info.put("allowedValues", new JSONArray().put(basicProject(project)));
			} else if (kind.equals("user") || kind.equals("group")) {
				// The picker URLs handed out point at user/picker and groups/picker, which this
				// stub's api routing does not serve, so following them gives 404, whereas Jira
				// answers them.
				info.put("autoCompleteUrl", api + (kind.equals("user") ? "user/picker?query=" : "groups/picker?query="));
			}
			result.put(f.getString("id"), info);
		}
		return result;
	}

	// ---- lookups --------------------------------------------------------------------------------

	private String authenticate(String header) throws JSONException {
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		JSONObject u = byAttr(seed.getJSONArray("users"), "name", pair[0]);
		return u != null && pair.length == 2 && u.getString("password").equals(pair[1]) ? pair[0] : null;
	}

	private boolean canBrowse(String user, JSONObject project) throws JSONException {
		List<String> keys = List.of(byAttr(seed.getJSONArray("users"), "name", user).getString("browse").split(","));
		return keys.contains("*") || keys.contains(project.getString("key"));
	}

	private JSONObject project(String key, String user) throws JSONException, Fault {
		JSONObject project = byAttr(projects, "key", key);
		if (project == null || !canBrowse(user, project)) {
			throw new Fault(404, null, "No project could be found with key '" + key + "'.");
		}
		return project;
	}

	private JSONObject issue(String idOrKey, String user) throws JSONException, Fault {
		JSONObject issue = find(idOrKey);
		if (issue == null || !canBrowse(user, issue.getJSONObject("fields").getJSONObject("project"))) {
			throw new Fault(404, null, "Issue Does Not Exist");
		}
		return issue;
	}

	private JSONObject projectOf(JSONObject issue) throws JSONException {
		return byAttr(projects, "id", issue.getJSONObject("fields").getJSONObject("project").getString("id"));
	}

	private JSONObject find(String idOrKey) throws JSONException {
		for (JSONObject issue : issues.values()) {
			if (issue.getString("key").equals(idOrKey) || issue.getString("id").equals(idOrKey)) {
				return issue;
			}
		}
		return null;
	}

	private JSONObject basicProject(JSONObject project) throws JSONException {
		return o("self", project.get("self"), "id", project.get("id"), "key", project.get("key"), "name", project.get("name"),
				"avatarUrls", project.get("avatarUrls"), "projectTypeKey", "software");
	}

	private JSONObject fullProject(JSONObject project) throws JSONException {
		return basicProject(project).put("expand", "description,lead,url,projectKeys").put("description", "")
				.put("lead", users.get(project.getString("lead"))).put("components", project.get("components"))
				.put("versions", project.get("versions")).put("issueTypes", types).put("assigneeType", "UNASSIGNED")
				.put("roles", new JSONObject());
	}

	/** The element whose first attribute given in the input equals the input's. */
	private static JSONObject find(JSONArray list, Object in, String... attributes) throws JSONException {
		if (in instanceof JSONObject) {
			for (String attribute : attributes) {
				if (((JSONObject) in).has(attribute)) {
					return byAttr(list, attribute, String.valueOf(((JSONObject) in).get(attribute)));
				}
			}
		}
		return null;
	}

	private static JSONObject byAttr(JSONArray list, String attribute, String value) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			if (String.valueOf(list.getJSONObject(i).opt(attribute)).equals(value)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	// ---- plumbing -------------------------------------------------------------------------------

	private static JSONObject o(Object... pairs) throws JSONException {
		JSONObject result = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			result.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
		}
		return result;
	}

	private static String now() {
		return format("yyyy-MM-dd'T'HH:mm:ss.SSSZ", new Date());
	}

	private static String format(String pattern, Date date) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static Date parse(String pattern, String text) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		if (pattern.length() == 10) {
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return format.parse(text);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> result = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	private static JSONObject body(HttpExchange ex) throws IOException, JSONException {
		return new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static void json(HttpExchange ex, int status, Object json) throws IOException {
		send(ex, status, "application/json", json.toString());
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		if (text == null) {
			ex.sendResponseHeaders(status, -1);
		} else {
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
			ex.sendResponseHeaders(status, bytes.length);
			ex.getResponseBody().write(bytes);
		}
		ex.close();
	}
}
