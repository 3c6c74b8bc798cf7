package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.httpclient.api.HttpClient;
import com.atlassian.jira.rest.client.api.domain.SearchResult;
import com.atlassian.jira.rest.client.internal.json.SearchResultJsonParser;
import com.atlassian.util.concurrent.Promise;

import java.net.URI;
import java.util.Set;

import javax.ws.rs.core.UriBuilder;

/**
 * Search client whose JQL query validation can be switched off, so that a query naming an issue
 * that does not exist still returns the others.
 */
public class ExtendedAsynchronousSearchRestClient extends AsynchronousSearchRestClient {

	private final URI searchUri;

	private boolean validateQuery = true;

	/**
	 * @param serverUri
	 *            The URL of the Jira server; the REST path is appended here.
	 */
	public ExtendedAsynchronousSearchRestClient(URI serverUri, HttpClient client) {
		super(UriBuilder.fromUri(serverUri).path("/rest/api/latest").build(), client);
		searchUri = UriBuilder.fromUri(serverUri).path("/rest/api/latest/search").build();
	}

	public void setValidateQuery(boolean validateQuery) {
		this.validateQuery = validateQuery;
	}

	@Override
	public Promise<SearchResult> searchJql(String jql, Integer maxResults, Integer startAt, Set<String> fields) {
		UriBuilder builder = UriBuilder.fromUri(searchUri).queryParam("jql", jql)
				.queryParam("validateQuery", validateQuery).queryParam("expand", "schema,names");
		if (maxResults != null) {
			builder.queryParam("maxResults", maxResults);
		}
		if (startAt != null) {
			builder.queryParam("startAt", startAt);
		}
		if (fields != null) {
			builder.queryParam("fields", String.join(",", fields));
		}
		return getAndParse(builder.build(), new SearchResultJsonParser());
	}
}
