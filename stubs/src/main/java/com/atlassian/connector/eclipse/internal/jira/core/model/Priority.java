/*
 * Stand-in for the unserved Atlassian Mylyn Jira connector API: a Jira priority.
 */
package com.atlassian.connector.eclipse.internal.jira.core.model;

public class Priority extends NamedObject {

	public Priority(String id, String name) {
		super(id, name);
	}
}
