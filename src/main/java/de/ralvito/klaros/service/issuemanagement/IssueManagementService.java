package de.ralvito.klaros.service.issuemanagement;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.connection.ExternalService;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The operations every issue management system offers.
 */
public interface IssueManagementService extends ExternalService {

	void logout();

	void terminate();

	/**
	 * @return null if the page at the repository URL matches this kind, else a message.
	 */
	String checkUrl();

	/**
	 * @return null if the server answers (wrong credentials included), else a message.
	 */
	String checkConnection();

	boolean checkAuthentication(String username, String password) throws KlarosServiceException;

	IssueModel getIssue(String issueId) throws KlarosServiceException;

	Map<String, IssueModel> getIssues(Set<String> issueIds) throws KlarosServiceException;

	IssueModel createNewIssue(String type) throws KlarosServiceException;

	/**
	 * @return The id of the new issue.
	 */
	String createIssue(IssueModel issue) throws KlarosServiceException;

	String updateIssue(IssueModel issue) throws KlarosServiceException;

	List<String> getAllProjects() throws KlarosServiceException;

	List<String> getAllProjectKeys() throws KlarosServiceException;

	List<String> getPriorities() throws KlarosServiceException;

	List<String> getStatuses() throws KlarosServiceException;

	String getProjectKey();

	boolean hasProject(String key) throws KlarosServiceException;

	Map<String, IssueCustomField> getCustomFields(String trackerType) throws KlarosServiceException;

	String getBrowseIssueUrl(String id);

	String getRepositoryUrl();

	IssueManagementServiceType getServiceType();
}
