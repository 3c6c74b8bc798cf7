/*
 * Stand-in for the unserved Atlassian Mylyn Jira connector API: the client of one Jira server. It speaks plain
 * JSON over HTTP (GET/POST/PUT under rest/connector/) with basic authentication, taking the credentials from the
 * web location at every call; 401 ends in JiraAuthenticationException, an unknown issue reads as null.
 */
package com.atlassian.connector.eclipse.internal.jira.core.service;

import com.atlassian.connector.eclipse.internal.jira.core.model.Component;
import com.atlassian.connector.eclipse.internal.jira.core.model.CustomField;
import com.atlassian.connector.eclipse.internal.jira.core.model.IssueType;
import com.atlassian.connector.eclipse.internal.jira.core.model.JiraIssue;
import com.atlassian.connector.eclipse.internal.jira.core.model.JiraStatus;
import com.atlassian.connector.eclipse.internal.jira.core.model.NamedObject;
import com.atlassian.connector.eclipse.internal.jira.core.model.Priority;
import com.atlassian.connector.eclipse.internal.jira.core.model.Project;
import com.atlassian.connector.eclipse.internal.jira.core.model.Resolution;
import com.atlassian.connector.eclipse.internal.jira.core.model.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.IntFunction;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.commons.net.AbstractWebLocation;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;

public class JiraClient {

	private final AbstractWebLocation location;

	private JiraClientCache cache = new JiraClientCache(this);

	public JiraClient(AbstractWebLocation location) {
		this.location = location;
	}

	public String getBaseUrl() {
		return location.getUrl().replaceAll("/+$", "");
	}

	public JiraClientCache getCache() {
		return cache;
	}

	/** Forgets all that was read with the last credentials. */
	public void purgeSession() {
		cache = new JiraClientCache(this);
	}

	public JiraIssue getIssueByKey(String key, IProgressMonitor monitor) throws JiraException {
		return getIssue(key);
	}

	public JiraIssue getIssueById(String id, IProgressMonitor monitor) throws JiraException {
		return getIssue(id);
	}

	public JiraIssue createIssue(JiraIssue issue, IProgressMonitor monitor) throws JiraException {
		return toIssue(call("POST", "issue", toJson(issue)));
	}

	public JiraIssue updateIssue(JiraIssue issue, IProgressMonitor monitor) throws JiraException {
		return toIssue(call("PUT", "issue/" + encode(issue.getId()), toJson(issue)));
	}

	private JiraIssue getIssue(String idOrKey) throws JiraException {
		final JSONObject json = call("GET", "issue/" + encode(idOrKey), null);
		return json == null ? null : toIssue(json);
	}

	/** Sends one request; returns the answer, or null for 404. */
	JSONObject call(String method, String path, JSONObject body) throws JiraException {
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + "/rest/connector/" + path)
					.openConnection();
			connection.setRequestMethod(method);
			final AuthenticationCredentials credentials = location.getCredentials(AuthenticationType.REPOSITORY);
			if (credentials != null) {
				final String token = credentials.getUserName() + ":" + credentials.getPassword();
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
			}
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			final int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_FOUND) {
				return null;
			}
			final InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			final String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new JiraAuthenticationException(text.isEmpty() ? "Authentication failed" : text);
			} else if (code >= 400) {
				throw new JiraException("Jira server answered " + code + ": " + text);
			}
			return new JSONObject(text);
		} catch (final IOException | JSONException e) {
			throw new JiraException(e.getMessage(), e);
		}
	}

	/** Sends a GET that must find what it asks for. */
	JSONObject get(String path) throws JiraException {
		final JSONObject json = call("GET", path, null);
		if (json == null) {
			throw new JiraException("Not found on the Jira server: " + path);
		}
		return json;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	static <T> T[] array(JSONArray json, IntFunction<T[]> newArray, BiFunction<String, JSONObject, T> create) {
		final List<T> result = new ArrayList<>();
		for (int i = 0; json != null && i < json.length(); i++) {
			final JSONObject object = json.optJSONObject(i);
			result.add(create.apply(object.optString("id"), object));
		}
		return result.toArray(newArray.apply(result.size()));
	}

	static Project toProject(String id, JSONObject json) {
		return new Project(id, json.optString("key"), json.optString("name"));
	}

	static CustomField toCustomField(String id, JSONObject json) {
		final List<String> values = new ArrayList<>();
		final JSONArray array = json.optJSONArray("values");
		for (int i = 0; array != null && i < array.length(); i++) {
			values.add(array.optString(i));
		}
		return new CustomField(id, json.optString("key"), json.optString("name"), values);
	}

	private static <T> T named(JSONObject json, String name, BiFunction<String, String, T> create) {
		final JSONObject object = json.optJSONObject(name);
		return object == null ? null : create.apply(object.optString("id"), object.optString("name"));
	}

	private static Date date(JSONObject json, String name) {
		return json.isNull(name) ? null : new Date(json.optLong(name));
	}

	private JiraIssue toIssue(JSONObject json) {
		final JiraIssue issue = new JiraIssue();
		issue.setId(json.optString("id"));
		issue.setKey(json.optString("key"));
		issue.setProject(toProject(json.optJSONObject("project").optString("id"), json.optJSONObject("project")));
		issue.setSummary(json.optString("summary"));
		issue.setDescription(json.optString("description"));
		issue.setEnvironment(json.optString("environment"));
		issue.setAssignee(json.optString("assignee"));
		issue.setReporter(json.optString("reporter"));
		issue.setType(named(json, "type", (id, name) -> new IssueType(id, name, false)));
		issue.setPriority(named(json, "priority", Priority::new));
		issue.setStatus(named(json, "status", JiraStatus::new));
		issue.setResolution(named(json, "resolution", Resolution::new));
		issue.setCreated(date(json, "created"));
		issue.setUpdated(date(json, "updated"));
		issue.setDue(date(json, "due"));
		issue.setComponents(array(json.optJSONArray("components"), Component[]::new,
				(id, o) -> new Component(id, o.optString("name"))));
		issue.setFixVersions(array(json.optJSONArray("fixVersions"), Version[]::new,
				(id, o) -> new Version(id, o.optString("name"))));
		issue.setReportedVersions(array(json.optJSONArray("affectsVersions"), Version[]::new,
				(id, o) -> new Version(id, o.optString("name"))));
		issue.setCustomFields(array(json.optJSONArray("customFields"), CustomField[]::new, JiraClient::toCustomField));
		return issue;
	}

	private static JSONObject toJson(NamedObject object) throws JSONException {
		return object == null ? null : new JSONObject().put("id", object.getId()).put("name", object.getName());
	}

	private static JSONArray toJson(NamedObject[] objects) throws JSONException {
		final JSONArray result = new JSONArray();
		for (final NamedObject object : objects) {
			result.put(toJson(object));
		}
		return result;
	}

	private static JSONObject toJson(JiraIssue issue) throws JiraException {
		try {
			final JSONObject json = new JSONObject().put("project", new JSONObject().put("id", issue.getProject().getId()))
					.put("summary", issue.getSummary()).put("description", issue.getDescription())
					.put("environment", issue.getEnvironment()).put("assignee", issue.getAssignee())
					.put("type", toJson(issue.getType())).put("priority", toJson(issue.getPriority()))
					.put("status", toJson(issue.getStatus())).put("resolution", toJson(issue.getResolution()))
					.put("components", toJson(issue.getComponents())).put("fixVersions", toJson(issue.getFixVersions()))
					.put("affectsVersions", toJson(issue.getReportedVersions()));
			if (issue.getDue() != null) {
				json.put("due", issue.getDue().getTime());
			}
			final JSONArray custom = new JSONArray();
			for (final CustomField field : issue.getCustomFields()) {
				custom.put(new JSONObject().put("id", field.getId()).put("values", new JSONArray(field.getValues())));
			}
			return json.put("customFields", custom);
		} catch (final JSONException e) {
			throw new JiraException(e.getMessage(), e);
		}
	}
}
