/* Stand-in for the unserved Mantis Mylyn connector API: the repository data one user sees, as loaded from the server. */
package com.itsolut.mantis.core;

import com.itsolut.mantis.core.model.MantisCustomField;
import com.itsolut.mantis.core.model.MantisETA;
import com.itsolut.mantis.core.model.MantisPriority;
import com.itsolut.mantis.core.model.MantisProject;
import com.itsolut.mantis.core.model.MantisProjectCategory;
import com.itsolut.mantis.core.model.MantisProjection;
import com.itsolut.mantis.core.model.MantisReproducibility;
import com.itsolut.mantis.core.model.MantisResolution;
import com.itsolut.mantis.core.model.MantisSeverity;
import com.itsolut.mantis.core.model.MantisTicketStatus;
import com.itsolut.mantis.core.model.MantisUser;
import com.itsolut.mantis.core.model.MantisVersion;
import com.itsolut.mantis.core.model.MantisViewState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the loaded data in package-private collections that MantisCache and other code in this
 * package read, and can fill, directly. Per-project data is keyed by the project's numeric id. The
 * three default fields hold enumeration values that MantisCache looks up among the projections,
 * ETAs and view states.
 */
public class MantisCacheData implements Serializable {

    private static final long serialVersionUID = 1L;

    final List<MantisProject> projects = new ArrayList<MantisProject>();
    final Map<Integer, List<MantisProjectCategory>> categoriesByProjectId = new HashMap<Integer, List<MantisProjectCategory>>();
    final Map<Integer, List<MantisVersion>> versionsByProjectId = new HashMap<Integer, List<MantisVersion>>();
    final Map<Integer, List<MantisUser>> usersByProjectId = new HashMap<Integer, List<MantisUser>>();
    final Map<Integer, List<MantisCustomField>> customFieldsByProjectId = new HashMap<Integer, List<MantisCustomField>>();
    final List<MantisPriority> priorities = new ArrayList<MantisPriority>();
    final List<MantisSeverity> severities = new ArrayList<MantisSeverity>();
    final List<MantisReproducibility> reproducibilities = new ArrayList<MantisReproducibility>();
    final List<MantisTicketStatus> statuses = new ArrayList<MantisTicketStatus>();
    final List<MantisResolution> resolutions = new ArrayList<MantisResolution>();
    final List<MantisProjection> projections = new ArrayList<MantisProjection>();
    final List<MantisETA> etas = new ArrayList<MantisETA>();
    final List<MantisViewState> viewStates = new ArrayList<MantisViewState>();
    int defaultProjection;
    int defaultEta;
    int defaultViewState;

    public List<MantisProject> getProjects() {
        return projects;
    }

    public Map<Integer, List<MantisCustomField>> getCustomFieldsByProjectId() {
        return customFieldsByProjectId;
    }
}
