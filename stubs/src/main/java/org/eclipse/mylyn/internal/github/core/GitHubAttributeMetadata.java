/*
 * Stand-in for the unserved Mylyn GitHub connector API: the metadata (task attribute id,
 * label, type) of one GitHub issue attribute.
 */
package org.eclipse.mylyn.internal.github.core;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;

public class GitHubAttributeMetadata {

	private final String id;
	private final String label;
	private final String type;
	private final boolean readOnly;

	public GitHubAttributeMetadata(String id, String label, String type, boolean readOnly) {
		this.id = id;
		this.label = label;
		this.type = type;
		this.readOnly = readOnly;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getType() {
		return type;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Creates the attribute under the task data's root, with this label, type and read-only flag.
	 */
	public TaskAttribute create(TaskData data) {
		TaskAttribute attribute = data.getRoot().createAttribute(id);
		attribute.getMetaData().defaults().setLabel(label).setType(type).setReadOnly(readOnly);
		return attribute;
	}
}
