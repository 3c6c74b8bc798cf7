/*
 * Plain holder of the common issue fields, with no checks on any value, so null is accepted
 * everywhere. Subclasses pass their custom field maps to the protected constructor; afterwards the
 * two maps are never null and are handed out as live, mutable objects. getServiceType is left to
 * subclasses.
 */
package de.ralvito.klaros.service.issuemanagement;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the fields that every issue model shares.
 */
public abstract class BaseIssueModel implements IssueModel {

	private static final long serialVersionUID = -2861179476102718283L;

	private String id;
	private String owner;
	private String reporter;
	private String priority;
	private String resolution;
	private String status;
	private String summary;
	private String description;
	private Date creationDate;
	private Date lastChanged;
	/**
	 * Final and never null: a null argument becomes an empty HashMap, so callers can read and put
	 * without checks.
	 */
	private final Map<String, IssueCustomAttribute> customFieldAttributes;
	private final Map<String, IssueCustomField> customFields;

	/**
	 * Both maps start empty and belong to this instance.
	 */
	protected BaseIssueModel() {
		this(null, null);
	}

	/**
	 * @param customFieldAttributes
	 *            The custom field values; null for none. The map is kept as given.
	 * @param customFields
	 *            The declared custom fields; null for none.
	 */
	protected BaseIssueModel(Map<String, IssueCustomAttribute> customFieldAttributes,
			Map<String, IssueCustomField> customFields) {
		// The caller's map is used itself, not copied, so later changes through either reference
		// show up in both.
		this.customFieldAttributes = customFieldAttributes != null ? customFieldAttributes
				: new HashMap<String, IssueCustomAttribute>();
		this.customFields = customFields != null ? customFields : new HashMap<String, IssueCustomField>();
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getOwner() {
		return owner;
	}

	@Override
	public void setOwner(String owner) {
		this.owner = owner;
	}

	@Override
	public String getReporter() {
		return reporter;
	}

	@Override
	public void setReporter(String reporter) {
		this.reporter = reporter;
	}

	@Override
	public String getPriority() {
		return priority;
	}

	@Override
	public void setPriority(String priority) {
		this.priority = priority;
	}

	@Override
	public String getResolution() {
		return resolution;
	}

	@Override
	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String getSummary() {
		return summary;
	}

	@Override
	public void setSummary(String summary) {
		this.summary = summary;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	@Override
	public void setCreationDate(Date creationDate) {
		// The Date is stored as given; since Date is mutable, changing it afterwards changes this
		// issue.
		this.creationDate = creationDate;
	}

	@Override
	public Date getLastChanged() {
		return lastChanged;
	}

	@Override
	public void setLastChanged(Date lastChanged) {
		this.lastChanged = lastChanged;
	}

	/**
	 * Returns the live map: putting or removing attributes changes this issue's custom values
	 * directly.
	 */
	@Override
	public Map<String, IssueCustomAttribute> getCustomFieldAttributes() {
		return customFieldAttributes;
	}

	@Override
	public Map<String, IssueCustomField> getCustomFields() {
		return customFields;
	}
}
