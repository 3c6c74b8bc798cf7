/*
 * Stand-in for the unserved Atlassian Mylyn Jira connector API: the id and name that the connector's
 * model objects (priorities, statuses, versions, ...) share.
 */
package com.atlassian.connector.eclipse.internal.jira.core.model;

public abstract class NamedObject {

	private final String id;

	private final String name;

	protected NamedObject(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
