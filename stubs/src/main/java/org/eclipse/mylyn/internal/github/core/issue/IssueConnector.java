/*
 * Stand-in for the unserved Mylyn GitHub connector API: the repository connector for GitHub
 * issues, handing on to egit-github's issue, milestone and label services for the repository
 * that the task repository's URL names.
 */
package org.eclipse.mylyn.internal.github.core.issue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.egit.github.core.Issue;
import org.eclipse.egit.github.core.Label;
import org.eclipse.egit.github.core.Milestone;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.IssueService;
import org.eclipse.egit.github.core.service.LabelService;
import org.eclipse.egit.github.core.service.MilestoneService;
import org.eclipse.mylyn.internal.github.core.GitHub;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.mylyn.tasks.core.data.TaskMapper;
import org.eclipse.mylyn.tasks.core.sync.ISynchronizationSession;

public class IssueConnector extends AbstractRepositoryConnector {

	private static final String ISSUES_PATH = "/issues/";

	private final IssueTaskDataHandler dataHandler = new IssueTaskDataHandler(this);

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
		return GitHub.CONNECTOR_KIND;
	}

	@Override
	public String getLabel() {
		return "GitHub Issues";
	}

	@Override
	public String getRepositoryUrlFromTaskUrl(String taskUrl) {
		int index = taskUrl == null ? -1 : taskUrl.lastIndexOf(ISSUES_PATH);
		return index < 0 ? null : taskUrl.substring(0, index);
	}

	@Override
	public String getTaskIdFromTaskUrl(String taskUrl) {
		int index = taskUrl == null ? -1 : taskUrl.lastIndexOf(ISSUES_PATH);
		return index < 0 ? null : taskUrl.substring(index + ISSUES_PATH.length());
	}

	@Override
	public String getTaskUrl(String repositoryUrl, String taskId) {
		return repositoryUrl + ISSUES_PATH + taskId;
	}

	@Override
	public AbstractTaskDataHandler getTaskDataHandler() {
		return dataHandler;
	}

	/**
	 * Reads the issue with the given number, with the repository's milestones and labels as
	 * the options of its milestone and labels attributes.
	 */
	@Override
	public TaskData getTaskData(TaskRepository repository, String taskId, IProgressMonitor monitor)
			throws CoreException {
		GitHubClient client = GitHub.createClient(repository);
		try {
			// Only the issue itself is fetched here, so its comments never reach the task data.
			// The GitHub connector also reads an issue's comments when the issue has any.
			Issue issue = new IssueService(client).getIssue(GitHub.getRepositoryId(repository), taskId);
			return dataHandler.createTaskData(repository, issue, refreshMilestones(repository),
					refreshLabels(repository));
		} catch (IOException e) {
			throw GitHub.createException(e);
		}
	}

	@Override
	public boolean hasTaskChanged(TaskRepository repository, ITask task, TaskData taskData) {
		Date modified = getTaskMapping(taskData).getModificationDate();
		return modified == null || !modified.equals(task.getModificationDate());
	}

	/**
	 * Collects the open issues of the repository.
	 */
	@Override
	public IStatus performQuery(TaskRepository repository, IRepositoryQuery query, TaskDataCollector collector,
			ISynchronizationSession session, IProgressMonitor monitor) {
		// The query argument is ignored here, and the repository's open issues are always
		// collected. In the GitHub connector, the query's own state, label and milestone filters
		// choose the issues.
		try {
			List<Milestone> milestones = refreshMilestones(repository);
			List<Label> labels = refreshLabels(repository);
			for (Issue issue : new IssueService(GitHub.createClient(repository))
					.getIssues(GitHub.getRepositoryId(repository), null)) {
				collector.accept(dataHandler.createTaskData(repository, issue, milestones, labels));
			}
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return e.getStatus();
		} catch (IOException e) {
			return GitHub.createException(e).getStatus();
		}
	}

	@Override
	public void updateRepositoryConfiguration(TaskRepository repository, IProgressMonitor monitor)
			throws CoreException {
		// Both lists are fetched and then dropped here, so nothing is kept for later calls. The
		// GitHub connector keeps the repository's milestones and labels in a cache that later
		// calls read.
		refreshMilestones(repository);
		refreshLabels(repository);
	}

	@Override
	public void updateTaskFromTaskData(TaskRepository repository, ITask task, TaskData taskData) {
		new TaskMapper(taskData).applyTo(task);
	}

	/**
	 * @return the repository's open milestones, then its closed ones
	 */
	public List<Milestone> refreshMilestones(TaskRepository repository) throws CoreException {
		MilestoneService service = new MilestoneService(GitHub.createClient(repository));
		RepositoryId id = GitHub.getRepositoryId(repository);
		try {
			List<Milestone> milestones = new ArrayList<>(service.getMilestones(id, IssueService.STATE_OPEN));
			milestones.addAll(service.getMilestones(id, IssueService.STATE_CLOSED));
			return milestones;
		} catch (IOException e) {
			throw GitHub.createException(e);
		}
	}

	/**
	 * @return the repository's labels
	 */
	public List<Label> refreshLabels(TaskRepository repository) throws CoreException {
		try {
			return new LabelService(GitHub.createClient(repository)).getLabels(GitHub.getRepositoryId(repository));
		} catch (IOException e) {
			throw GitHub.createException(e);
		}
	}
}
