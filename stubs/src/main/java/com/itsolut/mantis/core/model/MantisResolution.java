/* Stand-in for the unserved Mantis Mylyn connector API: a ticket resolution. */
package com.itsolut.mantis.core.model;

public class MantisResolution extends MantisTicketAttribute {

    private static final long serialVersionUID = 1L;

    public MantisResolution(String name, int value) {
        super(name, value);
    }
}
