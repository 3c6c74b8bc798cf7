// Stand-in for the unserved Mylyn Trac connector API: hands out one client per repository URL and
// drops it when the repository changes or goes.
package org.eclipse.mylyn.internal.trac.core;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.mylyn.internal.trac.core.client.ITracClient;
import org.eclipse.mylyn.internal.trac.core.client.TracClientData;
import org.eclipse.mylyn.tasks.core.IRepositoryListener;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.TaskRepositoryLocationFactory;

public class TracClientManager implements IRepositoryListener {

	private final Map<String, ITracClient> clientByUrl = new HashMap<>();

	private TaskRepositoryLocationFactory taskRepositoryLocationFactory;

	/**
	 * @param cacheFile where a client cache would be kept; this stand-in keeps none, so it may be null
	 */
	public TracClientManager(File cacheFile, TaskRepositoryLocationFactory taskRepositoryLocationFactory) {
		this.taskRepositoryLocationFactory = taskRepositoryLocationFactory;
	}

	public synchronized ITracClient getTracClient(TaskRepository taskRepository) {
		ITracClient client = clientByUrl.get(taskRepository.getRepositoryUrl());
		if (client == null) {
			client = TracClientFactory.createClient(taskRepositoryLocationFactory.createWebLocation(taskRepository),
					ITracClient.Version.fromVersion(taskRepository.getVersion()));
			client.setData(new TracClientData());
			clientByUrl.put(taskRepository.getRepositoryUrl(), client);
		}
		return client;
	}

	public TaskRepositoryLocationFactory getTaskRepositoryLocationFactory() {
		return taskRepositoryLocationFactory;
	}

	public void setTaskRepositoryLocationFactory(TaskRepositoryLocationFactory taskRepositoryLocationFactory) {
		this.taskRepositoryLocationFactory = taskRepositoryLocationFactory;
	}

	/** Called once the repositories are known; nothing is cached here, so nothing to do. */
	public void repositoriesRead() {
	}

	public synchronized void repositoryAdded(TaskRepository repository) {
		clientByUrl.remove(repository.getRepositoryUrl());
	}

	public synchronized void repositoryRemoved(TaskRepository repository) {
		clientByUrl.remove(repository.getRepositoryUrl());
	}

	public synchronized void repositorySettingsChanged(TaskRepository repository) {
		clientByUrl.remove(repository.getRepositoryUrl());
	}

	public synchronized void repositoryUrlChanged(TaskRepository repository, String oldUrl) {
		clientByUrl.remove(oldUrl);
	}

	/** No cache is kept by this stand-in. */
	public void readCache() {
	}

	/** No cache is kept by this stand-in. */
	public void writeCache() {
	}
}
