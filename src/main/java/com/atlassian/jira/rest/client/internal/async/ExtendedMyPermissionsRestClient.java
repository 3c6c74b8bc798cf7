package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.httpclient.api.HttpClient;
import com.atlassian.jira.rest.client.api.domain.Permissions;
import com.atlassian.jira.rest.client.api.domain.input.MyPermissionsInput;
import com.atlassian.jira.rest.client.internal.json.PermissionsJsonParser;
import com.atlassian.util.concurrent.Promise;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

/**
 * Permissions client that asks for one named permission, as newer Jira servers require.
 */
public class ExtendedMyPermissionsRestClient extends AsynchronousMyPermissionsRestClient {

	private final URI baseUri;

	private final String permission;

	/**
	 * @param baseUri
	 *            The URL of the REST API of the Jira server.
	 * @param permission
	 *            The key of the permission to ask for, e.g. BROWSE_PROJECTS.
	 */
	public ExtendedMyPermissionsRestClient(URI baseUri, HttpClient client, String permission) {
		super(baseUri, client);
		this.baseUri = baseUri;
		this.permission = permission;
	}

	@Override
	public Promise<Permissions> getMyPermissions(MyPermissionsInput permissionInput) {
		UriBuilder builder = UriBuilder.fromUri(baseUri).path("mypermissions").queryParam("permissions", permission);
		if (permissionInput != null) {
			addParam(builder, "projectKey", permissionInput.getProjectKey());
			addParam(builder, "projectId", permissionInput.getProjectId());
			addParam(builder, "issueKey", permissionInput.getIssueKey());
			addParam(builder, "issueId", permissionInput.getIssueId());
		}
		return getAndParse(builder.build(), new PermissionsJsonParser());
	}

	private static void addParam(UriBuilder builder, String name, Object value) {
		if (value != null) {
			builder.queryParam(name, value);
		}
	}
}
