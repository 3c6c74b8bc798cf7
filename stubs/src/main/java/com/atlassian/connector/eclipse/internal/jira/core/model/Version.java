/*
 * Stand-in for the unserved Atlassian Mylyn Jira connector API: a Jira project version.
 */
package com.atlassian.connector.eclipse.internal.jira.core.model;

public class Version extends NamedObject {

	public Version(String id, String name) {
		super(id, name);
	}
}
