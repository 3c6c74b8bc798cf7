/*
 * Connects the issue service layer to a Trac server through a Mylyn Trac repository connector
 * built per session. It turns Trac tickets into TracIssueModel objects and turns models back into
 * tickets. Reads fetch TaskData from the connector and pass it to buildIssue, which combines the
 * task mapping with the server's custom ticket fields. Writes copy model fields into TaskData
 * attributes and post them through the task data handler. Login has to come first: it is the only
 * path that asks getClient to load the server's ticket attributes, and the option lookups and
 * custom field queries call getClient(false), so they never load those attributes themselves.
 * checkConnection and checkAuthentication are probes built on login that read specific Trac errors
 * as a reachable or authorized result.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn.trac;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.issuemanagement.IssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueManagementServiceType;
import de.ralvito.klaros.service.issuemanagement.IssueModel;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomField;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomFieldType;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService;
import de.ralvito.klaros.util.ListUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.internal.trac.core.TracAttribute;
import org.eclipse.mylyn.internal.trac.core.TracAttributeMapper;
import org.eclipse.mylyn.internal.trac.core.client.ITracClient;
import org.eclipse.mylyn.internal.trac.core.client.TracException;
import org.eclipse.mylyn.internal.trac.core.client.TracLoginException;
import org.eclipse.mylyn.internal.trac.core.client.TracRemoteException;
import org.eclipse.mylyn.internal.trac.core.model.TracTicketField;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TracIssueManagementService extends MylynIssueManagementService {

    /**
     * SLF4J pattern that joins four arguments in order with no separator between them.
     */
    private static final String FOUR_ARGS_STRING = "{}{}{}{}";

    /**
     * Three-placeholder variant. When a fourth argument is a Throwable, SLF4J logs it as the
     * exception rather than as a value, as in login's TracLoginException branch.
     */
    private static final String THREE_ARGS_STRING = "{}{}{}";

    private static final Logger LOG = LoggerFactory.getLogger(TracIssueManagementService.class);

    /**
     * Built once per service instance from the session and returned by getConnector. Ticket reads,
     * option lookups and client handling all go through it.
     */
    private final KlarosTracRepositoryConnector connector;

    /**
     * @param endpoint Base URL of the issue management system
     */
    public TracIssueManagementService(String session, String endpoint, String repositoryVersion) {
        super("trac", endpoint);
        // The superclass creates the repository from the kind and endpoint, so the version can
        // only be set after that call. The connector needs nothing from the repository and is
        // built last.
        getRepository().setVersion(repositoryVersion);
        this.connector = new KlarosTracRepositoryConnector(session);
    }

    /**
     * Asks the client manager for this repository's Trac client. When initialize is set and the
     * client holds no attributes yet, it first loads them from the server. Only login passes true,
     * so calls with false reuse what login loaded and never trigger that fetch.
     */
    private ITracClient getClient(boolean initialize) throws TracException {
        ITracClient tracClient = connector.getKlarosClientManager().getTracClient(getRepository());
        if (initialize && !tracClient.hasAttributes()) {
            tracClient.updateAttributes(Policy.monitorFor(null), false);
        }
        return tracClient;
    }

    /**
     * @see IssueManagementService#getIssue(String)
     */
    @Override
    public IssueModel getIssue(String id) throws KlarosServiceException {
        try {
            // Fetches the ticket by id and maps it, custom fields included, through buildIssue. A
            // Mylyn CoreException is rethrown with its status message, and any unchecked error is
            // wrapped, so callers only see KlarosServiceException.
            TaskData taskData = connector.getTaskData(getRepository(), id, Policy.monitorFor(null));
            return buildIssue(taskData);
        } catch (CoreException ce) {
            throw new KlarosServiceException(ce.getStatus().getMessage(), stripCoreException(ce));
        } catch (RuntimeException re) {
            throw new KlarosServiceException(re);
        }
    }

    /**
     * @return The Trac connector
     */
    @Override
    protected AbstractRepositoryConnector getConnector() {
        return connector;
    }

    @Override
    public List<String> getAllProjects() throws KlarosServiceException {
        // The service offers no projects for Trac, so both project listings are empty and
        // hasProject accepts any pattern.
        return Collections.emptyList();
    }

    @Override
    public List<String> getAllProjectKeys() throws KlarosServiceException {
        return Collections.emptyList();
    }

    /**
     * @see MylynIssueManagementService#getInitialTaskMapping() Not required in
     *         overridden method.
     */
    @Override
    protected ITaskMapping getInitialTaskMapping() {
        return null;
    }

    /**
     * @see MylynIssueManagementService#readTaskData(java.lang.String)
     */
    @Override
    protected TaskData readTaskData(String taskId) throws CoreException {
        // Same fetch as getIssue, but a CoreException is left to the caller.
        return connector.getTaskData(getRepository(), taskId, Policy.monitorFor(null));
    }

    /**
     * @see IssueManagementService#storeIssue(IssueModel, TaskData)
     */
    @Override
    public String storeIssue(IssueModel model, TaskData taskData) throws KlarosServiceException {
        // Only TracIssueModel has the Trac-specific getters read below. Any other model ends in
        // IllegalArgumentException before taskData is touched.
        if (model instanceof TracIssueModel) {
            TracIssueModel tracIssueModel = (TracIssueModel)model;
            Set<TaskAttribute> added = new HashSet<TaskAttribute>();

            // store type
            taskData.getAttributeMapper().setValue(
                taskData.getRoot().createAttribute(TracAttribute.TYPE.getTracKey()), tracIssueModel.getType());

            // Type is written above even when it is null. Each field below is written only when
            // the model holds a value, so a null leaves any attribute already in taskData
            // untouched.
            if (tracIssueModel.getPriority() != null) {
                taskData.getAttributeMapper().setValue(
                    taskData.getRoot().createAttribute(TracAttribute.PRIORITY.getTracKey()),
                    tracIssueModel.getPriority());
            }

            if (tracIssueModel.getResolution() != null) {
                taskData.getAttributeMapper().setValue(
                    taskData.getRoot().createAttribute(TracAttribute.RESOLUTION.getTracKey()),
                    tracIssueModel.getResolution());
            }
            if (tracIssueModel.getMilestone() != null) {
                taskData.getAttributeMapper().setValue(
                    taskData.getRoot().createAttribute(TracAttribute.MILESTONE.getTracKey()),
                    tracIssueModel.getMilestone());
            }
            if (tracIssueModel.getKeywords() != null) {
                taskData.getAttributeMapper().setValue(
                    taskData.getRoot().createAttribute(TracAttribute.KEYWORDS.getTracKey()),
                    tracIssueModel.getKeywords());
            }
            if (tracIssueModel.getOwner() != null) {
                taskData.getAttributeMapper().setValue(
                    taskData.getRoot().createAttribute(TracAttribute.OWNER.getTracKey()),
                    tracIssueModel.getOwner());
            }
            // store summary
            if (tracIssueModel.getSummary() != null) {
                taskData.getAttributeMapper().setValue(
                    taskData.getRoot().createAttribute(TracAttribute.SUMMARY.getTracKey()),
                    tracIssueModel.getSummary());
            }

            // store status
            if (tracIssueModel.getStatus() != null) {
                taskData.getAttributeMapper().setValue(
                    taskData.getRoot().createAttribute(TracAttribute.STATUS.getTracKey()),
                    tracIssueModel.getStatus());
            }

            // store description
            if (tracIssueModel.getDescription() != null) {
                taskData.getAttributeMapper().setValue(
                    taskData.getRoot().createAttribute(TracAttribute.DESCRIPTION.getTracKey()),
                    tracIssueModel.getDescription());
            }

            // store component
            if (tracIssueModel.getComponent() != null) {
                taskData.getAttributeMapper().setValue(
                    taskData.getRoot().createAttribute(TracAttribute.COMPONENT.getTracKey()),
                    tracIssueModel.getComponent());
            }

            // store version
            if (tracIssueModel.getVersion() != null) {
                taskData.getAttributeMapper().setValue(
                    taskData.getRoot().createAttribute(TracAttribute.VERSION.getTracKey()),
                    tracIssueModel.getVersion());
            }

            // store creation date, defaulting to now
            if (tracIssueModel.getCreationDate() != null) {
                // TIME is written on both branches: the model's creation date when set, otherwise
                // the time of this call.
                taskData.getAttributeMapper().setDateValue(
                    taskData.getRoot().createAttribute(TracAttribute.TIME.getTracKey()),
                    tracIssueModel.getCreationDate());
            } else {
                taskData.getAttributeMapper().setDateValue(
                    taskData.getRoot().createAttribute(TracAttribute.TIME.getTracKey()), new Date());
            }

            // Custom attribute values are added by the superclass helper after the standard
            // attributes are in place.
            addCustomAttributes(taskData, tracIssueModel);
            try {
                // The response carries the ticket id reported by the server, and that id is what
                // the caller gets back.
                RepositoryResponse response =
                        getTaskDataHandler().postTaskData(getRepository(), taskData, added, Policy.monitorFor(null));
                return response.getTaskId();
            } catch (CoreException e) {
                throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
            } catch (RuntimeException ex) {
                throw new KlarosServiceException(ex);
            }
        } else {
            throw new IllegalArgumentException("Illegal model instance class: " + model.getClass().getName());
        }
    }

    /**
     * Collects the display values of the repository's options for one attribute. A null option map
     * becomes an empty list, and both Trac and unchecked errors are wrapped as
     * KlarosServiceException. Only the map's values are kept, in the map's iteration order.
     */
    private List<String> getRepositoryOptionValues(TracAttribute tracAttribute) throws KlarosServiceException {
        try {
            List<String> repositoryOptionValues = new ArrayList<String>();
            Map<String, String> options = getRepositoryOptions(tracAttribute);
            if (options != null) {
                repositoryOptionValues.addAll(options.values());
            }
            return repositoryOptionValues;
        } catch (RuntimeException ex) {
            throw new KlarosServiceException(ex);
        } catch (TracException ex) {
            throw new KlarosServiceException(ex);
        }
    }

    private Map<String, String> getRepositoryOptions(TracAttribute attribute) throws TracException {
        // Uses getClient(false), so the options come from whatever the client already holds.
        // Nothing here loads attributes; login does that.
        return TracAttributeMapper.getRepositoryOptions(getClient(false), attribute.getTracKey());
    }

    /**
     * Each of these getters looks up the option values of one Trac attribute through
     * getRepositoryOptionValues.
     */
    public List<String> getTypes() throws KlarosServiceException {
        return getRepositoryOptionValues(TracAttribute.TYPE);
    }

    public List<String> getResolutions() throws KlarosServiceException {
        return getRepositoryOptionValues(TracAttribute.RESOLUTION);
    }

    public List<String> getMilestones() throws KlarosServiceException {
        return getRepositoryOptionValues(TracAttribute.MILESTONE);
    }

    public List<String> getComponents() throws KlarosServiceException {
        return getRepositoryOptionValues(TracAttribute.COMPONENT);
    }

    public List<String> getVersions() throws KlarosServiceException {
        return getRepositoryOptionValues(TracAttribute.VERSION);
    }

    /**
     * @return A list of all available Trac priorities
     */
    @Override
    public List<String> getPriorities() throws KlarosServiceException {
        return getRepositoryOptionValues(TracAttribute.PRIORITY);
    }

    @Override
    public List<String> getStatuses() throws KlarosServiceException {
        return getRepositoryOptionValues(TracAttribute.STATUS);
    }

    /**
     * @see IssueManagementService#login(String, String)
     */
    @Override
    public boolean login(String username, String password) throws KlarosServiceException {
        // The result stays false unless the superclass accepts the credentials and validation of
        // the initialized client returns non-null.
        boolean success = false;
        if (super.login(username, password)) {
            try {
                // getClient(true) loads the ticket attributes when the client has none, and then
                // validate contacts the server. A null result counts as failure without an
                // exception.
                if (getClient(true).validate(Policy.monitorFor(null)) != null) {
                    success = true;
                } else {
                    LOG.debug(THREE_ARGS_STRING,
                              LOGIN_ATTEMPT_WITH_USER_NAME,
                              username,
                              FAILED_WHILE_RETRIEVING_REPOSITORY_INFORMATION);
                }
            } catch (TracLoginException ex) {
                // Four arguments for three placeholders, so SLF4J takes the trailing exception as
                // the logged throwable. Rejected credentials end in false here instead of an
                // exception.
                LOG.debug(THREE_ARGS_STRING,
                          LOGIN_ATTEMPT_WITH_USER_NAME,
                          username,
                          FAILS_SILENTLY_WITH_EXCEPTION,
                          ex);
                // Rejected credentials and other Trac errors both report the repository as removed
                // to the client manager. A remote error is only wrapped, and the client manager is
                // not notified.
                connector.getClientManager().repositoryRemoved(getRepository());
            } catch (TracRemoteException ex) {
                // checkConnection and checkAuthentication look for this TracRemoteException as the
                // cause to decide that the server was reached.
                throw new KlarosServiceException(ex);
            } catch (TracException ex) {
                connector.getClientManager().repositoryRemoved(getRepository());
                throw new KlarosServiceException(ex);
            } catch (RuntimeException ex) {
                throw new KlarosServiceException(ex);
            }
        }
        // Logged on every path that does not throw, including when super.login refused.
        LOG.debug(FOUR_ARGS_STRING,
                  LOGIN_ATTEMPT_WITH_USER_NAME,
                  username,
                  YIELDS_SUCCESS,
                  Boolean.valueOf(success));
        return success;
    }

    /**
     * @see IssueManagementService#logout()
     */
    @Override
    public void logout() {
        // Reports the repository as removed to the client manager and clears the stored HTTP
        // credentials before the superclass logout runs.
        connector.getClientManager().repositoryRemoved(getRepository());
        getRepository().setCredentials(AuthenticationType.HTTP, null, false);
        super.logout();
    }

    @Override
    public void terminate() {
        // Termination does nothing beyond a logout.
        logout();
    }

    /**
     * @see IssueManagementService#checkConnection()
     */
    @Override
    public String checkConnection() {
        // Stays null when the server answered, and callers read null as a working connection.
        String message = null;
        try {
            // log in with random credentials; only reachability of the repository matters
            login(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        } catch (RuntimeException e) {
            // Same cause inspection as the KlarosServiceException branch below. A Trac login or
            // remote error as the cause clears the message; anything else reports the cause's
            // message, or the exception's own message when there is no cause.
            LOG.debug("Handling exception", e);
            message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            if (e.getCause() instanceof TracLoginException) {
                // have successfully established connection
                message = null;
            } else if (e.getCause() instanceof TracRemoteException) {
                message = null;
            } else {
                message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            }
        } catch (KlarosServiceException e) {
            // Example: login wraps a TracRemoteException from validate, so the cause check here
            // yields null and the check passes. A wrapped non-remote TracException yields its
            // message instead. When login simply returns false for the random credentials, no
            // exception arrives and the message stays null.
            LOG.debug("Handling exception", e);
            message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            if (e.getCause() instanceof TracLoginException) {
                // have successfully established connection
                message = null;
            } else if (e.getCause() instanceof TracRemoteException) {
                message = null;
            } else {
                message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            }
        } finally {
            // Runs on every path, so the repository is reported removed and the probe's random
            // credentials are cleared whatever the outcome.
            logout();
        }
        // The pattern puts a closing quote right after the URL.
        LOG.debug("{}{}' {}{}",
                  CHECKING_CONNECTION_WITH_URL,
                  getRepository().getUrl(),
                  FAILS_WITH_MESSAGE,
                  message);
        return message;
    }

    /**
     * This method logs in with the supplied credentials, validates the
     * repository and requests a ticket that is expected not to exist. If the
     * expected error is reported, the result tells whether querying and
     * creating tasks is possible.
     * 
     * @see IssueManagementService#checkAuthentication(java.lang.String,
     *        java.lang.String)
     */
    @Override
    public boolean checkAuthentication(String username, String password) throws KlarosServiceException {
        // Returns true only when login succeeds, the repository validates, the probe ticket lookup
        // fails with exactly the expected not-found message, and the user can both query and
        // create tasks. Every other path that does not throw ends in false.
        try {
            if (login(username, password)) {
                // Validated a second time with getClient(false), which reuses the client that
                // login just initialized.
                if (getClient(false).validate(Policy.monitorFor(null)) != null) {
                    try {
                        // Integer.MAX_VALUE, 2147483647, is used as a ticket id assumed to be
                        // absent, so a not-found error shows that an authenticated read went
                        // through. If a ticket with that id exists, nothing is thrown and the
                        // method falls through to false.
                        this.getConnector().getTaskData(getRepository(),
                                                        Integer.toString(Integer.MAX_VALUE),
                                                        Policy.monitorFor(null));
                    } catch (CoreException ce) {
                        LOG.debug("Handling exception", ce);
                        // Matched by substring, so the message must contain 'Ticket 2147483647
                        // does not exist'. Any other wording is logged and treated as failure.
                        if (ce.getMessage().contains("Ticket " + Integer.MAX_VALUE + " does not exist")) {
                            // This is the accepted case
                            boolean checkResult = canQuery() && canCreateNewTask();
                            LOG.debug(FOUR_ARGS_STRING,
                                      CHECKING_AUTHENTICATION_FOR_USER_NAME,
                                      username,
                                      YIELDS_SUCCESS,
                                      checkResult);
                            return checkResult;
                        } else {
                            LOG.debug("Trying to get the ticket with the ID " + Integer.MAX_VALUE +
                                            " didn't throw the expected exception message 'Ticket " + Integer.MAX_VALUE +
                                            " does not exist'",
                                      ce);
                        }
                    }
                } else {
                    LOG.debug(THREE_ARGS_STRING,
                              CHECKING_AUTHENTICATION_FOR_USER_NAME,
                              username,
                              FAILED_WHILE_RETRIEVING_REPOSITORY_INFORMATION);
                }
            } else {
                LOG.debug("{}{}' FAILED", CHECKING_AUTHENTICATION_FOR_USER_NAME, username);
            }
        } catch (TracRemoteException ex) {
            // Remote and login errors from the Trac client count as a plain false, not as an
            // error.
            LOG.debug(FOUR_ARGS_STRING,
                      CHECKING_AUTHENTICATION_FOR_USER_NAME,
                      username,
                      FAILS_SILENTLY_WITH_EXCEPTION,
                      ex);
        } catch (TracLoginException ex) {
            LOG.debug(FOUR_ARGS_STRING,
                      CHECKING_AUTHENTICATION_FOR_USER_NAME,
                      username,
                      FAILS_SILENTLY_WITH_EXCEPTION,
                      ex);
        } catch (TracException ex) {
            // Any other Trac error is passed on to the caller.
            throw new KlarosServiceException(ex);
        } catch (RuntimeException ex) {
            // An unchecked exception caused by a remote error is also turned into false. Anything
            // else is logged and rethrown wrapped.
            String message = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
            if (ex.getCause() instanceof TracRemoteException) {
                LOG.debug(FOUR_ARGS_STRING,
                          CHECKING_AUTHENTICATION_FOR_USER_NAME,
                          username,
                          FAILS_SILENTLY_WITH_EXCEPTION,
                          message);
            } else {
                LOG.debug(FOUR_ARGS_STRING,
                          CHECKING_AUTHENTICATION_FOR_USER_NAME,
                          username,
                          FAILS_WITH_EXCEPTION,
                          message);
                throw new KlarosServiceException(ex);
            }
        } catch (KlarosServiceException ex) {
            // A remote error raised inside login arrives here, because login wraps the
            // TracRemoteException. The cause check turns it into false, while other causes are
            // rethrown wrapped once more.
            String message = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
            if (ex.getCause() instanceof TracRemoteException) {
                LOG.debug(FOUR_ARGS_STRING,
                          CHECKING_AUTHENTICATION_FOR_USER_NAME,
                          username,
                          FAILS_SILENTLY_WITH_EXCEPTION,
                          message);
            } else {
                LOG.debug(FOUR_ARGS_STRING,
                          CHECKING_AUTHENTICATION_FOR_USER_NAME,
                          username,
                          FAILS_WITH_EXCEPTION,
                          message);
                throw new KlarosServiceException(ex);
            }
        }
        return false;
    }

    /**
     * @return always <code>null</code>
     */
    @Override
    public String getProjectKey() {
        // Trac tickets are not grouped under project keys here.
        return null;
    }

    /**
     * @see IssueManagementService#hasProject(java.lang.String)
     */
    @Override
    public boolean hasProject(String pattern) throws KlarosServiceException {
        // Projects are not supported by trac - we arbitrarily return true
        return true;
    }

    @Override
    public Map<String, IssueCustomField> getCustomFields(String projectKey) throws KlarosServiceException {
        // projectKey is not read: every custom ticket field on the server is returned, keyed by
        // the field id, which is the field's name.
        Map<String, IssueCustomField> customFields = new HashMap<String, IssueCustomField>();
        try {
            TracTicketField[] ticketFields = getClient(false).getTicketFields();
            if (ticketFields != null) {
                for (TracTicketField tracTicketField : ticketFields) {
                    // Standard ticket fields are skipped. Only fields marked custom become
                    // MylynIssueCustomField, with the name used as both id and key, the Trac type
                    // mapped through fromTrac, and null options turned into an empty list.
                    if (tracTicketField.isCustom()) {
                        MylynIssueCustomField mylynIssueCustomField =
                                new MylynIssueCustomField(tracTicketField.getName(),
                                                          tracTicketField.getLabel(),
                                                          tracTicketField.getName(),
                                                          MylynIssueCustomFieldType.fromTrac(tracTicketField.getType()
                                                                                                            .toString()),
                                                          tracTicketField.getOptions() != null ? ListUtil.getList(tracTicketField.getOptions()) : new ArrayList<String>(),
                                                          tracTicketField.getDefaultValue(),
                                                          tracTicketField.isOptional());
                        customFields.put(mylynIssueCustomField.getId(), mylynIssueCustomField);
                    }
                }
            }
            return customFields;
        } catch (TracException ex) {
            throw new KlarosServiceException(ex);
        } catch (RuntimeException ex) {
            throw new KlarosServiceException(ex);
        }
    }

    @Override
    public TracIssueModel createNewIssue(String type) throws KlarosServiceException {
        // Starts from fresh TaskData supplied by the superclass, so only the type is set before
        // mapping. storeIssue later writes the other model fields.
        TaskData newTaskData = createNewTaskData();
        // Set the type
        newTaskData.getAttributeMapper().setValue(newTaskData.getRoot().createAttribute(TracAttribute.TYPE.getTracKey()),
                                                  type);
        return buildIssue(newTaskData);
    }

    @Override
    protected TracIssueModel buildIssue(TaskData taskData) throws KlarosServiceException {
        // Custom field definitions are read twice: once to pick the custom attribute values out of
        // the task data, and once as the definitions stored in the model.
        return new TracIssueModel(getConnector().getTaskMapping(taskData),
                                  loadCustomFieldAttributes(getConnector().getTaskMapping(taskData), getCustomFields(null)),
                                  getCustomFields(null),
                                  taskData);
    }

    /**
     * @see IssueManagementService#getBrowseIssueUrl(java.lang.String)
     */
    @Override
    public String getBrowseIssueUrl(String id) {
        // The service type builds the browse link from the repository URL and the ticket id.
        return getServiceType().getBrowseIssueUrl(getRepositoryUrl(), id);
    }

    @Override
    public IssueManagementServiceType getServiceType() {
        return IssueManagementServiceType.TRAC;
    }

    @Override
    protected Map<String, IssueCustomAttribute> loadCustomFieldAttributes(ITaskMapping taskMapping,
            Map<String, IssueCustomField> customFields) {
        // Keeps only root attributes whose id names a known custom field and whose type is not an
        // operation, so standard attributes and workflow operations are left out. Example: an
        // attribute whose id matches a custom field becomes a MylynIssueCustomAttribute with that
        // field's description and optional flag, plus the attribute's own values.
        Map<String, IssueCustomAttribute> customFieldValues = new HashMap<String, IssueCustomAttribute>();
        for (Map.Entry<String, TaskAttribute> attributeEntry : taskMapping.getTaskData().getRoot().getAttributes()
                                                                      .entrySet()) {
            TaskAttribute attribute = attributeEntry.getValue();
            // The type comes from the attribute's own metadata, not from the field definition, and
            // is mapped through fromTrac below.
            String type = attribute.getMetaData().getValue(TaskAttribute.META_ATTRIBUTE_TYPE);
            IssueCustomField customField = customFields.get(attribute.getId());
            if (customField != null && !TaskAttribute.TYPE_OPERATION.equals(type)) {
                MylynIssueCustomAttribute field =
                        new MylynIssueCustomAttribute(attribute.getId(),
                                                      customField.getDescription(),
                                                      attribute.getValue(),
                                                      attribute.getValues(),
                                                      MylynIssueCustomFieldType.fromTrac(type),
                                                      customField.isOptional());
                customFieldValues.put(field.getId(), field);

            }
        }
        return customFieldValues;
    }

}
