/* Stand-in for the unserved Mantis Mylyn connector API: a ticket view state. */
package com.itsolut.mantis.core.model;

public class MantisViewState extends MantisTicketAttribute {

    private static final long serialVersionUID = 1L;

    public MantisViewState(String name, int value) {
        super(name, value);
    }
}
