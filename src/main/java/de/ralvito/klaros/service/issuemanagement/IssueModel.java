package de.ralvito.klaros.service.issuemanagement;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * An issue as read from or written to an issue management system.
 */
public interface IssueModel extends Serializable {

	String getId();

	void setId(String id);

	String getOwner();

	void setOwner(String owner);

	String getReporter();

	void setReporter(String reporter);

	String getPriority();

	void setPriority(String priority);

	String getResolution();

	void setResolution(String resolution);

	String getStatus();

	void setStatus(String status);

	String getSummary();

	void setSummary(String summary);

	String getDescription();

	void setDescription(String description);

	Date getCreationDate();

	void setCreationDate(Date creationDate);

	Date getLastChanged();

	void setLastChanged(Date lastChanged);

	/**
	 * @return The custom field values of this issue, keyed by field id; modifiable.
	 */
	Map<String, IssueCustomAttribute> getCustomFieldAttributes();

	/**
	 * @return The custom fields the issue management system declares, keyed by field id.
	 */
	Map<String, IssueCustomField> getCustomFields();

	IssueManagementServiceType getServiceType();
}
