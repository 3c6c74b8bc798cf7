/*
 * Stand-in for the unserved Mylyn GitHub connector API: the repository id and the
 * egit-github client for a task repository's URL.
 */
package org.eclipse.mylyn.internal.github.core;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.tasks.core.TaskRepository;

public final class GitHub {

	public static final String CONNECTOR_KIND = "github";
	public static final String PLUGIN_ID = "org.eclipse.mylyn.github.core";

	private GitHub() {
	}

	/**
	 * @return the owner/name the URL names (http://host/owner/name), or null if it names none
	 */
	public static RepositoryId getRepository(String url) {
		return RepositoryId.createFromUrl(url);
	}

	/**
	 * A client for the repository's host (github.com goes to its API host, any other host to
	 * its /api/v3 prefix) with the repository credentials, if any.
	 */
	public static GitHubClient createClient(TaskRepository repository) throws CoreException {
		URL url;
		try {
			url = new URL(repository.getRepositoryUrl());
		} catch (MalformedURLException e) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
		}
		GitHubClient client = "github.com".equals(url.getHost()) ? new GitHubClient()
				: new GitHubClient(url.getHost(), url.getPort(), url.getProtocol());
		AuthenticationCredentials credentials = repository.getCredentials(AuthenticationType.REPOSITORY);
		if (credentials != null) {
			client.setCredentials(credentials.getUserName(), credentials.getPassword());
		}
		return client;
	}

	/**
	 * @return the repository id of the task repository; fails if its URL names none
	 */
	public static RepositoryId getRepositoryId(TaskRepository repository) throws CoreException {
		RepositoryId id = getRepository(repository.getRepositoryUrl());
		if (id == null) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID,
					"No GitHub repository in URL " + repository.getRepositoryUrl()));
		}
		return id;
	}

	/**
	 * Wraps a failed request; the status message is the request's message
	 * (e.g. "Bad credentials (401)", "Not Found (404)").
	 */
	public static CoreException createException(IOException e) {
		return new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
	}
}
