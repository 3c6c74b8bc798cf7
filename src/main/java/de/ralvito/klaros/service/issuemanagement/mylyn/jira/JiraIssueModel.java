package de.ralvito.klaros.service.issuemanagement.mylyn.jira;

import com.atlassian.connector.eclipse.internal.jira.core.JiraAttribute;

import de.ralvito.klaros.service.issuemanagement.IssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueManagementServiceType;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;

/**
 * A JIRA issue model this holds the model informations for JIRA.
 */
public class JiraIssueModel extends MylynIssueModel {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -8911777301029214499L;

	/** The key. */
	private String key;

	/** The project, respectively project key. */
	private String project;

	/** The type of the JIRA issue. */
	private String type;

	/** The due date. */
	private Date dueDate;

	/** The environment of the JIRA issue. */
	private String environment;

	/** The versions the JIRA issue is fixed in. */
	private List<String> fixVersions = new ArrayList<>();

	/** The versions the JIRA issue affects. */
	private List<String> affectedVersions = new ArrayList<>();

	/** The components of the JIRA issue. */
	private List<String> components = new ArrayList<>();

	/**
	 * Instantiates a new jira issue model.
	 *
	 * @param taskMapping
	 *            the task mapping of mylyn
	 * @param customFieldAttributes
	 *            custom field attributes for this model.
	 * @param customFields
	 *            a map of custom field definitions for this model.
	 * @param taskData
	 *            the task data from the underlying mylyn model to retrieve further information, e.g. on versions.
	 */
	public JiraIssueModel(final ITaskMapping taskMapping, final Map<String, IssueCustomAttribute> customFieldAttributes,
			final Map<String, IssueCustomField> customFields, final TaskData taskData) {

		// The base class reads the common fields from the same mapping; this class adds the
		// JIRA-specific ones.
		super(taskMapping, customFieldAttributes, customFields);
		// The product of the mapping holds the project key.
		project = taskMapping.getProduct();
		type = taskMapping.getTaskKind();
		key = taskMapping.getTaskKey();
		final Date date = taskMapping.getDueDate();
		if (date != null) {
			// Copied so later changes to the caller's Date do not reach this model.
			dueDate = new Date(date.getTime());
		}
		final TaskAttribute environmentAttribute = taskData.getRoot().getAttribute(JiraAttribute.ENVIRONMENT.id());
		if (environmentAttribute != null) {
			environment = environmentAttribute.getValue();
		}
		final TaskAttribute affectedVersionsAttribute = taskData.getRoot().getAttribute(JiraAttribute.AFFECTSVERSIONS.id());
		// Left empty when the task data has no such attribute.
		if (affectedVersionsAttribute != null) {
			final Map<String, String> options = taskData.getAttributeMapper().getOptions(affectedVersionsAttribute);
			final List<String> versions = new ArrayList<>(affectedVersionsAttribute.getValues().size());
			for (final String versionId : affectedVersionsAttribute.getValues()) {
				// Values are option ids, mapped to display names; an id with no option adds a null
				// entry.
				versions.add(options.get(versionId));
			}
			affectedVersions = new ArrayList<>(versions);
		}
		final TaskAttribute fixVersionsAttribute = taskData.getRoot().getAttribute(JiraAttribute.FIXVERSIONS.id());
		if (fixVersionsAttribute != null) {
			final Map<String, String> options = taskData.getAttributeMapper().getOptions(fixVersionsAttribute);
			final List<String> versions = new ArrayList<>(fixVersionsAttribute.getValues().size());
			for (final String versionId : fixVersionsAttribute.getValues()) {
				versions.add(options.get(versionId));
			}
			fixVersions = new ArrayList<>(versions);
		}
		final TaskAttribute componentsAttribute = taskData.getRoot().getAttribute(JiraAttribute.COMPONENTS.id());
		if (componentsAttribute != null) {
			final Map<String, String> options = taskData.getAttributeMapper().getOptions(componentsAttribute);
			final List<String> componentNames = new ArrayList<>(componentsAttribute.getValues().size());
			for (final String componentId : componentsAttribute.getValues()) {
				componentNames.add(options.get(componentId));
			}
			components = new ArrayList<>(componentNames);
		}
	}

	/**
	 * Sets the project.
	 *
	 * @param project
	 *            the jira project
	 */
	public void setProject(final String project) {

		this.project = project;
	}

	/**
	 * Gets the projectKey.
	 *
	 * @return the id of the JIRA project
	 */
	public String getProject() {

		return project;
	}

	/**
	 * Gets the type of the JIRA issue.
	 *
	 * @return the type of the JIRA issue.
	 */
	public String getType() {

		return type;
	}

	/**
	 * Sets the type of the JIRA issue.
	 *
	 * @param type
	 *            the type of the JIRA issue.
	 */
	public void setType(final String type) {

		this.type = type;
	}

	/**
	 * Gets the key of the JIRA issue.
	 *
	 * @return the key of the JIRA issue.
	 */
	public String getKey() {

		return key;
	}

	/**
	 * Sets the key of the JIRA issue.
	 *
	 * @param key
	 *            the key.
	 */
	public void setKey(final String key) {

		this.key = key;
	}

	/**
	 * Gets the due date.
	 *
	 * @return the due date
	 */
	public Date getDueDate() {
		if (dueDate != null) {
			return new Date(dueDate.getTime());
		} else {
			return null;
		}
	}

	/**
	 * Sets the due date.
	 *
	 * @param date
	 *            the due date
	 */
	public void setDueDate(final Date date) {
		// A null date is ignored, so a set due date cannot be cleared this way.
		if (date != null) {
			this.dueDate = new Date(date.getTime());
		}
	}

	/**
	 * Gets the environment of the jira issue.
	 *
	 * @return the environment
	 */
	public String getEnvironment() {

		return environment;
	}

	/**
	 * Sets the environment.
	 *
	 * @param environment
	 *            the environment to set
	 */
	public void setEnvironment(final String environment) {

		this.environment = environment;
	}

	/**
	 * Gets the names of the affected versions.
	 *
	 * @return the names of the affected versions.
	 */
	public List<String> getAffectedVersions() {

		// A copy is returned, so callers cannot change the model's list.
		return new ArrayList<>(affectedVersions);
	}

	/**
	 * Sets the affected versions.
	 *
	 * @param affectedVersions
	 *            the names of the affected versions.
	 */
	public void setAffectedVersions(final List<String> affectedVersions) {

		// The list is copied; later changes to the argument do not affect the model.
		this.affectedVersions = new ArrayList<>(affectedVersions);
	}

	/**
	 * Gets the fix versions.
	 *
	 * @return the fix versions
	 */
	public List<String> getFixVersions() {

		return new ArrayList<>(fixVersions);
	}

	/**
	 * Sets the fix versions.
	 *
	 * @param fixVersions
	 *            the fix versions to set
	 */
	public void setFixVersions(final List<String> fixVersions) {

		this.fixVersions = new ArrayList<>(fixVersions);
	}

	/**
	 * Gets the components.
	 *
	 * @return the components
	 */
	public List<String> getComponents() {

		return new ArrayList<>(components);
	}

	/**
	 * Sets the components.
	 *
	 * @param values
	 *            the components to set
	 */
	public void setComponents(final List<String> values) {

		components = new ArrayList<>(values);
	}

	/**
	 * Gets the service type.
	 *
	 * @return the JIRA service type
	 */
	public IssueManagementServiceType getServiceType() {
		return IssueManagementServiceType.JIRA;
	}
}
