/*
 * Turns one Jira issue, as read by the Jira REST client, into a BaseIssueModel. The first
 * constructor copies key, project, type, people, priority, resolution, status, dates, versions,
 * components and, for subtasks, the parent key out of an Issue. The second constructor starts a
 * nearly empty model from a project key and type. Both hand the custom field maps straight to the
 * base class. The due date and the three name lists are copied on every get and set, so callers
 * never share those internal objects with the model.
 */
package de.ralvito.klaros.service.issuemanagement.jira;

import com.atlassian.jira.rest.client.api.domain.BasicComponent;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.IssueField;
import com.atlassian.jira.rest.client.api.domain.Version;

import de.ralvito.klaros.service.issuemanagement.BaseIssueModel;
import de.ralvito.klaros.service.issuemanagement.IssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueManagementServiceType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONObject;
import org.joda.time.DateTime;

public class JiraRestIssueModel extends BaseIssueModel implements Serializable {

    private static final long serialVersionUID = 8253805305517458055L;

    private String key;

    private String project;

    private String type;

    private Date dueDate;

    private String environment;

    private List<String> fixVersions = new ArrayList<>();

    private List<String> affectedVersions = new ArrayList<>();

    private List<String> components = new ArrayList<>();

    /**
     * Key of the parent issue. The first constructor fills it only for subtasks; otherwise it
     * stays null until set.
     */
    private String parent;

    /**
     * Reads everything from the given Issue once, so later changes to the Issue do not reach the
     * model. The custom field maps go to the base class before any issue field is read.
     */
    public JiraRestIssueModel(Issue issue,
            Map<String, IssueCustomAttribute> customFieldAttributes,
            Map<String, IssueCustomField> customFields) {
        super(customFieldAttributes, customFields);

        // Project and issue type are read without null checks, so the Issue must carry both.
        project = issue.getProject().getKey();
        type = issue.getIssueType().getName();
        key = issue.getKey();
        // The Joda DateTime becomes a java.util.Date through its epoch milliseconds. A missing due
        // date leaves the field null.
        DateTime dueDateTime = issue.getDueDate();
        if (dueDateTime != null) {
            dueDate = new Date(dueDateTime.toDate().getTime());
        }
        // The environment is looked up by field id and cast to String. It stays null when the
        // issue has no such field.
        IssueField environmentField = issue.getField("environment");
        if (environmentField != null) {
            environment = (String) environmentField.getValue();
        }
        // Versions and components keep only their names. Each is an empty list when the issue
        // reports none.
        if (issue.getAffectedVersions() != null) {
            for (Version version : issue.getAffectedVersions()) {
                affectedVersions.add(version.getName());
            }
        }
        if (issue.getFixVersions() != null) {
            for (Version version : issue.getFixVersions()) {
                fixVersions.add(version.getName());
            }
        }
        if (issue.getComponents() != null) {
            for (BasicComponent component : issue.getComponents()) {
                components.add(component.getName());
            }
        }
        // The inherited id is set to the issue key, the same string that key holds.
        setId(issue.getKey());

        // The owner is the user name. An issue without an assignee gets a null owner.
        if (issue.getAssignee() != null) {
            if (issue.getAssignee().getName() != null) {
                setOwner(issue.getAssignee().getName());
            }
        } else {
            setOwner(null);
        }

        // Same rule as for the owner: the name, null without a reporter.
        if (issue.getReporter() != null) {
            if (issue.getReporter().getName() != null) {
                setReporter(issue.getReporter().getName());
            }
        } else {
            setReporter(null);
        }

        // Priority, resolution and status keep only their names, and each becomes null when the
        // issue has none.
        setPriority(
                issue.getPriority() != null ? issue.getPriority().getName() : null);
        setResolution(issue.getResolution() != null ? issue.getResolution().getName()
                : null);
        setStatus(issue.getStatus() != null ? issue.getStatus().getName() : null);
        setSummary(issue.getSummary());
        setDescription(issue.getDescription());

        // Creation and update dates follow the due date rule: they are converted through
        // milliseconds and not set at all when absent.
        DateTime creationDateTime = issue.getCreationDate();
        if (creationDateTime != null) {
            setCreationDate(new Date(creationDateTime.toDate().getTime()));
        }

        DateTime lastChangedDateTime = issue.getUpdateDate();
        if (lastChangedDateTime != null) {
            setLastChanged(new Date(lastChangedDateTime.toDate().getTime()));
        }

        // Only subtasks get a parent. The raw parent field value is cast to a JSON object and its
        // key entry is taken.
        if (issue.getIssueType().isSubtask()) {
            IssueField parentField = issue.getField("parent");
            parent = ((JSONObject) parentField.getValue()).optString("key");
        }
    }

    /**
     * Builds a model without a source issue. Only project key and type are set; key, id and dates
     * stay null and the lists empty until set.
     */
    public JiraRestIssueModel(String projectKey, String type,
            Map<String, IssueCustomAttribute> customFieldAttributes,
            Map<String, IssueCustomField> customFields) {
        super(customFieldAttributes, customFields);
        this.project = projectKey;
        this.type = type;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getProject() {
        return project;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Returns a copy, so changing the returned Date cannot change the model. Returns null when no
     * due date is set.
     */
    public Date getDueDate() {
        if (dueDate != null) {
            return new Date(dueDate.getTime());
        } else {
            return null;
        }
    }

    /**
     * Stores a copy of the given date. A null argument is ignored, so it leaves any earlier due
     * date in place rather than clearing it.
     */
    public void setDueDate(Date date) {
        if (date != null) {
            this.dueDate = new Date(date.getTime());
        }

    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    /**
     * Returns a fresh list on each call, so adding to it or removing from it does not touch the
     * model. The fix versions and components getters work the same way.
     */
    public List<String> getAffectedVersions() {
        return new ArrayList<>(affectedVersions);
    }

    /**
     * Copies the given list, so later changes by the caller are not seen. A null argument makes
     * the ArrayList constructor throw NullPointerException. The fix versions and components
     * setters behave the same.
     */
    public void setAffectedVersions(List<String> affectedVersions) {
        this.affectedVersions = new ArrayList<>(affectedVersions);
    }

    public List<String> getFixVersions() {
        return new ArrayList<>(fixVersions);
    }

    public void setFixVersions(List<String> fixVersions) {
        this.fixVersions = new ArrayList<>(fixVersions);
    }

    public List<String> getComponents() {
        return new ArrayList<>(components);
    }

    public void setComponents(List<String> values) {
        this.components = new ArrayList<>(values);
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    /**
     * Reports the Jira REST service type for every model of this class, whatever issue it was
     * built from.
     */
    public IssueManagementServiceType getServiceType() {
        return IssueManagementServiceType.JIRA_REST;
    }

}
