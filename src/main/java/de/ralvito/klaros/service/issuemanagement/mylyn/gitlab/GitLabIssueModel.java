package de.ralvito.klaros.service.issuemanagement.mylyn.gitlab;

import de.ralvito.klaros.service.issuemanagement.IssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueManagementServiceType;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueComment;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueModel;
import de.ralvito.klaros.util.ListUtil;
import de.weingardt.mylyn.gitlab.core.GitlabAction;
import de.weingardt.mylyn.gitlab.core.GitlabAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;

/**
 * GitLab issue model, with assignee, labels, milestone and comments read from the task data. The
 * action sent on save is derived whenever the status changes.
 */
public class GitLabIssueModel extends MylynIssueModel {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -8073659842163679479L;

    /* Assigned to field */
    private String assignee;

    /**
     * List of labels.
     */
    private List<String> labels;

    /**
     * Milestone.
     */
    private String milestone;

    /**
     * Action on save task data.
     */
    private String action;

    /**
     * List of task comments.
     */
    private List<MylynIssueComment> comments;

    /**
     * Constructor.
     */
    public GitLabIssueModel(ITaskMapping taskMapping, Map<String, IssueCustomAttribute> customFieldAttributes, Map<String, IssueCustomField> customFields, TaskData taskData) {
        super(taskMapping, customFieldAttributes, customFields);
        /* Assigned to field */
        TaskAttribute assigneeAttribute = taskData.getRoot().getAttribute(GitlabAttribute.ASSIGNEE.getTaskKey());
        // A missing attribute leaves assignee and milestone null, while labels default to an empty
        // list.
        if (assigneeAttribute != null) {
            this.assignee = assigneeAttribute.getValue();
        }
        TaskAttribute labelsAttribute = taskData.getRoot().getAttribute(GitlabAttribute.LABELS.getTaskKey());
        if (labelsAttribute != null) {
            this.labels = splitValues(labelsAttribute.getValue());
        } else {
            this.labels = new ArrayList<>();
        }
        TaskAttribute milestoneAttribute = taskData.getRoot().getAttribute(GitlabAttribute.MILESTONE.getTaskKey());
        if (milestoneAttribute != null) {
            this.milestone = milestoneAttribute.getValue();
        }
        /* Comments */
        this.comments = new ArrayList<MylynIssueComment>();
        // Comments are read from consecutive keys "task.common.comment-1", "-2" and so on,
        // stopping at the first number that is missing. A gap in the numbering drops every later
        // comment.
        TaskAttribute comment = null;
        int i = 0;
        do {
            comment = taskData.getRoot().getAttribute(TaskAttribute.PREFIX_COMMENT + (i + 1));
            if (comment != null) {
                TaskCommentMapper commentMapper = TaskCommentMapper.createFrom(comment);
                this.comments.add(new MylynIssueComment(commentMapper));
            }
            i++;
        } while (comment != null);
        // Orders comments by their count. A comment with a null count would fail in the
        // comparison.
        Collections.sort(this.comments, new Comparator<MylynIssueComment>() {
            @Override
            public int compare(MylynIssueComment o1, MylynIssueComment o2) {
                return o1.getCount().compareTo(o2.getCount());
            }
        });
    }

    /**
     * Split string value by separator.
     * 
     * @param value the string with comma delimited list
     * @return list of string values
     */
    private static List<String> splitValues(String value) {
        List<String> result = new ArrayList<String>();
        if (!value.isEmpty()) {
            result.addAll(ListUtil.getList(value.split(",")));
        }
        return result;
    }

    /**
     * @return the assignee
     */
    public String getAssignee() {
        return assignee;
    }

    /**
     * @param assignee the assignee to set
     */
    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    /**
     * @return the labels
     */
    public List<String> getLabels() {
        return labels;
    }

    /**
     * @param labels the labels to set
     */
    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    /**
     * @return the milestone
     */
    public String getMilestone() {
        return milestone;
    }

    /**
     * @param value the milestone to set
     */
    public void setMilestone(String value) {
        this.milestone = value;
    }

    /**
     * @return the action
     */
    public String getAction() {
        return action;
    }

    /**
     * @param action the action to set
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Sets the status and derives the action (close, reopen or leave) from the status change.
     */
    @Override
    public final void setStatus(String status) {
        // Must run before super.setStatus, because getStatus() still returns the old value here.
        // Old "opened" to new "closed" gives CLOSE, and old "closed" to new "opened" gives REOPEN.
        // The same value, or null on either side, gives LEAVE. A change from any other old value
        // keeps the action as it was.
        if (status != null && getStatus() != null && !status.equals(getStatus())) {
            if ("opened".equals(getStatus())) {
                action = GitlabAction.CLOSE.label;
            } else if ("closed".equals(getStatus())) {
                action = GitlabAction.REOPEN.label;
            }
        } else {
            action = GitlabAction.LEAVE.label;
        }
        super.setStatus(status);
    }

    /**
     * @return the comments
     */
    public List<MylynIssueComment> getComments() {
        return comments;
    }

    /**
     * @param comments the comments to set
     */
    public void setComments(List<MylynIssueComment> comments) {
        this.comments = comments;
    }

    /**
     * @return the service type
     */
    public IssueManagementServiceType getServiceType() {
        return IssueManagementServiceType.GITLAB;
    }

}
