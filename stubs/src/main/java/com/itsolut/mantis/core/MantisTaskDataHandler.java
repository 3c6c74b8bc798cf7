/* Stand-in for the unserved Mantis Mylyn connector API: turns tickets into task data (attribute ids are the
   ticket keys and custom field names; enumerations carry value-to-name options) and task data into tickets. */
package com.itsolut.mantis.core;

import com.itsolut.mantis.core.exception.MantisException;
import com.itsolut.mantis.core.model.MantisCustomField;
import com.itsolut.mantis.core.model.MantisTicket;
import com.itsolut.mantis.core.model.MantisTicket.Key;
import com.itsolut.mantis.core.model.MantisTicketAttribute;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.RepositoryResponse.ResponseKind;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;

public class MantisTaskDataHandler extends AbstractTaskDataHandler {

    private static final String PLUGIN_ID = "com.itsolut.mantis.core";

    /**
     * The common Mylyn attribute keys a task mapping reads, mapped to the ticket keys.
     */
    private static final Map<String, String> COMMON_KEYS = Map.ofEntries(Map.entry(TaskAttribute.PRODUCT, Key.PROJECT.getKey()),
            Map.entry(TaskAttribute.SUMMARY, Key.SUMMARY.getKey()), Map.entry(TaskAttribute.DESCRIPTION, Key.DESCRIPTION.getKey()),
            Map.entry(TaskAttribute.PRIORITY, Key.PRIORITY.getKey()), Map.entry(TaskAttribute.SEVERITY, Key.SEVERITY.getKey()),
            Map.entry(TaskAttribute.STATUS, Key.STATUS.getKey()), Map.entry(TaskAttribute.RESOLUTION, Key.RESOLUTION.getKey()),
            Map.entry(TaskAttribute.USER_REPORTER, Key.REPORTER.getKey()), Map.entry(TaskAttribute.USER_ASSIGNED, Key.ASSIGNED_TO.getKey()),
            Map.entry(TaskAttribute.DATE_CREATION, Key.DATE_SUBMITTED.getKey()),
            Map.entry(TaskAttribute.DATE_MODIFICATION, Key.LAST_UPDATED.getKey()));

    private final StandaloneMantisRepositoryConnector connector;

    public MantisTaskDataHandler(StandaloneMantisRepositoryConnector connector) {
        this.connector = connector;
    }

    /**
     * Any failure is reported as "Ticket download from ..." with the Mantis exception as cause.
     */
    public TaskData getTaskData(TaskRepository repository, String taskId, IProgressMonitor monitor) throws CoreException {
        try {
            IMantisClient client = connector.getClientManager().getRepository(repository);
            MantisTicket ticket = client.getTicket(Integer.parseInt(taskId), monitor);
            return createTaskData(repository, client.getCache(monitor), ticket);
        } catch (MantisException e) {
            throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Ticket download from " + repository.getRepositoryUrl()
                    + " for task " + taskId + " failed: " + e.getMessage(), e));
        }
    }

    private TaskData createTaskData(TaskRepository repository, MantisCache cache, MantisTicket ticket) throws MantisException {
        TaskData data = new TaskData(getAttributeMapper(repository), connector.getConnectorKind(), repository.getRepositoryUrl(),
                Integer.toString(ticket.getId()));
        // Only the ticket keys and the project's custom fields become attributes in this stub. It
        // builds no comment, attachment or operation attributes, which the Mantis connector adds
        // so that notes, files and workflow actions appear in the task editor.
        for (Key key : Key.values()) {
            TaskAttribute attribute = data.getRoot().createAttribute(key.getKey());
            MantisTicketAttribute[] options = getOptions(cache, key);
            if (options != null) {
                attribute.getMetaData().setType(TaskAttribute.TYPE_SINGLE_SELECT);
                for (MantisTicketAttribute option : options) {
                    attribute.putOption(Integer.toString(option.getValue()), option.getName());
                }
            } else if (key == Key.DATE_SUBMITTED || key == Key.LAST_UPDATED) {
                attribute.getMetaData().setType(TaskAttribute.TYPE_DATE);
            } else {
                attribute.getMetaData().setType(TaskAttribute.TYPE_SHORT_TEXT);
            }
            if (ticket.getValue(key) != null) {
                attribute.setValue(ticket.getValue(key));
            }
        }
        int projectId = cache.getProjectId(ticket.getValue(Key.PROJECT));
        for (MantisCustomField field : cache.getCacheData().getCustomFieldsByProjectId().get(projectId)) {
            TaskAttribute attribute = data.getRoot().createAttribute(field.getName());
            // multi-valued fields keep their values pipe-joined in one entry
            attribute.getMetaData().setType(field.getType().isMultiple() ? TaskAttribute.TYPE_MULTI_SELECT : TaskAttribute.TYPE_SHORT_TEXT);
            String value = ticket.getCustomFieldValues().get(field.getName());
            attribute.setValue(value != null ? value : "");
        }
        return data;
    }

    private static MantisTicketAttribute[] getOptions(MantisCache cache, Key key) {
        switch (key) {
        case PRIORITY:
            return cache.getPriorities();
        case SEVERITY:
            return cache.getSeverities();
        case STATUS:
            return cache.getTicketStatus();
        case RESOLUTION:
            return cache.getTicketResolutions();
        case REPRODUCIBILITY:
            return cache.getReproducibility();
        case PROJECTION:
            return cache.getProjection();
        case ETA:
            return cache.getETA();
        case VIEW_STATE:
            return cache.getViewStates();
        default:
            return null;
        }
    }

    /**
     * Sends the ticket keys and the project's custom fields found in the task data; a new task is
     * created, any other updated.
     */
    @Override
    public RepositoryResponse postTaskData(TaskRepository repository, TaskData taskData, Set<TaskAttribute> oldAttributes,
            IProgressMonitor monitor) throws CoreException {
        MantisTicket ticket = new MantisTicket(taskData.isNew() ? 0 : Integer.parseInt(taskData.getTaskId()));
        for (Key key : Key.values()) {
            TaskAttribute attribute = taskData.getRoot().getAttribute(key.getKey());
            if (attribute != null) {
                ticket.putBuiltinValue(key, attribute.getValue());
            }
        }
        try {
            IMantisClient client = connector.getClientManager().getRepository(repository);
            MantisCache cache = client.getCache(monitor);
            int projectId = cache.getProjectId(ticket.getValue(Key.PROJECT));
            for (MantisCustomField field : cache.getCacheData().getCustomFieldsByProjectId().get(projectId)) {
                TaskAttribute attribute = taskData.getRoot().getAttribute(field.getName());
                if (attribute != null) {
                    ticket.getCustomFieldValues().put(field.getName(), attribute.getValue());
                }
            }
            if (taskData.isNew()) {
                return new RepositoryResponse(ResponseKind.TASK_CREATED, Integer.toString(client.createTicket(ticket, monitor)));
            }
            client.updateTicket(ticket, monitor);
            return new RepositoryResponse(ResponseKind.TASK_UPDATED, taskData.getTaskId());
        } catch (MantisException e) {
            throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Ticket upload to " + repository.getRepositoryUrl()
                    + " failed: " + e.getMessage(), e));
        }
    }

    /**
     * A new ticket starts with the project of the mapping; the server fills in the defaults.
     */
    @Override
    public boolean initializeTaskData(TaskRepository repository, TaskData data, ITaskMapping initializationData,
            IProgressMonitor monitor) {
        if (initializationData != null && initializationData.getProduct() != null) {
            data.getRoot().createAttribute(Key.PROJECT.getKey()).setValue(initializationData.getProduct());
        }
        return true;
    }

    @Override
    public TaskAttributeMapper getAttributeMapper(TaskRepository repository) {
        return new TaskAttributeMapper(repository) {
            @Override
            public String mapToRepositoryKey(TaskAttribute parent, String key) {
                return COMMON_KEYS.getOrDefault(key, key);
            }
        };
    }
}
