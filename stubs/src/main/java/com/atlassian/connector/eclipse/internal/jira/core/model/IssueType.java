/*
 * Stand-in for the unserved Atlassian Mylyn Jira connector API: a Jira issue type, possibly a sub-task type.
 */
package com.atlassian.connector.eclipse.internal.jira.core.model;

public class IssueType extends NamedObject {

	private final boolean subTaskType;

	public IssueType(String id, String name, boolean subTaskType) {
		super(id, name);
		this.subTaskType = subTaskType;
	}

	public boolean isSubTaskType() {
		return subTaskType;
	}
}
