/*
 * Checks MylynIssueCustomFieldType: that each constant's code converts back to that constant, and
 * how the field kinds of several connector libraries map onto it. It also checks how custom
 * attributes keep dates as display text, and how RedmineMylynIssueCustomAttribute converts between
 * its year-first layout and the day-first one.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itsolut.mantis.core.model.MantisCustomFieldType;

import de.ralvito.klaros.service.issuemanagement.redmine.RedmineMylynIssueCustomAttribute;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.eclipse.mylyn.internal.bugzilla.core.BugzillaCustomField;
import org.junit.jupiter.api.Test;

class MylynIssueCustomFieldTypeTest {

	@Test
	void codesConvertBackAndUnknownCodesGiveNull() {
		// Looping over values() covers every constant, so two constants sharing a code would fail
		// here. Text that is not a number and an unused code both give null.
		for (MylynIssueCustomFieldType type : MylynIssueCustomFieldType.values()) {
			assertEquals(type, MylynIssueCustomFieldType.convert(Integer.toString(type.getCode())));
		}
		assertNull(MylynIssueCustomFieldType.convert("x"));
		assertNull(MylynIssueCustomFieldType.valueOf(99));
		assertTrue(MylynIssueCustomFieldType.MULTIPLE_SELECTION.isMultiple());
		assertFalse(MylynIssueCustomFieldType.CHECKBOXES.isMultiple());
	}

	@Test
	void trackerKindsMapOntoTheSharedKinds() {
		assertEquals(MylynIssueCustomFieldType.DROP_DOWN,
				MylynIssueCustomFieldType.fromBugzilla(BugzillaCustomField.FieldType.DropDown));
		// Kinds without a counterpart fall back to a shared kind: BugId becomes FREE_TEXT and a
		// person field becomes DROP_DOWN. For fromRedmine, the boolean turns a user field into
		// MULTIPLE_SELECTION.
		assertEquals(MylynIssueCustomFieldType.FREE_TEXT,
				MylynIssueCustomFieldType.fromBugzilla(BugzillaCustomField.FieldType.BugId));
		assertEquals(MylynIssueCustomFieldType.DATE_TIME, MylynIssueCustomFieldType.fromTrac("Date"));
		assertEquals(MylynIssueCustomFieldType.DROP_DOWN, MylynIssueCustomFieldType.fromTrac("person"));
		assertEquals(MylynIssueCustomFieldType.CHECKBOXES, MylynIssueCustomFieldType.fromMantis(MantisCustomFieldType.CHECKBOX));
		assertEquals(MylynIssueCustomFieldType.DROP_DOWN, MylynIssueCustomFieldType.fromMantis(MantisCustomFieldType.ENUM));
		assertEquals(MylynIssueCustomFieldType.MULTIPLE_SELECTION, MylynIssueCustomFieldType.fromRedmine("user", true));
		assertEquals(MylynIssueCustomFieldType.DROP_DOWN, MylynIssueCustomFieldType.fromRedmine("version", false));
		assertEquals(MylynIssueCustomFieldType.FREE_TEXT, MylynIssueCustomFieldType.fromRedmine("Bool", false));
	}

	@Test
	void customAttributesKeepDatesInTheDisplayFormat() {
		MylynIssueCustomAttribute attribute = new MylynIssueCustomAttribute("d", "D", null, null,
				MylynIssueCustomFieldType.DATE, true);
		// The attribute keeps its value as day.month.year hours:minutes text. getDateValue drops
		// the time part and gives midnight of the same day.
		attribute.setDateTimeValue(new GregorianCalendar(2026, Calendar.MARCH, 5, 14, 30).getTime());
		assertEquals("05.03.2026 14:30", attribute.getValue());
		assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 5).getTime(), attribute.getDateValue());
		// Text in another layout does not parse, so the date getters give null; setting a null
		// date then clears the value.
		attribute.setValue("2026-03-05");
		assertNull(attribute.getDateTimeValue());
		attribute.setDateValue(null);
		assertNull(attribute.getValue());

		// toKlarosDate turns year-month-day into day.month.year, and toRedmineDate turns it back.
		// Text that is not year-month-day gives null.
		assertEquals("05.03.2026", RedmineMylynIssueCustomAttribute.toKlarosDate("2026-03-05"));
		assertEquals("2026-03-05", RedmineMylynIssueCustomAttribute.toRedmineDate("05.03.2026"));
		assertNull(RedmineMylynIssueCustomAttribute.toKlarosDate("5 March"));
		// When the constructor is given day-first text, the subclass still parses it as a date.
		RedmineMylynIssueCustomAttribute redmine = new RedmineMylynIssueCustomAttribute("d", "D", "05.03.2026", null,
				MylynIssueCustomFieldType.DATE, true);
		assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 5).getTime(), redmine.getDateValue());
	}
}
