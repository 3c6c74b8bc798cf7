/*
 * Stand-in for the unserved Atlassian Mylyn Jira connector API: a custom field (id, type key, name) with its values.
 */
package com.atlassian.connector.eclipse.internal.jira.core.model;

import java.util.ArrayList;
import java.util.List;

public class CustomField {

	private final String id;

	private final String key;

	private final String name;

	private final List<String> values;

	public CustomField(String id, String key, String name, List<String> values) {
		this.id = id;
		this.key = key;
		this.name = name;
		this.values = new ArrayList<>(values);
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

	public List<String> getValues() {
		return values;
	}
}
