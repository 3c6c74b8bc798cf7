/* Stand-in for the unserved Mantis Mylyn connector API: hands out the client for a task repository. */
package com.itsolut.mantis.core;

import com.itsolut.mantis.core.exception.MantisException;

import org.eclipse.mylyn.tasks.core.TaskRepository;

public interface IMantisClientManager {

    /**
     * The client for the repository's URL and current credentials.
     */
    IMantisClient getRepository(TaskRepository repository) throws MantisException;
}
