/*
 * Links the issue-management interface to a Redmine server through the redmineapi client,
 * translating between Redmine issues and RedmineIssueModel objects. A RedmineManager held in a
 * field carries the credentials used for most server calls. login replaces that manager and
 * resolves the numeric project id from the project key, and project-scoped calls such as versions,
 * categories and members use that id. initializeCustomFields fills two caches, definitions by
 * Redmine field id and Klaros custom fields per tracker name, which reading and writing issues
 * depend on. Reads run getIssue, then buildIssue, loadCustomFieldAttributes and
 * convertValue/convertValues; writes run createIssue or updateIssue, then storeIssue, which maps
 * names back to Redmine ids.
 */
package de.ralvito.klaros.service.issuemanagement.redmine;

import com.google.common.collect.Maps;
import com.taskadapter.redmineapi.NotFoundException;
import com.taskadapter.redmineapi.RedmineAuthenticationException;
import com.taskadapter.redmineapi.RedmineException;
import com.taskadapter.redmineapi.RedmineInternalError;
import com.taskadapter.redmineapi.RedmineManager;
import com.taskadapter.redmineapi.RedmineManagerFactory;
import com.taskadapter.redmineapi.bean.CustomField;
import com.taskadapter.redmineapi.bean.CustomFieldDefinition;
import com.taskadapter.redmineapi.bean.Issue;
import com.taskadapter.redmineapi.bean.IssueCategory;
import com.taskadapter.redmineapi.bean.IssuePriority;
import com.taskadapter.redmineapi.bean.IssueStatus;
import com.taskadapter.redmineapi.bean.Membership;
import com.taskadapter.redmineapi.bean.Project;
import com.taskadapter.redmineapi.bean.Tracker;
import com.taskadapter.redmineapi.bean.Version;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.connection.BaseExternalService;
import de.ralvito.klaros.service.issuemanagement.IssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueManagementService;
import de.ralvito.klaros.service.issuemanagement.IssueManagementServiceType;
import de.ralvito.klaros.service.issuemanagement.IssueModel;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomField;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomFieldType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one project key and one mutable connection state (manager, projectId, custom-field
 * caches), so an instance serves a single project with whichever credentials were set last.
 */
public class RedmineIssueManagementService extends BaseExternalService implements IssueManagementService {

    /**
     * Message provided to indicate an exception is dropped without further handling.
     */
    private static final String MSG_SWALLOWING_EXCEPTION = "Swallowing exception";

    /**
     * Field-format names as reported by CustomFieldDefinition.getFieldFormat; they choose the
     * date, user and version conversions in storeIssue, convertValue, convertValues and
     * getPossibleValues.
     */
    private static final String CUSTOM_FIELD_FORMAT_DATE = "date";
    private static final String CUSTOM_FIELD_FORMAT_USER = "user";
    private static final String CUSTOM_FIELD_FORMAT_VERSION = "version";

    private static final Logger LOG = LoggerFactory.getLogger(RedmineIssueManagementService.class);

    private static final String UNABLE_TO_RETRIEVE_ISSUE = "Unable to retrieve issue";

    private static final String PROCESSING_MESSAGE = "Processing exception";

    /**
     * Project identifier passed to getProjectByKey by login, getTrackers, checkConnection and
     * initializeCustomFields.
     */
    private final String projectKey;

    /**
     * Numeric project id, set only by a successful login; until then it keeps the int default 0,
     * and version, category, member and new-issue calls use whatever value it holds.
     */
    private int projectId;

    private final String url;

    /**
     * Replaced by login and checkAuthentication with a user-authenticated manager; checkConnection
     * and initializeCustomFields build managers of their own and leave this one unchanged.
     */
    private RedmineManager manager;

    /**
     * Maps a tracker name to that tracker's custom fields keyed by the field id as a decimal
     * string; rebuilt by initializeCustomFields and read through getCustomFields.
     */
    private final Map<String, Map<String, IssueCustomField>> customFieldsPerTracker;
    /**
     * Keyed by Redmine's numeric field id; storeIssue and loadCustomFieldAttributes look up a
     * field's format and multiplicity here, so fields absent from this cache cannot be converted.
     */
    private final Map<Integer, CustomFieldDefinition> customFieldDefinitions;

    public RedmineIssueManagementService(String url, String projectKey) {
        this.url = url;
        this.projectKey = projectKey;
        // Initial API-key manager; login or checkAuthentication swaps in a user-authenticated one.
        this.manager = RedmineManagerFactory.createWithApiKey(url, "");
        this.customFieldsPerTracker = new HashMap<>();
        this.customFieldDefinitions = new HashMap<>();
    }

    @Override
    public IssueModel getIssue(String issueId) throws KlarosServiceException {
        try {
            // Integer.valueOf throws NumberFormatException for a non-numeric id such as "abc"; as
            // a RuntimeException it is wrapped below.
            Issue issue = manager.getIssueManager().getIssueById(Integer.valueOf(issueId));
            // Custom-field attributes come from the per-tracker cache, so before
            // initializeCustomFields has run the model gets no attributes.
            return buildIssue(issue);
        } catch (RedmineException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    @Override
    public List<String> getAllProjects() throws KlarosServiceException {
        try {
            // Returns display names in the order the server lists projects; getAllProjectKeys
            // returns identifiers instead.
            List<Project> allProjects = manager.getProjectManager().getProjects();
            List<String> result = new ArrayList<>(allProjects.size());
            for (Project project : allProjects) {
                result.add(project.getName());
            }
            return result;
        } catch (RedmineException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    @Override
    public List<String> getAllProjectKeys() throws KlarosServiceException {
        try {
            // Same request as getAllProjects, but collects each project's identifier rather than
            // its name.
            List<Project> allProjects = manager.getProjectManager().getProjects();
            List<String> result = new ArrayList<>(allProjects.size());
            for (Project project : allProjects) {
                result.add(project.getIdentifier());
            }
            return result;
        } catch (RedmineException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Builds an unsaved Issue from the model; createIssue and updateIssue send it. Trackers,
     * versions, categories, members, priorities and statuses are matched by name. An unmatched
     * name leaves that field unset instead of failing. A non-Redmine model throws
     * IllegalArgumentException from convertToRedmineIssueModel, outside the try, so it is not wrapped.
     */
    public Issue storeIssue(IssueModel issueModel) throws KlarosServiceException {
        final RedmineIssueModel model = convertToRedmineIssueModel(issueModel);
        try {
            // The issue is bound to the current manager's transport and projectId, so the later
            // create or update uses the credentials set by the last login.
            Issue issue = new Issue(manager.getTransport(), projectId);
            // A present id must be numeric; a value such as "x1" throws NumberFormatException,
            // which is wrapped below.
            if (StringUtils.isNotEmpty(model.getId())) {
                issue.setId(Integer.valueOf(model.getId()));
            }

            // Searches every tracker on the server, not only the project's; the first tracker
            // whose name equals the model's is used, and a null or unmatched name leaves the
            // tracker unset.
            for (Tracker tracker : manager.getIssueManager().getTrackers()) {
                if (tracker.getName().equals(model.getTracker())) {
                    issue.setTracker(tracker);
                    break;
                }
            }

            // Fetched once and reused both for the target version and for version-format custom
            // fields below.
            final List<Version> versions = manager.getProjectManager().getVersions(projectId);
            // A blank version clears the target version explicitly; a non-blank name with no
            // matching version leaves it untouched.
            if (StringUtils.isNotBlank(model.getVersion())) {
                for (Version version : versions) {
                    if (version.getName().equals(model.getVersion())) {
                        issue.setTargetVersion(version);
                        break;
                    }
                }
            } else {
                issue.setTargetVersion(null);
            }

            if (StringUtils.isNotBlank(model.getCategory())) {
                for (IssueCategory category : manager.getIssueManager().getCategories(projectId)) {
                    if (category.getName().equals(model.getCategory())) {
                        issue.setCategory(category);
                        break;
                    }
                }
            } else {
                issue.setCategory(null);
            }

            // Fetched once and reused for the assignee and for user-format custom fields; members
            // are matched by user name and stored by user id.
            final List<Membership> projectMembers = manager.getProjectManager().getProjectMembers(projectId);
            if (StringUtils.isNotBlank(model.getAssignedTo())) {
                for (Membership membership : projectMembers) {
                    if (membership.getUserName().equals(model.getAssignedTo())) {
                        issue.setAssigneeId(membership.getUserId());
                        break;
                    }
                }
            } else {
                issue.setAssigneeId(null);
            }

            // Priorities are matched by name; a null or unknown priority leaves the priority id
            // unset.
            for (IssuePriority priority : manager.getIssueManager().getIssuePriorities()) {
                if (priority.getName().equals(model.getPriority())) {
                    issue.setPriorityId(priority.getId());
                }
            }

            issue.setSubject(model.getSummary());
            // Blank or unparseable text becomes 0: "50" gives 50, while "" or "abc" give 0.
            issue.setDoneRatio(checkIntegerFormat(model.getDoneRatio()));
            issue.setSubject(model.getSummary());
            issue.setDescription(model.getDescription());
            // Parsed as a float: "1.5" gives 1.5f, and blank or invalid text gives 0.
            issue.setEstimatedHours(checkFloatFormat(model.getEstimate()));
            issue.setStartDate(model.getStartDate());
            issue.setDueDate(model.getDueDate());

            // isNumeric accepts only digits, so "12" sets parent 12, while null, "", "-3" or "1.0"
            // clear the parent; a digit string beyond int range throws NumberFormatException,
            // wrapped below.
            if (StringUtils.isNumeric(model.getParentId())) {
                issue.setParentId(Integer.valueOf(model.getParentId()));
            } else {
                issue.setParentId(null);
            }

            // Statuses are matched by name like priorities; an unmatched status leaves the status
            // id unset.
            for (IssueStatus status : manager.getIssueManager().getStatuses()) {
                if (status.getName().equals(model.getStatus())) {
                    issue.setStatusId(status.getId());
                }
            }

            // Each model attribute becomes one Redmine CustomField attached to the issue.
            for (IssueCustomAttribute customAttribute : model.getCustomFieldAttributes().values()) {
                // The value starts as null, so a single version or user name with no match is sent
                // as null.
                final CustomField customField = new CustomField().setValue(null);
                // The attribute id must be numeric, and its definition must have been cached by
                // initializeCustomFields. Otherwise the lookup yields null, and the
                // NullPointerException on its field format is wrapped as a KlarosServiceException.
                customField.setId(Integer.valueOf(customAttribute.getId()));
                customField.setName(customAttribute.getLabel());
                final CustomFieldDefinition customFieldDefinition =
                        customFieldDefinitions.get(customField.getId());
                // Dates go through toRedmineDate to turn the Klaros date text into Redmine's form.
                if (CUSTOM_FIELD_FORMAT_DATE.equals(customFieldDefinition.getFieldFormat())) {
                    customField.setValue(RedmineMylynIssueCustomAttribute.toRedmineDate(customAttribute.getValue()));
                } else if (CUSTOM_FIELD_FORMAT_VERSION.equals(customFieldDefinition.getFieldFormat())) {
                    // A single version name is replaced by its id; for example, the name "1.0" for
                    // version id 7 yields "7".
                    if (!customFieldDefinition.isMultiple()) {
                        for (Version version : versions) {
                            if (version.getName().equals(customAttribute.getValue())) {
                                customField.setValue(version.getId().toString());
                                break;
                            }
                        }
                    } else {
                        // For multi-version fields each name is mapped to its id in input order,
                        // unknown names are dropped and null values give an empty list.
                        final List<String> result = new ArrayList<>();
                        if (customAttribute.getValues() != null) {
                            for (String value : customAttribute.getValues()) {
                                for (Version version : versions) {
                                    if (version.getName().equals(value)) {
                                        result.add(version.getId().toString());
                                        break;
                                    }
                                }
                            }
                        }
                        customField.setValues(result);
                    }
                } else if (CUSTOM_FIELD_FORMAT_USER.equals(customFieldDefinition.getFieldFormat())) {
                    // User fields mirror the version handling: names are looked up among project
                    // members and sent as user ids.
                    if (!customFieldDefinition.isMultiple()) {
                        for (Membership membership : projectMembers) {
                            if (membership.getUserName().equals(customAttribute.getValue())) {
                                customField.setValue(membership.getUserId().toString());
                                break;
                            }
                        }
                    } else {
                        final List<String> result = new ArrayList<>();
                        if (customAttribute.getValues() != null) {
                            for (String value : customAttribute.getValues()) {
                                for (Membership membership : projectMembers) {
                                    if (membership.getUserName().equals(value)) {
                                        result.add(membership.getUserId().toString());
                                        break;
                                    }
                                }
                            }
                        }
                        customField.setValues(result);
                    }
                } else if (customFieldDefinition.isMultiple()) {
                    customField.setValues(customAttribute.getValues() != null ? customAttribute.getValues() : new ArrayList<String>());
                } else {
                    // Remaining single-valued formats send the attribute text as is.
                    customField.setValue(customAttribute.getValue());
                }
                issue.addCustomField(customField);
            }

            return issue;
        } catch (RedmineException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Lenient float parsing: blank input yields 0 without logging, and unparseable input logs a
     * warning and also yields 0.
     */
    private static float checkFloatFormat(String string) {
        float result = 0;
        if (StringUtils.isNotBlank(string)) {
            try {
                result = Float.parseFloat(string);
            } catch (RuntimeException e) {
                LOG.warn("Invalid input for String: {}", string, e);
            }
        }
        return result;
    }

    /**
     * Integer counterpart of checkFloatFormat, with the same 0 result for blank or invalid text.
     */
    private static int checkIntegerFormat(String string) {
        int result = 0;
        if (StringUtils.isNotBlank(string)) {
            try {
                result = Integer.parseInt(string);
            } catch (RuntimeException e) {
                LOG.warn("Invalid input for String: {}", string, e);
            }
        }
        return result;
    }

    /**
     * Only RedmineIssueModel is accepted; a null argument fails with NullPointerException from
     * getClass rather than IllegalArgumentException.
     */
    private static RedmineIssueModel convertToRedmineIssueModel(IssueModel issue) {
        if (!(issue instanceof RedmineIssueModel)) {
            throw new IllegalArgumentException("Illegal model instance class: " + issue.getClass().getName());
        }
        return (RedmineIssueModel) issue;
    }

    /**
     * User names of the members of projectId, used as the choices for user-format custom fields.
     */
    public List<String> getAssignableMembers() throws KlarosServiceException {
        try {
            final List<Membership> projectMembers = manager.getProjectManager().getProjectMembers(projectId);
            final List<String> result = new ArrayList<>(projectMembers.size());
            for (Membership membership : projectMembers) {
                result.add(membership.getUserName());
            }
            return result;
        } catch (RedmineException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Category names of projectId; getComponents returns the same list.
     */
    public List<String> getCategories() throws KlarosServiceException {
        try {
            final List<IssueCategory> categories = manager.getIssueManager().getCategories(projectId);
            final List<String> result = new ArrayList<>(categories.size());
            for (IssueCategory category : categories) {
                result.add(category.getName());
            }
            return result;
        } catch (RedmineException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    public List<String> getTrackers() throws KlarosServiceException {
        try {
            // Takes trackers from the project found by key, whereas storeIssue and createNewIssue
            // match against every tracker on the server.
            final Collection<Tracker> trackers = manager.getProjectManager().getProjectByKey(projectKey).getTrackers();

            final List<String> result = new ArrayList<>(trackers.size());
            for (Tracker tracker : trackers) {
                result.add(tracker.getName());
            }
            return result;
        } catch (RedmineException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Version names of projectId, also used as the choices for version-format custom fields.
     */
    public List<String> getVersions() throws KlarosServiceException {
        try {
            final List<Version> versions = manager.getProjectManager().getVersions(projectId);
            final List<String> result = new ArrayList<>(versions.size());
            for (Version version : versions) {
                result.add(version.getName());
            }

            return result;
        } catch (RedmineException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    public List<String> getComponents() throws KlarosServiceException {
        // Redmine categories are used as components
        return getCategories();
    }

    @Override
    public List<String> getPriorities() throws KlarosServiceException {
        try {
            // Priority names from the server-wide priority list, the names storeIssue matches
            // against.
            final List<IssuePriority> issuePriorities = manager.getIssueManager().getIssuePriorities();
            final List<String> result = new ArrayList<>(issuePriorities.size());
            for (IssuePriority priority : issuePriorities) {
                result.add(priority.getName());
            }

            return result;
        } catch (RedmineException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    @Override
    public List<String> getStatuses() throws KlarosServiceException {
        try {
            // Status names from the server-wide list, the names storeIssue matches against.
            final List<IssueStatus> issueStatuses = manager.getIssueManager().getStatuses();
            final List<String> result = new ArrayList<>(issueStatuses.size());
            for (IssueStatus status : issueStatuses) {
                result.add(status.getName());
            }

            return result;
        } catch (RedmineException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    @Override
    public boolean login(String loginUsername, String loginPassword) throws KlarosServiceException {
        boolean result = false;
        // The manager is replaced before the project check, so after a failed login the new
        // credentials stay in place while projectId keeps its previous value.
        manager = RedmineManagerFactory.createWithUserAuth(url, loginUsername, loginPassword);
        try {
            Project projectByKey = manager.getProjectManager().getProjectByKey(projectKey);
            projectId = projectByKey.getId();
            result = true;
        } catch (NotFoundException | RedmineAuthenticationException e) {
            LOG.debug(MSG_SWALLOWING_EXCEPTION, e);
            result = false;
        } catch (RedmineException e) {
            throw new KlarosServiceException(e);
        }
        return result;
    }

    @Override
    public void logout() {
        // Client has no logout mechanism
    }

    @Override
    public void terminate() {
        // Client has nothing to terminate
    }

    /**
     * Indicates whether a valid connection to the repository can be established.
     * 
     * @return <code>null</code> if successful, otherwise a String containing substantial information on the
     *         connection failure is returned
     */
    @Override
    public String checkConnection() {
        // Stays null on success, including the expected authentication failure; otherwise it
        // receives the failure message.
        String result = null;

        try {
            // Random credentials, only the connection itself is checked. A manager of its own keeps
            // the service's login.
            RedmineManager checkManager =
                    RedmineManagerFactory.createWithUserAuth(url, UUID.randomUUID().toString(), UUID.randomUUID()
                            .toString());
            checkManager.getProjectManager().getProjectByKey(projectKey);
        } catch (RedmineAuthenticationException e) {
            // Invalid authentication is fine
            LOG.debug(PROCESSING_MESSAGE, e);
        } catch (RedmineException e) {
            LOG.debug(PROCESSING_MESSAGE, e);
            // Uses the message of a nested RedmineException or RedmineInternalError cause when
            // present, falling back to the outer message.
            if (e.getCause() instanceof RedmineException) {
                RedmineException cause = (RedmineException) e.getCause();
                result = cause.getMessage();
            } else if (e.getCause() instanceof RedmineInternalError) {
                result = e.getCause().getMessage();
            } else {
                result = e.getMessage();
            }
        } catch (final RuntimeException e) {
            // Runtime failures such as a malformed URL are reported through their own message.
            LOG.debug(PROCESSING_MESSAGE, e);
            result = e.getMessage();
        } finally {
            logout();
        }
        return result;
    }

    @Override
    public boolean checkAuthentication(String username, String password) throws KlarosServiceException {
        boolean result = false;
        try {
            // Swaps the shared manager like login, but leaves projectId as it was; fetching the
            // current user is what proves the credentials.
            manager = RedmineManagerFactory.createWithUserAuth(url, username, password);
            manager.getUserManager().getCurrentUser();
            result = true;
        } catch (RedmineAuthenticationException e) {
            // thrown if credentials are wrong
            LOG.debug(MSG_SWALLOWING_EXCEPTION, e);
        } catch (RuntimeException | RedmineException e) {
            throw new KlarosServiceException(e);
        }

        return result;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public Map<String, IssueCustomField> getCustomFields(String trackerType) throws KlarosServiceException {
        final Map<String, IssueCustomField> result;
        // A null tracker type or one without a cached entry yields an immutable empty map;
        // otherwise the cache's own map is returned, not a copy.
        if (trackerType == null || customFieldsPerTracker.get(trackerType) == null) {
            // show no custom fields if no tracker is set.
            result = Collections.emptyMap();
        } else {
            result = customFieldsPerTracker.get(trackerType);
        }
        return result;
    }

    /**
     * Definitions are fetched before the caches are cleared, so a failed definition request leaves
     * the old caches in place. A failure in the project lookup leaves them empty. A
     * separate manager is used, so this.manager and its credentials are not changed.
     */
    public void initializeCustomFields(String adminUsername, String adminPassword) throws KlarosServiceException {
        // create temporary manager instance
        try {
            final RedmineManager administratorManager =
                    RedmineManagerFactory.createWithUserAuth(url, adminUsername, adminPassword);
            final List<CustomFieldDefinition> fields =
                    administratorManager.getCustomFieldManager().getCustomFieldDefinitions();
            customFieldsPerTracker.clear();
            customFieldDefinitions.clear();

            for (Tracker tracker : administratorManager.getProjectManager().getProjectByKey(projectKey).getTrackers()) {
                // Only trackers of this project get an entry. Fields bound only to other trackers
                // are skipped below, but their definitions are still cached.
                customFieldsPerTracker.put(tracker.getName(), new HashMap<String, IssueCustomField>());
            }

            for (CustomFieldDefinition field : fields) {
                // Builds a Klaros field whose id is the Redmine id as a decimal string, with the
                // name as both labels, a type from format plus multiplicity, and optional meaning
                // not required.
                final MylynIssueCustomField mylynIssueCustomField =
                        new MylynIssueCustomField(
                                Integer.toString(field.getId()), field.getName(), field.getName(),
                                MylynIssueCustomFieldType.fromRedmine(field.getFieldFormat(), field.isMultiple()),
                                getPossibleValues(field), field.getDefaultValue(),
                                !field.isRequired());
                // The same field object is put into each of its trackers that the project uses.
                for (Tracker tracker : field.getTrackers()) {
                    if (customFieldsPerTracker.containsKey(tracker.getName())) {
                        customFieldsPerTracker.get(tracker.getName()).put(mylynIssueCustomField.getId(),
                                mylynIssueCustomField);
                    }
                }
                // Every definition is cached by id, even those that fit none of this project's
                // trackers.
                customFieldDefinitions.put(field.getId(), field);
            }

        } catch (RedmineException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Builds the choice list for a field: optional list fields and single-valued user or version
     * fields get a leading empty entry, and user and version choices come from projectId as set by
     * login.
     */
    private List<String> getPossibleValues(CustomFieldDefinition field) throws KlarosServiceException {
        List<String> result = new ArrayList<>();
        // Switching on a String throws NullPointerException for a null format;
        // initializeCustomFields wraps that as a KlarosServiceException.
        switch (field.getFieldFormat()) {
            case "int":
            case CUSTOM_FIELD_FORMAT_DATE:
            case "string":
            case "float":
            case "bool":
            case "text":
                result.addAll(field.getPossibleValues());
                break;
            case "list":
                if (!field.isRequired()) {
                    result.add("");
                }
                result.addAll(field.getPossibleValues());
                break;
            case CUSTOM_FIELD_FORMAT_USER:
                if (!field.isMultiple()) {
                    result.add("");
                }
                // A failed member lookup is logged and skipped, so the list can hold only the
                // leading empty entry.
                try {
                    result.addAll(getAssignableMembers());
                } catch (KlarosServiceException | RuntimeException e) {
                    LOG.debug(MSG_SWALLOWING_EXCEPTION, e);
                    LOG.warn(e.getMessage());
                }
                break;
            case CUSTOM_FIELD_FORMAT_VERSION:
                if (!field.isMultiple()) {
                    result.add("");
                }
                // As with users, a failed version lookup is logged, leaving at most the empty
                // entry.
                try {
                    result.addAll(getVersions());
                } catch (KlarosServiceException | RuntimeException e) {
                    LOG.debug(MSG_SWALLOWING_EXCEPTION, e);
                    LOG.warn(e.getMessage());
                }
                break;
            // Enumerations and unknown formats use the definition's own possible values.
            case "enumeration":
            default:
                result.addAll(field.getPossibleValues());
                break;
        }
        return result;
    }

    @Override
    public RedmineIssueModel createNewIssue(String type) throws KlarosServiceException {
        try {
            // Creates an unsaved issue with no id; a type matching no tracker name leaves the
            // tracker unset.
            Issue issue = new Issue(manager.getTransport(), projectId);
            for (Tracker tracker : manager.getIssueManager().getTrackers()) {
                if (tracker.getName().equals(type)) {
                    issue.setTracker(tracker);
                    break;
                }
            }
            return buildIssue(issue);
        } catch (RedmineException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    private RedmineIssueModel buildIssue(Issue issue) throws KlarosServiceException {
        try {
            // The tracker name selects which cached custom fields apply; both getCustomFields
            // calls return the same cached map.
            String trackerName = issue.getTracker().getName();
            return new RedmineIssueModel(issue, loadCustomFieldAttributes(issue, getCustomFields(trackerName)),
                    getCustomFields(trackerName));
        } catch (RedmineException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    @Override
    public String getBrowseIssueUrl(String id) {
        return getServiceType().getBrowseIssueUrl(getRepositoryUrl(), id);
    }

    @Override
    public IssueManagementServiceType getServiceType() {
        return IssueManagementServiceType.REDMINE;
    }

    /**
     * Builds an attribute for each issue field that also belongs to the given tracker fields,
     * keyed by the id string; each user or version field makes its own member or version request.
     */
    protected Map<String, IssueCustomAttribute> loadCustomFieldAttributes(Issue issue,
            Map<String, IssueCustomField> customFields) throws RedmineException {
        final Map<String, IssueCustomAttribute> result = new HashMap<>();

        for (CustomField customField : issue.getCustomFields()) {
            String id = customField.getId().toString();
            for (IssueCustomField field : customFields.values()) {
                // Ids are compared as strings, so Redmine field 5 matches the cached field "5";
                // fields outside the tracker's map are left out of the result.
                if (field.getId().equals(id)) {
                    // The definition comes from the id cache; if it is missing, convertValue fails
                    // on the null definition.
                    String value = convertValue(customField, customFieldDefinitions.get(customField.getId()));
                    List<String> values = convertValues(customField, customFieldDefinitions.get(customField.getId()));
                    MylynIssueCustomAttribute attribute =
                            new RedmineMylynIssueCustomAttribute(field.getId(),
                                    customFields.get(field.getId()).getDescription(), value, values,
                                    customFields.get(field.getId()).getFieldType(), field.isOptional());
                    result.put(field.getId(), attribute);
                }
            }
        }
        return result;
    }

    /**
     * Converts the value of a field from the redmine representation to the one used in the klaros model.
     * 
     * Dates are reformatted, user ids are replaced by the user name and version ids by the version name. Other
     * values are returned unchanged.
     * 
     * @param customField
     *            the field to be converted.
     * @param customFieldDefinition
     *            definition of the field to be converted.
     * @return the converted value.
     * @throws RedmineException
     *             if the project members or versions cannot be retrieved
     */
    public final String convertValue(CustomField customField, CustomFieldDefinition customFieldDefinition) throws RedmineException {
        // Starts from the raw value, so a user or version id with no match is returned unchanged;
        // for example "42" stays "42" when no member has id 42.
        String result = customField.getValue();
        // The format comes from the definition, so a null definition or null format throws
        // NullPointerException.
        switch (customFieldDefinition.getFieldFormat()) {
            case CUSTOM_FIELD_FORMAT_DATE:
                result = RedmineMylynIssueCustomAttribute.toKlarosDate(customField.getValue());
                break;
            case CUSTOM_FIELD_FORMAT_USER:
                List<Membership> projectMembers = manager.getProjectManager().getProjectMembers(projectId);
                for (Membership projectMember : projectMembers) {
                    if (projectMember.getUserId().toString().equals(customField.getValue())) {
                        result = projectMember.getUserName();
                        break;
                    }
                }
                break;
            case CUSTOM_FIELD_FORMAT_VERSION:
                List<Version> versions = manager.getProjectManager().getVersions(projectId);
                for (Version version : versions) {
                    if (version.getId().toString().equals(customField.getValue())) {
                        result = version.getName();
                        break;
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Converts the values of a multi value field from the redmine representation to the ones used in the klaros
     * model.
     * 
     * User ids are replaced by the user names and version ids by the version names. Other values are returned
     * unchanged.
     * 
     * @param customField
     *            the field to be converted.
     * @param customFieldDefinition
     *            definition of the field to be converted.
     * @return the converted values.
     * @throws RedmineException
     *             if the project members or versions cannot be retrieved
     */
    public final List<String> convertValues(CustomField customField, CustomFieldDefinition customFieldDefinition)
            throws RedmineException {
        // Output follows the order of the member or version list, not of the values: ids ["9","3"]
        // with versions listed as 3 then 9 give the name of 3 first; ids with no match are
        // dropped.
        List<String> result = new ArrayList<>();
        switch (customFieldDefinition.getFieldFormat()) {
            case CUSTOM_FIELD_FORMAT_USER:
                List<Membership> projectMembers = manager.getProjectManager().getProjectMembers(projectId);
                for (Membership projectMember : projectMembers) {
                    for (final String value : customField.getValues()) {
                        if (projectMember.getUserId().toString().equals(value)) {
                            result.add(projectMember.getUserName());
                        }
                    }
                }
                break;
            case CUSTOM_FIELD_FORMAT_VERSION:
                List<Version> versions = manager.getProjectManager().getVersions(projectId);
                for (Version version : versions) {
                    for (final String value : customField.getValues()) {
                        if (version.getId().toString().equals(value)) {
                            result.add(version.getName());
                        }
                    }
                }
                break;
            default:
                // Other formats copy the values unchanged, including date values, which are not
                // reformatted here.
                result.addAll(customField.getValues());
                break;
        }
        return result;
    }

    @Override
    public String checkUrl() {
        // Delegates to the base class, checking the repository URL against the Redmine content
        // pattern.
        return super.checkUrl(getRepositoryUrl(), getServiceType().getContentPattern());
    }

    @Override
    public boolean isProjectValid() {
        boolean result;
        try {
            // A KlarosServiceException is reported as an unavailable project; hasProject already
            // reports Redmine errors as false.
            result = hasProject(getProjectKey());
        } catch (KlarosServiceException e) {
            LOG.debug("Exception indicates unavailable project", e);
            result = false;
        }
        return result;
    }

    @Override
    public Map<String, IssueModel> getIssues(Set<String> ids) throws KlarosServiceException {
        // Ids whose lookup fails are logged at debug level and left out, so the map can hold fewer
        // entries than ids.
        final Map<String, IssueModel> result = Maps.newHashMapWithExpectedSize(ids.size());
        for (String issueId : ids) {
            try {
                result.put(issueId, getIssue(issueId));
            } catch (RuntimeException | KlarosServiceException e) {
                LOG.debug(UNABLE_TO_RETRIEVE_ISSUE, e);
            }
        }
        return result;
    }

    @Override
    public String createIssue(IssueModel issueModel) throws KlarosServiceException {
        Issue issue = storeIssue(issueModel);
        try {
            // Sends the built issue and returns the server-assigned id of the created issue as a
            // string.
            return issue.create().getId().toString();
        } catch (RedmineException e) {
            throw new KlarosServiceException(e);
        }
    }

    @Override
    public String updateIssue(IssueModel issueModel) throws KlarosServiceException {
        Issue issue = storeIssue(issueModel);
        try {
            // Updates the issue with the id taken from the model, then returns that id.
            issue.update();
            return issue.getId().toString();
        } catch (RedmineException e) {
            throw new KlarosServiceException(e);
        }
    }

    @Override
    public boolean hasProject(String key) throws KlarosServiceException {
        try {
            // True when the lookup returns a project; any RedmineException, such as a missing
            // project, gives false.
            return manager.getProjectManager().getProjectByKey(key) != null;
        } catch (RedmineException e) {
            LOG.debug("Ignoring exception", e);
            return false;
        }
    }

    @Override
    public String getRepositoryUrl() {
        // The URL given at construction, used for every manager this class creates.
        return url;
    }
}
