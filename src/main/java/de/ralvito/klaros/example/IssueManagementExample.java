/*
 * Command-line smoke test that drives one issue tracker end to end through an
 * IssueManagementConnection. It picks a service by the first argument, wraps it with a credential,
 * and checks the URL and connection. It then logs in and prints every lookup list. Next it creates
 * an issue of the first reported type, reads it back and updates its summary; for GitHub and
 * GitLab only, it also closes and reopens the issue by status. It ends with a batch read, the
 * browse URL, logout and terminate, then exits explicitly.
 */
package de.ralvito.klaros.example;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.credential.ExternalServiceCredential;
import de.ralvito.klaros.service.issuemanagement.IssueManagementService;
import de.ralvito.klaros.service.issuemanagement.IssueModel;
import de.ralvito.klaros.service.issuemanagement.connection.IssueManagementConnectionImpl;
import de.ralvito.klaros.service.issuemanagement.jira.JiraRestIssueManagementService;
import de.ralvito.klaros.service.issuemanagement.jira.JiraRestIssueModel;
import de.ralvito.klaros.service.issuemanagement.mylyn.bugzilla.BugzillaIssueManagementService;
import de.ralvito.klaros.service.issuemanagement.mylyn.github.GitHubIssueManagementService;
import de.ralvito.klaros.service.issuemanagement.mylyn.gitlab.GitLabIssueManagementService;
import de.ralvito.klaros.service.issuemanagement.mylyn.jira.JiraIssueManagementService;
import de.ralvito.klaros.service.issuemanagement.mylyn.mantis.MantisIssueManagementService;
import de.ralvito.klaros.service.issuemanagement.mylyn.trac.TracIssueManagementService;
import de.ralvito.klaros.service.issuemanagement.redmine.RedmineIssueManagementService;

import java.util.Collections;
import java.util.List;

/**
 * Runs the jobs of one issue tracker once and prints each result.
 * <p>
 * Arguments: kind (bugzilla, trac, mantis, jira, jirarest, redmine, github, gitlab), URL, project (ignored by
 * trac, github and gitlab), user name, password or token.
 */
public final class IssueManagementExample {

	private IssueManagementExample() {
	}

	public static void main(String[] args) throws KlarosServiceException {
		// Exactly five arguments are needed; otherwise usage goes to stderr and the JVM exits with
		// code 2, so the argument indexing below never runs short.
		if (args.length != 5) {
			System.err.println("Arguments: kind url project username password");
			System.exit(2);
		}
		String url = args[1];
		String project = args[2];
		// An unknown kind throws IllegalArgumentException out of main. The project argument
		// reaches only bugzilla, mantis, jira, jirarest and redmine; trac gets fixed strings
		// instead, and github and gitlab get only the URL.
		IssueManagementService service = switch (args[0]) {
		case "bugzilla" -> new BugzillaIssueManagementService(url, project);
		case "trac" -> new TracIssueManagementService("example", url, "XML_RPC");
		case "mantis" -> new MantisIssueManagementService(url, project);
		case "jira" -> new JiraIssueManagementService("example", url, project);
		case "jirarest" -> new JiraRestIssueManagementService(url, project);
		case "redmine" -> new RedmineIssueManagementService(url, project);
		case "github" -> new GitHubIssueManagementService(url);
		case "gitlab" -> new GitLabIssueManagementService(url);
		default -> throw new IllegalArgumentException("Unknown kind " + args[0]);
		};
		// args[3] and args[4] become the credential, which the connection holds from construction
		// and connectService receives again below.
		ExternalServiceCredential credential = new ExternalServiceCredential(args[3], args[4]);
		IssueManagementConnectionImpl connection = new IssueManagementConnectionImpl(service, credential);

		System.out.println("checkUrl: " + connection.checkUrl());
		// A null result means the server answered; any message stops the run with exit code 1
		// before any login is tried.
		String connectionProblem = connection.checkConnection();
		System.out.println("checkConnection: " + connectionProblem);
		if (connectionProblem != null) {
			System.err.println("No tracker answers at " + url);
			System.exit(1);
		}
		System.out.println("checkAuthentication: " + connection.checkAuthentication(args[3], args[4]));
		System.out.println("connectService: " + connection.connectService(credential));
		System.out.println("hasProject: " + connection.hasProject(project) + ", isProjectValid: "
				+ connection.isProjectValid());
		System.out.println("projects: " + connection.getAllProjects() + ", keys: " + connection.getAllProjectKeys()
				+ ", project key: " + connection.getProjectKey());
		System.out.println("priorities: " + connection.getPriorities());
		System.out.println("statuses: " + connection.getStatuses());
		System.out.println("resolutions: " + connection.getResolutions());
		List<String> types = connection.getTypes();
		System.out.println("types: " + types);
		System.out.println("versions: " + connection.getVersions());
		System.out.println("components: " + connection.getComponents());
		System.out.println("milestones: " + connection.getMilestones());
		System.out.println("categories: " + connection.getCategories());
		System.out.println("severities: " + connection.getSeverities());
		System.out.println("reproducibilities: " + connection.getReproducibilities());
		System.out.println("operating systems: " + connection.getOperatingSystems());
		System.out.println("platforms: " + connection.getPlatforms());
		System.out.println("assignees: " + connection.getAssignees());
		System.out.println("initializeWithAdminCredentials: "
				+ connection.initializeWithAdminCredentials(args[3], args[4]));
		// The first listed type drives both the custom field lookup and issue creation; with an
		// empty type list, null is passed to both.
		String type = types.isEmpty() ? null : types.get(0);
		System.out.println("custom fields: " + connection.getCustomFields(type).keySet());

		IssueModel issue = connection.createNewIssue(type);
		issue.setSummary("Example issue");
		issue.setDescription("Created by the example");
		if (issue instanceof JiraRestIssueModel) {
			// A new Jira REST issue is stored with a priority, which starts unset.
			issue.setPriority(connection.getPriorities().get(0));
		}
		// The id returned here keys every later read, the update and the browse URL.
		String id = connection.createIssue(issue);
		System.out.println("created: " + id);
		// Re-reading replaces the local model, so the print shows what the tracker stored and the
		// update starts from server values.
		issue = connection.getIssue(id);
		print("read", issue);
		issue.setSummary("Example issue, updated");
		connection.updateIssue(issue);
		print("updated", connection.getIssue(id));
		if (connection.getServiceType().isGitHub() || connection.getServiceType().isGitLab()) {
			// The second status closes the issue, the first reopens it.
			List<String> statuses = connection.getStatuses();
			// Needs at least two statuses; index 1 is applied first and index 0 second. Each pass
			// re-reads the issue so the status change is made on current data.
			for (String status : List.of(statuses.get(1), statuses.get(0))) {
				issue = connection.getIssue(id);
				issue.setStatus(status);
				connection.updateIssue(issue);
				print(status, connection.getIssue(id));
			}
		}
		// Batch read of the single id; only the returned keys are printed.
		System.out.println("getIssues: " + connection.getIssues(Collections.singleton(id)).keySet());
		System.out.println("browse: " + connection.getBrowseIssueUrl(id));
		connection.logout();
		connection.terminate();
		System.out.println("status: " + connection.getConnectionStatus());
		// Some connector libraries leave non-daemon threads behind.
		System.exit(0);
	}

	/**
	 * Prints one line with the label and the issue's main fields, plus the ids of its custom field
	 * values.
	 */
	private static void print(String what, IssueModel issue) {
		System.out.println(what + ": id=" + issue.getId() + ", summary=" + issue.getSummary() + ", status="
				+ issue.getStatus() + ", priority=" + issue.getPriority() + ", owner=" + issue.getOwner()
				+ ", custom=" + issue.getCustomFieldAttributes().keySet());
	}
}
