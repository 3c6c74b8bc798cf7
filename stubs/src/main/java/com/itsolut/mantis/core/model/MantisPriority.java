/* Stand-in for the unserved Mantis Mylyn connector API: a ticket priority. */
package com.itsolut.mantis.core.model;

public class MantisPriority extends MantisTicketAttribute {

    private static final long serialVersionUID = 1L;

    public MantisPriority(String name, int value) {
        super(name, value);
    }
}
