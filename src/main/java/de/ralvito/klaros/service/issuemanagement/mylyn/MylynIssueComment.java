package de.ralvito.klaros.service.issuemanagement.mylyn;

import java.io.Serializable;

import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;

/**
 * A comment of an issue, read from its Mylyn task comment.
 */
public class MylynIssueComment implements Serializable {

	private static final long serialVersionUID = 6803744851254170237L;

	private final Integer count;

	private final String text;

	public MylynIssueComment(TaskCommentMapper mapper) {
		this.count = mapper.getNumber();
		this.text = mapper.getText();
	}

	/**
	 * @return The number of the comment within its issue.
	 */
	public Integer getCount() {
		return count;
	}

	public String getText() {
		return text;
	}
}
