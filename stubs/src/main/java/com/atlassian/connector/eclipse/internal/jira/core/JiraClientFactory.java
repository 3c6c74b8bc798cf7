/*
 * Stand-in for the unserved Atlassian Mylyn Jira connector API: makes the Jira client of a task repository.
 */
package com.atlassian.connector.eclipse.internal.jira.core;

import com.atlassian.connector.eclipse.internal.jira.core.service.JiraClient;

import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.TaskRepositoryLocationFactory;

public class JiraClientFactory {

	private final TaskRepositoryLocationFactory locationFactory = new TaskRepositoryLocationFactory();

	/** A new client for the repository's URL; it reads the repository's credentials at each call. */
	public JiraClient createClient(TaskRepository repository) {
		return new JiraClient(locationFactory.createWebLocation(repository));
	}
}
