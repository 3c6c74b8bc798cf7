/* Stand-in for the unserved Mantis Mylyn connector API: a ticket ETA. */
package com.itsolut.mantis.core.model;

public class MantisETA extends MantisTicketAttribute {

    private static final long serialVersionUID = 1L;

    public MantisETA(String name, int value) {
        super(name, value);
    }
}
