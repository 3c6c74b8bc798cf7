/*
 * Stand-in for the unserved Atlassian Mylyn Jira connector API: a Jira resolution.
 */
package com.atlassian.connector.eclipse.internal.jira.core.model;

public class Resolution extends NamedObject {

	public Resolution(String id, String name) {
		super(id, name);
	}
}
