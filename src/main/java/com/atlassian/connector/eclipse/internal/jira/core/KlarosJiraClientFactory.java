package com.atlassian.connector.eclipse.internal.jira.core;

import com.atlassian.connector.eclipse.internal.jira.core.service.JiraClient;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * Hands out one Jira client per session and repository URL, so two sessions against the same URL keep apart.
 */
public class KlarosJiraClientFactory extends JiraClientFactory {

	private static final KlarosJiraClientFactory DEFAULT = new KlarosJiraClientFactory();

	/** Keys are "session:repositoryUrl". */
	private final Map<String, JiraClient> clients = new HashMap<>();

	public static KlarosJiraClientFactory getDefault() {
		return DEFAULT;
	}

	/**
	 * Gets the client of the session for the repository, creating it on first use.
	 */
	public synchronized JiraClient getJiraClient(final String session, final TaskRepository repository) {
		return clients.computeIfAbsent(key(session, repository), k -> createClient(repository));
	}

	/**
	 * Drops the client of the session for the repository; the next request creates a new one.
	 */
	public synchronized void repositoryRemoved(final String session, final TaskRepository repository) {
		clients.remove(key(session, repository));
	}

	private static String key(final String session, final TaskRepository repository) {
		return session + ":" + repository.getRepositoryUrl();
	}
}
