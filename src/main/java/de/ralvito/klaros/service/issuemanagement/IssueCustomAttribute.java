package de.ralvito.klaros.service.issuemanagement;

import java.io.Serializable;
import java.util.List;

/**
 * The value of a custom field in an issue: a single value or a list of values.
 */
public interface IssueCustomAttribute extends Serializable {

	String getId();

	String getLabel();

	String getValue();

	List<String> getValues();
}
