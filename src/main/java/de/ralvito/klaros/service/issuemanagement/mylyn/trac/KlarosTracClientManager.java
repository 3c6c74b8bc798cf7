package de.ralvito.klaros.service.issuemanagement.mylyn.trac;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.mylyn.commons.net.AbstractWebLocation;
import org.eclipse.mylyn.internal.trac.core.TracClientFactory;
import org.eclipse.mylyn.internal.trac.core.TracClientManager;
import org.eclipse.mylyn.internal.trac.core.client.ITracClient;
import org.eclipse.mylyn.internal.trac.core.client.TracClientData;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.TaskRepositoryLocationFactory;

/**
 * This manager handles the trac client per configured trac service.
 * 
 */
public class KlarosTracClientManager extends TracClientManager {

  /**
   * Keys are "sessionName:repositoryUrl". For session A and repository URL U the key is "A:U", so
   * two sessions pointing at the same URL get separate clients.
   */
  private final Map<String, ITracClient> clientByUrl = new HashMap<>();

  /**
   * Kept apart from the clients so the data outlives a removed client. A client recreated later
   * gets the same data back unless a repository event dropped it.
   */
  private final Map<String, TracClientData> clientDataByUrl = new HashMap<>();

  /** Name of this session */
  private String sessionName;

  public KlarosTracClientManager(String session,
      TaskRepositoryLocationFactory taskRepositoryLocationFactory) {
    // readCache and writeCache are no-ops below, so nothing is loaded or stored.
    super(null, taskRepositoryLocationFactory);
    this.sessionName = session;
  }

  @Override
  public synchronized ITracClient getTracClient(TaskRepository taskRepository) {
    // Add the sessionName in front of the taskURL to generate a unique URL for each service
    // This is necessary if multiple of the same service (trac services) are configured
    String effectiveURL = sessionName + ":" + taskRepository.getRepositoryUrl();
    // Repeated calls with the same key return the same client instance until it is removed.
    ITracClient repository = clientByUrl.get(effectiveURL);
    if (repository == null) {
      AbstractWebLocation location =
          getTaskRepositoryLocationFactory().createWebLocation(taskRepository);
      repository = TracClientFactory.createClient(location,
          ITracClient.Version.fromVersion(taskRepository.getVersion()));
      clientByUrl.put(effectiveURL, repository);
      // Data may already exist from a client dropped by clearClients or removeClient, and is
      // reused.
      TracClientData data = clientDataByUrl.get(effectiveURL);
      if (data == null) {
        data = new TracClientData();
        clientDataByUrl.put(effectiveURL, data);
      }
      repository.setData(data);
    }
    return repository;
  }

  @Override
  public void repositoriesRead() {
    // ignore
  }

  @Override
  public synchronized void repositoryAdded(TaskRepository repository) {
    // Both client and data are dropped, so the next getTracClient builds a fresh client with fresh
    // data.
    removeClient(repository);
    // Add the sessionName in front of the taskURL to generate a unique URL for each service
    // This is necessary if multiple of the same service (trac services) are configured
    String effectiveURL = sessionName + ":" + repository.getRepositoryUrl();
    clientDataByUrl.remove(effectiveURL);
  }

  /**
   * Removes all previously created Clients
   */
  public synchronized void clearClients() {
    // Only clients are dropped; client data is kept and reattached when clients are recreated.
    clientByUrl.clear();
  }

  /**
   * Removes the client for the given repository, if present.
   */
  private synchronized void removeClient(TaskRepository repository) {
    // Add the sessionName in front of the taskURL to generate a unique URL for each service
    // This is necessary if multiple of the same service (trac services) are configured
    String effectiveURL = sessionName + ":" + repository.getRepositoryUrl();
    clientByUrl.remove(effectiveURL);
  }

  @Override
  public synchronized void repositoryRemoved(TaskRepository repository) {
    removeClient(repository);
    // Add the sessionName in front of the taskURL to generate a unique URL for each service
    // This is necessary if multiple of the same service (trac services) are configured
    String effectiveURL = sessionName + ":" + repository.getRepositoryUrl();
    clientDataByUrl.remove(effectiveURL);
  }

  @Override
  public synchronized void repositorySettingsChanged(TaskRepository repository) {
    removeClient(repository);
    // Add the sessionName in front of the taskURL to generate a unique URL for each service
    // This is necessary if multiple of the same service (trac services) are configured
    String effectiveURL = sessionName + ":" + repository.getRepositoryUrl();
    clientDataByUrl.remove(effectiveURL);
  }

  @Override
  public void readCache() {
    // ignore
  }

  @Override
  public void writeCache() {
    // ignore
  }

}
