/*
 * Adapts a Mylyn GitLab connector to the superclass's issue management service. Issues are read as
 * Mylyn TaskData and turned into GitLabIssueModel objects, and edited models are written back by
 * filling TaskData attributes and posting them. Credentials and GitLab properties live in the
 * shared TaskRepository: login and checkConnection set them, and later calls through
 * ConnectionManager and the connector use whatever was set last. checkAuthentication calls login
 * and then probes an issue id that should not exist to confirm access, calling logout when such
 * checks fail. Projects, custom fields, components and priorities answer with empty or fixed
 * values.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn.gitlab;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.issuemanagement.IssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueManagementServiceType;
import de.ralvito.klaros.service.issuemanagement.IssueModel;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService;
import de.weingardt.mylyn.gitlab.core.ConnectionManager;
import de.weingardt.mylyn.gitlab.core.GitlabAttribute;
import de.weingardt.mylyn.gitlab.core.GitlabConnection;
import de.weingardt.mylyn.gitlab.core.GitlabConnector;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.gitlab.api.GitlabAPI;
import org.gitlab.api.models.GitlabMilestone;
import org.gitlab.api.models.GitlabProjectMember;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitLabIssueManagementService extends MylynIssueManagementService {

    /**
     * Logger for this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(GitLabIssueManagementService.class);

    /**
     * The GitLab connector.
     */
    private final GitlabConnector connector = new GitlabConnector();

    /**
     * Construct a new GitLab issue management service.
     */
    public GitLabIssueManagementService(String url) {
        // "gitlab" is handed to the superclass together with the server URL.
        super("gitlab", url);
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.IIssueManagementService#getIssue(java.lang.String)
     */
    @Override
    public IssueModel getIssue(String issueId) throws KlarosServiceException {
        try {
            // Policy.monitorFor(null) supplies a monitor, so the connector can be called without a
            // progress UI.
            TaskData taskData = getConnector().getTaskData(getRepository(), issueId, Policy.monitorFor(null));
            return buildIssue(taskData);
        } catch (CoreException e) {
            // The CoreException's status message becomes the service exception's message, so
            // callers see the connector's own error text.
            throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
        } catch (RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#getConnector()
     */
    @Override
    public AbstractRepositoryConnector getConnector() {
        return connector;
    }

    /**
     * Return a GitLab-specific connector.
     * 
     * @return GitLab connector
     */
    GitlabConnector getGitLabConnector() {
        // The cast succeeds because getConnector returns the GitlabConnector held in the connector
        // field.
        return (GitlabConnector) getConnector();
    }

    /**
     * Return repository.
     * 
     * @return TaskRepository
     */
    TaskRepository getGitLabRepository() {
        return getRepository();
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#readTaskData(java.lang.String)
     */
    @Override
    protected TaskData readTaskData(String taskId) throws CoreException {
        // Reads through the same connector and repository as getIssue, so both paths see the same
        // credentials.
        return getGitLabConnector().getTaskData(getRepository(), taskId, Policy.monitorFor(null));
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#storeIssue(de.ralvito.klaros.service.issuemanagement.IssueModel, org.eclipse.mylyn.tasks.core.data.TaskData)
     */
    @Override
    public String storeIssue(IssueModel issue, TaskData data) throws KlarosServiceException {
        if (issue instanceof GitLabIssueModel) {
            GitLabIssueModel model = (GitLabIssueModel) issue;
            try {
                // The root attributes are collected into a new set before any value is written,
                // and this set is what postTaskData receives as the old attributes.
                Set<TaskAttribute> oldAttributes = new HashSet<TaskAttribute>(data.getRoot().getAttributes().values());
                // The operation is the action that GitLabIssueModel.setStatus derives. For
                // example, a status change from "opened" to "closed" yields the close label, and
                // an unchanged status yields the leave label.
                setTaskDataValue(model.getAction(), TaskAttribute.OPERATION, data);
                // Status is written only for existing issues; a new issue is created without it.
                if (!data.isNew()) {
                    setTaskDataValue(model.getStatus(), GitlabAttribute.STATUS.getTaskKey(), data);
                }
                setTaskDataValue(model.getDescription(), GitlabAttribute.BODY.getTaskKey(), data);
                setTaskDataValue(model.getSummary(), GitlabAttribute.TITLE.getTaskKey(), data);
                // A null assignee is written as an empty string rather than passed on as null.
                setTaskDataValue((model.getAssignee() == null ? "" : model.getAssignee()), GitlabAttribute.ASSIGNEE.getTaskKey(), data);
                // Labels are stored as one comma-joined string, e.g. ["bug","ui"] becomes "bug,ui"
                // and an empty list becomes "". GitLabIssueModel splits the value on the same
                // comma when reading.
                setTaskDataValue(StringUtils.join(model.getLabels(), ","), GitlabAttribute.LABELS.getTaskKey(), data);
                // A null milestone becomes "", matching the empty first entry that getMilestones
                // offers.
                setTaskDataValue((model.getMilestone() == null ? "" : model.getMilestone()), GitlabAttribute.MILESTONE.getTaskKey(), data);
                addCustomAttributes(data, model);
                // Posting sends the filled TaskData; the returned task id identifies the issue,
                // including one that was just created.
                RepositoryResponse response = getTaskDataHandler().postTaskData(getRepository(), data, oldAttributes, Policy.monitorFor(null));
                return response.getTaskId();
            } catch (CoreException e) {
                throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
            } catch (RuntimeException e) {
                throw new KlarosServiceException(e);
            }
        } else {
            // Thrown outside the try block, so it reaches the caller as IllegalArgumentException
            // rather than being wrapped.
            throw new IllegalArgumentException("Illegal model instance class: " + issue.getClass().getName());
        }
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#terminate()
     */
    @Override
    public void terminate() {
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#login(java.lang.String, java.lang.String)
     */
    @Override
    public boolean login(String loginUsername, String loginPassword) throws KlarosServiceException {
        try {
            AuthenticationCredentials credentials =
                    new AuthenticationCredentials(loginUsername, loginPassword);
            // The credentials are not saved (false), and they replace any earlier credentials on
            // the shared repository.
            getRepository().setCredentials(AuthenticationType.REPOSITORY, credentials,
                    false);
            // The repository properties are set before ConnectionManager.get, so the connection it
            // returns is built with them.
            getRepository().setProperty("usePrivateToken", Boolean.TRUE.toString());
            getRepository().setProperty("gitlabBaseUrl", "");
            // Login counts as successful when fetching the project's milestones returns a non-null
            // list; a failure surfaces as an exception instead.
            return (ConnectionManager.get(getRepository()).getMilestones() != null);
        } catch (CoreException e) {
            throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
        } catch (RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#checkConnection()
     */
    @Override
    public String checkConnection() {
        String result = null;
        try {
            // Blank credentials mean validation reaches the server without a logged-in user.
            AuthenticationCredentials credentials =
                    new AuthenticationCredentials("", "");
            getRepository().setCredentials(AuthenticationType.REPOSITORY,
                    credentials, false);
            getGitLabRepository().setProperty("usePrivateToken", Boolean.TRUE.toString());
            getGitLabRepository().setProperty("gitlabBaseUrl", "");
            GitlabConnector.validate(getGitLabRepository());
        } catch (CoreException | RuntimeException e) {
            // A null return means the connection is usable; any other return is the error message
            // for display.
            LOG.debug("Ignoring exception", e);
            logout();
            // An "insufficient access rights" error, matched case-insensitively, leaves the result
            // null, the same outcome as successful validation.
            if (!StringUtils.containsIgnoreCase(e.getMessage(), "insufficient access rights")) {
                result = e.getMessage();
            }
        }
        return result;
    }

    /**
     * Return assignable members of project.
     * 
     * @return assignable members
     * @throws KlarosServiceException on error
     */
    public List<String> getAssignableMembers() throws KlarosServiceException {
        try {
            List<GitlabProjectMember> members = ConnectionManager.get(getRepository()).getProjectMembers();
            // The list is sized to the member count because each member adds exactly one name.
            List<String> results = new ArrayList<String>(members.size());
            for (GitlabProjectMember member : members) {
                results.add(member.getName());
            }
            // Names sort in natural String order, which is case-sensitive, so "Zoe" comes before
            // "adam".
            Collections.sort(results, (String o1, String o2) -> {
                return o1.compareTo(o2);
            });
            return results;
        } catch (CoreException e) {
            throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
        } catch (RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Return milestone names of project.
     * 
     * @return milestone names
     * @throws KlarosServiceException on error
     */
    public List<String> getMilestones() throws KlarosServiceException {
        try {
            List<GitlabMilestone> milestones = ConnectionManager.get(getRepository()).getMilestones();
            List<String> results = new ArrayList<String>(milestones.size());
            // An empty first entry lets a caller pick "no milestone". The list therefore holds one
            // more element than there are milestones, with titles following in server order.
            results.add("");
            for (GitlabMilestone milestone : milestones) {
                results.add(milestone.getTitle());
            }
            return results;
        } catch (CoreException e) {
            throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
        } catch (RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#checkAuthentication(java.lang.String, java.lang.String)
     */
    @Override
    public boolean checkAuthentication(String username, String password) throws KlarosServiceException {
        try {
            // Login alone only proves the milestone list is readable; the probe additionally
            // requests a single issue.
            if (login(username, password)) {
                return probeUnknownIssue();
            }
            return false;
        } catch (RuntimeException e) {
            logout();
            // Denied or bad-credential messages mean the authentication check returns false
            // instead of throwing. StringUtils.containsIgnoreCase returns false for a null
            // message, so such an exception is rethrown wrapped.
            if (!StringUtils.containsIgnoreCase(e.getMessage(), "Access Denied") &&
                    !StringUtils.containsIgnoreCase(e.getMessage(), "Bad credentials")) {
                throw new KlarosServiceException(e);
            }
        }
        return false;
    }

    /**
     * Try to probe a not existing issue.
     * 
     * @return true if login successful
     * @throws KlarosServiceException on error
     */
    private boolean probeUnknownIssue() throws KlarosServiceException {
        try {
            GitlabConnection connection = ConnectionManager.get(getRepository());
            GitlabAPI api = connection.api();
            // Requests issue id Integer.MAX_VALUE (2147483647) in the connected project, an id
            // expected not to exist.
            api.getIssue(connection.project.getId(), Integer.MAX_VALUE);
        } catch (FileNotFoundException e) {
            // A not-found error naming that id means the request reached the project's issue
            // endpoint, so the probe counts as success.
            if (StringUtils.containsIgnoreCase(e.getMessage(), Integer.toString(Integer.MAX_VALUE))) {
                return true;
            }
            // A not-found error for anything else, such as the project itself, logs out and fails.
            logout();
            throw new KlarosServiceException(e);
        } catch (RuntimeException | IOException | CoreException e) {
            logout();
            throw new KlarosServiceException(e);
        }
        // Reached only if the probe issue actually exists, which is treated as not confirming
        // authentication.
        return false;
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#getAllProjects()
     */
    @Override
    public List<String> getAllProjects() throws KlarosServiceException {
        return Collections.emptyList();
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#getAllProjectKeys()
     */
    @Override
    public List<String> getAllProjectKeys() throws KlarosServiceException {
        return Collections.emptyList();
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#getProjectKey()
     */
    @Override
    public String getProjectKey() {
        return null;
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#hasProject(java.lang.String)
     */
    @Override
    public boolean hasProject(String name) throws KlarosServiceException {
        // Every project name is accepted.
        return true;
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#getCustomFields(java.lang.String)
     */
    @Override
    public Map<String, IssueCustomField> getCustomFields(String ignoredTrackerType)
            throws KlarosServiceException {
        // A new empty map is returned on each call, so buildIssue never finds a custom field to
        // keep.
        return new HashMap<>();
    }

    /**
     * Return components of project; GitLab has none.
     * 
     * @return empty list
     * @throws KlarosServiceException on error
     */
    public List<String> getComponents() throws KlarosServiceException {
        return new ArrayList<>();
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#createNewIssue(java.lang.String)
     */
    @Override
    public GitLabIssueModel createNewIssue(String type) throws KlarosServiceException {
        // The type argument is ignored; every new issue starts from the same fresh TaskData.
        return buildIssue(createNewTaskData());
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#buildIssue(org.eclipse.mylyn.tasks.core.data.TaskData)
     */
    @Override
    public GitLabIssueModel buildIssue(TaskData taskData)
            throws KlarosServiceException {
        // The task mapping is computed twice, and getCustomFields is called three times; each call
        // here returns a new empty map.
        GitLabIssueModel result = 
                new GitLabIssueModel(
                        connector.getTaskMapping(taskData), 
                        loadCustomFieldAttributes(connector.getTaskMapping(taskData), getCustomFields(null)),
                        getCustomFields(null), 
                        taskData);
        Map<String, IssueCustomAttribute> validCustomFields = new HashMap<>();
        // Only attributes whose key is a known custom field and whose value is non-null survive.
        // With this class's empty custom fields, the model always ends with no custom attributes.
        for (String customFieldName : getCustomFields(null).keySet()) {
            if (result.getCustomFieldAttributes().get(customFieldName) != null) {
                validCustomFields.put(customFieldName, result.getCustomFieldAttributes().get(customFieldName));
            }
        }
        // Clearing and refilling the model's own map keeps the same map instance the model holds.
        result.getCustomFieldAttributes().clear();
        result.getCustomFieldAttributes().putAll(validCustomFields);
        return result;
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#getBrowseIssueUrl(java.lang.String)
     */
    @Override
    public String getBrowseIssueUrl(String id) {
        // The browse URL is built by the GITLAB service type from the repository URL and the issue
        // id.
        return getServiceType().getBrowseIssueUrl(getRepositoryUrl(), id);
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.IIssueManagementService#getServiceType()
     */
    @Override
    public IssueManagementServiceType getServiceType() {
        return IssueManagementServiceType.GITLAB;
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#getStatuses()
     */
    @Override
    public List<String> getStatuses() throws KlarosServiceException {
        List<String> result = new ArrayList<String>();
        // These are the two status strings GitLabIssueModel.setStatus compares when choosing
        // between the close and reopen actions.
        result.add("opened");
        result.add("closed");
        return result;
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#getPriorities()
     */
    @Override
    public List<String> getPriorities() throws KlarosServiceException {
        // priority not supported
        return new ArrayList<>();
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#getInitialTaskMapping()
     */
    @Override
    protected ITaskMapping getInitialTaskMapping() {
        // No initial task mapping is supplied for new task data.
        return null;
    }

    /* (non-Javadoc)
     * @see de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService#loadCustomFieldAttributes(org.eclipse.mylyn.tasks.core.ITaskMapping, java.util.Map)
     */
    @Override
    protected Map<String, IssueCustomAttribute> loadCustomFieldAttributes(ITaskMapping taskMapping, Map<String, IssueCustomField> customFields) {
        // A new empty map is returned, so the model constructor receives no custom attributes.
        return new HashMap<String, IssueCustomAttribute>();
    }

}
