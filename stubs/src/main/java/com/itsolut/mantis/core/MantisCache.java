/* Stand-in for the unserved Mantis Mylyn connector API: look-ups over the loaded repository data, projects by name. */
package com.itsolut.mantis.core;

import com.itsolut.mantis.core.exception.MantisException;
import com.itsolut.mantis.core.model.MantisETA;
import com.itsolut.mantis.core.model.MantisPriority;
import com.itsolut.mantis.core.model.MantisProject;
import com.itsolut.mantis.core.model.MantisProjectCategory;
import com.itsolut.mantis.core.model.MantisProjection;
import com.itsolut.mantis.core.model.MantisReproducibility;
import com.itsolut.mantis.core.model.MantisResolution;
import com.itsolut.mantis.core.model.MantisSeverity;
import com.itsolut.mantis.core.model.MantisTicketAttribute;
import com.itsolut.mantis.core.model.MantisTicketStatus;
import com.itsolut.mantis.core.model.MantisUser;
import com.itsolut.mantis.core.model.MantisVersion;
import com.itsolut.mantis.core.model.MantisViewState;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Answers look-ups over one MantisCacheData. A project name becomes its id through a linear scan
 * of the projects, and that id keys the category, version and user maps. Each enumeration getter
 * copies its list into a new array. The default projection, ETA and view state are found by
 * matching the stored number against each entry's value. An unknown project name, or a default
 * that matches no entry, throws MantisException.
 */
public class MantisCache {

    private final MantisCacheData data;

    public MantisCache(MantisCacheData data) {
        this.data = data;
    }

    public MantisCacheData getCacheData() {
        return data;
    }

    public int getProjectId(String projectName) throws MantisException {
        for (MantisProject project : data.projects) {
            if (project.getName().equals(projectName)) {
                return project.getValue();
            }
        }
        throw new MantisException("No project with the name " + projectName);
    }

    public List<MantisProjectCategory> getProjectCategories(String projectName) throws MantisException {
        return data.categoriesByProjectId.get(getProjectId(projectName));
    }

    public MantisVersion[] getVersionsByProjectName(String projectName) throws MantisException {
        return data.versionsByProjectId.get(getProjectId(projectName)).toArray(new MantisVersion[0]);
    }

    public MantisUser[] getUsersByProjectName(String projectName, IProgressMonitor monitor) throws MantisException {
        return data.usersByProjectId.get(getProjectId(projectName)).toArray(new MantisUser[0]);
    }

    public MantisPriority[] getPriorities() {
        return data.priorities.toArray(new MantisPriority[0]);
    }

    public MantisSeverity[] getSeverities() {
        return data.severities.toArray(new MantisSeverity[0]);
    }

    public MantisReproducibility[] getReproducibility() {
        return data.reproducibilities.toArray(new MantisReproducibility[0]);
    }

    public MantisTicketStatus[] getTicketStatus() {
        return data.statuses.toArray(new MantisTicketStatus[0]);
    }

    public MantisResolution[] getTicketResolutions() {
        return data.resolutions.toArray(new MantisResolution[0]);
    }

    public MantisProjection[] getProjection() {
        return data.projections.toArray(new MantisProjection[0]);
    }

    public MantisETA[] getETA() {
        return data.etas.toArray(new MantisETA[0]);
    }

    public MantisViewState[] getViewStates() {
        return data.viewStates.toArray(new MantisViewState[0]);
    }

    public MantisProjection getDefaultProjection() throws MantisException {
        return byValue(data.projections, data.defaultProjection, "projection");
    }

    public MantisETA getDefaultEta() throws MantisException {
        return byValue(data.etas, data.defaultEta, "ETA");
    }

    public MantisViewState getDefaultViewState() throws MantisException {
        return byValue(data.viewStates, data.defaultViewState, "view state");
    }

    private static <T extends MantisTicketAttribute> T byValue(List<T> entries, int value, String what) throws MantisException {
        for (T entry : entries) {
            if (entry.getValue() == value) {
                return entry;
            }
        }
        throw new MantisException("No " + what + " with the value " + value);
    }
}
