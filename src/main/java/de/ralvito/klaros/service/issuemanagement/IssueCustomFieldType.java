package de.ralvito.klaros.service.issuemanagement;

import java.io.Serializable;

/**
 * The kind of a custom field of an issue management system.
 */
public interface IssueCustomFieldType extends Serializable {

	int getCode();
}
