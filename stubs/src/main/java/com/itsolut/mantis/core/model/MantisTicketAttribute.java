/* Stand-in for the unserved Mantis Mylyn connector API: a named entry of a Mantis enumeration with its numeric value. */
package com.itsolut.mantis.core.model;

import java.io.Serializable;

public abstract class MantisTicketAttribute implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final int value;

    protected MantisTicketAttribute(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }
}
