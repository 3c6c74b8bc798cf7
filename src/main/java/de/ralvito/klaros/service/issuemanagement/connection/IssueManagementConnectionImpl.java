/*
 * Wraps one external issue management service in a connection object that keeps a connection
 * status and retries most remote calls once. Every method reaches the service through the base
 * class, either as getService() or cast back by getIssueManagementService(). The lookup methods
 * branch on getServiceType() and cast the service to the tracker's concrete class, or return an
 * empty list when that tracker has no such concept. Retrying methods make one attempt, log any
 * KlarosServiceException at debug level, call the inherited reconnectService() and try once more.
 * login, logout and terminate set the status after the service call returns.
 */
package de.ralvito.klaros.service.issuemanagement.connection;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.connection.BaseExternalServiceConnection;
import de.ralvito.klaros.service.connection.ExternalServiceConnectionStatus;
import de.ralvito.klaros.service.credential.ExternalServiceCredential;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueManagementService;
import de.ralvito.klaros.service.issuemanagement.IssueManagementServiceType;
import de.ralvito.klaros.service.issuemanagement.IssueModel;
import de.ralvito.klaros.service.issuemanagement.jira.JiraRestIssueManagementService;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService;
import de.ralvito.klaros.service.issuemanagement.mylyn.bugzilla.BugzillaIssueManagementService;
import de.ralvito.klaros.service.issuemanagement.mylyn.github.GitHubIssueManagementService;
import de.ralvito.klaros.service.issuemanagement.mylyn.gitlab.GitLabIssueManagementService;
import de.ralvito.klaros.service.issuemanagement.mylyn.jira.JiraIssueManagementService;
import de.ralvito.klaros.service.issuemanagement.mylyn.mantis.MantisIssueManagementService;
import de.ralvito.klaros.service.issuemanagement.mylyn.trac.TracIssueManagementService;
import de.ralvito.klaros.service.issuemanagement.redmine.RedmineIssueManagementService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of IssueManagementConnection to provide a connection to
 * external issue management services.
 *
 */
public class IssueManagementConnectionImpl extends BaseExternalServiceConnection implements IssueManagementConnection {

	private static final long serialVersionUID = -5193520210251218494L;

	private static final Logger LOG = LoggerFactory.getLogger(IssueManagementConnectionImpl.class);

	/**
	 * Both arguments go to the base class, which holds the service; getIssueManagementService()
	 * later casts it back, so the type of this constructor parameter is what makes that cast hold.
	 */
	public IssueManagementConnectionImpl(IssueManagementService service,
			ExternalServiceCredential initialAuthentication) {
		super(service, initialAuthentication);
	}

	/**
	 * Final, so subclasses cannot change it; it returns whatever status the base class's connect
	 * left behind instead of its own result.
	 */
	@Override
	public final ExternalServiceConnectionStatus connectService(ExternalServiceCredential authentication) {
		super.connectService(authentication);
		return getConnectionStatus();
	}

	@Override
	public IssueManagementService getIssueManagementService() {
		return (IssueManagementService) super.getService();
	}

	@Override
	public boolean login(String loginUsername, String loginPassword) throws KlarosServiceException {
		// Unlike the lookup methods, login is not retried: a KlarosServiceException from the
		// service reaches the caller directly.
		boolean result = getIssueManagementService().login(loginUsername, loginPassword);
		if (LOG.isDebugEnabled())
			LOG.debug("Logging in with username '{}' success: {}", loginUsername, result);
		// A refused login leaves the service connected but not authenticated. Only an exception
		// leaves the status unchanged.
		if (result)
			setConnectionStatusAuthenticated();
		else
			setConnectionStatusConnected();
		return result;
	}

	/**
	 * The status is reset to connected only after the service's logout returns; an exception from
	 * the service leaves the old status in place.
	 */
	@Override
	public void logout() {
		if (LOG.isDebugEnabled())
			LOG.debug("Logging out");
		getIssueManagementService().logout();
		setConnectionStatusConnected();
	}

	/**
	 * The status becomes terminated only after the service's terminate returns without throwing.
	 */
	@Override
	public void terminate() {
		if (LOG.isDebugEnabled())
			LOG.debug("Terminating");
		getIssueManagementService().terminate();
		setConnectionStatusTerminated();
	}

	/**
	 * Makes a single attempt with no reconnect; getIssue uses it for both its first attempt and
	 * its retry.
	 */
	public IssueModel getIssueWithoutRetry(String id) throws KlarosServiceException {
		return getIssueManagementService().getIssue(id);
	}

	@Override
	public IssueModel getIssue(String id) throws KlarosServiceException {
		IssueModel issueModel = null;
		// Exactly one retry: if the second call also fails, that exception reaches the caller and
		// the first one is only logged. Other exception types are not caught and skip the
		// reconnect.
		try {
			issueModel = getIssueWithoutRetry(id);
		} catch (KlarosServiceException e) {
			LOG.debug("Error in method getIssue: Re-authenticate and try again ... ", e);
			reconnectService();
			issueModel = getIssueWithoutRetry(id);
		}
		return issueModel;
	}

	/**
	 * Follows the same one-retry pattern as getIssue, passing the same IssueModel instance to the
	 * second createIssue call.
	 */
	@Override
	public String createIssue(IssueModel issue) throws KlarosServiceException {
		String issueID = null;
		try {
			issueID = getIssueManagementService().createIssue(issue);
		} catch (KlarosServiceException e) {
			LOG.debug("Error in method createIssue: Re-authenticate and try again ... ", e);
			reconnectService();
			issueID = getIssueManagementService().createIssue(issue);
		}
		return issueID;
	}

	/**
	 * Not retried; any failure from the service reaches the caller unchanged.
	 */
	@Override
	public IssueModel createNewIssue(String type) throws KlarosServiceException {
		return getIssueManagementService().createNewIssue(type);
	}

	/**
	 * One retry after reconnecting, with the same IssueModel passed again.
	 */
	@Override
	public String updateIssue(IssueModel issue) throws KlarosServiceException {
		String issueID = null;
		try {
			issueID = getIssueManagementService().updateIssue(issue);
		} catch (KlarosServiceException e) {
			LOG.debug("Error in method updateIssue: Re-authenticate and try again ... ", e);
			reconnectService();
			issueID = getIssueManagementService().updateIssue(issue);
		}
		return issueID;
	}

	/**
	 * One retry after reconnecting; if that also fails, its exception is thrown.
	 */
	@Override
	public List<String> getAllProjects() throws KlarosServiceException {
		List<String> projects = null;
		try {
			projects = getIssueManagementService().getAllProjects();
		} catch (KlarosServiceException e) {
			LOG.debug("Error in method getAllProjects: Re-authenticate and try again ... ", e);
			reconnectService();
			projects = getIssueManagementService().getAllProjects();
		}
		return projects;
	}

	/**
	 * One retry after reconnecting, like getAllProjects.
	 */
	@Override
	public List<String> getAllProjectKeys() throws KlarosServiceException {
		List<String> projectkeys = null;
		try {
			projectkeys = getIssueManagementService().getAllProjectKeys();
		} catch (KlarosServiceException e) {
			LOG.debug("Error in method getAllProjectKeys: Re-authenticate and try again ... ", e);
			reconnectService();
			projectkeys = getIssueManagementService().getAllProjectKeys();
		}
		return projectkeys;
	}

	/**
	 * Same one-retry pattern; the local needs no initializer because every path either assigns it
	 * or throws.
	 */
	@Override
	public List<String> getPriorities() throws KlarosServiceException {
		List<String> priorities;
		try {
			priorities = getIssueManagementService().getPriorities();
		} catch (KlarosServiceException e) {
			LOG.debug("Error in method getPriorities: Re-authenticate and try again ... ", e);
			reconnectService();
			priorities = getIssueManagementService().getPriorities();
		}
		return priorities;
	}

	/**
	 * Only Redmine and Mantis have categories; other trackers get a new empty list. For Redmine a
	 * null is appended to the service's list, e.g. [A, B] becomes [A, B, null], so callers must
	 * accept null elements and the service's list must allow add.
	 */
	private List<String> getCategoriesWithoutRetry() throws KlarosServiceException {
		List<String> categories;
		if (getServiceType().isRedmine()) {
			categories = ((RedmineIssueManagementService) getService()).getCategories();
			categories.add(null);
		} else if (getServiceType().isMantis()) {
			categories = ((MantisIssueManagementService) getService()).getCategories();
		} else {
			categories = new ArrayList<>();
		}
		return categories;
	}

	/**
	 * The whole type dispatch is repeated on retry, so the service type is read again after
	 * reconnecting.
	 */
	@Override
	public List<String> getCategories() throws KlarosServiceException {
		List<String> categories;
		try {
			categories = getCategoriesWithoutRetry();
		} catch (KlarosServiceException e) {
			LOG.debug("Error in method getCategories: Re-authenticate and try again ... ", e);
			reconnectService();
			categories = getCategoriesWithoutRetry();
		}
		return categories;
	}

	/**
	 * Only Bugzilla and Mantis supply severities; every other type gets a new empty list.
	 */
	public List<String> getSeveritiesWithoutRetry() throws KlarosServiceException {
		List<String> result;
		if (getServiceType().isBugzilla()) {
			result = ((BugzillaIssueManagementService) getService()).getSeverities();
		} else if (getServiceType().isMantis()) {
			result = ((MantisIssueManagementService) getService()).getSeverities();
		} else {
			result = new ArrayList<>();
		}
		return result;
	}

	@Override
	public List<String> getSeverities() throws KlarosServiceException {
		List<String> severities;
		try {
			severities = getSeveritiesWithoutRetry();
		} catch (KlarosServiceException e) {
			LOG.debug("Error in method getSeverities: Re-authenticate and try again ... ", e);
			reconnectService();
			severities = getSeveritiesWithoutRetry();
		}
		return severities;
	}

	/**
	 * Mantis is the only tracker queried here; the others get an empty list.
	 */
	public List<String> getReproducibilitysWithoutRetry() throws KlarosServiceException {
		List<String> result;
		if (getServiceType().isMantis()) {
			result = ((MantisIssueManagementService) getService()).getReproducibilities();
		} else {
			result = new ArrayList<>();
		}
		return result;
	}

	/**
	 * One retry after reconnecting around the Mantis-only lookup.
	 */
	@Override
	public List<String> getReproducibilities() throws KlarosServiceException {
		List<String> reproducibilitys;
		try {
			reproducibilitys = getReproducibilitysWithoutRetry();
		} catch (KlarosServiceException e) {
			LOG.debug("Error in method getReproducibilitys: Re-authenticate and try again ... ", e);
			reconnectService();
			reproducibilitys = getReproducibilitysWithoutRetry();
		}
		return reproducibilitys;
	}

	/**
	 * Bugzilla only; other service types get an empty list.
	 */
	public List<String> getOperatingSystemsWithoutRetry() throws KlarosServiceException {
		List<String> result;
		if (getServiceType().isBugzilla()) {
			result = ((BugzillaIssueManagementService) getService()).getOperatingSystems();
		} else {
			result = new ArrayList<>();
		}
		return result;
	}

	@Override
	public List<String> getOperatingSystems() throws KlarosServiceException {
		List<String> operatingSystems;
		try {
			operatingSystems = getOperatingSystemsWithoutRetry();
		} catch (KlarosServiceException e) {
			LOG.debug("Error in method getOperatingSystems: Re-authenticate and try again ... ", e);
			reconnectService();
			operatingSystems = getOperatingSystemsWithoutRetry();
		}
		return operatingSystems;
	}

	/**
	 * Bugzilla only, like getOperatingSystemsWithoutRetry.
	 */
	public List<String> getPlatformsWithoutRetry() throws KlarosServiceException {
		List<String> result;
		if (getServiceType().isBugzilla()) {
			result = ((BugzillaIssueManagementService) getService()).getPlatforms();
		} else {
			result = new ArrayList<>();
		}
		return result;
	}

	@Override
	public List<String> getPlatforms() throws KlarosServiceException {
		List<String> platforms;
		try {
			platforms = getPlatformsWithoutRetry();
		} catch (KlarosServiceException e) {
			LOG.debug("Error in method getPlatforms: Re-authenticate and try again ... ", e);
			reconnectService();
			platforms = getPlatformsWithoutRetry();
		}
		return platforms;
	}

	/**
	 * Builds a fresh list, so the service's own lists are not changed. For GitLab, Redmine and
	 * Mantis a null entry comes first, e.g. members [x, y] give [null, x, y]; every other type
	 * gets an empty list with no null in it.
	 */
	public List<String> getAssigneesWithoutRetry() throws KlarosServiceException {
		List<String> result = new ArrayList<>();
		if (getServiceType().isGitLab()) {
			result.add(null);
			// GitLab and Redmine supply assignable members, while Mantis supplies its user list.
			result.addAll(((GitLabIssueManagementService) getService()).getAssignableMembers());
		} else if (getServiceType().isRedmine()) {
			result.add(null);
			result.addAll(((RedmineIssueManagementService) getService()).getAssignableMembers());
		} else if (getServiceType().isMantis()) {
			result.add(null);
			result.addAll(((MantisIssueManagementService) getService()).getUsers());
		}
		return result;
	}

	@Override
	public List<String> getAssignees() throws KlarosServiceException {
		List<String> assignees;
		try {
			assignees = getAssigneesWithoutRetry();
		} catch (KlarosServiceException e) {
			LOG.debug("Error in method getAssignees: Re-authenticate and try again ... ", e);
			reconnectService();
			assignees = getAssigneesWithoutRetry();
		}
		return assignees;
	}

	/**
	 * Two Jira kinds are told apart: isJira casts to the Mylyn-based Jira service, isJiraRest to
	 * the REST one. Types outside the six listed get an empty list.
	 */
	public List<String> getVersionsWithoutRetry() throws KlarosServiceException {
		List<String> result;
		if (getServiceType().isJira()) {
			result = ((JiraIssueManagementService) getService()).getVersions();
		} else if (getServiceType().isJiraRest()) {
			result = ((JiraRestIssueManagementService) getService()).getVersions();
		} else if (getServiceType().isTrac()) {
			result = ((TracIssueManagementService) getService()).getVersions();
		} else if (getServiceType().isRedmine()) {
			result = ((RedmineIssueManagementService) getService()).getVersions();
			// Redmine alone gets an empty string inserted at the front, in the service's own list:
			// [1.0, 2.0] becomes ["", 1.0, 2.0]. This differs from categories (null at the end)
			// and assignees (null at the front).
			result.add(0, "");
		} else if (getServiceType().isBugzilla()) {
			result = ((BugzillaIssueManagementService) getService()).getVersions();
		} else if (getServiceType().isMantis()) {
			result = ((MantisIssueManagementService) getService()).getVersions();
		} else {
			result = new ArrayList<>();
		}
		return result;
	}

	@Override
	public List<String> getVersions() throws KlarosServiceException {
		List<String> versions;
		try {
			versions = getVersionsWithoutRetry();
		} catch (KlarosServiceException e) {
			LOG.debug("Error in method getVersions: Re-authenticate and try again ... ", e);
			reconnectService();
			versions = getVersionsWithoutRetry();
		}
		return versions;
	}

	/**
	 * Components come from either Jira kind or from Bugzilla; any other type yields an empty list.
	 */
	public List<String> getComponentsWithoutRetry() throws KlarosServiceException {
		List<String> result;
		if (getServiceType().isJira()) {
			result = ((JiraIssueManagementService) getService()).getComponents();
		} else if (getServiceType().isJiraRest()) {
			result = ((JiraRestIssueManagementService) getService()).getComponents();
		} else if (getServiceType().isBugzilla()) {
			result = ((BugzillaIssueManagementService) getService()).getComponents();
		} else {
			result = new ArrayList<>();
		}
		return result;
	}

	public List<String> getComponents() throws KlarosServiceException {
		List<String> components;
		try {
			components = getComponentsWithoutRetry();
		} catch (KlarosServiceException e) {
			LOG.debug("Error in method getComponents: Re-authenticate and try again ... ", e);
			reconnectService();
			components = getComponentsWithoutRetry();
		}
		return components;
	}

	/**
	 * GitHub, GitLab, Mantis and Bugzilla share one branch through the MylynIssueManagementService
	 * type, so each of those services must be an instance of it or the cast throws
	 * ClassCastException, which the retry does not catch.
	 */
	public List<String> getStatusesWithoutRetry() throws KlarosServiceException {
		List<String> result;
		if (getServiceType().isGitHub() || getServiceType().isGitLab() || getServiceType().isMantis()
				|| getServiceType().isBugzilla()) {
			result = ((MylynIssueManagementService) getService()).getStatuses();
		} else if (getServiceType().isRedmine()) {
			result = ((RedmineIssueManagementService) getService()).getStatuses();
		} else {
			result = new ArrayList<>();
		}
		return result;
	}

	/**
	 * One retry after reconnecting around the status lookup.
	 */
	public List<String> getStatuses() throws KlarosServiceException {
		List<String> statuses;
		try {
			statuses = getStatusesWithoutRetry();
		} catch (KlarosServiceException e) {
			LOG.debug("Error in method getStatuses: Re-authenticate and try again ... ", e);
			reconnectService();
			statuses = getStatusesWithoutRetry();
		}
		return statuses;
	}

	/**
	 * Mantis and Bugzilla supply resolutions; others get an empty list.
	 */
	public List<String> getResolutionsWithoutRetry() throws KlarosServiceException {
		List<String> result;
		if (getServiceType().isMantis()) {
			result = ((MantisIssueManagementService) getService()).getResolutions();
		} else if (getServiceType().isBugzilla()) {
			result = ((BugzillaIssueManagementService) getService()).getResolutions();
		} else {
			result = new ArrayList<>();
		}
		return result;
	}

	@Override
	public List<String> getResolutions() throws KlarosServiceException {
		List<String> resolutions;
		try {
			resolutions = getResolutionsWithoutRetry();
		} catch (KlarosServiceException e) {
			LOG.debug("Error in method getResolutions: Re-authenticate and try again ... ", e);
			reconnectService();
			resolutions = getResolutionsWithoutRetry();
		}
		return resolutions;
	}

	/**
	 * Redmine answers with its trackers, which serve as issue types here; either Jira kind and
	 * Trac use getTypes.
	 */
	public List<String> getTypesWithoutRetry() throws KlarosServiceException {
		List<String> result;
		if (getServiceType().isJira()) {
			result = ((JiraIssueManagementService) getService()).getTypes();
		} else if (getServiceType().isJiraRest()) {
			result = ((JiraRestIssueManagementService) getService()).getTypes();
		} else if (getServiceType().isTrac()) {
			result = ((TracIssueManagementService) getService()).getTypes();
		} else if (getServiceType().isRedmine()) {
			result = ((RedmineIssueManagementService) getService()).getTrackers();
		} else {
			result = new ArrayList<>();
		}
		return result;
	}

	@Override
	public List<String> getTypes() throws KlarosServiceException {
		List<String> types;
		try {
			types = getTypesWithoutRetry();
		} catch (KlarosServiceException e) {
			LOG.debug("Error in method getTypes: Re-authenticate and try again ... ", e);
			reconnectService();
			types = getTypesWithoutRetry();
		}
		return types;
	}

	/**
	 * Bugzilla answers with its target milestones; GitHub, GitLab and Trac use getMilestones.
	 */
	public List<String> getMilestonesWithoutRetry() throws KlarosServiceException {
		List<String> result;
		if (getServiceType().isGitHub()) {
			result = ((GitHubIssueManagementService) getService()).getMilestones();
		} else if (getServiceType().isGitLab()) {
			result = ((GitLabIssueManagementService) getService()).getMilestones();
		} else if (getServiceType().isTrac()) {
			result = ((TracIssueManagementService) getService()).getMilestones();
		} else if (getServiceType().isBugzilla()) {
			result = ((BugzillaIssueManagementService) getService()).getTargetMilestones();
		} else {
			result = new ArrayList<>();
		}
		return result;
	}

	@Override
	public List<String> getMilestones() throws KlarosServiceException {
		List<String> milestones;
		try {
			milestones = getMilestonesWithoutRetry();
		} catch (KlarosServiceException e) {
			LOG.debug("Error in method getMilestones: Re-authenticate and try again ... ", e);
			reconnectService();
			milestones = getMilestonesWithoutRetry();
		}
		return milestones;
	}

	/**
	 * Plain delegation with no retry and no declared checked exception.
	 */
	@Override
	public String getProjectKey() {
		return getIssueManagementService().getProjectKey();
	}

	@Override
	public boolean hasProject(String key) throws KlarosServiceException {
		// The false initializer is never returned: each path assigns the result or throws.
		boolean hasProject = false;
		try {
			hasProject = getIssueManagementService().hasProject(key);
		} catch (KlarosServiceException e) {
			LOG.debug("Error in method hasProject: Re-authenticate and try again ... ", e);
			reconnectService();
			hasProject = getIssueManagementService().hasProject(key);
		}
		return hasProject;
	}

	/**
	 * Not retried; trackerType is passed to the service unchanged.
	 */
	@Override
	public Map<String, IssueCustomField> getCustomFields(String trackerType) throws KlarosServiceException {
		return getIssueManagementService().getCustomFields(trackerType);
	}

	/**
	 * Batch lookup without the reconnect and retry that getIssue applies to single ids.
	 */
	@Override
	public Map<String, IssueModel> getIssues(Set<String> ids) throws KlarosServiceException {
		return getIssueManagementService().getIssues(ids);
	}

	@Override
	public String getBrowseIssueUrl(String id) {
		return getIssueManagementService().getBrowseIssueUrl(id);

	}

	@Override
	public String getRepositoryUrl() {
		return getIssueManagementService().getRepositoryUrl();
	}

	/**
	 * Each WithoutRetry method calls this several times in its if-chain, and each call asks the
	 * service again.
	 */
	@Override
	public IssueManagementServiceType getServiceType() {
		return getIssueManagementService().getServiceType();
	}

	@Override
	public String checkUrl() {
		return getIssueManagementService().checkUrl();
	}

	@Override
	public String checkConnection() {
		return getIssueManagementService().checkConnection();
	}

	@Override
	public boolean checkAuthentication(String username, String password) throws KlarosServiceException {
		return getIssueManagementService().checkAuthentication(username, password);
	}

	/**
	 * Uses the base-typed service directly, so no cast is needed.
	 */
	@Override
	public boolean isProjectValid() {
		return getService().isProjectValid();
	}

	/**
	 * Answered by the service type, not by a call to the remote service.
	 */
	public boolean isUserNamePasswordAuthenticationSupported() {
		return getIssueManagementService().getServiceType().isUserNamePasswordAuthenticationSupported();
	}

	public boolean isTokenAuthenticationSupported() {
		return getIssueManagementService().getServiceType().isTokenAuthenticationSupported();
	}

	/**
	 * Only Redmine does work here; any other type reports success right away. Failures are not
	 * thrown: both KlarosServiceException and runtime exceptions are logged at error level and
	 * turned into a false result, and there is no reconnect or retry.
	 */
	public boolean initializeWithAdminCredentials(String username, String password) {
		boolean result = false;
		if (IssueManagementServiceType.REDMINE == getServiceType()) {
			try {
				((RedmineIssueManagementService) getService()).initializeCustomFields(username, password);
				result = true;
			} catch (KlarosServiceException | RuntimeException e) {
				LOG.error("Unable to initialize service", e);
			}
		} else {
			result = true;
		}
		return result;
	}
}
