/*
 * Holds a GitHub issue for editing. On construction it reads assignee, labels and milestone from
 * the Mylyn TaskData and starts with the leave operation. Changing the status through setStatus
 * picks the close or reopen operation, which storeIssue later writes as the operation attribute
 * together with the status.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn.github;

import de.ralvito.klaros.service.issuemanagement.IssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueManagementServiceType;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.mylyn.internal.github.core.issue.IssueAttribute;
import org.eclipse.mylyn.internal.github.core.issue.IssueOperation;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;

public class GitHubIssueModel extends MylynIssueModel {
	
	private static final long serialVersionUID = -8073659842163679479L;
	
	private String assignee;
	private List<String> labels;
	private String milestone;
	private String operation;

	public GitHubIssueModel(ITaskMapping taskMapping, Map<String, IssueCustomAttribute> customFieldAttributes, Map<String, IssueCustomField> customFields, TaskData taskData) {
		super(taskMapping, customFieldAttributes, customFields);
		TaskAttribute assigneeAttribute = taskData.getRoot().getAttribute(IssueAttribute.ASSIGNEE.getMetadata().getId());
		if (assigneeAttribute != null) {
			this.assignee = assigneeAttribute.getValue();
		}
		TaskAttribute labelsAttribute = taskData.getRoot().getAttribute(IssueAttribute.LABELS.getMetadata().getId());
		if (labelsAttribute != null) {
			// Labels are copied into a new list, so edits to the model do not change the TaskData.
			// A missing attribute gives an empty list, so the constructor never leaves labels
			// null.
			this.labels = new ArrayList<>(labelsAttribute.getValues());
		} else {
			this.labels = new ArrayList<>();
		}
		TaskAttribute milestoneAttribute = taskData.getRoot().getAttribute(IssueAttribute.MILESTONE.getMetadata().getId());
		if (milestoneAttribute != null) {
			// The attribute value is an option key, and the stored milestone is its display text
			// from the options map. It is null when the key has no option.
			milestone = milestoneAttribute.getOptions().get(milestoneAttribute.getValue());
		}
		// Leave is the default, so a save without a status change keeps the issue's state.
		operation = IssueOperation.LEAVE.getId();
	}

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}
	
	public String getMilestone() {
		return milestone;
	}
	
	public void setMilestone(String value) {
		this.milestone = value;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}
	
	@Override
	public final void setStatus(String status) {
		// Reads the old status before super.setStatus replaces it. For example, open to closed
		// gives CLOSE and closed to open gives REOPEN, while the same value or a null on either
		// side gives LEAVE. A change away from any other current status leaves the operation as it
		// was.
		if ( status != null && getStatus() != null && !status.equals(getStatus())) {
			if ("open".equals(getStatus())) { //$NON-NLS-1$
				this.operation = IssueOperation.CLOSE.getId();
			} else if ("closed".equals(getStatus())) { //$NON-NLS-1$
				this.operation = IssueOperation.REOPEN.getId();
			}
		} else {
			this.operation = IssueOperation.LEAVE.getId();
		}
		super.setStatus(status);
	}

	public IssueManagementServiceType getServiceType() {
		return IssueManagementServiceType.GITHUB;
	}
	
}
