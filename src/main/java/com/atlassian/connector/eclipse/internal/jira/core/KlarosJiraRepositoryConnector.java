/*
 * Binds the inherited Jira connector to one session string: client lookup goes to the shared
 * factory keyed by session and repository URL, and the task data handler built here carries the
 * same session, so both reach the same client.
 */
package com.atlassian.connector.eclipse.internal.jira.core;

import com.atlassian.connector.eclipse.internal.jira.core.service.JiraClient;

import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * The Jira repository connector of one session: task data is read through the session's client.
 */
public class KlarosJiraRepositoryConnector extends JiraRepositoryConnector {

	private final String session;

	private final KlarosJiraTaskDataHandler taskDataHandler;

	public KlarosJiraRepositoryConnector(final String session) {
		this.session = session;
		this.taskDataHandler = new KlarosJiraTaskDataHandler(session);
	}

	@Override
	protected JiraClient getClient(final TaskRepository repository) {
		return KlarosJiraClientFactory.getDefault().getJiraClient(session, repository);
	}

	@Override
	public KlarosJiraTaskDataHandler getTaskDataHandler() {
		return taskDataHandler;
	}
}
