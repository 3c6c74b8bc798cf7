/* Stand-in for the unserved Mantis Mylyn connector API: a user of a project, keyed by login name. */
package com.itsolut.mantis.core.model;

import java.io.Serializable;

public class MantisUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    public MantisUser(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
