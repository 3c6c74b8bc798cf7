/* Stand-in for the unserved Mantis Mylyn connector API: a project (name and numeric id). */
package com.itsolut.mantis.core.model;

public class MantisProject extends MantisTicketAttribute {

    private static final long serialVersionUID = 1L;

    public MantisProject(String name, int value) {
        super(name, value);
    }
}
