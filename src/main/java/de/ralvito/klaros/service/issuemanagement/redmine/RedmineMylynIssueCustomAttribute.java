package de.ralvito.klaros.service.issuemanagement.redmine;

import de.ralvito.klaros.service.issuemanagement.IssueCustomFieldType;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomAttribute;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redmine specific overwrite of class MylynIssueCustomAttribute.
 *
 */
public class RedmineMylynIssueCustomAttribute extends MylynIssueCustomAttribute implements Serializable {
    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RedmineMylynIssueCustomAttribute.class);
    
    /**
     * Serial version uid.
     */
    private static final long serialVersionUID = 7608201746861771794L;
    
    /**
     * Date format used by redmine.
     */
    private static final String REDMINE_DATE_FORMAT = "yyyy-MM-dd";
   
    /**
     * Date format used by klaros for a ui representation.
     */
    private static final String KLAROS_DATE_FORMAT = "dd.MM.yyyy";

    /**
     * Constructor for new mylyn issue custom attribute.
     * 
     * @param id attribute id
     * @param label attribute label
     * @param value issue custom attribute value
     * @param type data type.
     * @param values drop down values
     * @param isOptional is attribute optional
     */
    public RedmineMylynIssueCustomAttribute(final String id, final String label, final String value, final List<String> values,
        final IssueCustomFieldType type, final boolean isOptional) {
        
        super(id, label, value, values, type, isOptional);
    }
    
    /**
     * Converts a string from the redmine date notation to the klaros date notation.
     * 
     * @param date redmine date string yyyy-MM-dd
     * @return klaros date string dd.MM.yyyy if date can be parsed, else null.
     */
    public static final String toKlarosDate(final String date) {
        String result = null;
        try {
            if (date != null) {
                // Each call creates its own SimpleDateFormat instances, because that class is not
                // thread safe. The year, month and day are reordered from year first to day first.
                result = new SimpleDateFormat(KLAROS_DATE_FORMAT).format(new SimpleDateFormat(REDMINE_DATE_FORMAT).parse(date));
            }
        } catch (ParseException ex) {
            // An unparsable string gives null, just like a null input, so callers cannot tell the
            // two cases apart.
            result = null;
        }
        return result;
    }
    
    /**
     * Converts a string from the klaros date notation to redmine date notation.
     * 
     * @param date klaros date string dd.MM.yyyy
     * @return redmine date string yyyy-MM-dd if date can be parsed, else null.
     */
    public static final String toRedmineDate(final String date) {
        String result = null;
        try {
            if (date != null) {
                // This reverses toKlarosDate. SimpleDateFormat is lenient by default, so
                // out-of-range parts roll over instead of failing.
                result = new SimpleDateFormat(REDMINE_DATE_FORMAT).format(new SimpleDateFormat(KLAROS_DATE_FORMAT).parse(date));
            }
        } catch (ParseException ex) {
            result = null;
        }
        return result;
    }

    /**
     * Gets the value as date.
     * 
     * @return the value as date
     */
    @Override
    public Date getDateValue() {
        Date result = null;
        try {
            // A blank value means no date and is not parsed.
            if (StringUtils.isNotBlank(this.getValue())) {
                result = new SimpleDateFormat(KLAROS_DATE_FORMAT).parse(this.getValue());
            }
        } catch (ParseException ex) {
            // Parse failures are only logged, and the method returns null instead of throwing.
            LOG.warn("", ex);
        }
        return result;
    }
    
    /**
     * Sets the value as date.
     * 
     * @param dateValue the value as date
     */
    @Override
    public void setDateValue(final Date dateValue) {
        if (dateValue != null) {
            // The value is stored in the day-first format that getDateValue parses, so the time of
            // day is lost on a round trip.
            this.setValue(new SimpleDateFormat(KLAROS_DATE_FORMAT).format(dateValue));
        } else {
            this.setValue(null);
        }
    }
}
