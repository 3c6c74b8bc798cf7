package de.ralvito.klaros.service.issuemanagement.mylyn.bugzilla;

import com.google.common.collect.Maps;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.issuemanagement.IssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueManagementServiceType;
import de.ralvito.klaros.service.issuemanagement.IssueModel;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomField;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomFieldType;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueManagementService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.internal.bugzilla.core.BugzillaAttribute;
import org.eclipse.mylyn.internal.bugzilla.core.BugzillaClient;
import org.eclipse.mylyn.internal.bugzilla.core.BugzillaClientManager;
import org.eclipse.mylyn.internal.bugzilla.core.BugzillaCustomField;
import org.eclipse.mylyn.internal.bugzilla.core.BugzillaRepositoryConnector;
import org.eclipse.mylyn.internal.bugzilla.core.RepositoryConfiguration;
import org.eclipse.mylyn.internal.tasks.core.TaskRepositoryLocation;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mylyn - Bugzilla implementation of the issue management service.
 *
 */
public class BugzillaIssueManagementService extends MylynIssueManagementService {
    private static final Logger LOG = LoggerFactory.getLogger(BugzillaIssueManagementService.class);
    private static final String VALIDATION_FAILED_MSG_1 = "The username or password you entered is not valid.";
    private static final String VALIDATION_FAILED_MSG_2 = "invalid username or password";
    private static final String VALIDATION_FAILED_MSG_3 = "invalid login or password";
	private static final int AUTH_ERROR = 3;
	



	private final BugzillaRepositoryConnector connector = new BugzillaRepositoryConnector();
    private final String product;

    public BugzillaIssueManagementService(String url, String product) {
        super("bugzilla", url);
        this.product = product;
    }
    
    public String getProduct() {
        return product;
    }
    
	/**
	 * Projects are Bugzilla products, and getAllProjectKeys returns the same list because a
	 * product name also serves as its key.
	 */
	@Override
    public List<String> getAllProjects() throws KlarosServiceException {
        return getRepositoryConfiguration().getProducts();
    }

	@Override
    public List<String> getAllProjectKeys() throws KlarosServiceException {
        return getRepositoryConfiguration().getProducts();
    }
    
    /**
     * Fetches the task from the repository and wraps both core and runtime failures in a
     * KlarosServiceException.
     */
    @Override
    public IssueModel getIssue(String issueId) throws KlarosServiceException {
    	try {
	        TaskData taskData = getBugzillaConnector().getTaskData(getRepository(), issueId,
	                Policy.monitorFor(null));
	        return buildIssue(taskData);
    	} catch (CoreException e) {
			throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
    	} catch (RuntimeException e) {
			throw new KlarosServiceException(e);
		}
    }
    
    @Override
	protected AbstractRepositoryConnector getConnector() {
		return connector;
	}

	/**
	 * The cast always holds, because getConnector returns the BugzillaRepositoryConnector field.
	 */
	public BugzillaRepositoryConnector getBugzillaConnector() {
		return (BugzillaRepositoryConnector) getConnector();
	}

	@Override
	protected TaskData readTaskData(String taskId) throws CoreException {
        return getBugzillaConnector().getTaskData(getRepository(), taskId,
                Policy.monitorFor(null));
	}

	/**
	 * Accepts only a BugzillaIssueModel and throws IllegalArgumentException for any other model.
	 * The model's fields are written into data, which is then posted, and the id from the
	 * repository response is returned. A RepositoryStatus message is kept together with the full
	 * exception, while other core failures pass through stripCoreException.
	 */
	@Override
	public String storeIssue(IssueModel issue, TaskData data) throws KlarosServiceException {
        if (issue instanceof BugzillaIssueModel) {
            BugzillaIssueModel model = (BugzillaIssueModel) issue;
            Set<TaskAttribute> attributes = new HashSet<TaskAttribute>();
            try { 
	            // The product always comes from this service, so the issue is filed under the
	            // configured product whatever the model holds.
	            mapTaskAttribute(data, BugzillaAttribute.PRODUCT, product);
	            mapTaskAttribute(data, BugzillaAttribute.RESOLUTION, model.getResolution());
	            mapTaskAttribute(data, BugzillaAttribute.BLOCKED, model.getBlocked());
	            mapTaskAttribute(data, BugzillaAttribute.COMPONENT, model.getComponent());
	            mapTaskAttribute(data, BugzillaAttribute.DEPENDSON, model.getDependsOn());
	            mapTaskAttribute(data, BugzillaAttribute.LONG_DESC, model.getDescription());
	            mapTaskAttribute(data, BugzillaAttribute.ID, model.getId());
	            mapTaskAttribute(data, BugzillaAttribute.TARGET_MILESTONE, model.getMilestone());
	            mapTaskAttribute(data, BugzillaAttribute.OP_SYS, model.getOperatingSystem());
	            mapTaskAttribute(data, BugzillaAttribute.ASSIGNED_TO, model.getOwner());
	            mapTaskAttribute(data, BugzillaAttribute.REP_PLATFORM, model.getPlatform());
	            mapTaskAttribute(data, BugzillaAttribute.PRIORITY, model.getPriority());
	            mapTaskAttribute(data, BugzillaAttribute.RESOLUTION, model.getResolution());
	            mapTaskAttribute(data, BugzillaAttribute.BUG_SEVERITY, model.getSeverity());
	            mapTaskAttribute(data, BugzillaAttribute.BUG_STATUS, model.getStatus());
	            mapTaskAttribute(data, BugzillaAttribute.SHORT_DESC, model.getSummary());
	            mapTaskAttribute(data, BugzillaAttribute.BUG_FILE_LOC, model.getUrl());
	            mapTaskAttribute(data, BugzillaAttribute.VERSION, model.getVersion());

                // Custom attributes go in after the standard ones and before the post, so the post
                // carries both.
                addCustomAttributes(data, model);
                RepositoryResponse response = getTaskDataHandler().postTaskData(getRepository(),
                    data, attributes, Policy.monitorFor(null));
                return response.getTaskId();
            } catch (CoreException e) {
            	IStatus status = e.getStatus();
            	if (status instanceof RepositoryStatus) {
            		String message = ((RepositoryStatus) status).getMessage();
					throw new KlarosServiceException(message, e);
            	} else {
	            	throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
            	}
    		} catch (RuntimeException e) {
    			throw new KlarosServiceException(e);
    		}
        } else {
            throw new IllegalArgumentException("Illegal model instance class: "
                + issue.getClass().getName());
        }
	}
	
	/**
	 * A null value skips the key entirely, leaving whatever data already holds for it. The
	 * metadata type is copied from the Bugzilla attribute so that the attribute mapper can convert
	 * the string.
	 */
	private static void mapTaskAttribute(TaskData data, BugzillaAttribute attribute, String value) {
        if (value != null) {
            TaskAttribute taskAttribute = data.getRoot().createAttribute(attribute.getKey());
            taskAttribute.getMetaData().setType(attribute.getType());
            data.getAttributeMapper().setValue(taskAttribute, value);
        }
	}
	
    /**
     * Gets a list of available issue resolutions from the remote system. This operation is useful
     * for displaying issue attributes to users since local data may not be synchronized with
     * the remote data.
     *
     * @return the current list of issue resolutions
     * @throws KlarosServiceException error occurred while getting the resolutions
     */
    public List<String> getResolutions() throws KlarosServiceException {
    	return getRepositoryConfiguration().getOptionValues(BugzillaAttribute.RESOLUTION);
    }
    
    /**
     * Gets a list of available issue severities from the remote system. This operation is useful
     * for displaying issue attributes to users since local data may not be synchronized with
     * the remote data.
     *
     * @return the current list of issue severities
     * @throws KlarosServiceException error occurred while getting the severities
     */
    public List<String> getSeverities() throws KlarosServiceException {
    	return getRepositoryConfiguration().getSeverities();
    }
    
    /**
     * Gets a list of available issue components from the remote system. This operation is useful
     * for displaying issue attributes to users since local data may not be synchronized with
     * the remote data.
     *
     * @return the current list of issue components
     * @throws KlarosServiceException error occurred while getting the components
     */
    public List<String> getComponents() throws KlarosServiceException {
    	return getRepositoryConfiguration().getComponents(getProduct());
    }
    
    /**
     * Gets a list of available issue priorities from the remote system. This operation is useful
     * for displaying issue attributes to users since local data may not be synchronized with
     * the remote data.
     *
     * @return the current list of issue priorities
     * @throws KlarosServiceException error occurred while getting the priorities
     */
    @Override
    public List<String> getPriorities() throws KlarosServiceException {
    	return getRepositoryConfiguration().getPriorities();
    }
    
    /**
     * Gets a list of available issue statuses from the remote system. This operation is useful
     * for displaying issue attributes to users since local data may not be synchronized with
     * the remote data.
     *
     * @return the current list of issue statuses
     * @throws KlarosServiceException error occurred while getting the statuses
     */
    @Override
    public List<String> getStatuses() throws KlarosServiceException {
    	return getRepositoryConfiguration().getOptionValues(BugzillaAttribute.BUG_STATUS);
    }
    
    /**
     * Gets a list of available issue versions from the remote system. This operation is useful
     * for displaying issue attributes to users since local data may not be synchronized with
     * the remote data.
     *
     * @return the current list of issue versions
     * @throws KlarosServiceException error occurred while getting the versions
     */
    public List<String> getVersions() throws KlarosServiceException {
    	return getRepositoryConfiguration().getVersions(getProduct());
    }
    
    /**
     * Gets a list of available issue keywords from the remote system. This operation is useful
     * for displaying issue attributes to users since local data may not be synchronized with
     * the remote data.
     *
     * @return the current list of issue keywords
     * @throws KlarosServiceException error occurred while getting the keywords
     */
    public List<String> getKeywords() throws KlarosServiceException {
    	return getRepositoryConfiguration().getKeywords();
    }
    
    /**
     * Gets a list of available issue operating systems from the remote system. This operation is useful
     * for displaying issue attributes to users since local data may not be synchronized with
     * the remote data.
     *
     * @return the current list of issue operating systems
     * @throws KlarosServiceException error occurred while getting the operating systems
     */
    public List<String> getOperatingSystems() throws KlarosServiceException {
    	return getRepositoryConfiguration().getOSs();
    }
    
    /**
     * Gets a list of available issue platforms from the remote system. This operation is useful
     * for displaying issue attributes to users since local data may not be synchronized with
     * the remote data.
     *
     * @return the current list of issue platforms
     * @throws KlarosServiceException error occurred while getting the platforms
     */
    public List<String> getPlatforms() throws KlarosServiceException {
    	return getRepositoryConfiguration().getPlatforms();
    }

    /**
     * Gets a list of available issue target milestones from the remote system. This operation is useful
     * for displaying issue attributes to users since local data may not be synchronized with
     * the remote data.
     *
     * @return the current list of issue target milestones
     * @throws KlarosServiceException error occurred while getting the target milestones
     */
    public List<String> getTargetMilestones() throws KlarosServiceException {
    	return getRepositoryConfiguration().getTargetMilestones(getProduct());
    }

    /**
     * Gets the default milestone of the product from the remote system.
     *
     * @return the current default milestone
     * @throws KlarosServiceException error occurred while getting the default milestone
     */
    public String getDefaultMilestones() throws KlarosServiceException {
    	return getRepositoryConfiguration().getDefaultMilestones(getProduct());
    }
    
    /**
     * When the connector holds no configuration for the repository URL, it is fetched from the
     * server with a forced refresh. Otherwise the held one is returned without contacting the
     * server. The result is never null, because a missing configuration becomes a
     * KlarosServiceException.
     */
    private RepositoryConfiguration getRepositoryConfiguration() throws KlarosServiceException {
        RepositoryConfiguration result = null;
		try {
			if (getBugzillaConnector().getRepositoryConfiguration(getRepository().getUrl()) == null) {
	            result = getBugzillaConnector().getRepositoryConfiguration(
		                getRepository(), true, Policy.monitorFor(null));
			} else {
				result = getBugzillaConnector().getRepositoryConfiguration(
		                getRepository().getUrl());
			}
		} catch (CoreException e) {    			
			throw new KlarosServiceException(e.getStatus().getMessage(), stripCoreException(e));
		} catch (RuntimeException e) {
			throw new KlarosServiceException(e);
		}
        if (result == null) {
            throw new KlarosServiceException("Unable to retrieve the repository configuration.");
        } else {
            return result;
        }
    }
    
    /**
     * Does nothing.
     */
    @Override
    public void terminate() {
    }
    
    /**
     * Returns true once authentication and a configuration fetch succeed. It returns false when
     * the status code equals AUTH_ERROR or on an I/O failure, and any other failure becomes a
     * KlarosServiceException. On success the given credentials stay set on the repository.
     */
    @Override
    public boolean login(String loginUsername, String loginPassword) throws KlarosServiceException {
    	try {
	        // The configuration is fetched with a forced refresh before any credentials are set.
	        getBugzillaConnector().getRepositoryConfiguration(getRepository(), true,
	                Policy.monitorFor(null));
	        AuthenticationCredentials credentials =
	                new AuthenticationCredentials(loginUsername, loginPassword);
	        getRepository().setCredentials(AuthenticationType.REPOSITORY, credentials, false);
	        BugzillaClientManager manager = getBugzillaConnector().getClientManager();
	        BugzillaClient client = manager.getClient(getRepository(), Policy.monitorFor(null));
	        client.authenticate(Policy.monitorFor(null));
	        client.getRepositoryConfiguration(Policy.monitorFor(null), null);
	        return true;
    	} catch (CoreException e) {
            // When the cause is a CoreException, its code decides, and AUTH_ERROR falls through to
            // the final return false. Otherwise the outer status code decides.
            Throwable cause = e.getCause();
            if (cause instanceof CoreException) {
                CoreException innerException = (CoreException)cause;
                if (innerException.getStatus().getCode() != AUTH_ERROR) {
    		        throw new KlarosServiceException(e);
                }
            } else if (e.getStatus().getCode() != AUTH_ERROR) {
                throw new KlarosServiceException(e);
    		} else {
    	        return false;
    		}
    	} catch (IOException e) {
    		// An I/O failure is logged at debug level and ends as false, the same result as
    		// rejected credentials.
    		LOG.debug("Ignoring", e);
    	} catch (RuntimeException e) {
			throw new KlarosServiceException(e);
		}
        return false;
    }

    /**
     * Reports whether the server can be reached, returning null on success and an error message
     * otherwise. Random credentials force a real login round trip, and a rejection of those
     * credentials counts as success because only a reachable server can reject them.
     */
    @Override
    public String checkConnection() {
        String result = null;
        try {
			getBugzillaConnector().getRepositoryConfiguration(getRepository(), true, Policy.monitorFor(null));
			// Random UUID values make the login fail on purpose. Only the kind of failure is
			// examined below.
			AuthenticationCredentials credentials = new AuthenticationCredentials(
					UUID.randomUUID().toString(), UUID.randomUUID().toString());
			getRepository().setCredentials(AuthenticationType.REPOSITORY, credentials, false);
			BugzillaClient client = new BugzillaClient(new TaskRepositoryLocation(getRepository()),
					getRepository(),getBugzillaConnector());
			client.authenticate(Policy.monitorFor(null));
			client.getRepositoryConfiguration(Policy.monitorFor(null), null);
		} catch (CoreException e) {
            LOG.debug("Handling core exception", e);
            if (e.getCause() != null) {
                if (e.getCause() instanceof CoreException) {
                    CoreException innerException = (CoreException)e.getCause();
                    // The first rejection text is checked on the wrapped exception, the other two
                    // on the outer one. If any of them matches, the server rejected the
                    // credentials and result stays null.
                    if (!innerException.getMessage().contains(VALIDATION_FAILED_MSG_1) &&
                        !e.getMessage().contains(VALIDATION_FAILED_MSG_2) &&
                        !e.getMessage().contains(VALIDATION_FAILED_MSG_3)) {
                        result = e.getCause().getMessage();
                    }
                } else {
                    result = e.getCause().getMessage();
                }
            } else if (!e.getMessage().contains(VALIDATION_FAILED_MSG_1) &&
                       !e.getMessage().contains(VALIDATION_FAILED_MSG_2) &&
                       !e.getMessage().contains(VALIDATION_FAILED_MSG_3)) {
                result = e.getMessage();
            }
        } catch (RuntimeException | IOException e) {
            LOG.debug("Ignoring exception", e);
            result = e.getMessage();
        } finally {
            // Runs on every path, so the throwaway credentials never stay on the repository.
            logout();
        }
		return result;
	}

	/**
	 * Logs out first so earlier credentials cannot carry into the new client. Only a CoreException
	 * whose own message holds one of the three rejection texts yields false. Unlike login, no
	 * configuration is fetched afterwards.
	 */
	@Override
	public boolean checkAuthentication(String username, String password) throws KlarosServiceException {
        try {
            logout();
            TaskRepository repository = getRepository();
            repository.setCredentials(AuthenticationType.REPOSITORY,
                new AuthenticationCredentials(username, password), false);
            BugzillaClient client = new BugzillaClient(new TaskRepositoryLocation(repository),
                    repository,
                    getBugzillaConnector());
            client.authenticate(Policy.monitorFor(null));
            return true;
        } catch (CoreException e) {
            if (e.getMessage().contains(VALIDATION_FAILED_MSG_1) ||
                e.getMessage().contains(VALIDATION_FAILED_MSG_2) ||
                e.getMessage().contains(VALIDATION_FAILED_MSG_3)) {
                // failed because of invalid client credentials, return false
                return false;
            } else {
                // no, something else happened
                throw new KlarosServiceException(e);
            }
        } catch (RuntimeException | MalformedURLException e) {
            // Clears the credentials that were just set before rethrowing.
            logout();
            throw new KlarosServiceException(e);
        }
	}

    @Override
    public String getProjectKey() {
        return getProduct();
    }

    /**
     * Keyed by field name, which also becomes the id. For example, a field named cf_x is stored
     * under cf_x, matching the attribute id that loadCustomFieldAttributes looks up. The tracker
     * type argument is not used.
     */
    @Override
    public Map<String, IssueCustomField> getCustomFields(String ignoredTrackerType) throws KlarosServiceException {
        List<BugzillaCustomField> bugzillaCustomFields = getRepositoryConfiguration().getCustomFields();
        Map<String, IssueCustomField> result = Maps.newHashMapWithExpectedSize(bugzillaCustomFields.size());
        MylynIssueCustomField mylynIssueCustomField;
        for (BugzillaCustomField field : bugzillaCustomFields) {
            mylynIssueCustomField = new MylynIssueCustomField(field.getName(),
                    field.getDescription(),
                    field.getName(),
                    MylynIssueCustomFieldType.fromBugzilla(field.getFieldType()),
                    field.getOptions(),
                    null,
                    field.isEnterBug());
            result.put(mylynIssueCustomField.getId(), mylynIssueCustomField);
        }
        return result;
    }

    /**
     * The type argument is not used. A new issue starts from a mapping that holds only this
     * service's product.
     */
    @Override
    public BugzillaIssueModel createNewIssue(String type) throws KlarosServiceException {
        return new BugzillaIssueModel(getInitialTaskMapping(),
                loadCustomFieldAttributes(getInitialTaskMapping(), getCustomFields(null)),
                getCustomFields(null), createNewTaskData());
    }

    /**
     * Mapping, custom attributes and Bugzilla-specific fields are all taken from the same
     * taskData.
     */
    @Override
    protected BugzillaIssueModel buildIssue(TaskData taskData) throws KlarosServiceException {
        return new BugzillaIssueModel(connector.getTaskMapping(taskData),
                loadCustomFieldAttributes(connector.getTaskMapping(taskData), getCustomFields(null)),
                getCustomFields(null), taskData);
    }

    @Override
    public String getBrowseIssueUrl(String id) {
        return getServiceType().getBrowseIssueUrl(getRepositoryUrl(), id);
    }

    @Override
    public IssueManagementServiceType getServiceType() {
        return IssueManagementServiceType.BUGZILLA;
    }

    @Override
    protected ITaskMapping getInitialTaskMapping() {
        // Only the product is overridden, and every other field keeps the TaskMapping default.
        return new TaskMapping() {
            @Override
            public String getProduct() {
                return BugzillaIssueManagementService.this.product;
            }
        };
    }

    /**
     * Collects every root attribute whose id starts with "cf_". Each such id must be a key in
     * customFields, since isOptional is read from that entry. When the mapping carries no task
     * data, the result is empty.
     */
    @Override
    protected Map<String, IssueCustomAttribute> loadCustomFieldAttributes(ITaskMapping taskMapping,
            Map<String, IssueCustomField> customFields) {
        Map<String, IssueCustomAttribute> result = new HashMap<String, IssueCustomAttribute>();
        if (taskMapping.getTaskData() != null) {
            for (Map.Entry<String, TaskAttribute> entry :
                    taskMapping.getTaskData().getRoot().getAttributes().entrySet()) {
                TaskAttribute attribute = entry.getValue();
                if (attribute.getId().startsWith("cf_")) {
                    MylynIssueCustomAttribute field = new MylynIssueCustomAttribute(
                        attribute.getId(),
                        attribute.getMetaData().getLabel(),
                        attribute.getValue(),
                        attribute.getValues(),
                        customFields.get(attribute.getId()).getFieldType(),
                        customFields.get(attribute.getId()).isOptional());
                    result.put(field.getId(), field);
                }
            }
        }
        return result;
    }

}
