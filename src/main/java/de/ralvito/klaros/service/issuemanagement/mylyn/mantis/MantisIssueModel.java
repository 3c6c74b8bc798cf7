/*
 * Builds a Mantis issue model from Mylyn task data. The superclass takes the task mapping and both
 * custom field maps, and then the constructor looks up each Mantis-specific attribute on the task
 * data root by its ticket key and copies it into a field. Reproducibility is stored as the option
 * text for the attribute's current value, while severity comes from the task mapping rather than
 * the task data. The remaining methods are plain accessors, and the service type is fixed to
 * Mantis.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn.mantis;

import com.itsolut.mantis.core.model.MantisTicket;

import de.ralvito.klaros.service.issuemanagement.IssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueManagementServiceType;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueModel;

import java.util.Map;

import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;

/**
 * Extends the {@link MylynIssueModel} for the mantis service
 * 
 */
public class MantisIssueModel extends MylynIssueModel {

  private static final long serialVersionUID = -756098685186898781L;

  /**
   * Each of these fields stays null when the task data carries no attribute for its key; after
   * construction the setters may overwrite them freely.
   */
  private String category;
  private String severity;
  private String reproducibility;
  private String additionalInformation;
  private String assignedTo;
  private String productVersion;
  private String targetVersion;
  private String fixedInVersion;
  private String stepsToReproduce;

  /**
   * Creates a MantisIssueModel with a Mylyn task mapping
   * 
   * @param taskMapping The Mylyn task mapping to the MantisIssueModel
   * @param customFieldAttributes The available custom fields from service
   * @param customFields The customFields from the Mylyn task data
   * @param taskData The mylyn task data
   */
  public MantisIssueModel(ITaskMapping taskMapping, Map<String, IssueCustomAttribute> customFieldAttributes,
      Map<String, IssueCustomField> customFields, TaskData taskData) {
    // The superclass fills the common issue fields from the mapping and the custom field maps
    // before the Mantis-specific attributes are read below.
    super(taskMapping, customFieldAttributes, customFields);
    // Every lookup follows the same pattern: fetch by key from the root attribute and copy the
    // value only if the attribute exists, so a missing attribute never throws and leaves the field
    // unset.
    final TaskAttribute categoryAttribute = taskData.getRoot().getAttribute(MantisTicket.Key.CATEOGRY.getKey());
    if (categoryAttribute != null) {
      this.category = categoryAttribute.getValue();
    }
    final TaskAttribute reproducibilityAttribute =
        taskData.getRoot().getAttribute(MantisTicket.Key.REPRODUCIBILITY.getKey());
    if (reproducibilityAttribute != null) {
      // Unlike the other attributes, reproducibility stores the option text that the current value
      // maps to, not the raw value. If the value has no matching option, the field takes whatever
      // getOption returns for it.
      this.reproducibility = reproducibilityAttribute.getOption(reproducibilityAttribute.getValue());
    }
    final TaskAttribute additionalInformationAttribute =
        taskData.getRoot().getAttribute(MantisTicket.Key.ADDITIONAL_INFO.getKey());
    if (additionalInformationAttribute != null) {
      this.additionalInformation = additionalInformationAttribute.getValue();
    }
    final TaskAttribute assignedToAttribute = taskData.getRoot().getAttribute(MantisTicket.Key.ASSIGNED_TO.getKey());
    if (assignedToAttribute != null) {
      this.assignedTo = assignedToAttribute.getValue();
    }
    final TaskAttribute productVersionAttribute = taskData.getRoot().getAttribute(MantisTicket.Key.VERSION.getKey());
    if (productVersionAttribute != null) {
      this.productVersion = productVersionAttribute.getValue();
    }
    final TaskAttribute targetVersionAttribute =
        taskData.getRoot().getAttribute(MantisTicket.Key.TARGET_VERSION.getKey());
    if (targetVersionAttribute != null) {
      this.targetVersion = targetVersionAttribute.getValue();
    }
    final TaskAttribute fixedInVersionAttribute = taskData.getRoot().getAttribute(MantisTicket.Key.FIXED_IN.getKey());
    if (fixedInVersionAttribute != null) {
      this.fixedInVersion = fixedInVersionAttribute.getValue();
    }
    final TaskAttribute stepsToReproduceAttribute =
        taskData.getRoot().getAttribute(MantisTicket.Key.STEPS_TO_REPRODUCE.getKey());
    if (stepsToReproduceAttribute != null) {
      this.stepsToReproduce = stepsToReproduceAttribute.getValue();
    }
    // Severity is taken from the task mapping and not from the task data. Because setSeverity is
    // final, calling it here cannot reach a subclass override before that subclass is initialised.
    setSeverity(taskMapping.getSeverity());
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public String getCategory() {
    return category;
  }

  /**
   * Final, so the severity read and write used during construction behave the same in every
   * subclass.
   */
  public final String getSeverity() {
    return severity;
  }

  public final void setSeverity(String severity) {
    this.severity = severity;
  }

  public void setReproducibility(String reproducibility) {
    this.reproducibility = reproducibility;
  }

  public String getReproducibility() {
    return reproducibility;
  }

  public String getAdditionalInformation() {
    return additionalInformation;
  }

  public void setAdditionalInformation(String additionalInformation) {
    this.additionalInformation = additionalInformation;
  }

  public String getAssignedTo() {
    return assignedTo;
  }

  public void setAssignedTo(String assignedTo) {
    this.assignedTo = assignedTo;
  }

  public String getProductVersion() {
    return productVersion;
  }

  public void setProductVersion(String productVersion) {
    this.productVersion = productVersion;
  }

  public String getTargetVersion() {
    return targetVersion;
  }

  public void setTargetVersion(String targetVersion) {
    this.targetVersion = targetVersion;
  }

  public String getFixedInVersion() {
    return fixedInVersion;
  }

  public void setFixedInVersion(String fixedInVersion) {
    this.fixedInVersion = fixedInVersion;
  }

  public String getStepsToReproduce() {
    return stepsToReproduce;
  }

  public void setStepsToReproduce(String stepsToReproduce) {
    this.stepsToReproduce = stepsToReproduce;
  }

  /**
   * @see de.ralvito.klaros.service.issuemanagement.IssueModel#getServiceType()
   */
  @Override
  public IssueManagementServiceType getServiceType() {
    // Constant, so callers can tell this model apart from models built for other issue services.
    return IssueManagementServiceType.MANTIS;
  }

}
