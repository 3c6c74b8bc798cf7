/*
 * Stand-in for the unserved Atlassian Mylyn Jira connector API: the attribute mapper of Jira task data; a null
 * value clears the attribute.
 */
package com.atlassian.connector.eclipse.internal.jira.core;

import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;

public class JiraAttributeMapper extends TaskAttributeMapper {

	public JiraAttributeMapper(TaskRepository taskRepository) {
		super(taskRepository);
	}

	@Override
	public void setValue(TaskAttribute attribute, String value) {
		if (value == null) {
			attribute.clearValues();
		} else {
			super.setValue(attribute, value);
		}
	}
}
