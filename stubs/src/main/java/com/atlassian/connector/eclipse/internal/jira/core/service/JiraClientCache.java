/*
 * Stand-in for the unserved Atlassian Mylyn Jira connector API: what a Jira client has read of its server's
 * configuration (projects, priorities, statuses, resolutions, custom fields, project details), loaded on request.
 */
package com.atlassian.connector.eclipse.internal.jira.core.service;

import com.atlassian.connector.eclipse.internal.jira.core.model.Component;
import com.atlassian.connector.eclipse.internal.jira.core.model.CustomField;
import com.atlassian.connector.eclipse.internal.jira.core.model.IssueType;
import com.atlassian.connector.eclipse.internal.jira.core.model.JiraStatus;
import com.atlassian.connector.eclipse.internal.jira.core.model.Priority;
import com.atlassian.connector.eclipse.internal.jira.core.model.Project;
import com.atlassian.connector.eclipse.internal.jira.core.model.Resolution;
import com.atlassian.connector.eclipse.internal.jira.core.model.Version;

import org.codehaus.jettison.json.JSONObject;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Keeps the server data read through the client as arrays that start empty and that refreshDetails
 * replaces all at once from the "metadata" reply, setting the details flag. refreshProjectDetails
 * fetches "project/<id>" and attaches components, versions and issue types to the cached project,
 * or to one built from the reply when no cached project has that id; the array is not changed in
 * that case. Every method but the constructor synchronizes on the instance.
 */
public class JiraClientCache {

	private final JiraClient client;

	private boolean details;

	private Project[] projects = new Project[0];

	private Priority[] priorities = new Priority[0];

	private JiraStatus[] statuses = new JiraStatus[0];

	private Resolution[] resolutions = new Resolution[0];

	private CustomField[] customFields = new CustomField[0];

	public JiraClientCache(JiraClient client) {
		this.client = client;
	}

	/** Reads the server info; the first call that needs valid credentials. */
	public synchronized void refreshServerInfo(IProgressMonitor monitor) throws JiraException {
		client.get("serverInfo");
	}

	/** Reloads projects (without their details) and the server-wide lists. */
	public synchronized void refreshDetails(IProgressMonitor monitor) throws JiraException {
		final JSONObject json = client.get("metadata");
		projects = JiraClient.array(json.optJSONArray("projects"), Project[]::new, JiraClient::toProject);
		priorities = JiraClient.array(json.optJSONArray("priorities"), Priority[]::new,
				(id, o) -> new Priority(id, o.optString("name")));
		statuses = JiraClient.array(json.optJSONArray("statuses"), JiraStatus[]::new,
				(id, o) -> new JiraStatus(id, o.optString("name")));
		resolutions = JiraClient.array(json.optJSONArray("resolutions"), Resolution[]::new,
				(id, o) -> new Resolution(id, o.optString("name")));
		customFields = JiraClient.array(json.optJSONArray("customFields"), CustomField[]::new,
				JiraClient::toCustomField);
		details = true;
	}

	public synchronized boolean hasDetails() {
		return details;
	}

	/** Loads components, versions and issue types of the project with the given id. */
	public synchronized Project refreshProjectDetails(String projectId, IProgressMonitor monitor)
			throws JiraException {
		final JSONObject json = client.get("project/" + projectId);
		Project project = getProjectById(projectId);
		if (project == null) {
			project = JiraClient.toProject(projectId, json);
		}
		project.setDetails(
				JiraClient.array(json.optJSONArray("components"), Component[]::new,
						(id, o) -> new Component(id, o.optString("name"))),
				JiraClient.array(json.optJSONArray("versions"), Version[]::new,
						(id, o) -> new Version(id, o.optString("name"))),
				JiraClient.array(json.optJSONArray("issueTypes"), IssueType[]::new,
						(id, o) -> new IssueType(id, o.optString("name"), o.optBoolean("subTask"))));
		return project;
	}

	public synchronized Project[] getProjects() {
		return projects;
	}

	public synchronized Project getProjectByKey(String key) {
		for (final Project project : projects) {
			if (project.getKey().equals(key)) {
				return project;
			}
		}
		return null;
	}

	public synchronized Project getProjectById(String id) {
		for (final Project project : projects) {
			if (project.getId().equals(id)) {
				return project;
			}
		}
		return null;
	}

	public synchronized Priority[] getPriorities() {
		return priorities;
	}

	public synchronized JiraStatus[] getStatuses() {
		return statuses;
	}

	public synchronized Resolution[] getResolutions() {
		return resolutions;
	}

	public synchronized CustomField[] getCustomFields() {
		return customFields;
	}
}
