// Stand-in for the unserved Mylyn Trac connector API: a client of one Trac repository.
package org.eclipse.mylyn.internal.trac.core.client;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.internal.trac.core.model.TracTicket;
import org.eclipse.mylyn.internal.trac.core.model.TracTicketField;

public interface ITracClient {

	/** How the repository is accessed; XML_RPC is the remote procedure call plugin of Trac. */
	enum Version {
		XML_RPC;

		/** @return the version named by the given string, or null when there is none */
		public static Version fromVersion(String version) {
			for (Version v : values()) {
				if (v.name().equals(version)) {
					return v;
				}
			}
			return null;
		}
	}

	String getUrl();

	void setData(TracClientData data);

	/** @return true when the repository attributes (ticket fields) have been fetched */
	boolean hasAttributes();

	/** Fetches the repository attributes unless present; force fetches them anyway. */
	void updateAttributes(IProgressMonitor monitor, boolean force) throws TracException;

	/** Checks that the repository answers the credentials; returns its API version. */
	String validate(IProgressMonitor monitor) throws TracException;

	/** @return the fetched ticket fields, or null before updateAttributes */
	TracTicketField[] getTicketFields();

	TracTicketField getTicketFieldByName(String name);

	TracTicket getTicket(int id, IProgressMonitor monitor) throws TracException;

	/** @return the id of the new ticket */
	int createTicket(TracTicket ticket, IProgressMonitor monitor) throws TracException;

	void updateTicket(TracTicket ticket, String comment, IProgressMonitor monitor) throws TracException;
}
