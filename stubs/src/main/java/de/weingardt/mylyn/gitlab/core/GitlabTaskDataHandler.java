// Stand-in for the unserved Mylyn GitLab connector API: the task data handler, filling task data
// from a java-gitlab-api issue and its notes, and posting task data as a new or edited issue.
package de.weingardt.mylyn.gitlab.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.IRepositoryPerson;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.RepositoryResponse.ResponseKind;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.gitlab.api.models.GitlabIssue;
import org.gitlab.api.models.GitlabMilestone;
import org.gitlab.api.models.GitlabNote;
import org.gitlab.api.models.GitlabProjectMember;
import org.gitlab.api.models.GitlabUser;

public class GitlabTaskDataHandler extends AbstractTaskDataHandler {

	@Override
	public TaskAttributeMapper getAttributeMapper(TaskRepository repository) {
		return new TaskAttributeMapper(repository);
	}

	@Override
	public boolean initializeTaskData(TaskRepository repository, TaskData data, ITaskMapping initializationData,
			IProgressMonitor monitor) {
		for (GitlabAttribute attribute : GitlabAttribute.values()) {
			attribute.create(data);
		}
		data.getRoot().getAttribute(GitlabAttribute.STATUS.getTaskKey()).setValue(GitlabIssue.STATE_OPENED);
		return true;
	}

	/**
	 * Creates the issue (new task data) or edits it, applying the close/reopen action held as the
	 * task operation. An empty assignee or milestone clears it; names and titles are looked up in
	 * the project's members and milestones.
	 */
	@Override
	public RepositoryResponse postTaskData(TaskRepository repository, TaskData data, Set<TaskAttribute> oldAttributes,
			IProgressMonitor monitor) throws CoreException {
		GitlabConnection connection = ConnectionManager.get(repository);
		String title = value(data, GitlabAttribute.TITLE.getTaskKey());
		String body = value(data, GitlabAttribute.BODY.getTaskKey());
		String labels = value(data, GitlabAttribute.LABELS.getTaskKey());
		int assigneeId = assigneeId(connection, value(data, GitlabAttribute.ASSIGNEE.getTaskKey()));
		int milestoneId = milestoneId(connection, value(data, GitlabAttribute.MILESTONE.getTaskKey()));
		int projectId = connection.project.getId();
		try {
			if (data.isNew()) {
				GitlabIssue issue = connection.api().createIssue(projectId, assigneeId, milestoneId == 0 ? null : milestoneId,
						labels, body, title);
				return new RepositoryResponse(ResponseKind.TASK_CREATED, String.valueOf(issue.getIid()));
			}
			GitlabAction action = GitlabAction.find(value(data, TaskAttribute.OPERATION));
			GitlabIssue issue = connection.api().editIssue(projectId, Integer.parseInt(data.getTaskId()),
					assigneeId == 0 ? -1 : assigneeId, milestoneId, labels, body, title, action.action);
			return new RepositoryResponse(ResponseKind.TASK_UPDATED, String.valueOf(issue.getIid()));
		} catch (IOException e) {
			throw ConnectionManager.error(e);
		}
	}

	private static String value(TaskData data, String key) {
		TaskAttribute attribute = data.getRoot().getAttribute(key);
		return attribute == null ? null : attribute.getValue();
	}

	/** The member id for a member name; 0 for none. */
	private static int assigneeId(GitlabConnection connection, String name) throws CoreException {
		if (name == null || name.isEmpty()) {
			return 0;
		}
		for (GitlabProjectMember member : connection.getProjectMembers()) {
			if (name.equals(member.getName())) {
				return member.getId();
			}
		}
		throw ConnectionManager.error("No project member named " + name, null);
	}

	/** The milestone id for a milestone title; 0 for none. */
	private static int milestoneId(GitlabConnection connection, String title) throws CoreException {
		if (title == null || title.isEmpty()) {
			return 0;
		}
		for (GitlabMilestone milestone : connection.getMilestones()) {
			if (title.equals(milestone.getTitle())) {
				return milestone.getId();
			}
		}
		throw ConnectionManager.error("No milestone titled " + title, null);
	}

	/**
	 * Task data for an issue: task id is the issue number (iid); assignee and labels are present
	 * only when set, labels comma-joined; the notes other than system notes are comments numbered
	 * from 1 in the order they were written.
	 */
	TaskData createTaskData(TaskRepository repository, GitlabIssue issue, List<GitlabNote> notes) {
		TaskData data = new TaskData(getAttributeMapper(repository), GitlabConnector.KIND,
				repository.getRepositoryUrl(), String.valueOf(issue.getIid()));
		TaskAttributeMapper mapper = data.getAttributeMapper();
		GitlabAttribute.TITLE.create(data).setValue(issue.getTitle());
		GitlabAttribute.BODY.create(data).setValue(issue.getDescription() == null ? "" : issue.getDescription());
		GitlabAttribute.STATUS.create(data).setValue(issue.getState());
		if (issue.getAssignee() != null) {
			GitlabAttribute.ASSIGNEE.create(data).setValue(issue.getAssignee().getName());
		}
		if (issue.getLabels() != null && issue.getLabels().length > 0) {
			GitlabAttribute.LABELS.create(data).setValue(String.join(",", issue.getLabels()));
		}
		GitlabAttribute.MILESTONE.create(data).setValue(issue.getMilestone() == null ? "" : issue.getMilestone().getTitle());
		data.getRoot().createAttribute(TaskAttribute.TASK_KEY).setValue(String.valueOf(issue.getIid()));
		if (issue.getAuthor() != null) {
			mapper.setRepositoryPerson(data.getRoot().createAttribute(TaskAttribute.USER_REPORTER),
					person(repository, issue.getAuthor()));
		}
		if (issue.getCreatedAt() != null) {
			mapper.setDateValue(data.getRoot().createAttribute(TaskAttribute.DATE_CREATION), issue.getCreatedAt());
		}
		if (issue.getUpdatedAt() != null) {
			mapper.setDateValue(data.getRoot().createAttribute(TaskAttribute.DATE_MODIFICATION), issue.getUpdatedAt());
		}
		List<GitlabNote> comments = new ArrayList<>();
		for (GitlabNote note : notes) {
			if (!note.isSystem()) {
				comments.add(note);
			}
		}
		comments.sort(Comparator.comparing(GitlabNote::getCreatedAt, Comparator.nullsFirst(Comparator.naturalOrder()))
				.thenComparing(GitlabNote::getId, Comparator.nullsFirst(Comparator.naturalOrder())));
		int number = 0;
		for (GitlabNote note : comments) {
			number++;
			TaskCommentMapper comment = new TaskCommentMapper();
			comment.setCommentId(String.valueOf(note.getId()));
			comment.setNumber(number);
			comment.setText(note.getBody());
			comment.setCreationDate(note.getCreatedAt());
			if (note.getAuthor() != null) {
				comment.setAuthor(person(repository, note.getAuthor()));
			}
			comment.applyTo(data.getRoot().createAttribute(TaskAttribute.PREFIX_COMMENT + number));
		}
		return data;
	}

	private static IRepositoryPerson person(TaskRepository repository, GitlabUser user) {
		IRepositoryPerson person = repository.createPerson(user.getUsername());
		person.setName(user.getName());
		return person;
	}
}
