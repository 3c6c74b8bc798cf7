/*
 * Trac connector that swaps the inherited client manager for a KlarosTracClientManager tied to a
 * session name, so clients for the same repository URL stay separate per session. The manager is
 * created lazily and shares this connector's location factory. A factory that is set later is
 * forwarded to a manager that already exists.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn.trac;

import org.eclipse.mylyn.internal.trac.core.TracClientManager;
import org.eclipse.mylyn.internal.trac.core.TracRepositoryConnector;
import org.eclipse.mylyn.tasks.core.TaskRepositoryLocationFactory;

/**
 * This class extends {@link TracRepositoryConnector}, because Klaros needs the ability to access
 * the {@link TracClientManager} and overwrite the {@link TracClientManager#getTracClient} method.
 * 
 */
public class KlarosTracRepositoryConnector extends TracRepositoryConnector {

  private KlarosTracClientManager clientManager;

  /** Name of this session */
  private String session;

  private TaskRepositoryLocationFactory taskRepositoryLocationFactory =
      new TaskRepositoryLocationFactory();

  public KlarosTracRepositoryConnector(String session) {
    super();
    this.session = session;
  }

  @Override
  public TaskRepositoryLocationFactory getTaskRepositoryLocationFactory() {
    return taskRepositoryLocationFactory;
  }

  @Override
  public synchronized TracClientManager getClientManager() {
    // Lazy creation inside a synchronized method means concurrent callers get one shared manager.
    if (clientManager == null) {
      clientManager = new KlarosTracClientManager(session, taskRepositoryLocationFactory);
    }
    return clientManager;
  }

  @Override
  public synchronized void setTaskRepositoryLocationFactory(
      TaskRepositoryLocationFactory taskRepositoryLocationFactory) {
    this.taskRepositoryLocationFactory = taskRepositoryLocationFactory;
    // A manager that is built after this call reads the new field at creation time, so only an
    // existing one needs the update.
    if (clientManager != null) {
      clientManager.setTaskRepositoryLocationFactory(taskRepositoryLocationFactory);
    }
  }

  @Override
  public void stop() {
    if (clientManager != null) {
      // Stopping before any client was requested does nothing, and on this manager writeCache is
      // itself a no-op.
      clientManager.writeCache();
    }
  }

  public KlarosTracClientManager getKlarosClientManager() {
    // The cast holds because getClientManager only ever returns the KlarosTracClientManager it
    // creates.
    return (KlarosTracClientManager) getClientManager();
  }
}
