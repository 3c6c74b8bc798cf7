/*
 * Connects the issue management layer to a GitHub repository through the Mylyn GitHub
 * IssueConnector held in one field. Issues are read as Mylyn TaskData and turned into
 * GitHubIssueModel objects by buildIssue. storeIssue copies a model's fields back into the
 * TaskData and posts it through the task data handler. login stores credentials on the repository
 * and proves them by fetching milestones, and checkConnection and checkAuthentication build on it.
 * Remote calls wrap CoreException and RuntimeException in KlarosServiceException, while project,
 * custom field, component and priority queries return fixed empty or constant answers.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn.github;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.issuemanagement.IssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueManagementServiceType;
import de.ralvito.klaros.service.issuemanagement.IssueModel;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.egit.github.core.Label;
import org.eclipse.egit.github.core.Milestone;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.internal.github.core.GitHub;
import org.eclipse.mylyn.internal.github.core.issue.IssueAttribute;
import org.eclipse.mylyn.internal.github.core.issue.IssueConnector;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitHubIssueManagementService extends MylynIssueManagementService {
	
	private static final Logger LOG = LoggerFactory.getLogger(GitHubIssueManagementService.class);
	/**
	 * One connector per service instance. getConnector, getGitHubConnector and buildIssue all use
	 * this same object, so the cast in getGitHubConnector holds as long as getConnector is not
	 * overridden.
	 */
	private final IssueConnector connector = new IssueConnector();

	public GitHubIssueManagementService(String url) {
		super("github", url); //$NON-NLS-1$
	}
	
	@Override
	public IssueModel getIssue(String issueId) throws KlarosServiceException {
		try {
			// Fetches with a monitor built from null and converts the result with buildIssue. A
			// CoreException's status message becomes the message of the KlarosServiceException.
			TaskData taskData = getConnector().getTaskData(getRepository(), issueId,  Policy.monitorFor(null));
			return buildIssue(taskData);
		} catch (CoreException e) {
			throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
		} catch (RuntimeException e) {
			throw new KlarosServiceException(e);
		}
	}
	
	@Override
	public AbstractRepositoryConnector getConnector() {
		return connector;
	}
	
	IssueConnector getGitHubConnector() {
		return (IssueConnector) getConnector();
	}
	
	TaskRepository getGitHubRepository() {
		return getRepository();
	}
	
	@Override
	protected TaskData readTaskData(String taskId) throws CoreException {
		return getGitHubConnector().getTaskData(getRepository(), taskId, Policy.monitorFor(null));
	}
	
	@Override
	public String storeIssue(IssueModel issue, TaskData data)
			throws KlarosServiceException {
		// Only GitHub models carry operation, labels and milestone. Any other model type is
		// rejected with IllegalArgumentException rather than a service exception.
		if (issue instanceof GitHubIssueModel) {
			GitHubIssueModel model = (GitHubIssueModel) issue;
			try {
				// Snapshot of the root attributes taken before any value is changed. It is passed
				// to postTaskData as the set of old attributes, so it must be built first.
				Set<TaskAttribute> oldAttributes = new HashSet<TaskAttribute>(data.getRoot().getAttributes().values());
				setTaskDataValue(model.getOperation(), TaskAttribute.OPERATION, data);
				// A new issue is always posted with status open, whatever the model holds. An
				// existing issue takes the model's status, which goes with the operation chosen in
				// GitHubIssueModel.setStatus.
				if (data.isNew()) {
					setTaskDataValue("open", IssueAttribute.STATUS.getMetadata().getId(), data); //$NON-NLS-1$
				} else {
					setTaskDataValue(model.getStatus(), IssueAttribute.STATUS.getMetadata().getId(), data);
				}
				setTaskDataValue(model.getDescription(), IssueAttribute.BODY.getMetadata().getId(), data);
				setTaskDataValue(model.getSummary(), IssueAttribute.TITLE.getMetadata().getId(), data);
				// A null assignee or milestone is written as an empty string. The empty milestone
				// is the same value as the blank first entry of getMilestones.
				setTaskDataValue(model.getAssignee() == null ? "" : model.getAssignee(), IssueAttribute.ASSIGNEE.getMetadata().getId(), data);
				setMappedTaskDataValues(model.getLabels(), IssueAttribute.LABELS.getMetadata().getId(), data);
				setMappedTaskDataValue(model.getMilestone() == null ? "" : model.getMilestone(), IssueAttribute.MILESTONE.getMetadata().getId(), data); //$NON-NLS-1$
				addCustomAttributes(data, model);

				// Returns the task id from the repository's response to the post.
				RepositoryResponse response = getTaskDataHandler().postTaskData(getRepository(), data, oldAttributes, Policy.monitorFor(null));
				return response.getTaskId();
			} catch (CoreException e) {
				throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
			} catch (RuntimeException e) {
				throw new KlarosServiceException(e);
			}
		} else {
			throw new IllegalArgumentException("Illegal model instance class: " + issue.getClass().getName()); //$NON-NLS-1$
		}
	}

	@Override
	public void terminate() {
	}

	@Override
	public boolean login(String loginUsername, String loginPassword)
			throws KlarosServiceException {
		boolean result = false;
		try {
			AuthenticationCredentials credentials = new AuthenticationCredentials(loginUsername, loginPassword);
			// Credentials go on the shared repository object, so they stay in effect for later
			// calls. refreshMilestones then makes a request with them. Any failure propagates as
			// an exception, so this method returns true or throws.
			getRepository().setCredentials(AuthenticationType.REPOSITORY, credentials, false);
			getGitHubConnector().refreshMilestones(getRepository());
			result = true;
		} catch (CoreException e) {
			throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
		} catch (RuntimeException e) {
			throw new KlarosServiceException(e);
		}
		return result;
	}

	@Override
	public String checkConnection() {
		String result = null;
		try {
			if (GitHub.getRepository(getRepositoryUrl()) != null) {
				// Logs in with two random UUIDs as user and password only to send a request. If
				// that login throws, getMilestones is not reached; otherwise getMilestones checks
				// reads without valid credentials.
				login(UUID.randomUUID().toString(), UUID.randomUUID().toString()); //Just trigger a login
				getMilestones(); //Test for anonymous access
			} else {
				// A null from GitHub.getRepository ends the check with this message, without any
				// login attempt.
				result = "GitHub repository could not be found"; //$NON-NLS-1$ 
			}
		} catch (KlarosServiceException e) {
			// Null means reachable. For example, a "Bad credentials" rejection of the random login
			// yields null, while any other message is returned as the error text.
			if (!(StringUtils.containsIgnoreCase(e.getMessage(), "Access Denied") || StringUtils.containsIgnoreCase(e.getMessage(), "Bad credentials"))) { //$NON-NLS-1$ //$NON-NLS-2$
				result = e.getMessage();
				LOG.debug("", e); //$NON-NLS-1$
			} else {
				result = null;
				LOG.debug("Connection found, ignoring exception", e); //$NON-NLS-1$
			}
		} catch (RuntimeException e) {
			LOG.debug("Ignoring exception", e); //$NON-NLS-1$
			result = e.getMessage();
		}
		return result;
	}

	public List<String> getMilestones() throws KlarosServiceException {
		try {
			List<Milestone> milestones = getGitHubConnector().refreshMilestones(getRepository());
			List<String> results = new ArrayList<String>(milestones.size());
			// A leading empty entry lets callers choose no milestone. For two remote milestones
			// the list has three entries, the blank one first.
			results.add(""); //$NON-NLS-1$
			for (Milestone milestone : milestones) {
				results.add(milestone.getTitle());
			}
			return results;
		} catch (CoreException e) {
			throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
		} catch (RuntimeException e) {
			throw new KlarosServiceException(e);
		}
	}
	
	public List<String> getLabels() throws KlarosServiceException {
		try {
			List<Label> labels = getGitHubConnector().refreshLabels(getRepository());
			List<String> results = new ArrayList<String>(labels.size());
			// Unlike getMilestones, no blank entry is added, so a repository without labels yields
			// an empty list.
			for (Label label : labels) {
				results.add(label.getName());
			}
			return results;
		} catch (CoreException e) {
			throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
		} catch (RuntimeException e) {
			throw new KlarosServiceException(e);
		}
	}

	/**
	 * Tries to authenticate to the GitHub service.
	 * 
	 * @return <code>true</code> if authentication was successful, <code>false</code> otherwise
	 */
	@Override
	public boolean checkAuthentication(String username, String password) throws KlarosServiceException {
		try {
			// login sets and proves the credentials, then probeUnknownIssue checks access to
			// issues.
			if(!login(username, password)) {
				return false;
			}
			return probeUnknownIssue();
		} catch (RuntimeException | KlarosServiceException e) {
			// Any failure clears the login first. Only "Access Denied" or "Bad credentials" count
			// as rejected credentials and return false; other errors are rethrown.
			logout();
			if(!(StringUtils.containsIgnoreCase(e.getMessage(), "Access Denied") || StringUtils.containsIgnoreCase(e.getMessage(), "Bad credentials"))) { //$NON-NLS-1$ //$NON-NLS-2$
				throw new KlarosServiceException(e);
			}
			return false;
		}
	}

	/**
	 * Method to verify authorization by querying a definitely unknown issue (Max-Int).
	 * If an exception other than "Not Found" is thrown, lacking authorization is assumed.
	 * 
	 * @return <code>false</code> if issue could be found
	 * @throws KlarosServiceException
	 */
	private boolean probeUnknownIssue() throws KlarosServiceException {
		try {
			// Integer.MAX_VALUE is requested as an issue number expected not to exist. A "Not
			// Found" error means the request got as far as the issue lookup, so the method returns
			// true, while an existing issue returns false.
			getConnector().getTaskData(getRepository(), String.valueOf(Integer.MAX_VALUE), Policy.monitorFor(null));
			return false; // Unlikely case
		} catch(RuntimeException | CoreException e) {
			if(StringUtils.containsIgnoreCase(e.getMessage(), "Not Found")) { //$NON-NLS-1$
				return true;
			}
			// Any other error clears the credentials before it is wrapped.
			logout();
			throw new KlarosServiceException(e);
		}
	}

	@Override
	public List<String> getAllProjects() throws KlarosServiceException {
		return Collections.emptyList();
	}

	@Override
	public List<String> getAllProjectKeys() throws KlarosServiceException {
		return Collections.emptyList();
	}

	@Override
	public String getProjectKey() {
		return null;
	}

	@Override
	public boolean hasProject(String name) throws KlarosServiceException {
		// Every project name is accepted, in line with the empty project lists above.
		return true;
	}

	@Override
	public Map<String, IssueCustomField> getCustomFields(String ignoredTrackerType)
			throws KlarosServiceException {
		return new HashMap<>();
	}

	public List<String> getComponents() throws KlarosServiceException {
		return new ArrayList<>();
	}

	@Override
	public GitHubIssueModel createNewIssue(String type) throws KlarosServiceException {
		return buildIssue(createNewTaskData());
	}

	@Override
	public GitHubIssueModel buildIssue(TaskData taskData) throws KlarosServiceException {
		// The TaskData is passed as well, so the model can read the GitHub-specific fields.
		// getCustomFields returns an empty map here, so loadCustomFieldAttributes gets no fields
		// to load.
		GitHubIssueModel result = new GitHubIssueModel(connector.getTaskMapping(taskData), 
				loadCustomFieldAttributes(connector.getTaskMapping(taskData), getCustomFields(null)), getCustomFields(null), taskData);
		Map<String, IssueCustomAttribute> validCustomFields = new HashMap<String, IssueCustomAttribute>();
		// Keeps only attributes whose name is a known custom field and whose value is not null,
		// then replaces the model's map in place. With this class's empty field map, the result
		// has no custom attributes.
		for (String customFieldName : getCustomFields(null).keySet()) {
			if (result.getCustomFieldAttributes().get(customFieldName) != null) {
				validCustomFields.put(customFieldName, result.getCustomFieldAttributes().get(customFieldName));
			}
		}
		result.getCustomFieldAttributes().clear();
		result.getCustomFieldAttributes().putAll(validCustomFields);
		return result;
	}

	@Override
	public String getBrowseIssueUrl(String id) {
		// The URL format comes from the GITHUB service type, given the repository URL and the
		// issue id.
		return getServiceType().getBrowseIssueUrl(getRepositoryUrl(), id);
	}

	@Override
	public IssueManagementServiceType getServiceType() {
		return IssueManagementServiceType.GITHUB;
	}

	@Override
	public List<String> getStatuses() throws KlarosServiceException {
		// Only the two GitHub states. GitHubIssueModel.setStatus derives the close or reopen
		// operation from exactly these strings.
		List<String> result = new ArrayList<String>();
		result.add("open"); //$NON-NLS-1$
		result.add("closed"); //$NON-NLS-1$
		return result;
	}

	@Override
	public List<String> getPriorities() throws KlarosServiceException {
		return new ArrayList<String>();
	}

	@Override
	protected ITaskMapping getInitialTaskMapping() {
		return null;
	}

	@Override
	protected Map<String, IssueCustomAttribute> loadCustomFieldAttributes(
			ITaskMapping taskMapping, Map<String, IssueCustomField> customFields) {
		return new HashMap<String, IssueCustomAttribute>();
	}

}
