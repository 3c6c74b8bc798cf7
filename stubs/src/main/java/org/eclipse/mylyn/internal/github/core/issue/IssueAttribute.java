/*
 * Stand-in for the unserved Mylyn GitHub connector API: the attributes of a GitHub issue in
 * task data. Common ones use the Mylyn common ids, so TaskMapper reads them.
 */
package org.eclipse.mylyn.internal.github.core.issue;

import org.eclipse.mylyn.internal.github.core.GitHubAttributeMetadata;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;

/**
 * Holds fewer constants than the Mylyn GitHub connector's IssueAttribute, which also has, for
 * example, a new comment attribute and gravatar attributes.
 */
public enum IssueAttribute {

	KEY(TaskAttribute.TASK_KEY, "Number", TaskAttribute.TYPE_SHORT_TEXT, true),
	TITLE(TaskAttribute.SUMMARY, "Title", TaskAttribute.TYPE_SHORT_RICH_TEXT, false),
	BODY(TaskAttribute.DESCRIPTION, "Description", TaskAttribute.TYPE_LONG_RICH_TEXT, false),
	STATUS(TaskAttribute.STATUS, "Status", TaskAttribute.TYPE_SHORT_TEXT, true),
	ASSIGNEE(TaskAttribute.USER_ASSIGNED, "Assignee", TaskAttribute.TYPE_PERSON, false),
	REPORTER(TaskAttribute.USER_REPORTER, "Reporter", TaskAttribute.TYPE_PERSON, true),
	CREATION_DATE(TaskAttribute.DATE_CREATION, "Created", TaskAttribute.TYPE_DATETIME, true),
	MODIFICATION_DATE(TaskAttribute.DATE_MODIFICATION, "Modified", TaskAttribute.TYPE_DATETIME, true),
	CLOSED_DATE(TaskAttribute.DATE_COMPLETION, "Closed", TaskAttribute.TYPE_DATETIME, true),
	URL(TaskAttribute.TASK_URL, "URL", TaskAttribute.TYPE_URL, true),
	LABELS("github.issue.labels", "Labels", TaskAttribute.TYPE_MULTI_SELECT, false),
	MILESTONE("github.issue.milestone", "Milestone", TaskAttribute.TYPE_SINGLE_SELECT, false);

	private final GitHubAttributeMetadata metadata;

	IssueAttribute(String id, String label, String type, boolean readOnly) {
		metadata = new GitHubAttributeMetadata(id, label, type, readOnly);
	}

	public GitHubAttributeMetadata getMetadata() {
		return metadata;
	}
}
