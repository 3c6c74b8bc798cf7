/* Stand-in for the unserved Mantis Mylyn connector API: a ticket reproducibility. */
package com.itsolut.mantis.core.model;

public class MantisReproducibility extends MantisTicketAttribute {

    private static final long serialVersionUID = 1L;

    public MantisReproducibility(String name, int value) {
        super(name, value);
    }
}
