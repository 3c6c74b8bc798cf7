/*
 * Connects Klaros to a Mantis tracker through a standalone Mylyn connector, scoped to one project
 * name that every instance keeps for its lifetime. The base URL is extended to the SOAP endpoint,
 * and login works by storing credentials on the shared repository and then pulling the client's
 * cache data. Lookup lists such as priorities, severities, statuses, versions and users are read
 * from the client's cache, and the matching value methods turn a display name back into its
 * numeric code. Reading an issue fetches its TaskData and converts custom field attributes into a
 * MantisIssueModel. Storing runs the other way: it writes model values into TaskData attributes,
 * translating names through the cache, and posts the result. Library exceptions are mostly wrapped
 * in KlarosServiceException.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn.mantis;

import com.itsolut.mantis.core.IMantisClient;
import com.itsolut.mantis.core.IMantisClientManager;
import com.itsolut.mantis.core.MantisCache;
import com.itsolut.mantis.core.MantisCacheData;
import com.itsolut.mantis.core.StandaloneMantisRepositoryConnector;
import com.itsolut.mantis.core.exception.MantisException;
import com.itsolut.mantis.core.exception.MantisLocalException;
import com.itsolut.mantis.core.exception.MantisRemoteException;
import com.itsolut.mantis.core.exception.TicketNotFoundException;
import com.itsolut.mantis.core.model.MantisCustomField;
import com.itsolut.mantis.core.model.MantisETA;
import com.itsolut.mantis.core.model.MantisPriority;
import com.itsolut.mantis.core.model.MantisProject;
import com.itsolut.mantis.core.model.MantisProjectCategory;
import com.itsolut.mantis.core.model.MantisProjection;
import com.itsolut.mantis.core.model.MantisReproducibility;
import com.itsolut.mantis.core.model.MantisResolution;
import com.itsolut.mantis.core.model.MantisSeverity;
import com.itsolut.mantis.core.model.MantisTicket;
import com.itsolut.mantis.core.model.MantisTicketStatus;
import com.itsolut.mantis.core.model.MantisUser;
import com.itsolut.mantis.core.model.MantisVersion;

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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.TaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mantis variant of the Mylyn-based service; every cache lookup goes through the connector's
 * client manager for the inherited repository, so a login before other calls decides which
 * credentials the cache requests use.
 */
public class MantisIssueManagementService extends MylynIssueManagementService {

    private static final Logger LOG = LoggerFactory.getLogger(MantisIssueManagementService.class);

    private static final String URL_SEPARATOR = "/";

    /**
     * SOAP path that getMylynRepositoryUrl appends to a base URL that lacks it.
     */
    private static final String DEFAULT_MANTIS_SOAP_POSTFIX = "api/soap/mantisconnect.php";

    /**
     * Created once per service and returned by getConnector; getMantisConnector casts it back to
     * reach the Mantis client manager.
     */
    private final StandaloneMantisRepositoryConnector connector;

    /**
     * Project name used as the project key, as the product of new tasks, and to scope versions,
     * users, categories and custom fields.
     */
    private final String project;


    public MantisIssueManagementService(String url, String project) {
        super("mantis", url);
        this.connector = new StandaloneMantisRepositoryConnector();
        this.project = project;
    }

    @Override
    protected String getMylynRepositoryUrl(String url) {
        StringBuilder result = new StringBuilder(url);
        if (StringUtils.isNotBlank(url)) {
            if (!url.endsWith(DEFAULT_MANTIS_SOAP_POSTFIX)) {
                if (!url.endsWith(URL_SEPARATOR)) {
                    result.append(URL_SEPARATOR);
                }
                result.append(DEFAULT_MANTIS_SOAP_POSTFIX);
            }
        }
        return result.toString();
    }

    public String getProject() {
        return this.project;
    }

    /**
     * Goes through getCacheData, so the cache is filled before the project names are read; names
     * come out in the order the cache lists them.
     */
    @Override
    public List<String> getAllProjects() throws KlarosServiceException {
        try {
            List<MantisProject> mantisProjects = getCacheData().getProjects();
            List<String> results = new ArrayList<String>(mantisProjects.size());
            for (MantisProject mantisProject : mantisProjects) {
                results.add(mantisProject.getName());
            }
            return results;
        } catch (MantisException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Each key is the project's numeric value as a decimal string, e.g. value 3 gives "3", rather
     * than its name.
     */
    @Override
    public List<String> getAllProjectKeys() throws KlarosServiceException {
        try {
            List<MantisProject> mantisProjects = getCacheData().getProjects();
            List<String> results = new ArrayList<String>(mantisProjects.size());
            for (MantisProject mantisProject : mantisProjects) {
                results.add(Integer.toString(mantisProject.getValue()));
            }
            return results;
        } catch (MantisException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Fetches the task with a null-backed progress monitor and builds the model from it.
     */
    @Override
    public IssueModel getIssue(String issueId) throws KlarosServiceException {
        try {
            TaskData taskData = getConnector().getTaskData(getRepository(), issueId, Policy.monitorFor(null));
            return buildIssue(taskData);
        } catch (CoreException e) {
            throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
        } catch (NumberFormatException e) {
            throw new KlarosServiceException(e);
        }
    }


    @Override
    public AbstractRepositoryConnector getConnector() {
        return connector;
    }

    /**
     * The cast holds as long as getConnector returns the connector field.
     */
    StandaloneMantisRepositoryConnector getMantisConnector() {
        return (StandaloneMantisRepositoryConnector) getConnector();
    }

    TaskRepository getMantisRepository() {
        return getRepository();
    }

    /**
     * Same fetch as getIssue, but the CoreException is left to the caller instead of being
     * wrapped.
     */
    @Override
    protected TaskData readTaskData(String taskId) throws CoreException {
        return getMantisConnector().getTaskData(getRepository(), taskId, Policy.monitorFor(null));
    }

    /**
     * Accepts only a MantisIssueModel. It writes every mapped value into data as a root attribute,
     * resolving names to numeric codes through the Mantis cache, and returns the task id from the
     * repository response.
     */
    @Override
    public String storeIssue(IssueModel issue, TaskData data) throws KlarosServiceException {
        if (issue instanceof MantisIssueModel) {
            MantisIssueModel model = (MantisIssueModel) issue;
            // The set handed to postTaskData as the old attributes holds only this summary
            // attribute, created on the root before any mapping.
            Set<TaskAttribute> oldAttributes = new HashSet<TaskAttribute>();
            TaskAttribute dummy = data.getRoot().createAttribute(MantisTicket.Key.SUMMARY.getKey());
            dummy.getMetaData().setType(MantisTicket.Key.SUMMARY.name());
            oldAttributes.add(dummy);
            try {
                MantisCache cache = getCache();
                // Project, projection, ETA and view state come from the project name and the cache
                // defaults, not from the model.
                mapTaskAttribute(data, MantisTicket.Key.PROJECT, project);
                mapTaskAttribute(data, MantisTicket.Key.PROJECTION, Integer.toString(cache.getDefaultProjection().getValue()));
                mapTaskAttribute(data, MantisTicket.Key.ETA, Integer.toString(cache.getDefaultEta().getValue()));
                mapTaskAttribute(data, MantisTicket.Key.VIEW_STATE, Integer.toString(cache.getDefaultViewState().getValue()));
                // The category goes in as plain text; like every mapped value, a null is skipped
                // by mapTaskAttribute.
                mapTaskAttribute(data, MantisTicket.Key.CATEOGRY, model.getCategory());
                // An unknown priority or severity name makes the lookup return -1, so "-1" is
                // written as the value.
                mapTaskAttribute(data, MantisTicket.Key.PRIORITY, Integer.toString(getPriorityValue(model.getPriority())));
                mapTaskAttribute(data, MantisTicket.Key.SEVERITY, Integer.toString(getSeverityValue(model.getSeverity())));
                mapTaskAttribute(data, MantisTicket.Key.DESCRIPTION, model.getDescription());
                mapTaskAttribute(data, MantisTicket.Key.SUMMARY, model.getSummary());
                mapTaskAttribute(data, MantisTicket.Key.STEPS_TO_REPRODUCE, model.getStepsToReproduce());
                mapTaskAttribute(data, MantisTicket.Key.ADDITIONAL_INFO, model.getAdditionalInformation());
                // Assignment is written only when the model's assignee equals the key of a user of
                // this project; otherwise the attribute is left out.
                MantisUser[] mantisUsers = cache.getUsersByProjectName(project, Policy.monitorFor(null));
                for (MantisUser mantisUser : mantisUsers) {
                    if (mantisUser.getKey().equals(model.getAssignedTo())) {
                        mapTaskAttribute(data, MantisTicket.Key.ASSIGNED_TO, model.getAssignedTo());
                        break;
                    }
                }
                // With no break in this loop or the next two, a later entry with the same name
                // overwrites the value written for an earlier one; a null model value matches
                // nothing.
                MantisTicketStatus[] mantisTicketStatus = cache.getTicketStatus();
                for (MantisTicketStatus status : mantisTicketStatus) {
                    if (status.getName().equals(model.getStatus())) {
                        mapTaskAttribute(data, MantisTicket.Key.STATUS, Integer.toString(status.getValue()));
                    }
                }
                MantisResolution[] mantisResolutions = cache.getTicketResolutions();
                for (MantisResolution mantisResolution : mantisResolutions) {
                    if (mantisResolution.getName().equals(model.getResolution())) {
                        mapTaskAttribute(data, MantisTicket.Key.RESOLUTION, Integer.toString(mantisResolution.getValue()));
                    }
                }
                MantisReproducibility[] mantisReproducibilities = cache.getReproducibility();
                for (MantisReproducibility reproducibility : mantisReproducibilities) {
                    if (reproducibility.getName().equals(model.getReproducibility())) {
                        mapTaskAttribute(data, MantisTicket.Key.REPRODUCIBILITY, Integer.toString(reproducibility.getValue()));
                    }
                }
                // Versions are written by name, not numeric code, and only when the name exists in
                // this project.
                MantisVersion[] mantisVersions = cache.getVersionsByProjectName(project);
                for (MantisVersion mantisVersion : mantisVersions) {
                    // Each role is tested on its own, so one version may fill several roles.
                    if (mantisVersion.getName().equals(model.getProductVersion())) {
                        mapTaskAttribute(data, MantisTicket.Key.VERSION, mantisVersion.getName());
                    }
                    if (mantisVersion.getName().equals(model.getTargetVersion())) {
                        mapTaskAttribute(data, MantisTicket.Key.TARGET_VERSION, mantisVersion.getName());
                    }
                    if (mantisVersion.getName().equals(model.getFixedInVersion())) {
                        mapTaskAttribute(data, MantisTicket.Key.FIXED_IN, mantisVersion.getName());
                    }
                }
                // Custom fields are matched by id. The field list is fetched from the cache again
                // for each model attribute.
                for (IssueCustomAttribute customAttribute : model.getCustomFieldAttributes().values()) {
                    for (IssueCustomField field : getCustomFields(null).values()) {
                        if (field.getId().equals(customAttribute.getId())) {
                            // The task attribute is created under the root with the field's name
                            // as its id, which is the id loadCustomFieldAttributes looks up when
                            // reading back.
                            TaskAttribute customTaskAttribute = new TaskAttribute(data.getRoot(), field.getName());
                            if (customAttribute.getValues() != null) {
                                // Multi-values are stored as one pipe-joined value, e.g. ["a","b"]
                                // becomes "a|b".
                                data.getAttributeMapper().setValues(customTaskAttribute, joinValues(customAttribute.getValues()));
                            } else {
                                String value;
                                // Dates are parsed with the attribute date pattern and stored as
                                // epoch milliseconds; a blank or unparseable date is stored as an
                                // empty string.
                                if (MylynIssueCustomFieldType.DATE.getCode() == field.getFieldType().getCode()) {
                                    if (StringUtils.isNotBlank(customAttribute.getValue())) {
                                        try {
                                            Date date = new SimpleDateFormat(MylynIssueCustomAttribute.DATE_PATTERN).parse(customAttribute.getValue());
                                            value = Long.toString(date.getTime());
                                        } catch (ParseException e) {
                                            value = "";
                                        }
                                    } else {
                                        value = "";
                                    }
                                } else {
                                    // A null value for a non-date field is stored as an empty
                                    // string.
                                    value = StringUtils.defaultString(customAttribute.getValue());
                                }
                                data.getAttributeMapper().setValue(customTaskAttribute, value);
                            }
                        }
                    }

                }
                // Posting goes through the inherited task data handler.
                RepositoryResponse response = getTaskDataHandler().postTaskData(getRepository(), data, oldAttributes, Policy
                        .monitorFor(null));
                return response.getTaskId();
            } catch (CoreException e) {
                throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
            } catch (MantisException | RuntimeException e) {
                throw new KlarosServiceException(e);
            }
        } else {
            // A non-Mantis model is a caller error and is reported unwrapped, not as a
            // KlarosServiceException.
            throw new IllegalArgumentException("Illegal model instance class: " + issue.getClass().getName());
        }
    }

    /**
     * Creates a root attribute under the key's string and records the enum constant's name as its
     * type. A null value creates nothing, but an empty string is still written.
     */
    private static void mapTaskAttribute(TaskData data, MantisTicket.Key attribute, String value) {
        if (value != null) {
            TaskAttribute taskAttribute = data.getRoot().createAttribute(attribute.getKey());
            taskAttribute.getMetaData().setType(attribute.name());
            data.getAttributeMapper().setValue(taskAttribute, value);
        }
    }

    /**
     * ETA names in cache order; getSeverities and the other name lists below work the same way.
     */
    public List<String> getEtas() throws KlarosServiceException {
        try {
            MantisETA[] mantisEtas = getCache().getETA();
            List<String> results = new ArrayList<String>(mantisEtas.length);
            for (MantisETA eta : mantisEtas) {
                results.add(eta.getName());
            }
            return results;
        } catch (MantisException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    public List<String> getSeverities() throws KlarosServiceException {
        try {
            MantisSeverity[] mantisSeverities = getCache().getSeverities();
            List<String> results = new ArrayList<String>(mantisSeverities.length);
            for (MantisSeverity severity : mantisSeverities) {
                results.add(severity.getName());
            }
            return results;
        } catch (MantisException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Returns the numeric code of the first severity whose name equals the argument, or -1 when
     * none does, including for null.
     */
    public int getSeverityValue(String severityName) throws KlarosServiceException {
        try {
            MantisSeverity[] mantisSeverities = getCache().getSeverities();
            for (MantisSeverity severity : mantisSeverities) {
                if (severity.getName().equals(severityName)) {
                    return severity.getValue();
                }
            }
            return -1;
        } catch (MantisException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    @Override
    public List<String> getPriorities() throws KlarosServiceException {
        try {
            MantisPriority[] mantisPriorities = getCache().getPriorities();
            List<String> results = new ArrayList<String>(mantisPriorities.length);
            for (MantisPriority priority : mantisPriorities) {
                results.add(priority.getName());
            }
            return results;
        } catch (MantisException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Same lookup as getSeverityValue; storeIssue relies on it and writes the -1 result unchanged.
     */
    public int getPriorityValue(String priorityName) throws KlarosServiceException {
        try {
            MantisPriority[] mantisPriorities = getCache().getPriorities();
            for (MantisPriority priority : mantisPriorities) {
                if (priority.getName().equals(priorityName)) {
                    return priority.getValue();
                }
            }
            return -1;
        } catch (MantisException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    public List<String> getProjections() throws KlarosServiceException {
        try {
            MantisProjection[] mantisProjections = getCache().getProjection();
            List<String> results = new ArrayList<String>(mantisProjections.length);
            for (MantisProjection projection : mantisProjections) {
                results.add(projection.getName());
            }
            return results;
        } catch (MantisException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    public List<String> getReproducibilities() throws KlarosServiceException {
        try {
            MantisReproducibility[] mantisReproducibilities = getCache().getReproducibility();
            List<String> results = new ArrayList<String>(mantisReproducibilities.length);
            for (MantisReproducibility reproducibility : mantisReproducibilities) {
                results.add(reproducibility.getName());
            }
            return results;
        } catch (MantisException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    public List<String> getResolutions() throws KlarosServiceException {
        try {
            MantisResolution[] mantisResolutions = getCache().getTicketResolutions();
            List<String> results = new ArrayList<String>(mantisResolutions.length);
            for (MantisResolution resolution : mantisResolutions) {
                results.add(resolution.getName());
            }
            return results;
        } catch (MantisException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Same lookup as getSeverityValue, over resolutions; -1 when no name matches.
     */
    public int getResolutionValue(String resolutionName) throws KlarosServiceException {
        try {
            MantisResolution[] mantisResolutions = getCache().getTicketResolutions();
            for (MantisResolution resolution : mantisResolutions) {
                if (resolution.getName().equals(resolutionName)) {
                    return resolution.getValue();
                }
            }
            return -1;
        } catch (MantisException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * The result of getCache is dropped; the call is made so the client fills its cache before the
     * cache data is read through a fresh client lookup.
     */
    private MantisCacheData getCacheData() throws MantisException {
        IMantisClient mantisClient = getMantisConnector().getClientManager().getRepository(getRepository());
        mantisClient.getCache(Policy.monitorFor(null));
        return getMantisConnector().getClientManager().getRepository(getRepository()).getCacheData();
    }

    /**
     * The client is looked up again on every call; nothing is held in this class between calls.
     */
    private MantisCache getCache() throws MantisException {
        return getMantisConnector().getClientManager().getRepository(getRepository()).getCache(Policy.monitorFor(null));
    }

    /**
     * Nothing is held here that needs releasing.
     */
    @Override
    public void terminate() {
    }

    /**
     * Stores the credentials on the repository without saving them, then reads the client's cache
     * data to test them. The credentials stay set even when the test fails. A local Mantis error
     * or runtime failure is thrown wrapped, while any other MantisException, such as a remote
     * rejection, is logged at debug level and yields false.
     */
    @Override
    public boolean login(String loginUsername, String loginPassword) throws KlarosServiceException {
        final boolean result;
        try {
            IMantisClientManager manager = getMantisConnector().getClientManager();
            AuthenticationCredentials credentials = new AuthenticationCredentials(loginUsername, loginPassword);
            getRepository().setCredentials(AuthenticationType.REPOSITORY, credentials, false);
            IMantisClient client = manager.getRepository(getRepository());
            client.getCacheData();
            result = true;
        } catch (MantisLocalException | RuntimeException e) {
            throw new KlarosServiceException(e);
        } catch (MantisException e) {
            LOG.debug("Ignoring exception", e);
            return false;
        }
        return result;
    }

    /**
     * Returns null when the server answers, or the error message otherwise. Random UUID
     * credentials are used, so a reachable server is expected to reject them; "User not found" or
     * "Access denied" in the message therefore count as success. This check is case-sensitive,
     * unlike the one in checkAuthentication. The random credentials remain set on the repository
     * afterwards.
     */
    @Override
    public String checkConnection() {
        String result = null;
        try {
            login(UUID.randomUUID().toString(), UUID.randomUUID().toString());
            getPriorities();
        } catch (KlarosServiceException e) {
            if (e.getMessage().contains("User not found") || e.getMessage().contains("Access denied")) {
                result = null;
            } else {
                result = e.getMessage();
            }
        }
        return result;
    }

    /**
     * Mantis components are not offered; the result is a new empty list each time.
     */
    public List<String> getComponents() throws KlarosServiceException {
        return new ArrayList<String>();
    }

    @Override
    public List<String> getStatuses() throws KlarosServiceException {
        try {
            MantisTicketStatus[] mantisTicketStatuses = getCache().getTicketStatus();
            List<String> results = new ArrayList<String>(mantisTicketStatuses.length);
            for (MantisTicketStatus ticketStatus : mantisTicketStatuses) {
                results.add(ticketStatus.getName());
            }
            return results;
        } catch (MantisException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Same lookup as getSeverityValue, over ticket statuses; -1 when no name matches.
     */
    public int getStatusValue(String status) throws KlarosServiceException {
        try {
            MantisTicketStatus[] mantisTicketStatuses = getCache().getTicketStatus();
            for (MantisTicketStatus ticketStatus : mantisTicketStatuses) {
                if (ticketStatus.getName().equals(status)) {
                    return ticketStatus.getValue();
                }
            }
            return -1;
        } catch (MantisException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Categories of the configured project only.
     */
    public List<String> getCategories() throws KlarosServiceException {
        try {
            List<MantisProjectCategory> mantisCategories = getCache().getProjectCategories(project);
            List<String> results = new ArrayList<String>(mantisCategories.size());
            for (MantisProjectCategory category : mantisCategories) {
                results.add(category.getName());
            }
            return results;
        } catch (MantisException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Version names of the configured project only.
     */
    public List<String> getVersions() throws KlarosServiceException {
        try {
            MantisVersion[] mantisVersions = getCache().getVersionsByProjectName(project);
            List<String> results = new ArrayList<String>(mantisVersions.length);
            for (MantisVersion version : mantisVersions) {
                results.add(version.getName());
            }
            return results;
        } catch (MantisException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Removes duplicate users by key, keeping the first of each, e.g. keys a, b, a give two
     * entries. Because the keys come out of a HashMap, the result order is unspecified.
     */
    public List<String> getUsers() throws KlarosServiceException {
        try {
            MantisUser[] mantisUsers = getCache().getUsersByProjectName(project, Policy.monitorFor(null));
            Map<String, MantisUser> uniqueUsers = new HashMap<String, MantisUser>();
            for (MantisUser user : mantisUsers) {
                if (!uniqueUsers.containsKey(user.getKey())) {
                    uniqueUsers.put(user.getKey(), user);
                }
            }
            List<String> results = new ArrayList<String>(uniqueUsers.size());
            for (MantisUser mantisUser : uniqueUsers.values()) {
                results.add(mantisUser.getKey());
            }
            return results;
        } catch (MantisException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Logs in, loads cache data, then probes ticket access and checks the project. It returns true
     * only when the probe fails with a "not found" kind of error and the project is listed,
     * queryable and allows new tasks. The inherited logout runs before a false result that follows
     * a successful login, and before a rethrown Mantis or runtime failure.
     */
    @Override
    public boolean checkAuthentication(String username, String password) throws KlarosServiceException {
        try {
            if (login(username, password)) {
                MantisCacheData cacheData = null;
                try {
                    cacheData = getCacheData();
                } catch (MantisRemoteException e) {
                    logout();
                    // A remote rejection whose message contains either phrase, in any case, is
                    // treated as bad credentials rather than an error.
                    if (StringUtils.containsIgnoreCase(e.getMessage(), "Access Denied") || StringUtils.containsIgnoreCase(e.getMessage(), "User not found")) {
                        return false;
                    } else {
                        throw new KlarosServiceException(e);
                    }
                }
                if (cacheData != null) {
                    try {
                        // probe with a ticket id that should not exist; a "not found" answer proves access works
                        getConnector().getTaskData(getRepository(), Integer.toString(Integer.MAX_VALUE), Policy.monitorFor(null));
                    } catch (CoreException e) {
                        // Either the message prefix or a TicketNotFoundException cause shows the
                        // server answered the ticket request. getProjectKey returns the project
                        // name, which matches the names getAllProjects lists.
                        if (e.getMessage().startsWith("Ticket download from") || e.getCause() instanceof TicketNotFoundException) {
                            LOG.debug("Handling exception", e);
                            return getAllProjects().contains(getProjectKey()) && canQuery() && canCreateNewTask();
                        } else {
                            // Any other CoreException, or a probe that unexpectedly succeeds,
                            // falls through to logout and false.
                            LOG.debug("Ignoring exception", e);
                        }
                    }
                    logout();
                    return false;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (MantisException | RuntimeException e) {
            logout();
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Returns the project name, the same value as getProject.
     */
    @Override
    public String getProjectKey() {
        return project;
    }

    /**
     * Compares against project names, not numeric keys.
     */
    @Override
    public boolean hasProject(String name) throws KlarosServiceException {
        return getAllProjects().contains(name);
    }

    /**
     * The tracker type is ignored. Fields are found by the configured project's id in the cache
     * data, keyed by field name, with the numeric id as a string as their id. A later field with
     * the same name replaces an earlier one. Only MantisException is wrapped here; runtime
     * failures pass through as they are.
     */
    @Override
    public Map<String, IssueCustomField> getCustomFields(String ignoredTrackerType) throws KlarosServiceException {
        Map<String, IssueCustomField> result = new HashMap<String, IssueCustomField>();
        try {
            List<MantisCustomField> fields = getCacheData().getCustomFieldsByProjectId().get(getCache().getProjectId(project));
            for (MantisCustomField field : fields) {
                List<String> possibleValues = field.getPossibleValues() != null ? ListUtil.getList(field.getPossibleValues()) : null;
                MylynIssueCustomField mylynIssueCustomField = new MylynIssueCustomField(Integer.toString(field.getId()), field.getName(), field.getName(),
                        MylynIssueCustomFieldType.fromMantis(field.getType()), possibleValues, field.getDefaultValue(), true);
                result.put(mylynIssueCustomField.getName(), mylynIssueCustomField);
            }
            return result;
        } catch (MantisException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * The type is ignored; the model is built from fresh task data from the base class.
     */
    @Override
    public MantisIssueModel createNewIssue(String type) throws KlarosServiceException {
        return buildIssue(createNewTaskData());
    }

    /**
     * Fetches the custom fields once, builds the model with attributes keyed by field id, then
     * re-keys them by field name. Attributes whose id matches no field are dropped. For example,
     * an attribute with id "7" for a field named "Detail" with id "7" ends up under "Detail".
     */
    @Override
    public MantisIssueModel buildIssue(TaskData taskData) throws KlarosServiceException {
        Map<String, IssueCustomField> customFields = getCustomFields(null);
        MantisIssueModel result = new MantisIssueModel(getConnector().getTaskMapping(taskData), loadCustomFieldAttributes(getConnector()
                .getTaskMapping(taskData), customFields), customFields, taskData);
        Map<String, IssueCustomAttribute> validCustomFields = new HashMap<String, IssueCustomAttribute>();
        Map<String, IssueCustomAttribute> customFieldAttributes = result.getCustomFieldAttributes();
        for (IssueCustomAttribute customAttribute : customFieldAttributes.values()) {
            for (IssueCustomField customField : customFields.values()) {
                if (customField.getId().equals(customAttribute.getId())) {
                    validCustomFields.put(customField.getName(), customAttribute);
                    break;
                }
            }
        }
        // Replaces the contents of the map the model returned; storeIssue matches by attribute id,
        // so it does not depend on the keys.
        customFieldAttributes.clear();
        customFieldAttributes.putAll(validCustomFields);
        return result;
    }

    /**
     * The service type builds the link from the inherited repository URL and the issue id.
     */
    @Override
    public String getBrowseIssueUrl(String id) {
        return getServiceType().getBrowseIssueUrl(getRepositoryUrl(), id);
    }

    @Override
    public IssueManagementServiceType getServiceType() {
        return IssueManagementServiceType.MANTIS;
    }

    /**
     * Only the product is set, to the project name; every other mapping value keeps the
     * TaskMapping default.
     */
    @Override
    protected ITaskMapping getInitialTaskMapping() {
        return new TaskMapping() {
            @Override
            public String getProduct() {
                return MantisIssueManagementService.this.project;
            }
        };
    }

    /**
     * Walks the root attributes and keeps those whose id is a custom field name, which is how
     * storeIssue names them. Results are keyed by field id. A date field's stored epoch
     * milliseconds are formatted with the attribute date pattern, and a non-numeric value throws
     * NumberFormatException.
     */
    @Override
    protected Map<String, IssueCustomAttribute> loadCustomFieldAttributes(ITaskMapping taskMapping, Map<String, IssueCustomField> customFields) {
        Map<String, IssueCustomAttribute> result = new HashMap<String, IssueCustomAttribute>();
        for (Map.Entry<String, TaskAttribute> entry : taskMapping.getTaskData().getRoot().getAttributes().entrySet()) {
            TaskAttribute taskAttribute = entry.getValue();
            if (customFields.containsKey(taskAttribute.getId())) {
                IssueCustomField issueCustomField = customFields.get(taskAttribute.getId());
                String type = taskAttribute.getMetaData().getValue(TaskAttribute.META_ATTRIBUTE_TYPE);
                // Only attributes typed "multiSelect" get a value list; for all others it stays
                // null, while the single value is still read.
                List<String> values = "multiSelect".equals(type) ? splitValues(taskAttribute.getValues()) : null;
                String value;
                if (MylynIssueCustomFieldType.DATE.getCode() == issueCustomField.getFieldType().getCode()) {
                    if (StringUtils.isNotBlank(taskAttribute.getValue())) {
                        value = new SimpleDateFormat(MylynIssueCustomAttribute.DATE_PATTERN).format(new Date(Long.parseLong(taskAttribute.getValue())));
                    } else {
                        value = "";
                    }
                } else {
                    value = taskAttribute.getValue();
                }
                MylynIssueCustomAttribute attribute = new MylynIssueCustomAttribute(issueCustomField.getId(), issueCustomField.getName(), value, values,
                        issueCustomField.getFieldType(), issueCustomField.isOptional());
                result.put(attribute.getId(), attribute);
            }
        }
        return result;
    }

    /**
     * Splits a one-element list on literal pipes, e.g. ["a|b"] gives ["a","b"]. A null, empty or
     * multi-element list gives an empty list.
     */
    private static List<String> splitValues(List<String> values) {
        List<String> result = new ArrayList<String>();
        if (values != null && values.size() == 1) {
            result.addAll(ListUtil.getList(values.get(0).split("\\|")));
        }
        return result;
    }

    /**
     * Inverse of splitValues: ["a","b"] becomes ["a|b"], and an empty list becomes [""]. It is
     * only called with a non-null list.
     */
    private static List<String> joinValues(List<String> values) {
        List<String> result = new ArrayList<String>();
        result.add(StringUtils.join(values, "|"));
        return result;
    }

}
