// Stand-in for the unserved Mylyn GitLab connector API: the issue fields and the task data keys
// they are stored under (the Mylyn common keys where one fits, so TaskMapper reads them).
package de.weingardt.mylyn.gitlab.core;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;

public enum GitlabAttribute {
	TITLE(TaskAttribute.SUMMARY, "Title", TaskAttribute.TYPE_SHORT_RICH_TEXT),
	BODY(TaskAttribute.DESCRIPTION, "Description", TaskAttribute.TYPE_LONG_RICH_TEXT),
	STATUS(TaskAttribute.STATUS, "State", TaskAttribute.TYPE_SHORT_TEXT),
	ASSIGNEE(TaskAttribute.USER_ASSIGNED, "Assignee", TaskAttribute.TYPE_SINGLE_SELECT),
	LABELS("gitlab.labels", "Labels", TaskAttribute.TYPE_SHORT_TEXT),
	MILESTONE("gitlab.milestone", "Milestone", TaskAttribute.TYPE_SINGLE_SELECT);

	private final String taskKey;
	private final String label;
	private final String type;

	GitlabAttribute(String taskKey, String label, String type) {
		this.taskKey = taskKey;
		this.label = label;
		this.type = type;
	}

	public String getTaskKey() {
		return taskKey;
	}

	/** Creates this attribute (empty) on the root of the task data, or returns the existing one. */
	TaskAttribute create(TaskData data) {
		TaskAttribute attribute = data.getRoot().getAttribute(taskKey);
		if (attribute == null) {
			attribute = data.getRoot().createAttribute(taskKey);
			attribute.getMetaData().defaults().setLabel(label).setType(type);
		}
		return attribute;
	}
}
