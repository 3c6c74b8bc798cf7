/*
 * Holds one custom attribute value, kept either as a single string or as a list of strings,
 * together with its field id, label, type and optional flag. The typed accessors read and write
 * that one string: booleans as true or false text, dates as dd.MM.yyyy and date-times as
 * dd.MM.yyyy HH:mm. The values list is stored and returned as the same object, not a copy.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn;

import de.ralvito.klaros.service.issuemanagement.IssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.IssueCustomFieldType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MylynIssueCustomAttribute implements IssueCustomAttribute {

    private static final Logger LOG = LoggerFactory.getLogger(MylynIssueCustomAttribute.class);

    public static final String DATE_TIME_PATTERN = "dd.MM.yyyy HH:mm";

    public static final String DATE_PATTERN = "dd.MM.yyyy";

    private static final long serialVersionUID = -1889577346287745577L;

    private final String id;

    private final String label;

    private String value;

    private List<String> values;

    private final IssueCustomFieldType type;

    private final boolean optional;

    public MylynIssueCustomAttribute(String id, String label, String value, List<String> values, IssueCustomFieldType type,
            boolean optional) {
        super();
        this.id = id;
        this.label = label;
        this.value = value;
        this.values = values;
        this.type = type;
        this.optional = optional;
    }

    public IssueCustomFieldType getType() {
        return type;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public List<String> getValues() {
        return values;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    /**
     * Boolean.valueOf yields true only for the text true in any letter case, so null or any other
     * value reads as false.
     */
    public Boolean getBooleanValue() {
        return Boolean.valueOf(value);
    }

    public void setBooleanValue(Boolean boolValue) {
        value = boolValue.toString();
    }

    /**
     * A blank value gives null, and text that does not parse is logged and also gives null.
     * Because parse may stop before the end of the text, a value with a trailing time still yields
     * just its date.
     */
    public Date getDateValue() {
        Date result = null;
        try {
            if (StringUtils.isNotBlank(value)) {
                // A new formatter is made on each call because SimpleDateFormat keeps mutable
                // state and is not meant to be shared between threads.
                result = new SimpleDateFormat(MylynIssueCustomAttribute.DATE_PATTERN).parse(value);
            }
        } catch (ParseException e) {
            LOG.warn("", e);
        }
        return result;
    }

    /**
     * Null clears the value. Otherwise only the date is written, so passing a date-time here drops
     * its hours and minutes.
     */
    public void setDateValue(Date dateValue) {
        if (dateValue != null) {
            value = new SimpleDateFormat(MylynIssueCustomAttribute.DATE_PATTERN).format(dateValue);
        } else {
            value = null;
        }
    }

    /**
     * Needs both date and time: a value holding only dd.MM.yyyy fails to parse, so this method
     * returns null for it.
     */
    public Date getDateTimeValue() {
        Date result = null;
        try {
            if (StringUtils.isNotBlank(value)) {
                result = new SimpleDateFormat(MylynIssueCustomAttribute.DATE_TIME_PATTERN).parse(value);
            }
        } catch (ParseException e) {
            LOG.warn("", e);
        }
        return result;
    }

    public void setDateTimeValue(Date dateValue) {
        if (dateValue != null) {
            value = new SimpleDateFormat(MylynIssueCustomAttribute.DATE_TIME_PATTERN).format(dateValue);
        } else {
            value = null;
        }
    }

    public boolean isOptional() {
        return optional;
    }

}
