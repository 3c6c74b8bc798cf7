// Stand-in for the unserved Mylyn Trac connector API: a ticket as the repository sends and takes it,
// its field values keyed by Trac field name.
package org.eclipse.mylyn.internal.trac.core.model;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class TracTicket {

	private final int id;

	private Date created;

	private Date lastChanged;

	private final Map<String, String> values = new LinkedHashMap<>();

	public TracTicket(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getLastChanged() {
		return lastChanged;
	}

	public void setLastChanged(Date lastChanged) {
		this.lastChanged = lastChanged;
	}

	public Map<String, String> getValues() {
		return values;
	}

	public String getValue(String key) {
		return values.get(key);
	}

	public void putValue(String key, String value) {
		values.put(key, value);
	}
}
