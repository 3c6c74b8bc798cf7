/*
 * Stand-in for the unserved Atlassian Mylyn Jira connector API: turns Jira issues into Mylyn task data (option
 * lists from the client cache and the project's details, custom fields under attribute.jira.custom::<id>) and
 * posts task data as new or changed issues. Task data built from an issue carries the read-only marker and is
 * refused by postTaskData until the marker is removed.
 */
package com.atlassian.connector.eclipse.internal.jira.core;

import com.atlassian.connector.eclipse.internal.jira.core.model.Component;
import com.atlassian.connector.eclipse.internal.jira.core.model.CustomField;
import com.atlassian.connector.eclipse.internal.jira.core.model.IssueType;
import com.atlassian.connector.eclipse.internal.jira.core.model.JiraIssue;
import com.atlassian.connector.eclipse.internal.jira.core.model.JiraStatus;
import com.atlassian.connector.eclipse.internal.jira.core.model.NamedObject;
import com.atlassian.connector.eclipse.internal.jira.core.model.Priority;
import com.atlassian.connector.eclipse.internal.jira.core.model.Project;
import com.atlassian.connector.eclipse.internal.jira.core.model.Resolution;
import com.atlassian.connector.eclipse.internal.jira.core.model.Version;
import com.atlassian.connector.eclipse.internal.jira.core.service.JiraClient;
import com.atlassian.connector.eclipse.internal.jira.core.service.JiraClientCache;
import com.atlassian.connector.eclipse.internal.jira.core.service.JiraException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.IntFunction;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.RepositoryResponse.ResponseKind;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;

public abstract class JiraTaskDataHandler extends AbstractTaskDataHandler {

	/** Prefix of the ids of custom field attributes. */
	public static final String CUSTOM_PREFIX = "attribute.jira.custom::";

	/** Marks task data that was read for viewing. */
	public static final String READ_ONLY = "attribute.jira.read-only";

	/** The meta data key holding a custom field's type key. */
	public static final String CUSTOM_TYPE = "type";

	/** The client for the given repository. */
	protected abstract JiraClient getClient(TaskRepository repository);

	@Override
	public TaskAttributeMapper getAttributeMapper(TaskRepository repository) {
		return new JiraAttributeMapper(repository);
	}

	/** Sets up new task data for the project whose key is the mapping's product. */
	@Override
	public boolean initializeTaskData(TaskRepository repository, TaskData data, ITaskMapping initializationData,
			IProgressMonitor monitor) throws CoreException {
		final JiraClient client = getClient(repository);
		try {
			final JiraClientCache cache = refreshed(client, monitor);
			final Project project = cache.getProjectByKey(initializationData.getProduct());
			if (project == null) {
				throw new CoreException(new Status(IStatus.ERROR, JiraRepositoryConnector.PLUGIN_ID,
						"No Jira project " + initializationData.getProduct()));
			}
			createAttributes(data, cache, details(cache, project, monitor));
			return true;
		} catch (final JiraException e) {
			throw error(e);
		}
	}

	public TaskData createTaskData(TaskRepository repository, JiraClient client, JiraIssue issue,
			TaskData oldTaskData, IProgressMonitor monitor) throws CoreException {
		final TaskData data = new TaskData(getAttributeMapper(repository), repository.getConnectorKind(),
				repository.getRepositoryUrl(), issue.getId());
		try {
			final JiraClientCache cache = refreshed(client, monitor);
			Project project = cache.getProjectById(issue.getProject().getId());
			project = details(cache, project == null ? issue.getProject() : project, monitor);
			createAttributes(data, cache, project);
		} catch (final JiraException e) {
			throw error(e);
		}
		final TaskAttributeMapper mapper = data.getAttributeMapper();
		set(data, JiraAttribute.ISSUE_KEY, issue.getKey());
		set(data, JiraAttribute.PROJECT, issue.getProject().getId());
		set(data, JiraAttribute.SUMMARY, issue.getSummary());
		set(data, JiraAttribute.DESCRIPTION, issue.getDescription());
		set(data, JiraAttribute.ENVIRONMENT, issue.getEnvironment());
		set(data, JiraAttribute.USER_ASSIGNED, issue.getAssignee());
		set(data, JiraAttribute.USER_REPORTER, issue.getReporter());
		set(data, JiraAttribute.STATUS, issue.getStatus() == null ? null : issue.getStatus().getName());
		set(data, JiraAttribute.TYPE, id(issue.getType()));
		set(data, JiraAttribute.PRIORITY, id(issue.getPriority()));
		set(data, JiraAttribute.RESOLUTION, id(issue.getResolution()));
		mapper.setValues(attribute(data, JiraAttribute.COMPONENTS), ids(issue.getComponents()));
		mapper.setValues(attribute(data, JiraAttribute.FIXVERSIONS), ids(issue.getFixVersions()));
		mapper.setValues(attribute(data, JiraAttribute.AFFECTSVERSIONS), ids(issue.getReportedVersions()));
		mapper.setDateValue(attribute(data, JiraAttribute.DUE_DATE), issue.getDue());
		mapper.setDateValue(attribute(data, JiraAttribute.CREATION_DATE), issue.getCreated());
		mapper.setDateValue(attribute(data, JiraAttribute.MODIFICATION_DATE), issue.getUpdated());
		for (final CustomField field : issue.getCustomFields()) {
			final TaskAttribute attribute = data.getRoot().getAttribute(CUSTOM_PREFIX + field.getId());
			if (attribute != null) {
				attribute.setValues(field.getValues());
			}
		}
		data.getRoot().createAttribute(READ_ONLY).setValue(Boolean.TRUE.toString());
		return data;
	}

	@Override
	public RepositoryResponse postTaskData(TaskRepository repository, TaskData data,
			Set<TaskAttribute> oldAttributes, IProgressMonitor monitor) throws CoreException {
		// In this stub, task data built by createTaskData carries the read-only marker and is
		// refused here; the Jira connector's handler has no such marker and posts any task data.
		if (data.getRoot().getAttribute(READ_ONLY) != null) {
			throw new CoreException(new Status(IStatus.ERROR, JiraRepositoryConnector.PLUGIN_ID,
					"Task data is read-only: " + data.getTaskId()));
		}
		final JiraIssue issue = new JiraIssue();
		issue.setId(data.getTaskId());
		issue.setProject(new Project(value(data, JiraAttribute.PROJECT), null, null));
		issue.setSummary(value(data, JiraAttribute.SUMMARY));
		issue.setDescription(value(data, JiraAttribute.DESCRIPTION));
		issue.setEnvironment(value(data, JiraAttribute.ENVIRONMENT));
		issue.setAssignee(value(data, JiraAttribute.USER_ASSIGNED));
		final String status = value(data, JiraAttribute.STATUS);
		// This stub sends the status as a plain name with the issue; the Jira connector changes
		// status only through workflow actions.
		issue.setStatus(status == null ? null : new JiraStatus(null, status));
		issue.setType(named(data, JiraAttribute.TYPE, (id, name) -> new IssueType(id, name, false)));
		issue.setPriority(named(data, JiraAttribute.PRIORITY, Priority::new));
		issue.setResolution(named(data, JiraAttribute.RESOLUTION, Resolution::new));
		issue.setComponents(named(data, JiraAttribute.COMPONENTS, Component[]::new, Component::new));
		issue.setFixVersions(named(data, JiraAttribute.FIXVERSIONS, Version[]::new, Version::new));
		issue.setReportedVersions(named(data, JiraAttribute.AFFECTSVERSIONS, Version[]::new, Version::new));
		final TaskAttribute due = data.getRoot().getAttribute(JiraAttribute.DUE_DATE.id());
		issue.setDue(due == null ? null : data.getAttributeMapper().getDateValue(due));
		final List<CustomField> customFields = new ArrayList<>();
		for (final TaskAttribute attribute : data.getRoot().getAttributes().values()) {
			if (attribute.getId().startsWith(CUSTOM_PREFIX)) {
				customFields.add(new CustomField(attribute.getId().substring(CUSTOM_PREFIX.length()),
						attribute.getMetaData().getValue(CUSTOM_TYPE), attribute.getMetaData().getLabel(),
						attribute.getValues()));
			}
		}
		issue.setCustomFields(customFields.toArray(new CustomField[0]));
		try {
			final JiraClient client = getClient(repository);
			if (data.isNew()) {
				return new RepositoryResponse(ResponseKind.TASK_CREATED, client.createIssue(issue, monitor).getId());
			}
			client.updateIssue(issue, monitor);
			return new RepositoryResponse(ResponseKind.TASK_UPDATED, data.getTaskId());
		} catch (final JiraException e) {
			throw error(e);
		}
	}

	private static JiraClientCache refreshed(JiraClient client, IProgressMonitor monitor) throws JiraException {
		if (!client.getCache().hasDetails()) {
			client.getCache().refreshDetails(monitor);
		}
		return client.getCache();
	}

	private static Project details(JiraClientCache cache, Project project, IProgressMonitor monitor)
			throws JiraException {
		return project.hasDetails() ? project : cache.refreshProjectDetails(project.getId(), monitor);
	}

	/** Creates every attribute with its options, and one per custom field of the server. */
	private static void createAttributes(TaskData data, JiraClientCache cache, Project project) {
		for (final JiraAttribute jiraAttribute : JiraAttribute.values()) {
			data.getRoot().createAttribute(jiraAttribute.id()).getMetaData().defaults()
					.setType(jiraAttribute.getType()).setLabel(jiraAttribute.getLabel())
					.setKind(TaskAttribute.KIND_DEFAULT);
		}
		attribute(data, JiraAttribute.PROJECT).putOption(project.getId(), project.getKey());
		attribute(data, JiraAttribute.PROJECT).setValue(project.getId());
		options(data, JiraAttribute.TYPE, project.getIssueTypes());
		options(data, JiraAttribute.PRIORITY, cache.getPriorities());
		options(data, JiraAttribute.RESOLUTION, cache.getResolutions());
		options(data, JiraAttribute.COMPONENTS, project.getComponents());
		options(data, JiraAttribute.FIXVERSIONS, project.getVersions());
		options(data, JiraAttribute.AFFECTSVERSIONS, project.getVersions());
		for (final CustomField field : cache.getCustomFields()) {
			// In this stub every custom field becomes a short text attribute whatever its type
			// key; the Jira connector picks the attribute type from the field's type.
			data.getRoot().createAttribute(CUSTOM_PREFIX + field.getId()).getMetaData().defaults()
					.setType(TaskAttribute.TYPE_SHORT_TEXT).setLabel(field.getName())
					.setKind(TaskAttribute.KIND_DEFAULT).putValue(CUSTOM_TYPE, field.getKey());
		}
	}

	private static TaskAttribute attribute(TaskData data, JiraAttribute jiraAttribute) {
		return data.getRoot().getAttribute(jiraAttribute.id());
	}

	private static void options(TaskData data, JiraAttribute jiraAttribute, NamedObject[] objects) {
		for (final NamedObject object : objects) {
			attribute(data, jiraAttribute).putOption(object.getId(), object.getName());
		}
	}

	private static void set(TaskData data, JiraAttribute jiraAttribute, String value) {
		data.getAttributeMapper().setValue(attribute(data, jiraAttribute), value);
	}

	private static String id(NamedObject object) {
		return object == null ? null : object.getId();
	}

	private static List<String> ids(NamedObject[] objects) {
		final List<String> result = new ArrayList<>();
		for (final NamedObject object : objects) {
			result.add(object.getId());
		}
		return result;
	}

	/** The attribute's value; null when it is missing or empty. */
	private static String value(TaskData data, JiraAttribute jiraAttribute) {
		final TaskAttribute attribute = attribute(data, jiraAttribute);
		return attribute == null || attribute.getValue().isEmpty() ? null : attribute.getValue();
	}

	private static <T> T named(TaskData data, JiraAttribute jiraAttribute, BiFunction<String, String, T> create) {
		final String id = value(data, jiraAttribute);
		return id == null ? null : create.apply(id, attribute(data, jiraAttribute).getOption(id));
	}

	private static <T> T[] named(TaskData data, JiraAttribute jiraAttribute, IntFunction<T[]> newArray,
			BiFunction<String, String, T> create) {
		final TaskAttribute attribute = attribute(data, jiraAttribute);
		final List<T> result = new ArrayList<>();
		for (final String id : attribute == null ? List.<String>of() : attribute.getValues()) {
			result.add(create.apply(id, attribute.getOption(id)));
		}
		return result.toArray(newArray.apply(result.size()));
	}

	private static CoreException error(JiraException e) {
		return new CoreException(new Status(IStatus.ERROR, JiraRepositoryConnector.PLUGIN_ID, e.getMessage(), e));
	}
}
