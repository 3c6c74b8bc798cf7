/*
 * Stand-in for the unserved Atlassian Mylyn Jira connector API: a Jira project; components, versions and issue
 * types are its details, loaded on demand.
 */
package com.atlassian.connector.eclipse.internal.jira.core.model;

public class Project {

	private final String id;

	private final String key;

	private final String name;

	private Component[] components = new Component[0];

	private Version[] versions = new Version[0];

	private IssueType[] issueTypes = new IssueType[0];

	private boolean details;

	public Project(String id, String key, String name) {
		this.id = id;
		this.key = key;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public Component[] getComponents() {
		return components;
	}

	public Version[] getVersions() {
		return versions;
	}

	public IssueType[] getIssueTypes() {
		return issueTypes;
	}

	public boolean hasDetails() {
		return details;
	}

	/** Sets the details and marks them loaded. */
	public void setDetails(Component[] components, Version[] versions, IssueType[] issueTypes) {
		this.components = components;
		this.versions = versions;
		this.issueTypes = issueTypes;
		this.details = true;
	}
}
