/*
 * Mirrors the IssueManagementService operations and adds connection handling, plus lookup lists
 * the service interface does not declare, such as categories, severities, platforms, versions,
 * types and milestones. In the example, an implementation is built from a service and a
 * credential. The caller then calls connectService, uses the lookups and issue operations, and
 * ends with logout and terminate.
 */
package de.ralvito.klaros.service.issuemanagement.connection;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.connection.ExternalServiceConnectionStatus;
import de.ralvito.klaros.service.credential.ExternalServiceCredential;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueManagementService;
import de.ralvito.klaros.service.issuemanagement.IssueManagementServiceType;
import de.ralvito.klaros.service.issuemanagement.IssueModel;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A connection to an issue management service, authenticated with a credential. Calls that fail
 * are retried once after reconnecting.
 */
public interface IssueManagementConnection {

	ExternalServiceConnectionStatus connectService(ExternalServiceCredential authentication);

	ExternalServiceConnectionStatus getConnectionStatus();

	IssueManagementService getIssueManagementService();

	/**
	 * Takes the user name and password directly, unlike connectService, which takes a credential
	 * object.
	 */
	boolean login(String loginUsername, String loginPassword) throws KlarosServiceException;

	void logout();

	void terminate();

	IssueModel getIssue(String id) throws KlarosServiceException;

	String createIssue(IssueModel issue) throws KlarosServiceException;

	IssueModel createNewIssue(String type) throws KlarosServiceException;

	String updateIssue(IssueModel issue) throws KlarosServiceException;

	List<String> getAllProjects() throws KlarosServiceException;

	List<String> getAllProjectKeys() throws KlarosServiceException;

	List<String> getPriorities() throws KlarosServiceException;

	List<String> getCategories() throws KlarosServiceException;

	List<String> getSeverities() throws KlarosServiceException;

	List<String> getReproducibilities() throws KlarosServiceException;

	List<String> getOperatingSystems() throws KlarosServiceException;

	List<String> getPlatforms() throws KlarosServiceException;

	List<String> getAssignees() throws KlarosServiceException;

	List<String> getVersions() throws KlarosServiceException;

	List<String> getResolutions() throws KlarosServiceException;

	List<String> getTypes() throws KlarosServiceException;

	List<String> getMilestones() throws KlarosServiceException;

	String getProjectKey();

	boolean hasProject(String key) throws KlarosServiceException;

	/**
	 * The example passes null here when the tracker lists no types.
	 */
	Map<String, IssueCustomField> getCustomFields(String trackerType) throws KlarosServiceException;

	Map<String, IssueModel> getIssues(Set<String> ids) throws KlarosServiceException;

	String getBrowseIssueUrl(String id);

	String getRepositoryUrl();

	IssueManagementServiceType getServiceType();

	String checkUrl();

	/**
	 * The example treats a non-null result as the tracker not answering and stops.
	 */
	String checkConnection();

	/**
	 * Checks the given user name and password, which need not be those of the held credential.
	 */
	boolean checkAuthentication(String username, String password) throws KlarosServiceException;

	/**
	 * Declares no checked exception, unlike hasProject.
	 */
	boolean isProjectValid();
}
