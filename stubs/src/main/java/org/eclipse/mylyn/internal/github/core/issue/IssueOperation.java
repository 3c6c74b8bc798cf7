/*
 * Stand-in for the unserved Mylyn GitHub connector API: the operations posted with an issue
 * (the value of the task data's operation attribute).
 */
package org.eclipse.mylyn.internal.github.core.issue;

public enum IssueOperation {

	LEAVE("leave", "Leave"),
	CLOSE("close", "Close"),
	REOPEN("reopen", "Reopen");

	private final String id;
	private final String label;

	IssueOperation(String id, String label) {
		this.id = id;
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * @return the operation with this id, or null
	 */
	public static IssueOperation fromId(String id) {
		for (IssueOperation operation : values()) {
			if (operation.id.equals(id)) {
				return operation;
			}
		}
		return null;
	}
}
