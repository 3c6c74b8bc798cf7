/* Stand-in for the unserved Mantis Mylyn connector API: a custom field definition of a project. */
package com.itsolut.mantis.core.model;

import java.io.Serializable;

public class MantisCustomField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;

    private final String name;

    private final MantisCustomFieldType type;

    private final String[] possibleValues;

    private final String defaultValue;

    public MantisCustomField(int id, String name, MantisCustomFieldType type, String[] possibleValues, String defaultValue) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.possibleValues = possibleValues;
        this.defaultValue = defaultValue;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public MantisCustomFieldType getType() {
        return type;
    }

    /**
     * Null for kinds without a value list.
     */
    public String[] getPossibleValues() {
        return possibleValues;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
