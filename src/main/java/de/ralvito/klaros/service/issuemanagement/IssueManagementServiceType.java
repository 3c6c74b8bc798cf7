/*
 * Fixed per-tracker traits: a regular expression that recognises the tracker's page, the path that
 * turns an issue id into a browse URL, and flags for project and authentication needs. The isX
 * methods compare identity with one constant.
 */
package de.ralvito.klaros.service.issuemanagement;

/**
 * The kinds of issue management systems, with what sets them apart.
 */
public enum IssueManagementServiceType {

	/**
	 * Arguments in order: content pattern, browse path, project required, user name and password
	 * supported, token supported.
	 */
	BUGZILLA("(?i)bugzilla", "show_bug.cgi?id=", true, true, false),
	TRAC("(?i)trac", "ticket/", false, true, false),
	MANTIS("(?i)mantis", "view.php?id=", true, true, false),
	JIRA("(?i)jira", "browse/", true, true, false),
	/**
	 * Shares JIRA's pattern and path, so page matching alone cannot tell JIRA and JIRA_REST apart.
	 */
	JIRA_REST("(?i)jira", "browse/", true, true, false),
	REDMINE("(?i)redmine", "issues/", true, true, false),
	GITHUB("(?i)github", "issues/", false, true, true),
	/**
	 * The only kind without user name and password login; it and GITHUB are the only ones with
	 * token login.
	 */
	GITLAB("(?i)gitlab", "issues/", false, false, true);

	private final String contentPattern;
	private final String browseIssuePath;
	private final boolean projectRequired;
	private final boolean userNamePasswordAuthenticationSupported;
	private final boolean tokenAuthenticationSupported;

	IssueManagementServiceType(String contentPattern, String browseIssuePath, boolean projectRequired,
			boolean userNamePasswordAuthenticationSupported, boolean tokenAuthenticationSupported) {
		this.contentPattern = contentPattern;
		this.browseIssuePath = browseIssuePath;
		this.projectRequired = projectRequired;
		this.userNamePasswordAuthenticationSupported = userNamePasswordAuthenticationSupported;
		this.tokenAuthenticationSupported = tokenAuthenticationSupported;
	}

	/**
	 * @return The regular expression that the start page of such a system contains.
	 */
	public String getContentPattern() {
		return contentPattern;
	}

	/**
	 * @return The URL of the page that shows the issue with the given id.
	 */
	public String getBrowseIssueUrl(String repositoryUrl, String id) {
		// Adds a slash only when one is missing, then appends the browse path and the id: for
		// REDMINE, repositoryUrl x with id 7 gives x/issues/7, and x/ gives the same.
		return (repositoryUrl.endsWith("/") ? repositoryUrl : repositoryUrl + "/") + browseIssuePath + id;
	}

	public boolean isProjectRequired() {
		return projectRequired;
	}

	public boolean isUserNamePasswordAuthenticationSupported() {
		return userNamePasswordAuthenticationSupported;
	}

	public boolean isTokenAuthenticationSupported() {
		return tokenAuthenticationSupported;
	}

	public boolean isBugzilla() {
		return this == BUGZILLA;
	}

	public boolean isTrac() {
		return this == TRAC;
	}

	public boolean isMantis() {
		return this == MANTIS;
	}

	public boolean isJira() {
		return this == JIRA;
	}

	public boolean isJiraRest() {
		return this == JIRA_REST;
	}

	public boolean isRedmine() {
		return this == REDMINE;
	}

	public boolean isGitHub() {
		return this == GITHUB;
	}

	public boolean isGitLab() {
		return this == GITLAB;
	}
}
