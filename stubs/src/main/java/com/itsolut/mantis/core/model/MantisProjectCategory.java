/* Stand-in for the unserved Mantis Mylyn connector API: a category of a project. */
package com.itsolut.mantis.core.model;

import java.io.Serializable;

public class MantisProjectCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public MantisProjectCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
