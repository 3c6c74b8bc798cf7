/* Stand-in for the unserved Mantis Mylyn connector API: the client for one Mantis repository and one set of credentials. */
package com.itsolut.mantis.core;

import com.itsolut.mantis.core.exception.MantisException;
import com.itsolut.mantis.core.model.MantisTicket;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IMantisClient {

    /**
     * The repository data the user sees (projects, enumerations, ...), loaded from the server on first use.
     */
    MantisCacheData getCacheData() throws MantisException;

    MantisCache getCache(IProgressMonitor monitor) throws MantisException;

    MantisTicket getTicket(int id, IProgressMonitor monitor) throws MantisException;

    /**
     * Returns the id of the new ticket.
     */
    int createTicket(MantisTicket ticket, IProgressMonitor monitor) throws MantisException;

    void updateTicket(MantisTicket ticket, IProgressMonitor monitor) throws MantisException;
}
