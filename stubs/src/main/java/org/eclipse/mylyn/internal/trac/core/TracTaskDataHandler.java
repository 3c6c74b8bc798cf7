// Stand-in for the unserved Mylyn Trac connector API: turns tickets into task data (one attribute
// per Trac field, named as in Trac) and posts task data as a new or changed ticket.
package org.eclipse.mylyn.internal.trac.core;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.internal.trac.core.client.ITracClient;
import org.eclipse.mylyn.internal.trac.core.client.TracException;
import org.eclipse.mylyn.internal.trac.core.model.TracTicket;
import org.eclipse.mylyn.internal.trac.core.model.TracTicketField;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.RepositoryResponse.ResponseKind;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;

public class TracTaskDataHandler extends AbstractTaskDataHandler {

	private final TracRepositoryConnector connector;

	public TracTaskDataHandler(TracRepositoryConnector connector) {
		this.connector = connector;
	}

	@Override
	public TaskAttributeMapper getAttributeMapper(TaskRepository repository) {
		return new TracAttributeMapper(repository);
	}

	/** Adds an attribute for every field the repository declares, holding the field's default. */
	@Override
	public boolean initializeTaskData(TaskRepository repository, TaskData data, ITaskMapping initializationData,
			IProgressMonitor monitor) throws CoreException {
		ITracClient client = connector.getClientManager().getTracClient(repository);
		try {
			client.updateAttributes(monitor, false);
		} catch (TracException e) {
			throw TracRepositoryConnector.toCoreException(e);
		}
		for (TracTicketField field : client.getTicketFields()) {
			createAttribute(data, field).setValue(field.getDefaultValue() != null ? field.getDefaultValue() : "");
		}
		return true;
	}

	/**
	 * Unlike the Mylyn Trac connector, whose task data also holds the ticket's comments,
	 * attachments and workflow actions, this stub fills in only the field values and the two
	 * times.
	 */
	TaskData createTaskData(TaskRepository repository, ITracClient client, TracTicket ticket) {
		TaskData data = new TaskData(getAttributeMapper(repository), TracRepositoryConnector.CONNECTOR_KIND,
				repository.getRepositoryUrl(), String.valueOf(ticket.getId()));
		for (TracTicketField field : client.getTicketFields()) {
			String value = ticket.getValue(field.getName());
			createAttribute(data, field).setValue(value != null ? value : "");
		}
		for (Map.Entry<String, String> entry : ticket.getValues().entrySet()) {
			if (data.getRoot().getAttribute(entry.getKey()) == null) {
				TaskAttribute attribute = data.getRoot().createAttribute(entry.getKey());
				attribute.getMetaData().defaults().setType(TaskAttribute.TYPE_SHORT_TEXT);
				attribute.setValue(entry.getValue() != null ? entry.getValue() : "");
			}
		}
		createDateAttribute(data, TracAttribute.TIME, ticket.getCreated());
		createDateAttribute(data, TracAttribute.CHANGE_TIME, ticket.getLastChanged());
		return data;
	}

	private static void createDateAttribute(TaskData data, TracAttribute tracAttribute, Date date) {
		TaskAttribute attribute = data.getRoot().createAttribute(tracAttribute.getTracKey());
		attribute.getMetaData().defaults().setType(TaskAttribute.TYPE_DATE).setReadOnly(true);
		if (date != null) {
			data.getAttributeMapper().setDateValue(attribute, date);
		}
	}

	private static TaskAttribute createAttribute(TaskData data, TracTicketField field) {
		TaskAttribute attribute = data.getRoot().createAttribute(field.getName());
		attribute.getMetaData().defaults().setLabel(field.getLabel()).setType(attributeType(field.getType()));
		if (field.getOptions() != null) {
			for (String option : field.getOptions()) {
				attribute.putOption(option, option);
			}
		}
		return attribute;
	}

	private static String attributeType(TracTicketField.Type type) {
		switch (type) {
		case CHECKBOX:
			return TaskAttribute.TYPE_BOOLEAN;
		case SELECT:
		case RADIO:
			return TaskAttribute.TYPE_SINGLE_SELECT;
		case TEXTAREA:
			return TaskAttribute.TYPE_LONG_TEXT;
		default:
			return TaskAttribute.TYPE_SHORT_TEXT;
		}
	}

	/**
	 * Sends every root attribute named as a Trac field (the common "task." attributes and the
	 * repository-kept times aside); a new ticket is created, else the ticket is changed.
	 */
	@Override
	public RepositoryResponse postTaskData(TaskRepository repository, TaskData taskData,
			Set<TaskAttribute> oldAttributes, IProgressMonitor monitor) throws CoreException {
		ITracClient client = connector.getClientManager().getTracClient(repository);
		TracTicket ticket = new TracTicket(taskData.isNew() ? 0 : Integer.parseInt(taskData.getTaskId()));
		for (TaskAttribute attribute : taskData.getRoot().getAttributes().values()) {
			String id = attribute.getId();
			if (!id.startsWith("task.") && !id.equals(TracAttribute.TIME.getTracKey())
					&& !id.equals(TracAttribute.CHANGE_TIME.getTracKey())) {
				ticket.putValue(id, attribute.getValue());
			}
		}
		try {
			if (taskData.isNew()) {
				return new RepositoryResponse(ResponseKind.TASK_CREATED,
						String.valueOf(client.createTicket(ticket, monitor)));
			}
			TaskAttribute comment = taskData.getRoot().getAttribute(TaskAttribute.COMMENT_NEW);
			client.updateTicket(ticket, comment != null ? comment.getValue() : "", monitor);
			return new RepositoryResponse(ResponseKind.TASK_UPDATED, taskData.getTaskId());
		} catch (TracException e) {
			throw TracRepositoryConnector.toCoreException(e);
		}
	}
}
