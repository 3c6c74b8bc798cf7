// Stand-in for a Trac server with its RPC plugin, for tests and manual runs: tickets in memory,
// seeded from standin/trac/seed.json (users, ticket fields with their options and defaults, tickets).
// It serves a start page at /trac and the JSON-RPC calls the Trac connector stub makes at
// /trac/login/jsonrpc, behind HTTP basic authentication.
package standin.trac;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public final class TracStandIn {

	private static final String BASE = "/trac";

	private final HttpServer server;

	private final JSONObject users;

	private final JSONArray fields;

	private final Map<String, JSONObject> fieldByName = new LinkedHashMap<>();

	private final Map<Integer, Ticket> tickets = new TreeMap<>();

	private static final class Ticket {
		long created = System.currentTimeMillis();
		long changed = created;
		final Map<String, String> values = new LinkedHashMap<>();
	}

	/** An error the RPC answers with, as Trac reports it. */
	private static final class RpcError extends Exception {
		private static final long serialVersionUID = 1L;

		RpcError(String message) {
			super(message);
		}
	}

	private TracStandIn(HttpServer server, JSONObject seed) throws JSONException, RpcError {
		this.server = server;
		this.users = seed.getJSONObject("users");
		this.fields = seed.getJSONArray("fields");
		for (int i = 0; i < fields.length(); i++) {
			fieldByName.put(fields.getJSONObject(i).getString("name"), fields.getJSONObject(i));
		}
		JSONArray seededTickets = seed.getJSONArray("tickets");
		for (int i = 0; i < seededTickets.length(); i++) {
			tickets.put(tickets.size() + 1, newTicket(seededTickets.getJSONObject(i)));
		}
	}

	/** Starts the stand-in on 127.0.0.1 at the given port (0: any free port). */
	public static TracStandIn start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		TracStandIn standIn;
		try (InputStream in = TracStandIn.class.getResourceAsStream("/standin/trac/seed.json")) {
			standIn = new TracStandIn(server, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		} catch (JSONException | RpcError e) {
			throw new IOException("Unreadable Trac seed", e);
		}
		server.createContext("/", standIn::handle);
		server.start();
		return standIn;
	}

	/** @return the repository URL to give the Trac service */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals(BASE) || path.equals(BASE + "/")) {
			send(exchange, 200, "text/html", "<html><head><title>Trac stand-in</title></head>"
					+ "<body><h1>Available Projects</h1><p>Powered by Trac (stand-in)</p></body></html>");
		} else if (path.equals(BASE + "/login/jsonrpc") && "POST".equals(exchange.getRequestMethod())) {
			String user = authenticatedUser(exchange.getRequestHeaders().getFirst("Authorization"));
			if (user == null) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"trac\"");
				send(exchange, 401, "text/plain", "Authentication required");
			} else {
				send(exchange, 200, "application/json", rpc(user, new String(exchange.getRequestBody()
						.readAllBytes(), StandardCharsets.UTF_8)));
			}
		} else {
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	/** @return the user the basic credentials name, or null when they are missing or wrong */
	private String authenticatedUser(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String[] userAndPassword = new String(Base64.getDecoder().decode(authorization.substring(6)),
				StandardCharsets.UTF_8).split(":", 2);
		boolean valid = userAndPassword.length == 2
				&& userAndPassword[1].equals(users.optString(userAndPassword[0], null));
		return valid ? userAndPassword[0] : null;
	}

	private synchronized String rpc(String user, String body) {
		JSONObject response = new JSONObject();
		try {
			JSONObject request = new JSONObject(body);
			response.put("id", request.opt("id"));
			try {
				response.put("result", call(user, request.getString("method"), request.optJSONArray("params")));
				response.put("error", JSONObject.NULL);
			} catch (RpcError e) {
				response.put("result", JSONObject.NULL);
				response.put("error", new JSONObject().put("name", "JSONRPCError").put("code", -32603)
						.put("message", e.getMessage()));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return response.toString();
	}

	private Object call(String user, String method, JSONArray params) throws JSONException, RpcError {
		switch (method) {
		case "system.getAPIVersion":
			// Always reports API version 1.1.8, whereas the Trac RPC plugin reports its own API
			// version.
			return new JSONArray().put(1).put(1).put(8);
		case "ticket.getTicketFields":
			return fields;
		case "ticket.get":
			return ticketArray(params.getInt(0));
		case "ticket.create": {
			Ticket ticket = newTicket(params.getJSONObject(2).put("summary", params.getString(0))
					.put("description", params.getString(1)));
			if (ticket.values.get("reporter").isEmpty()) {
				ticket.values.put("reporter", user);
			}
			if (ticket.values.get("summary").isEmpty()) {
				throw new RpcError("Tickets must contain a summary.");
			}
			int id = tickets.size() + 1;
			tickets.put(id, ticket);
			return id;
		}
		// Only the attributes in params[2] are applied, and the comment in params[1] and any later
		// arguments are ignored, whereas Trac's ticket.update records the comment in the ticket's
		// change history.
		case "ticket.update": {
			int id = params.getInt(0);
			ticketArray(id);
			Ticket ticket = tickets.get(id);
			setValues(ticket, params.getJSONObject(2));
			ticket.changed = Math.max(System.currentTimeMillis(), ticket.created + 1);
			return ticketArray(id);
		}
		default:
			throw new RpcError("RPC method \"" + method + "\" not found");
		}
	}

	/** @return a new ticket holding the given values, else the field defaults (status "new") */
	private Ticket newTicket(JSONObject values) throws JSONException, RpcError {
		Ticket ticket = new Ticket();
		for (JSONObject field : fieldByName.values()) {
			ticket.values.put(field.getString("name"), field.optString("value", ""));
		}
		setValues(ticket, values);
		if (ticket.values.get("status").isEmpty()) {
			ticket.values.put("status", "new");
		}
		return ticket;
	}

	/** Takes the values of the declared fields; a select or radio value must be one of its options. */
	private void setValues(Ticket ticket, JSONObject values) throws JSONException, RpcError {
		for (Iterator<?> keys = values.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			JSONObject field = fieldByName.get(key);
			String value = values.getString(key);
			if (field != null) {
				JSONArray options = field.optJSONArray("options");
				boolean valid = options == null || value.isEmpty();
				for (int i = 0; !valid && i < options.length(); i++) {
					valid = value.equals(options.getString(i));
				}
				if (!valid) {
					throw new RpcError("\"" + value + "\" is not a valid value for the " + key + " field.");
				}
				ticket.values.put(key, value);
			}
		}
	}

	private JSONArray ticketArray(int id) throws JSONException, RpcError {
		Ticket ticket = tickets.get(id);
		if (ticket == null) {
			throw new RpcError("Ticket " + id + " does not exist.");
		}
		return new JSONArray().put(id).put(ticket.created).put(ticket.changed).put(ticket.values);
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
