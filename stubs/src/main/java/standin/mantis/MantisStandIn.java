/* Stand-in for a Mantis tracker server, for tests and manual runs: a start page at the base URL and, at
   <base>/api/soap/mantisconnect.php, the calls of the stand-in Mantis connector client (form-encoded POSTs with
   action, username and password, answered with JSON). Data lives in memory, seeded from seed.json beside it. */
package standin.mantis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public final class MantisStandIn {

    private static final String BASE = "/mantis/";

    private static final String ENDPOINT = BASE + "api/soap/mantisconnect.php";

    /** The ticket fields that hold a value of an enumeration, by the enumeration's key. */
    private static final String[] ENUM_FIELDS = { "priority", "severity", "reproducibility", "status", "resolution", "projection",
            "eta", "view_state" };

    /** The ticket fields taken as sent. */
    private static final String[] TEXT_FIELDS = { "summary", "description", "category", "handler", "version", "target_version",
            "fixed_in_version", "steps_to_reproduce", "additional_information" };

    private final HttpServer server;

    private final JSONObject seed;

    private final Map<Integer, JSONObject> issues = new TreeMap<Integer, JSONObject>();

    private int lastId;

    private MantisStandIn(HttpServer server, JSONObject seed) {
        this.server = server;
        this.seed = seed;
    }

    public static MantisStandIn start(int port) throws IOException {
        JSONObject seed;
        try (InputStream in = MantisStandIn.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad Mantis seed", e);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        MantisStandIn standIn = new MantisStandIn(server, seed);
        server.createContext(BASE, standIn::handle);
        server.start();
        return standIn;
    }

    /** The base URL to give the service. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (ENDPOINT.equals(exchange.getRequestURI().getPath()) && "POST".equals(exchange.getRequestMethod())) {
                Map<String, String> params = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject answer;
                synchronized (this) {
                    answer = call(params);
                }
                send(exchange, 200, "application/json", answer.toString());
            } else if (BASE.equals(exchange.getRequestURI().getPath()) && "GET".equals(exchange.getRequestMethod())) {
                send(exchange, 200, "text/html", "<html><head><title>MantisBT</title></head>"
                        + "<body><h1>Mantis Bug Tracker</h1><p>Login to MantisBT</p></body></html>");
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (Fault e) {
            send(exchange, e.status, "application/json", "{\"fault\":" + JSONObject.quote(e.getMessage()) + "}");
        } catch (JSONException e) {
            send(exchange, 500, "application/json", "{\"fault\":" + JSONObject.quote(e.toString()) + "}");
        } finally {
            exchange.close();
        }
    }

    private JSONObject call(Map<String, String> params) throws Fault, JSONException {
        String user = authenticate(params.get("username"), params.get("password"));
        String action = String.valueOf(params.get("action"));
        // Issue ids come from lastId, which counts only the issues created since start() and
        // begins at zero, so the first issue created in each run gets id 1.
        switch (action) {
        case "cache":
            return cache(user);
        case "get":
            return new JSONObject().put("issue", visibleIssue(user, params.get("id")));
        case "create":
            JSONObject issue = new JSONObject().put("id", lastId + 1).put("reporter", user).put("custom", new JSONObject());
            store(user, issue, params, true);
            lastId++;
            issues.put(lastId, issue);
            return new JSONObject().put("id", lastId);
        case "update":
            store(user, visibleIssue(user, params.get("id")), params, false);
            return new JSONObject().put("id", Integer.parseInt(params.get("id")));
        default:
            throw new Fault(400, "Unknown action " + action);
        }
    }

    /** Wrong or missing credentials are denied the way Mantis denies them. */
    private String authenticate(String username, String password) throws Fault, JSONException {
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("name").equals(username) && user.getString("password").equals(password)) {
                return username;
            }
        }
        throw new Fault(403, "Access denied");
    }

    /** The projects the user is a member of, with the enumerations and their defaults. */
    private JSONObject cache(String user) throws JSONException {
        JSONArray projects = new JSONArray();
        JSONArray all = seed.getJSONArray("projects");
        for (int i = 0; i < all.length(); i++) {
            if (isMember(all.getJSONObject(i), user)) {
                projects.put(all.getJSONObject(i));
            }
        }
        return new JSONObject().put("projects", projects).put("enums", seed.getJSONObject("enums")).put("defaults",
                seed.getJSONObject("defaults"));
    }

    private JSONObject visibleIssue(String user, String id) throws Fault, JSONException {
        JSONObject issue;
        try {
            issue = issues.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            throw new Fault(400, "Invalid issue id " + id);
        }
        if (issue == null) {
            throw new Fault(404, "Issue " + id + " not found");
        }
        project(user, issue.getString("project"));
        return issue;
    }

    private JSONObject project(String user, String name) throws Fault, JSONException {
        JSONArray all = seed.getJSONArray("projects");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("name").equals(name) && isMember(all.getJSONObject(i), user)) {
                return all.getJSONObject(i);
            }
        }
        throw new Fault(403, "Access denied for project " + name);
    }

    private static boolean isMember(JSONObject project, String user) throws JSONException {
        return contains(project.getJSONArray("users"), user);
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the sent fields. A value unknown to its enumeration is ignored (the default on create, unchanged on
     * update); a category, when given, must be one of the project's; custom fields not sent get their default on create.
     */
    private void store(String user, JSONObject issue, Map<String, String> params, boolean create) throws Fault, JSONException {
        String projectName = params.containsKey("project") ? params.get("project") : issue.optString("project");
        JSONObject project = project(user, projectName);
        issue.put("project", projectName);
        for (String field : TEXT_FIELDS) {
            if (params.containsKey(field)) {
                issue.put(field, params.get(field));
            }
        }
        if (issue.optString("summary").trim().isEmpty()) {
            throw new Fault(400, "Summary must not be empty");
        }
        if (!issue.optString("category").isEmpty() && !contains(project.getJSONArray("categories"), issue.optString("category"))) {
            throw new Fault(400, "Category '" + issue.optString("category") + "' not found in project " + projectName);
        }
        JSONObject enums = seed.getJSONObject("enums");
        for (String field : ENUM_FIELDS) {
            if (params.containsKey(field) && isEnumValue(enums.getJSONArray(field), params.get(field))) {
                issue.put(field, params.get(field));
            } else if (create) {
                issue.put(field, seed.getJSONObject("defaults").getString(field));
            }
        }
        JSONArray fields = project.getJSONArray("customFields");
        for (int i = 0; i < fields.length(); i++) {
            String name = fields.getJSONObject(i).getString("name");
            if (params.containsKey("custom." + name)) {
                issue.getJSONObject("custom").put(name, params.get("custom." + name));
            } else if (create) {
                issue.getJSONObject("custom").put(name, fields.getJSONObject(i).optString("defaultValue", ""));
            }
        }
        // Submission and update times are stored as epoch milliseconds in text.
        String now = Long.toString(System.currentTimeMillis());
        if (create) {
            issue.put("date_submitted", now);
        }
        issue.put("last_updated", now);
    }

    private static boolean isEnumValue(JSONArray entries, String value) throws JSONException {
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONArray(i).getString(0).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> result = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An error answer: HTTP status and message. */
    private static final class Fault extends Exception {

        private static final long serialVersionUID = 1L;

        private final int status;

        Fault(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
