/* Stand-in for the unserved Mantis Mylyn connector API: the client that talks to the Mantis server at the
   repository URL, one form-encoded POST per call (action, credentials, fields) answered with JSON. */
package com.itsolut.mantis.core;

import com.itsolut.mantis.core.exception.MantisException;
import com.itsolut.mantis.core.exception.MantisLocalException;
import com.itsolut.mantis.core.exception.MantisRemoteException;
import com.itsolut.mantis.core.exception.TicketNotFoundException;
import com.itsolut.mantis.core.model.MantisCustomField;
import com.itsolut.mantis.core.model.MantisCustomFieldType;
import com.itsolut.mantis.core.model.MantisETA;
import com.itsolut.mantis.core.model.MantisPriority;
import com.itsolut.mantis.core.model.MantisProject;
import com.itsolut.mantis.core.model.MantisProjectCategory;
import com.itsolut.mantis.core.model.MantisProjection;
import com.itsolut.mantis.core.model.MantisReproducibility;
import com.itsolut.mantis.core.model.MantisResolution;
import com.itsolut.mantis.core.model.MantisSeverity;
import com.itsolut.mantis.core.model.MantisTicket;
import com.itsolut.mantis.core.model.MantisTicketStatus;
import com.itsolut.mantis.core.model.MantisUser;
import com.itsolut.mantis.core.model.MantisVersion;
import com.itsolut.mantis.core.model.MantisViewState;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.eclipse.core.runtime.IProgressMonitor;

public class MantisClient implements IMantisClient {

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final String url;

    private final String username;

    private final String password;

    private MantisCacheData cacheData;

    public MantisClient(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    boolean hasCredentials(String otherUsername, String otherPassword) {
        return Objects.equals(username, otherUsername) && Objects.equals(password, otherPassword);
    }

    @Override
    public synchronized MantisCacheData getCacheData() throws MantisException {
        // The repository data is fetched once per client and then kept. This stub never refreshes
        // it, since its connector's updateRepositoryConfiguration is empty, so new projects,
        // versions or users show up only after a credential change creates a new client. The
        // Mantis connector refreshes this cache when a configuration update is requested.
        if (cacheData == null) {
            cacheData = readCacheData(call("cache", new LinkedHashMap<String, String>()));
        }
        return cacheData;
    }

    @Override
    public MantisCache getCache(IProgressMonitor monitor) throws MantisException {
        return new MantisCache(getCacheData());
    }

    @Override
    public MantisTicket getTicket(int id, IProgressMonitor monitor) throws MantisException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("id", Integer.toString(id));
        try {
            JSONObject issue = call("get", params).getJSONObject("issue");
            MantisTicket ticket = new MantisTicket(issue.getInt("id"));
            // Only the built-in keys and the custom fields are read into the ticket. Notes,
            // attachments and relationships, which the Mantis connector's tickets also carry, are
            // never filled in this stub.
            for (MantisTicket.Key key : MantisTicket.Key.values()) {
                if (issue.has(key.getKey())) {
                    ticket.putBuiltinValue(key, issue.getString(key.getKey()));
                }
            }
            JSONObject custom = issue.getJSONObject("custom");
            for (Iterator<?> names = custom.keys(); names.hasNext();) {
                String name = (String) names.next();
                ticket.getCustomFieldValues().put(name, custom.getString(name));
            }
            return ticket;
        } catch (JSONException e) {
            throw new MantisRemoteException("Unreadable issue from " + url + ": " + e.getMessage());
        }
    }

    @Override
    public int createTicket(MantisTicket ticket, IProgressMonitor monitor) throws MantisException {
        try {
            return call("create", toParams(ticket)).getInt("id");
        } catch (JSONException e) {
            throw new MantisRemoteException("No issue id from " + url + ": " + e.getMessage());
        }
    }

    @Override
    public void updateTicket(MantisTicket ticket, IProgressMonitor monitor) throws MantisException {
        Map<String, String> params = toParams(ticket);
        params.put("id", Integer.toString(ticket.getId()));
        call("update", params);
    }

    private static Map<String, String> toParams(MantisTicket ticket) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (Map.Entry<MantisTicket.Key, String> entry : ticket.getValues().entrySet()) {
            params.put(entry.getKey().getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : ticket.getCustomFieldValues().entrySet()) {
            params.put("custom." + entry.getKey(), entry.getValue());
        }
        return params;
    }

    /**
     * Posts one call. No answer is a local failure; an error answer carries the server's message
     * ("fault"), and HTTP 404 means the asked ticket does not exist.
     */
    private JSONObject call(String action, Map<String, String> params) throws MantisException {
        StringBuilder body = new StringBuilder("action=").append(action);
        params.put("username", username);
        params.put("password", password);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                body.append('&').append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            }
        }
        HttpResponse<String> response;
        try {
            // This stub sends a form-encoded POST and reads JSON, unlike the Mantis connector,
            // which calls the server's SOAP interface.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
            response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException | IllegalArgumentException e) {
            throw new MantisLocalException("Unable to reach " + url + ": " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new MantisLocalException("Interrupted while calling " + url, e);
        }
        JSONObject answer;
        try {
            answer = new JSONObject(response.body());
        } catch (JSONException e) {
            throw new MantisRemoteException("No Mantis answer from " + url + " (HTTP " + response.statusCode() + ")");
        }
        if (response.statusCode() == 404) {
            throw new TicketNotFoundException(answer.optString("fault"));
        } else if (response.statusCode() != 200) {
            throw new MantisRemoteException(answer.optString("fault", "HTTP " + response.statusCode()));
        }
        return answer;
    }

    private MantisCacheData readCacheData(JSONObject answer) throws MantisException {
        MantisCacheData data = new MantisCacheData();
        try {
            JSONArray projects = answer.getJSONArray("projects");
            for (int i = 0; i < projects.length(); i++) {
                JSONObject project = projects.getJSONObject(i);
                int id = project.getInt("id");
                data.projects.add(new MantisProject(project.getString("name"), id));
                List<MantisProjectCategory> categories = new ArrayList<MantisProjectCategory>();
                List<MantisVersion> versions = new ArrayList<MantisVersion>();
                List<MantisUser> users = new ArrayList<MantisUser>();
                for (String name : strings(project.getJSONArray("categories"))) {
                    categories.add(new MantisProjectCategory(name));
                }
                for (String name : strings(project.getJSONArray("versions"))) {
                    versions.add(new MantisVersion(name));
                }
                for (String name : strings(project.getJSONArray("users"))) {
                    users.add(new MantisUser(name));
                }
                List<MantisCustomField> fields = new ArrayList<MantisCustomField>();
                JSONArray customFields = project.getJSONArray("customFields");
                for (int j = 0; j < customFields.length(); j++) {
                    JSONObject field = customFields.getJSONObject(j);
                    JSONArray possible = field.optJSONArray("possibleValues");
                    fields.add(new MantisCustomField(field.getInt("id"), field.getString("name"),
                            MantisCustomFieldType.valueOf(field.getString("type")),
                            possible != null ? strings(possible).toArray(new String[0]) : null, field.optString("defaultValue", null)));
                }
                data.categoriesByProjectId.put(id, categories);
                data.versionsByProjectId.put(id, versions);
                data.usersByProjectId.put(id, users);
                data.customFieldsByProjectId.put(id, fields);
            }
            JSONObject enums = answer.getJSONObject("enums");
            readEnum(enums, "priority", MantisPriority::new, data.priorities);
            readEnum(enums, "severity", MantisSeverity::new, data.severities);
            readEnum(enums, "reproducibility", MantisReproducibility::new, data.reproducibilities);
            readEnum(enums, "status", MantisTicketStatus::new, data.statuses);
            readEnum(enums, "resolution", MantisResolution::new, data.resolutions);
            readEnum(enums, "projection", MantisProjection::new, data.projections);
            readEnum(enums, "eta", MantisETA::new, data.etas);
            readEnum(enums, "view_state", MantisViewState::new, data.viewStates);
            JSONObject defaults = answer.getJSONObject("defaults");
            data.defaultProjection = defaults.getInt("projection");
            data.defaultEta = defaults.getInt("eta");
            data.defaultViewState = defaults.getInt("view_state");
        } catch (JSONException | IllegalArgumentException e) {
            throw new MantisRemoteException("Unreadable repository data from " + url + ": " + e.getMessage());
        }
        return data;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getString(i));
        }
        return result;
    }

    /**
     * An enumeration is an array of [value, name] pairs.
     */
    private static <T> void readEnum(JSONObject enums, String key, BiFunction<String, Integer, T> factory, List<T> into)
            throws JSONException {
        JSONArray array = enums.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
            into.add(factory.apply(array.getJSONArray(i).getString(1), array.getJSONArray(i).getInt(0)));
        }
    }
}
