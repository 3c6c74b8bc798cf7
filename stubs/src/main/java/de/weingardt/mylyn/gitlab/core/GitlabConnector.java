// Stand-in for the unserved Mylyn GitLab connector API: the repository connector, reading an
// issue (by its project-local number) with its notes into task data through java-gitlab-api.
package de.weingardt.mylyn.gitlab.core;

import java.io.IOException;
import java.util.Objects;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.mylyn.tasks.core.data.TaskMapper;
import org.eclipse.mylyn.tasks.core.sync.ISynchronizationSession;
import org.gitlab.api.models.GitlabIssue;

public class GitlabConnector extends AbstractRepositoryConnector {

	public static final String KIND = "gitlab";

	private static final String ISSUES = "/issues/";

	private final GitlabTaskDataHandler handler = new GitlabTaskDataHandler();

	/** Checks that the repository's project can be read with its credentials. */
	public static void validate(TaskRepository repository) throws CoreException {
		ConnectionManager.get(repository);
	}

	@Override
	public TaskData getTaskData(TaskRepository repository, String taskId, IProgressMonitor monitor)
			throws CoreException {
		GitlabConnection connection = ConnectionManager.get(repository);
		int iid;
		try {
			iid = Integer.parseInt(taskId);
		} catch (NumberFormatException e) {
			throw ConnectionManager.error("Not a GitLab issue number: " + taskId, e);
		}
		try {
			GitlabIssue issue = connection.api().getIssue(connection.project.getId(), iid);
			return handler.createTaskData(repository, issue, connection.api().getNotes(issue));
		} catch (IOException e) {
			throw ConnectionManager.error(e);
		}
	}

	@Override
	public AbstractTaskDataHandler getTaskDataHandler() {
		return handler;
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
		return KIND;
	}

	@Override
	public String getLabel() {
		return "GitLab";
	}

	@Override
	public String getRepositoryUrlFromTaskUrl(String taskUrl) {
		int index = taskUrl == null ? -1 : taskUrl.lastIndexOf(ISSUES);
		return index < 0 ? null : taskUrl.substring(0, index);
	}

	@Override
	public String getTaskIdFromTaskUrl(String taskUrl) {
		int index = taskUrl == null ? -1 : taskUrl.lastIndexOf(ISSUES);
		return index < 0 ? null : taskUrl.substring(index + ISSUES.length());
	}

	@Override
	public String getTaskUrl(String repositoryUrl, String taskId) {
		return repositoryUrl.replaceAll("/+$", "") + ISSUES + taskId;
	}

	@Override
	public boolean hasTaskChanged(TaskRepository repository, ITask task, TaskData taskData) {
		return !Objects.equals(new TaskMapper(taskData).getModificationDate(), task.getModificationDate());
	}

	@Override
	public IStatus performQuery(TaskRepository repository, IRepositoryQuery query, TaskDataCollector collector,
			ISynchronizationSession session, IProgressMonitor monitor) {
		// Every query ends in an error status here. The GitLab connector instead searches the
		// project's issues that match the query.
		return new Status(IStatus.ERROR, ConnectionManager.PLUGIN_ID, "GitLab queries are not supported");
	}

	@Override
	public void updateRepositoryConfiguration(TaskRepository repository, IProgressMonitor monitor) {
		// nothing is cached: every connection reads the project afresh
	}

	@Override
	public void updateTaskFromTaskData(TaskRepository repository, ITask task, TaskData taskData) {
		new TaskMapper(taskData).applyTo(task);
	}
}
