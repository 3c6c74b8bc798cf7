/*
 * Holds one ticket read through the Mylyn connector. The superclass takes the task mapping and the
 * custom field maps. The constructor then copies five more values from the root attributes of the
 * task data, each looked up by its TracAttribute key. The values stay plain strings, are null
 * where the task data has no such attribute, and can be replaced through the setters.
 * getServiceType ties every instance to the TRAC kind.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn.trac;

import de.ralvito.klaros.service.issuemanagement.IssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueManagementServiceType;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueModel;

import java.util.Map;

import org.eclipse.mylyn.internal.trac.core.TracAttribute;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;

/**
 * Trac ticket model.
 */
public class TracIssueModel extends MylynIssueModel {

	private static final long serialVersionUID = -4181794126693541226L;
	private String type;
	private String milestone;
	private String keywords;
	private String component;
	private String version;

	public TracIssueModel(ITaskMapping taskMapping, Map<String, IssueCustomAttribute> customFieldAttributes,
			Map<String, IssueCustomField> customFields, TaskData taskData) {
		// The superclass runs first; the five reads below use only taskData, and a null taskData
		// would fail at getRoot().
		super(taskMapping, customFieldAttributes, customFields);
		type = getValue(taskData, TracAttribute.TYPE);
		milestone = getValue(taskData, TracAttribute.MILESTONE);
		keywords = getValue(taskData, TracAttribute.KEYWORDS);
		component = getValue(taskData, TracAttribute.COMPONENT);
		version = getValue(taskData, TracAttribute.VERSION);
	}

	/**
	 * Looks the attribute up under the root by getTracKey(). A missing attribute gives null rather
	 * than an exception, so a ticket without a milestone just leaves milestone null.
	 */
	private static String getValue(TaskData taskData, TracAttribute tracAttribute) {
		TaskAttribute attribute = taskData.getRoot().getAttribute(tracAttribute.getTracKey());
		return attribute != null ? attribute.getValue() : null;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMilestone() {
		return milestone;
	}

	public void setMilestone(String milestone) {
		this.milestone = milestone;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public IssueManagementServiceType getServiceType() {
		return IssueManagementServiceType.TRAC;
	}
}
