// Stand-in for the unserved Mylyn GitLab connector API: opens the java-gitlab-api connection for
// the project a task repository names, authenticated with the private token stored as its password.
package de.weingardt.mylyn.gitlab.core;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.gitlab.api.GitlabAPI;
import org.gitlab.api.GitlabAPIException;
import org.gitlab.api.models.GitlabProject;

public final class ConnectionManager {

	static final String PLUGIN_ID = "de.weingardt.mylyn.gitlab.core";

	private ConnectionManager() {
	}

	/**
	 * Connects to the GitLab server and looks up the project. The repository URL is the project's
	 * web URL; the server's base URL is the "gitlabBaseUrl" property, or the URL's scheme and host
	 * when that is empty, and the rest of the URL is the project path (namespace/name).
	 */
	public static GitlabConnection get(TaskRepository repository) throws CoreException {
		String url = trim(repository.getRepositoryUrl());
		String base = repository.getProperty("gitlabBaseUrl");
		if (base == null || base.isEmpty()) {
			URI uri = URI.create(url);
			base = uri.getScheme() + "://" + uri.getRawAuthority();
		}
		base = trim(base);
		String path = url.startsWith(base) ? trim(url.substring(base.length())).replaceAll("^/+|\\.git$", "") : "";
		int slash = path.lastIndexOf('/');
		if (slash <= 0) {
			throw error("The repository URL names no GitLab project: " + url, null);
		}
		AuthenticationCredentials credentials = repository.getCredentials(AuthenticationType.REPOSITORY);
		String token = credentials == null ? "" : credentials.getPassword();
		GitlabAPI api = GitlabAPI.connect(base, token);
		try {
			GitlabProject project = api.getProject(path.substring(0, slash), path.substring(slash + 1));
			return new GitlabConnection(base, project, api);
		} catch (IOException e) {
			throw error(e);
		}
	}

	private static String trim(String url) {
		return url.replaceAll("/+$", "");
	}

	/** A CoreException for a failed GitLab request; a rejected token says so in its message. */
	static CoreException error(IOException e) {
		String message;
		if (e instanceof GitlabAPIException && (((GitlabAPIException) e).getResponseCode() == 401
				|| ((GitlabAPIException) e).getResponseCode() == 403)) {
			message = "Connection not successful or user has insufficient access rights: " + e.getMessage();
		} else if (e instanceof FileNotFoundException) {
			message = "Not found: " + e.getMessage();
		} else {
			message = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		return error(message, e);
	}

	static CoreException error(String message, Throwable cause) {
		return new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, message, cause));
	}
}
