/*
 * Connects the Klaros issue-management API to a JIRA server for one configured project key, using
 * the Mylyn JIRA connector and client. The constructor gets a connector and a client for one
 * session string. Login, logout and terminate use that same string to fetch, purge and drop the
 * client in the shared client factory. Issues are read as Mylyn TaskData through the connector and
 * turned into JiraIssueModel objects by buildIssue. storeIssue goes the other way: it writes the
 * model's fields into TaskData and posts it through the task data handler. Lookups of projects,
 * priorities, statuses, resolutions, types, versions and components read the client cache, which
 * is refreshed first when it lacks the needed details.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn.jira;

import com.atlassian.connector.eclipse.internal.jira.core.JiraAttribute;
import com.atlassian.connector.eclipse.internal.jira.core.KlarosJiraClientFactory;
import com.atlassian.connector.eclipse.internal.jira.core.KlarosJiraRepositoryConnector;
import com.atlassian.connector.eclipse.internal.jira.core.KlarosJiraTaskDataHandler;
import com.atlassian.connector.eclipse.internal.jira.core.model.Component;
import com.atlassian.connector.eclipse.internal.jira.core.model.CustomField;
import com.atlassian.connector.eclipse.internal.jira.core.model.IssueType;
import com.atlassian.connector.eclipse.internal.jira.core.model.JiraIssue;
import com.atlassian.connector.eclipse.internal.jira.core.model.JiraStatus;
import com.atlassian.connector.eclipse.internal.jira.core.model.Priority;
import com.atlassian.connector.eclipse.internal.jira.core.model.Project;
import com.atlassian.connector.eclipse.internal.jira.core.model.Resolution;
import com.atlassian.connector.eclipse.internal.jira.core.model.Version;
import com.atlassian.connector.eclipse.internal.jira.core.service.JiraAuthenticationException;
import com.atlassian.connector.eclipse.internal.jira.core.service.JiraClient;
import com.atlassian.connector.eclipse.internal.jira.core.service.JiraClientCache;
import com.atlassian.connector.eclipse.internal.jira.core.service.JiraException;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.issuemanagement.IssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueManagementServiceType;
import de.ralvito.klaros.service.issuemanagement.IssueModel;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomField;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomFieldType;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class JiraIssueManagementService.
 */
public class JiraIssueManagementService extends MylynIssueManagementService {

	/** The Constant LOG. */
	private static final Logger LOG = LoggerFactory.getLogger(JiraIssueManagementService.class);

	/** The connector for JIRA. */
	private final KlarosJiraRepositoryConnector connector;

	/** The client to use. */
	private JiraClient client;

	/** The key of the project. */
	private final String key;

	/** The session for this specific service. */
	private final String session;

	/**
	 * Instantiates a new jira issue management service.
	 *
	 * @param pSession
	 *            the p session
	 * @param url
	 *            the url
	 * @param projectKey
	 *            the project key
	 */
	public JiraIssueManagementService(final String pSession, final String url, final String projectKey) {

		super("jira", url);
		session = pSession;
		connector = new KlarosJiraRepositoryConnector(session);
		// The connector and the client are both tied to the session string, which terminate later
		// passes back to the factory to drop the repository.
		client = KlarosJiraClientFactory.getDefault().getJiraClient(session, getRepository());
		key = projectKey;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#
	 * login(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean login(final String loginUsername, final String loginPassword) throws KlarosServiceException {

		boolean result = false;
		try {
			// The client is fetched from the factory again on every login. terminate removes the
			// repository from the factory, so a client kept from before a logout could belong to a
			// dropped entry.
			client = KlarosJiraClientFactory.getDefault().getJiraClient(session, getRepository());
			super.login(loginUsername, loginPassword);
			// refreshServerInfo contacts the server, so wrong credentials or an unreachable host
			// show up here as an exception instead of at the first real request.
			client.getCache().refreshServerInfo(org.eclipse.mylyn.commons.net.Policy.monitorFor(null));
			// result becomes true only when no exception occurred; every failure leaves by the
			// throw below, so this method never returns false.
			result = true;
		} catch (final RuntimeException | JiraException e) {
			// The original exception is kept as the cause, because checkConnection and
			// checkAuthentication test it for JiraAuthenticationException.
			throw new KlarosServiceException(e);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService
	 * #logout()
	 */
	@Override
	public void logout() {

		super.logout();
		// Runs after the superclass logout and releases the client session and its factory entry,
		// so the next login builds from a fresh client.
		terminate();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * de.ralvito.klaros.service.issuemanagement.mylyn.AbstractIssueManagementService
	 * #terminate()
	 */
	@Override
	public void terminate() {

		client.purgeSession();
		// Removing the repository for this session is what makes the re-fetch in login necessary.
		KlarosJiraClientFactory.getDefault().repositoryRemoved(session, getRepository());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * de.ralvito.klaros.service.issuemanagement.mylyn.AbstractIssueManagementService
	 * #getIssue(java.lang.String)
	 */
	@Override
	public IssueModel getIssue(final String issueId) throws KlarosServiceException {

		IssueModel issue = null;
		try {
			// Loads by task id through the connector, unlike getIssueByKey, which asks the client
			// by issue key.
			final TaskData taskData = connector.getTaskData(getRepository(), issueId,
					org.eclipse.mylyn.commons.net.Policy.monitorFor(null));
			issue = buildIssue(taskData);
		} catch (final CoreException e) {
			// The CoreException's status message becomes the service message, and the stripped
			// exception is kept as the cause.
			throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
		} catch (final RuntimeException e) {
			throw new KlarosServiceException(e);
		}
		return issue;
	}

	/**
	 * Gets the issue with the given JIRA key.
	 *
	 * @param issueKey
	 *            the key of the issue
	 * @return the issue
	 * @throws KlarosServiceException
	 *             if the issue cannot be found or loaded
	 */
	public IssueModel getIssueByKey(final String issueKey) throws KlarosServiceException {

		try {
			// The client returns null for an unknown key instead of throwing.
			final JiraIssue jiraIssue = client.getIssueByKey(issueKey, org.eclipse.mylyn.commons.net.Policy.monitorFor(null));
			if (jiraIssue == null) {
				// The null case is turned into a CoreException so it leaves through the same catch
				// as other connector errors, with the message "JIRA ticket not found: " followed
				// by the key.
				throw new CoreException(new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.Status.ERROR,
						"com.atlassian.connector.eclipse.internal.jira.core", 0, "JIRA ticket not found: " + issueKey,
						null));
			}
			final TaskData taskData = getJiraTaskDataHandler().createTaskData(getRepository(), client, jiraIssue,
					null, org.eclipse.mylyn.commons.net.Policy.monitorFor(null));

			// Builds the model the same way buildIssue does. getCustomFields(null) runs twice
			// here, and each run initializes a new TaskData through the handler.
			return new JiraIssueModel(connector.getTaskMapping(taskData),
					loadCustomFieldAttributes(connector.getTaskMapping(taskData), getCustomFields(null)),
					getCustomFields(null), taskData);
		} catch (final CoreException e) {
			throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
		} catch (final RuntimeException | JiraException e) {
			throw new KlarosServiceException(e);
		}
	}

	/**
	 * Gets the jira task data handler.
	 *
	 * @return the jira task data handler
	 */
	private KlarosJiraTaskDataHandler getJiraTaskDataHandler() {

		return connector.getTaskDataHandler();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * de.ralvito.klaros.service.issuemanagement.mylyn.AbstractIssueManagementService
	 * #getAllProjects()
	 */
	@Override
	public List<String> getAllProjects() throws KlarosServiceException {

		try {
			// Details are refreshed on every call, unlike getClientCache, which refreshes only
			// when the cache has none. The list therefore follows the server's current projects.
			client.getCache().refreshDetails(org.eclipse.mylyn.commons.net.Policy.monitorFor(null));
		} catch (final RuntimeException | JiraException e) {
			throw new KlarosServiceException(e);
		}
		// Collects the display names of the projects; getAllProjectKeys collects their keys
		// instead.
		final Project[] projects = client.getCache().getProjects();
		final List<String> projectIds = new ArrayList<>(projects.length);
		for (final Project project : projects) {
			projectIds.add(project.getName());
		}
		return projectIds;
	}

	/**
	 * Same refresh-then-read steps as getAllProjects, but returns project keys.
	 * checkAuthentication compares this list with the configured key.
	 */
	@Override
	public List<String> getAllProjectKeys() throws KlarosServiceException {

		try {
			client.getCache().refreshDetails(org.eclipse.mylyn.commons.net.Policy.monitorFor(null));
		} catch (final RuntimeException | JiraException e) {
			throw new KlarosServiceException(e);
		}
		final Project[] projects = client.getCache().getProjects();
		final List<String> projectIds = new ArrayList<>(projects.length);
		for (final Project project : projects) {
			projectIds.add(project.getKey());
		}
		return projectIds;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * de.ralvito.klaros.service.issuemanagement.mylyn.AbstractIssueManagementService
	 * #getConnector()
	 */
	@Override
	public AbstractRepositoryConnector getConnector() {

		return connector;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * de.ralvito.klaros.service.issuemanagement.mylyn.AbstractIssueManagementService
	 * #readTaskData(java.lang.String)
	 */
	@Override
	protected TaskData readTaskData(final String taskId) throws CoreException {

		final TaskData taskData = connector.getTaskData(getRepository(), taskId,
				org.eclipse.mylyn.commons.net.Policy.monitorFor(null));
		// The read-only attribute is removed from the root before the data is returned, so the
		// caller receives the task data without that marker.
		taskData.getRoot().removeAttribute("attribute.jira.read-only");
		return taskData;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#
	 * storeIssue(de.ralvito.klaros.service.issuemanagement.IssueModel,
	 * org.eclipse.mylyn.tasks.core.data.TaskData)
	 */
	@Override
	protected String storeIssue(final IssueModel issue, final TaskData data) throws KlarosServiceException {

		// Only JIRA models can be stored. Any other model class gets an IllegalArgumentException,
		// which is not wrapped in KlarosServiceException.
		if (issue instanceof JiraIssueModel) {
			final JiraIssueModel model = (JiraIssueModel) issue;
			try {
				// The return value is ignored. The call loads the project's details into the cache
				// when they are missing, and fails early if the key is unknown.
				getProject();
				// This set is passed to postTaskData and is never filled here.
				final Set<TaskAttribute> attributes = new HashSet<>();
				// The project attribute receives the numeric project id found from the configured
				// key, not the key itself.
				data.getAttributeMapper().setValue(data.getRoot().createAttribute(JiraAttribute.PROJECT.id()),
						getProjectId());
				setMappedTaskDataValue(model.getType(), JiraAttribute.TYPE.id(), data);
				setMappedTaskDataValues(model.getComponents(), JiraAttribute.COMPONENTS.id(), data);
				setMappedTaskDataValue(model.getPriority(), JiraAttribute.PRIORITY.id(), data);
				// A null or empty resolution leaves the resolution attribute unset. This lets open
				// issues be stored without a resolution.
				if ((model.getResolution() != null) && (model.getResolution().length() > 0)) {
					setMappedTaskDataValue(model.getResolution(), JiraAttribute.RESOLUTION.id(), data);
				}
				setMappedTaskDataValues(model.getFixVersions(), JiraAttribute.FIXVERSIONS.id(), data);
				setMappedTaskDataValues(model.getAffectedVersions(), JiraAttribute.AFFECTSVERSIONS.id(), data);
				// Environment, summary, status, description and due date are written even when the
				// model value is null. The assignee, by contrast, is written only when present.
				data.getAttributeMapper().setValue(data.getRoot().createAttribute(JiraAttribute.ENVIRONMENT.id()),
						model.getEnvironment());
				if (model.getOwner() != null) {
					data.getAttributeMapper().setValue(data.getRoot().createAttribute(JiraAttribute.USER_ASSIGNED.id()),
							model.getOwner());
				}
				data.getAttributeMapper().setValue(data.getRoot().createAttribute(JiraAttribute.SUMMARY.id()),
						model.getSummary());
				data.getAttributeMapper().setValue(data.getRoot().createAttribute(JiraAttribute.STATUS.id()),
						model.getStatus());
				data.getAttributeMapper().setValue(data.getRoot().createAttribute(JiraAttribute.DESCRIPTION.id()),
						model.getDescription());
				data.getAttributeMapper().setDateValue(data.getRoot().createAttribute(JiraAttribute.DUE_DATE.id()),
						model.getDueDate());
				// A model without a creation date is stamped with the current time at the moment
				// it is stored.
				if (model.getCreationDate() != null) {
					data.getAttributeMapper()
							.setDateValue(data.getRoot().createAttribute(JiraAttribute.CREATION_DATE.id()),
									model.getCreationDate());
				} else {
					data.getAttributeMapper()
							.setDateValue(data.getRoot().createAttribute(JiraAttribute.CREATION_DATE.id()), new Date());
				}
				// Custom field attributes are added after the standard ones, just before the data
				// is posted.
				addCustomAttributes(data, model);
				final RepositoryResponse response = getJiraTaskDataHandler().postTaskData(getRepository(), data, attributes,
						org.eclipse.mylyn.commons.net.Policy.monitorFor(null));
				// The id in the repository response is returned as the id of the stored issue.
				return response.getTaskId();
			} catch (final CoreException e) {
				throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
			} catch (final RuntimeException | JiraException e) {
				throw new KlarosServiceException(e);
			}
		} else {
			throw new IllegalArgumentException("Illegal model instance class: " + issue.getClass().getName());
		}
	}

	/**
	 * Gets the components for the current project.
	 *
	 * @return the components for this project
	 * @throws KlarosServiceException
	 *             the klaros service exception
	 */
	public List<String> getComponents() throws KlarosServiceException {

		try {
			final Project project = getProject();
			// Components come from the project's details, which getProject loads when the cache
			// holds the project without them.
			final List<String> result = new ArrayList<>(project.getComponents().length);
			for (final Component component : project.getComponents()) {
				result.add(component.getName());
			}
			return result;
		} catch (final RuntimeException | JiraException e) {
			throw new KlarosServiceException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * de.ralvito.klaros.service.issuemanagement.mylyn.AbstractIssueManagementService
	 * #getPriorities()
	 */
	@Override
	public List<String> getPriorities() throws KlarosServiceException {

		try {
			// Priorities, resolutions and statuses come from the server-wide cache and do not
			// depend on the configured project.
			final Priority[] priorities = getClientCache().getPriorities();
			final List<String> result = new ArrayList<>(priorities.length);
			for (final Priority priority : priorities) {
				result.add(priority.getName());
			}
			return result;
		} catch (final RuntimeException | JiraException e) {
			throw new KlarosServiceException(e);
		}
	}

	/**
	 * Gets the resolutions for this type of JIRA project.
	 *
	 * @return the resolutions
	 * @throws KlarosServiceException
	 *             the klaros service exception
	 */
	public List<String> getResolutions() throws KlarosServiceException {

		try {
			final Resolution[] resolutions = getClientCache().getResolutions();
			final List<String> result = new ArrayList<>(resolutions.length);
			for (final Resolution resolution : resolutions) {
				result.add(resolution.getName());
			}
			return result;
		} catch (final RuntimeException | JiraException e) {
			throw new KlarosServiceException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * de.ralvito.klaros.service.issuemanagement.mylyn.AbstractIssueManagementService
	 * #getStatuses()
	 */
	@Override
	public List<String> getStatuses() throws KlarosServiceException {

		try {
			final JiraStatus[] statuses = getClientCache().getStatuses();
			final List<String> result = new ArrayList<>(statuses.length);
			for (final JiraStatus status : statuses) {
				result.add(status.getName());
			}
			return result;
		} catch (final RuntimeException | JiraException e) {
			throw new KlarosServiceException(e);
		}
	}

	/**
	 * Gets the types.
	 *
	 * @return the types
	 * @throws KlarosServiceException
	 *             the klaros service exception
	 */
	public List<String> getTypes() throws KlarosServiceException {

		try {
			// Issue types are read from the project. Sub-task types are dropped, so for types Bug,
			// Task and a sub-task type only Bug and Task are returned.
			final IssueType[] issueTypes = getProject().getIssueTypes();
			final List<String> result = new ArrayList<>(issueTypes.length);
			for (final IssueType type : issueTypes) {
				if (!type.isSubTaskType()) {
					result.add(type.getName());
				}
			}
			return result;
		} catch (final RuntimeException | JiraException e) {
			throw new KlarosServiceException(e);
		}
	}

	/**
	 * Gets all versions.
	 *
	 * @return the versions
	 * @throws KlarosServiceException
	 *             the klaros service exception
	 */
	public List<String> getVersions() throws KlarosServiceException {

		try {
			// Returns version names in the order the project's details list them.
			final Version[] versions = getProject().getVersions();
			final List<String> result = new ArrayList<>(versions.length);
			for (final Version version : versions) {
				result.add(version.getName());
			}
			return result;
		} catch (final RuntimeException | JiraException e) {
			throw new KlarosServiceException(e);
		}
	}

	/**
	 * Gets the project id.
	 *
	 * @return the project id
	 * @throws JiraException
	 * @throws KlarosServiceException
	 */
	private String getProjectId() throws JiraException, KlarosServiceException {

		// Goes through getClientCache, so the cache is filled once when empty. An unknown key
		// becomes a KlarosServiceException that names the key.
		final Project project = getClientCache().getProjectByKey(key);
		if (project == null) {
			throw new KlarosServiceException("Project key not found: " + key);
		}
		return project.getId();
	}

	/**
	 * Gets the project.
	 *
	 * @return the project
	 * @throws JiraException
	 *             the jira exception
	 * @throws KlarosServiceException
	 */
	private Project getProject() throws JiraException, KlarosServiceException {

		// A cached project is used only if it already has details. Otherwise its details are
		// fetched by id, and an unknown key fails inside getProjectId.
		Project project = client.getCache().getProjectByKey(key);
		if ((project == null) || !project.hasDetails()) {
			project = client.getCache().refreshProjectDetails(getProjectId(), null);
		}
		return project;
	}

	/**
	 * Gets the client cache, refreshing details if necessary.
	 *
	 * @return the client cache
	 * @throws JiraException
	 *             the jira exception
	 */
	private JiraClientCache getClientCache() throws JiraException {

		// Refreshes at most when the cache has no details at all; later calls reuse the cached
		// data until a login or getAllProjects refreshes it.
		if (!client.getCache().hasDetails()) {
			client.getCache().refreshDetails(null);
		}
		return client.getCache();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * de.ralvito.klaros.service.issuemanagement.mylyn.AbstractIssueManagementService
	 * #checkConnection()
	 */
	@Override
	public String checkConnection() {

		// A null result means the server was reached; otherwise the result holds error text.
		String result = null;
		try {
			// Random UUID credentials are expected to be rejected. Reaching that rejection proves
			// the URL answers as a JIRA server without needing real credentials.
			login(UUID.randomUUID().toString(), UUID.randomUUID().toString());
			getAllProjects();
		} catch (final KlarosServiceException exception) {
			// An authentication failure counts as success. Any other cause, such as a connection
			// error, is returned as its string form.
			if (!(exception.getCause() instanceof JiraAuthenticationException)) {
				result = exception.getCause().toString();
			} else {
				LOG.debug("Ignoring exception, everything is ok, since we provided wrong credentials", exception);
			}
		} catch (final RuntimeException e) {
			LOG.debug("Ignoring exception", e);
			// An unwrapped runtime failure also counts as a failed check, and its message is
			// returned.
			result = e.getMessage();
		} finally {
			// Runs on every path, so each check ends by purging the client session and its factory
			// entry.
			logout();
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#
	 * checkAuthentication(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean checkAuthentication(final String username, final String password) throws KlarosServiceException {

		boolean result = false;
		try {
			// Drops any earlier session first, so the credentials are tested with a freshly
			// fetched client.
			logout();
			if (login(username, password)) {
				// getClientCache fills the cache once if it is empty. It may throw
				// JiraAuthenticationException, which is handled below.
				if (getClientCache() != null) {
					// the login only counts if the configured project is visible
					result = getAllProjectKeys().contains(getProjectKey());
				} else {
					logout();
				}
			} else {
				logout();
			}
		} catch (final KlarosServiceException e) {
			// Rejected credentials give false without an exception. Any other service failure is
			// rethrown wrapped again, so the original cause sits one level deeper.
			if (!(e.getCause() instanceof JiraAuthenticationException)) {
				logout();
				throw new KlarosServiceException(e);
			}
			logout();
		} catch (final JiraAuthenticationException e) {
			logout();
		} catch (final JiraException | RuntimeException e) {
			logout();
			throw new KlarosServiceException(e);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * de.ralvito.klaros.service.issuemanagement.mylyn.AbstractIssueManagementService
	 * #getProjectKey()
	 */
	@Override
	public String getProjectKey() {

		return key;
	}

	/* (non-Javadoc)
	 * @see de.ralvito.klaros.service.issuemanagement.IssueManagementService#getCustomFields(java.lang.String)
	 */
	@Override
	public Map<String, IssueCustomField> getCustomFields(final String taskType) throws KlarosServiceException {

		final Map<String, IssueCustomField> result = new HashMap<>();
		// TaskData built with the repository's attribute mapper and initialized for the project, so
		// it holds the server's custom field attributes; the taskType argument is not used.
		final TaskData data = new TaskData(getJiraTaskDataHandler().getAttributeMapper(getRepository()),
				getRepository().getConnectorKind(), getRepository().getUrl(), "");
		try {
			getJiraTaskDataHandler().initializeTaskData(getRepository(), data, getInitialTaskMapping(),
					org.eclipse.mylyn.commons.net.Policy.monitorFor(null));
		} catch (final CoreException e) {
			throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
		}
		for (final TaskAttribute attribute : data.getRoot().getAttributes().values()) {
			// Only root attributes with the custom prefix are custom fields; the id keeps the prefix,
			// since the task attributes are read and posted under that id.
			if (attribute.getId().startsWith("attribute.jira.custom::")) {
				final String id = attribute.getId();
				// The field type is read from the attribute's metadata under "type".
				final String type = attribute.getMetaData().getValue("type");
				// The CustomField is built from the attribute's id, its metadata type, an empty
				// string and the attribute's current values; its getters then feed the Klaros
				// field below.
				final CustomField field = new CustomField(id, type, "", attribute.getValues());
				final MylynIssueCustomField mylynIssueCustomField = new MylynIssueCustomField(field.getId(),
						field.getName(), field.getName(),
						MylynIssueCustomFieldType.fromJira(field.getKey()), field.getValues(), null, false);
				// Fields are keyed by the full prefixed attribute id, the same key
				// loadCustomFieldAttributes uses to match task attributes.
				result.put(mylynIssueCustomField.getId(), mylynIssueCustomField);
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see de.ralvito.klaros.service.issuemanagement.IssueManagementService#createNewIssue(java.lang.String)
	 */
	@Override
	public JiraIssueModel createNewIssue(final String type) throws KlarosServiceException {

		final TaskData newTaskData = createNewTaskData();
		// The type is written into the new task data before the model is built, so the model's
		// type is read back from this attribute.
		setTaskDataValue(type, JiraAttribute.TYPE.id(), newTaskData);
		return buildIssue(newTaskData);
	}

	/* (non-Javadoc)
	 * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#buildIssue(org.eclipse.mylyn.tasks.core.data.TaskData)
	 */
	@Override
	protected JiraIssueModel buildIssue(final TaskData taskData) throws KlarosServiceException {
		// Each call runs getCustomFields twice. Each run initializes a fresh TaskData, so building
		// a model is not a cache lookup.
		return new JiraIssueModel(connector.getTaskMapping(taskData),
				loadCustomFieldAttributes(connector.getTaskMapping(taskData), getCustomFields(null)), getCustomFields(null),
				taskData);
	}

	/* (non-Javadoc)
	 * @see de.ralvito.klaros.service.issuemanagement.IssueManagementService#getBrowseIssueUrl(java.lang.String)
	 */
	@Override
	public String getBrowseIssueUrl(final String id) {
		// Combines the repository URL with the issue id through the JIRA service type.
		return getServiceType().getBrowseIssueUrl(getRepositoryUrl(), id);
	}

	/* (non-Javadoc)
	 * @see de.ralvito.klaros.service.issuemanagement.IssueManagementService#getServiceType()
	 */
	@Override
	public IssueManagementServiceType getServiceType() {
		return IssueManagementServiceType.JIRA;
	}

	/* (non-Javadoc)
	 * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#getInitialTaskMapping()
	 */
	@Override
	protected ITaskMapping getInitialTaskMapping() {

		// The mapping supplies only the product, set to the configured project key.
		// initializeTaskData uses it in getCustomFields to set up task data for that project.
		return new org.eclipse.mylyn.tasks.core.TaskMapping() {
			@Override
			public String getProduct() {
				return key;
			}
		};
	}

	/* (non-Javadoc)
	 * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#loadCustomFieldAttributes(org.eclipse.mylyn.tasks.core.ITaskMapping, java.util.Map)
	 */
	@Override
	protected Map<String, IssueCustomAttribute> loadCustomFieldAttributes(final ITaskMapping taskMapping,
			final Map<String, IssueCustomField> customFields) {
		final Map<String, IssueCustomAttribute> result = new HashMap<>();
		// Walks only the root attributes of the task data. Nested attributes are never treated as
		// custom fields.
		for (final Map.Entry<String, TaskAttribute> entry : taskMapping.getTaskData().getRoot().getAttributes()
				.entrySet()) {
			final TaskAttribute attribute = entry.getValue();
			// An attribute is kept only when its id is among the defined custom fields; every
			// other attribute is skipped.
			if (customFields.containsKey(attribute.getId())) {
				// Label and type come from the attribute's metadata, and both the single value and
				// all values are copied. The optional flag comes from the field definition.
				final MylynIssueCustomAttribute field = new MylynIssueCustomAttribute(attribute.getId(),
						attribute.getMetaData().getLabel(), attribute.getValue(), attribute.getValues(),
						MylynIssueCustomFieldType.fromJira(attribute.getMetaData().getType()),
						customFields.get(attribute.getId()).isOptional());
				// Keyed by the attribute id, which matches the keys of the customFields map.
				result.put(field.getId(), field);
			}
		}
		return result;
	}
}
