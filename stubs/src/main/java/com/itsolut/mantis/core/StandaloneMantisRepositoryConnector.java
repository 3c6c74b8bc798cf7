/* Stand-in for the unserved Mantis Mylyn connector API: the repository connector, usable without an Eclipse runtime. */
package com.itsolut.mantis.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.mylyn.tasks.core.sync.ISynchronizationSession;

public class StandaloneMantisRepositoryConnector extends AbstractRepositoryConnector {

    public static final String CONNECTOR_KIND = "mantis";

    private final IMantisClientManager clientManager = new MantisClientManager();

    private final MantisTaskDataHandler taskDataHandler = new MantisTaskDataHandler(this);

    public IMantisClientManager getClientManager() {
        return clientManager;
    }

    @Override
    public AbstractTaskDataHandler getTaskDataHandler() {
        return taskDataHandler;
    }

    @Override
    public TaskData getTaskData(TaskRepository repository, String taskId, IProgressMonitor monitor) throws CoreException {
        return taskDataHandler.getTaskData(repository, taskId, monitor);
    }

    @Override
    public boolean canCreateNewTask(TaskRepository repository) {
        return true;
    }

    @Override
    public boolean canCreateTaskFromKey(TaskRepository repository) {
        return true;
    }

    @Override
    public String getConnectorKind() {
        return CONNECTOR_KIND;
    }

    @Override
    public String getLabel() {
        return "Mantis";
    }

    @Override
    public String getRepositoryUrlFromTaskUrl(String taskUrl) {
        return null;
    }

    @Override
    public String getTaskIdFromTaskUrl(String taskUrl) {
        return null;
    }

    @Override
    public String getTaskUrl(String repositoryUrl, String taskId) {
        return null;
    }

    @Override
    public boolean hasTaskChanged(TaskRepository repository, ITask task, TaskData taskData) {
        // This stub treats every task as changed, unlike the Mantis connector, which compares
        // modification dates.
        return true;
    }

    @Override
    public IStatus performQuery(TaskRepository repository, IRepositoryQuery query, TaskDataCollector collector,
            ISynchronizationSession session, IProgressMonitor monitor) {
        // Queries always fail in this stub, whereas the Mantis connector runs them through the
        // server's filters.
        return new Status(IStatus.ERROR, CONNECTOR_KIND, "Queries are not supported");
    }

    @Override
    public void updateRepositoryConfiguration(TaskRepository repository, IProgressMonitor monitor) {
    }

    /**
     * This stub copies nothing from the task data into the task, unlike the Mantis connector.
     */
    @Override
    public void updateTaskFromTaskData(TaskRepository repository, ITask task, TaskData taskData) {
    }
}
