package com.atlassian.connector.eclipse.internal.jira.core;

import com.atlassian.connector.eclipse.internal.jira.core.service.JiraClient;

import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * The Jira task data handler of one session: it builds and posts task data through the session's client.
 */
public class KlarosJiraTaskDataHandler extends JiraTaskDataHandler {

	private final String session;

	public KlarosJiraTaskDataHandler(final String session) {
		this.session = session;
	}

	@Override
	protected JiraClient getClient(final TaskRepository repository) {
		return KlarosJiraClientFactory.getDefault().getJiraClient(session, repository);
	}
}
