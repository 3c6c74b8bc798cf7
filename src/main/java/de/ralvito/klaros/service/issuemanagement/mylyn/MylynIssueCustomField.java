/*
 * Describes one custom field: its id, name, description, type, allowed options, default value and
 * whether it is optional. It also creates MylynIssueCustomAttribute instances that carry the
 * field's id, name, type and optional flag.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn;

import de.ralvito.klaros.service.issuemanagement.IssueCustomField;

import java.util.List;

public class MylynIssueCustomField implements IssueCustomField {

    private static final long serialVersionUID = 8268371206426652131L;

    private final String id;

    private final String name;

    private final String description;

    private final List<String> options;

    private final String defaultValue;

    private final MylynIssueCustomFieldType fieldType;

    private final boolean optional;

    public MylynIssueCustomField(String id, String description, String name, MylynIssueCustomFieldType type, List<String> options,
            String defaultValue, boolean optional) {
        super();
        this.id = id;
        this.description = description;
        this.name = name;
        this.fieldType = type;
        this.options = options;
        this.defaultValue = defaultValue;
        this.optional = optional;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public List<String> getOptions() {
        return options;
    }

    /**
     * Adds to the very list given to the constructor, so the caller's list changes too. An
     * unmodifiable list would throw UnsupportedOperationException here.
     */
    public void addOption(String option) {
        options.add(option);
    }

    @Override
    public MylynIssueCustomFieldType getFieldType() {
        return fieldType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isOptional() {
        return optional;
    }

    @Override
    public MylynIssueCustomAttribute createAttribute(String value) {
        return new MylynIssueCustomAttribute(id, name, value != null ? value : defaultValue, null, fieldType, optional);
    }

    /**
     * List values never get the default: the attribute's single value stays null and the list is
     * kept exactly as passed.
     */
    @Override
    public MylynIssueCustomAttribute createAttribute(List<String> values) {
        return new MylynIssueCustomAttribute(id, name, null, values, fieldType, optional);
    }

}
