// Stand-in for the unserved Mylyn Trac connector API: the repository attributes a client has
// fetched (the ticket fields with their options), kept apart from the client so they can outlive it.
package org.eclipse.mylyn.internal.trac.core.client;

import org.eclipse.mylyn.internal.trac.core.model.TracTicketField;

public class TracClientData {

	TracTicketField[] ticketFields;

	long lastUpdate;
}
