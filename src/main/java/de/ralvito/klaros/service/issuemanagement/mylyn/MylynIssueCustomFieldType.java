/*
 * Lists the custom field kinds, each with a fixed numeric code. It maps to them from stored codes
 * and from the field types of Bugzilla, Trac, Mantis, Redmine and Jira. A static map from code to
 * constant backs valueOf(int) and convert. toString gives a display label, and isMultiple singles
 * out MULTIPLE_SELECTION.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn;

import com.itsolut.mantis.core.model.MantisCustomFieldType;

import de.ralvito.klaros.service.issuemanagement.IssueCustomFieldType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.mylyn.internal.bugzilla.core.BugzillaCustomField;

public enum MylynIssueCustomFieldType implements IssueCustomFieldType {

    UNKNOWN(0),

    FREE_TEXT(1),

    DROP_DOWN(2),

    MULTIPLE_SELECTION(3),

    LARGE_TEXT(4),

    DATE_TIME(5),

    CHECKBOX(6),

    CHECKBOXES(7),

    RADIO(8),

    DATE(9),

    AUTO_COMPLETE(10);

    /**
     * Built once when the class loads. Since the codes are unique, each code from 0 (UNKNOWN)
     * through 10 (AUTO_COMPLETE) maps to exactly one constant.
     */
    private static final Map<Integer, MylynIssueCustomFieldType> ENUM_MAP;
    static {
        ENUM_MAP = new HashMap<Integer, MylynIssueCustomFieldType>();
        for (MylynIssueCustomFieldType element : EnumSet.allOf(MylynIssueCustomFieldType.class)) {
            ENUM_MAP.put(element.getCode(), element);
        }
    }

    private final int code;

    MylynIssueCustomFieldType(int code) {
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }

    /**
     * Overloads the generated valueOf(String). A code outside 0 to 10 gives null, not UNKNOWN.
     */
    public static MylynIssueCustomFieldType valueOf(int value) {
        return ENUM_MAP.get(value);
    }

    /**
     * Non-numeric text becomes -1, a code no constant uses, so callers get null from the map
     * instead of an exception.
     */
    private static int parseInt(String type) {
        try {
            return Integer.parseInt(type);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Gives a readable label instead of the constant name. Every constant has its own case.
     */
    @Override
    public String toString() {
        String result;
        switch (this) {
        case CHECKBOX:
            result = "Checkbox";
            break;
        case CHECKBOXES:
            result = "Checkboxes";
            break;
        case DATE_TIME:
            result = "Date/Time";
            break;
        case DROP_DOWN:
            result = "Drop Down";
            break;
        case LARGE_TEXT:
            result = "Large Text";
            break;
        case MULTIPLE_SELECTION:
            result = "Multiple-Selection Box";
            break;
        case RADIO:
            result = "Radio";
            break;
        case AUTO_COMPLETE:
            result = "Autocomplete";
            break;
        case DATE:
            result = "Date";
            break;
        case FREE_TEXT:
            result = "Free Text";
            break;
        case UNKNOWN:
        default:
            result = "Unknown";
            break;
        }
        return result;
    }

    /**
     * Parses a stored code: "5" gives DATE_TIME, while "abc" gives -1 and then null.
     */
    public static MylynIssueCustomFieldType convert(String change) {
        return ENUM_MAP.get(parseInt(change));
    }

    /**
     * Only drop down, multiple selection, large text and date-time get their own kind; every other
     * Bugzilla type becomes FREE_TEXT.
     */
    public static MylynIssueCustomFieldType fromBugzilla(BugzillaCustomField.FieldType bugzillaFieldType) {
        MylynIssueCustomFieldType result;
        switch (bugzillaFieldType) {
        case DropDown:
            result = MylynIssueCustomFieldType.DROP_DOWN;
            break;
        case MultipleSelection:
            result = MylynIssueCustomFieldType.MULTIPLE_SELECTION;
            break;
        case LargeText:
            result = MylynIssueCustomFieldType.LARGE_TEXT;
            break;
        case DateTime:
            result = MylynIssueCustomFieldType.DATE_TIME;
            break;
        default:
            result = MylynIssueCustomFieldType.FREE_TEXT;
        }
        return result;
    }

    public static MylynIssueCustomFieldType fromTrac(String tracFieldType) {
        // The type is lowercased with Locale.US so that matching does not depend on the default
        // locale; "Select" and "select" both give DROP_DOWN.
        String value = tracFieldType.toLowerCase(Locale.US);
        MylynIssueCustomFieldType result;
        switch (value) {
        case "checkbox":
            result = MylynIssueCustomFieldType.CHECKBOX;
            break;
        case "radio":
            result = MylynIssueCustomFieldType.RADIO;
            break;
        // A Trac date maps to DATE_TIME rather than DATE.
        case "date":
            result = MylynIssueCustomFieldType.DATE_TIME;
            break;
        case "longtext":
        case "longrichtext":
            result = MylynIssueCustomFieldType.LARGE_TEXT;
            break;
        case "select":
        case "singleselect":
        case "person":
            result = MylynIssueCustomFieldType.DROP_DOWN;
            break;
        case "text":
        case "shorttext":
        case "shortrichtext":
        default:
            result = MylynIssueCustomFieldType.FREE_TEXT;
        }
        return result;
    }

    public static MylynIssueCustomFieldType fromMantis(MantisCustomFieldType mantisFieldType) {
        MylynIssueCustomFieldType result;
        switch (mantisFieldType) {
        // A Mantis checkbox field becomes the plural CHECKBOXES, whereas Trac checkbox and Redmine
        // bool fields become CHECKBOX.
        case CHECKBOX:
            result = MylynIssueCustomFieldType.CHECKBOXES;
            break;
        case MULTILIST:
            result = MylynIssueCustomFieldType.MULTIPLE_SELECTION;
            break;
        case DATE:
            result = MylynIssueCustomFieldType.DATE;
            break;
        case ENUM:
        case LIST:
            result = MylynIssueCustomFieldType.DROP_DOWN;
            break;
        case RADIO:
            result = MylynIssueCustomFieldType.RADIO;
            break;
        case TEXTAREA:
            result = MylynIssueCustomFieldType.LARGE_TEXT;
            break;
        default:
            result = MylynIssueCustomFieldType.FREE_TEXT;
        }
        return result;
    }

    public static MylynIssueCustomFieldType fromRedmine(String redmineFieldFormat, boolean multiple) {
        MylynIssueCustomFieldType result;
        // Unlike in fromTrac, the format is matched exactly as given, without lowercasing.
        switch (redmineFieldFormat) {
        case "bool":
            result = MylynIssueCustomFieldType.CHECKBOX;
            break;
        case "date":
            result = MylynIssueCustomFieldType.DATE;
            break;
        case "text":
            result = MylynIssueCustomFieldType.LARGE_TEXT;
            break;
        case "enumeration":
            result = MylynIssueCustomFieldType.DROP_DOWN;
            break;
        // List, user and version fields depend on the multiple flag: true gives MULTIPLE_SELECTION
        // and false gives DROP_DOWN.
        case "list":
        case "user":
        case "version":
            result = multiple ? MylynIssueCustomFieldType.MULTIPLE_SELECTION : MylynIssueCustomFieldType.DROP_DOWN;
            break;
        case "float":
        case "int":
        case "string":
        default:
            result = MylynIssueCustomFieldType.FREE_TEXT;
        }
        return result;
    }

    /**
     * Ignores its argument, so every Jira field type maps to FREE_TEXT.
     */
    public static MylynIssueCustomFieldType fromJira(String jiraFieldType) {
        return MylynIssueCustomFieldType.FREE_TEXT;
    }

    /**
     * True only for MULTIPLE_SELECTION; CHECKBOXES gives false here.
     */
    public boolean isMultiple() {
        return getCode() == MULTIPLE_SELECTION.code;
    }

}
