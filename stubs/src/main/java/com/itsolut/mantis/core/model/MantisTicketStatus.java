/* Stand-in for the unserved Mantis Mylyn connector API: a ticket status. */
package com.itsolut.mantis.core.model;

public class MantisTicketStatus extends MantisTicketAttribute {

    private static final long serialVersionUID = 1L;

    public MantisTicketStatus(String name, int value) {
        super(name, value);
    }
}
