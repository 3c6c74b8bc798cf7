/*
 * Stand-in for the unserved Atlassian Mylyn Jira connector API: the task data attributes of a Jira issue, with
 * their ids, types and labels. The common ones use Mylyn's own ids so TaskMapper reads them.
 */
package com.atlassian.connector.eclipse.internal.jira.core;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;

/**
 * This stub lists only these seventeen attributes; the Jira connector's enum also covers others,
 * such as time estimates and comments.
 */
public enum JiraAttribute {

	ISSUE_KEY(TaskAttribute.TASK_KEY, TaskAttribute.TYPE_SHORT_TEXT, "Key"),
	PROJECT(TaskAttribute.PRODUCT, TaskAttribute.TYPE_SINGLE_SELECT, "Project"),
	SUMMARY(TaskAttribute.SUMMARY, TaskAttribute.TYPE_SHORT_RICH_TEXT, "Summary"),
	DESCRIPTION(TaskAttribute.DESCRIPTION, TaskAttribute.TYPE_LONG_RICH_TEXT, "Description"),
	STATUS(TaskAttribute.STATUS, TaskAttribute.TYPE_SHORT_TEXT, "Status"),
	TYPE(TaskAttribute.TASK_KIND, TaskAttribute.TYPE_SINGLE_SELECT, "Type"),
	PRIORITY(TaskAttribute.PRIORITY, TaskAttribute.TYPE_SINGLE_SELECT, "Priority"),
	RESOLUTION(TaskAttribute.RESOLUTION, TaskAttribute.TYPE_SINGLE_SELECT, "Resolution"),
	COMPONENTS("attribute.jira.components", TaskAttribute.TYPE_MULTI_SELECT, "Components"),
	FIXVERSIONS("attribute.jira.fixversions", TaskAttribute.TYPE_MULTI_SELECT, "Fix Versions"),
	AFFECTSVERSIONS("attribute.jira.affectsversions", TaskAttribute.TYPE_MULTI_SELECT, "Affects Versions"),
	ENVIRONMENT("attribute.jira.environment", TaskAttribute.TYPE_LONG_TEXT, "Environment"),
	USER_ASSIGNED(TaskAttribute.USER_ASSIGNED, TaskAttribute.TYPE_PERSON, "Assignee"),
	USER_REPORTER(TaskAttribute.USER_REPORTER, TaskAttribute.TYPE_PERSON, "Reporter"),
	DUE_DATE(TaskAttribute.DATE_DUE, TaskAttribute.TYPE_DATE, "Due Date"),
	CREATION_DATE(TaskAttribute.DATE_CREATION, TaskAttribute.TYPE_DATE, "Created"),
	MODIFICATION_DATE(TaskAttribute.DATE_MODIFICATION, TaskAttribute.TYPE_DATE, "Updated");

	private final String id;

	private final String type;

	private final String label;

	JiraAttribute(String id, String type, String label) {
		this.id = id;
		this.type = type;
		this.label = label;
	}

	public String id() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}
}
