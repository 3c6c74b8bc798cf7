/* Stand-in for the unserved Mantis Mylyn connector API: a version of a project. */
package com.itsolut.mantis.core.model;

import java.io.Serializable;

public class MantisVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public MantisVersion(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
