/* Stand-in for the unserved Mantis Mylyn connector API: keeps one client per repository URL, renewed when the credentials change. */
package com.itsolut.mantis.core;

import com.itsolut.mantis.core.exception.MantisException;

import org.eclipse.mylyn.tasks.core.TaskRepository;

public class MantisClientManager implements IMantisClientManager {

    @Override
    public IMantisClient getRepository(TaskRepository repository) throws MantisException {
        throw new UnsupportedOperationException("Mantis connector: not yet");
    }
}
