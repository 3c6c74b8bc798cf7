/* Stand-in for the unserved Mantis Mylyn connector API: a ticket severity. */
package com.itsolut.mantis.core.model;

public class MantisSeverity extends MantisTicketAttribute {

    private static final long serialVersionUID = 1L;

    public MantisSeverity(String name, int value) {
        super(name, value);
    }
}
