/* Stand-in for the unserved Mantis Mylyn connector API: the kinds of Mantis custom fields. */
package com.itsolut.mantis.core.model;

public enum MantisCustomFieldType {
    STRING, NUMERIC, FLOAT, ENUM, EMAIL, CHECKBOX, LIST, MULTILIST, DATE, RADIO, TEXTAREA;

    /**
     * Multi-valued kinds hold their values pipe-joined in one text.
     */
    public boolean isMultiple() {
        return this == CHECKBOX || this == MULTILIST;
    }
}
