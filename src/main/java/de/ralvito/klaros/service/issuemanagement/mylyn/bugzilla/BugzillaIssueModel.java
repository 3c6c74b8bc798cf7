/*
 * Holds the Bugzilla-specific fields of an issue on top of the shared Mylyn issue model. The
 * constructor hands the task mapping and custom field maps to the parent, takes severity and
 * version from the mapping, and reads the other Bugzilla fields from the root attributes of the
 * given task data. A field whose attribute is absent stays null. BugzillaIssueManagementService
 * builds these models in createNewIssue and buildIssue and reads the getters back in storeIssue
 * when posting task data.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn.bugzilla;

import de.ralvito.klaros.service.issuemanagement.IssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueManagementServiceType;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueModel;

import java.util.Map;

import org.eclipse.mylyn.internal.bugzilla.core.BugzillaAttribute;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;

public class BugzillaIssueModel extends MylynIssueModel {
    
	/**
	 * Fixed serialization id; changing the field set without updating it can break reading
	 * previously serialized instances.
	 */
	private static final long serialVersionUID = 3274192842803341767L;
    private String severity;
    private String version;
    private String keywords;
    private String operatingSystem;
    private String platform;    
    private String milestone;
    /**
     * Raw single-string value of the depends-on attribute, as returned by getValue, not a parsed
     * list of ids.
     */
    private String dependsOn;
    private String blocked;
    /**
     * Holds the bug's file location attribute, not the repository address.
     */
    private String url;
    private String component;
    
    public BugzillaIssueModel(ITaskMapping taskMapping,
            Map<String, IssueCustomAttribute> customFieldAttributes,
            Map<String, IssueCustomField> customFields, TaskData taskData) {
    	// Leaves resolution null at this point; it is set further down from the task data.
    	super(taskMapping, customFieldAttributes, customFields);
        // Severity and version come from the mapping rather than the task data, so they are null
        // whenever the mapping returns null for them.
        setSeverity(taskMapping.getSeverity());
        setVersion(taskMapping.getVersion());
        
        // The task data must not be null, since its root is read without a check. Each lookup
        // below follows the same rule: for example, with no keywords attribute present, keywords
        // stays null and getKeywords returns null.
        TaskAttribute keywordAttribute = taskData.getRoot().getAttribute(BugzillaAttribute.KEYWORDS.getKey());
        if (keywordAttribute != null) {
        	keywords = keywordAttribute.getValue();
        }
        TaskAttribute operatingSystemAttribute = taskData.getRoot().getAttribute(BugzillaAttribute.OP_SYS.getKey());
        if (operatingSystemAttribute != null) {
        	operatingSystem = operatingSystemAttribute.getValue();
        }
        TaskAttribute platformAttribute = taskData.getRoot().getAttribute(BugzillaAttribute.REP_PLATFORM.getKey());
        if (platformAttribute != null) {
        	platform = platformAttribute.getValue();
        }
        TaskAttribute milestoneAttribute = taskData.getRoot().getAttribute(BugzillaAttribute.TARGET_MILESTONE.getKey());
        if (milestoneAttribute != null) {
        	milestone = milestoneAttribute.getValue();
        }
        TaskAttribute dependsOnAttribute = taskData.getRoot().getAttribute(BugzillaAttribute.DEPENDSON.getKey());
        if (dependsOnAttribute != null) {
        	dependsOn = dependsOnAttribute.getValue();
        }
        TaskAttribute blockedAttribute = taskData.getRoot().getAttribute(BugzillaAttribute.BLOCKED.getKey());
        if (blockedAttribute != null) {
        	blocked = blockedAttribute.getValue();
        }
        TaskAttribute urlAttribute = taskData.getRoot().getAttribute(BugzillaAttribute.BUG_FILE_LOC.getKey());
        if (urlAttribute != null) {
        	url = urlAttribute.getValue();
        }        
        // Resolution has no field here and is stored through the parent's setter, which storeIssue
        // later reads via getResolution.
        TaskAttribute resolutionAttribute = taskData.getRoot().getAttribute(BugzillaAttribute.RESOLUTION.getKey());
        if (resolutionAttribute != null) {
        	setResolution(resolutionAttribute.getValue());
        }
        TaskAttribute componentAttribute = taskData.getRoot().getAttribute(BugzillaAttribute.COMPONENT.getKey());
        if (componentAttribute != null) {
        	component = componentAttribute.getValue();
        }        
    }
    
    /**
     * Returns the severity.
     * @return the severity
     */
    public final String getSeverity() {
        return severity;
    }
    /**
     * Sets the severity.
     * @param severity the severity to set
     */
    public final void setSeverity(String severity) {
        // Final because the constructor calls it; an override would run before a subclass's own
        // fields were initialized.
        this.severity = severity;
    }
    /**
     * Returns the version.
     * @return the version
     */
    public final String getVersion() {
        return version;
    }
    /**
     * Sets the version.
     * @param version the version to set
     */
    public final void setVersion(String version) {
        // Final for the same reason as setSeverity, as the constructor calls it too.
        this.version = version;
    }
    
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }
    
    public String getKeywords() {
        return keywords;
    }
    
    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }
    
    public String getOperatingSystem() {
        return operatingSystem;
    }
    
    public void setPlatform(String platform) {
        this.platform = platform;
    }
    
    public String getPlatform() {
        return platform;
    }
    
    public void setMilestone(String milestone) {
        this.milestone = milestone;
    }
    
    public String getMilestone() {
        return milestone;
    }
    
    public void setDependsOn(String dependsOn) {
        this.dependsOn = dependsOn;
    }
    
    public String getDependsOn() {
        return dependsOn;
    }
    
    public void setBlocked(String blocked) {
        this.blocked = blocked;
    }
    
    public String getBlocked() {
        return blocked;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public String getUrl() {
        return url;
    }
    
    public void setComponent(String component) {
        this.component = component;
    }
    
    public String getComponent() {
        return component;
    }

	public IssueManagementServiceType getServiceType() {
		// Matches the service's own service type, so models and service report the same tracker
		// kind.
		return IssueManagementServiceType.BUGZILLA;
	}
}
