// Stand-in for the unserved Mylyn Trac connector API: the standard Trac ticket fields and the
// common Mylyn task attribute each one stands for.
package org.eclipse.mylyn.internal.trac.core;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;

public enum TracAttribute {

	CHANGE_TIME("changetime", TaskAttribute.DATE_MODIFICATION),
	COMPONENT("component", TaskAttribute.COMPONENT),
	DESCRIPTION("description", TaskAttribute.DESCRIPTION),
	KEYWORDS("keywords", TaskAttribute.KEYWORDS),
	MILESTONE("milestone", null),
	OWNER("owner", TaskAttribute.USER_ASSIGNED),
	PRIORITY("priority", TaskAttribute.PRIORITY),
	REPORTER("reporter", TaskAttribute.USER_REPORTER),
	RESOLUTION("resolution", TaskAttribute.RESOLUTION),
	STATUS("status", TaskAttribute.STATUS),
	SUMMARY("summary", TaskAttribute.SUMMARY),
	TIME("time", TaskAttribute.DATE_CREATION),
	TYPE("type", TaskAttribute.TASK_KIND),
	VERSION("version", TaskAttribute.VERSION);

	private final String tracKey;

	private final String taskKey;

	TracAttribute(String tracKey, String taskKey) {
		this.tracKey = tracKey;
		this.taskKey = taskKey;
	}

	/** @return the field name Trac uses */
	public String getTracKey() {
		return tracKey;
	}

	/** @return the common Mylyn attribute id, or null */
	public String getTaskKey() {
		return taskKey;
	}

	/** @return the attribute standing for the common Mylyn attribute id, or null */
	public static TracAttribute fromTaskKey(String taskKey) {
		for (TracAttribute attribute : values()) {
			if (taskKey.equals(attribute.taskKey)) {
				return attribute;
			}
		}
		return null;
	}
}
