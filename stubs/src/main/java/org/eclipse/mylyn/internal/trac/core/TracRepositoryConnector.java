// Stand-in for the unserved Mylyn Trac connector API: the repository connector, reading tickets
// through the client its client manager hands out for a repository.
package org.eclipse.mylyn.internal.trac.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.internal.trac.core.client.ITracClient;
import org.eclipse.mylyn.internal.trac.core.client.TracException;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.TaskRepositoryLocationFactory;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.mylyn.tasks.core.sync.ISynchronizationSession;

public class TracRepositoryConnector extends AbstractRepositoryConnector {

	public static final String CONNECTOR_KIND = "trac";

	static final String PLUGIN_ID = "org.eclipse.mylyn.trac.core";

	private static final String TICKET_PATH = "/ticket/";

	private final TracTaskDataHandler taskDataHandler = new TracTaskDataHandler(this);

	private TracClientManager clientManager;

	private TaskRepositoryLocationFactory taskRepositoryLocationFactory = new TaskRepositoryLocationFactory();

	public synchronized TracClientManager getClientManager() {
		if (clientManager == null) {
			clientManager = new TracClientManager(null, getTaskRepositoryLocationFactory());
		}
		return clientManager;
	}

	public TaskRepositoryLocationFactory getTaskRepositoryLocationFactory() {
		return taskRepositoryLocationFactory;
	}

	public synchronized void setTaskRepositoryLocationFactory(TaskRepositoryLocationFactory factory) {
		this.taskRepositoryLocationFactory = factory;
		if (clientManager != null) {
			clientManager.setTaskRepositoryLocationFactory(factory);
		}
	}

	public void stop() {
		if (clientManager != null) {
			clientManager.writeCache();
		}
	}

	@Override
	public TaskData getTaskData(TaskRepository repository, String taskId, IProgressMonitor monitor)
			throws CoreException {
		ITracClient client = getClientManager().getTracClient(repository);
		try {
			client.updateAttributes(monitor, false);
			return taskDataHandler.createTaskData(repository, client, client.getTicket(Integer.parseInt(taskId), monitor));
		} catch (TracException e) {
			throw toCoreException(e);
		}
	}

	static CoreException toCoreException(TracException e) {
		return new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
	}

	@Override
	public TracTaskDataHandler getTaskDataHandler() {
		return taskDataHandler;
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
		return "Trac";
	}

	@Override
	public String getRepositoryUrlFromTaskUrl(String taskUrl) {
		int index = taskUrl == null ? -1 : taskUrl.lastIndexOf(TICKET_PATH);
		return index < 0 ? null : taskUrl.substring(0, index);
	}

	@Override
	public String getTaskIdFromTaskUrl(String taskUrl) {
		int index = taskUrl == null ? -1 : taskUrl.lastIndexOf(TICKET_PATH);
		return index < 0 ? null : taskUrl.substring(index + TICKET_PATH.length());
	}

	@Override
	public String getTaskUrl(String repositoryUrl, String taskId) {
		return (repositoryUrl.endsWith("/") ? repositoryUrl.substring(0, repositoryUrl.length() - 1) : repositoryUrl)
				+ TICKET_PATH + taskId;
	}

	@Override
	public boolean hasTaskChanged(TaskRepository repository, ITask task, TaskData taskData) {
		// No local task list is synchronized here, so every fetched ticket counts as changed.
		return true;
	}

	/**
	 * Unlike the Mylyn Trac connector, which runs the query's ticket search against the repository
	 * and hands each hit to the collector, this stub reports an error status and collects nothing.
	 */
	@Override
	public IStatus performQuery(TaskRepository repository, IRepositoryQuery query, TaskDataCollector collector,
			ISynchronizationSession session, IProgressMonitor monitor) {
		return new Status(IStatus.ERROR, PLUGIN_ID, "Trac queries are not supported by this connector");
	}

	@Override
	public void updateRepositoryConfiguration(TaskRepository repository, IProgressMonitor monitor)
			throws CoreException {
		try {
			getClientManager().getTracClient(repository).updateAttributes(monitor, true);
		} catch (TracException e) {
			throw toCoreException(e);
		}
	}

	/**
	 * Unlike the Mylyn Trac connector, which copies summary, dates, owner and completion from the
	 * task data onto the task, this stub leaves the task unchanged.
	 */
	@Override
	public void updateTaskFromTaskData(TaskRepository repository, ITask task, TaskData taskData) {
		// No local task list is kept here.
	}
}
