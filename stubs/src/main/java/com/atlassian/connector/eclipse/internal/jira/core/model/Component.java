/*
 * Stand-in for the unserved Atlassian Mylyn Jira connector API: a Jira project component.
 */
package com.atlassian.connector.eclipse.internal.jira.core.model;

public class Component extends NamedObject {

	public Component(String id, String name) {
		super(id, name);
	}
}
