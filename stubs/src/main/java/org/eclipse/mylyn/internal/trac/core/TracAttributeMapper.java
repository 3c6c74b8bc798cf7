// Stand-in for the unserved Mylyn Trac connector API: maps the common Mylyn attribute ids onto the
// Trac field names that hold them, and gives a field's options as the repository declares them.
package org.eclipse.mylyn.internal.trac.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.mylyn.internal.trac.core.client.ITracClient;
import org.eclipse.mylyn.internal.trac.core.model.TracTicketField;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;

public class TracAttributeMapper extends TaskAttributeMapper {

	public TracAttributeMapper(TaskRepository taskRepository) {
		super(taskRepository);
	}

	@Override
	public String mapToRepositoryKey(TaskAttribute parent, String key) {
		TracAttribute attribute = TracAttribute.fromTaskKey(key);
		return attribute != null ? attribute.getTracKey() : key;
	}

	/**
	 * @return the options of the named field (each option keyed by itself, in the repository's
	 *         order), or null when the client holds no such field or the field has no options
	 */
	public static Map<String, String> getRepositoryOptions(ITracClient client, String trackKey) {
		TracTicketField field = client.getTicketFieldByName(trackKey);
		if (field == null || field.getOptions() == null) {
			return null;
		}
		Map<String, String> options = new LinkedHashMap<>();
		for (String option : field.getOptions()) {
			options.put(option, option);
		}
		return options;
	}
}
