package de.ralvito.klaros.service.issuemanagement;

import java.io.Serializable;
import java.util.List;

/**
 * The definition of a custom field of an issue management system.
 */
public interface IssueCustomField extends Serializable {

	String getId();

	String getName();

	String getDescription();

	IssueCustomFieldType getFieldType();

	boolean isOptional();

	IssueCustomAttribute createAttribute(String value);

	IssueCustomAttribute createAttribute(List<String> values);
}
