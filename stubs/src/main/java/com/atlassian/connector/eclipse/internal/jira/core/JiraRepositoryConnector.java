/*
 * Stand-in for the unserved Atlassian Mylyn Jira connector API: the Mylyn repository connector for Jira. Task
 * data is read through the client a subclass gives for the repository; issues are reached by id or key.
 */
package com.atlassian.connector.eclipse.internal.jira.core;

import com.atlassian.connector.eclipse.internal.jira.core.model.JiraIssue;
import com.atlassian.connector.eclipse.internal.jira.core.service.JiraClient;
import com.atlassian.connector.eclipse.internal.jira.core.service.JiraException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.mylyn.tasks.core.data.TaskMapper;
import org.eclipse.mylyn.tasks.core.sync.ISynchronizationSession;

public abstract class JiraRepositoryConnector extends AbstractRepositoryConnector {

	public static final String CONNECTOR_KIND = "jira";

	static final String PLUGIN_ID = "com.atlassian.connector.eclipse.jira.core";

	private static final String BROWSE = "/browse/";

	/** The client for the given repository. */
	protected abstract JiraClient getClient(TaskRepository repository);

	@Override
	public abstract JiraTaskDataHandler getTaskDataHandler();

	@Override
	public TaskData getTaskData(TaskRepository repository, String taskId, IProgressMonitor monitor)
			throws CoreException {
		final JiraClient client = getClient(repository);
		final JiraIssue issue;
		try {
			issue = client.getIssueById(taskId, monitor);
		} catch (final JiraException e) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
		}
		if (issue == null) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "No Jira issue " + taskId));
		}
		return getTaskDataHandler().createTaskData(repository, client, issue, null, monitor);
	}

	@Override
	public boolean canCreateNewTask(TaskRepository repository) {
		return true;
	}

	@Override
	public boolean canCreateTaskFromKey(TaskRepository repository) {
		return true;
	}

	@Override
	public String getConnectorKind() {
		return CONNECTOR_KIND;
	}

	@Override
	public String getLabel() {
		return "Jira";
	}

	@Override
	public String getRepositoryUrlFromTaskUrl(String taskUrl) {
		final int index = taskUrl.indexOf(BROWSE);
		return index < 0 ? null : taskUrl.substring(0, index);
	}

	@Override
	public String getTaskIdFromTaskUrl(String taskUrl) {
		final int index = taskUrl.indexOf(BROWSE);
		return index < 0 ? null : taskUrl.substring(index + BROWSE.length());
	}

	@Override
	public String getTaskUrl(String repositoryUrl, String taskId) {
		return repositoryUrl.replaceAll("/+$", "") + BROWSE + taskId;
	}

	@Override
	public boolean hasTaskChanged(TaskRepository repository, ITask task, TaskData taskData) {
		final java.util.Date changed = getTaskMapping(taskData).getModificationDate();
		return changed == null || !changed.equals(task.getModificationDate());
	}

	@Override
	public IStatus performQuery(TaskRepository repository, IRepositoryQuery query, TaskDataCollector collector,
			ISynchronizationSession session, IProgressMonitor monitor) {
		// Every query gives an error status in this stub, unlike the Jira connector, which runs
		// the query and collects the matching tasks.
		return new Status(IStatus.ERROR, PLUGIN_ID, "Jira queries are not supported");
	}

	@Override
	public void updateRepositoryConfiguration(TaskRepository repository, IProgressMonitor monitor)
			throws CoreException {
		try {
			getClient(repository).getCache().refreshDetails(monitor);
		} catch (final JiraException e) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
		}
	}

	@Override
	public void updateTaskFromTaskData(TaskRepository repository, ITask task, TaskData taskData) {
		new TaskMapper(taskData).applyTo(task);
	}
}
