/* Stand-in for the unserved Mantis Mylyn connector API: a ticket projection. */
package com.itsolut.mantis.core.model;

public class MantisProjection extends MantisTicketAttribute {

    private static final long serialVersionUID = 1L;

    public MantisProjection(String name, int value) {
        super(name, value);
    }
}
