// Stand-in for the unserved Mylyn GitLab connector API: the actions an issue update can take,
// each with the label stored as the task operation and the java-gitlab-api action it maps to.
package de.weingardt.mylyn.gitlab.core;

import org.gitlab.api.models.GitlabIssue;

public enum GitlabAction {
	LEAVE("leave", GitlabIssue.Action.LEAVE),
	CLOSE("close", GitlabIssue.Action.CLOSE),
	REOPEN("reopen", GitlabIssue.Action.REOPEN);

	public final String label;
	final GitlabIssue.Action action;

	GitlabAction(String label, GitlabIssue.Action action) {
		this.label = label;
		this.action = action;
	}

	/** The action with the given label; LEAVE for null or an unknown label. */
	static GitlabAction find(String label) {
		for (GitlabAction value : values()) {
			if (value.label.equals(label)) {
				return value;
			}
		}
		return LEAVE;
	}
}
