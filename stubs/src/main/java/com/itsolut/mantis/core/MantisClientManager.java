/* Stand-in for the unserved Mantis Mylyn connector API: keeps one client per repository URL, renewed when the
   repository's credentials change (a new client loads its repository data afresh). */
package com.itsolut.mantis.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.tasks.core.TaskRepository;

public class MantisClientManager implements IMantisClientManager {

    private final Map<String, MantisClient> clients = new HashMap<String, MantisClient>();

    @Override
    public synchronized IMantisClient getRepository(TaskRepository repository) {
        AuthenticationCredentials credentials = repository.getCredentials(AuthenticationType.REPOSITORY);
        String username = credentials != null ? credentials.getUserName() : null;
        String password = credentials != null ? credentials.getPassword() : null;
        MantisClient client = clients.get(repository.getRepositoryUrl());
        if (client == null || !client.hasCredentials(username, password)) {
            client = new MantisClient(repository.getRepositoryUrl(), username, password);
            clients.put(repository.getRepositoryUrl(), client);
        }
        return client;
    }
}
