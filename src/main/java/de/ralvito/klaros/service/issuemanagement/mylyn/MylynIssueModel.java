package de.ralvito.klaros.service.issuemanagement.mylyn;

import de.ralvito.klaros.service.issuemanagement.BaseIssueModel;
import de.ralvito.klaros.service.issuemanagement.IssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;

import java.util.Map;

import org.eclipse.mylyn.tasks.core.ITaskMapping;

public abstract class MylynIssueModel extends BaseIssueModel {

	private static final long serialVersionUID = 5067643058313214119L;

	/**
	 * Leaves every field unset for subclasses that fill it themselves.
	 */
	protected MylynIssueModel() {
	}

	/**
	 * Constructor that copies all fields from the passed Mylyn ITaskMapping
	 * instance
	 * 
	 * @param taskMapping
	 *            The task mapping to read the common data from.
	 * @param customFieldAttributes
	 *            The map of custom field attributes mapped to their IDs.
	 * @param customFields
	 *            The map of custom fields mapped to their IDs.
	 */
	public MylynIssueModel(ITaskMapping taskMapping,
			Map<String, IssueCustomAttribute> customFieldAttributes,
			Map<String, IssueCustomField> customFields) {
		// The custom maps go to the superclass before the common fields are copied.
		super(customFieldAttributes, customFields);
		// Task mapping without task data, as for an unsaved issue, leaves the id null.
		setId(taskMapping.getTaskData() != null ? taskMapping.getTaskData()
				.getTaskId() : null);
		setOwner(taskMapping.getOwner());
		setReporter(taskMapping.getReporter());
		setPriority(taskMapping.getPriority());
		setResolution(taskMapping.getResolution());
		setStatus(taskMapping.getStatus());
		setSummary(taskMapping.getSummary());
		setDescription(taskMapping.getDescription());
		setCreationDate(taskMapping.getCreationDate());
		// The mapping's modification date is stored as the last-changed date.
		setLastChanged(taskMapping.getModificationDate());
	}

}
