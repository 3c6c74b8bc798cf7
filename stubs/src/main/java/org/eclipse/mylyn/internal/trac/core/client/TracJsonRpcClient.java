// Stand-in for the unserved Mylyn Trac connector API: the client, calling the remote procedures of
// Trac's RPC plugin (system.getAPIVersion, ticket.getTicketFields, ticket.get, ticket.create,
// ticket.update) as plain JSON-RPC over HTTP at <repository>/login/jsonrpc (times as epoch
// milliseconds), with HTTP basic credentials.
package org.eclipse.mylyn.internal.trac.core.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.commons.net.AbstractWebLocation;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.trac.core.model.TracTicket;
import org.eclipse.mylyn.internal.trac.core.model.TracTicketField;

/**
 * Calls Trac's RPC plugin as JSON-RPC, whereas the Mylyn Trac connector's client for the XML_RPC
 * version speaks XML-RPC.
 */
public class TracJsonRpcClient implements ITracClient {

	private static final int TIMEOUT_MILLIS = 30000;

	private final AbstractWebLocation location;

	private TracClientData data = new TracClientData();

	public TracJsonRpcClient(AbstractWebLocation location) {
		this.location = location;
	}

	@Override
	public String getUrl() {
		return location.getUrl();
	}

	@Override
	public void setData(TracClientData data) {
		this.data = data;
	}

	@Override
	public boolean hasAttributes() {
		return data.ticketFields != null;
	}

	@Override
	public void updateAttributes(IProgressMonitor monitor, boolean force) throws TracException {
		if (hasAttributes() && !force) {
			return;
		}
		// Loads only the ticket field list, whereas the Mylyn Trac client also loads the
		// components, milestones, priorities, severities, versions, types, statuses and
		// resolutions into its client data.
		try {
			JSONArray result = (JSONArray) call("ticket.getTicketFields");
			TracTicketField[] fields = new TracTicketField[result.length()];
			for (int i = 0; i < fields.length; i++) {
				JSONObject field = result.getJSONObject(i);
				JSONArray options = field.optJSONArray("options");
				String[] optionValues = null;
				if (options != null) {
					optionValues = new String[options.length()];
					for (int j = 0; j < optionValues.length; j++) {
						optionValues[j] = options.getString(j);
					}
				}
				fields[i] = new TracTicketField(field.getString("name"), field.optString("label", field.getString("name")),
						TracTicketField.Type.fromType(field.optString("type")), optionValues,
						field.optString("value", null), field.optBoolean("optional"), field.optBoolean("custom"));
			}
			data.ticketFields = fields;
			data.lastUpdate = System.currentTimeMillis();
		} catch (JSONException | ClassCastException e) {
			throw new TracException(e);
		}
	}

	@Override
	public String validate(IProgressMonitor monitor) throws TracException {
		JSONArray version = (JSONArray) call("system.getAPIVersion");
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < version.length(); i++) {
			result.append(i > 0 ? "." : "").append(version.opt(i));
		}
		return result.toString();
	}

	@Override
	public TracTicketField[] getTicketFields() {
		return data.ticketFields;
	}

	@Override
	public TracTicketField getTicketFieldByName(String name) {
		if (data.ticketFields != null) {
			for (TracTicketField field : data.ticketFields) {
				if (field.getName().equals(name)) {
					return field;
				}
			}
		}
		return null;
	}

	@Override
	public TracTicket getTicket(int id, IProgressMonitor monitor) throws TracException {
		try {
			JSONArray result = (JSONArray) call("ticket.get", id);
			TracTicket ticket = new TracTicket(result.getInt(0));
			ticket.setCreated(new Date(result.getLong(1)));
			ticket.setLastChanged(new Date(result.getLong(2)));
			JSONObject values = result.getJSONObject(3);
			for (Iterator<?> keys = values.keys(); keys.hasNext();) {
				String key = (String) keys.next();
				ticket.putValue(key, values.getString(key));
			}
			return ticket;
		} catch (JSONException | ClassCastException e) {
			throw new TracException(e);
		}
	}

	@Override
	public int createTicket(TracTicket ticket, IProgressMonitor monitor) throws TracException {
		Map<String, String> values = new LinkedHashMap<>(ticket.getValues());
		String summary = values.remove("summary");
		String description = values.remove("description");
		return ((Number) call("ticket.create", summary != null ? summary : "",
				description != null ? description : "", values)).intValue();
	}

	@Override
	public void updateTicket(TracTicket ticket, String comment, IProgressMonitor monitor) throws TracException {
		call("ticket.update", ticket.getId(), comment, ticket.getValues());
	}

	/**
	 * @return the result of the remote call
	 * @throws TracLoginException when the repository refuses the credentials
	 * @throws TracRemoteException when the repository reports an error for the call
	 */
	private Object call(String method, Object... params) throws TracException {
		String base = location.getUrl().endsWith("/") ? location.getUrl() : location.getUrl() + "/";
		try {
			JSONObject request = new JSONObject();
			request.put("method", method);
			JSONArray paramArray = new JSONArray();
			for (Object param : params) {
				paramArray.put(param instanceof Map ? new JSONObject((Map<?, ?>) param) : param);
			}
			request.put("params", paramArray);
			request.put("id", 1);
			HttpURLConnection connection = (HttpURLConnection) new URL(base + "login/jsonrpc").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			AuthenticationCredentials credentials = location.getCredentials(AuthenticationType.REPOSITORY);
			if (credentials != null) {
				String token = credentials.getUserName() + ":" + credentials.getPassword();
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
				throw new TracLoginException("Login to " + base + " failed: HTTP " + status);
			}
			if (status != HttpURLConnection.HTTP_OK) {
				throw new TracException("Calling " + method + " at " + base + " failed: HTTP " + status);
			}
			String body;
			try (InputStream in = connection.getInputStream()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			JSONObject response = new JSONObject(body);
			JSONObject error = response.optJSONObject("error");
			if (error != null) {
				throw new TracRemoteException(error.optString("message", "Error calling " + method));
			}
			return response.opt("result");
		} catch (IOException | JSONException e) {
			throw new TracException(e);
		}
	}
}
