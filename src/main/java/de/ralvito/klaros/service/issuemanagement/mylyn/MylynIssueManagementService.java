package de.ralvito.klaros.service.issuemanagement.mylyn;

import com.google.common.collect.Maps;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.connection.BaseExternalService;
import de.ralvito.klaros.service.issuemanagement.IssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueManagementService;
import de.ralvito.klaros.service.issuemanagement.IssueModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class for all {@link IssueManagementService} implementations that are
 * based on Eclipse Mylyn.
 */
public abstract class MylynIssueManagementService extends BaseExternalService
		implements IssueManagementService {

	/**
	 * Fragments starting with a quote close the value opened by the "Checking ..." and "Login
	 * attempt ..." prefixes when log messages are concatenated.
	 */
	protected static final String FAILED_WHILE_RETRIEVING_REPOSITORY_INFORMATION = "' failed while retrieving repository information";
	protected static final String FAILS_WITH_EXCEPTION = "' fails with exception: ";
	protected static final String FAILS_SILENTLY_WITH_EXCEPTION = "' fails silently with exception: ";
	protected static final String FAILS_WITH_MESSAGE = " fails with message: ";
	protected static final String YIELDS_SUCCESS = "' yields success: ";
	protected static final String CHECKING_CONNECTION_WITH_URL = "Checking connection with URL '";
	protected static final String CHECKING_AUTHENTICATION_FOR_USER_NAME = "Checking authentication for user name '";
	protected static final String LOGIN_ATTEMPT_WITH_USER_NAME = "Login attempt with user name '";
	protected static final String UNABLE_TO_RETRIEVE_ISSUE = "Unable to retrieve issue";
	protected static final String UNABLE_TO_MAP_VALUE = "Unable to map value ";

	private static final Logger LOG = LoggerFactory
			.getLogger(MylynIssueManagementService.class);

	private final TaskRepository repository;
	private final String repositoryUrl;

	/**
	 * Constructor.
	 * 
	 * @param connectorKind
	 *            The connector kind as defined in the Mylyn framework.
	 * @param repositoryUrl
	 *            The URL of the Mylyn repository to the service to be created.
	 */
	protected MylynIssueManagementService(String connectorKind,
			String repositoryUrl) {
		this.repositoryUrl = repositoryUrl;
		// The constructor calls the overridable getMylynRepositoryUrl, so an override runs before
		// subclass fields are set and must not rely on them. repositoryUrl keeps the unconverted
		// URL; only the repository gets the converted one.
		this.repository = new TaskRepository(connectorKind,
				getMylynRepositoryUrl(repositoryUrl));
	}

	/**
	 * 
	 * @param url
	 *            The URL of the Mylyn repository.
	 * @return The URL to be used to create the {@link TaskRepository} instance.
	 *         The default implementation simply returns its input parameter.
	 */
	protected String getMylynRepositoryUrl(String url) {
		return url;
	}

	/**
	 * Returns the Mylyn repository used to access the issue management system.
	 * 
	 * @return The Mylyn repository used to access the issue management system.
	 */
	protected final TaskRepository getRepository() {
		return repository;
	}

	/**
	 * Determines the {@link TaskData} of the {@link IssueModel} that is passed
	 * as parameter.
	 * 
	 * @param issue
	 *            The issue model for which the {@link TaskData} is to be
	 *            returned.
	 * @return The {@link TaskData} for the issue model.
	 * @throws CoreException
	 *             if {@link TaskData} cannot be retrieved.
	 */
	protected TaskData getTaskData(IssueModel issue) throws CoreException {
		// Policy.monitorFor(null) supplies a non-null monitor, so no progress is reported.
		return getConnector().getTaskData(getRepository(), issue.getId(),
				Policy.monitorFor(null));
	}

	/**
	 * @return The Mylyn repository connector to be used for the issue
	 *         management system.
	 */
	protected abstract AbstractRepositoryConnector getConnector();

	/**
	 * Stores the given login credentials as repository credentials. The
	 * credentials are not verified here; this method always returns true.
	 */
	@Override
	public boolean login(String loginUsername, String loginPassword)
			throws KlarosServiceException {
		// Nothing is sent to the server here, so wrong credentials only show up on the first
		// repository call.
		AuthenticationCredentials credentials = new AuthenticationCredentials(
				loginUsername, loginPassword);
		repository.setCredentials(AuthenticationType.REPOSITORY, credentials,
				false);
		return true;
	}

	/**
	 * Clears and flushes the repository credentials.
	 */
	@Override
	public void logout() {
		repository.setCredentials(AuthenticationType.REPOSITORY, null, false);
		repository.flushAuthenticationCredentials();
	}

	/**
	 * Checks the URL as passed to the constructor, not the one from getMylynRepositoryUrl.
	 */
	@Override
	public String checkUrl() {
		return checkUrl(getRepositoryUrl(), getServiceType().getContentPattern());
	}

	protected String getMappedTaskDataValue(String key, String id,
			TaskData data) throws KlarosServiceException {
		// An unknown attribute is created empty, like in setTaskDataValue. The result is null when
		// key is not among the options; only a missing option set throws.
		TaskAttribute attribute = data.getRoot().getAttribute(id);
		if (attribute == null) {
			attribute = data.getRoot().createAttribute(id);
		}
		Map<String, String> options = data.getAttributeMapper()
				.getOptions(attribute);
		if (options.isEmpty()) {
			throw new KlarosServiceException("No options defined for attribute: "
					+ id);
		}
		return options.get(key);
	}

	protected void setTaskDataValue(String value, String id, TaskData data)
			throws KlarosServiceException {
		TaskAttribute attribute = data.getRoot().getAttribute(id);
		if (attribute == null) {
			attribute = data.getRoot().createAttribute(id);
		}
		attribute.setValue(value);
	}

	protected void setMappedTaskDataValue(String value, String id, TaskData data)
			throws KlarosServiceException {
		// A null value leaves the attribute untouched.
		if (value != null) {
			TaskAttribute attribute = data.getRoot().getAttribute(id);

			// Only an unknown attribute fails. An empty option set or an unmatched value clears
			// the attribute to "" instead.
			if (attribute == null) {
				throw new KlarosServiceException(UNABLE_TO_MAP_VALUE + value
						+ " for unknown attribute id " + id);
			}

			Map<String, String> options = data.getAttributeMapper()
					.getOptions(attribute);
			if (options.isEmpty()) {
				if (LOG.isErrorEnabled()) {
					LOG.error("No options defined for attribute: {}", id);
				}
				attribute.setValue("");
			} else {
				// Reverse lookup from option label to option key; the first entry whose label
				// equals value wins. For example, options {"1"="High"} and value "High" store "1".
				for (Map.Entry<String, String> entry : options.entrySet()) {
					if (entry.getValue().equals(value)) {
						attribute.setValue(entry.getKey());
						return;
					}
				}
				attribute.setValue("");
			}
		}
	}

	protected void setMappedTaskDataValues(List<String> values, String id,
			TaskData data) throws KlarosServiceException {
		// Unlike setMappedTaskDataValue, an unmatched value throws here. The attribute is only
		// written after every value matched, so a failure leaves it unchanged.
		TaskAttribute attribute = data.getRoot().getAttribute(id);
		if (attribute == null) {
			throw new KlarosServiceException(UNABLE_TO_MAP_VALUE + values
					+ " for unknown attribute id " + id);
		}
		Map<String, String> options = data.getAttributeMapper()
				.getOptions(attribute);
		// With no options the attribute keeps its old values. An empty values list stores an empty
		// list.
		if (options.isEmpty()) {
			if (LOG.isErrorEnabled()) {
				LOG.error("No options defined for attribute: {}", id);
			}
		} else {
			List<String> results = new ArrayList<String>();
			for (String value : values) {
				boolean found = false;
				// There is no break, so every key sharing the same label is added. Duplicate
				// labels therefore yield several keys for one value.
				for (Map.Entry<String, String> entry : options.entrySet()) {
					if (entry.getValue().equals(value)) {
						results.add(entry.getKey());
						found = true;
					}
				}
				if (!found) {
					throw new KlarosServiceException(UNABLE_TO_MAP_VALUE
							+ value + " for option value " + id);
				}
			}
			attribute.setValues(results);
		}
	}

	/**
	 * Obtains the {@link TaskData} from the Mylyn system.
	 * 
	 * @param issueId
	 *            The identifier of the task to be read.
	 * @return The {@link TaskData} from the Mylyn system.
	 * @throws CoreException
	 *             if the requested task could not be read.
	 */
	protected abstract TaskData readTaskData(String issueId)
			throws CoreException;

	@Override
	public String createIssue(IssueModel issue) throws KlarosServiceException {
		AbstractTaskDataHandler taskDataHandler = getTaskDataHandler();
		// The empty task id marks the data as a new, not yet stored task. The URL is the converted
		// one held by the repository.
		TaskData data = new TaskData(
				taskDataHandler.getAttributeMapper(getRepository()),
				getRepository().getConnectorKind(), getRepository().getUrl(), "");
		try {
			taskDataHandler.initializeTaskData(getRepository(), data,
					getInitialTaskMapping(), Policy.monitorFor(null));
		} catch (RuntimeException | CoreException e) {
			// Initialization failures, including runtime ones, are wrapped so callers see only
			// KlarosServiceException.
			throw new KlarosServiceException(e);
		}
		return storeIssue(issue, data);
	}

	/**
	 * @return The task mapping to be used when initially creating an issue
	 *         without using an issue model.
	 */
	protected abstract ITaskMapping getInitialTaskMapping();

	/**
	 * @return The task data handler to be used by this service.
	 */
	protected AbstractTaskDataHandler getTaskDataHandler() {
		return getConnector().getTaskDataHandler();
	}

	/**
	 * Loads the custom attributes from the given task mapping and links them
	 * to the given custom fields.
	 * 
	 * @param taskMapping
	 *            The task mapping to read the custom fields from.
	 * @param customFields
	 *            The list of declared custom field definitions.
	 * @return A map of the custom field attributes found in the task mapping.
	 */
	protected abstract Map<String, IssueCustomAttribute> loadCustomFieldAttributes(
			ITaskMapping taskMapping,
			Map<String, IssueCustomField> customFields);

	@Override
	public String updateIssue(IssueModel issue) throws KlarosServiceException {
		try {
			// A KlarosServiceException from storeIssue passes through unwrapped. Runtime and core
			// exceptions are wrapped.
			TaskData data = readTaskData(issue.getId());
			return storeIssue(issue, data);
		} catch (RuntimeException | CoreException e) {
			throw new KlarosServiceException(e);
		}
	}

	protected abstract String storeIssue(IssueModel issue, TaskData data)
			throws KlarosServiceException;

	@Override
	public boolean hasProject(String key) throws KlarosServiceException {
		List<String> projectKeys = getAllProjectKeys();
		// Exact, case-sensitive match against a freshly fetched key list.
		return projectKeys.contains(key);
	}

	/**
	 * @return Returns true if the connector for the repository defined in this
	 *         issue management service allows querying.
	 */
	protected boolean canQuery() {
		return getConnector().canQuery(getRepository());
	}

	/**
	 * @return Returns true if the connector for the repository defined in this
	 *         issue management service allows creating new tasks.
	 */
	protected boolean canCreateNewTask() {
		return getConnector().canCreateNewTask(getRepository());
	}

	/**
	 * @return Returns true if the connector for the repository defined in this
	 *         issue management service allows creating a task from its key.
	 */
	protected boolean canCreateTaskFromKey() {
		return getConnector().canCreateTaskFromKey(getRepository());
	}

	@Override
	public String getRepositoryUrl() {
		return repositoryUrl;
	}

	/**
	 * The custom task attribute to be used is stored under the ID of the custom
	 * field.
	 * 
	 * @param data
	 *            The task data where the new attribute is to be created.
	 * @param customAttribute
	 *            The custom attribute to be used for filling the new attribute.
	 * @return The newly created custom task attribute.
	 * @throws KlarosServiceException
	 */
	protected TaskAttribute buildCustomTaskAttribute(TaskData data,
			IssueCustomAttribute customAttribute) throws KlarosServiceException {
		return new TaskAttribute(data.getRoot(), customAttribute.getId());
	}

	/**
	 * Calls the methods {@link AbstractTaskDataHandler#getAttributeMapper(org.eclipse.mylyn.tasks.core.TaskRepository)}
	 * and {@link AbstractRepositoryConnector#getConnectorKind()} to create the
	 * data object.
	 * 
	 * @return The new task object.
	 */
	protected TaskData createNewTaskData() {
		// Uses the URL as passed to the constructor, not the converted one the repository holds.
		return new TaskData(getTaskDataHandler().getAttributeMapper(
				getRepository()), getConnector().getConnectorKind(),
				getRepositoryUrl(), "");
	}

	/**
	 * Iterates through the custom attributes and adds them to the data object
	 * sent to Mylyn.
	 * 
	 * @param data
	 *            The Mylyn task data.
	 * @param model
	 *            The model which contains the custom field attributes.
	 * @throws KlarosServiceException
	 */
	protected void addCustomAttributes(TaskData data, MylynIssueModel model)
			throws KlarosServiceException {
		for (IssueCustomAttribute customAttribute : model
				.getCustomFieldAttributes().values()) {
			TaskAttribute customTaskAttribute = buildCustomTaskAttribute(data,
					customAttribute);
			// A single value takes precedence over a value list. If both are null, the attribute
			// is created but left empty.
			if (customAttribute.getValue() != null) {
				data.getAttributeMapper().setValue(customTaskAttribute,
						customAttribute.getValue());
			} else if (customAttribute.getValues() != null) {
				data.getAttributeMapper().setValues(customTaskAttribute,
						customAttribute.getValues());
			}
		}
	}

	/**
	 * Unwraps a CoreException to the most useful cause. A RepositoryStatus yields its HTML
	 * message, a nested CoreException is unwrapped recursively, any other cause is returned as is,
	 * and without a cause the exception itself is returned.
	 */
	protected Throwable stripCoreException(CoreException e) {
		Throwable result;
		IStatus status = e.getStatus();
		if (status instanceof RepositoryStatus) {
			String message = ((RepositoryStatus) status).getHtmlMessage();
			result = new KlarosServiceException(message, e);
		} else if (e.getCause() != null) {
			if (e.getCause() instanceof CoreException) {
				result = stripCoreException((CoreException) e.getCause());
			} else {
				result = e.getCause();
			}
		} else {
			result = e;
		}
		return result;
	}

	/**
	 * Converts a given {@link TaskData} object to an issue object.
	 * 
	 * @param taskData
	 *            The task data object to be used for creating the issue object.
	 * @return The new issue object.
	 * @throws KlarosServiceException
	 */
	protected abstract IssueModel buildIssue(TaskData taskData)
			throws KlarosServiceException;

	@Override
	public Map<String, IssueModel> getIssues(Set<String> issueIds)
			throws KlarosServiceException {
		// The result may hold fewer entries than issueIds, because unreadable issues are logged
		// and skipped on both paths.
		Map<String, IssueModel> result = Maps
				.newHashMapWithExpectedSize(issueIds.size());
		try {
			if (getTaskDataHandler().canGetMultiTaskData(getRepository())) {
				TaskDataCollector collector = new TaskDataCollector() {

					@Override
					public void accept(TaskData taskData) {
						// The collector may be handed null. An issue that fails to build is logged
						// and dropped so the rest of the batch still arrives.
						addTaskDataIfPresent(taskData, result);
					}

					private void addTaskDataIfPresent(TaskData taskData,
							Map<String, IssueModel> result) {
						try {
							if (taskData != null) {
								IssueModel issue = buildIssue(taskData);
								// The entry is keyed by the id reported in the task data, not by
								// the requested id.
								result.put(taskData.getTaskId(), issue);
							}
						} catch (RuntimeException | KlarosServiceException e) {
							LOG.error(UNABLE_TO_RETRIEVE_ISSUE, e);
						}
					}

				};
				// A copy of issueIds is passed so the handler cannot change the caller's set.
				getTaskDataHandler().getMultiTaskData(getRepository(),
						new HashSet<>(issueIds), collector,
						Policy.monitorFor(null));
			} else {
				for (String issueId : issueIds) {
					addIssue(result, issueId);
				}
			}
		} catch (CoreException e) {
			// The status message becomes the message, and the unwrapped cause is kept for detail.
			throw new KlarosServiceException(e.getStatus().getMessage(),
					stripCoreException(e));
		} catch (NumberFormatException e) {
			// Other runtime exceptions from the batch call propagate unwrapped.
			throw new KlarosServiceException(e);
		}
		return result;
	}

	/**
	 * Adds the issue with the given id to the list if it is available and does
	 * nothing otherwise (apart from logging the exception at debug level).
	 * 
	 * @param result
	 *            The list to add to.
	 * @param issueId
	 *            The ID of the issue to retrieve and add.
	 */
	private void addIssue(Map<String, IssueModel> result, String issueId) {
		try {
			result.put(issueId, getIssue(issueId));
		} catch (RuntimeException | KlarosServiceException e) {
			// A failure is logged at debug level only, unlike the error logging on the batch path.
			LOG.debug(UNABLE_TO_RETRIEVE_ISSUE, e);
		}
	}

	@Override
	public boolean isProjectValid() {
		boolean result;
		// When no project is required the check always passes. Otherwise any service failure
		// counts as an invalid project.
		if (getServiceType().isProjectRequired()) {
			try {
				result = hasProject(getProjectKey());
			} catch (KlarosServiceException e) {
				LOG.debug("Exception indicates unavailable project", e);
				result = false;
			}
		} else {
			result = true;
		}
		return result;
	}
}
