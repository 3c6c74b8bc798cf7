package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.httpclient.api.HttpClient;
import com.atlassian.jira.rest.client.api.MetadataRestClient;
import com.atlassian.jira.rest.client.api.SessionRestClient;
import com.atlassian.jira.rest.client.api.domain.CimFieldInfo;
import com.atlassian.jira.rest.client.api.domain.input.IssueInput;
import com.atlassian.jira.rest.client.internal.json.CimFieldsInfoMapJsonParser;
import com.atlassian.jira.rest.client.internal.json.JsonObjectParser;
import com.atlassian.jira.rest.client.internal.json.gen.IssueInputJsonGenerator;
import com.atlassian.util.concurrent.Promise;

import java.net.URI;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.codehaus.jettison.json.JSONException;

/**
 * Issue client that adds what this client version lacks: the edit metadata of an issue and the
 * update of an issue.
 */
public class AsynchronousExtendedIssueRestClient extends AsynchronousIssueRestClient {

	private final URI baseUri;

	/**
	 * @param serverUri
	 *            The URL of the Jira server; the REST path is appended here.
	 */
	public AsynchronousExtendedIssueRestClient(URI serverUri, HttpClient client, SessionRestClient sessionRestClient,
			MetadataRestClient metadataRestClient) {
		super(restUri(serverUri), client, sessionRestClient, metadataRestClient);
		this.baseUri = restUri(serverUri);
	}

	private static URI restUri(URI serverUri) {
		return UriBuilder.fromUri(serverUri).path("/rest/api/latest").build();
	}

	/**
	 * @return The fields that can be edited in the issue with the given id or key, keyed by field id.
	 */
	public Promise<Map<String, CimFieldInfo>> getEditIssueMetadata(String issueKey) {
		URI uri = UriBuilder.fromUri(baseUri).path("issue").path(issueKey).path("editmeta").build();
		JsonObjectParser<Map<String, CimFieldInfo>> parser = json -> new CimFieldsInfoMapJsonParser()
				.parse(json.getJSONObject("fields"));
		return getAndParse(uri, parser);
	}

	/**
	 * Stores the given input in the issue with the given id or key.
	 */
	public Promise<Void> updateIssue(String issueKey, IssueInput issue) {
		URI uri = UriBuilder.fromUri(baseUri).path("issue").path(issueKey).build();
		try {
			String entity = new IssueInputJsonGenerator().generate(issue).toString();
			return call(client().newRequest(uri).setEntity(entity).setContentType("application/json").put());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
