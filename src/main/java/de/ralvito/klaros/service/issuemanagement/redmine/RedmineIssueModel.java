package de.ralvito.klaros.service.issuemanagement.redmine;

import com.taskadapter.redmineapi.bean.Issue;

import de.ralvito.klaros.service.issuemanagement.BaseIssueModel;
import de.ralvito.klaros.service.issuemanagement.IssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueManagementServiceType;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Redmine issue model.
 *
 */
public class RedmineIssueModel extends BaseIssueModel implements Serializable {
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -7958907454650153966L;
	/**
	 * The redmine category field.
	 */
	private String category;
	/**
	 * The redmine due date field.
	 */
	private Date dueDate;
	/**
	 * The redmine estimated hours field.
	 */
	private String estimate;
	/**
	 * The redmine done ratio field.
	 */
	private String doneRatio;
	/**
	 * The redmine start date field.
	 */
	private Date startDate;
	/**
	 * The redmine tracker field.
	 */
	private String tracker;
	/**
	 * The redmine version field, target version of redmine.
	 */
	private String version;
	/**
	 * Redmine issue assignee name, owner of the issue.
	 */
	private String assignedTo;
	
	/**
	 * The parent ID of this issue.
	 */
	private String parentId;
	
	/**
	 * Constructor for new redmine issue model instance.
	 * 
	 * @param issue the corresponding redmine issue
	 * @param customFieldAttributes custom field attributes selected in this application
	 * @param customFields custom fields configured in Redmine
	 */
	public RedmineIssueModel(final Issue issue, 
			final Map<String, IssueCustomAttribute> customFieldAttributes,
			final Map<String, IssueCustomField> customFields) {
		// The base model is built first so the setters below can fill in the fields it holds.
		super(customFieldAttributes, customFields);
		
		// Set base fields:
		if (issue.getId() != null) {
			// A missing Redmine ID leaves the base ID untouched rather than setting the text
			// "null".
			this.setId(issue.getId().toString());
		}
		// The assignee name fills both the generic owner and the Redmine specific assignedTo
		// field, so the two always start out equal.
		this.setOwner(issue.getAssigneeName());
		this.setAssignedTo(issue.getAssigneeName());
		this.setReporter(issue.getAuthorName());
		this.setPriority(issue.getPriorityText());
		this.setStatus(issue.getStatusName());
		this.setSummary(issue.getSubject());
		this.setDescription(issue.getDescription());
		this.setCreationDate(issue.getCreatedOn());
		this.setLastChanged(issue.getUpdatedOn());
		this.setStartDate(issue.getStartDate());
		this.setDueDate(issue.getDueDate());
		// A missing parent keeps parentId null; otherwise the numeric ID is kept as its decimal
		// text.
		this.setParentId(issue.getParentId() != null ? issue.getParentId().toString() : null);
		// Set Redmine specific fields:
		if (issue.getCategory() != null) {
			this.setCategory(issue.getCategory().getName());
		}
		// Estimated hours and done ratio are stored as the text from toString, so callers must
		// parse them back if they need numbers.
		if (issue.getEstimatedHours() != null) {
			this.setEstimate(issue.getEstimatedHours().toString());
		}
		if (issue.getDoneRatio() != null) {
			this.setDoneRatio(issue.getDoneRatio().toString());
		}
		if (issue.getTracker() != null) {
			this.setTracker(issue.getTracker().getName());
		}
		if (issue.getTargetVersion() != null) {
			this.setVersion(issue.getTargetVersion().getName());
		}
	}
	
	/**
	 * Setter for the category field.
	 * 
	 * @param category category field.
	 */
	public final void setCategory(final String category) {
		this.category = category;
	}
	
	/**
	 * Getter for the category field.
	 * 
	 * @return category field
	 */
	public String getCategory() {
		return this.category;
	}
	
	/**
	 * Setter for the due date field.
	 * 
	 * @param dueDate due date field
	 */
	public final void setDueDate(final Date dueDate) {
		if (dueDate != null) {
			// Date is mutable, so a copy is stored to keep the caller's object from changing this
			// model afterwards.
			this.dueDate = new Date(dueDate.getTime());
		} else {
			this.dueDate = null;
		}
	}
	
	/**
	 * Getter for the due date field.
	 * 
	 * @return due date field
	 */
	public Date getDueDate() {
		if (this.dueDate != null) {
			// A copy is returned so changes by the caller do not reach the stored due date.
			return new Date(this.dueDate.getTime());
		} else {
			return null;
		}
	}
	
	/**
	 * Setter for the estimate field.
	 * 
	 * @param estimate estimate field
	 */
	public final void setEstimate(final String estimate) {
		this.estimate = estimate;
	}
	
	/**
	 * Getter for the estimate field.
	 * 
	 * @return estimate field
	 */
	public String getEstimate() {
		return this.estimate;
	}
	
	/**
	 * Setter for the done ratio field.
	 * 
	 * @param doneRatio done ratio field
	 */
	public final void setDoneRatio(final String doneRatio) {
		this.doneRatio = doneRatio;
	}
	
	/**
	 * Getter for the done ratio field.
	 * 
	 * @return done ratio field
	 */
	public String getDoneRatio() {
		return this.doneRatio;
	}
	
	/**
	 * Setter for the start date field.
	 * 
	 * @param startDate start date field
	 */
	public final void setStartDate(final Date startDate) {
		if (startDate != null) {
			// A copy is stored so later changes to the caller's Date do not change this model.
			this.startDate = new Date(startDate.getTime());
		} else {
			this.startDate = null;
		}
	}
	
	/**
	 * Getter for the start date field.
	 * 
	 * @return start date field
	 */
	public Date getStartDate() {
		if (this.startDate != null) {
			// A copy is returned so changes by the caller do not reach the stored start date.
			return new Date(this.startDate.getTime());
		} else {
			return null;
		}
	}
	
	/**
	 * Setter for the tracker field.
	 * 
	 * @param tracker tracker field
	 */
	public final void setTracker(final String tracker) {
		this.tracker = tracker;
	}
	
	/**
	 * Getter for the tracker field.
	 * 
	 * @return tracker field
	 */
	public String getTracker() {
		return this.tracker;
	}
	
	/**
	 * Setter for the version field.
	 * 
	 * @param version version field
	 */
	public final void setVersion(final String version) {
		this.version = version;
	}
	
	/**
	 * Getter for the version field.
	 * 
	 * @return version field
	 */
	public final String getVersion() {
		return this.version;
	}
	
	/**
	 * Setter for the assignee field.
	 * 
	 * @param assignee assignee field
	 */
	public final void setAssignedTo(final String assignee) {
		this.assignedTo = assignee;
	}
	
	/**
	 * Getter for the assignee field.
	 * 
	 * @return the assignee field
	 */
	public final String getAssignedTo() {
		return this.assignedTo;
	}
	
	/**
	 * Gets the issue ID of the parent issue.
	 * 
	 * @return the parent ID
	 */
	public String getParentId() {
		return this.parentId;
	}
	
	/**
	 * Setter for the parent ID.
	 * 
	 * @param parentId the parent ID
	 */
	public final void setParentId(final String parentId) {
		this.parentId = parentId;
	}
	
	public IssueManagementServiceType getServiceType() {
		return IssueManagementServiceType.REDMINE;
	}
}
