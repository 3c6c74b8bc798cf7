/* Stand-in for the unserved Mantis Mylyn connector API: a ticket as built-in values by key plus custom values by field name. */
package com.itsolut.mantis.core.model;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MantisTicket implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The built-in ticket fields. The key is the task attribute id and the field name on the wire;
     * enumeration fields (priority, status, ...) hold the numeric value, versions and category their names.
     */
    public enum Key {
        PROJECT("project"), SUMMARY("summary"), DESCRIPTION("description"), CATEOGRY("category"),
        PRIORITY("priority"), SEVERITY("severity"), STATUS("status"), RESOLUTION("resolution"),
        REPRODUCIBILITY("reproducibility"), PROJECTION("projection"), ETA("eta"), VIEW_STATE("view_state"),
        REPORTER("reporter"), ASSIGNED_TO("handler"), VERSION("version"), TARGET_VERSION("target_version"),
        FIXED_IN("fixed_in_version"), STEPS_TO_REPRODUCE("steps_to_reproduce"),
        ADDITIONAL_INFO("additional_information"), DATE_SUBMITTED("date_submitted"), LAST_UPDATED("last_updated");

        private final String key;

        Key(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private final int id;

    private final Map<Key, String> values = new EnumMap<Key, String>(Key.class);

    private final Map<String, String> customFieldValues = new LinkedHashMap<String, String>();

    public MantisTicket(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getValue(Key key) {
        return values.get(key);
    }

    public void putBuiltinValue(Key key, String value) {
        values.put(key, value);
    }

    public Map<Key, String> getValues() {
        return values;
    }

    public Map<String, String> getCustomFieldValues() {
        return customFieldValues;
    }
}
