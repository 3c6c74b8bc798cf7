// Stand-in for the unserved Mylyn GitLab connector API: one authenticated java-gitlab-api
// connection to a project, with the project's milestones and members.
package de.weingardt.mylyn.gitlab.core;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.gitlab.api.GitlabAPI;
import org.gitlab.api.models.GitlabMilestone;
import org.gitlab.api.models.GitlabProject;
import org.gitlab.api.models.GitlabProjectMember;

public class GitlabConnection {

	/** The server's base URL. */
	public final String host;

	/** The project the repository URL names. */
	public final GitlabProject project;

	private final GitlabAPI api;

	public GitlabConnection(String host, GitlabProject project, GitlabAPI api) {
		this.host = host;
		this.project = project;
		this.api = api;
	}

	public GitlabAPI api() {
		return api;
	}

	public List<GitlabMilestone> getMilestones() throws CoreException {
		try {
			return api.getMilestones(project);
		} catch (IOException e) {
			throw ConnectionManager.error(e);
		}
	}

	public List<GitlabProjectMember> getProjectMembers() throws CoreException {
		try {
			return api.getProjectMembers(project);
		} catch (IOException e) {
			throw ConnectionManager.error(e);
		}
	}
}
