/*
 * Stand-in for the unserved Mylyn GitHub connector API: turns egit-github issues into task data
 * and posts task data back as a new or edited issue, applying the chosen operation.
 */
package org.eclipse.mylyn.internal.github.core.issue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.egit.github.core.Issue;
import org.eclipse.egit.github.core.Label;
import org.eclipse.egit.github.core.Milestone;
import org.eclipse.egit.github.core.User;
import org.eclipse.egit.github.core.service.IssueService;
import org.eclipse.mylyn.internal.github.core.GitHub;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.RepositoryResponse.ResponseKind;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;

public class IssueTaskDataHandler extends AbstractTaskDataHandler {

	private final IssueConnector connector;

	public IssueTaskDataHandler(IssueConnector connector) {
		this.connector = connector;
	}

	@Override
	public TaskAttributeMapper getAttributeMapper(TaskRepository repository) {
		return new TaskAttributeMapper(repository);
	}

	/**
	 * Gives new task data every attribute, the repository's milestones and labels as options and
	 * the status "open".
	 */
	@Override
	public boolean initializeTaskData(TaskRepository repository, TaskData data, ITaskMapping initializationData,
			IProgressMonitor monitor) throws CoreException {
		createAttributes(data, connector.refreshMilestones(repository), connector.refreshLabels(repository));
		set(data, IssueAttribute.STATUS, IssueService.STATE_OPEN);
		if (initializationData != null) {
			set(data, IssueAttribute.TITLE, initializationData.getSummary());
			set(data, IssueAttribute.BODY, initializationData.getDescription());
		}
		return true;
	}

	/**
	 * Task data of an existing issue: milestone and labels hold the milestone number ("" for
	 * none) and the label names, with the given milestones and labels as options.
	 */
	public TaskData createTaskData(TaskRepository repository, Issue issue, List<Milestone> milestones,
			List<Label> labels) {
		// Unlike the Mylyn GitHub connector, whose task data also carries the issue's comments,
		// this stub fills in only the issue fields and the milestone and label options.
		String number = String.valueOf(issue.getNumber());
		TaskData data = new TaskData(getAttributeMapper(repository), GitHub.CONNECTOR_KIND,
				repository.getRepositoryUrl(), number);
		createAttributes(data, milestones, labels);
		set(data, IssueAttribute.KEY, number);
		set(data, IssueAttribute.TITLE, issue.getTitle());
		set(data, IssueAttribute.BODY, issue.getBody());
		set(data, IssueAttribute.STATUS, issue.getState());
		set(data, IssueAttribute.ASSIGNEE, issue.getAssignee() == null ? "" : issue.getAssignee().getLogin());
		set(data, IssueAttribute.REPORTER, issue.getUser() == null ? "" : issue.getUser().getLogin());
		set(data, IssueAttribute.URL, issue.getHtmlUrl());
		setDate(data, IssueAttribute.CREATION_DATE, issue.getCreatedAt());
		setDate(data, IssueAttribute.MODIFICATION_DATE, issue.getUpdatedAt());
		setDate(data, IssueAttribute.CLOSED_DATE, issue.getClosedAt());
		set(data, IssueAttribute.MILESTONE,
				issue.getMilestone() == null ? "" : String.valueOf(issue.getMilestone().getNumber()));
		List<String> names = new ArrayList<>();
		if (issue.getLabels() != null) {
			for (Label label : issue.getLabels()) {
				names.add(label.getName());
			}
		}
		attribute(data, IssueAttribute.LABELS).setValues(names);
		return data;
	}

	/**
	 * Creates the issue (always open) or edits it; on an edit the operation attribute's value
	 * (close, reopen, leave) decides the state posted.
	 */
	@Override
	public RepositoryResponse postTaskData(TaskRepository repository, TaskData data, Set<TaskAttribute> oldAttributes,
			IProgressMonitor monitor) throws CoreException {
		// Unlike the Mylyn GitHub connector, which also posts text typed into the new-comment
		// attribute, this stub ignores that attribute and the old attributes and sends only the
		// issue fields and state.
		Issue issue = new Issue();
		issue.setTitle(value(data, IssueAttribute.TITLE));
		issue.setBody(value(data, IssueAttribute.BODY));
		String assignee = value(data, IssueAttribute.ASSIGNEE);
		if (assignee != null) {
			issue.setAssignee(new User().setLogin(assignee));
		}
		String milestone = value(data, IssueAttribute.MILESTONE);
		if (milestone != null) {
			issue.setMilestone(new Milestone().setNumber(milestone.isEmpty() ? 0 : Integer.parseInt(milestone)));
		}
		TaskAttribute labelsAttribute = attribute(data, IssueAttribute.LABELS);
		if (labelsAttribute != null) {
			List<Label> labels = new ArrayList<>();
			for (String name : labelsAttribute.getValues()) {
				labels.add(new Label().setName(name));
			}
			issue.setLabels(labels);
		}
		IssueService service = new IssueService(GitHub.createClient(repository));
		try {
			if (data.isNew()) {
				Issue created = service.createIssue(GitHub.getRepositoryId(repository), issue);
				return new RepositoryResponse(ResponseKind.TASK_CREATED, String.valueOf(created.getNumber()));
			}
			issue.setNumber(Integer.parseInt(data.getTaskId()));
			TaskAttribute operation = data.getRoot().getAttribute(TaskAttribute.OPERATION);
			IssueOperation chosen = operation == null ? null : IssueOperation.fromId(operation.getValue());
			if (chosen == IssueOperation.CLOSE) {
				issue.setState(IssueService.STATE_CLOSED);
			} else if (chosen == IssueOperation.REOPEN) {
				issue.setState(IssueService.STATE_OPEN);
			}
			service.editIssue(GitHub.getRepositoryId(repository), issue);
			return new RepositoryResponse(ResponseKind.TASK_UPDATED, data.getTaskId());
		} catch (IOException e) {
			throw GitHub.createException(e);
		}
	}

	private static void createAttributes(TaskData data, List<Milestone> milestones, List<Label> labels) {
		for (IssueAttribute attribute : IssueAttribute.values()) {
			attribute.getMetadata().create(data);
		}
		TaskAttribute milestoneAttribute = attribute(data, IssueAttribute.MILESTONE);
		milestoneAttribute.putOption("", "");
		for (Milestone milestone : milestones) {
			milestoneAttribute.putOption(String.valueOf(milestone.getNumber()), milestone.getTitle());
		}
		milestoneAttribute.setValue("");
		TaskAttribute labelsAttribute = attribute(data, IssueAttribute.LABELS);
		for (Label label : labels) {
			labelsAttribute.putOption(label.getName(), label.getName());
		}
		TaskAttribute operation = data.getRoot().createAttribute(TaskAttribute.OPERATION);
		operation.getMetaData().defaults().setType(TaskAttribute.TYPE_OPERATION);
		operation.setValue(IssueOperation.LEAVE.getId());
	}

	private static TaskAttribute attribute(TaskData data, IssueAttribute attribute) {
		return data.getRoot().getAttribute(attribute.getMetadata().getId());
	}

	private static String value(TaskData data, IssueAttribute attribute) {
		TaskAttribute taskAttribute = attribute(data, attribute);
		return taskAttribute == null ? null : taskAttribute.getValue();
	}

	private static void set(TaskData data, IssueAttribute attribute, String value) {
		if (value != null) {
			attribute(data, attribute).setValue(value);
		}
	}

	private static void setDate(TaskData data, IssueAttribute attribute, Date date) {
		if (date != null) {
			data.getAttributeMapper().setDateValue(attribute(data, attribute), date);
		}
	}
}
