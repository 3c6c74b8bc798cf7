/*
 * Stand-in for the unserved Atlassian Mylyn Jira connector API: a Jira status.
 */
package com.atlassian.connector.eclipse.internal.jira.core.model;

public class JiraStatus extends NamedObject {

	public JiraStatus(String id, String name) {
		super(id, name);
	}
}
