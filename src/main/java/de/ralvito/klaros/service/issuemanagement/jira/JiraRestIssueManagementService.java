/*
 * Reads, creates and updates issues of one Jira project through the Jira REST API, and translates
 * Jira custom fields to and from the generic issue model. login must run first: it builds the
 * shared REST and HTTP clients, caches the project, and fills the sprint id and name lists that
 * most later calls read. Reading runs from getIssue or getIssues through loadFieldAttributes into
 * parseCustomFieldValue, parseCustomFieldValues and parseCustomField. Writing runs from
 * createIssue or updateIssue through toIssueInput into buildCustomFieldIssueInput. Plain HTTP
 * calls with hand-parsed JSON fetch boards, sprints, user and group suggestions and assignable
 * users, and helpers convert dates between day-first dotted text and Jira's year-first formats.
 */
package de.ralvito.klaros.service.issuemanagement.jira;

import com.atlassian.httpclient.api.HttpStatus;
import com.atlassian.httpclient.api.Response;
import com.atlassian.jira.rest.client.api.GetCreateIssueMetadataOptions;
import com.atlassian.jira.rest.client.api.GetCreateIssueMetadataOptionsBuilder;
import com.atlassian.jira.rest.client.api.IssueRestClient;
import com.atlassian.jira.rest.client.api.JiraRestClient;
import com.atlassian.jira.rest.client.api.JiraRestClientFactory;
import com.atlassian.jira.rest.client.api.NamedEntity;
import com.atlassian.jira.rest.client.api.RestClientException;
import com.atlassian.jira.rest.client.api.domain.Attachment;
import com.atlassian.jira.rest.client.api.domain.BasicComponent;
import com.atlassian.jira.rest.client.api.domain.BasicIssue;
import com.atlassian.jira.rest.client.api.domain.BasicPriority;
import com.atlassian.jira.rest.client.api.domain.BasicProject;
import com.atlassian.jira.rest.client.api.domain.CimFieldInfo;
import com.atlassian.jira.rest.client.api.domain.CimIssueType;
import com.atlassian.jira.rest.client.api.domain.CimProject;
import com.atlassian.jira.rest.client.api.domain.CustomFieldOption;
import com.atlassian.jira.rest.client.api.domain.FieldSchema;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.IssueField;
import com.atlassian.jira.rest.client.api.domain.IssueFieldId;
import com.atlassian.jira.rest.client.api.domain.IssueType;
import com.atlassian.jira.rest.client.api.domain.Permissions;
import com.atlassian.jira.rest.client.api.domain.Priority;
import com.atlassian.jira.rest.client.api.domain.Project;
import com.atlassian.jira.rest.client.api.domain.Resolution;
import com.atlassian.jira.rest.client.api.domain.Status;
import com.atlassian.jira.rest.client.api.domain.Version;
import com.atlassian.jira.rest.client.api.domain.input.CannotTransformValueException;
import com.atlassian.jira.rest.client.api.domain.input.ComplexIssueInputFieldValue;
import com.atlassian.jira.rest.client.api.domain.input.FieldInput;
import com.atlassian.jira.rest.client.api.domain.input.IssueInput;
import com.atlassian.jira.rest.client.api.domain.input.IssueInputBuilder;
import com.atlassian.jira.rest.client.api.domain.input.MyPermissionsInput;
import com.atlassian.jira.rest.client.auth.BasicHttpAuthenticationHandler;
import com.atlassian.jira.rest.client.internal.async.AsynchronousExtendedIssueRestClient;
import com.atlassian.jira.rest.client.internal.async.AsynchronousHttpClientFactory;
import com.atlassian.jira.rest.client.internal.async.AsynchronousJiraRestClientFactory;
import com.atlassian.jira.rest.client.internal.async.DisposableHttpClient;
import com.atlassian.jira.rest.client.internal.async.ExtendedAsynchronousSearchRestClient;
import com.atlassian.jira.rest.client.internal.async.ExtendedMyPermissionsRestClient;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import de.ralvito.klaros.exception.KlarosImpossibleRuntimeException;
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
import de.ralvito.klaros.util.ListUtil;
import de.ralvito.klaros.util.URLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Can be used to retrieve, create and update JIRA Issues through the JIRA REST api.
 */
public class JiraRestIssueManagementService extends BaseExternalService implements IssueManagementService {
    /**
     * Top-level schema types, compared with FieldSchema.getType(). The sd- prefixed constants
     * below are matched against getType() in the same way.
     */
    protected static final String SCHEMA_TYPE_ARRAY = "array";
    protected static final String SCHEMA_TYPE_STRING = "string";
    protected static final String SCHEMA_TYPE_DATE = "date";
    
    /**
     * Prefix of Jira custom field ids. loadFieldAttributes keeps only fields whose id starts with
     * it, and parseCustomField rebuilds ids by appending the schema's custom id, so custom id
     * 10100 gives "customfield_10100".
     */
    private static final String CUSTOMFIELD_START = "customfield_";
    /**
     * Log templates whose two placeholders take the schema type and the custom type of the field
     * that is skipped or shown with a fallback.
     */
    private static final String UNSUPPORTED_VERSION_SUB_TYPE_ENCOUNTERED_SKIPPING = "Unsupported version sub-type encountered, skipping: {}/{}";
    private static final String UNSUPPORTED_DATE_SUB_TYPE_ENCOUNTERED_SKIPPING = "Unsupported date sub-type encountered, skipping: {}/{}";
    private static final String UNSUPPORTED_USER_SUB_TYPE_ENCOUNTERED_SKIPPING = "Unsupported user sub-type encountered, skipping: {}/{}";
    private static final String UNSUPPORTED_ANY_SUB_TYPE_DETECTED = "Unsupported any sub-type encountered, skipping: {}/{}";
    private static final String UNSUPPORTED_VERSION_SUB_TYPE_DETECTED = "Unsupported version sub-type encountered, skipping: {}/{}";
    private static final String UNSUPPORTED_STRING_SUB_TYPE_DETECTED = "Unsupported string sub-type encountered, skipping: {}/{}";
    private static final String UNSUPPORTED_NUMBER_SUB_TYPE_DETECTED = "Unsupported number sub-type encountered, skipping: {}/{}";
    private static final String UNSUPPORTED_OPTION_SUB_TYPE_DETECTED = "Unsupported option sub-type encountered, skipping: {}/{}";
    private static final String UNSUPPORTED_GROUP_SUB_TYPE_DETECTED = "Unsupported group sub-type encountered, skipping: {}/{}";
    private static final String UNSUPPORTED_PROJECT_SUB_TYPE_DETECTED = "Unsupported project sub-type encountered, skipping: {}/{}";
    private static final String UNSUPPORTED_OPTION_WITH_CHILD_SUB_TYPE_DETECTED = "Unsupported option-with-child sub-type encountered, skipping: {}/{}";
    private static final String UNSUPPORTED_DATE_TIME_SUB_TYPE_DETECTED = "Unsupported date-time sub-type encountered, skipping: {}/{}";
    private static final String UNSUPPORTED_ARRAY_SUB_TYPE_DETECTED = "Unsupported array sub-type encountered, skipping: {}/{}";
    private static final String UNSUPPORTED_SLA_SUB_TYPE_DETECTED = "Unsupported servicelevelagreement sub-type encountered, skipping: {}/{}";
    private static final String UNSUPPORTED_CRT_SUB_TYPE_DETECTED = "Unsupported customerrequesttype sub-type encountered, skipping: {}/{}";
    private static final String MSG_UNSUPPORTED_ARRAY_SUB_TYPE_ENCOUNTERED = "Unsupported array sub-type encountered, skipping: {}/{}";
    /**
     * This template takes three arguments in order: schema type, field id, custom type.
     */
    private static final String MSG_UNSUPPORTED_CUSTOM_TYPE_ENCOUNTERED = "Unsupported custom type encountered, skipping: {} of {} {}";
    private static final String UNSUPPORTED_CUSTOM_TYPE = "Unsupported custom type {}/{}";
    private static final String INVALID_JSON_OBJECT = "Invalid JSONObject";
    private static final String INVALID_DATE_RECEIVED = "Invalid date received";

    /**
     * Klaros-side formats put the day first and separate with dots. Jira-side formats put the year
     * first, and the date-time one adds a literal T, milliseconds and a numeric zone offset. Each
     * conversion helper builds fresh SimpleDateFormat objects from these patterns, so no formatter
     * instance is shared between calls.
     */
    private static final String DATE_TIME_FORMAT_KLAROS = "dd.MM.yyyy HH:mm";
    private static final String DATE_TIME_FORMAT_JIRA = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String DATE_FORMAT_KLAROS = "dd.MM.yyyy";
    private static final String DATE_FORMAT_JIRA = "yyyy-MM-dd";

    private static final String SCHEMA_TYPE_NUMBER = "number";
    private static final String SCHEMA_TYPE_CUSTOMERREQUESTTYPE = "sd-customerrequesttype";
    private static final String SCHEMA_TYPE_SERVICELEVELAGREEMENT = "sd-servicelevelagreement";
    private static final String SCHEMA_TYPE_DATETIME = "datetime";
    private static final String SCHEMA_TYPE_USER = "user";
    private static final String SCHEMA_TYPE_OPTION = "option";
    private static final String SCHEMA_TYPE_VERSION = "version";
    private static final String SCHEMA_TYPE_GROUP = "group";
    private static final String SCHEMA_TYPE_PROJECT = "project";
    private static final String SCHEMA_TYPE_ANY = "any";
    private static final String SCHEMA_TYPE_OPTIONWITHCHILD = "option-with-child";

    /**
     * Custom type constants are compared with the part of FieldSchema.getCustom() after its last
     * colon. A key such as "plugin:textfield" is reduced to "textfield" before the switch.
     */
    private static final String SCHEMA_CUSTOM_TYPE_LABELS = "labels";
    private static final String SCHEMA_CUSTOM_TYPE_CASCADINGSELECT = "cascadingselect";
    private static final String SCHEMA_CUSTOM_TYPE_MULTICHECKBOXES = "multicheckboxes";
    private static final String SCHEMA_CUSTOM_TYPE_MULTISELECT = "multiselect";
    private static final String SCHEMA_CUSTOM_TYPE_STRING = "string";
    private static final String SCHEMA_CUSTOM_TYPE_TEXTFIELD = "textfield";
    private static final String SCHEMA_CUSTOM_TYPE_RADIOBUTTONS = "radiobuttons";
    private static final String SCHEMA_CUSTOM_TYPE_MULTIGROUPPICKER = "multigrouppicker";
    private static final String SCHEMA_CUSTOM_TYPE_MULTIUSERPICKER = "multiuserpicker";
    private static final String SCHEMA_CUSTOM_TYPE_MULTIVERSION = "multiversion";
    private static final String SCHEMA_CUSTOM_TYPE_EPICNAME = "gh-epic-label";
    private static final String SCHEMA_CUSTOM_TYPE_HIDDENJOBSWITCH = "hiddenjobswitch";
    private static final String SCHEMA_CUSTOM_TYPE_READONLYFIELD = "readonlyfield";
    private static final String SCHEMA_CUSTOM_TYPE_URL = "url";
    private static final String SCHEMA_CUSTOM_TYPE_DATETIMEPICKER = "datetimepicker";
    private static final String SCHEMA_CUSTOM_TYPE_TEXTAREA = "textarea";
    private static final String SCHEMA_CUSTOM_TYPE_DATEPICKER = "datepicker";
    private static final String SCHEMA_CUSTOM_TYPE_FLOAT = "float";
    private static final String SCHEMA_CUSTOM_TYPE_VERSIONPICKER = "versionpicker";
    private static final String SCHEMA_CUSTOM_TYPE_GROUPPICKER = "grouppicker";
    private static final String SCHEMA_CUSTOM_TYPE_USERPICKER = "userpicker";
    private static final String SCHEMA_CUSTOM_TYPE_TIMEINSTATUS = "timeinstatus";
    private static final String SCHEMA_CUSTOM_TYPE_FIRSTRESPONSEDATE = "firstresponsedate";
    private static final String SCHEMA_CUSTOM_TYPE_LEXORANK = "gh-lexo-rank";
    private static final String SCHEMA_CUSTOM_TYPE_SELECT = "select";
    private static final String SCHEMA_CUSTOM_TYPE_GLOBALRANK = "globalrank";
    private static final String SCHEMA_CUSTOM_TYPE_JOBCHECKBOX = "jobcheckbox";
    private static final String SCHEMA_CUSTOM_TYPE_RELEASEDVERSIONHISTORY = "greenhopper-releasedmultiversionhistory";
    private static final String SCHEMA_CUSTOM_TYPE_EPICLINK = "gh-epic-link";
    private static final String SCHEMA_CUSTOM_TYPE_EPICSTATUS = "gh-epic-status";
    private static final String SCHEMA_CUSTOM_TYPE_SPRINT = "gh-sprint";
    private static final String SCHEMA_CUSTOM_TYPE_REQUESTPARTICIPANTS = "sd-request-participants";
    private static final String SCHEMA_CUSTOM_TYPE_CUSTOMERORGANIZATIONS = "sd-customer-organizations";
    private static final String SCHEMA_CUSTOM_TYPE_REQUESTFEEDBACKDATE = "sd-request-feedback-date";
    private static final String SCHEMA_CUSTOM_TYPE_REQUESTFEEDBACK = "sd-request-feedback";
    private static final String SCHEMA_CUSTOM_TYPE_APPROVALS = "sd-approvals";
    private static final String SCHEMA_CUSTOM_TYPE_EPICCOLOR = "gh-epic-color";
    private static final String SCHEMA_CUSTOM_TYPE_VPORIGIN = "vp-origin";
    private static final String SCHEMA_CUSTOM_TYPE_SLAFIELD = "sd-sla-field";
    

    /**
     * Endpoint paths appended to the server's base path. The picker takes a query parameter, the
     * assignable search takes a project parameter, and the board path lists boards or, with
     * "/{id}" and SPRINTS appended, the sprints of one board.
     */
    private static final String USERPICKER_SUGGESTIONS_PATH = "/rest/api/latest/groupuserpicker";
    private static final String ASSIGNABLE_USER_SEARCH_PATH = "/rest/api/latest/user/assignable/search";
    private static final String ALL_BOARDS_PATH = "/rest/agile/1.0/board";
    
    private static final String SPRINTS="/sprint";

    /**
     * Page size for JQL searches. getIssues advances startAt by this amount after each page.
     */
    private static final int MAX_RESULTS = 1000;

    private static final Logger LOG = LoggerFactory.getLogger(JiraRestIssueManagementService.class);
    /**
     * Captures the digits between "attachment/" and the following slash of a content URI, so
     * ".../attachment/10234/name" yields "10234". The id part is a non-zero digit followed by one
     * or more digits, so it needs at least two digits and no leading zero.
     */
    private static final Pattern ATTACHMENT_ID_PATTERN = Pattern.compile("(?:attachment\\/)([1-9]\\d+)(?:\\/)");

    /**
     * Reused for the session client built in login and for the short-lived clients built in
     * checkAuthentication.
     */
    private final JiraRestClientFactory factory = new AsynchronousJiraRestClientFactory();
    /**
     * restClient and httpClient are null until login. closeClient releases them and resets them to
     * null, while terminate closes them and leaves the references in place.
     */
    private JiraRestClient restClient;
    private DisposableHttpClient httpClient;
    /**
     * Used for edit metadata and issue updates. login builds it over httpClient, and
     * setIssueRestClient can replace it.
     */
    private AsynchronousExtendedIssueRestClient issueRestClient;
    private final String url;
    private final String projectKey;
    /**
     * Fetched once per login. mapType, mapComponents, mapVersions, resolveIssueTypeIdFromName and
     * the list getters read this copy, so changes made in Jira later show only after the next
     * login.
     */
    private Project project;
    private ExtendedAsynchronousSearchRestClient searchClient;
    /**
     * Maps a custom field id to "userpicker" or "grouppicker". parseCustomField fills it,
     * getCustomFields clears it first, and isUserpicker and isGrouppicker read it.
     */
    private final Map<String, String> autoCompleteCustomfields = new HashMap<>();
    /**
     * Filled only by getTypes, so before that call no type counts as a subtask, and sprint values
     * are then sent for every issue type.
     */
    private final List<String> subtaskTypes;
    /**
     * sprintNames and sprintIds are parallel lists: the name at index i belongs to the id at index
     * i. Index 0 holds "" in both, so an empty sprint name maps to an empty id and back.
     */
    private final List<String> sprintNames;
    private final List<String> sprintIds;

    /**
     * Only stores the URL and project key and creates empty lists. No network access happens until
     * login.
     */
    public JiraRestIssueManagementService(String url, String projectKey) {
        this.url = url;
        this.projectKey = projectKey;
        subtaskTypes = new ArrayList<>();
        sprintNames = new ArrayList<>();
        sprintIds = new ArrayList<>();
    }

    @Override
    public String checkUrl() {
        // The URL is first checked against the service type's content pattern. Only a blank result
        // leads on to the live connection check.
        String result = checkUrl(getRepositoryUrl(), getServiceType().getContentPattern());
        return (StringUtils.isBlank(result)) ? checkConnection() : result;
    }

    /**
     * Check if Jira is reachable by logging in with random credentials.
     *
     * @return null if Jira is reachable or only the credentials were rejected, otherwise the cause of the failure.
     */
    @Override
    public String checkConnection() {
        try {
            // Random UUIDs are used as credentials, so this login is not expected to succeed. A
            // 401 or 403 cause, or an exception with no cause, counts as reachable; any other
            // cause is returned as the error text.
            login(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        } catch (KlarosServiceException | RuntimeException e) {
            LOG.debug("Ignoring exception during checkConnection(): ", e);
            if (e.getCause() == null || e.getCause().toString().contains("401") || e.getCause().toString().contains("403")) {
                return null;
            }
            return e.getCause().toString();

        } finally {
            // Runs after both the success and the failure path. The code returns null when login
            // succeeds outright.
            logout();
        }
        return null;
    }

    @Override
    public boolean checkAuthentication(String username, String password) throws KlarosServiceException {
        // Kept outside the try-with-resources, which closes only tmpClient, so that the finally
        // block can destroy this HTTP client on every path.
        DisposableHttpClient permissionClient = null;
        boolean result = false;
        try (final JiraRestClient tmpClient = factory.createWithBasicHttpAuthentication(new URI(url), username, password)) {
            permissionClient = new AsynchronousHttpClientFactory().createClient(new URI(url),
                    new BasicHttpAuthenticationHandler(username, password));
            URI tmpUri = new URI(url);
            final StringBuilder path = new StringBuilder(tmpUri.getPath());
            path.append("/rest/api/latest");
            // Rebuilds the URI from scheme, host, port and path without user info, adding the REST
            // base. A base path "/jira" becomes "/jira/rest/api/latest".
            URI resultUri = new URI(tmpUri.getScheme(), null /* userInfo */, tmpUri.getHost(), tmpUri.getPort(), path.toString(), null, null);
            final ExtendedMyPermissionsRestClient permissionRestClient = new ExtendedMyPermissionsRestClient(resultUri, permissionClient, "BROWSE_PROJECTS");
            // claim() blocks until the asynchronous permissions request finishes. A missing
            // BROWSE_PROJECTS permission is reported as an exception rather than as false.
            final Permissions permissions = permissionRestClient.getMyPermissions(MyPermissionsInput.withProject(projectKey)).claim();
            if (!permissions.havePermission("BROWSE_PROJECTS")) {
                throw new KlarosServiceException("Missing browse permissions to access project " + projectKey);
            }
            // result becomes true once the permission check passes. The following getProject call
            // can still throw a RestClientException, which the handlers below evaluate.
            result = true;
            tmpClient.getProjectClient().getProject(projectKey).claim();

        } catch (RestClientException e) { // invalid credentials
            // 403, 401 or no status code is treated as rejected credentials. It is only logged,
            // and the method returns result as it stood when the exception arose.
            if ((e.getStatusCode().isPresent() && (HttpStatus.FORBIDDEN.code == e.getStatusCode().get()
                    || HttpStatus.UNAUTHORIZED.code == e.getStatusCode().get()))  || !e.getStatusCode().isPresent()) {
                LOG.warn("Authorization failed for user {} accessing project {} at {}", username, projectKey, url);
                LOG.debug(e.getMessage());
            } else if (e.getStatusCode().isPresent() && e.getStatusCode().get() == HttpStatus.NOT_FOUND.code) { // not found
                if (e.getMessage().contains("with key")) { 
                    // no project found for the key: either the key is wrong or browse permissions are missing
                    try(final JiraRestClient tmpClient = factory.createWithBasicHttpAuthentication(new URI(url), username, password)) {
                        // collect all project names
                        List<String> allProjectNames = new ArrayList<>();
                        // Checks whether the configured key is really a project name. If so, the
                        // key is taken from the same index of a second list built from another
                        // getAllProjects call. For example, if a name sits at index 2, the key at
                        // index 2 is suggested.
                        for(BasicProject basicProject : tmpClient.getProjectClient().getAllProjects().claim()) {
                                allProjectNames.add(basicProject.getName());
                        }
                        if (allProjectNames.contains(projectKey)) {

                            List<String> allProjectKeys = new ArrayList<>();
                            for(BasicProject basicProject : tmpClient.getProjectClient().getAllProjects().claim()) {
                                allProjectKeys.add(basicProject.getKey());
                            }
                            if (allProjectNames.indexOf(projectKey) >= 0) {
                                throw new KlarosServiceException("'" + projectKey + "' is not a valid project key, did you mean '"
                                        + allProjectKeys.get(allProjectNames.indexOf(projectKey)) + "'?");
                            } else {
                                throw new KlarosServiceException("Missing browse permissions to access project " + projectKey);
                            }
                        } else {
                            throw new KlarosServiceException("Missing browse permissions to access project " + projectKey);
                        }
                    } catch (IOException | URISyntaxException | RuntimeException ex) {
                        LOG.debug("Missing browse permissions to access project {}", projectKey, ex);
                        throw new KlarosServiceException("Missing browse permissions to access project " + projectKey);
                    }
                } else {
                    throw new KlarosServiceException("Unable to find the Jira REST Service interface", e);
                }
            } else {
                throw new KlarosServiceException(e);
            }
        } catch (URISyntaxException | RuntimeException e) {
            throw new KlarosServiceException(e);
        } catch (IOException e) {
            LOG.debug("Error auto closing", e);
        } finally {
            // destroy() can throw a checked Exception, so it is caught separately. A failure here
            // then cannot hide the outcome of the check.
            if (permissionClient != null) {
                try {
                    permissionClient.destroy();
                } catch (Exception e) {
                    LOG.debug("Error destroying permissionClient", e);
                }
            }
        }
        return result;
    }

    @Override
    public boolean login(String loginUsername, String loginPassword) throws KlarosServiceException {
        // Order matters. The project fetch comes first, so bad credentials or a bad key fail
        // before the HTTP client is built. issueRestClient and searchClient wrap the new
        // httpClient, and refreshSprints runs last because it needs httpClient. Only a 401 yields
        // false; other failures become KlarosServiceException.
        try {
            // Any previous REST and HTTP clients are closed first, so a second login does not keep
            // the old ones open.
            closeClient();
            restClient = factory.createWithBasicHttpAuthentication(new URI(url), loginUsername, loginPassword);
            project = restClient.getProjectClient().getProject(projectKey).claim();
            httpClient = new AsynchronousHttpClientFactory().createClient(new URI(url),
                    new BasicHttpAuthenticationHandler(loginUsername, loginPassword));
            issueRestClient = new AsynchronousExtendedIssueRestClient(new URI(url), httpClient, restClient.getSessionClient(), restClient.getMetadataClient());
            searchClient = new ExtendedAsynchronousSearchRestClient(new URI(url), httpClient);
            refreshSprints(getAllJiraBoards());
            return true;
        } catch (RestClientException e) {
            if (e.getStatusCode().isPresent() && e.getStatusCode().get() == HttpStatus.UNAUTHORIZED.code) {
                return false;
            } else if (e.getStatusCode().isPresent() && e.getStatusCode().get() == HttpStatus.NOT_FOUND.code) {
                throw new KlarosServiceException("Unable to find  the Jira REST Service interface", e);
            } else {
                throw new KlarosServiceException(e);
            }
        } catch (URISyntaxException | RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Each field is set to null in its finally block, so a failed close still leaves the field
     * cleared and the next login builds fresh clients. issueRestClient and searchClient are not
     * reset here; login replaces them.
     */
    private void closeClient() {
        if (restClient != null) {
            try {
                restClient.close();
            } catch (IOException | RuntimeException e) {
                LOG.debug("Ignoring exception on close", e);
            } finally {
                restClient = null;
            }
        }
        if (httpClient != null) {
            try {
                httpClient.destroy();
            } catch (Exception e) {
                LOG.debug("Ignoring exception on destroy", e);
            } finally {
                httpClient = null;
            }
        }
    }

    @Override
    public void logout() {
    }

    /**
     * Terminates the service.
     */
    @Override
    public void terminate() {
        // Both clients are closed in one try block. Any exception is logged at debug level and
        // swallowed, and the fields keep their references.
        try {
            if (restClient != null) {
                restClient.close();
            }
            if (httpClient != null) {
                httpClient.destroy();
            }
        } catch (Exception e) {
            LOG.debug("Ignoring exception", e);
        }
    }

    /**
     * Asks the user/group picker endpoint for matches and returns user keys for the userpicker
     * type or group names for the grouppicker type. Any other type gives an empty list. httpClient
     * must come from a prior login; errors are logged and the method returns what was collected so
     * far.
     */
    public List<String> getMatchingJiraObjects(String match, String schemaCustomType) {
        List<String> matchingItems = new ArrayList<>();
        try {
        final URI pickerUri = new URI(url);
        final StringBuilder path = new StringBuilder(URLUtil.removeUnnecessarySlashes(pickerUri));
        path.append(USERPICKER_SUGGESTIONS_PATH);
        final StringBuilder query = new StringBuilder("query=");
        query.append(match);
        // The multi-argument URI constructor quotes characters that are illegal in a query, so a
        // match containing spaces is percent-encoded.
        final URI resultUri = new URI(pickerUri.getScheme(), null /* userInfo */, pickerUri.getHost(), pickerUri.getPort(), path.toString(), query.toString() , null);
        final Response response = httpClient.newRequest(resultUri.toString()).get().claim();
        final StringBuilder builder = new StringBuilder();
        // The body is read line by line and rejoined with '\n', so the whole JSON document is one
        // string before parsing.
        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntityStream(), StandardCharsets.UTF_8));
        String line = bufferedReader.readLine();
        while (line != null) {
            builder.append(line).append('\n');
            line = bufferedReader.readLine();
        }
        bufferedReader.close();
        final JSONObject jsonObject = new JSONObject(builder.toString());
        // The response nests each list under a key of the same name, as {"users":{"users":[...]}}
        // and {"groups":{"groups":[...]}}. A missing key throws JSONException, which is caught and
        // logged below.
        switch(schemaCustomType) {
            case SCHEMA_CUSTOM_TYPE_USERPICKER:
                final JSONObject jsonUserObj = jsonObject.getJSONObject("users");
                final JSONArray jsonUserArray = jsonUserObj.getJSONArray("users");
                for (int i=0; i<jsonUserArray.length(); i++) {
                    matchingItems.add(jsonUserArray.getJSONObject(i).getString("key"));
                }                
                break;
                
            case SCHEMA_CUSTOM_TYPE_GROUPPICKER:
                final JSONObject jsonGroupObj = jsonObject.getJSONObject("groups");
                final JSONArray jsonGroupArray = jsonGroupObj.getJSONArray("groups");
                for (int i=0; i<jsonGroupArray.length(); i++) {
                    matchingItems.add(jsonGroupArray.getJSONObject(i).getString("name"));
                }      
                break;
            default:
                break;
        }
                
        } catch (URISyntaxException | JSONException | IOException | RuntimeException e) {
            LOG.error("", e);
        }
        return matchingItems;
    }
    
    /**
     * Returns the ids of the agile boards from a single request without paging parameters, so only
     * the boards in that one response are listed. Without a login httpClient is null, no request
     * is made and the list is empty.
     */
    public List<String> getAllJiraBoards() {
        List<String> boards = new ArrayList<>();
        try {
        final URI pickerUri = new URI(url);
        final StringBuilder path = new StringBuilder(URLUtil.removeUnnecessarySlashes(pickerUri));
        path.append(ALL_BOARDS_PATH);
        final URI resultUri = new URI(pickerUri.getScheme(), null /* userInfo */, pickerUri.getHost(), pickerUri.getPort(), path.toString(), null /* query */, null);
        if (httpClient != null) {
        final Response response = httpClient.newRequest(resultUri.toString()).get().claim();
        final StringBuilder builder = new StringBuilder();
        // Unlike the other raw requests, which decode as UTF-8, this one decodes with the charset
        // the response declares.
        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntityStream(), response.getContentCharset()));
        String line = bufferedReader.readLine();
        while (line != null) {
            builder.append(line).append('\n');
            line = bufferedReader.readLine();
        }
        bufferedReader.close();
        final JSONObject jsonObject = new JSONObject(builder.toString());
        if (jsonObject.has("values")) {
            final JSONArray jsonArray = jsonObject.getJSONArray("values");
            for (int i=0; i<jsonArray.length(); i++) {
                // Board ids are numbers in the JSON; getString returns their text form, and
                // refreshSprints uses that text to build the sprint path.
                boards.add(jsonArray.getJSONObject(i).getString("id"));
            }
        }
        }
        } catch (URISyntaxException | JSONException | IOException | RuntimeException e) {
            LOG.error("", e);
        }
        return boards;
    }
    
    /**
     * Resets both sprint lists to the "" placeholder and then appends the sprints of every given
     * board. A sprint id already present is skipped, so a sprint shared by two boards appears
     * once. A failure for one board is logged, and the remaining boards are still processed.
     */
    protected void refreshSprints(Iterable<String> boardIds) {
        sprintIds.clear();
        sprintIds.add("");
        sprintNames.clear();
        sprintNames.add("");
        for (String boardId : boardIds) {
            try {       
                final URI pickerUri = new URI(url);
                final StringBuilder path = new StringBuilder(URLUtil.removeUnnecessarySlashes(pickerUri));
                path.append(ALL_BOARDS_PATH).append('/').append(boardId).append(SPRINTS);
                final URI resultUri = new URI(pickerUri.getScheme(), null /* userInfo */, pickerUri.getHost(), pickerUri.getPort(), path.toString(), null /* query */, null);
                if (httpClient != null) {
                final Response response = httpClient.newRequest(resultUri.toString()).get().claim();
                final StringBuilder builder = new StringBuilder();
                final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntityStream(), StandardCharsets.UTF_8));
                String line = bufferedReader.readLine();
                while (line != null) {
                    builder.append(line).append('\n');
                    line = bufferedReader.readLine();
                }
                bufferedReader.close();
                final JSONObject jsonObject = new JSONObject(builder.toString());
                if (jsonObject.has("values")) {
                    final JSONArray jsonArray = jsonObject.getJSONArray("values");
                    for (int i=0; i<jsonArray.length(); i++) {
                        final String sprintId = jsonArray.getJSONObject(i).getString("id");
                        // The name is appended only together with a new id, which keeps both lists
                        // the same length and index-aligned.
                        if (!sprintIds.contains(sprintId)) {
                            sprintIds.add(sprintId);
                            final String sprintName = jsonArray.getJSONObject(i).getString("name");
                            sprintNames.add(sprintName);
                        }
                    }
                }
                }
                } catch (URISyntaxException | JSONException | IOException | RuntimeException e) {
                    LOG.error("", e);
                }
        }
    }
    
    /**
     * Builds a map from display name to user name, or to accountId when the entry has no "name".
     * Inactive users are left out, and when two users share a display name the later one replaces
     * the earlier. Without a login the map is empty.
     */
    public Map<String, String> getAssignableUsers() {
        Map<String, String> assignableUsers = new HashMap<>();
        try {
        final URI pickerUri = new URI(url);
        final StringBuilder path = new StringBuilder(pickerUri.getPath());
        path.append(ASSIGNABLE_USER_SEARCH_PATH);
        final StringBuilder query = new StringBuilder("project=");
        query.append(projectKey);
        final URI resultUri = new URI(pickerUri.getScheme(), null /* userInfo */, pickerUri.getHost(), pickerUri.getPort(), path.toString(), query.toString() , null);
        if (httpClient != null) {
        final Response response = httpClient.newRequest(resultUri.toString()).get().claim();
        final StringBuilder builder = new StringBuilder();
        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntityStream(), StandardCharsets.UTF_8));
        String line = bufferedReader.readLine();
        while (line != null) {
            builder.append(line).append('\n');
            line = bufferedReader.readLine();
        }
        bufferedReader.close();
                final JSONArray jsonArray = new JSONArray(builder.toString());
                for (int i=0; i<jsonArray.length(); i++) {
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Comparing the text "true" works because getString returns a JSON boolean as
                    // its text form.
                    if ("true".equals(jsonObject.getString("active"))) {
                        if (jsonObject.has("name")) {
                            assignableUsers.put(jsonObject.getString("displayName"), jsonObject.getString("name"));
                        } else {
                            assignableUsers.put(jsonObject.getString("displayName"), jsonObject.getString("accountId"));
                        }
                    }
                }
        }
        } catch (URISyntaxException | JSONException | IOException | RuntimeException e) {
            LOG.error("", e);
        }
        return assignableUsers;
    }

    @Override
    public IssueModel getIssue(String id) throws KlarosServiceException {
        if (restClient == null) {
            throw new KlarosServiceException("Rest client not initialized");
        }
        refreshSprints(getAllJiraBoards());
        try {
            Issue issue = restClient.getIssueClient().getIssue(id, ListUtil.getList(IssueRestClient.Expandos.SCHEMA)).claim();
            return new JiraRestIssueModel(issue, loadFieldAttributes(issue), getCustomFields(issue.getIssueType().getName()));
        } catch (RuntimeException e) {
            throw new KlarosServiceException(e);
        }

    }

    @Override
    public Map<String, IssueModel> getIssues(Set<String> ids) throws KlarosServiceException {
        if (getRestClient() == null) {
            throw new KlarosServiceException("Rest client not initialized");
        }
        refreshSprints(getAllJiraBoards());
        Map<String, IssueModel> result = new HashMap<>();            
        String jqlQuery = buildJqlInStatement(ids);

        int startAt = 0;
        Iterator<Issue> issues;
        boolean hasResults = true;
        while (hasResults) {
            try {
                // A RestClientException leads to one retry with query validation off, after which
                // validation is switched back on. The retry itself is not wrapped in a handler, so
                // a second failure propagates.
                issues = searchClient.
                        searchJql(jqlQuery, MAX_RESULTS, startAt, null).claim().
                        getIssues().
                        iterator();
            } catch (RestClientException exception) {
                LOG.warn("RestClientException occured. It is most likely that the JQL query validation failed. Either the user used for synchronization "
                        + "has insufficient permission or "
                        + "at least one queried issue has been deleted. "
                        + "Trying again with validation turned off...",
                        exception);
                searchClient.setValidateQuery(false);
                issues = searchClient.
                        searchJql(jqlQuery, MAX_RESULTS, startAt, null).claim().
                        getIssues().
                        iterator();
                searchClient.setValidateQuery(true);
            }

            if (!issues.hasNext()) {
                hasResults = false;
            }

            while (issues.hasNext()) {
                Issue issue = issues.next();
                IssueModel issueModel = new JiraRestIssueModel(issue, loadFieldAttributes(issue), getCustomFields(issue.getIssueType().getName()));
                result.put(issue.getKey(), issueModel);
            }
            startAt += MAX_RESULTS;

        }
        return result;
    }

    /**
     * Quotes each id and escapes backslashes and quotes inside it. Ids PROJ-1 and a"b become id IN
     * ("PROJ-1", "a\"b").
     */
    protected String buildJqlInStatement(Collection<String> ids) {
        StringBuilder jqlBuilder = new StringBuilder("id IN (");
        Iterator<String> iterator = ids.iterator();
        while (iterator.hasNext()) {
            String id = iterator.next();
            // escape backslashes and quotes so the id stays inside the quoted JQL literal
            jqlBuilder.append('\"')
                    .append(StringUtils.replaceEach(id, new String[] {"\\", "\""}, new String[] {"\\\\", "\\\""}))
                    .append('\"');
            if (iterator.hasNext()) {
                jqlBuilder.append(", ");
            }

        }
        jqlBuilder.append(')');
        return jqlBuilder.toString();
    }

    @Override
    public String createIssue(IssueModel issue) throws KlarosServiceException {
        try {
            BasicIssue createdIssue = restClient.getIssueClient().createIssue(toIssueInput((JiraRestIssueModel) issue)).claim();
            return createdIssue.getKey();
        } catch (RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Decides which fields to send from Jira's metadata. An issue with an id uses the edit
     * metadata of that issue; a new issue uses the create metadata of its type, including system
     * fields. Standard fields absent from that metadata are not set, while issue type and project
     * key are always set.
     */
    private IssueInput toIssueInput(JiraRestIssueModel issue) {
        IssueInputBuilder builder = new IssueInputBuilder(projectKey, mapType(issue.getType()).getId());
        final Map<String, CimFieldInfo> fields;
        if (issue.getId() != null) {
            fields = issueRestClient.getEditIssueMetadata(issue.getId()).claim();
        } else {
            // customOnly false includes system fields such as summary and priority, whose ids the
            // checks below look up.
            List<CimFieldInfo> fieldInfos = getFieldInfos(Optional.of(issue.getType()), false);
            fields = Maps.newHashMapWithExpectedSize(fieldInfos.size());
            for (CimFieldInfo cimFieldInfo : fieldInfos) {
                fields.put(cimFieldInfo.getId(), cimFieldInfo);
            }
        }
        if (fields.containsKey("versions")) {
            builder.setAffectedVersions(mapVersions(issue.getAffectedVersions()));
        }
        if (fields.containsKey("assignee") && issue.getOwner() != null) {
            builder.setFieldInput(new FieldInput(IssueFieldId.ASSIGNEE_FIELD, ComplexIssueInputFieldValue.with("id", issue.getOwner())));
            builder.setFieldInput(new FieldInput(IssueFieldId.ASSIGNEE_FIELD, ComplexIssueInputFieldValue.with("name", issue.getOwner())));
        }
        if (fields.containsKey("components")) {
            builder.setComponents(mapComponents(issue.getComponents()));
        }
        if (fields.containsKey("description")) {
            builder.setDescription(issue.getDescription());
        }
        if (fields.containsKey("duedate")) {
            // A null due date is sent as null, since Joda's DateTime would turn a null instant
            // into now.
            if (issue.getDueDate() != null) {
                builder.setDueDate(new DateTime(issue.getDueDate()));
            } else {
                builder.setFieldValue("duedate", null);
            }
        }
        if (fields.containsKey("environment")) {
            builder.setFieldValue("environment", issue.getEnvironment());
        }
        if (fields.containsKey("fixVersions")) {
            builder.setFixVersions(mapVersions(issue.getFixVersions()));
        }
        // The issue type is set again here, unconditionally, besides being passed to the builder's
        // constructor.
        builder.setIssueType(mapType(issue.getType()));

        if (fields.containsKey("priority")) {
            builder.setPriority(mapPriority(issue.getPriority()));
        }
        if (fields.containsKey("summary")) {
            builder.setSummary(issue.getSummary());
        }
        // The parent is sent as an object holding only the key. A model without a parent sends a
        // null key whenever the metadata lists the field.
        if (fields.containsKey("parent")) {
            Map<String, Object> parent = new HashMap<>();
            parent.put("key", issue.getParent());
            builder.setFieldValue("parent", new ComplexIssueInputFieldValue(parent));
        }
        builder.setProjectKey(projectKey);

        // Custom fields are added last, after all standard fields.
        buildCustomFieldIssueInput(builder, issue, fields);

        return builder.build();
    }

    /**
     * For each custom attribute of the model, looks up its metadata by id and shapes the value by
     * schema type and then custom type. Unsupported combinations are logged and not sent. Every
     * attribute id must be present in fields with a custom schema, otherwise the schema lookups
     * throw a NullPointerException.
     */
    private void buildCustomFieldIssueInput(IssueInputBuilder builder, JiraRestIssueModel issue, Map<String, CimFieldInfo> fields) {
        boolean isSubtask = subtaskTypes.contains(issue.getType());
        for (IssueCustomAttribute attribute : issue.getCustomFieldAttributes().values()) {
            CimFieldInfo cimFieldInfo = fields.get(attribute.getId());            
            final FieldSchema schema = cimFieldInfo.getSchema();
            final String schemaType = schema.getType();
            final String schemaCustomType = schema.getCustom().substring(schema.getCustom().lastIndexOf(':') + 1);

            switch (schemaType) {
            case SCHEMA_TYPE_ARRAY:
                switch (schemaCustomType) {
                case SCHEMA_CUSTOM_TYPE_LABELS:
                    // Labels are split on single spaces, the inverse of labelsFromJSONArray: "a b"
                    // becomes ["a", "b"].
                    final List<String> labels = ListUtil.getList(attribute.getValue().split(" "));
                    builder.setFieldValue(attribute.getId(), labels);
                    break;

                case SCHEMA_CUSTOM_TYPE_MULTICHECKBOXES:
                case SCHEMA_CUSTOM_TYPE_MULTISELECT:
                case SCHEMA_CUSTOM_TYPE_MULTIVERSION:
                    final List<Object> options = getSelectedOptions(attribute, cimFieldInfo);
                    builder.setFieldValue(attribute.getId(), options);
                    break;

                // Sprints are skipped for subtask types. The selected name is mapped to the id at
                // the same index and sent as a number: a name at index 2 with id "57" sends 57.0.
                // A blank name sends null.
                case SCHEMA_CUSTOM_TYPE_SPRINT:
                    if (!isSubtask) {
                        if (StringUtils.isNotBlank(attribute.getValue())) {
                            try {
                                builder.setFieldValue(attribute.getId(), Double.valueOf(sprintIds.get(sprintNames.indexOf(attribute.getValue()))));
                            } catch (NumberFormatException e) {
                                builder.setFieldValue(attribute.getId(), null);
                            }
                        } else {
                            builder.setFieldValue(attribute.getId(), null);
                        }
                    }
                    break;

                default:
                    LOG.warn(MSG_UNSUPPORTED_ARRAY_SUB_TYPE_ENCOUNTERED, schemaType, schemaCustomType);
                    break;
                }
                break;
                
            case SCHEMA_TYPE_OPTIONWITHCHILD:
                LOG.warn(UNSUPPORTED_OPTION_WITH_CHILD_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                break;

            case SCHEMA_TYPE_DATE:
                switch (schemaCustomType) {
                // The value must be in dd.MM.yyyy form and goes out as yyyy-MM-dd. A blank value
                // is not sent, so the field is left as it is.
                case SCHEMA_CUSTOM_TYPE_DATEPICKER:
                    if (StringUtils.isNotBlank(attribute.getValue())) {
                        builder.setFieldValue(attribute.getId(), toJiraDateFormat(attribute.getValue()));
                    }
                    break;
                    
                default:
                    LOG.warn(UNSUPPORTED_DATE_SUB_TYPE_ENCOUNTERED_SKIPPING, schemaType, schemaCustomType);
                    break;
                }
                break;
                
            case SCHEMA_TYPE_DATETIME:
                switch (schemaCustomType) {
                // Date-time values are converted to Jira's format. A blank value is not sent, and
                // first-response dates are never sent.
                case SCHEMA_TYPE_DATETIME:
                case SCHEMA_CUSTOM_TYPE_DATETIMEPICKER:
                    if (StringUtils.isNotBlank(attribute.getValue())) {
                        builder.setFieldValue(attribute.getId(), toJiraDateTimeFormat(attribute.getValue()));
                    }
                    break;
                    
                case SCHEMA_CUSTOM_TYPE_FIRSTRESPONSEDATE:
                    break;
                    
                default:
                    LOG.warn(UNSUPPORTED_DATE_TIME_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                    break;
                }
                break;

            case SCHEMA_TYPE_STRING:
                // String fields send the value as it is, so a null or empty value is sent as well.
                builder.setFieldValue(attribute.getId(), attribute.getValue());
                break;

            case SCHEMA_TYPE_NUMBER:
                // Blank numbers are not sent. Text that Double.valueOf rejects, such as "3,5",
                // sends null.
                if (StringUtils.isNotBlank(attribute.getValue())) {
                    try {
                        builder.setFieldValue(attribute.getId(), Double.valueOf(attribute.getValue()));
                    } catch (NumberFormatException e) {
                        builder.setFieldValue(attribute.getId(), null);
                    }
                }
                break;
                
            case SCHEMA_TYPE_VERSION:
                switch (schemaCustomType) {
                default:
                    // The value is matched against the allowed option values or version names. Without a
                    // match the field is not set, and the break only ends the loop over options.
                    if (cimFieldInfo.getAllowedValues() != null) {
                        for (Object option : cimFieldInfo.getAllowedValues()) {
                            if (option instanceof CustomFieldOption) {
                                CustomFieldOption customFieldOption = (CustomFieldOption) option;
                                if (customFieldOption.getValue().equals(attribute.getValue())) {
                                    builder.setFieldValue(attribute.getId(), customFieldOption);
                                    break;
                                }
                            } else if (option instanceof NamedEntity && ((NamedEntity) option).getName().equals(attribute.getValue())) {
                                builder.setFieldValue(attribute.getId(), option);
                                break;
                            }
                        }
                    }
                    break;
                }
                break;
                
            case SCHEMA_TYPE_OPTION:
            case SCHEMA_TYPE_PROJECT:
            case SCHEMA_TYPE_GROUP:
                // A group picker sends an object {"name": value}. For the other types of this
                // group, only CustomFieldOption entries are compared, by value; NamedEntity
                // entries are not considered here.
                switch (schemaCustomType) {
                case SCHEMA_CUSTOM_TYPE_GROUPPICKER:
                    if (StringUtils.isNotBlank(attribute.getValue())) {
                        builder.setFieldValue(attribute.getId(), ComplexIssueInputFieldValue.with("name", attribute.getValue()));
                    }
                    break;
                    
                default:
                    if (cimFieldInfo.getAllowedValues() != null) {
                        for (Object option : cimFieldInfo.getAllowedValues()) {
                            if (option instanceof CustomFieldOption) {
                                CustomFieldOption customFieldOption = (CustomFieldOption) option;
                                if (customFieldOption.getValue().equals(attribute.getValue())) {
                                    builder.setFieldValue(attribute.getId(), customFieldOption);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                break;
                
            case SCHEMA_TYPE_USER:
                switch (schemaCustomType) {
                // The user picker sends an object {"key": value}, using the same user key that
                // getMatchingJiraObjects returns.
                case SCHEMA_CUSTOM_TYPE_USERPICKER:
                    if (StringUtils.isNotBlank(attribute.getValue())) {
                        builder.setFieldValue(attribute.getId(), ComplexIssueInputFieldValue.with("key", attribute.getValue()));
                    }
                    break;
                    
                default:
                    if (cimFieldInfo.getAllowedValues() != null) {
                        for (Object option : cimFieldInfo.getAllowedValues()) {
                            if (option instanceof CustomFieldOption) {
                                CustomFieldOption customFieldOption = (CustomFieldOption) option;
                                if (customFieldOption.getValue().equals(attribute.getValue())) {
                                    builder.setFieldValue(attribute.getId(), customFieldOption);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                break;
                
            case SCHEMA_TYPE_CUSTOMERREQUESTTYPE:
                LOG.warn(UNSUPPORTED_CRT_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                break;
                
            case SCHEMA_TYPE_SERVICELEVELAGREEMENT:
                LOG.warn(UNSUPPORTED_SLA_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                break;
                
            // An epic link is matched against option values or against the "value" key of JSON
            // entries. At the first allowed entry of any other kind, the raw text is sent and the
            // loop ends. With no allowed values nothing is sent.
            case SCHEMA_TYPE_ANY:
                switch (schemaCustomType) {
                case SCHEMA_CUSTOM_TYPE_EPICLINK:
                    if (cimFieldInfo.getAllowedValues() != null) {
                        for (Object option : cimFieldInfo.getAllowedValues()) {
                            if (option instanceof CustomFieldOption) {
                                CustomFieldOption customFieldOption = (CustomFieldOption) option;
                                
                                if (customFieldOption.getValue().equals(attribute.getValue())) {
                                    builder.setFieldValue(attribute.getId(), customFieldOption);
                                    break;
                                }
                            } else if (option instanceof JSONObject) {
                                JSONObject jSonOption = (JSONObject) option;
                                try {
                                    if (jSonOption.get("value").equals(attribute.getValue())) {
                                        builder.setFieldValue(attribute.getId(), jSonOption);
                                        break;
                                    }
                                } catch (CannotTransformValueException e) {
                                    LOG.warn("Transformer cannot transform given value", e);
                                } catch (JSONException e) {
                                    LOG.warn("Key not found", e);
                                }
                            } else {
                                builder.setFieldValue(attribute.getId(), attribute.getValue());
                                break;
                            }
                        }
                    }
                    break;
                    
                default:
                    LOG.warn(UNSUPPORTED_ANY_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                    break;
                }
                break;
                
            default:
                LOG.warn(UNSUPPORTED_CUSTOM_TYPE, schemaType, schemaCustomType);
                break;
            }
        }
    }

    /**
     * For each selected value, takes the first allowed option whose value (CustomFieldOption) or
     * name (NamedEntity) equals it. Values without a match are dropped, and the order follows the
     * selected values: ["A", "C"] against allowed A and B gives [A].
     */
    private static List<Object> getSelectedOptions(IssueCustomAttribute attribute, CimFieldInfo cimFieldInfo) {
        List<Object> options = new ArrayList<>();
        if (attribute.getValues() != null) {
            for (String value : attribute.getValues()) {            
                if (cimFieldInfo.getAllowedValues() != null) {
                    for (Object option : cimFieldInfo.getAllowedValues()) {
                        if (option instanceof CustomFieldOption) {
                            CustomFieldOption customFieldOption = (CustomFieldOption) option;
                            if (customFieldOption.getValue().equals(value)) {
                                options.add(customFieldOption);
                                break;
                            } 
                        } else if (option instanceof NamedEntity) {
                            NamedEntity namedEntity = (NamedEntity) option;
                            if (namedEntity.getName().equals(value)) {
                                options.add(namedEntity);
                                break;
                            }
                        } else {
                            LOG.warn("Unsupported option in cimFieldInfo.getAllowedValues() encountered: {}", option);
                        }                       
                    }
                }
            }
        }
        
        return options;
    }

    /**
     * Fetches the priority list from the server on each call. It returns null when no priority has
     * exactly the given name.
     */
    private BasicPriority mapPriority(String priorityName) {
        for (Priority priority : restClient.getMetadataClient().getPriorities().claim()) {
            if (priority.getName().equals(priorityName)) {
                return priority;
            }
        }
        return null;
    }

    /**
     * Collects every project component whose name equals one of the given names. Unknown names are
     * dropped without notice.
     */
    private Iterable<BasicComponent> mapComponents(List<String> componentNames) {
        List<BasicComponent> result = new ArrayList<>();
        for (String componentName : componentNames) {
            for (BasicComponent component : project.getComponents()) {
                if (component.getName().equals(componentName)) {
                    result.add(component);
                }
            }
        }
        return result;
    }

    /**
     * Unlike the other mappers, an unknown type name is an error here and throws a runtime
     * exception.
     */
    private IssueType mapType(String typeName) {
        for (IssueType type : project.getIssueTypes()) {
            if (type.getName().equals(typeName)) {
                return type;
            }
        }
        throw new KlarosImpossibleRuntimeException("No mapping available for issue type: " + typeName);
    }

    /**
     * Matches names against the versions of the project cached at login. Unknown names are
     * dropped.
     */
    private List<Version> mapVersions(List<String> versions) {
        List<Version> result = new ArrayList<>();
        for (String versionName : versions) {
            for (Version version : project.getVersions()) {
                if (version.getName().equals(versionName)) {
                    result.add(version);
                }
            }
        }
        return result;
    }

    @Override
    public IssueModel createNewIssue(String type) throws KlarosServiceException {
        refreshSprints(getAllJiraBoards());
        return new JiraRestIssueModel(projectKey, type, new HashMap(), getCustomFields(type));
    }

    @Override
    public String updateIssue(IssueModel issue) throws KlarosServiceException {
        try {
            issueRestClient.updateIssue(issue.getId(), toIssueInput((JiraRestIssueModel) issue)).claim();
            return issue.getId();
        } catch (RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Requires login, because it reads the edit metadata of the issue. Only custom fields that the
     * metadata lists and that isPropertyLinkable accepts become attributes, so fields that are not
     * editable on this issue are left out.
     */
    protected Map<String, IssueCustomAttribute> loadFieldAttributes(Issue issue) {
        if (issueRestClient == null) {
            throw new KlarosImpossibleRuntimeException("issueRestClient is null! Login before synchronizing");
        }
        Map<String, CimFieldInfo> fields = issueRestClient.getEditIssueMetadata(issue.getKey()).claim();
        Map<String, IssueCustomAttribute> result = new HashMap<>();
        for (IssueField field : issue.getFields()) {
            if (field.getId().startsWith(CUSTOMFIELD_START) && fields.containsKey(field.getId())) {
                CimFieldInfo cimFieldInfo = fields.get(field.getId());
                final FieldSchema schema = cimFieldInfo.getSchema();
                if (schema.isCustom() && isPropertyLinkable(schema.getCustom().substring(schema.getCustom().lastIndexOf(':') + 1))) {
                    final String value = parseCustomFieldValue(field, cimFieldInfo);
                    final List<String> values = parseCustomFieldValues(field, cimFieldInfo);
                    IssueCustomField customField = parseCustomField(cimFieldInfo);
                    // The last argument is the inverse of isRequired, so true marks the attribute
                    // as optional.
                    IssueCustomAttribute attribute = new MylynIssueCustomAttribute(field.getId(), field.getName(), value, values,
                            customField.getFieldType(), !cimFieldInfo.isRequired());
                    result.put(field.getId(), attribute);
                }
            }
        }
        return result;
    }

    /**
     * Turns a field value into one display string. A null value is replaced by "", so every
     * toString call below has an object to work on, and unknown types fall back to toString.
     */
    protected String parseCustomFieldValue(IssueField field, CimFieldInfo cimFieldInfo) {
        final FieldSchema schema = cimFieldInfo.getSchema();
        final String schemaType = schema.getType();
        final String schemaCustomType = schema.getCustom().substring(schema.getCustom().lastIndexOf(':') + 1);
        Object value = field.getValue()==null? "" : field.getValue();
        LOG.info("Parsing custom field type {}: {} -> {}\n{}", schemaType, schemaCustomType, value.getClass().getName(), value);        // TODO: determine schema array; complexType; primary item
        // TODO: find JiraTypeSystem/custom ontology definition
        // TODO: for JiraTypeSystem else fallback to string representation
        String result;
        switch (schemaType) {
        case SCHEMA_TYPE_STRING:
            switch (schemaCustomType) {
            case SCHEMA_CUSTOM_TYPE_STRING:
            case SCHEMA_CUSTOM_TYPE_TEXTFIELD:
            case SCHEMA_CUSTOM_TYPE_EPICNAME:
            case SCHEMA_CUSTOM_TYPE_EPICCOLOR:
            case SCHEMA_CUSTOM_TYPE_URL:
            case SCHEMA_CUSTOM_TYPE_TEXTAREA:
                // For plain text types the JSON value's text form is the display value as it
                // stands.
                result = value.toString();
                break;
                
            default:
                LOG.warn(UNSUPPORTED_STRING_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                result = value.toString();
                break;
            }
            break;

        case SCHEMA_TYPE_NUMBER:
            result = value.toString();
            break;

        case SCHEMA_TYPE_ARRAY:
            switch (schemaCustomType) {
            case SCHEMA_CUSTOM_TYPE_LABELS:
                // Labels are joined with single spaces, the form that buildCustomFieldIssueInput
                // splits again.
                result = labelsFromJSONArray(value);
                break;

            case SCHEMA_CUSTOM_TYPE_SPRINT:
                // The sprint id in the field is turned into a sprint name through the parallel
                // lists.
                result = sprintsFromJSONArray(value);
                break;

            default:
                // Other array types have no single display value here; parseCustomFieldValues
                // supplies their entries as a list.
                result = "";
            }
            break;

        case SCHEMA_TYPE_OPTION:
            switch (schemaCustomType) {
            case SCHEMA_CUSTOM_TYPE_EPICSTATUS:
                // Options use their "value" key and otherwise their "name" key.
                result = valueFromJSONObject(value);
                break;
            
            case SCHEMA_CUSTOM_TYPE_RADIOBUTTONS:
            case SCHEMA_CUSTOM_TYPE_SELECT:
                result = valueFromJSONObject(value);
                break;
                
            default:
                LOG.warn(UNSUPPORTED_OPTION_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                result = value.toString();
                break;
            }
            break;

        case SCHEMA_TYPE_VERSION:
            switch (schemaCustomType) {
            case SCHEMA_CUSTOM_TYPE_VERSIONPICKER:
                result = valueFromJSONObject(value);
                break;
                
            case SCHEMA_TYPE_VERSION:
                result = valueFromJSONObject(value);
                break;
                
            default:
                LOG.warn(UNSUPPORTED_VERSION_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                result = value.toString();
                break;
            }
            break;

        case SCHEMA_TYPE_USER:
            result = valueFromJSONObject(value);
            break;

        case SCHEMA_TYPE_DATE:
            switch (schemaCustomType) {
            case SCHEMA_CUSTOM_TYPE_DATEPICKER:
                // An empty value stays "" because the date helpers return "" for blank input.
                result = fromJiraDateFormat(value.toString());
                break;
                
            default:
                LOG.warn(UNSUPPORTED_DATE_SUB_TYPE_ENCOUNTERED_SKIPPING, schemaType, schemaCustomType);
                result = fromJiraDateFormat(value.toString());
                break;
            }
            break;
            
        case SCHEMA_TYPE_DATETIME:
            switch (schemaCustomType) {
            case SCHEMA_TYPE_DATETIME:
            case SCHEMA_CUSTOM_TYPE_DATETIMEPICKER:
                result = fromJiraDateTimeFormat(value.toString());
                break;
            
            case SCHEMA_CUSTOM_TYPE_FIRSTRESPONSEDATE:
                // DateFormat.parse(String) may stop before the end of the text, so a date-only
                // pattern takes the leading date of a date-time value and ignores the rest.
                result = fromJiraDateFormat(value.toString());
                break;
                
            default:
                LOG.warn(UNSUPPORTED_DATE_TIME_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                result = fromJiraDateFormat(value.toString());
                break;
            }
            break;

        case SCHEMA_TYPE_GROUP:
            switch (schemaCustomType) {
            case SCHEMA_CUSTOM_TYPE_GROUPPICKER:
                result = valueFromJSONObject(value);
                break;
                
            default:
                LOG.warn(UNSUPPORTED_GROUP_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                result = value.toString();
                break;
            }
            break;
        case SCHEMA_TYPE_PROJECT:
            switch (schemaCustomType) {
            case SCHEMA_TYPE_PROJECT:
                result = valueFromJSONObject(value);
                break;
                
            default:
                LOG.warn(UNSUPPORTED_PROJECT_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                result = value.toString();
                break;
            }
            break;
            
        case SCHEMA_TYPE_ANY:
            switch (schemaCustomType) {
            case SCHEMA_CUSTOM_TYPE_EPICLINK:
                result = value.toString();                
                break;
            
            default:
                LOG.warn(UNSUPPORTED_ANY_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                result = value.toString();
                break;
            }
            break;
        
        case SCHEMA_TYPE_CUSTOMERREQUESTTYPE:
            LOG.warn(UNSUPPORTED_CRT_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
            result = value.toString();      
            break;
            
        case SCHEMA_TYPE_SERVICELEVELAGREEMENT:
            LOG.warn(UNSUPPORTED_SLA_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
            result = value.toString();
            break;
            
        case SCHEMA_TYPE_OPTIONWITHCHILD:
            LOG.warn(UNSUPPORTED_OPTION_WITH_CHILD_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
            result = value.toString();
            break;
        
        default:
            LOG.warn(MSG_UNSUPPORTED_CUSTOM_TYPE_ENCOUNTERED, schemaType, field.getId(), schemaCustomType);
            result = value.toString();
            
        }
        return result;
    }

    /**
     * Returns the values of a multi-value field as list. Fields holding a single value yield an empty list.
     * Result never null, might be an empty list.
     *
     * @param field the field to read the values from
     * @param cimFieldInfo the schema information (e.g.: string|array)
     * @return The values as list, or the empty list
     */
    protected static List<String> parseCustomFieldValues(IssueField field, CimFieldInfo cimFieldInfo) {
        List<String> results = new ArrayList<>();
        final FieldSchema schema = cimFieldInfo.getSchema();
        final String schemaType = schema.getType();
        final String schemaCustomType = schema.getCustom().substring(schema.getCustom().lastIndexOf(':') + 1);

        LOG.info("Parsing custom field type {}: {} -> {}\n{}", schemaType, schemaCustomType, field.getValue() == null ? null : field.getValue().getClass().getName(), field.getValue());        // TODO: determine schema array; complexType; primary item
        // TODO: find JiraTypeSystem/custom ontology definition
        // TODO: for JiraTypeSystem else fallback to string representation
        switch (schemaType) {
        case SCHEMA_TYPE_USER:
            break;
        case SCHEMA_TYPE_DATE:
            break;
        case SCHEMA_TYPE_STRING:
            break;
        case SCHEMA_TYPE_NUMBER:
            break;
        case SCHEMA_TYPE_OPTION:
            break;
        case SCHEMA_TYPE_VERSION:
            break;
        case SCHEMA_TYPE_DATETIME:
            break;
        case SCHEMA_TYPE_GROUP:
            break;
        case SCHEMA_TYPE_PROJECT:
            break;
        case SCHEMA_TYPE_ANY:
            break;
            
        case SCHEMA_TYPE_OPTIONWITHCHILD:
            LOG.warn(UNSUPPORTED_OPTION_WITH_CHILD_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
            // A value that is not a JSONArray, including null, adds nothing.
            results.addAll(valuesFromJSONArray(field.getValue()));
            break;       
            
        case SCHEMA_TYPE_ARRAY:
            switch (schemaCustomType) {
            case SCHEMA_CUSTOM_TYPE_LABELS:
                break;

            case SCHEMA_CUSTOM_TYPE_SPRINT:
                break;
                
            case SCHEMA_CUSTOM_TYPE_MULTICHECKBOXES:                
            case SCHEMA_CUSTOM_TYPE_MULTISELECT:
            case SCHEMA_CUSTOM_TYPE_MULTIVERSION:
                results.addAll(valuesFromJSONArray(field.getValue()));
                break;
                
            default:
                LOG.warn(UNSUPPORTED_ARRAY_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
            }
            break;
            
        default:
            LOG.warn(MSG_UNSUPPORTED_CUSTOM_TYPE_ENCOUNTERED, schemaType, field.getId(), schemaCustomType);
            
        }
        return results;
    }

    /**
     * Returns the value for an IssueField object.
     * @param value the value of the field.
     * @return the value of the object
     */
    private static String valueFromJSONObject(Object value) {
        String result = "";
        try {
            if (value instanceof JSONObject) {
                if (((JSONObject) value).has("value")) {
                    result = ((JSONObject) value).getString("value");
                } else {
                    result = ((JSONObject) value).getString("name");
                }
            } else {
                result = value.toString();
            }
        } catch (JSONException e) {
            LOG.error(INVALID_JSON_OBJECT, e);
        }
        return result;
    }

    /**
     * Returns a Array representations of the array field in seperate objects.
     *
     * @param values
     * @return The array as list. Will not be null.
     */
    protected static List<String> valuesFromJSONArray(Object values) {
        // Nested arrays are flattened into their List text, so [["a","b"]] gives "[a, b]". Objects
        // are read through valueFromJSONObject, and any other entry becomes its string form.
        // Arrays and objects are checked before the string form.
        List<String> results = new ArrayList<>();
        if (values instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) values).length(); i++) {
                final JSONArray optJSONArray = ((JSONArray) values).optJSONArray(i);
                final JSONObject optJsonObject = ((JSONArray) values).optJSONObject(i);
                final String string = ((JSONArray) values).optString(i);

                if (optJSONArray != null) {
                    results.add(valuesFromJSONArray(optJSONArray).toString());
                } else if (optJsonObject != null) {
                    results.add(valueFromJSONObject(optJsonObject));
                } else if (string != null) {
                    results.add(string);
                }
            }
        }
        return results;
    }

    /**
     * Returns a JSONArray representations of the labels in a joined string.
     *
     * @param values
     * @return The labels separated by blanks. Will not be null.
     */
    protected static String labelsFromJSONArray(Object values) {
        // ["x","y"] gives "x y". A non-array value gives "", and a failed read returns what was
        // joined up to that point.
        StringBuilder result = new StringBuilder();
        try {
            if (values instanceof JSONArray) {
                final JSONArray jsonArray = (JSONArray) values;
                for (int i = 0; i < jsonArray.length(); i++) {
                    result.append(jsonArray.getString(i)).append(' ');
                }
            }
        } catch (JSONException e) {
            LOG.error(INVALID_JSON_OBJECT, e);
        }
        return result.toString().trim();
    }
    
    /**
     * Returns the name of the sprint whose id is contained in the given JSONArray.
     *
     * @param values
     * @return The sprint name, or the empty string if no JSONArray is given.
     */
    private String sprintsFromJSONArray(Object values) {
        // The result is the name at the index of the parsed id in sprintIds, so refreshSprints
        // must have run. An empty array leaves the id "", which is found at index 0 and gives the
        // "" placeholder name.
        StringBuilder sprintId = new StringBuilder();
        if (values instanceof JSONArray) {
        try {
            final JSONArray jsonArray = (JSONArray) values;
            String idPrefix = "id=";
            for (int i = 0; i < jsonArray.length(); i++) {
                final String sprint = jsonArray.getString(i);
                    int idIndex = sprint.indexOf(idPrefix);
                    // Each entry is a string that contains "id=<number>,". The text between "id="
                    // and the next comma is taken. For example, an entry holding
                    // "...[id=42,rapidViewId=3,...]" yields "42". An issue that was in several
                    // sprints keeps the id of the last entry, its latest sprint.
                    sprintId.setLength(0);
                    sprintId.append(sprint.substring(idIndex + idPrefix.length(), sprint.indexOf(',', idIndex)));
            }
        } catch (JSONException e) {
            LOG.error(INVALID_JSON_OBJECT, e);
        }
        return sprintNames.get(sprintIds.indexOf(sprintId.toString().trim()));
        }
        return "";
    }

    /**
     * The zone offset in the Jira text is honoured during parsing, and the output is written in
     * the JVM's default time zone. Blank or unparseable input gives "", and the parse error is
     * logged.
     */
    private static String fromJiraDateTimeFormat(String value) {
        String result = "";
        try {
            if (StringUtils.isNotBlank(value)) {
                final SimpleDateFormat dateFormatJiraExtended = new SimpleDateFormat(DATE_TIME_FORMAT_JIRA);
                final Date date = dateFormatJiraExtended.parse(value);
                result = new SimpleDateFormat(DATE_TIME_FORMAT_KLAROS).format(date);
            }
        } catch (ParseException e) {
            LOG.error(INVALID_DATE_RECEIVED, e);
        }
        return result;
    }
    
    /**
     * Parses the time as local to the JVM's default time zone and appends that zone's numeric
     * offset in Jira's format. Blank or unparseable input gives "".
     */
    private static String toJiraDateTimeFormat(String value) {
        String result = "";
        try {
            if (StringUtils.isNotBlank(value)) {
                final SimpleDateFormat dateFormatKlarosExtended = new SimpleDateFormat(DATE_TIME_FORMAT_KLAROS);
                final Date date = dateFormatKlarosExtended.parse(value);
                result = new SimpleDateFormat(DATE_TIME_FORMAT_JIRA).format(date);
            }
        } catch (ParseException e) {
            LOG.error(INVALID_DATE_RECEIVED, e);
        }
        return result;
    }
    

    /**
     * Converts yyyy-MM-dd into dd.MM.yyyy. Blank or unparseable input gives "", and the parse
     * error is logged.
     */
    private static String fromJiraDateFormat(String value) {
        String result = "";
        try {
            if (StringUtils.isNotBlank(value)) {
                final SimpleDateFormat dateFormatJiraExtended = new SimpleDateFormat(DATE_FORMAT_JIRA);
                final Date date = dateFormatJiraExtended.parse(value);
                result = new SimpleDateFormat(DATE_FORMAT_KLAROS).format(date);
            }
        } catch (ParseException e) {
            LOG.error(INVALID_DATE_RECEIVED, e);
        }
        return result;
    }
    
    /**
     * Converts dd.MM.yyyy into yyyy-MM-dd. Blank or unparseable input gives "", and the parse
     * error is logged.
     */
    private static String toJiraDateFormat(String value) {
        String result = "";
        try {
            if (StringUtils.isNotBlank(value)) {
                final SimpleDateFormat dateFormatKlarosExtended = new SimpleDateFormat(DATE_FORMAT_KLAROS);
                final Date date = dateFormatKlarosExtended.parse(value);
                result = new SimpleDateFormat(DATE_FORMAT_JIRA).format(date);
            }
        } catch (ParseException e) {
            LOG.error(INVALID_DATE_RECEIVED, e);
        }
        return result;
    }

    @Override
    public List<String> getAllProjects() throws KlarosServiceException {
        try {
            List<String> result = new ArrayList<>();
            for (final BasicProject basicProject : restClient.getProjectClient().getAllProjects().claim()) {
                result.add(basicProject.getName());
            }
            return result;
        } catch (RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    @Override
    public List<String> getAllProjectKeys() throws KlarosServiceException {
        try {
            List<String> result = new ArrayList<>();
            for (final BasicProject basicProject : restClient.getProjectClient().getAllProjects().claim()) {
                result.add(basicProject.getKey());
            }
            return result;
        } catch (RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    /**
     * Reads the project cached at login, so no request is made.
     */
    public List<String> getComponents() throws KlarosServiceException {
        try {
            List<String> result = new ArrayList<>();
            for (BasicComponent component : getProject().getComponents()) {
                result.add(component.getName());
            }
            return result;
        } catch (RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    @Override
    public List<String> getPriorities() throws KlarosServiceException {
        try {
            List<String> result = new ArrayList<>();
            for (Priority priority : restClient.getMetadataClient().getPriorities().claim()) {
                result.add(priority.getName());
            }
            return result;
        } catch (RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    @Override
    public List<String> getStatuses() throws KlarosServiceException {
        try {
            List<String> result = new ArrayList<>();
            for (Status status : restClient.getMetadataClient().getStatuses().claim()) {
                result.add(status.getName());
            }
            return result;
        } catch (RuntimeException e) {
            throw new KlarosServiceException(e);
        }
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public boolean hasProject(String key) {
        boolean result = false;
        try {
            if (restClient != null) {
                Project p = restClient.getProjectClient().getProject(key).claim();
                if (p != null) {
                    project.getComponents();
                    result = true;
                }
            }
        } catch (RuntimeException e) {
            LOG.debug("Error claiming project {}", key, e);
        }
        return result;
    }

    @Override
    public Map<String, IssueCustomField> getCustomFields(final String type) throws KlarosServiceException {
        autoCompleteCustomfields.clear();
        List<CimFieldInfo> fieldInfos = getFieldInfos(Optional.fromNullable(type), true);
        Map<String, IssueCustomField> result = Maps.newHashMapWithExpectedSize(fieldInfos.size());
        for (CimFieldInfo cimFieldInfo : fieldInfos) {
            result.put(cimFieldInfo.getId(), parseCustomField(cimFieldInfo));
        }
        return result;
    }

    /**
     * An unknown type name gives an empty list, as does a missing login. Custom fields are kept
     * only when isPropertyLinkable accepts them; system fields are kept only when customOnly is
     * false. Entries already in the result, found through CimFieldInfo equality, are not added
     * twice.
     */
    protected List<CimFieldInfo> getFieldInfos(final Optional<String> type, final boolean customOnly) {
        List<CimFieldInfo> result = new ArrayList<>();
        final GetCreateIssueMetadataOptionsBuilder builder;
        if (type.isPresent()) {
            Long typeId = resolveIssueTypeIdFromName(type.get());
            if (typeId == null) {
                return result;
            }
            builder = new GetCreateIssueMetadataOptionsBuilder().
                    withProjectKeys(projectKey).
                    withIssueTypeIds(typeId).
                    withExpandedIssueTypesFields();
        } else {
            builder = new GetCreateIssueMetadataOptionsBuilder().
                    withProjectKeys(projectKey).
                    withExpandedIssueTypesFields();
        }
        final GetCreateIssueMetadataOptions metaDataOptions = builder.build();
        if (restClient != null) {
            final Iterable<CimProject> cimProjects = restClient.getIssueClient().getCreateIssueMetadata(metaDataOptions).claim();
            for (CimProject cimProject : cimProjects) {
                for (CimIssueType issueType : cimProject.getIssueTypes()) {
                    for (CimFieldInfo cimFieldInfo : issueType.getFields().values()) {
                        if (!result.contains(cimFieldInfo)) {
                            if (cimFieldInfo.getSchema().isCustom()) {
                                if (isPropertyLinkable(cimFieldInfo.getSchema().getCustom().substring(cimFieldInfo.getSchema().getCustom().lastIndexOf(':') + 1))) {
                                    result.add(cimFieldInfo);
                                }                                
                            } else if (!customOnly) {
                                result.add(cimFieldInfo);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Looks the name up in the cached project and returns null when no issue type matches.
     */
    private Long resolveIssueTypeIdFromName(String name) {
        for (IssueType type : getProject().getIssueTypes()) {
            if (name.equals(type.getName())) {
                return type.getId();
            }
        }
        return null;
    }

    /**
     * Chooses the UI field type from schema type and custom type, and builds the option list from
     * the allowed values. User and group pickers are also registered for auto-completion. Unknown
     * combinations become large text with a warning.
     */
    protected IssueCustomField parseCustomField(CimFieldInfo cimFieldInfo) {
        final FieldSchema schema = cimFieldInfo.getSchema();
        final String schemaType = schema.getType();
        final String schemaCustomType = schema.getCustom().substring(schema.getCustom().lastIndexOf(':') + 1);
        
        MylynIssueCustomFieldType fieldType = null;
        LOG.debug("Parsing custom field type {}: {} -> {}", schemaType, schemaCustomType, schema.getItems());
        // TODO: determine schema array; complexType; primary item
        // TODO: find JiraTypeSystem/custom ontology definition
        // TODO: for JiraTypeSystem else fallback to string representation
        switch (schemaType) {
        case SCHEMA_TYPE_STRING:
            switch (schemaCustomType) {
            case SCHEMA_CUSTOM_TYPE_STRING:
            case SCHEMA_CUSTOM_TYPE_TEXTFIELD:
            case SCHEMA_CUSTOM_TYPE_EPICNAME:
            case SCHEMA_CUSTOM_TYPE_EPICCOLOR:
            case SCHEMA_CUSTOM_TYPE_URL:
                fieldType = MylynIssueCustomFieldType.FREE_TEXT;
                break;

            case SCHEMA_CUSTOM_TYPE_TEXTAREA:
                fieldType = MylynIssueCustomFieldType.LARGE_TEXT;
                break;
            
            // These three fall through into the default branch on purpose and are shown as large
            // text with a warning.
            case SCHEMA_CUSTOM_TYPE_HIDDENJOBSWITCH:
            case SCHEMA_CUSTOM_TYPE_JOBCHECKBOX:
            case SCHEMA_CUSTOM_TYPE_READONLYFIELD:
                
            default:
                LOG.warn(UNSUPPORTED_STRING_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                fieldType = MylynIssueCustomFieldType.LARGE_TEXT;
                break;
            }
            break;

        case SCHEMA_TYPE_NUMBER:
            switch (schemaCustomType) {
            case SCHEMA_CUSTOM_TYPE_FLOAT:
                fieldType = MylynIssueCustomFieldType.FREE_TEXT;
                break;
                
            default:
                LOG.warn(UNSUPPORTED_NUMBER_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                fieldType = MylynIssueCustomFieldType.LARGE_TEXT;
                break;
            }
            break;

        case SCHEMA_TYPE_ARRAY:
            switch (schemaCustomType) {
            case SCHEMA_CUSTOM_TYPE_MULTICHECKBOXES:
                fieldType = MylynIssueCustomFieldType.CHECKBOXES;
                break;
                
            case SCHEMA_CUSTOM_TYPE_MULTISELECT:
            case SCHEMA_CUSTOM_TYPE_MULTIVERSION:
                fieldType = MylynIssueCustomFieldType.MULTIPLE_SELECTION;
                break;
                
            case SCHEMA_CUSTOM_TYPE_LABELS:
                fieldType = MylynIssueCustomFieldType.FREE_TEXT;
                break;
                
            case SCHEMA_CUSTOM_TYPE_SPRINT:
                fieldType = MylynIssueCustomFieldType.DROP_DOWN;
                break;
                
            default:
                LOG.warn(MSG_UNSUPPORTED_ARRAY_SUB_TYPE_ENCOUNTERED, schemaType, schemaCustomType);
                fieldType = MylynIssueCustomFieldType.LARGE_TEXT;
                break;
            }
            break;

        case SCHEMA_TYPE_OPTION:
            switch (schemaCustomType) {
            case SCHEMA_CUSTOM_TYPE_RADIOBUTTONS:
                fieldType = MylynIssueCustomFieldType.RADIO;
                break;
                
            case SCHEMA_CUSTOM_TYPE_SELECT:
            case SCHEMA_CUSTOM_TYPE_EPICSTATUS:
                fieldType = MylynIssueCustomFieldType.DROP_DOWN;
                break;
                
            default :
                LOG.warn(UNSUPPORTED_OPTION_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                fieldType = MylynIssueCustomFieldType.LARGE_TEXT;
                break;
            }
            break;

        case SCHEMA_TYPE_VERSION:
            switch (schemaCustomType) {
            case SCHEMA_CUSTOM_TYPE_VERSIONPICKER:
            case SCHEMA_TYPE_VERSION:
                fieldType = MylynIssueCustomFieldType.DROP_DOWN;
                break;
                
            default:
                LOG.warn(UNSUPPORTED_VERSION_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                fieldType = MylynIssueCustomFieldType.LARGE_TEXT;
                break;
            }
            break;

        case SCHEMA_TYPE_USER:
            switch (schemaCustomType) {
            case SCHEMA_CUSTOM_TYPE_USERPICKER:
                fieldType = MylynIssueCustomFieldType.AUTO_COMPLETE;
                // The key is built the same way Jira names custom field ids, so custom id 10100
                // registers "customfield_10100", which matches attribute ids in isUserpicker.
                autoCompleteCustomfields.put(CUSTOMFIELD_START + schema.getCustomId(), schemaCustomType);
                break;
            
            default:
                LOG.warn(UNSUPPORTED_USER_SUB_TYPE_ENCOUNTERED_SKIPPING, schemaType, schemaCustomType);
                fieldType = MylynIssueCustomFieldType.LARGE_TEXT;
                break;
            }
            break;

        case SCHEMA_TYPE_GROUP:
            switch (schemaCustomType) {
            case SCHEMA_CUSTOM_TYPE_GROUPPICKER:
                fieldType = MylynIssueCustomFieldType.AUTO_COMPLETE;
                autoCompleteCustomfields.put(CUSTOMFIELD_START + schema.getCustomId(), schemaCustomType);
                break;
                
            default:
                LOG.warn(UNSUPPORTED_GROUP_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                fieldType = MylynIssueCustomFieldType.LARGE_TEXT;
                break;
            }
            break;
            
        case SCHEMA_TYPE_PROJECT:
            switch (schemaCustomType) {
            case SCHEMA_TYPE_PROJECT:
                fieldType = MylynIssueCustomFieldType.DROP_DOWN;
                break;
                
            default:
                LOG.warn(UNSUPPORTED_PROJECT_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                fieldType = MylynIssueCustomFieldType.LARGE_TEXT;
                break;
            }
            break;

        case SCHEMA_TYPE_OPTIONWITHCHILD:
            LOG.warn(UNSUPPORTED_OPTION_WITH_CHILD_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
            fieldType = MylynIssueCustomFieldType.LARGE_TEXT;
            break;
            
        case SCHEMA_TYPE_DATE:
            switch (schemaCustomType) {
            case SCHEMA_CUSTOM_TYPE_DATEPICKER:
                fieldType = MylynIssueCustomFieldType.DATE;
                break;
            
            default:
                LOG.warn(UNSUPPORTED_DATE_SUB_TYPE_ENCOUNTERED_SKIPPING, schemaType, schemaCustomType);
                fieldType = MylynIssueCustomFieldType.LARGE_TEXT;
                break;
            }
            break;

        case SCHEMA_TYPE_DATETIME:
            switch (schemaCustomType) {
            case SCHEMA_TYPE_DATETIME:
            case SCHEMA_CUSTOM_TYPE_DATETIMEPICKER:
                fieldType = MylynIssueCustomFieldType.DATE_TIME;
                break;
             
            case SCHEMA_CUSTOM_TYPE_FIRSTRESPONSEDATE:
                fieldType = MylynIssueCustomFieldType.UNKNOWN;
                // TODO: Show as Date type icon   
                break;
                   
            default:
                LOG.warn(UNSUPPORTED_DATE_TIME_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                fieldType = MylynIssueCustomFieldType.LARGE_TEXT;
                break;
            }
            break;
            
        case SCHEMA_TYPE_ANY:
            switch (schemaCustomType) {
            case SCHEMA_CUSTOM_TYPE_EPICLINK:
                fieldType = MylynIssueCustomFieldType.FREE_TEXT;    // TODO drop-down >advanced
                break;
                
            default:
                LOG.warn(UNSUPPORTED_ANY_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
                fieldType = MylynIssueCustomFieldType.LARGE_TEXT;
                break;
            }
            break;
        
        case SCHEMA_TYPE_SERVICELEVELAGREEMENT:
            LOG.warn(UNSUPPORTED_SLA_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
            fieldType = MylynIssueCustomFieldType.LARGE_TEXT;
            break;
            
        case SCHEMA_TYPE_CUSTOMERREQUESTTYPE:
            LOG.warn(UNSUPPORTED_CRT_SUB_TYPE_DETECTED, schemaType, schemaCustomType);
            fieldType = MylynIssueCustomFieldType.LARGE_TEXT;
            break;
            
        default:
            LOG.warn(MSG_UNSUPPORTED_CUSTOM_TYPE_ENCOUNTERED, schemaType, CUSTOMFIELD_START + schema.getCustomId(), schemaCustomType);
            fieldType = MylynIssueCustomFieldType.LARGE_TEXT;
            break;
        }
        List<String> options;
        if (cimFieldInfo.getAllowedValues() != null) {
            options = new ArrayList<>();
            for (Object option : cimFieldInfo.getAllowedValues()) {
                if (option instanceof NamedEntity) {
                    options.add(((NamedEntity) option).getName());
                } else if (option instanceof CustomFieldOption) {
                    options.add(((CustomFieldOption) option).getValue());
                } else if (option instanceof JSONObject) {
                    try {
                        options.add(((JSONObject) option).getString("value"));
                    } catch (JSONException e) {
                        LOG.warn("Key not found", e);
                    }
                } else {
                    // Allowed values of any other class are still offered, through their toString
                    // text.
                    LOG.warn("Unsupported allowed option class detected: {}", option.getClass().getName());
                    options.add(option.toString());
                }
            }
        } else {        
            if (SCHEMA_CUSTOM_TYPE_SPRINT.equals(schemaCustomType)) {
                // A copy, so a later refreshSprints does not change options already handed out. It
                // includes the "" placeholder for "no sprint".
                options = new ArrayList<>(sprintNames);
            } else {
                // null rather than an empty list marks a field that has no fixed choices.
                options = null;
            }
        }
        // The field name is passed both as name and as label, with "" as the default value.
        // optional is the inverse of required.
        return new MylynIssueCustomField(cimFieldInfo.getId(), cimFieldInfo.getName(), cimFieldInfo.getName(), fieldType, options, "", !cimFieldInfo.isRequired());
    }

    /**
     * Returns false for custom types that cannot be shown as one value, which also keeps them out
     * of getFieldInfos and loadFieldAttributes. Any other custom type returns true and is handled
     * by the fallbacks of the parsers.
     */
    protected boolean isPropertyLinkable(String propertyId) {
        boolean result;
        switch (propertyId) {
        case SCHEMA_CUSTOM_TYPE_MULTIGROUPPICKER:                // array -> Not supported property as single value
        case SCHEMA_CUSTOM_TYPE_MULTIUSERPICKER:                 // array -> Not supported property as single value
        case SCHEMA_CUSTOM_TYPE_REQUESTPARTICIPANTS:             // array -> Not supported property as single value
        case SCHEMA_CUSTOM_TYPE_CUSTOMERORGANIZATIONS:           // array -> Not supported property as single value
            LOG.info(UNSUPPORTED_ARRAY_SUB_TYPE_DETECTED, SCHEMA_TYPE_ARRAY, propertyId);
            result = false;
            break;

        case SCHEMA_CUSTOM_TYPE_CASCADINGSELECT:                 // option-with-child -> Not supported property as single value
            LOG.info(UNSUPPORTED_OPTION_WITH_CHILD_SUB_TYPE_DETECTED, SCHEMA_TYPE_OPTIONWITHCHILD, propertyId);
            result = false;
            break;

        case SCHEMA_CUSTOM_TYPE_REQUESTFEEDBACKDATE:             // date-time -> Not supported property as single value
            LOG.info(UNSUPPORTED_DATE_TIME_SUB_TYPE_DETECTED, SCHEMA_TYPE_DATETIME, propertyId);
            result = false;
            break;

        case SCHEMA_CUSTOM_TYPE_HIDDENJOBSWITCH:                 // string -> Not supported property as single value
        case SCHEMA_CUSTOM_TYPE_READONLYFIELD:                   // string -> Not supported property as single value
        case SCHEMA_CUSTOM_TYPE_JOBCHECKBOX:                     // string -> Not supported property as single value
            LOG.info(UNSUPPORTED_STRING_SUB_TYPE_DETECTED, SCHEMA_TYPE_STRING, propertyId);
            result = false;
            break;

        case SCHEMA_CUSTOM_TYPE_LEXORANK:                        // any -> Not supported property as single value
        case SCHEMA_CUSTOM_TYPE_GLOBALRANK:                      // any -> Not supported property as single value
        case SCHEMA_CUSTOM_TYPE_TIMEINSTATUS:                    // any -> Not supported property as single value
        case SCHEMA_CUSTOM_TYPE_REQUESTFEEDBACK:                 // any -> Not supported property as single value
        case SCHEMA_CUSTOM_TYPE_APPROVALS:                       // any -> Not supported property as single value
            LOG.info(UNSUPPORTED_ANY_SUB_TYPE_DETECTED, SCHEMA_TYPE_ANY, propertyId);
            result = false;
            break;

        case SCHEMA_CUSTOM_TYPE_RELEASEDVERSIONHISTORY:          // version -> Not supported property as single value
            LOG.info(UNSUPPORTED_VERSION_SUB_TYPE_DETECTED, SCHEMA_TYPE_VERSION, propertyId);
            result = false;
            break;

        case SCHEMA_CUSTOM_TYPE_VPORIGIN:                        // customerrequesttype -> Not supported property as single value
            LOG.info(UNSUPPORTED_CRT_SUB_TYPE_DETECTED, SCHEMA_TYPE_CUSTOMERREQUESTTYPE, propertyId);
            result = false;
            break;

        case SCHEMA_CUSTOM_TYPE_SLAFIELD:                        // servicelevelagreement -> Not supported property as single value
            LOG.info(UNSUPPORTED_SLA_SUB_TYPE_DETECTED, SCHEMA_TYPE_SERVICELEVELAGREEMENT, propertyId);
            result = false;
            break;

        default:
            result = true;
        }
        return result;
    }
    
    @Override
    public String getBrowseIssueUrl(String id) {
        // The service type builds the browse link from the base URL and the issue id.
        return getServiceType().getBrowseIssueUrl(url, id);       
    }

    @Override
    public String getRepositoryUrl() {
        return url;
    }

    @Override
    public IssueManagementServiceType getServiceType() {
        return IssueManagementServiceType.JIRA_REST;
    }
    
    /**
     * Unlike the other metadata getters, this returns an empty list when not logged in instead of
     * throwing.
     */
    public List<String> getResolutions() throws KlarosServiceException {
    	try {
    		List<String> result = new ArrayList<>();
    		if (restClient != null) {
    			for (final Resolution resolution : restClient.getMetadataClient().getResolutions().claim()) {
    				result.add(resolution.getName());
    			}
    		}
    		return result;
    	} catch (RuntimeException e) {
    		throw new KlarosServiceException(e);
    	}
    }
    
    /**
     * Returns issue type names sorted alphabetically. As a side effect it records the subtask
     * types that buildCustomFieldIssueInput uses to skip sprint values, so it should run before
     * issues are written.
     */
    public List<String> getTypes() throws KlarosServiceException {
    	try {
    		List<String> result = new ArrayList<>();
    		for (final IssueType type : getProject().getIssueTypes()) {
    			if (type.isSubtask()) {
    				subtaskTypes.add(type.getName());
    			}
    			result.add(type.getName());
    		}
    		Collections.sort(result);
    		return result;
    	} catch (RuntimeException e) {
    		throw new KlarosServiceException(e);
    	}
    }
    
    public List<String> getSubtaskTypes() {
    	return subtaskTypes;
    }
    
    public List<String> getVersions() throws KlarosServiceException {
    	try {
    		List<String> result = new ArrayList<>();
    		for (final Version version : getProject().getVersions()) {
    			result.add(version.getName());
    		}
    		return result;
    	} catch (final RuntimeException e) {
    		throw new KlarosServiceException(e);
    	}
    }
    
    protected Project getProject() {
    	return project;
    }

    @Override
    public boolean isProjectValid() {
        return hasProject(getProjectKey());
    }

    protected JiraRestClient getRestClient() {
        return restClient;
    }

    /**
     * Downloads each attachment fully into memory and keys it by the id parsed from its content
     * URI, paired with its file name. A failed download is logged and skipped, while an
     * unparseable content URI throws out of the method.
     */
    protected Map<String, Pair<String, byte[]>> getAttachments(Issue issue) throws KlarosServiceException {
        Map<String, Pair<String, byte[]>> result = new HashMap<>();
        if (restClient != null && issue.getAttachments() != null) {
        	for (Attachment attachment : issue.getAttachments()) {
        		try (final InputStream attachmentInputStream = restClient.getIssueClient().getAttachment(attachment.getContentUri()).claim()) {
        			result.put(getId(attachment), Pair.of(attachment.getFilename(), IOUtils.toByteArray(attachmentInputStream)));
        		} catch (IOException | RestClientException e) {
        			LOG.error("Unable to retrieve attachment", e);
        		}
        	}
        }
        return result;
    }

    /**
     * Uses find(), so the id may sit anywhere in the URI. A URI without a match is an error rather
     * than a skipped attachment.
     */
    private static String getId(Attachment attachment) throws KlarosServiceException {
    	final String uri = attachment.getContentUri().toString();
        final Matcher matcher = ATTACHMENT_ID_PATTERN.matcher(uri);
        if (matcher.find()) {
        	return matcher.group(1);
        }
        throw new KlarosServiceException("Could not parse JIRA issue URI for an attachment id: " + uri);
    }

    public AsynchronousExtendedIssueRestClient getIssueRestClient() {
        return issueRestClient;
    }

    public void setIssueRestClient(AsynchronousExtendedIssueRestClient issueRestClient) {
        this.issueRestClient = issueRestClient;
    }

    public ExtendedAsynchronousSearchRestClient getSearchClient() {
        return searchClient;
    }

    /**
     * Depends on the map filled by the latest getCustomFields call, so fields of another issue
     * type give false.
     */
    public boolean isUserpicker(IssueCustomAttribute attribute) {
        if (autoCompleteCustomfields.containsKey(attribute.getId())) {
            return SCHEMA_CUSTOM_TYPE_USERPICKER.equals(autoCompleteCustomfields.get(attribute.getId()));
        } 
        return false;
    }
    
    /**
     * Like isUserpicker, this reflects only the fields of the latest getCustomFields call.
     */
    public boolean isGrouppicker(IssueCustomAttribute attribute) {
        if (autoCompleteCustomfields.containsKey(attribute.getId())) {
            return SCHEMA_CUSTOM_TYPE_GROUPPICKER.equals(autoCompleteCustomfields.get(attribute.getId()));
        } 
        return false;
    }
}
