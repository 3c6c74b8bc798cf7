// Stand-in for the unserved Mylyn Trac connector API: a ticket field as the repository declares it.
package org.eclipse.mylyn.internal.trac.core.model;

import java.util.Locale;

public class TracTicketField {

	/** The field types Trac declares. */
	public enum Type {
		TEXT, CHECKBOX, SELECT, RADIO, TEXTAREA;

		/** @return the type for a Trac type name; unknown names are plain text */
		public static Type fromType(String tracType) {
			for (Type type : values()) {
				if (type.name().equals(tracType == null ? "" : tracType.toUpperCase(Locale.US))) {
					return type;
				}
			}
			return TEXT;
		}
	}

	private final String name;

	private final String label;

	private final Type type;

	private final String[] options;

	private final String defaultValue;

	private final boolean optional;

	private final boolean custom;

	public TracTicketField(String name, String label, Type type, String[] options, String defaultValue,
			boolean optional, boolean custom) {
		this.name = name;
		this.label = label;
		this.type = type;
		this.options = options;
		this.defaultValue = defaultValue;
		this.optional = optional;
		this.custom = custom;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public Type getType() {
		return type;
	}

	/** @return the options of a select or radio field, else null */
	public String[] getOptions() {
		return options;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean isOptional() {
		return optional;
	}

	public boolean isCustom() {
		return custom;
	}
}
